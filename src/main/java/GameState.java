import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;

import engine.core.BaseEntity;

/**
 * The hero, slot 0 of its pool: walks and attacks on the keys, talks to townsfolk, takes damage,
 * gains experience and levels, and is saved and loaded.
 */
public class GameState extends BaseEntity {

    static final int slotCount = 30;
    static final int expStat = 0;
    static final int damageStat = 1;
    static final int startAttribute = 0;
    static final int MAX_LEVEL = 20;
    static final int EXP_PER_LEVEL = 10;
    static final int SPEED = 4;

    static int level = 1;
    static byte difficulty;
    static int killCount;

    int experience;
    /** 1 asks saveIfRequested to save the game. */
    int saveRequest;
    /** A walking key is held down. */
    private boolean walking;

    private final GameContext game;

    public GameState(boolean active, GameContext game) {
        super(active);
        this.game = game;
    }

    void setAttribute(int stat, int amount) {
        values[0][stat] = amount;
    }

    int getHealth(int slot) {
        return values[slot][0];
    }

    /** 2/4/6/8 and the arrows walk, 5 and OK attack, or talk beside a townsperson. */
    void keyPressed(int key) {
        byte facing = (byte) (key == '2' || key == 1 ? 0 : key == '8' || key == 6 ? 1
                : key == '4' || key == 2 ? 2 : key == '6' || key == 5 ? 3 : -1);
        if (facing >= 0) {
            walking = true;
            Board.refreshFacing(this, GameScreen2.HERO_GROUP, 0, (byte) 1, facing);
        } else if (key == '5' || key == 8) {
            if (Tower.nearbyTalk >= 0) {
                game.gameScreen.openTalk(0, Tower.nearbyTalk);
            } else {
                Board.setUnitAction(this, GameScreen2.HERO_GROUP, 0, (byte) 2);
            }
        }
    }

    /** A key let go stops the walk. */
    void keyReleased(int key) {
        walking = false;
        if (getAction(0) == 1) {
            Board.setUnitAction(this, GameScreen2.HERO_GROUP, 0, (byte) 0);
        }
    }

    void update() {
        RandomUtil.processCollision(this, 0, unitX(0) + offsetX(0), unitY(0) + offsetY(0),
                unitX(0) + offsetX(0) + unitWidth(0), unitY(0) + offsetY(0) + unitHeight(0), 0, SPEED,
                GameScreen2.HERO_GROUP);
        finishUpdate(0);
        game.viewport.centerOn(unitX(0) / GameContext.tileSize, unitY(0) / GameContext.tileSize,
                GameContext.tileSize);
    }

    /** Stopping the hero (a menu, a door, a talk) also forgets the held key. */
    public void setAction(int slot, byte action) {
        walking &= action != 0;
        super.setAction(slot, action);
    }

    /** An attack or a hit is over: the hero walks on while the key is held, else stands. */
    public void refreshUnit(int slot) {
        setAction(slot, (byte) (walking ? 1 : 0));
    }

    /** Damage takes HP, and none left ends the game; experience may raise the level. */
    void addStat(int stat, int amount) {
        if (stat == damageStat) {
            values[0][0] = Math.max(0, values[0][0] - Math.max(1, amount));
            if (values[0][0] == 0) {
                GameScreen2.state = GameScreen2.STATE_GAME_OVER;
            }
            return;
        }
        experience += amount;
        int reached = 1 + experience / EXP_PER_LEVEL;
        if (reached > MAX_LEVEL && level == MAX_LEVEL) {
            GameScreen2.requestMessage(3);
        } else if (reached > level) {
            respawn();
            values[0][0] = values[0][1];
            GameScreen2.requestMessage(0);
        }
    }

    /** Sets the level from the experience, and the hero's numbers from the level. */
    void respawn() {
        level = Math.min(MAX_LEVEL, 1 + experience / EXP_PER_LEVEL);
        values[0][1] = 665 + level * 100;
        values[0][2] = level * 2;
        values[0][3] = 50 + level * 10;
        setDead(0, false);
        setAction(0, (byte) 0);
    }

    void saveIfRequested() {
        if (saveRequest == 1) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeByte(game.gameScreen.getLevel());
                out.writeInt(unitX(0));
                out.writeInt(unitY(0));
                out.writeInt(values[0][0]);
                out.writeInt(experience);
                out.writeInt(killCount);
            } catch (IOException e) {
                return;
            }
            RecordReader.writeRecord((byte) 1, bytes.toByteArray());
            GameScreen2.requestMessage(4);
            // The townsperson's prompt waits until this message has been shown.
            GameScreen2.messageDone = true;
        }
        saveRequest = 0;
    }

    void loadSaved() {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordReader.readRecord((byte) 1, 1)));
        try {
            game.gameScreen.setLevel(in.readByte());
            int x = in.readInt();
            moveTo(0, x, in.readInt());
            values[0][0] = in.readInt();
            experience = in.readInt();
            killCount = in.readInt();
        } catch (IOException e) {
            // A save cut short keeps what was read.
        }
    }
}
