package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest extends Play {
    @Test
    public void menuOpensWalksTheTabsAndCloses() throws Exception {
        press(FIRE);
        assertEquals(7, engine.screen);
        press(RIGHT, RIGHT);
        assertEquals(-1, menu.selected);
        press(FIRE);
        assertEquals(0, menu.selected);
        press(UP, BACK);
        assertEquals(6, engine.screen);
        press(SOFT_LEFT, DOWN);
        assertEquals(7, engine.screen);
        assertEquals(0, menu.selected);
    }
}
