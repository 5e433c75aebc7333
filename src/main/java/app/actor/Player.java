package app.actor;

import java.util.Vector;

import app.game.GameCanvas;
import app.game.GameEngine;

/**
 * The player's stats, with the item, skill and loot data they are changed by.
 */
public final class Player {
    /**
     * 0 HP, 1 MP, 2 attack, 3 defence, 5 to 8 the attributes, 9 attribute points, 10 gold, 11
     * level, 15 skill points, 19 max HP, 20 max MP, 22 attribute points spent.
     */
    public int[] stats = new int[24];
    /**
     * The move stored in each combo slot.
     */
    public int[] comboSlots = new int[5];
    /**
     * Groups of the character sheet: 0 idle, 6 to 14 the five moves. The last entry of each ends
     * the list and is never shown.
     */
    public short[][] anims = new short[15][];
    public String[][] skillTexts = new String[8][];
    /**
     * Per skill and level - 1, the values that stand for '*' in the description.
     */
    public short[][][] skillValues = new short[8][10][];
    /**
     * Per skill and level - 1, the value that stands for '~' in the description.
     */
    public short[][] skillPower = new short[8][10];
    /**
     * One row per item id: name, type, icon, the bonuses to max HP, max MP, attack and defence,
     * value, description, price.
     */
    private final String[][] items;
    private final Vector lootLines;
    /**
     * The stats raised by item fields 3 to 6.
     */
    private static final int[] BONUS_STATS = {19, 20, 2, 3};

    public Player() {
        Vector lines = GameCanvas.readLines("/data/items.txt");
        this.items = new String[lines.size()][];
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i] = GameCanvas.split((String) lines.elementAt(i), '#');
        }

        lines = GameCanvas.readLines("/data/skills.txt");
        for (int i = 0; i < 8; ++i) {
            String[] fields = GameCanvas.split((String) lines.elementAt(i), '#');
            this.skillTexts[i] = new String[]{fields[0], fields[1]};
            String[] powers = GameCanvas.split(fields[2], ',');
            String[] rows = GameCanvas.split(fields[3], ',');
            for (int level = 0; level < 10; ++level) {
                this.skillPower[i][level] = Short.parseShort(powers[level]);
                String[] values = GameCanvas.split(rows[level], ' ');
                this.skillValues[i][level] = new short[values.length];
                for (int n = 0; n < values.length; ++n) {
                    this.skillValues[i][level][n] = Short.parseShort(values[n]);
                }
            }
        }

        this.lootLines = GameCanvas.readLines("/data/loot.txt");
        for (int i = 0; i < this.anims.length; ++i) {
            this.anims[i] = new short[]{(short) (2 * i), (short) (2 * i + 1), -1};
        }
    }

    /**
     * The stat with the bonuses of the timed effects that are on.
     */
    public int stat(int id) {
        return this.stats[id] + GameData.buffBonus[id];
    }

    public void addStat(int amount, int id) {
        this.stats[id] += amount;
    }

    public void setStat(int value, int id, boolean clamp) {
        this.stats[id] = value;
        if (clamp) {
            this.refresh();
        }
    }

    /**
     * Keeps HP and MP within their maximums, which equipment and timed effects change.
     */
    public void refresh() {
        this.stats[0] = Math.min(this.stats[0], this.stat(19));
        this.stats[1] = Math.min(this.stats[1], this.stat(20));
    }

    /**
     * Field 0 (name) and 8 (description) go into out[0]; the others are returned.
     */
    public int itemInfo(int id, int field, String[] out) {
        if (field == 0 || field == 8) {
            out[0] = this.items[id][field];
            return 0;
        }

        return Integer.parseInt(this.items[id][field]);
    }

    /**
     * Each level adds half of the item's base bonuses again.
     */
    public void applyBonus(int id, int level, boolean remove) {
        for (int i = 0; i < BONUS_STATS.length; ++i) {
            int bonus = this.itemInfo(id, 3 + i, null) * (2 + level) / 2;
            this.stats[BONUS_STATS[i]] += remove ? -bonus : bonus;
        }
    }

    /**
     * Exchanges the worn item of the slot with the bag item, bonuses included, so a second call
     * puts everything back.
     */
    public void swapEquip(int slot, int bagIndex) {
        short[] worn = GameData.equipped[slot];
        short[] cell = GameData.bag[bagIndex];
        this.applyBonus(worn[0], worn[1], true);
        this.applyBonus(cell[0], cell[2], false);
        short id = worn[0];
        short level = worn[1];
        worn[0] = cell[0];
        worn[1] = cell[2];
        cell[0] = id;
        cell[2] = level;
    }

    public void unequip(int slot) {
        short[] worn = GameData.equipped[slot];
        this.applyBonus(worn[0], worn[1], true);
        this.addItem(worn[0], worn[1]);
        worn[0] = 0;
        worn[1] = 0;
    }

    public int findItemOfType(int type) {
        for (int i = 0; i < GameData.bagSize; ++i) {
            if (GameData.bag[i][0] != 0 && this.itemInfo(GameData.bag[i][0], 1, null) == type) {
                return GameData.bag[i][0];
            }
        }

        return 0;
    }

    /**
     * Type 7 heals HP and type 8 restores MP by the item's value, up to the maximum. Every item
     * is used up.
     */
    public void useItem(int bagIndex) {
        int id = GameData.bag[bagIndex][0];
        int type = this.itemInfo(id, 1, null);
        if (type == 7 || type == 8) {
            this.setStat(this.stats[type - 7] + this.itemInfo(id, 7, null), type - 7, true);
        }

        GameData.discard(bagIndex);
    }

    /**
     * Into the first free cell; callers check that there is one.
     */
    public void addItem(int id, int level) {
        short[] cell = GameData.bag[GameData.indexOf(0)];
        cell[0] = (short) id;
        cell[2] = (short) level;
    }

    /**
     * Locked skills (level 0) and those at the top level 10 can't be raised.
     */
    public void upgradeSkill(int i) {
        int level = GameData.skills[i][2];
        if (level > 0 && level < 10 && this.stats[15] >= GameEngine.skillPrices[level]) {
            this.stats[15] -= GameEngine.skillPrices[level];
            ++GameData.skills[i][2];
        }
    }

    /**
     * Loot table n (1 to 12): item ids, where 0 is nothing.
     */
    public Vector lootTable(int n) {
        String[] ids = GameCanvas.split((String) this.lootLines.elementAt(n - 1), '#');
        Vector table = new Vector();
        for (int i = 0; i < ids.length; ++i) {
            table.addElement(new Integer(Integer.parseInt(ids[i])));
        }

        return table;
    }
}
