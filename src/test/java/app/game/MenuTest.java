package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MenuTest extends Play {
    @Test
    public void menuOpensOnTheTabBarOpensAPageAndClosesToTheField() throws Exception {
        press(FIRE);
        assertEquals(7, engine.screen);
        assertEquals(-1, menu.selected);
        press(RIGHT, RIGHT, DOWN);
        // the skills page builds its description on opening
        assertEquals("Hits one foe for 10 damage, costs 2 MP. Next: 15 damage, 2 MP.", String.join(" ", ItemMenu.hintLines));
        press(UP);
        assertEquals(-1, menu.selected);
        press(BACK);
        assertEquals(6, engine.screen);
        assertEquals(0, canvas.menuSprite.size());
        press(SOFT_LEFT, FIRE);
        assertEquals(7, engine.screen);
        assertFalse(canvas.menuSprite.isEmpty());
        assertEquals(0, menu.selected);
    }

    @Test
    public void tabBarWrapsAtBothEnds() throws Exception {
        // left from the first tab reaches the system page, whose first row resumes the game
        press(FIRE, LEFT, FIRE, FIRE);
        assertEquals(6, engine.screen);
        // right from the last tab reaches the status page, where fire spends a point
        press(FIRE, LEFT, RIGHT, FIRE, FIRE);
        assertEquals(2, engine.player.stats[9]);
    }

    @Test
    public void pagesBackOutOnlyFromTheirTopRow() throws Exception {
        press(FIRE, FIRE, DOWN, UP);
        assertEquals(0, menu.selected);
        press(UP);
        assertEquals(-1, menu.selected);
        // the book's top row is its first six entries
        press(LEFT, LEFT, FIRE, RIGHT, DOWN, UP);
        assertEquals(1, menu.selected);
        press(UP);
        assertEquals(-1, menu.selected);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6}, GameCanvas.menuIds[2]);
    }
}
