package Main;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.render.GameUtil;
import game.render.Sprite2;

public final class FightScene implements GameData {

    public String hintText;

    public static int activePet;

    public static int[][] petSlots;

    long lastTime;

    int frameCount;

    int[] enemyPos2;

    int[] targetPos;

    public static Hashtable contextTag;

    public static int screenHeight;

    public static int screenWidth;

    public static Sprite2[] fighterTable;

    public static Vector fighterList;

    static Sprite2[] activeSprites;

    int[] skillIds;

    int animFrame;

    public static int iconId;

    int damageValue;

    int stepIndex;

    public int frameCounter2;

    public int enemyReach;

    int[] enemyPos;

    public static int encounterRate;

    public static int battleType;

    public Sprite2 activeFighter;

    public static FightScene instance;

    static Image monsterImage;

    static Image arrowImage;

    public Image frameImage;

    public Image enemyHitImage;

    static Image backgroundImage;

    static Image hpBarImage;

    static Image numberImage;

    static Image dodgeImage;

    int[] aliveIndices;

    static boolean autoEncounter;

    public static boolean[] slotDone;

    public static boolean[] slotReady;

    public boolean autoFight;

    static boolean fleeFlag;

    public static boolean exitRequested;

    boolean busy;

    public static boolean needsRedraw;

    public static boolean showMessage;

    boolean pixSaved;

    public static boolean messageShown;

    public static boolean messageFlag;

    boolean captureRequested;

    public boolean allowDrift;

    public byte battleStage;

    public int[] anchorXs;

    public int enemyAnimFrame;

    public int randomInt = 0;

    public static int guideStep;

    public static int gold = 0;

    static String fightTag;

    public static byte[][] grid;

    int baseAttack;

    Random random;

    String[] pages;

    public static String currentMap;

    int menuCursor;

    int petCursor;

    public static int actionCode2;

    public static Sprite2[] actors;

    public static Sprite2 currentEntity;

    public static Sprite2 fightPet = null;

    public static Sprite2[] battleSlots;

    public static int gameMode = 1;

    public static String message;

    static String lastNotice;

    public static int messageDisplayTime = -1;

    public static Vector chatList;

    static int rangeLow;

    static int maxCycle;

    static int stepCounter;

    int anchorX;

    int anchorY;

    /**
     * Runs one menu frame. While pixSaved is set, every navigation key is ignored and only
     * soft-right does anything, which clears the flag.
     */
    public final void updateMenu(Graphics graphics, int index) {
        this.drawPetList(graphics, index, actors);
        if (GameCanvas.getInstance().isUpPrev() && !this.pixSaved) {
            this.menuCursor = this.menuCursor - 1;
            if (this.menuCursor < 0) {
                // The cursor wraps, so Up on the first page moves to the last page.
                this.menuCursor = this.pages.length - 1;
            }
        } else if (GameCanvas.getInstance().isDownPrev() && !this.pixSaved) {
            ++this.menuCursor;
            if (this.menuCursor > this.pages.length - 1) {
                this.menuCursor = 0;
            }
        } else if (GameCanvas.getInstance().isLeftPrev() && !this.pixSaved) {
            // Changing pet resets the page to the first one and reloads the portrait of the newly
            // selected pet.
            this.menuCursor = 0;
            if (this.petCursor > 0) {
                --this.petCursor;
            } else {
                // Left on the first pet wraps to the last entry of aliveIndices.
                this.petCursor = this.aliveIndices.length - 1;
            }

            monsterImage = GameUtil.loadImage("/Image/" + actors[this.aliveIndices[this.petCursor]].label + ".png");
        } else if (GameCanvas.getInstance().isRightPrev() && !this.pixSaved) {
            this.menuCursor = 0;
            if (this.petCursor < this.aliveIndices.length - 1) {
                ++this.petCursor;
            } else {
                this.petCursor = 0;
            }

            monsterImage = GameUtil.loadImage("/Image/" + actors[this.aliveIndices[this.petCursor]].label + ".png");
        } else if (!GameCanvas.getInstance().isSoftLeftPrev() && !GameCanvas.getInstance().isFirePrev() || this.pixSaved) {
            if (GameCanvas.getInstance().isSoftRightPrev()) {
                // While busy is set, soft-right cannot leave the menu.
                if (this.busy) {
                    GameCanvas.getInstance().flushRepaints();
                    return;
                }

                if (!this.pixSaved) {
                    // Leaving restores the portrait of the pet in the active slot before changing
                    // state.
                    monsterImage = GameUtil.loadImage("/Image/" + actors[petSlots[activePet][0]].label + ".png");
                    this.enterState(this.randomInt);
                } else {
                    this.pixSaved = false;
                }
            }
        } else if (gameMode == 4) {
            // A pick is accepted only when messageDisplayTime is exactly 70.
            if (messageDisplayTime == 70) {
                // An entry of -1 in aliveIndices means the slot is empty.
                if (this.aliveIndices[this.petCursor] != -1) {
                    // A solid actor has already died (it is marked solid when its speed runs out),
                    // so it cannot be sent into battle.
                    if (!actors[this.aliveIndices[this.petCursor]].solid) {
                        monsterImage = GameUtil.loadImage("/Image/" + actors[this.aliveIndices[this.petCursor]].label + ".png");

                        // Makes the slot whose first column holds the chosen actor the active
                        // slot. If no slot matches, activePet keeps its old value.
                        for (int slot = 0; slot < petSlots.length; ++slot) {
                            if (petSlots[slot][0] == this.aliveIndices[this.petCursor]) {
                                activePet = slot;
                                break;
                            }
                        }

                        this.applyTableStats(actors[this.aliveIndices[this.petCursor]]);
                        // The new pet is placed at the hero anchor enemyPos2 before the action
                        // restarts.
                        actors[this.aliveIndices[this.petCursor]].setPosition(this.enemyPos2[0], this.enemyPos2[1]);
                        this.applyAction(actors[this.aliveIndices[this.petCursor]], this.activeFighter, 0);
                        this.enterState(-1);
                        battleSlots[0].frame = 0;
                        battleSlots[1].frame = 0;
                        this.busy = false;
                    } else {
                        messageShown = true;
                        showMessage = true;
                        message = actors[this.aliveIndices[this.petCursor]].name + "已死亡！";
                    }
                } else {
                    messageShown = true;
                    showMessage = true;
                    message = "请选择战斗仙宠！";
                }
            } else {
                this.applyAction((Sprite2) null, (Sprite2) null, 0);
            }
        } else {
            // Fire or soft-left opens the modal state that the branches above wait on.
            needsRedraw = true;
            this.pixSaved = true;
        }

        GameCanvas.getInstance().flushRepaints();
    }

    /**
     * Clears the screen to black and draws the text in white, wrapped to the screen width minus
     * 20. The text starts two line heights above the vertical middle.
     */
    public final void drawMessage2(Graphics graphics, String text) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        this.drawCenteredLines(graphics, text, screenWidth - 20, screenHeight - 30, 10, screenHeight / 2 - GameData.lineHeight * 2, 16777215);
    }

    /**
     * Decides the monster's move. With gravity set, it skips its turn and the hero acts. With
     * allowDrift set, it may recover instead of attacking. Otherwise it may flee.
     */
    public final void enemyAct(Sprite2 monster) {
        if (monster.gravity) {
            this.applyAction(actors[petSlots[activePet][0]], this.activeFighter, 0);
            return;
        }
        if (this.allowDrift) {
            // The recovery threshold is 50% of rotation on the first layer and 20% after that. For
            // example, rotation 200 gives 100, then 40.
            int threshold = monster.layerOrder == 0 ? monster.rotation * 50 / 100 : monster.rotation * 20 / 100;

            // A monster recovers at most twice. Going to layer 1 refills speed to the full
            // rotation, and going to layer 2 refills 85% of it (170 for rotation 200).
            if (monster.speed < threshold && monster.layerOrder < 2) {
                ++monster.layerOrder;
                if (monster.layerOrder <= 1) {
                    monster.speed = monster.rotation;
                } else {
                    monster.speed = monster.rotation * 85 / 100;
                }

                monster.animationType = 0;
                currentEntity = this.createEntity(GameData.effectNames[2], 0);
            } else {
                monster.animationType = 1;
                this.chooseSkill(monster);
            }
            return;
        }
        // 按剩余比例计算逃跑几率
        int fleeChance = (((100 - 100 * monster.speed / monster.rotation) * (100 - 100 * monster.speed / monster.rotation) + 20000)
                * (monster.attackTimer * monster.attackTimer + 250) - 6000000) / 100000;
        // The roll is 0..99. The formula above needs rotation to be nonzero. At full speed with
        // attackTimer 0 it gives (20000*250-6000000)/100000 = -10, so the monster never flees. At
        // zero speed it gives 15, so the monster flees on rolls 0..14. Once attackTimer passes
        // about 267, the intermediate product no longer fits in an int.
        int roll = Math.abs(this.random.nextInt()) % 100;
        if (!monster.flipped) {
            // 101 is above every roll, so a monster that is not flipped flees only if fleeChance
            // exceeds 101.
            roll = 101;
        }

        // && binds tighter than ||. allowDrift is always false here because the drift branch has
        // already returned.
        if (roll < fleeChance && battleType == 0 || roll < fleeChance && battleType == 1 && !this.allowDrift) {
            monster.animationType = 2;
            if (battleType == 0) {
                // The outcome code written for a flee matches the one written for a win: "1" in
                // battle type 0 and "3" otherwise.
                contextTag.put("fight_Value", "1");
            } else {
                contextTag.put("fight_Value", "3");
            }
            return;
        }
        monster.animationType = 1;
        this.chooseSkill(monster);
    }

    public final void chooseSkill(Sprite2 skillUser) {
        // 根据 pivotY 区间随机决定技能档位
        int roll = Math.abs(this.random.nextInt()) % 9;
        if (skillUser.pivotY >= 0 && skillUser.pivotY <= 10) {
            if (roll >= 0 && roll <= 9) {
                skillUser.scaleX = 0;
            }
        } else if (skillUser.pivotY >= 11 && skillUser.pivotY <= 30) {
            if (roll >= 0 && roll <= 1) {
                skillUser.scaleX = 0;
            } else if (roll >= 2 && roll <= 9) {
                skillUser.scaleX = 1;
            }
        } else if (skillUser.pivotY >= 31 && skillUser.pivotY <= 50) {
            if (roll == 0) {
                skillUser.scaleX = 0;
            } else if (roll == 1) {
                skillUser.scaleX = 1;
            } else if (roll >= 2 && roll <= 9) {
                skillUser.scaleX = 2;
            }
        } else if (skillUser.pivotY >= 51 && skillUser.pivotY <= 70) {
            if (roll == 0) {
                skillUser.scaleX = 1;
            } else if (roll == 1) {
                skillUser.scaleX = 2;
            } else if (roll >= 2 && roll <= 9) {
                skillUser.scaleX = 3;
            }
        } else if (skillUser.pivotY >= 71 && skillUser.pivotY <= 99) {
            if (roll == 0) {
                skillUser.scaleX = 2;
            } else if (roll == 1) {
                skillUser.scaleX = 3;
            } else if (roll >= 2 && roll <= 9) {
                skillUser.scaleX = 4;
            }
        }

        // An inactive user always gets tier 0. On the fight map, tier 4 is then forced, and this
        // overrides the inactive rule.
        if (!skillUser.active) {
            skillUser.scaleX = 0;
        }

        if (currentMap.equals(fightTag)) {
            skillUser.scaleX = 4;
        }

        this.loadSkillEffect(skillUser);

        // Only the first skillTable row matching both hitIndex (column 0) and the tier (column 3)
        // is used. If no row matches, baseAttack and repeatCount keep their old values. Column 8
        // is subtracted from repeatCount.
        for (int row = 0; row < GameData.skillTable.length; ++row) {
            if (GameData.skillTable[row][0].equals(String.valueOf(skillUser.hitIndex)) && GameData.skillTable[row][3].equals(String.valueOf(skillUser.scaleX))) {
                this.baseAttack = Integer.parseInt(GameData.skillTable[row][6]);
                skillUser.repeatCount -= Integer.parseInt(GameData.skillTable[row][8]);
                // A chance column containing "-1" means the skill has no side effect.
                if (GameData.skillTable[row][5].indexOf("-1") != -1) {
                    return;
                }

                int chance = Math.abs(this.random.nextInt()) % 100;
                int percentIndex = GameData.skillTable[row][5].indexOf("%");
                // The test uses <=, so "30%" triggers on 31 of the 100 possible rolls. The column
                // must contain "%" and a number in front of it.
                if (chance <= Integer.parseInt(GameData.skillTable[row][5].substring(0, percentIndex))) {
                    // enemyAnimFrame takes the tier only when the side effect fires.
                    this.enemyAnimFrame = skillUser.scaleX;
                    if (GameData.skillTable[row][4].indexOf("-1") == -1) {
                        // The first two status keywords exclude each other (codes 0 and 1). Codes
                        // 2 to 4 are checked independently, so one row can apply several statuses
                        // to the active pet.
                        if (GameData.skillTable[row][4].indexOf("麻痹") != -1) {
                            this.applyStatus(actors[petSlots[activePet][0]], 0);
                        } else if (GameData.skillTable[row][4].indexOf("禁锢") != -1) {
                            this.applyStatus(actors[petSlots[activePet][0]], 1);
                        }

                        if (GameData.skillTable[row][4].indexOf("冰冻") != -1) {
                            this.applyStatus(actors[petSlots[activePet][0]], 2);
                        }

                        if (GameData.skillTable[row][4].indexOf("燃烧") != -1) {
                            this.applyStatus(actors[petSlots[activePet][0]], 3);
                        }

                        if (GameData.skillTable[row][4].indexOf("石化") != -1) {
                            this.applyStatus(actors[petSlots[activePet][0]], 4);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * animationType 1 targets the enemy and -1 targets the hero. Any other value leaves sp null.
     */
    final void animateAttack(Graphics graphics, Sprite2 enemy, Sprite2 hero) {
        Sprite2 sp = null;
        // The four steps sum to (0,0) on both axes, so after the shake the sprite is back where it
        // started.
        byte[][] direction = {{-4, -5}, {2, 3}, {-1, -2}, {3, 4}};
        if (hero.animationType == 1) {
            sp = enemy;
        } else if (hero.animationType == -1) {
            sp = hero;
        }
        if (sp.visible) {
            if (this.stepIndex <= direction.length - 1) {
                if (hero.animationType == 1) {
                    this.enemyPos[0] += direction[this.stepIndex][0];
                    this.enemyPos[1] += direction[this.stepIndex][1];
                } else {
                    this.enemyPos2[0] += direction[this.stepIndex][0];
                    this.enemyPos2[1] += direction[this.stepIndex][1];
                }

                ++this.stepIndex;
            }

            // A dodge rises 4 pixels per frame. After 4 frames, control goes back to action 0.
            graphics.drawImage(dodgeImage, this.anchorX - dodgeImage.getWidth(), this.anchorY - 4 * this.animFrame, 0);
            if (this.animFrame < 4) {
                ++this.animFrame;
            } else {
                this.applyAction(enemy, hero, 0);
            }
        } else {
            // Damage numbers rise the same 4 pixels per frame but stop at 16, and the shake has to
            // finish before death is checked.
            drawClippedImage(graphics, hpBarImage, this.anchorX - numberImage.getWidth() / 10, this.anchorY - 4 * this.animFrame, hpBarImage.getWidth() / 2, 0, hpBarImage.getWidth() / 2, hpBarImage.getHeight());
            GameUtil.drawNumber(graphics, numberImage, this.damageValue, this.anchorX, this.anchorY - 4 * this.animFrame, 0);
            if (sp.hidden) {
                graphics.drawImage(backgroundImage, this.anchorX - backgroundImage.getWidth(), this.anchorY, 0);
            }

            if (this.animFrame < 4) {
                ++this.animFrame;
            }

            if (this.stepIndex <= direction.length - 1) {
                if (hero.animationType == 1) {
                    this.enemyPos[0] += direction[this.stepIndex][0];
                    this.enemyPos[1] += direction[this.stepIndex][1];
                } else {
                    this.enemyPos2[0] += direction[this.stepIndex][0];
                    this.enemyPos2[1] += direction[this.stepIndex][1];
                }

                ++this.stepIndex;
            } else {
                // Speed is clamped to 0 and solid is set only once, so the death effect is created
                // a single time. deathEffects is indexed by hitIndex, which must be 0..4.
                if (sp.speed <= 0 && !sp.solid) {
                    sp.speed = 0;
                    sp.solid = true;
                    byte[] deathEffects = new byte[]{7, 10, 15, 16, 19};
                    if (hero.animationType == 1) {
                        currentEntity = this.createEntity(GameData.effectNames[deathEffects[sp.hitIndex]], 0);
                        // monsterImage is still needed here for centering, so it is cleared only
                        // after the effect is positioned.
                        currentEntity.setPosition(this.enemyPos[0] + monsterImage.getWidth() / 2, this.enemyPos[1] + monsterImage.getHeight() / 2);
                        monsterImage = null;
                    } else {
                        arrowImage = null;
                        currentEntity = this.createEntity(GameData.effectNames[deathEffects[sp.hitIndex]], 0);
                        currentEntity.setPosition(this.enemyPos2[0], this.enemyPos2[1]);
                    }
                }

                if (sp.solid) {
                    currentEntity.drawFrameCollect(graphics);
                    if (currentEntity.isLastFrame()) {
                        // Only pets with speed above 1 count as able to fight.
                        int aliveCount = 0;
                        if (hero.animationType == -1) {
                            messageShown = true;
                            showMessage = true;
                            messageFlag = true;
                            message = "战斗胜利！";
                            // pc 10000 moves the script past its end so it stops.
                            ScriptEngine.finished = true;
                            ScriptEngine.pc = 10000;
                            this.distributeExp(enemy, hero);
                            contextTag.put("isWin", "true");
                            if (battleType == 0) {
                                contextTag.put("fight_Value", "1");
                            } else {
                                contextTag.put("fight_Value", "3");
                            }

                            this.applyAction(enemy, hero, 8);
                        } else if (hero.animationType == 1) {
                            messageShown = true;
                            showMessage = true;
                            message = actors[petSlots[activePet][0]].name + "已死亡，请选择新仙宠！";

                            for (int slot = 0; slot < petSlots.length; ++slot) {
                                if (petSlots[slot][0] != -1 && actors[petSlots[slot][0]].speed > 1) {
                                    ++aliveCount;
                                }
                            }

                            if (aliveCount == 0) {
                                showMessage = true;
                                messageShown = true;
                                message = "队伍全灭！";
                                this.applyAction((Sprite2) null, (Sprite2) null, -1);
                                // A wipe writes the loss codes, "2" in battle type 0 and "4"
                                // otherwise. During guide step 1 no result is written and state 72
                                // is entered instead.
                                if (currentMap.equals(fightTag)) {
                                    contextTag.put("isWin", "false");
                                    if (battleType == 0) {
                                        contextTag.put("fight_Value", "2");
                                    } else {
                                        contextTag.put("fight_Value", "4");
                                    }

                                    this.applyAction(actors[petSlots[activePet][0]], this.activeFighter, 8);
                                } else if (guideStep == 1) {
                                    this.enterState(72);
                                } else {
                                    contextTag.put("isWin", "false");
                                    if (battleType == 0) {
                                        contextTag.put("fight_Value", "2");
                                    } else {
                                        contextTag.put("fight_Value", "4");
                                    }

                                    this.applyAction(actors[petSlots[activePet][0]], this.activeFighter, 8);
                                }

                                actionCode2 = 6;
                            } else {
                                this.applyAction((Sprite2) null, (Sprite2) null, 7);
                                // Other pets are still alive, so the scene waits in the selection
                                // menu, and busy blocks leaving it.
                                exitRequested = true;
                                this.busy = true;
                            }
                        }
                    }
                    currentEntity.advanceFrame(true);
                } else {
                    this.applyAction(enemy, hero, 6);
                }
            }
        }
    }

    final void animateHit(Graphics graphics, Sprite2 enemy, Sprite2 hero) {
        Sprite2 spr = null;
        Sprite2 spr2 = null;
        Image img = null;
        if (hero.animationType == 1) {
            spr = enemy;
            spr2 = hero;
            img = this.frameImage;
        } else if (hero.animationType == -1) {
            spr = hero;
            spr2 = enemy;
            img = this.enemyHitImage;
        }
        if (spr.paused) {
            // The hit image rises 3 pixels per step. The check runs before the increment, so the
            // effect ends on the draw where stepIndex has passed 7.
            graphics.drawImage(img, spr.posX, spr.posY - 3 * this.stepIndex, 0);
            if (this.stepIndex > 7) {
                spr.paused = false;
                this.applyAction(enemy, hero, 0);
            }

            ++this.stepIndex;
        } else {
            this.applyAction(spr2, spr, 0);
        }
    }

    public final void checkEncounter() {
        if (autoEncounter) {
            int roll;
            // A random encounter can happen only while the step count is strictly between rangeLow
            // and maxCycle and no message timer is running.
            if ((roll = Math.abs(this.random.nextInt()) % 100) < encounterRate && messageDisplayTime == -1 && stepCounter > rangeLow && stepCounter < maxCycle) {
                this.setState(3);
                battleType = 0;
            }

            // From maxCycle onward a battle is forced whenever encounterRate is positive, even
            // while a message timer is running.
            if (stepCounter >= maxCycle && encounterRate > 0) {
                this.setState(3);
                battleType = 0;
            }
        }
    }

    final void animateApproach(Graphics graphics, Sprite2 enemy, Sprite2 hero) {
        this.captureRequested = true;
        enemy.animationType = -1;
        hero.animationType = -1;
        // Each anchor advances by its sprite's lifeTime and stops at screenWidth - 24. If both
        // reach the limit in the same frame, action 1 is applied twice.
        if (this.anchorXs[0] + enemy.lifeTime < screenWidth - 24) {
            this.anchorXs[0] += enemy.lifeTime;
        } else {
            this.anchorXs[0] = screenWidth - 24;
            this.applyAction((Sprite2) null, (Sprite2) null, 1);
        }

        if (this.anchorXs[1] + hero.lifeTime < screenWidth - 24) {
            this.anchorXs[1] += hero.lifeTime;
        } else {
            this.anchorXs[1] = screenWidth - 24;
            this.applyAction((Sprite2) null, (Sprite2) null, 1);
        }

    }

    final void resolveTurn(Graphics graphics, Sprite2 enemy, Sprite2 hero) {
        if (this.anchorXs[0] >= this.anchorXs[1]) {
            // fleeFlag latches, so frameCounter2 is counted once per crossing.
            if (!fleeFlag) {
                this.frameCounter2++;
                fleeFlag = true;
                if (this.captureRequested) {
                    activeSprites[0].setStateReset(0);
                }
            }

        } else {
            if (hero.animationType == -1) {
                ++this.enemyReach;
                this.enemyAct(hero);
            }

            if (hero.animationType == 0) {
                // The heal effect restarts only on its first frame, because messageShown is set
                // right after.
                if (!messageShown) {
                    currentEntity.frame = 0;
                }

                messageShown = true;
                showMessage = true;
                message = "补血成功！";
                currentEntity.setPosition(this.enemyPos2[0], this.enemyPos2[1]);
                currentEntity.advanceFrame(true);
                if (currentEntity.isLastFrame()) {
                    this.applyAction(enemy, hero, 0);
                }

                currentEntity.drawFrameCollect(graphics);
            } else if (hero.animationType == 1) {
                this.applyAction((Sprite2) null, (Sprite2) null, 2);
            } else if (hero.animationType == 2) {
                messageShown = true;
                showMessage = true;
                needsRedraw = true;
                message = hero.name + "逃跑成功！";
                hero.animationType = -1;
                this.applyAction(enemy, hero, -1);
                this.enterState(15);
            }

        }
    }

    final void checkBattleEnd(Sprite2 sprite, Sprite2 sprite2) {
        if (sprite.animationType == 1) {
            this.applyAction((Sprite2) null, (Sprite2) null, 3);
        }

        if (sprite2.animationType == 1) {
            this.applyAction((Sprite2) null, (Sprite2) null, 3);
        } else if (sprite.animationType == 0) {
            this.applyItem(sprite, sprite2, this.battleStage, this.petCursor);
        } else if (!messageShown) {
            this.applyAction((Sprite2) null, (Sprite2) null, 3);
        }

    }

    /**
     * hitIndex 0..4 selects an effect row. Any other value keeps the previous skillIds, and scaleX
     * must be 0..4 to index it.
     */
    final void loadSkillEffect(Sprite2 sprite) {
        switch (sprite.hitIndex) {
            case 0:
                this.skillIds = new int[]{0, 9, 8, 9, 8};
                break;
            case 1:
                this.skillIds = new int[]{0, 12, 11, 12, 11};
                break;
            case 2:
                this.skillIds = new int[]{0, 13, 14, 13, 14};
                break;
            case 3:
                this.skillIds = new int[]{0, 18, 17, 18, 17};
                break;
            case 4:
                this.skillIds = new int[]{0, 20, 21, 20, 21};
                break;
            default:
                break;
        }

        fightPet = this.createEntity(GameData.effectNames[this.skillIds[sprite.scaleX]], 0);
        // Tiers 3 and 4 reuse the effect of tier 1 or 2 in state 1. For example, hitIndex 0 at
        // tier 4 uses index 8, the same as tier 2.
        if (sprite.scaleX == 3 || sprite.scaleX == 4) {
            fightPet = this.createEntity(GameData.effectNames[this.skillIds[sprite.scaleX - 2]], 0);
            fightPet.setStateReset(1);
        }

    }

    final void animateSpecial(Graphics graphics, Sprite2 hero, Sprite2 enemy) {
        // Stages 17 to 20 play the effect on the hero and finish with action 10.
        if (this.battleStage == 17 || this.battleStage == 18 || this.battleStage == 19 || this.battleStage == 20) {
            enemy.posX = this.enemyPos2[0];
            enemy.posY = this.enemyPos2[1];
            currentEntity.setPosition(enemy.posX, enemy.posY);
            currentEntity.drawFrameCollect(graphics);
            currentEntity.advanceFrame(true);
            if (currentEntity.isLastFrame()) {
                this.applyAction(hero, enemy, 10);
                messageShown = true;
                showMessage = true;
            }

        } else {
            hero.posX = this.enemyPos[0];
            hero.posY = this.enemyPos[1];
            currentEntity.setPosition(87, 126);
            currentEntity.advanceFrame(false);
            if (currentEntity.isLastFrame()) {
                this.enterState(-1);
                hero.setPosition(this.enemyPos2[0], this.enemyPos2[1]);
                this.applyAction(hero, enemy, 0);
                currentEntity.frame = 0;
                // The portrait is reloaded from the second column of the active slot.
                monsterImage = GameUtil.loadImage("/Image/guai" + petSlots[activePet][1] + ".png");
                this.animFrame = 0;
            }

            currentEntity.drawFrameCollect(graphics);
            if (this.animFrame < 10) {
                ++this.animFrame;
            }

            if (iconId != 0) {
                // The number rises 4 pixels per frame for up to 10 frames and is hidden when
                // iconId is 0.
                drawClippedImage(graphics, hpBarImage, 87 - numberImage.getWidth() / 10, 100 - 4 * this.animFrame, 0, 0, hpBarImage.getWidth() / 2, hpBarImage.getHeight());
                GameUtil.drawNumber(graphics, numberImage, iconId, 87, 100 - 4 * this.animFrame, 0);
            }

        }
    }

    final void autoProceed(Graphics graphics, Sprite2 enemy, Sprite2 hero) {
        if (!messageShown) {
            if (this.autoFight) {
                this.applyAction(enemy, hero, 8);
            } else {
                this.applyAction(enemy, hero, 0);
            }

        }
    }

    /**
     * "3/4" gives {3, 4}. A null value, or a value with no slash such as "5", gives {1, 1}.
     * Non-numeric parts throw NumberFormatException.
     */
    public final int[] parseRatio(String value) {
        if (value == null) {
            value = "1";
        }

        int index = value.indexOf("/");
        int[] ratio = new int[2];
        if (index != -1) {
            ratio[0] = Integer.parseInt(value.substring(0, index));
            ratio[1] = Integer.parseInt(value.substring(index + 1, value.length()));
        } else {
            ratio[0] = 1;
            ratio[1] = 1;
        }
        return ratio;
    }

    public static final int getStageLevel(int index) {
        // The name of the script entry must be an integer.
        Tokens tokens = (Tokens) ScriptEngine.scripts[0].elementAt(index);
        return Integer.parseInt(tokens.name);
    }

    public static final String[] getStageNames(int index) {
        Tokens tokens = (Tokens) ScriptEngine.scripts[0].elementAt(index);
        return tokens.parts;
    }

    public static final FightScene getInstance() {
        if (instance == null) {
            instance = new FightScene();
        }

        return instance;
    }

    /**
     * Returns null when no label matches, and every table entry must be non-null.
     */
    public static final Sprite2 findFighterByTag(String tag) {
        for (int i = 0; i < fighterTable.length; ++i) {
            if (fighterTable[i].label.equals(tag)) {
                return fighterTable[i];
            }
        }

        return null;
    }

    /**
     * When nothing matches, this returns the last element examined, or null if the list is empty.
     */
    public static final Sprite2 findOwnedFighter(String tag) {
        Sprite2 fighter = null;

        for (int i = 0; i < fighterList.size(); ++i) {
            fighter = (Sprite2) fighterList.elementAt(i);
            if (fighter.label.equals(tag)) {
                return fighter;
            }
        }

        return fighter;
    }

    public final void grantReward(int itemId, int quantity) {
        // -1 adds quantity to gold, including negative amounts. IDs up to 20 go through addItem2
        // and higher IDs through addItem, once per unit, so a quantity of zero or less adds no
        // items.
        if (itemId == -1) {
            gold += quantity;
        } else if (itemId <= 20) {
            for (int i = 0; i < quantity; ++i) {
                this.addItem2(itemId);
            }
        } else {
            for (int j = 0; j < quantity; ++j) {
                this.addItem(itemId);
            }
        }
    }

    public final void showMainMenu() {
        if (GameMidlet.showNameForm) {
            // The list is seeded with one entry only when it is empty.
            if (chatList.size() == 0) {
                Object monsterType = null;
                Point2 point = new Point2(21, 0);
                chatList.addElement(point);
            }

            this.setState(9);
        } else {
            this.setState(12);
        }

    }

    /**
     * Besides the fighter, this clears lastNotice and marks every slot done and ready.
     */
    public final void resetFighter(Sprite2 fighter) {
        fighter.tickCounter = -1;
        lastNotice = "";
        fighter.paused = false;
        fighter.active = true;
        fighter.flipped = true;
        fighter.looping = true;
        fighter.gravity = false;
        fighter.textA = "-1";
        fighter.textD = "-1";
        fighter.textC = "-1";
        fighter.textB = "-1";

        for (int i = 0; i < slotDone.length; ++i) {
            slotDone[i] = true;
            slotReady[i] = true;
        }

    }

    public final void buildMatchTable() {
        // Every cell is filled with -1 first, so the loop below can find the first free cell.
        for (int i = 0; i < grid.length; ++i) {
            for (int j = 0; j < grid[i].length; ++j) {
                grid[i][j] = -1;
            }
        }

        Object typeId = null;

        for (int i = 0; i < grid.length; ++i) {
            for (int j = 0; j < GameData.skillTable.length; ++j) {
                // Row i lists, in table order, each skillTable row with the same hitIndex and a
                // column-7 level at or below pivotY. The column loop is bounded by grid.length, so
                // each row must have at least that many cells, and matches beyond it are dropped.
                if (actors[i].pivotY >= Integer.parseInt(GameData.skillTable[j][7]) && actors[i].hitIndex == Integer.parseInt(GameData.skillTable[j][0])) {
                    for (int k = 0; k < grid.length; ++k) {
                        if (grid[i][k] == -1) {
                            // Indices are stored as bytes, so table rows past 127 would not read
                            // back as the same index.
                            grid[i][k] = (byte) j;
                            break;
                        }
                    }
                }
            }
        }

    }
}
