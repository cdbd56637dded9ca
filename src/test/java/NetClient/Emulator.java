package NetClient;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts WuLinMIDlet in MicroEmulator without a window, the way the README does (on a fresh
 * in-memory record store), sends keys to the real GameCanvas and reads its fields.
 */
class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int TITLE = 197, MAP = 198, FIGHT = 199, SUBMENU = 200, SHOP = 201, DIALOG = 202, DEFEAT = 204,
            ENDING = 205, CREDITS = 206, HELP = 208;

    static WuLinMIDlet midlet;
    static GameCanvas canvas;
    private static DisplayAccess display;

    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "NetClient.WuLinMIDlet"});
        midlet = (WuLinMIDlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        waitFor(() -> current() instanceof GameCanvas, 5000);
        canvas = (GameCanvas) current();
        waitFor(() -> state() == TITLE && (Boolean) get(canvas, "inputEnabled"), 10000);
    }

    static DisplayAccess display() {
        return display;
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static int state() {
        return (Integer) get(canvas, "gameState");
    }

    /** Presses and releases a key, then waits for the game to take it in. */
    static void key(int code) {
        waitFor(() -> (Boolean) get(canvas, "inputEnabled"), 5000);
        display().keyPressed(code);
        display().keyReleased(code);
        pause(150);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Holds a direction key until the condition holds. */
    static void hold(int code, BooleanSupplier until, long ms) {
        display().keyPressed(code);
        try {
            waitFor(until, ms);
        } finally {
            display().keyReleased(code);
            pause(100);
        }
    }

    /** Starts a new game from wherever the game is, as from the title, and reads the intro into the map. */
    static void newGame() {
        map().releaseImages();
        set(canvas, "gameState", TITLE);
        set(canvas, "noSaveRecord", false);
        set(canvas, "mainMenuSelection", 185);
        GameData.flagForward = false;
        key(SELECT);
        waitFor(() -> state() == DIALOG, 5000);
        readDialog();
    }

    /** Turns the dialog's pages with the right soft key until it hands back the screen. */
    static void readDialog() {
        for (int i = 0; i < 20 && state() == DIALOG; i++) {
            key(SOFT_RIGHT);
        }
        pause(300);
    }

    /** Puts the hero at a pixel position on the map with the camera following. */
    static void place(int x, int y) {
        GameData.posX = x;
        GameData.posY = y;
        GameData.cameraX = Math.max(0, Math.min(144, x - 80));
        GameData.cameraY = Math.max(0, Math.min(112, y - 88));
        pause(100);
    }

    static Hero hero() {
        return (Hero) get(canvas, "hud");
    }

    static TileMap map() {
        return (TileMap) get(canvas, "gameMap");
    }

    static int intOf(String field) {
        return (Integer) get(canvas, field);
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
