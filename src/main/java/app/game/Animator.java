package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the player's animations. Each entry of an animation is a group of the player's character
 * sheet.
 */
public final class Animator {
    private final GameCanvas canvas;

    Animator(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Mode 0, animation switched off in the settings, holds the first entry. Every caller passes
     * transform -1 and centred true.
     */
    public void drawAnimation(Graphics graphics, short[] anim, int x, int y, int frame, int transform, int mode, boolean centred) {
        this.canvas.drawFrame(graphics, this.canvas.npcSprites[0], x, y, anim[mode == 0 ? 0 : frame], -1);
    }
}
