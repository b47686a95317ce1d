package Main;

import game.render.GameUtil;
import game.render.ScrollLayer;
import game.render.Sprite2;
import game.render.SpriteLayerManager;
import game.render.TileRenderer;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Battle and menu scene. Most state is static, so it is shared by every instance and survives when
 * a new scene object is created.
 */
public final class FightScene implements GameData {
   public static int[] pixels;
   public static ScrollLayer scrollLayer;
   private int viewX;
   private int viewY;
   private int viewWidth;
   private int viewHeight;
   private int tileWidth;
   private int tileHeight;
   private int pausedTicks;
   private long pauseStart;
   public static boolean initDone;
   public String description;
   public static int activePet;
   public String caption;
   public static String message;
   public static int[][] petSlots;
   long lastTick;
   long frameDelay;
   int counter;
   int dialogueProgress;
   int[] enemyPos2;
   int[] enemyBasePos2;
   public static Hashtable saveData;
   private TileRenderer mapLayer;
   public static byte layoutMode;
   public static int activeIndex;
   static int lastIndex;
   public static int screenHeight;
   public static int screenWidth;
   public static Sprite2[] actors;
   public static Vector fighterList;
   static Sprite2[] activeSprites;
   static Sprite2[] cursorSprites;
   int[] slotValues;
   public static Image[] uiImages;
   protected SpriteLayerManager camera;
   int frameIndex;
   int animFrame;
   boolean animating;
   private char[] digitBuffer;
   public static int frameCounter;
   int flashCounter;
   static int counter2;
   int cursorX;
   int cursorY;
   int scrollOffset;
   int animLevel;
   int frameCount;
   public static int gold;
   public static int coins;
   public static int mapIndex;
   public int damageDealt;
   int viewRange;
   int stepIndex;
   public int enemyAnimFrame;
   public static Image bigFrame;
   public int offsetLeft;
   public int offsetTop;
   public Image midBg;
   public Image edgeBg;
   public int[] hpRange;
   public Image bgImage;
   int[] enemyPos;
   int[] enemyBasePos;
   public static int actionCode2;
   public int actionCode;
   public static int activeTab;
   public String[] choices;
   public Sprite2 activeFighter;
   boolean moveX;
   boolean moveY;
   public static FightScene instance;
   public long enterTime;
   public int frameCounter2;
   static Image monsterImage;
   static Image arrowImage;
   public static Image iconImage;
   public Image frameImage;
   public Image enemyHitImage;
   static Image backgroundImage;
   public static Image blackImage;
   Image dialogImage;
   static Image adImage;
   static Image cursorImage;
   static Image pointerImage;
   static Image buttonImage;
   static Image pointerImage2;
   Image arrowImage1;
   Image arrowImage2;
   Image arrowImage3;
   public static Image keyImage;
   static Image loadingImage;
   public static Image logoImage;
   public static Image logoImage2;
   public static Image menuBackground;
   public static Image digitImages;
   static Image hpBarImage;
   static Image numberImage;
   static Image backdropImage;
   static Image okImage;
   public static Image shopImage;
   static Image panelImage;
   static Image tooltipImage;
   int[] aliveIndices;
   int[] normalRewardSlots;
   int[] bonusRewardSlots;
   static int shakeCount;
   static boolean pendingRedraw;
   static boolean dialogueOpen;
   public static boolean flashing;
   public static boolean fadeOut;
   boolean inPetBag;
   public static boolean[] slotReady;
   public static boolean[] slotDone;
   public static boolean helpFlag;
   public boolean autoFight;
   static boolean hideHud;
   public static boolean captureSuccess;
   public static int buyBoostLevel;
   public static boolean canSwitchPet;
   static boolean fleeFlag;
   boolean collided;
   public static boolean sfxOn;
   boolean respondFlag;
   boolean canDraw;
   int moveSpeed;
   boolean cursorLocked;
   public static boolean needsSave;
   public boolean hasItemReward;
   public static boolean needsRedraw;
   public static boolean showMessage;
   boolean cameraLocked;
   static boolean hudDirty;
   public static boolean messageShown;
   public static boolean resetPending;
   public static int buyMoneyLevel;
   public static boolean showExitDialog;
   public static int currentQuestId;
   boolean needsLayout;
   public static boolean autoBattle;
   boolean confirmStore;
   static boolean autoLevel;
   boolean bagEmpty;
   public static boolean guideShown;
   public static boolean overwriteMode;
   public static boolean settingsOpen;
   public static boolean helpOpen;
   public static boolean purchaseConfirm;
   public static boolean stopRequested;
   public static boolean musicOn;
   public static boolean autoEncounter;
   public static byte[] capturedFlags;
   public static boolean exitRequested;
   boolean confirmPending;
   public static boolean confirmPending2;
   boolean confirmOverwrite;
   boolean pauseInput;
   boolean justEntered;
   boolean busy;
   public boolean allowDrift;
   boolean showTabs;
   public byte battleStage;
   static Image[] frameImages;
   public int[] anchorXs;
   public int[] anchorYs;
   public int targetX;
   public int targetY;
   public static int actionCode3;
   public static String lastCommand;
   static int defaultSpeed;
   public int previousMode;
   public int deferredOp = 0;
   static int friendBoxCount;
   public static int messageCounter;
   public static int selectedItem;
   public static int encounterRate;
   static String[] lineImageNames;
   static String fightTag;
   public static GameLogic logic;
   public static byte[][] grid;
   public static String[][] sprites;
   static int maxCycle;
   public static int[] cursorPos;
   int pendingIndex;
   int battleState;
   static int scrollRange;
   Random random;
   String[] labels;
   public static int stageTotal;
   public static String[] placeholders;
   public static String platformId;
   public static ScriptEngine mainScript;
   public static ScriptEngine subScript;
   public static String lastNotice;
   int menuCursor;
   int petCursor;
   static int fileIndex;
   int currentPage;
   String[] pageLines;
   static int lastHpSum;
   public static int guideStep;
   public static Sprite2[] pets;
   public static Sprite2[] storage;
   public static Sprite2 hero;
   public static Sprite2 cursorActor;
   public static Sprite2 currentEntity;
   public static Sprite2[] fightPets;
   public static Sprite2 infoPanel;
   public static int gameMode = 1;
   String hint;
   public String itemDesc;
   public static String itemName;
   String aboutText;
   String infoText;
   static String noticeText;
   String helpText;
   static String tipText;
   static String promptText;
   public static int activeDialog = -1;
   public static int taskCount;
   public static int taskIndex;
   public long taskStartTime;
   int[][] petRoster;
   int[][] petTable;
   String[][] pageItemsA;
   String[][] pageItemsB;
   static int dodgeY;
   static int dodgeX;
   int[] fixedX;
   int drawTicks;
   public static Vector items;
   public static Vector chatList;
   static int minRange;
   static int maxRange;
   static int tickCounter;
   public static int savedSlot;
   int anchorX;
   int anchorY;

   static {
      initDone = false;
      scrollLayer = null;
      // Each row pairs an image file name with a second column that is empty for every entry here.
      sprites = new String[][]{{"player0.png", ""}, {"player.png", ""}, {"qc0.png", ""}, {"qc1.png", ""}, {"qc2.png", ""},
            {"qc3.png", ""}};
      String[] skillNames = {"jineng1", "jineng2", "jineng3", "jineng4", "jineng5"};
      (new String[1])[0] = "boss1";
      activeIndex = -1;
      helpFlag = true;
      minRange = 20;
      maxRange = 30;
      maxCycle = 100;
      defaultSpeed = 100;
      friendBoxCount = 0;
      frameCounter = 0;
      canSwitchPet = true;
      autoBattle = false;
      savedSlot = -1;
      cursorActor = new Sprite2();
      hero = new Sprite2();
      musicOn = true;
      pendingRedraw = true;
      needsRedraw = true;
      showMessage = true;
      selectedItem = 0;
      buyBoostLevel = 1;
      buyMoneyLevel = 1;
      lastIndex = -1;
      saveData = new Hashtable<>();
      fighterList = new Vector<>();
      actors = null;
      // The grid is six by six and starts all zero.
      grid = new byte[6][6];
      // Column 0 of each slot holds a pet index, and -1 marks an empty slot. A fresh array is all
      // zeros, so every slot refers to pet 0 until it is assigned.
      petSlots = new int[3][2];
      // Slots stay null until filled. The scans in setState, enterState and applyAction read every
      // element, so all six must be set first.
      pets = new Sprite2[6];
      // Storage slots are scanned the same way by the storage dialog and must also be non-null.
      storage = new Sprite2[44];
      encounterRate = 100;
      stageTotal = 0;
      currentQuestId = -1;
      messageShown = false;
      resetPending = false;
      sfxOn = true;
      cursorPos = new int[2];
      activeTab = 0;
      slotDone = new boolean[6];
      slotReady = new boolean[6];
      lastCommand = null;
      items = new Vector<>();
      chatList = new Vector<>();
      capturedFlags = new byte[50];
      // Three entries, one per pet slot.
      placeholders = new String[]{"\u7a7a", "\u7a7a", "\u7a7a"};
      lineImageNames = new String[]{"xian1", "xian2", "xian3"};
      fightPets = new Sprite2[2];
      infoPanel = new Sprite2();
      currentEntity = new Sprite2();
   }

   public FightScene() {
      viewWidth = 0;
      viewHeight = 0;
      viewY = 0;
      viewX = 0;
      tileHeight = 16;
      tileWidth = 16;
      camera = null;
      moveSpeed = 2;
      petTable = new int[][]{{14, 106}, {12, 102}, {20, 104}, {9, 108}};
      canDraw = true;
      animLevel = 0;
      confirmPending = true;
      collided = false;
      fixedX = new int[]{136, 126, 167, 135};
      new Random();
      menuCursor = 0;
      petCursor = 0;
      currentPage = 0;
      dialogImage = null;
      helpText = "\u6e38\u620f\u8bbe\u8ba1\u4e86\u5343\u53d8\u4e07\u5316\u7684\u5bf9\u6218\u3002\u591a\u79cd\u7684\u62db\u5f0f\u4e2d\uff0c\u65e2\u6709\u5f3a\u5f31\u4e4b\u5206\uff0c\u53c8\u6709\u76f8\u8f85\u76f8\u514b\u7684\u5173\u7cfb\uff0c\u9700\u8981\u901a\u8fc7\u9057\u4f20\u7684\u65b9\u5f0f\u5c3d\u91cf\u4f7f\u5f97\u4f60\u7684\u7cbe\u7075\u5b66\u4f1a\u8f83\u5f3a\u7684\u62db\u5f0f\u53d1\u6325\u5176\u6700\u4f73\u7684\u6548\u679c\u3002^\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e\u79fb\u52a8\u3002\u9a91\u5ba0:0\u952e\u3002\u6e38\u620f\u4e2d\u83dc\u5355/\u6218\u6597\u4e2d\u83dc\u5355\uff1a\u5de6\u8f6f\u952e\u3002\u786e\u5b9a\uff1a\u5de6\u8f6f\u952e\u30015\u3001\u4e2d\u952e^";
      aboutText = "\u6e38\u620f\u5173\u4e8e:^\u793a\u4f8b\u516c\u53f8\u7248\u6743\u6240\u6709^\u5ba2\u670d\u7535\u8bdd\uff1a^000-00000000^\u90ae\u7bb1\uff1a^service@studio.example^";
      frameDelay = 100L;
      bagEmpty = true;
      aliveIndices = new int[]{0, 0};
      bonusRewardSlots = new int[]{0, 0};
      normalRewardSlots = new int[]{0, 0};
      pendingIndex = 0;
      slotValues = new int[]{0, 0, 0, 0, 0};
      anchorX = 0;
      anchorY = 0;
      mapLayer = null;
      pausedTicks = 0;
      pauseStart = 0L;
      hpRange = new int[2];
      anchorXs = new int[2];
      anchorYs = new int[2];
      enemyPos = new int[]{55, 230};
      enemyPos2 = new int[]{180, 130};
      enemyBasePos = new int[]{55, 230};
      enemyBasePos2 = new int[]{180, 130};
      // layoutMode is static and is read here, so it must be set before the scene is constructed.
      // The key image is loaded only for layout 2.
      if (layoutMode == 2) {
         keyImage = GameUtil.loadImage("/Image/key.png");
      }
      // The overlay buffer is sized from the canvas at construction. A 240 by 320 screen gives
      // 76800 ints. A later change of canvas size is not picked up.
      screenWidth = GameCanvas.width;
      screenHeight = GameCanvas.height;
      random = new Random();
      pixels = new int[screenWidth * screenHeight];
      // translucent black (0x88000000) overlay
      for (int i = 0; i < pixels.length; i++) {
         // Alpha 0x88 is 136 of 255, about 53 percent opacity.
         pixels[i] = -2013265920;
      }
      pointerImage = GameUtil.loadImage("/Image/jiantou.png");
      pointerImage2 = GameUtil.loadImage("/Image/jiantou22.png");
      loadingImage = GameUtil.loadImage("/Image/load.png");
      // One image per name, loaded from /Image/<name>.png.
      uiImages = new Image[uiImageNames.length];
      for (int i = 0; i < uiImages.length; i++) {
         uiImages[i] = GameUtil.loadImage(new StringBuffer().append("/Image/").append(uiImageNames[i]).append(".png").toString());
      }
      shopImage = GameUtil.loadImage("/Image/shop_sms.png");
      digitImages = GameUtil.loadImage("/Image/ui_num10.png");
      if (arrowImage1 == null) {
         arrowImage1 = GameUtil.loadImage("/Image/jt1.png");
         arrowImage2 = GameUtil.loadImage("/Image/jt2.png");
         arrowImage3 = GameUtil.loadImage("/Image/jt3.png");
      }
      // Cleared again here, so a newly built scene always counts as not initialised.
      initDone = false;
   }

   /**
    * Stores the action code and restarts the step, frame and draw counters. Code 0 hides both
    * sprites and turns off pet collision. Code 5 resolves attacks for whichever sprite is in
    * attack animation.
    */
   public final void applyAction(Sprite2 entity, Sprite2 other, int code) {
      this.actionCode = code;
      this.stepIndex = 0;
      this.animFrame = 0;
      this.drawTicks = 0;
      // The check uses a non-short-circuit &, so both null tests are evaluated. activeFighter is
      // used without a check and must already be set.
      if (code == 0 && (entity != null & other != null)) {
         autoLevel = false;
         this.activeFighter.animationType = -1;
         other.visible = false;
         other.animationType = -1;
         entity.visible = false;
         entity.animationType = -1;

         for (int i = 0; i < pets.length; ++i) {
            pets[i].collidable = false;
         }

         // Zeroes the larger anchor. On a tie, index 0 is zeroed.
         if (this.anchorXs[0] >= this.anchorXs[1]) {
            this.anchorXs[0] = 0;
         } else {
            this.anchorXs[1] = 0;
         }
      }

      if (gameMode == 4) {
         // Precondition: the active slot must hold a pet. An index of -1 would fail here.
         Sprite2 slotPet = pets[petSlots[activePet][0]];
         this.activeFighter.boxesEnabled = true;
         slotPet.boxesEnabled = true;
      }

      // Both sprites are dereferenced without a null check. For code 5 they must be non-null, and
      // monsterImage and arrowImage must be loaded.
      if (code == 5) {
         if (other.animationType == 1) {
            // other attacks first. If both sprites are attacking, the anchor set by the second
            // block wins.
            this.resolveAttack(other, entity);
            // Centres horizontally on the monster image. With x 55 and a 40 pixel wide image,
            // anchorX is 75.
            this.anchorX = enemyPos[0] + monsterImage.getWidth() / 2;
            this.anchorY = enemyPos[1];
         }

         if (entity.animationType == 1) {
            this.resolveAttack(entity, other);
            this.anchorX = enemyPos2[0];
            // Raises the anchor by the arrow's height, so it sits above the second enemy position.
            this.anchorY = enemyPos2[1] - arrowImage.getHeight();
         }
      }
   }

   /**
    * Switches gameMode. It releases images tied to earlier modes, prepares the new mode, and
    * always clears the per-mode counters and flags at the end.
    */
   public final void setState(int mode) {
      this.handleCommand(mode);
      tickCounter = 0;
      // previousMode still holds the mode recorded on the previous call. It is overwritten only
      // after the new mode is prepared.
      switch (this.previousMode) {
         case 5:
            iconImage = (Image)null;
            break;
         case 7:
            this.dialogImage = (Image)null;
      }

      switch (mode) {
         case 0:
            this.menuCursor = 0;
            this.battleState = 0;
            scrollRange = 4;
            // Picks a random tip and appends ^, the same terminator used in the help and about
            // texts.
            this.hint = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(tipTexts[Math.abs(this.random.nextInt()) % tipTexts.length])))).append("^")));
            showMessage = true;
            if (showMessage) {
               GameUtil.wrapTextDebug(this.hint, screenWidth - 30);
               showMessage = false;
               lastHpSum = 0;
               this.flashCounter = 0;
            }
            break;
         case 3:
            tickCounter = 0;
            this.hint = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(battleTipTexts[Math.abs(this.random.nextInt()) % battleTipTexts.length])))).append("^")));
            showMessage = true;
            if (showMessage) {
               GameUtil.wrapTextDebug(this.hint, screenWidth - 30);
               showMessage = false;
               lastHpSum = 0;
               this.flashCounter = 0;
            }
            break;
         case 8:
            showMessage = true;
            logoImage = (Image)null;
            GameCanvas.getInstance().resetKeys();
            menuBackground = GameUtil.loadImage("/Image/menu.png");
            if (layoutMode == 6) {
               // Only layout 6 stretches the menu background to the full screen.
               menuBackground = GameUtil.scaleImage(menuBackground, screenWidth, screenHeight);
            }

            GameUtil.loadImage("/Image/last.png");
            // Music is started only while musicOn is set.
            if (musicOn) {
               playBgm();
               loadFile("/Image/2.mid");
               this.playMusic();
            }

            GameUtil.loadSettings();
            break;
         case 9:
            this.hint = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(tipTexts[Math.abs(this.random.nextInt()) % tipTexts.length])))).append("^")));
            showMessage = true;
            if (showMessage) {
               GameUtil.wrapTextDebug(this.hint, screenWidth - 20);
               showMessage = false;
               lastHpSum = 0;
               this.flashCounter = 0;
            }
            break;
         case 12:
            if (logoImage == null) {
               logoImage = GameUtil.loadImage("/Image/logo1.png");
            }

            logoImage2 = GameUtil.loadImage("/Image/logo2.png");
            break;
         case 15:
            showMessage = true;
            GameUtil.loadImage("/Image/last.png");
      }

      // Order matters: the old gameMode must be saved before it is overwritten.
      this.previousMode = gameMode;
      gameMode = mode;
      if (mode != 2) {
         if (mode == 4) {
            this.flashCounter = 0;
            this.frameCount = 0;

            // pets that are not placed in any slot
            for (int pet = 0; pet < pets.length; ++pet) {
               // A pet counts only when it is absent from every slot and its targetState is not
               // -1. The last slot is reached only when no earlier slot held the pet.
               for (int slot = 0; slot < petSlots.length && (pet != petSlots[slot][0] || petSlots[slot][0] == -1); ++slot) {
                  if (slot == petSlots.length - 1 && pets[pet].targetState != -1) {
                     ++this.frameCount;
                     ++this.flashCounter;
                  }
               }
            }

            // Count first, then fill, so the array is exactly sized. When the count is zero,
            // bonusRewardSlots keeps its previous contents.
            if (this.flashCounter != 0) {
               this.bonusRewardSlots = new int[this.flashCounter];
               this.flashCounter = 0;

               // Example: slots hold 1, 3 and -1, and every targetState is set. This gives bonus
               // pets {0, 2, 4, 5}.
               for (int pet = 0; pet < pets.length; ++pet) {
                  for (int slot = 0; slot < petSlots.length && (pet != petSlots[slot][0] || petSlots[slot][0] == -1); ++slot) {
                     if (slot == petSlots.length - 1 && pets[pet].targetState != -1) {
                        this.bonusRewardSlots[this.flashCounter++] = pet;
                     }
                  }
               }
            }

            // flashCounter is reused as a scratch counter for each pass.
            this.flashCounter = 0;

            for (int slot = 0; slot < petSlots.length; ++slot) {
               if (petSlots[slot][0] != -1) {
                  ++this.frameCount;
                  ++this.flashCounter;
               }
            }

            // Pet indices in slot order. The array has length 0 when every slot is empty.
            this.normalRewardSlots = new int[this.flashCounter];
            this.flashCounter = 0;

            for (int slot = 0; slot < petSlots.length; ++slot) {
               if (petSlots[slot][0] != -1) {
                  this.normalRewardSlots[this.flashCounter++] = petSlots[slot][0];
               }
            }
         }
      } else {
         dialogueOpen = false;
      }

      // These resets run for every mode, including mode 2.
      this.flashCounter = 0;
      this.battleState = 0;
      messageShown = false;
      this.cursorLocked = false;
      showMessage = true;
      this.needsLayout = true;
   }

   /**
    * Opens a dialog. It builds the index lists the dialog pages through, then records the previous
    * dialog in deferredOp.
    */
   public final void enterState(int dialog) {
      this.petCursor = 0;
      this.menuCursor = 0;
      int count = 0;
      needsRedraw = true;
      this.confirmOverwrite = false;
      switch (dialog) {
         case 6: {
            // The taskMain entry must be present as a decimal string. An absent key becomes
            // "null", and parseInt throws on it. taskCount must not exceed the rows of mainTasks.
            taskCount = Integer.parseInt(String.valueOf(saveData.get("taskMain")));
            if (taskCount != 0) {
               this.pageItemsA = new String[taskCount][2];

               for (int i = 0; i < taskCount; ++i) {
                  this.pageItemsA[i][0] = mainTasks[i][0];
                  this.pageItemsA[i][1] = mainTasks[i][1];
               }
            } else {
               // With no tasks, a single placeholder row is shown instead of an empty list.
               this.pageItemsA = new String[1][2];
               this.pageItemsA[0][0] = "\u76ee\u524d\u6ca1\u6709\u4efb\u52a1";
               this.pageItemsA[0][1] = "";
            }

            int openTasks = 0;

            for (int i = 0; i < sideTasks.length; ++i) {
               // Only side tasks whose third column is "1" are listed. The list is filled in the
               // same order as sideTasks.
               if (sideTasks[i][2].equals("1")) {
                  ++openTasks;
               }
            }

            if (openTasks == 0) {
               this.pageItemsB = new String[1][2];
               this.pageItemsB[0][0] = "\u76ee\u524d\u6ca1\u6709\u4efb\u52a1";
               this.pageItemsB[0][1] = "";
            } else {
               this.pageItemsB = new String[openTasks][2];
               int row = 0;

               for (int i = 0; i < sideTasks.length; ++i) {
                  if (sideTasks[i][2].equals("1")) {
                     this.pageItemsB[row][0] = sideTasks[i][0];
                     this.pageItemsB[row][1] = sideTasks[i][1];
                     ++row;
                  }
               }
            }
            break;
         }
         case 7: {
            itemName = "";
            showMessage = true;

            for (int i = 0; i < pets.length; ++i) {
               // A label of "-1" marks an empty pet slot.
               if (!pets[i].label.equals("-1")) {
                  ++count;
               }
            }

            int index = 0;
            // activeDialog still holds the dialog being left, because it is replaced only at the
            // end. When arriving from dialog 8, index 0 is reserved with -1.
            if (activeDialog == 8) {
               this.aliveIndices = new int[count + 1];
               this.aliveIndices[0] = -1;
               index = 1;
            } else {
               this.aliveIndices = new int[count];
            }

            for (int i = 0; i < pets.length; ++i) {
               if (!pets[i].label.equals("-1")) {
                  this.aliveIndices[index] = i;
                  ++index;
               }
            }

            if (dialog == 7) {
               // The portrait is loaded from /Image/<label>.png for the entry under petCursor,
               // which is 0 at this point.
               monsterImage = GameUtil.loadImage(String.valueOf(String.valueOf((new StringBuffer("/Image/")).append(pets[this.aliveIndices[this.petCursor]].label).append(".png"))));
            }
            break;
         }
         case 8: {
            for (int i = 0; i < petSlots.length; ++i) {
               if (petSlots[i][0] != -1) {
                  ++count;
               }
            }

            this.aliveIndices = new int[count];
            int index = 0;

            for (int i = 0; i < petSlots.length; ++i) {
               if (petSlots[i][0] != -1) {
                  // Occupied slots in slot order.
                  this.aliveIndices[index] = petSlots[i][0];
                  ++index;
               }
            }

            // Puts the cursor one past the pet in slot 0. Slot 0 holding pet 2 gives petCursor 3.
            // An empty slot 0 leaves it at 0.
            for (int i = 0; i < pets.length; ++i) {
               if (i == petSlots[0][0]) {
                  this.petCursor = i + 1;
               }
            }
            break;
         }
         case 9: {
            if (gameMode == 4) {
               // Unlike dialog 8, the list is ordered by pet index, not slot order. Slots {3, 1,
               // -1} give {1, 3}.
               for (int i = 0; i < pets.length; ++i) {
                  for (int slot = 0; slot < petSlots.length; ++slot) {
                     if (petSlots[slot][0] != -1 && i == petSlots[slot][0]) {
                        ++count;
                     }
                  }
               }

               this.aliveIndices = new int[count];
               int index = 0;

               for (int i = 0; i < pets.length; ++i) {
                  for (int slot = 0; slot < petSlots.length; ++slot) {
                     if (petSlots[slot][0] != -1 && i == petSlots[slot][0]) {
                        this.aliveIndices[index] = petSlots[slot][0];
                        ++index;
                     }
                  }
               }

               // At least one slot must be occupied, because entry 0 is read directly.
               monsterImage = GameUtil.loadImage(String.valueOf(String.valueOf((new StringBuffer("/Image/")).append(pets[this.aliveIndices[0]].label).append(".png"))));
            } else {
               itemName = "";
               showMessage = true;

               for (int i = 0; i < pets.length; ++i) {
                  if (!pets[i].label.equals("-1")) {
                     ++count;
                  }
               }

               int index = 0;
               if (activeDialog == 8) {
                  this.aliveIndices = new int[count + 1];
                  this.aliveIndices[0] = -1;
                  index = 1;
               } else {
                  this.aliveIndices = new int[count];
               }

               for (int i = 0; i < pets.length; ++i) {
                  if (!pets[i].label.equals("-1")) {
                     this.aliveIndices[index] = i;
                     ++index;
                  }
               }
            }
            break;
         }
         case 10:
            bigFrame = GameUtil.loadImage("/Image/fb22_big.png");
            break;
         case 11:
            fileIndex = 3;
            monsterImage = GameUtil.loadImage(String.valueOf(String.valueOf((new StringBuffer("/Image/guai")).append(monsterTable[30][1]).append(".png"))));
            break;
         case 14:
            needsRedraw = true;
            messageShown = false;
            purchaseConfirm = false;
            messageCounter = 0;
            break;
         case 16:
         // Both dialogs list every non-empty pet and show the first one's portrait.
         case 17: {
            for (int i = 0; i < pets.length; ++i) {
               if (!pets[i].label.equals("-1")) {
                  ++count;
               }
            }

            this.aliveIndices = new int[count];
            int index = 0;

            for (int i = 0; i < pets.length; ++i) {
               if (!pets[i].label.equals("-1")) {
                  this.aliveIndices[index] = i;
                  ++index;
               }
            }

            monsterImage = GameUtil.loadImage(String.valueOf(String.valueOf((new StringBuffer("/Image/")).append(pets[this.aliveIndices[this.petCursor]].label).append(".png"))));
            break;
         }
         case 18: {
            for (int i = 0; i < storage.length; ++i) {
               if (!storage[i].label.equals("-1")) {
                  ++count;
               }
            }

            // When storage is empty, only bagEmpty is set and aliveIndices keeps its old contents.
            if (count == 0) {
               this.bagEmpty = true;
            } else {
               this.bagEmpty = false;
               this.aliveIndices = new int[count];
               int index = 0;

               for (int i = 0; i < storage.length; ++i) {
                  if (!storage[i].label.equals("-1")) {
                     this.aliveIndices[index] = i;
                     ++index;
                  }
               }

               monsterImage = GameUtil.loadImage(String.valueOf(String.valueOf((new StringBuffer("/Image/")).append(storage[this.aliveIndices[this.petCursor]].label).append(".png"))));
            }
            break;
         }
         case 70: {
            // Same pet-index ordering as dialog 9 in mode 4.
            for (int i = 0; i < pets.length; ++i) {
               for (int slot = 0; slot < petSlots.length; ++slot) {
                  if (petSlots[slot][0] != -1 && i == petSlots[slot][0]) {
                     ++count;
                  }
               }
            }

            this.aliveIndices = new int[count];
            int index = 0;

            for (int i = 0; i < pets.length; ++i) {
               for (int slot = 0; slot < petSlots.length; ++slot) {
                  if (petSlots[slot][0] != -1 && i == petSlots[slot][0]) {
                     this.aliveIndices[index] = petSlots[slot][0];
                     ++index;
                  }
               }
            }

            monsterImage = GameUtil.loadImage(String.valueOf(String.valueOf((new StringBuffer("/Image/")).append(pets[this.aliveIndices[0]].label).append(".png"))));
            break;
         }
         case 72:
            needsRedraw = true;
            break;
         default:
            break;
      }

      fleeFlag = false;
      // Saving the old dialog must come before activeDialog is overwritten.
      this.deferredOp = activeDialog;
      activeDialog = dialog;
      this.menuCursor = 0;
      this.cursorLocked = false;
      // Key state is cleared on every dialog change except dialog 4.
      if (activeDialog != 4) {
         GameCanvas.getInstance().resetKeys();
      }
   }

   public static final void tick() {
      // Advances the shared script program counter by one.
      ScriptEngine.pc++;
   }
}
