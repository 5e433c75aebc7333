package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the canvas, the engine and the menu once, joins them, loads the texts and
 * the game, and starts the loop.
 */
public final class Main extends MIDlet {
    public static OutlineFont font = null;
    private GameCanvas canvas = null;

    protected void startApp() {
        // startApp runs again each time the phone resumes the game
        if (this.canvas != null) {
            return;
        }

        font = new OutlineFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.canvas = new GameCanvas();
        GameEngine engine = new GameEngine(this.canvas);
        ItemMenu menu = new ItemMenu(this.canvas, engine);
        this.canvas.engine = engine;
        this.canvas.menu = menu;
        engine.menu = menu;
        this.canvas.loadTexts();
        engine.load();
        Display.getDisplay(this).setCurrent(this.canvas);
        new Thread(this.canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
