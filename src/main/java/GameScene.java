import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The scene that MainCanvas draws each frame: the map, which the d-pad scrolls, or the help text,
 * which the left soft key opens and closes. Exit saves the place on the map first.
 */
public class GameScene
{
    // Written by the save thread and read by the run loop.
    public volatile boolean busy = false;
    public volatile boolean quitRequested = false;
    public boolean softKeysEnabled = true;
    public static boolean softKeysHidden = false;
    // The point of the map, in pixels, that the view is centred on.
    int centerX;
    int centerY;
    TileMapView map;
    boolean helpShown = false;
    private MainCanvas canvas;
    static final String PLACE_STORE = "place";
    static final int STEP = 8;

    public GameScene(MainCanvas owner)
    {
        canvas = owner;
        canvas.setSoftKeyLabels("Help", "Exit");
        map = new TileMapView(MainCanvas.screenWidth, 263);
        try
        {
            map.tileset = Image.createImage("/tiles.png");
            map.tilesPerRow = map.tileset.getWidth() / 16;
            // map.dat: columns, rows, then one tile index per byte, row by row.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map.dat"));
            // Each dimension is one unsigned byte, so a map is at most 255 tiles each way.
            map.mapCols = in.read();
            map.mapRows = in.read();
            map.tileMap = new short[map.mapRows][map.mapCols];
            for(int row = 0; row < map.mapRows; row++)
                for(int col = 0; col < map.mapCols; col++)
                    map.tileMap[row][col] = (short)in.read();
            in.close();
        }
        catch(Exception exception)
        {
            // A missing or short map is only printed, and the scene is still built.
            exception.printStackTrace();
        }
        // Tiles are 16 px, so eight times the tile count is the middle: a 40 × 40 map centres on
        // 320, 320.
        centerX = map.mapCols * 8;
        centerY = map.mapRows * 8;
        // This runs after the middle is set, so a saved place overrides it and the first start
        // keeps the middle.
        loadPlace();
    }

    /**
     * Record 1 of the place store holds the centre saved at the last exit. The first start has no
     * store and keeps the middle of the map.
     */
    private void loadPlace()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(PLACE_STORE, false);
            try
            {
                // A save that failed may have left the store without record 1.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
                centerX = in.readInt();
                centerY = in.readInt();
            }
            finally
            {
                recordstore.closeRecordStore();
            }
        }
        catch(RecordStoreNotFoundException notfound)
        {
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void draw(Graphics g)
    {
        MainCanvas.clearScreen(g);
        if(MainCanvas.wasLeftSoftPressed())
        {
            helpShown = !helpShown;
            if(helpShown)
            {
                // The first construction lays the text out; later ones only rewind it.
                new MessageBox("/help.dat", MainCanvas.screenWidth, 263, 6);
                canvas.setSoftKeyLabels("Back", "Exit");
            }
            else
            {
                canvas.setSoftKeyLabels("Help", "Exit");
            }
        }
        // This comes before the help's early return, so Exit works from the help too. Checking
        // busy first keeps a second save thread from starting while one runs.
        if(!busy && MainCanvas.wasRightSoftPressed())
            savePlaceAndQuit();
        if(helpShown)
        {
            // MessageBox reads the keys itself.
            MessageBox.draw(g);
            return;
        }
        if(MainCanvas.isUpHeld())
            centerY -= STEP;
        if(MainCanvas.isDownHeld())
            centerY += STEP;
        if(MainCanvas.isLeftHeld())
            centerX -= STEP;
        if(MainCanvas.isRightHeld())
            centerX += STEP;
        map.centerOn(centerX, centerY);
        // The centre follows the view that centerOn clamped, so that turning back at an edge
        // scrolls at once.
        centerX = map.scrollX + (map.viewWidth >> 1);
        centerY = map.scrollY + (map.viewHeight >> 1);
        map.paint(g, 0, 0);
    }

    /**
     * The save runs on its own thread; busy holds the quit back until it is done, and a save that
     * fails still lets the game end.
     */
    private void savePlaceAndQuit()
    {
        // This is set before the thread starts, so the very next frame already sees the save in
        // progress.
        busy = true;
        new Thread()
        {
            public void run()
            {
                try
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeInt(centerX);
                    out.writeInt(centerY);
                    MainCanvas.saveRecord(PLACE_STORE, bytes.toByteArray());
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                // The quit is raised even after a failed save. It is written before busy clears,
                // so a reader that sees busy false after a save also sees the quit.
                quitRequested = true;
                busy = false;
            }
        }.start();
    }

    public void pause()
    {
        canvas.paused = true;
    }

    public void resume()
    {
        // Frames run again from here.
        canvas.paused = false;
        // Keys released while hidden never reach the canvas, so none may stay held.
        MainCanvas.clearKeys();
    }
}
