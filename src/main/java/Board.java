import engine.core.BaseEntity;

/**
 * The board of actor values. Each group is a pool of slots (1 the enemies, 3 the hero), each slot
 * holding four values; for the hero 0 HP, 1 max HP, 2 defence, 3 attack, for an enemy 0 HP. The
 * values live on the entity attached to the group, which is also where the actions are read.
 * Actions: 0 stand, 1 walk, 2 attack, 7 hit; facings: 0 up, 1 down, 2 left, 3 right.
 */
public class Board {

    static final int VALUES = 4;
    /** The frame of an attack on which it lands. */
    static final int HIT_FRAME = 3;

    private static BaseEntity[] entities;
    private static int[][][] values;

    static void init(int groups) {
        entities = new BaseEntity[groups];
        values = new int[groups][][];
    }

    /** Sizes a group to the given number of slots. */
    static void setValue(int group, int slots) {
        values[group] = new int[slots][VALUES];
    }

    static void attach(BaseEntity entity, int group) {
        entities[group] = entity;
        entity.values = values[group];
    }

    static void clear() {
        entities = null;
        values = null;
    }

    static int getValue(int group, int slot, int value) {
        return entities[group].values[slot][value];
    }

    static void setValue(int group, int slot, int value, int amount) {
        entities[group].values[slot][value] = amount;
    }

    static int getAction(int group, int slot, int layer) {
        return entities[group].getAction(slot);
    }

    static void setUnitAction(BaseEntity entity, int group, int slot, byte action) {
        entity.setAction(slot, action);
    }

    static void refreshFacing(BaseEntity entity, int group, int slot, byte action, byte facing) {
        entity.setAction(slot, action);
        entity.setFacing(slot, facing);
    }

    static boolean inRect(int px, int py, int x, int y, int width, int height) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * Whether an attack lands this frame. The side flagged as hit is the target; the other attacks,
     * and lands once a swing, on HIT_FRAME, when the target stands in reach where it faces.
     */
    static boolean checkHit(BaseEntity a, int aSlot, boolean aIsHit, BaseEntity b, int bSlot, boolean bIsHit) {
        BaseEntity attacker = aIsHit ? b : a;
        int slot = aIsHit ? bSlot : aSlot;
        BaseEntity target = aIsHit ? a : b;
        int targetSlot = aIsHit ? aSlot : bSlot;
        if (attacker.getAction(slot) != 2 || attacker.getFrame(slot) != HIT_FRAME) {
            return false;
        }
        int x = attacker.unitX(slot);
        int y = attacker.unitY(slot);
        int tx = target.unitX(targetSlot);
        int ty = target.unitY(targetSlot);
        switch (attacker.getFacing(slot)) {
        case 0:
            return inRect(tx, ty, x - 20, y - attacker.unitHeight(slot) - 35, 40, attacker.unitHeight(slot) + 35);
        case 1:
            return inRect(tx, ty, x - 20, y, 40, 35);
        case 2:
            return inRect(tx, ty, x - 55, y - 20, 55, 40);
        default:
            return inRect(tx, ty, x, y - 20, 55, 40);
        }
    }
}
