package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * A short notice on one line at the bottom of the screen, gone after about two seconds.
 */
public final class Toast {
    String text = null;
    private int timeLeft = 0;

    public void show(String text) {
        this.text = text;
        this.timeLeft = 2000;
    }

    void update(int elapsed) {
        this.timeLeft -= elapsed;
        if (this.timeLeft <= 0) {
            this.text = null;
        }
    }

    void paint(Graphics graphics, GameCanvas canvas) {
        if (this.text != null) {
            int top = GameCanvas.screenHeight - canvas.lineHeight - 4;
            canvas.fillPanel(graphics, 0, top, GameCanvas.screenWidth, canvas.lineHeight + 4, canvas.palette[8]);
            canvas.drawText(graphics, this.text, GameCanvas.screenWidth / 2, top + 2, 17, -1);
        }
    }
}
