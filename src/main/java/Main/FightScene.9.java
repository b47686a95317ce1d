package Main;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import game.render.GameUtil;
import game.render.Sprite2;
import game.render.SpriteLayerManager;
import render.Viewport;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightScene implements GameData {
    public static Viewport hero;
    private int tileHeight;
    private int tileWidth;
    public String description;
    public static int activePet;
    public static String extraId;
    public static int[][] petSlots;
    long lastTime;
    int animFrame2;
    int count;
    int[] enemyPos2;
    int[] slotPos;
    public static Hashtable saveData;
    public static byte layoutMode;
    public static int playerIndex;
    static int counter2;
    public static int screenHeight;
    public static int screenWidth;
    public static Sprite2[] actors;
    static Sprite2[] activeSprites;
    static Sprite2[] cursorSprites;
    protected SpriteLayerManager camera;
    int counter6;
    int state2;
    boolean animating;
    int flashCounter;
    public int damageDealt;
    int counter;
    public int direction;
    public Image midBg;
    public Image edgeBg;
    public int[] hpRange;
    public Image bgImage;
    int[] enemyPos;
    public String[] monsterNames;
    public Sprite2 activeFighter;
    boolean moveX;
    boolean moveY;
    static Image monsterImage;
    static Image arrowImage;
    public static Image iconImage;
    public Image footerImage;
    static Image critImage;
    public static Image blackImage;
    static Image adImage;
    static Image hpBarImage;
    static Image cursorImage;
    static Image arrowImage2;
    static Image frameImage;
    Image spriteImage;
    static Image numberImage;
    static Image okImage;
    static Image backgroundImage;
    static Image dodgeImage;
    static Image questionImage;
    static Image guideArrowImage;
    static int shakeCount;
    static boolean dialogueOpen;
    public static boolean stopRequested;
    static boolean shakeX;
    static boolean fleeFlag;
    boolean confirmPending;
    int state;
    boolean resetCamera;
    public static boolean autoBattle;
    boolean actionPending;
    static boolean autoLevel2;
    public static boolean flashing;
    public static byte[] capturedFlags;
    boolean inPetBag;
    public static boolean guideShown;
    boolean battleEnded;
    boolean captureRequested;
    public boolean allowDrift;
    static Image[] cardImages;
    public int[] anchorXs;
    public int[] anchorYs;
    public static String lastCommand;
    static int coins;
    static String[] bgmList;
    public static MapLoader resourceLoader;
    public static byte[][] grid;
    public static int[] cursorPos;
    int battleState;
    Random random;
    public static String currentMap;
    public static ScriptEngine battle;
    public static ScriptEngine menuB;
    static int fileIndex;
    public static Sprite2[] pets;
    public static Sprite2[] storage;
    public static Sprite2 currentEntity;
    public static Sprite2[] stateLabels;
    public static Sprite2 startSprite;
    public static int gameMode = 1;
    public static int activeDialog = -1;
    public static Vector items;
    public static Vector chatList;
    public static int activeIndex;

    /**
     * Resets progress for a new game and seeds the starting creatures: guai11 in storage, and
     * guai32 and guai14 as pets.
     */
    public final void resetGame() {
        capturedFlags = new byte[50];
        for (int i = 0; i < GameData.settings.length; i++) {
            GameData.settings[i][2] = "0";
        }
        items.removeAllElements();
        chatList.removeAllElements();
        if (chatList.size() == 0) {
            Point2 point2 = new Point2(21, 0);
            chatList.addElement(point2);
        }

        for (int i = 0; i < pets.length; i++) {
            pets[i] = new Sprite2();
        }
        for (int i = 0; i < storage.length; i++) {
            storage[i] = new Sprite2();
        }

        storage[0].label = "guai11";
        storage[0].pivotY = 10;
        storage[0].frameBase = 11;
        storage[0].spriteId = 1;
        storage[0].speed = 63;
        storage[0].repeatCount = 17;
        storage[0].repeatMode = 0;
        applyTableStats(storage[0]);

        // applyTableStats runs before this copy, so the speed and repeatCount assigned above end
        // up replaced by rotation and tint.
        storage[0].speed = storage[0].rotation;
        storage[0].repeatCount = storage[0].tint;

        pets[1].label = "guai14";
        pets[1].pivotY = 1;
        pets[1].frameBase = 14;
        pets[1].spriteId = 1;
        pets[1].speed = 63;
        pets[1].repeatCount = 17;
        pets[1].repeatMode = 0;
        // The flag index matches the number in the label, marking guai14 as captured.
        capturedFlags[14] = 1;
        applyTableStats(pets[1]);

        pets[1].speed = pets[1].rotation;
        pets[1].repeatCount = pets[1].tint;

        pets[0].label = "guai32";
        pets[0].pivotY = 4;
        pets[0].spriteId = 1;
        pets[0].speed = 48;
        pets[0].repeatCount = 25;
        pets[0].repeatMode = 0;
        capturedFlags[32] = 1;
        applyTableStats(pets[0]);

        pets[0].speed = pets[0].rotation;
        pets[0].repeatCount = pets[0].tint;

        // Slot 0 points at pets[0], and column 1 holds that pet's number, which loadAssets turns
        // into the image name "guai32".
        petSlots[0][0] = 0;
        petSlots[0][1] = 32;
    }

    public final void loadFile(String path) {
        MidiPlayer.loadMidi(this.getClass().getResourceAsStream("" + path), 0);
    }

    public static final boolean isNetworkMode() {
        return ScreenState.index == 3 ? true : false;
    }

    // Loads the fight scene step by step, one stage per call
    public final void loadStep() {
        autoLevel2 = false;
        // Stages 0 to 3 each advance battleState, while stage 4 is the last and leaves it
        // unchanged.
        switch (this.battleState) {
        case 0:
            this.cursorPos[0] = this.actors[this.playerIndex].posX;
            this.cursorPos[1] = this.actors[this.playerIndex].posY;

            this.direction = this.actors[this.playerIndex].priority;

            for (int i = 0; i < this.pets.length; i++) {

                this.pets[i].collidable = false;
            }
            if (!this.confirmPending) {
                clearFight();
            }

            ++this.battleState;
            return;
        case 1:
            if (numberImage == null) {
                FightScene.numberImage = GameUtil.loadImage("/Image/numberred.png");
                GameUtil.loadImage("/Image/numberblue.png");
            }

            this.stateLabels[0] = this.createEntity("tx_ke", 0);
            this.stateLabels[1] = this.createEntity("tx_qu", 0);

            FightScene.critImage = GameUtil.loadImage("/Image/baoji.png");
            FightScene.dodgeImage = GameUtil.loadImage("/Image/shanbi.png");
            FightScene.guideArrowImage = GameUtil.loadImage("/Image/yingzi3.png");

            ++this.battleState;
            return;
        case 2:
            // monsterNames must not be empty, or the modulo divides by zero.
            int monsterIndex = Math.abs(this.random.nextInt()) % this.monsterNames.length;
            int hp;
            if (this.hpRange[1] != this.hpRange[0]) {
                // hp falls from hpRange[0] to hpRange[1] - 1, so {5, 8} gives 5, 6 or 7. The
                // second bound is expected to be the larger.
                hp = this.hpRange[0] + Math.abs(this.random.nextInt()) % (this.hpRange[1] - this.hpRange[0]);
                this.allowDrift = false;
            } else {
                hp = this.hpRange[0];
            }
            this.activeFighter = this.createEntity(this.monsterNames[monsterIndex], 2);
            // Set before applyTableStats, which reads pivotY to derive pivotX.
            this.activeFighter.pivotY = hp;
            arrowImage = GameUtil.loadImage("/Image/" + this.monsterNames[monsterIndex] + ".png");
            this.applyTableStats(this.activeFighter);
            this.activeFighter.speed = this.activeFighter.rotation;
            this.activeFighter.repeatCount = this.activeFighter.tint;
            this.activeFighter.setPosition(this.enemyPos[0], this.enemyPos[1]);
            ++this.battleState;
            return;
        case 3:
            // Takes the first filled slot (-1 marks an empty slot) whose pet is not solid. If none
            // qualifies, activePet keeps its previous value, which must still name a filled slot.
            for (int i = 0; i < this.petSlots.length; i++) {
                if (this.petSlots[i][0] != -1 && !this.pets[this.petSlots[i][0]].solid) {
                    this.activePet = i;
                    break;
                }
            }
            FightScene.monsterImage = GameUtil.loadImage("/Image/" + this.pets[this.petSlots[this.activePet][0]].label + ".png");

            this.pets[this.petSlots[this.activePet][0]].setPosition(this.enemyPos2[0], this.enemyPos2[1]);
            this.anchorXs[0] = 100;
            this.anchorXs[1] = 100;
            this.anchorYs[0] = screenHeight / 2 - 13;
            this.anchorYs[1] = screenHeight / 2 - 11;
            // A failed load or scale is only printed, and the stage still advances with whatever
            // images were set.
            try {
                this.bgImage = GameUtil.loadImage("/Image/" + this.description + ".png");
                this.edgeBg = GameUtil.loadImage("/Image/fight_up.png");
                this.midBg = GameUtil.loadImage("/Image/fight_mid.png");
                if (screenWidth == 320) {
                    this.edgeBg = GameUtil.scaleImage(this.edgeBg, screenWidth / 2, this.edgeBg.getHeight());
                    // On a 320-wide screen the background gets half the height left between the
                    // two edge strips. With screenHeight 240 and a 30-pixel strip that is (240 -
                    // 60) / 2 = 90.
                    this.bgImage = GameUtil.scaleImage(this.bgImage, screenWidth, (screenHeight - this.edgeBg.getHeight() * 2) / 2);
                    this.midBg = GameUtil.scaleImage(this.midBg, screenWidth, this.midBg.getHeight() / 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.activeDialog = -1;
            activeSprites = new Sprite2[1];
            activeSprites[0] = this.createEntity("ui_fight", 5);

            activeSprites[0].label = "ui_fight";
            activeSprites[0].requestedState = 0;
            cursorSprites = new Sprite2[1];
            cursorSprites[0] = this.createEntity("ui_select", 5);

            cursorSprites[0].label = "ui_select";
            cursorSprites[0].requestedState = 0;
            this.loadMonsterImages(this.resourceLoader.stringPool);

            ++this.battleState;
            return;

        case 4:
            this.setState(4);
            for (int i = 0; i < this.pets.length; i++) {
                this.resetFighter(this.pets[i]);
            }
            this.resetFighter(this.pets[this.petSlots[this.activePet][0]]);
            this.battle = null;
            ScriptEngine.finished = true;
            ScriptEngine.pc = 10000;
            dialogueOpen = false;
            // A second script pack, when named, goes into menuB, which updateMode steps only while
            // fleeFlag and battleEnded are both set.
            if (this.extraId != null) {
                this.resourceLoader.load("/pak/" + this.extraId, (byte) 0);
                this.menuB = new ScriptEngine(this.resourceLoader.blobs, this.resourceLoader.names);
                ScriptEngine.pc = -1;
                this.captureRequested = false;
                this.battleEnded = false;
            }
            this.applyAction(null, null, 0);
            return;

        default:
            return;
        }
    }

    // Loads the game assets step by step, one stage per call
    final void loadAssets() {
        switch (this.battleState) {
        case 0:
            FightScene.backgroundImage = GameUtil.loadImage("/Image/rand.png");

            this.cardImages = new Image[40];

            for (int i = 0; i < this.cardImages.length; i++) {
                this.cardImages[i] = GameUtil.loadImage("/Image/fb" + (i + 1) + ".png");
            }
            FightScene.questionImage = GameUtil.loadImage("/Image/wenhao.png");
            GameUtil.loadImage("/Image/yingzi.png");
            FightScene.arrowImage2 = GameUtil.loadImage("/Image/jiantou1.png");
            GameUtil.loadImage("/Image/jiantou0.png");
            FightScene.okImage = GameUtil.loadImage("/Image/ok.png");
            adImage = GameUtil.loadImage("/Image/ad.png");
            FightScene.hpBarImage = GameUtil.loadImage("/Image/jiajian.png");
            FightScene.blackImage = GameUtil.loadImage("/Image/black.png");

            this.resourceLoader = new MapLoader();
            FightScene.startSprite = this.createEntity("start", 0);

            ++this.battleState;
            return;
        case 1:
            // Item tables load one per call, except stage 6, which loads the last three together.
            this.resourceLoader.load("/t/item1.t", (byte) 3);
            ++this.battleState;
            return;
        case 2:
            this.resourceLoader.load("/t/item2.t", (byte) 3);
            ++this.battleState;
            return;
        case 3:
            this.resourceLoader.load("/t/item3.t", (byte) 3);
            ++this.battleState;
            return;
        case 4:
            this.resourceLoader.load("/t/item4.t", (byte) 3);
            ++this.battleState;
            return;
        case 5:
            this.resourceLoader.load("/t/item5.t", (byte) 3);
            ++this.battleState;
            return;
        case 6:
            this.resourceLoader.load("/t/item6.t", (byte) 3);
            this.resourceLoader.load("/t/item7.t", (byte) 3);
            this.resourceLoader.load("/t/item8.t", (byte) 3);
            ++this.battleState;
            return;
        case 7:
            // -1 marks an empty pet slot and an empty grid cell.
            for (int i = 0; i < this.petSlots.length; i++) {
                this.petSlots[i][0] = -1;
                this.petSlots[i][1] = -1;
            }
            for (int i = 0; i < this.grid.length; i++) {
                for (int i2 = 0; i2 < this.grid[i].length; i2++) {
                    this.grid[i][i2] = -1;
                }
            }
            // inPetBag starts a new game with 100 coins, every saved value reset to "0" and the
            // starting pets. Otherwise the save file named by bgmList[fileIndex] is loaded.
            if (this.inPetBag) {
                FightScene.coins = 100;
                Enumeration keys = this.saveData.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();

                    this.saveData.put(key, "0");
                }
                // Written after the zeroing loop, so the score survives the reset.
                if (GameMidlet.showNameForm) {
                    this.saveData.put("jq", GameMidlet.playerScore);
                }
                this.saveData.put("taskMain", "0");
                this.resetGame();

                this.inPetBag = false;
                this.currentMap = GameMidlet.playerName;
            } else {
                GameUtil.loadGame(this.bgmList[this.fileIndex]);
            }

            ++this.battleState;
            return;
        case 8:
            if (!this.confirmPending) {
                clearFight();
            }

            if (gameMode == 4) {
                this.saveData.put("fightPut", "1");
            } else {
                this.saveData.put("fightPut", "0");
            }
            this.battle = null;

            if (GameMidlet.showNameForm) {
                this.currentMap = GameMidlet.playerName;
            }
            this.loadSelectUi();
            this.resourceLoader.load("/pak/" + this.currentMap, (byte) 0);

            // Built after the pack loads, since it takes the loader's blobs and names.
            this.battle = new ScriptEngine(this.resourceLoader.blobs, this.resourceLoader.names);

            ++this.battleState;
            return;
        case 9:
            // Column 1 holds the pet number, so 32 loads "/Image/guai32.png".
            FightScene.monsterImage = GameUtil.loadImage("/Image/" + "guai" + this.petSlots[this.activePet][1] + ".png");

            ++this.battleState;
            return;
        case 10:
            this.resourceLoader.load("/pak/" + this.currentMap, (byte) 0);

            ++this.battleState;
            return;
        case 11:
            this.battle = new ScriptEngine(this.resourceLoader.blobs, this.resourceLoader.names);

            ++this.battleState;
            return;
        case 12:
            ++this.battleState;
            return;
        default:
            return;
        }
    }

    /**
     * Fills a sprite from the table row named by its label, overwriting frameBase, then recomputes
     * derived stats and the match table.
     */
    public final void applyTableStats(Sprite2 sprite) {
        // The label must be four characters followed by a number that selects the row, so "guai14"
        // reads row 14. Any other suffix throws NumberFormatException.
        int index = Integer.parseInt(sprite.label.substring(4, sprite.label.length()));
        sprite.name = GameData.infos[index][0];
        sprite.attackTimer = GameData.stats[index][0];
        sprite.pauseTimer = GameData.stats[index][1];
        sprite.loopCount = GameData.stats[index][2];
        sprite.moveSpeed = GameData.stats[index][3];
        sprite.damage = GameData.stats[index][4];
        sprite.hitCount = GameData.stats[index][5];
        sprite.hitIndex = GameData.stats[index][6];
        sprite.frameBase = Integer.parseInt(GameData.infos[index][1]);

        // pivotY must already be set. For example, pivotY 10 and attackTimer 2 give (10 + 36 - 8)
        // * 10 = 380.
        sprite.pivotX = (sprite.pivotY + 9 * sprite.attackTimer * sprite.attackTimer - 8) * sprite.pivotY;
        this.computeStats(sprite);
        this.buildMatchTable();
    }

    final void enterFight() {
        // Sends loadStep straight to its final stage.
        this.battleState = 4;
        this.setState(8);
    }

    public final void updateMode() {
        if (fleeFlag && this.menuB != null && this.battleEnded) {
            this.menuB.step(this);
        }

        if (battle != null) {
            battle.step(this);
        }

        // Key tracking starts from script and screen state, and each later check overrides it, so
        // their order matters. gameMode 4 forces trackFirst on, and an open dialogue or unusedFlag
        // turns both off. gameMode 8 or autoBattle then turn trackFirst back on, even during a
        // dialogue.
        if (!ScriptEngine.finished && ScriptEngine.opcode != 43 && ScriptEngine.opcode != 49 && ScriptEngine.opcode != 51
                || activeDialog != -1 || ScreenState.index == 1
                || ScreenState.index == 3 && lastCommand == null && ScriptEngine.opcode != 43 && ScriptEngine.opcode != 49) {
            KeyInput.getInstance().trackFirst = false;
        } else {
            KeyInput.getInstance().trackFirst = true;
            KeyInput.getInstance().trackSecond = true;
        }
        if (gameMode == 4) {
            KeyInput.getInstance().trackFirst = true;
        }
        if (dialogueOpen) {
            KeyInput.getInstance().trackFirst = false;
            KeyInput.getInstance().trackSecond = false;
        } else {
            KeyInput.getInstance().trackSecond = true;
        }
        if (KeyInput.getInstance().unusedFlag) {
            KeyInput.getInstance().trackFirst = false;
            KeyInput.getInstance().trackSecond = false;
        }
        if (gameMode == 8 || autoBattle) {
            KeyInput.getInstance().trackFirst = true;
        }

        switch (gameMode) {
        case 0:
            return;
        case 2:
            // Firing on a hovered stage jumps the script to the entry in element 4 of that stage's
            // names. It then clears the hover and the keys, so the press is not handled twice.
            if (this.camera.hoveredIndex != -1 && KeyInput.getInstance().isFire()) {
                if (stopRequested) {
                    stopRequested = false;
                }
                ScriptEngine.setPosition(this.battle.indexOfScript(getStageNames(this.camera.hoveredIndex)[4]), 0);
                this.camera.hoveredIndex = -1;
                KeyInput.getInstance().resetKeys();
            }
            break;
        case 3:
            return;
        default:
            break;
        }
    }

    public final void setEntry(int index, String value) {
        int number = Integer.parseInt(value);
        // Values 1 to 19 store "1" and 20 stores "2". Zero, negatives and values above 20 are
        // stored as given, and a non-numeric value throws NumberFormatException.
        if (number > 0 && number < 20) {
            value = "1";
        } else if (number == 20) {
            value = "2";
        }
        GameData.settings[index][2] = value;
    }

    public final void setTargetPos(String tileX, String tileY) {
        int x = Integer.parseInt(tileX);
        int y = Integer.parseInt(tileY);
        // State 0 pans to a fixed point and becomes state 1, with the camera idle, on arrival.
        this.state = 0;
        SpriteLayerManager.scrolledX = true;
        SpriteLayerManager.scrolledY = true;
        // Tile coordinates become pixels, so tile 3 with tileWidth 16 is 48.
        this.animFrame2 = x * this.tileWidth;
        this.count = y * this.tileHeight;
        // moveX and moveY record which side of the view centre the target lies on. updateCamera
        // pans that way until it reaches or passes it.
        if (this.animFrame2 - (hero.scrollX + (hero.viewWidth >> 1)) > 0) {
            this.moveX = true;
        } else {
            this.moveX = false;
        }

        if (this.count - (hero.scrollY + (hero.viewHeight >> 1)) > 0) {
            this.moveY = true;
        } else {
            this.moveY = false;
        }
    }

    public final void moveToPlayer() {
        // State 3 pans to the player and becomes state 2 on arrival, which keeps following the
        // player.
        this.state = 3;
        this.animFrame2 = this.actors[this.playerIndex].posX;
        this.count = this.actors[this.playerIndex].posY;
        SpriteLayerManager.scrolledX = true;
        SpriteLayerManager.scrolledY = true;
        if (this.animFrame2 - (hero.scrollX + (hero.viewWidth >> 1)) > 0) {
            this.moveX = true;
        } else {
            this.moveX = false;
        }

        if (this.count - (hero.scrollY + (hero.viewHeight >> 1)) > 0) {
            this.moveY = true;
        } else {
            this.moveY = false;
        }
    }

    public final void placeSprite(String tag, String facing, int tileX, int tileY) {
        Sprite2 sprite = this.findFighterByTag(tag);
        int i;
        if (tag.equals("player")) {
            // shakeX and shakeY are the per-call step moveActors uses, and priority is the
            // direction it checks: 1 up, 2 down, 3 left, 4 right. An unknown letter leaves all
            // three unchanged.
            if (facing.equals("L")) {
                sprite.shakeX = -4;
                sprite.shakeY = 0;
                sprite.priority = 3;
            } else if (facing.equals("R")) {
                sprite.shakeX = 4;
                sprite.shakeY = 0;
                sprite.priority = 4;
            } else if (facing.equals("D")) {
                sprite.shakeY = 4;
                sprite.shakeX = 0;
                sprite.priority = 2;
            } else if (facing.equals("U")) {
                sprite.shakeY = -4;
                sprite.shakeX = 0;
                sprite.priority = 1;
            }

            // If several actors share the tag, the last one becomes the mover.
            for (i = 0; i < this.actors.length; ++i) {
                if (this.actors[i].label.equals(tag)) {
                    activeIndex = i;
                }
            }

            sprite.targetX = tileX * this.tileWidth + 8;
            sprite.targetY = tileY * this.tileHeight + 8;
            this.setFacing(sprite, facing);
            this.setPlayerState(sprite, 101, -1);
        } else {
            for (i = 0; i < this.actors.length; ++i) {
                if (this.actors[i].label.equals(tag)) {
                    activeIndex = i;
                }
            }

            // Non-player facing is two characters, a frame digit then a side letter, so "2L" is
            // frame 2 facing left.
            int frame = Integer.parseInt(facing.substring(0, 1));
            String side = facing.substring(1, 2);
            this.setEntityFrame(sprite, frame, side, -1);
            if (side.equals("L")) {
                sprite.shakeX = -4;
                sprite.shakeY = 0;
                sprite.priority = 3;
            } else if (side.equals("R")) {
                sprite.shakeX = 4;
                sprite.shakeY = 0;
                sprite.priority = 4;
            } else if (side.equals("D")) {
                sprite.shakeY = 4;
                sprite.shakeX = 0;
                sprite.priority = 2;
            } else if (side.equals("U")) {
                sprite.shakeY = -4;
                sprite.shakeX = 0;
                sprite.priority = 1;
            }

            sprite.targetX = tileX * this.tileWidth + 8;
            sprite.targetY = tileY * this.tileHeight + 8;
        }

    }

    /**
     * Steps the actor at activeIndex by its shakeX or shakeY on each call, where -1 means nothing
     * moves. On arrival it clears activeIndex, switches to scene 0 and ticks once.
     */
    public final void moveActors() {
        if (activeIndex != -1) {
            if (actors[activeIndex].shakeX != 0) {
                // A horizontal move ends once the actor reaches or passes targetX, rightward when
                // priority is 4 and leftward otherwise. The position is not snapped, so a 4-pixel
                // step from 10 toward 20 stops at 22.
                if ((this.actors[activeIndex].priority == 4) ? (this.actors[activeIndex].posX >= this.actors[activeIndex].targetX) : (this.actors[activeIndex].posX <= this.actors[activeIndex].targetX)) {
                    activeIndex = -1;
                    this.switchScene(0);
                    this.tick();
                } else {
                    this.actors[activeIndex].posX += this.actors[activeIndex].shakeX;
                }
            } else if ((this.actors[activeIndex].priority == 1) ? (this.actors[activeIndex].posY <= this.actors[activeIndex].targetY) : (this.actors[activeIndex].posY >= this.actors[activeIndex].targetY)) {
                activeIndex = -1;
                this.switchScene(0);
                this.tick();
            } else {
                this.actors[activeIndex].posY += this.actors[activeIndex].shakeY;
            }
        }

    }

    public final void playMusic() {
        try {
            // -1 loops playback indefinitely, and start failures are ignored.
            MidiPlayer.players[0].setLoopCount(-1);
            MidiPlayer.players[0].start();
        } catch (Exception e) {
        }

    }

    public final void paintFade(Graphics g) {
        if (this.actionPending) {
            if (flashing) {
                ++this.flashCounter;
                // Filling black on every second call makes the screen blink.
                if (this.flashCounter % 2 == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
            }

            this.camera.paintSprite(g, 0, this.currentEntity);
            this.currentEntity.advanceFrame(this.animating);
            // When the animation ends, flashing stops, the screen returns to index 0 and the
            // script moves past the instruction that started it.
            if (this.currentEntity.isLastFrame()) {
                this.actionPending = false;
                flashing = false;
                ScreenState.setIndex(0);
                ++ScriptEngine.pc;
            }

        }
    }

    protected final void updateCamera() {
        int dx;
        if (guideShown) {
            ++shakeCount;
            if (shakeCount > 3) {
                guideShown = false;
                shakeCount = 0;
            }

            // shakeCount runs 1, 2, 3 and then resets to 0 on the fourth call, giving four
            // alternating moves of 16 pixels that cancel out and leave the layer where it started.
            if (shakeCount % 2 == 0) {
                dx = 1;
            } else {
                dx = -1;
            }
            this.camera.scrollLayer(0, 0, -16 * dx, 16 * dx);
        }
        if (shakeX) {
            ++shakeCount;
            if (shakeCount > 3) {
                shakeX = false;
                shakeCount = 0;
            }

            // Same four alternating 2-pixel steps, which also cancel out.
            if (shakeCount % 2 == 0) {
                dx = 1;
            } else {
                dx = -1;
            }

            this.camera.scrollLayer(0, 0, 2 * dx, 0);
        }
        if (this.state != 0 && this.state != 3) {
            if (this.state == 1) {
                return;
            }

            if (this.state == 2 && this.actors != null && this.actors[this.playerIndex] != null) {
                // Following the player closes a sixth of the gap each frame, so 60 pixels off
                // scrolls 10.
                dx = this.actors[this.playerIndex].posX - (hero.scrollX + (hero.viewWidth >> 1));
                int dy = this.actors[this.playerIndex].posY - (hero.scrollY + (hero.viewHeight >> 1));
                if (this.resetCamera) {
                    this.resetCamera = false;
                    this.camera.scrollLayer(0, 0, dx / 6, dy / 6);
                } else {
                    this.camera.scrollLayer(0, 0, dx / 6, dy / 6);
                }
                return;
            }
            return;
        } else {
            dx = this.animFrame2 - (hero.scrollX + (hero.viewWidth >> 1));
            int dy = this.count - (hero.scrollY + (hero.viewHeight >> 1));

            // Panning moves 5 pixels per axis per call, so it can pass the target by up to 4
            // pixels. An axis whose scrolled flag is cleared counts as already there.
            if ((this.moveX ? dx > 0 : dx < 0) && SpriteLayerManager.scrolledX ||
                    (this.moveY ? dy > 0 : dy < 0) && SpriteLayerManager.scrolledY) {
                if ((this.moveX ? dx > 0 : dx < 0) && SpriteLayerManager.scrolledX) {
                    this.camera.scrollLayer(0, 0, this.moveX ? 5 : -5, 0);
                }

                if ((this.moveY ? dy > 0 : dy < 0) && SpriteLayerManager.scrolledY) {
                    this.camera.scrollLayer(0, 0, 0, this.moveY ? 5 : -5);
                }
            }

            // Camera reached its target on both axes
            if (((this.moveX ? dx <= 0 : dx >= 0) || !SpriteLayerManager.scrolledX)
                    && ((this.moveY ? dy <= 0 : dy >= 0) || !SpriteLayerManager.scrolledY)) {
                if (this.state == 3) {
                    this.state = 2;
                } else {
                    this.state = 1;
                }
                // Arrival returns the screen to index 0 and moves the script to its next
                // instruction.
                ScreenState.setIndex(0);
                ++ScriptEngine.pc;
            }
        }
    }
}
