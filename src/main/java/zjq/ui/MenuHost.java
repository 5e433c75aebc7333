package zjq.ui;

/**
 * What a menu shares with the canvas that hosts it.
 */
public interface MenuHost {
    /**
     * Palette indexes for item levels 0 to 3: white, green, blue, purple.
     */
    int[] levelColors = {8, 10, 9, 11};
}
