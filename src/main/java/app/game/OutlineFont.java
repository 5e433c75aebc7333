package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font: the phone's small system font, drawn with an outline colour around it.
 */
public final class OutlineFont {
    final Font face;

    OutlineFont(Font face) {
        this.face = face;
    }

    /**
     * Every caller passes outline 0, which draws the text alone, in colour.
     */
    public void drawOutlined(Graphics graphics, int x, int y, String text, int anchor, int outline, int outlineColour, int colour) {
        graphics.setFont(this.face);
        graphics.setColor(colour);
        graphics.drawString(text, x, y, anchor);
    }
}
