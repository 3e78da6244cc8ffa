package engine.core;

import javax.microedition.lcdui.Graphics;

/**
 * The view onto the level: the point of the screen that the focus is kept at, and the scroll
 * (where the screen's corner is on the level) that keeps it there, within the level and the
 * margins. Also reads the level's tiles under a point.
 */
public class Camera {

    private static int offsetX;
    private static int offsetY;

    public int offsetLeft;
    public int offsetTop;
    public int offsetRight;
    public int offsetBottom;

    private int left;
    private int top;
    private int focusX;
    private int focusY;

    /** The view starts at (x, y) on screen and keeps the focus at (focusX, focusY) from there. */
    public void setBounds(int x, int y, int focusX, int focusY, int stepX, int stepY) {
        left = x;
        top = y;
        this.focusX = focusX * stepX;
        this.focusY = focusY * stepY;
    }

    /** Scrolls so that the middle of the given tile sits at the focus. */
    public void centerOn(int col, int row, int tileSize) {
        int maxX = engine.map.Camera.width() - 2 * focusX + offsetRight;
        int maxY = engine.map.Camera.height() - 2 * focusY + offsetBottom;
        int scrollX = Math.max(-offsetLeft, Math.min(maxX, col * tileSize + tileSize / 2 - focusX));
        int scrollY = Math.max(-offsetTop, Math.min(maxY, row * tileSize + tileSize / 2 - focusY));
        offsetX = scrollX - left;
        offsetY = scrollY - top;
    }

    public void paintTiles(Graphics g) {
        engine.map.Camera.paint(g);
    }

    public static int getOffsetX() {
        return offsetX;
    }

    public static int getOffsetY() {
        return offsetY;
    }

    public static int toTileX(int px) {
        return px / engine.map.Camera.TILE;
    }

    public static int toTileY(int py) {
        return py / engine.map.Camera.TILE;
    }

    /** The tile under a point of the level; off the level is wall. */
    public static int tileAt(int px, int py) {
        byte[][] tiles = engine.map.Camera.tiles();
        if (px < 0 || py < 0 || toTileY(py) >= tiles.length || toTileX(px) >= tiles[toTileY(py)].length) {
            return 1;
        }
        return tiles[toTileY(py)][toTileX(px)];
    }
}
