/*
 * Checks the running game through Phone, which starts the MIDlet before each test and ends it with
 * Exit after it: the map scene's soft-key labels, that only the right soft key quits, and that
 * hiding stops painting while showing clears the keys and brings frames back.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameTest
{
    Phone phone;

    @Before
    public void start() throws Exception
    {
        phone = Phone.start();
    }

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    @Test
    public void splashThenSceneFrameAfterFrame() throws Exception
    {
        phone.frames(5);
        assertEquals("Help", MainCanvas.leftSoftCommand.getLabel());
        assertEquals("Exit", MainCanvas.rightSoftCommand.getLabel());
    }

    @Test
    public void rightSoftKeyEndsTheGameAndLeftDoesNot() throws Exception
    {
        phone.canvas.keyPressed(-6);
        phone.frames(3);
        phone.canvas.keyReleased(-6);
        phone.frames(3);
        assertFalse(phone.ended());

        // The tap holds -7 until the MIDlet is no longer current, because the place is saved on
        // its own thread before the game ends.
        phone.tap(-7, phone::ended);
        assertFalse(MainCanvas.running);
    }

    @Test
    public void hidingPausesAndShowingBringsFramesBack() throws Exception
    {
        phone.canvas.hideNotify();
        assertTrue(phone.canvas.paused);
        // A key that goes down while hidden is never released to the canvas.
        phone.canvas.keyPressed(-4);
        Thread.sleep(100);
        // Two reads of paintCount, 300 ms apart, show whether any frame was painted in between.
        byte count = MainCanvas.paintCount;
        Thread.sleep(300);
        assertEquals(count, MainCanvas.paintCount);

        phone.canvas.showNotify();
        assertFalse(phone.canvas.paused);
        assertEquals(0, MainCanvas.keyState);
        phone.frames(3);
    }
}
