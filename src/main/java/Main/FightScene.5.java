package Main;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.render.GameUtil;
import game.render.Sprite2;

// 战斗场景：背包/法宝、仙宠寄存与技能菜单
public final class FightScene implements GameData {
    public String label;
    // 当前出战栏位（petPositions 的行号）
    public static int currentSlot;
    // 仙宠出战栏位；每行 [pets 下标, 外观型号]，未上阵时 [-1,-1]
    public static int[][] petPositions;
    long timestamp;
    int counter;
    // 仙宠站位坐标
    int[] petAnchor;
    int[] targetAnchor;
    public static int screenHeight;
    public static int screenWidth;
    static Sprite2[] arrowSprites;
    public static Image[] images;
    int petCount;
    int frameCounter;
    int stepCounter;
    public static int menuState;
    int delayCounter;
    public static Image treasureImage;
    public int phase;
    public static int stage;
    // 当前敌人
    public Sprite2 enemy;
    static Image portraitImage;
    static Image backgroundImage;
    // 有效仙宠在 pets 中的下标
    int[] petIndices;
    static boolean skillsEnabled;
    // 是否正在选择使用对象
    boolean choosingTarget;
    public static boolean needsRepaint;
    public static boolean messageVisible;
    public static boolean messagePending;
    boolean selling;
    // 是否显示寄存确认框
    boolean confirmStore;
    public byte selectedItemId;
    public int effectSkillId;
    // 返回时恢复的状态
    public int previousState = 0;
    // 钱
    public static int gold;
    // 每只仙宠的技能编号，-1 为空
    public static byte[][] petSkills;
    int skillValue;
    Random random;
    // 列表选中项
    int listIndex;
    // 选中的仙宠
    int petIndex;
    public static Sprite2[] pets;
    // 寄存的仙宠
    public static Sprite2[] storedPets;
    public static Sprite2 effectSprite;
    public static Sprite2 treasureSprite;
    public static int gameMode = 1;
    // 当前提示消息
    public static String message;
    static String actorName;
    // 物品
    public static Vector items;
    // 法宝
    public static Vector treasures;

    // mode 0:物品 1:法宝 3:出售
    public final void drawBag(Graphics graphics, int mode) {
        Vector list = null;
        Vector extraList = null;
        if (mode == 0) {
            list = items;
        } else if (mode == 1) {
            list = treasures;
        } else if (mode == 3) {
            list = items;
            extraList = treasures;
        }
        // Rows needed to fill the 200-pixel list body, rounded up; with a row image 24 high,
        // 200/24 is 8 with remainder 8, so 9 rows.
        int rows = 200 / images[14].getHeight();
        if (200 % images[14].getHeight() != 0) {
            rows++;
        }
        int panelX = screenWidth / 2 - images[12].getWidth() / 2;
        // The panel is centred vertically on the rows plus the top and bottom edge images; for
        // example 9 rows of 24 and edges of 20 give 256, so panelY is screenHeight/2 - 128.
        int panelY = screenHeight / 2 - (rows * images[14].getHeight() + images[12].getHeight() * 2) / 2;
        UiPainter.getInstance().drawPanel(graphics, panelX, panelY, 200);
        // Rectangles are {x, y, width, height} offsets inside the panel; listRect is the gold bar
        // and list header, infoRect the description box below the list.
        int[] listRect = {20, 19, 148, 22};
        if (mode == 0) {
            UiPainter.getInstance().drawBox(graphics, null, panelX + listRect[0], panelY + listRect[1], listRect[2],
                    listRect[3], false, 16777215, 11499058, 15709554);
        }
        // Gold from 100 to 999 is sized as 3 digits and 1000 to 9999 as 4; anything else,
        // including values under 100, is sized as 5.
        int digits;
        if (gold >= 100 && gold < 1000) {
            digits = 3;
        } else if (gold >= 1000 && gold < 10000) {
            digits = 4;
        } else {
            digits = 5;
        }
        // Treats images[7] as ten equal glyph cells; with a strip 80 wide, 4 digits give 4*80/10 =
        // 32 pixels after the icon and a 5-pixel gap.
        int goldWidth = images[21].getWidth() + 5 + digits * images[7].getWidth() / 10;
        int goldX = panelX + listRect[0] + listRect[2] / 2 - goldWidth / 2;
        int iconY = panelY + listRect[1] + listRect[3] / 2 - images[21].getHeight() / 2;
        int digitY = panelY + listRect[1] + listRect[3] / 2 - images[7].getHeight() / 2;
        String[] names;
        int[] ids;
        if (mode != 0 && mode != 1) {
            // Sell mode counts items plus all treasures but the first; when that total is not
            // positive, a single placeholder row with id -1 is shown.
            if (list.size() + (extraList.size() - 1) <= 0) {
                names = new String[1];
                ids = new int[1];
                names[0] = "\u6ca1\u6709\u7269\u54c1\u53ef\u5356";
                ids[0] = -1;
            } else if (extraList == null) {
                names = new String[list.size()];
                ids = new int[list.size()];
            } else {
                names = new String[list.size() + extraList.size() - 1];
                ids = new int[list.size() + extraList.size() - 1];
            }
        } else if (list.size() == 0) {
            names = new String[1];
            ids = new int[1];
            if (mode == 0) {
                names[0] = "\u6ca1\u6709\u7269\u54c1";
            } else {
                names[0] = "\u6ca1\u6709\u6cd5\u5b9d";
            }
            ids[0] = -1;
        } else {
            names = new String[list.size()];
            ids = new int[list.size()];
        }
        int[] infoRect = {20, 162, 148, 68};
        // 出售列表里法宝的第一项不列出
        for (int row = 0; row < (extraList == null ? list.size() : list.size() + extraList.size() - 1); row++) {
            if (mode == 0) {
                Item item = (Item) list.elementAt(row);
                names[row] = GameData.ITEM_TABLE[item.id][0] + "    x" + String.valueOf(item.count);
                ids[row] = item.id;
                if (row == listIndex) {
                    UiPainter.getInstance().drawBox(graphics, images[11], panelX + infoRect[0], panelY + infoRect[1],
                            infoRect[2], infoRect[3], false, 10173496, 14662027, 10173496);
                    drawWrappedText(graphics, GameData.ITEM_TABLE[item.id][1] + "^", 130, 60,
                            panelX + infoRect[0] + 10, panelY + infoRect[1] + 10, 16777215);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            } else if (mode == 1) {
                Treasure treasure;
                // Treasure 21 is listed without a count.
                if ((treasure = (Treasure) list.elementAt(row)).id == 21) {
                    ids[row] = treasure.id;
                    names[row] = GameData.ITEM_TABLE[treasure.id][0];
                } else {
                    ids[row] = treasure.id;
                    names[row] = GameData.ITEM_TABLE[treasure.id][0] + "    x" + String.valueOf(treasure.count);
                }
                if (row == listIndex) {
                    UiPainter.getInstance().drawBox(graphics, images[11], panelX + infoRect[0], panelY + infoRect[1],
                            infoRect[2], infoRect[3], false, 10173496, 14662027, 10173496);
                    drawWrappedText(graphics, GameData.ITEM_TABLE[treasure.id][1] + "^", 90, 60,
                            panelX + infoRect[0] + 10 + 50, panelY + infoRect[1] + 10, 16777215);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The big treasure image is cached and only loaded when null; the cursor
                    // handlers below reload it on every move.
                    if (treasureImage == null) {
                        treasureImage = GameUtil.loadImage("/Image/fb" + (treasure.id - 21 + 22) + "_big.png");
                    }
                    graphics.drawImage(treasureImage, panelX + infoRect[0] + 10, panelY + infoRect[1] + 10, 0);
                    treasureSprite.setPosition(panelX + infoRect[0] + 10 + 25, panelY + infoRect[1] + 10 + 35);
                    treasureSprite.paint(graphics);
                    treasureSprite.nextFrame(true);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            } else if (mode == 3) {
                // In sell mode the first list.size() rows are items and later rows are treasures
                // shifted by one; with 3 items and 2 treasures there are 4 rows, and row 3 shows
                // treasures[1].
                if (row < list.size()) {
                    Item item = (Item) list.elementAt(row);
                    names[row] = GameData.ITEM_TABLE[item.id][0] + "    x" + String.valueOf(item.count) + "  "
                            + Integer.parseInt(GameData.ITEM_TABLE[item.id][3]) + "\u91d1";
                    ids[row] = item.id;
                    if (row == listIndex) {
                        UiPainter.getInstance().drawBox(graphics, images[11], panelX + infoRect[0],
                                panelY + infoRect[1], infoRect[2], infoRect[3], false, 10173496, 14662027, 10173496);
                        drawWrappedText(graphics, GameData.ITEM_TABLE[item.id][1] + "^", 130, 60,
                                panelX + infoRect[0] + 10, panelY + infoRect[1] + 10, 16777215);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    Treasure treasure;
                    if ((treasure = (Treasure) extraList.elementAt(row - list.size() + 1)).id == 21) {
                        ids[row] = treasure.id;
                        names[row] = GameData.ITEM_TABLE[treasure.id][0] + ids[row];
                    } else {
                        ids[row] = treasure.id;
                        names[row] = GameData.ITEM_TABLE[treasure.id][0];
                    }
                    if (row == listIndex) {
                        UiPainter.getInstance().drawBox(graphics, images[11], panelX + infoRect[0],
                                panelY + infoRect[1], infoRect[2], infoRect[3], false, 10173496, 14662027, 10173496);
                        drawWrappedText(graphics, GameData.ITEM_TABLE[treasure.id][1] + "^", 90, 60,
                                panelX + infoRect[0] + 10 + 50, panelY + infoRect[1] + 10, 16777215);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        if (treasureImage == null) {
                            treasureImage = GameUtil.loadImage("/Image/fb" + (treasure.id - 21 + 22) + "_big.png");
                        }
                        graphics.drawImage(treasureImage, panelX + infoRect[0] + 10, panelY + infoRect[1] + 10, 0);
                        treasureSprite.setPosition(panelX + infoRect[0] + 10 + 25, panelY + infoRect[1] + 10 + 35);
                        treasureSprite.paint(graphics);
                        treasureSprite.nextFrame(true);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
            }
        }
        // Gold is clamped to zero before it is drawn, and only the inventory view shows it.
        if (mode == 0) {
            if (gold < 0) {
                gold = 0;
            }
            graphics.drawImage(images[21], goldX, iconY, 0);
            GameUtil.drawNumber(graphics, images[7], gold, goldX + images[21].getWidth() + 5, digitY, 5);
        }
        UiPainter.getInstance().drawList(graphics, names, panelX + listRect[0] + 45, panelY + listRect[1] + listRect[3],
                listRect[2], 200 - infoRect[3] - 10, listIndex, false, 1);
        UiPainter.getInstance().drawIcons(graphics, ids, panelX + listRect[0] + 10, panelY + listRect[1] + listRect[3],
                200 - infoRect[3] - 10, listIndex);
        if (choosingTarget) {
            drawPets(graphics, 1, pets);
        }
        // Each direction handler returns, so one input is handled per call; up and down are
        // ignored while a pet is being chosen, but they still return.
        if (Input.getInstance().isUp()) {
            if (!choosingTarget) {
                arrowSprites[0].y = 0;
                listIndex--;
                // The list cursor wraps at both ends.
                if (listIndex < 0) {
                    listIndex = names.length - 1;
                }
                // Moving the cursor also updates selectedItemId, so confirm acts on the
                // highlighted row.
                treasureImage = GameUtil.loadImage("/Image/fb" + (ids[listIndex] + 22) + "_big.png");
                needsRepaint = true;
                selectedItemId = (byte) ids[listIndex];
                System.out.println("dd=" + selectedItemId + ":" + listIndex);
            }
            return;
        }
        if (Input.getInstance().isDown()) {
            if (!choosingTarget) {
                arrowSprites[0].y = 0;
                listIndex++;
                if (listIndex > names.length - 1) {
                    listIndex = 0;
                }
                needsRepaint = true;
                selectedItemId = (byte) ids[listIndex];
                treasureImage = GameUtil.loadImage("/Image/fb" + (ids[listIndex] + 22) + "_big.png");
            }
            return;
        }
        if (Input.getInstance().isLeft()) {
            // The pet cursor wraps within the count of valid pets.
            if (choosingTarget) {
                petIndex--;
                if (petIndex < 0) {
                    petIndex = petIndices.length - 1;
                }
                portraitImage = GameUtil.loadImage("/Image/" + pets[petIndex].imageName + ".png");
            }
            return;
        }
        if (Input.getInstance().isRight()) {
            if (choosingTarget) {
                petIndex++;
                if (petIndex > petIndices.length - 1) {
                    petIndex = 0;
                }
                portraitImage = GameUtil.loadImage("/Image/" + pets[petIndex].imageName + ".png");
            }
            return;
        }
        // With neither fire nor confirm, only back is handled: sell mode leaves the scene, target
        // choice is cancelled, and otherwise the portrait of the current slot is restored before
        // returning to previousState.
        if (!Input.getInstance().isFire() && !Input.getInstance().isConfirm()) {
            if (Input.getInstance().isBack()) {
                if (mode == 3) {
                    changeScene(0);
                    reset();
                    setState(-1);
                    return;
                }
                if (choosingTarget) {
                    // The chosen pet is put back at its anchor before the selection is cancelled.
                    pets[petIndex].setPosition(petAnchor[0], petAnchor[1]);
                    choosingTarget = false;
                    return;
                }
                portraitImage = GameUtil.loadImage("/Image/guai" + petPositions[currentSlot][1] + ".png");
                petIndex = 0;
                setState(previousState);
            }
            return;
        }
        // Confirm only acts in phase 1 or game mode 2; otherwise it just resets the cursor at the
        // end.
        if (phase == 1 || gameMode == 2) {
            if (!choosingTarget) {
                // While a target is being chosen, the item picked on the first press is kept.
                selectedItemId = (byte) ids[listIndex];
            }
            // Sell mode sells one unit per press, and nothing is sold when the placeholder row is
            // showing.
            if (mode == 3) {
                selling = false;
                // The placeholder rows all begin with this text, so this test tells an empty list
                // from a real one.
                if (names[0].indexOf("\u6ca1\u6709") == -1) {
                    sellItem(selectedItemId, 1);
                }
                listIndex = 0;
                Input.getInstance().clear();
                return;
            }
            if (names[0].indexOf("\u6ca1\u6709") == -1) {
                // Items 17 to 20 skip target choice and act on the enemy, but only in game mode 4.
                if (selectedItemId != 17 && selectedItemId != 18 && selectedItemId != 19 && selectedItemId != 20) {
                    // The first confirm enters target choice and the second applies the item.
                    if (!choosingTarget) {
                        choosingTarget = true;
                        message = "";
                        messageVisible = true;
                        petCount = 0;
                        // The first pass counts the pets whose image name is not "-1", and the
                        // second fills petIndices with their indexes.
                        for (int k = 0; k < pets.length; k++) {
                            if (!pets[k].imageName.equals("-1")) {
                                petCount++;
                            }
                        }
                        petIndices = new int[petCount];
                        petCount = 0;
                        for (int k = 0; k < pets.length; k++) {
                            if (!pets[k].imageName.equals("-1")) {
                                petIndices[petCount] = k;
                                petCount++;
                            }
                        }
                        petCount = 0;
                        portraitImage = GameUtil.loadImage("/Image/guai" + pets[0].modelId + ".png");
                        effectSprite = createEffect(GameData.EFFECT_NAMES[2], 0);
                        petIndex = 0;
                    } else {
                        // 阵亡的仙宠不能使用物品 0~2
                        if (pets[petIndex].hp <= 0
                                && (selectedItemId == 0 || selectedItemId == 1 || selectedItemId == 2)) {
                            messagePending = true;
                            messageVisible = true;
                            message = pets[petIndex].name
                                    + "\u5df2\u6b7b\u4ea1\uff0c\u8bf7\u5148\u590d\u6d3b\uff01";
                            return;
                        }
                        pets[petIndex].actionType = 0;
                        effectSprite = createEffect(GameData.EFFECT_NAMES[2], 0);
                        if (gameMode == 4) {
                            doAction(pets[petIndex], null, 9);
                            useItem(pets[petIndex], null, selectedItemId, petIndex);
                        } else {
                            // In treasure mode, a pet that already holds a treasure first gets
                            // item 21 applied; the selected item follows unless it is 21 itself.
                            if (mode == 1 && pets[petIndex].treasureId != -1) {
                                useItem(pets[petIndex], null, 21, petIndex);
                            }
                            if (selectedItemId != 21) {
                                useItem(pets[petIndex], null, selectedItemId, petIndex);
                            }
                            // In game mode 4, choosingTarget stays set after use.
                            choosingTarget = false;
                        }
                    }
                } else if (gameMode == 4) {
                    effectSprite = createEffect(GameData.EFFECT_NAMES[6], 0);
                    pets[petIndex].actionType = 0;
                    useItem(pets[petIndex], enemy, selectedItemId, petIndex);
                    doAction(pets[petIndex], enemy, 9);
                    setState(-1);
                    choosingTarget = false;
                }
            }
        }
        // Reached only after fire or confirm when nothing returned earlier; the cursor goes back
        // to the top.
        listIndex = 0;
    }

    // 仙宠列表，可寄存选中的仙宠
    public final void drawPetStorage(Graphics graphics, int mode) {
        drawPets(graphics, mode, pets);
        if (confirmStore) {
            drawConfirm(graphics, "\u662f\u5426\u5bc4\u5b58\u8be5\u4ed9\u5ba0");
        }
        // Unlike the bag, this cursor stops at the ends instead of wrapping.
        if (Input.getInstance().isLeft()) {
            listIndex = 0;
            if (petIndex > 0) {
                petIndex--;
            }
            portraitImage = GameUtil.loadImage("/Image/" + pets[petIndices[petIndex]].imageName + ".png");
        } else if (Input.getInstance().isRight()) {
            listIndex = 0;
            if (petIndex < petIndices.length - 1) {
                petIndex++;
            }
            portraitImage = GameUtil.loadImage("/Image/" + pets[petIndices[petIndex]].imageName + ".png");
        }
        if (!Input.getInstance().isFire() && !Input.getInstance().isConfirm()) {
            // Back first closes an open confirm box, and only a second back leaves the scene.
            if (Input.getInstance().isBack()) {
                if (confirmStore) {
                    confirmStore = false;
                } else {
                    portraitImage = GameUtil.loadImage(
                            "/Image/" + pets[petPositions[currentSlot][0]].imageName + ".png");
                    changeScene(0);
                    reset();
                    setState(-1);
                }
            }
        } else if (confirmStore) {
            // Storing is refused when the chosen pet is the only one assigned to a battle slot.
            int activeCount = 0;
            int isActive = 0;
            for (int k = 0; k < petPositions.length; k++) {
                if (petPositions[k][0] != -1) {
                    activeCount++;
                }
                if (petPositions[k][0] == petIndices[petIndex]) {
                    isActive = 1;
                }
            }
            if (activeCount == 1 && isActive != 0) {
                confirmStore = false;
                messagePending = true;
                messageVisible = true;
                needsRepaint = true;
                message = pets[petIndices[petIndex]].name + "\u5bc4\u5b58\u5931\u8d25\uff01"
                        + "\u81f3\u5c11\u8981\u6709\u4e00\u4e2a\u4ed9\u5ba0\u53c2\u52a0\u6218\u6597";
                return;
            }
            // The copy goes into the first storage slot whose image name is "-1"; if there is
            // none, nothing changes and a failure message is shown.
            int stored = 0;
            for (int k = 0; k < storedPets.length; k++) {
                if (storedPets[k].imageName.equals("-1")) {
                    stored++;
                    storedPets[k] = pets[petIndices[petIndex]].copy();
                    saveStoredPet(storedPets[k]);
                    break;
                }
            }
            if (stored == 0) {
                confirmStore = false;
                messagePending = true;
                messageVisible = true;
                needsRepaint = true;
                message = "\u5bc4\u5b58\u5931\u8d25\uff01\u5b58\u50a8\u5df2\u6ee1\uff01\u8bf7\u5148\u653e\u751f\u4ed9\u5ba0";
                return;
            }
            // The source entry is emptied by setting it to -1 and "-1", and every battle slot that
            // pointed at it is cleared.
            pets[petIndices[petIndex]].modelId = -1;
            pets[petIndices[petIndex]].typeId = -1;
            pets[petIndices[petIndex]].imageName = "-1";
            for (int k = 0; k < petPositions.length; k++) {
                if (petPositions[k][0] == petIndices[petIndex]) {
                    petPositions[k][1] = -1;
                    petPositions[k][0] = -1;
                }
            }
            confirmStore = false;
            messagePending = true;
            messageVisible = true;
            needsRepaint = true;
            // The message is built before the shift below, while the index still refers to the
            // stored pet, whose name is left in place.
            message = pets[petIndices[petIndex]].name + "\u5bc4\u5b58\u6210\u529f";
            // 把空位移到末尾，并同步出战栏位的下标
            for (int k = 0; k < pets.length; k++) {
                if (petIndices[petIndex] != pets.length - 1 && k > petIndices[petIndex]) {
                    Sprite2 swap = pets[k - 1];
                    pets[k - 1] = pets[k];
                    pets[k] = swap;
                    for (int slot = 0; slot < petPositions.length; slot++) {
                        if (petPositions[slot][0] == k) {
                            petPositions[slot][0] = k - 1;
                            petPositions[slot][1] = pets[k - 1].modelId;
                        }
                    }
                }
            }
            // currentSlot becomes the last slot that still has a pet.
            for (int k = 0; k < petPositions.length; k++) {
                if (petPositions[k][0] != -1) {
                    currentSlot = k;
                }
            }
            // The rebuilt list is one shorter, because exactly one pet was removed.
            petIndices = new int[petIndices.length - 1];
            int next = 0;
            for (int k = 0; k < pets.length; k++) {
                if (!pets[k].imageName.equals("-1")) {
                    petIndices[next] = k;
                    next++;
                }
            }
            // The cursor steps back one place, or goes to the last entry when it was at 0.
            if (petIndex != 0) {
                petIndex--;
            } else {
                petIndex = petIndices.length - 1;
            }
            portraitImage = GameUtil.loadImage("/Image/" + pets[petIndices[petIndex]].imageName + ".png");
        } else {
            // The first confirm only opens the confirm box.
            confirmStore = true;
        }
        // Input is cleared every call, so a single press is never handled twice.
        Input.getInstance().clear();
    }

    // 技能菜单：选择并施放 caster 的技能
    public final void drawSkillMenu(Sprite2 caster, Graphics graphics) {
        int rows = 200 / images[14].getHeight();
        if (200 % images[14].getHeight() != 0) {
            rows++;
        }
        int panelX = screenWidth / 2 - images[12].getWidth() / 2;
        int panelY = screenHeight / 2 - (rows * images[14].getHeight() + images[12].getHeight() * 2) / 2;
        UiPainter.getInstance().drawPanel(graphics, panelX, panelY, 200);
        int[] listRect = {20, 19, 148, 22};
        int[] infoRect = {20, 162, 148, 68};
        int skillCount = 0;
        // Skills come from the pet in the current battle slot; -1 entries are skipped.
        int petSlot = petPositions[currentSlot][0];
        for (int k = 0; k < petSkills[petSlot].length; k++) {
            if (petSkills[petSlot][k] != -1) {
                skillCount++;
            }
        }
        // 每行 [名称, 说明, 技能编号]
        String[][] skills = new String[skillCount][3];
        int row = 0;
        for (int k = 0; k < petSkills[petSlot].length; k++) {
            if (petSkills[petSlot][k] != -1) {
                skills[row][0] = GameData.SKILL_TABLE[petSkills[petSlot][k]][1];
                skills[row][1] = GameData.SKILL_TABLE[petSkills[petSlot][k]][2];
                skills[row][2] = String.valueOf(petSkills[petSlot][k]);
                row++;
            }
        }
        UiPainter.getInstance().drawTable(graphics, skills, 0, panelX + listRect[0], panelY + listRect[1] + listRect[3],
                listRect[2], 200 - infoRect[3], listIndex, true, 1);
        UiPainter.getInstance().drawBox(graphics, images[11], panelX + infoRect[0], panelY + infoRect[1], infoRect[2],
                infoRect[3], false, 10173496, 14662027, 10173496);
        drawWrappedText(graphics, skills[listIndex][1] + "^", 130, 50, panelX + infoRect[0] + 10,
                panelY + infoRect[1] + 10, 16777215);
        if (Input.getInstance().isUp()) {
            arrowSprites[0].y = 0;
            listIndex--;
            if (listIndex < 0) {
                listIndex = skills.length - 1;
            }
            needsRepaint = true;
        } else if (Input.getInstance().isDown()) {
            arrowSprites[0].y = 0;
            listIndex++;
            if (listIndex > skills.length - 1) {
                listIndex = 0;
            }
            needsRepaint = true;
        }
        // With keyCode at -99, confirm and back are not handled.
        if (Input.getInstance().keyCode != -99) {
            if (Input.getInstance().isFire() || Input.getInstance().isConfirm()) {
                needsRepaint = true;
                // The scan covers six skill entries, so each petSkills row needs at least six.
                for (int k = 0; k < 6; k++) {
                    if (petSkills[petPositions[currentSlot][0]][k] == Integer.parseInt(skills[listIndex][2])) {
                        // A petrified caster cannot cast: the turn ends, skills are disabled, and
                        // a plain action is made instead.
                        if (caster.petrified) {
                            messagePending = true;
                            messageVisible = true;
                            setState(-1);
                            skillsEnabled = false;
                            message = actorName
                                    + "\u8bf7\u5148\u89e3\u9664\u77f3\u5316\u6216\u9009\u62e9\u7834";
                            doAction(pets[petPositions[currentSlot][0]], enemy, 0);
                            return;
                        }
                        // When canCastSkills is false, only skills whose column 8 is 0 or less may
                        // be used.
                        if (!caster.canCastSkills
                                && Integer.parseInt(GameData.SKILL_TABLE[Integer.parseInt(skills[listIndex][2])][8]) > 0) {
                            messagePending = true;
                            messageVisible = true;
                            message = actorName + "\u4e0d\u80fd\u9009\u62e9\u6280\u80fd";
                            return;
                        }
                        // Column 8 is the mana cost compared here and subtracted below; column 3
                        // gives skillId and column 6 gives skillValue.
                        if (caster.mana >= Integer.parseInt(GameData.SKILL_TABLE[Integer.parseInt(skills[listIndex][2])][8])) {
                            caster.skillId = Integer.parseInt(GameData.SKILL_TABLE[Integer.parseInt(skills[listIndex][2])][3]);
                            skillValue = Integer.parseInt(GameData.SKILL_TABLE[Integer.parseInt(skills[listIndex][2])][6]);
                            prepareSkill(caster);
                            setState(-1);
                            doAction(null, null, 2);
                            caster.actionType = 1;
                            // Mana is charged from the SKILL_TABLE row whose column 0 matches the
                            // caster's kind and whose column 3 matches skillId, not from the
                            // selected row.
                            for (int skill = 0; skill < GameData.SKILL_TABLE.length; skill++) {
                                if (GameData.SKILL_TABLE[skill][0].equals(String.valueOf(caster.kind))
                                        && GameData.SKILL_TABLE[skill][3].equals(String.valueOf(caster.skillId))) {
                                    caster.mana -= Integer.parseInt(GameData.SKILL_TABLE[skill][8]);
                                    // A "-1" in column 5 means no status effect, and the caster's
                                    // statusHit is cleared.
                                    if (GameData.SKILL_TABLE[skill][5].indexOf("-1") != -1) {
                                        caster.statusHit = false;
                                    } else {
                                        // 按技能的百分比概率附加异常状态
                                        int roll = Math.abs(random.nextInt()) % 100;
                                        int percentPos = GameData.SKILL_TABLE[skill][5].indexOf("%");
                                        if (roll <= Integer.parseInt(GameData.SKILL_TABLE[skill][5].substring(0, percentPos))) {
                                            effectSkillId = caster.skillId;
                                            // Column 4 is matched by substring to status codes 0
                                            // to 4 in this order, and the first match wins; "-1"
                                            // means no status.
                                            if (GameData.SKILL_TABLE[skill][4].indexOf("-1") == -1) {
                                                if (GameData.SKILL_TABLE[skill][4].indexOf("\u9ebb\u75f9") != -1) {
                                                    applyStatus(enemy, 0);
                                                } else if (GameData.SKILL_TABLE[skill][4].indexOf("\u7981\u9522") != -1) {
                                                    applyStatus(enemy, 1);
                                                } else if (GameData.SKILL_TABLE[skill][4].indexOf("\u51b0\u51bb") != -1) {
                                                    applyStatus(enemy, 2);
                                                } else if (GameData.SKILL_TABLE[skill][4].indexOf("\u71c3\u70e7") != -1) {
                                                    applyStatus(enemy, 3);
                                                } else if (GameData.SKILL_TABLE[skill][4].indexOf("\u77f3\u5316") != -1) {
                                                    applyStatus(enemy, 4);
                                                }
                                            }
                                        } else {
                                            // On a missed roll the enemy's statusHit is cleared.
                                            enemy.statusHit = false;
                                        }
                                    }
                                }
                            }
                            // After a successful cast the scan goes on over the remaining entries
                            // instead of returning.
                            continue;
                        }
                        // Reached when mana is below the cost.
                        messagePending = true;
                        messageVisible = true;
                        message = "\u6cd5\u672f\u4e0d\u8db3";
                        return;
                    }
                }
                return;
            }
            if (Input.getInstance().isBack()) {
                needsRepaint = true;
                setState(previousState);
            }
        }
    }
}
