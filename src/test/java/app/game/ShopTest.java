/*
 * Plays the shop screen: buying from the shelves, selling from the bag, and the order of the
 * checks on a purchase. Gold is stats[10], which starts at 500.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.actor.GameData;

public class ShopTest extends Play {
    @Test
    public void buysFromTheShelvesAndSellsFromTheBag() throws Exception {
        // Key 1 on the field opens the shop, screen 8.
        press('1');
        assertEquals(8, engine.screen);
        press(FIRE);
        assertEquals("Short Sword +0 A light blade for a beginner.", String.join(" ", ItemMenu.hintLines));
        press(RIGHT, FIRE, FIRE);
        // The Long Sword on the second shelf cell costs 150 (500 to 350) and lands in bag[8], the
        // first empty row.
        assertEquals(350, engine.player.stats[10]);
        assertEquals(2, GameData.bag[8][0]);
        // the sell tab's first cell holds the bag's Long Sword
        press(BACK, RIGHT, FIRE, FIRE, FIRE);
        // Selling the bag's Long Sword brings back 15 of the 150 it cost.
        assertEquals(365, engine.player.stats[10]);
        assertEquals(0, GameData.bag[0][0]);
        press(BACK, BACK);
        assertEquals(6, engine.screen);
    }

    @Test
    public void goldIsCheckedBeforeBagSpaceAndPurchasesAreReported() throws Exception {
        synchronized (canvas) {
            engine.player.stats[10] = 10;
            for (int i = 8; i < GameData.bagSize; ++i) {
                GameData.bag[i][0] = 13;
            }
        }
        // With 10 gold and a full bag, only the gold message shows.
        press('3', FIRE, FIRE, FIRE);
        assertEquals("Not enough gold.", engine.toast.text);
        engine.player.stats[10] = 500;
        press(FIRE, FIRE);
        assertEquals("The bag is full.", engine.toast.text);
        synchronized (canvas) {
            GameData.discard(11);
        }
        press(FIRE, FIRE);
        assertEquals(10, GameData.bag[11][0]);
        // After the discard the Potion costs 20 (500 to 480) and goes to the freed row.
        assertEquals(480, engine.player.stats[10]);
        // The purchase is reported and marks quest 0's first step.
        assertEquals(1, QuestLog.steps[0][0]);
        // the list holds five items, so the sixth cell opens nothing
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(-1, menu.popupIndex);
    }
}
