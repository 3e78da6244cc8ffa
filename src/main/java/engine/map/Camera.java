/*
 * Reads a level from a text resource into static tables of tiles, doors and actors, then serves
 * those tables to the view and the play code. loadLevel must run first. It replaces all three
 * tables, asks ActorLoader for each actor kind's sprite and loads the tile pictures once.
 * setLayers, getDoor, findDoor, width, height, tiles and paint then read what it left behind.
 * Pixel and tile coordinates convert through TILE. paint takes its scroll from engine.core.Camera,
 * which in turn reads width, height and tiles from here. Lines are sorted by their first
 * character, and numbers pulls the integers out of door and actor lines.
 */
package engine.map;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.BaseEntity;

/**
 * The level being played, read from /map/<level>.txt: rows of tiles (0 floor, 1 wall, 2 door),
 * then a line a door, "D row col height width side toLevel toDoor" (side: the way the hero faces
 * beside it, 0 up, 1 down, 2 left, 3 right; toLevel -1 leads nowhere), and a line an actor,
 * "A kind x y level sprite".
 */
public class Camera {

    /**
     * Side of a square tile in pixels; every tile/pixel conversion here and in engine.core.Camera
     * multiplies or divides by it.
     */
    public static final int TILE = 16;

    /**
     * Indexed tiles[row][col]; each row keeps its own text line's length, so rows may differ.
     * Until a level loads, it is empty and width and height read 0.
     */
    private static byte[][] tiles = new byte[0][0];
    private static short[][] doors = new short[0][];
    /**
     * The numbers of each actor line; kind, x, y and level are read from places 0 to 3.
     */
    private static int[][] actors = new int[0][];
    /**
     * One picture per tile code 0 to 2, kept across levels; a code whose picture failed to load is
     * skipped by paint.
     */
    private static final Image[] tileImages = new Image[3];

    /**
     * Door, actor and tile lines may come in any order, since each line is classed by its first
     * character alone and tile rows are kept in the order they appear.
     */
    public static void loadLevel(short level, byte layer) {
        Vector rows = new Vector();
        Vector doorLines = new Vector();
        Vector actorLines = new Vector();
        String text = read("/map/" + level + ".txt");
        int start = 0;
        while (start < text.length()) {
            // A last line with no newline ends at the text's length, and start then passes the end
            // so the loop stops.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim also drops a trailing '\r', so a file with CRLF line ends still gives rows of
            // only digit codes.
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.startsWith("D")) {
                doorLines.addElement(numbers(line));
            } else if (line.startsWith("A")) {
                actorLines.addElement(line);
            } else if (line.length() > 0) {
                rows.addElement(line);
            }
        }
        tiles = new byte[rows.size()][];
        for (int r = 0; r < tiles.length; r++) {
            String row = (String) rows.elementAt(r);
            tiles[r] = new byte[row.length()];
            for (int c = 0; c < row.length(); c++) {
                // Each digit becomes its value, 0 floor, 1 wall, 2 door, and that value later
                // indexes tileImages in paint.
                tiles[r][c] = (byte) (row.charAt(c) - '0');
            }
        }
        doors = new short[doorLines.size()][];
        for (int i = 0; i < doors.length; i++) {
            int[] d = (int[]) doorLines.elementAt(i);
            // Only the first seven numbers are kept; a door line with fewer throws
            // ArrayIndexOutOfBoundsException here.
            doors[i] = new short[] { (short) d[0], (short) d[1], (short) d[2], (short) d[3], (short) d[4],
                    (short) d[5], (short) d[6] };
        }
        actors = new int[actorLines.size()][];
        for (int i = 0; i < actors.length; i++) {
            String line = (String) actorLines.elementAt(i);
            // The sprite name is whatever follows the last space. ActorLoader keeps the first
            // picture per kind, so a later actor of the same kind with another name still shows
            // the first one.
            actors[i] = numbers(line);
            ActorLoader.load((short) actors[i][0], line.substring(line.lastIndexOf(' ') + 1), 0);
        }
        // Pictures are loaded only where the slot is still null, so they are read once per run
        // whatever the level.
        for (int i = 0; i < tileImages.length; i++) {
            if (tileImages[i] == null) {
                try {
                    tileImages[i] = Image.createImage("/img/tile" + i + ".png");
                } catch (IOException e) {
                    // A tile with no picture is left dark.
                }
            }
        }
    }

    /** Puts the level's actors in the middle layer; the other two are left empty. */
    public static void setLayers(BaseEntity back, BaseEntity middle, BaseEntity front) {
        // All three layers are cleared before the middle one is filled, so no actor of the
        // previous level stays.
        back.reset((byte) 0);
        front.reset((byte) 0);
        middle.reset((byte) 0);
        for (int i = 0; i < actors.length; i++) {
            // Slot i is the actor's place among the A lines; the kind goes in as the sprite kind
            // and the file's level number as the last argument.
            middle.spawn(i, actors[i][1], actors[i][2], (short) actors[i][0], (byte) 0, (byte) 1, false, "",
                    (byte) 0, (byte) 0, (byte) 0, (short) actors[i][3]);
        }
    }

    /** Row, column, height, width and side of a door of this level. */
    public static short[] getDoor(byte door) {
        short[] d = doors[door];
        return new short[] { d[0], d[1], d[2], d[3], d[4] };
    }

    /** The level and door that the door under the point leads to; the first is -1 off a door. */
    public static short[] findDoor(int px, int py) {
        // Integer division truncates toward zero, so px from -15 to -1 also gives column 0; the px
        // >= 0 and py >= 0 test below keeps such points off a door in row or column 0.
        int col = engine.core.Camera.toTileX(px);
        int row = engine.core.Camera.toTileY(py);
        for (int i = 0; i < doors.length; i++) {
            short[] d = doors[i];
            // A door spans rows d[0] to d[0]+d[2]-1 and columns d[1] to d[1]+d[3]-1. For example,
            // (466, 192) is column 29 and row 12, which lies inside door 0 of level 0 (row 8,
            // column 29, 6 high, 1 wide). The first match in file order wins.
            if (px >= 0 && py >= 0 && row >= d[0] && row < d[0] + d[2] && col >= d[1] && col < d[1] + d[3]) {
                return new short[] { d[5], d[6] };
            }
        }
        // Off every door both fields are -1, and callers test only the first.
        return new short[] { -1, -1 };
    }

    public static int toPixelX(short col) {
        return col * TILE;
    }

    public static int toPixelY(short row) {
        return row * TILE;
    }

    public static int width() {
        // Width is taken from the first row's length alone.
        return tiles.length == 0 ? 0 : tiles[0].length * TILE;
    }

    public static int height() {
        return tiles.length * TILE;
    }

    public static byte[][] tiles() {
        // The live table, not a copy; engine.core.Camera.tileAt indexes it directly.
        return tiles;
    }

    /** Draws the tiles that the screen shows. */
    public static void paint(Graphics g) {
        // The scroll set by engine.core.Camera.centerOn; a tile at column c is drawn at x = c*TILE
        // - offsetX.
        int offsetX = engine.core.Camera.getOffsetX();
        int offsetY = engine.core.Camera.getOffsetY();
        // Right and bottom edge of the clip; tiles starting at or past them are not drawn.
        int width = g.getClipX() + g.getClipWidth();
        int height = g.getClipY() + g.getClipHeight();
        // The first row is the one holding offsetY. For example, offsetY 40 starts at row 2, drawn
        // at y -8. For offsetY -20, -20/16 is -1, and Math.max clamps the start to row 0.
        for (int r = Math.max(0, offsetY / TILE); r < tiles.length && r * TILE - offsetY < height; r++) {
            for (int c = Math.max(0, offsetX / TILE); c < tiles[r].length && c * TILE - offsetX < width; c++) {
                // The tile code indexes the picture array; the codes 0 to 2 from the level file
                // fit its three slots.
                Image tile = tileImages[tiles[r][c]];
                if (tile != null) {
                    g.drawImage(tile, c * TILE - offsetX, r * TILE - offsetY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Scans left to right: a '-' or a digit starts a number that runs over the digits after it, a
     * space is skipped, and any other character skips its whole space-free word. For example, "D 8
     * 29 6 1 2 1 1" gives {8, 29, 6, 1, 2, 1, 1}. A lone '-' is kept as "-", and parseInt then
     * throws NumberFormatException.
     */
    private static int[] numbers(String line) {
        Vector found = new Vector();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '-' || (c >= '0' && c <= '9')) {
                int end = i + 1;
                while (end < line.length() && line.charAt(end) >= '0' && line.charAt(end) <= '9') {
                    end++;
                }
                found.addElement(line.substring(i, end));
                i = end;
            } else if (c == ' ') {
                i++;
            } else {
                while (i < line.length() && line.charAt(i) != ' ') {
                    i++;
                }
            }
        }
        int[] result = new int[found.size()];
        for (int n = 0; n < result.length; n++) {
            result[n] = Integer.parseInt((String) found.elementAt(n));
        }
        return result;
    }

    /**
     * Copies the resource one byte at a time, then decodes it with the platform's default charset.
     * On an IOException, the bytes already copied are still returned.
     */
    private static String read(String name) {
        InputStream in = Camera.class.getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
        } catch (IOException e) {
            // A level cut short keeps what was read.
        }
        return new String(bytes.toByteArray());
    }
}
