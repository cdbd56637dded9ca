/*
 * Loads a tile map from a resource, paints it against a shared camera, and turns the player's
 * position into pickups and level exits. loadMap parses the stream into ground, raw and overlay
 * grids and records monster spawns in static arrays. loadMapImage picks one of two tilesets and
 * sets GameData.wildTileset and treasureCode, which painting and checkTriggers then depend on.
 * Each frame, paintMap draws ground tiles, one group of overlay codes and the level's sprites, and
 * paintOverlay draws the remaining overlay codes in a separate call. checkTriggers takes treasure
 * tiles beside the player, and updateLevelState sets a new GameData.mapLevel and levelChanged when
 * the player stands on an exit code; resetState clears that flag.
 */
package NetClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	
	/**
	 * Opened by loadMap, then closed and set to null as soon as the tile bytes are read.
	 */
	public InputStream mapStream;

	/**
	 * Supplies storyStage, lastGameAction and rollItemReward to this class.
	 */
	private GameCanvas canvas;
	
	/**
	 * Holds the absolute value of each ground byte, mapRows × mapCols; a 0 cell draws nothing.
	 */
	public byte[][] groundTiles;//每张地图的背景图标号
	/**
	 * Keeps the sign of each ground byte, and checkTriggers needs a negative value before a
	 * pickup. It is static, so every instance shares the grid the last loadMap built.
	 */
	public static byte[][] rawTiles;//碰撞图，单独从groundTiles中分出来，是没有经过变化的
	/**
	 * Sized two rows and columns larger than the map; codes 120–125 mark monsters, 100 and 109–112
	 * act as exits in updateLevelState, and the tileset's treasureCode marks pickups.
	 */
	public byte[][] overlayTiles;//每张地图的动态特征图标号
	
	public int mapCols;
	public int mapRows;
	
	/**
	 * Read from the map file. Painting and checkTriggers step by a fixed 16 pixels, while these
	 * values feed the pixel size, monster positions and updateLevelState.
	 */
	private int tileWidth;
	private int tileHeight;
	
	public Image mapImage = null;
	private Image npcImage;
	private Image portraitImage;
	private Image yuehuaImage;
	
	public int frameDelay = 0;
	
	public int mapPixelWidth;
	public int mapPixelHeight;
	
	//在角色周围找出格子等级的碰撞检测
	public int codeAbove;
	/**
	 * These four are set by checkTriggers from the overlay codes at the mid column above and below
	 * the player and at the mid row to either side.
	 */
	public int codeBelow;
	public int codeLeft;
	public int codeRight;

	/**
	 * Set to true by updateLevelState; while it is true, paintMap skips all sprite drawing.
	 */
	public boolean levelChanged = false;//设置这个值，触发切换地图
	/**
	 * Indexed [level][row][col], so a flag is only recorded for levels 0–17 and rows and columns
	 * 0–19.
	 */
	public byte[][][] passedFlags;//根据地图的动态标签，标记不同的通过状态
	/**
	 * Reallocated with 10 slots on each loadMap and filled in scan order with pixel positions.
	 */
	public static int[] monsterX;//计算地图index为120~125的怪物，用于在分地图中找出怪物的排列顺序
	public static int[] monsterY;//怪物的纵坐标
	
	/**
	 * Shared across loads: the scan fills slots from GameData.monsterCount onward, and some levels
	 * overwrite slot 0 or slots 0–7 afterwards.
	 */
	public static int[] monsterTypes = new int[11];
	
	/**
	 * Tile data stays null until loadMap runs; the constructor only sizes passedFlags and places
	 * the camera through resetState.
	 */
	public TileMap(GameCanvas canvas) {
		passedFlags = new byte[18][20][20];
		this.frameDelay = 8;
		this.canvas = canvas;
		resetState();
	}

	/**
	 * Also called after a level switch so that paintMap draws sprites again.
	 */
	public void resetState() {
		GameData.cameraX = GameData.baseX;//初始化地图坐标
		GameData.cameraY = GameData.baseY;
		levelChanged = false;
	}


	/**
	 * Draws each cell whose 16 px square overlaps the 176×208 screen, clipping to that square so
	 * one tile of the tileset image shows through. Tile codes are 1-based in a tileset 12 tiles
	 * wide.
	 */
	public void paintMap(Graphics g) {
	
		if (mapImage == null) {
			loadMapImage();
		}
		try {
			for (int y =0; y < mapRows;y++) {
				for (int x = 0; x<mapCols;x++) {

					int ex = x*16 - GameData.cameraX;
					int ey = y*16 - GameData.cameraY;
					
					// A tile is visible when its left edge lies between −16 and 176 and its top
					// edge between −16 and 208, both bounds exclusive.
					if (ex> -16 && ex < 176 && ey> -16 && ey<208) {
					
						g.setClip(x*16-GameData.cameraX, y*16-GameData.cameraY, 16, 16);
					
						if (groundTiles[y][x] != 0){
							int ax = 0;
							int ay = 0;
							
							//计算在地图图元中的相对坐标
							if ((groundTiles[y][x] % 12) == 0)
							{
								// Multiples of 12 fall in the last column: code 24 gives row 24/12
								// − 1 = 1 and x offset 176 (column 11), so the image is drawn at
								// (ex − 176, ey − 16).
								ax = ex - 176;
								ay = ey - ((((groundTiles[y][x] / 12) - 1)) * 16);
								g.drawImage(mapImage, ax, ay, 0);
							}
							else
							{
								// Other codes use column c%12 − 1 and row c/12: code 13 gives
								// column 0, row 1, so the image is drawn at (ex, ey − 16).
								ax = ex - (((groundTiles[y][x] % 12)) - 1) * 16;
								ay = ey - (((groundTiles[y][x] / 12))) * 16;
								g.drawImage(mapImage, ax, ay, 0);
							}
						}
						
						if (overlayTiles[y][x] != 0) {
							int ax = 0;
							int ay = 0;
							// Only the listed codes are drawn in this pass; paintOverlay draws
							// every other nonzero overlay code, and for each tileset its list
							// holds the same codes as this one.
							if (GameData.wildTileset)
							{
								if (overlayTiles[y][x] == 5
										|| overlayTiles[y][x] == 19
										|| overlayTiles[y][x] == 24
										|| overlayTiles[y][x] == 25
										|| overlayTiles[y][x] == 29
										|| overlayTiles[y][x] == 30
										|| overlayTiles[y][x] == 31
										|| overlayTiles[y][x] == 32
										|| overlayTiles[y][x] == 33
										|| overlayTiles[y][x] == 35
										|| overlayTiles[y][x] == 41
										|| overlayTiles[y][x] == 68
										|| overlayTiles[y][x] == 69
										|| overlayTiles[y][x] == 91
										|| overlayTiles[y][x] == 92
										|| overlayTiles[y][x] == 93
										|| overlayTiles[y][x] == 94
										|| overlayTiles[y][x] == 95
										|| overlayTiles[y][x] == 96
										|| overlayTiles[y][x] == 80)
								{
									if ((overlayTiles[y][x] % 12) == 0)
									{
										ax = ex - 176;
										ay = ey - ((((overlayTiles[y][x] / 12) - 1)) * 16);
										g.drawImage(mapImage, ax, ay, 0);
									}
									else
									{
										ax = ex - (((overlayTiles[y][x] % 12)) - 1) * 16;
										ay = ey - (((overlayTiles[y][x] / 12))) * 16;
										g.drawImage(mapImage, ax, ay, 0);
									}
								}
							}
							else
							{
								if (overlayTiles[y][x] == 35
										|| overlayTiles[y][x] == 36
										|| overlayTiles[y][x] == 72
										|| overlayTiles[y][x] == 19
										|| overlayTiles[y][x] == 42
										|| overlayTiles[y][x] == 20
										|| overlayTiles[y][x] == 21
										|| overlayTiles[y][x] == 84
										|| overlayTiles[y][x] == 61
										|| overlayTiles[y][x] == 22
										|| overlayTiles[y][x] == 47
										|| overlayTiles[y][x] == 73)
								{
									if ((overlayTiles[y][x] % 12) == 0)
									{
										ax = ex - 176;
										ay = ey - ((((overlayTiles[y][x] / 12) - 1)) * 16);
										g.drawImage(mapImage, ax, ay, 0);
									}
									else
									{
										ax = ex - (((overlayTiles[y][x] % 12)) - 1) * 16;
										ay = ey - (((overlayTiles[y][x] / 12))) * 16;
										g.drawImage(mapImage, ax, ay, 0);
									}
								}
							}
						}
					}
				}
			}
			
			// The tile loop leaves the clip on the last tile, so it is widened to the full screen
			// before sprites are drawn.
			g.setClip(0, 0, 176, 208);
			if (!levelChanged && !GameData.inFight) {
				// Level 16 only enters this branch from story stage 9 on; earlier stages fall
				// through to the later level-16 case.
				if (GameData.mapLevel == 1 || (GameData.mapLevel == 16 && canvas.storyStage>=9) ) {
					if(npcImage==null)
		    			npcImage = GameData.loadImage("/images/npc2.png");
					
					int ncx = 22;
					int ncy = 244;
					if (GameData.mapLevel == 16) {
						ncx = 160;
						ncy = 65;
					}
					
					if (npcImage != null)
		    			{
		    				// The clip reaches one image width either side of ncx and covers half
		    				// the image height, so only the upper half of the sprite shows.
		    				g.setClip(ncx-npcImage.getWidth()-GameData.cameraX, ncy-GameData.cameraY, npcImage.getWidth()*2, npcImage.getHeight() / 2);
		    				g.drawImage(npcImage, ncx-GameData.cameraX, ncy-GameData.cameraY, 0);
		    			}
					
					int qcx = 134;
					int qcy = 65;
					if (GameData.mapLevel == 16) {
						qcx = 130;
						qcy = 85;
					}
					
					if (npcImage != null)
		    			{
		    				g.setClip(qcx-npcImage.getWidth()-GameData.cameraX, qcy-GameData.cameraY, npcImage.getWidth()*2-2, npcImage.getHeight() / 2);
		    				// The image is drawn 24 px above the clip top and 1 px left, so the
		    				// visible band is image rows 24 to 24 + height/2.
		    				g.drawImage(npcImage, qcx-GameData.cameraX-1, qcy-GameData.cameraY-24, 0);
		    			}
					
					if(GameData.mapLevel == 16) {
						// Both calls share the single cached portraitImage, so they show whichever
						// image drawPortrait loaded first.
						drawPortrait(g, "/images/laotou.png", 152, 85);
						drawPortrait(g, "/images/laotou.png", 130, 60);
						
						if(yuehuaImage==null)
							yuehuaImage =  GameData.loadImage("/images/yuehua.png");
							    				
						// The clip spans one image width either side of map point 170 and the full
						// image height.
						g.setClip(170-yuehuaImage.getWidth()-GameData.cameraX, 85-GameData.cameraY, yuehuaImage.getWidth()*2, yuehuaImage.getHeight());
						g.drawImage(yuehuaImage, 170-GameData.cameraX, 85-GameData.cameraY, 0);
					}
					
				}
				else if (GameData.mapLevel == 5) {
					drawPortrait(g, "/images/yuehua.png", 52, 72);
				}
				else if (GameData.mapLevel == 9 || GameData.mapLevel == 13 || GameData.mapLevel == 16) {
					int xx = 260;
					int yy = 70;
					if (GameData.mapLevel == 9) {
						xx = 206;
						yy = 48;
					}
					else if (GameData.mapLevel == 16) {
						xx = 152;
						yy = 85;
					}
					
					drawPortrait(g,  "/images/laotou.png", xx, yy);
				}
			}

		}
		catch (Exception ex) {
			// Any exception above ends drawing for this frame, skipping the remaining tiles and
			// sprites.
			System.out.println(ex.toString()+"error int drawmap");
			if (mapImage==null) {
				System.out.println(ex.toString()+"mapImg");
			}
		}
	}
	
	//在地图上绘制人物图片，图片只加载一次
	private void drawPortrait(Graphics g, String url, int x, int y) {
		
		// The url only matters on the first call after releaseImages; later calls reuse the cached
		// image whatever url they pass.
		if (portraitImage == null) {
			portraitImage = GameData.loadImage(url);
		}
		// Widens any leftover tile or sprite clip so the whole portrait can show.
		g.setClip(0, 0, 176, 208);
		g.drawImage(portraitImage, x-GameData.cameraX, y-GameData.cameraY, 0);
	}

	public void loadMapImage() {
		// Levels 1, 5, 9, 13 and 16 use map0 with treasure code 22; all others use map1 with code
		// 35. wildTileset chooses which overlay lists apply. The image is only reloaded while
		// mapImage is null, so releaseImages must run before moving to a level of the other group.
		if (GameData.mapLevel== 1 || GameData.mapLevel== 5 || GameData.mapLevel== 9 || GameData.mapLevel== 13 || GameData.mapLevel== 16) {
			mapImage = GameData.loadImage("/images/map0.png");
			GameData.wildTileset = false;
			GameData.treasureCode = 22;
		}
		else {
			mapImage = GameData.loadImage("/images/map1.png");
			GameData.wildTileset = true;
			GameData.treasureCode = 35;
		}
	}

	/**
	 * Draws the overlay codes that paintMap leaves out, using the same visibility test and tileset
	 * arithmetic. When the tileset is not loaded yet, this call only loads it and draws nothing.
	 */
	public void paintOverlay(Graphics g) {
		if (mapImage == null)
		{		
			loadMapImage();
		}
		else
		{
			for (int y = 0; y < mapRows; y++)
			{
				for (int x = 0; x < mapCols; x++){

					int ex = x * 16 - GameData.cameraX;
					int ey = y * 16 - GameData.cameraY;
					
					if (overlayTiles[y][x] != 0 && ex> -16 && ex < 176 && ey > -16 && ey < 208) {
						
						g.setClip(x * 16 - GameData.cameraX, y * 16 - GameData.cameraY, 16, 16);
						
						if (GameData.wildTileset) {
							
								if (overlayTiles[y][x] != 5
									&& overlayTiles[y][x] != 19
									&& overlayTiles[y][x] != 24
									&& overlayTiles[y][x] != 25
									&& overlayTiles[y][x] != 29
									&& overlayTiles[y][x] != 30
									&& overlayTiles[y][x] != 31
									&& overlayTiles[y][x] != 32
									&& overlayTiles[y][x] != 33
									&& overlayTiles[y][x] != 69
									&& overlayTiles[y][x] != 91
									&& overlayTiles[y][x] != 92
									&& overlayTiles[y][x] != 93
									&& overlayTiles[y][x] != 94
									&& overlayTiles[y][x] != 95
									&& overlayTiles[y][x] != 96
									&& overlayTiles[y][x] != 35
									&& overlayTiles[y][x] != 41
									&& overlayTiles[y][x] != 68
									&& overlayTiles[y][x] != 80){
									int ax = 0;
									int ay = 0;
									
									if ((overlayTiles[y][x] % 12) == 0) {
										ax = ex - 176;
										ay = ey - ((((overlayTiles[y][x] / 12) - 1)) * 16);
										g.drawImage(mapImage, ax, ay, 0);
									}
									else {
										ax = ex - (((overlayTiles[y][x] % 12)) - 1) * 16;
										ay = ey - (((overlayTiles[y][x] / 12))) * 16;
										g.drawImage(mapImage, ax, ay, 0);
									}
								}
							}
						else
						{
							if (overlayTiles[y][x] != 35
								&& overlayTiles[y][x] != 36
								&& overlayTiles[y][x] != 72
								&& overlayTiles[y][x] != 42
								&& overlayTiles[y][x] != 61
								&& overlayTiles[y][x] != 73
								&& overlayTiles[y][x] != 22
								&& overlayTiles[y][x] != 19
								&& overlayTiles[y][x] != 20
								&& overlayTiles[y][x] != 21
								&& overlayTiles[y][x] != 84
								&& overlayTiles[y][x] != 47)
							{
								int ax = 0;
								int ay = 0;
								
								if ((overlayTiles[y][x] % 12) == 0)
								{
									ax = ex - 176;
									ay = ey - ((((overlayTiles[y][x] / 12) - 1)) * 16);
									g.drawImage(mapImage, ax, ay, 0);
								}
								else
								{
									ax = ex - (((overlayTiles[y][x] % 12)) - 1) * 16;
									ay = ey - (((overlayTiles[y][x] / 12))) * 16;
									g.drawImage(mapImage, ax, ay, 0);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads four signed header bytes (columns, rows, tile width, tile height), then columns × rows
	 * byte pairs in row-major order, ground byte first and overlay byte second.
	 */
	public void loadMap(String path, String param2) {
		try
		{
			mapStream = this.getClass().getResourceAsStream(path);
			
			// Loading the tileset here sets wildTileset and treasureCode before any paint or
			// checkTriggers for this map.
			if (mapImage == null) {
				loadMapImage();
			}
		}
		catch (Exception ex)
		{
			System.out.println(ex+"  error in get map in CLASS loadmap");
		}
		
		// Cleared before parsing so a failed read leaves these fields null rather than holding the
		// previous map.
		groundTiles = null;
		rawTiles = null;
		overlayTiles = null;
		monsterX = null;
		monsterY = null;
		
		try {
			int bLen;
			int k;
			DataInputStream in = new DataInputStream(mapStream);
			// If the resource could not be opened, mapStream is null and this first read throws
			// into the catch below.
			mapCols = in.readByte();
			mapRows = in.readByte();
			tileWidth = in.readByte();
			tileHeight = in.readByte();
			mapPixelWidth = mapCols * tileWidth;
			mapPixelHeight = mapRows * tileHeight;
			groundTiles = new byte[mapRows][mapCols];
			// The two spare rows and columns after the map edge stay 0, so probes just past the
			// bottom or right edge read 0 instead of throwing.
			rawTiles = new byte[mapRows + 2][mapCols + 2];
			overlayTiles = new byte[mapRows + 2][mapCols + 2];
			// A map can hold at most 10 monster tiles. An 11th throws and the outer catch stops
			// parsing, leaving later cells 0.
			monsterX = new int[10];
			monsterY = new int[10];
			k = 0;
			// Two bytes per cell.
			bLen = mapCols * mapRows * 2;
			byte[] bIn = new byte[bLen];
			in.readFully(bIn);
			
			// A close failure is only printed, and parsing of the bytes already in memory goes on.
			try
			{
				mapStream.close();
				mapStream = null;	
			}
			catch (IOException e)
			{
				System.out.println("error in close "+e);
			}
			
			int j = 0;
			int i = 0;
			
			for (i = 0; i < mapRows; i++)
			{
				for (j = 0; j < mapCols; j++)
				{
					// With 20 columns, row 1 and column 3 give bIndex 23, so the ground byte is at
					// 46 and the overlay byte at 47.
					int bIndex = j + i * mapCols;
					// Math.abs drops the sign for drawing, while rawTiles keeps the raw byte for
					// checkTriggers.
					groundTiles[i][j] = (byte) Math.abs(bIn[2 * bIndex]);
					overlayTiles[i][j] = (byte) Math.abs(bIn[2 * bIndex + 1]);
					rawTiles[i][j] = bIn[2 * bIndex];
					
					// Monster codes map to types as 120→1, 121→2, 122→3, 123→4, 124→21 and 125→22.
					// Their pixel positions are stored in scan order.
					if (overlayTiles[i][j] == 120) {
						// loadMap does not reset this counter before the scan, so slots keep
						// filling from its current value; monsterTypes has 11 slots.
						monsterTypes[GameData.monsterCount] = 1;
						GameData.monsterCount++;
						// Positions are in pixels: with 16 px tiles, column 3 of row 2 gives (48,
						// 32).
						monsterX[k] = (j * tileWidth);
						monsterY[k] = (i * tileHeight);
						k++;
					}
					else if (overlayTiles[i][j] == 121) {
						monsterTypes[GameData.monsterCount] = 2;
						GameData.monsterCount++;
						monsterX[k] = (j * tileWidth);
						monsterY[k] = (i * tileHeight);
						k++;
					}
					else if (overlayTiles[i][j] == 122) {
						monsterTypes[GameData.monsterCount] = 3;
						GameData.monsterCount++;
						monsterX[k] = (j * tileWidth);
						monsterY[k] = (i * tileHeight);
						k++;
					}
					else if (overlayTiles[i][j] == 123) {
						monsterTypes[GameData.monsterCount] = 4;
						GameData.monsterCount++;
						monsterX[k] = (j * tileWidth);
						monsterY[k] = (i * tileHeight);
						k++;
					}
					else if (overlayTiles[i][j] == 124){
						monsterTypes[GameData.monsterCount] = 21;
						GameData.monsterCount++;
						monsterX[k] = (j * tileWidth);
						monsterY[k] = (i * tileHeight);
						k++;
					}
					else if (overlayTiles[i][j] == 125){
						monsterTypes[GameData.monsterCount] = 22;
						GameData.monsterCount++;
						monsterX[k] = (j * tileWidth);
						monsterY[k] = (i * tileHeight);
						k++;
					}
				}
			}
			
			// These levels and story stages replace what the scan produced: slot 0, or slots 0–7,
			// are overwritten and monsterCount is set outright to 1 or 8, whatever the scan
			// counted.
			if (GameData.mapLevel == 5)
			{
				monsterTypes[0] = 5;
				GameData.monsterCount = 1;
			}
			else if (GameData.mapLevel == 9)
			{
				monsterTypes[0] = 6;
				GameData.monsterCount = 1;
			}
			else if (GameData.mapLevel == 13)
			{
				monsterTypes[0] = 7;
				GameData.monsterCount = 1;
			}
			else if (GameData.mapLevel == 16 && canvas.storyStage == 7)
			{
				monsterTypes[0] = 8;
				GameData.monsterCount = 1;
			}
			else if (GameData.mapLevel == 16 && canvas.storyStage == 9)
			{
				for (i = 0; i < 8; i++)
				{
					monsterTypes[i] = 9;
				}
				GameData.monsterCount = 8;
			}
		}
		catch (Exception ex)
		{
			System.out.println(ex+"Error in create map");
		}
	}
	
	/**
	 * Probes the grids at fixed pixel offsets from the player and, for the last pressed direction,
	 * takes a treasure tile. At posX 40 and posY 30 the probes are topRow 2, bottomRow 3, sideRow
	 * 3, leftCol 2, rightCol 3, leftSideCol 2, rightSideCol 3, midRow 2 and midCol 3. Division
	 * truncates toward zero, so posX 0 gives leftSideCol (−1)/16 = 0.
	 */
	public synchronized void checkTriggers() {//找出角色周围的格子坐标，并标记角色走过的地方
		// midRow and midCol are clamped to [1, rows-2] and [1, cols-2].
		int midRow = (GameData.posY + 14) / 16;
		int midCol = (GameData.posX + 9) / 16;
		int topRow = (GameData.posY + 8) / 16;
		int leftCol = GameData.posX / 16;
		int bottomRow = (GameData.posY + 26) / 16;
		int rightCol = (GameData.posX + 12) / 16;
		int sideRow = (GameData.posY + 18) / 16;
		int leftSideCol = (GameData.posX - 1) / 16;
		int rightSideCol = (GameData.posX + 18) / 16;
		
		//限制在地图边界以内
		if (midCol < 2) {
			// Values 0 and 1 both become 1, as the test is against 2.
			midCol = 1;
		}
		if (midRow < 2) {
			midRow = 1;
		}
		if (midCol > mapCols - 2) {
			midCol = mapCols - 2;
		}
		if (midRow > mapRows - 2) {
			midRow = mapRows - 2;
		}
		try {
			// The top, bottom and side indexes are not clamped. Off-map values throw and the whole
			// check is skipped for this call.
			GameData.collisionUpLeft = rawTiles[topRow][leftCol];
			GameData.collisionUpRight = rawTiles[topRow][rightCol];
			GameData.collisionDownLeft = rawTiles[bottomRow][leftCol];
			GameData.collisionDownRight = rawTiles[bottomRow][rightCol];
			GameData.collisionLeft = rawTiles[sideRow][leftSideCol];
			GameData.collisionRight = rawTiles[sideRow][rightSideCol];
			
			byte upLeftCode = overlayTiles[topRow][leftCol];
			byte upRightCode = overlayTiles[topRow][rightCol];
			byte downLeftCode = overlayTiles[bottomRow][leftCol];
			byte downRightCode = overlayTiles[bottomRow][rightCol];
			byte leftCode = overlayTiles[sideRow][leftSideCol];
			byte rightCode = overlayTiles[sideRow][rightSideCol];
			
			codeAbove = overlayTiles[topRow][midCol];
			codeBelow = overlayTiles[bottomRow][midCol];
			codeLeft = overlayTiles[midRow][leftSideCol];
			codeRight = overlayTiles[midRow][rightSideCol];

			if (canvas.lastGameAction == Canvas.UP)//按下上键时，检查人的正前方和右前方的格子
			{
				// A tile is passed only when its raw value is negative and its overlay code equals
				// the tileset's treasure code. For up and down, at most one of the two probed tiles
				// is marked per call.
				if (GameData.collisionUpLeft < 0 && upLeftCode == GameData.treasureCode) {
					markPassed(GameData.mapLevel, topRow, leftCol);
				}
				else if (GameData.collisionUpRight < 0 && upRightCode == GameData.treasureCode)
				{
					markPassed(GameData.mapLevel, topRow, rightCol);
				}
			}

			if (canvas.lastGameAction == Canvas.DOWN)//按下下键时，检查人的正下方和右下方的格子
			{
				if (GameData.collisionDownLeft < 0 && downLeftCode == GameData.treasureCode)
				{
					markPassed(GameData.mapLevel, bottomRow, leftCol);
				}
				else if (GameData.collisionDownRight < 0 && downRightCode == GameData.treasureCode)
				{
					markPassed(GameData.mapLevel, bottomRow, rightCol);
				}
			}

			if (canvas.lastGameAction == Canvas.LEFT)
			{
				if(GameData.collisionLeft < 0 && leftCode == GameData.treasureCode) {
					markPassed(GameData.mapLevel, sideRow, leftSideCol);
				}
			}

			if(canvas.lastGameAction == Canvas.RIGHT)
			{
				if (GameData.collisionRight < 0 && rightCode == GameData.treasureCode)
				{
					markPassed(GameData.mapLevel, sideRow, rightSideCol);
				}
			}
		}
		catch (Exception ex) {
			System.out.println(midRow+"and"+midCol+"in loadMap CheckPass"+ex);
		}
	}
	
	/**
	 * Rolls a reward through the canvas, then sets the overlay cell to 0 so the tile no longer
	 * matches treasureCode and cannot be taken twice, and records it in passedFlags.
	 */
	private void markPassed(int level, int row, int col) {//level为map编号，row 和col为地图坐标，标记地图已经被走过
		canvas.rollItemReward();
		overlayTiles[row][col] = 0;
		passedFlags[level][row][col] = 1;
	}

	/**
	 * Drops all four cached images so the next paint or loadMap reloads them; this has to happen
	 * before entering a level that uses the other tileset.
	 */
	public void releaseImages() {
		if (mapImage != null) {
			mapImage = null;
		}
		if (npcImage != null) {
			npcImage = null;
		}
		if (portraitImage != null) {
			portraitImage = null;
		}
		if (yuehuaImage != null) {
			yuehuaImage = null;
		}
	}
	
	/**
	 * rawTiles is static, so nulling it here clears the grid for every instance.
	 */
	public void releaseMapData() {
		if (groundTiles != null) {
			groundTiles = null;
		}
		if (rawTiles != null) {
			rawTiles = null;
		}
		if (overlayTiles != null) {
			overlayTiles = null;
		}
	}

	
	//根据当前用户坐标，获取当前地图上的坐标，生成关卡判断锚点
	public void updateLevelState() {
	
		try {
			// Samples the tile under the point 8 px right of and 10 px below the player, clamped
			// into the map; posY 30 with 16 px tiles gives row 40/16 = 2. Before any map is
			// loaded, tileHeight is 0 or overlayTiles is null, and the throw is caught below with
			// the level unchanged.
			int y = (GameData.posY + 10) / tileHeight;
			int x = (GameData.posX + 8) / tileWidth;
			
			if (y <= 0)
				y = 0;
			if (x <= 0 )
				x = 0;
			if(y >= mapRows)
				y=mapRows-1;
			if(x >= mapCols)
				x=mapCols-1;
					
			// Written on every call, even when no exit matches, so it equals the current level
			// unless a switch happens below.
			GameData.previousLevel = GameData.mapLevel;//记录切换前的关卡编号
			
			//根据角色的当前坐标判断所在位置，通过定点位置形成关卡刷新
			if (GameData.mapLevel == 1)
			{
				if ((overlayTiles[y][x]) == 111)//如果用户的关卡等级为1，而且得到的格子坐标为111
				{  
					GameData.mapLevel = 2;//将标签改为2
					levelChanged = true;
					GameData.entryTile = 111;//进入时的特征值 = 111
				}
			}
			
			else if (GameData.mapLevel == 2)
			{
				// Each level tests only its own exit codes; the first match sets the new level,
				// levelChanged and entryTile, and a cell that matches none leaves all three
				// unchanged.
				if ((overlayTiles[y][x]) == 109)
				{
					GameData.mapLevel = 1;
					levelChanged = true;
					GameData.entryTile = 109;
				}
				else if ((overlayTiles[y][x]) == 112)
				{
					GameData.mapLevel = 3;
					levelChanged = true;
					GameData.entryTile = 112;
				}
			}
			
			else if(GameData.mapLevel == 3)
			{
				if((overlayTiles[y][x]) == 110)
				{
					GameData.mapLevel = 2;
					levelChanged = true;
					GameData.entryTile = 110;
				}
				else if((overlayTiles[y][x]) == 112)
				{
					GameData.mapLevel = 6;
					levelChanged = true;
					GameData.entryTile = 112;
				}
				else if((overlayTiles[y][x]) == 100)
				{
					GameData.mapLevel = 4;
					levelChanged = true;
					GameData.entryTile = 110;
				}
			}
			
			else if(GameData.mapLevel == 4){
				if((overlayTiles[y][x]) == 112){
					GameData.mapLevel = 3;
					levelChanged = true;
					GameData.entryTile = 112;
				}
				else if((overlayTiles[y][x]) == 109){
					GameData.mapLevel = 5;
					levelChanged = true;
					GameData.entryTile = 109;
				}
			}
			
			else if (GameData.mapLevel == 5) {
				if ((overlayTiles[y][x]) == 111) {
					GameData.mapLevel = 4;
					levelChanged = true;
					GameData.entryTile = 111;
				}
			}
			
			else if (GameData.mapLevel == 6) {
				if ((overlayTiles[y][x]) == 110) {
					GameData.mapLevel = 3;
					levelChanged = true;
					GameData.entryTile = 110;
				}
				else if (overlayTiles[y][x] == 109) 
				{
					GameData.mapLevel = 10;
					levelChanged = true;
					GameData.entryTile = 109;
				}
				else if(  overlayTiles [y][x] == 112)
				{
					GameData.mapLevel = 7;
					levelChanged = true;
					GameData.entryTile = 112;
				}
			}
			
			else if (GameData.mapLevel == 7) {
				if(overlayTiles[y][x] == 110)
				{
					GameData.mapLevel = 6;
					levelChanged = true;
					GameData.entryTile = 110;
				}
				else if(  overlayTiles [y][x] == 112)
				{
					GameData.mapLevel = 8;
					levelChanged = true;
					GameData.entryTile = 112;
				}
			}
			
			else if(GameData.mapLevel == 8) {
				if(  overlayTiles [y][x] == 110)
				{
					GameData.mapLevel = 7;
					levelChanged = true;
					GameData.entryTile = 110;
				}
				else if(  overlayTiles [y][x] == 109)
				{
					GameData.mapLevel = 9;
					levelChanged = true;
					GameData.entryTile = 109;
				}
			} 
			
			else if(GameData.mapLevel == 9) {
				if(  overlayTiles [y][x] == 111)
				{
					GameData.mapLevel = 8;
					levelChanged = true;
					GameData.entryTile = 111;
				}
			}
			else if(GameData.mapLevel == 10) {
				if(  overlayTiles [y][x] == 111)
				{
					GameData.mapLevel = 6;
					levelChanged = true;
					GameData.entryTile = 111;
				}
				else if(overlayTiles[y][x] == 109)
				{
					GameData.mapLevel =14;
					levelChanged=true;
					GameData.entryTile = 109;
				}
				else if( overlayTiles [y][x] == 110)
				{
					GameData.mapLevel = 11;
					levelChanged = true;
					GameData.entryTile = 110;
				}
			} 
			
			else if(GameData.mapLevel == 11) {
				if(overlayTiles[y][x] == 110)
				{
					GameData.mapLevel = 12;
					levelChanged = true;
					GameData.entryTile = 110;
				}
				else if(overlayTiles[y][x] == 112)
				{
					GameData.mapLevel = 10;
					levelChanged = true;
					GameData.entryTile = 112;
				}
			}
			else if(GameData.mapLevel == 12) {
				if(overlayTiles[y][x] == 110)	{
					GameData.mapLevel = 13;
					levelChanged = true;
					GameData.entryTile = 110;
				}
				else if(overlayTiles[y][x] == 112) {
					GameData.mapLevel = 11;
					levelChanged = true;
					GameData.entryTile = 112;
				}
			}
			
			else if(GameData.mapLevel == 13){
				if(overlayTiles[y][x] == 112) {
					GameData.mapLevel = 12;
					levelChanged = true;
					GameData.entryTile = 112;
				}
			}
			
			else if((GameData.mapLevel == 14))
			{
				if((overlayTiles[y][x] == 109))
				{
					GameData.mapLevel = 15;
					levelChanged = true;
					GameData.entryTile = 109;
				}
				else if(overlayTiles[y][x] == 111)	{
					GameData.mapLevel = 10;
					levelChanged = true;
					GameData.entryTile = 111;
				}
			}	
			else if((GameData.mapLevel == 15))
			{
				if((overlayTiles[y][x] == 112))
				{
					GameData.mapLevel = 17;
					levelChanged = true;
					GameData.entryTile = 112;
				}
				else if(overlayTiles[y][x] == 111)	{
					GameData.mapLevel = 14;
					levelChanged = true;
					GameData.entryTile = 111;
				}
			}	
			else if((GameData.mapLevel == 17))
			{
				if((overlayTiles[y][x] == 109))
				{
					GameData.mapLevel = 16;
					levelChanged = true;
					GameData.entryTile = 109;
				}
				else if(overlayTiles[y][x] == 110)
				{
					GameData.mapLevel = 15;
					levelChanged = true;
					GameData.entryTile = 110;
				}
			}	
			else if (GameData.mapLevel == 16) {
				if((overlayTiles[y][x] == 111))
				{
					GameData.mapLevel = 17;
					levelChanged = true;
					GameData.entryTile = 111;
				}
			}		
		}
		catch (Exception localException)
		{
			System.out.println(localException + "error in map thread");
		}
	}

}
