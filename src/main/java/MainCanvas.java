/*
 * Drives a full-screen game canvas. A background thread, started by the constructor, repaints at a
 * fixed rate: it first counts down a splash screen, then draws a GameScene until that scene asks
 * to quit, and then calls the MIDlet's quit. Each paint first turns the raw key bits gathered by
 * the key callbacks into per-frame pressed and released edges. It then waits for the run thread's
 * frame request, draws the scene shifted down 22 pixels and overlays the soft-key bar. Key state,
 * fonts, soft-key commands and drawing helpers are static, so scene and dialog code such as
 * MessageBox reads them without a reference to the canvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends GameCanvas implements Runnable
{   
    public GameScene scene;
    public static boolean running = false;
    public static boolean active = false;
    /**
     * Cleared by the run thread just before it requests a frame and set again after that paint
     * completes. Paint spins while it is set, so a paint arriving outside a requested frame waits
     * for the next one.
     */
    public static volatile boolean inUpdate = false;
    public boolean paused = false;
    public static int menuState;
    private int stage;
    private long now;
    private SangokuDx game;
    /**
     * Written by showNotify and hideNotify and read by the run thread, hence volatile; while false
     * the game loop requests no frames.
     */
    private volatile boolean visible;
        
    /**
     * Counts paints since the last collectGarbage; paint forces a collection when it reaches 50.
     */
    public static byte paintCount = 0;
    
    /**
     * Bitset of currently held keys built from keyToMask masks; the key callbacks set and clear
     * bits between frames.
     */
    public static int keyState = 0;
    private static long prevKeyState = 0;
    /**
     * Bits that went down or up between the last two updateKeys calls, so each bit is reported for
     * a single paint only.
     */
    public static long pressedKeys = 0;
    public static long releasedKeys = 0;
    /**
     * Target frames per second of the game loop: 1000 / 12 gives an 83 ms frame budget.
     */
    static byte FRAMERATE = 12;
    static final Font largeFont;
    static final Font mediumFont; 
    static final Font smallFont;
    static Random random = new Random(System.currentTimeMillis());
    public static final byte[] pngHeader = new byte[]{
                         (byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10};
    public static final byte[] pngFooter = new byte[]{
                         (byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)174, (byte)66, (byte)96, (byte)130};
    static final short[] scoreLimits;
    public static Command leftSoftCommand;//LHS softkey command
    public static Command rightSoftCommand;//RHS softkey command
    public static boolean rightSoftPressPending;
    public static boolean leftSoftPressPending;
    static boolean ready;
      public boolean clipping;

    Font font;
    /**
     * Baseline of the soft-key labels; the bar drawn by drawSoftKeys spans from 30 pixels above it
     * to 5 below.
     */
    public static int softKeyY = 315;
    public static int screenWidth = 240;

    public MainCanvas(SangokuDx midlet)
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them in favour of getKeyStates.
        super(false);
        clipping = false;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setFullScreenMode(true);
        running = true;
        game = midlet;
        // Starting below zero lets the first held direction act at once in MessageBox.handleKey.
        keyDelay = -1;
        menuState = 3;
        reset();
        // Soft-key commands start with empty labels until setSoftKeyLabels replaces them.
        leftSoftCommand = new Command("", Command.OK, 0);
        rightSoftCommand = new Command("", Command.BACK, 1);
        (new Thread(this)).start();
    }
    
    private void reset()
    {
        scene = null;
        active = false;
        // Number of paints the splash phase lasts; drawSplash draws the image only at 10 and
        // counts down to 0, one step per paint.
        stage = 10;
        inUpdate = false;
        paused = false;
        visible = true;
    }
    
    public void run()
    {
        // Splash phase: one frame roughly every 100 ms while drawSplash counts stage down from 10,
        // so about a second passes before the scene exists.
        while(stage != 0)
        {
            inUpdate = false;
            
            renderFrame();
            
            inUpdate = true;
            sleep(100L);
        }
        active = true;
        paused = false;
        // The scene is created only after the splash ends, so until then paint sees a null scene
        // and draws only the splash.
        scene = new GameScene(this);
        do
        {
            // Reached again after the inner loop exits; once a quit request has cleared running,
            // the loop ends and the MIDlet's quit runs.
            if(!running)
                break;
            while(active) 
            {
                // While hidden, no frames are requested, but the loop keeps cycling until
                // showNotify sets visible again.
                if(visible)
                {
                    now = System.currentTimeMillis();
                    // Quit is honoured only while the scene is not busy; clearing both flags ends
                    // the inner loop and then the outer one.
                    if(!scene.busy && scene.quitRequested)
                    {
                        running = false;
                        active = false;
                    }
                    inUpdate = false;
                    
                    renderFrame();

                    inUpdate = true;
                    // Sleeps for what remains of the frame: a frame that took 30 ms sleeps 83 - 30
                    // = 53 ms, and an overrun gives a negative value that sleep ignores.
                    sleep(1000 / FRAMERATE - (System.currentTimeMillis() - now));
                }
            }
        } while(true);
        game.quit();
    }
    
    public void paint(Graphics g)
    {
        
        // Counts the key-repeat delay down once per paint, stopping at -1. A delay of 2 set by
        // MessageBox lets the next move happen three paints later (1, then 0, then -1).
        if(--keyDelay < 0)
        {
            keyDelay = -1;
        }
        
        // Edges are computed before the scene draws, so scene code sees this paint's presses.
        updateKeys();

        
        while(inUpdate) 
        {   
             // wait until the run loop requests a frame
        }
        
        if(paused)
            return;	
        
        if(scene != null)
        {
             // The scene is drawn 22 pixels below the top and the translation is undone afterwards
             // so the splash and soft keys use screen coordinates.
             g.translate(0, 22);
             scene.draw(g);
             g.translate(0, -22);
        }
        
        // Draws over the scene while the splash counter runs, and decrements the counter.
        if(stage != 0)//try to display load screen...
        {
            drawSplash(g);
        }
        
        if(++paintCount >= 50)
            collectGarbage();
       
        // Soft keys are drawn last so they sit over the scene. They appear only after the splash,
        // and only when neither GameScene's static flag nor the scene hides them.
        if(scene != null && !GameScene.softKeysHidden && stage == 0 && scene.softKeysEnabled)
            drawSoftKeys(g);
    }
    
    private void drawSplash(Graphics g)
    {
        // Only the first splash paint loads and draws the image; the later splash paints just
        // count down.
        if(stage == 10)
        {
            Image image = null;
            try
            {
                image = Image.createImage("/splash_1_2.png");
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, 386);
            g.drawImage(image, 120, 143, Graphics.HCENTER | Graphics.VCENTER);
            image = null;
            // The image reference is dropped and a collection forced so the splash memory can be
            // reclaimed before the scene is built.
            collectGarbage();
        }
        stage--;
    }
    
    public static void sleep(long millis)
    {
        // Negative durations, as from an overrun frame, return at once, because Thread.sleep would
        // throw on them.
        if(millis < 0L)
            return;
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
    }

    public static void drawClippedImage(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics g)
    {
        // Clips to the destination rectangle and offsets the image so that its pixel at (srcX,
        // srcY) lands at (x, y), drawing one region of a larger image.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 0);
        g.setClip(0, 0, screenWidth, 286);  // restore the default clip
    }

    public static void clearScreen(Graphics g)
    {
        
        // Resets the clip and fills a 308-pixel-high strip with black, starting 22 pixels above
        // the origin.
        g.setClip(0, -22, screenWidth, 308);
        g.setColor(0);
        g.fillRect(0, -22, screenWidth, 308);
    }

    public static void saveRecord(String name, byte[] data) throws Exception
    {
        RecordStore recordstore = RecordStore.openRecordStore(name, true);
        try
        {
            // The store holds one record: the first save adds it, and later saves overwrite record
            // ID 1, which RMS gives to the first record added to a new store.
            if(recordstore.getNumRecords() == 0)
            {
                recordstore.addRecord(data, 0, data.length);
            }
            else
            {
                recordstore.setRecord(1, data, 0, data.length);
            }
        }
        finally
        {
            // Closing in finally releases the store even when a write fails; the exception still
            // reaches the caller.
            recordstore.closeRecordStore();
        }
    }

    public void setSoftKeyLabels(String lhs_text, String rhs_text)
    {
        // Only the labels of these commands are read, by drawSoftKeys on the next paint.
        rightSoftCommand = null;
        leftSoftCommand = null;
        leftSoftCommand = new Command(lhs_text, Command.OK, 0);
        rightSoftCommand = new Command(rhs_text, Command.BACK, 1);
    }

    protected void showNotify()
    {
        visible = true;
        // Before the game loop starts the scene does not exist, so only the flag changes.
        if(active && scene != null)
            scene.resume();
        super.showNotify();
    }

    protected void hideNotify()
    {
        visible = false;
        if(active && scene != null)
            scene.pause();
        super.hideNotify();
    }

    public static boolean isUpHeld()
    {
        // Mask 1 is keycode -1 and 512 is KEY_NUM2, so either key counts as up. The other
        // direction tests pair a negative keycode with a number key the same way: 0x8002 is -2 or
        // 8, 0x804 is -3 or 4, and 0x2008 is -4 or 6.
        return(keyState & 0x201) != 0;
    }

    public static boolean isDownHeld()
    {
        return(keyState & 0x8002) != 0;
    }

    public static boolean isLeftHeld()
    {
        return(keyState & 0x804) != 0;
    }

    public static boolean isRightHeld()
    {
        return(keyState & 0x2008) != 0;
    }

    /**
     * A set rightSoftPressPending forces one true result and is consumed. Otherwise this reads
     * this frame's edge for mask 16.
     */
    public static boolean wasRightSoftPressed()
    {
        if(rightSoftPressPending)
        {
            rightSoftPressPending = false;
            return true;
        }
        // Mask 16 comes from keycode -7 in keyToMask.
        return(pressedKeys & 16L) != 0;
    }

    /**
     * leftSoftPressPending is consumed the same way. Otherwise this reads this frame's edge for
     * mask 32.
     */
    public static boolean wasLeftSoftPressed()
    {
        if(leftSoftPressPending)
        {
            leftSoftPressPending = false;
            return true;
        }
        // Mask 32 comes from keycode -6 in keyToMask.
        return(pressedKeys & 32L) != 0;
    }

    public static boolean isFireHeld()
    {
        // Covers keycode -5 and the space character (0x100000) as well as KEY_NUM5 (4096).
        return(keyState & 0x101000) != 0;
    }

    public void renderFrame()
    {
        repaint();
        // serviceRepaints blocks until paint has run, so the run thread's inUpdate flag brackets
        // exactly one paint.
        serviceRepaints();
    }
    
    public static void updateKeys()
    {
        // Example: a previous state of 1 and a current state of 17 give pressed 16 and released 0.
        // A key held across paints stays in keyState but drops out of pressedKeys.
        pressedKeys = ~prevKeyState & keyState;
        releasedKeys = prevKeyState & ~keyState;
        prevKeyState = keyState;
    }
    
    protected synchronized void keyPressed(int keycode)
    {
        keyState |= keyToMask(keycode);
    }

    /**
     * Repeats set a bit that is already held, so they create no new press edge in updateKeys.
     */
    protected synchronized void keyRepeated(int keycode)
    {
        keyState |= keyToMask(keycode);
    }

    protected synchronized void keyReleased(int keycode)
    {
        keyState &= ~keyToMask(keycode);
    }

    public static void clearKeys()
    {
        keyState = 0;
        // Clearing prevKeyState as well stops the next updateKeys from reporting releases for the
        // keys dropped here.
        prevKeyState = 0L;
        pressedKeys = 0L;
        releasedKeys = 0L;
    }

    /**
     * Each recognised key maps to its own bit, except keycode -5 and the space character, which
     * share the fire bit. Any other keycode yields 0, so its press and release leave keyState
     * unchanged.
     */
    private long keyToMask(int keycode)
    {
        switch(keycode)
        {
            case -7:
                return 16L;

            case -6:
                return 32L;

            case -5:
                return 0x100000L;

            case -4:
                return 8L;

            case -3:
                return 4L;

            case -2:
                return 2L;

            case -1:
                return 1L;

            case KEY_NUM0:
                return 0x20000L;

            case KEY_NUM1:
                return 256L;

            case KEY_NUM2:
                return 512L;

            case KEY_NUM3:
                return 1024L;

            case KEY_NUM4:
                return 2048L;

            case KEY_NUM5:
                return 4096L;

            case KEY_NUM6:
                return 8192L;

            case KEY_NUM7:
                return 16384L;

            case KEY_NUM8:
                return 32768L;

            case KEY_NUM9:
                return 0x10000L;

            case KEY_STAR:
                return 0x40000L;

            case KEY_POUND:
                return 0x80000L;

            case ' ':
                return 0x100000L;
        }
        return 0L;
    }

    public static void collectGarbage()
    {
        // Resetting the counter here means splash collections also restart paint's 50-paint count.
        paintCount = 0;
        System.gc();
    }

    void drawSoftKeys(Graphics g)
    {
        // The bar spans from 30 pixels above the label baseline to 5 below it; the clip is left
        // set to the bar afterwards.
        g.setClip(0, softKeyY - 30, screenWidth, 35);
        g.setColor(0x663300);
        g.fillRect(0, softKeyY - 30, screenWidth, 35);
        g.setFont(font);
        if(leftSoftCommand != null)
        {
            // Each label is drawn in black one pixel down and to the right, then in white on top,
            // giving a drop shadow.
            g.setColor(0);
            g.drawString(leftSoftCommand.getLabel(), 3, softKeyY + 1, Graphics.LEFT | Graphics.BOTTOM);
            g.setColor(0xffffff);
            g.drawString(leftSoftCommand.getLabel(), 2, softKeyY, Graphics.LEFT | Graphics.BOTTOM);
        }
        if(rightSoftCommand != null)
        {
            g.setColor(0);
            g.drawString(rightSoftCommand.getLabel(), screenWidth - 1, softKeyY + 1, Graphics.RIGHT | Graphics.BOTTOM);
            g.setColor(0xffffff);
            g.drawString(rightSoftCommand.getLabel(), screenWidth - 2, softKeyY, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
    /**
     * Paint-driven delay counter: paint decrements it toward -1, and input handlers accept a held
     * key only while it is negative.
     */
    public static int keyDelay;


    static 
    {
        scoreLimits = new short[] {
            789, 1899, 3397
        };
        // Shared fonts are created once, when the class loads.
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        rightSoftPressPending = false;
        leftSoftPressPending = false;
        ready = false;
    }
}
