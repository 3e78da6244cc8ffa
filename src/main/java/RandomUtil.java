import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

import engine.core.BaseEntity;
import engine.core.Camera;

/**
 * Small helpers: images from the jar, random numbers, proportions, and walking an actor until a
 * wall stops it.
 */
public class RandomUtil {

    private static final Random random = new Random();

    /** Loads /name.png, or gives null when the jar has no such image. */
    static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    /** A number from start up to, not including, end; an empty range gives its start. */
    static int range(int start, int end) {
        if (end <= start) {
            return start;
        }
        return start + random.nextInt(end - start);
    }

    /** value out of total, as a part of size. */
    static int scale(int value, int total, int size) {
        return value * size / total;
    }

    /**
     * Moves a walking actor (action 1) speed pixels where it faces, unless its box, pushed on by
     * speed plus range, would reach a wall tile.
     */
    static void processCollision(BaseEntity actor, int slot, int left, int top, int right, int bottom,
            int range, int speed, int group) {
        if (Board.getAction(group, slot, 0) != 1) {
            return;
        }
        int facing = actor.getFacing(slot);
        int dx = facing == 2 ? -1 : facing == 3 ? 1 : 0;
        int dy = facing == 0 ? -1 : facing == 1 ? 1 : 0;
        int reach = speed + range;
        int x0 = left + dx * reach;
        int x1 = right - 1 + dx * reach;
        int y0 = top + dy * reach;
        int y1 = bottom + dy * reach;
        if (Camera.tileAt(x0, y0) == 1 || Camera.tileAt(x1, y0) == 1
                || Camera.tileAt(x0, y1) == 1 || Camera.tileAt(x1, y1) == 1) {
            return;
        }
        actor.moveTo(slot, actor.unitX(slot) + dx * speed, actor.unitY(slot) + dy * speed);
    }
}
