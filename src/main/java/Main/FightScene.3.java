package Main;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.render.GameUtil;
import game.render.ImageCache;
import game.render.ScrollLayer;
import game.render.Sprite2;
import game.render.SpriteLayerManager;
import game.render.TileRenderer;

public final class FightScene implements Constants {
    public static ScrollLayer hero;
    private long lastTick;
    public String description;
    public static int activePet;
    public String defaultPak;
    public static String extraId;
    public static int[][] petSlots;
    long lastTick2;
    int count;
    int[] enemyPos2;
    int[] cachedStats;
    public static Hashtable saveData;
    private TileRenderer mapLayer;
    public static byte layoutMode;
    static int counter2;
    public static int screenHeight;
    public static int screenWidth;
    public static Sprite2[] actors;
    public static Vector fighterList;
    static Sprite2[] activeSprites;
    public static Image[] uiImages;
    protected SpriteLayerManager camera;
    int frameCount;
    public static int iconId;
    public Image midBg;
    public Image edgeBg;
    public int[] hpRange;
    public Image bgImage;
    int[] enemyPos;
    int[] leftAnchor;
    public static int encounterRate;
    public int actionCode;
    public static int fightMode;
    public String[] monsterNames;
    public Sprite2 activeFighter;
    static Image monsterImage;
    static Image arrowImage;
    public Image frameImage;
    public Image enemyHitImage;
    static Image backgroundImage;
    Image dialogImage;
    public static Image menuBackground;
    static Image numberImage;
    static Image expBar;
    static Image dodgeImage;
    static Image glowImage;
    int[] aliveIndices;
    public static boolean showExitDialog;
    boolean inScene;
    boolean confirmPending;
    public boolean hasItemReward;
    public static boolean needsRedraw;
    public static boolean showMessage;
    public static boolean messageShown;
    public static boolean confirmPending2;
    boolean confirmStore;
    public boolean allowDrift;
    public static int guideStep;
    public static int gold;
    static String[] bgmList;
    public static ResourceLoader resourceLoader;
    int battleState;
    public static String currentMap;
    public static Battle battle;
    public static String currentScript;
    int menuCursor;
    int petCursor;
    static int fileIndex;
    public static int actionCode2;
    public static Sprite2[] pets;
    public static Sprite2[] battleSlots;
    public static int gameMode = 1;
    public String itemName;
    public static String message;
    String copyright;
    int drawTicks;
    public static Vector items;
    public static Vector chatList;

    final void addItem2(int itemId) {
        Buff todo = null;
        // Same merge rule as the shops: an existing entry gains one, otherwise a new entry is
        // added. Every path marks a reward and records its name from column 0.
        if (items.size() != 0) {
            for (int i = 0; i < items.size(); i++) {
                todo = (Buff) items.elementAt(i);
                if (todo.itemId == itemId) {
                    todo.amount += 1;
                    this.hasItemReward = true;
                    this.itemName = ITEM_TABLE[todo.itemId][0];
                    break;
                } else if (i == items.size() - 1) {
                    Buff todo2 = new Buff(itemId, 1);
                    items.addElement(todo2);
                    this.hasItemReward = true;
                    this.itemName = ITEM_TABLE[todo2.itemId][0];
                    break;
                }
            }
            return;
        }
        Buff todo3 = new Buff(itemId, 1);
        items.addElement(todo3);
        this.hasItemReward = true;
        this.itemName = ITEM_TABLE[todo3.itemId][0];
    }

    public final void placeSprite(int tile, int value) {
        this.camera.setTile(tile, value, 10);
    }

    public final void initFight(String fightName, String[] spids, String rate, int[] hp, String params, String params2) {
        this.description = fightName;
        this.defaultPak = params;
        extraId = null;
        this.allowDrift = false;
        this.monsterNames = new String[spids.length];
        for (int i = 0; i < this.monsterNames.length; i++) {
            this.monsterNames[i] = spids[i];
            System.out.println(" fight_Spid[i]=" + this.monsterNames[i]);
        }
        // rate must contain "%"; the digits before it are the rate, e.g. "30%" gives 30. Without
        // "%", substring throws.
        encounterRate = Integer.parseInt(rate.substring(0, rate.indexOf("%")));
        // hpRange must already be allocated; only the first two values of hp are read.
        this.hpRange[0] = hp[0];
        this.hpRange[1] = hp[1];
    }

    public final void initSingleFight(String fightName, String spid, String hp, String params, String param, String params2) {
        this.description = fightName;
        this.defaultPak = params;
        extraId = params2;
        // "-1" means no extra id.
        if (extraId.equals("-1")) {
            extraId = null;
        }
        this.monsterNames = new String[1];
        this.monsterNames[0] = spid;
        // A single fight uses one hp value for both bounds.
        this.hpRange[0] = Integer.parseInt(hp);
        this.hpRange[1] = Integer.parseInt(hp);
        // Only "0" turns drift off; any other value turns it on.
        if (param.equals("0")) {
            this.allowDrift = false;
        } else {
            this.allowDrift = true;
        }
        fightMode = 1;
        setState(3);
    }

    /**
     * A slot whose label is "-1" counts as empty. Only the first empty slot is filled. Returns 1
     * if one was filled, 0 if all were taken.
     */
    public final int fillEmptySlot(Sprite2[] battleSlots, Sprite2 fighter) {
        int flag = 0;
        for (int i = 0; i < battleSlots.length; i++) {
            if (battleSlots[i].label.equals("-1")) {
                battleSlots[i].speed = fighter.speed;
                battleSlots[i].repeatCount = 0;
                battleSlots[i].label = fighter.label;
                battleSlots[i].pivotY = fighter.pivotY;
                battleSlots[i].hitIndex = fighter.hitIndex;
                battleSlots[i].name = fighter.name;
                // The label must be longer than four characters, with digits from the fifth
                // character on. A label whose tail is "12" gives frameBase 12.
                battleSlots[i].frameBase = Integer.parseInt(fighter.label.substring(4, fighter.label.length()));
                applyTableStats(battleSlots[i]);
                flag++;
                break;
            }
        }
        return flag;
    }

    public final void advanceGuide(String params, String params2) {
        if (guideStep == 1) {
            enterState(72);
            this.actionCode2 = 5;
        }
    }

    public final void addFighter(Sprite2 fighter) {
        counter2++;
        fighterList.addElement(fighter);
    }

    /**
     * Parameter mapping: wieth is speed, vType and layer are the frame range, linex is the flip
     * flag (only the exact text "true"), and liney and type are x and y.
     */
    public final void loadFighter(String id, String name, String wieth, String vType, String layer, String linex, String liney, String type) {
        int frameStart = Integer.parseInt(vType);
        int frameEnd = Integer.parseInt(layer);
        int speed = Integer.parseInt(wieth);
        boolean flipHorizontal = linex.equals("true");
        int x1 = Integer.parseInt(liney);
        int y1 = Integer.parseInt(type);
        // While actors exist, the fighter is found by tag; otherwise it is found among owned
        // fighters. Each lookup runs twice.
        if (actors != null) {
            findFighterByTag(id).tag = name;
            findFighterByTag(id).configure(speed, frameStart, frameEnd, flipHorizontal, x1, y1);
            return;
        }
        findOwnedFighter(id).tag = name;
        findOwnedFighter(id).configure(speed, frameStart, frameEnd, flipHorizontal, x1, y1);
    }

    public final void buyGoods(int id, int countt) {
        // A zero count returns silently, with no message.
        if (countt == 0) {
            return;
        }
        // Cost is count times the price in column 2 of ITEM_TABLE; e.g. price 50 and count 3 cost
        // 150. The check comes before the deduction, so a failed purchase leaves gold unchanged.
        if (gold < countt * Integer.parseInt(ITEM_TABLE[id][2])) {
            messageShown = true;
            showMessage = true;
            message = "金钱不足！";
            // In guide step 1, lacking money moves the guide to state 72 with code 3.
            if (guideStep == 1) {
                enterState(72);
                this.actionCode2 = 3;
            }
            return;
        }
        gold -= countt * Integer.parseInt(ITEM_TABLE[id][2]);
        Object todo = null;
        // A matching itemId adds to the existing stack. Otherwise a new stack is appended on the
        // last pass. An empty list skips the loop, so it is handled separately.
        if (chatList.size() != 0) {
            for (int i = 0; i < chatList.size(); i++) {
                todo = chatList.elementAt(i);
                if (((ItemStack) todo).itemId == id) {
                    ((ItemStack) todo).amount += countt;
                    break;
                } else if (i == chatList.size() - 1) {
                    ItemStack itemStack = new ItemStack(id, countt);
                    chatList.addElement(itemStack);
                    break;
                }
            }
        } else {
            ItemStack itemStack = new ItemStack(id, countt);
            chatList.addElement(itemStack);
        }
        messageShown = true;
        showMessage = true;
        message = new StringBuffer().append(ITEM_TABLE[id][0]).append("x").append(countt).append("购买成功！").toString();
    }

    public final void buyItems(int id, int count) {
        // Same flow as buyGoods, but purchases go into items as Buff entries instead of chatList.
        if (count == 0) {
            return;
        }
        if (gold < count * Integer.parseInt(ITEM_TABLE[id][2])) {
            messageShown = true;
            showMessage = true;
            message = "金钱不足！";
            if (guideStep == 1) {
                enterState(72);
                this.actionCode2 = 3;
            }
            return;
        }
        gold -= count * Integer.parseInt(ITEM_TABLE[id][2]);
        Object todo = null;
        if (items.size() != 0) {
            for (int i = 0; i < items.size(); i++) {
                todo = items.elementAt(i);
                if (((Buff) todo).itemId == id) {
                    ((Buff) todo).amount += count;
                    break;
                } else if (i == items.size() - 1) {
                    Buff buff = new Buff(id, count);
                    items.addElement(buff);
                    break;
                }
            }
        } else {
            Buff buff = new Buff(id, count);
            items.addElement(buff);
        }
        messageShown = true;
        showMessage = true;
        message = new StringBuffer().append(ITEM_TABLE[id][0]).append("x").append(count).append("购买成功！").toString();
    }

    /**
     * Loads in stages, one per call; battleState 4 and above does nothing. Stage 3 builds the
     * Battle from the pak read in stage 2, so the order must stay.
     */
    public final void updateLoading() {
        switch (this.battleState) {
            case 0:
                GameState.state = 0;
                currentMap = currentScript;
                if (this.inScene) {
                    if (!this.confirmPending) {
                        clearBattleImages();
                    }
                } else {
                    clearFight();
                }
                if (confirmPending2) {
                    GameUtil.loadGame(bgmList[fileIndex]);
                }
                // "fightPut" is "1" only in gameMode 4 and "0" otherwise.
                if (gameMode == 4) {
                    saveData.put("fightPut", "1");
                } else {
                    saveData.put("fightPut", "0");
                }
                battle = null;
                loadSelectUi();
                this.battleState += 1;
                return;
            case 1:
                // The monster image is picked by the second column of the active pet slot.
                monsterImage = GameUtil.loadImage(new StringBuffer().append("/Image/guai").append(petSlots[activePet][1]).append(".png").toString());
                this.battleState += 1;
                return;
            case 2:
                // currentMap was copied from currentScript in stage 0. When that is null, the
                // fight's default pak is used.
                if (currentMap == null) {
                    currentMap = this.defaultPak;
                }
                resourceLoader.loadPak(new StringBuffer().append("/pak/").append(currentMap).toString(), (byte) 0);
                this.battleState += 1;
                return;
            case 3:
                battle = new Battle(resourceLoader.pakData, resourceLoader.pakIndex);
                this.battleState += 1;
                break;
            default:
                break;
        }
    }

    public final void showDialog(String imageName, String text) {
        try {
            this.dialogImage = GameUtil.loadImage(new StringBuffer().append("/Image/").append(imageName).append(".png").toString());
            this.copyright = text;
            // Every '@' in the text is stored as '^', the same character the exit message uses.
            this.copyright = replaceAll(this.copyright, "@", "^");
            setState(7);
            needsRedraw = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * lastTick 0 means no timer is running, so the first call starts one. Returns true once the
     * time exceeds millis, then resets so the next call starts a new wait; e.g. "500" needs more
     * than half a second.
     */
    public final boolean hasTimedOut(String millis) {
        if (this.lastTick == 0) {
            this.lastTick = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - this.lastTick > Integer.parseInt(millis)) {
            this.lastTick = 0;
            return true;
        }
        return false;
    }

    public final void placeSpriteBack(int sex, int value) {
        this.camera.setTile(sex, value, 0);
    }

    public final void handleCommand(int action) {
        switch (action) {
            case 4:
                SpriteLayerManager.freeLayerImages();
                return;
            // Command 5 falls through to the same clearing as command 8.
            case 5:
                break;
            case 8:
                clearFight();
                SpriteLayerManager.freeLayerImages();
                return;
            case 9:
                menuBackground = null;
                return;
            default:
                return;
        }
        clearFight();
        SpriteLayerManager.freeLayerImages();
    }

    public final void clearFight() {
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
            actors = null;
        }
        fighterList.removeAllElements();
        this.mapLayer = null;
        hero = null;
        this.camera = null;
        // Only the entries are nulled. The ImageCache array itself is kept.
        if (ImageCache.images != null) {
            for (int i2 = 0; i2 < ImageCache.images.length; i2++) {
                ImageCache.images[i2] = null;
            }
        }
        if (resourceLoader != null && resourceLoader.resources != null) {
            resourceLoader.resources.removeAllElements();
        }
        // Set to -1 so that the first addFighter after a clear brings counter2 to 0.
        counter2 = -1;
        this.frameImage = null;
    }

    public final void clearBattleImages() {
        numberImage = null;
        dodgeImage = null;
        backgroundImage = null;
        this.mapLayer = null;
        this.bgImage = null;
        this.midBg = null;
        this.edgeBg = null;
        glowImage = null;
        arrowImage = null;
        this.enemyHitImage = null;
        this.frameImage = null;
        // Needs activeSprites[0] and every battleSlots entry to be non-null. The images are
        // cleared before activeSprites[0] is dropped. Unlike clearFight, resourceLoader is
        // dereferenced without a null check.
        for (int i = 0; i < activeSprites[0].images.length; i++) {
            activeSprites[0].images[i] = null;
        }
        for (int i2 = 0; i2 < battleSlots.length; i2++) {
            for (int j = 0; j < battleSlots[i2].images.length; j++) {
                battleSlots[i2].images[j] = null;
            }
        }
        arrowImage = null;
        activeSprites[0] = null;
        hero = null;
        if (resourceLoader.resources != null) {
            resourceLoader.resources.removeAllElements();
        }
        // Same reset as clearFight, so fighter counting restarts at 0.
        counter2 = -1;
    }

    /**
     * Draws the image region mirrored horizontally, one pixel column at a time.
     */
    public static final void drawTiledImage(Graphics g, Image img, int x, int y, int fx, int fy, int width, int height) {
        if (img == null) {
            return;
        }
        int oldX = g.getClipWidth();
        int oldY = g.getClipHeight();
        // Column b is clipped to x+b and shows source column fx+width-1-b, so the region comes out
        // mirrored. Each column is a separate drawImage call, so the cost grows with width.
        for (int b = 0; b < width; b++) {
            g.setClip(x + b, y, 1, height);
            g.drawImage(img, (x + (b * 2)) - fx - width + 1, y - fy, 0);
        }
        // The clip is restored as a rectangle at 0,0 with the earlier clip width and height. The
        // earlier clip x and y are not kept.
        g.setClip(0, 0, oldX, oldY);
    }

    public final void drawCornerIcon(Graphics g) {
        if (layoutMode == 2) {
            // Draws only the left half of uiImages[10], 10 px in from the left and bottom edges.
            drawClippedImage(g, uiImages[10], 10, (screenHeight - uiImages[10].getHeight()) - 10, 0, 0, uiImages[10].getWidth() / 2, uiImages[10].getHeight());
        }
    }

    /**
     * 绘制确定按钮
     *
     * @param g 图形对象
     */
    private void drawOkButton(Graphics g) {
        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);
        g.drawString("确定", 1, screenHeight - Constants.TEXT_HEIGHT - 1, 0);
    }

    public final void drawExitPrompt(Graphics g) {
        drawMessageBox(g, "是否退出游戏？");
        // Soft-left sets state 8 before leaving with enterState(-1). Keys are reset on every call,
        // so one press acts only once.
        if (GameCanvas.getInstance().isSoftLeftSaved()) {
            setState(8);
            showExitDialog = false;
            enterState(-1);
        } else if (GameCanvas.getInstance().isSoftRightSaved()) {
            showExitDialog = false;
        }
        GameCanvas.getInstance().resetKeys();
        GameCanvas.getInstance().unusedFlag = false;
    }

    public final void drawExitConfirm(Graphics g) {
        drawMessage2(g, "确定退出？^");
        drawOkButton(g);
        drawBackLabel(g);
        if (GameCanvas.getInstance().isSoftLeftSaved()) {
            GameMidlet.instance.exitGame();
            showExitDialog = false;
        } else if (GameCanvas.getInstance().isSoftRightSaved()) {
            showExitDialog = false;
        }
        GameCanvas.getInstance().resetKeys();
        GameCanvas.getInstance().unusedFlag = false;
    }

    public final void drawBattle(Graphics g, int petLevel) {
        this.drawPetList(g, petLevel, pets);
        if (this.confirmStore) {
            this.drawMessageBox(g, "是否放生该仙宠");
        }

        // Left and right move the cursor within the alive list, stopping at its ends, and reload
        // the shown pet image.
        if (GameCanvas.getInstance().isLeftPrev()) {
            this.menuCursor = 0;
            if (this.petCursor > 0) {
                --this.petCursor;
            }

            monsterImage = GameUtil.loadImage(new StringBuffer().append("/Image/").append(pets[this.aliveIndices[this.petCursor]].label).append(".png").toString());
        } else if (GameCanvas.getInstance().isRightPrev()) {
            this.menuCursor = 0;
            if (this.petCursor < this.aliveIndices.length - 1) {
                ++this.petCursor;
            }

            monsterImage = GameUtil.loadImage(new StringBuffer().append("/Image/").append(pets[this.aliveIndices[this.petCursor]].label).append(".png").toString());
        }

        if (!GameCanvas.getInstance().isSoftLeftPrev() && !GameCanvas.getInstance().isFirePrev()) {
            // Soft-right cancels a pending confirmation. Without one, it reloads the active pet's
            // image and leaves this screen.
            if (GameCanvas.getInstance().isSoftRightPrev()) {
                if (!this.confirmStore) {
                    monsterImage = GameUtil.loadImage(new StringBuffer().append("/Image/").append(pets[petSlots[activePet][0]].label).append(".png").toString());
                    switchScene(0);
                    tick();
                    enterState(-1);
                } else {
                    this.confirmStore = false;
                }
            }

        } else {
            // The first fire or soft-left press only asks for confirmation. The release runs on
            // the second press while confirmStore is set.
            if (!this.confirmStore) {
                this.confirmStore = true;
            } else {
                int fighting = 0;
                boolean selectedIsFighting = false;

                int i;
                for(i = 0; i < petSlots.length; ++i) {
                    if (petSlots[i][0] != -1) {
                        ++fighting;
                    }

                    if (petSlots[i][0] == this.aliveIndices[this.petCursor]) {
                        selectedIsFighting = true;
                    }
                }

                // Releasing is refused when the selected pet is the only one in a fighting slot,
                // so at least one slot always stays filled.
                if (fighting == 1 && selectedIsFighting) {
                    this.confirmStore = false;
                    messageShown = true;
                    showMessage = true;
                    needsRedraw = true;
                    message = new StringBuffer().append(pets[this.aliveIndices[this.petCursor]].name).append("放生失败！").append("至少要有一个仙宠参加战斗").toString();
                    return;
                }

                pets[this.aliveIndices[this.petCursor]].frameBase = -1;
                pets[this.aliveIndices[this.petCursor]].spriteId = -1;
                pets[this.aliveIndices[this.petCursor]].label = "-1";

                for(i = 0; i < petSlots.length; ++i) {
                    if (petSlots[i][0] == this.aliveIndices[this.petCursor]) {
                        int[] slot = petSlots[i];
                        petSlots[i][1] = -1;
                        slot[0] = -1;
                    }
                }

                this.confirmStore = false;
                messageShown = true;
                showMessage = true;
                needsRedraw = true;
                message = new StringBuffer().append(pets[this.aliveIndices[this.petCursor]].name).append("放生成功").toString();

                // Move the released pet's entry to the end of the list
                Sprite2 swapped;
                for(i = 0; i < pets.length; ++i) {
                    // Bubbles the released entry to the end of pets: for each i past the released
                    // index, entries i-1 and i swap, and any slot pointing at i is moved to i-1
                    // with that pet's frameBase. With 4 pets and index 1 released, pets 2 and 3
                    // become 1 and 2, and the released entry ends at 3.
                    if (this.aliveIndices[this.petCursor] != pets.length - 1 && i > this.aliveIndices[this.petCursor]) {
                        swapped = pets[i - 1];
                        pets[i - 1] = pets[i];
                        pets[i] = swapped;

                        for(int k = 0; k < petSlots.length; ++k) {
                            if (petSlots[k][0] == i) {
                                petSlots[k][0] = i - 1;
                                petSlots[k][1] = pets[i - 1].frameBase;
                            }
                        }
                    }
                }

                // activePet ends up as the highest slot index that still holds a pet.
                for(i = 0; i < petSlots.length; ++i) {
                    if (petSlots[i][0] != -1) {
                        activePet = i;
                    }
                }

                // The released pet is no longer counted, so the alive list shrinks by one and is
                // rebuilt in the new pets order.
                this.aliveIndices = new int[this.aliveIndices.length - 1];
                int next = 0;

                for(int p = 0; p < pets.length; ++p) {
                    if (!pets[p].label.equals("-1")) {
                        this.aliveIndices[next] = p;
                        ++next;
                    }
                }

                // The cursor steps back one. From 0 it wraps to the last alive entry, so it stays
                // inside the shortened list.
                if (this.petCursor != 0) {
                    --this.petCursor;
                } else {
                    this.petCursor = this.aliveIndices.length - 1;
                }

                monsterImage = GameUtil.loadImage(new StringBuffer().append("/Image/").append(pets[this.aliveIndices[this.petCursor]].label).append(".png").toString());
            }
        }

        GameCanvas.getInstance().resetKeys();
    }

    final void drawVersus(Graphics g, Sprite2 player, Sprite2 enemy) {
        int startX = 0;
        int startY = 0;
        ++this.drawTicks;
        // While actionCode is 3 and the opponent's animationType is 1, the player blinks for the
        // first four ticks: shown on odd ticks, hidden on even ones. After tick 4 it stays shown.
        if (enemy.animationType == 1 && this.actionCode == 3 && this.drawTicks <= 4) {
            if (this.drawTicks % 2 == 0) {
                player.boxesEnabled = false;
            } else {
                player.boxesEnabled = true;
            }
        } else {
            player.boxesEnabled = true;
        }

        if (player.animationType == 1 && this.actionCode == 3 && this.drawTicks <= 4) {
            if (this.drawTicks % 2 == 0) {
                enemy.boxesEnabled = false;
            } else {
                enemy.boxesEnabled = true;
            }
        } else {
            enemy.boxesEnabled = true;
        }

        // The edge image is drawn at the top and bottom: normal on the left and mirrored beside it
        // on the right.
        g.drawImage(this.edgeBg, 0, 0, 0);
        drawTiledImage(g, this.edgeBg, 0 + this.edgeBg.getWidth(), 0, 0, 0, this.edgeBg.getWidth(), this.edgeBg.getHeight());
        g.drawImage(this.edgeBg, 0, screenHeight - this.edgeBg.getHeight(), 0);
        drawTiledImage(g, this.edgeBg, 0 + this.edgeBg.getWidth(), screenHeight - this.edgeBg.getHeight(), 0, 0, this.edgeBg.getWidth(), this.edgeBg.getHeight());
        int edgeHeight = this.edgeBg.getHeight();
        g.drawImage(this.bgImage, 0, edgeHeight, 0);
        int bgBottomY = screenHeight - this.bgImage.getHeight() - this.edgeBg.getHeight();
        drawTiledImage(g, this.bgImage, 0, bgBottomY, 0, 0, this.bgImage.getWidth(), this.bgImage.getHeight());
        int midY = screenHeight / 2 - this.midBg.getHeight() / 2;
        g.drawImage(this.midBg, 0, midY, 0);
        if (player.boxesEnabled && monsterImage != null) {
            // On 320-wide screens, the fixed positions below are overwritten with values derived
            // from the screen and image sizes.
            if (screenWidth == 320) {
                this.leftAnchor[1] = this.enemyPos[1] = screenHeight - Constants.TEXT_HEIGHT - 75;
                this.leftAnchor[0] = this.enemyPos[0] = 10;
            }

            // Anchor 33 is Graphics.BOTTOM | HCENTER, so the glow sits centred beneath the sprite.
            g.drawImage(glowImage, this.leftAnchor[0] + monsterImage.getWidth() / 2, this.leftAnchor[1] + monsterImage.getHeight() + 7, 33);
            drawTiledImage(g, monsterImage, this.enemyPos[0], this.enemyPos[1], 0, 0, monsterImage.getWidth(), monsterImage.getHeight());
        }

        if (enemy.boxesEnabled && arrowImage != null) {
            if (screenWidth == 320) {
                this.cachedStats[1] = this.enemyPos2[1] = Constants.TEXT_HEIGHT + arrowImage.getHeight() + 5;
                this.cachedStats[0] = this.enemyPos2[0] = screenWidth - arrowImage.getWidth() + 8;
            }

            g.drawImage(glowImage, this.cachedStats[0], this.cachedStats[1] + 7, 33);
            g.drawImage(arrowImage, this.enemyPos2[0], this.enemyPos2[1], 33);
        }

        int frameX1 = 5;
        int frameY1 = 270;
        int frameX2 = 204;
        int frameY2 = 20;
        if (screenWidth == 320) {
            frameX1 = 240;
            frameY1 = 144;
            frameX2 = 162;
            frameY2 = 54;
        }

        UiPainter.getInstance().drawFrameSprite(g, uiImages[23], frameX1, frameY1, player.hitIndex, player.hitIndex + 1);
        UiPainter.getInstance().drawFrameSprite(g, uiImages[23], frameX2, frameY2, enemy.hitIndex, enemy.hitIndex + 1);
        int slotStartX = 0;
        int slotStartY = 0;
        int slotX = 37;
        int slotY = 116;
        if (screenWidth == 320) {
            slotX = 128;
            slotY = 50;
        }

        // When both damage-range values are equal, neither slot is drawn this frame, but both
        // still advance their frames below.
        if (this.getDamageRange(player, enemy)[0] > this.getDamageRange(player, enemy)[1]) {
            battleSlots[0].setPosition(195, 204);
            battleSlots[0].drawFrameCollect(g);
            battleSlots[1].setPosition(slotX, slotY);
            battleSlots[1].drawFrameCollect(g);
        } else if (this.getDamageRange(player, enemy)[0] < this.getDamageRange(player, enemy)[1]) {
            battleSlots[0].setPosition(37, 116);
            battleSlots[0].drawFrameCollect(g);
            battleSlots[1].setPosition(195, 204);
            battleSlots[1].drawFrameCollect(g);
        }
        battleSlots[0].advanceFrame(false);
        battleSlots[1].advanceFrame(false);

        int offsetY = 0;
        int hitOffsetY = 0;
        int offsetX = 0;
        if (screenWidth == 320) {
            offsetY = 79;
            hitOffsetY = 30;
            offsetX = 30;
        }

        int centerX = screenWidth / 2;
        int nameWidth = UiPainter.getInstance().smallFont.stringWidth(player.name);
        int textY = screenHeight - Constants.TEXT_HEIGHT;
        // 16776960 is 0xFFFF00, yellow.
        GameUtil.drawOutlinedText(g, player.name, centerX - nameWidth / 2, textY, 0, 16776960, 0);
        UiPainter.getInstance().drawProgressBar(g, 151 + offsetX, 310 - offsetY, player.speed, player.rotation, 0);
        UiPainter.getInstance().drawScrollPanel(g, 0, 190 + offsetX, 304 - offsetY, 1);
        drawNumbers(g, 151 + UiPainter.getInstance().barWidth + offsetX, 310 - offsetY, player.speed, player.rotation, 1);
        UiPainter.getInstance().drawProgressBar(g, 52, 310 - offsetY, player.repeatCount, player.tint, 1);
        UiPainter.getInstance().drawScrollPanel(g, 1, 20, 304 - offsetY, 1);
        drawNumbers(g, 52 + UiPainter.getInstance().barWidth, 310 - offsetY, player.repeatCount, player.tint, 1);
        if (screenWidth == 320) {
            GameUtil.drawOutlinedText(g, new StringBuffer().append("").append(player.pivotY).append("级").toString(), 77, 200, 0, 16776960, 0);
        } else if (layoutMode == 2) {
            GameUtil.drawOutlinedText(g, new StringBuffer().append("").append(player.pivotY).append("级").toString(), 5, 200, 0, 16776960, 0);
        } else {
            GameUtil.drawOutlinedText(g, new StringBuffer().append("").append(player.pivotY).append("级").toString(), 35, 285, 0, 16776960, 0);
        }

        if (player.initialFrame != -1) {
            if (screenWidth == 320) {
                g.drawImage(this.frameImage, 81, 148, 0);
            } else {
                g.drawImage(this.frameImage, 10, 188, 0);
            }
        }

        // expBar holds four equal frames. The source x is (4 - attackTimer) quarters. With a 200
        // px bar and attackTimer 3, x = 50, so the second frame is shown.
        drawClippedImage(g, expBar, 144 + offsetY, 266 - offsetY, (4 - pets[petSlots[activePet][0]].attackTimer) * expBar.getWidth() / 4, 0, expBar.getWidth() / 4, expBar.getHeight());
        centerX = screenWidth / 2;
        nameWidth = UiPainter.getInstance().smallFont.stringWidth(enemy.name);
        GameUtil.drawOutlinedText(g, enemy.name, centerX - nameWidth / 2, 0, 7750407, 16776960, 0);
        UiPainter.getInstance().drawProgressBar(g, 52, 6, enemy.speed, enemy.rotation, 0);
        UiPainter.getInstance().drawScrollPanel(g, 0, 20, 2, 1);
        drawNumbers(g, 52 + UiPainter.getInstance().barWidth, 6, enemy.speed, enemy.rotation, 1);
        if (layoutMode == 2) {
            GameUtil.drawOutlinedText(g, new StringBuffer().append("").append(enemy.pivotY).append("级").toString(), 150, 25, 0, 16776960, 0);
        } else {
            GameUtil.drawOutlinedText(g, new StringBuffer().append("").append(enemy.pivotY).append("级").toString(), 175, 25, 0, 16776960, 0);
        }

        if (enemy.initialFrame != -1) {
            g.drawImage(this.enemyHitImage, 188, 99 - hitOffsetY, 0);
        }

        // The enemy's bar uses the same four-frame rule, driven by activeFighter's attackTimer.
        drawClippedImage(g, expBar, 53, 34, (4 - activeFighter.attackTimer) * expBar.getWidth() / 4, 0, expBar.getWidth() / 4, expBar.getHeight());
    }
}
