package NetClient;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_RIGHT = -7;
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

    /** Presses and releases a key once the game would take it, and waits until it is handled. */
    static void key(int code) {
        ready();
        display().keyPressed(code);
        display().keyReleased(code);
        handled();
        pause(150);
    }

    /** Waits until GameCanvas.keyPressed would take a key. */
    private static void ready() {
        waitFor(() -> (Boolean) get(canvas, "inputEnabled") && !(Boolean) get(canvas, "saving")
            && !GameData.actionsLocked && !(Boolean) get(canvas, "pendingChange"), 5000);
    }

    /**
     * Waits until the emulator's event thread has handled the keys sent so far and painted a frame
     * after them (the game fills its lists while painting): callSerially runnables queue behind key
     * and paint events.
     */
    private static void handled() {
        AtomicBoolean painted = new AtomicBoolean();
        display().getDisplay().callSerially(() -> {
            canvas.repaint();
            display().getDisplay().callSerially(() -> painted.set(true));
        });
        waitFor(() -> painted.get() || MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Holds a direction key until the condition holds. */
    static void hold(int code, BooleanSupplier until, long ms) {
        ready();
        display().keyPressed(code);
        try {
            waitFor(until, ms);
        } finally {
            display().keyReleased(code);
            handled();
            pause(100);
        }
    }

    /** Starts a new game from wherever the game is, as from the title, and reads the intro into the map. */
    static void newGame() {
        title();
        map().releaseImages();
        set(canvas, "noSaveRecord", false);
        set(canvas, "mainMenuSelection", 185);
        // 回主菜单 leaves the menu's reveal marked done; a game started after a launch has it to come.
        set(canvas, "transitionDone", false);
        GameData.inFight = false;
        key(SELECT);
        waitFor(() -> state() == DIALOG, 5000);
        readDialog();
    }

    /** Puts the game on the title; a map frame still being painted sets the map back, so it tries again. */
    static void title() {
        waitFor(() -> {
            set(canvas, "gameState", TITLE);
            pause(200);
            return state() == TITLE;
        }, 5000);
        // A fight or map wipe that the switch cut short leaves keys blocked; on the title they are taken.
        set(canvas, "inputEnabled", true);
        set(canvas, "pendingChange", false);
        GameData.actionsLocked = false;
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

    /** Walks into the given exit of the current level and waits for the next map. */
    static void leave(int exit, int level) {
        EnemyManager monsters = (EnemyManager) get(canvas, "monsters");
        for (int i = 0; i < 10; i++) {
            monsters.health[i] = 0;
        }
        int[] cell = find(exit);
        int r = cell[0], c = cell[1];
        int key;
        if (exit == 109) {
            place(c * 16, 24);
            key = UP;
        } else if (exit == 111) {
            place(c * 16, 280);
            key = DOWN;
        } else if (exit == 112) {
            place(16, r * 16);
            key = LEFT;
        } else if (exit == 110) {
            place(288, r * 16);
            key = RIGHT;
        } else {
            place(c * 16 - 16, r * 16 - 8);
            key = RIGHT;
        }
        hold(key, () -> GameData.mapLevel == level, 3000);
        waitFor(() -> !(Boolean) get(canvas, "pendingChange") && !GameData.isBusy && !GameData.actionsLocked, 5000);
        pause(200);
    }

    static int[] find(int code) {
        byte[][] overlay = map().overlayTiles;
        for (int r = 0; r < 20; r++) {
            for (int c = 0; c < 20; c++) {
                if (overlay[r][c] == code) {
                    return new int[] {r, c};
                }
            }
        }
        throw new AssertionError("no tile " + code + " on level " + GameData.mapLevel);
    }

    /** The exit each level takes toward a neighbour, from TileMap.updateLevelState. */
    static final int[][] EXITS = {{1, 111, 2}, {2, 109, 1}, {2, 112, 3}, {3, 110, 2}, {3, 112, 6}, {3, 100, 4},
        {4, 112, 3}, {4, 109, 5}, {5, 111, 4}, {6, 110, 3}, {6, 109, 10}, {6, 112, 7}, {7, 110, 6}, {7, 112, 8},
        {8, 110, 7}, {8, 109, 9}, {9, 111, 8}, {10, 111, 6}, {10, 109, 14}, {10, 110, 11}, {11, 110, 12},
        {11, 112, 10}, {12, 110, 13}, {12, 112, 11}, {13, 112, 12}, {14, 109, 15}, {14, 111, 10}, {15, 112, 17},
        {15, 111, 14}, {16, 111, 17}, {17, 109, 16}, {17, 110, 15}};

    /** Walks level by level, along the shortest way, to the given level. */
    static void travel(int level) {
        while (GameData.mapLevel != level) {
            int[] from = new int[18];
            java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
            queue.add(level);
            from[level] = -1;
            while (!queue.isEmpty()) {
                int at = queue.poll();
                for (int[] e : EXITS) {
                    if (e[2] == at && from[e[0]] == 0) {
                        from[e[0]] = at;
                        queue.add(e[0]);
                    }
                }
            }
            int next = from[GameData.mapLevel];
            for (int[] e : EXITS) {
                if (e[0] == GameData.mapLevel && e[2] == next) {
                    leave(e[1], next);
                    break;
                }
            }
        }
    }

    /** Stands below the NPC with this overlay code and presses up against it. */
    static void talk(int code) {
        int[] cell = find(code);
        place(cell[1] * 16, cell[0] * 16);
        key(UP);
    }

    /** Lets monster i of this map catch the hero. */
    static void meet(int i) {
        EnemyManager monsters = (EnemyManager) get(canvas, "monsters");
        place(monsters.posX[i], monsters.posY[i] - 16);
        waitFor(() -> state() == FIGHT && (Boolean) get(canvas, "inputEnabled"), 5000);
        pause(300);
    }

    /** Confirms the chosen fight action once the hero may act again. */
    static void act(int action) {
        waitFor(() -> (Boolean) get(canvas, "actionReady") && (Boolean) get(canvas, "inputEnabled")
            && !(Boolean) get(canvas, "monsterTurn"), 5000);
        while (intOf("selectedIndex") != action) {
            key(RIGHT);
        }
        key(SELECT);
    }

    /** Attacks until the result panel shows, then leaves it with back. */
    static void win() {
        while (!(Boolean) get(canvas, "fightResultShown")) {
            act(1);
            waitFor(() -> (Boolean) get(canvas, "fightResultShown") || (Boolean) get(canvas, "actionReady"), 5000);
        }
        while ((Boolean) get(canvas, "fightResultShown")) {
            key(SOFT_RIGHT);
        }
        pause(300);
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
