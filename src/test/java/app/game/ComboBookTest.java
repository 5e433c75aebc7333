/*
 * Plays the combo page and the achievement book through Play's key presses: moves picked on the
 * combo page go into player.comboSlots and stay there after the menu closes and reopens, and the
 * book's hint lines follow the selected entry.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComboBookTest extends Play {
    @Test
    public void storesMovesInComboSlotsThatLastAfterTheMenu() throws Exception {
        // Four lefts from the first tab reach the combo page, and fire enters it at row 0.
        press(FIRE, LEFT, LEFT, LEFT, LEFT, FIRE);
        assertEquals(0, menu.selected);
        press(RIGHT, RIGHT, FIRE, LEFT, FIRE);
        // A new game starts with {0, 1, 2, 0, 0}, so only the first slot has changed.
        assertArrayEquals(new int[]{2, 1, 2, 0, 0}, engine.player.comboSlots);
        // fire on the last slot wraps back to the first
        assertEquals(2, field("comboCursor"));
        press(RIGHT, RIGHT, FIRE);
        assertEquals(0, field("comboCursor"));
        press(DOWN);
        assertEquals(1, menu.selected);
        press(UP, UP);
        // Up from row 0 leaves the page for the tab bar, which selected shows as -1.
        assertEquals(-1, menu.selected);
        press(BACK, FIRE, LEFT, LEFT, LEFT, LEFT, FIRE);
        assertEquals(2, menu.selected);
        assertArrayEquals(new int[]{2, 1, 3, 0, 0}, engine.player.comboSlots);
    }

    @Test
    public void bookShowsEachEntrysTitleAndHint() throws Exception {
        press(FIRE, LEFT, LEFT, FIRE);
        assertArrayEquals(new String[]{"Open chests until ten in a row", "come up empty."}, ItemMenu.hintLines);
        press(DOWN, LEFT);
        assertEquals(11, menu.selected);
        assertArrayEquals(new String[]{"Wear an item", "in every slot."}, ItemMenu.hintLines);
        press(BACK);
        // Back inside the book returns to the tab bar, not to the field.
        assertEquals(-1, menu.selected);
    }
}
