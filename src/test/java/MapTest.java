/*
 * Checks how the map scene scrolls and where it starts: the tests stop the frame loop and draw
 * each frame themselves, so every frame moves the view by one known step. They cover clamping at
 * the edges, a map smaller than the view, a new scene starting at the place Exit saved, and a
 * screen that matches its tiles after a long scroll.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MapTest
{
    Phone phone;
    GameScene scene;

    @Before
    public void start() throws Exception
    {
        phone = Phone.start();
        scene = phone.canvas.scene;
    }

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    /** Stops the frame loop, so that the test draws each frame itself as paint does. */
    Graphics takeOverFrames() throws Exception
    {
        phone.canvas.hideNotify();
        Thread.sleep(100);
        return Image.createImage(240, 263).getGraphics();
    }

    void frame(Graphics g)
    {
        MainCanvas.updateKeys();
        scene.draw(g);
    }

    @Test
    public void holdingRightScrollsAStepEachFrameAndStopsAtTheEdge() throws Exception
    {
        Graphics g = takeOverFrames();
        frame(g);
        // The first start centres on the middle of the 40 × 40 map.
        assertEquals(320 - 120, scene.map.scrollX);
        phone.canvas.keyPressed(-4);
        for(int n = 1; n <= 5; n++)
        {
            frame(g);
            assertEquals(200 + 8 * n, scene.map.scrollX);
        }
        for(int n = 0; n < 40; n++)
            frame(g);
        // Unclamped, 45 steps would reach 560; the right edge holds scrollX at 640 − 240 − 1 =
        // 399.
        assertEquals(40 * 16 - 240 - 1, scene.map.scrollX);
        phone.canvas.keyReleased(-4);

        // Turning back at the edge scrolls at once.
        phone.canvas.keyPressed(-3);
        frame(g);
        phone.canvas.keyReleased(-3);
        // The first step left goes from the clamped 399 to 391 only because the scene's centre
        // followed the clamp.
        assertEquals(40 * 16 - 240 - 1 - 8, scene.map.scrollX);
    }

    @Test
    public void exitSavesThePlaceAndTheNextSceneStartsThere() throws Exception
    {
        // Half of the 263-pixel view height, rounded down, is 131, so this waits until the view is
        // more than a tile above its starting scrollY of 189.
        phone.tap(-1, () -> scene.map.scrollY < 320 - 131 - 16);
        phone.tap(-3, () -> scene.map.scrollX < 200 - 16);
        int x = scene.centerX;
        int y = scene.centerY;
        phone.tap(-7, phone::ended);

        // The new scene reads the place store that Exit wrote, so it starts at the saved centre
        // and not at the middle.
        GameScene next = new GameScene(phone.canvas);
        assertEquals(x, next.centerX);
        assertEquals(y, next.centerY);
    }

    @Test
    public void aMapSmallerThanTheViewShowsFromItsTopLeftCorner() throws Exception
    {
        TileMapView small = new TileMapView(240, 263);
        small.tileset = scene.map.tileset;
        small.tilesPerRow = scene.map.tilesPerRow;
        small.mapCols = 4;
        small.mapRows = 4;
        small.tileMap = new short[4][4];
        // The map is 64 pixels across, smaller than the view, so centring on its middle leaves
        // both offsets at 0.
        small.centerOn(32, 32);
        assertEquals(0, small.scrollX);
        assertEquals(0, small.scrollY);
    }

    @Test
    public void ringBufferPaintsTheMapAfterAScrollThatWrapsIt() throws Exception
    {
        Graphics g = takeOverFrames();
        // 37 columns and 21 rows on from the middle: neither lands on a whole turn of the ring.
        scene.centerX = 320 + 37 * 8;
        scene.centerY = 320 + 21 * 8 + 5;
        frame(g);
        TileMapView map = scene.map;
        // This confirms the premise that the scroll left neither tileCol nor tileRow on a multiple
        // of 16.
        assertTrue(map.tileCol % 16 != 0 && map.tileRow % 16 != 0);

        Image screen = Image.createImage(240, 263);
        map.paint(screen.getGraphics(), 0, 0);
        int[] pixel = new int[1];
        int[] tilePixel = new int[1];
        for(int y = 0; y < 263; y += 7)
        {
            for(int x = 0; x < 240; x += 7)
            {
                // Every seventh pixel must match the top-left pixel of the tile under it, read at
                // x = tile × 16 in the tileset.
                int tile = map.tileMap[(map.scrollY + y) / 16][(map.scrollX + x) / 16];
                map.tileset.getRGB(tilePixel, 0, 1, tile * 16, 0, 1, 1);
                screen.getRGB(pixel, 0, 1, x, y, 1, 1);
                assertEquals("at " + x + "," + y, tilePixel[0], pixel[0]);
            }
        }
    }
}
