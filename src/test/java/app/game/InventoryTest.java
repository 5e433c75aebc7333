/*
 * Plays the items page from a new game and checks the bag rows {item, _, level}, the worn slots
 * {item, level}, the player's stats and the toast text after each key sequence. The tests cover
 * weapon comparison and equipping, upgrade stones, refused and accepted unequips, potions,
 * discarding and the info view. A bag row whose item is 0 is empty, so filling rows 8 onwards
 * fills the bag.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import app.actor.GameData;

public class InventoryTest extends Play {
    /**
     * Opens the items page and crosses from the equipment into the bag's first cell.
     */
    private static void openBag() throws InterruptedException {
        // A new game puts the Long Sword (item 2, level 0) in bag[0], so that is the cell this
        // leaves selected.
        press(FIRE, RIGHT, FIRE, RIGHT, RIGHT);
    }

    @Test
    public void comparesAndEquipsABagWeapon() throws Exception {
        openBag();
        // max HP, max MP, attack, defence, 23, 13: the Long Sword against the worn Short Sword
        assertArrayEquals(new int[]{0, 0, 4, 0, 0, 0}, (int[]) field("itemDeltas"));
        // Right moves to bag[1], item 3 at level 1.
        press(RIGHT);
        assertArrayEquals(new int[]{15, 0, 16, 0, 0, 0}, (int[]) field("itemDeltas"));
        assertEquals(1, GameData.equipped[0][0]);
        // Attack is 8 at reset plus 6 from the worn Short Sword.
        assertEquals(14, engine.player.stats[2]);
        press(FIRE, FIRE);
        assertEquals(3, GameData.equipped[0][0]);
        assertEquals(1, GameData.equipped[0][1]);
        assertEquals(1, GameData.bag[1][0]);
        assertEquals(0, GameData.bag[1][2]);
        // 14 + 16 = 30, the attack delta shown before equipping.
        assertEquals(30, engine.player.stats[2]);
        // Max HP goes from 110, the cap seen in the potion test, to 110 + 15 = 125.
        assertEquals(125, engine.player.stats[19]);
        assertNull(canvas.images[0]);
        assertNotNull(canvas.images[2]);
        // The signs flip because the Short Sword now sits in the bag and is compared with the item
        // worn.
        assertArrayEquals(new int[]{-15, 0, -16, 0, 0, 0}, (int[]) field("itemDeltas"));
    }

    @Test
    public void upgradesUseAStoneAndStopAtLevelThree() throws Exception {
        openBag();
        // The popup's second row upgrades, and each fire spends one of the two stones (item 12) in
        // bag[5] and bag[6], taking the level from 0 to 2.
        press(FIRE, DOWN, FIRE, FIRE);
        assertEquals(2, GameData.bag[0][2]);
        assertEquals(-1, GameData.indexOf(12));
        assertEquals("Upgraded.", engine.toast.text);
        press(FIRE);
        assertEquals(2, GameData.bag[0][2]);
        assertEquals("No upgrade stone.", engine.toast.text);
        synchronized (canvas) {
            GameData.bag[8][0] = 12;
            GameData.bag[0][2] = 3;
        }
        // At level 3 the stone placed in bag[8] is kept.
        press(FIRE);
        assertEquals(3, GameData.bag[0][2]);
        assertEquals(8, GameData.indexOf(12));
        assertEquals("Already at the top level.", engine.toast.text);
        // a worn item's stats follow its level
        press(BACK, LEFT, FIRE, FIRE);
        assertEquals(1, GameData.equipped[0][1]);
        // The worn Short Sword at level 1 gives attack 17 instead of 14, using the last stone.
        assertEquals(17, engine.player.stats[2]);
        assertEquals(-1, GameData.indexOf(12));
    }

    @Test
    public void unequipRefusesSlotZeroAndAFullBagAndReloadsTheSlotImage() throws Exception {
        // the leather armour's popup, opened and closed, is the last bag item looked at
        openBag();
        // Three lefts from bag[2] cross into the worn slots, and the popup's second row tries to
        // empty slot 0.
        press(RIGHT, RIGHT, FIRE, BACK, LEFT, LEFT, LEFT, FIRE, DOWN, FIRE);
        assertEquals("That slot cannot be emptied.", engine.toast.text);
        assertEquals(1, GameData.equipped[0][0]);
        synchronized (canvas) {
            for (int i = 8; i < GameData.bagSize; ++i) {
                GameData.bag[i][0] = 10;
            }
        }
        press(DOWN, FIRE, DOWN, FIRE);
        assertEquals("The bag is full.", engine.toast.text);
        assertEquals(8, GameData.equipped[2][0]);
        synchronized (canvas) {
            GameData.discard(11);
        }
        // Discarding bag[11] leaves one free row, so item 8 leaves slot 2 for bag[11] and defence
        // falls back to the reset value of 4.
        press(FIRE, DOWN, FIRE);
        assertEquals(0, GameData.equipped[2][0]);
        assertEquals(8, GameData.bag[11][0]);
        assertEquals(4, engine.player.stats[3]);
        // the steel helm's look gives way to the bare head
        assertNull(canvas.images[9]);
        assertNotNull(canvas.images[8]);
    }

    @Test
    public void potionsHealToTheMaximumAndLeavingKeepsTheHealedHp() throws Exception {
        engine.player.stats[0] = 90;
        openBag();
        // Down moves three cells, from bag[0] to the Potion in bag[3]; healing 90 stops at the
        // maximum of 110.
        press(DOWN, FIRE, FIRE);
        assertEquals(110, engine.player.stats[0]);
        assertEquals(0, GameData.bag[3][0]);
        // discarding the quest item in the next row
        press(DOWN, RIGHT, FIRE, FIRE);
        assertEquals(0, GameData.bag[7][0]);
        // Three ups leave the bag for the tab bar.
        press(UP, UP, UP);
        assertEquals(110, engine.player.stats[0]);
    }

    @Test
    public void infoShowsTheItemScrollsAndReturnsToItsPopup() throws Exception {
        openBag();
        // The popup's fourth row opens the info text.
        press(FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals("Long Sword +0 A well balanced steel sword.", String.join(" ", ItemMenu.hintLines));
        // the scroll starts at -1, drawn as 0
        press(DOWN, DOWN);
        assertEquals(1, menu.scrollIndex[0]);
        press(BACK);
        assertNull(ItemMenu.hintLines);
        // Back clears the text and returns to the popup's first row, so the next fire equips the
        // Long Sword.
        assertEquals(0, menu.popupIndex);
        press(FIRE);
        assertEquals(2, GameData.equipped[0][0]);
    }
}
