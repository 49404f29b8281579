import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SangokuDx under MicroEmulator's Headless host, on the test's own class path, and drives
 * its canvas the way the host does.
 */
class Phone
{
    interface Check
    {
        boolean ok() throws Exception;
    }

    MIDlet midlet;
    MainCanvas canvas;

    static Phone start() throws Exception
    {
        Phone phone = new Phone();
        // The system class loader loads the MIDlet from the test's class path, so tests see the
        // same static fields as the game.
        Headless.main(new String[] {"--usesystemclassloader", "SangokuDx"});
        // startApp runs on the host's own thread.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof SangokuDx
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        phone.canvas = (MainCanvas)Display.getDisplay(phone.midlet).getCurrent();
        // The scene is built only once the splash has counted down.
        waitUntil(() -> phone.canvas.scene != null);
        return phone;
    }

    /** Ends a game that a test left running, with Exit, so that its frame loop stops. */
    void stop() throws Exception
    {
        if(ended())
            return;
        // A test may leave the canvas hidden, and a hidden canvas draws no frames, so Exit would
        // never be read.
        canvas.showNotify();
        tap(-7, this::ended);
    }

    static void waitUntil(Check check) throws Exception
    {
        // Every wait gives up after 5 s, so a stuck game fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while(!check.ok())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(2);
        }
    }

    /** Waits until the frame loop has painted n more frames. */
    void frames(int n) throws Exception
    {
        for(int i = 0; i < n; i++)
        {
            // paintCount is a byte, and != still counts a frame when it wraps from 127 to -128.
            byte count = MainCanvas.paintCount;
            waitUntil(() -> MainCanvas.paintCount != count);
        }
    }

    /** Holds a key until the check holds, then lets it go, as a player's tap would. */
    void tap(int keycode, Check until) throws Exception
    {
        canvas.keyPressed(keycode);
        try
        {
            waitUntil(until);
        }
        finally
        {
            // The key is released even on a timeout, so no key stays held in the static state the
            // next test shares.
            canvas.keyReleased(keycode);
        }
    }

    boolean ended()
    {
        // Once the MIDlet has ended, the host no longer reports it as current.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Reads a private static field of MessageBox, which keeps its whole state in them. */
    static Object box(String name) throws Exception
    {
        Field field = MessageBox.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
