/*
 * Draws a 16-pixel tile map into an off-screen buffer one tile larger than the view each way, then
 * copies the visible part to the screen. The map, tileset, tilesPerRow, mapCols and mapRows must
 * be set before centerOn is called. centerOn clamps the scroll position and scrollTo repaints
 * every buffer slot. The buffer wraps around, so paint draws it four times to join the wrapped
 * pieces.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapView {
    public int viewWidth;
    public int viewHeight;
    public Image bufferImage = null;      //保存贴图后的图像
    public Graphics bufferGraphics = null;
    private int bufferTilesX;             //buffer中横向贴tile的个数
    private int bufferTilesY;
    private int bufferWidth;
    private int bufferHeight;

    public int tileCol;
    public int tileRow;
    public int offsetX;
    public int offsetY;

    public int scrollX;
    public int scrollY;

    public int firstTileCol;
    public int firstTileRow;

    public short tileMap[][];           //地图，二维
    public Image tileset;
    public int tilesPerRow;             //tileset中，每行记录的tile个数
    public int tileCount;
    public int mapCols;
    public int mapRows;

    public int pendingX;
    public int pendingY;

    public boolean visible = true;

    public TileMapView(int width,int height) {
        viewWidth = width;
        viewHeight = height;

        //至少需要几个Tile完全覆盖buffer
        bufferTilesX = (viewWidth  - 1) / 16 + 2;
        // The extra tile covers a view that starts partway into a tile; for example a width of 176
        // gives (175)/16+2 = 12 tiles, or 192 pixels.
        bufferTilesY = (viewHeight - 1) / 16 + 2;

        bufferWidth  = bufferTilesX * 16;
        bufferHeight = bufferTilesY * 16;

        try {
            bufferImage    = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //view中心显示的地图
    public void centerOn(int x,int y) {
        int scrollX = x - (viewWidth >> 1);
        int scrollY = y - (viewHeight>> 1);

        // Keeps the right edge of the view inside the map; with 20 columns (320 px) and a 176 px
        // view, any scrollX from 144 up becomes 143.
        if (scrollX >= mapCols * 16 - viewWidth)
            scrollX = mapCols * 16 - viewWidth  - 1;
        if (scrollY >= mapRows * 16 - viewHeight)
            scrollY = mapRows * 16 - viewHeight - 1;

        // Last, so that a map smaller than the view stays at its top left corner.
        if (scrollX < 0)
            scrollX = 0;
        if (scrollY < 0)
            scrollY = 0;

        scrollTo(scrollX,scrollY);
    }

    private void scrollTo(int scrollX,int scrollY) {
        int bufferX, bufferY,
            firstBufferX, firstBufferY,
            tileX, tileY;

        offsetX = scrollX % 16;
        offsetY = scrollY % 16;

        tileCol = scrollX / 16;
        tileRow = scrollY / 16;

        firstTileCol = scrollX / 16;
        firstTileRow = scrollY / 16;

        this.scrollX = scrollX;
        this.scrollY = scrollY;

        // The buffer slot that holds the first visible tile; column 13 in a 12-tile buffer lands
        // in slot 1.
        firstBufferX = firstTileCol % bufferTilesX;
        firstBufferY = firstTileRow % bufferTilesY;

        //贴图到buffer中,每次贴的是以first...相对应的tile
        bufferY = firstBufferY;
        for (tileY = 0; tileY < bufferTilesY; tileY++) {
            bufferX = firstBufferX;
            for (tileX = 0; tileX < bufferTilesX; tileX++) {
                // Slots beyond the map edge are not drawn and keep whatever the buffer held
                // before.
                if (tileY + firstTileRow < mapRows &&
                    tileX + firstTileCol < mapCols)
                    drawTile(bufferX,bufferY,tileMap[tileY + firstTileRow]
                                                    [tileX + firstTileCol]);
                bufferX++;
                bufferX %= bufferTilesX;
            }
            bufferY++;
            bufferY %= bufferTilesY;
        }
    }

    public void paint(Graphics g,int x, int y) {
        int screenY;
        int screenX;

        //贴图到屏幕
        screenX = x + (- (tileCol % bufferTilesX) * 16 - this.offsetX);
        screenY = y + (- (tileRow % bufferTilesY) * 16 - this.offsetY);

        g.setClip(x,y,viewWidth,viewHeight);
        g.drawImage(bufferImage,screenX,screenY,0);
        // These three extra copies fill the wrapped parts to the right, below and diagonally; the
        // clip set above hides everything outside the view.
        g.drawImage(bufferImage,screenX + bufferWidth,screenY,0);
        g.drawImage(bufferImage,screenX + bufferWidth,screenY + bufferHeight,0);
        g.drawImage(bufferImage,screenX,screenY + bufferHeight,0);

    }

    private void drawTile(int bufferX,int bufferY,int tile) {
        // The tile number picks a cell in the tileset row by row; tile 7 with 5 tiles per row
        // reads from (32,16).
        MainCanvas.drawClippedImage(bufferX * 16, bufferY * 16,
                                    16, 16,
                                    (tile % tilesPerRow) * 16,
                                    (tile / tilesPerRow) * 16,
                                    tileset, bufferGraphics);
    }

}
