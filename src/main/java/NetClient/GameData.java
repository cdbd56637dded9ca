/*
 * Shared static game state read and written by Hero, namely screen size, player position, camera
 * offset, collision values, levels and lock flags, plus an image loader that returns null instead
 * of throwing. Hero's movement code changes posX/posY and cameraX/cameraY here and reads the
 * collision fields to decide whether a step stands.
 */
package NetClient;

import javax.microedition.lcdui.Image;

public class GameData {
    public static final String emptyText = "";
    public static final int screenWidth = 176;
    public static final int screenHeight = 208;
    public static int monsterCount = 0;

    public static int baseX = 20;
    public static int baseY = 48;
    public static int treasureCode = 22;
    public static final int stepSize = 8;

    public static int cameraX = 0;
    public static int cameraY = 0;

    public static int posX = 30;
    public static int posY = 48;

    public static int lastKey = 0;
    public static int entryTile = 0;
    public static boolean wildTileset = false;
    public static int playerLevel = 1;
    public static int mapLevel = 1;
    public static int previousLevel = 1;
    public static boolean inFight = false;

    public static int collisionUpLeft;
    public static int collisionUpRight;
    public static int collisionDownLeft;
    public static int collisionDownRight;
    public static int collisionLeft;
    public static int collisionRight;

    public static boolean actionsLocked = false;
    public static boolean isBusy = false;
    public static int weaponId = 0; // 0 = none, 7..12 weapons mapping

    /**
     * Any exception from Image.createImage is caught and printed, so callers get null and must
     * check for it; Hero only calls this while its sprite is null.
     */
    public static Image loadImage(String filename) {
        Image img = null;
        try {
            img = Image.createImage(filename);
        } catch (Exception ex) {
            System.out.println(ex + "  error in   image create" + filename);
        }
        return img;
    }
}
