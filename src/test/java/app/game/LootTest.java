/*
 * Checks that rollLoot takes lootRolls[lootIndex], grants skill points, a timed effect or a bag
 * item, or nothing, and sets canvas.message. It also checks that runs of misses and the roll count
 * set the book's marks, and that timed effects end as their time runs out. The roll helper forces
 * the table the next roll uses.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.actor.GameData;

public class LootTest extends Play {
    /**
     * Rolls loot table `table` (-1 nothing) as the next roll and returns the message shown.
     */
    private static String roll(int table) {
        // The canvas lock keeps a game tick from running between setting the roll and reading the
        // message.
        synchronized (canvas) {
            menu.lootIndex = 0;
            menu.lootRolls[0] = table;
            menu.rollLoot();
            return canvas.message;
        }
    }

    @Test
    public void chestOnTheFieldGrantsSkillPoints() throws Exception {
        menu.lootRolls[0] = 1;
        menu.lootIndex = 0;
        // Key 0 on the field opens a chest: 30 skill points become 32 and the screen stays on the
        // field.
        press('0');
        assertEquals("Obtained $2 skill points$", canvas.message);
        assertEquals(32, engine.player.stats[15]);
        assertEquals(1, menu.lootIndex);
        assertEquals(6, engine.screen);
    }

    @Test
    public void eachKindIsGrantedAndAFullBagMisses() throws Exception {
        assertEquals("Obtained $Fury Draught$", roll(2));
        // Table 2 sets buffs[0] to {1, 300000}, which raises attack from 14 to 24.
        assertArrayEquals(new long[]{1, 300000}, GameData.buffs[0]);
        assertEquals(24, engine.player.stat(2));
        assertEquals("Obtained $Potion$", roll(3));
        // The Potion goes to bag[8], the first empty row.
        assertEquals(10, GameData.bag[8][0]);
        assertEquals("Found nothing.", roll(4));
        assertEquals("Found nothing.", roll(-1));
        synchronized (canvas) {
            for (int i = 9; i < GameData.bagSize; ++i) {
                GameData.bag[i][0] = 13;
            }
        }
        // With bag rows 9 onwards filled as well, even table 1 misses and the skill points stay at
        // 30.
        assertEquals("Found nothing.", roll(1));
        assertEquals(30, engine.player.stats[15]);
        // Roll resets lootIndex to 0, so each roll leaves it at 1.
        assertEquals(1, menu.lootIndex);
    }

    @Test
    public void tenMissesAndTwentyRollsSetTheBookMarks() throws Exception {
        ItemMenu.consecutiveMisses = 8;
        ItemMenu.lootRollCount = 0;
        roll(-1);
        roll(1);
        roll(-1);
        // Nine misses in a row are not enough for mark 0.
        assertFalse(ItemMenu.achievementFlags[0]);
        ItemMenu.consecutiveMisses = 9;
        roll(-1);
        roll(1);
        // The tenth miss in a row sets mark 0, and the hit that follows does not clear it.
        assertTrue(ItemMenu.achievementFlags[0]);
        assertFalse(ItemMenu.achievementFlags[1]);
        ItemMenu.lootRollCount = 19;
        roll(1);
        // The twentieth roll sets mark 1.
        assertTrue(ItemMenu.achievementFlags[1]);
        // after the twelfth roll a new set is drawn
        synchronized (canvas) {
            menu.lootIndex = 12;
            menu.rollLoot();
        }
        // Index 12 is past the set, so a new set is drawn, its entry 0 is used, and the index is
        // left at 1.
        assertEquals(1, menu.lootIndex);
    }

    @Test
    public void timedEffectEndsWhenItsTimeRunsOut() throws Exception {
        roll(2);
        assertEquals(24, engine.player.stat(2));
        synchronized (canvas) {
            // Cutting the effect's time to 100 ms lets the game loop run it out quickly.
            GameData.buffs[0][1] = 100;
        }
        waitFor(() -> GameData.buffs[0][0] == 0);
        assertEquals(14, engine.player.stat(2));
    }
}
