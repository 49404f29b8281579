import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HelpTest
{
    Phone phone;

    @Before
    public void start() throws Exception
    {
        // MessageBox keeps its layout in static fields: each test lays it out as a fresh start does.
        MessageBox.initialized = false;
        phone = Phone.start();
    }

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    static int scrollPos() throws Exception
    {
        // Int fields come back boxed as Integer.
        return ((Integer)Phone.box("scrollPos")).intValue();
    }

    static String line(int n) throws Exception
    {
        short[][] offsets = (short[][])Phone.box("lineOffsets");
        return ((String)Phone.box("text")).substring(offsets[n][0], offsets[n][1]);
    }

    @Test
    public void helpOpensPagesJumpsToTheNextSectionAndGoesBack() throws Exception
    {
        // The test waits for the label rather than for a number of frames, since it cannot know
        // which frame reads the key.
        phone.tap(-6, () -> "Back".equals(MainCanvas.leftSoftCommand.getLabel()));
        assertEquals(0, scrollPos());

        int page = ((Integer)Phone.box("linesPerPage")).intValue();
        // -2 is down, which moves a whole page.
        phone.tap(-2, () -> scrollPos() != 0);
        assertEquals(page, scrollPos());

        phone.tap(-4, () -> scrollPos() != page);
        String text = (String)Phone.box("text");
        short[][] offsets = (short[][])Phone.box("lineOffsets");
        // The search for the next "<!" starts on the line after the top one, so the marker already
        // at the top is skipped.
        assertEquals(text.indexOf("<!", offsets[page + 1][0]), offsets[scrollPos()][0]);

        phone.tap(-6, () -> "Help".equals(MainCanvas.leftSoftCommand.getLabel()));
        assertFalse(phone.canvas.scene.helpShown);
        phone.frames(2);

        // Exit works from the help too.
        phone.tap(-6, () -> "Back".equals(MainCanvas.leftSoftCommand.getLabel()));
        phone.tap(-7, phone::ended);
    }

    @Test
    public void linesFitTheWidthAndPagingStopsAtTheLastFullPage() throws Exception
    {
        // With the frame loop stopped, the test calls handleKey itself without racing it.
        phone.canvas.hideNotify();
        new MessageBox("/help.dat", 240, 263, 6);
        int lines = ((Integer)Phone.box("lineCount")).intValue();
        int page = ((Integer)Phone.box("linesPerPage")).intValue();
        // At least three pages, so paging is tested more than once before it meets the end.
        assertTrue(lines >= 3 * page);

        Font font = (Font)Phone.box("font");
        for(int n = 0; n < lines; n++)
        {
            // Of the help's tags only the key symbols take room, 12 px each.
            int keys = line(n).split("<K", -1).length - 1;
            int width = font.stringWidth(line(n).replaceAll("<[^>]*>", "").trim()) + 12 * keys;
            // 240 - 6 is the width passed to MessageBox minus its margin argument.
            assertTrue(line(n), width <= 240 - 6);
        }

        // Down held, with the key delay run out before each page.
        MainCanvas.keyState = 2;
        for(int n = 0; n < 10; n++)
        {
            MainCanvas.keyDelay = -1;
            MessageBox.handleKey(0);
            assertTrue(scrollPos() + page <= lines);
        }
        MainCanvas.keyState = 0;
        // Paging stops at lines - page, so the last page is always full.
        assertEquals(lines - page, scrollPos());
    }

    /** Lays a text out as the constructor does, but from a string. */
    static void layOut(String text) throws Exception
    {
        Method layout = MessageBox.class.getDeclaredMethod("layoutLines", String.class, Font.class,
                int.class, int.class, int.class);
        layout.setAccessible(true);
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // layoutLines is static, so it is invoked on null.
        layout.invoke(null, text, font, 240, 263, 6);
    }

    @Test
    public void aTextEndingInAWordIsLaidOutAndOnePageOfItStaysAtTheTop() throws Exception
    {
        phone.canvas.hideNotify();
        layOut("Intro\n<!>Press any key");
        assertEquals(2, ((Integer)Phone.box("lineCount")).intValue());
        assertEquals("<!>Press any key", line(1));

        // Right held jumps to the next marker, which is on this only page already.
        MainCanvas.keyState = 8;
        MainCanvas.keyDelay = -1;
        MessageBox.handleKey(0);
        MainCanvas.keyState = 0;
        assertEquals(0, scrollPos());

        // A last word that does not fit the line still goes to the next one.
        Font font = (Font)Phone.box("font");
        String filler = "";
        // The loop stops at the first filler with which "last" no longer fits within 240 - 6 - 5 =
        // 229 px.
        while(font.stringWidth(filler + "last") <= 240 - 6 - 5)
            filler += "a ";
        layOut(filler + "last");
        assertEquals(2, ((Integer)Phone.box("lineCount")).intValue());
        assertEquals("last", line(1));
    }

    @Test
    public void missingTextReadsAsErr() throws Exception
    {
        // Only the first construction lays the text out, so the flag is cleared again.
        MessageBox.initialized = false;
        new MessageBox("/missing.dat", 240, 263, 6);
        assertEquals("ERR", Phone.box("text"));
    }
}
