/*
 * Tests the system menu by pressing keys through the Play harness and checking engine and canvas
 * fields. Each test opens the menu with openRow, picks a row and asserts the result. The save test
 * instead sets game state directly, then runs save, reset and load in that order.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.actor.GameData;

public class SystemTest extends Play {
    /**
     * Opens the system page on the given row.
     */
    private static void openRow(int row) throws InterruptedException {
        // The menu is opened from the start on every call, so one test can call this more than
        // once; row is the number of DOWN presses, 0 to 4 here.
        press(FIRE, LEFT, FIRE);
        for (int i = 0; i < row; ++i) {
            press(DOWN);
        }
    }

    @Test
    public void resumeClosesTheMenuAndSaveSaysSo() throws Exception {
        openRow(0);
        press(FIRE);
        assertEquals(6, engine.screen);
        openRow(1);
        press(FIRE);
        assertEquals("Game saved.", canvas.message);
        press(FIRE);
        assertEquals(null, canvas.message);
        assertEquals(7, engine.screen);
    }

    @Test
    public void savedGameLoadsBackTheSame() throws Exception {
        // Holding the canvas lock keeps the setup, save, reset and load together against other
        // code that locks the canvas.
        synchronized (canvas) {
            engine.player.stats[10] = 1234;
            GameData.bag[2][2] = 3;
            GameData.equipped[2][1] = 2;
            GameData.skills[7][2] = 4;
            engine.player.comboSlots[1] = 4;
            engine.quests.progress[2] = 1;
            QuestLog.steps[2][1] = 1;
            ItemMenu.achievementFlags[1] = true;
            GameData.buffs[1][0] = 1;
            GameData.enableBuff(9);
            GameData.applyBuff(9);
            // The later check is only greater than 590000, which leaves room for this value to
            // drop before the save.
            GameData.buffs[1][1] = 600000;
            engine.animMode = 0;
            assertTrue(engine.save());
            engine.reset();
            // Setting animMode to 1 after the reset lets the final assert show that load brought
            // back the saved 0.
            engine.animMode = 1;
            engine.load();
        }
        assertEquals(1234, engine.player.stats[10]);
        assertEquals(3, GameData.bag[2][2]);
        assertEquals(2, GameData.equipped[2][1]);
        assertEquals(4, GameData.skills[7][2]);
        assertEquals(4, engine.player.comboSlots[1]);
        assertEquals(1, engine.quests.progress[2]);
        assertArrayEquals(new int[]{0, 1, 0}, QuestLog.steps[2]);
        assertTrue(ItemMenu.achievementFlags[1]);
        assertTrue(GameData.buffs[1][1] > 590000);
        assertEquals(20, engine.player.stat(3));
        assertEquals(0, engine.animMode);
    }

    @Test
    public void settingsSwitchTheAnimationOnAndOff() throws Exception {
        engine.animMode = 1;
        openRow(2);
        press(FIRE, RIGHT);
        assertEquals(0, engine.animMode);
        press(FIRE);
        assertEquals(1, engine.animMode);
        press(BACK);
        assertFalse(canvas.settingsOpen);
        assertEquals(7, engine.screen);
    }

    @Test
    public void helpScrollsAndStartsAtTheTopAgain() throws Exception {
        openRow(3);
        press(FIRE, DOWN, DOWN);
        // The expected line count comes from wrapping texts[3] to the screen width minus 10.
        assertEquals(canvas.wrapText(GameCanvas.texts[3], GameCanvas.screenWidth - 10).length, canvas.helpLines.length);
        // Two DOWN presses give a scroll of 2; the private field is read through the field helper.
        assertEquals(2, field(canvas, "helpScroll"));
        press(BACK);
        assertFalse(canvas.helpOpen);
        press(FIRE);
        assertEquals(0, field(canvas, "helpScroll"));
    }

    @Test
    public void restartAsksFirstAndYesStartsANewGame() throws Exception {
        engine.player.stats[10] = 7;
        openRow(4);
        press(FIRE);
        assertEquals("Restart? Fire: yes, right soft: no", canvas.question);
        press(BACK);
        // The dialog result is polled rather than read at once after BACK.
        waitFor(() -> canvas.dialogResult == 0);
        assertEquals(7, engine.player.stats[10]);
        assertEquals(7, engine.screen);
        press(FIRE, FIRE);
        waitFor(() -> engine.screen == 6);
        // The 7 set at the start is replaced with 500 by the new game.
        assertEquals(500, engine.player.stats[10]);
    }
}
