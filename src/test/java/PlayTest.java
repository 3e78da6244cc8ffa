/*
 * Plays a new game from the main menu through its first doors, each test taking over the hero
 * where the previous one left it; NAME_ASCENDING fixes that order. The checks read and set game
 * state directly: the hero's place through unitX, unitY and moveTo, the enemies through Tower, and
 * stats through Board. Keys reach the canvas through Phone. The hero starts on level 0 at (200,
 * 399). Tower.levelKills counts kills per level, and on level 1 ten kills open the door onward.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import engine.core.Camera;

/** A new game from the main menu, play, and the doors, in the order a player goes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    @Test
    public void t1_newGameLoadsThenTellsTheStory() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        // loadStep is 0 or more while the level loads and negative once done; state 6 is the
        // story.
        Phone.waitFor("the loading bar", () -> (int) Phone.field(Phone.game, "loadStep") >= 0);
        Phone.waitFor("the story", () -> (int) Phone.field(Phone.game, "loadStep") < 0 && GameScreen2.state == 6);
        assertEquals(0, Phone.game.gameScreen.getLevel());
        // The hero's start on level 0.
        assertEquals(200, Phone.game.hero.unitX(0));
        assertEquals(399, Phone.game.hero.unitY(0));
        Phone.press(Phone.LEFT_SOFT);
        // One left soft key leaves the story, so it is a single page here.
        assertEquals("the story's last page leads to play", 0, GameScreen2.state);
    }

    @Test
    public void t2_heroWalksAndStopsAtWalls() throws Exception {
        GameState hero = Phone.game.hero;
        Phone.game.keyPressed(Phone.arrow(Phone.DOWN));
        // Down is held for 30 frames and then 5 more; an unchanged y over the extra frames shows
        // the hero is held at the wall, not still walking.
        Phone.frames(30);
        int stoppedAt = hero.unitY(0);
        Phone.frames(5);
        Phone.game.keyReleased(Phone.arrow(Phone.DOWN));
        assertEquals("the bottom wall stops the hero", stoppedAt, hero.unitY(0));
        // One step of SPEED pixels further down at x 200 lands on a wall tile, code 1.
        assertTrue(stoppedAt > 399 && Camera.tileAt(200, stoppedAt + GameState.SPEED) == 1);
        Phone.game.keyPressed('6');
        Phone.frames(3);
        Phone.game.keyReleased('6');
        Phone.frames(2);
        // '6' walks right; once it is let go the action is no longer 1, and x has grown past the
        // start.
        assertTrue("a key let go stops the walk", hero.getAction(0) != 1);
        assertTrue(hero.unitX(0) > 200);
    }

    @Test
    public void t3_heroAndEnemyFight() throws Exception {
        GameState hero = Phone.game.hero;
        Tower enemies = Phone.game.enemies;
        // The hero's health before enemy 1 strikes, kept to spot that hit below.
        int hp = Board.getValue(3, 0, 0);
        // Stand below enemy 0 and strike up until it falls.
        for (int swing = 0; swing < 20 && !enemies.isRemoved(0); swing++) {
            // Each swing puts the hero 30 pixels below enemy 0 facing up, and alternates '5' and
            // FIRE so both attack keys are used.
            hero.moveTo(0, enemies.unitX(0), enemies.unitY(0) + 30);
            Phone.press(Phone.arrow(Phone.UP));
            Phone.press(swing % 2 == 0 ? '5' : Phone.arrow(Phone.FIRE));
            Phone.frames(6);
            // After every swing enemy 0 is either removed or its value 1 is no more than its stat
            // 1.
            assertTrue(enemies.isRemoved(0) || Board.getValue(1, 0, 0) <= enemies.statValue(1, 0));
        }
        assertTrue("the enemy dies", enemies.isRemoved(0));
        assertEquals(1, Tower.levelKills);
        // Enemy 0 is the first kill of level 0, and at level 1 it is worth 2 experience.
        assertEquals("a level-1 enemy gives 2 experience", 2, hero.experience);
        // Enemy 1 strikes back at a hero who stands by.
        Phone.waitFor("the enemy's hit", () -> {
            hero.moveTo(0, enemies.unitX(1), enemies.unitY(1) + 20);
            return Board.getValue(3, 0, 0) < hp;
        });
        // With a wide damage spread, every hit that lands still takes health and never gives it.
        synchronized (Phone.game) {
            // Difficulty 100 widens the damage spread. Each of the 80 rounds resets enemy 2's
            // value to 10000 and places the hero 30 below it, attacking at HIT_FRAME and facing 0,
            // so one handleCombat call must lower that value.
            enemies.setDifficulty((byte) 100);
            for (int swing = 0; swing < 80; swing++) {
                Board.setValue(1, 2, 0, 10000);
                hero.moveTo(0, enemies.unitX(2), enemies.unitY(2) + 30);
                hero.setAction(0, (byte) 2);
                hero.setFrame(0, Board.HIT_FRAME);
                hero.setFacing(0, (byte) 0);
                enemies.handleCombat(1, 2, Tower.HERO_STRIKES, 1);
                assertTrue(Board.getValue(1, 2, 0) < 10000);
            }
            // Difficulty goes back to 0 and enemy 2 is refilled, so later tests see it as before,
            // and the hero stops attacking.
            enemies.setDifficulty((byte) 0);
            enemies.changeHealth(Tower.modeRefill, 0, 2);
            hero.setAction(0, (byte) 0);
        }
    }

    @Test
    public void t4_levelUpAndClearedMessages() throws Exception {
        Tower enemies = Phone.game.enemies;
        // Kills of slots 1 to 4 raise experience past the first level-up, giving level 2 and its
        // message.
        for (int slot = 1; slot < 5; slot++) {
            enemies.changeHealth(Tower.modeRefill + 1, 1000, slot);
        }
        assertEquals(2, GameState.level);
        assertEquals("升级", GameScreen2.MESSAGES[GameScreen2.messageIndex]);
        // Slots 5 to 9 bring this level's kills to ten with the first five, which shows the
        // level-cleared message.
        for (int slot = 5; slot < 10; slot++) {
            enemies.changeHealth(1, 1000, slot);
        }
        assertEquals(10, Tower.levelKills);
        assertEquals("怪物全清", GameScreen2.MESSAGES[GameScreen2.messageIndex]);
        assertTrue(GameScreen2.showMessage);
    }

    @Test
    public void t5_doorsLeadOnAfterTenKills() throws Exception {
        GameState hero = Phone.game.hero;
        // (466, 215) is column 29 and row 13, inside door 0 of level 0 (rows 8 to 13, column 29),
        // which leads to level 1.
        walkOnto(hero, 466, 215);
        Phone.waitFor("level 1", () -> Phone.game.gameScreen.getLevel() == 1 && GameScreen2.state == 0
                && (int) Phone.field(Phone.game, "loadStep") < 0);
        // The hero arrives beside door 1 of level 1 at (32, 239), facing 3.
        assertEquals("beside door 1 of level 1", 32, hero.unitX(0));
        assertEquals(239, hero.unitY(0));
        assertEquals(3, hero.getFacing(0));
        // The door back is shut until ten kills on this level.
        walkOnto(hero, 14, 215);
        Phone.frames(15);
        assertEquals(1, Phone.game.gameScreen.getLevel());
        // Ten kills on slots 0 to 9 open level 1's door onward.
        for (int slot = 0; slot < 10; slot++) {
            Phone.game.enemies.changeHealth(1, 10000, slot);
        }
        walkOnto(hero, 466, 215);
        Phone.waitFor("level 2", () -> Phone.game.gameScreen.getLevel() == 2 && GameScreen2.state == 0);
        // Level 2's doors are always open.
        walkOnto(hero, 466, 215);
        Phone.waitFor("level 3", () -> Phone.game.gameScreen.getLevel() == 3 && GameScreen2.state == 0);
        // After arriving on level 3, no transition is running outside play.
        assertFalse(GameScreen2.transitioning && GameScreen2.state != 0);
    }

    private static void walkOnto(GameState hero, int x, int y) throws Exception {
        // Waits out any level transition before moving the hero.
        Phone.waitFor("play", () -> !GameScreen2.transitioning);
        hero.moveTo(0, x, y);
    }
}
