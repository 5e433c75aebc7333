/*
 * Checks the quest page: report marks only a side quest's current step, key 0 turns a marked step
 * in, and a quest whose steps are all turned in shows "No quest.".
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuestTest extends Play {
    private static String text() {
        return String.join(" ", menu.textLines);
    }

    @Test
    public void turnsInAStepOnceItsPurchaseIsReported() throws Exception {
        synchronized (canvas) {
            // Event 0 with value 10 is buying item 10, which meets side quest 0's first step.
            engine.quests.report(0, 10);
        }
        // Three lefts from the first tab reach the quest page; row 0 shows the main quest.
        press(FIRE, LEFT, LEFT, LEFT, FIRE);
        assertEquals("The road north is closed. Find out why the bridge fell and who was seen near it.", text());
        press(DOWN);
        assertEquals("The old guard is hurt. Buy him a potion in the goods shop.", text());
        press('0');
        // Turning in moves progress from 0 to 1 and shows the next step.
        assertEquals(1, engine.quests.progress[0]);
        assertEquals("The smith needs an upgrade stone for his apprentice. Buy one in the goods shop.", text());
        // reading: fire enters the text, down scrolls it, back leaves it
        press(FIRE, DOWN);
        assertEquals(1, menu.scrollIndex[0]);
        // Two backs reach the tab bar, and fire reopens the page at row 0.
        press(BACK, BACK, FIRE);
        assertEquals(0, menu.selected);
        assertEquals("The road north is closed. Find out why the bridge fell and who was seen near it.", text());
    }

    @Test
    public void onlyTheCurrentStepIsMarkedAndTheLastStepEndsTheQuest() throws Exception {
        synchronized (canvas) {
            engine.quests.report(0, 12);
            engine.quests.report(0, 13);
        }
        // Quest 0 stays at step 0, so a report that matches its later step marks nothing.
        assertArrayEquals(new int[]{0, 0}, QuestLog.steps[0]);
        assertArrayEquals(new int[]{1}, QuestLog.steps[1]);
        press(FIRE, LEFT, LEFT, LEFT, FIRE, DOWN, DOWN, '0');
        assertEquals(1, engine.quests.progress[1]);
        // Quest 1 has one step, so progress 1 equals its length and the quest is done.
        assertArrayEquals(new String[]{"No quest."}, menu.textLines);
        press('0', DOWN);
        // Key 0 on a finished quest changes nothing.
        assertEquals(1, engine.quests.progress[1]);
        assertEquals("The healer needs herbs. Buy a herb bundle.", text());
    }
}
