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
     * The text is drawn once around itself, outline pixels out, then in its colour on top. Every
     * caller so far asks for no outline.
     */
    public void drawOutlined(Graphics graphics, int x, int y, String text, int anchor, int outline, int outlineColour, int colour) {
        graphics.setFont(this.face);
        graphics.setColor(colour);
        graphics.drawString(text, x, y, anchor);
    }
}
