package engine.core;

import javax.microedition.lcdui.Graphics;

import engine.graphics.sprite.SpriteSet;
import engine.map.ActorLoader;

/**
 * A pool of actor slots: where each stands (x at its middle, y at its feet), its kind and level,
 * what it does (action, facing, frame of the action) and its values. An active pool plays its
 * actions out: when one that does not loop (anything but stand and walk) is over, refreshUnit runs.
 */
public class BaseEntity {

    public static final int SLOTS = 30;
    /** Frames an attack or a hit lasts. */
    public static final int ACTION_FRAMES = 6;
    private static final byte WIDTH = 24;
    private static final byte HEIGHT = 40;
    private static final int WALK_SPEED = 2;
    private static final int WALL_MARGIN = 4;

    /** The values of each slot, handed on by the board that this pool is attached to. */
    public int[][] values;

    private final boolean active;
    private int count;
    private final int[] x = new int[SLOTS];
    private final int[] y = new int[SLOTS];
    private final short[] kind = new short[SLOTS];
    private final int[] type = new int[SLOTS];
    private final byte[] action = new byte[SLOTS];
    private final byte[] facing = new byte[SLOTS];
    private final int[] frame = new int[SLOTS];
    private final boolean[] hidden = new boolean[SLOTS];
    private final boolean[] dead = new boolean[SLOTS];

    public BaseEntity(boolean active) {
        this.active = active;
    }

    public void spawn(int slot, int px, int py, short actorKind, byte firstAction, byte firstFacing,
            boolean hide, String name, byte layer, byte firstFrame, byte flags, short level) {
        x[slot] = px;
        y[slot] = py;
        kind[slot] = actorKind;
        type[slot] = level;
        action[slot] = firstAction;
        facing[slot] = firstFacing;
        frame[slot] = firstFrame;
        hidden[slot] = hide;
        dead[slot] = false;
        count = Math.max(count, slot + 1);
    }

    /** Empties the pool from the given slot on. */
    public void reset(byte from) {
        count = from;
    }

    public int count() {
        return count;
    }

    public boolean isRemoved(int slot) {
        return slot >= count || dead[slot];
    }

    public boolean isVisible(int slot) {
        return !hidden[slot];
    }

    public void setDead(int slot, boolean isDead) {
        dead[slot] = isDead;
    }

    public int unitX(int slot) {
        return x[slot];
    }

    public int unitY(int slot) {
        return y[slot];
    }

    public void moveTo(int slot, int px, int py) {
        x[slot] = px;
        y[slot] = py;
    }

    public short unitKind(int slot) {
        return kind[slot];
    }

    /** The actor's level. */
    public int unitLevel(int slot) {
        return type[slot];
    }

    public int unitHealth(int slot) {
        return values[slot][0];
    }

    /** The actor's attack, stat 1 of its level. */
    public int unitPower(int slot) {
        return statValue(type[slot], 1);
    }

    /** A stat of an actor of the given level; a pool of actors with stats gives them. */
    public int statValue(int level, int stat) {
        return 0;
    }

    public byte unitHeight(int slot) {
        return HEIGHT;
    }

    public int unitWidth(int slot) {
        return WIDTH;
    }

    public int offsetX(int slot) {
        return -WIDTH / 2;
    }

    public int offsetY(int slot) {
        return -HEIGHT;
    }

    public int unitRange(int slot) {
        return WALL_MARGIN;
    }

    public int unitSpeed(int slot) {
        return WALK_SPEED;
    }

    /** What the actor stands for when the hero comes to it: a townsperson's talk. */
    public int talkIndex(int slot) {
        return type[slot];
    }

    public byte getAction(int slot) {
        return action[slot];
    }

    public void setAction(int slot, byte newAction) {
        action[slot] = newAction;
        frame[slot] = 0;
    }

    public byte getFacing(int slot) {
        return facing[slot];
    }

    public void setFacing(int slot, byte newFacing) {
        facing[slot] = newFacing;
    }

    public int getFrame(int slot) {
        return frame[slot];
    }

    public void setFrame(int slot, int newFrame) {
        frame[slot] = newFrame;
    }

    /** Ends the slot's update: the action goes on a frame, and one that is over is refreshed. */
    public void finishUpdate(int slot) {
        if (!active) {
            return;
        }
        frame[slot]++;
        if (action[slot] != 0 && action[slot] != 1 && frame[slot] >= ACTION_FRAMES) {
            refreshUnit(slot);
        }
    }

    /** Called when a slot's action is over. */
    public void refreshUnit(int slot) {
    }

    public void paint(Graphics g) {
        for (int i = 0; i < count; i++) {
            if (!isRemoved(i) && isVisible(i)) {
                paintActor(g, i);
            }
        }
    }

    public void paintActor(Graphics g, int slot) {
        SpriteSet sprite = ActorLoader.get(kind[slot]);
        if (sprite != null) {
            sprite.paint(g, x[slot] - Camera.getOffsetX(), y[slot] - Camera.getOffsetY());
        }
    }
}
