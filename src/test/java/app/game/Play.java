package app.game;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game once per test JVM in headless MicroEmulator and plays it through the canvas's
 * keys. Each test starts on the field with a new game.
 */
public abstract class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -7;
    static GameCanvas canvas;
    static GameEngine engine;
    static ItemMenu menu;

    @Before
    public void newGame() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--appclassloader", "system", "app.game.Main"});
            for (int i = 0; i < 200 && canvas == null; ++i) {
                Thread.sleep(50);
                if (MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas c) {
                    canvas = c;
                }
            }

            engine = canvas.engine;
            menu = canvas.menu;
        }

        for (int i = 0; i < 8 && !(engine.screen == 6 && canvas.message == null); ++i) {
            press(BACK);
        }

        synchronized (canvas) {
            engine.reset();
        }
    }

    /**
     * Presses each key once the game takes keys again, waits for the tick that handles it, and
     * paints the screen so that drawing faults show too.
     */
    static void press(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            waitFor(() -> canvas.pending == 0 && (engine.inputDelay <= 0 || canvas.message != null || canvas.question != null));
            canvas.keyPressed(keyCode);
            waitFor(() -> canvas.pending == 0);
            synchronized (canvas) {
                canvas.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
            }
        }
    }

    static void press(char digit) throws InterruptedException {
        press((int) digit);
    }

    /**
     * A private field of the menu, or of another object, for what only the drawing shows.
     */
    static Object field(String name) throws ReflectiveOperationException {
        return field(menu, name);
    }

    static Object field(Object target, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(5);
        }

        assertTrue("the game stopped taking keys", condition.getAsBoolean());
        // lets the tick that met the condition finish
        synchronized (canvas) {
        }
    }
}
