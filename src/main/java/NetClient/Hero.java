/*
 * Holds the hero's stats and either draws the hero sprite or a text status page, depending on the
 * screen state. applyAction dispatches on a numeric action code. The movement actions change the
 * shared GameData position and camera, call world.checkTriggers first, then read the GameData
 * collision values and undo the step if it is blocked. Stat actions adjust hp, mp, attack,
 * defense, money and experience with clamping, and grant a level when experience reaches a
 * threshold that paint also shows.
 */
package NetClient;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero {
    private TileMap world;
    private Font font;
    public int experience = 0;
    public int hp = 200;
    public int maxHp = 200;
    public int mp = 120;
    public int maxMp = 120;
    public int defense = 2;
    public int attack = 10;
    public int attackBonus = 10;
    public int money = 0;
    /**
     * Vertical spacing in pixels between rows of the status page.
     */
    private int lineHeight = 22;
    public Image sprite = null;
    public int frameColumn;
    public int frameRow;
    /**
     * Selects what paint draws; it starts equal to stateImageShow, and applyAction actions 1, 3
     * and 13 switch it.
     */
    public int screen = 250;

    private final int stateImageShow = 250;
    private final int stateImageHide = 251;
    private final int stateStatus = 253;

    /**
     * Constructing a Hero calls resetPosition, which writes the shared GameData position, so a new
     * Hero also moves the player.
     */
    public Hero(TileMap world) {
        this.world = world;
        resetPosition();
    }

    /**
     * Places the player relative to the base point, with the defaults giving 74, 98. Row 0 is the
     * same sprite row the upward move selects.
     */
    public void resetPosition() {
        GameData.posX = GameData.baseX + 54;
        GameData.posY = GameData.baseY + 50;
        frameRow = 0;
    }

    /**
     * Only stats and the screen state are restored; position, weaponId and the camera keep their
     * current values.
     */
    public void resetStats() {
        GameData.playerLevel = 1;
        money = 0;
        experience = 0;
        maxHp = 200;
        hp = 200;
        mp = 120;
        maxMp = 120;
        attackBonus = 10;
        attack = 10;
        defense = 2;
        screen = stateImageShow;
    }

    public void paint(Graphics canvas) {
        int requiredExp;
        switch (screen) {
            case stateImageShow:
                if (sprite == null) {
                    sprite = GameData.loadImage("/images/44.png");
                }

                // the sprite sheet holds 2 columns and 4 rows (one per facing direction)
                canvas.setClip(GameData.posX - GameData.cameraX, GameData.posY - GameData.cameraY,
                        sprite.getWidth() / 2, sprite.getHeight() / 4);
                // The clip leaves one sheet cell visible at the hero's screen position, and the
                // image is shifted left by frameColumn cells and up by frameRow cells so that cell
                // shows through. For example, with a 32x128 sheet each cell is 16x32, and frameRow
                // 2 shifts the image up 64 pixels.
                canvas.drawImage(sprite,
                        GameData.posX - GameData.cameraX - frameColumn * sprite.getWidth() / 2,
                        GameData.posY - GameData.cameraY - frameRow * sprite.getHeight() / 4, 0);
                break;

            // Dropping the reference means the next paint in the show state loads the image again.
            case stateImageHide:
                if (sprite != null) {
                    sprite = null;
                }
                break;

            case stateStatus:
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                canvas.setFont(font);
                String weaponName = GameData.emptyText;

                // Only weaponId 7 to 12 have labels; any other value leaves the empty text.
                if (GameData.weaponId == 7) {
                    weaponName = "\u7384\u94c1\u5251";
                } else if (GameData.weaponId == 8) {
                    weaponName = "\u6e38\u9f99\u5251";
                } else if (GameData.weaponId == 9) {
                    weaponName = "\u9f99\u6e0a\u5251";
                } else if (GameData.weaponId == 10) {
                    weaponName = "\u767d\u8679\u5251";
                } else if (GameData.weaponId == 11) {
                    weaponName = "\u51b0\u7384\u5251";
                } else if (GameData.weaponId == 12) {
                    weaponName = "\u65e0\u53cc\u5251";
                }

                canvas.setColor(0xAAAAAA);
                canvas.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                canvas.drawString("\u7b49\u7ea7:" + GameData.playerLevel, 60, 30, 0);

                // Same threshold as the level-up check in applyAction, written in a different
                // order; the line shows what is still needed. Level 1 needs 6 + 3*1*6 = 24 and
                // level 2 needs 48, so with 10 experience at level 1 it shows 14.
                requiredExp = 6 + 3 * GameData.playerLevel * (5 + GameData.playerLevel);
                canvas.drawString("\u7ecf\u9a8c:" + (requiredExp - experience), 60, 30 + lineHeight, 0);

                canvas.drawString("\u94f6\u4e24:" + money, 60, 30 + lineHeight * 2, 0);
                canvas.drawString("\u751f\u547d:" + hp + "/" + maxHp, 60, 30 + lineHeight * 3, 0);
                canvas.drawString("\u5185\u529b:" + mp + "/" + maxMp, 60, 30 + lineHeight * 4, 0);
                canvas.drawString("\u653b" + attack + "\u9632 " + defense, 60, 30 + lineHeight * 5, 0);
                canvas.drawString("\u6b66\u5668: " + weaponName, 60, 30 + lineHeight * 6, 0);
                break;
        }
    }

    /**
     * Does nothing while GameData.actionsLocked is set; unknown codes fall to default and change
     * nothing.
     */
    public void applyAction(int actionType, int amount) {
        int requiredExp;
        if (GameData.actionsLocked) {
            return;
        }
        switch (actionType) {
            case 1:
                screen = stateImageShow;
                break;
            case 3:
                screen = stateImageHide;
                break;
            // Upward moves use three bands. Near the bottom of the map the hero moves alone;
            // elsewhere the camera scrolls with the hero while cameraY is at least 8; at the top
            // the hero moves alone while posY is over 8. The step is kept only if both upper
            // corner values are non-negative, and otherwise it is reverted together with any
            // camera change.
            case 20:
                // move up: step the hero, or scroll the camera, and undo on collision
                frameRow = 0;
                world.checkTriggers();
                if (GameData.posY > 0) {
                    // With mapRows 20 the map is 320 pixels high, so this band covers posY from
                    // 201 to 319.
                    if (GameData.posY > world.mapRows * 16 - 104 - 16 && GameData.posY < world.mapRows * 16) {
                        GameData.posY -= GameData.stepSize;
                        if (GameData.collisionUpLeft >= 0 && GameData.collisionUpRight >= 0) {
                            break;
                        }
                        GameData.posY += GameData.stepSize;
                    } else if (GameData.cameraY > GameData.stepSize - 1) {
                        GameData.cameraY -= GameData.stepSize;
                        GameData.posY -= GameData.stepSize;
                        if (GameData.collisionUpLeft >= 0 && GameData.collisionUpRight >= 0) {
                            break;
                        }
                        GameData.posY += GameData.stepSize;
                        GameData.cameraY += GameData.stepSize;
                    } else if (GameData.posY > GameData.stepSize) {
                        GameData.posY -= GameData.stepSize;
                        if (GameData.collisionUpLeft >= 0 && GameData.collisionUpRight >= 0) {
                            break;
                        }
                        GameData.posY += GameData.stepSize;
                    }
                }
                break;
            case 21:
                // move down
                frameRow = 2;
                world.checkTriggers();
                // The hero moves alone while 0 < posY < 88. After that the camera scrolls, and the
                // limit uses 208, the screen height. With mapRows 20 and the camera starting at 0
                // it passes 104 < 105 once more and stops at 112 = 320 - 208.
                if (GameData.posY + 26 < world.mapRows * 16) {
                    if (GameData.posY < 88 && GameData.posY > 0) {
                        GameData.posY += GameData.stepSize;
                        if (GameData.collisionDownLeft >= 0 && GameData.collisionDownRight >= 0) {
                            break;
                        }
                        GameData.posY -= GameData.stepSize;
                    } else if (GameData.cameraY < world.mapRows * 16 - 208 - GameData.stepSize + 1) {
                        GameData.cameraY += GameData.stepSize;
                        GameData.posY += GameData.stepSize;
                        if (GameData.collisionDownLeft >= 0 && GameData.collisionDownRight >= 0) {
                            break;
                        }
                        GameData.posY -= GameData.stepSize;
                        GameData.cameraY -= GameData.stepSize;
                    } else if (GameData.posY < 16 * (world.mapRows - 1)) {
                        GameData.posY += GameData.stepSize;
                        if (GameData.collisionDownLeft >= 0 && GameData.collisionDownRight >= 0) {
                            break;
                        }
                        GameData.posY -= GameData.stepSize;
                    }
                }
                break;
            case 22:
                // move left
                world.checkTriggers();
                frameRow = 3;
                if (GameData.posX > 0) {
                    // Unlike up and down, horizontal moves test a single collision value per side.
                    // With mapCols 20 the band where the hero moves alone starts at posX 233.
                    if (GameData.posX > world.mapCols * 16 - 88 - GameData.stepSize && GameData.posX < world.mapCols * 16) {
                        GameData.posX -= GameData.stepSize;
                        if (GameData.collisionLeft < 0) {
                            GameData.posX += GameData.stepSize;
                        }
                    } else if (GameData.cameraX > 0) {
                        GameData.cameraX -= GameData.stepSize;
                        GameData.posX -= GameData.stepSize;
                        if (GameData.collisionLeft < 0) {
                            GameData.posX += GameData.stepSize;
                            GameData.cameraX += GameData.stepSize;
                        }
                    } else if (GameData.posX > 0) {
                        GameData.posX -= GameData.stepSize;
                        if (GameData.collisionLeft < 0) {
                            GameData.posX += GameData.stepSize;
                        }
                    }
                }
                break;
            case 23:
                // move right
                frameRow = 1;
                world.checkTriggers();
                // 176 is the screen width, so the camera stops when its right edge reaches the map
                // edge. With mapCols 20 and stepping from 0, that is cameraX 144.
                if (GameData.posX + 20 < world.mapCols * 16) {
                    if (GameData.posX < 80 && GameData.posX > 0) {
                        GameData.posX += GameData.stepSize;
                        if (GameData.collisionRight < 0) {
                            GameData.posX -= GameData.stepSize;
                        }
                    } else if (GameData.cameraX < 16 * world.mapCols - 176) {
                        GameData.cameraX += GameData.stepSize;
                        GameData.posX += GameData.stepSize;
                        if (GameData.collisionRight < 0) {
                            GameData.posX -= GameData.stepSize;
                            GameData.cameraX -= GameData.stepSize;
                        }
                    } else if (GameData.posX < 16 * (world.mapCols - 1)) {
                        GameData.posX += GameData.stepSize;
                        if (GameData.collisionRight < 0) {
                            GameData.posX -= GameData.stepSize;
                        }
                    }
                }
                break;
            // Raising attackBonus as well makes this gain survive a later action 19, which
            // rebuilds attack from attackBonus.
            case 28:
                attackBonus += amount;
                attack += amount;
                break;
            case 16:
                // Spending more mp than is left floors it at 0 rather than refusing.
                mp -= amount;
                if (mp < 0) {
                    mp = 0;
                }
                break;
            case 8:
                // Healing is capped at maxHp, and action 18 does the same for mp.
                hp += amount;
                if (hp > maxHp) {
                    hp = maxHp;
                }
                break;
            case 18:
                mp += amount;
                if (mp > maxMp) {
                    mp = maxMp;
                }
                break;
            case 9:
                // At most one level is gained per call, and experience is reset to 0, so the
                // surplus is lost. For example, at level 1 with 20 experience, adding 10 gives 30
                // ≥ 24, so the level becomes 2, maxHp becomes 230, hp is refilled and experience
                // is 0.
                experience += amount;
                requiredExp = 3 * GameData.playerLevel * (5 + GameData.playerLevel) + 6;
                if (experience >= requiredExp) {
                    GameData.playerLevel++;
                    maxHp += 30;
                    hp = maxHp;
                    maxMp += 30;
                    mp = maxMp;
                    attackBonus += 5;
                    attack += 5;
                    defense += 2;
                    experience = 0;
                }
                break;
            case 17:
                money += amount;
                break;
            case 7:
                // Defense is taken off the hit, e.g. 15 with defense 2 costs 13 hp; a hit no
                // stronger than defense costs nothing.
                hp -= Math.max(amount - defense, 0);
                break;
            case 19:
                // This replaces rather than stacks. With attackBonus 10, amount 6 gives attack 16,
                // and a later amount 3 gives 13.
                attack = attackBonus + amount;
                break;
            case 10:
                defense += amount;
                break;
            case 25:
                // Actions 25 and 27 raise the maximums without changing current mp or hp.
                maxMp += amount;
                break;
            case 27:
                maxHp += amount;
                break;
            case 26:
                // Frees the sprite like the hide state but leaves screen unchanged, so a paint in
                // the show state reloads it.
                if (sprite != null) {
                    sprite = null;
                }
                break;
            case 13:
                screen = stateStatus;
                break;
            default:
                return;
        }
    }
}
