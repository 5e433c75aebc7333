package app.actor;

/**
 * The player's belongings and progress that every screen reads: the bag, the worn equipment, the
 * skill levels, the combo length and the timed effects. The engine fills it for a new game and
 * from a save.
 */
public final class GameData {
    public static int bagSize = 12;
    /**
     * One row per bag cell: {item id, 0, level}. Id 0 is an empty cell.
     */
    public static short[][] bag = new short[bagSize][3];
    /**
     * One row per equipment slot, the slot being the item type - 1: {item id, level}.
     */
    public static short[][] equipped = new short[4][2];
    /**
     * One row per skill: {skill, 0, level}, where level 0 is locked and 10 the top.
     */
    public static short[][] skills = new short[8][3];
    public static int comboSize = 3;
    /**
     * The three timed effects, for loot kinds 10 to 12: {1 while on, milliseconds left}.
     */
    public static long[][] buffs = new long[3][2];
    /**
     * What the timed effects that are on add to each stat. Player.stat adds it in.
     */
    public static int[] buffBonus = new int[24];
    /**
     * The stat and the amount each timed effect adds: attack, defence, then stat 13.
     */
    private static final int[][] BUFF_BONUS = {{2, 10}, {3, 10}, {13, 5}};

    private GameData() {
    }

    /**
     * Empties the cell without moving the others, so that bag indexes held by the menu stay
     * valid.
     */
    public static void discard(int index) {
        bag[index][0] = 0;
        bag[index][1] = 0;
        bag[index][2] = 0;
    }

    public static boolean isBagFull() {
        return indexOf(0) < 0;
    }

    /**
     * The first bag cell holding the item, or -1. Id 0 finds the first free cell.
     */
    public static int indexOf(int id) {
        for (int i = 0; i < bagSize; ++i) {
            if (bag[i][0] == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Switches timed effect id (8 to 10) on; its time is added by the caller.
     */
    public static void enableBuff(int id) {
        buffs[id - 8][0] = 1L;
    }

    /**
     * Puts the bonus of timed effect id (8 to 10) on the stats while it is on, and takes it off
     * once it has been switched off.
     */
    public static void applyBuff(int id) {
        int[] bonus = BUFF_BONUS[id - 8];
        buffBonus[bonus[0]] += buffs[id - 8][0] != 0L ? bonus[1] : -bonus[1];
    }
}
