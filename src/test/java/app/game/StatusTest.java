/*
 * Drives the status screen through key presses on the shared Play harness and checks the player's
 * stats array after each step, finishing once stats[9] has fallen to zero.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatusTest extends Play {
    @Test
    public void spendsAttributePointsUntilNoneAreLeft() throws Exception {
        int[] stats = engine.player.stats;
        press(FIRE, FIRE, DOWN, FIRE);
        assertEquals(2, stats[9]);
        assertEquals(6, stats[6]);
        assertEquals(1, stats[22]);
        // the list wraps at the bottom
        press(DOWN, DOWN, DOWN, '5');
        assertEquals(6, stats[5]);
        press(SOFT_LEFT, FIRE);
        assertEquals(0, stats[9]);
        // The asserts on stats[5] and stats[22] come only after this second FIRE, while stats[9]
        // stays at zero.
        press(FIRE);
        assertEquals(0, stats[9]);
        assertEquals(7, stats[5]);
        assertEquals(3, stats[22]);
    }
}
