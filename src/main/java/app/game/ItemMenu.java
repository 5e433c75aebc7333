/*
 * Runs the pause menu and the shop screen, using GameCanvas drawing helpers and GameEngine state.
 * The menu is a small state machine: onKey reads state (0 is the tab bar, 1 to 7 are pages opened
 * through enterState with GameCanvas.menuIds[2][tab] + 1) and, inside some pages, actionState for
 * popups and info views. paint draws the page that tabIndex points at, using coordinate pairs that
 * loadLayouts copies out of the menu sprite. The shop reuses the same fields: enterSection fills
 * the static shopStock and switches screen, then handleAction and paintGrid treat state as the buy
 * or sell tab. rollLoot spends the pre-rolled lootRolls queue and updates the static achievement
 * counters, and loadLayouts must run before any painting that reads the coordinate arrays.
 */
package app.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.actor.GameData;
import zjq.ui.MenuHost;

/**
 * Cursor and popup state lives in instance fields. achievementFlags, hintLines, shopStock and the
 * loot counters are static, so every instance sees the same values and they outlive a single menu
 * visit.
 */
public final class ItemMenu implements MenuHost {
    private GameCanvas canvas = null;
    private GameEngine engine = null;
    /**
     * Twelve earned flags, one per book entry. rollLoot sets entries 0 and 1, and the book page
     * draws a mark over each entry that is true.
     */
    public static boolean[] achievementFlags = new boolean[12];
    /**
     * Counts every rollLoot call, hits and misses alike. Once it reaches 20, achievement flag 1 is
     * set.
     */
    static int lootRollCount = 0;
    /**
     * Counts rollLoot calls in a row that granted nothing. It goes back to 0 on any grant, and
     * reaching 10 sets achievement flag 0.
     */
    static int consecutiveMisses = 0;
    public static int sceneIndex = 0;
    public static boolean paused = false;
    public static boolean[] areaFlags = new boolean[5];
    /**
     * In the menu, 0 is the tab bar and 1 to 7 are the pages that paint and onKey switch on. While
     * the shop is open, handleAction and paintGrid use it as the tab index instead, with 0 for
     * buying from shopStock and 1 for selling from the bag.
     */
    private int state = 0;
    /**
     * Tab bar cursor. paint maps it through GameCanvas.menuIds[2] to choose which page to draw,
     * even while state is still 0.
     */
    private int tabIndex = 0;
    /**
     * Highlighted line of the open popup, drawn red by drawTextBox. A value of -1 means no popup
     * is open, and paint and paintGrid skip the box.
     */
    int popupIndex = -1;
    /**
     * Popup lines come from splitItems on one of the GameCanvas.texts entries. The info options
     * set this to null, which drawTextBox treats as nothing to draw.
     */
    private String[] popupText;
    /**
     * Cursor inside the current page or shop grid. A value of -1 means nothing is selected. Its
     * meaning depends on the page: attribute, equipment slot or bag index, skill, move, quest row,
     * book entry, system entry or shop cell.
     */
    int selected = -1;
    /**
     * Each array is a flat run of x,y pairs read from one frame of the menu sprite by loadLayouts.
     * The static index fields below name the pairs that each page uses.
     */
    private short[] slotCoords, listCoords, questCoords, skillCoords, bookCoords, comboCoords,
            inventoryCoords, shopCoords;
    public short[] cellCoords;
    public short[] boardCoords;
    public short[] boardCoordsB;
    /**
     * Pair indices into slotCoords for the attribute page. The description and slot text pairs are
     * also borrowed by the bag page's info box.
     */
    private static int previewSlot = 0, levelSlot = 1, firstStatSlot = 2;
    private static int firstAttributeSlot = 4, lastStatSlot = 17, descriptionStart = 18, descriptionEnd = 19, slotTextStart = 20, slotTextEnd = 21;
    /**
     * Sixteen stat ids, one for each slot from firstStatSlot to lastStatSlot.
     */
    private static int[] statusStatIds = {9, 10, 5, 6, 7, 8, 2, 23, 3, 13, 21, 4, 19, 0, 20, 1};
    /**
     * firstSystemLabel is the listCoords pair where the system page's five labels start. Pairs 0
     * to 9 hold the five bars at two pairs each.
     */
    private static int slotZero = 0, slotOne = 1, firstSystemLabel = 10;
    /**
     * On the bag page, true while the cursor is in the 2 by 2 equipment grid (selected 0 to 3) and
     * false while it is in the bag grid. enterState sets it back to true.
     */
    private boolean inEquipSection;
    /**
     * Pair indices into inventoryCoords: 4 equipment slots from 1, 9 visible bag cells from 5, the
     * scroll bar ends, and three runs of six numbers for plain, compared and delta stat values.
     */
    private static int firstEquipSlot = 1, firstBagCell = 5, bagScrollTop = 14, bagScrollBottom = 15, firstStatValue = 16, firstComparedValue = 22, firstDeltaValue = 28, pageCountSlot = 34, pageSlot = 35;
    /**
     * Wrapped text of the quest under the cursor, filled by setQuestText. Set to null when the
     * quest page is left.
     */
    String[] textLines;
    /**
     * A one-element array, so the canvas scroll helpers can move the position in place. -1 marks
     * no scrolling on the quest page, and 0 is the top line.
     */
    int[] scrollIndex;
    /**
     * Pair indices into questCoords. Each row's bar uses two pairs, rows start at firstQuestRow,
     * and marks start at firstQuestMark.
     */
    private static int barStart = 0, barEnd = 1, questScrollTop = 6, questScrollBottom = 7, firstQuestRow = 8, questTextStart = 11, questTextEnd = 12, firstQuestMark = 13;
    private static int comboTextStart = 1, comboTextEnd = 2, firstMoveSlot = 3, firstComboSlot = 8;
    /**
     * Which combo slot the combo page edits. It wraps modulo GameData.comboSize and is reset to 0
     * by enterState.
     */
    private int comboCursor = 0;
    private static int firstBookEntry = 0, bookHintStart = 12, bookHintEnd = 13, bookTitleSlot = 14;
    /**
     * A one-row table of eight skill entries, passed to moveTableCursor on the skill page and to
     * countEntries when testing the back key.
     */
    private int[][] menuOptions = {{0, 1, 2, 3, 4, 5, 6, 7}};
    /**
     * Maps the skill cursor to a skill id for buildSkillText. As set here it is the identity, so
     * cursor n reads skill n.
     */
    private int[] menuOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    private static int firstSkillIcon = 0, skillPointsSlot = 8, skillPriceSlot = 9, skillTextStart = 10, skillTextEnd = 11, firstSkillLevel = 12;
    /**
     * Wrapped text shared by the skill, book, bag info and shop info panels. Each page draws it
     * only when it is not null, so pages clear it on exit to keep one page's text from showing on
     * another.
     */
    static String[] hintLines = null;
    /**
     * Type from itemInfo(id, 1). On the bag page, values below 7 are treated as equipment, with
     * swapEquip using itemType - 1 as the slot. 13 and 14 get a shorter popup, and other values
     * get the use popup.
     */
    private int itemType;
    private int itemId;
    /**
     * First visible row of the current grid or list. It is kept so that the cursor row stays
     * within the three rows on screen.
     */
    private int pageOffset;
    /**
     * Six stat changes that equipping the selected bag item would cause, in statIds order. Null
     * when there is nothing to compare, which makes paint show plain values.
     */
    private int[] itemDeltas;
    private int[] previousStats;
    /**
     * Snapshot of stats 0 and 1. Leaving the bag page writes these back, so values that only
     * changed while trying equipment are undone.
     */
    private int savedHp;
    private int savedMp;
    /**
     * Stat ids shown in the six compare columns of the bag page and measured by computeItemDeltas.
     */
    private int[] statIds = {19, 20, 2, 3, 23, 13};
    private int pendingTextId;
    /**
     * Eighteen item ids offered by the open shop, with 0 for an empty cell. It is null while no
     * shop is open, which enterState also checks.
     */
    private static int[] shopStock = null;
    /**
     * Sub-state within a page or the shop. For the bag it is 0 for browsing, 1 to 4 for the
     * popups, and 5 for the info view. For the shop it is 0 for tabs, 1 for the grid, 2 for buying
     * and 3 for selling.
     */
    private int actionState;
    /**
     * The popup actionState to return to when the bag info view (actionState 5) is closed.
     */
    private int returnState;
    private static int firstShopCell = 0;
    private static int shopScrollTop = 18, shopScrollBottom = 19, shopInfoStart = 20, shopInfoEnd = 21, shopPriceSlot = 22, shopGoldSlot = 23;
    /**
     * Queue of pre-rolled loot table ids, where -1 means the roll yields nothing. rollLoot reads
     * it in order and refills it when it is used up.
     */
    public int[] lootRolls;
    /**
     * Next entry of lootRolls to use. When it equals lootRolls.length, the queue is exhausted.
     */
    public int lootIndex;

    /**
     * Besides copying the two collaborators, the constructor fills the loot queue. Each entry gets
     * random(12) + 1 when random(100) comes out below 75, otherwise -1.
     */
    public ItemMenu(GameCanvas canvas, GameEngine engine) {
        this.inEquipSection = true;
        this.textLines = null;
        this.scrollIndex = new int[]{-1};
        this.comboCursor = 0;
        this.menuOptions = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7}};
        this.menuOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        this.itemType = 0;
        this.itemId = 0;
        this.pageOffset = 0;
        this.itemDeltas = null;
        this.previousStats = new int[6];
        this.savedHp = 0;
        this.savedMp = 0;
        this.statIds = new int[]{19, 20, 2, 3, 23, 13};
        this.pendingTextId = 0;
        this.actionState = 0;
        this.returnState = 0;
        this.lootRolls = new int[12];
        this.lootIndex = 0;
        this.canvas = canvas;
        this.engine = engine;

        // Each entry is rolled on its own. Only entry 0 is re-rolled until it holds a table id.
        for (int i = 0; i < this.lootRolls.length; ++i) {
            this.lootRolls[i] = GameEngine.random(100) < 75 ? GameEngine.random(12) + 1 : -1;

            // the first roll must never be empty
            while (i == 0 && this.lootRolls[i] == -1) {
                this.lootRolls[i] = GameEngine.random(100) < 75 ? GameEngine.random(12) + 1 : -1;
            }
        }

    }

    /**
     * Loads the menu's sprite sets by resource number into the canvas containers, then copies the
     * coordinate runs out of menu sprite frames into the fields that paint and the key handlers
     * index.
     */
    public final void loadLayouts() {
        try {
            this.canvas.load(3, this.canvas.frameSprite, false);
            this.canvas.load(5, this.canvas.markSprite, false);
            this.canvas.load(28, this.canvas.glowSprite, false);
            this.canvas.load(29, this.canvas.sparkSprite, false);
            this.canvas.load(9, this.canvas.itemSprite, false);
            this.canvas.load(21, this.canvas.skillSprite, false);
            this.canvas.load(20, this.canvas.effectSprite, false);
            this.canvas.load(22, this.canvas.faceSprite, false);

            // Each of the five sprite lists gets a fresh Vector before loading resources 23 to 27
            // into it.
            for (int i = 0; i < 5; ++i) {
                this.canvas.npcSprites[i] = new Vector();
                this.canvas.load(i + 23, this.canvas.npcSprites[i], false);
            }

            this.canvas.load(10, this.canvas.iconSprite, false);
            this.canvas.load(8, this.canvas.buttonSprite, false);
            this.canvas.load(30, this.canvas.titleSprite, false);
            this.canvas.load(2, this.canvas.menuSprite, false);
            // One holder is reused for every read. Each result must be copied into its field
            // before the next readCoords call overwrites coords[0].
            short[][] coords = new short[1][];
            this.canvas.readCoords(this.canvas.menuSprite, 0, coords);
            this.slotCoords = coords[0];
            this.canvas.readCoords(this.canvas.menuSprite, 1, coords);
            this.inventoryCoords = coords[0];
            this.canvas.readCoords(this.canvas.menuSprite, 2, coords);
            this.skillCoords = coords[0];
            this.canvas.readCoords(this.canvas.menuSprite, 3, coords);
            this.comboCoords = coords[0];
            this.canvas.readCoords(this.canvas.menuSprite, 4, coords);
            this.questCoords = coords[0];
            this.canvas.readCoords(this.canvas.menuSprite, 5, coords);
            this.bookCoords = coords[0];
            this.canvas.readCoords(this.canvas.menuSprite, 6, coords);
            this.listCoords = coords[0];
            // cellCoords comes from frame 10 and shopCoords from frame 7, so the frame order
            // differs from the field order.
            this.canvas.readCoords(this.canvas.menuSprite, 10, coords);
            this.cellCoords = coords[0];
            this.canvas.readCoords(this.canvas.menuSprite, 7, coords);
            this.shopCoords = coords[0];
            this.canvas.readCoords(this.canvas.menuSprite, 33, coords);
            // The board pairs come from the board layout, not the menu sprite.
            this.canvas.readCoords(this.canvas.boardLayout, 0, coords);
            this.boardCoords = coords[0];
            this.canvas.readCoords(this.canvas.boardLayout, 1, coords);
            this.boardCoordsB = coords[0];

        } catch (Exception ex) {
            // An exception stops the sequence and is only printed. Fields after the failing call
            // keep their previous values, which are null on the first load.
            ex.printStackTrace();
        }

    }

    /**
     * Releases seven sprite sets and drops seven coordinate arrays. After this call, paint,
     * paintGrid and the key handlers need loadLayouts to run again before they index those arrays.
     * Sprites that loadLayouts loaded but this method does not release stay loaded.
     */
    public final void unloadLayouts() {
        this.canvas.release(this.canvas.markSprite);
        this.canvas.release(this.canvas.glowSprite);
        this.canvas.release(this.canvas.sparkSprite);
        this.canvas.release(this.canvas.frameSprite);
        this.canvas.release(this.canvas.buttonSprite);
        this.canvas.release(this.canvas.titleSprite);
        this.canvas.release(this.canvas.menuSprite);
        this.slotCoords = null;
        this.listCoords = null;
        this.questCoords = null;
        this.skillCoords = null;
        this.shopCoords = null;
        this.inventoryCoords = null;
        this.cellCoords = null;
    }

    /**
     * The page drawn comes from the tab under the cursor rather than from state, so moving along
     * the tab bar previews each page. Every page draws its background frame, then frame set 13 for
     * the tabs, then its contents. An open popup is drawn last so that it covers the page.
     */
    final void paint(Graphics graphics) {
        int col;
        // Adding 1 gives the same numbering that onKey passes to enterState, so each case here
        // matches the state of the page it draws.
        switch (GameCanvas.menuIds[2][this.tabIndex] + 1) {
            case 1 -> {
                if (this.canvas.menuSprite != null) {
                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
                    // The highlight for the tab under the cursor sits in frame set 13 after one
                    // frame per tab, at tabIndex + menuIds[2].length. It is shown only while the
                    // tab bar has focus.
                    if (this.state == 0) {
                        this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex + GameCanvas.menuIds[2].length);
                    }

                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex);
                    if (this.selected >= 0) {
                        // Shift binds looser than addition, so this is (firstAttributeSlot + selected)
                        // << 1. Every coordinate array is a flat run of x,y pairs, with pair n at
                        // [2n] and [2n + 1]. For selected 2 the point is at [12] and [13].
                        this.canvas.drawFrame(graphics, this.canvas.menuSprite, this.slotCoords[firstAttributeSlot + this.selected << 1], this.slotCoords[(firstAttributeSlot + this.selected << 1) + 1], 26, 0);
                        // Stat 9 is the pool that onKey spends on attributes, so the extra frame
                        // beside the selected attribute appears only while points remain.
                        if (this.engine.player.stats[9] > 0) {
                            this.canvas.drawFrame(graphics, this.canvas.menuSprite, this.slotCoords[firstAttributeSlot + this.selected << 1] + 20, this.slotCoords[(firstAttributeSlot + this.selected << 1) + 1], 8, 70);
                        }

                        // Description box: x and y come from the start pair, and the width and
                        // height are the differences to the end pair. The text is entry selected
                        // of texts[17].
                        this.canvas.drawWrapped(graphics, this.slotCoords[descriptionStart << 1], this.slotCoords[(descriptionStart << 1) + 1], this.slotCoords[descriptionEnd << 1] - this.slotCoords[descriptionStart << 1], this.slotCoords[(descriptionEnd << 1) + 1] - this.slotCoords[(descriptionStart << 1) + 1], GameCanvas.textAt(GameCanvas.texts[17], this.selected), 16);
                    }

                    // The level slot shows stat 11.
                    this.canvas.drawNumber(graphics, this.slotCoords[levelSlot << 1], this.slotCoords[(levelSlot << 1) + 1], this.engine.player.stat(11), 8, 0);

                    // Slots 2 to 17 each print the stat that statusStatIds lists at slot - 2.
                    for (col = firstStatSlot; col <= lastStatSlot; ++col) {
                        this.canvas.drawNumber(graphics, this.slotCoords[col << 1], this.slotCoords[(col << 1) + 1], this.engine.player.stat(statusStatIds[col - firstStatSlot]), 1, 10);
                    }

                    short animX = this.slotCoords[previewSlot << 1];
                    short animY = this.slotCoords[(previewSlot << 1) + 1];
                    // The frame index cycles through 0 to length - 2 of the animation array. For
                    // example, with an array of length 5, timer 9 gives frame 1.
                    int frame = GameEngine.timers[3] % (this.engine.player.anims[0].length - 1);
                    this.engine.animator.drawAnimation(graphics, this.engine.player.anims[0], animX, animY, frame, -1, this.engine.animMode, true);
                }
            }

            case 2 -> {
                if (this.canvas.menuSprite != null) {
                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, -1);
                    if (this.state == 0) {
                        this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex + GameCanvas.menuIds[2].length);
                    }

                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex);
                    short animX = this.inventoryCoords[previewSlot << 1];
                    short animY = this.inventoryCoords[(previewSlot << 1) + 1];
                    int frame = GameEngine.timers[3] % (this.engine.player.anims[0].length - 1);
                    this.engine.animator.drawAnimation(graphics, this.engine.player.anims[0], animX, animY, frame, -1, this.engine.animMode, true);
                    // Page count is bagSize / 3 rounded up. For example, 20 slots give 6 + 1 = 7
                    // pages.
                    int pages = GameData.bagSize / 3 + (GameData.bagSize % 3 == 0 ? 0 : 1);

                    int slot;
                    // Equipment slots are drawn first. The selection box colour comes from the
                    // slot's level, equipped[slot][1], through MenuHost.levelColors.
                    for (slot = 0; slot < GameData.equipped.length; ++slot) {
                        if (this.inEquipSection && slot == this.selected) {
                            drawSelectionBox(graphics, this.inventoryCoords, firstEquipSlot + slot, this.canvas.palette[MenuHost.levelColors[GameData.equipped[slot][1]]]);
                        }

                        // An id of 0 marks an empty slot. The icon frame is itemInfo(id, 2) - 1.
                        if (GameData.equipped[slot][0] != 0) {
                            this.canvas.drawFrame(graphics, this.canvas.menuSprite, this.inventoryCoords[firstEquipSlot + slot << 1], this.inventoryCoords[(firstEquipSlot + slot << 1) + 1], 9, this.engine.player.itemInfo(GameData.equipped[slot][0], 2, null) - 1);
                        }
                    }

                    // A 3 by 3 window over the bag. cell is the screen position and index is the
                    // bag slot. For example, with pageOffset 2, row 1 and column 0 show bag slot 9
                    // in cell 3.
                    for (int row = 0; row < 3; ++row) {
                        for (int column = 0; column < 3; ++column) {
                            int cell = column + row * 3;
                            int index = column + 3 * (row + this.pageOffset);
                            // The selection box colour uses the bag slot's level, bag[index][2].
                            if (this.selected == index && !this.inEquipSection) {
                                drawSelectionBox(graphics, this.inventoryCoords, firstBagCell + column + row * 3, this.canvas.palette[MenuHost.levelColors[GameData.bag[index][2]]]);
                            }

                            if (index < GameData.bagSize && GameData.bag[index][0] > 0) {
                                this.canvas.drawFrame(graphics, this.canvas.menuSprite, this.inventoryCoords[firstBagCell + cell << 1], this.inventoryCoords[(firstBagCell + cell << 1) + 1], 9, this.engine.player.itemInfo(GameData.bag[index][0], 2, null) - 1);
                            }
                        }
                    }

                    // Page number is selected / 3 + 1. For example, selected 7 shows page 3.
                    this.canvas.drawNumber(graphics, this.inventoryCoords[pageCountSlot << 1], this.inventoryCoords[(pageCountSlot << 1) + 1], pages, 1, 10);
                    this.canvas.drawNumber(graphics, this.inventoryCoords[pageSlot << 1], this.inventoryCoords[(pageSlot << 1) + 1], this.selected / 3 + 1, 1, 10);

                    // For each of the six compared stats, a non-zero delta shows the current value
                    // in the compared column and the size of the change in the delta column. Gains
                    // use style 40 and losses style 50. Otherwise only the plain value is drawn.
                    for (slot = 0; slot < 6; ++slot) {
                        if (this.itemDeltas != null && this.itemDeltas[slot] != 0) {
                            this.canvas.drawNumber(graphics, this.inventoryCoords[slot + firstComparedValue << 1], this.inventoryCoords[(slot + firstComparedValue << 1) + 1], this.engine.player.stat(this.statIds[slot]), 4, 10);
                            int style = this.itemDeltas[slot] > 0 ? 40 : 50;
                            int width = this.canvas.drawNumber(graphics, this.inventoryCoords[slot + firstDeltaValue << 1], this.inventoryCoords[(slot + firstDeltaValue << 1) + 1], Math.abs(this.itemDeltas[slot]), 8, style);
                            // The arrow frame (70 for a gain, 71 for a loss) is placed left of the
                            // delta number, using the width that drawNumber returned.
                            this.canvas.drawFrame(graphics, this.canvas.menuSprite, this.inventoryCoords[slot + firstDeltaValue << 1] - width - this.canvas.frameWidth(this.canvas.menuSprite, 8, 10), this.inventoryCoords[(slot + firstDeltaValue << 1) + 1], 8, 70 + (this.itemDeltas[slot] > 0 ? 0 : 1));
                        } else {
                            this.canvas.drawNumber(graphics, this.inventoryCoords[slot + firstStatValue << 1], this.inventoryCoords[(slot + firstStatValue << 1) + 1], this.engine.player.stat(this.statIds[slot]), 1, 10);
                        }
                    }

                    // The bar's x is the midpoint of its two end pairs. The total is the page
                    // count and the 1-based offset is the cursor's page.
                    this.drawScrollBar(graphics, (this.inventoryCoords[bagScrollTop << 1] + this.inventoryCoords[bagScrollBottom << 1]) / 2, this.inventoryCoords[(bagScrollTop << 1) + 1], pages, 3, this.selected / 3 + 1, this.inventoryCoords[(bagScrollBottom << 1) + 1] - this.inventoryCoords[(bagScrollTop << 1) + 1]);
                    if (hintLines != null) {
                        // The bag's item info is drawn in the text box of slotCoords, so the bag
                        // page also depends on slotCoords being loaded.
                        this.canvas.drawScrollText(graphics, this.slotCoords[slotTextStart << 1], this.slotCoords[(slotTextStart << 1) + 1], this.slotCoords[slotTextEnd << 1] - this.slotCoords[slotTextStart << 1], this.slotCoords[(slotTextEnd << 1) + 1] - this.slotCoords[(slotTextStart << 1) + 1], hintLines, this.scrollIndex, false, 1);
                    }
                }
            }

            case 3 -> {
                this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2, -1);
                if (this.state == 0) {
                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex + GameCanvas.menuIds[2].length);
                }

                this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex);
                // Stat 15 is the pool of points that skill prices are compared against.
                this.canvas.drawNumber(graphics, this.skillCoords[skillPointsSlot << 1], this.skillCoords[(skillPointsSlot << 1) + 1], this.engine.player.stat(15), 1, 10);
                if (this.selected >= 0) {
                    drawSelectionBox(graphics, this.skillCoords, firstSkillIcon + this.selected, this.canvas.palette[MenuHost.levelColors[0]]);
                    // The price is indexed by the skill's current level and shown only for levels
                    // 1 to 9. Level 0 and level 10 show no price.
                    if (GameData.skills[this.selected][2] < 10 && GameData.skills[this.selected][2] > 0) {
                        this.canvas.drawNumber(graphics, this.skillCoords[skillPriceSlot << 1], this.skillCoords[(skillPriceSlot << 1) + 1], this.engine.skillPrices[GameData.skills[this.selected][2]], 1, 10);
                    }

                    // Frame 27 appears only when the listed price is affordable from stat 15.
                    if (GameData.skills[this.selected][2] < 10 && GameData.skills[this.selected][2] > 0 && this.engine.skillPrices[GameData.skills[this.selected][2]] <= this.engine.player.stat(15)) {
                        this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 27, 0);
                    }
                }

                // Eight skills. The icon appears once a skill has a level above 0, and the level
                // number is always drawn.
                for (col = 0; col < 8; ++col) {
                    if (GameData.skills[col][2] > 0) {
                        this.canvas.drawFrame(graphics, this.canvas.menuSprite, this.skillCoords[col + firstSkillIcon << 1], this.skillCoords[(col + firstSkillIcon << 1) + 1], 9, col + 21);
                    }

                    this.canvas.drawNumber(graphics, this.skillCoords[firstSkillLevel + col << 1], this.skillCoords[(firstSkillLevel + col << 1) + 1], GameData.skills[col][2], 1, 10);
                }

                if (hintLines != null) {
                    this.canvas.drawLines(graphics, this.skillCoords[skillTextStart << 1], this.skillCoords[(skillTextStart << 1) + 1], this.skillCoords[skillTextEnd << 1] - this.skillCoords[skillTextStart << 1], this.skillCoords[(skillTextEnd << 1) + 1] - this.skillCoords[(skillTextStart << 1) + 1], hintLines, 0);
                }
            }

            case 4 -> {
                if (this.canvas.menuSprite != null) {
                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3, -1);
                    if (this.state == 0) {
                        this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex + GameCanvas.menuIds[2].length);
                    }

                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex);
                    short animX = this.comboCoords[previewSlot << 1];
                    short animY = this.comboCoords[(previewSlot << 1) + 1];
                    int animIndex = 0;

                    int slot;
                    // Move names come from texts[24]. The selected move is drawn magenta and the
                    // others red. drawOutlined receives the current colour for both of its colour
                    // arguments.
                    for (slot = 0; slot < this.engine.player.comboSlots.length; ++slot) {
                        if (slot == this.selected) {
                            graphics.setColor(255, 0, 255);
                        } else {
                            graphics.setColor(255, 0, 0);
                        }

                        Main.font.drawOutlined(graphics, this.comboCoords[firstMoveSlot + slot << 1], this.comboCoords[(firstMoveSlot + slot << 1) + 1], GameCanvas.textAt(GameCanvas.texts[24], slot), 17, 0, graphics.getColor(), graphics.getColor());
                    }

                    // Each combo slot shows the name of the move stored in comboSlots, in yellow
                    // (16776960).
                    for (slot = 0; slot < GameData.comboSize; ++slot) {
                        Main.font.drawOutlined(graphics, this.comboCoords[firstComboSlot + slot << 1], this.comboCoords[(firstComboSlot + slot << 1) + 1], GameCanvas.textAt(GameCanvas.texts[24], this.engine.player.comboSlots[slot]), 17, 0, 16776960, 16776960);
                    }

                    if (this.selected >= 0) {
                        // The shift applies after the addition, so the preview animation index is
                        // (selected + 3) * 2. For example, selected 1 plays anims[8]. With nothing
                        // selected it stays at anims[0].
                        animIndex = this.selected + 3 << 1;
                        drawSelectionBox(graphics, this.comboCoords, firstComboSlot + this.comboCursor, this.canvas.palette[MenuHost.levelColors[0]]);
                        // The move description, entry selected of texts[20], is wrapped at '|' to
                        // the box width before drawing.
                        this.canvas.drawWrapped(graphics, this.comboCoords[comboTextStart << 1], this.comboCoords[(comboTextStart << 1) + 1], this.comboCoords[comboTextEnd << 1] - this.comboCoords[comboTextStart << 1], this.comboCoords[(comboTextEnd << 1) + 1] - this.comboCoords[(comboTextStart << 1) + 1], this.canvas.wrap(GameCanvas.textAt(GameCanvas.texts[20], this.selected), '|', this.comboCoords[comboTextEnd << 1] - this.comboCoords[comboTextStart << 1]), 16);
                    }

                    int frame = GameEngine.timers[3] % (this.engine.player.anims[animIndex].length - 1);
                    this.engine.animator.drawAnimation(graphics, this.engine.player.anims[animIndex], animX, animY, frame, -1, this.engine.animMode, true);
                }
            }

            case 5 -> {
                if (this.canvas.menuSprite != null) {
                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 4, -1);
                    if (this.state == 0) {
                        this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex + GameCanvas.menuIds[2].length);
                    }

                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex);

                    for (col = 0; col < 3; ++col) {
                        // Three of four rows are visible. Row 0 is the main quest and rows 1 to 3
                        // are side quests at row index - 1. Each row uses two pairs, so row 1's
                        // bar runs from entry 4 to entry 7 of questCoords.
                        this.drawSlotBar(graphics, this.questCoords[col << 1 << 1], this.questCoords[(col << 1 << 1) + 1], this.questCoords[(col << 1 << 1) + (barEnd << 1)] - this.questCoords[col << 1 << 1], this.selected == col + this.pageOffset ? 1 : 0);
                        // a quest whose current step is finished shows a blinking mark
                        if (col + this.pageOffset > 0 && this.engine.quests.progress[col + this.pageOffset - 1] < QuestLog.steps[col + this.pageOffset - 1].length && QuestLog.steps[col + this.pageOffset - 1][this.engine.quests.progress[col + this.pageOffset - 1]] == 1) {
                            // Rows with a finished step use frame 30 + quest index - 1. Other rows
                            // use frame 15 + row, where the row counts the main quest as 0.
                            this.canvas.drawFrame(graphics, this.canvas.menuSprite, this.questCoords[col + firstQuestRow << 1], this.questCoords[(col + firstQuestRow << 1) + 1], 30 + col + this.pageOffset - 1, -1);
                            // The mark alternates between frames 0 and 1 every two timer ticks.
                            this.canvas.drawFrame(graphics, this.canvas.markSprite, this.questCoords[col + firstQuestMark << 1], this.questCoords[(col + firstQuestMark << 1) + 1], GameEngine.timers[3] / 2 % 2, -1);
                        } else {
                            this.canvas.drawFrame(graphics, this.canvas.menuSprite, this.questCoords[col + firstQuestRow << 1], this.questCoords[(col + firstQuestRow << 1) + 1], 15 + col + this.pageOffset, -1);
                        }
                    }

                    // The list always has four rows, three of them visible, and the 1-based offset
                    // is the cursor row.
                    this.drawScrollBar(graphics, (this.questCoords[questScrollTop << 1] + this.questCoords[questScrollBottom << 1]) / 2, this.questCoords[(questScrollTop << 1) + 1], 4, 3, this.selected + 1, this.questCoords[(questScrollBottom << 1) + 1] - this.questCoords[(questScrollTop << 1) + 1]);
                    if (this.textLines != null) {
                        this.canvas.drawScrollTextAlt(graphics, this.questCoords[questTextStart << 1], this.questCoords[(questTextStart << 1) + 1], this.questCoords[questTextEnd << 1] - this.questCoords[questTextStart << 1], this.questCoords[(questTextEnd << 1) + 1] - this.questCoords[(questTextStart << 1) + 1], this.textLines, this.scrollIndex, false, 0, false);
                    }
                }
            }

            case 6 -> {
                if (this.canvas.menuSprite != null) {
                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, -1);
                    if (this.state == 0) {
                        this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex + GameCanvas.menuIds[2].length);
                    }

                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex);

                    // One mark per earned achievement, at the book entry with the same index.
                    for (col = 0; col < achievementFlags.length; ++col) {
                        if (achievementFlags[col]) {
                            this.canvas.drawFrame(graphics, this.canvas.menuSprite, this.bookCoords[col + firstBookEntry << 1], this.bookCoords[(col + firstBookEntry << 1) + 1], 29, 0);
                        }
                    }

                    if (this.selected >= 0) {
                        drawSelectionBox(graphics, this.bookCoords, firstBookEntry + this.selected, this.canvas.palette[MenuHost.levelColors[0]]);
                        // The title is raised by half a line height so that it is centred
                        // vertically on its pair.
                        this.canvas.drawText(graphics, GameCanvas.textAt(GameCanvas.texts[22], this.selected), this.bookCoords[bookTitleSlot << 1], this.bookCoords[(bookTitleSlot << 1) + 1] - this.canvas.lineHeight / 2, 17, -1);
                    }

                    if (hintLines != null) {
                        this.canvas.drawLines(graphics, this.bookCoords[bookHintStart << 1], this.bookCoords[(bookHintStart << 1) + 1], this.bookCoords[bookHintEnd << 1] - this.bookCoords[bookHintStart << 1], this.bookCoords[(bookHintEnd << 1) + 1] - this.bookCoords[(bookHintStart << 1) + 1], hintLines, 0);
                    }
                }
            }

            case 7 -> {
                if (this.canvas.menuSprite != null) {
                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 6, -1);
                    if (this.state == 0) {
                        this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex + GameCanvas.menuIds[2].length);
                    }

                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, this.tabIndex);

                    // Five system rows. Each row draws a bar highlighted for the cursor and a
                    // label frame 19 + row at its own pair, starting at firstSystemLabel.
                    for (col = 0; col < 5; ++col) {
                        this.drawSlotBar(graphics, this.listCoords[col << 1 << 1], this.listCoords[(col << 1 << 1) + 1], this.listCoords[(col << 1 << 1) + (barEnd << 1)] - this.listCoords[col << 1 << 1], this.selected != col ? 0 : 1);
                        this.canvas.drawFrame(graphics, this.canvas.menuSprite, this.listCoords[col + firstSystemLabel << 1], this.listCoords[(col + firstSystemLabel << 1) + 1], 19 + col, -1);
                    }
                }
            }
        }

        if (this.popupIndex != -1) {
            this.drawTextBox(graphics, -1, -1, this.popupText, 0);
        }

    }

    /**
     * Swaps which image slot is loaded. The old slot is cleared and /image.png is loaded into the
     * new one. Equal indices leave both untouched. On an IOException the old slot is already null
     * and the new slot keeps whatever it held.
     */
    private void reloadImage(int slot, int image) {
        if (slot != image) {
            this.canvas.images[slot] = null;

            try {
                this.canvas.images[image] = Image.createImage("/" + image + ".png");
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Two nested squares of 20 and 18 pixels, centred on the pair at offset, give a two-pixel
     * frame in the given colour.
     */
    private static void drawSelectionBox(Graphics graphics, short[] slotCoords, int offset, int color) {
        graphics.setColor(color);
        graphics.drawRect(slotCoords[offset << 1] - 10, slotCoords[(offset << 1) + 1] - 10, 20, 20);
        graphics.drawRect(slotCoords[offset << 1] - 9, slotCoords[(offset << 1) + 1] - 9, 18, 18);
    }

    // the thumb size is computed for three visible rows
    private void drawScrollBar(Graphics graphics, int scrollX, int scrollY, int total, int visible, int offset, int length) {
        // Fewer than three rows fit without scrolling, so nothing is drawn.
        if (total >= 3) {
            // The thumb is proportional to three visible rows. For example, a bar length of 90
            // with 6 total rows gives a thumb of 45.
            int thumbLength = length * 3 / total;
            int thumbOffset = 0;
            if (total != 3) {
                // offset is 1-based, and the thumb moves only once the cursor passes row 3. For
                // example, length 90, thumb 45, total 6 and offset 5 give (45 * 2) / 3 = 30.
                thumbOffset = offset > 3 ? (length - thumbLength) * (offset - 3) / (total - 3) : 0;
            }

            // Five-pixel body pieces fill the space between the two 6-pixel caps, rounded up. A
            // thumb of 45 gives 33 / 5 = 6, plus 1 for the remainder, so 7 pieces. A thumb under
            // 12 gives none.
            int segments = (thumbLength - 6 - 6) / 5 + ((thumbLength - 6 - 6) % 5 != 0 && thumbLength - 6 - 6 >= 0 ? 1 : 0);

            for (int i = 0; i < segments; ++i) {
                this.canvas.drawFrame(graphics, this.canvas.menuSprite, scrollX, scrollY + thumbOffset + 6 + i * 5, 25, 1);
            }

            // The caps are drawn after the body so that they overlap its ends: frame 0 at the top
            // and frame 2 ending at the thumb's length.
            this.canvas.drawFrame(graphics, this.canvas.menuSprite, scrollX, scrollY + thumbOffset, 25, 0);
            this.canvas.drawFrame(graphics, this.canvas.menuSprite, scrollX, scrollY + thumbOffset + thumbLength - 6, 25, 2);
        }

    }

    private void setQuestText(String text) {
        if (text == null) {
            this.textLines = new String[]{GameCanvas.textAt(GameCanvas.texts[19], 7)};
        } else {
            this.textLines = this.canvas.splitLines(text, '|', this.questCoords[questTextEnd << 1] - this.questCoords[questTextStart << 1] - 4);
        }

    }

    /**
     * Draws a horizontal bar from 22-pixel end caps and 20-pixel middle tiles. highlight 1 shifts
     * every frame by 3, so frames 3 to 5 replace 0 to 2.
     */
    private void drawSlotBar(Graphics graphics, int barX, int barY, int barWidth, int highlight) {
        // Example: width 110 leaves 66 between the caps, giving 3 full tiles at +22, +42 and +62,
        // and a remainder of 6.
        int segCount = (barWidth - 22 - 22) / 20;
        // The remainder is 0 when the space divides evenly or the bar is narrower than both caps.
        int remainder = (barWidth - 22 - 22) % 20 != 0 && barWidth - 22 - 22 >= 0 ? (barWidth - 22 - 22) % 20 : 0;

        int i;
        for (i = 0; i < segCount; ++i) {
            this.canvas.drawFrame(graphics, this.canvas.menuSprite, barX + 22 + i * 20, barY, 12, 1 + highlight * 3);
        }

        // One more tile goes after the full ones, clipped to the remainder's width and a height of
        // 16. With width 110 it shows pixels 82 to 88. With a remainder of 0 the clip is empty.
        this.canvas.drawFrameClipped(graphics, this.canvas.menuSprite, barX + 22 + segCount * 20, barY, 12, 1 + highlight * 3, new short[]{(short) (barX + 22 + segCount * 20), (short) barY, (short) (barX + 22 + segCount * 20 + remainder), (short) (barY + 16)});
        this.canvas.drawFrame(graphics, this.canvas.menuSprite, barX, barY, 12, 0 + highlight * 3);
        this.canvas.drawFrame(graphics, this.canvas.menuSprite, barX + barWidth, barY, 12, 2 + highlight * 3);
    }

    /**
     * Book hint for the entry under the cursor: entry selected of texts[21], split at '^' to the
     * hint box width less 4 pixels.
     */
    private void buildHint() {
        hintLines = this.canvas.splitLines(GameCanvas.textAt(GameCanvas.texts[21], this.selected), '^', this.bookCoords[bookHintEnd << 1] - this.bookCoords[bookHintStart << 1] - 4);
    }

    // '*' and '~' in the description are replaced with the skill's values for the current and next level
    private void buildSkillText() {
        // The template is text 1 of the skill's skillTexts. At level 10, only the part before the
        // first '^' is kept, so the next-level part is dropped.
        String[] strings = new String[]{this.engine.player.skillTexts[this.menuOrder[this.selected]][1]};
        if (GameData.skills[this.menuOrder[this.selected]][2] == 10) {
            strings = GameCanvas.split(strings[0], '^');
        }

        // Restarting the timer makes the panel's animation start over whenever the text is
        // rebuilt.
        GameEngine.timers[3] = 0;
        StringBuffer stringBuffer = new StringBuffer();
        // False while reading the current-level part, true after a '^' has started the next-level
        // part.
        boolean flag = false;
        int offset = 0;

        for (int i = 0; i < strings[0].length(); ++i) {
            char ch;
            // '*' inserts the next entry of skillValues for the row in force. For a level L above
            // 0, the row is L - 1 before '^' and L after it. At level 0 the current part prints 0
            // and the next part uses row 0. Example: level 2 with "* ^ *" uses rows 1 and 2, entry
            // 0 each.
            if ((ch = strings[0].charAt(i)) == '*') {
                if (GameData.skills[this.menuOrder[this.selected]][2] == 0) {
                    stringBuffer.append(flag ? this.engine.player.skillValues[this.menuOrder[this.selected]][GameData.skills[this.menuOrder[this.selected]][2]][offset] : 0);
                } else {
                    stringBuffer.append(this.engine.player.skillValues[this.menuOrder[this.selected]][GameData.skills[this.menuOrder[this.selected]][2] - 1 + (flag ? 1 : 0)][offset]);
                }

                // offset counts the '*' marks within one part, so the second '*' reads entry 1.
                ++offset;
            } else if (ch == '~') {
                if (GameData.skills[this.menuOrder[this.selected]][2] == 0) {
                    stringBuffer.append(flag ? this.engine.player.skillPower[this.menuOrder[this.selected]][GameData.skills[this.menuOrder[this.selected]][2]] : 0);
                } else {
                    stringBuffer.append(this.engine.player.skillPower[this.menuOrder[this.selected]][GameData.skills[this.menuOrder[this.selected]][2] - 1 + (flag ? 1 : 0)]);
                }
            } else {
                // The '^' itself is kept in the output, so splitLines below breaks the line there.
                if (ch == '^') {
                    flag = true;
                    offset = 0;
                }

                stringBuffer.append(ch);
            }
        }

        strings[0] = stringBuffer.toString();
        // The result goes into the shared hintLines, wrapped to the skill text box less 4 pixels.
        hintLines = this.canvas.splitLines(strings[0], '^', this.skillCoords[skillTextEnd << 1] - this.skillCoords[skillTextStart << 1] - 4);
    }

    /**
     * Works only for an item whose type is 1 to 6, the equipment types. It fills itemDeltas with
     * the stat changes that equipping it at slot type - 1 would cause. Any other id, including 0,
     * clears the comparison.
     */
    private void computeItemDeltas(int itemId) {
        if (itemId > 0 && this.engine.player.itemInfo(itemId, 1, null) > 0 && this.engine.player.itemInfo(itemId, 1, null) < 7) {
            for (int i = 0; i < this.statIds.length; ++i) {
                // Baseline of the six compared stats before the trial swap.
                this.previousStats[i] = this.engine.player.stat(this.statIds[i]);
            }

            // equip the item for a moment, read the stats, then swap back
            int slot = this.engine.player.itemInfo(itemId, 1, null) - 1;
            // The trial swaps the bag slot under the cursor with equipment slot slot. The
            // identical call below is what swaps back, so both calls must stay paired.
            this.engine.player.swapEquip(slot, this.selected);
            this.itemDeltas = new int[6];

            for (int i = 0; i < this.statIds.length; ++i) {
                // A positive delta means equipping the item raises that stat.
                this.itemDeltas[i] = this.engine.player.stat(this.statIds[i]) - this.previousStats[i];
            }

            this.engine.player.swapEquip(slot, this.selected);
        } else {
            this.itemDeltas = null;
        }

    }

    /**
     * The box is always centred on the screen and sized to the widest line plus 8 pixels of
     * padding per side. For example, 3 lines of height 12 with a widest line of 100 give a box 116
     * by 52, with text starting 8 pixels below its top.
     */
    private void drawTextBox(Graphics graphics, int x, int y, String[] lines, int mode) {
        if (lines != null) {
            int[] widths = new int[lines.length];
            int maxWidth = this.canvas.measureLines(lines, widths, false);
            int boxWidth = maxWidth + 8 + 8;
            int boxHeight = lines.length * this.canvas.lineHeight + 8 + 8;
            int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
            int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
            this.canvas.fillPanel(graphics, boxX, boxY, boxWidth, boxHeight, 15466420);

            int textX = boxX + 8;
            int textY = boxY + (boxHeight - lines.length * this.canvas.lineHeight) / 2;

            for (int i = 0; i < lines.length; ++i) {
                // The popup's highlighted line is red. Colour -1 keeps only its low 24 bits, which
                // is white.
                if (i == this.popupIndex) {
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(-1);
                }

                // Each line is centred within the widest line's width.
                graphics.drawString(lines[i], textX + (maxWidth - widths[i]) / 2, textY + i * this.canvas.lineHeight, 0);
            }

        }
    }

    /**
     * Dispatches input by state and, on some pages, by actionState. The raw key feeds the cursor
     * helpers, and isKeyPressed tests the held flags. Most branches call resetKeys so that a press
     * is acted on once. Keys 20 and 17 leave the current level, and 13 and 2 go back only from the
     * first row.
     */
    final void onKey(int key) {
        switch (this.state) {
            case 0 -> {
                // The tab cursor ranges over the items of texts[2].
                this.tabIndex = this.canvas.moveCursor(this.tabIndex, this.canvas.splitItems(GameCanvas.texts[2]).length, key, 19);
                // Leaving the menu refreshes the player, returns to screen 6 and puts the tab
                // cursor back on the first tab.
                if (this.canvas.isKeyPressed(20) || this.canvas.isKeyPressed(17)) {
                    this.engine.switchScreen(0, 6, true);
                    this.engine.player.refresh();
                    this.tabIndex = 0;
                    this.canvas.resetKeys();
                } else if (this.canvas.isKeyPressed(19) || this.canvas.isKeyPressed(12) || this.canvas.isKeyPressed(5) || this.canvas.isKeyPressed(14) || this.canvas.isKeyPressed(8)) {
                    // Confirm opens the page for the tab, using the same mapping paint uses to
                    // draw it.
                    this.enterState(GameCanvas.menuIds[2][this.tabIndex] + 1);
                }

                this.canvas.resetKeys();
            }
            case 1 -> {
                // Back is taken only while the cursor is at 0 or below. The early return skips
                // resetKeys.
                if ((this.canvas.isKeyPressed(13) || this.canvas.isKeyPressed(2)) && this.selected < 1) {
                    this.enterState(0);
                    return;
                }

                // Four attributes.
                this.selected = this.canvas.moveCursor(this.selected, 4, key, 44);
                if (this.canvas.isKeyPressed(20) || this.canvas.isKeyPressed(17)) {
                    this.enterState(0);
                } else if ((this.canvas.isKeyPressed(19) || this.canvas.isKeyPressed(12) || this.canvas.isKeyPressed(5)) && this.engine.player.stats[9] > 0) {
                    this.engine.player.addStat(-1, 9);
                    this.engine.player.addStat(1, 22);
                    this.engine.player.addStat(1, 5 + this.selected);
                }

                this.canvas.resetKeys();
            }
            case 2 -> {
                switch (this.actionState) {
                    case 0 -> {
                        // Backing out is allowed only from the top row of the current grid. That
                        // means index 0 or 1 in the two-wide equipment grid, or 0 to 2 in the
                        // three-wide bag. Leaving restores stats 0 and 1 from the snapshot taken
                        // in enterState or after the last Use, clamped to the maximum that the
                        // equipment now gives, and drops the deltas.
                        if ((this.canvas.isKeyPressed(13) || this.canvas.isKeyPressed(2)) && !((!this.inEquipSection || this.selected >= 2) && (this.inEquipSection || this.selected >= 3))) {
                            // pageOffset and the deltas are cleared before the stats are restored
                            // and the page changes.
                            this.pageOffset = 0;
                            this.computeItemDeltas(0);
                            this.engine.player.setStat(this.savedHp, 0, true);
                            this.engine.player.setStat(this.savedMp, 1, true);
                            this.enterState(0);
                            return;
                        }

                        // Kept so that the deltas below are recomputed only when the cursor
                        // actually moved.
                        int previous = this.selected;
                        if (this.inEquipSection) {
                            // From the right column of the 2-wide equipment grid (selected 1 or
                            // 3), keys 16 or 6 jump into the bag at slot 0. Otherwise the cursor
                            // moves within a 2 by 2 grid of 4.
                            if ((this.selected + 1) % 2 == 0 && (this.canvas.isKeyPressed(16) || this.canvas.isKeyPressed(6))) {
                                this.inEquipSection = !this.inEquipSection;
                                this.selected = 0;
                            } else {
                                this.selected = this.canvas.moveGridCursor(this.selected, 4, key, 15, 2, 2);
                            }
                        } else if (this.selected % 3 == 0 && (this.canvas.isKeyPressed(15) || this.canvas.isKeyPressed(4))) {
                            this.inEquipSection = !this.inEquipSection;
                            this.selected = 0;
                        } else {
                            this.selected = this.canvas.moveGridCursor(this.selected, GameData.bagSize, key, 15, 3, GameData.bagSize / 3 + (GameData.bagSize % 3 == 0 ? 0 : 1));
                        }

                        // Equipment slots show no comparison, so the deltas are cleared each time.
                        if (this.inEquipSection) {
                            this.itemId = GameData.equipped[this.selected][0];
                            this.computeItemDeltas(0);
                        } else {
                            // The last bag row can have cells past bagSize. Those read as item 0.
                            if (this.selected < GameData.bagSize) {
                                this.itemId = GameData.bag[this.selected][0];
                            } else {
                                this.itemId = 0;
                            }

                            if (previous != this.selected) {
                                this.computeItemDeltas(this.itemId);
                            }
                        }

                        // Keys 20 and 17 leave the bag the same way as back does, by clearing
                        // deltas, restoring the stat snapshot and returning to the tab bar.
                        if (!this.canvas.isKeyPressed(20) && !this.canvas.isKeyPressed(17)) {
                            if (this.canvas.isKeyPressed(19) || this.canvas.isKeyPressed(12) || this.canvas.isKeyPressed(5)) {
                                if (!this.inEquipSection) {
                                    if (this.itemId != 0) {
                                        // The popup depends on the item type. Types below 7 get
                                        // texts[13] (actionState 1), 13 and 14 get texts[14]
                                        // (actionState 2), and others get texts[15] (actionState
                                        // 3). An equipped item gets texts[10] (actionState 4).
                                        // Empty cells open nothing.
                                        this.popupIndex = 0;
                                        this.itemType = this.engine.player.itemInfo(this.itemId, 1, null);
                                        if (this.itemType < 7) {
                                            this.popupText = this.canvas.splitItems(GameCanvas.texts[13]);
                                            this.actionState = 1;
                                        } else if (this.itemType != 13 && this.itemType != 14) {
                                            this.popupText = this.canvas.splitItems(GameCanvas.texts[15]);
                                            this.actionState = 3;
                                        } else {
                                            this.popupText = this.canvas.splitItems(GameCanvas.texts[14]);
                                            this.actionState = 2;
                                        }
                                    }
                                } else if (this.itemId != 0) {
                                    this.popupIndex = 0;
                                    this.itemType = this.engine.player.itemInfo(this.itemId, 1, null);
                                    this.popupText = this.canvas.splitItems(GameCanvas.texts[10]);
                                    this.actionState = 4;
                                }
                            }
                        } else {
                            this.pageOffset = 0;
                            this.computeItemDeltas(0);
                            this.engine.player.setStat(this.savedHp, 0, true);
                            this.engine.player.setStat(this.savedMp, 1, true);
                            this.enterState(0);
                        }

                        // Keeps the cursor row on screen. Rows 0 to 2 need no offset, and later
                        // rows put the cursor on the bottom visible row. For example, selected 13
                        // is row 4, giving offset 2.
                        this.pageOffset = this.selected / 3 >= 3 ? this.selected / 3 - 3 + 1 : 0;
                    }

                    case 1 -> {
                        // Options for bag equipment: 0 equip, 1 enhance, 2 discard, 3 info. Both
                        // -1 and 4 close the popup. Any other result leaves it open.
                        switch (this.canvas.handlePopup(this.popupText, key)) {
                            case -1:
                            case 4:
                                this.popupIndex = -1;
                                this.actionState = 0;
                                break;
                            case 0:
                                // Before swapping, the look image is switched. Type 1 uses item id
                                // - 1 plus its image base. Types 2 to 4 use (icon - 5) / 3, raised
                                // to 0 if negative. For example, icon 14 gives 3. Other types keep
                                // their image.
                                switch (this.itemType - 1) {
                                    case 0:
                                        this.reloadImage(GameData.equipped[this.itemType - 1][0] - 1 + GameCanvas.imageBases[this.itemType - 1][0], GameData.bag[this.selected][0] - 1 + GameCanvas.imageBases[this.itemType - 1][0]);
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        int oldImage = (this.engine.player.itemInfo(GameData.equipped[this.itemType - 1][0], 2, null) - 5) / 3;
                                        if (oldImage < 0) {
                                            oldImage = 0;
                                        }

                                        int newImage = (this.engine.player.itemInfo(GameData.bag[this.selected][0], 2, null) - 5) / 3;
                                        if (newImage < 0) {
                                            newImage = 0;
                                        }

                                        this.reloadImage(oldImage + GameCanvas.imageBases[this.itemType - 1][0], newImage + GameCanvas.imageBases[this.itemType - 1][0]);
                                        break;
                                    default:
                                        break;
                                }

                                // After the swap, the bag slot holds the item that was equipped,
                                // so itemId and the deltas are read again from it.
                                this.engine.player.swapEquip(this.itemType - 1, this.selected);
                                this.itemId = GameData.bag[this.selected][0];
                                this.computeItemDeltas(this.itemId);
                                this.popupIndex = -1;
                                this.actionState = 0;
                                break;
                            case 1:
                                // Enhancing needs an item of type 14 in the bag and a level below
                                // 3. One such item is used, the slot's level goes up by 1, and the
                                // deltas are recomputed. Toast 17 reports success, 19 the level
                                // cap, and 18 the missing item. The popup stays open in every
                                // case.
                                if (this.engine.player.findItemOfType(14) != 0) {
                                    if (GameData.bag[this.selected][2] < 3) {
                                        this.engine.player.useItem(GameData.indexOf(this.engine.player.findItemOfType(14)));
                                        this.engine.toast.show(GameCanvas.textAt(GameCanvas.texts[16], 17));
                                        GameData.bag[this.selected][2]++;
                                        this.computeItemDeltas(this.itemId);
                                    } else {
                                        this.engine.toast.show(GameCanvas.textAt(GameCanvas.texts[16], 19));
                                    }
                                } else {
                                    this.engine.toast.show(GameCanvas.textAt(GameCanvas.texts[16], 18));
                                }
                                break;
                            case 2:
                                // After discarding, the same slot is read again for whatever item
                                // now sits there.
                                GameData.discard(this.selected);
                                this.itemId = GameData.bag[this.selected][0];
                                this.computeItemDeltas(0);
                                this.popupIndex = -1;
                                this.actionState = 0;
                                break;
                            case 3:
                                // Clearing popupText hides the popup box while the info text is
                                // shown. returnState lets actionState 5 reopen this same popup
                                // when the info closes.
                                this.popupText = null;
                                if (this.inEquipSection) {
                                    this.canvas.showItemInfo(GameData.equipped[this.selected][0], GameData.equipped[this.selected][1], this.slotCoords[slotTextEnd << 1] - this.slotCoords[slotTextStart << 1] - 8);
                                } else {
                                    if (this.selected < GameData.bagSize) {
                                        this.itemId = GameData.bag[this.selected][0];
                                    }

                                    this.canvas.showItemInfo(this.itemId, GameData.bag[this.selected][2], this.slotCoords[slotTextEnd << 1] - this.slotCoords[slotTextStart << 1] - 8);
                                }

                                this.returnState = this.actionState;
                                this.actionState = 5;
                                break;
                            default:
                                break;
                        }
                    }

                    case 2 -> {
                        // Options for types 13 and 14: 0 discard, 1 info. Both -1 and 2 close the
                        // popup.
                        switch (this.canvas.handlePopup(this.popupText, key)) {
                            case -1:
                            case 2:
                                this.popupIndex = -1;
                                this.actionState = 0;
                                break;
                            case 0:
                                GameData.discard(this.selected);
                                this.itemId = GameData.bag[this.selected][0];
                                this.popupIndex = -1;
                                this.actionState = 0;
                                break;
                            case 1:
                                this.popupText = null;
                                if (this.inEquipSection) {
                                    this.canvas.showItemInfo(GameData.equipped[this.selected][0], GameData.equipped[this.selected][1], this.slotCoords[slotTextEnd << 1] - this.slotCoords[slotTextStart << 1] - 8);
                                } else {
                                    if (this.selected < GameData.bagSize) {
                                        this.itemId = GameData.bag[this.selected][0];
                                    }

                                    this.canvas.showItemInfo(this.itemId, GameData.bag[this.selected][2], this.slotCoords[slotTextEnd << 1] - this.slotCoords[slotTextStart << 1] - 8);
                                }

                                this.returnState = this.actionState;
                                this.actionState = 5;
                                break;
                            default:
                                break;
                        }
                    }

                    case 3 -> {
                        // Options for other items: 0 use, 1 discard, 2 info. Both -1 and 3 close
                        // the popup.
                        switch (this.canvas.handlePopup(this.popupText, key)) {
                            case -1:
                            case 3:
                                this.popupIndex = -1;
                                this.actionState = 0;
                                break;
                            case 0:
                                this.engine.player.useItem(this.selected);
                                // Taking a fresh snapshot after use keeps the healing when the bag
                                // is left.
                                this.savedHp = this.engine.player.stat(0);
                                this.savedMp = this.engine.player.stat(1);
                                this.popupIndex = -1;
                                this.actionState = 0;
                                break;
                            case 1:
                                GameData.discard(this.selected);
                                this.itemId = GameData.bag[this.selected][0];
                                this.popupIndex = -1;
                                this.actionState = 0;
                                break;
                            case 2:
                                this.popupText = null;
                                if (this.inEquipSection) {
                                    this.canvas.showItemInfo(GameData.equipped[this.selected][0], GameData.equipped[this.selected][1], this.slotCoords[slotTextEnd << 1] - this.slotCoords[slotTextStart << 1] - 8);
                                } else {
                                    if (this.selected < GameData.bagSize) {
                                        this.itemId = GameData.bag[this.selected][0];
                                    }

                                    this.canvas.showItemInfo(this.itemId, GameData.bag[this.selected][2], this.slotCoords[slotTextEnd << 1] - this.slotCoords[slotTextStart << 1] - 8);
                                }

                                this.returnState = this.actionState;
                                this.actionState = 5;
                                break;
                            default:
                                break;
                        }
                    }

                    case 4 -> {
                        // Options for an equipped item: 0 enhance, 1 unequip, 2 info. Both -1 and
                        // 3 close the popup.
                        switch (this.canvas.handlePopup(this.popupText, key)) {
                            case -1:
                            case 3:
                                this.popupIndex = -1;
                                this.actionState = 0;
                                break;
                            case 0:
                                if (this.engine.player.findItemOfType(14) != 0) {
                                    if (GameData.equipped[this.selected][1] < 3) {
                                        this.engine.player.useItem(GameData.indexOf(this.engine.player.findItemOfType(14)));
                                        this.engine.toast.show(GameCanvas.textAt(GameCanvas.texts[16], 17));
                                        // applyBonus runs with the old level and true, then with
                                        // the raised level and false, so the increment must stay
                                        // between the two calls.
                                        this.engine.player.applyBonus(GameData.equipped[this.selected][0], GameData.equipped[this.selected][1], true);
                                        GameData.equipped[this.selected][1]++;
                                        this.engine.player.applyBonus(GameData.equipped[this.selected][0], GameData.equipped[this.selected][1], false);
                                        this.popupIndex = -1;
                                        this.actionState = 0;
                                    } else {
                                        this.engine.toast.show(GameCanvas.textAt(GameCanvas.texts[16], 19));
                                    }
                                } else {
                                    this.engine.toast.show(GameCanvas.textAt(GameCanvas.texts[16], 18));
                                }
                                break;
                            case 1:
                                // Unequipping needs a free bag slot (otherwise toast 8). Equipment
                                // slot 0 is refused with toast 24. Either way, the popup then
                                // closes.
                                if (GameData.isBagFull()) {
                                    this.engine.toast.show(GameCanvas.textAt(GameCanvas.texts[16], 8));
                                } else {
                                    if (this.selected != 0) {
                                        switch (this.itemType - 1) {
                                            case 1:
                                            case 2:
                                            case 3:
                                                int oldImage = (this.engine.player.itemInfo(GameData.equipped[this.itemType - 1][0], 2, null) - 5) / 3;
                                                if (oldImage < 0) {
                                                    oldImage = 0;
                                                }

                                                // For types 2 to 4, the look goes back to appearance
                                                // 0 of that type's image base.
                                                this.reloadImage(oldImage + GameCanvas.imageBases[this.itemType - 1][0], 0 + GameCanvas.imageBases[this.itemType - 1][0]);
                                                break;
                                            default:
                                                break;
                                        }

                                        this.engine.player.unequip(this.selected);
                                    } else {
                                        this.engine.toast.show(GameCanvas.textAt(GameCanvas.texts[16], 24));
                                    }

                                    this.popupIndex = -1;
                                    this.actionState = 0;
                                }
                                break;
                            case 2:
                                this.popupText = null;
                                if (this.inEquipSection) {
                                    this.itemId = GameData.equipped[this.selected][0];
                                    this.canvas.showItemInfo(this.itemId, GameData.equipped[this.selected][1], this.slotCoords[slotTextEnd << 1] - this.slotCoords[slotTextStart << 1] - 8);
                                } else {
                                    if (this.selected < GameData.bagSize) {
                                        this.itemId = GameData.bag[this.selected][0];
                                    }

                                    this.canvas.showItemInfo(this.itemId, GameData.bag[this.selected][2], this.slotCoords[slotTextEnd << 1] - this.slotCoords[slotTextStart << 1] - 8);
                                }

                                this.returnState = this.actionState;
                                this.actionState = 5;
                                break;
                            default:
                                break;
                        }
                    }

                    case 5 -> {
                        if (this.canvas.isInfoReady()) {
                            // Scrolls over the shared hintLines.
                            this.scrollIndex[0] = this.canvas.moveCursor(this.scrollIndex[0], hintLines.length, key, 12);
                            if (this.canvas.isKeyPressed(20) || this.canvas.isKeyPressed(17)) {
                                this.canvas.resetKeys();
                                hintLines = null;
                                if (!this.inEquipSection) {
                                    if (this.itemId != 0) {
                                        this.popupIndex = 0;
                                        this.itemType = this.engine.player.itemInfo(this.itemId, 1, null);
                                        if (this.itemType < 7) {
                                            this.popupText = this.canvas.splitItems(GameCanvas.texts[13]);
                                        } else if (this.itemType != 13 && this.itemType != 14) {
                                            this.popupText = this.canvas.splitItems(GameCanvas.texts[15]);
                                        } else {
                                            this.popupText = this.canvas.splitItems(GameCanvas.texts[14]);
                                        }
                                    }
                                } else if (this.itemId != 0) {
                                    this.popupIndex = 0;
                                    this.popupText = this.canvas.splitItems(GameCanvas.texts[10]);
                                }

                                this.actionState = this.returnState;
                                this.scrollIndex[0] = 0;
                            }
                        }
                    }
                }

                this.canvas.resetKeys();
            }
            case 3 -> {
                switch (this.actionState) {
                    case 0 -> {
                        int previous = this.selected;
                        // The skill cursor moves through the menuOptions table.
                        this.selected = this.canvas.moveTableCursor(this.selected, this.menuOptions.length, key, 31, this.menuOptions);
                        // Back is honoured only when the cursor was on an entry of row 0 before
                        // this key. It also clears the skill text.
                        if ((this.canvas.isKeyPressed(13) || this.canvas.isKeyPressed(2)) && previous < GameCanvas.countEntries(this.menuOptions[0])) {
                            hintLines = null;
                            this.enterState(0);
                            return;
                        }

                        // The description is rebuilt only when another skill came under the
                        // cursor.
                        if (previous != this.selected) {
                            this.buildSkillText();
                        }

                        if (this.canvas.isKeyPressed(20) || this.canvas.isKeyPressed(17)) {
                            hintLines = null;
                            this.enterState(0);
                        } else if (this.canvas.isKeyPressed(12) || this.canvas.isKeyPressed(5)) {
                            // After an upgrade attempt, the text is rebuilt so that its numbers
                            // match the skill's new level.
                            this.engine.player.upgradeSkill(this.selected);
                            this.buildSkillText();
                        } else {
                            this.canvas.resetKeys();
                        }
                    }
                }

                this.canvas.resetKeys();
            }
            case 4 -> {
                // Any earlier dialog result is discarded on every key in the combo page.
                this.canvas.dialogResult = 0;
                if (!this.canvas.isKeyPressed(20) && !this.canvas.isKeyPressed(17)) {
                    // Back is allowed only while editing combo slot 0.
                    if ((this.canvas.isKeyPressed(13) || this.canvas.isKeyPressed(2)) && this.comboCursor < 1) {
                        this.enterState(0);
                    } else if (this.canvas.isKeyPressed(12) || this.canvas.isKeyPressed(5)) {
                        // Confirm stores the highlighted move in the current combo slot and moves
                        // to the next slot, wrapping. For example, with comboSize 4, slot 3 moves
                        // on to slot 0.
                        this.engine.player.comboSlots[this.comboCursor] = this.selected;
                        ++this.comboCursor;
                        this.comboCursor %= GameData.comboSize;
                    }

                    int previous = this.selected;
                    // Five moves are available, and key 19 passed to moveCursor selects how this
                    // cursor moves.
                    this.selected = this.canvas.moveCursor(this.selected, 5, key, 19);
                    int previousCursor = this.comboCursor;
                    // The slot cursor moves on its own key code. When it changes, the move list
                    // jumps to the move stored in the new slot.
                    this.comboCursor = this.canvas.moveCursor(this.comboCursor, GameData.comboSize, key, 12);
                    if (previousCursor != this.comboCursor) {
                        this.selected = this.engine.player.comboSlots[this.comboCursor];
                    }

                    if (previous != this.selected) {
                        // Restarts the preview animation whenever a different move is shown.
                        GameEngine.timers[3] = 0;
                    }
                } else {
                    this.enterState(0);
                }
            }
            case 5 -> {
                switch (this.actionState) {
                    case 0 -> {
                        // Back from row 0, or keys 20 and 17, leave the quest page. The scroll
                        // index goes to -1 and the text is dropped. pageOffset is cleared after
                        // enterState.
                        if ((this.canvas.isKeyPressed(13) || this.canvas.isKeyPressed(2)) && this.selected < 1 || this.canvas.isKeyPressed(20) || this.canvas.isKeyPressed(17)) {
                            this.actionState = 0;
                            this.scrollIndex[0] = -1;
                            this.enterState(0);
                            this.pageOffset = 0;
                            this.textLines = null;
                            return;
                        }

                        int previous = this.selected;
                        // Four rows: the main quest and three side quests.
                        this.selected = this.canvas.moveCursor(this.selected, 4, key, 12);
                        // Text is loaded only when the row changed. Row 0 reads the main quest
                        // text at QuestLog.mainQuest. Rows 1 to 3 read side quest row - 1 at its
                        // progress step. A negative main quest or a finished side quest shows the
                        // fallback line.
                        if (previous != this.selected) {
                            String[] text = new String[]{""};
                            if (this.selected == 0) {
                                if (QuestLog.mainQuest >= 0) {
                                    GameCanvas.readText(this.canvas.mainQuestTexts, QuestLog.mainQuest, 0, 0, text, false);
                                    this.setQuestText(text[0]);
                                } else {
                                    this.setQuestText(null);
                                }
                            } else if (this.engine.quests.progress[this.selected - 1] < QuestLog.steps[this.selected - 1].length) {
                                GameCanvas.readText(this.canvas.questTexts[this.selected - 1], this.engine.quests.progress[this.selected - 1], 0, 0, text, false);
                                this.setQuestText(text[0]);
                            } else {
                                this.setQuestText(null);
                            }

                            this.scrollIndex[0] = 0;
                        }

                        // Three rows are visible, so selecting row 3 shifts the list by one to
                        // show rows 1 to 3.
                        this.pageOffset = this.selected >= 3 ? this.selected - 3 + 1 : 0;
                        // Confirm switches to scrolling the quest text from its first line.
                        if (this.canvas.isKeyPressed(19) || this.canvas.isKeyPressed(12) || this.canvas.isKeyPressed(5)) {
                            this.scrollIndex[0] = 0;
                            this.actionState = 1;
                            return;
                        }

                        // Key 0 on a side quest whose current step is marked 1 (the same test that
                        // makes paint blink the mark) advances the quest and reloads its text for
                        // the new step.
                        if (this.selected != 0 && this.canvas.isKeyPressed(0) && this.engine.quests.progress[this.selected - 1] < QuestLog.steps[this.selected - 1].length && QuestLog.steps[this.selected - 1][this.engine.quests.progress[this.selected - 1]] == 1) {
                            String[] text = new String[]{""};
                            this.engine.quests.advance(this.selected - 1, this.engine.quests.progress[this.selected - 1], true);
                            if (this.engine.quests.progress[this.selected - 1] < QuestLog.steps[this.selected - 1].length) {
                                GameCanvas.readText(this.canvas.questTexts[this.selected - 1], this.engine.quests.progress[this.selected - 1], 0, 0, text, false);
                                this.setQuestText(text[0]);
                            } else {
                                this.setQuestText(null);
                            }
                        }
                    }

                    case 1 -> {
                        // In scroll mode the cursor moves over textLines. Keys 20 and 17 return to
                        // the list and reset the scroll to -1. Key 0 can still advance a marked
                        // quest here.
                        this.scrollIndex[0] = this.canvas.moveCursor(this.scrollIndex[0], this.textLines.length, key, 12);
                        if (!this.canvas.isKeyPressed(20) && !this.canvas.isKeyPressed(17)) {
                            if (this.selected != 0 && this.canvas.isKeyPressed(0) && this.engine.quests.progress[this.selected - 1] < QuestLog.steps[this.selected - 1].length && QuestLog.steps[this.selected - 1][this.engine.quests.progress[this.selected - 1]] == 1) {
                                String[] text = new String[]{""};
                                this.engine.quests.advance(this.selected - 1, this.engine.quests.progress[this.selected - 1], true);
                                if (this.engine.quests.progress[this.selected - 1] < QuestLog.steps[this.selected - 1].length) {
                                    GameCanvas.readText(this.canvas.questTexts[this.selected - 1], this.engine.quests.progress[this.selected - 1], 0, 0, text, false);
                                    this.setQuestText(text[0]);
                                } else {
                                    this.setQuestText(null);
                                }
                            }
                        } else {
                            this.actionState = 0;
                            this.scrollIndex[0] = -1;
                        }
                    }
                }
            }

            case 6 -> {
                this.canvas.dialogResult = 0;
                // The book page stays open unless 20 or 17 is pressed, or back is pressed with the
                // cursor below 6. stepCursor moves over the entries, and the hint is rebuilt when
                // the entry changes.
                if (!this.canvas.isKeyPressed(20) && !this.canvas.isKeyPressed(17) && (!this.canvas.isKeyPressed(13) && !this.canvas.isKeyPressed(2) || this.selected >= 6)) {
                    int previous = this.selected;
                    this.selected = this.canvas.stepCursor(this.selected, key, 31, 6, 2);
                    if (previous != this.selected) {
                        this.buildHint();
                    }
                    return;
                }

                // Leaving the book drops its hint so that it does not appear on other pages.
                hintLines = null;
                this.enterState(0);
            }
            case 7 -> {
                // A dialog result of 1 resets the engine and returns to screen 6 with the menu
                // closed. The result is cleared afterwards so that the reset runs once.
                if (this.canvas.dialogResult == 1) {
                    this.engine.switchScreen(0, 6, true);
                    this.tabIndex = 0;
                    this.enterState(0);
                    this.selected = -1;
                    this.canvas.dialogResult = 0;
                    this.engine.reset();
                    return;
                }

                this.canvas.dialogResult = 0;
                if ((this.canvas.isKeyPressed(13) || this.canvas.isKeyPressed(2)) && this.selected < 1) {
                    this.enterState(0);
                    return;
                }

                // The system cursor ranges over the items of texts[1].
                this.selected = this.canvas.moveCursor(this.selected, this.canvas.splitItems(GameCanvas.texts[1]).length, key, 12);
                if (this.canvas.isKeyPressed(20) || this.canvas.isKeyPressed(17)) {
                    this.enterState(0);
                    return;
                }

                if (this.canvas.isKeyPressed(19) || this.canvas.isKeyPressed(12) || this.canvas.isKeyPressed(5)) {
                    // The action comes from menuIds[1]: 0 resumes, 1 saves and reports message 4
                    // or 5, 2 opens settings, 3 opens help, and 4 opens another screen.
                    switch (GameCanvas.menuIds[1][this.selected]) {
                        case 0 -> {
                            // inputDelay 127 is set before returning to screen 6, as with save and
                            // the last entry.
                            this.engine.inputDelay = 127;
                            this.tabIndex = 0;
                            this.enterState(0);
                            this.selected = -1;
                            this.canvas.resetKeys();
                            this.engine.player.refresh();
                            this.engine.switchScreen(0, 6, true);
                        }
                        case 1 -> {
                            if (this.engine.save()) {
                                this.canvas.showMessage(GameCanvas.textAt(GameCanvas.texts[4], 4), null, 1, 8);
                            } else {
                                this.canvas.showMessage(GameCanvas.textAt(GameCanvas.texts[4], 5), null, 1, 8);
                            }

                            this.engine.inputDelay = 127;
                            this.canvas.resetKeys();
                        }
                        case 2 -> this.canvas.settingsOpen = true;
                        case 3 -> {
                            // Help text from texts[3] is wrapped to the screen width less 10
                            // pixels, and its scroll starts at the top.
                            this.canvas.helpLines = this.canvas.wrapText(GameCanvas.texts[3], GameCanvas.screenWidth - 10);
                            this.scrollIndex[0] = 0;
                            this.canvas.helpOpen = true;
                            this.canvas.helpReset = true;
                        }
                        case 4 -> {
                            this.engine.inputDelay = 127;
                            this.canvas.resetKeys();
                            // dialogResult was cleared earlier in this branch. A later call that
                            // finds it at 1 takes the reset path at the top of this case.
                            if (this.canvas.dialogResult == 0) {
                                this.canvas.openScreen(this.canvas.screenId(4, 12), 5);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Only state 0, opening a shop, is handled. textId picks which list in the canvas shop lists
     * supplies the stock.
     */
    final void enterSection(int state, int textId) {
        this.pendingTextId = textId;
        switch (state) {
            case 0 -> {
                // The stock array is created once and then cleared on reuse, so cells past the new
                // list stay 0 (empty).
                if (shopStock == null) {
                    shopStock = new int[18];
                } else {
                    for (int i = 0; i < shopStock.length; ++i) {
                        shopStock[i] = 0;
                    }
                }

                String[] text = new String[]{""};
                // The list entry is split into items and each item is parsed as an item id. For
                // example, items "5" and "9" fill cells 0 and 1. A single empty item leaves the
                // shop empty. The list must hold at most 18 numbers, since Integer.parseInt throws
                // on anything else.
                GameCanvas.readText(this.canvas.shopLists, this.pendingTextId, 0, 0, text, false);
                String[] parts = this.canvas.splitItems(text[0]);
                int count;
                if ((count = parts.length) > 1 || count == 1 && !parts[0].equals("")) {
                    for (int i = 0; i < count; ++i) {
                        shopStock[i] = Integer.parseInt(parts[i]);
                    }
                }

                // The shop opens on the buy tab with the cursor unset and the animation timer at
                // 0, then switches to screen 8.
                this.canvas.listScroll = 0;
                this.engine.inputDelay = 127;
                this.canvas.resetKeys();
                GameEngine.timers[3] = 0;
                this.actionState = 0;
                this.state = 0;
                this.tabIndex = 0;
                this.engine.switchScreen(0, 8, true);
            }
        }

    }

    /**
     * Handles shop input and does nothing but the cleanup below when action is 0. Every call
     * clears the keys and advances timers[3] by one, which drives the blinking and animations the
     * shop draws.
     */
    final void handleAction(int action) {
        if (action != 0) {
            switch (this.actionState) {
                case 0 -> {
                    // Moves between the two tabs, buy (0) and sell (1).
                    this.state = this.canvas.stepCursor(this.state, action, 3, 2, 1);
                    // Keys 20 and 17 close the shop, back to screen 6.
                    if (this.canvas.isKeyPressed(20) || this.canvas.isKeyPressed(17)) {
                        this.state = 0;
                        // Clearing shopStock also stops enterState from filling the item panel
                        // from stale stock.
                        shopStock = null;
                        hintLines = null;
                        this.engine.player.refresh();
                        this.engine.switchScreen(0, 6, true);
                    } else if (this.canvas.isKeyPressed(19) || this.canvas.isKeyPressed(12) || this.canvas.isKeyPressed(5)) {
                        this.actionState = 1;
                        this.selected = 0;
                        int id = this.state == 0 ? shopStock[this.selected] : GameData.bag[this.selected][0];
                        short level = this.state == 0 ? 0 : GameData.bag[this.selected][2];
                        this.canvas.showItemInfo(id, level, this.shopCoords[shopInfoEnd << 1] - this.shopCoords[shopInfoStart << 1] - 8);
                    }

                    this.canvas.resetKeys();
                }
                case 1 -> {
                    // Back from the grid returns to the tabs and clears the info panel with
                    // showItemInfo(0, 0, 0).
                    if (this.canvas.isKeyPressed(20) || this.canvas.isKeyPressed(17)) {
                        this.actionState = 0;
                        this.selected = -1;
                        this.canvas.showItemInfo(0, 0, 0);
                        this.canvas.resetKeys();
                        break;
                    }

                    // Confirm opens the buy popup (texts[7]) on a filled stock cell or the sell
                    // popup (texts[8]) on a filled bag slot. Empty cells open nothing.
                    if (this.canvas.isKeyPressed(19) || this.canvas.isKeyPressed(12) || this.canvas.isKeyPressed(5)) {
                        if (this.state == 0) {
                            if (shopStock[this.selected] > 0) {
                                this.popupIndex = 0;
                                this.popupText = this.canvas.splitItems(GameCanvas.texts[7]);
                                this.itemId = shopStock[this.selected];
                                this.actionState = 2;
                            }
                        } else if (GameData.bag[this.selected][0] > 0) {
                            this.popupIndex = 0;
                            this.popupText = this.canvas.splitItems(GameCanvas.texts[8]);
                            this.itemId = GameData.bag[this.selected][0];
                            this.actionState = 3;
                        }
                        break;
                    }

                    int previous = this.selected;
                    if (this.state == 0) {
                        // Both grids are 6 wide. For example, 18 stock cells make 3 rows.
                        this.selected = this.canvas.moveGridCursor(this.selected, shopStock.length, action, 15, 6, shopStock.length / 6 + (shopStock.length % 6 == 0 ? 0 : 1));
                    } else {
                        this.selected = this.canvas.moveGridCursor(this.selected, GameData.bagSize, action, 15, 6, GameData.bagSize / 6 + (GameData.bagSize % 6 == 0 ? 0 : 1));
                    }

                    // The info panel and animation timer are refreshed only when another cell came
                    // under the cursor.
                    if (previous != this.selected) {
                        int id = this.state == 0 ? shopStock[this.selected] : GameData.bag[this.selected][0];
                        short level = this.state == 0 ? 0 : GameData.bag[this.selected][2];
                        this.canvas.showItemInfo(id, level, this.shopCoords[shopInfoEnd << 1] - this.shopCoords[shopInfoStart << 1] - 8);
                        GameEngine.timers[3] = 0;
                    }
                }
                case 2 -> {
                    // Option 0 buys and -1 or 1 closes the popup. The price is itemInfo(id, 9),
                    // paid from stat 10. A full bag gives toast 8 and too little gives toast 13.
                    // The stock cell is not emptied by a purchase.
                    switch (this.canvas.handlePopup(this.popupText, action)) {
                        case -1:
                        case 1:
                            this.popupIndex = -1;
                            this.actionState = 1;
                            break;
                        case 0:
                            if (this.engine.player.stats[10] >= this.engine.player.itemInfo(this.itemId, 9, null)) {
                                if (GameData.isBagFull()) {
                                    this.engine.toast.show(GameCanvas.textAt(GameCanvas.texts[16], 8));
                                } else {
                                    this.engine.player.stats[10] -= this.engine.player.itemInfo(this.itemId, 9, null);
                                    this.engine.player.addItem(this.itemId, 0);
                                    // Each purchase is reported to the quests with the bought item
                                    // id.
                                    this.engine.quests.report(0, this.itemId);
                                }
                            } else {
                                this.engine.toast.show(GameCanvas.textAt(GameCanvas.texts[16], 13));
                            }

                            this.itemId = 0;
                            this.popupIndex = -1;
                            this.actionState = 1;
                            break;
                        default:
                            break;
                    }
                }
                case 3 -> {
                    // Option 0 sells and -1 or 1 closes the popup.
                    switch (this.canvas.handlePopup(this.popupText, action)) {
                        case -1:
                        case 1:
                            this.popupIndex = -1;
                            this.actionState = 1;
                            break;
                        case 0:
                            // selling returns a tenth of the price
                            this.engine.player.stats[10] += this.engine.player.itemInfo(this.itemId, 9, null) / 10;
                            GameData.discard(this.selected);
                            // The sold slot has changed, so the info panel is cleared.
                            this.canvas.showItemInfo(0, 0, 0);
                            this.popupIndex = -1;
                            this.actionState = 1;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Keeps the cursor row among the three visible rows of the 6-wide grid. For example,
            // cell 25 is row 4, giving offset 2.
            this.pageOffset = this.selected / 6 >= 3 ? this.selected / 6 - 3 + 1 : 0;
        }

        this.canvas.resetKeys();
        ++GameEngine.timers[3];
    }

    /**
     * Draws the shop: two tabs, a 3 by 6 window over the stock or the bag, a scroll bar, the stat
     * 10 total, a price while a cell is open, the info text and any popup. shopStock must be set,
     * as enterSection does, because the buy tab reads its length.
     */
    final void paintGrid(Graphics graphics) {
        if (this.canvas.menuSprite != null) {
            this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 7, -1);

            // Each tab always draws its label frame (tab + 2), and the active tab also draws its
            // highlight frame (tab).
            for (int tab = 0; tab < 2; ++tab) {
                if (this.state == tab) {
                    this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 28, tab);
                }

                this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 28, tab + 2);
            }

            int pages;
            if (this.state == 0) {
                pages = shopStock.length / 6 + (shopStock.length % 6 == 0 ? 0 : 1);
            } else {
                pages = GameData.bagSize / 6 + (GameData.bagSize % 6 == 0 ? 0 : 1);
            }

            // index is the stock cell or bag slot shown at screen cell column + row * 6, shifted
            // by pageOffset rows.
            for (int row = 0; row < 3; ++row) {
                for (int column = 0; column < 6; ++column) {
                    int cell = column + row * 6;
                    int index = column + 6 * (row + this.pageOffset);
                    if (this.selected == index) {
                        drawSelectionBox(graphics, this.shopCoords, firstShopCell + column + row * 6, this.canvas.palette[MenuHost.levelColors[0]]);
                    }

                    if (this.state == 0) {
                        if (index < shopStock.length && shopStock[index] > 0) {
                            this.canvas.drawFrame(graphics, this.canvas.menuSprite, this.shopCoords[cell + firstShopCell << 1], this.shopCoords[(cell + firstShopCell << 1) + 1], 9, this.engine.player.itemInfo(shopStock[index], 2, null) - 1);
                        }
                    } else if (index < GameData.bagSize && GameData.bag[index][0] > 0) {
                        this.canvas.drawFrame(graphics, this.canvas.menuSprite, this.shopCoords[cell + firstShopCell << 1], this.shopCoords[(cell + firstShopCell << 1) + 1], 9, this.engine.player.itemInfo(GameData.bag[index][0], 2, null) - 1);
                    }
                }
            }

            this.drawScrollBar(graphics, (this.shopCoords[shopScrollTop << 1] + this.shopCoords[shopScrollBottom << 1]) / 2, this.shopCoords[(shopScrollTop << 1) + 1], pages, 3, this.selected / 6 + 1, this.shopCoords[(shopScrollBottom << 1) + 1] - this.shopCoords[(shopScrollTop << 1) + 1]);
            // Stat 10 is the amount that buying spends and selling adds to.
            this.canvas.drawNumber(graphics, this.shopCoords[shopGoldSlot << 1], this.shopCoords[(shopGoldSlot << 1) + 1], this.engine.player.stat(10), 1, 10);
            // While the grid or a popup is active, the price panel shows. Shop items show the full
            // price and bag items show price / 10, which matches what selling pays.
            if (this.actionState > 0) {
                this.canvas.drawFrame(graphics, this.canvas.menuSprite, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 28, 4);
                if (this.state == 0) {
                    if (this.selected < shopStock.length && shopStock[this.selected] > 0) {
                        int price = this.engine.player.itemInfo(shopStock[this.selected], 9, null);
                        this.canvas.drawNumber(graphics, this.shopCoords[shopPriceSlot << 1], this.shopCoords[(shopPriceSlot << 1) + 1], price, 1, 10);
                    }
                } else if (this.selected < GameData.bagSize && GameData.bag[this.selected][0] > 0) {
                    int price = this.engine.player.itemInfo(GameData.bag[this.selected][0], 9, null);
                    this.canvas.drawNumber(graphics, this.shopCoords[shopPriceSlot << 1], this.shopCoords[(shopPriceSlot << 1) + 1], price / 10, 1, 10);
                }
            }

            if (hintLines != null) {
                this.canvas.drawLines(graphics, this.shopCoords[shopInfoStart << 1], this.shopCoords[(shopInfoStart << 1) + 1], this.shopCoords[shopInfoEnd << 1] - this.shopCoords[shopInfoStart << 1], this.shopCoords[(shopInfoEnd << 1) + 1] - this.shopCoords[(shopInfoStart << 1) + 1], hintLines, 0);
            }

            if (this.popupIndex != -1) {
                this.drawTextBox(graphics, -1, -1, this.popupText, 0);
            }

        }
    }

    // Takes the next pre-rolled loot entry and grants the item it yields.
    final void rollLoot() {
        // 0 means nothing was granted.
        int lootId = 0;
        // Once all twelve entries are used, the whole queue is re-rolled with the same odds as in
        // the constructor. Unlike the constructor, the refill does not force entry 0 to hold a
        // table.
        if (this.lootIndex == this.lootRolls.length) {
            for (int i = 0; i < this.lootRolls.length; ++i) {
                this.lootRolls[i] = GameEngine.random(100) < 75 ? GameEngine.random(12) + 1 : -1;
            }

            this.lootIndex = 0;
        }

        // An empty roll or a full bag grants nothing. Otherwise one id is picked from the loot
        // table named by the roll.
        if (this.lootRolls[this.lootIndex] != -1 && !GameData.isBagFull()) {
            Vector table = this.engine.player.lootTable(this.lootRolls[this.lootIndex]);
            lootId = (Integer) table.elementAt(GameEngine.random(table.size()));
        }

        // The entry is consumed even when nothing was granted.
        ++this.lootIndex;
        if (lootId == 0) {
            ++consecutiveMisses;
            if (consecutiveMisses >= 10) {
                achievementFlags[0] = true;
            }
        } else {
            consecutiveMisses = 0;
        }

        ++lootRollCount;
        if (lootRollCount >= 20) {
            achievementFlags[1] = true;
        }

        if (lootId == 0) {
            this.canvas.showMessage(GameCanvas.textAt(GameCanvas.texts[16], 10), null, 1, 8);
        } else {
            int kind;
            // Kind 9 adds itemInfo(id, 7) to stat 15, the pool that skill prices are checked
            // against.
            if ((kind = this.engine.player.itemInfo(lootId, 1, null)) == 9) {
                this.engine.player.addStat(this.engine.player.itemInfo(lootId, 7, null), 15);
            } else if (kind > 9 && kind < 13) {
                // timed effect: the value is a duration in minutes
                if (GameData.buffs[kind - 10][0] == 0L) {
                    // Buff row kind - 10 is switched on only if it is off. The first grant enables
                    // and applies effect kind - 2, so kind 11 turns on effect 9. Later grants only
                    // extend its time.
                    GameData.buffs[kind - 10][0] = 1L;
                    GameData.enableBuff(kind + 8 - 10);
                    GameData.applyBuff(kind + 8 - 10);
                }

                // Minutes become milliseconds, so a value of 5 adds 300000. The product is formed
                // in int, so it is exact only up to 35791 minutes.
                GameData.buffs[kind - 10][1] += this.engine.player.itemInfo(lootId, 7, null) * 60 * 1000;
            } else {
                // All other kinds go into the bag at level 0.
                this.engine.player.addItem(lootId, 0);
            }

            String[] name = new String[]{""};
            // itemInfo with field 0 writes the item's name into name[0].
            this.engine.player.itemInfo(lootId, 0, name);
            if (kind == 9) {
                // The message is texts[16] entry 12 followed by the name and a trailing "$". Kind
                // 9 also shows the amount before the name.
                this.canvas.showMessage(GameCanvas.textAt(GameCanvas.texts[16], 12) + this.engine.player.itemInfo(lootId, 7, null) + name[0] + "$", null, 1, 8);
            } else {
                this.canvas.showMessage(GameCanvas.textAt(GameCanvas.texts[16], 12) + name[0] + "$", null, 1, 8);
            }
        }

        // After the result message, the menu state is reset and the player refreshed. The screen
        // goes back to 6 if returnScreen was 6 and to 14 otherwise, and returnScreen is then set
        // to 6.
        this.state = 0;
        this.engine.player.refresh();
        this.engine.switchScreen(0, this.engine.returnScreen != 6 ? 14 : 6, true);
        this.engine.returnScreen = 6;
    }

    /**
     * Any page switch goes through here. It resets the section, the combo cursor and the animation
     * timer, and snapshots stats 0 and 1 so leaving the bag can restore them. Using an item in the
     * bag takes the snapshot again, so what it healed is kept.
     */
    private void enterState(int newState) {
        // The page's setup below runs after state is set.
        this.state = newState;
        // Every page opens with the bag cursor in the equipment grid.
        this.inEquipSection = true;
        this.comboCursor = 0;
        this.savedHp = this.engine.player.stat(0);
        this.savedMp = this.engine.player.stat(1);
        if (this.state == 0) {
            this.selected = -1;
        } else {
            // selected must be set before the per-page setup, because buildSkillText indexes
            // menuOrder with it.
            this.selected = 0;
            if (this.state == 3) {
                this.buildSkillText();
            } else if (this.state == 4) {
                // comboCursor was just reset, so the combo page opens on the move stored in slot
                // 0.
                this.selected = this.engine.player.comboSlots[this.comboCursor];
            } else if (this.state == 6) {
                this.buildHint();
            } else if (this.state == 5) {
                String[] text = new String[]{""};

                if (QuestLog.mainQuest >= 0) {
                    GameCanvas.readText(this.canvas.mainQuestTexts, QuestLog.mainQuest, 0, 0, text, false);
                    this.setQuestText(text[0]);
                } else {
                    this.setQuestText(null);
                }
            }
        }

        // Each page starts its animations from frame 0.
        GameEngine.timers[3] = 0;
        if (shopStock != null) {
            // While a shop is open, switching pages puts the first stock item in the info panel.
            // The width is the x distance from shopCoords pair 4 to pair 5, less 4 pixels.
            this.canvas.showItemInfo(shopStock[0], 0, this.shopCoords[10] - this.shopCoords[8] - 4);
        }

    }
}
