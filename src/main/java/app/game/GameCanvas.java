package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import app.actor.GameData;

/**
 * The full-screen canvas: keys, the loop, the sheets, the texts and the overlays (message, yes/no
 * question, help, settings) drawn above the screens.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * One line of /text/texts.txt each, a list of items split at '#'.
     */
    public static String[] texts = null;
    /**
     * [1] maps the system page rows to their actions, [2] the tabs to their pages.
     */
    public static int[][] menuIds = {{}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5, 6}};
    /**
     * The first appearance image of each equipment type 1 to 4.
     */
    public static int[][] imageBases = {{0}, {4}, {8}, {12}};
    // key indices as bits: directions come from the arrows and from 2, 8, 4 and 6
    private static final int UP_KEYS = 1 << 13 | 1 << 2;
    private static final int DOWN_KEYS = 1 << 14 | 1 << 8;
    private static final int LEFT_KEYS = 1 << 15 | 1 << 4;
    private static final int RIGHT_KEYS = 1 << 16 | 1 << 6;
    private static final int SELECT_KEYS = 1 << 12 | 1 << 5 | 1 << 19;
    private static final int BACK_KEYS = 1 << 20 | 1 << 17;
    public int[] palette = {5395024, 6974058, 2171169, 1450054, 4995879, 10713856, 8610561, 16511232, 16777215, 3908095, 65322, 14287098, 16499456, 11901510, 16167484, 5389824, 12386317, 16711680};
    public int lineHeight;
    public Vector boardLayout = new Vector();
    public Vector menuSprite = new Vector();
    public Vector frameSprite = new Vector();
    public Vector markSprite = new Vector();
    public Vector glowSprite = new Vector();
    public Vector sparkSprite = new Vector();
    public Vector itemSprite = new Vector();
    public Vector skillSprite = new Vector();
    public Vector effectSprite = new Vector();
    public Vector faceSprite = new Vector();
    public Vector iconSprite = new Vector();
    public Vector buttonSprite = new Vector();
    public Vector titleSprite = new Vector();
    public Vector[] npcSprites = new Vector[5];
    /**
     * The player's appearance, one image per equipment look.
     */
    public Image[] images = new Image[16];
    public int listScroll = 0;
    public Vector shopLists = null;
    public Vector mainQuestTexts = null;
    /**
     * One bank per side quest, one entry per step.
     */
    public Vector[] questTexts = new Vector[3];
    /**
     * The answer to the last question: 1 yes, 2 no, 0 none yet.
     */
    public int dialogResult = 0;
    public boolean settingsOpen = false;
    public boolean helpOpen = false;
    public boolean helpReset = false;
    public String[] helpLines = null;
    GameEngine engine = null;
    ItemMenu menu = null;
    /**
     * Keys pressed since the last tick, taken into keys when the next tick begins.
     */
    int pending = 0;
    private int keys = 0;
    String message = null;
    String question = null;
    private int helpScroll = 0;

    GameCanvas() {
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        this.lineHeight = Main.font.face.getHeight();
    }

    void loadTexts() {
        Vector lines = readLines("/text/texts.txt");
        texts = new String[lines.size()];
        lines.copyInto(texts);
        this.mainQuestTexts = readLines("/text/main.txt");
        for (int q = 0; q < this.questTexts.length; ++q) {
            this.questTexts[q] = readLines("/text/quest" + q + ".txt");
        }

        this.shopLists = readLines("/text/shops.txt");
        try {
            this.load(1, this.boardLayout, false);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The lines of a UTF-8 resource. The game's own files are always there.
     */
    public static Vector readLines(String path) {
        Vector lines = new Vector();
        try {
            InputStream stream = GameCanvas.class.getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int ch = reader.read(); ch != -1; ch = reader.read()) {
                if (ch == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            }

            reader.close();
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
        } catch (IOException ex) {
            throw new RuntimeException(path);
        }

        return lines;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            synchronized (this) {
                this.tick((int) (now - last));
            }

            last = now;
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(Math.max(10L, 80L - (System.currentTimeMillis() - now)));
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * An open overlay takes the keys first; after a screen change inputDelay drops them; else the
     * screen gets them, with 0 when none is down.
     */
    private void tick(int elapsed) {
        this.keys |= this.pending;
        this.pending = 0;
        if (this.message != null) {
            if (this.keys != 0) {
                this.message = null;
            }
        } else if (this.question != null) {
            if ((this.keys & (SELECT_KEYS | BACK_KEYS)) != 0) {
                this.dialogResult = (this.keys & SELECT_KEYS) != 0 ? 1 : 2;
                this.question = null;
            }
        } else if (this.helpOpen) {
            this.helpScroll = this.moveCursor(this.helpScroll, this.helpLines.length, this.keys, 12);
            this.helpOpen = (this.keys & BACK_KEYS) == 0;
        } else if (this.settingsOpen) {
            if ((this.keys & (LEFT_KEYS | RIGHT_KEYS | 1 << 12 | 1 << 5)) != 0) {
                this.engine.animMode = 1 - this.engine.animMode;
            }

            this.settingsOpen = (this.keys & BACK_KEYS) == 0;
        } else if (this.engine.inputDelay > 0) {
            this.engine.inputDelay -= elapsed;
        } else if (this.engine.screen == 6) {
            this.fieldKeys();
        } else if (this.engine.screen == 7) {
            this.menu.onKey(this.keys);
            ++GameEngine.timers[3];
        } else if (this.engine.screen == 8) {
            this.menu.handleAction(this.keys);
        }

        this.resetKeys();
        if (this.helpReset) {
            this.helpScroll = 0;
            this.helpReset = false;
        }

        this.engine.toast.update(elapsed);
        for (int i = 0; i < GameData.buffs.length; ++i) {
            if (GameData.buffs[i][0] != 0L && (GameData.buffs[i][1] -= elapsed) <= 0L) {
                GameData.buffs[i][0] = 0L;
                GameData.buffs[i][1] = 0L;
                // now that the effect is off, this takes its bonus off the stats
                GameData.applyBuff(i + 8);
            }
        }
    }

    /**
     * The field stands for the game world: it opens the menu, the three shops and a chest.
     */
    private void fieldKeys() {
        if ((this.keys & SELECT_KEYS) != 0) {
            this.engine.switchScreen(0, 7, true);
        } else if (this.isKeyPressed(1) || this.isKeyPressed(2) || this.isKeyPressed(3)) {
            this.menu.enterSection(0, this.isKeyPressed(1) ? 0 : this.isKeyPressed(2) ? 1 : 2);
        } else if (this.isKeyPressed(0)) {
            this.menu.rollLoot();
        }
    }

    protected void keyPressed(int keyCode) {
        int index;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            index = keyCode - KEY_NUM0;
        } else if (keyCode == -8) {
            index = 17;
        } else if (keyCode == -6) {
            index = 19;
        } else if (keyCode == -7) {
            index = 20;
        } else {
            switch (this.getGameAction(keyCode)) {
                case FIRE -> index = 12;
                case UP -> index = 13;
                case DOWN -> index = 14;
                case LEFT -> index = 15;
                case RIGHT -> index = 16;
                default -> {
                    return;
                }
            }
        }

        synchronized (this) {
            this.pending |= 1 << index;
        }
    }

    public boolean isKeyPressed(int index) {
        return (this.keys & 1 << index) != 0;
    }

    public void resetKeys() {
        this.keys = 0;
    }

    protected void paint(Graphics graphics) {
        synchronized (this) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (this.engine.screen == 7) {
                this.menu.paint(graphics);
            } else if (this.engine.screen == 8) {
                this.menu.paintGrid(graphics);
            } else {
                this.drawLines(graphics, 8, 8, screenWidth - 16, screenHeight - 16, this.splitItems(texts[0]), 0);
            }

            if (this.helpOpen) {
                this.fillPanel(graphics, 0, 0, screenWidth, screenHeight, this.palette[8]);
                this.drawLines(graphics, 5, 4, screenWidth - 10, screenHeight - 8, this.helpLines, this.helpScroll);
            } else if (this.settingsOpen) {
                this.drawBox(graphics, textAt(texts[5], 0) + " $" + textAt(texts[5], 1 + this.engine.animMode));
            }

            if (this.question != null) {
                this.drawBox(graphics, this.question);
            }

            if (this.message != null) {
                this.drawBox(graphics, this.message);
            }

            this.engine.toast.paint(graphics, this);
        }
    }

    /**
     * One line in a box at the middle of the screen; each '$' switches the highlight colour on or
     * off.
     */
    private void drawBox(Graphics graphics, String text) {
        String[] parts = split(text, '$');
        int[] widths = new int[parts.length];
        int width = 0;
        for (int i = 0; i < parts.length; ++i) {
            widths[i] = Main.font.face.stringWidth(parts[i]);
            width += widths[i];
        }

        int x = (screenWidth - width) / 2;
        int y = (screenHeight - this.lineHeight) / 2;
        this.fillPanel(graphics, x - 8, y - 8, width + 16, this.lineHeight + 16, this.palette[8]);
        for (int i = 0; i < parts.length; ++i) {
            this.drawText(graphics, parts[i], x, y, Graphics.TOP | Graphics.LEFT, this.palette[i % 2 == 0 ? 8 : 7]);
            x += widths[i];
        }
    }

    public void showMessage(String text, Image icon, int border, int padding) {
        this.message = text;
    }

    /**
     * The id of entry `entry` of texts[group], for openScreen.
     */
    public int screenId(int group, int entry) {
        return group * 100 + entry;
    }

    /**
     * Asks the text of screenId id as a yes/no question: select answers yes, back answers no.
     */
    public void openScreen(int id, int kind) {
        this.question = textAt(texts[id / 100], id % 100);
    }

    /**
     * Sets ItemMenu.hintLines to the item's name, level and description, wrapped to width. Id 0
     * clears it.
     */
    public void showItemInfo(int id, int level, int width) {
        if (id == 0) {
            ItemMenu.hintLines = null;
        } else {
            String[] name = {""};
            String[] description = {""};
            this.engine.player.itemInfo(id, 0, name);
            this.engine.player.itemInfo(id, 8, description);
            ItemMenu.hintLines = this.splitLines(name[0] + " +" + level + "|" + description[0], '|', width);
        }
    }

    public boolean isInfoReady() {
        return ItemMenu.hintLines != null;
    }

    /**
     * Moves the menu's popup line with up and down. Returns the line when it is chosen, -1 when
     * the popup is cancelled and -2 while neither.
     */
    public int handlePopup(String[] items, int keys) {
        this.menu.popupIndex = this.moveCursor(this.menu.popupIndex, items.length, keys, 12);
        if ((keys & SELECT_KEYS) != 0) {
            return this.menu.popupIndex;
        }

        return (keys & BACK_KEYS) != 0 ? -1 : -2;
    }

    /**
     * A cursor on a line of count entries. Mask bits: 1 left and 2 right step back and on, 4 up
     * and 8 down too; 16 or 32 wrap at the ends instead of stopping.
     */
    public int moveCursor(int cur, int count, int keys, int mask) {
        boolean wrap = (mask & (16 | 32)) != 0;
        if ((mask & 1) != 0 && (keys & LEFT_KEYS) != 0 || (mask & 4) != 0 && (keys & UP_KEYS) != 0) {
            return cur > 0 ? cur - 1 : wrap ? count - 1 : 0;
        }

        if ((mask & 2) != 0 && (keys & RIGHT_KEYS) != 0 || (mask & 8) != 0 && (keys & DOWN_KEYS) != 0) {
            return cur < count - 1 ? cur + 1 : wrap ? 0 : cur;
        }

        return cur;
    }

    /**
     * A cursor on a grid of cols by rows whose last row may hold fewer cells: count in all. Mask
     * bits as in moveCursor, 16 wrapping left and right; no grid wraps up and down. A move onto a
     * missing cell is not made.
     */
    public int moveGridCursor(int cur, int count, int keys, int mask, int cols, int rows) {
        int col = cur % cols;
        int row = cur / cols;
        if ((mask & 1) != 0 && (keys & LEFT_KEYS) != 0) {
            col = col > 0 ? col - 1 : (mask & 16) != 0 ? cols - 1 : col;
        } else if ((mask & 2) != 0 && (keys & RIGHT_KEYS) != 0) {
            col = col < cols - 1 ? col + 1 : (mask & 16) != 0 ? 0 : col;
        }

        if ((mask & 4) != 0 && (keys & UP_KEYS) != 0) {
            row = Math.max(row - 1, 0);
        } else if ((mask & 8) != 0 && (keys & DOWN_KEYS) != 0) {
            row = Math.min(row + 1, rows - 1);
        }

        int next = row * cols + col;
        return next < count ? next : cur;
    }

    /**
     * A cursor on a full grid of cols by rows.
     */
    public int stepCursor(int cur, int keys, int mask, int cols, int rows) {
        return this.moveGridCursor(cur, cols * rows, keys, mask, cols, rows);
    }

    /**
     * A cursor over the rows of a table, all as wide as its first.
     */
    public int moveTableCursor(int cur, int rows, int keys, int mask, int[][] table) {
        int cols = countEntries(table[0]);
        return this.moveGridCursor(cur, cols * rows, keys, mask, cols, rows);
    }

    public static int countEntries(int[] row) {
        return row.length;
    }

    /**
     * Fills a sheet from /sheets/id.txt and its image /sheets/id.png. Each "g" line of the file
     * is a group and its frames, six numbers each: the image region x, y, width and height and
     * the point of the frame that is drawn at the given position. Each "r" line is a layout
     * record of x,y pairs. Other lines are comments.
     */
    public void load(int id, Vector sheet, boolean keep) throws IOException {
        Vector groups = new Vector();
        Vector records = new Vector();
        Vector lines = readLines("/sheets/" + id + ".txt");
        for (int i = 0; i < lines.size(); ++i) {
            String[] fields = split((String) lines.elementAt(i), ' ');
            boolean group = fields[0].equals("g");
            if (group || fields[0].equals("r")) {
                short[] numbers = new short[fields.length - 2];
                for (int n = 0; n < numbers.length; ++n) {
                    numbers[n] = Short.parseShort(fields[n + 2]);
                }

                Object entry = numbers;
                if (group) {
                    short[][] frames = new short[numbers.length / 6][6];
                    for (int f = 0; f < frames.length; ++f) {
                        System.arraycopy(numbers, f * 6, frames[f], 0, 6);
                    }

                    entry = frames;
                }

                Vector target = group ? groups : records;
                int index = Integer.parseInt(fields[1]);
                if (target.size() <= index) {
                    target.setSize(index + 1);
                }

                target.setElementAt(entry, index);
            }
        }

        sheet.removeAllElements();
        sheet.addElement(Image.createImage("/sheets/" + id + ".png"));
        sheet.addElement(groups);
        sheet.addElement(records);
    }

    public void release(Vector sheet) {
        sheet.removeAllElements();
    }

    /**
     * out[0] becomes layout record `record` of the sheet.
     */
    public void readCoords(Vector sheet, int record, short[][] out) {
        out[0] = (short[]) ((Vector) sheet.elementAt(2)).elementAt(record);
    }

    private short[][] frames(Vector sheet, int group) {
        return (short[][]) ((Vector) sheet.elementAt(1)).elementAt(group);
    }

    /**
     * One frame of a group, or the whole group with frame -1.
     */
    public void drawFrame(Graphics graphics, Vector sheet, int x, int y, int group, int frame) {
        Image image = (Image) sheet.elementAt(0);
        short[][] frames = this.frames(sheet, group);
        int last = frame < 0 ? frames.length - 1 : frame;
        for (int i = Math.max(frame, 0); i <= last; ++i) {
            short[] f = frames[i];
            graphics.drawRegion(image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * drawFrame inside clip {x1, y1, x2, y2}.
     */
    public void drawFrameClipped(Graphics graphics, Vector sheet, int x, int y, int group, int frame, short[] clip) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        this.drawFrame(graphics, sheet, x, y, group, frame);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public int frameWidth(Vector sheet, int group, int frame) {
        return this.frames(sheet, group)[frame][2];
    }

    /**
     * The digits of value as frames style + digit of group 8 of the menu sheet, anchored 1 at
     * their centre, 4 at their left or 8 at their right. Returns the width drawn.
     */
    public int drawNumber(Graphics graphics, int x, int y, int value, int anchor, int style) {
        String digits = String.valueOf(value);
        int width = 0;
        for (int i = 0; i < digits.length(); ++i) {
            width += this.frameWidth(this.menuSprite, 8, style + digits.charAt(i) - '0');
        }

        int left = anchor == Graphics.HCENTER ? x - width / 2 : anchor == Graphics.RIGHT ? x - width : x;
        for (int i = 0; i < digits.length(); ++i) {
            int frame = style + digits.charAt(i) - '0';
            this.drawFrame(graphics, this.menuSprite, left, y, 8, frame);
            left += this.frameWidth(this.menuSprite, 8, frame);
        }

        return width;
    }

    public static String[] split(String s, char ch) {
        Vector parts = new Vector();
        int start = 0;
        for (int end = s.indexOf(ch); end >= 0; end = s.indexOf(ch, start)) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }

        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    public String[] splitItems(String line) {
        return split(line, '#');
    }

    public static String textAt(String line, int n) {
        return split(line, '#')[n];
    }

    /**
     * out[0] becomes entry index of a text bank.
     */
    public static void readText(Vector bank, int index, int from, int length, String[] out, boolean keep) {
        out[0] = (String) bank.elementAt(index);
    }

    /**
     * Breaks s at each ch, and between words where a line would be wider than width.
     */
    public String[] splitLines(String s, char ch, int width) {
        Vector lines = new Vector();
        String[] parts = split(s, ch);
        for (int i = 0; i < parts.length; ++i) {
            String[] words = split(parts[i], ' ');
            StringBuffer line = new StringBuffer(words[0]);
            for (int w = 1; w < words.length; ++w) {
                if (Main.font.face.stringWidth(line.toString() + ' ' + words[w]) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else {
                    line.append(' ');
                }

                line.append(words[w]);
            }

            lines.addElement(line.toString());
        }

        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * splitLines joined again with ch.
     */
    public String wrap(String s, char ch, int width) {
        String[] lines = this.splitLines(s, ch, width);
        StringBuffer text = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; ++i) {
            text.append(ch).append(lines[i]);
        }

        return text.toString();
    }

    /**
     * A text of several paragraphs, each an item of its line, broken to width.
     */
    public String[] wrapText(String s, int width) {
        return this.splitLines(s, '#', width);
    }

    /**
     * Fills widths with the width of each line and returns the widest.
     */
    public int measureLines(String[] lines, int[] widths, boolean keep) {
        int widest = 0;
        for (int i = 0; i < lines.length; ++i) {
            widths[i] = Main.font.face.stringWidth(lines[i]);
            widest = Math.max(widest, widths[i]);
        }

        return widest;
    }

    /**
     * The lines from line first on, as many as the box holds.
     */
    public void drawLines(Graphics graphics, int x, int y, int width, int height, String[] lines, int first) {
        for (int i = first; i < lines.length && (i - first + 1) * this.lineHeight <= height; ++i) {
            this.drawText(graphics, lines[i], x, y + (i - first) * this.lineHeight, Graphics.TOP | Graphics.LEFT, -1);
        }
    }

    /**
     * A text broken at '|' and to the width of the box.
     */
    public void drawWrapped(Graphics graphics, int x, int y, int width, int height, String text, int anchor) {
        this.drawLines(graphics, x, y, width, height, this.splitLines(text, '|', width), 0);
    }

    /**
     * The lines from scroll[0] on; -1, nothing scrolled yet, counts as 0.
     */
    public void drawScrollText(Graphics graphics, int x, int y, int width, int height, String[] lines, int[] scroll, boolean keep, int style) {
        this.drawLines(graphics, x, y, width, height, lines, Math.max(scroll[0], 0));
    }

    public void drawScrollTextAlt(Graphics graphics, int x, int y, int width, int height, String[] lines, int[] scroll, boolean keep, int style, boolean alt) {
        this.drawScrollText(graphics, x, y, width, height, lines, scroll, keep, style);
    }

    public void drawText(Graphics graphics, String s, int x, int y, int anchor, int colour) {
        Main.font.drawOutlined(graphics, x, y, s, anchor, 0, colour, colour);
    }

    /**
     * A dark panel framed in colour, so that the white text drawn on it reads.
     */
    public void fillPanel(Graphics graphics, int x, int y, int width, int height, int colour) {
        graphics.setColor(this.palette[2]);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(colour);
        graphics.drawRect(x, y, width - 1, height - 1);
    }
}
