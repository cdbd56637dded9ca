/*
 * Drives the in-game menu on a new game per test: the status screen, the bag, swords, the skills
 * list, the gourd's crafting, saving and loading, the shop and the music. Menu entries 101 to 104
 * open sub-menus 105 (bag), 106 (skills), 111 (gourd) and 109 (system). give adds items through
 * the game's own unlockItemKind, so the bag's list of kinds is built as the game builds it.
 * subMenu and selectedItemIndex are static on GameCanvas and are read through the class.
 */
package NetClient;

import static NetClient.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class MenuTest extends FreshGame {

    /** Opens the in-game menu, waits for the reveal and picks an entry (101 to 104). */
    private static void menu(int entry) {
        // The wait for transitionDone, which is false as the menu opens, makes sure the cursor
        // keys come after the reveal.
        key(SELECT);
        assertEquals(SUBMENU, state());
        waitFor(() -> (Boolean) get(canvas, "transitionDone"), 5000);
        while (intOf("subMenu") != entry) {
            key(DOWN);
        }
        key(SELECT);
    }

    private static int subMenu() {
        // Passing the class makes the helper read the field with a null target, as a static field
        // needs.
        return (Integer) get(GameCanvas.class, "subMenu");
    }

    /** Adds to the bag, counting a new kind through the game's own unlockItemKind. */
    private static void give(String field, int count) {
        // newKind is read before the count rises, so unlockItemKind gets 1 for a kind the bag did
        // not hold and 2 for one it held.
        boolean newKind = intOf(field) == 0;
        set(canvas, field, intOf(field) + count);
        try {
            java.lang.reflect.Method unlock = GameCanvas.class.getDeclaredMethod("unlockItemKind", int.class);
            unlock.setAccessible(true);
            unlock.invoke(canvas, newKind ? 1 : 2);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the bag's hand to the row of the given item type. */
    private static void pick(int type) {
        int[] items = (int[]) get(canvas, "items");
        // items maps each list row to an item type, and DOWN moves the cursor until its row holds
        // the wanted type.
        while (items[(Integer) get(GameCanvas.class, "selectedItemIndex")] != type) {
            key(DOWN);
        }
    }

    @Test
    public void selectOpensTheMenuWithTheHeroStatusAndBackCloses() {
        // The reveal starts unfinished, and then the status screen (hero screen 253) shows with
        // the cursor on 101. UP wraps to 104, two DOWNs go to 101 and then 102, and back returns
        // to the map.
        key(SELECT);
        assertEquals(SUBMENU, state());
        assertFalse((Boolean) get(canvas, "transitionDone"));
        waitFor(() -> (Boolean) get(canvas, "transitionDone"), 5000);
        assertEquals(253, hero().screen);
        assertEquals(101, subMenu());
        key(UP);
        assertEquals(104, subMenu());
        key(DOWN);
        key(DOWN);
        assertEquals(102, subMenu());
        key(SOFT_RIGHT);
        assertEquals(MAP, state());
    }

    @Test
    public void theBagUsesScrollsAndDropsSpentKinds() {
        // One small elixir brings the bag to three kinds. Type 3 heals hp from 100 to the 200 cap
        // and, once used up, leaves the list. Type 4 raises mp from 10 to 120.
        give("smallElixirCount", 1);
        hero().hp = 100;
        hero().mp = 10;
        menu(101);
        assertEquals(105, subMenu());
        assertEquals(3, intOf("numOfItems"));
        pick(3);
        key(SELECT);
        assertEquals(200, hero().hp);
        assertEquals("the spent kind leaves the list", 2, intOf("numOfItems"));
        pick(4);
        key(SELECT);
        assertEquals(120, hero().mp);
        // Nine more kinds make ten rows. Nine DOWNs end on index 10, and scrollDelta of -2 shows
        // the list has scrolled.
        String[] kinds = {"windCount", "fireCount", "waterCount", "thunderCount", "returnPillCount", "bloodJadeCount",
            "lifepillCount", "soulpillCount", "rebuildPillCount"};
        for (String kind : kinds) {
            give(kind, 1);
        }
        assertEquals(10, intOf("numOfItems"));
        keys(DOWN, 9);
        assertEquals(10, (int) (Integer) get(GameCanvas.class, "selectedItemIndex"));
        assertEquals(-2, intOf("scrollDelta"));
        key(SOFT_RIGHT);
        assertEquals(101, subMenu());
    }

    @Test
    public void aSwordReplacesTheWornOneAndANewGameStartsUnarmedWithNoCraftUnderWay() {
        // From the base attack of 10, type 7 gives 12 and type 10 gives 15. Wearing one puts the
        // other back in the bag.
        give("whiteRainbowSwordCount", 1);
        menu(101);
        pick(7);
        key(SELECT);
        assertEquals(12, hero().attack);
        pick(10);
        key(SELECT);
        assertEquals(15, hero().attack);
        assertEquals("the worn sword is back in the bag", 1, intOf("xuanIronSwordCount"));
        pick(7);
        key(SELECT);
        assertEquals(12, hero().attack);
        // Back, then UP twice reaches the gourd (103). With five wind essences and 24 money a
        // craft starts, and its next entry sets the status string.
        key(SOFT_RIGHT);
        give("windCount", 5);
        hero().money = 24;
        keys(UP, 2);
        key(SELECT);
        key(SELECT);
        key(DOWN);
        key(SELECT);
        assertEquals("全吸纳", get(canvas, "craftingStatus"));
        // Back, then DOWN to 104 opens the system page, whose second entry returns to the title.
        key(SOFT_RIGHT);
        key(DOWN);
        key(SELECT);
        key(DOWN);
        key(SELECT);
        assertEquals(TITLE, state());
        // A new game from the title must undo the sword, the attack and each craft field set
        // above.
        key(SELECT);
        waitFor(() -> state() == DIALOG, 5000);
        readDialog();
        assertEquals(10, hero().attack);
        assertEquals("no sword worn", 0, GameData.weaponId);
        assertEquals(1, intOf("xuanIronSwordCount"));
        assertFalse("no craft under way", (Boolean) get(canvas, "itemStrengthening"));
        assertEquals(0, intOf("craftingInProgress"));
        assertEquals(0, intOf("absorbMode"));
    }

    @Test
    public void theSkillsListShowsWhatTheHeroHasLearnt() {
        set(canvas, "skillNumber", 3);
        // With three skills learnt, the list has three rows.
        menu(102);
        assertEquals(106, subMenu());
        keys(DOWN, 3);
        assertEquals("the list wraps after the third skill", 1, intOf("selectedSkillIndex"));
    }

    @Test
    public void theGourdCraftsFromPaidMaterialsAndFightExperience() {
        menu(103);
        assertEquals(111, subMenu());
        key(DOWN);
        assertEquals("only the first recipe below level 5", 0, intOf("recipeType"));
        // Five wind and 23 money fall one short of the price of 24. Four wind and 30 money lack an
        // essence. Neither attempt starts the craft or spends money.
        give("windCount", 5);
        hero().money = 23;
        key(SELECT);
        assertTrue("材料不足 without the money", (Boolean) get(canvas, "insufMaterial"));
        set(canvas, "windCount", 4);
        hero().money = 30;
        key(SELECT);
        assertTrue("材料不足 without the essences", (Boolean) get(canvas, "insufMaterial"));
        assertFalse((Boolean) get(canvas, "itemStrengthening"));
        assertEquals(30, hero().money);
        set(canvas, "windCount", 5);
        // Five wind and 30 money start the craft, which takes 24 money and all five essences.
        key(SELECT);
        assertTrue((Boolean) get(canvas, "itemStrengthening"));
        assertEquals(6, hero().money);
        assertEquals(0, intOf("windCount"));
        key(DOWN);
        key(SELECT);
        assertEquals("全吸纳", get(canvas, "craftingStatus"));
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        assertEquals(MAP, state());
        set(canvas, "craftingNum", 20);
        set(canvas, "storyStage", 2);
        // With craft progress set to 20, one fight won in a single blow against monster 0 sets
        // craftSucceeded by the time the result panel shows, and the sword is already in the bag.
        travel(2);
        meet(0);
        hero().attack = 5000;
        act(1);
        waitFor(() -> (Boolean) get(canvas, "fightResultShown"), 5000);
        assertTrue((Boolean) get(canvas, "craftSucceeded"));
        assertEquals(1, intOf("whiteRainbowSwordCount"));
        win();
        // A second craft starts, and UP then SELECT reaches the entry that abandons it.
        menu(103);
        give("windCount", 5);
        hero().money = 30;
        key(SELECT);
        assertTrue((Boolean) get(canvas, "itemStrengthening"));
        key(UP);
        key(SELECT);
        assertFalse("取消练制 abandons the craft", (Boolean) get(canvas, "itemStrengthening"));
        // At level 20, with two of each essence and 216 money, a craft starts again and its absorb
        // entry is chosen. Progress 99 then lets one won fight give the rebuild pill.
        GameData.playerLevel = 20;
        for (String essence : new String[] {"windCount", "fireCount", "waterCount", "thunderCount"}) {
            give(essence, 2);
        }
        hero().money = 216;
        key(UP);
        key(SELECT);
        key(DOWN);
        key(SELECT);
        set(canvas, "craftingNum", 99);
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        meet(1);
        act(1);
        waitFor(() -> (Boolean) get(canvas, "fightResultShown"), 5000);
        assertEquals("再造丹 at 100 points", 1, intOf("rebuildPillCount"));
    }

    @Test
    public void aSaveThatFailsGivesTheKeysBack() {
        // The emulator's record store manager is swapped for one that reports no free space, so
        // the save in the system page fails. The finally block puts the old manager back so later
        // saves work. saveDone stays false, and back still returns to 104.
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = phone.getRecordStoreManager();
        phone.setRecordStoreManager(new MemoryRecordStoreManager() {
            @Override
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0; // the phone's storage is full
            }
        });
        try {
            menu(104);
            key(SELECT);
        } finally {
            phone.setRecordStoreManager(stores);
        }
        assertFalse((Boolean) get(canvas, "saveDone"));
        key(SOFT_RIGHT);
        assertEquals(104, subMenu());
    }

    @Test
    public void theShopSellsBuysAndTradesEssences() {
        set(canvas, "storyStage", 2);
        // The NPC with code 113 opens a shop with flag 2, where two SELECTs leave shopMode at 0.
        talk(113);
        assertEquals(SHOP, state());
        assertEquals(2, intOf("shopFlag"));
        keys(SELECT, 2);
        assertEquals("the trainer neither buys nor sells", 0, intOf("shopMode"));
        key(SOFT_RIGHT);
        // The NPC with code 114 opens flag 1, and LEFT then SELECT choose buying.
        talk(114);
        assertEquals(SHOP, state());
        assertEquals(1, intOf("shopFlag"));
        key(LEFT);
        key(SELECT);
        assertEquals("购买", 1, intOf("shopMode"));
        // The first row costs 20. With 30 money one is bought, goldCount goes from the new game's
        // 1 to 2, and 10 money remains.
        hero().money = 30;
        key(SELECT);
        assertEquals(2, intOf("goldCount"));
        assertEquals(10, hero().money);
        // The second row costs 15. With 10 money the buy is refused with insufMoney set, and
        // moving away and back clears the flag. With exactly 15 the buy goes through and leaves 0.
        key(DOWN);
        key(SELECT);
        assertTrue("银两不足", (Boolean) get(canvas, "insufMoney"));
        assertEquals(0, intOf("smallElixirCount"));
        key(UP);
        key(DOWN);
        assertFalse((Boolean) get(canvas, "insufMoney"));
        hero().money = 15;
        key(SELECT);
        assertEquals(1, intOf("smallElixirCount"));
        assertEquals(0, hero().money);
        // The third row trades essences. With none, the same flag is set.
        key(DOWN);
        key(SELECT);
        assertTrue("材料不足", (Boolean) get(canvas, "insufMoney"));
        // Ten of each essence are added. Each row from the third trades all ten of one essence.
        // Together they bring max hp to 230 and max mp to 150, add 3 attack and 2 defence, and the
        // four spent kinds leave the bag.
        String[] essences = {"windCount", "fireCount", "waterCount", "thunderCount"};
        for (String essence : essences) {
            give(essence, 10);
        }
        int items = intOf("numOfItems"), attack = hero().attack, defense = hero().defense;
        for (String essence : essences) {
            key(SELECT);
            assertEquals(0, intOf(essence));
            key(DOWN);
        }
        assertEquals(230, hero().maxHp);
        assertEquals(150, hero().maxMp);
        assertEquals(attack + 3, hero().attack);
        assertEquals(defense + 2, hero().defense);
        assertEquals("the spent essences leave the bag", items - 4, intOf("numOfItems"));
        // Back to the mode choice, where RIGHT then SELECT choose selling (mode 2). The one small
        // elixir bought earlier sells for 40.
        key(SOFT_RIGHT);
        assertEquals(0, intOf("shopMode"));
        key(RIGHT);
        key(SELECT);
        assertEquals("贩卖", 2, intOf("shopMode"));
        int money = hero().money;
        pick(4);
        key(SELECT);
        assertEquals(money + 40, hero().money);
        assertEquals(0, intOf("smallElixirCount"));
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        assertEquals(MAP, state());
    }

    /** Saves through 系统 / 保存进度 and reads back the 54 records. */
    private static int[] save() throws Exception {
        menu(104);
        assertEquals(109, subMenu());
        key(SELECT);
        assertTrue("保存成功", (Boolean) get(canvas, "saveDone"));
        // Record ids start at 1. Each record holds one int, read back as four big-endian bytes.
        RecordStore store = RecordStore.openRecordStore("rec4", false);
        int[] values = new int[store.getNumRecords()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(i + 1))).readInt();
        }
        store.closeRecordStore();
        // Waits for the saving flag to clear, so the game takes keys again before save returns.
        waitFor(() -> !(Boolean) get(canvas, "saving"), 3000);
        return values;
    }

    @Test
    public void saveThenLoadBringsTheGameBack() throws Exception {
        set(canvas, "storyStage", 4);
        // Values that a new game would reset, including a craft under way and a position off the
        // start, are set before saving so the load can be told apart from a new game.
        hero().money = 321;
        give("fireCount", 7);
        set(canvas, "craftingInProgress", 1);
        set(canvas, "craftingNum", 12);
        set(canvas, "absorbMode", 1);
        GameData.posX = 128;
        GameData.posY = 112;
        int[] saved = save();
        assertEquals(54, saved.length);
        // DOWN and SELECT on the system page go to the title.
        key(DOWN);
        key(SELECT);
        assertEquals(TITLE, state());
        // A new game shows the money reset to 0. Then title entry 186 loads the save straight onto
        // the map.
        newGame();
        assertEquals(0, hero().money);
        title();
        set(canvas, "mainMenuSelection", 186);
        key(SELECT);
        assertEquals(MAP, state());
        assertEquals(4, intOf("storyStage"));
        assertEquals(321, hero().money);
        assertEquals(7, intOf("fireCount"));
        assertEquals(128, GameData.posX);
        assertEquals(112, GameData.posY);
        assertTrue("the craft goes on", (Boolean) get(canvas, "itemStrengthening"));
        assertEquals("全吸纳", get(canvas, "craftingStatus"));
        // Saving again after the load must give the same 54 values, so each saved value came back.
        assertArrayEquals("every value comes back", saved, save());
    }

    @Test
    public void theMapThemePlaysOnTheMapAndTheFightThemeInFights() {
        // themes[0] plays on the map and themes[1] in fights. Meeting a monster stops the map
        // theme, and winning switches the themes back.
        Player[] themes = (Player[]) get(canvas, "themes");
        assertEquals(Player.STARTED, themes[0].getState());
        set(canvas, "storyStage", 2);
        travel(2);
        meet(0);
        assertEquals(Player.STARTED, themes[1].getState());
        assertNotEquals(Player.STARTED, themes[0].getState());
        hero().attack = 5000;
        win();
        assertEquals(Player.STARTED, themes[0].getState());
        assertNotEquals(Player.STARTED, themes[1].getState());
    }
}
