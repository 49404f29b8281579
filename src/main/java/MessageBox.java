/*
 * Shows a scrollable block of tagged text loaded from a resource, using only static state so every
 * instance shares one laid-out text. The constructor loads and lays out the text on the first call
 * only, storing each line as a start and end offset into the text; later constructions just scroll
 * back to the top. Each draw call reads held keys through MainCanvas to page or jump to marker
 * lines, with repeats limited by MainCanvas.keyDelay. It then paints a proportional scrollbar and
 * the visible lines. Angle-bracket tags in the text select colours and bold, insert spacing,
 * glyphs and rules, and mark jump targets, and layout and drawing must agree on each tag's width.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class MessageBox
{

    private static Font font;
    private static String text;
    private static int width;
    private static int height;
    private static int lineHeight;
    private static int linesPerPage;
    /**
     * Index of the first visible line, kept between 0 and lineCount - linesPerPage by scrollBy.
     */
    private static int scrollPos = 0;
    /**
     * For each line, the text offset where it starts and the offset just past its last character,
     * including a closing newline; stored as shorts and capped at 256 lines.
     */
    private static short lineOffsets[][] = new short[256][2];
    private static int lineCount = 0;
    private static int background = 0;
    /**
     * Palette selected by the C0 to C3 tags; index 0 is the colour each draw starts with and the
     * one the /C tag returns to.
     */
    private static int colors[] = new int[4];
    private static int colorIndex = 0;
    /**
     * Carried across lines during one draw and reset at the start of drawText.
     */
    private static boolean bold = false;
    private static int scrollX;
    private static int scrollY;
    private static int scrollWidth;
    private static int scrollHeight;
    private static int trackColor;
    private static int thumbColor;
    public static boolean initialized = false;
    /**
     * Holds up to 10 characters of the current tag after '<', padded with spaces, so tag letters
     * can be read by index.
     */
    private static char tagBuffer[] = new char[10];

    MessageBox(String filename, int windowWidth, int windowHeight, int scrollbarWidth) //Constructor
    {
        // Layout happens only once: later boxes reuse the same text and ignore their arguments,
        // only scrolling to the top.
        if(initialized)
        {
            resetScroll();
            return;
        }
        // This local font is the one handed to layoutLines, which stores it in the static field.
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        layoutLines(loadText(this, filename, ""), font, windowWidth, windowHeight, scrollbarWidth);
        initialized = true;
    }

    private static void layoutLines(String source, Font textFont, int boxWidth, int boxHeight, int scrollbarWidth)
    {
        font = textFont;
        text = source;
        // The text area excludes the scrollbar strip, which setScrollbarBounds places at x =
        // width.
        width = boxWidth - scrollbarWidth;
        height = boxHeight;
        lineHeight = font.getHeight();
        // One pixel of spacing per line and one line held back: a 200-pixel box with a 15-pixel
        // font gives 200 / 16 - 1 = 11 lines per page.
        linesPerPage = height / (lineHeight + 1) - 1;
        lineCount = 0;
        int textLength = text.length();
        for(int pos = 0; pos < textLength;)
        {
            int lineWidth = 0;
            int lineStart = pos;
            do
            {
                if(pos >= textLength)
                    break;
                char ch = text.charAt(pos++);
                // Tags take no font width; instead each adds the fixed width that drawLine
                // advances by when drawing it.
                if(ch == '<')
                {
                    for(int t = 0; t < tagBuffer.length; t++)
                        tagBuffer[t] = ' ';

                    // Copies up to the closing '>' and moves pos past it. A tag with no '>' within
                    // 10 characters leaves pos just after the '<', so its characters are measured
                    // as ordinary text.
                    for(int t = 0; t < tagBuffer.length; t++)
                    {
                        tagBuffer[t] = text.charAt(pos + t);
                        if(tagBuffer[t] == '>')
                        {
                            pos += t + 1;
                            break;
                        }
                    }

                    switch(tagBuffer[0])
                    {
                    case '.':
                        lineWidth += 12;
                        break;

                    case '-':
                        lineWidth += 16;
                        break;

                    // The third tag character is a hex digit giving a gap in pixels: SP5 adds 5
                    // and SPA adds 10, while anything else adds 12.
                    case 'S':
                        if('0' <= tagBuffer[2] && tagBuffer[2] <= '9')
                            lineWidth += tagBuffer[2] - '0';
                        else
                        if('A' <= tagBuffer[2] && tagBuffer[2] <= 'F')
                            lineWidth += (10 + tagBuffer[2]) - 'A';
                        else
                            lineWidth += 12;
                        break;

                    case 'K':
                        lineWidth += 12;
                        break;

                    // These widths match drawLine's advance for the @M, @L and @S glyphs; colour,
                    // bold and rule tags add nothing.
                    case '@':
                        switch(tagBuffer[1])
                        {
                        case 'M':
                            lineWidth += 11;
                            break;

                        case 'L':
                            lineWidth += 13;
                            break;

                        case 'S':
                            lineWidth += 11;
                            break;
                        }
                        break;
                    }
                } else
                if(ch == '\n')
                    break;
                else
                    lineWidth += font.charWidth(ch);
                // A newline ends the line with the newline kept inside it. Wrapping is only
                // considered after a space, so a long run without spaces stays on one line.
                if(ch == ' ')
                {
                    // measure the next word and wrap the line if it would not fit; the end of
                    // the text ends the word as a newline does
                    int scanPos = pos;
                    int scanWidth = lineWidth;
                    boolean wrap = false;
                    do
                    {
                        char next = scanPos < textLength ? text.charAt(scanPos++) : '\n';
                        // The limit is checked before each character is added, so the word's last
                        // character still counts when the terminator arrives. A word reaching
                        // width - 4 or more wraps, leaving the space at the end of this line.
                        if(scanWidth > width - 5)
                        {
                            wrap = true;
                            break;
                        }
                        if(next != ' ' && next != '\n' && next != '<')
                            scanWidth += font.charWidth(next);
                        else
                            break;
                    } while(true);
                    if(wrap)
                        break;
                }
            } while(true);
            // Text beyond 256 lines is dropped instead of overflowing lineOffsets.
            if(lineCount >= 256)
                break;
            lineOffsets[lineCount][0] = (short)lineStart;
            lineOffsets[lineCount][1] = (short)pos;
            lineCount++;
        }

        // Layout also installs the default palette and scrollbar placement, replacing any colours
        // set before it ran.
        setBackground(0x8080);
        setColors(0xe0e0e0, 0xff4040, 0x40ff40, 0x4040ff);
        setScrollbarColors(0x808080, 0xffffff);
        setScrollbarBounds(width, 0, scrollbarWidth, height);
        resetScroll();
    }

    /**
     * The resource starts with one byte giving the number of modified-UTF-8 strings that follow,
     * and they are joined without separators. Any exception, including one caused by a missing
     * resource, replaces the whole text with "ERR".
     */
    private static String loadText(MessageBox owner, String path, String extra)
    {
        String result = "";
        InputStream inputstream = null;
        try
        {
            inputstream = owner.getClass().getResourceAsStream(path);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            int count = datainputstream.read();
            for(int n = 0; n < count; n++)
                result = new StringBuffer().append(result).append(datainputstream.readUTF()).toString();

        }
        catch(Exception exception)
        {
            result = "ERR";
        }
        finally
        {
            try
            {
                if(inputstream != null)
                    inputstream.close();
            }
            catch(Exception exception)
            {
            }
        }
        return result;
    }

    static void setBackground(int color)
    {
        background = color;
    }

    static void setColors(int color0, int color1, int color2, int color3)
    {
        colors[0] = color0;
        colors[1] = color1;
        colors[2] = color2;
        colors[3] = color3;
    }
    
    /**
     * Held keys are tested in the order up, down, left, right, so only one acts per call. Any move
     * sets keyDelay to 2, so holding a key repeats every third paint. Returns 1 only when the
     * scroll position changed.
     */
    static int handleKey(int key)
    {
        int result = 0;
        boolean changed = false;
        if(MainCanvas.keyDelay < 0)
            if(MainCanvas.isUpHeld())
            {
                changed = pageBy(-1);
                MainCanvas.keyDelay = 2;
            } else
            if(MainCanvas.isDownHeld())
            {
                changed = pageBy(1);
                MainCanvas.keyDelay = 2;
            } else
            if(MainCanvas.isLeftHeld())
            {
                changed = scrollToMarker(-1);
                MainCanvas.keyDelay = 2;
            } else
            if(MainCanvas.isRightHeld())
            {
                changed = scrollToMarker(1);
                MainCanvas.keyDelay = 2;
            }
        if(changed)
            result = 1;
        return result;
    }

    static void resetScroll()
    {
        scrollPos = 0;
    }

    private static boolean scrollBy(int delta)
    {
        // When all lines fit on one page scrolling is disabled, which also keeps the lower clamp
        // from going negative.
        if(lineCount <= linesPerPage)
            return false;
        int previous = scrollPos;
        scrollPos += delta;
        if(scrollPos < 0)
            scrollPos = 0;
        // Example: 30 lines with 11 per page, position 15 moved by +11 gives 26, which is clamped
        // to 19 so the last page is full.
        if(scrollPos + linesPerPage > lineCount)
            scrollPos = lineCount - linesPerPage;
        if(scrollPos != previous)
            return true;
        return false;
    }

    private static boolean pageBy(int pages)
    {
        return scrollBy(pages * linesPerPage);
    }

    private static boolean scrollToMarker(int steps)//scroll to a step marker.
    {
        int previous = scrollPos;
        boolean searching = true;
        int line = previous;
        do
        {
            if(!searching)
                break;
            if(steps > 0)
                line++;
            else
                line--;
            // Running off either end ends the search; scrollPos keeps the last marker found, if
            // any.
            if(line < 0 || line > lineCount - 1)
                break;
            short start = lineOffsets[line][0];
            short end = lineOffsets[line][1];
            // Stops one character short of the end because "<!" needs two characters inside the
            // line.
            for(int pos = start; pos < end - 1; pos++)
            {
                char ch = text.charAt(pos);
                char next = text.charAt(pos + 1);
                if(ch == '<' && next == '!')
                {
                    scrollPos = line;
                    // Same clamp as scrollBy, so a marker near the end does not leave a short
                    // page, and text that fits one page stays at its top.
                    if(scrollPos + linesPerPage > lineCount)
                        scrollPos = lineCount - linesPerPage;
                    if(scrollPos < 0)
                        scrollPos = 0;
                    if(steps > 0)
                        steps--;
                    if(steps < 0)
                        steps++;
                    if(steps == 0)
                        searching = false;
                    break;
                }
            }

        } while(true);
        if(scrollPos != previous)
            return true;
        return false;
    }
    
    /**
     * Keys are handled first, so this frame already shows the new scroll position.
     */
    static void draw(Graphics g)
    {
        handleKey(0);
        drawScrollbar(g);
        drawText(g);
    }

    private static void drawText(Graphics g)
    {
        int clipX = g.getClipX() - g.getTranslateX();
        int clipY = g.getClipY() - g.getTranslateY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip keeps text and glyphs inside the text area, off the scrollbar drawn just
        // before.
        g.setClip(0, 0, width, height);
        g.setColor(background);
        g.fillRect(0, 0, width, height);//background first
        bold = false;
        colorIndex = 0;
        g.setColor(colors[colorIndex]);
        drawLine(g, scrollPos - 1, 0, false);//apply the formatting tags of the line above without drawing it
        int y = 0;
        // One row per page line; rows past the last line draw nothing because drawLine rejects
        // out-of-range indexes.
        for(int line = scrollPos; line < scrollPos + linesPerPage; line++)
        {
            drawLine(g, line, y, true);//draw the required lines.
            y += lineHeight + 1;
        }

    }

    /**
     * Replays one laid-out line from lineOffsets. Tags are parsed as in layoutLines and either
     * draw a glyph or change colour or bold, while plain characters are drawn and advance x by
     * their font width. With visible false only colour and bold tags take effect, so drawText can
     * carry formatting over from the line above the page.
     */
    private static void drawLine(Graphics g, int line, int y, boolean visible)
    {
        if(line < 0 || lineCount <= line)
            return;
        short start = lineOffsets[line][0];
        short end = lineOffsets[line][1];
        int x = 0;
        int pos = start;
        for(int top = y; pos < end;)
        {
            char ch = text.charAt(pos++);
            if(ch == '<')
            {
                for(int t = 0; t < tagBuffer.length; t++)
                    tagBuffer[t] = ' ';

                for(int t = 0; t < tagBuffer.length; t++)
                {
                    tagBuffer[t] = text.charAt(pos + t);
                    if(tagBuffer[t] == '>')
                    {
                        pos += t + 1;
                        break;
                    }
                }

                switch(tagBuffer[0])
                {
                case '.':
                    if(!visible) 
                        break;
                    // Three 2-by-2 dots at mid-line fill the same 12 pixels that layoutLines
                    // reserved.
                    g.fillRect(x + 1, top + lineHeight / 2 - 1, 2, 2);
                    g.fillRect(x + 5, top + lineHeight / 2 - 1, 2, 2);
                    g.fillRect(x + 9, top + lineHeight / 2 - 1, 2, 2);
                    x += 12;
                    break;

                case '-':
                    if(!visible) 
                        break;
                    g.fillRect(x + 2, top + lineHeight / 2 - 1, 12, 1);
                    x += 16;
                    break;

                case 'S':
                    if(!visible) 
                        break;
                    switch(tagBuffer[1])
                    {
                    case 'P':
                        // Only SP tags move x here, by the same hex-digit amount that layoutLines
                        // measured.
                        if('0' <= tagBuffer[2] && tagBuffer[2] <= '9')
                            x += tagBuffer[2] - '0';
                        else
                        if('A' <= tagBuffer[2] && tagBuffer[2] <= 'F')
                            x += (10 + tagBuffer[2]) - 'A';
                        else
                            x += 12;
                        break;
                    }
                    break;

                case 'K':
                    if(!visible) 
                        break;
                    // The second tag character selects the symbol; a digit is drawn from
                    // drawSymbol's segment masks.
                    drawSymbol(g, tagBuffer[1], x, top);
                    x += 12;
                    break;

                case 'H':
                    if(!visible) 
                        break;
                    switch(tagBuffer[1])
                    {
                    case 'R':
                        // Draws a horizontal rule at mid-height across the text width; it does not
                        // advance x.
                        g.drawLine(x + 1, top + lineHeight / 2, (x + width) - 2, top + lineHeight / 2);
                        break;
                    }
                    break;

                case '@':
                    if(!visible) 
                        break;
                    switch(tagBuffer[1])
                    {
                    case 'M':
                        g.fillRect(x + 2, top + lineHeight / 2 - 3, 7, 7);
                        x += 11;
                        break;

                    case 'S':
                        g.fillRect(x + 3, top + lineHeight / 2 - 2, 5, 5);
                        x += 11;
                        break;

                    case 'L':
                        g.drawRect(x + 2, top + lineHeight / 2 - 4, 8, 8);
                        g.fillRect(x + 4, top + lineHeight / 2 - 2, 5, 5);
                        x += 13;
                        break;
                    }
                    break;

                case 'B':
                    // Bold is set by a bare B tag, whose second character is then '>', or by a tag
                    // starting with BR.
                    switch(tagBuffer[1])
                    {
                    case '>':
                    case 'R':
                        bold = true;
                        break;
                    }
                    break;

                // The /C tag goes back to palette colour 0, and /B ends bold.
                case '/':
                    switch(tagBuffer[1])
                    {
                    case 'C':
                        colorIndex = 0;
                        g.setColor(colors[colorIndex]);
                        break;

                    case 'B':
                        bold = false;
                        break;
                    }
                    break;

                case 'C':
                    // The digit after C indexes the palette, so C2 switches to colors[2]. The
                    // colour stays on the Graphics for the following lines of this draw.
                    colorIndex = tagBuffer[1] - '0';
                    g.setColor(colors[colorIndex]);
                    break;
                }
                continue;
            }
            // Newlines take no space; in a formatting-only pass characters are skipped without
            // moving x.
            if(ch == '\n' || !visible)
                continue;
            g.drawChar(ch, x, top, Graphics.TOP | Graphics.LEFT);
            // Bold is produced by drawing the character again one pixel to the right.
            if(bold)
                g.drawChar(ch, x + 1, top, Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(ch);
        }

    }

    /**
     * Draws a glyph in a 12-pixel cell at (x, y), scaled to lineHeight.
     */
    private static void drawSymbol(Graphics g, char symbol, int x, int y)
    {
        int segments[] = {
            238, 1, 124, 62, 150, 186, 250, 166, 254, 190 //segment bitmasks of the digits
        };
        // Each of the eight mask bits enables one bar: 0x80 and 0x40 the upper and lower left,
        // 0x20, 0x10 and 8 the top, middle and bottom, 4 and 2 the upper and lower right, and 1 a
        // centre vertical bar.
        if('0' <= symbol && symbol <= '9')// number
        {
            int mask = segments[symbol - '0'];
            if((mask & 0x80) != 0)
                g.fillRect(x + 3, y + 2, 2, lineHeight / 2 - 1);
            if((mask & 0x40) != 0)
                g.fillRect(x + 3, y + lineHeight / 2 - 1, 2, (lineHeight + 1) / 2 - 1);
            if((mask & 0x20) != 0)
                g.fillRect(x + 3, y + 2, 6, 2);
            if((mask & 0x10) != 0)
                g.fillRect(x + 3, y + lineHeight / 2 - 1, 6, 2);
            if((mask & 8) != 0)
                g.fillRect(x + 3, (y + lineHeight) - 4, 6, 2);
            if((mask & 4) != 0)
                g.fillRect(x + 7, y + 2, 2, lineHeight / 2 - 1);
            if((mask & 2) != 0)
                g.fillRect(x + 7, y + lineHeight / 2 - 1, 2, (lineHeight + 1) / 2 - 1);
            if((mask & 1) != 0)
                g.fillRect(x + 5, y + 2, 2, lineHeight - 4);
        } else
        {
            switch(symbol)
            {
            // L and R draw five vertical lines that grow by one pixel at each end, forming
            // triangles pointing left and right. D and U do the same with horizontal lines,
            // pointing down and up.
            case 'L':
                for(int n = 0; n < 5; n++)
                    g.drawLine(x + 3 + n, (y + lineHeight / 2) - n, x + 3 + n, y + lineHeight / 2 + 1 + n);
                break;

            case 'R':
                for(int n = 0; n < 5; n++)
                    g.drawLine((x + 8) - n, y + lineHeight / 2 - n, (x + 8) - n, y + lineHeight / 2 + 1 + n);

                break;

            case 'D':
                for(int n = 0; n < 5; n++)
                    g.drawLine((x + 5) - n, (y + 3 - n) + lineHeight / 2, x + 6 + n, (y + 3 - n) + lineHeight / 2);

                break;

            case 'U':
                for(int n = 0; n < 5; n++)
                    g.drawLine((x + 5) - n, (y - 3 + n) + lineHeight / 2, x + 6 + n, (y - 3 + n) + lineHeight / 2);

                break;

            // Two overlapping rectangles form a block with trimmed corners.
            case 'F':
                g.fillRect(x + 2, y + lineHeight / 2 - 4, 8, 10);
                g.fillRect(x + 1, y + lineHeight / 2 - 3, 10, 8);
                break;

            case '#':
                g.fillRect(x + 3, y + 2, 2, lineHeight - 4);
                g.fillRect(x + 7, y + 2, 2, lineHeight - 4);
                g.fillRect(x + 2, y + 4, 8, 2);
                g.fillRect(x + 2, (y + lineHeight) - 6, 8, 2);
                break;

            case '*':
                g.fillRect(x + 5, y + 2, 2, lineHeight - 4);
                g.drawLine(x + 2, y + 4, x + 8, (y + lineHeight) - 5);
                g.drawLine(x + 3, y + 4, x + 9, (y + lineHeight) - 5);
                g.drawLine(x + 8, y + 4, x + 2, (y + lineHeight) - 5);
                g.drawLine(x + 9, y + 4, x + 3, (y + lineHeight) - 5);
                break;
            }
        }
    }

    static void setScrollbarColors(int track, int thumb)
    {
        trackColor = track;
        thumbColor = thumb;
    }

    static void setScrollbarBounds(int x, int y, int w, int h)
    {
        scrollX = x;
        scrollY = y;
        scrollWidth = w;
        scrollHeight = h;
    }

    private static void drawScrollbar(Graphics g)
    {
        // The scrollbar is drawn only when the text overflows one page.
        if(lineCount == 0)
            return;
        if(lineCount <= linesPerPage)
            return;
        // The thumb spans the visible fraction: 40 lines, 10 per page, the top at 10 and a
        // 200-pixel track give a thumb from 50 to 100.
        int thumbTop = scrollHeight * scrollPos / lineCount;
        int thumbBottom = (scrollHeight * (scrollPos + linesPerPage)) / lineCount;
        g.setColor(trackColor);
        g.fillRect(scrollX, scrollY, scrollWidth, scrollHeight);
        g.setColor(thumbColor);
        g.fillRect(scrollX, scrollY + thumbTop, scrollWidth, thumbBottom - thumbTop);
    }
}
