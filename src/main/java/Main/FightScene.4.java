package Main;
import java.util.Hashtable;
import java.util.Random;

import game.render.GameUtil;
import game.render.Sprite2;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景 - 核心战斗逻辑
 */
public final class FightScene implements GameData {

    public String caption;
    public static int activePet;
    /**
     * Each row is one battle slot. [0] holds an index into pets and [1] holds that pet's petId,
     * and both are -1 when the slot is empty.
     */
    public static int[][] petSlots;
    long lastTick;
    int[] enemyPos2;
    public static Hashtable saveData;
    public static byte layoutMode;
    public static int screenHeight;
    public static int screenWidth;
    static Sprite2[] activeSprites;
    static Sprite2[] cursorSprites;
    /** 界面与UI */
    public static Image[] uis;
    int rewardIndex;
    int frameCount;
    public int damageDealt;
    public int playerReach;
    public int enemyReach;
    int[] enemyPos;
    public int actionCode;
    /** 战斗模式 */
    public static int fightMode;
    /** 活跃战斗者 */
    public Sprite2 activeFighter;
    static Image monsterImage;
    /** 可选宠物索引列表，首项 -1 表示空位 */
    int[] aliveIndices;
    /** 奖励相关 */
    int[] normalRewardSlots;
    int[] bonusRewardSlots;
    public static boolean resetPending;
    public boolean autoFight;
    public static boolean exitRequested;
    boolean busy;
    boolean cursorLocked;
    public static boolean helpOpen;
    public boolean hasItemReward;
    public static boolean needsRedraw;
    public static boolean showMessage;
    public static boolean messageLocked;
    public static boolean messageFlag;
    boolean actionChosen;
    boolean captureRequested;
    static Image[] cards;
    public int playerAnimFrame;
    public int enemyAnimFrame;
    public int deferredOp = 0;
    static String fightTag;
    Random random;
    public static String currentMap;
    int menuCursor;
    int petCursor;
    int animStep2;
    static int lastHpSum;
    public static int actionCode2;
    public static Sprite2[] pets;
    /** 战斗中的宠物 */
    public static Sprite2 fightPet;
    public static Sprite2[] battleSlots;
    public static int gameMode = 1;
    public String itemName;
    public static String message;
    static String lastNotice;
    public static int currentState = -1;

    /**
     * 显示战地信息,左右的怪物和我的宠物
     */
    public final void stepBattle(Graphics g, Sprite2 player, Sprite2 enemy) {
        switch (actionCode) {
            case 0:
                animateApproach(g, player, enemy);
                break;
            case 1:
                resolveTurn(g, player, enemy);
                break;
            case 2:
                checkBattleEnd(player, enemy);
                break;
            case 3: {
                Sprite2 target = null;
                // The side whose status is 1 becomes the target and is snapped back to its stored
                // {x, y}. When both sides have status 1, the second check runs last, so the player
                // becomes the target.
                if (player.status == 1) {
                    target = enemy;
                    enemy.posX = this.enemyPos2[0];
                    target.posY = this.enemyPos2[1];
                }

                if (enemy.status == 1) {
                    target = player;
                    player.posX = this.enemyPos[0];
                    target.posY = this.enemyPos[1];
                }

                if (!fightPet.isFinished()) {
                    if (target.equals(player)) {
                        // When the effect lands on the player, it is drawn at the centre of
                        // monsterImage plus 10 pixels down. On the enemy it is drawn at the raw
                        // position.
                        fightPet.setPosition(target.posX + monsterImage.getWidth() / 2, target.posY + monsterImage.getHeight() / 2 + 10);
                    } else {
                        fightPet.setPosition(target.posX, target.posY);
                    }

                    fightPet.paint(g);
                } else if (enemy.status == 1 || player.status == 1) {
                    // Once the effect animation has finished, the turn moves on to action 5.
                    this.applyAction(player, enemy, 5);
                }

                // The frame advances after painting, so the first frame is shown before the
                // animation steps.
                fightPet.nextFrame(true);
                break;
            }
            case 5:
                animateAttack(g, player, enemy);
                break;
            case 6:
                animateHit(g, player, enemy);
                break;
            case 7:
                if (!messageLocked && exitRequested) {
                    exitRequested = false;
                    this.enterState(70);
                }
                break;
            case 8:
                if (!messageLocked) {
                    // Status 1 on the enemy means this fight is not a win. On the map named by
                    // fightTag, every pet gets its table stats back, full hp and its debuff
                    // cleared before returning to state 0. On any other map it goes to state 14.
                    if (enemy.status == 1) {
                        if (currentMap.equals(fightTag)) {
                            this.setState(0);

                            for (int i = 0; i < pets.length; i++) {
                                applyTableStats(pets[i]);
                                pets[i].hp = pets[i].maxHp;
                                pets[i].debuffed = false;
                            }
                        } else {
                            this.setState(14);
                        }
                    } else {
                        // autoFight acts as a one-shot guard, so experience is handed out and the
                        // save keys are written only once per win, even though this case runs
                        // every frame.
                        if (this.autoFight) {
                            distributeExp(player, enemy);
                            saveData.put("isWin", "true");
                            // fightMode 0 records a fight value of "1" and every other mode
                            // records "3".
                            if (fightMode == 0) {
                                saveData.put("fight_Value", "1");
                            } else {
                                saveData.put("fight_Value", "3");
                            }
                            this.autoFight = false;
                        }
                        if (!messageLocked) {
                            messageLocked = true;
                            showMessage = true;
                            messageFlag = true;
                            message = "";
                            for (int i = 0; i < frameCount; i++) {
                                // rewardIndex walks the normal reward slots first and then carries
                                // on into the bonus slots. For example, with two normal slots,
                                // rewardIndex 3 reads bonusRewardSlots[1].
                                if (rewardIndex < normalRewardSlots.length) {
                                    message = new StringBuffer().append(message).append(pets[normalRewardSlots[rewardIndex]].name)
                                            .append("\u83b7\u5f97").append(pets[normalRewardSlots[rewardIndex]].expGain).append("\u7ecf\u9a8c^").toString();
                                } else {
                                    message = new StringBuffer().append(message).append(pets[bonusRewardSlots[rewardIndex - normalRewardSlots.length]].name)
                                            .append("\u83b7\u5f97").append(pets[bonusRewardSlots[rewardIndex - normalRewardSlots.length]].expGain)
                                            .append("\u7ecf\u9a8c^").toString();
                                }

                                rewardIndex++;
                            }

                            // Both counters are cleared so that the next victory message starts
                            // from the first reward slot.
                            rewardIndex = 0;
                            frameCount = 0;
                            applyAction((Sprite2) null, (Sprite2) null, 11);
                        }
                    }
                }
                break;
            case 10:
                autoProceed(g, player, enemy);
                break;
            case 11:
                if (!messageLocked) {
                    // With no item reward, the game goes straight to action 13 and skips the
                    // level-up step.
                    if (hasItemReward) {
                        messageLocked = true;
                        showMessage = true;
                        messageFlag = true;
                        message = new StringBuffer().append("\u83b7\u5f97").append(itemName).append("x1^\u83b7\u5f97")
                                .append(damageDealt).append("\u91d1").toString();
                        applyAction((Sprite2) null, (Sprite2) null, 12);
                    } else {
                        message = "";
                        applyAction((Sprite2) null, (Sprite2) null, 13);
                    }
                }
                break;
            case 12:
                if (!messageLocked) {
                    message = "";
                    message = "\u606d\u559c\u5347\u7ea7\uff01^";

                    // The level-up message is shown only if at least one pet has leveledUp set,
                    // because only then is messageLocked raised.
                    for (int i = 0; i < pets.length; i++) {
                        if (pets[i].leveledUp) {
                            messageLocked = true;
                            showMessage = true;
                            messageFlag = true;
                            message = new StringBuffer().append(message).append(pets[i].name)
                                    .append("\u5347\u7ea7\uff01\u76ee\u524d\u7b49\u7ea7:")
                                    .append(pets[i].level).append("\u7ea7^").toString();
                        }
                    }

                    if (messageLocked) {
                        applyAction((Sprite2) null, (Sprite2) null, 13);
                    } else {
                        applyAction((Sprite2) null, (Sprite2) null, 13);
                    }
                }
                break;
            case 13:
                // Returns to state 0 only after the last message has been dismissed.
                if (!messageLocked) {
                    setState(0);
                }
                break;
            default:
                break;
        }

        // Runs every frame after the action step, whatever the action code. Worked example:
        // playerAnimFrame 3 and speed 4 give a gap of 4, so the player is reset once playerReach
        // exceeds 4.
        int playerGap = 5 + this.playerAnimFrame - player.speed;
        if (playerGap < this.playerReach) {
            this.resetFighter(player);
        }

        int enemyGap = 5 + this.enemyAnimFrame - enemy.speed;
        if (enemyGap < this.enemyReach) {
            this.resetFighter(enemy);
        }

    }

    public final void drawActionMenu(Graphics g, Sprite2 player) {
        activeSprites[0].paint(g);
        // The position is set after painting, so the centring takes effect from the next frame.
        activeSprites[0].setPosition(screenWidth / 2, screenHeight / 2);
        switch (activeSprites[0].action) {
            case 0:
                // Action 0 is the opening animation. Only once it has finished and a capture was
                // requested does the script counter advance and the menu start at action 1.
                if (activeSprites[0].isFinished()) {
                    Tokens.setIndex(0);
                    if (captureRequested) {
                        ScriptEngine.pc++;
                        actionChosen = true;
                        animStep2 = 1;
                        activeSprites[0].setAction(1);
                        captureRequested = false;
                    }
                }

                activeSprites[0].nextFrame(false);
                break;
            default:
                break;
        }

        // Actions 1 to 6 form a cycle and 0 is never reached from here. Pressing left from 1 goes
        // to 0 and is remapped to 6. Pressing right from 6 goes to 0 and is remapped to 1.
        if (activeSprites[0].action != 0) {
            if (GameCanvas.getInstance().isLeftKey() || GameCanvas.getInstance().isKey4()) {
                if (animStep2 > 0) {
                    --animStep2;
                }

                if (animStep2 == 0) {
                    animStep2 = 6;
                }

                activeSprites[0].setAction(animStep2);
            } else if (GameCanvas.getInstance().isRightKey() || GameCanvas.getInstance().isKey6()) {
                if (animStep2 < 6) {
                    ++animStep2;
                } else {
                    animStep2 = 0;
                }

                if (animStep2 == 0) {
                    animStep2 = 1;
                }

                activeSprites[0].setAction(animStep2);
            } else if (GameCanvas.getInstance().isFireKey() || GameCanvas.getInstance().isKey5()) {
                if (activeSprites[0].action == 5) {
                    // Switching pets needs canSwitch set and switchLocked clear. Otherwise a
                    // notice is shown and the state is left unchanged.
                    if (player.canSwitch && !player.switchLocked) {
                        this.enterState(70);
                    } else {
                        messageLocked = true;
                        showMessage = true;
                        message = new StringBuffer().append(lastNotice).append("\u4e0d\u80fd\u6362\u4ed9\u5ba0").toString();
                    }
                }

                if (activeSprites[0].action == 4) {
                    // 逃跑几率（计算结果未使用）
                    int escapeChance = (60 + player.level - this.activeFighter.level
                            + player.speed * player.speed - this.activeFighter.speed * this.activeFighter.speed) * 4 / 10;
                    int roll = Math.abs(this.random.nextInt()) % 100;

                    // When canEscape is set, escaping always succeeds, and the save marks
                    // fight_Value "1".
                    if (!player.canEscape) {
                        messageLocked = true;
                        showMessage = true;
                        message = new StringBuffer().append(lastNotice).append("\u4e0d\u80fd\u9003\u8dd1").toString();
                        return;
                    }

                    messageLocked = true;
                    showMessage = true;
                    message = "逃跑成功";
                    this.enterState(15);
                    saveData.put("fight_Value", "1");
                } else if (activeSprites[0].action == 2) {
                    this.enterState(14);
                } else if (activeSprites[0].action == 1) {
                    this.menuCursor = 0;
                    this.enterState(13);
                } else if (activeSprites[0].action == 3) {
                    this.enterState(9);
                } else if (activeSprites[0].action == 6) {
                    this.enterState(72);
                    actionCode2 = 7;
                }
            }
        }

        // Sets currentKey to -99 so that a press handled in this frame is not acted on again in
        // the next one.
        GameCanvas.getInstance();
        GameCanvas.currentKey = -99;
    }

    /**
     * 战斗宠物选择界面
     */
    public final void drawTeamSelect(Graphics g) {
        int m = 0;
        for (int i = 0; i < pets.length; i++) {
            if (!pets[i].imageId.equals("-1")) {
                m++;
            }
        }

        // Rebuilt on every frame. Entry 0 is reserved for "empty" (-1), and the remaining entries
        // hold the indices of pets whose imageId is not "-1", in pets order. For example, three
        // such pets give a length of 4.
        aliveIndices = new int[m + 1];
        aliveIndices[0] = -1;
        int x = 1;
        for (int i = 0; i < pets.length; i++) {
            if (!pets[i].imageId.equals("-1")) {
                aliveIndices[x] = i;
                x++;
            }
        }

        int petSlotPanelHeight = 200;
        // The number of rows is rounded up to cover the 200-pixel panel. With a 48-pixel tile, 200
        // / 48 = 4 with 8 left over, which gives 5 rows.
        int rowCount = petSlotPanelHeight / uis[14].getHeight();
        if (petSlotPanelHeight % uis[14].getHeight() != 0) {
            ++rowCount;
        }

        int panelX = screenWidth / 2 - uis[12].getWidth() / 2;
        // Centres a block made of the rows plus two header heights taken from uis[12].
        int panelY = screenHeight / 2 - (rowCount * uis[14].getHeight() + uis[12].getHeight() * 2) / 2;
        UiPainter.getInstance().drawScrollPanel(g, panelX, panelY, petSlotPanelHeight);
        int itemSpacing = 3 * (GameData.FONT_HEIGHT + 5);
        // Sized for three slots, matching menuCursor, which wraps within 0 to 2.
        String[] drawingParty = new String[3];

        for (int i = 0; i < petSlots.length; i++) {
            if (petSlots[i][0] != -1) {
                drawingParty[i] = pets[petSlots[i][0]].name;
            } else {
                drawingParty[i] = "\u7a7a\u51fa\u8be5\u4f4d\u7f6e";
            }
        }

        if (layoutMode == 2) {
            UiPainter.getInstance().drawStringList(g, drawingParty, panelX + 10, 10, uis[12].getWidth() - 30, itemSpacing, this.menuCursor, true, 2);
        } else {
            UiPainter.getInstance().drawStringList(g, drawingParty, panelX + 10, panelY + 15, uis[12].getWidth() - 30, itemSpacing, this.menuCursor, true, 2);
        }

        int[] cardOffsets = new int[]{19, 85, 154, 150};
        int offsetX = 0;
        if (screenWidth == 320) {
            offsetX = 38;
        }

        // The card is shown only for a slot whose petId column is set.
        if (petSlots[this.menuCursor][1] != -1) {
            this.drawPetCard(g, cardOffsets[0] + 15 + offsetX, panelY - 125 + cardOffsets[1] + 5, petSlots[this.menuCursor][0], pets);
        }

        if (cursorLocked) {
            this.drawPetList(g, 0, pets);
        }

        if (GameCanvas.getInstance().isUpKey()) {
            cursorSprites[0].y = 0;
            if (!cursorLocked) {
                --this.menuCursor;
                if (this.menuCursor < 0) {
                    this.menuCursor = 2;
                }
            }

            if (petSlots[this.menuCursor][0] != -1) {
                for (int i = 0; i < pets.length; i++) {
                    if (i == petSlots[this.menuCursor][0]) {
                        // petCursor counts positions in aliveIndices, so it sits one past the pet
                        // index to skip the empty entry at 0.
                        this.petCursor = i + 1;
                    }
                }
            } else {
                this.petCursor = 0;
            }
        } else if (GameCanvas.getInstance().isDownKey()) {
            cursorSprites[0].y = 0;
            if (!cursorLocked) {
                ++this.menuCursor;
                if (this.menuCursor > 2) {
                    this.menuCursor = 0;
                }
            }

            if (petSlots[this.menuCursor][0] != -1) {
                for (int i = 0; i < pets.length; i++) {
                    if (i == petSlots[this.menuCursor][0]) {
                        this.petCursor = i + 1;
                    }
                }
            } else {
                this.petCursor = 0;
            }
        } else {
            int slot;
            if (GameCanvas.getInstance().isLeftPressed() && gameMode == 2) {
                --this.petCursor;
                if (this.petCursor < 0) {
                    this.petCursor = aliveIndices.length - 1;
                }

                // 跳过已在其他战斗位置上的宠物
                for (slot = 0; slot < petSlots.length; ++slot) {
                    System.out.println(new StringBuffer().append("Fightpets[").append(slot).append("][0]=").append(petSlots[slot][0]).append(":").append(aliveIndices[this.petCursor]).append(":").append(this.petCursor).toString());
                    boolean taken = false;
                    if (petSlots[slot][0] == aliveIndices[this.petCursor] && aliveIndices[this.petCursor] != -1) {
                        taken = true;
                    }

                    while (taken) {
                        taken = false;
                        --this.petCursor;
                        if (this.petCursor < 0) {
                            this.petCursor = 0;
                        }

                        for (int other = 0; other < petSlots.length; ++other) {
                            if (petSlots[other][0] == aliveIndices[this.petCursor] && aliveIndices[this.petCursor] != -1) {
                                taken = true;
                                break;
                            }
                        }
                    }
                }

                // Choosing the empty entry clears both columns of the slot. Otherwise it stores
                // the pet index and its petId together.
                if (aliveIndices[this.petCursor] == -1) {
                    petSlots[this.menuCursor][0] = -1;
                    petSlots[this.menuCursor][1] = -1;
                } else {
                    petSlots[this.menuCursor][0] = aliveIndices[this.petCursor];
                    petSlots[this.menuCursor][1] = pets[aliveIndices[this.petCursor]].petId;
                }

                // activePet becomes the first non-empty slot. If every slot is empty it keeps its
                // old value.
                for (slot = 0; slot < petSlots.length; ++slot) {
                    if (petSlots[slot][0] != -1) {
                        activePet = slot;
                        break;
                    }
                }
            } else if (GameCanvas.getInstance().isRightPressed() && gameMode == 2) {
                System.out.println(new StringBuffer().append("r=").append(this.menuCursor).append(":").append(this.petCursor).toString());
                if (this.petCursor < aliveIndices.length - 1) {
                    ++this.petCursor;
                } else {
                    this.petCursor = 0;
                }

                System.out.println(new StringBuffer().append("r2=").append(this.menuCursor).append(":").append(this.petCursor).toString());

                // 跳过已在其他战斗位置上的宠物
                for (slot = 0; slot < petSlots.length; ++slot) {
                    System.out.println(new StringBuffer().append("Fightpets[").append(slot).append("][0]=").append(petSlots[slot][0]).append(":").append(aliveIndices[this.petCursor]).append(":").append(this.petCursor).toString());
                    boolean taken = false;
                    if (petSlots[slot][0] == aliveIndices[this.petCursor] && aliveIndices[this.petCursor] != -1) {
                        taken = true;
                    }

                    while (taken) {
                        taken = false;
                        ++this.petCursor;
                        if (this.petCursor > aliveIndices.length - 1) {
                            this.petCursor = 0;
                        }

                        for (int other = 0; other < petSlots.length; ++other) {
                            if (petSlots[other][0] == aliveIndices[this.petCursor] && aliveIndices[this.petCursor] != -1) {
                                taken = true;
                                break;
                            }
                        }
                    }
                }

                if (aliveIndices[this.petCursor] == -1) {
                    petSlots[this.menuCursor][0] = -1;
                    petSlots[this.menuCursor][1] = -1;
                } else {
                    petSlots[this.menuCursor][0] = aliveIndices[this.petCursor];
                    petSlots[this.menuCursor][1] = pets[aliveIndices[this.petCursor]].petId;
                }

                for (slot = 0; slot < petSlots.length; ++slot) {
                    if (petSlots[slot][0] != -1) {
                        activePet = slot;
                        break;
                    }
                }
            } else if (GameCanvas.getInstance().isConfirmKey()) {
                if (gameMode == 2) {
                    if (cursorLocked) {
                        cursorLocked = false;
                    } else {
                        // In mode 2 the team can only be confirmed or left with at least one slot
                        // filled. The back key applies the same check.
                        int filled = 0;

                        for (slot = 0; slot < petSlots.length; slot++) {
                            if (petSlots[slot][0] != -1) {
                                filled++;
                            }
                        }

                        if (filled == 0) {
                            showMessage = true;
                            needsRedraw = true;
                            messageLocked = true;
                            message = "\u6218\u6597\u4f4d\u7f6e\u4e0d\u80fd\u5168\u7a7a";
                        } else {
                            this.enterState(5);
                        }
                    }
                } else if (gameMode == 4) {
                    if (!messageLocked) {
                        if (petSlots[this.menuCursor][0] != -1) {
                            // In mode 4 a pet with hp of 1 or less counts as dead and cannot be
                            // sent in.
                            if (pets[petSlots[this.menuCursor][0]].hp <= 1) {
                                messageLocked = true;
                                showMessage = true;
                                message = new StringBuffer().append(pets[petSlots[this.menuCursor][0]].name).append("\u5df2\u6b7b\u4ea1\uff01").toString();
                            } else {
                                // The pet is brought in at enemyPos2 with its table stats, and the
                                // approach action starts against activeFighter.
                                activePet = this.menuCursor;
                                monsterImage = GameUtil.loadImage(new StringBuffer().append("/Image/").append(pets[petSlots[this.menuCursor][0]].imageId).append(".png").toString());
                                petSlots[this.menuCursor][1] = pets[petSlots[this.menuCursor][0]].petId;
                                this.applyTableStats(pets[petSlots[this.menuCursor][0]]);
                                pets[petSlots[this.menuCursor][0]].setPosition(this.enemyPos2[0], this.enemyPos2[1]);
                                this.applyAction(pets[petSlots[this.menuCursor][0]], this.activeFighter, 0);
                                this.enterState(-1);
                                battleSlots[0].y = 0;
                                battleSlots[1].y = 0;
                                this.busy = false;
                            }
                        } else {
                            messageLocked = true;
                            showMessage = true;
                            message = "\u8bf7\u9009\u62e9\u6218\u6597\u4ed9\u5ba0\uff01";
                        }
                    }
                }
            } else if (GameCanvas.getInstance().isBackKey()) {
                if (gameMode == 2) {
                    if (cursorLocked) {
                        cursorLocked = false;
                    } else {
                        int filled = 0;

                        for (slot = 0; slot < petSlots.length; slot++) {
                            if (petSlots[slot][0] != -1) {
                                filled++;
                            }
                        }

                        if (filled == 0) {
                            showMessage = true;
                            needsRedraw = true;
                            messageLocked = true;
                            message = "\u6218\u6597\u4f4d\u7f6e\u4e0d\u80fd\u5168\u7a7a";
                        } else {
                            this.enterState(5);
                        }
                    }
                } else if (gameMode == 4 && !this.busy) {
                    this.enterState(this.deferredOp);
                }
            }
        }

    }

    /** 绘制宠物卡片 */
    public final void drawPetCard(Graphics g, int x, int y, int gp, Sprite2[] table) {
        UiPainter.getInstance().drawSliderKnob(g, 0, x + 10, y + 127, 0);
        UiPainter.getInstance().drawSliderKnob(g, 1, x + 10, y + 147, 0);
        UiPainter.getInstance().drawSliderKnob(g, 2, x + 10, y + 167, 0);
        UiPainter.getInstance().drawProgressBar(g, x + 45, y + 127 + 5, table[gp].hp, table[gp].maxHp, 0);
        UiPainter.getInstance().drawProgressBar(g, x + 45, y + 147 + 5, table[gp].mp, table[gp].maxMp, 1);
        UiPainter.getInstance().drawProgressBar(g, x + 45, y + 167 + 5, table[gp].exp, table[gp].maxExp, 2);
        UiPainter.getInstance();
        drawNumbers(g, x + 45 + UiPainter.barWidth, y + 127 + 5, table[gp].hp, table[gp].maxHp, 0);
        UiPainter.getInstance();
        drawNumbers(g, x + 45 + UiPainter.barWidth, y + 147 + 5, table[gp].mp, table[gp].maxMp, 0);
        UiPainter.getInstance();
        drawNumbers(g, x + 45 + UiPainter.barWidth, y + 167 + 5, table[gp].exp, table[gp].maxExp, 0);
        int strength = table[gp].strength;
        int defense = table[gp].defense;
        int agility = table[gp].agility;
        int intellect = table[gp].intellect;
        int luck = table[gp].luck;
        int level = table[gp].level;
        int cardIndex = table[gp].cardIndex;
        int slotIndex = -1;

        // The battle slot holding this pet is shown 1-based. In state 18 no slot is looked up, so
        // the value stays -1 and shows as 0.
        for (int i = 0; i < petSlots.length; i++) {
            if (petSlots[i][0] == gp && currentState != 18) {
                slotIndex = i;
                break;
            }
        }

        // 320 宽屏幕少两行属性，卡牌行的下标随之前移
        int rowShift = 0;
        int[][] rows;
        if (screenWidth == 320) {
            rowShift = 2;
            rows = new int[][]{{12, 185, 0, strength}, {12, 201, 1, defense}, {12, 217, 2, agility}, {121, 130, 5, cardIndex}, {121, 146, 6, slotIndex + 1}, {121, 162, 7, level}};
        } else {
            rows = new int[][]{{12, 185, 0, strength}, {12, 201, 1, defense}, {12, 217, 2, agility}, {12, 233, 3, intellect}, {12, 249, 4, luck}, {121, 130, 5, cardIndex}, {121, 146, 6, slotIndex + 1}, {121, 162, 7, level}};
        }

        for (int i = 0; i < rows.length; i++) {
            int width = uis[4].getWidth();
            // uis[4] is a strip of 13 equal label rows, and rows 0 to 12 are used across the main
            // and bonus tables. For example, a 208-pixel strip gives 16-pixel rows.
            int rowHeight = uis[4].getHeight() / 13;
            // On both layouts this index is the card row. It draws the card image when cardIndex
            // is 0 or more, and a text label otherwise.
            if (i == 5 - rowShift) {
                drawClippedImage(g, uis[4], x + rows[i][0], y + rows[i][1], 0, rows[i][2] * rowHeight, width, rowHeight);
                if (cardIndex >= 0) {
                    g.drawImage(cards[cardIndex], x + rows[5 - rowShift][0] + width + 10 - 2, y + rows[5 - rowShift][1] + 2 - 3, 0);
                } else {
                    GameUtil.drawOutlinedText(g, "\u7a7a", x + rows[5 - rowShift][0] + width + 10 - 2, y + rows[5 - rowShift][1] + 2 - 3, 16711680, 0, 0);
                }
            } else if (i == 4) {
                drawClippedImage(g, uis[4], x + rows[i][0], y + rows[i][1], 0, rows[i][2] * rowHeight, width, rowHeight);
                if (rows[i][3] > 0) {
                    GameUtil.drawNumber(g, uis[7], rows[i][3], x + rows[i][0] + width + 10, y + rows[i][1] + 2, 0);
                } else {
                    GameUtil.drawOutlinedText(g, "\u7a7a", x + rows[i][0] + width + 10, y + rows[i][1] + 2, 16711680, 0, 0);
                }
            } else if (rows[i][3] >= 0) {
                drawClippedImage(g, uis[4], x + rows[i][0], y + rows[i][1], 0, rows[i][2] * rowHeight, width, rowHeight);
                GameUtil.drawNumber(g, uis[7], rows[i][3], x + rows[i][0] + width + 10, y + rows[i][1] + 2, 0);
            }
        }

        int bonusStrength = table[gp].bonusStrength;
        int bonusDefense = table[gp].bonusDefense;
        int bonusAgility = table[gp].bonusAgility;
        int bonusIntellect = table[gp].bonusIntellect;
        int bonusLuck = table[gp].bonusLuck;
        int[][] bonusRows;
        if (screenWidth == 320) {
            bonusRows = new int[][]{{87, 185, 8, bonusStrength}, {87, 201, 9, bonusDefense}, {87, 217, 10, bonusAgility}};
        } else {
            bonusRows = new int[][]{{87, 185, 8, bonusStrength}, {87, 201, 9, bonusDefense}, {87, 217, 10, bonusAgility}, {87, 233, 11, bonusIntellect}, {87, 249, 12, bonusLuck}};
        }

        for (int i = 0; i < bonusRows.length; i++) {
            int width = uis[4].getWidth();
            int rowHeight = uis[4].getHeight() / 13;
            // Bonus rows whose value is -1 are left out.
            if (bonusRows[i][3] != -1) {
                drawClippedImage(g, uis[4], x + bonusRows[i][0], y + bonusRows[i][1], 0, bonusRows[i][2] * rowHeight, width, rowHeight);
                GameUtil.drawNumber(g, uis[7], bonusRows[i][3], x + bonusRows[i][0] + width + 10, y + bonusRows[i][1] + 2, 0);
            }
        }
    }

    public final void drawMessage(Graphics g, String msg) {
        UiPainter.getInstance().drawFramedPanel(g, uis[18], 0, 0, screenWidth, screenHeight, false, 10173496, 14662027, 10173496);
        showMessage = true;
        this.drawScrollingText(g, msg, 10, 20);
        // The clip is restored after the scrolling text so that the corner icon is not cut off.
        g.setClip(0, 0, screenWidth, screenHeight);
        int iconX = screenWidth - 3 - uis[10].getWidth() / 2;
        int iconY = screenHeight - uis[10].getHeight() - 3;
        // Only the right half of uis[10] is drawn.
        int srcX = uis[10].getWidth() / 2;
        drawClippedImage(g, uis[10], iconX, iconY, srcX, 0, uis[10].getWidth() / 2, uis[10].getHeight());
        // Only a fresh press, not a held repeat, closes help and clears resetPending and
        // lastHpSum.
        if (!GameCanvas.getInstance().isKeyRepeated() && GameCanvas.getInstance().isAnyKeyPressed()) {
            helpOpen = false;
            resetPending = false;
            lastHpSum = 0;
        }

        // Keys are cleared every frame while the message is open, so a press is used up here.
        GameCanvas.getInstance().resetKeys();
        GameCanvas.getInstance().keyDown = false;
    }

}
