/*
 * Checks single game rules one at a time on objects each test builds for itself, with no fixed
 * test order. What the tests share is the emulator and the level 0 tables, both loaded once by
 * boot. The rules covered are text paging, when a hit lands, walls, level edges, doors, the random
 * range, damage and levelling, and the save record. Static game state such as Board and
 * GameState.level is set up again by the tests that use it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import engine.core.BaseEntity;
import engine.core.Camera;

/** The rules the game rests on: text pages, hits, walls, doors, damage and levels, the save. */
public class RulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        // Loading level 0 directly gives tileAt and findDoor its tables without playing.
        engine.map.Camera.loadLevel((short) 0, (byte) 0);
    }

    @Test
    public void textBoxBreaksWrapsAndPages() {
        TextBox box = new TextBox();
        assertTrue(box.isEmpty());
        int w = GameContext.font.charWidth('字');
        // The box is two characters wide and two lines high, and "#r" forces a break, so "字字字#r字"
        // lays out as 字字 / 字 / 字: three lines, two pages.
        box.setText("字字字#r字", w * 2, box.lineHeight() * 2, false, 0, 0);
        assertEquals("two lines a page: 字字 / 字 / 字", 2, box.pageCount());
        assertTrue(box.hasNextPage());
        // previousPage on page 1 stays on 1, and two nextPage calls stop at page 2, the last.
        box.previousPage();
        assertEquals(1, box.currentPage());
        box.nextPage();
        box.nextPage();
        assertEquals(2, box.currentPage());
        assertFalse(box.hasNextPage());
        box.reset();
        assertTrue(box.isEmpty());
    }

    @Test
    public void hitLandsOnceASwingAndOnlyWithinReachWhereItFaces() {
        BaseEntity a = new BaseEntity(true);
        BaseEntity b = new BaseEntity(true);
        a.spawn(0, 100, 100, (short) 0, (byte) 2, (byte) 3, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 1);
        // b stands 30 pixels to the right of a, on the same y.
        b.spawn(0, 130, 100, (short) 104, (byte) 0, (byte) 2, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 1);
        // A hit counts only from a's HIT_FRAME on.
        assertFalse("not before the hit frame", Board.checkHit(a, 0, false, b, 0, true));
        a.setFrame(0, Board.HIT_FRAME);
        assertTrue(Board.checkHit(a, 0, false, b, 0, true));
        // With the attacking flags swapped, the same pair gives no hit.
        assertFalse("b is not attacking", Board.checkHit(a, 0, true, b, 0, false));
        a.setFacing(0, (byte) 2);
        assertFalse("facing away", Board.checkHit(a, 0, false, b, 0, true));
    }

    @Test
    public void walkersStopAtWallsAndOffTheLevel() {
        BaseEntity e = new BaseEntity(true);
        // Starts at y 56 beside the top wall of the area given to processCollision.
        e.spawn(0, 100, 56, (short) 0, (byte) 1, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 1);
        Board.init(2);
        Board.setValue(1, 1);
        Board.attach(e, 1);
        RandomUtil.processCollision(e, 0, 88, 16, 112, 56, 0, 4, 1);
        assertEquals("the top wall stops a walk up", 56, e.unitY(0));
        e.setFacing(0, (byte) 1);
        RandomUtil.processCollision(e, 0, 88, 16, 112, 56, 0, 4, 1);
        // Turned to facing 1, the same call moves it from 56 to 60, a step of 4.
        assertEquals(60, e.unitY(0));
        e.setAction(0, (byte) 0);
        RandomUtil.processCollision(e, 0, 88, 20, 112, 60, 0, 4, 1);
        assertEquals("only a walker moves", 60, e.unitY(0));
        // tileAt calls a negative x wall, and also row 30, which lies below level 0's rows.
        assertEquals(1, Camera.tileAt(-1, 10));
        assertEquals(1, Camera.tileAt(10, 30 * 16));
    }

    @Test
    public void doorsLeadOnOnlyFromTheirTiles() {
        // 29*16+2 is 466 and 12*16 is 192, which is column 29, row 12, inside door 0; the door
        // leads to level 1, door 1. One column to the left, column 28, is off the door.
        assertArrayEquals(new short[] { 1, 1 }, engine.map.Camera.findDoor(29 * 16 + 2, 12 * 16));
        assertEquals(-1, engine.map.Camera.findDoor(28 * 16, 12 * 16)[0]);
        // Door 0: row 8, column 29, 6 high, 1 wide, side 2.
        assertArrayEquals(new short[] { 8, 29, 6, 1, 2 }, engine.map.Camera.getDoor((byte) 0));
    }

    @Test
    public void rangeIsHalfOpenAndAnEmptyOneGivesItsStart() {
        // range gives its start for an empty range, (0, 0) to 0, or a reversed one, (5, 2) to 5;
        // otherwise each value stays in [start, end), here -2 to 1.
        assertEquals(0, RandomUtil.range(0, 0));
        assertEquals(5, RandomUtil.range(5, 2));
        for (int i = 0; i < 50; i++) {
            int n = RandomUtil.range(-2, 2);
            assertTrue(n >= -2 && n < 2);
        }
    }

    @Test
    public void damageEndsTheGameAndExperienceLevelsUpToTheTop() {
        GameState hero = new GameState(true, Phone.game);
        hero.spawn(0, 0, 0, (short) 0, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 100);
        Board.init(5);
        Board.setValue(3, 1);
        Board.attach(hero, 3);
        // Health is set to 10 before the checks below.
        hero.setAttribute(0, 10);
        hero.respawn();
        // Even damage of -5 takes 1: health goes from 10 to 9.
        hero.addStat(GameState.damageStat, -5);
        assertEquals("a hit takes at least 1", 9, hero.getHealth(0));
        // One level's worth of experience gives level 2 and refills health to Board's value (3, 0,
        // 1).
        hero.addStat(GameState.expStat, GameState.EXP_PER_LEVEL);
        assertEquals(2, GameState.level);
        assertEquals("a level up fills HP", Board.getValue(3, 0, 1), hero.getHealth(0));
        // Far more experience than needed stops at MAX_LEVEL, and one more point then shows the
        // max-level message.
        hero.addStat(GameState.expStat, GameState.EXP_PER_LEVEL * GameState.MAX_LEVEL);
        assertEquals(GameState.MAX_LEVEL, GameState.level);
        hero.addStat(GameState.expStat, 1);
        assertEquals("等级已满", GameScreen2.MESSAGES[GameScreen2.messageIndex]);
        // Damage past the remaining health leaves 0, not below, and switches to game over.
        hero.addStat(GameState.damageStat, 100000);
        assertEquals(0, hero.getHealth(0));
        assertEquals(GameScreen2.STATE_GAME_OVER, GameScreen2.state);
    }

    @Test
    public void aMissingSaveReadsAsMinusOne() {
        // Slot 7 with no record reads as {-1}; a second write replaces the first rather than
        // adding a record.
        assertArrayEquals(new byte[] { -1 }, RecordReader.readRecord((byte) 7, 1));
        RecordReader.writeRecord((byte) 7, new byte[] { 3, 4 });
        RecordReader.writeRecord((byte) 7, new byte[] { 5 });
        assertArrayEquals("the save is overwritten, not added", new byte[] { 5 }, RecordReader.readRecord((byte) 7, 1));
    }
}
