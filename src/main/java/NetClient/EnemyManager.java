/*
 * Keeps parallel per-enemy arrays for the monsters a TileMap places: position, health, attack,
 * state, direction and animation frames. These drive the monsters' wandering, chasing, animation
 * and drawing. reset must run first: it copies spawn positions from the map, sets stats from each
 * monster type and the player or map level, and sets the flag that lets animate run. Each paint
 * call first runs animate, which advances every enemy through updateAll and steps their frames,
 * then draws visible enemies or a hurt enemy's health bar. handleCommand changes states from
 * outside and sets or clears GameData.inFight, which freezes movement and hides map sprites. One
 * sprite image is shared by all enemies and is reset to null by several state changes, so it
 * reloads on the next draw.
 */
package NetClient;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EnemyManager {
	//随机数对象
	private Random random = new Random();
	//地图对象
	private TileMap map;
	//敌人个数
	private int count = 10;
	//敌人坐标数组
	public int posX[] = new int[count];
	/**
	 * These arrays are sized by the initial count of 10 before the constructor changes count, so
	 * GameData.monsterCount must not exceed 10.
	 */
	public int posY[] = new int[count];
	//敌人血量对象
	public int health[] = new int[count];
	//敌人攻击力
	public int attack[] = new int[count];
	//对象攻击力相对与角色的偏移量
	private int damageOffset = 0;
	//敌人图片
	private Image sprite = null;
	//敌人移动步长
	private int moveStep = 2;
	//敌人移动帧
	private int frame[] = new int[count];
	//敌人行走帧
	private int frameRow[] = new int[count];
	//图片初始化标志
	private boolean initialized = false;

	//敌人状态数组
	private final int STATE_ACTIVE = 231;
	private final int STATE_ATTACKING = 232;
	private final int STATE_HURT = 233;
	private final int STATE_DEAD = 234;
	private final int STATE_DYING = 235;
	/**
	 * One state per enemy; reset sets each to STATE_ACTIVE and handleCommand moves them between
	 * the five values.
	 */
	private int state[] = new int[count];

	//方向数组
	private int direction[] = new int[count];
	//方向标志
	private final int DIR_UP = 0;
	/**
	 * The values 0 to 3 match what randomizeDirection produces.
	 */
	private final int DIR_DOWN = 1;
	private final int DIR_LEFT = 2;
	private final int DIR_RIGHT = 3;

	//闲置循环计数器
	private int idleTicks[] = new int[count];

	//小怪的满血量
	private int maxHealth = 0;

	//构造函数
	public EnemyManager(TileMap map) {
		this.map = map;
		// Every enemy loop runs to this count, not to the array lengths.
		count = GameData.monsterCount;
	}

	//重置敌人对象函数
	public void reset() {
		count = GameData.monsterCount;
		// Clearing the image makes paint load the picture for the current map's monsters.
		sprite = null;
		for (int i = 0; i < count; i++) {
			state[i] = STATE_ACTIVE;
			direction[i] = 0;
			posX[i] = map.monsterX[i];
			posY[i] = map.monsterY[i];
			idleTicks[i] = 0;

			//小怪：1 bee, 2 shaguai, 3 huoqiu, 4 duojiao, 21 huayao, 22 dizi
			if (map.monsterTypes[i] == 1 ||
				map.monsterTypes[i] == 2 ||
				map.monsterTypes[i] == 3 ||
				map.monsterTypes[i] == 4 ||
				map.monsterTypes[i] == 21 ||
				map.monsterTypes[i] == 22) {
				// Small monsters scale with player level: at level 3 health is 65 + 60 = 125 and
				// attack 14 + 6 = 20.
				health[i] = 65 + 30 * (GameData.playerLevel - 1);
				// One shared field, overwritten by each small monster; the hurt health bar divides
				// by it.
				maxHealth = health[i];
				attack[i] = 14 + (GameData.playerLevel - 1) * 3;
			}
			else {

				// These fixed boss values must match bossMaxHealth in paint, or the health bar
				// width is wrong.
				if (map.monsterTypes[i] == 6) {
					health[i] = 1500;
					attack[i] = 60;
				}
				else if (map.monsterTypes[i] == 7) {
					health[i] = 2600;
					attack[i] = 70;
				}
				else if (map.monsterTypes[i] == 8 ||
						 map.monsterTypes[i] == 9) {
					health[i] = 3000;
					attack[i] = 80;
				}
				else {
					// Other types scale with map and player level: mapLevel 2 gives 700 health,
					// playerLevel 3 gives attack 52.
					health[i] = 600 + GameData.mapLevel * 50;
					attack[i] = 34 + GameData.playerLevel * 6;
				}
			}
			// Set inside the loop, so with a count of zero animate stays disabled.
			initialized = true;
		}
	}

	public void paint(Graphics g) {
		// Movement and frames advance once per painted frame, before drawing.
		animate();
		for (int i = 0; i < count; i++) {
			// Active and attacking enemies are drawn only outside a fight, and only when their
			// screen position lies within the 176 by 208 view, with a 16-pixel margin on the left
			// and top.
			switch (state[i]) {
				case STATE_ATTACKING:
				case STATE_ACTIVE: {
					//只画屏幕内的敌人
					if (!GameData.inFight &&
						posX[i] - GameData.cameraX > -16 &&
						posY[i] - GameData.cameraY < 208 &&
						posX[i] - GameData.cameraX < 176 &&
						posY[i] - GameData.cameraY > -16) {
						//分别为每种敌人装载图片
						if (sprite == null) {
							// Only the first visible enemy found while sprite is null chooses the
							// image; types with no listed file leave it null.
							if (map.monsterTypes[i] == 1) {
								sprite = GameData.loadImage("/images/bee.png");
							}
							else if (map.monsterTypes[i] == 2) {
								sprite = GameData.loadImage("/images/shaguai.png");
							}
							else if (map.monsterTypes[i] == 3) {
								sprite = GameData.loadImage("/images/huoqiu.png");
							}
							else if (map.monsterTypes[i] == 4) {
								sprite = GameData.loadImage("/images/duojiao.png");
							}
							else if (map.monsterTypes[i] == 21) {
								sprite = GameData.loadImage("/images/huayao.png");
							}
							else if (map.monsterTypes[i] == 22) {
								sprite = GameData.loadImage("/images/dizi.png");
							}
						}
						if (sprite == null) {
							// Breaking here leaves the switch, so only this enemy is skipped.
							break;
						}
						//画出怪物的动画
						//bee、shaguai、dizi 的图片有四行
						if ((map.monsterTypes[i] == 1)
							|| (map.monsterTypes[i] == 2)
							|| (map.monsterTypes[i] == 22)
							) {
							// Four-row sheets are two columns wide; the clip exposes one cell 15
							// pixels above posY. Shifting the whole image left by frame halves and
							// up by frameRow quarters lands the wanted cell in it, e.g. a 64x128
							// sheet at frame 1, row 2 shifts 32 left and 64 up.
							g.setClip(posX[i] - GameData.cameraX,
									  posY[i] - GameData.cameraY - 15,
									  sprite.getWidth() / 2, sprite.getHeight() / 4);

							g.drawImage(sprite, posX[i] - GameData.cameraX -
									    frame[i] * sprite.getWidth() / 2,
									    posY[i] - GameData.cameraY -
										this.frameRow[i] * sprite.getHeight() / 4 -
										15, 0);
						}
						else {
							//画的形式
							g.setClip(posX[i] - GameData.cameraX,
							posY[i] - GameData.cameraY, sprite.getWidth() / 2,
							sprite.getHeight());
							// Single-row sheets shift only by column.
							g.drawImage(sprite, posX[i] - GameData.cameraX -
										frame[i] * sprite.getWidth() / 2,
										posY[i] - GameData.cameraY, 0);
						}
					}
					break;
				}
				// A hurt enemy shows a 50-pixel health bar at the bottom left instead of its
				// sprite.
				case STATE_HURT: {
					//计算当前敌人的满血量，小怪使用 maxHealth
					int bossMaxHealth = 0;

					if (map.monsterTypes[i] == 6) {
						bossMaxHealth = 1500;
					}
					else if (map.monsterTypes[i] == 7) {
						bossMaxHealth = 2600;
					}
					else if ((map.monsterTypes[i] == 8) ||
						(map.monsterTypes[i] == 9)) {
						bossMaxHealth = 3000;
					}
					else if (!((map.monsterTypes[i] == 2) ||
						(map.monsterTypes[i] == 1) ||
						(map.monsterTypes[i] == 3) ||
						(map.monsterTypes[i] == 4) ||
						(map.monsterTypes[i] == 21) ||
						(map.monsterTypes[i] == 22))) {
						// Small monsters leave this at 0 and use maxHealth instead.
						bossMaxHealth = 600 + GameData.mapLevel * 50;
					}

					//设置血量条画刷
					g.setClip(0, 0, 176, 208);
					g.setColor(200, 200, 20);
					g.drawRect(9, 187, 50, 4);

					//画红血量条
					g.setColor(0xf5a2a2);
					g.fillRect(10, 188, 50, 1);
					g.setColor(0xf42121);
					g.fillRect(10, 189, 50, 1);
					g.setColor(0xa42020);
					g.fillRect(10, 190, 50, 1);
					// A full-width red bar is drawn first; the blue current-health bar is drawn
					// over it.
					g.fillRect(10, 188, 50, 2);

					//设置血量条画刷
					g.setColor(0xff);

					//小怪的血条
					if ((map.monsterTypes[i] == 2) ||
						(map.monsterTypes[i] == 1) ||
						(map.monsterTypes[i] == 3) ||
						(map.monsterTypes[i] == 4) ||
						(map.monsterTypes[i] == 21) ||
						(map.monsterTypes[i] == 22)) {
						//画当前血量
						g.fillRect(10, 188, health[i] * 50 / maxHealth, 1);
						// Width is health * 50 / max, so 65 of 130 gives 25 pixels.
						g.setColor(0xaa);
						g.fillRect(10, 189, health[i] * 50 / maxHealth, 1);
						g.setColor(0x88);
						g.fillRect(10, 190, health[i] * 50 / maxHealth, 1);
					}
					else {
						//画当前血量
						g.fillRect(10, 188, health[i] * 50 / bossMaxHealth, 1);
						g.setColor(0xaa);
						g.fillRect(10, 189, health[i] * 50 / bossMaxHealth, 1);
						g.setColor(0x88);
						g.fillRect(10, 190, health[i] * 50 / bossMaxHealth, 1);
					}
					break;
				}
				default:
					break;
			}
		}
	}
	//update for taking turn
	private void update(int index) {
		// idleTicks rises each updateAll, so a wandering enemy picks a new random direction every
		// 40 frames.
		if (idleTicks[index] >= 40) {
			randomizeDirection(index);
			idleTicks[index] = 0;
		}
		move(index);
	}
	//移动敌人
	private void move(int index) {
		//根据角色坐标计算角色所在的块
		int positionX[] = new int[count];
		int positionY[] = new int[count];
		// Pixel to tile: posX 100 gives tile 6. The clamp keeps neighbour lookups between index 0
		// and 29.
		positionX[index] = Math.abs(posX[index]) / 16;
		positionY[index] = Math.abs(posY[index]) / 16;
		//最大检测范围
		if (positionX[index] > 28)
			positionX[index] = 28;
		//最小检测范围
		if (positionX[index] < 2)
			positionX[index] = 1;
		//最大检测范围
		if (positionY[index] > 28)
			positionY[index] = 28;
		//最小检测范围
		if (positionY[index] < 2)
			positionY[index] = 1;
		//对方向进行检测
		switch (direction[index]) {
			case DIR_UP: {
				frameRow[index] = 0;
				//检测是否能移动
				if (this.map.rawTiles[positionY[index] -
					 1][positionX[index]] < 0) {
					// A negative tile value blocks the move, but the facing row has already been
					// set.
					break;
				}
				//移动角色，最小移动范围
				if (this.posY[index] > 20) {
					this.posY[index] -= moveStep;
				}
				break;
			}
			case DIR_DOWN: {
				if (map.monsterTypes[index] == 3 ||
					map.monsterTypes[index] == 4) {
					this.frameRow[index] = 3;
				}
				else {
					this.frameRow[index] = 2;
				}

				//检测是否能移动
				if (this.map.rawTiles[positionY[index] +
					 1][positionX[index]] < 0) {
					break;
				}
				//移动角色，最小移动范围
				if (this.posY[index] < (this.map.mapRows - 3) * 16) {
					// Stops below (mapRows - 3) * 16, e.g. 432 on a 30-row map; upward moves stop
					// at 20.
					this.posY[index] += moveStep;
				}
				break;
			}
			case DIR_LEFT: {
				//检测敌人方向动画
				if (map.monsterTypes[index] == 1 ||
					map.monsterTypes[index] == 2 ||
					map.monsterTypes[index] == 22) {
					// Only the four-row sheets have a left-facing row.
					this.frameRow[index] = 3;
				}

				//检测是否能移动
				if (this.map.rawTiles[positionY[index]][positionX[index] -
					 1] < 0) {
					break;
				}
				//移动角色，最小移动范围
				if (this.posX[index] > 20) {
					this.posX[index] -= moveStep;
				}
				break;
			}
			case DIR_RIGHT: {
				//检测敌人方向动画
				if (map.monsterTypes[index] == 1 ||
					map.monsterTypes[index] == 2 ||
					map.monsterTypes[index] == 22) {
					this.frameRow[index] = 1;
				}

				//检测是否能移动
				if (this.map.rawTiles[positionY[index]][positionX[index] +
					 1] < 0) {
					break;
				}
				//移动角色，最小移动范围
				if (this.posX[index] < (this.map.mapCols - 2) * 16) {
					// The right limit is (mapCols - 2) * 16 pixels.
					this.posX[index] += moveStep;
				}
				break;
			}
		}
	}

	//智能ai按坐标计算方向
	private void updateAi(int index) {
		//根据角色坐标计算角色所在的块
		int positionX[] = new int[count];
		int positionY[] = new int[count];
		// Same tile lookup as move, but the lower clamp is 1.
		positionX[index] = Math.abs(posX[index]) / 16;
		positionY[index] = Math.abs(posY[index]) / 16;
		//最大检测范围
		if (positionX[index] > 28)
			positionX[index] = 28;
		//最小检测范围
		if (positionX[index] < 1)
			positionX[index] = 1;
		//最大检测范围
		if (positionY[index] > 28)
			positionY[index] = 28;
		//最小检测范围
		if (positionY[index] < 1)
			positionY[index] = 1;

		//只考虑x轴上的方向
		if (posX[index] < GameData.posX) {
			// Chasing picks a horizontal direction first; a passable vertical tile then overrides
			// it.
			if (this.map.rawTiles[positionY[index]][positionX[index] +
				1] >= 0) {
				this.direction[index] = DIR_RIGHT;
			}
		}
		else if (posX[index] > GameData.posX) {
			if (this.map.rawTiles[positionY[index]][positionX[index] -
				1] > 0) {
				this.direction[index] = DIR_LEFT;
			}
		}

		//只考虑y轴上的方向
		if (posY[index] < GameData.posY + 16) {
			// Compares against the player's y plus 16.
			if (this.map.rawTiles[positionY[index] +
				1][positionX[index]] > 0) {
				this.direction[index] = DIR_DOWN;
				//移动此敌人
				move(index);
				// Return so only one move happens per tick.
				return;
			}
		}
		else if (posY[index] > GameData.posY + 16) {
			if (this.map.rawTiles[positionY[index] -
				1][positionX[index]] > 0) {
				this.direction[index] = DIR_UP;
			}
		}

		//移动此敌人
		move(index);
	}

	//updating all enemies
	public void updateAll() {
		// Dead enemies are skipped; every other state counts ticks.
		for (int i = 0; i < count; i++) {
			if (state[i] == STATE_DEAD) {
				continue;
			}
			idleTicks[i]++;

			switch (state[i]) {
				case STATE_HURT: {
					// Hurt and dying enemies drop the shared image on each update.
					if (sprite != null) {
						sprite = null;
					}
				}
				break;
				case STATE_DYING: {
					if (sprite != null) {
						sprite = null;
					}
				}
				break;
				case STATE_ACTIVE: {
					// Enemies move only outside a fight: wandering when active, chasing when
					// attacking.
					if (!GameData.inFight) {
						update(i);
					}
				}
				break;
				case STATE_ATTACKING: {
					if (!GameData.inFight) {
						updateAi(i);
					}
				}
				break;
			}
		}
	}

	//处理敌人的命令码
	public void handleCommand(int index, int cmd, int amount) {
		// Commands for a dead enemy are ignored.
		if (state[index] == STATE_DEAD) {
			return;
		}
		// Codes: 1 active, 2 attacking, 3 hurt, 4 dying, 5 dead, 7 damage, 13 all dying, 14 all
		// active, 15 drop the image. Other codes do nothing.
		switch (cmd) {
			case 1:
				state[index] = STATE_ACTIVE;
				break;
			case 2:
				state[index] = STATE_ATTACKING;
				break;
			case 3:
				state[index] = STATE_HURT;
				if (sprite != null) {
					sprite = null;
				}
				// While inFight is true, animate and updateAll do nothing and on-screen
				// enemies are not drawn. Only command 5 clears it here.
				GameData.inFight = true;
				break;
			case 4:
				state[index] = STATE_DYING;
				break;
			case 5:
				state[index] = STATE_DEAD;
				GameData.inFight = false;
				break;
			// Health drops by amount minus damageOffset, which is 0: 30 damage takes 100 to 70. It
			// is not clamped at zero.
			case 7:
				//计算敌人的剩余血量
				health[index] = health[index] - (amount - damageOffset);
				break;
			case 13:
				// Applies to every enemy, dead ones included, because only the target index is
				// checked.
				for (int i = 0; i < count; i++) {
					state[i] = STATE_DYING;
				}
				break;
			case 14:
				for (int i = 0; i < count; i++) {
					state[i] = STATE_ACTIVE;
				}
				break;
			case 15:
				if (sprite != null) {
					sprite = null;
				}
				break;
		}
	}

	//定义方向的随机函数
	private void randomizeDirection(int index) {
		// abs then % 4 yields 0 to 3, one of the DIR values.
		direction[index] = Math.abs(random.nextInt()) % 4;
	}

	//对象的随机动画
	private void animate() {
		// initialized is set by reset, so nothing animates before the first reset.
		if (!GameData.inFight && initialized) {
			//updating all enemies
			updateAll();

			//update frames for characters
			for (int i = 0; i < count; i++) {
				// Type 4 cycles frameRow 1 and 2 when moving sideways and frame 0 and 1 otherwise;
				// other types toggle frame.
				if (map.monsterTypes[i] == 4) {
					if (direction[i] == DIR_LEFT || direction[i] == DIR_RIGHT) {
						this.frameRow[i]++;
						if (this.frameRow[i] > 2) {
							this.frameRow[i] = 1;
						}
					}
					else {
						frame[i]++;
						if (frame[i] > 1) {
							frame[i] = 0;
						}
					}
				}
				else {
					if (map.monsterTypes[i] == 1) {
						frame[i]++;
						if (frame[i] >= 2) {
							frame[i] = 0;
						}
					}
					else {
						frame[i]++;
						if (frame[i] >= 2) {
							frame[i] = 0;
						}
					}
				}
			}
		}
	}

	//取得敌人的血量
	public int getHealth(int index) {
		// Can be zero or negative after damage.
		return health[index];
	}
}
