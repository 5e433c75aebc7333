package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import app.actor.GameData;
import app.actor.Player;

/**
 * The game's state and its screens: 6 the field, 7 the pause menu, 8 the shop. It saves the game
 * to a record store and loads it back at the start.
 */
public final class GameEngine {
    /**
     * [3] drives the menu animations.
     */
    public static int[] timers = new int[4];
    /**
     * The skill points that the next level costs, indexed by the current level 1 to 9.
     */
    public static final int[] skillPrices = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5};
    private static final Random RANDOM = new Random();
    private static final String SAVE = "save";
    public Player player = null;
    public QuestLog quests = null;
    public final Toast toast = new Toast();
    public final Animator animator;
    /**
     * The one setting: 1 animates the previews, 0 holds their first frame.
     */
    public int animMode = 1;
    /**
     * Milliseconds during which keys are dropped, so that a key that closed one screen does not
     * act on the next.
     */
    public int inputDelay = 0;
    public int returnScreen = 6;
    int screen = 6;
    ItemMenu menu = null;
    // the direction transfer runs in: one of them is set while it runs
    private DataOutputStream out = null;
    private DataInputStream in = null;

    GameEngine(GameCanvas canvas) {
        this.animator = new Animator(canvas);
    }

    public static int random(int n) {
        return RANDOM.nextInt(n);
    }

    /**
     * The menu sheets and layouts are held only while the menu or the shop is showing.
     */
    public void switchScreen(int layer, int id, boolean now) {
        this.screen = id;
        if (id == 7 || id == 8) {
            this.menu.loadLayouts();
        } else if (id == 6) {
            this.menu.unloadLayouts();
        }
    }

    /**
     * The new game.
     */
    public void reset() {
        this.player = new Player();
        this.quests = new QuestLog();
        this.player.stats = new int[]{60, 30, 8, 4, 0, 5, 5, 5, 5, 3, 500, 3, 0, 10, 0, 30, 0, 0, 0, 100, 40, 5, 0, 5};
        this.player.comboSlots = new int[]{0, 1, 2, 0, 0};
        GameData.bag = new short[][]{{2, 0, 0}, {3, 0, 1}, {4, 0, 0}, {10, 0, 0}, {10, 0, 0}, {12, 0, 0}, {12, 0, 0}, {13, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
        GameData.equipped = new short[][]{{1, 0}, {0, 0}, {8, 0}, {0, 0}};
        for (int slot = 0; slot < GameData.equipped.length; ++slot) {
            this.player.applyBonus(GameData.equipped[slot][0], GameData.equipped[slot][1], false);
        }

        GameData.skills = new short[][]{{0, 0, 1}, {1, 0, 1}, {2, 0, 1}, {3, 0, 1}, {4, 0, 1}, {5, 0, 1}, {6, 0, 1}, {7, 0, 0}};
        GameData.comboSize = 3;
        GameData.buffs = new long[3][2];
        GameData.buffBonus = new int[24];
        ItemMenu.achievementFlags = new boolean[12];
    }

    public boolean save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            this.out = new DataOutputStream(bytes);
            this.transfer();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            this.out = null;
        }
    }

    /**
     * The saved game, or a new game when there is none.
     */
    void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE, false);
            this.in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            this.reset();
            this.transfer();
            for (int i = 0; i < GameData.buffs.length; ++i) {
                if (GameData.buffs[i][0] != 0L) {
                    GameData.applyBuff(i + 8);
                }
            }
        } catch (Exception ex) {
            // no save yet, or one that can't be read
            this.reset();
        } finally {
            this.in = null;
        }
    }

    /**
     * Writes the game, or reads it back in the same order.
     */
    private void transfer() throws IOException {
        this.transfer(this.player.stats);
        this.transfer(this.player.comboSlots);
        this.transfer(GameData.bag);
        this.transfer(GameData.equipped);
        this.transfer(GameData.skills);
        QuestLog.mainQuest = (int) this.transfer(QuestLog.mainQuest);
        this.transfer(this.quests.progress);
        for (int q = 0; q < QuestLog.steps.length; ++q) {
            this.transfer(QuestLog.steps[q]);
        }

        for (int i = 0; i < ItemMenu.achievementFlags.length; ++i) {
            ItemMenu.achievementFlags[i] = this.transfer(ItemMenu.achievementFlags[i] ? 1 : 0) != 0L;
        }

        for (int i = 0; i < GameData.buffs.length; ++i) {
            GameData.buffs[i][0] = this.transfer(GameData.buffs[i][0]);
            GameData.buffs[i][1] = this.transfer(GameData.buffs[i][1]);
        }

        this.animMode = (int) this.transfer(this.animMode);
    }

    private long transfer(long value) throws IOException {
        if (this.out != null) {
            this.out.writeLong(value);
            return value;
        }

        return this.in.readLong();
    }

    private void transfer(int[] values) throws IOException {
        for (int i = 0; i < values.length; ++i) {
            values[i] = (int) this.transfer(values[i]);
        }
    }

    private void transfer(short[][] rows) throws IOException {
        for (int i = 0; i < rows.length; ++i) {
            for (int j = 0; j < rows[i].length; ++j) {
                rows[i][j] = (short) this.transfer(rows[i][j]);
            }
        }
    }
}
