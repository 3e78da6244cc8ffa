/*
 * Runs per-frame behaviour for up to 30 unit slots. updateUnit resolves hits in both directions
 * through handleCombat, picks a facing with chooseFacing and turnFromWall, and periodically passes
 * it to Board.refreshFacing. Damage goes through changeHealth, which lowers the slot's value 0 on
 * Board and handles the slot's death. The per-slot arrays attackMode, direction, state and
 * idleTicks are static, so every Tower instance shares them. drawHealthBars reads the same value 0
 * against the level maximum from statValue.
 */
import javax.microedition.lcdui.Graphics;
import engine.core.BaseEntity;
import engine.core.Camera;

public class Tower extends BaseEntity {

    public void setDifficulty(byte d) { GameState.difficulty = d; }
    public int getDifficulty() { return GameState.difficulty; }

    public int statValue(int level, int stat) {
        // Stat 0 is the maximum for the slot's value 0. changeHealth refills to it, and
        // drawHealthBars divides by it.
        if (stat == 0) return level == 30 ? 10000 : (100 + (level - 1) * 150);
        // Stat 1 is the damage a unit deals to the hero, for example 30 + 4 * 4 = 46 at level 5;
        // level 30 is fixed at 120 instead of following the formula.
        if (stat == 1) return level == 30 ? 120 : (30 + (level - 1) * 4);
        // Stat 2 is subtracted from the hero's rolled damage in handleCombat, so it acts as the
        // unit's defence.
        if (stat == 2) return level == 30 ? 31 : level;
        // Stat 3 is the experience granted on a kill, so a level 7 unit gives 14.
        if (stat == 3) return level << 1;
        return 0;
    }

    /**
     * These arrays are indexed by slot with a fixed size of 30, matching the loop in
     * drawHealthBars, so slot numbers must stay below 30.
     */
    private static int[] attackMode = new int[30];
    private static int[] direction = new int[30];
    /**
     * The codes written here are 1 on death in changeHealth and 5 when first hit in handleCombat;
     * refreshUnit turns 5 back to 0, and updateUnit skips facing refreshes while the code is 1, 2,
     * 4, 5 or 12.
     */
    public static int[] state = new int[30];
    private static int[] idleTicks = new int[30];

    public int guardState() { return GameScreen2.guardState; }
    void clearUnitState(int id) { state[id] = 0; }
    /**
     * The parameter named state hides the static array, so this method writes only to GameScreen2.
     */
    void setGuard(int state, int ticks) { GameScreen2.guardState = state; GameScreen2.guardTicks = ticks; }

    public static final byte MODE_NONE = 0;
    public static final byte MODE_ATTACK = 1;
    public static final byte MODE_BUILD = 2;
    public static final byte MODE_REPAIR = 3;
    /**
     * Together with areaSize this forms a 200 by 200 square starting 100 to the left of and above
     * the unit, so the square is centred on it.
     */
    public int offset = 100;
    public int areaSize = 200;

    public static final short STATE_IDLE = 0;
    public static final short STATE_MOVE = 1;
    public static final short STATE_GUARD = 2;
    public static final short STATE_RETREAT = 12;
    public static final short STATE_HOLD = 4;
    public static final short STATE_ALERT = 5;

    public static final byte slotWidth = 40;
    public static final byte slotHeight = 20;
    public static short levelKills = 0;
    public int selectedIndex;
    private GameContext game;

    public static int[][] slotTable = new int[GameState.slotCount][7];
    public static int modeRefill = 0;
    private static int modeDamage = 1;

    /**
     * A mode equal to neither modeRefill nor modeDamage changes nothing.
     */
    public void changeHealth(int mode, int amount, int slot) {
        if (mode == modeRefill) {
            Board.setValue(1, slot, 0, statValue(unitLevel(slot), 0));
        } else if (mode == modeDamage) {
            Board.setValue(1, slot, 0, Board.getValue(1, slot, 0) - amount);
            // Health is clamped at 0 so that drawHealthBars never computes a negative bar width.
            if (Board.getValue(1, slot, 0) <= 0) {
                Board.setValue(1, slot, 0, 0);
                // A level 30 unit ends the game outright and grants no experience and no kill
                // count.
                if (unitLevel(slot) == 30) {
                    setDead(slot, true);
                    state[slot] = 1;
                    idleTicks[slot] = 0;
                    GameScreen2.state = GameScreen2.STATE_ENDING;
                } else {
                    game.hero.addStat(GameState.expStat, statValue(unitLevel(slot), 3));
                    setDead(slot, true);
                    state[slot] = 1;
                    idleTicks[slot] = 0;
                    levelKills++;
                    GameState.killCount++;
                    // levelKills is not reset here, so message 5 is requested again on every kill
                    // after the tenth.
                    if (levelKills >= 10) GameScreen2.requestMessage(5);
                }
            }
        }
    }

    int rollDamage() {
        // The result is the hero's value 3, shifted by a random amount between minus and plus the
        // difficulty.
        return Board.getValue(GameScreen2.HERO_GROUP, 0, 3) + RandomUtil.range(-this.getDifficulty(), this.getDifficulty());
    }

    public static final byte HERO_STRIKES = 0;
    public static final byte UNIT_STRIKES = 1;

    public void handleCombat(int t, int slot, byte kind, int level) {
        if (kind == HERO_STRIKES) {
            // The hero must have health above 1 and Board.checkHit must report contact; otherwise
            // nothing happens.
            if (!(game.hero.getHealth(0) > 1) || !Board.checkHit(game.hero, 0, false, this, slot, true)) return;
            if (GameScreen2.KIND_ENEMY == unitKind(slot)) {
                Board.setUnitAction(this, 1, slot, (byte) 7);
                if (state[slot] == 0) state[slot] = 5;
            }
            // For example, with a hero value 3 of 20, difficulty 0 and a level 5 target (defence
            // 5), damage is 15. When defence meets or exceeds the roll, a small random amount is
            // applied instead, so every landed hit does some damage.
            int damage = rollDamage() - statValue(unitLevel(slot), 2);
            if (damage > 0) {
                changeHealth(modeDamage, damage, slot);
            } else {
                changeHealth(modeDamage, RandomUtil.range(1, 4), slot);
            }
        } else if (kind == UNIT_STRIKES) {
            // The unit can strike only when the guard state is not 1, the hero's action is not 22,
            // and the unit's health and power are both above 1.
            if (guardState() != 1
                    && Board.getAction(GameScreen2.HERO_GROUP, 0, 0) != 22
                    && unitHealth(slot) > 1
                    && unitPower(slot) > 1) {
                if (!Board.checkHit(game.hero, 0, true, this, slot, false)) return;
                // No damage is dealt while FLAG_TWO is set.
                if (!(game.gameScreen.hasFlag(GameScreen2.FLAG_TWO) == 0)) return;
                Board.setUnitAction(game.hero, GameScreen2.HERO_GROUP, 0, (byte) 7);
                // Hero damage is stat 1 plus a random value from the -6 to 6 call, minus the
                // hero's value 2. A level 5 unit therefore deals about 46 before that subtraction.
                game.hero.addStat(GameState.damageStat, statValue(unitLevel(slot), 1)
                        + RandomUtil.range(-6, 6)
                        - Board.getValue(GameScreen2.HERO_GROUP, 0, 2));
            }
        }
    }

    public Tower(boolean active, GameContext gameContext) {
        super(active);
        this.game = gameContext;
    }

    public void setSelectedIndex(int selectedIndex) { this.selectedIndex = selectedIndex; }
    public int getSelectedIndex() { return this.selectedIndex; }

    public static int nearbyTalk;

    public void onShow() {}
    public void onHide() {}
    public void onUpdate() {}

    public int randomChoice(int chance, int a, int b) {
        // chance is a percentage: 60 returns a about 60 times in 100.
        return RandomUtil.range(0, 100) < chance ? a : b;
    }

    // Picks attack mode and direction from where the target stands around the unit.
    private void chooseFacing(int slot) {
        int towerX = unitX(slot), towerY = unitY(slot);
        int heroX = this.game.hero.unitX(0), heroY = this.game.hero.unitY(0);
        byte towerHeight = unitHeight(slot);
        short towerKind = unitKind(slot);
        byte heroFacing = this.game.hero.getFacing(0);

        int startX = towerX - this.offset;
        int startY = towerY - this.offset;
        int rangeW = this.areaSize;
        int rangeH = this.areaSize;

        // Only enemy slots pick a facing; other kinds keep their existing mode and direction.
        if (towerKind == GameScreen2.KIND_ENEMY) {
            int hitSize = 40;
            // Reach is short (35) when the hero faces 0 or 1, and long (120) otherwise.
            int nearReach = heroFacing == 0 ? 35 : (heroFacing == 1 ? 35 : 120);
            int hitWHalf = 20;
            if (Board.inRect(heroX, heroY, startX, startY, rangeW, rangeH)) {
                // The order of the tests matters because the strips overlap. The four near strips
                // beside the unit (above, below, left, right) give mode 2 and win first. Next come
                // longer strips running to the area's edge (mode 1), then the four quadrants. For
                // example, a unit at (100,100) with height 30 has its upper near strip starting at
                // (80,35), 40 wide and 35 tall.
                if (Board.inRect(heroX, heroY,
                        towerX - hitWHalf,
                        towerY - towerHeight - nearReach,
                        hitSize, nearReach)) {
                    attackMode[slot] = 2;
                    direction[slot] = 0;
                } else if (Board.inRect(heroX, heroY,
                        towerX - hitWHalf,
                        towerY,
                        hitSize, nearReach)) {
                    attackMode[slot] = 2;
                    direction[slot] = 1;
                } else if (Board.inRect(heroX, heroY,
                        towerX - hitWHalf - nearReach,
                        towerY - hitWHalf,
                        nearReach, hitSize)) {
                    attackMode[slot] = 2;
                    direction[slot] = 2;
                } else if (Board.inRect(heroX, heroY,
                        towerX + hitWHalf,
                        towerY - hitWHalf,
                        nearReach, hitSize)) {
                    attackMode[slot] = 2;
                    direction[slot] = 3;
                } else if (Board.inRect(heroX, heroY,
                        towerX - hitWHalf,
                        startY,
                        hitSize, (rangeH >> 1) - towerHeight)) {
                    attackMode[slot] = 1;
                    direction[slot] = 0;
                } else if (Board.inRect(heroX, heroY,
                        towerX - hitWHalf,
                        towerY,
                        hitSize, rangeH >> 1)) {
                    attackMode[slot] = 1;
                    direction[slot] = 1;
                } else if (Board.inRect(heroX, heroY,
                        startX,
                        towerY - hitWHalf,
                        (rangeW >> 1) - hitWHalf, hitSize)) {
                    attackMode[slot] = 1;
                    direction[slot] = 2;
                } else if (Board.inRect(heroX, heroY,
                        towerX + hitWHalf,
                        towerY - hitWHalf,
                        (rangeW >> 1) - hitWHalf, hitSize)) {
                    attackMode[slot] = 1;
                    direction[slot] = 3;
                } else if (Board.inRect(heroX, heroY,
                        startX, startY,
                        rangeW >> 1, rangeH >> 1)) {
                    // In the quadrants, a diagonal position picks its horizontal direction 60% of
                    // the time and its vertical one otherwise; upper-left gives 2 or 0.
                    attackMode[slot] = 1;
                    direction[slot] = randomChoice(60, 2, 0);
                } else if (Board.inRect(heroX, heroY,
                        towerX, startY,
                        rangeW >> 1, rangeH >> 1)) {
                    attackMode[slot] = 1;
                    direction[slot] = randomChoice(60, 3, 0);
                } else if (Board.inRect(heroX, heroY,
                        towerX, towerY,
                        rangeW >> 1, rangeH >> 1)) {
                    attackMode[slot] = 1;
                    direction[slot] = randomChoice(60, 3, 1);
                } else if (Board.inRect(heroX, heroY,
                        startX, towerY,
                        rangeW >> 1, rangeH >> 1)) {
                    attackMode[slot] = 1;
                    direction[slot] = randomChoice(60, 2, 1);
                }
                // If the hero lies in the area but matches no rectangle, the previous mode and
                // direction stay as they are before this wall check.
                turnFromWall(slot, direction[slot]);
            } else {
                // When the hero is outside the detection square, the unit wanders in a random
                // direction in mode 1.
                attackMode[slot] = 1;
                direction[slot] = RandomUtil.range(0, 4);
            }
        }
    }

    public void updateUnit(int slot) {
        short towerKind = unitKind(slot);
        int towerX = unitX(slot), towerY = unitY(slot);

        int range = unitRange(slot);
        int speed = unitSpeed(slot);

        int screenX = towerX + offsetX(slot);
        int screenY = towerY + offsetY(slot);
        int towerWidth = unitWidth(slot);
        int towerHeight = unitHeight(slot);

        int hitEndX = screenX + towerWidth;
        int hitEndY = screenY + towerHeight;

        if (GameScreen2.KIND_ENEMY == unitKind(slot)) {
            // selectedIndex is set before combat, so anything reading it during handleCombat sees
            // this slot.
            setSelectedIndex(slot);
            handleCombat(1, slot, HERO_STRIKES, towerKind);
            handleCombat(1, slot, UNIT_STRIKES, towerKind);

            if (game.gameScreen.hasFlag(GameScreen2.FLAG_TWO) == 0) {
                chooseFacing(slot);
                if (state[slot] != 5 && state[slot] != 1 && state[slot] != 2 &&
                        state[slot] != 4 && state[slot] != 12) {
                    // idleTicks is post-incremented, so without an attack trigger the facing is
                    // refreshed on every 18th eligible update, when 17 > 16. A mode 2 target while
                    // the board action is 1 refreshes it at once.
                    if (idleTicks[slot]++ > 16 ||
                            (Board.getAction(1, slot, 0) == 1 && attackMode[slot] == 2)) {
                        Board.refreshFacing(this, 1, slot, (byte) attackMode[slot], (byte) direction[slot]);
                        idleTicks[slot] = 0;
                    }
                }
            }
        } else if (unitKind(slot) == 3) {
            // Kind 3 slots react when the hero stands in a 20 by 20 box centred on them. They
            // store their talk index and request message 1 until GameScreen2.messageDone is set.
            if (Board.inRect(game.hero.unitX(0), game.hero.unitY(0),
                    towerX - 10, towerY - 10, 20, 20)) {
                nearbyTalk = talkIndex(slot);
                if (!GameScreen2.messageDone)
                    GameScreen2.requestMessage(1);
            }
        }

        // The collision box is the unit position plus its per-slot offsets, extended by its width
        // and height; collision is skipped while FLAG_TWO is set.
        if (game.gameScreen.hasFlag(GameScreen2.FLAG_TWO) == 0)
            RandomUtil.processCollision(this, slot,
                    screenX, screenY,
                    hitEndX,
                    hitEndY,
                    range, speed, 1);

        finishUpdate(slot);
    }

    public void refreshUnit(int slot) {
        // Action 7 is the hit reaction set in handleCombat.
        int mode = Board.getAction(1, slot, 0);
        if (GameScreen2.KIND_ENEMY == unitKind(slot)) {
            // Clearing the hit action also ends the state 5 set by handleCombat. Action 1 is left
            // running, and every other action falls back to 0.
            if (mode == 7) {
                Board.setUnitAction(this, 1, slot, (byte) 0);
                if (state[slot] == 5)
                    state[slot] = 0;
            } else if (mode != 1) {
                Board.setUnitAction(this, 1, slot, (byte) 0);
            }
        }
    }

    public void drawHealthBars(Graphics g) {
        // Only enemy slots that are not removed get a bar.
        for (int i = 0; i < 30; i++) {
            if (GameScreen2.KIND_ENEMY == unitKind(i) && !isRemoved(i)) {
                int x = unitX(i);
                int y = unitY(i);
                g.setColor(0, 0, 0);
                // The bar is 40 by 5 pixels, centred horizontally and 60 pixels above the unit,
                // converted to screen space with the camera offsets.
                g.fillRect(x - 20 - Camera.getOffsetX(),
                        y - 60 - Camera.getOffsetY(), 40, 5);
                g.setColor(173, 35, 7);
                // The filled width is proportional to remaining health: 200 of a 400 maximum
                // (level 3) fills 20 of the 40 pixels.
                g.fillRect(x - 20 - Camera.getOffsetX(),
                        y - 60 - Camera.getOffsetY(),
                        Board.getValue(1, i, 0) * 40 / statValue(unitLevel(i), 0), 5);
                g.setColor(255, 255, 255);
                g.drawRect(x - 20 - Camera.getOffsetX(),
                        y - 60 - Camera.getOffsetY(), 40, 5);
            }
        }
    }

    /**
     * The parameter hides the static array, so the array is written as Tower.direction.
     */
    public void turnFromWall(int slot, int direction) {
        if (direction == 0) {
            // Each branch probes the tile 16 pixels beyond the unit's edge in the current
            // direction. On a tile of value 1 it switches to one of the two perpendicular
            // directions at 50% each.
            if (Camera.tileAt(unitX(slot),
                    unitY(slot) - unitHeight(slot) - 16) == 1)
                Tower.direction[slot] = randomChoice(50, 2, 3);
        } else if (direction == 1) {
            if (Camera.tileAt(unitX(slot),
                    unitY(slot) + 16) == 1)
                Tower.direction[slot] = randomChoice(50, 2, 3);
        } else if (direction == 2) {
            if (Camera.tileAt(unitX(slot) - (unitWidth(slot) >> 1) - 16,
                    unitY(slot)) == 1)
                Tower.direction[slot] = randomChoice(50, 0, 1);
        } else if (direction == 3) {
            if (Camera.tileAt(unitX(slot) + 16 + (unitWidth(slot) >> 1),
                    unitY(slot)) == 1)
                Tower.direction[slot] = randomChoice(50, 0, 1);
        }
    }
}
