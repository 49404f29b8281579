import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. MainCanvas runs the whole game and calls quit when it ends.
 */
public class SangokuDx extends MIDlet
{
    private MainCanvas canvas;

    protected void startApp()
    {
        // startApp runs again after a pause, and the canvas owns the game thread, so it is made once.
        if(canvas == null)
            canvas = new MainCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void quit()
    {
        // This ends the MIDlet without destroyApp being called, so any saving must be done before
        // quit.
        notifyDestroyed();
    }
}
