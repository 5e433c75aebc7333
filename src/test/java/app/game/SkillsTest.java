/*
 * Checks the skills page: level is skills[i][2], and an upgrade costs skillPrices[level] points
 * from stats[15]. Each description shows the values at this level and at the next.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.actor.GameData;

public class SkillsTest extends Play {
    private static String description() {
        return String.join(" ", ItemMenu.hintLines);
    }

    @Test
    public void upgradesASkillWithSkillPoints() throws Exception {
        // Two rights reach the skills page; the last right selects skill 1.
        press(FIRE, RIGHT, RIGHT, FIRE, RIGHT);
        assertEquals("Hits 2 foes for 8 damage. Next: 2 foes, 12 damage.", description());
        press(FIRE);
        assertEquals(2, GameData.skills[1][2]);
        // Level 1 costs skillPrices[1] = 1, so 30 points become 29.
        assertEquals(29, engine.player.stats[15]);
        assertEquals("Hits 2 foes for 12 damage. Next: 2 foes, 16 damage.", description());
        press(UP);
        assertEquals(-1, menu.selected);
    }

    @Test
    public void descriptionTakesThisAndTheNextLevelsValues() throws Exception {
        GameData.skills[6][2] = 0;
        GameData.skills[5][2] = 5;
        GameData.skills[4][2] = 10;
        // Left from skill 0 wraps to skill 7, then to skill 6 at level 0, which shows all zeros.
        press(FIRE, RIGHT, RIGHT, FIRE, LEFT, LEFT);
        assertEquals("Deals 0 damage to 0 foes, 0 MP. Next: 15 damage to 3 foes, 8 MP.", description());
        press(LEFT);
        assertEquals("Strikes first for 36 damage, costs 6 MP. Next: 42 damage, 6 MP.", description());
        press(LEFT);
        // At level 10 the description drops its next-level part.
        assertEquals("Raises attack by 21 for 6 turns.", description());
    }

    @Test
    public void lockedTopLevelAndUnaffordableSkillsStay() throws Exception {
        GameData.skills[0][2] = 10;
        // Fire at level 10 changes nothing; left wraps to skill 7, whose level 0 keeps it locked.
        press(FIRE, RIGHT, RIGHT, FIRE, FIRE, LEFT, FIRE);
        assertEquals(10, GameData.skills[0][2]);
        assertEquals(0, GameData.skills[7][2]);
        engine.player.stats[15] = 1;
        press(LEFT, FIRE, FIRE);
        assertEquals(2, GameData.skills[6][2]);
        // The first fire spends the last point (1 to 0); the second fire needs skillPrices[2] = 2
        // and is refused.
        assertEquals(0, engine.player.stats[15]);
    }
}
