/*
 * Runs the whole game on one full-screen 176x208 FullCanvas. A display thread calls repaint about
 * every 20 ms, and paint either draws the walking map through TileMap, Hero and EnemyManager into
 * a back buffer and checks for monster contact, or steps the fight animation and draws the current
 * gameState. Key presses and soft-key commands go through onUp, onDown, onSelect and onBack, which
 * switch gameState and subMenu and change the inventory counters and story fields kept on this
 * object. A nested AnimationThread, started from the constructor, swings the main-menu banner and
 * clears timed notice flags, so both threads write several of these fields. The static
 * inputEnabled flag is turned off around loads, fights and transitions so that keys pressed
 * meanwhile are dropped. Progress is saved as 54 ints, one per record in the record store "rec4",
 * and read back in the same slot order.
 */
package NetClient;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 *
 *渲染线程
 *
 */
public class GameCanvas extends FullCanvas implements  Runnable{

	/**
	 * Random source for the map pickup roll in rollItemReward and for the extra money
	 * AnimationThread grants for pickup code 5.
	 */
	private Random rnd = new Random();
	private WuLinMIDlet midlet;
	/**
	 * Graphics of the most recent paint that did not take the map branch; startFight draws its
	 * fight notice directly on it. The intro and the main menu pass through that branch before any
	 * map paint, so it is set before the first fight can start.
	 */
	private Graphics canvasGraphics; //画布对象
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private RecordStore recordStore;
	public int lastGameAction;
	/**
	 * Set by saveGame once the store holds a record. renderSubMenu draws the success box while it
	 * is set, and AnimationThread clears it together with saving.
	 */
	private boolean saveDone;
	private TileMap gameMap; //地图类
	private Hero hud; //英雄
	private EnemyManager monsters; //怪物
	private Thread thread;
	/**
	 * Off-screen image the size of SCREENWIDTH by SCREENHEIGHT. Map frames are composed here and
	 * copied in one drawImage. The title, dialog, shop and fight scenes are built here once and
	 * redrawn as a backdrop on each frame.
	 */
	private Image backBuffer = Image.createImage(176, 208);//后缓冲区
	private Graphics bufferGraphics = backBuffer.getGraphics();
	private int SCREENWIDTH = 176; //屏幕宽
	private int SCREENHEIGHT = 208; //屏幕高
	private int STRINGHEIGHT = 14;
	/**
	 * Width of the nine black bars that cover the sub-menu while it opens. With fadeSize 20 and
	 * fadeIncrement 1, the first opening goes to 21, turns, and counts down to -1; fadeSize then
	 * resets to 20 and transitionDone becomes true. fadeIncrement keeps its negative sign, so
	 * later openings simply count 20 down to -1.
	 */
	private int fadeSize = 20;
	private int fadeIncrement = 1;
	private boolean transitionDone = false;

	private Image splashImage;
	private Image introImage = null;
	/**
	 * Rises by 4 on each intro paint. The splash stays until the timer reaches 360, that is 90
	 * paints, and is then replaced by the main menu.
	 */
	private int introTimer = 0;

	private Image titleLogo; //标题图片
	private Image bannerImage;

	/**
	 * bannerX and bannerY place the two-frame gourd image on the main menu. bannerShake (0 or 1)
	 * selects which half is visible, and bannerSpeed is the vertical step AnimationThread adds
	 * every 70 ms. bannerSwinging is true while that swing runs and the menu label is hidden.
	 */
	private int bannerX = 98;
	private int bannerY = 92;
	private int bannerShake;
	private int bannerSpeed = -10;
	private boolean bannerSwinging = false;

	/**
	 * Counts map paints while GameData.isBusy is set. Once it passes 50 it resets and clears
	 * isBusy, so the loading box lasts 51 frames; the reset also keeps the byte from wrapping.
	 */
	private byte loadingTimer = 0;
	private String endingText = "";
	private String currentGlyph = "";
	/**
	 * Index of the first of the eight help lines shown; onUp clamps it at 0 and onDown at
	 * helpLength - 8.
	 */
	private int helpScroll = 0;

	private boolean pendingMapChange = false;
	/**
	 * Set when loadGame cannot open the store. The main menu then shows the no-record box and
	 * ignores up and down, and the next select only clears the flag.
	 */
	private boolean noSaveRecord = false;
	private boolean skillCast = false;
	private boolean saving = false;
	private int helpLength;

	/**
	 * pendingChange drives the map-change curtain drawn in paint. flipScale grows by flipStep (3)
	 * each frame until it passes 30, then shrinks. The run 3, 6, ..., 33, 30, ..., 3, 0 ends when
	 * the value drops below 3, which restores flipStep to 3 and clears pendingChange. changeMap
	 * loads the new map only while flipStep is negative, so the swap happens during the shrinking
	 * half.
	 */
	private boolean pendingChange = false; //切换地图的效果
	private int flipScale = 0;
	private int flipStep = 3;
	private Image monsterImage = null;
	/**
	 * The hero's idle sprite in fights, a sheet two frames wide and four rows high; renderFight
	 * shows one cell of it. releaseImages leaves it alone, and loadMonsterImages reloads it if it
	 * is ever null.
	 */
	private Image effectImage = GameData.loadImage("/images/44.png");
	private Image heroImage = null;
	private Image heroTurnImage = null;
	/**
	 * Column of heroTurnImage shown by the skill animations. It alternates between 0 and 1, and
	 * attack type 3 also uses column 2 of a three-column sheet.
	 */
	private int animFrame = 0;
	private Image enemyImage;
	private Image enemyImage2;
	private Image attactPic;
	private Image barImage;
	private Image frameImage;
	private Image pointerImage;
	private Image dialogHand;

	private static boolean shouldEndBattle = false;
	/**
	 * Fight-scene coordinates. heroHomeX is where the hero rests between actions. heroX moves 7 px
	 * left per frame during an attack and is reset to heroHomeX afterwards. enemyX is shifted by
	 * the knock-back helpers and reset to 25 after each monster charge.
	 */
	private int heroHomeX = 110;
	private int spawnX = 35;
	private int heroX = 110;
	private int heroY = 90;
	private int enemyX = 35;
	private int enemyY = 90;
	/**
	 * enemyFrame alternates between 0 and 1 to pick the monster sprite's column; walkPhase
	 * alternates between 1 and 2 during hero attacks.
	 */
	private int enemyFrame = 0;
	private int walkPhase = 1;
	/**
	 * Index into EnemyManager's arrays and into TileMap.monsterTypes for the current fight. In the
	 * level-16, stage-10 chain, endFight also uses it as the fight counter.
	 */
	private int monsterIndex;
	/**
	 * Set when a fight ends by a kill or an escape. renderFight then shows the result panel
	 * instead of the command bar, and endFight clears the flag.
	 */
	private boolean enemyDefeated = false;
	/**
	 * While either flag is set, tickGain adds one gold medicine or one small elixir after 101 map
	 * frames.
	 */
	private boolean goldGainPending;
	private boolean elixirGainPending;
	/**
	 * Short notices; AnimationThread clears every one of them 1500 ms after it sees any of them
	 * set.
	 */
	private boolean tipNotice;
	private boolean readyNotice;
	private int gainTimer = 0;
	private boolean gainNotice;
	private boolean payNotice;

	/**
	 * Purchase counters shown beside the buy list. buyQty1 counts gold medicine and buyQty3 counts
	 * small elixir bought on this visit. onBack zeroes all six when the shop is left from its
	 * first screen.
	 */
	private int buyQty1;
	private int buyQty2;
	private int buyQty3;
	private int buyQty4;
	private int buyQty5;
	private int buyQty6;

	/**
	 * Gates flashScreen, which flashes the device backlight on hits.
	 */
	private boolean effectsEnabled = true;

	private boolean soundOn = true; //声音开关
	private Player[] themes = new Player[2]; //0 地图主题，1 战斗主题
	/**
	 * Cursor in the system list: 1 is save, 2 is return to the main menu. Opening the list sets it
	 * to 1.
	 */
	private int saveMenuChoice = 2;
	/**
	 * Shared bob offset for the three pointer helpers. Each call moves it one step from 0 down to
	 * -5 and then back to 0, so a frame that draws two pointers advances it twice.
	 */
	private int pointerOffset = 0; //光标闪动
	private int gameState = 196;

	//分辨状态
	private final int stateIntro = 196;
	/**
	 * State codes compared against gameState. They are final fields with constant values, which
	 * lets them serve as switch case labels; a new state needs a value distinct from the rest.
	 */
	private final int stateMainMenu = 197;
	private final int stateMap = 198;
	private final int stateDialog = 202;
	private final int stateFight = 199;
	private final int stateSubMenu = 200;
	private final int stateShop = 201;
	private final int stateDefeat = 204;
	private final int stateEnding = 205;
	private final int stateCredits = 206;
	private final int stateOption = 207;
	private final int stateHelp = 208;
	private final int stateReserved = 260;

	private int textX = 12;
	private int textY = 167;

	/**
	 * Story progress, counting up from 1. It picks the dialog script in loadDialog and gates the
	 * map triggers in onUp and changeMap and the fight follow-ups in endFight. The '%' marker
	 * raises it through advanceStory.
	 */
	public int storyStage = 1;
	/**
	 * Side-dialog branch 1, 2 or 3, chosen by onUp before enterDialog. drawDialog sets it to 100
	 * when a branch ends, which sends loadDialog back to the main script.
	 */
	private int dialogBranch;
	/**
	 * Number of times each branch has reached an end marker; onUp reads these counts to decide
	 * which talk or shop a trigger opens next.
	 */
	private int branch1Count;
	private int branch2Count;
	private int branch3Count;

	//主界面菜单
	private boolean messageShown = false;
	/**
	 * Main-menu cursor, cycling from 185 to 189 with wrap-around in onUp and onDown.
	 */
	private int mainMenuSelection = 185;
	private final int newGameOption = 185;
	private final int loadOption = 186;
	private final int helpOption = 187;
	private final int aboutOption = 188;
	private final int exitOption = 189;

	/**
	 * Current sub-menu page. renderSubMenu draws the tab highlight at 28 + 40 * (subMenu - 101),
	 * so the four tab codes 101 to 104 must stay consecutive, in the order items, skills, gourd,
	 * system. For example, subMenuGourd gives y 108, around its label at 110.
	 */
	private static int subMenu = 101;
	private final int subMenuItems = 101;
	private final int subMenuSkills = 102;
	private final int subMenuGourd = 103;
	private final int subMenuSystem = 104;
	private final int subMenuItemList = 105;
	private final int subMenuSkillsList = 106;
	private final int subMenuInFight = 107;
	private final int subMenuSaving = 108;
	private final int subMenuSystemList = 109;
	private final int subMenuSaveConfirm = 110;
	private final int subMenuCrafting = 111;
	private final int subMenuOptions = 112;

	/**
	 * Crafting state. recipeType is the selected recipe, 0 to 9. craftingChoice is the cursor over
	 * no, full and half absorption and cancel (0 to 3) while a recipe runs. craftingNum holds the
	 * essence points gathered toward the recipe. absorbMode 0, 1 or 2 sets how much fight
	 * experience goes into craftingNum. craftingInProgress mirrors itemStrengthening as 0 or 1 for
	 * the save record.
	 */
	private int recipeType = 0;
	private int craftingChoice = 0;
	/**
	 * True from paying for a recipe in craftItem until addCraftPoints finishes it or the player
	 * cancels. loadGame rebuilds it from craftingInProgress.
	 */
	private boolean itemStrengthening = false;
	private int craftingInProgress = 0;
	private int craftingNum = 0;
	private int absorbMode = 0;
	private String craftingStatus = "不吸纳";
	private boolean craftSucceeded = false;
	private boolean insufMaterial = false;

	/**
	 * Item codes stored in items[] and in GameData.weaponId, and used as case labels in useItem,
	 * sellItem and equipWeapon. A weaponId of 0 means no sword is equipped.
	 */
	private final int ITEM_WIND = 1;
	private final int ITEM_FIRE = 2;
	private final int ITEM_GOLD = 3;
	private final int ITEM_SMALL_ELIXIR = 4;
	private final int ITEM_WATER = 5;
	private final int ITEM_THUNDER = 6;
	private final int ITEM_XUANIRON = 7;
	private final int ITEM_DRAGON = 8;
	private final int ITEM_LONGYUAN = 9;
	private final int ITEM_WHITE_RAINBOW = 10;
	private final int ITEM_ICE = 11;
	private final int ITEM_MATCHLESS = 12;
	private final int ITEM_RETURN = 13;
	private final int ITEM_BLOOD = 14;
	private final int ITEM_LIFE = 15;
	private final int ITEM_SOUL = 16;
	private final int ITEM_EXTREME = 17;
	private final int ITEM_REBUILD = 18;

	//背包
	private int[] items = new int[19];
	private boolean shouldGainItem = false;
	private boolean scriptedGain = false;
	private int gainedItem;
	private boolean equipmentChanged = false;

	private final int SKILL_FIERYSWORD = 32;
	private final int SKILL_FEIYUE = 33;
	private final int SKILL_RAINSWORD = 35;
	private final int SKILL_ZHULONG = 36;
	private final int SKILL_REBORNSWORD = 31;
	private final int SKILL_ZHAISHUN = 34;

	/**
	 * Number of skills learned, 1 to 5. It sets how many skill rows are drawn and where
	 * selectedSkillIndex wraps.
	 */
	private int skillNumber = 1;
	private int selectedSkillIndex = 1;
	/**
	 * Set when a chosen skill costs more MP than the hero has. While it is set the fight shows a
	 * notice and left and right do nothing; the next select only clears it.
	 */
	private boolean mpShortage = false;
	/**
	 * The attack in progress: 0 is the normal strike and 1 to 5 are the skills in list order. It
	 * picks the images in loadHeroImages, the animation in drawBattle and how far left heroX runs
	 * in updateFight.
	 */
	private int attackType;

	/**
	 * Positions of the four sparks drawn by drawSparks, reset to x 80 when skill 1 or skill 5 is
	 * cast.
	 */
	private int[] xSpark = new int[4];
	private int[] ySpark = new int[4];
	/**
	 * Armed when a normal attack starts with the hero at home. The next updateFight passes
	 * hud.attack to the monster once and clears it.
	 */
	private boolean attackDone = false;
	/**
	 * Row offset of the item list, 0 or negative. It drops by one for each step the selection
	 * moves below row 8 and rises again on the way back up.
	 */
	private int scrollDelta = 0;
	private static int selectedItemIndex = 1;

	/**
	 * Number of item kinds whose count is above zero, kept by hand. Every path that takes a count
	 * from 0 to 1 adds one, and every path that takes a count from 1 to 0 subtracts one.
	 * renderItemList's loop depends on this number matching the nonzero kinds. The starting value
	 * of 2 matches the one gold medicine and one sword set below.
	 */
	private int numOfItems = 2; //物品种类的个数
	private int windCount = 0;
	private int fireCount = 0;
	private int thunderCount = 0;
	private int waterCount = 0;
	private int goldCount = 1;
	private int smallElixirCount = 0;
	private int returnPillCount = 0;
	private int bloodJadeCount = 0;
	private int lifepillCount = 0;
	private int soulpillCount = 0;
	private int extremeRainbowSwordPillCount = 0;
	private int rebuildPillCount = 0;

	//武器个数
	private int xuanIronSwordCount = 1;
	private int dragonSwordCount = 0;
	private int whiteRainbowSwordCount = 0;
	private int iceRainbowSwordCount = 0;
	private int matchlessSwordCount = 0;
	private int longyuanSwordCount = 0;

	/**
	 * Which counter conversation is open. 1 is the merchant with buy and sell, 2 and 50 only show
	 * a line of text, and 4 is the sparring prompt that onSelect can turn into a forced fight.
	 */
	private int shopFlag = 0;
	/**
	 * True when buy is highlighted on the merchant's first screen, false when sell is.
	 */
	private boolean selectedShopItem;
	/**
	 * Merchant screen: 0 is the buy/sell choice, 1 the buy list and 2 the sell list, which is the
	 * item list. shopItemIndex is the buy-list row, 1 to 6.
	 */
	private int shopMode = 0;
	private int shopItemIndex = 1;
	private boolean insufMoney = false;

	/**
	 * Full text of the loaded script. drawDialog walks it one character at a time, with
	 * mainDialogPos for the main script and branchDialogPos for side branches.
	 */
	private String strDialog;
	private String tempDialog = "";
	/**
	 * tempDialog holds the last character read; when it is a stop marker the reading loop halts.
	 * lineCharCount counts the characters read on the current page and caps a page at two lines.
	 */
	private int lineCharCount = 0;
	private int branchDialogPos = 0;

	/**
	 * Copy of GameData.monsterCount for the current map, taken after each loadMap; the map branch
	 * of paint loops over this many monsters.
	 */
	private static int monsterCount = 10;
	/**
	 * Fight command cursor: 1 attack, 2 skills, 3 items, 4 escape, wrapping at both ends.
	 */
	private int selectedIndex = 1;
	/**
	 * Vertical bob of the selected fight icon, bouncing between about 0 and 10 by iconBobStep on
	 * each fight frame.
	 */
	private int iconBob = 0;
	private int iconBobStep = 1;

	/**
	 * Fight flags. forcedFight blocks escape. escapeFailed and fightResultShown show their panels.
	 * monsterTurn starts the monster's charge once the hero is idle, and heroAttacking runs the
	 * hero's attack animation. escaping makes updateFight end the fight as fled, and actionReady
	 * is cleared while an action runs.
	 */
	private boolean forcedFight = false;
	private boolean escapeFailed = false;
	private boolean fightResultShown = false;
	private int numOfExperience;
	/**
	 * Money shown on the result panel, from the same formula that endFightReward passes to the
	 * hero.
	 */
	private int numOfMoney;
	private boolean monsterTurn = false;
	private boolean heroAttacking = false;
	private boolean escaping = false;
	private boolean actionReady = true;
	private int mainDialogPos = 0;
	private boolean readingBranch;
	private int dialogMark;
	private int dialogLimit;

	/**
	 * One-shot flags armed by castSkill, so that skills 2 to 5 each apply their hit exactly once
	 * while heroX crosses their trigger point.
	 */
	private boolean flagFireSword = false;
	private boolean flagIce = false;
	private boolean flagGoldSword = false;
	private boolean flagStarSword = false;

	/**
	 * Direction keys held down. keyPressed, onUp and onDown set them, and any key release clears
	 * all four. While one is set, each map paint repeats the move and advances the walk frame.
	 */
	private boolean upPressed = false;
	private boolean downPressed = false;
	private boolean leftPressed = false;
	private boolean rightPressed = false;
	/**
	 * True while loadGame runs; keyPressed and handleCommand skip select during that time.
	 */
	private boolean loadingRecord = false;
	private int creditsPage;
	public boolean mapChanged = false; //地图是否改变
	private AnimationThread animThread;

	/**
	 * Static so that AnimationThread can re-enable input at the end of a banner swing. Many paths
	 * turn it off before slow work and back on afterwards.
	 */
	private static boolean inputEnabled = true;
	/**
	 * Set when a side branch reaches its end marker. It stops drawDialog from reading further
	 * until enterDialog clears it.
	 */
	private static boolean dialogEnded = false;
	/**
	 * Resume points for branches 1 to 3, saved when a branch ends and copied into branchDialogPos
	 * the next time that branch opens.
	 */
	private static int savedDialogPos1 = 0;
	private static int savedDialogPos2 = 0;
	private static int savedDialogPos3 = 0;
	/**
	 * Counts display-loop iterations; run calls System.gc every 3000 of them, so at least 60 s
	 * apart given the 20 ms sleep.
	 */
	private static int frameCounter = 0;


	/**
	 * Builds the game objects, loads the splash and starts the display thread. inputEnabled stays
	 * false until renderState leaves the intro. AnimationThread starts itself in its own
	 * constructor, so it runs from this point on.
	 */
	public GameCanvas (WuLinMIDlet midlet){
		inputEnabled = false;
		this.midlet = midlet;
		animThread = new AnimationThread(this);
		gameMap = new TileMap(this);
		hud = new Hero(gameMap);
		monsters = new EnemyManager(gameMap);
		monsterCount = GameData.monsterCount;
		splashImage = GameData.loadImage("/images/114.png");
		this.thread = new Thread(this);
		this.thread.start();
		gameState = stateIntro;
		introTimer = 0;
		System.out.println("init the game in constructor ok");
	}

	/**
	 * Pauses the calling thread. It is only called from AnimationThread.run.
	 */
	private void sleepMs(int ms){
		try{
			Thread.sleep(ms);
		} catch (InterruptedException e){

		}
	}

	/**
	 * Routes soft-key commands. OK selects unless a load or save is running, and BACK goes back
	 * unless a save is running. Both do nothing while inputEnabled is false.
	 */
	public void handleCommand(Command command, Displayable displayable) {
		if (inputEnabled) {
			if (command.getCommandType() == Command.OK) {
				if (!loadingRecord && !saving) {
					this.onSelect();
				}
			}
			else if (command.getCommandType() == Command.BACK && !saving) {
				this.onBack();
			}
		}
	}

	/**
	 * Called for each repaint. The map state composes the map, hero and monsters into backBuffer
	 * and copies it to the screen. It then draws the curtain, repeats held moves, ticks pickups,
	 * draws the loading box and checks monster contact. Every other state first steps the fight
	 * and then draws through renderState.
	 */
	protected void paint(Graphics g ){
		if(gameState == stateMap){
			renderWorld(this.bufferGraphics);
			g.drawImage(backBuffer, 0, 0, 0);
			//切换地图的效果
			if(this.pendingChange) {
				g.setClip(0, 0, SCREENWIDTH, SCREENHEIGHT);
				g.setColor(0);
				flipScale += flipStep;
				if (flipScale > 30) {
					flipStep = -flipStep;
				}
				if (flipScale < 3) {
					flipStep = -flipStep;
					flipScale = 0;
					this.pendingChange = false;
				}
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 7; j++) {
						g.fillRect(i * 30, j * 30, flipScale, flipScale);
					}
				}
				// Only levels 1, 13, 9, 16 and 5 have their own title; any other level shows the
				// generic outdoor label.
				String name;
				if (GameData.mapLevel ==1){
					name = "逍遥派";
				}
				else if (GameData.mapLevel ==13){
					name = "五毒教";
				}
				else if (GameData.mapLevel ==9){
					name = "天王帮";
				}
				else if (GameData.mapLevel == 16){
					name = "剪刀帮";
				}
				else if (GameData.mapLevel == 5){
					name= "月华派";
				}
				else {
					name = "野外";
				}
				g.setColor(0xffffff);
				g.drawString(name, SCREENWIDTH / 2 - 18, 20, 0);
			}

			// A held direction flag repeats the move on every map frame, so keeping a key down
			// walks continuously. Codes 20 to 23 are the ones onUp, onDown and keyPressed send for
			// up, down, left and right. Moves wait while a map load is busy.
			if(!GameData.isBusy)
			{
				if(upPressed){
					this.hud.applyAction(20, 0);
				}
				else if (downPressed)
				{
					this.hud.applyAction(21, 0);
				}
				else if(leftPressed){
					this.hud.applyAction(22, 0);
				}
				else if(rightPressed){
					this.hud.applyAction(23, 0);
				}
			}

			// tickGain counts map frames, so pending pickups only arrive while the map is shown.
			tickGain();

			if(GameData.isBusy)//正在加载的地图
			{
				System.out.println("loading");
				this.bufferGraphics.setClip(0, 0, SCREENWIDTH, SCREENHEIGHT);
				this.bufferGraphics.setColor(0);
				this.bufferGraphics.fillRect(SCREENWIDTH / 2 - 40, SCREENHEIGHT / 2 - 5, STRINGHEIGHT * 5, STRINGHEIGHT + 10);
				this.bufferGraphics.setColor(0xffffff);
				this.bufferGraphics.drawRect(SCREENWIDTH / 2 - 39, SCREENHEIGHT / 2 - 4, STRINGHEIGHT * 5 - 2, STRINGHEIGHT + 8);
				this.bufferGraphics.setColor(0x668855);
				this.drawLabel(bufferGraphics, "载入……", SCREENWIDTH / 2 - 30, SCREENHEIGHT / 2, 0);
				// After 51 frames of the box the busy flag is cleared, which also lets held moves
				// resume.
				this.loadingTimer++;
				if (this.loadingTimer > 50) {
					this.loadingTimer = 0;
					GameData.isBusy = false;
				}
			}

			// Monsters exist only away from the five named levels. Each living monster within 50
			// px of the hero on both axes gets command 2, and the rest get command 1. No monster
			// is checked while the curtain runs.
			if(GameData.mapLevel!=1&&GameData.mapLevel!=5&&GameData.mapLevel!=9&&GameData.mapLevel!=13&&GameData.mapLevel!=16){
				for(int i =0;i<monsterCount;i++) //画出怪物
				{
					if(this.monsters.getHealth(i)>0 && !this.pendingChange)
					{
						if(Math.abs(this.monsters.posX[i]-GameData.posX)<50 && Math.abs(this.monsters.posY[i]-GameData.posY)<50){
							this.monsters.handleCommand(i, 2, 0);
							// Contact is tested against the hero's feet: |dx| < 16 and |dy - 16| <
							// 14, where dy is monster y minus hero y. For a monster at (100, 116)
							// and the hero at (105, 100), dx is -5 and dy - 16 is 0, so the fight
							// starts. The break limits this to one fight per frame.
							if(Math.abs(this.monsters.posX[i]-GameData.posX)<16 && Math.abs(this.monsters.posY[i]-GameData.posY-16)<14 ){
								inputEnabled = false;
								this.startFight(i);
								try {
									Thread.sleep(50L);
								}
								catch(InterruptedException ex){

								}
								break;
							}
						}
						else
						{
							this.monsters.handleCommand(i, 1, 0);
						}
					}
				}
			}

			// Both branches clear the lock, so GameData.actionsLocked never outlasts the end of
			// the map frame that sees it.
			if (GameData.actionsLocked ) {
				if(this.pendingMapChange){
					GameData.actionsLocked = false;
				}
				else {
					GameData.actionsLocked = false;
				}
			}
		}
		else{
			// canvasGraphics is kept for startFight. updateFight runs before drawing, so each
			// fight frame shows the step just taken.
			this.canvasGraphics = g;
			this.updateFight();
			this.renderState(g);
		}

		System.gc();
	}


	/**
	 * On the next direction key or back, dismisses the escape-failed notice in a fight, or the
	 * shop's shortage notice in any state other than the main menu.
	 */
	private void clearFlags(){
		if(gameState == stateFight){
			this.escapeFailed = false;
		}else if(gameState != stateMainMenu && insufMoney){
			insufMoney = false;
		}
	}

	/**
	 * Handles raw keys. All input is dropped while inputEnabled is false, during a save, while
	 * GameData.actionsLocked is set and while the map curtain runs. Direction keys are read
	 * through getGameAction; soft keys are matched by their raw code.
	 */
	protected void  keyPressed (int keyCode)
	{
		if(inputEnabled) {
			int actionCode = keyCode;
			int gameAction = this.getGameAction(keyCode);
			this.lastGameAction = gameAction;

			if (!saving && !GameData.actionsLocked && !pendingChange) {
				if (gameAction == Canvas.UP) {
					this.onUp();
					this.clearFlags();
				} else if (gameAction == Canvas.DOWN) {
					this.onDown();
					this.clearFlags();
				} else if (gameAction == Canvas.LEFT) {
					if (gameState == stateMap) {
						this.leftPressed = true;
						this.hud.applyAction(22, 0);
					} else if (gameState == stateFight) {
						if (!mpShortage) {
							// Cycles 1 to 4 with wrap-around; blocked while the MP notice is up.
							this.selectedIndex--;
							if (selectedIndex < 1) {
								selectedIndex = 4;
							}
						}
					} else if (shopMode == 0) {
						// In any other state with shopMode 0 this toggles the buy/sell highlight,
						// which only shows on the merchant's first screen.
						selectedShopItem = !selectedShopItem;
					}
					clearFlags();
				} else if (gameAction == Canvas.RIGHT) {
					if (gameState == stateMap) {
						this.rightPressed = true;
						this.hud.applyAction(23, 0);
					} else if (gameState == stateFight) {
						if (!mpShortage) {
							this.selectedIndex++;
							if (selectedIndex > 4) {
								selectedIndex = 1;
							}
						}
					} else if (shopMode == 0) {
						selectedShopItem = !selectedShopItem;
					}
					clearFlags();
				} else if (actionCode != -6 && actionCode != -5) { //软键
					if (actionCode == -7) {
						onBack();
					}
				} else if (!loadingRecord) {
					onSelect();
				}
			}
		}
	}

	/**
	 * Confirms the current choice. Each case that loads or swaps resources turns inputEnabled off
	 * for the call, so keys pressed meanwhile are dropped.
	 */
	private void onSelect(){ //确定确认
		switch(this.gameState){
			case stateMainMenu:{//主菜单处理
				// While the no-record box is up, select only closes it.
				if(this.noSaveRecord){
					this.noSaveRecord = false;
					break;
				}
				switch (mainMenuSelection){
					case newGameOption:
						inputEnabled = false;
						startNewGame();
						inputEnabled = true;
						break;
					case loadOption:
						inputEnabled = false;
						this.loadGame();
						inputEnabled = true;
						break;
					case helpOption:
						this.gameState = stateHelp;
						resetHelpScroll();
						break;
					case aboutOption:
						this.gameState = stateCredits;
						creditsPage = 0;
						break;
					case exitOption:
						WuLinMIDlet.exitApp();
						break;
					default:
						break;
				}
				break;
			}
			case stateMap:
				inputEnabled = false;
				enterMenu();
				inputEnabled = true;
				break;

			case stateFight:
				if(mpShortage){
					mpShortage = false;
					break;
				}
				if (this.escapeFailed) {
					this.escapeFailed = false;
					break;
				}
				// Commands are accepted only while no action is running and the result panel is
				// not up. Skills, items and escape also wait until heroX is back at home.
				if (actionReady && !fightResultShown) {
					switch (selectedIndex) {
						case 1: //普通攻击
							this.attackType = 0;
							this.actionReady = false;
							if (!monsterTurn) {
								this.heroAttacking = true;
								this.monsterTurn = false;
								// heroX at heroHomeX-1 or more means the last attack has returned
								// home. Actions are only accepted then.
								if (this.heroX >= this.heroHomeX - 1) {
									attackDone = true;
								}
							}
							break;
						case 2: //技能
							if (this.heroX >= this.heroHomeX - 1) {
								GameData.inFight = true;
								subMenu = subMenuSkillsList;
								this.gameState = stateSubMenu;
							}
							break;
						case 3: //物品
							if (this.heroX >= this.heroHomeX - 1) {
								GameData.inFight = true;
								subMenu = subMenuItemList;
								this.gameState = stateSubMenu;
							}
							break;
						case 4: //逃跑
							if (this.heroX >= heroHomeX - 1) {
								// Escape works unless the fight is forced or the level is 16; in
								// those cases the failure notice shows.
								if(!forcedFight && GameData.mapLevel!=16){
									escaping = true;
									actionReady = true;
									break;
								}
								escapeFailed = true;
							}
							break;
						default:
							break;
					}
				}
				break;
			case stateSubMenu:
				// Menu picks in subMenuItems to subMenuSystem wait for the reveal to finish
				// (transitionDone).
				if (subMenu == subMenuSystem) { //系统菜单
					if(this.transitionDone){
						subMenu = subMenuSystemList;
						this.saveMenuChoice = 1;
					}
					break;
				}
				// The system list has two entries. Choice 2 tears down the map, images and script
				// and shows the title again; choice 1 saves, with input off while saveGame writes.
				if(subMenu == subMenuSystemList){
					if(this.saveMenuChoice == 2) //回主菜单
					{
						inputEnabled = false;
						this.gameMap.releaseImages();
						this.gameMap.releaseMapData();
						this.releaseImages();
						this.releaseFrameImage();
						this.onRecordSelected(0);
						this.strDialog = null;
						// drawTitleLogo bakes titleLogo into backBuffer and drops it right away,
						// so it is null here and the title screen is redrawn.
						if(this.titleLogo == null){
							drawTitleLogo();
						}
						this.gameState = stateMainMenu;
						inputEnabled = true;
						break;
					}
					if(this.saveMenuChoice == 1){ //保存
						inputEnabled = false;
						this.saveGame();
						inputEnabled = true;
					}
					break;
				}
				if(subMenu == subMenuItems){
					if(this.transitionDone){
						subMenu = subMenuItemList;
					}
					break;
				}
				if(subMenu == subMenuSkills){
					if(this.transitionDone){
						subMenu = subMenuSkillsList;
					}
					break;
				}
				// In a fight, picking a skill casts it and returns to the fight at once; castSkill
				// sets mpShortage instead when MP is short.
				if(GameData.inFight && subMenu == subMenuSkillsList){
					inputEnabled = false;
					this.castSkill();
					this.gameState = stateFight;
					subMenu = subMenuInFight;
					inputEnabled = true;
					break;
				}
				// Using an item from a fight returns to the fight; on the map the list stays open.
				if(subMenu == subMenuItemList){
					inputEnabled = false;
					this.useItem();
					if(GameData.inFight){
						this.gameState = stateFight;
						subMenu = subMenuInFight;
					}
					inputEnabled = true;
					break;
				}
				if(subMenu == subMenuGourd){
					if(this.transitionDone){
						subMenu = subMenuCrafting;
					}
					break;
				}
				// With no recipe running, select pays for the highlighted recipe through
				// craftItem. While one runs, choices 0 to 2 set how fight experience is split and
				// choice 3 cancels. Cancelling does not return the materials and money craftItem
				// took.
				if(subMenu == subMenuCrafting)
				{
					inputEnabled = false;
					if(!this.itemStrengthening)
					{
						craftItem();
						this.craftingChoice = 0;
						this.absorbMode = 0;
						this.craftingStatus = "不吸纳";
					}
					else if(this.craftingChoice == 0)
					{
						this.absorbMode = 0;
						this.craftingStatus = "不吸纳";
					}
					else if(this.craftingChoice == 1)
					{
						this.absorbMode = 1;
						this.craftingStatus = "全吸纳";
					}
					else if(this.craftingChoice == 2)
					{
						this.absorbMode = 2;
						this.craftingStatus = "半吸纳";
					}
					else {
						this.itemStrengthening = false;
						this.craftingInProgress = 0;
						this.absorbMode = 0;
						this.craftingStatus = "不吸纳";
					}
					inputEnabled = true;
				}
				break;
			case stateShop:
				inputEnabled = false;
				// Here only the merchant (shopFlag 1) reacts to select. On level 5 before stage 5,
				// select on the sparring prompt starts a forced fight against monster 0.
				if(shopFlag == 1)
					this.performShopAction();
				if (GameData.mapLevel == 5 && this.storyStage < 5 && shopFlag == 4) {
					this.gameState = stateFight;
					forcedFight = true;
					this.startFight(0);
				}
				inputEnabled = true;
				break;
			case stateOption:
				// Takes effect at the next playMusic call.
				this.soundOn = !this.soundOn;
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the sub-menu from the map. The monsters get command 15 and the hero command 13 first,
	 * the fight images are freed, and a 30 ms pause follows the collection request before the
	 * state switches.
	 */
	private void enterMenu(){
		this.monsters.handleCommand(0, 15, 0);
		this.hud.applyAction(13, 0);
		releaseImages();
		System.gc();
		sleepFor(30);
		this.gameState = stateSubMenu;
	}

	/**
	 * Backs out of the current screen; clearFlags runs at the end in every state.
	 */
	private void onBack(){
		switch(this.gameState){
			case stateFight:{
				// Back acts only after the result panel is up. endFight picks the next state. The
				// crafting choice then resets unless a recipe is still running, and resets fully
				// after a finished one.
				if (this.fightResultShown)
				{
					this.endFight();
					if (!this.itemStrengthening) {
						this.absorbMode = 0;
						this.craftingStatus = "不吸纳";
						this.craftingChoice = 0;
					}
					if (this.craftSucceeded) {
						this.absorbMode = 0;
						this.craftingStatus = "不吸纳";
						this.craftingChoice = 0;
						this.craftSucceeded = false;
					}
					this.fightResultShown = false;
					// endFight can lead into dialog or another fight, which set their own music;
					// only a plain return to the map restores map music here.
					if (this.gameState == stateMap)
					{
						playMusic(0);
					}
				}
				break;
			}
			case stateSubMenu:{
				switch (subMenu){
					case subMenuItems:
					case subMenuSkills:
					case subMenuGourd:
					case subMenuSystem:
						// The tabs return to the map only after the opening animation has
						// finished. Monsters and hero get commands 14 and 1, and transitionDone is
						// cleared so the next opening runs the animation again.
						if(transitionDone)
						{
							inputEnabled = false;
							this.releaseFrameImage();
							System.gc();
							sleepFor(30);
							this.monsters.handleCommand(monsterIndex, 14, 0);
							this.hud.applyAction(1, 0);
							this.gameState = stateMap;
							transitionDone = false;
							inputEnabled = true;
						}
						break;
					case subMenuItemList:
						// Lists opened from a fight go straight back to it; on the map they return
						// to their tab.
						if (GameData.inFight) {
							this.gameState = stateFight;
							subMenu = subMenuInFight;
							break;
						}
						subMenu = subMenuItems;
						break;
					case subMenuSkillsList:
						if (GameData.inFight) {
							this.gameState = stateFight;
							subMenu = subMenuInFight;
							break;
						}
						subMenu = subMenuSkills;
						break;
					// 108 is the value of subMenuSaving.
					case 108:
					case subMenuCrafting:
						subMenu = subMenuGourd;
						break;
					case subMenuSystemList:
					case subMenuSaveConfirm:
					case subMenuOptions:
						// All three return to the system tab.
						subMenu = subMenuItems;
						subMenu = subMenuSystem;
						break;
					default:
						break;
				}
				break;
			}
			case stateShop:
				// From the first screen, back leaves the shop and clears the purchase counts; from
				// a list, it returns to the first screen. The sparring prompt has no lists, so
				// back always leaves it.
				if (shopMode == 0) {
					this.gameState = stateMap;
					buyQty1 = 0;
					buyQty2 = 0;
					buyQty3 = 0;
					buyQty4 = 0;
					buyQty5 = 0;
					buyQty6 = 0;
				} else {
					shopMode = 0;
				}
				if (this.gameState == stateShop && shopFlag == 4) {
					this.gameState = stateMap;
				}
				break;
			case stateDialog:{
				// Back turns the dialog page. Clearing tempDialog removes the stop character that
				// ended the last page, and resetting lineCharCount starts a new page. The box is
				// then blanked and drawDialog continues from the saved position.
				tempDialog = "";
				lineCharCount = 0;
				this.bufferGraphics.setColor(0xffffff);
				bufferGraphics.fillRect(6, this.SCREENHEIGHT - 42, this.SCREENWIDTH - 14, 2 * this.STRINGHEIGHT + 8);
				drawDialog(bufferGraphics);
				break;
			}
			case stateDefeat:
				this.drawTitleLogo();
				this.gameState = stateMainMenu;
				break;
			case stateEnding:
				this.drawTitleLogo();
				this.gameState = stateMainMenu;
				break;
			case stateCredits:
			case stateOption:
			case stateHelp:
				System.gc();
				this.gameState = stateMainMenu;
				break;
			default:
				break;
		}
		this.clearFlags();
	}

	//逐字画出对话，遇到控制符号时停止
	private void drawDialog(Graphics g)
	{
		// Characters per line: the box is SCREENWIDTH wide and each character advances x by one
		// font height, minus one for the margin. With a 14 px font that is 176 / 14 - 1 = 11 per
		// line, and a page of two lines holds 22 characters.
		int dialogLength = this.SCREENWIDTH/this.font.getHeight()-1;
		int x = 0;
		int y = 0;
		// Branch scripts stop a page at '@', '+', '&' or '*'; '&' and '@' also end the branch.
		if(readingBranch){
			try{
				while(!dialogEnded && !tempDialog.equals("@") && !tempDialog.equals("+") && !tempDialog.equals("&") && !tempDialog.equals("*") && lineCharCount < 2*dialogLength){
					// Reading past the end of strDialog throws StringIndexOutOfBoundsException,
					// which the catch below logs.
					tempDialog = this.strDialog.substring(branchDialogPos, branchDialogPos + 1);
					// '&' ends the branch and saves the position after the marker, so the next
					// visit to the same branch resumes there. The script is then dropped and the
					// map returns.
					if(tempDialog.equals("&")){
						dialogEnded = true;
						lineCharCount = 0;
						readingBranch = false;
						if(this.dialogBranch ==1){
							this.branch1Count ++;
							savedDialogPos1 = branchDialogPos+1;
						}
						else if(this.dialogBranch ==2){
							this.branch2Count ++;
							savedDialogPos2 = branchDialogPos+1;
						}
						else if(this.dialogBranch ==3){
							this.branch3Count ++;
							savedDialogPos3 = branchDialogPos+1;
						}
						this.dialogBranch = 100;
						if(this.strDialog !=null)
							this.strDialog = null;
						System.gc();
						this.sleepFor(60);
						this.gameState = stateMap;
					}
					else if(tempDialog.equals("@")){
						dialogEnded = true;
						branchDialogPos = 0;
						lineCharCount = 0;
						readingBranch = false;
						if(this.dialogBranch ==1){
							this.branch1Count ++;
							savedDialogPos1 = branchDialogPos+1;
						}
						else if(this.dialogBranch ==2){
							this.branch2Count ++;
							savedDialogPos2 = branchDialogPos+1;
						}
						else if(this.dialogBranch ==3){
							this.branch3Count ++;
							savedDialogPos3 = branchDialogPos+1;
						}
						this.dialogBranch = 100;
						System.gc();
						this.sleepFor(60);
						this.gameState = stateMap;
					}
					else if(tempDialog.equals("*")){ //换行符号
						// A '*' at the very start of a page (at most one character read) is
						// skipped rather than ending an empty page.
						if(lineCharCount<=1){
							tempDialog = "";
							lineCharCount=0;
						}
					}
					else if(!tempDialog.equals("")){
						this.drawDialogLine(g, tempDialog, x + 3, y);
						x += this.font.getHeight();
						// Wraps to the next line, 2 px lower, when x reaches the line width.
						if(x >= dialogLength * this.font.getHeight()){
							x = 0;
							y += this.font.getHeight() + 2;
						}
					}
					branchDialogPos++;
					lineCharCount++;
				}
			}catch(Exception ex){
				System.out.println("error in read dialogZHI"+ex);
			}
		}
		else
		{
			try{
				// The main script stops a page at '@', '&', '|', '>', '#', '*' or '+'. '%' does
				// not stop it, and '>' returns at once.
				while(!dialogEnded && !tempDialog.equals("@") && !tempDialog.equals("&") && !tempDialog.equals("|") && !tempDialog.equals(">") && !tempDialog.equals("#") && !tempDialog.equals("*") && !tempDialog.equals("+") && lineCharCount < 2*dialogLength){
					tempDialog = this.strDialog.substring(mainDialogPos, mainDialogPos + 1);
					// '>' starts a forced fight against monster 0 after stepping past the marker,
					// so once the fight leads back into dialog the script continues after it.
					if(tempDialog.equals(">")){ //进入战斗
						System.out.println("start enter the fight state");
						forcedFight = true;
						tempDialog = "";
						lineCharCount = 0;
						mainDialogPos++;
						System.gc();
						sleepFor(30);
						startFight(0);
						System.out.println("enter the fight after dialog ok");
						return;
					}
					// '|' switches to the ending screen, whose text comes from StoryScript part 9.
					if(tempDialog.equals("|")){ //结局
						System.out.println("end");
						this.gameState = stateEnding;
						this.endingText = new StoryScript().loadPart9();
					}
					else if(tempDialog.equals("#")){
						this.gameState = stateMap;
						lineCharCount--;
						System.gc();
						sleepFor(30);
					}
					else if(tempDialog.equals("%")){
						this.advanceStory();
					}
					else if(tempDialog.equals("*")){ //换行符号
						if(lineCharCount<=1){
							tempDialog = "";
							lineCharCount=0;
						}
					}
					else if(!tempDialog.equals("")){
						this.drawDialogLine(g, tempDialog, x + 3, y);
						x += this.font.getHeight();
						if(x >= dialogLength * this.font.getHeight()){
							x = 0;
							y += this.font.getHeight() + 2;
						}
					}
					mainDialogPos++;
					lineCharCount++;
				}
				return;
			}catch(Exception ex){
				System.out.println("error in read dialogZHU"+ex);
				ex.printStackTrace();
			}
		}
	}

	private void releaseFrameImage(){
		if(this.frameImage != null)
		{
			this.frameImage = null;
		}
	}

	/**
	 * Replaces strDialog with the script for the current branch; with no branch, part 1 is used up
	 * to stage 5 and part 2 after that. Positions are not reset here, so callers keep
	 * mainDialogPos or branchDialogPos.
	 */
	private void loadDialog()
	{
		StoryScript s = new StoryScript();
		if(this.strDialog != null)
			this.strDialog = null;
		if(this.dialogBranch ==1){
			this.strDialog = s.loadPart3();
		}
		else if(this.dialogBranch ==2){
			this.strDialog = s.loadPart4();
		}
		else if(this.dialogBranch ==3){
			this.strDialog = s.loadPart5();
		}
		else if(this.storyStage <=5){
			this.strDialog = s.loadPart1();
		}
		else{
			this.strDialog = s.loadPart2();
		}
		// The StoryScript is cleared once its text has been taken.
		s.clear();
		s = null;
	}

	/**
	 * Draws every state except the map. It also performs some state changes: leaving the intro,
	 * and the teardown on the defeat and ending screens, which repeats on each of their frames.
	 */
	private void renderState(Graphics g)
	{
		switch(this.gameState)
		{
			case stateIntro:
				this.introTimer+=4;
				if (introTimer < 360)
				{
					g.setGrayScale(240);
					g.fillRect(0, 0, this.SCREENWIDTH,this.SCREENHEIGHT);
					g.drawImage(this.splashImage, this.SCREENWIDTH/2, this.SCREENHEIGHT/2, Graphics.VCENTER | Graphics.HCENTER);
					break;
				}
				// After 90 intro frames the title is baked into backBuffer and input is enabled.
				if (this.introTimer >= 360)
				{
					this.introImage=null;
					this.splashImage=null;
					this.drawTitleLogo();
					this.gameState = stateMainMenu;
					System.gc();
					this.introTimer = 0;
					sleepFor(50);
					inputEnabled = true;
					System.out.println("change to  main menu state ok");
				}
				break;

			case stateMainMenu:
				// backBuffer holds the title art from drawTitleLogo; the rope, the gourd banner
				// and the menu label are drawn over it on each frame.
				g.drawImage(backBuffer,0,0,0);
				g.setColor(0, 0, 0);
				g.setClip(0, 0, this.SCREENWIDTH, this.SCREENHEIGHT);
				g.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
				this.drawLabel(g,"(c)星河互娱", 5, SCREENHEIGHT-20, 0);

				g.setColor(0xff0000);
				g.fillRect(126, 10, 7, 78);
				// The banner image holds two frames side by side. Clipping to half its width and
				// shifting it by bannerShake times half the width shows frame 0 or frame 1.
				g.setClip(this.bannerX, this.bannerY, this.bannerImage.getWidth()/2, this.bannerImage.getHeight());
				g.drawImage(this.bannerImage,this.bannerX - this.bannerShake*this.bannerImage.getWidth()/2, this.bannerY, 0);
				g.setClip(0, 0, this.SCREENWIDTH, this.SCREENHEIGHT);
				g.fillRect(126, 65, 7, this.bannerY - 60); // 纵向的绳子
				g.setColor(0);

				// The two-character label for the highlighted entry is hidden while the banner
				// swings.
				if(!bannerSwinging)
				{
					int firstX = 110;
					int firstY = 107;
					int secondX = 128;
					int secondY = 120;
					if (mainMenuSelection == newGameOption) {
						drawLabel(g, "开", firstX, firstY, 0);
						drawLabel(g, "始", secondX, secondY, 0);
					} else if (this.mainMenuSelection == loadOption) {
						// The load entry is drawn grey when "rec4" cannot be opened without
						// creating it. The store is opened and closed on every frame that shows
						// this entry.
						try {
							this.recordStore = RecordStore.openRecordStore("rec4", false);
							this.recordStore.closeRecordStore();
						} catch (RecordStoreException ee) {
							g.setColor(175, 175, 175);
						}
						drawLabel(g, "载", firstX, firstY, 0);
						drawLabel(g, "入", secondX, secondY, 0);
					} else if (this.mainMenuSelection == helpOption) {
						drawLabel(g, "帮", firstX, firstY, 0);
						drawLabel(g, "助", secondX, secondY, 0);
					} else if (this.mainMenuSelection == aboutOption) {
						drawLabel(g, "关", firstX, firstY, 0);
						drawLabel(g, "于", secondX, secondY, 0);
					} else if (this.mainMenuSelection == exitOption) {
						drawLabel(g, "退", firstX, firstY, 0);
						drawLabel(g, "出", secondX, secondY, 0);
					}
				}

				if(this.noSaveRecord) //没有存档
				{
					this.drawPanel(g,30, this.SCREENHEIGHT/2, this.SCREENWIDTH-60, 25);
					this.drawText(g,"没有记录", 41, this.SCREENHEIGHT/2+6, false,0);
				}
				break;

			case stateFight:
				renderFight(g);
				// Stage 10 is the level-16 fight chain, so the fight number shown is monsterIndex
				// + 1.
				if(storyStage == 10)
				{
					this.drawText(g, "第"+String.valueOf(this.monsterIndex+1)+"场", this.SCREENWIDTH/2-10, this.SCREENHEIGHT-30, false,0);
				}
				break;
			case stateSubMenu:
				// Outside fights, the monsters and the hero get command 13 on every sub-menu
				// frame.
				if(!GameData.inFight){
					monsters.handleCommand(monsterIndex, 13, 0);
					this.hud.applyAction(13, 0);
				}
				this.renderSubMenu(g);
				if (!this.transitionDone && !GameData.inFight) {
					fadeSize += fadeIncrement;
					if (fadeSize > 20) {
						fadeIncrement = -fadeIncrement;
					}
					if (fadeSize < 0) {
						fadeSize = 20;
						this.transitionDone = true;
					}
				}
				// Until the reveal finishes, nine bars 20 px apart cover the menu, each fadeSize
				// wide.
				if (!this.transitionDone && !GameData.inFight) {
					g.setColor(0);
					g.setClip(0, 0, this.SCREENWIDTH, this.SCREENHEIGHT);
					for (int i = 0; i < 9; i++) {
						g.fillRect(i * 20, 0, fadeSize, this.SCREENHEIGHT);
					}
				}
				break;
			case stateShop:
				renderShop(g);
				break;
			case stateDialog:
				g.drawImage(backBuffer, 0,0,0);
				drawDialogArrow(g);
				break;
			case stateDefeat:
				// On defeat, the map, images and fight state are released, and the hero and
				// monsters are reset with commands 26 and 15, on every frame this screen shows.
				// Back then rebuilds the title.
				onRecordSelected(0);
				GameData.inFight = false;
				this.barImage = null;
				this.frameImage = null;
				this.releaseImages();
				this.gameMap.releaseImages();
				this.branch1Count = 0;
				this.branch1Count = 2;
				this.branch1Count = 1;
				this.hud.applyAction(26, 0);
				this.monsters.handleCommand(0, 15, 0);

				g.setClip(0, 0, this.SCREENWIDTH, this.SCREENHEIGHT);
				g.setColor(0);
				g.fillRect(0, 0, this.SCREENWIDTH, this.SCREENHEIGHT);
				g.setColor(0xff0000);
				drawText(g, "胜败乃兵家常事", 5, this.SCREENHEIGHT/3, false,0);
				drawText(g, "大侠请重新来过", 5, this.SCREENHEIGHT/3*2,false,0);
				break;
			case stateEnding:{
				this.gameMap.releaseImages();
				this.releaseImages();
				this.gameMap.releaseMapData();
				this.hud.applyAction(26, 0);
				this.monsters.handleCommand(0, 15, 0);
				this.strDialog = null;
				this.barImage = null;
				this.frameImage = null;
				this.branch1Count = 0;
				this.branch1Count = 2;
				this.branch1Count = 1;

				g.setColor(60,60,20);
				g.fillRect(0,0,this.SCREENWIDTH, this.SCREENHEIGHT);
				this.drawFrameBox(g,2,2,this.SCREENWIDTH-4, this.SCREENHEIGHT-4);
				g.setColor(0xffffff);
				// Draws the first 83 characters of endingText, so the text must hold at least 83.
				// x steps by 13 before each glyph and wraps to 10 once past 115. The first row
				// therefore has 8 glyphs at x 23 to 114, and later rows have 9 glyphs starting at
				// x 10.
				int x = 10;
				int y = 5;
				for(int i = 0; i < 83; i++){
					currentGlyph = endingText.substring(i,i+1);
					x += 13;
					if(x > 115){
						x = 10;
						y += 16;
					}
					g.drawString(currentGlyph, x, y, 0);
				}
				this.drawText(g, "结束", 80, this.SCREENHEIGHT-15, false,0);
				break;
			}
			case stateCredits:
				g.setColor(60,60,20);
				g.fillRect(0, 0, this.SCREENWIDTH, this.SCREENHEIGHT);
				this.drawFrameBox(g,2,2,this.SCREENWIDTH-4, this.SCREENHEIGHT-4);
				// Pages 2 and 1 have their own blocks; page 0 falls through to the last block.
				drawText(g, String.valueOf(this.creditsPage+1)+"/3", this.SCREENWIDTH-30, 5, false,0);

				if(this.creditsPage == 2)
				{
					drawText(g, "制作群", 20, 20, false,0);
					drawText(g, "监制     赵一", 20, 40, false,0);
					drawText(g, "游戏设计 钱二", 20, 60, false,0);
					drawText(g, "美术设计 孙三", 20, 80, false,0);
					drawText(g, "程序设计 李四", 20, 100, false,0);
					drawText(g, "非常感谢: ", 20, 120, false,0);
					drawText(g, "周五 吴六 郑七 ", 30, 140, false,0);
					break;
				}
				if(this.creditsPage == 1)
				{
					drawText(g, "制作:星河互娱 ", 10, 20,false,0);
					drawText(g, " 游戏公司", 10, 45,false,0);
					drawText(g, "地址:示例市", 10, 70,false,0);
					drawText(g, "客服:000-0000000", 10, 95,false,0);
					drawText(g, "更多游戏:", 10, 120, false,0);
					drawText(g, " www.game.example", 10, 145,false,0);
					break;
				}
				drawText(g, "名称:武林笑传", 10, 20,false,0);
				drawText(g, "版本:V1.0", 10, 45,false,0);
				drawText(g, "公司:云帆示例科技", 10, 70,false,0);
				drawText(g, "有限公司", 10, 95,false,0);
				drawText(g, "客服:000-00000000", 10, 120,false,0);
				drawText(g, "Email:service@mail.example ", 10, 145,false,0);
				break;
			case stateHelp: { //帮助
				// The array is rebuilt on each frame; helpLength records its size for the scroll
				// limit in onDown.
				String helpInfo[] = {
						"——引子——",
						"师门逍遥派强敌环窥",
						"人才凋零。师父逍遥",
						"子武功尽失，旧伤难",
						"愈；生性不羁，嗜酒",
						"如命的云垂，能否独",
						"撑危局？武林中隐藏",
						"着多少恩怨情仇，魍",
						"魉诡计，谁才能够真",
						"正笑傲江湖……",
						"——葫芦——",
						"随身带的葫芦是一件",
						"上古神器，能够收化",
						"万物。只要投入材料",
						"就能制造出物品。在",
						"锻造物品时，您无法",
						"得到全部的战斗经验",
						"经验将会转化为“精",
						"元”,吸满“精元”时",
						"物品锻造成功。选择",
						"“全吸收”，“半吸",
						"收”，“不吸收”来",
						"分配用于升级与用于",
						"锻造物品的经验值.",
						"——功能——",
						"功能选项是用来查看",
						"“属性”，“技能”",
						"“物品”，“葫芦”",
						"“系统”的功能界面",
						"属性：查看角色等级",
						"“血值”“内力值”",
						"物品：按确定使用各",
						"种物品或装备武器.",
						"技能：查看当前已经", "掌握的技能.",
						"葫芦：练制药品，武",
						"器，材料不足时不能", "练制.",
						"系统：保存进度，", "和游戏设置.",
						"——操作——",
						"左|中软键:确认",
						"/弹出主菜单",
						"数字键5：确认",
						"右软键：返回",
						"上方向键/2：菜单中",
						"向上切换菜单选项，",
						"游戏中向上移动，功",
						"能中向上选择",
						"下方向键/8：菜单中",
						"向下切换菜单选项，",
						"游戏中向下移动，功",
						"能中向下选择",
						"左方向键/4：游戏中",
						"向左移动，战斗中向", "左选择",
						"右方向键/6：游戏中",
						"向右移动，战斗中向", "右选择"
				};
				helpLength = helpInfo.length;
				g.setColor(60,60,20);
				g.fillRect(0,0,this.SCREENWIDTH, this.SCREENHEIGHT);
				this.drawFrameBox(g,2,2,this.SCREENWIDTH-4, this.SCREENHEIGHT-4);
				g.setColor(0xffffff);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
				for (int i = 0; i < 8; i++) {
					g.drawString(helpInfo[i + helpScroll], 15, 7 + i * 21, 0);
				}
				break;
			}
			default: break;
		}
	}

	private void resetHelpScroll(){
		this.helpScroll = 0;
	}

	/**
	 * Composes one map frame into g, which is the back buffer: hero walk frame, map, hero,
	 * monsters and overlay, then the level-exit check, and last the pickup or warning banner.
	 */
	private void renderWorld(Graphics g){
		// The frame row is chosen by direction (up 0, right 1, down 2, left 3), and the column
		// alternates between 0 and 1 on each frame a key is held.
		if(this.downPressed || this.upPressed || this.leftPressed || this.rightPressed){
			if(this.upPressed){
				this.hud.frameRow = 0;
			}
			else if (this.downPressed){
				this.hud.frameRow = 2;
			}
			else if (this.leftPressed){
				this.hud.frameRow = 3;
			}
			else if (this.rightPressed){
				this.hud.frameRow = 1;
			}
			this.hud.frameColumn ++;
			if( this.hud.frameColumn >1){
				this.hud.frameColumn = 0;
			}
		}

		// While actions are locked, placeAtEntry repositions the camera and hero from
		// GameData.entryTile.
		if(GameData.actionsLocked){
			this.placeAtEntry();
		}

		//绘制地图
		this.gameMap.paintMap(g);
		//绘制英雄
		this.hud.paint(g);
		//绘制怪物
		if(monsterCount != 0){
			this.monsters.paint(g);
		}
		// The overlay layer is painted after the hero and monsters so that it lies on top of them.
		this.gameMap.paintOverlay(g);

		// Level changes are only checked with a loaded map outside fights. updateLevelState runs
		// until it reports a change, and changeMap handles the result.
		if(!GameData.inFight && this.gameMap.mapImage != null && this.gameMap.groundTiles != null){
			if (!this.gameMap.levelChanged) {
				this.gameMap.updateLevelState();
			}
			this.changeMap();
		}

		// Banner for a pickup. gainedItem codes 1 and 3 name the gold medicine, 2 and 4 the
		// elixir, 5 and 8 money, 6 three medicines, and 7, 10 and 15 pills. Other codes show the
		// prefix with an empty name. AnimationThread grants the item and clears the banner after 1
		// s.
		if(this.shouldGainItem){
			String s3 = "";
			switch(this.gainedItem){
				case 1:
				case 3:
					s3 = "金创药";
					break;
				case 2:
				case 4:
					s3 = "仙丹";
					break;
				case 5:
					s3 = "银两";
					break;
				case 6:
					s3 = "3个金创药";
					break;
				case 7:
					s3 = "再造丹";
					break;
				case 8:
					s3 = "200两";
					break;
				case 10:
					s3 = "无及丹";
					break;
				case 15:
					s3 = "无及丹";
					break;
				default:
					break;
			}
			this.drawPanel(this.bufferGraphics,1, 1, this.SCREENWIDTH-2,25);
			if (s3 != null) {
				g.setColor(0xffffff);
				g.drawString("得到" + s3, 16, 10, 0);
			}
		}

		// Warning shown when changeMap refused an exit; the text depends on storyStage, and
		// AnimationThread clears it after 1 s.
		if(this.messageShown){
			String str;
			if(this.storyStage == 1){
				str = "还是先去找师妹吧！";
			}
			else{
				str = "正事要紧,不要乱跑!";
			}
			this.drawPanel(this.bufferGraphics,1, 1, this.SCREENWIDTH-2,30);
			this.bufferGraphics.setColor(0xffffff);
			this.bufferGraphics.drawString(str, 16, 10, 0);
		}
	}

	/**
	 * Draws a fight frame over the backdrop that startFight left in backBuffer. It shows the hero
	 * and monster, then either the command bar with HP and MP bars or, once the fight is over, the
	 * result panel, and then any notice.
	 */
	private void renderFight(Graphics g){
		g.drawImage(backBuffer, 0, 0, 0);
		// Reloaded here if null, so a fight frame never depends on startFight having loaded it.
		if(this.monsterImage == null)
			this.loadMonsterImages(monsterIndex);

		if(GameData.inFight && this.monsterImage!= null && this.effectImage !=null){
			if(this.heroAttacking)
				this.drawBattle(g);
			else if(this.effectImage != null){
				// Idle hero: the clip covers one cell of the 2 by 4 sheet and the image is shifted
				// up by three rows, so the cell shown is column 0 of the bottom row.
				g.setClip(this.heroX,this.heroY,effectImage.getWidth()/2,this.effectImage.getHeight()/4);
				g.drawImage(effectImage,this.heroX,this.heroY-(3*this.effectImage.getHeight()/4),0);
			}

			// The monster's own sprite is drawn while it is more than 18 px left of the hero, and
			// always for types 3 and 4. Otherwise type 21 draws its sprite plus its attack
			// picture, and other types draw only the attack picture.
			if(this.monsterImage != null && (this.enemyX < this.heroX-18 || TileMap.monsterTypes[monsterIndex] == 3 || TileMap.monsterTypes[monsterIndex] == 4))
			{
				if(TileMap.monsterTypes[monsterIndex] == 1 || TileMap.monsterTypes[monsterIndex] == 2)
				{
					// Types 1 and 2 use a sheet 2 frames wide and 4 rows high, and this shows row
					// 1. enemyFrame picks the column.
					g.setClip(this.enemyX,this.enemyY,this.monsterImage.getWidth()/2,this.monsterImage.getHeight()/4);
					g.drawImage(this.monsterImage,this.enemyX-this.enemyFrame*this.monsterImage.getWidth()/2,this.enemyY-this.monsterImage.getHeight()/4,0);
				}
				else
				{
					// Other types use a single-row sheet two frames wide.
					g.setClip(this.enemyX,this.enemyY,this.monsterImage.getWidth()/2,this.monsterImage.getHeight());
					g.drawImage(this.monsterImage,this.enemyX-this.enemyFrame*this.monsterImage.getWidth()/2,this.enemyY,0);
				}
			}
			else if(TileMap.monsterTypes[monsterIndex] == 21 && this.attactPic != null && this.monsterImage != null)
			{
				g.setClip(this.enemyX,this.enemyY,this.monsterImage.getWidth()/2,this.monsterImage.getHeight());
				g.drawImage(this.monsterImage,this.enemyX-this.enemyFrame*this.monsterImage.getWidth()/2,this.enemyY,0);
				g.setClip(0,0,this.SCREENWIDTH,this.SCREENHEIGHT);
				g.drawImage(this.attactPic,this.enemyX+5,this.enemyY+3,0);
			}
			else if(TileMap.monsterTypes[monsterIndex] != 3 && TileMap.monsterTypes[monsterIndex] != 4 && this.attactPic != null)
			{
				g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
				g.drawImage(this.attactPic,this.enemyX,this.enemyY,0);
			}
		}

		// && binds tighter than ||, so the command bar stays until enemyDefeated is set. It then
		// gives way to the result panel once the monster is dead or the hero has escaped.
		if(this.monsters.getHealth(this.monsterIndex)>0 && !this.escaping || !this.enemyDefeated){
			g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
			if(this.barImage != null){
				// barImage is a strip of four 19 x 22 icons, each a quarter of its width.
				// Unselected icons sit at y 5 and the selected one at y iconBob.
				for(int i = 1; i < 5; i++){
					if(i != this.selectedIndex){
						g.setClip(i*36-10, 5, 19, 22);
						g.drawImage(this.barImage, i*36-10-(i-1)*this.barImage.getWidth()/4, 5, 0);
					}
					g.setClip(this.selectedIndex*36-10, this.iconBob, 19, 22);
					g.drawImage(this.barImage, this.selectedIndex*36-10-(this.selectedIndex-1)*this.barImage.getWidth()/4, this.iconBob, 0);
				}
				g.setColor(230,230,20);
				g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
				if(this.selectedIndex == 1){
					this.drawText(g, "战斗", 20, 30, false, 0);
				}
				else if(this.selectedIndex == 2){
					this.drawText(g, "技能", 56, 30, false, 0);
				}
				else if(this.selectedIndex == 3){
					this.drawText(g, "物品", 92, 30, false, 0);
				}
				else if(this.selectedIndex == 4){
					this.drawText(g, "逃跑", 128, 30, false, 0);
				}
				this.monsters.paint(g);
				//血条和内力条
				g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
				g.setColor(0xff0000);
				g.fillRect(SCREENWIDTH-60, SCREENHEIGHT-20, 50, 2);
				g.setColor(0x0000ff);
				// The bars are 50 px wide and scale linearly: hp 30 of maxHp 120 fills 30 * 50 /
				// 120 = 12 px.
				g.fillRect(SCREENWIDTH-60, SCREENHEIGHT-20, this.hud.hp*50/this.hud.maxHp, 2);
				g.setColor(200,200,20);
				g.drawRect(SCREENWIDTH-61, SCREENHEIGHT-21, 51, 3);
				g.setColor(0xff0000);
				g.fillRect(SCREENWIDTH-60, SCREENHEIGHT-15, 50, 2);
				g.setColor(0x00ff00);
				g.fillRect(SCREENWIDTH-60, SCREENHEIGHT-15, this.hud.mp*50/this.hud.maxMp, 2);
				g.setColor(200,200,20);
				g.drawRect(SCREENWIDTH-61, SCREENHEIGHT-16, 51, 3);
			}
			else{
				// The first frame only loads the icons; the bar appears on the next frame.
				this.barImage = GameData.loadImage("/images/fbar1.png");
			}
		}
		else{
			// The reward name follows the monster type. Type 5 also sets storyStage to 5 and
			// skillNumber to 2 when the panel is drawn.
			String itemName = "";
			if(TileMap.monsterTypes[monsterIndex] == 1){
				itemName = "风精元";
			}
			else if(TileMap.monsterTypes[monsterIndex] == 2 || TileMap.monsterTypes[monsterIndex] == 3){
				itemName = "火精元";
			}
			else if(TileMap.monsterTypes[monsterIndex] == 4 || TileMap.monsterTypes[monsterIndex] == 21){
				itemName = "水精元";
			}
			else if(TileMap.monsterTypes[monsterIndex] == 22){
				itemName = "雷精元";
			}
			else if(TileMap.monsterTypes[monsterIndex] == 5)
			{
				this.storyStage = 5;
				itemName = "飞月无双";
				skillNumber = 2;
			}
			else if(TileMap.monsterTypes[monsterIndex] == 6){
				itemName = "剑雨星踪";
			}
			else if(TileMap.monsterTypes[monsterIndex] == 7){
				itemName = "磬龙灭法";
			}
			else if(TileMap.monsterTypes[monsterIndex] == 8){
				itemName = "摘星赶月";
			}

			g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
			this.drawPanel(g,20, 30, SCREENWIDTH-40, 104);
			if(this.escaping)
			{
				this.drawLabel(g, "先闪了", 40, 50, 0);
			}
			else if(itemName !=null)
			{
				// Splits the shown experience by absorbMode: all, none or half goes to the hero,
				// and the rest is shown as essence. With 15 experience and half absorption, the
				// panel shows 7 experience and 8 essence.
				int s;
				if(this.absorbMode == 1){
					s = 0;
				}
				else if(this.absorbMode == 2){
					s = this.numOfExperience / 2;
				}
				else{
					s = this.numOfExperience;
				}
				if(s > 0){
					this.drawLabel(g, "经验:" + s, 40, 40, 0);
				}
				this.drawLabel(g, "得到:" + itemName, 40, 40+(STRINGHEIGHT+4), 0);
				this.drawLabel(g, "银两:" + this.numOfMoney, 40, 40+2*(STRINGHEIGHT+4), 0);
				if(this.numOfExperience - s > 0){
					this.drawLabel(g, "精元:" + String.valueOf(this.numOfExperience - s), 30, 40+3*(STRINGHEIGHT+4), 0);
				}
				if(this.craftSucceeded)
				{
					this.drawLabel(g, "制造成功", 30, 40+4*(STRINGHEIGHT+4), 0);
				}
				else if(this.hud.hp == this.hud.maxHp)
				{
					this.drawLabel(g, "升级", 106, 40+4*(STRINGHEIGHT+4), 0);
				}
				g.setFont(this.font);
			}
		}

		// Notices from castSkill and from failed escapes, drawn over everything; the next select
		// clears them.
		if(this.mpShortage){
			this.drawPanel(g,30, 70, this.SCREENWIDTH-60, 40);
			this.drawText(g,"内力不足",40, 80, false,0);
		}
		if(this.escapeFailed){
			this.drawPanel(g,30, 70, this.SCREENWIDTH-60, 40);
			this.drawText(g,"逃跑失败",40, 80, false,0);
		}
	}

	/**
	 * Draws a bordered box. It leaves the clip at full screen, the font at this.font and the color
	 * set for the text that callers draw next. setColor(int) ignores the top byte, so 0x55444444
	 * fills with 0x444444.
	 */
	private void drawPanel(Graphics g,int x,int y,int width,int height){
		g.setClip(0,0,this.SCREENWIDTH, this.SCREENHEIGHT);
		g.setColor(0x55444444);
		g.fillRect(x, y, width,height);
		g.setColor(200,200,20);
		g.setFont(font);
		g.drawRect(x, y, width,height);
		g.setColor(0x88aaaaaa);
	}

	/**
	 * Draws the open sub-menu. Outside fights, the four tabs sit in a left column with the hero
	 * drawn alongside; the lists are drawn on their own. The frame is drawn last, over all of it.
	 */
	private void renderSubMenu(Graphics g){
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
		if(!GameData.inFight && this.gameState == stateSubMenu && (subMenu == subMenuGourd || subMenu == subMenuSystem || subMenu == subMenuSkills || subMenu == subMenuItems)){
			g.setColor(0x22555555);
			g.fillRect(0, 0, this.SCREENWIDTH, this.SCREENHEIGHT);
			this.hud.paint(g);
			this.drawText(g, "物品", 10, 30, true,0);
			this.drawText(g, "武功", 10, 70, true,0);
			this.drawText(g, "葫芦", 10, 110, true,0);
			this.drawText(g, "系统", 10, 150, true,0);
			g.setColor(0x5577ff);
			g.drawRect(8, 28+40*(subMenu-subMenuItems), 33, 20);
			g.drawLine(55, 0, 55, this.SCREENHEIGHT);
		}
		else{
			switch (subMenu){
				case subMenuItemList:
					this.renderItemList(g);
					break;
				case subMenuSkillsList:
				{
					g.setColor(0x22555555);
					g.fillRect(0, 0, this.SCREENWIDTH, this.SCREENHEIGHT);
					g.setColor(0);
					drawText(g, "技能    消耗内力", 22, 6, true, 0);
					g.setColor(0xffffff);
					int i = 0;
					// One pass of the loop draws every learned skill, since each matching check
					// bumps i. The k-th skill's row sits at 30 + 28 * (k - 1), for example y 58
					// for the second. The pointer at 8 + 28 * selectedSkillIndex gives y 36 for
					// the first.
					while(i < this.skillNumber)
					{
						if(this.skillNumber >=1){
							this.drawLabel(g,"御剑燎原    30",22, 30,0);
							i++;
						}
						if(this.skillNumber >=2){
							this.drawLabel(g,"飞月无双    48",22, 30+2*i*STRINGHEIGHT,0);
							i++;
						}
						if(this.skillNumber >=3){
							this.drawLabel(g,"剑雨星踪    65",22, 30+2*i*STRINGHEIGHT,0);
							i++;
						}
						if(this.skillNumber >=4){
							this.drawLabel(g,"磬龙灭法    82",22, 30+2*i*STRINGHEIGHT,0);
							i++;
						}
						if(this.skillNumber >=5){
							this.drawLabel(g,"摘星赶月    99",22, 30+2*i*STRINGHEIGHT,0);
							i++;
						}
					}
					this.drawPointer(g,this.SCREENWIDTH-30, 8+2*this.selectedSkillIndex*STRINGHEIGHT);
					break;
				}
				case subMenuSystemList:
				case subMenuSaveConfirm:
					g.setColor(0x22555555);
					g.fillRect(0, 0, this.SCREENWIDTH, this.SCREENHEIGHT);
					g.setColor(0xffffff);
					drawText(g, "保存进度", 40, 80, true, 0);
					drawText(g, "回主菜单", 40, 140, true, 0);
					// Choice 1 puts the hand at the save line; any other value puts it at the
					// main-menu line.
					if(this.saveMenuChoice == 1){
						drawHandPointer(g, 20, 85);
					}
					else{
						drawHandPointer(g, 20, 145);
					}
					if(this.saveDone){
						g.setColor(0);
						g.fillRect(SCREENWIDTH / 2 - 40, SCREENHEIGHT / 2 - 5, STRINGHEIGHT * 5, STRINGHEIGHT + 10);
						g.setColor(0xffffff);
						g.drawRect(SCREENWIDTH / 2 - 39, SCREENHEIGHT / 2 - 4, STRINGHEIGHT * 5 - 2, STRINGHEIGHT + 8);
						g.setColor(220, 200, 30);
						drawLabel(g, "保存成功", SCREENWIDTH / 2 - 35, SCREENHEIGHT / 2, 0);
					}
					break;
				case subMenuCrafting:
				{
					g.setColor(0x22555555);
					g.fillRect(0, 0, this.SCREENWIDTH, this.SCREENHEIGHT);
					if(this.itemStrengthening){
						drawText(g, "物品制造中……", 20, 8, true, 0);
					}
					else{
						this.drawText(g, "物品   精元  等级", 20, 8, true, 0);
					}
					// Recipe rows are 18 px apart and the list is shifted up by 18 * recipeType,
					// so the selected recipe always lands at y 30 beside the fixed pointer. The
					// clip starting at y 31 hides rows scrolled above it.
					int d = 18*this.recipeType;
					if(!this.itemStrengthening){
						this.drawPointer(g, this.SCREENWIDTH-30, 35);
					}
					g.setColor(0xffffff);
					g.setClip(0, 31, this.SCREENWIDTH, this.SCREENHEIGHT-75);
					g.drawString("白虹剑  25       1", 20, 30-d, 0);
					// Rows appear at player levels 5, 10, 15 and 20, giving 4, 5, 8 and 10 rows.
					// These counts match the wrap limits 3, 4, 7 and 9 in onUp and onDown.
					if(GameData.playerLevel >= 5){
						g.drawString("冰旋剑  125     5", 20, 48-d, 0);
						g.drawString("小还丹  20      5", 20, 66-d, 0);
						g.drawString("血玉果  20      5", 20, 84-d, 0);
					}
					if(GameData.playerLevel >= 10){
						g.drawString("游龙剑  440   10", 20, 102-d, 0);
					}
					if(GameData.playerLevel >= 15){
						g.drawString("无双剑  920   15", 20, 120-d, 0);
						g.drawString("保命丹  60    15", 20, 138-d, 0);
						g.drawString("聚魂丹  60    15 ", 20, 156-d, 0);
					}
					if(GameData.playerLevel >= 20){
						g.drawString("龙渊剑  1540  20", 20, 174-d, 0);
						g.drawString("再造丹  100   20", 20, 192-d, 0);
					}

					if(this.insufMaterial)
					{
						drawPanel(g, 5, this.SCREENHEIGHT/2 -10, SCREENWIDTH-10, 25);
						this.drawText(g,"材料不足", 25, this.SCREENHEIGHT/2 -5, false,0);
					}

					// Idle, this shows the cost of the selected recipe. While a recipe runs, it
					// shows progress toward the same targets addCraftPoints uses, the absorption
					// choices and a hint for the highlighted one.
					if(!this.itemStrengthening)
					{
						String s ="";
						String s2 ="";
						if(this.recipeType ==0){
							s = "风精元5";
							s2 = "金钱24";
						}
						else if(this.recipeType == 1){
							s = "风精5火精10";
							s2 = "金钱72";
						}
						else if(this.recipeType == 2){
							s = "风精1火精1";
							s2 = "金钱40";
						}
						else if(this.recipeType ==3) {
							s = "风精1火精1";
							s2 = "金钱40";
						}
						else if(this.recipeType==4){
							s = "水17风火精元各5";
							s2 = "金钱112";
						}
						else if(this.recipeType ==5){
							s = "雷22风火水精元各5";
							s2 = "金钱168";
						}
						else if(this.recipeType == 6){
							s = "火精水精各2";
							s2 = "金钱60";
						}
						else if(this.recipeType == 7){
							s = "火精水精各2";
							s2 = "金钱60";
						}
						else if(this.recipeType ==8){
							s = "风水火雷精元各20";
							s2 = "金钱216";
						}
						else if(this.recipeType ==9){
							s = "风水火雷精元各2";
							s2 = "金钱216";
						}
						drawPanel(g, 5, this.SCREENHEIGHT-44, SCREENWIDTH-10, 37);
						drawText(g, s, 16, this.SCREENHEIGHT-40, false,0);
						drawText(g, s2, 16, this.SCREENHEIGHT-24, false,0);
					}
					else
					{
						g.setColor(0x22555555);
						g.setClip(0, 48, SCREENWIDTH, SCREENHEIGHT-46);
						g.fillRect(0, 46, SCREENWIDTH, SCREENHEIGHT);
						g.setColor(0xaaaaaa);

						String s = "不吸纳";
						String s1 = "全吸纳";
						String s2 = "半吸纳";
						String s3 = "";
						if(this.recipeType ==0){
							s3 = "25";
						}
						else if(this.recipeType == 1){
							s3 = "125";
						}
						else if(this.recipeType == 2 || this.recipeType == 3){
							s3 = "20";
						}
						else if(this.recipeType==4){
							s3 = "440";
						}
						else if(this.recipeType ==5){
							s3 = "920";
						}
						else if(this.recipeType == 6 || this.recipeType == 7){
							s3 = "60";
						}
						else if(this.recipeType ==8){
							s3 = "1540";
						}
						else if(this.recipeType ==9){
							s3 = "100";
						}

						// Progress reads craftingNum over the target, followed by the current
						// absorption label.
						g.drawString("精元点" + this.craftingNum + "/" + s3 + " " + this.craftingStatus, 10, 52, 0);
						g.drawString(s, 10, 72, 0);
						g.drawString(s1, 10, 92, 0);
						g.drawString(s2, 10, 112, 0);
						g.drawString("取消练制", 10, 132, 0);
						this.drawPointer(g,this.SCREENWIDTH-30, 77+this.craftingChoice*20);

						this.drawPanel(g, 5, this.SCREENHEIGHT-25, SCREENWIDTH-10, 20);

						String s5 = "所得经验";
						String s6 = "转为精元";
						String s7;
						if(this.craftingChoice == 1){
							s7 = "全";
						}
						else if(this.craftingChoice == 2){
							s7 = "一半";
						}
						else if(this.craftingChoice == 0){
							s6 = "";
							s5 = "";
							s7 = "不转化";
						}
						else{
							s6 = "";
							s5 = "";
							s7 = "所有材料将作废!";
						}
						this.drawText(g, s5+s7+s6, 12, this.SCREENHEIGHT-21, false,0);
					}
					g.setClip(0, 0, SCREENWIDTH, this.SCREENHEIGHT);
					break;
				}
				case subMenuOptions:
					g.setColor(0x22555555);
					g.fillRect(0, 0, this.SCREENWIDTH, this.SCREENHEIGHT);
					drawPanel(g, 55, 10, 18, 25);
					drawPanel(g, 40, 40, 48, 55);
					drawPanel(g, 10, 45, 20, 40);
					drawPanel(g, SCREENWIDTH-35, 45, 20, 40);
					break;
				default:
					break;
			}
		}

		drawFrame(g,1);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
	}

	/**
	 * Draws the right half of a two-frame pointer image, with its tip sliding up to 5 px right as
	 * pointerOffset counts down. The first call only loads the image, so nothing shows until the
	 * next frame.
	 */
	private void drawPointer(Graphics g,int x,int y){
		if(this.pointerImage == null)
			this.pointerImage = GameData.loadImage("/images/shou.png");
		else{
			this.pointerOffset --;
			if (this.pointerOffset < -5)
				this.pointerOffset = 0;
			g.setClip(x-pointerOffset,y,this.pointerImage.getWidth()/2,this.pointerImage.getHeight());
			g.drawImage(this.pointerImage, x-pointerOffset-this.pointerImage.getWidth()/2, y, 0);
		}
		g.setClip(0,0,this.SCREENWIDTH,this.SCREENHEIGHT);
	}

	/**
	 * Same as drawPointer, but shows the left half of the image.
	 */
	private void drawHandPointer(Graphics g,int x,int y){
		if(this.pointerImage == null)
			this.pointerImage = GameData.loadImage("/images/shou.png");
		else{
			this.pointerOffset --;
			if (this.pointerOffset < -5)
				this.pointerOffset = 0;
			g.setClip(x-pointerOffset,y,this.pointerImage.getWidth()/2,this.pointerImage.getHeight());
			g.drawImage(this.pointerImage, x-pointerOffset, y, 0);
		}
		g.setClip(0,0,this.SCREENWIDTH,this.SCREENHEIGHT);
	}

	/**
	 * Bobs the dialog hand vertically with the shared offset; no clip is set.
	 */
	private void drawDialogHand(Graphics g,int x,int y){
		if(this.dialogHand == null)
			this.dialogHand = GameData.loadImage("/images/hand2.png");
		else
		{
			this.pointerOffset--;
			if(this.pointerOffset <-5)
			{
				this.pointerOffset = 0;
			}
			g.drawImage(this.dialogHand, x, y - pointerOffset, 0);
		}
	}

	/**
	 * Mode 1 puts the top half of the frame image at the top edge and its bottom half at the
	 * bottom edge, with brown bars down both sides. Any other mode draws the whole image at the
	 * bottom. The clip is left at full screen.
	 */
	private void drawFrame(Graphics g,int mode){
		if(this.frameImage == null)
		{
			this.frameImage = GameData.loadImage("/images/up.png");
		}
		if(mode == 1 && this.frameImage !=null)
		{
			g.setColor(0xaf,0x7f,0x40);
			g.fillRect(0, 20, 3, 180);
			g.fillRect(this.SCREENWIDTH-4, 20, 3, 180);
			g.setColor(0);
			g.drawRect(0, 20, 3, 180);
			g.drawRect(this.SCREENWIDTH-4, 20, 3, 180);
			g.setClip(0,0,SCREENWIDTH,this.frameImage.getHeight()/2);
			g.drawImage(this.frameImage,0,0,0);
			// The clip starts half an image above the bottom and the image is drawn a full height
			// up, so only its lower half shows.
			g.setClip(0,this.SCREENHEIGHT-this.frameImage.getHeight()/2,SCREENWIDTH,SCREENHEIGHT-this.frameImage.getHeight()/2);
			g.drawImage(this.frameImage, 0,this.SCREENHEIGHT-this.frameImage.getHeight(), 0);
		}
		else if(this.frameImage != null)
		{
			g.setClip(0,0,this.SCREENWIDTH,this.SCREENHEIGHT);
			g.drawImage(this.frameImage, 0,this.SCREENHEIGHT-this.frameImage.getHeight(), 0);
		}
		g.setClip(0, 0, this.SCREENWIDTH,this.SCREENHEIGHT);
	}

	//物品栏
	private int drawItemLine(Graphics g,int num,String item,int type,int index){
		if(num>0){
			this.drawLabel(g,item+"   "+num,30,(index+1+scrollDelta)*(this.STRINGHEIGHT+2)-5,0);
			this.items[index]=type;
			index++;
		}
		return index;
	}

	/**
	 * Draws the item list for both the sub-menu and the shop's sell screen, refilling items[] on
	 * the way.
	 */
	private void renderItemList(Graphics g){
		g.setColor(0x22555555);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
		g.fillRect(0, 0, this.SCREENWIDTH, this.SCREENHEIGHT);
		drawFrame(g,1);

		this.drawText(g, "物品", 30 , 6, true,0);
		this.drawText(g, "数量", 95 , 6, true,0);

		g.setColor(0xffffff);
		g.setClip(0, 27, this.SCREENWIDTH, this.SCREENHEIGHT-50);

		if(numOfItems>0){
			// The loop body adds up to 17 kinds and its update adds the eighteenth. The loop stops
			// once index passes numOfItems, so numOfItems has to equal the number of nonzero kinds
			// for one pass to fill rows 1 to numOfItems exactly.
			for (int index = 1; index < numOfItems + 1; index = drawItemLine(g, longyuanSwordCount, "龙渊剑", ITEM_LONGYUAN, index)) {
				index = drawItemLine(g, goldCount, "金创药", ITEM_GOLD, index);
				index = drawItemLine(g, smallElixirCount, "小仙丹", ITEM_SMALL_ELIXIR, index);
				index = drawItemLine(g, thunderCount, "雷精元", ITEM_THUNDER, index);
				index = drawItemLine(g, windCount, "风精元", ITEM_WIND, index);
				index = drawItemLine(g, fireCount, "火精元", ITEM_FIRE, index);
				index = drawItemLine(g, waterCount, "水精元", ITEM_WATER, index);
				index = drawItemLine(g, returnPillCount, "小还丹", ITEM_RETURN, index);
				index = drawItemLine(g, bloodJadeCount, "血玉果", ITEM_BLOOD, index);
				index = drawItemLine(g, lifepillCount, "保命丹", ITEM_LIFE, index);
				index = drawItemLine(g, soulpillCount, "聚魂丹", ITEM_SOUL, index);
				index = drawItemLine(g, extremeRainbowSwordPillCount, "无及丹", ITEM_EXTREME, index);
				index = drawItemLine(g, rebuildPillCount, "再造丹", ITEM_REBUILD, index);
				index = drawItemLine(g, xuanIronSwordCount, "玄铁剑", ITEM_XUANIRON, index);
				index = drawItemLine(g, whiteRainbowSwordCount, "白虹剑", ITEM_WHITE_RAINBOW, index);
				index = drawItemLine(g, iceRainbowSwordCount, "冰玄剑", ITEM_ICE, index);
				index = drawItemLine(g, dragonSwordCount, "游龙剑", ITEM_DRAGON, index);
				index = drawItemLine(g, matchlessSwordCount, "无双剑", ITEM_MATCHLESS, index);
			}
			// The hand follows the selection down to row 8 and stays there; beyond that row,
			// scrollDelta moves the list instead.
			if (selectedItemIndex <= 8) {
				this.drawHandPointer(g, 7,(selectedItemIndex+1)*(STRINGHEIGHT+2));
			}
			else
			{
				this.drawHandPointer(g, 7,9*(STRINGHEIGHT+2));
			}
			String s1="生命回复";
			String s2="内力回复";
			String s3="攻击力增加";
			String s4;
			// The description comes from the code recorded for the selected row; materials fall
			// through to the last case.
			if(this.items[selectedItemIndex]==ITEM_GOLD){
				s4=s1+"200";
			}
			else if(this.items[selectedItemIndex]==ITEM_SMALL_ELIXIR){
				s4=s2+"120";
			}
			else if(this.items[selectedItemIndex]==ITEM_RETURN){
				s4=s1+"400";
			}
			else if(this.items[selectedItemIndex]==ITEM_BLOOD){
				s4=s2+"300";
			}
			else if(this.items[selectedItemIndex]==ITEM_LIFE){
				s4=s1+"600";
			}
			else if(this.items[selectedItemIndex]==ITEM_SOUL){
				s4=s2+"500";
			}
			else if(this.items[selectedItemIndex]==ITEM_EXTREME){
				s4="内力上限+30";
			}
			else if(this.items[selectedItemIndex]==ITEM_REBUILD){
				s4="内力上限+40";
			}
			else if(this.items[selectedItemIndex]==ITEM_DRAGON){
				s4=s3+"25";
			}
			else if(this.items[selectedItemIndex]==ITEM_XUANIRON){
				s4=s3+"2";
			}
			else if(this.items[selectedItemIndex]==ITEM_WHITE_RAINBOW){
				s4=s3+"5";
			}
			else if(this.items[selectedItemIndex]==ITEM_ICE){
				s4=s3+"15";
			}
			else if(this.items[selectedItemIndex]==ITEM_MATCHLESS){
				s4=s3+"35";
			}
			else if(this.items[selectedItemIndex]==ITEM_LONGYUAN){
				s4=s3+"45";
			}
			else
			{
				s4="可卖";
			}
			this.drawPanel(g, 6, this.SCREENHEIGHT-26, this.SCREENWIDTH-12,20);
			this.drawText(g, s4,15, this.SCREENHEIGHT-22, false,0);
		}
		else{
			// An empty list resets the selection to the first row.
			g.drawString("没有物品", 15, 30, 0);
			selectedItemIndex=1;
		}
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
	}

	/**
	 * In the fight scene the monster sprite is drawn at enemyX/enemyY. heroX is the moving
	 * coordinate of the hero's attack and rests at heroHomeX.
	 */
	private void updateFight(){
		if(this.gameState == stateFight){
			// Runs once per non-map paint.
			iconBob += iconBobStep;
			if(iconBob >=10){
				iconBobStep = -iconBobStep;
			}
			else if(iconBob < 0){
				iconBobStep = -iconBobStep;
			}
			// The monster charges only while the hero is idle and not fleeing, and the hero's
			// attack runs only when it is not the monster's turn.
			if(!this.heroAttacking && !this.escaping)
			{
				//怪物进攻
				if(this.monsterTurn)
				{
					inputEnabled = false;
					this.actionReady = false;
					this.skillCast = false;
					// The monster steps 10 px per frame toward the hero. Once past heroX-5 it
					// hits, and then jumps back to x 25.
					this.enemyX+=10;
					if(this.enemyX > this.heroX-5){
						if(this.monsters.health[monsterIndex] > 0)
							this.hud.applyAction(7, this.monsters.attack[monsterIndex]);
						if(this.hud.hp <=0 ){ //战斗失败
							this.gameState = stateDefeat;
							inputEnabled = true;
						}
						this.enemyX = 25;
						// The hero jitters by 4 px with 10 ms sleeps on the paint thread, and the
						// backlight flashes if the monster is still alive; rendering waits about
						// 30 ms meanwhile.
						try {
							this.heroX+=4;
							Thread.sleep(10L);
							this.heroX-=4;
							if(this.monsters.health[monsterIndex] >0)
								this.flashScreen();
							Thread.sleep(10L);
							this.heroX+=4;
							Thread.sleep(10L);
							this.heroX-=4;
						}catch(Exception ex)
						{
							System.out.println(ex+"error in NPCThread SLEEP");
						}
						this.monsterTurn = false;
						this.actionReady = true;
						// The attack images are freed after each exchange, and loadHeroImages
						// loads the set for the next attackType.
						this.heroImage = null;
						this.heroTurnImage = null;
						this.enemyImage= null;
						this.enemyImage2= null;
						inputEnabled = true;
					}
					this.enemyFrame++;
					if(this.enemyFrame > 1)
						this.enemyFrame = 0;
				}
			}
			else if(!this.monsterTurn)
			{
				inputEnabled = false;
				// heroX runs left 7 px per frame until it passes limitX: 60 for the normal attack,
				// -50 for skills 1 and 2, -120 for skill 3 and -80 for skills 4 and 5. Starting
				// from 110, the normal attack passes 60 on the 8th frame, at 54.
				this.heroX-=7;
				int limitX = 60;
				if(this.attackType != 4 && this.attackType != 5)
				{
					if(this.attackType == 1){
						limitX = -50;
					}
					else if(this.attackType == 2){
						limitX = -50;
					}
					else if(this.attackType == 3){
						limitX = -120;
					}
				}
				else
				{
					limitX = -80;
				}

				if(this.heroX<limitX || this.escaping)
				{
					// The fight ends when the monster is dead or the hero flees; otherwise the
					// hero returns home and the monster's turn begins.
					if(this.monsters.getHealth(monsterIndex)<=0||this.escaping)
					{
						this.enemyDefeated = true;
						this.actionReady = false;
						if(this.barImage != null || this.frameImage != null)
						{
							this.frameImage = null;
						}
						if(!this.escaping){
							this.endFightReward();
							this.monsters.handleCommand(monsterIndex,5, 0);
						}
						else
						{
							// Fleeing pushes the monster 30 px left on the map and ends the fight
							// at once, while a win grants the reward and sends command 5 to the
							// monster.
							this.monsters.posX[monsterIndex] = this.monsters.posX[monsterIndex]-30;
							GameData.inFight = false;
						}
						this.hud.applyAction(1, 0);
						this.fightResultShown = true;
						// The map image is reloaded on levels other than 5, 9, 13 and 16.
						if(GameData.mapLevel!=5&&GameData.mapLevel!=9&&GameData.mapLevel!=13&&GameData.mapLevel!=16)
						{
							gameMap.loadMapImage();
						}
						inputEnabled = true;
					}
					this.heroX= this.heroHomeX;
					this.heroAttacking = false;
					this.monsterTurn = true;
				}
				this.walkPhase++;
				if(this.walkPhase > 2)
					this.walkPhase = 1;
			}
			// Applies the normal attack's hit once, on the first fight frame after it was chosen.
			if(attackDone)
			{
				this.monsters.handleCommand(monsterIndex, 7, this.hud.attack);
				attackDone = false;
			}
		}
	}

	/**
	 * Story fights on these level/stage pairs lead into dialog. Level 16 at stage 10 is a chain of
	 * fights, monsters 0 to 7, with dialog after the eighth. inFight stays set between those
	 * fights.
	 */
	private void endFight()
	{
		// Dialog follows a fight on level 5 at any stage, on level 13 at stage 6 and on level 16
		// at stages 7 and 9; level 9 at stage 5 also leads into dialog. Other fights return to the
		// map.
		if(GameData.mapLevel !=5 && (GameData.mapLevel !=13 || this.storyStage!=6) && (GameData.mapLevel !=16 || this.storyStage!=7 && this.storyStage!=9))
		{
			if(GameData.mapLevel ==16&& this.storyStage ==10)
			{
				monsterIndex ++;
				if(monsterIndex == 8){
					this.enterDialog();
					this.updateMusicForState();
				}
				else
				{
					startFight(monsterIndex);
				}
			}
			else if(GameData.mapLevel ==9 && this.storyStage ==5){
				this.enterDialog();
				this.updateMusicForState();
			}
			else
			{
				this.gameState =stateMap;
			}
		}
		else
		{
			this.enterDialog();
			this.updateMusicForState();
		}
		// The next sub-menu opening highlights the skills tab.
		subMenu = subMenuSkills;
		shouldEndBattle =false;
		this.escaping = false;
		this.forcedFight = false;
		this.enemyDefeated = false;
		if(GameData.mapLevel != 16 || this.storyStage!=10){
			GameData.inFight = false;
		}
	}

	/**
	 * Switches to a fight. It sets the fight fields, plays fight music, paints the map into
	 * backBuffer as a backdrop and sends code 3 to the monster and hero. It then works out the
	 * rewards, loads the sprites, shows a fight notice, and finally draws the fight backdrop into
	 * backBuffer.
	 */
	private void startFight(int index){
		inputEnabled = false;
		try{
			this.monsterIndex = index;
			GameData.inFight = true;
			this.skillCast = false;
			this.actionReady = true;
			this.strDialog = null;
			System.gc();
			sleepFor(60);
			this.gameState = stateFight;
			this.updateMusicForState();
			this.gameMap.paintMap(this.bufferGraphics);
			this.gameMap.paintOverlay(this.bufferGraphics);
			this.monsters.handleCommand(index, 3, 0);
			this.hud.applyAction(3, 0);
			// Experience is a tenth of the monster's health at the start of the fight: 150 health
			// gives 15. Money is (14 + (level - 1) * 3) / 2, so level 5 gives 13.
			this.numOfExperience = this.monsters.getHealth(this.monsterIndex) / 10;
			this.numOfMoney = (14 + (GameData.playerLevel - 1) * 3) / 2;
			if(this.monsterIndex == 9){
				this.forcedFight = true;
			}
			this.releaseImages();
			this.loadMonsterImages(this.monsterIndex);
			this.canvasGraphics.setColor(0x55444444);
			this.canvasGraphics.fillRect(10, 30, SCREENWIDTH - 20, 70);
			this.canvasGraphics.setColor(200, 200, 20);
			this.canvasGraphics.setFont(font);
			this.canvasGraphics.drawRect(10, 30, SCREENWIDTH - 20, 70);
			this.canvasGraphics.setColor(0x88aaaaaa);
			this.canvasGraphics.drawString("发生战斗", 30, 50, 0);
			System.gc();
			sleepFor(60);
			System.out.println("init fight state ok");
			this.drawFightBackdrop();
		}catch(Exception ex){
			System.out.println("init fight error:"+ex);
			ex.printStackTrace();
		}
		// If a monster turn is pending, input stays off; updateFight turns it back on after the
		// charge.
		if(!this.monsterTurn){
			inputEnabled = true;
		}
	}

	/**
	 * Grants the win: one essence of the monster's element, then experience split by absorbMode,
	 * then money by the same formula as startFight. Integer halving drops the odd point, so 15
	 * experience at half absorption gives 7 to the hero and 7 to crafting.
	 */
	private void endFightReward(){
		if(TileMap.monsterTypes[monsterIndex] == 1){
			unlockItemKind(++this.windCount);
		}
		else if(TileMap.monsterTypes[monsterIndex] == 2 || TileMap.monsterTypes[monsterIndex] == 3){
			unlockItemKind(++this.fireCount);
		}
		else if(TileMap.monsterTypes[monsterIndex] == 4 || TileMap.monsterTypes[monsterIndex] == 21){
			unlockItemKind(++this.waterCount);
		}
		else if(TileMap.monsterTypes[monsterIndex] == 22){
			unlockItemKind(++this.thunderCount);
		}
		int experience = 0;
		if(this.absorbMode == 0){
			experience = this.numOfExperience;
		}
		else if(this.absorbMode == 1){
			experience = 0;
			addCraftPoints(this.numOfExperience);
		}
		else if(this.absorbMode == 2){
			experience = this.numOfExperience / 2;
			addCraftPoints(this.numOfExperience / 2);
		}
		this.hud.applyAction(17, (14 + (GameData.playerLevel - 1) * 3) / 2);
		this.hud.applyAction(9, experience);
	}

	/**
	 * Loads the fight sprite and attack picture for the monster's type unless they are already
	 * loaded. Types 3 and 4 have no attack picture; renderFight always draws their sprite instead.
	 */
	private void loadMonsterImages(int index){
		if(this.effectImage == null){
			this.effectImage = GameData.loadImage("/images/44.png");
		}
		if(this.monsterImage == null){
			if(TileMap.monsterTypes[index] == 1){
				this.monsterImage = GameData.loadImage("/images/bee.png");
				this.attactPic = GameData.loadImage("/images/beeji.png");
			}
			else if(TileMap.monsterTypes[index] == 2){
				this.monsterImage = GameData.loadImage("/images/shaguai.png");
				this.attactPic = GameData.loadImage("/images/ngji.png");
			}
			else if(TileMap.monsterTypes[index] == 21){
				this.monsterImage = GameData.loadImage("/images/huayao.png");
				this.attactPic = GameData.loadImage("/images/bianfuji.png");
			}
			else if(TileMap.monsterTypes[index] == 3){
				this.monsterImage = GameData.loadImage("/images/huoqiu.png");
			}
			else if(TileMap.monsterTypes[index] == 4){
				this.monsterImage = GameData.loadImage("/images/duojiao.png");
			}
			else if(TileMap.monsterTypes[index] == 5 || TileMap.monsterTypes[index] == 22 || TileMap.monsterTypes[index] == 6
					|| TileMap.monsterTypes[index] == 7 || TileMap.monsterTypes[index] == 8 || TileMap.monsterTypes[index] == 9){
				this.monsterImage = GameData.loadImage("/images/npc1.png");
				this.attactPic = GameData.loadImage("/images/nj.png");
			}
		}
	}

	/**
	 * Draws the hand at the bottom right above the dialog box, clipped 7 px short of the right
	 * edge.
	 */
	private void drawDialogArrow(Graphics g){
		g.setClip(0, 0, this.SCREENWIDTH - 7, this.SCREENHEIGHT);
		g.setColor(0xffffff);
		this.drawDialogHand(g,this.SCREENWIDTH-15,this.SCREENHEIGHT-55);
	}

	/**
	 * Each case checks MP, sets attackType and its one-shot hit flag, starts the hero's run if it
	 * is not the monster's turn, and passes the cost with code 16. When MP is short it sets
	 * mpShortage and the turn is not used.
	 */
	private void castSkill(){
		if(this.gameState == stateSubMenu && subMenu == subMenuSkillsList){
			// selectedSkillIndex 1..5 maps to cases 31..35. The MP costs 30, 48, 65, 82 and 99
			// match the list drawn in subMenuSkillsList.
			switch(this.selectedSkillIndex + 30){
				case 31:
					if(this.hud.mp >= 30){
						this.attackType = 1;
						this.actionReady = false;
						// Skill 1 resets the sparks to x 80, just below the hero.
						for(int i = 0; i < 4; i++){
							this.xSpark[i] = 80;
							this.ySpark[i] = this.heroY + 14;
						}
						if(!this.monsterTurn){
							this.heroAttacking = true;
						}
						this.skillCast = true;
						this.hud.applyAction(16, 30);
						break;
					}
					this.mpShortage = true;
					break;
				case 32:
					if(this.hud.mp >= 48){
						this.attackType = 2;
						this.actionReady = false;
						this.flagFireSword = true;
						if(!this.monsterTurn){
							this.heroAttacking = true;
						}
						this.skillCast = true;
						this.hud.applyAction(16, 48);
						break;
					}
					this.mpShortage = true;
					break;
				case 33:
					if(this.hud.mp >= 65){
						this.attackType = 3;
						this.actionReady = false;
						this.flagIce = true;
						if(!this.monsterTurn){
							this.heroAttacking = true;
						}
						this.hud.applyAction(16, 65);
						this.skillCast = true;
						break;
					}
					this.mpShortage = true;
					break;
				case 34:
					if(this.hud.mp >= 82){
						this.attackType = 4;
						this.actionReady = false;
						this.flagGoldSword = true;
						if(!this.monsterTurn){
							this.heroAttacking = true;
						}
						this.hud.applyAction(16, 82);
						this.skillCast = true;
						break;
					}
					this.mpShortage = true;
					break;
				case 35:
					if(this.hud.mp >= 99){
						this.attackType = 5;
						this.actionReady = false;
						this.flagStarSword = true;
						for(int i = 0; i < 4; i++){
							this.xSpark[i] = 80;
							this.ySpark[i] = this.heroY + 20;
						}
						if(!this.monsterTurn){
							this.heroAttacking = true;
						}
						this.hud.applyAction(16, 99);
						this.skillCast = true;
						break;
					}
					this.mpShortage = true;
					break;
				case 36:
					if(this.hud.mp > 35){
						this.attackType = 6;
						this.actionReady = false;
						if(!this.monsterTurn){
							this.heroAttacking = true;
						}
						this.hud.applyAction(16, 35);
						break;
					}
					this.mpShortage = true;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The caller has already decremented the count. When the count reaches 0, the kind leaves the
	 * list; if the selection was on the old last row, it moves up one and one scroll step is
	 * undone. With 5 kinds and row 5 selected, using the last of that kind leaves 4 kinds with row
	 * 4 selected. The action then goes to the hero; code 0 with value 0 is used where only the
	 * removal matters.
	 */
	private void consumeItem(int count,int action,int value)
	{
		if(count<1){
			numOfItems--;
			if(selectedItemIndex == numOfItems + 1){
				selectedItemIndex = numOfItems;
				if(scrollDelta < 0){
					scrollDelta++;
				}
			}
		}
		hud.applyAction(action, value);
	}

	//装备武器，替换下的武器放回背包
	private void equipWeapon(int weaponId,int count,int value)
	{
		// Same list bookkeeping as consumeItem, for the sword taken out of the bag.
		if(count<1){
			numOfItems--;
			if(selectedItemIndex == numOfItems + 1){
				selectedItemIndex = numOfItems;
				if(scrollDelta < 0){
					scrollDelta++;
				}
			}
		}
		// The sword being replaced goes back into the bag, and unlockItemKind adds its kind back
		// to the list if its count went from 0 to 1.
		if(GameData.weaponId != 0){
			switch(GameData.weaponId){
				case ITEM_XUANIRON:
					unlockItemKind(++xuanIronSwordCount);
					break;
				case ITEM_DRAGON:
					unlockItemKind(++dragonSwordCount);
					break;
				case ITEM_LONGYUAN:
					unlockItemKind(++longyuanSwordCount);
					break;
				case ITEM_WHITE_RAINBOW:
					unlockItemKind(++whiteRainbowSwordCount);
					break;
				case ITEM_ICE:
					unlockItemKind(++iceRainbowSwordCount);
					break;
				case ITEM_MATCHLESS:
					unlockItemKind(++matchlessSwordCount);
					break;
				default:
					break;
			}
		}
		// Equips the new sword and passes its value with code 19. For example, equipping a dragon
		// sword over the starting sword leaves the dragon count one lower and the xuanIron count
		// one higher.
		GameData.weaponId = weaponId;
		hud.applyAction(19, value);
	}

	/**
	 * Uses the item on the selected list row. The values match the descriptions renderItemList
	 * shows: 200, 400 and 600 go with code 8, and 120, 300 and 500 with code 18.
	 */
	private void useItem(){
		if(this.gameState == stateSubMenu && subMenu == subMenuItemList && this.numOfItems > 0){
			switch (this.items[selectedItemIndex]){
				case ITEM_GOLD:
					this.consumeItem(--this.goldCount, 8, 200);
					break;
				case ITEM_SMALL_ELIXIR:
					this.consumeItem(--this.smallElixirCount, 18, 120);
					break;
				case ITEM_XUANIRON:
					this.equipWeapon(ITEM_XUANIRON, --this.xuanIronSwordCount, 2);
					break;
				case ITEM_DRAGON:
					this.equipWeapon(ITEM_DRAGON, --this.dragonSwordCount, 25);
					break;
				case ITEM_LONGYUAN:
					this.equipWeapon(ITEM_LONGYUAN, --this.longyuanSwordCount, 45);
					break;
				case ITEM_WHITE_RAINBOW:
					this.equipWeapon(ITEM_WHITE_RAINBOW, --this.whiteRainbowSwordCount, 5);
					break;
				case ITEM_ICE:
					this.equipWeapon(ITEM_ICE, --this.iceRainbowSwordCount, 15);
					break;
				case ITEM_MATCHLESS:
					this.equipWeapon(ITEM_MATCHLESS, --this.matchlessSwordCount, 35);
					break;
				case ITEM_RETURN:
					this.consumeItem(--this.returnPillCount, 8, 400);
					break;
				case ITEM_BLOOD:
					this.consumeItem(--this.bloodJadeCount, 18, 300);
					break;
				case ITEM_LIFE:
					this.consumeItem(--this.lifepillCount, 8, 600);
					break;
				case ITEM_SOUL:
					this.consumeItem(--this.soulpillCount, 18, 500);
					break;
				case ITEM_EXTREME:
					this.consumeItem(--this.extremeRainbowSwordPillCount, 25, 30);
					break;
				case ITEM_REBUILD:
					this.consumeItem(--this.rebuildPillCount, 25, 40);
					break;
				default:
					break;
			}
			// Using an item ends the hero's action and hands the turn to the monster.
			this.heroAttacking = false;
			this.monsterTurn = true;
		}
	}

	//战斗菜单背景
	private void drawFightBackdrop(){
		// Finishes the fight backdrop in backBuffer: the top half of the frame, short side bars,
		// the four command labels, and three bands of stacked strips for the ground. In the first
		// band the rows sit at y 113, 117, 121 and 125, each starting 2 px further left.
		this.bufferGraphics.setClip(0, 0, SCREENWIDTH, SCREENHEIGHT);
		if(this.frameImage == null){
			this.frameImage = GameData.loadImage("/images/up.png");
		}
		this.bufferGraphics.setClip(0, 0, SCREENWIDTH, this.frameImage.getHeight()/2);
		this.bufferGraphics.drawImage(this.frameImage, 0, 0, 0);
		this.bufferGraphics.setClip(0, 0, SCREENWIDTH, SCREENHEIGHT);
		this.bufferGraphics.setColor(175, 127, 64);
		this.bufferGraphics.fillRect(0, 20, 3, 25);
		this.bufferGraphics.fillRect(SCREENWIDTH - 4, 20, 3, 25);
		this.bufferGraphics.setColor(0);
		this.bufferGraphics.drawRect(0, 20, 3, 25);
		this.bufferGraphics.drawRect(SCREENWIDTH - 4, 20, 3, 25);
		this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		this.bufferGraphics.setColor(0);
		this.drawSmallText(this.bufferGraphics, "战斗", 20, 30);
		this.drawSmallText(this.bufferGraphics, "技能", 56, 30);
		this.drawSmallText(this.bufferGraphics, "物品", 92, 30);
		this.drawSmallText(this.bufferGraphics, "逃跑", 128, 30);
		this.bufferGraphics.setColor(44, 173, 35);
		for(int i = 0; i < 4; i++){
			this.bufferGraphics.fillRect(25 - i * 2, SCREENHEIGHT - 95 + i * 4, 110, 4);
		}
		this.bufferGraphics.setColor(76, 199, 67);
		for(int i = 0; i < 4; i++){
			this.bufferGraphics.fillRect(32 - i * 2, SCREENHEIGHT - 107 + i * 3, 110, 3);
		}
		this.bufferGraphics.setColor(106, 223, 97);
		for(int i = 0; i < 4; i++){
			this.bufferGraphics.fillRect(40 - i * 2, SCREENHEIGHT - 115 + i * 2, 110, 2);
		}
	}

	/**
	 * Draws the counter screen for shopFlag over the scene that enterShop left in backBuffer.
	 */
	private void renderShop(Graphics g){
		g.drawImage(backBuffer, 0, 0, 0);
		switch(shopFlag){
			case 1:
				if(shopMode == 0){
					g.setColor(0);
					g.drawString("嘻,又要人家帮忙吗", textX, textY, 0);
					g.drawString("购买", textX + 10, textY + 18, 0);
					g.drawString("贩卖", textX + 5 * STRINGHEIGHT, textY + 18, 0);
					// The pointer sits after the buy word when selectedShopItem is true, and after
					// sell otherwise.
					if(selectedShopItem){
						drawPointer(g, textX + 3 * STRINGHEIGHT, textY + 20);
						break;
					}
					drawPointer(g, textX + 7 * STRINGHEIGHT, textY + 20);
					break;
				}
				if(shopMode == 1){
					g.setClip(0, 0, SCREENWIDTH, SCREENHEIGHT);
					g.setColor(0x22555555);
					g.fillRect(0, 0, SCREENWIDTH, SCREENHEIGHT);
					if(this.frameImage == null){
						this.frameImage = GameData.loadImage("/images/up.png");
					}
					String s = null;
					drawFrame(g, 1);
					drawText(g, "物品     单价  数量  ", 10, 10, true, 0);
					g.setColor(0xffffff);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
					g.drawString("金创药   20两  " + buyQty1, 10, 22 + (STRINGHEIGHT + 3), 0);
					g.drawString("小仙丹   15两  " + buyQty3, 10, 22 + 2 * (STRINGHEIGHT + 3), 0);
					g.drawString("易筋丹   风10  " + buyQty2, 10, 22 + 3 * (STRINGHEIGHT + 3), 0);
					g.drawString("顺气丸   火10  " + buyQty4, 10, 22 + 4 * (STRINGHEIGHT + 3), 0);
					g.drawString("无极丹   水10  " + buyQty5, 10, 22 + 5 * (STRINGHEIGHT + 3), 0);
					g.drawString("健体丸   雷10  " + buyQty6, 10, 22 + 6 * (STRINGHEIGHT + 3), 0);
					// Pointer rows are 17 px apart to match the list, with row 1 at y 44.
					drawPointer(g, SCREENWIDTH - 30, 27 + shopItemIndex * (STRINGHEIGHT + 3));
					g.setFont(font);
					if(shopItemIndex == 1){
						s = "生命回复200";
					}
					else if(shopItemIndex == 2){
						s = "内力回复120";
					}
					else if(shopItemIndex == 3){
						s = "最大生命值+30";
					}
					else if(shopItemIndex == 4){
						s = "最大内力值+30";
					}
					else if(shopItemIndex == 5){
						s = "基本攻击力+3";
					}
					else if(shopItemIndex == 6){
						s = "基本防御力+2";
					}
					// The first two rows cost money and the rest cost ten essences each, so the
					// shortage message depends on the row.
					if(insufMoney){
						s = "银两不足";
						if(shopItemIndex > 2){
							s = "材料不足";
						}
					}
					drawPanel(g, 6, SCREENHEIGHT - 30, SCREENWIDTH - 12, 26);
					drawText(g, s, 19, SCREENHEIGHT - 26, false, 0);
					// After a successful essence trade, the description is repeated above the box
					// until AnimationThread clears equipmentChanged 700 ms later.
					if(shopItemIndex >= 2 && equipmentChanged){
						drawPanel(g, 6, SCREENHEIGHT - 50, SCREENWIDTH - 12, 20);
						drawText(g, s, 10, SCREENHEIGHT - 47, false, 0);
					}
					break;
				}
				// The sell screen reuses the inventory list.
				if(shopMode == 2){
					if(this.frameImage == null){
						this.frameImage = GameData.loadImage("/images/up.png");
					}
					renderItemList(g);
				}
				break;
			case 2:
				g.setColor(0);
				g.setClip(0, 0, SCREENWIDTH, SCREENHEIGHT);
				g.drawString("赶紧练习吧", textX + 20, textY + 10, 0);
				break;
			case 4:
				g.setColor(0);
				if(storyStage < 5){
					g.drawString("准备好了吗", textX, textY, 0);
					g.drawString("确定？", textX, textY + STRINGHEIGHT + 4, 0);
					break;
				}
				g.drawString("已经没什么好教你的", textX, textY, 0);
				break;
			case 50:
				g.setColor(0);
				g.drawString("算了,你走吧", textX, textY, 0);
				break;
			default:
				break;
		}
	}

	private void drawStatusPanel(Graphics g){
		g.setColor(0x22555555);
		g.fillRect(0, 0, SCREENWIDTH, SCREENHEIGHT);
		hud.paint(g);
	}

	//卖出物品
	private void sellItem(){
		// Sells one of the selected row's item. consumeItem does the list bookkeeping and passes
		// the price with code 17, the same code the fight reward uses for money.
		switch (this.items[selectedItemIndex]){
			case ITEM_WIND:
				consumeItem(--windCount, 17, 10);
				break;
			case ITEM_FIRE:
				consumeItem(--fireCount, 17, 10);
				break;
			case ITEM_GOLD:
				consumeItem(--goldCount, 17, 30);
				break;
			case ITEM_SMALL_ELIXIR:
				consumeItem(--smallElixirCount, 17, 40);
				break;
			case ITEM_WATER:
				consumeItem(--waterCount, 17, 10);
				break;
			case ITEM_THUNDER:
				consumeItem(--thunderCount, 17, 10);
				break;
			case ITEM_XUANIRON:
				consumeItem(--xuanIronSwordCount, 17, 10);
				break;
			case ITEM_DRAGON:
				consumeItem(--dragonSwordCount, 17, 50);
				break;
			case ITEM_LONGYUAN:
				consumeItem(--longyuanSwordCount, 17, 180);
				break;
			case ITEM_WHITE_RAINBOW:
				consumeItem(--whiteRainbowSwordCount, 17, 20);
				break;
			case ITEM_ICE:
				consumeItem(--iceRainbowSwordCount, 17, 30);
				break;
			case ITEM_MATCHLESS:
				consumeItem(--matchlessSwordCount, 17, 140);
				break;
			case ITEM_RETURN:
				consumeItem(--returnPillCount, 17, 40);
				break;
			case ITEM_BLOOD:
				consumeItem(--bloodJadeCount, 17, 35);
				break;
			case ITEM_LIFE:
				consumeItem(--lifepillCount, 17, 60);
				break;
			case ITEM_SOUL:
				consumeItem(--soulpillCount, 17, 50);
				break;
			case ITEM_EXTREME:
				consumeItem(--extremeRainbowSwordPillCount, 17, 216);
				break;
			case ITEM_REBUILD:
				consumeItem(--rebuildPillCount, 17, 160);
				break;
			default:
				break;
		}
	}

	/**
	 * Frees the fight sprites; effectImage, barImage and frameImage are kept.
	 */
	private void releaseImages(){
		this.monsterImage= null;
		this.heroTurnImage= null;
		this.heroImage= null;
		this.attactPic = null;
		this.enemyImage = null;
		this.enemyImage2 = null;
	}

	private void saveGame(){
		// saving blocks keys and commands. AnimationThread clears it 1200 ms after saveDone has
		// been set; a failed save clears it at once.
		saving = true;
		// A fixed layout of 54 int slots, which loadGame reads back by the same indexes. Slot 6
		// always stores 16, with GameData.baseX set to match. Slot 18 stores 250, which loadGame
		// reads into hud.screen.
		int[] gameData = new int[54];
		gameData[0] = GameData.mapLevel;
		gameData[1] = GameData.cameraX;
		gameData[2] = GameData.cameraY;
		gameData[3] = GameData.posX;
		gameData[4] = GameData.posY;
		gameData[5] = GameData.baseY;
		GameData.baseX = 16;
		gameData[6] = 16;
		gameData[7] = GameData.playerLevel;
		gameData[8] = this.hud.experience;
		gameData[9] = this.hud.hp;
		gameData[10] = this.hud.maxHp;
		gameData[11] = this.hud.mp;
		gameData[12] = this.hud.maxMp;
		gameData[13] = GameData.weaponId;
		gameData[14] = this.hud.defense;
		gameData[15] = this.hud.attack;
		gameData[16] = this.hud.attackBonus;
		gameData[17] = this.hud.money;
		gameData[18] = 250;
		gameData[19] = this.numOfItems;
		gameData[20] = this.waterCount;
		gameData[21] = this.windCount;
		gameData[22] = this.fireCount;
		gameData[23] = this.xuanIronSwordCount;
		gameData[24] = this.whiteRainbowSwordCount;
		gameData[25] = this.iceRainbowSwordCount;
		gameData[26] = this.dragonSwordCount;
		gameData[27] = this.matchlessSwordCount;
		gameData[28] = this.longyuanSwordCount;
		gameData[29] = this.thunderCount;
		gameData[30] = this.goldCount;
		gameData[31] = this.smallElixirCount;
		gameData[32] = this.returnPillCount;
		gameData[33] = this.bloodJadeCount;
		gameData[34] = this.storyStage;
		gameData[35] = this.mainDialogPos;
		gameData[36] = this.skillNumber;
		gameData[37] = this.lifepillCount;
		gameData[38] = this.soulpillCount;
		gameData[39] = this.rebuildPillCount;
		gameData[40] = this.extremeRainbowSwordPillCount;
		gameData[41] = this.branch1Count;
		gameData[42] = this.branch2Count;
		gameData[43] = this.branch3Count;
		gameData[44] = this.branchDialogPos;
		gameData[45] = this.craftingInProgress;
		gameData[46] = this.recipeType;
		gameData[47] = this.craftingNum;
		gameData[48] = savedDialogPos1;
		gameData[49] = savedDialogPos2;
		gameData[50] = savedDialogPos3;
		gameData[51] = this.hud.frameRow;
		gameData[52] = this.craftingChoice;
		gameData[53] = this.absorbMode;

		try {
			ByteArrayOutputStream bais = null;
			DataOutputStream dos = null;
			// An existing store is deleted and recreated so that its record IDs start again at 1;
			// loadGame fetches slot i from record i + 1 and relies on that.
			recordStore = RecordStore.openRecordStore("rec4", true);
			if(recordStore.getNumRecords() >= 1)
			{
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore("rec4");
				recordStore = RecordStore.openRecordStore("rec4", true);
			}
			//每个数值写成一条记录
			for (int i = 0; i < gameData.length; i++) {
				// Each slot is a separate 4-byte record written big-endian by writeInt; bytesToInt
				// reverses it.
				bais = new ByteArrayOutputStream();
				dos = new DataOutputStream(bais);
				try {
					dos.writeInt(gameData[i]);
				} catch (IOException ex) {

				}
				byte[] curby = bais.toByteArray();
				recordStore.addRecord(curby, 0, curby.length);
			}
			// saveDone means at least one record exists, not that all 54 were written.
			if (recordStore.getNumRecords() >= 1) {
				this.saveDone = true;
			}
			recordStore.closeRecordStore();
			try {
				bais.close();
				dos.close();
			}catch(IOException ex){
				System.out.println("eror in closeData"+ex.toString());
			}
		}
		catch(RecordStoreException ex){
			// On a store error, saving is cleared at once so that input resumes.
			System.out.println("eror in closeRecord"+ex.toString());
			saving = false;
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads back the 54-slot layout of saveGame. temp is sized from the record count, so a store
	 * with fewer records makes the indexing throw, and the outer catch logs it and closes the store.
	 */
	private void loadGame(){
		// loadingRecord blocks select while the load runs.
		this.loadingRecord = true;
		// If the no-record box is already up, a load only closes it.
		if (!noSaveRecord) {
			this.forcedFight = false;
			// Zeroed so that monsterCount is read from the map that loadMap loads next.
			GameData.monsterCount = 0;
			boolean missing;
			try {
				this.recordStore = RecordStore.openRecordStore("rec4", false);
				missing = false;
			} catch (RecordStoreException ex) {
				missing = true;
			}
			System.out.println("open the record  stroreok");
			try {
				if (!missing) {
					int[] temp = new int[this.recordStore.getNumRecords()];
					int numRecords = this.recordStore.getNumRecords();
					for (int i = 0; i < numRecords; i++) {
						temp[i] = bytesToInt(recordStore.getRecord(i + 1));
					}
					GameData.mapLevel = temp[0];
					GameData.cameraX = temp[1];
					GameData.cameraY = temp[2];
					GameData.posX = temp[3];
					GameData.posY = temp[4];
					GameData.baseY = temp[5];
					GameData.baseX = temp[6];
					GameData.playerLevel = temp[7];
					this.hud.experience = temp[8];
					this.hud.hp = temp[9];
					this.hud.maxHp = temp[10];
					this.hud.mp = temp[11];
					this.hud.maxMp = temp[12];
					GameData.weaponId = temp[13];
					this.hud.defense = temp[14];
					this.hud.attack = temp[15];
					this.hud.attackBonus = temp[16];
					this.hud.money = temp[17];
					this.hud.screen = temp[18];
					this.numOfItems = temp[19];
					this.waterCount = temp[20];
					this.windCount = temp[21];
					this.fireCount = temp[22];
					this.xuanIronSwordCount = temp[23];
					this.whiteRainbowSwordCount = temp[24];
					this.iceRainbowSwordCount = temp[25];
					this.dragonSwordCount = temp[26];
					this.matchlessSwordCount = temp[27];
					this.longyuanSwordCount = temp[28];
					this.thunderCount = temp[29];
					this.goldCount = temp[30];
					this.smallElixirCount = temp[31];
					this.returnPillCount = temp[32];
					this.bloodJadeCount = temp[33];
					this.storyStage = temp[34];
					this.mainDialogPos = temp[35];
					this.skillNumber = temp[36];
					this.lifepillCount = temp[37];
					this.soulpillCount = temp[38];
					this.rebuildPillCount = temp[39];
					this.extremeRainbowSwordPillCount = temp[40];
					this.branch1Count = temp[41];
					this.branch2Count = temp[42];
					this.branch3Count = temp[43];
					this.branchDialogPos = temp[44];
					this.craftingInProgress = temp[45];
					this.recipeType = temp[46];
					this.craftingNum = temp[47];
					savedDialogPos1 = temp[48];
					savedDialogPos2 = temp[49];
					savedDialogPos3 = temp[50];
					this.hud.frameRow = temp[51];
					this.craftingChoice = temp[52];
					this.absorbMode = temp[53];
					// The label is rebuilt from the loaded absorbMode.
					this.craftingStatus = this.absorbMode == 1 ? "全吸纳" : this.absorbMode == 2 ? "半吸纳" : "不吸纳";
					this.recordStore.closeRecordStore();

					System.gc();
					sleepFor(60);
					// Loads the saved level's map file, resets the monsters and enters the map
					// with the skills tab highlighted. A saved craftingInProgress of 1 resumes
					// crafting.
					this.gameMap.loadMap("/images/map" + GameData.mapLevel + ".map", "");
					this.monsters.reset();
					// monsterCount mirrors GameData.monsterCount, which is zeroed before
					// loadMap, and the count is copied only after the map has loaded.
					monsterCount = GameData.monsterCount;
					this.gameState = stateMap;
					subMenu = subMenuSkills;
					if (this.craftingInProgress == 1) {
						this.itemStrengthening = true;
					} else {
						this.itemStrengthening = false;
					}
					// loadDialog chooses the script part from storyStage itself, so both branches
					// give the same result.
					if (this.strDialog == null) {
						this.playMusic(0);
						if (this.storyStage <= 5)
							this.loadDialog();
						else
							this.loadDialog();
					}
				} else {
					// With no store, the main menu shows the no-record box.
					this.noSaveRecord = true;
				}
			} catch (Exception ex) {
				System.out.println(ex + "error in create map in dis");
				try {
					this.recordStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}else
		{
			this.noSaveRecord = false;
		}
		this.loadingRecord = false;
	}

	/**
	 * Decodes the 4 big-endian bytes written by DataOutputStream.writeInt, adding 256 to negative
	 * bytes to get values 0 to 255. Bytes 00 00 01 2C give 300. Bytes FF FF FF FF give -1, because
	 * the final multiply and add overflow int back to the two's-complement value.
	 */
	private static int bytesToInt(byte[] b) {
		int n = 0;
		for (int i = 0; i < 3; i++) {
			int temp;
			if (b[i] >= 0)
				temp = n + b[i];
			else
				temp = n + 256 + b[i];
			n = temp * 256;
		}
		int result;
		if(b[3] >= 0)
			result = n + b[3];
		else
			result = n + 256 + b[3];
		return result;
	}

	//开始新游戏时的初始数据
	private void resetNewGame() {
		// New-game values. The camera starts at (56, 0), and the hero at posX = baseX + 80 = 136
		// and posY 80.
		this.storyStage = 1;
		GameData.baseX = 56;
		GameData.cameraX = 56;
		GameData.baseY = 0;
		GameData.cameraY = 0;
		GameData.posX = GameData.baseX + 80;
		GameData.posY = GameData.baseY + 80;
		this.scrollDelta = 0;
		selectedItemIndex = 1;
		// Two kinds: one gold medicine and the starting xuanIron sword.
		this.numOfItems = 2;
		this.windCount = 0;
		this.fireCount = 0;
		this.thunderCount = 0;
		this.waterCount = 0;
		this.goldCount = 1;
		this.smallElixirCount = 0;
		this.returnPillCount = 0;
		this.bloodJadeCount = 0;
		this.lifepillCount = 0;
		this.soulpillCount = 0;
		this.extremeRainbowSwordPillCount = 0;
		this.rebuildPillCount = 0;
		this.xuanIronSwordCount = 1;
		this.dragonSwordCount = 0;
		this.whiteRainbowSwordCount = 0;
		this.iceRainbowSwordCount = 0;
		this.matchlessSwordCount = 0;
		this.longyuanSwordCount = 0;
		GameData.weaponId = 0;
		this.itemStrengthening = false;
		this.craftingInProgress = 0;
		this.absorbMode = 0;
		this.craftingStatus = "不吸纳";
		this.craftingNum = 0;
		this.craftingChoice = 0;
		this.recipeType = 0;
		this.branch1Count = 0;
		this.branch2Count = 0;
		this.branch3Count = 0;
		this.branchDialogPos = 0;
		savedDialogPos1 = 0;
		savedDialogPos2 = 0;
		savedDialogPos3 = 0;
		this.skillNumber = 1;
		// subMenu starts on the items tab.
		subMenu = subMenuItems;
	}

	/**
	 * Bakes the title screen into backBuffer: blue bands at the top and bottom and the centred
	 * logo. The logo reference is dropped right afterwards; the gourd banner stays for the main
	 * menu.
	 */
	private void drawTitleLogo(){
		this.titleLogo = GameData.loadImage("/images/logo.png");
		this.bannerImage = GameData.loadImage("/images/hulu.png");

		this.bufferGraphics.setClip(0, 0, this.SCREENWIDTH, this.SCREENHEIGHT);
		this.bufferGraphics.setColor(35, 102, 139);
		this.bufferGraphics.fillRect(0, this.SCREENHEIGHT - 50, this.SCREENWIDTH , 50);
		this.bufferGraphics.fillRect(0,0,this.SCREENWIDTH,30);
		bufferGraphics.drawImage(this.titleLogo, (this.SCREENWIDTH -this.titleLogo.getWidth())/2,(this.SCREENHEIGHT -this.titleLogo.getHeight())/2, 0);
		this.titleLogo= null;
	}

	/**
	 * After a reload, clears the overlay code of every cell in the 20 by 20 grid that passedFlags
	 * marks with 1 for this level.
	 */
	private void resetMapFlags(int level){
		for(int i = 0; i < 20; i++){
			for(int k = 0; k < 20; k++){
				if(gameMap.passedFlags[level][i][k] == 1)
				{
					gameMap.overlayTiles[i][k] = 0;
				}
			}
		}
	}

	/**
	 * Builds the counter scene in backBuffer: the map, the hero facing up, a white box across the
	 * bottom 42 px and the frame bottom. It then switches to the shop state; callers set shopFlag
	 * and shopMode.
	 */
	private void enterShop(){
		this.gameMap.paintMap(this.bufferGraphics);
		this.gameMap.paintOverlay(this.bufferGraphics);
		this.hud.frameRow = 0;
		this.hud.paint(this.bufferGraphics);
		this.hud.frameRow = 0;
		this.bufferGraphics.setColor(0xffffff);
		this.bufferGraphics.setClip(0, this.SCREENHEIGHT-42, this.SCREENWIDTH,47);
		this.bufferGraphics.fillRect(0,this.SCREENHEIGHT-42, this.SCREENWIDTH, 47);
		this.drawFrame(bufferGraphics,2);
		this.frameImage = null;
		this.gameState = stateShop;
	}

	/**
	 * Builds the dialog scene in backBuffer, loads the script for the current branch or stage,
	 * resets the page fields and draws the first page. dialogEnded must be cleared before
	 * drawDialog, because its loop does not run while the flag is set.
	 */
	private void enterDialog(){
		this.hud.frameRow = 0;
		this.gameMap.paintMap(this.bufferGraphics);
		this.hud.paint(this.bufferGraphics);
		this.gameMap.paintOverlay(this.bufferGraphics);
		this.drawFrame(bufferGraphics,2);
		this.frameImage = null;
		System.gc();
		sleepFor(60);
		System.out.println("draw dialog background ok");
		this.loadDialog();
		this.dialogHand = GameData.loadImage("/images/hand2.png");
		System.out.println("load dialog resource ok");
		this.gameState = stateDialog;
		this.bufferGraphics.setColor(0xffffff);
		this.tempDialog = "";
		this.lineCharCount = 0;
		dialogEnded = false;
		this.bufferGraphics.fillRect(6, this.SCREENHEIGHT-42, this.SCREENWIDTH-14, 2*this.STRINGHEIGHT+8);
		this.drawDialog(bufferGraphics);
	}

	/**
	 * Three nested outlines: brown one px inside and one px outside, and light blue on the
	 * rectangle itself.
	 */
	private void drawFrameBox(Graphics g,int x,int y,int width,int height){
		g.setColor(0x885f31);
		g.drawRect(x+1, y+1, width-2, height-2);
		g.drawRect(x-1, y-1, width+2, height+2);
		g.setColor(0x16ead9);
		g.drawRect(x, y, width, height);
	}

	/**
	 * Coordinates are relative to the dialog box origin (5, SCREENHEIGHT - 42), so drawDialog's x
	 * 3, y 0 lands at (8, 166).
	 */
	private void drawDialogLine(Graphics g,String str,int x,int y){
		int dialogY = this.SCREENHEIGHT-42;
		int dialogX = 5;
		g.setFont(font);
		g.setColor(0, 0, 0);
		g.drawString(str, dialogX+x,dialogY+y,0);
	}

	/**
	 * flag picks the large font; the text is drawn in white.
	 */
	private void drawText(Graphics g,String text,int textX,int textY,boolean flag,int lineSpace){
		if(text!=null)
		{
			Font rightFont;
			if(flag)
				rightFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
			else
				rightFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
			g.setFont(rightFont);
			g.setColor(0xffffff);
			this.drawLabel(g, text, textX, textY, 0);
		}
	}

	private void drawSmallText(Graphics g,String text,int textX,int textY){
		if(text!=null)
		{
			g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
			g.setColor(0x000000);
			this.drawLabel(g, text, textX, textY, 0);
		}
	}

	/**
	 * Display loop: sleeps 20 ms and asks for a repaint. The wait runs inside synchronized(this),
	 * and repaint only queues the paint, which the platform's UI thread performs.
	 */
	public void run(){
		while(true) {
			synchronized (this) {
				try {
					frameCounter++;
					if (frameCounter >= 3000) {
						frameCounter = 0;
						System.gc();
					}
					Thread.sleep(20L);
					this.repaint();
				} catch (Exception ex) {
					System.out.println(ex + "error in  display Thread");
				}
			}
		}
	}

	/**
	 * Sleeps on the calling thread. It is called from code that runs during paint, so it holds the
	 * frame for that long.
	 */
	private void sleepFor(int time){
		try {
			Thread.sleep(time);
		}
		catch(Exception ex){
			System.out.println("sleep error:"+ex);
		}
	}

	/**
	 * Loads the attack sprites for attackType when the hero or effect image is missing.
	 * heroTurnImage and enemyImage2 are kept once loaded and freed after each monster charge.
	 */
	private void loadHeroImages(){
		try{
			if(this.heroImage == null || this.enemyImage == null){
				if(this.attackType == 0)
				{
					this.heroImage = GameData.loadImage("/images/jji.png");
				}
				else if(this.attackType ==1){
					this.heroImage = GameData.loadImage("/images/anj.png");
					if(this.heroTurnImage == null)
						this.heroTurnImage = GameData.loadImage("/images/xiaoyao.png");
					this.enemyImage= GameData.loadImage("/images/xyj.png");
				}
				else if(this.attackType ==2){
					this.heroImage = GameData.loadImage("/images/jji.png");
					this.enemyImage= GameData.loadImage("/images/yyj.png");
					if(this.heroTurnImage == null)
						this.heroTurnImage = GameData.loadImage("/images/yueying.png");
				}
				else if(this.attackType ==3){
					this.heroImage = GameData.loadImage("/images/anj.png");
					this.enemyImage= GameData.loadImage("/images/rzj.png");
					if(this.heroTurnImage == null)
						this.heroTurnImage = GameData.loadImage("/images/rzg.png");
				}
				else if(this.attackType ==4){
					this.heroImage = GameData.loadImage("/images/anj.png");
				}
				else if(this.attackType ==5){
					this.heroImage = GameData.loadImage("/images/jji.png");
					this.enemyImage= GameData.loadImage("/images/xyj.png");
					if(this.enemyImage2 == null)
						this.enemyImage2= GameData.loadImage("/images/yyj.png");
					if(this.heroTurnImage == null)
						this.heroTurnImage= GameData.loadImage("/images/yueying.png");
				}
				else if(this.attackType ==6){
					this.heroImage = GameData.loadImage("/images/gaoji.png");
					this.enemyImage= GameData.loadImage("/images/dugu9.png");
				}
			}
		}catch(Exception ex)
		{
			System.out.println("error in loadHerofi"+ex);
		}
	}

	/**
	 * Draws one frame of the hero's attack for attackType, applying the skills' hits at fixed
	 * heroX points. heroX takes the values 110 - 7k: 103, 96, ..., 26, 19, 12, 5, -2 and so on.
	 */
	private void drawBattle(Graphics g)
	{
		this.loadHeroImages();
		// If images are still missing, waits 20 ms and tries once more.
		if(this.enemyImage == null || heroImage == null ){
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {

			}
			this.loadHeroImages();
		}

		switch(this.attackType){
			case 0:
				drawHeroImage(g);
				this.knockEnemy();
				break;
			case 1:
				if(this.heroImage!= null)
					g.drawImage(this.heroImage,70,this.heroY,0);
				drawSparks(g);
				break;
			// Skill 2 lands a hit of attack * 9 / 5 + 50 once heroX reaches 20 or less, first at
			// 19; attack 20 gives 86.
			case 2:
				drawHeroImage(g);
				if(this.enemyImage!= null){
					g.drawImage(this.enemyImage,this.heroX, this.heroY, 0);
				}
				if(this.heroX<=20 && this.flagFireSword)
				{
					this.monsters.handleCommand(monsterIndex, 7,this.hud.attack*9/5 + 50);
					this.flagFireSword = false;
				}
				if(this.heroX< 20)
				{
					this.animFrame++;
					if(this.animFrame>1)
					{
						this.animFrame = 0;
					}
					if(this.heroTurnImage != null){
						g.setClip(this.enemyX+5,this.enemyY,this.heroTurnImage.getWidth()/2,this.heroTurnImage.getHeight());
						g.drawImage(this.heroTurnImage,this.enemyX+5 -this.animFrame*this.heroTurnImage.getWidth()/2,this.enemyY,0);
					}
				}
				this.knockEnemy();
				break;
			// Skill 3 draws a 6 by 3 grid of paired glyphs that follows heroX, and lands one hit
			// of attack * 2 + 80 at heroX 35 or less, first at 33; attack 20 gives 120.
			case 3:
				if(this.heroImage!= null)
					g.drawImage(this.heroImage,70,this.heroY,0);
				g.setColor(0xf0,0xed,0x11);
				if(this.enemyImage !=null)
				{
					for(int a = 0;a<6;a++){
						for(int i =0 ;i<3;i++){
							g.drawImage(this.enemyImage, this.heroX+a*15, this.heroY+i*7-2, 0);
							g.drawImage(this.enemyImage, this.heroX+a*15+7, this.heroY+i*7+2, 0);
						}
					}
				}
				if(this.heroX<=35 && this.flagIce)
				{
					this.monsters.handleCommand(monsterIndex, 7, this.hud.attack*2 + 80);
					this.flagIce = false;
				}
				// The turn image is a three-frame sheet: frames 0 and 1 alternate while heroX is
				// between 0 and -90, and frame 2 shows between -90 and -100.
				if(this.heroX< 0 && this.heroX>-90)
				{
					this.animFrame++;
					if(this.animFrame>1)
					{
						this.animFrame = 0;
					}
				}
				else if(this.heroX < -90 && this.heroX>-100)
				{
					this.animFrame = 2;
				}
				if(this.heroX< 0 && this.heroTurnImage!= null){
					g.setClip(this.enemyX -20, this.enemyY -15,this.heroTurnImage.getWidth()/3,this.heroTurnImage.getHeight());
					g.drawImage(this.heroTurnImage,this.enemyX -20 -this.animFrame*this.heroTurnImage.getWidth()/3,this.enemyY-15,0);
				}
				if(this.heroX <27 && this.heroX>= 15)
				{
					this.enemyX--;
					this.flashScreen();
				}
				this.knockEnemy();
				break;
			// Skill 4 draws rings that shrink around (s, s1) as heroX drops past the border
			// thresholds, then builds up filled circles and beams. It lands one hit of attack * 5
			// / 2 + 100 at heroX -20 or less; attack 20 gives 150.
			case 4:
			{
				int s = 60;
				int s1 =this.heroY+4;
				int border = 50;
				if(this.heroImage!= null)
					g.drawImage(this.heroImage,70,this.heroY,0);

				if(heroX > border+25)
				{
					g.setColor(0,118,200);
					g.drawArc(s-60,s1-60,140,140,0,360);
				}
				else if(heroX > border+10)
				{
					g.setColor(0,200,100);
					g.drawArc(s-40,s1-40,100,100,0,360);
				}
				else if(heroX > border)
				{
					g.setColor(230,238,15);
					g.drawArc(s-20,s1-20,60,60,0,360);
				}
				else if(heroX > border-10)
				{
					g.setColor(238,100,15);
					g.drawArc(s-10,s1-10,40,40,0,360);
				}

				if(heroX <border-20)
				{
					g.setColor(0,118,200);
					g.fillArc(s,s1,20,20,0,360);
				}
				if(heroX <border)
				{
					g.setColor(0,200,100);
					g.fillArc(s+2,s1+2,16,16,0,360);
				}
				if(heroX <border-30)
				{
					g.setColor(230,238,15);
					g.fillArc(s+6,s1+6,8,8,0,360);
				}
				if(heroX <border-40)
				{
					g.setColor(238,104,15);
					g.fillArc(s+8,s1+8,4,4,0,360);
				}

				if(heroX <border-68)
				{
					this.enemyX--;
					g.setColor(0,120,200);
					g.fillRect(0,s1,s+7,2);
					g.fillRect(0,s1+18,s+7,2);
				}
				if(heroX <border-79)
				{
					g.setColor(0,200,100);
					g.fillRect(0,s1+2,s+8,4);
					g.fillRect(0,s1+14,s+8,4);
				}
				if(heroX <border-88)
				{
					g.setColor(230,238,15);
					g.fillRect(0,s1+6,s+9,2);
					g.fillRect(0,s1+12,s+9,2);
				}
				if(heroX <border-99)
				{
					g.setColor(238,104,15);
					g.fillRect(0,s1+8,s+9,2);
					g.fillRect(0,s1+10,s+9,2);
				}

				if(heroX <-20 && heroX>-50)
				{
					flashScreen();
				}
				if(heroX <=-20 && this.flagGoldSword)
				{
					this.monsters.handleCommand(monsterIndex, 7, this.hud.attack*5/2 + 100);
					this.flagGoldSword = false;
				}
				this.knockEnemy();
				break;
			}
			// Skill 5 draws the sparks but applies a single hit of attack * 3 + 110 at heroX 20 or
			// less; attack 20 gives 170.
			case 5:
				drawHeroImage(g);
				drawSparks(g);
				if(this.enemyImage2 != null)
					g.drawImage(this.enemyImage2,this.heroX, this.heroY, 0);
				if(this.heroX <40 && this.heroX >0)
				{
					this.enemyX--;
				}
				if(this.heroX <=20 && this.flagStarSword)
				{
					this.monsters.handleCommand(monsterIndex, 7, this.hud.attack*3 + 110);
					this.flagStarSword = false;
				}
				this.knockEnemy();
				break;
			default:
				break;
		}
	}

	/**
	 * Four sparks start at x 80. Each one starts moving 25 px per frame once heroX drops below
	 * 50, 30, 10 and -10 in turn. Stepping from 80 gives 55, 30, 5, so each spark lands in the hit
	 * window exactly once. Each hit does attack*2/5+5; for example, attack 20 gives 13 per spark.
	 * Type 5 draws the sparks but does its damage elsewhere.
	 */
	private void drawSparks(Graphics g){
		int s = 50;
		if(this.heroX > s){
			for(int i =0;i<4;i++)
			{
				this.ySpark[i] -= 2;
			}
		}
		else if(this.heroX < s)
		{
			if(this.heroX <s)
			{
				this.xSpark[0] -= 25;
				if(this.xSpark[0] > 8 && this.xSpark[0] < 33){
					this.enemyX -= 2;
					if(this.attackType != 5){
						this.monsters.handleCommand(monsterIndex, 7,this.hud.attack*2/5 + 5);
					}
					if(this.heroTurnImage!= null){
						g.setClip(this.enemyX+18,this.enemyY,this.heroTurnImage.getWidth()/2,this.heroTurnImage.getHeight());
						g.drawImage(this.heroTurnImage,this.enemyX +18,this.enemyY,0);
					}
					g.setClip(0,0,this.SCREENWIDTH,this.SCREENHEIGHT);
					this.flashScreen();
				}
			}

			if(this.heroX < s-20)
			{
				this.xSpark[1] -= 25;
				if(this.xSpark[1] > 8 && this.xSpark[1] < 33){
					this.enemyX -= 2;
					if(this.attackType != 5){
						this.monsters.handleCommand(monsterIndex, 7,this.hud.attack*2/5 + 5);
					}
					if(this.heroTurnImage!= null){
						g.setClip(this.enemyX+18,this.enemyY,this.heroTurnImage.getWidth()/2,this.heroTurnImage.getHeight());
						g.drawImage(this.heroTurnImage,this.enemyX +18 -this.heroTurnImage.getWidth()/2,this.enemyY,0);
					}
					g.setClip(0,0,this.SCREENWIDTH,this.SCREENHEIGHT);
					this.flashScreen();
				}
			}

			if(this.heroX < s-40)
			{
				this.xSpark[2] -= 25;
				if(this.xSpark[2] > 8 && this.xSpark[2] < 33){
					this.enemyX -= 2;
					if(this.heroTurnImage!= null){
						g.setClip(this.enemyX+18,this.enemyY,this.heroTurnImage.getWidth()/2,this.heroTurnImage.getHeight());
						g.drawImage(this.heroTurnImage,this.enemyX +18,this.enemyY,0);
					}
					g.setClip(0,0,this.SCREENWIDTH,this.SCREENHEIGHT);
					if(this.attackType != 5){
						this.monsters.handleCommand(monsterIndex, 7,this.hud.attack*2/5 + 5);
					}
					this.flashScreen();
				}
			}
			if(this.heroX < s-60)
			{
				if(this.xSpark[3] > 10 && this.xSpark[3] < 33){
					this.enemyX -= 2;
					if(this.attackType != 5){
						this.monsters.handleCommand(monsterIndex, 7,this.hud.attack*2/5 + 5);
					}
					this.flashScreen();
					if(this.heroTurnImage!= null){
						g.setClip(this.enemyX+18,this.enemyY,this.heroTurnImage.getWidth()/2,this.heroTurnImage.getHeight());
						g.drawImage(this.heroTurnImage,this.enemyX +18 -this.heroTurnImage.getWidth()/2,this.enemyY,0);
					}
					g.setClip(0,0,this.SCREENWIDTH,this.SCREENHEIGHT);
				}
				this.xSpark[3] -= 25;
			}
		}

		if(this.xSpark[0] >25)
			g.drawImage(this.enemyImage, this.xSpark[0], this.ySpark[0], 0);
		if(this.xSpark[1] >35)
			g.drawImage(this.enemyImage, this.xSpark[1]-10, this.ySpark[1]+10, 0);
		if(this.xSpark[2] >25)
			g.drawImage(this.enemyImage, this.xSpark[2]-10, this.ySpark[2]-10, 0);
		if(this.xSpark[3] >25)
			g.drawImage(this.enemyImage, this.xSpark[3]-20, this.ySpark[3], 0);
	}

	/**
	 * Shows frame 1 of the two-frame hero sheet while heroX is between 63 and 80, that is at steps
	 * 75 and 68, and frame 0 otherwise.
	 */
	private void drawHeroImage(Graphics g){
		if(this.heroImage!= null){
			g.setClip(70,this.heroY,this.heroImage.getWidth()/2,this.heroImage.getWidth());
			if(this.heroX <=80 && this.heroX >=63)
				g.drawImage(this.heroImage,70-this.heroImage.getWidth()/2,this.heroY,0);
			else
				g.drawImage(this.heroImage,70,this.heroY,0);
		}
		g.setClip(0,0,this.SCREENWIDTH,this.SCREENHEIGHT);
	}

	/**
	 * Knocks the enemy sprite back and forth as heroX passes fixed windows, shaking it on impact.
	 */
	private void knockEnemy(){
		// For skills, heroX steps 33, 26, 19, 12 and 5 move enemyX by -5, +5 with a flash, -5, -5
		// and +5. For the normal attack, step 103 flashes and moves it -5 and step 54 moves it +5;
		// steps 68 and 61 sit on window edges and do nothing.
		if(this.attackType != 0)
		{
			if(this.heroX <40 && this.heroX >30)
			{
				this.enemyX -= 5;
			}
			else if(this.heroX <30 && this.heroX >20)
			{
				this.enemyX += 5;
				this.flashScreen();
			}
			else if(this.heroX <20 && this.heroX >10)
			{
				this.enemyX -= 5;
			}
			else if(this.heroX <10 && this.heroX >0)
			{
				this.enemyX += 5;
			}
		}
		else if(this.heroX < this.heroHomeX-5 && this.heroX > this.heroHomeX-12)
		{
			this.flashScreen();
			this.enemyX -= 5;
		}
		else if(this.heroX <68 && this.heroX >61)
		{
			this.enemyX += 5;
		}
		else if(this.heroX <61 && this.heroX >55)
		{
			this.enemyX -= 5;
		}
		else if(this.heroX <55 && this.heroX >49)
		{
			this.enemyX += 5;
		}
	}

	//进入不同的地图
	private void changeMap(){
		// Called on every map frame from renderWorld. On the way out it sets the map state and
		// re-enables input, even when nothing changed.
		inputEnabled = false;
		if(this.gameMap != null && this.gameMap.levelChanged){
			// Story holds refuse an exit: the level is set back, and the warning shows if the hero
			// was walking the blocked way. Stage 1 keeps the hero out of level 2, stage 2 out of
			// 5, stages 2 to 4 out of 6 (back to 3), stage 5 out of 10 and stage 6 out of 14.
			if(this.storyStage ==1 && GameData.mapLevel ==2)
			{
				if(this.downPressed)
					messageShown = true;
				GameData.mapLevel = 1;
				this.gameMap.levelChanged = false;
			}
			else if(this.storyStage ==2 && GameData.mapLevel ==5){
				GameData.mapLevel = 4;
				if(this.upPressed)
					messageShown = true;
				this.gameMap.levelChanged = false;
			}
			else if(this.storyStage != 2 && this.storyStage != 3 && this.storyStage != 4 || GameData.mapLevel != 6){
				if(this.storyStage ==5 && GameData.mapLevel ==10){
					GameData.mapLevel = 6;
					if(this.upPressed)
						messageShown = true;
					this.gameMap.levelChanged = false;
				}
				else if(this.storyStage ==6 && GameData.mapLevel ==14){
					GameData.mapLevel =10;
					if(this.upPressed)
						messageShown = true;
					this.gameMap.levelChanged = false;
				}
				else{
					// Starts the curtain and locks actions. Held directions are cleared so that
					// the hero does not keep walking into the new map.
					this.pendingChange = true;
					GameData.actionsLocked = true;
					this.upPressed = false;
					this.leftPressed = false;
					this.downPressed = false;
					this.rightPressed = false;
					this.pendingMapChange = false;
					// The load waits for the curtain's shrinking half; earlier frames only keep
					// the curtain and the lock going.
					if(this.flipStep <0)
					{
						// Moving between these paired levels restarts the map music and drops the
						// map image.
						if( (GameData.mapLevel == 1 && GameData.previousLevel ==2) ||
							(GameData.mapLevel == 2 && GameData.previousLevel ==1) ||
							(GameData.mapLevel == 4 && GameData.previousLevel ==5) ||
							(GameData.mapLevel == 5 && GameData.previousLevel ==4) ||
							(GameData.mapLevel == 8 && GameData.previousLevel ==9) ||
							(GameData.mapLevel == 9 && GameData.previousLevel ==8) ||
							(GameData.mapLevel == 12 && GameData.previousLevel ==13) ||
							(GameData.mapLevel == 13 && GameData.previousLevel ==12) ||
							(GameData.mapLevel == 17 && GameData.previousLevel ==16) ||
							(GameData.mapLevel == 16 && GameData.previousLevel ==17))
						{
							this.playMusic(0);
							this.gameMap.mapImage= null;
							this.pendingMapChange = true;
						}
						// GameData.monsterCount is zeroed before loadMap and read into monsterCount
						// after it.
						GameData.monsterCount = 0;
						this.monsters.handleCommand(0, 15, 0);
						this.releaseImages();
						this.gameMap.releaseImages();
						System.gc();
						sleepFor(60);
						try{
							this.gameMap.loadMap("/images/map" + GameData.mapLevel +".map","");
						}catch(Exception ex){
							System.out.println(ex+"error in  mapChange in displayThread");
						}
						// The hero and camera are placed from the entry tile before levelChanged
						// is cleared and the monster count is copied.
						this.placeAtEntry();
						this.gameMap.levelChanged = false;
						monsterCount = GameData.monsterCount;
						this.monsters.reset();
						this.mapChanged = true;
						System.gc();
						sleepFor(60);
						this.resetMapFlags(GameData.mapLevel);
					}
				}
			}
			else{
				// Stages 2 to 4 entering level 6 go back to level 3.
				GameData.mapLevel = 3;
				if(this.leftPressed)
					messageShown = true;
				this.gameMap.levelChanged = false;
			}
		}
		this.gameState = stateMap;
		inputEnabled = true;
	}

	//根据进入方向设置镜头和英雄位置
	private void placeAtEntry(){
		// Places the camera and hero for the entry tile code. Positions are in pixels with 16 px
		// tiles, and the screen shows 176 / 16 = 11 by 208 / 16 = 13 tiles, so 16 * (mapCols - 11)
		// and 16 * (mapRows - 13) are the right and bottom camera limits. On level 4 with 20 rows,
		// code 110 gives cameraY 112, baseY 128 and posY 240.
		if(GameData.entryTile ==110){
			if(GameData.mapLevel ==2)
			{
				GameData.cameraY = 0;
				GameData.baseY = 64;
				GameData.posY = GameData.baseY+GameData.cameraY;
			}
			else if(GameData.mapLevel ==4||GameData.mapLevel ==6){
				GameData.cameraY = 16*(gameMap.mapRows-13);
				GameData.baseY = 128;
				GameData.posY = GameData.baseY+GameData.cameraY;
			}
			GameData.cameraX = 0;
			GameData.baseX = 16;
			GameData.posX = GameData.baseX+GameData.cameraX;
		}
		else if(GameData.entryTile ==112){
			// These two checks can both match, and the later one wins.
			if(GameData.mapLevel == 3 && GameData.cameraY<128 || GameData.previousLevel ==4 || GameData.mapLevel == 7){
				GameData.cameraY = 0;
				GameData.baseY = 48;
				GameData.posY = GameData.baseY+GameData.cameraY;
			}
			if(GameData.mapLevel == 3 && GameData.cameraY>128 || GameData.previousLevel ==2){
				GameData.cameraY = 16*(gameMap.mapRows-13);
				GameData.baseY = 128;
				GameData.posY = GameData.baseY+GameData.cameraY;
			}
			GameData.cameraX = 16*(gameMap.mapCols-11);
			GameData.baseX = 144;
			GameData.posX = GameData.baseX+GameData.cameraX;
		}
		else if(GameData.entryTile ==109){
			GameData.cameraY = 16*(gameMap.mapRows-13);
			GameData.baseY = 176;
			GameData.posY = GameData.baseY+GameData.cameraY;
		}
		else if(GameData.entryTile ==111){
			GameData.cameraY = 0;
			GameData.baseY = 32;
			GameData.posY = GameData.baseY+GameData.cameraY;
		}
	}

	//延时获得金创药或小仙丹
	private void tickGain(){
		// Gold takes priority when both are pending; the other waits another 101 frames.
		if(goldGainPending || elixirGainPending){
			gainTimer++;
			if(gainTimer>100)
			{
				gainTimer = 0;
				if(goldGainPending){
					goldGainPending = false;
					if(goldCount<1)
						numOfItems++;
					goldCount++;
					gainNotice = true;
				}else
				{
					elixirGainPending = false;
					if(smallElixirCount < 1)
						numOfItems ++;
					smallElixirCount++;
					gainNotice = true;
				}
			}
		}
	}

	/**
	 * Stage 3 takes four wind essences and queues three gold medicines (gainedItem 6). The stage-2
	 * talk at codeAbove 114 is only offered with at least four wind essences. Stages 5 to 8 each add
	 * one skill.
	 */
	private void advanceStory(){
		this.storyStage ++;
		if(this.storyStage == 3){
			windCount -= 4;
			if(windCount < 1)
				numOfItems --;
			this.shouldGainItem = true;
			this.scriptedGain = true;
			this.gainedItem = 6;
		}
		else if(this.storyStage == 5){
			this.skillNumber ++;
		}
		else if(this.storyStage == 6){
			this.skillNumber ++;
		}
		else if(this.storyStage == 7){
			this.skillNumber ++;
		}
		else if(this.storyStage == 8){
			this.skillNumber ++;
		}
	}

	/**
	 * Flashes the backlight for 100 ms through Display.flashBacklight.
	 */
	private void flashScreen() {
		if (this.effectsEnabled) {
			Display.getDisplay(midlet).flashBacklight(100);
		}
	}

	/**
	 * Skips null labels.
	 */
	public void drawLabel(Graphics g,String label,int x,int y,int align){
		if(label != null)
			g.drawString(label, x, y, align);
	}

	/**
	 * Resets the hero, map and inventory, loads level 1 and opens the first dialog from position
	 * 0. GameData.monsterCount is zeroed before loadMap, as on every map load.
	 */
	private void startNewGame(){
		this.hud.resetPosition();
		this.gameMap.resetState();
		GameData.monsterCount = 0;
		this.hud.resetStats();
		resetNewGame();
		GameData.mapLevel = 1; //地图
		System.out.println("init new game data ok");
		try{
			this.gameMap.loadMap("/images/map" + GameData.mapLevel +".map","");
		}catch(Exception ex){
			System.out.println(ex+"error in create map in dis");
			ex.printStackTrace();
		}
		this.monsters.reset();
		System.out.println("init map in new game ok");
		sleepFor(60);
		this.tempDialog = "";
		this.lineCharCount = 0;
		this.mainDialogPos = 0;
		this.enterDialog();
		this.updateMusicForState();
		System.out.println("into title when start new game ok");
	}

	/**
	 * Up key. On the map it moves the hero and then checks the overlay code ahead for a talk, a
	 * branch or a shop; in other states it moves cursors or scrolls.
	 */
	private void onUp(){
		if(this.gameState == stateMap){
			this.upPressed = true;
			this.hud.applyAction(20, 0);
			// codeAbove holds the overlay code ahead, set in TileMap.checkTriggers. Each value checked
			// below picks a talk, a branch or a shop.
			if(this.gameMap.codeAbove == 113){
				// Code 113 picks, in order: the stage 8 talk; branch 2 resumed once it has ended
				// once; then, if branch 1 has ended once and the hero holds a return pill, branch
				// 1 resumed for that pill; otherwise the practice line on level 1, or on level 10
				// from stage 6. Branch 1 starts only from stage 3, when branch 1 has never ended
				// and branch 2 has not ended once or twice.
				if(this.storyStage == 8){
					this.enterDialog();
				}
				else if(this.branch2Count == 1){
					this.dialogBranch = 2;
					this.readingBranch = true;
					this.branchDialogPos = savedDialogPos2;
					System.out.println(this.branchDialogPos);
					this.enterDialog();
				}
				else if(this.branch2Count>=1 && this.branch2Count<=2 || this.branch1Count != 0 || this.storyStage < 3 || this.storyStage==8)
				{
					// The pill is paid through consumeItem with code 0, code 17 gets 300, and gain
					// code 8 queues the money banner.
					if(this.branch1Count ==1 && this.returnPillCount>=1){
						this.dialogBranch = 1;
						this.consumeItem(--this.returnPillCount, 0, 0);
						this.hud.applyAction(17, 300);
						this.readingBranch = true;
						this.branchDialogPos = savedDialogPos1;
						this.enterDialog();
						this.shouldGainItem = true;
						this.scriptedGain = true;
						this.gainedItem = 8;
					}
					else if(GameData.mapLevel ==1 || GameData.mapLevel ==10 && this.storyStage >=6){
						this.shopFlag = 2;
						this.enterShop();
					}
				}
				else
				{
					this.dialogBranch = 1;
					this.readingBranch = true;
					this.branchDialogPos = savedDialogPos1;
					this.enterDialog();
				}
			}
			else if(this.gameMap.codeAbove == 114)
			{
				// Code 114 opens the stage 1 talk, or the stage 2 talk once the hero holds four
				// wind essences; otherwise it opens the merchant on level 1, or on level 10 from
				// stage 6.
				if(this.storyStage == 1)
					this.enterDialog();
				else if(this.storyStage == 2 && this.windCount>=4)
					this.enterDialog();
				else if(GameData.mapLevel ==1 || GameData.mapLevel ==10 && this.storyStage >=6){
					this.enterShop();
					this.shopMode = 0;
					this.shopFlag = 1;
				}
			}
			else if(this.gameMap.codeAbove == 115)
			{
				// Code 115 opens the stage 3 talk; after stage 4, branch 2 if it has never ended;
				// branch 2 again with one rebuild pill once it has ended twice; and otherwise the
				// sparring prompt.
				if(this.storyStage ==3)
					this.enterDialog();
				else if(this.branch2Count ==0 && this.storyStage >4){
					this.branchDialogPos = 0;
					this.dialogBranch= 2;
					this.branchDialogPos = savedDialogPos2;
					this.readingBranch = true;
					this.enterDialog();
				}
				else if(this.branch2Count==2)
				{
					this.dialogBranch = 2;
					this.readingBranch = true;
					this.branchDialogPos = savedDialogPos2;
					this.enterDialog();
					this.unlockItemKind(++this.rebuildPillCount);
				}
				else
				{
					this.enterShop();
					this.shopFlag = 4;
				}
			}
			else if(this.gameMap.codeAbove == 116 && this.storyStage == 5)
			{
				this.enterDialog();
			}
			else if(this.gameMap.codeAbove == 117 && this.storyStage == 6)
			{
				this.mainDialogPos = 0;
				this.enterDialog();
			}
			else if(this.branch3Count ==0 && this.gameMap.codeAbove == 76 && this.storyStage >=7 && this.soulpillCount >=1)
			{
				// Code 76 from stage 7 trades one soul pill for one extreme pill in branch 3. Gain
				// code 10 only picks the banner text, since the pill is added here.
				this.readingBranch = true;
				this.dialogBranch= 3;
				this.branchDialogPos = savedDialogPos3;
				this.enterDialog();
				this.scriptedGain = true;
				this.shouldGainItem = true;
				this.gainedItem = 10;
				this.consumeItem(--this.soulpillCount, 0, 0);
				this.unlockItemKind(++this.extremeRainbowSwordPillCount);
			}
			else if(this.gameMap.codeAbove == 118 && (this.storyStage == 7 || this.storyStage == 9)){
				this.enterDialog();
			}
		}
		else if(this.gameState == stateSubMenu){
			// Going up, the tabs cycle items, system, gourd, skills.
			switch(subMenu){
				case subMenuItems:
					subMenu = subMenuSystem;
					break;
				case subMenuSkills:
					subMenu = subMenuItems;
					break;
				case subMenuGourd:
					subMenu = subMenuSkills;
					break;
				case subMenuSystem:
					subMenu = subMenuGourd;
					break;
				case subMenuItemList:
					// Scrolling mirrors onDown: from row 10 with scrollDelta -2, up gives row 9 at
					// -1, then row 8 at 0, and rows above that leave the offset alone.
					if(selectedItemIndex > 1){
						selectedItemIndex--;
						if(selectedItemIndex >= 8){
							this.scrollDelta++;
						}
					}
					break;
				case subMenuSkillsList:
					this.selectedSkillIndex--;
					if(this.selectedSkillIndex < 1)
						this.selectedSkillIndex = this.skillNumber;
					break;
				case subMenuSystemList:
					if(this.saveMenuChoice == 2){
						this.saveMenuChoice = 1;
						break;
					}
					this.saveMenuChoice = 2;
					break;
				case subMenuCrafting:
					// With no recipe running, this moves the recipe cursor, wrapping to the last
					// recipe allowed at the player's level; while crafting, it moves the
					// absorption cursor over 0 to 3.
					if(!this.itemStrengthening){
						this.recipeType--;
						int temp = 0;
						if(GameData.playerLevel >=20){
							temp = 9;
						}
						else if(GameData.playerLevel >=15){
							temp = 7;
						}
						else if(GameData.playerLevel >=10){
							temp = 4;
						}
						else if(GameData.playerLevel >=5){
							temp = 3;
						}
						if(this.recipeType < 0){
							this.recipeType = temp;
						}
						break;
					}
					this.craftingChoice--;
					if(this.craftingChoice < 0){
						this.craftingChoice = 3;
					}
					break;
				default:
					break;
			}
		}
		else if(this.gameState == stateShop){
			if(shopMode == 0){
				selectedShopItem = !selectedShopItem;
			}
			else if(shopMode == 1){
				shopItemIndex--;
				if(shopItemIndex < 1)
					shopItemIndex = 6;
			}
			else if(shopMode == 2 && selectedItemIndex > 1){
				selectedItemIndex--;
				if(selectedItemIndex >= 8){
					this.scrollDelta++;
				}
			}
		}
		else if(this.gameState == stateMainMenu){
			if(!noSaveRecord){
				// Starts the banner swing; unlike onDown, it leaves input on.
				this.bannerSwinging = true;
				this.mainMenuSelection--;
				if (this.mainMenuSelection < newGameOption)
					this.mainMenuSelection = exitOption;
			}
		}
		else if(this.gameState == stateHelp){
			helpScroll--;
			if(helpScroll < 0){
				helpScroll = 0;
			}
		}
		else if(this.gameState == stateCredits){
			// The three pages wrap.
			creditsPage--;
			if(creditsPage < 0){
				creditsPage = 2;
			}
		}
	}

	/**
	 * Down key; it mirrors onUp for menus, lists and scrolling.
	 */
	private void onDown(){
		switch (this.gameState) {
			case stateMainMenu:
				if(!noSaveRecord){
					// Input stays off until AnimationThread ends the banner swing.
					inputEnabled = false;
					this.bannerSwinging = true;
					this.mainMenuSelection++;
					if (this.mainMenuSelection > exitOption)
						this.mainMenuSelection = newGameOption;
				}
				break;
			case stateMap:
				this.downPressed = true;
				this.hud.applyAction(21, 0);
				break;
			case stateSubMenu:
				switch(subMenu){
					case subMenuItems:
						subMenu = subMenuSkills;
						break;
					case subMenuSkills:
						subMenu = subMenuGourd;
						break;
					case subMenuGourd:
						subMenu = subMenuSystem;
						break;
					case subMenuSystem:
						subMenu = subMenuItems;
						break;
					case subMenuItemList:
						// Moves only while rows remain; past row 8 the list scrolls by one
						// instead.
						if(selectedItemIndex < this.numOfItems) {
							selectedItemIndex++;
							if(selectedItemIndex > 8){
								this.scrollDelta--;
							}
						}
						break;
					case subMenuSkillsList:
						this.selectedSkillIndex++;
						if(this.selectedSkillIndex > this.skillNumber)
							this.selectedSkillIndex = 1;
						break;
					case subMenuSystemList:
						if(this.saveMenuChoice == 1){
							this.saveMenuChoice = 2;
							break;
						}
						this.saveMenuChoice = 1;
						break;
					case subMenuCrafting:
						if(!this.itemStrengthening){
							this.recipeType ++;
							int temp = 0;
							if(GameData.playerLevel >=20){
								temp = 9;
							}
							else if(GameData.playerLevel >=15){
								temp = 7;
							}
							else if(GameData.playerLevel >=10){
								temp = 4;
							}
							else if(GameData.playerLevel >=5){
								temp = 3;
							}
							if(this.recipeType > temp){
								this.recipeType = 0;
							}
							break;
						}
						this.craftingChoice++;
						if(this.craftingChoice >3){
							this.craftingChoice = 0;
						}
						break;
					default:
						break;
				}
				break;
			case stateShop:
				if(shopMode == 0){
					selectedShopItem = !selectedShopItem;
					break;
				}
				if(shopMode == 1){
					shopItemIndex++;
					if(shopItemIndex > 6)
						shopItemIndex = 1;
					break;
				}
				if(shopMode == 2 && selectedItemIndex < this.numOfItems){
					selectedItemIndex++;
					if(selectedItemIndex > 8){
						this.scrollDelta--;
					}
				}
				break;
			case stateCredits:
				creditsPage++;
				if(this.creditsPage >2){
					this.creditsPage = 0;
				}
				break;
			case stateHelp:
				// Stops at helpLength - 8 so that the last page is full.
				helpScroll++;
				if(helpScroll >= helpLength-8){
					helpScroll = helpLength-8;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Merchant select. In the buy list, rows 1 and 2 cost 20 and 15 money; rows 3 to 6 take ten
	 * wind, fire, water or thunder essences and pass a fixed value to the hero with codes 27, 25,
	 * 28 and 10. A shortage sets insufMoney for the notice. In the sell list it sells the selected
	 * row, and on the first screen it opens the chosen list.
	 */
	private void performShopAction(){
		if(shopMode == 1){
			if(shopItemIndex == 1)
			{
				if(hud.money >= 20)
				{
					if(goldCount < 1)
						numOfItems ++;
					goldCount++;
					buyQty1++;
					hud.money -= 20;
				}
				else
				{
					insufMoney = true;
				}
			}
			else if(shopItemIndex == 2)
			{
				if(hud.money >= 15)
				{
					if(smallElixirCount < 1)
						numOfItems ++;
					smallElixirCount++;
					buyQty3++;
					hud.money -= 15;
				}
				else
				{
					insufMoney = true;
				}
			}
			else if(shopItemIndex == 3)
			{
				if(this.windCount >= 10)
				{
					this.windCount -= 10;
					if(windCount < 1)
						numOfItems --;
					equipmentChanged = true;
					hud.applyAction(27, 30);
				}
				else
				{
					insufMoney = true;
				}
			}
			else if(shopItemIndex == 4)
			{
				if(this.fireCount >= 10)
				{
					this.fireCount -= 10;
					if(fireCount < 1)
						numOfItems --;
					equipmentChanged = true;
					hud.applyAction(25, 30);
				}
				else
				{
					insufMoney = true;
				}
			}
			else if(shopItemIndex == 5)
			{
				if(this.waterCount >= 10)
				{
					waterCount -= 10;
					if(waterCount < 1)
						numOfItems --;
					equipmentChanged = true;
					hud.applyAction(28, 3);
				}
				else
				{
					insufMoney = true;
				}
			}
			else if(shopItemIndex == 6)
			{
				if(thunderCount >= 10)
				{
					thunderCount -= 10;
					if(thunderCount < 1)
						numOfItems --;
					equipmentChanged = true;
					hud.applyAction(10, 2);
				}
				else
				{
					insufMoney = true;
				}
			}
		}
		else if(shopMode == 2){
			// Sells only when the list holds at least one kind.
			if(selectedItemIndex > 0 && this.numOfItems >= 1)
				this.sellItem();
		}
		else if(selectedShopItem){
			shopMode = 1;
		}
		else{
			shopMode = 2;
		}
	}

	/**
	 * Pays for the selected recipe and starts crafting when the level, money and essences allow.
	 * Otherwise it sets insufMaterial, which AnimationThread clears after 1 s. Each essence count
	 * that drops to 0 removes its kind from numOfItems.
	 */
	private void craftItem()
	{
		if(this.recipeType ==0 && hud.money >= 24 && this.windCount>=5){
			hud.money -= 24;
			this.windCount -= 5;
			if ( windCount < 1)
				numOfItems --;
			this.itemStrengthening = true;
			this.craftingInProgress = 1;
		}
		else if(this.recipeType ==1 && GameData.playerLevel >=5 && this.windCount >=5 && this.fireCount>= 10 && hud.money >= 72){
			hud.money -= 72;
			this.windCount -= 5;
			if ( windCount < 1)
				numOfItems --;
			this.fireCount -= 10;
			if ( fireCount < 1)
				numOfItems --;
			this.itemStrengthening = true;
			this.craftingInProgress = 1;
		}
		else if((this.recipeType ==2 || this.recipeType ==3) && GameData.playerLevel >=5 && this.windCount >=1 && this.fireCount>= 1 && hud.money >= 40){
			// This pair goes through consumeItem with code 0, so the list selection is corrected
			// as well.
			hud.money -= 40;
			this.consumeItem(--this.windCount, 0, 0);
			this.consumeItem(--this.fireCount, 0, 0);
			this.itemStrengthening = true;
			this.craftingInProgress = 1;
		}
		else if(this.recipeType ==4 && GameData.playerLevel >=10 && this.waterCount >=17 && this.windCount >=5 && this.fireCount>= 5 && hud.money >= 112){
			hud.money -= 112;
			waterCount -= 17;
			if(waterCount < 1)
				numOfItems --;
			this.windCount -= 5;
			if ( windCount < 1)
				numOfItems --;
			this.fireCount -= 5;
			if ( fireCount < 1)
				numOfItems --;
			this.itemStrengthening = true;
			this.craftingInProgress = 1;
		}
		else if(this.recipeType ==5 && GameData.playerLevel >=15 && hud.money >= 168 && this.thunderCount >=22 && this.windCount >=5 && this.fireCount>= 5 && this.waterCount >=5){
			hud.money -= 168;
			this.thunderCount -= 22;
			if(thunderCount < 1)
				numOfItems --;
			waterCount -= 5;
			if(waterCount < 1)
				numOfItems --;
			this.windCount -= 5;
			if ( windCount < 1)
				numOfItems --;
			this.fireCount -= 5;
			if ( fireCount < 1)
				numOfItems --;
			this.itemStrengthening = true;
			this.craftingInProgress = 1;
		}
		else if((this.recipeType ==6 || this.recipeType ==7) && GameData.playerLevel >=15 && hud.money >= 60 && this.fireCount >=2 && this.waterCount >=2){
			hud.money -= 60;
			waterCount -= 2;
			if(waterCount < 1)
				numOfItems --;
			this.fireCount -= 2;
			if ( fireCount < 1)
				numOfItems --;
			this.itemStrengthening = true;
			this.craftingInProgress = 1;
		}
		else if(this.recipeType ==8 && GameData.playerLevel >=20 && hud.money >= 216 && this.thunderCount >=20 && this.waterCount >=20 && this.fireCount>= 20 && this.windCount >=20){
			hud.money -= 216;
			this.thunderCount -= 20;
			if(thunderCount < 1)
				numOfItems --;
			waterCount -= 20;
			if(waterCount < 1)
				numOfItems --;
			this.windCount -= 20;
			if ( windCount < 1)
				numOfItems --;
			this.fireCount -= 20;
			if ( fireCount < 1)
				numOfItems --;
			this.itemStrengthening = true;
			this.craftingInProgress = 1;
		}
		else if(this.recipeType ==9 && GameData.playerLevel >=20 && hud.money >= 216 && this.thunderCount >=2 && this.waterCount >=2 && this.fireCount>= 2 && this.windCount >=2){
			hud.money -= 216;
			this.thunderCount -= 2;
			if(thunderCount < 1)
				numOfItems --;
			waterCount -= 2;
			if(waterCount < 1)
				numOfItems --;
			this.windCount -= 2;
			if ( windCount < 1)
				numOfItems --;
			this.fireCount -= 2;
			if ( fireCount < 1)
				numOfItems --;
			this.itemStrengthening = true;
			this.craftingInProgress = 1;
		}
		else
		{
			insufMaterial = true;
		}
	}

	/**
	 * Takes a count that was just incremented. A count of 1 means the kind is new to the list, so
	 * numOfItems grows and the list returns to its top, since the rows shift.
	 */
	private void unlockItemKind(int count)
	{
		if(count == 1){
			this.numOfItems ++;
			this.scrollDelta = 0;
			selectedItemIndex = 1;
		}
	}

	/**
	 * Adds essence points toward the selected recipe and hands out its item once the target is
	 * reached. Points over the target are dropped: with target 25, 20 points plus 15 gives 35, so
	 * one white rainbow sword is made and craftingNum goes back to 0.
	 */
	private void addCraftPoints(int experience)
	{
		this.craftingNum += experience;
		int temp = 0;
		if(this.recipeType ==0)
			temp = 25;
		else if(this.recipeType ==1)
			temp = 125;
		else if(this.recipeType ==2 || this.recipeType ==3)
			temp = 20;
		else if(this.recipeType ==4)
			temp = 440;
		else if(this.recipeType ==5)
			temp = 920;
		else if(this.recipeType ==6 || this.recipeType ==7)
			temp = 60;
		else if(this.recipeType ==8)
			temp = 1540;
		else if(this.recipeType ==10)
			temp = 350;
		else if(this.recipeType ==9)
			temp = 100;

		if(this.craftingNum >=temp)
		{
			this.craftingNum = 0;
			if(this.recipeType ==0)
				unlockItemKind(++this.whiteRainbowSwordCount);
			else if(this.recipeType ==1)
				unlockItemKind(++this.iceRainbowSwordCount);
			else if(this.recipeType ==2)
				unlockItemKind(++this.returnPillCount);
			else if(this.recipeType ==3)
				unlockItemKind(++this.bloodJadeCount);
			else if(this.recipeType ==4)
				unlockItemKind(++this.dragonSwordCount);
			else if(this.recipeType ==5)
				unlockItemKind(++this.matchlessSwordCount);
			else if(this.recipeType ==6)
				unlockItemKind(++this.lifepillCount);
			else if(this.recipeType ==7)
				unlockItemKind(++this.soulpillCount);
			else if(this.recipeType ==8)
				unlockItemKind(++this.longyuanSwordCount);
			else if(this.recipeType ==10)
				unlockItemKind(++this.extremeRainbowSwordPillCount);
			else if(this.recipeType ==9)
				unlockItemKind(++this.rebuildPillCount);

			// craftSucceeded shows on the result panel and makes onBack reset the absorption
			// choice.
			this.craftSucceeded = true;
			this.itemStrengthening = false;
			this.craftingInProgress =0;
		}
	}

	private void refresh(){
	}

	/**
	 * Stops whichever theme is playing, then starts the requested one if sound is on: 1 is the
	 * fight tune and 0 the map tune. Each player is created on first use, set to loop forever with
	 * setLoopCount(-1) and reused afterwards. Failures are only logged.
	 */
	public void playMusic(int state){
		try{
			for(int i = 0; i < themes.length; i++){
				if(themes[i] != null && themes[i].getState() == Player.STARTED){
					themes[i].stop();
				}
			}
			if(this.soundOn){
				if(themes[state] == null){
					themes[state] = Manager.createPlayer(getClass().getResourceAsStream(state == 1 ? "/sound/fight.mid" : "/sound/map.mid"), "audio/midi");
					themes[state].setLoopCount(-1);
				}
				themes[state].start();
			}
		}catch(Exception ex){
			System.out.println(ex+"error in playMusic");
		}
	}

	private void onRecordSelected(int recordSelected){
	}

	/**
	 * Any key release clears all four held directions, so walking stops even if another direction
	 * key is still down.
	 */
	protected void keyReleased(int keyCode)
	{
		this.upPressed = false;
		this.downPressed = false;
		this.leftPressed = false;
		this.rightPressed = false;
	}

	/**
	 * Plays fight music in fights and in sub-menus opened from one, and map music on the map and
	 * in the sub-menu, dialog and shop; other states leave the music as it is.
	 */
	public void updateMusicForState(){
		if(gameState != stateFight && (gameState != stateSubMenu || !GameData.inFight)){
			if(gameState == stateMap || gameState == stateSubMenu && subMenu != subMenuSystemList || gameState == stateSubMenu || gameState == stateDialog || gameState == stateShop){
				playMusic(0);
			}
		}
		else{
			playMusic(1);
		}
	}

	/**
	 * gainedItem 1..5 is drawn at random unless a scripted gain already set it
	 * (scriptedGain). Math.abs leaves Integer.MIN_VALUE negative, so that single draw
	 * gives -2 and matches no reward case.
	 */
	public void rollItemReward(){
		this.shouldGainItem = true;
		if(!scriptedGain){
			this.gainedItem = Math.abs(rnd.nextInt())%5+1;
		}
	}

	//菜单动画和提示信息的计时线程
	private static class AnimationThread extends Thread {
		/**
		 * The canvas whose fields this thread animates; it reads and writes them without locking,
		 * alongside the paint thread.
		 */
		private final GameCanvas canvas;

		/**
		 * Starts itself, so it begins running inside the GameCanvas constructor.
		 */
		AnimationThread(GameCanvas canvas) {
			this.canvas = canvas;
			start();
		}

		/**
		 * Ticks every 70 ms. Each pending timer below sleeps in turn, so a long notice also delays
		 * the banner and the timers after it.
		 */
		public void run() {
			while (true) {
				canvas.sleepMs(70);
				if (canvas.gameState == canvas.stateMainMenu) {
					try {
						// From bannerY 92 with speed -10 the swing goes 82, 72 (below 75, turn),
						// 82, 92, 102 (above 100: shake, reset to 92, speed -10). The check below
						// then sees 92 moving up, shakes once more, stops the swing and re-enables
						// input.
						if (canvas.bannerSwinging) {
							canvas.bannerY += canvas.bannerSpeed;
							if (canvas.bannerY < 75) {
								canvas.bannerSpeed = -canvas.bannerSpeed;
							} else if (canvas.bannerY > 100) {
								canvas.bannerSpeed = -canvas.bannerSpeed;
								canvas.bannerShake = 1;
								canvas.sleepMs(250);
								canvas.bannerY = 92;
								canvas.bannerShake = 0;
								canvas.sleepMs(80);
							}
							if (canvas.bannerY == 92 && canvas.bannerSpeed < 0) {
								canvas.bannerShake = 1;
								canvas.sleepMs(250);
								canvas.bannerShake = 0;
								canvas.bannerSpeed = -10;
								canvas.bannerSwinging = false;
								GameCanvas.inputEnabled = true;
							}
						}
					} catch (Exception ex) {
						System.out.println("draw menu error:" + ex);
						ex.printStackTrace();
					}
				}
				// Clears all notice flags together, 1500 ms after any one is seen.
				if (canvas.gainNotice || canvas.tipNotice || canvas.payNotice || canvas.readyNotice) {
					canvas.sleepMs(1500);
					if (canvas.gainNotice) {
						canvas.gainNotice = false;
					}
					if (canvas.tipNotice) {
						canvas.tipNotice = false;
					}
					if (canvas.payNotice) {
						canvas.payNotice = false;
					}
					if (canvas.readyNotice) {
						canvas.readyNotice = false;
					}
				}
				// Releases the save lock 1200 ms after a successful save.
				if (canvas.saveDone) {
					canvas.sleepMs(1200);
					canvas.saveDone = false;
					canvas.saving = false;
				}
				if (canvas.insufMaterial) {
					canvas.sleepMs(1000);
					canvas.insufMaterial = false;
				}
				if (canvas.messageShown) {
					canvas.sleepMs(1000);
					canvas.messageShown = false;
				}
				if (canvas.mapChanged) {
					canvas.sleepMs(1000);
					canvas.mapChanged = false;
				}
				// Grants the pickup named by gainedItem, keeps the banner up for 1 s, then clears
				// both pickup flags.
				if (canvas.shouldGainItem) {
					switch (canvas.gainedItem) {
						case 1:
						case 3:
							canvas.unlockItemKind(++canvas.goldCount);
							break;
						case 2:
						case 4:
							canvas.unlockItemKind(++canvas.smallElixirCount);
							break;
						case 5: {
							// nextInt() % 10 lies in -9..9, so the amount is 20 to 29.
							int money = Math.abs(canvas.rnd.nextInt() % 10) + 20;
							canvas.hud.applyAction(17, money);
							break;
						}
						// Code 6 adds three medicines, adding the kind to the list if none were
						// held.
						case 6:
							if (canvas.goldCount < 1) {
								canvas.numOfItems++;
							}
							canvas.goldCount += 3;
							break;
						case 7:
							if (canvas.rebuildPillCount < 1) {
								canvas.numOfItems++;
							}
							canvas.rebuildPillCount++;
							break;
						case 8:
							canvas.hud.money += 200;
							break;
						// Code 9 removes one rebuild pill, and only when more than one is held.
						case 9:
							if (canvas.rebuildPillCount > 1) {
								canvas.rebuildPillCount--;
								if (canvas.rebuildPillCount < 1) {
									canvas.numOfItems--;
								}
							}
							break;
						case 15:
							canvas.unlockItemKind(++canvas.extremeRainbowSwordPillCount);
							break;
						default:
							break;
					}
					canvas.sleepMs(1000);
					canvas.shouldGainItem = false;
					canvas.scriptedGain = false;
				}
				// Keeps the shop's trade description up for 700 ms.
				if (canvas.equipmentChanged) {
					canvas.sleepMs(700);
					canvas.equipmentChanged = false;
				}
			}
		}
	}
}
