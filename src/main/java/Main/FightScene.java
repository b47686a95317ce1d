package Main;

import game.render.GameUtil;
import game.render.ScrollLayer;
import game.render.Actor;
import game.render.SpriteLayerManager;
import game.render.TileRenderer;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import game.render.*;
import game.render.ImageCache;
import java.util.Enumeration;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Battle and menu scene. Most state is static, so it is shared by every instance and survives when
 * a new scene object is created.
 */
public final class FightScene implements GameData {
   public static int[] pixels;
   public static boolean inputEnabled;
   public static int commandIndex;
   public static int cursorIndex;
   int w;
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
   public String fightBackgroundName;
   public static int activePet;
   public String caption;
   public static String message;
   public static int[][] petSlots;
   long lastTick;
   long frameDelay;
   int counter;
   int dialogueProgress;
   public int[] enemyImagePos;
   public static Hashtable saveData;
   private TileRenderer mapLayer;
   public static byte layoutMode;
   public static int activeIndex;
   static int lastIndex;
   public static int screenHeight;
   public static int screenWidth;
   public static Actor[] actors;
   public static Vector fighterList;
   static Actor[] activeSprites;
   static Actor[] cursorSprites;
   int[] slotValues;
   public static Image[] uiImages;
   protected SpriteLayerManager camera;
   int frameIndex;
   int animFrame;
   boolean animating;
   private char[] digitBuffer;
   public static int frameCounter;
   int flashCounter;
   static int lastFighterIndex;
   int textScrollOffset;
   int cursorY;
   int scrollOffset;
   int animLevel;
   int frameCount;
   public static int gold;
   public static int previousMoveState;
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
   public int[] levelRange;
   public Image bgImage;
   int[] petImagePos;
   public static int actionCode2;
   public int actionCode;
   public static int activeTab;
   public String[] choices;
   public Actor activeFighter;
   boolean moveX;
   boolean moveY;
   public static FightScene instance;
   public long enterTime;
   public int petStatusRounds;
   static Image monsterImage;
   static Image enemyImage;
   public static Image iconImage;
   public static Image petStatusImage;
   public Image enemyStatusImage;
   static Image backgroundImage;
   public static Image blackImage;
   Image dialogImage;
   static Image mapNamesImage;
   static Image leftPointerImage;
   static Image buttonImage;
   static Image rightPointerImage;
   Image arrowImage1;
   static Image arrowImage2;
   Image arrowImage3;
   public static Image keyImage;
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
   public static boolean pendingRedraw;
   static boolean dialogueOpen;
   public static boolean flashing;
   public static boolean fadeOut;
   boolean newGameRequested;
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
   public static boolean taskTimerRunning;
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
   public static boolean gamePaused;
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
   public static boolean restoringSave;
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
   static int playerMoveState;
   public int previousMode;
   public int previousDialog = 0;
   static int friendBoxCount;
   public static int messageCounter;
   public static int selectedItem;
   public static int encounterRate;
   static String fightTag;
   public static String[][] sprites;
   static int maxCycle;
   public static int[] cursorPos;
   int pendingIndex;
   int loadStage;
   static int scrollRange;
   Random random;
   String[] labels;
   public static int stageTotal;
   public static String[] placeholders;
   public static String platformId;
   public static ScriptEngine mainScript;
   public static ScriptEngine subScript;
   public static String lastNotice;
   static int menuCursor;
   int petCursor;
   static int fileIndex;
   int currentPage;
   String[] pageLines;
   static int textPage;
   public static int guideStep;
   public static Actor[] pets;
   public static Actor[] storage;
   public static ScrollLayer hero;
   public static Actor cursorActor;
   public static Actor currentEntity;
   public static Actor infoPanel;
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
      autoEncounter = true;
      minRange = 20;
      maxRange = 30;
      maxCycle = 100;
      playerMoveState = 100;
      friendBoxCount = 0;
      frameCounter = 0;
      canSwitchPet = true;
      gamePaused = false;
      savedSlot = -1;
      cursorActor = new Actor();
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
      // petSkills is six by six and starts all zero.
      petSkills = new byte[6][6];
      // Column 0 of each slot holds a pet index, and -1 marks an empty slot. A fresh array is all
      // zeros, so every slot refers to pet 0 until it is assigned.
      petSlots = new int[3][2];
      // Slots stay null until filled. The scans in setState, enterState and applyAction read every
      // element, so all six must be set first.
      pets = new Actor[6];
      // Storage slots are scanned the same way by the storage dialog and must also be non-null.
      storage = new Actor[44];
      encounterRate = 100;
      stageTotal = 0;
      currentQuestId = -1;
      messageShown = false;
      resetPending = false;
      taskTimerRunning = false;
      cursorPos = new int[2];
      activeTab = 0;
      slotDone = new boolean[6];
      slotReady = new boolean[6];
      lastCommand = null;
      items = new Vector<>();
      treasures = new Vector<>();
      capturedFlags = new byte[50];
      // Three entries, one per pet slot.
      placeholders = new String[]{"\u7a7a", "\u7a7a", "\u7a7a"};
      saveRecordNames = new String[]{"xian1", "xian2", "xian3"};
      battleSlots = new Actor[2];
      infoPanel = new Actor();
      currentEntity = new Actor();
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
      levelRange = new int[2];
      anchorXs = new int[2];
      anchorYs = new int[2];
      petImagePos = new int[]{55, 230};
      enemyImagePos = new int[]{180, 130};
      petGlowPos = new int[]{55, 230};
      enemyGlowPos = new int[]{180, 130};
      // layoutMode is static and is read here, so it must be set before the scene is constructed.
      // The key image is loaded only for layout 2.
      if (layoutMode == 2) {
         keyImage = GameUtil.loadImage("/Image/key.png");
      }
      // The overlay buffer is sized from the canvas at construction. A 240 by 320 screen gives
      // 76800 ints. A later change of canvas size is not picked up.
      screenWidth = GameCanvas.screenWidth;
      screenHeight = GameCanvas.screenHeight;
      random = new Random();
      pixels = new int[screenWidth * screenHeight];
      // translucent black (0x88000000) overlay
      for (int i = 0; i < pixels.length; i++) {
         // Alpha 0x88 is 136 of 255, about 53 percent opacity.
         pixels[i] = -2013265920;
      }
      leftPointerImage = GameUtil.loadImage("/Image/jiantou.png");
      rightPointerImage = GameUtil.loadImage("/Image/jiantou22.png");
      backdropImage = GameUtil.loadImage("/Image/load.png");
      // One image per name, loaded from /Image/<name>.png.
      uiImages = new Image[uiImageNames.length];
      for (int i = 0; i < uiImages.length; i++) {
         uiImages[i] = GameUtil.loadImage(new StringBuffer().append("/Image/").append(uiImageNames[i]).append(".png").toString());
      }
      backgroundImage2 = shopImage = GameUtil.loadImage("/Image/shop_sms.png");
      digitImages = GameUtil.loadImage("/Image/ui_num10.png");
      // rank strip: four cells, rank 4 first
      rankImage = GameUtil.loadImage("/Image/rank.png");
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
   public final void applyAction(Actor entity, Actor other, int code) {
      this.actionCode = code;
      this.stepIndex = 0;
      this.animFrame = 0;
      this.drawTicks = 0;
      // The check uses a non-short-circuit &, so both null tests are evaluated. activeFighter is
      // used without a check and must already be set.
      if (code == 0 && (entity != null & other != null)) {
         autoLevel = false;
         this.activeFighter.animationType = -1;
         other.dodged = false;
         other.animationType = -1;
         entity.dodged = false;
         entity.animationType = -1;

         for (int i = 0; i < pets.length; ++i) {
            pets[i].hasLeveledUp = false;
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
         Actor slotPet = pets[petSlots[activePet][0]];
         this.activeFighter.boxesEnabled = true;
         slotPet.boxesEnabled = true;
      }

      // Both sprites are dereferenced without a null check. For code 5 they must be non-null, and
      // monsterImage and enemyImage must be loaded.
      if (code == 5) {
         if (other.animationType == 1) {
            // other attacks first. If both sprites are attacking, the anchor set by the second
            // block wins.
            this.resolveAttack(other, entity);
            // Centres horizontally on the monster image. With x 55 and a 40 pixel wide image,
            // anchorX is 75.
            this.anchorX = petImagePos[0] + monsterImage.getWidth() / 2;
            this.anchorY = petImagePos[1];
         }

         if (entity.animationType == 1) {
            this.resolveAttack(entity, other);
            this.anchorX = enemyImagePos[0];
            // Raises the anchor by the arrow's height, so it sits above the second enemy position.
            this.anchorY = enemyImagePos[1] - enemyImage.getHeight();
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
            this.loadStage = 0;
            scrollRange = 4;
            // Picks a random tip and appends ^, the same terminator used in the help and about
            // texts.
            this.hint = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(tipTexts[Math.abs(this.random.nextInt()) % tipTexts.length])))).append("^")));
            showMessage = true;
            if (showMessage) {
               GameUtil.wrapTextDebug(this.hint, screenWidth - 30);
               showMessage = false;
               textPage = 0;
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
               textPage = 0;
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
               loadMusic("/Image/2.mid");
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
               textPage = 0;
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
               // A pet counts only when it is absent from every slot and its equippedItem is not
               // -1. The last slot is reached only when no earlier slot held the pet.
               for (int slot = 0; slot < petSlots.length && (pet != petSlots[slot][0] || petSlots[slot][0] == -1); ++slot) {
                  if (slot == petSlots.length - 1 && pets[pet].equippedItem != -1) {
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

               // Example: slots hold 1, 3 and -1, and every equippedItem is set. This gives bonus
               // pets {0, 2, 4, 5}.
               for (int pet = 0; pet < pets.length; ++pet) {
                  for (int slot = 0; slot < petSlots.length && (pet != petSlots[slot][0] || petSlots[slot][0] == -1); ++slot) {
                     if (slot == petSlots.length - 1 && pets[pet].equippedItem != -1) {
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
      this.loadStage = 0;
      messageShown = false;
      this.cursorLocked = false;
      showMessage = true;
      this.needsLayout = true;
   }

   /**
    * Opens a dialog. It builds the index lists the dialog pages through, then records the previous
    * dialog in previousDialog.
    */
   public final void enterState(int dialog) {
      this.petCursor = 0;
      this.menuCursor = 0;
      this.listIndex = 0;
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
               this.petCursor = 1;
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
               // the first pet at this point.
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

            // Puts the cursor on slot 0's pet in the list that drawTeamSelect builds: the empty
            // entry, then the pets that are there. An empty slot 0 leaves it at 0.
            for (int i = 0; i < pets.length; ++i) {
               if (i <= petSlots[0][0] && !pets[i].label.equals("-1")) {
                  ++this.petCursor;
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
            fileIndex = categoryIndex = 3;
            monster = monsterImage = GameUtil.loadImage(String.valueOf(String.valueOf((new StringBuffer("/Image/guai")).append(monsterBook[30][1]).append(".png"))));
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
      this.previousDialog = activeDialog;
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

  long lastAnimStepTime;
  public int[] enemyGlowPos;
  public static int playerIndex;
  int focus;
  public int direction;
  public int enemyStatusRounds;
  boolean inScene;
  public static MapLoader loader;
  public static int selectedPetIndex;
  
  /**
   * Status statusId replaces the current one only if it is at least as high as the current one. A lower
   * one keeps the current status and only reloads its image. The flags and ratios below are set in
   * either case.
   */
  public final void applyStatus(Actor fighter, int statusId)
  {
    if (fighter.currentStatus <= statusId)
    {
      resetFighter(fighter);
      fighter.currentStatus = statusId;
      fighter.statusInflicted = true;
      petStatusImage = GameUtil.loadImage(new StringBuffer().append(
        "/Image/zt").append(statusId).append(".png").toString());
      petStatusRounds = 0;
    }
    else
    {
      petStatusImage = GameUtil.loadImage(new StringBuffer().append(
        "/Image/zt").append(fighter.currentStatus).append(".png").toString());
    }
    // Reset first so a status without its own text does not show the previous one.
    lastNotice = "";
    switch (statusId)
    {
    case 0: 
      fighter.looping = false;
      fighter.actionEnabled = false;
      fighter.canUseSkills = false;
      fighter.speedRatio = "1/2";
      lastNotice = "麻痹状态,";
      break;
    case 1: 
      fighter.actionEnabled = false;
      lastNotice = "禁锢状态,";
      break;
    case 2: 
      fighter.speedRatio = "1/2";
      fighter.attackRatio = "8/10";
      break;
    case 3: 
      break;
    case 4: 
      fighter.isPetrified = true;
      fighter.looping = false;
      fighter.actionEnabled = false;
      fighter.canUseSkills = false;
      fighter.speedStat = 0;
      fighter.defenseRatio = "125/100";
      fighter.speedRatio = "0";
      lastNotice = "石化状态,";
    }
    // The ratios must be set before computeStats, which reads them when rebuilding the stats.
    computeStats(fighter);
    buildMatchTable();
  }
  
  /**
   * This scales the current stats in place, so applying it twice compounds: speed 30 becomes 15,
   * then 7. The switch runs even when the status was not accepted above.
   */
  public final void applyStatusScaled(Actor fighter, int statusId)
  {
    if (fighter.currentStatus <= statusId)
    {
      resetFighter(fighter);
      fighter.currentStatus = statusId;
      fighter.statusInflicted = true;
      enemyStatusImage = GameUtil.loadImage(new StringBuffer().append(
        "/Image/zt").append(statusId).append(".png").toString());
      enemyStatusRounds = 0;
    }
    // Ratios are "numerator/denominator" strings applied directly to the stats
    switch (statusId)
    {
    case 0: 
      fighter.looping = false;
      fighter.actionEnabled = false;
      fighter.canUseSkills = false;
      fighter.speedRatio = "1/2";
      fighter.speedStat = (fighter.speedStat * parseRatio(fighter.speedRatio)[0] / parseRatio(fighter.speedRatio)[1]);
      return;
    case 1: 
      fighter.actionEnabled = false;
      fighter.catchRatio = "125/100";
      return;
    case 2: 
      fighter.speedRatio = "1/2";
      fighter.attackRatio = "8/10";
      fighter.speedStat = (fighter.speedStat * parseRatio(fighter.speedRatio)[0] / parseRatio(fighter.speedRatio)[1]);
      // Multiplying before dividing keeps integer precision: attack 25 × 8 / 10 gives 20.
      fighter.attackStat = (fighter.attackStat * parseRatio(fighter.attackRatio)[0] / parseRatio(fighter.attackRatio)[1]);
      return;
    case 3: 
      return;
    case 4: 
      fighter.defenseRatio = "125/100";
      fighter.isPetrified = true;
      fighter.looping = false;
      fighter.actionEnabled = false;
      fighter.canUseSkills = false;
      fighter.speedStat = 0;
      // Defense 10 × 125 / 100 gives 12, with the fraction truncated.
      fighter.defenseStat = (fighter.defenseStat * parseRatio(fighter.defenseRatio)[0] / parseRatio(fighter.defenseRatio)[1]);
      fighter.speedRatio = "0";
    }
  }
  
  /**
   * Types 0 and 1 load with mode 2, others with 0. For type 0, pose is a facing for
   * setFacing. Otherwise it is a frame digit followed by a facing letter, so "3R" is frame 3 drawn
   * unmirrored.
   */
  public final void addEntity(String name, String pose, int[] tile, String unused, int type)
  {
    byte loadMode = 0;
    if ((type == 0) || (type == 1)) {
      loadMode = 2;
    }
    loader.load(
      new StringBuffer().append("/sr/").append(name).append(".sr").toString(), loadMode);
    SpriteData spriteData = new SpriteData(loader.stateFrames, loader.objects, loader.codeTable2, type);
    Actor entity = new Actor(spriteData);
    if (type == 0) {
      setFacing(entity, pose);
    } else {
      // first character is the frame, second the facing ("R" or other)
      setEntityFrame(entity, Integer.parseInt(pose.substring(0, 1)), pose.substring(1, 2), -1);
    }
    entity.label = name;
    entity.hitIds = new int[25];
    // Tile coordinates become pixels plus 8, so column 3 with tileWidth 16 gives x 56.
    entity.setPosition(tile[0] * tileWidth + 8, tile[1] * tileHeight + 8);
    name.equals("player");
    // playerIndex takes lastFighterIndex after the increment. It matches the player's position in
    // fighterList only if lastFighterIndex started one below the list size.
    lastFighterIndex += 1;
    if (name.equals("player")) {
      playerIndex = lastFighterIndex;
    }
    fighterList.addElement(entity);
  }
  
  /**
   * Images keep the order of names, so image i belongs to name i.
   */
  public final void loadMonsterImages(Vector names)
  {
    Image[] loadedImages = new Image[names.size()];
    String petImageName = 
      new StringBuffer().append("guai").append(petSlots[activePet][1]).append(".png").toString();
    for (int i = 0; i < names.size(); i++)
    {
      loadedImages[i] = GameUtil.loadImage(
        new StringBuffer().append("/Image/").append((String)names.elementAt(i)).toString());
      names.elementAt(i);
      ((String)names.elementAt(i)).equals(petImageName);
    }
    new ImageCache(loader.entries, loadedImages);
  }
  
  public final void loadMap(String mapName)
  {
    loader.load(
      new StringBuffer().append("/dat/").append(mapName).append(".dat").toString(), (byte)1);
    // each entry is 7 values wide; the first 6 are used
    int entryCount = loader.entries.length / 7;
    SpriteList spriteList = new SpriteList(entryCount);
    for (int j = 0; j < entryCount; j++)
    {
      spriteList.add(loader.entries[0 + j * 7], loader.entries[1 + j * 7], loader.entries[2 + j * 7], loader.entries[3 + j * 7], loader.entries[4 + j * 7],
        loader.entries[5 + j * 7]);
    }
    mapLayer = new TileRenderer(spriteList, loader.tileIds, loader.tileMeta, tileWidth, tileHeight);
    for (int j = 0; j < loader.extras.length; j++) {
      loadObjects(loader.extras[j]);
    }
  }
  
  public final void loadObjects(byte[] objectData)
  {
    // first byte is the object type, followed by (row, column) pairs
    byte type = objectData[0];
    // The type is one-based, so type 1 uses loader.paths[0].
    SpriteData spriteData = new SpriteData(loader.paths[(type - 1)], loader.doors, loader.codeTable, 2);
    // Byte 1 is skipped. Pairs start at index 2 and a trailing odd byte is ignored, so [type, x,
    // r0, c0, r1, c1] gives obj-type-0 and obj-type-1, each centred in its tile. Bytes are signed,
    // so values above 127 read as negative.
    for (int j = 1; j < objectData.length / 2; j++)
    {
      Actor entity = new Actor(spriteData);
      entity.setPosition(objectData[(j * 2 + 1)] * tileWidth + tileWidth / 2, objectData[(j * 2)] * tileHeight + tileHeight / 2);
      entity.label = new StringBuffer().append("obj-").append(type).append("-").append(j - 1).toString();
      addFighter(entity);
    }
  }
  
  /**
   * The renderer and actors are built from fighterList before the player's state is touched. A
   * previous state of 25 to 28 puts the player back on foot, and a selected pet restores that
   * pet's riding state.
   */
  public final void centerCamera()
  {
    loadMonsterImages(loader.stringPool);
    initRenderer();
    refreshEntities();
    if (playerIndex != -1)
    {
      if ((previousMoveState == 25) || (previousMoveState == 26) || (previousMoveState == 27) || 
        (previousMoveState == 28)) {
        setPlayerState(actors[playerIndex], 100, -1);
      }
      if (selectedPetIndex != 0) {
        setPlayerState(actors[playerIndex], 
          petTable[(selectedPetIndex - 1)][1], -1);
      }
    }
    confirmPending = false;
    for (int i = 0; i < 
      UiPainter.getInstance().quantities.length; i++) {
      UiPainter.getInstance().quantities[i] = 1;
    }
    if (playerIndex != -1 && actors[playerIndex] != null) {
      // Scrolls by the player's offset from the view centre. With player x 200, scrollX 0 and
      // viewWidth 176 the scroll is 112.
      this.camera.scrollLayer(0, 0, actors[playerIndex].posX -  
        (hero.scrollX + (hero.viewWidth >> 1)), actors[playerIndex].posY - 
        (hero.scrollY + (hero.viewHeight >> 1)));
    }
  }
  
  /**
   * On entering the scene or after a confirmation, the player moves to cursorPos and faces
   * direction 1 to 4 as up, down, left, right. Other values keep the facing. restoringSave is
   * cleared so this happens once.
   */
  public final void updateEntities()
  {
    if ((inScene) || (restoringSave))
    {
      actors[playerIndex].posX = cursorPos[0];
      actors[playerIndex].posY = cursorPos[1];
      actors[playerIndex].facingDirection = direction;
      if (direction == 1) {
        setFacing(actors[playerIndex], "U");
      } else if (direction == 2) {
        setFacing(actors[playerIndex], "D");
      } else if (direction == 3) {
        setFacing(actors[playerIndex], "L");
      } else if (direction == 4) {
        setFacing(actors[playerIndex], "R");
      }
      restoringSave = false;
    }
    for (int j = 0; j < actors.length; j++) {
      actors[j].collectBoxes();
    }
    setState(2);
  }
  
  /**
   * loader is shared, so its fields must be read right after this load, before any other load. One
   * image is loaded per loader.labels entry, in order.
   */
  public static final Actor createEntity(String name, int mode)
  {
    String monsterName = "";
    // monster sprites share the "guai8" script; the real name is kept as label
    if ((name.indexOf("guai") != -1) && (name.indexOf("zhua") == -1))
    {
      monsterName = name;
      name = "guai8";
    }
    loader.load(
      new StringBuffer().append("/sr/").append(name).append(".sr").toString(), (byte)4);
    Actor entity = new Actor(new SpriteData(loader.stateFrames, loader.objects, loader.codeTable2, mode));
    entity.images = new Image[loader.labels.length];
    for (int i = 0; i < entity.images.length; i++) {
      entity.images[i] = GameUtil.loadImage(
        new StringBuffer().append("/Image/").append(loader.labels[i]).toString());
    }
    // Only monster sprites get their name as a label here, so callers such as loadSelectUi set
    // their own.
    entity.label = monsterName;
    return entity;
  }
  
  public final void loadSelectUi()
  {
    cursorSprites = new Actor[1];
    cursorSprites[0] = createEntity("ui_select", 5);
    cursorSprites[0].label = "ui_select";
    cursorSprites[0].requestedState = 0;
  }
  
  public final void initRenderer()
  {
    viewWidth = screenWidth;
    viewHeight = screenHeight;
    hero = new ScrollLayer(viewX, viewY, viewWidth, viewHeight, 
      tileWidth, tileHeight, 0, true);
    camera = new SpriteLayerManager();
    camera.setTileMaps(mapLayer);
    camera.setSprites(buildEntityArray());
    camera.setLayers(hero);
    camera.resetLayers();
  }
  
  /**
   * Even states 100 to 108 are resting and go to handleRestingInput, which moves to the odd state one
   * higher. Odd states 101 to 109 go to handleMovingInput, which drops back to the even state when
   * no direction is held. Other states get no direction input.
   */
  public final void updatePlayer()
  {
    switch (playerMoveState)
    {
    case 100: 
    case 102: 
    case 104: 
    case 106: 
    case 108: 
      handleRestingInput();
      break;
    case 101: 
    case 103: 
    case 105: 
    case 107: 
    case 109: 
      handleMovingInput();
    }
    // Movement is applied before the pet key is read. A blocked move zeroes the step so it is not
    // retried on the next frame.
    collided = this.camera.moveSprite(playerIndex, 0, 
      actors[playerIndex].moveStepX, actors[playerIndex].moveStepY);
    if (collided)
    {
      actors[playerIndex].moveStepX = 0;
      actors[playerIndex].moveStepY = 0;
    }
    if (GameCanvas.getInstance().isKeyZero())
    {
      int rideableCount = 0;
      if (!canSwitchPet)
      {
        messageShown = true;
        showMessage = true;
        message = "不能切换";
        return;
      }
      // count rideable pets in the bag
      for (int j = 0; j < pets.length; j++) {
        for (int k = 0; k < petTable.length; k++) {
          if (pets[j].modelNumber == petTable[k][0]) {
            rideableCount++;
          }
        }
      }
      if (rideableCount == 0)
      {
        messageShown = true;
        showMessage = true;
        message = "背包中没有可骑的仙宠";
        return;
      }
      // entry 0 is walking on foot, the rest are the rideable pets
      petRoster = new int[rideableCount + 1][2];
      petRoster[0][0] = 100;
      petRoster[0][1] = 0;
      int row = 1;
      for (int k = 0; k < pets.length; k++) {
        for (int m = 0; m < petTable.length; m++) {
          if (pets[k].modelNumber == petTable[m][0])
          {
            petRoster[row][0] = petTable[m][1];
            // The stored index is the table row plus one, so 0 always means on foot. centerCamera
            // subtracts the one again.
            petRoster[(row++)][1] = (m + 1);
          }
        }
      }
      // Each press advances one entry and wraps. With two rideable pets the cursor runs 0, 1, 2,
      // 0, and entry 0 gives state 100.
      if (menuCursor < petRoster.length - 1) {
        menuCursor += 1;
      } else {
        menuCursor = 0;
      }
      selectedPetIndex = petRoster[menuCursor][1];
      setPlayerState(actors[playerIndex], petRoster[menuCursor][0], -1);
      
      actors[playerIndex].moveStepY = 5;
      // Clearing the keys makes one press move exactly one entry.
      GameCanvas.getInstance().resetKeys();
    }
  }
  
  /**
   * Runs only in a resting state. Keys are checked in the order left, right, up, down, so one
   * direction applies per frame. Priority encodes facing as 1 up, 2 down, 3 left, 4 right, and
   * each step is 6 pixels.
   */
  private void handleRestingInput()
  {
    actors[playerIndex].moveStepX = 0;
    // While savedSlot is 1 the vertical step is kept, such as the 5 set after switching pets.
    if (savedSlot != 1) {
      actors[playerIndex].moveStepY = 0;
    }
    int movingState = 0;
    if (playerMoveState == 100) {
      movingState = 101;
    } else if (playerMoveState == 108) {
      movingState = 109;
    } else if (playerMoveState == 104) {
      movingState = 105;
    } else if (playerMoveState == 106) {
      movingState = 107;
    } else if (playerMoveState == 102) {
      movingState = 103;
    }
    if (GameCanvas.getInstance().isLeft())
    {
      actors[playerIndex].moveStepX = -6;
      actors[playerIndex].moveStepY = 0;
      actors[playerIndex].facingDirection = 3;
      setPlayerState(actors[playerIndex], movingState, -1);
    }
    else if (GameCanvas.getInstance().isRight())
    {
      actors[playerIndex].moveStepX = 6;
      actors[playerIndex].moveStepY = 0;
      actors[playerIndex].facingDirection = 4;
      setPlayerState(actors[playerIndex], movingState, -1);
    }
    else if (GameCanvas.getInstance().isUp())
    {
      actors[playerIndex].moveStepY = -6;
      actors[playerIndex].moveStepX = 0;
      actors[playerIndex].facingDirection = 1;
      setPlayerState(actors[playerIndex], movingState, -1);
    }
    else if (GameCanvas.getInstance().isDown())
    {
      actors[playerIndex].moveStepY = 6;
      actors[playerIndex].moveStepX = 0;
      actors[playerIndex].facingDirection = 2;
      
      setPlayerState(actors[playerIndex], movingState, -1);
    }
  }
  
  /**
   * Runs only in a moving state. movingState keeps the current state and restingState is its
   * resting counterpart.
   */
  private void handleMovingInput()
  {
    tickCounter += 1;
    // Encounters are checked only while no script is running, the sprite is not in animation 24
    // and the script opcode is not 50.
    if ((ScriptEngine.finished) && 
      (actors[playerIndex].requestedState != 24) && 
      (ScriptEngine.opcode != 50)) {
      checkEncounter();
    }
    int movingState = 0;int restingState = 0;
    if (playerMoveState == 101)
    {
      movingState = 101;
      restingState = 100;
    }
    else if (playerMoveState == 109)
    {
      movingState = 109;
      restingState = 108;
    }
    else if (playerMoveState == 105)
    {
      movingState = 105;
      restingState = 104;
    }
    else if (playerMoveState == 107)
    {
      movingState = 107;
      restingState = 106;
    }
    else if (playerMoveState == 103)
    {
      movingState = 103;
      restingState = 102;
    }
    if (GameCanvas.getInstance().isLeft())
    {
      actors[playerIndex].moveStepX = -6;
      actors[playerIndex].moveStepY = 0;
      actors[playerIndex].facingDirection = 3;
      setPlayerState(actors[playerIndex], movingState, -1);
      actors[playerIndex].setDrawMode((byte)2);
    }
    else if (GameCanvas.getInstance().isRight())
    {
      actors[playerIndex].moveStepX = 6;
      actors[playerIndex].moveStepY = 0;
      actors[playerIndex].facingDirection = 4;
      setPlayerState(actors[playerIndex], movingState, -1);
      
      actors[playerIndex].setDrawMode((byte)0);
    }
    else if (GameCanvas.getInstance().isUp())
    {
      actors[playerIndex].moveStepY = -6;
      actors[playerIndex].moveStepX = 0;
      // In animation 24, up and down keep the side facing taken from the draw mode instead of
      // turning the sprite.
      if (actors[playerIndex].requestedState == 24)
      {
        if (actors[playerIndex].drawMode == 0) {
          actors[playerIndex].facingDirection = 4;
          actors[playerIndex].setDrawMode((byte)0);
        } else {
          actors[playerIndex].facingDirection = 3;
          actors[playerIndex].setDrawMode((byte)2);
        }
      }
      else
      {
        actors[playerIndex].facingDirection = 1;
        actors[playerIndex].setDrawMode((byte)0);
      }
      setPlayerState(actors[playerIndex], movingState, -1);
    }
    else if (GameCanvas.getInstance().isDown())
    {
      actors[playerIndex].moveStepY = 6;
      actors[playerIndex].moveStepX = 0;
      if (actors[playerIndex].requestedState == 24)
      {
        if (actors[playerIndex].drawMode == 0) {
          actors[playerIndex].facingDirection = 4;
          actors[playerIndex].setDrawMode((byte)0);
        } else {
          actors[playerIndex].facingDirection = 3;
          actors[playerIndex].setDrawMode((byte)2);
        }
      }
      else
      {
        actors[playerIndex].facingDirection = 2;
        actors[playerIndex].setDrawMode((byte)0);
      }
      setPlayerState(actors[playerIndex], movingState, -1);
    }
    else if ((playerMoveState != 25) && (playerMoveState != 26) && 
      (playerMoveState != 27))
    {
      if (playerMoveState == 28) {
        return;
      }
      // The sprite stops only when activeIndex is -1. Otherwise it keeps its state and step.
      if (activeIndex == -1)
      {
        actors[playerIndex].moveStepY = 0;
        actors[playerIndex].moveStepX = 0;
        setPlayerState(actors[playerIndex], restingState, -1);
      }
    }
  }
  
  /**
   * "R" draws unmirrored and any other facing mirrored. The state is forced even if already set.
   */
  public static final void setEntityFrame(Actor sprite, int state, String facing, int loopLimit)
  {
    sprite.requestedState = state;
    sprite.loopLimit = loopLimit;
    sprite.setState(state, true);
    if (facing.equals("R")) {
      sprite.setDrawMode((byte)0);
    } else {
      sprite.setDrawMode((byte)2);
    }
  }
  
  /**
   * Switches and saves the player's movement state. previousMoveState keeps the previous state, so it must be
   * copied before playerMoveState is overwritten. centerCamera reads it to leave states 25 to 28.
   */
  public static final void setPlayerState(Actor player, int state, int loopLimit)
  {
    player.loopsPlayed = 0;
    player.loopLimit = loopLimit;
    previousMoveState = playerMoveState;
    playerMoveState = state;
    saveData.put("playerState", String.valueOf(state));
    // states 100..109 pick an animation from the facing; draw mode 2 mirrors it
    switch (playerMoveState)
    {
    // For states 100 to 107 the animation is 3 × (state − 100), plus 0 for up, 1 for down and 2
    // for either side, with left drawn mirrored. For example, state 104 facing left plays
    // animation 14 in draw mode 2.
    case 100: 
        // tickCounter wraps to 0 only when resting state 100 is entered. handleMovingInput is what
        // advances it.
        if (tickCounter >= maxCycle)
            tickCounter = 0;
        // In every case a priority outside 1 to 4 leaves the animation unchanged.
        if (player.facingDirection == 1) {
            player.setState(0, false);
            player.setDrawMode((byte) 0);
        } else if (player.facingDirection == 2) {
            player.setState(1, false);
            player.setDrawMode((byte) 0);
        } else if (player.facingDirection == 3) {
            player.setState(2, false);
            player.setDrawMode((byte) 2);
        } else if (player.facingDirection == 4) {
            player.setState(2, false);
            player.setDrawMode((byte) 0);
        }
        break;
      case 101: 
        if (player.facingDirection == 1)
        {
          player.setState(3, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 2)
        {
          player.setState(4, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 3)
        {
          player.setState(5, false);
          player.setDrawMode((byte)2);
        }
        else if (player.facingDirection == 4)
        {
          player.setState(5, false);
          player.setDrawMode((byte)0);
        }
        break;
      case 102: 
        if (player.facingDirection == 1)
        {
          player.setState(6, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 2)
        {
          player.setState(7, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 3)
        {
          player.setState(8, false);
          player.setDrawMode((byte)2);
        }
        else if (player.facingDirection == 4)
        {
          player.setState(8, false);
          player.setDrawMode((byte)0);
        }
        break;
      case 103: 
        if (player.facingDirection == 1)
        {
          player.setState(9, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 2)
        {
          player.setState(10, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 3)
        {
          player.setState(11, false);
          player.setDrawMode((byte)2);
        }
        else if (player.facingDirection == 4)
        {
          player.setState(11, false);
          player.setDrawMode((byte)0);
        }
        break;
      case 104: 
        if (player.facingDirection == 1)
        {
          player.setState(12, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 2)
        {
          player.setState(13, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 3)
        {
          player.setState(14, false);
          player.setDrawMode((byte)2);
        }
        else if (player.facingDirection == 4)
        {
          player.setState(14, false);
          player.setDrawMode((byte)0);
        }
        break;
      case 105: 
        if (player.facingDirection == 1)
        {
          player.setState(15, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 2)
        {
          player.setState(16, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 3)
        {
          player.setState(17, false);
          player.setDrawMode((byte)2);
        }
        else if (player.facingDirection == 4)
        {
          player.setState(17, false);
          player.setDrawMode((byte)0);
        }
        break;
      case 106: 
        if (player.facingDirection == 1)
        {
          player.setState(18, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 2)
        {
          player.setState(19, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 3)
        {
          player.setState(20, false);
          player.setDrawMode((byte)2);
        }
        else if (player.facingDirection == 4)
        {
          player.setState(20, false);
          player.setDrawMode((byte)0);
        }
        break;
      case 107: 
        if (player.facingDirection == 1)
        {
          player.setState(21, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 2)
        {
          player.setState(22, false);
          player.setDrawMode((byte)0);
        }
        else if (player.facingDirection == 3)
        {
          player.setState(23, false);
          player.setDrawMode((byte)2);
        }
        else if (player.facingDirection == 4)
        {
          player.setState(23, false);
          player.setDrawMode((byte)0);
        }
        break;
      // States 108 and 109 use animation 24 for every facing. Up and down turn priority into 3 or
      // 4 and keep the current draw mode, so the sprite stays side-on.
      case 108: 
        if (player.facingDirection == 1)
        {
          player.setState(24, false);
          if (player.drawMode == 0)
          {
            player.setDrawMode((byte)0);
            player.facingDirection = 3;
          }
          else
          {
            player.setDrawMode((byte)2);
            player.facingDirection = 4;
          }
        }
        else if (player.facingDirection == 2)
        {
          player.setState(24, false);
          if (player.drawMode == 2)
          {
            player.setDrawMode((byte)2);
            player.facingDirection = 4;
          }
          else
          {
            player.facingDirection = 3;
            player.setDrawMode((byte)0);
          }
        }
        else if (player.facingDirection == 3)
        {
          player.setState(24, false);
          player.setDrawMode((byte)2);
        }
        else if (player.facingDirection == 4)
        {
          player.setState(24, false);
          player.setDrawMode((byte)0);
        }
        break;
      case 109: 
        if (player.facingDirection == 1)
        {
          player.setState(24, false);
          if (player.drawMode == 0)
          {
            player.setDrawMode((byte)0);
            player.facingDirection = 3;
          }
          else
          {
            player.setDrawMode((byte)2);
            player.facingDirection = 4;
          }
        }
        else if (player.facingDirection == 2)
        {
          player.setState(24, false);
          if (player.drawMode == 2)
          {
            player.setDrawMode((byte)2);
            player.facingDirection = 4;
          }
          else
          {
            player.facingDirection = 3;
            player.setDrawMode((byte)0);
          }
        }
        else if (player.facingDirection == 3)
        {
          player.setState(24, false);
          player.setDrawMode((byte)2);
        }
        else if (player.facingDirection == 4)
        {
          player.setState(24, false);
          player.setDrawMode((byte)0);
        }
        break;
      // A state outside 100 to 109 is used directly as the animation index and forced on.
      default: 
        System.out.println("=WW######");
        player.setState(state, true);
    }
  }
  
  public final void refreshEntities()
  {
    actors = buildEntityArray();
  }
  
  /**
   * Rebuilds derived stats from base stats, level and rank with integer division. With level 10,
   * rank 1, vitality 5, spirit 4, strength 6, endurance 5 and agility 7 this gives maxHp 77, maxMp
   * 52, attack 8, evasion 15, defense 5, speed 20 (10 after the ratio) and expToNext 110.
   */
  public final void computeStats(Actor fighter)
  {
    fighter.maxHitPoints = (fighter.baseVitality - 1) * (fighter.fighterLevel + 1) + 11 + 22 * fighter.fighterRank;
    fighter.maxManaPoints = (fighter.baseSpirit * (fighter.fighterLevel - 1) + 15 + fighter.fighterRank);
    fighter.attackStat = 
      ((fighter.baseStrength + fighter.fighterRank + 5) * fighter.fighterLevel / 20 + fighter.fighterRank + 1);
    fighter.luckStat = 
      (fighter.baseEndurance * (fighter.fighterLevel + 10) / 16 + 19 + 3 * fighter.fighterRank);
    // A status's attack ratio (attackRatio) scales the attack and its defense ratio (defenseRatio) the
    // defense, as applyStatusScaled does.
    fighter.attackStat = (fighter.attackStat * parseRatio(fighter.attackRatio)[0] / parseRatio(fighter.attackRatio)[1]);
    fighter.evasionStat = 
      ((2 * fighter.baseAgility + fighter.baseSpirit + fighter.baseStrength) * fighter.fighterLevel / 50 + 3 * fighter.fighterRank + 8);
    fighter.defenseStat = (
      (fighter.baseVitality - 1) * fighter.fighterLevel / 10 + 3 * fighter.fighterRank - 2);
    fighter.defenseStat = (fighter.defenseStat * parseRatio(fighter.defenseRatio)[0] / parseRatio(fighter.defenseRatio)[1]);
    fighter.speedStat = 
      ((fighter.baseAgility + fighter.baseEndurance - 3) * (fighter.fighterLevel - 1) / 20 + 16);
    
    // speedRatio is always set to one half here, whatever the status set: the battle's
    // frame check (stepBattle) counts a status's rounds against this halved speed.
    fighter.speedRatio = "1/2";
    fighter.speedStat = (fighter.speedStat * parseRatio(fighter.speedRatio)[0] / parseRatio(fighter.speedRatio)[1]);
    fighter.expToLevelUp = 
      ((fighter.fighterLevel + 9 * fighter.fighterRank * fighter.fighterRank - 8) * fighter.fighterLevel);
    // The equipped treasure's bonus goes on at every rebuild, so it stands until 卸下 clears
    // equippedItem; the exp share (expSharePercent) has no base of its own and starts from none.
    // Example: maxHitPoints 200 at 5% becomes 210.
    fighter.expSharePercent = 0;
    switch (fighter.equippedItem)
    {
    case 22: fighter.maxHitPoints = fighter.maxHitPoints + fighter.maxHitPoints * 5 / 100; break;
    case 23: fighter.maxHitPoints = fighter.maxHitPoints + fighter.maxHitPoints * 10 / 100; break;
    case 24: fighter.maxManaPoints = fighter.maxManaPoints + fighter.maxManaPoints * 5 / 100; break;
    case 25: fighter.maxManaPoints = fighter.maxManaPoints + fighter.maxManaPoints * 10 / 100; break;
    case 26: fighter.expSharePercent = 40; break;
    case 27: fighter.expSharePercent = 60; break;
    case 28: fighter.attackStat = fighter.attackStat + 5; break;
    case 29: fighter.attackStat = fighter.attackStat + 10; break;
    case 30: fighter.luckStat = fighter.luckStat + 5; break;
    case 31: fighter.luckStat = fighter.luckStat + 10; break;
    case 32: fighter.defenseStat = fighter.defenseStat + 5; break;
    case 33: fighter.defenseStat = fighter.defenseStat + 10; break;
    case 34: fighter.evasionStat = fighter.evasionStat + 5; break;
    case 35: fighter.evasionStat = fighter.evasionStat + 10; break;
    case 36: fighter.speedStat = fighter.speedStat + 5; break;
    case 37: fighter.speedStat = fighter.speedStat + 10; break;
    case 38: fighter.alpha = fighter.alpha + fighter.alpha * 20 / 100; break;
    case 39: fighter.alpha = fighter.alpha + fighter.alpha * 30 / 100; break;
    }
  }
  
  /**
   * Returns null when fighterList is empty. Otherwise the order matches fighterList, so actor
   * indexes are list positions.
   */
  private Actor[] buildEntityArray()
  {
    if (fighterList.size() <= 0) {
      return null;
    }
    Actor[] entities = new Actor[fighterList.size()];
    for (int i = 0; i < entities.length; i++) {
      entities[i] = ((Actor)fighterList.elementAt(i));
    }
    return entities;
  }
  
  /**
   * damageDealt is updated only when the focus is -1.
   */
  public final void setFocus(int newFocus, int amount)
  {
    focus = newFocus;
    if (focus == -1) {
      damageDealt = amount;
    }
  }
  
  public final void setLabels(int count, String[] newLabels)
  {
    labels = newLabels;
  }
  
  /**
   * Keeps one stack per item id. The first stack with the same id is incremented, and a new stack
   * of 1 is appended only after the last one has been checked. The id must be a valid row of
   * GameData.ITEM_TABLE.
   */
  final void addTreasureItem(int itemId)
  {
    if (treasures.size() != 0) {
      for (int i = 0; i < treasures.size(); i++)
      {
        ItemStack stack = (ItemStack)treasures.elementAt(i);
        if (stack.itemId == itemId)
        {
          stack.count += 1;
          hasItemReward = true;
          itemName = GameData.ITEM_TABLE[stack.itemId][0];
          break;
        }
        if (i == treasures.size() - 1)
        {
          ItemStack newStack = new ItemStack(itemId, 1);
          treasures.addElement(newStack);
          hasItemReward = true;
          itemName = GameData.ITEM_TABLE[newStack.itemId][0];
          break;
        }
      }
      return;
    }
    ItemStack stack = new ItemStack(itemId, 1);
    treasures.addElement(stack);
    hasItemReward = true;
    itemName = GameData.ITEM_TABLE[stack.itemId][0];
  }

    public String defaultPak;
    public static String extraId;
    int cameraTargetY;
    public static int healAmount;
    int[] petGlowPos;
    public static int fightMode;
    public String[] monsterNames;
    static Image rankImage;
    static Image dodgeImage;
    static Image glowImage;
    static String[] saveRecordNames;
    public static String currentMap;
    public static ScriptEngine battle;
    public static String currentScript;
    public static Actor[] battleSlots;
    String dialogText;

    final void addUsableItem(int itemId) {
        ItemStack stack = null;
        // Same merge rule as the shops: an existing entry gains one, otherwise a new entry is
        // added. Every path marks a reward and records its name from column 0.
        if (items.size() != 0) {
            for (int i = 0; i < items.size(); i++) {
                stack = (ItemStack) items.elementAt(i);
                if (stack.itemId == itemId) {
                    stack.count += 1;
                    this.hasItemReward = true;
                    this.itemName = ITEM_TABLE[stack.itemId][0];
                    break;
                } else if (i == items.size() - 1) {
                    ItemStack newStack = new ItemStack(itemId, 1);
                    items.addElement(newStack);
                    this.hasItemReward = true;
                    this.itemName = ITEM_TABLE[newStack.itemId][0];
                    break;
                }
            }
            return;
        }
        ItemStack newStack = new ItemStack(itemId, 1);
        items.addElement(newStack);
        this.hasItemReward = true;
        this.itemName = ITEM_TABLE[newStack.itemId][0];
    }

    public final void placeSprite(int tile, int value) {
        this.camera.setTile(tile, value, 10);
    }

    public final void initFight(String fightName, String[] spids, String rate, int[] levels, String pakName, String unused) {
        this.fightBackgroundName = fightName;
        this.defaultPak = pakName;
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
        // levelRange must already be allocated; only the first two values of levels are read.
        this.levelRange[0] = levels[0];
        this.levelRange[1] = levels[1];
    }

    public final void initSingleFight(String fightName, String spid, String level, String pakName, String driftFlag, String newExtraId) {
        this.fightBackgroundName = fightName;
        this.defaultPak = pakName;
        extraId = newExtraId;
        // "-1" means no extra id.
        if (extraId.equals("-1")) {
            extraId = null;
        }
        this.monsterNames = new String[1];
        this.monsterNames[0] = spid;
        // A single fight uses one level for both bounds.
        this.levelRange[0] = Integer.parseInt(level);
        this.levelRange[1] = Integer.parseInt(level);
        // Only "0" turns drift off; any other value turns it on.
        if (driftFlag.equals("0")) {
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
    public final int fillEmptySlot(Actor[] battleSlots, Actor fighter) {
        int filled = 0;
        for (int i = 0; i < battleSlots.length; i++) {
            if (battleSlots[i].label.equals("-1")) {
                battleSlots[i].hitPoints = fighter.hitPoints;
                battleSlots[i].manaPoints = 0;
                battleSlots[i].label = fighter.label;
                battleSlots[i].fighterLevel = fighter.fighterLevel;
                battleSlots[i].elementType = fighter.elementType;
                battleSlots[i].name = fighter.name;
                // The label must be longer than four characters, with digits from the fifth
                // character on. A label whose tail is "12" gives modelNumber 12.
                battleSlots[i].modelNumber = Integer.parseInt(fighter.label.substring(4, fighter.label.length()));
                applyTableStats(battleSlots[i]);
                filled++;
                break;
            }
        }
        return filled;
    }

    public final void advanceGuide(String params, String params2) {
        if (guideStep == 1) {
            enterState(72);
            this.actionCode2 = 5;
        }
    }

    public final void addFighter(Actor fighter) {
        lastFighterIndex++;
        fighterList.addElement(fighter);
    }

    /**
     * Every value comes as text. flipText turns the flip on only when it is exactly "true", and
     * xText and yText are the position.
     */
    public final void loadFighter(String id, String name, String speedText, String frameStartText, String frameEndText, String flipText, String xText, String yText) {
        int frameStart = Integer.parseInt(frameStartText);
        int frameEnd = Integer.parseInt(frameEndText);
        int speed = Integer.parseInt(speedText);
        boolean flipHorizontal = flipText.equals("true");
        int x = Integer.parseInt(xText);
        int y = Integer.parseInt(yText);
        // While actors exist, the fighter is found by tag; otherwise it is found among owned
        // fighters. Each lookup runs twice.
        if (actors != null) {
            findFighterByTag(id).tag = name;
            findFighterByTag(id).configure(speed, frameStart, frameEnd, flipHorizontal, x, y);
            return;
        }
        findOwnedFighter(id).tag = name;
        findOwnedFighter(id).configure(speed, frameStart, frameEnd, flipHorizontal, x, y);
    }

    public final void buyGoods(int id, int count) {
        // A zero count returns silently, with no message.
        if (count == 0) {
            return;
        }
        // Cost is count times the price in column 2 of ITEM_TABLE; e.g. price 50 and count 3 cost
        // 150. The check comes before the deduction, so a failed purchase leaves gold unchanged.
        if (gold < count * Integer.parseInt(ITEM_TABLE[id][2])) {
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
        gold -= count * Integer.parseInt(ITEM_TABLE[id][2]);
        ItemStack stack = null;
        // A matching itemId adds to the existing stack. Otherwise a new stack is appended on the
        // last pass. An empty list skips the loop, so it is handled separately.
        if (treasures.size() != 0) {
            for (int i = 0; i < treasures.size(); i++) {
                stack = (ItemStack) treasures.elementAt(i);
                if (stack.itemId == id) {
                    stack.count += count;
                    break;
                } else if (i == treasures.size() - 1) {
                    ItemStack itemStack = new ItemStack(id, count);
                    treasures.addElement(itemStack);
                    break;
                }
            }
        } else {
            ItemStack itemStack = new ItemStack(id, count);
            treasures.addElement(itemStack);
        }
        messageShown = true;
        showMessage = true;
        message = new StringBuffer().append(ITEM_TABLE[id][0]).append("x").append(count).append("购买成功！").toString();
    }

    public final void buyItems(int id, int count) {
        // Same flow as buyGoods, but purchases go into items as Buff entries instead of treasures.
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
        ItemStack stack = null;
        if (items.size() != 0) {
            for (int i = 0; i < items.size(); i++) {
                stack = (ItemStack) items.elementAt(i);
                if (stack.itemId == id) {
                    stack.count += count;
                    break;
                } else if (i == items.size() - 1) {
                    ItemStack buff = new ItemStack(id, count);
                    items.addElement(buff);
                    break;
                }
            }
        } else {
            ItemStack buff = new ItemStack(id, count);
            items.addElement(buff);
        }
        messageShown = true;
        showMessage = true;
        message = new StringBuffer().append(ITEM_TABLE[id][0]).append("x").append(count).append("购买成功！").toString();
    }

    /**
     * Loads in stages, one per call; loadStage 4 and above does nothing. Stage 3 builds the
     * Battle from the pak read in stage 2, so the order must stay.
     */
    public final void updateLoading() {
        switch (this.loadStage) {
            case 0:
                Tokens.stepState = 0;
                currentMap = currentScript;
                if (this.inScene) {
                    if (!this.confirmPending) {
                        clearBattleImages();
                    }
                } else {
                    clearFight();
                }
                if (restoringSave) {
                    GameUtil.loadGame(saveRecordNames[fileIndex]);
                }
                // "fightPut" is "1" only in gameMode 4 and "0" otherwise.
                if (gameMode == 4) {
                    saveData.put("fightPut", "1");
                } else {
                    saveData.put("fightPut", "0");
                }
                battle = null;
                loadSelectUi();
                this.loadStage += 1;
                return;
            case 1:
                // The monster image is picked by the second column of the active pet slot.
                monsterImage = GameUtil.loadImage(new StringBuffer().append("/Image/guai").append(petSlots[activePet][1]).append(".png").toString());
                this.loadStage += 1;
                return;
            case 2:
                // currentMap was copied from currentScript in stage 0. When that is null, the
                // fight's default pak is used.
                if (currentMap == null) {
                    currentMap = this.defaultPak;
                }
                loader.load(new StringBuffer().append("/pak/").append(currentMap).toString(), (byte) 0);
                this.loadStage += 1;
                return;
            case 3:
                battle = new ScriptEngine(loader.blobs, loader.names);
                this.loadStage += 1;
                break;
            default:
                break;
        }
    }

    public final void showDialog(String imageName, String text) {
        try {
            this.dialogImage = GameUtil.loadImage(new StringBuffer().append("/Image/").append(imageName).append(".png").toString());
            this.dialogText = text;
            // Every '@' in the text is stored as '^', the same character the exit message uses.
            this.dialogText = replaceAll(this.dialogText, "@", "^");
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

    public final void placeSpriteBack(int tile, int value) {
        this.camera.setTile(tile, value, 0);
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
        if (loader != null && loader.stringPool != null) {
            loader.stringPool.removeAllElements();
        }
        // Set to -1 so that the first addFighter after a clear brings lastFighterIndex to 0.
        lastFighterIndex = -1;
        this.petStatusImage = null;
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
        enemyImage = null;
        this.enemyStatusImage = null;
        this.petStatusImage = null;
        // Needs activeSprites[0] and every battleSlots entry to be non-null. The images are
        // cleared before activeSprites[0] is dropped. Unlike clearFight, loader is
        // dereferenced without a null check.
        for (int i = 0; i < activeSprites[0].images.length; i++) {
            activeSprites[0].images[i] = null;
        }
        for (int i2 = 0; i2 < battleSlots.length; i2++) {
            for (int j = 0; j < battleSlots[i2].images.length; j++) {
                battleSlots[i2].images[j] = null;
            }
        }
        enemyImage = null;
        activeSprites[0] = null;
        hero = null;
        if (loader.stringPool != null) {
            loader.stringPool.removeAllElements();
        }
        // Same reset as clearFight, so fighter counting restarts at 0.
        lastFighterIndex = -1;
    }

    /**
     * Draws the image region mirrored horizontally, one pixel column at a time.
     */
    public static final void drawTiledImage(Graphics g, Image img, int x, int y, int fx, int fy, int width, int height) {
        if (img == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int oldX = g.getClipWidth();
        int oldY = g.getClipHeight();
        // Column b is clipped to x+b and shows source column fx+width-1-b, so the region comes out
        // mirrored. Each column is a separate drawImage call, so the cost grows with width.
        for (int b = 0; b < width; b++) {
            g.setClip(x + b, y, 1, height);
            g.drawImage(img, (x + (b * 2)) - fx - width + 1, y - fy, 0);
        }
        // The earlier clip is restored.
        g.setClip(clipX, clipY, oldX, oldY);
    }

    public final void drawPanelCursor(Graphics g) {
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
        g.drawString("确定", 1, screenHeight - GameData.fontHeight - 1, 0);
    }

    public final void drawExitPrompt(Graphics g) {
        UiPainter.getInstance().drawMessageBox(g, "是否退出游戏？");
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

    public final void drawReleasePet(Graphics g, int petLevel) {
        this.drawPetList(g, petLevel, pets);
        if (this.confirmStore) {
            UiPainter.getInstance().drawMessageBox(g, "是否放生该仙宠");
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

                pets[this.aliveIndices[this.petCursor]].modelNumber = -1;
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
                Actor swapped;
                for(i = 0; i < pets.length; ++i) {
                    // Bubbles the released entry to the end of pets: for each i past the released
                    // index, entries i-1 and i swap, and any slot pointing at i is moved to i-1
                    // with that pet's modelNumber. With 4 pets and index 1 released, pets 2 and 3
                    // become 1 and 2, and the released entry ends at 3.
                    if (this.aliveIndices[this.petCursor] != pets.length - 1 && i > this.aliveIndices[this.petCursor]) {
                        swapped = pets[i - 1];
                        pets[i - 1] = pets[i];
                        pets[i] = swapped;

                        for(int k = 0; k < petSlots.length; ++k) {
                            if (petSlots[k][0] == i) {
                                petSlots[k][0] = i - 1;
                                petSlots[k][1] = pets[i - 1].modelNumber;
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

    final void drawVersus(Graphics g, Actor player, Actor enemy) {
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
                this.petGlowPos[1] = this.petImagePos[1] = screenHeight - GameData.fontHeight - 75;
                this.petGlowPos[0] = this.petImagePos[0] = 10;
            }

            // Anchor 33 is Graphics.BOTTOM | HCENTER, so the glow sits centred beneath the sprite.
            g.drawImage(glowImage, this.petGlowPos[0] + monsterImage.getWidth() / 2, this.petGlowPos[1] + monsterImage.getHeight() + 7, 33);
            drawTiledImage(g, monsterImage, this.petImagePos[0], this.petImagePos[1], 0, 0, monsterImage.getWidth(), monsterImage.getHeight());
        }

        if (enemy.boxesEnabled && enemyImage != null) {
            if (screenWidth == 320) {
                this.enemyGlowPos[1] = this.enemyImagePos[1] = GameData.fontHeight + enemyImage.getHeight() + 5;
                this.enemyGlowPos[0] = this.enemyImagePos[0] = screenWidth - enemyImage.getWidth() + 8;
            }

            g.drawImage(glowImage, this.enemyGlowPos[0], this.enemyGlowPos[1] + 7, 33);
            g.drawImage(enemyImage, this.enemyImagePos[0], this.enemyImagePos[1], 33);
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

        UiPainter.getInstance().drawFrameSprite(g, uiImages[23], frameX1, frameY1, player.elementType, player.elementType + 1);
        UiPainter.getInstance().drawFrameSprite(g, uiImages[23], frameX2, frameY2, enemy.elementType, enemy.elementType + 1);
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
        if (this.getElementRatio(player, enemy)[0] > this.getElementRatio(player, enemy)[1]) {
            battleSlots[0].setPosition(195, 204);
            battleSlots[0].drawFrameCollect(g);
            battleSlots[1].setPosition(slotX, slotY);
            battleSlots[1].drawFrameCollect(g);
        } else if (this.getElementRatio(player, enemy)[0] < this.getElementRatio(player, enemy)[1]) {
            battleSlots[0].setPosition(slotX, slotY);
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
        int nameWidth = UiPainter.getInstance().font.stringWidth(player.name);
        int textY = screenHeight - GameData.fontHeight;
        // 16776960 is 0xFFFF00, yellow.
        GameUtil.drawOutlinedText(g, player.name, centerX - nameWidth / 2, textY, 0, 16776960, 0);
        UiPainter.getInstance().drawProgressBar(g, 151 + offsetX, 310 - offsetY, player.hitPoints, player.maxHitPoints, 0);
        UiPainter.getInstance().drawSliderKnob(g, 0, 190 + offsetX, 304 - offsetY, 1);
        drawNumbers(g, 151 + UiPainter.getInstance().barWidth + offsetX, 310 - offsetY, player.hitPoints, player.maxHitPoints, 1);
        UiPainter.getInstance().drawProgressBar(g, 52, 310 - offsetY, player.manaPoints, player.maxManaPoints, 1);
        UiPainter.getInstance().drawSliderKnob(g, 1, 20, 304 - offsetY, 1);
        drawNumbers(g, 52 + UiPainter.getInstance().barWidth, 310 - offsetY, player.manaPoints, player.maxManaPoints, 1);
        if (screenWidth == 320) {
            GameUtil.drawOutlinedText(g, new StringBuffer().append("").append(player.fighterLevel).append("级").toString(), 77, 200, 0, 16776960, 0);
        } else if (layoutMode == 2) {
            GameUtil.drawOutlinedText(g, new StringBuffer().append("").append(player.fighterLevel).append("级").toString(), 5, 200, 0, 16776960, 0);
        } else {
            GameUtil.drawOutlinedText(g, new StringBuffer().append("").append(player.fighterLevel).append("级").toString(), 35, 285, 0, 16776960, 0);
        }

        if (player.currentStatus != -1) {
            if (screenWidth == 320) {
                g.drawImage(this.petStatusImage, 81, 148, 0);
            } else {
                g.drawImage(this.petStatusImage, 10, 188, 0);
            }
        }

        // rankImage holds four equal frames. The source x is (4 - fighterRank) quarters. With a 200
        // px bar and fighterRank 3, x = 50, so the second frame is shown.
        drawClippedImage(g, rankImage, 144 + offsetY, 266 - offsetY, (4 - pets[petSlots[activePet][0]].fighterRank) * rankImage.getWidth() / 4, 0, rankImage.getWidth() / 4, rankImage.getHeight());
        centerX = screenWidth / 2;
        nameWidth = UiPainter.getInstance().font.stringWidth(enemy.name);
        GameUtil.drawOutlinedText(g, enemy.name, centerX - nameWidth / 2, 0, 7750407, 16776960, 0);
        UiPainter.getInstance().drawProgressBar(g, 52, 6, enemy.hitPoints, enemy.maxHitPoints, 0);
        UiPainter.getInstance().drawSliderKnob(g, 0, 20, 2, 1);
        drawNumbers(g, 52 + UiPainter.getInstance().barWidth, 6, enemy.hitPoints, enemy.maxHitPoints, 1);
        if (layoutMode == 2) {
            GameUtil.drawOutlinedText(g, new StringBuffer().append("").append(enemy.fighterLevel).append("级").toString(), 150, 25, 0, 16776960, 0);
        } else {
            GameUtil.drawOutlinedText(g, new StringBuffer().append("").append(enemy.fighterLevel).append("级").toString(), 175, 25, 0, 16776960, 0);
        }

        if (enemy.currentStatus != -1) {
            g.drawImage(this.enemyStatusImage, 188, 99 - hitOffsetY, 0);
        }

        // The enemy's bar uses the same four-frame rule, driven by activeFighter's fighterRank.
        drawClippedImage(g, rankImage, 53, 34, (4 - activeFighter.fighterRank) * rankImage.getWidth() / 4, 0, rankImage.getWidth() / 4, rankImage.getHeight());
    }

   /**
    * 战斗场景 - 核心战斗逻辑
    */
    /**
     * Each row is one battle slot. [0] holds an index into pets and [1] holds that pet's petId,
     * and both are -1 when the slot is empty.
     */
    /** 界面与UI */
    int rewardIndex;
    public int playerReach;
    /** 战斗模式 */
    /** 活跃战斗者 */
    /** 可选宠物索引列表，首项 -1 表示空位 */
    /** 奖励相关 */
    boolean actionChosen;
    boolean captureRequested;
    public int playerAnimFrame;
    int battleCommand;
    /** 战斗中的宠物 */
    public static Actor fightPet;
    public static int currentState = -1;

    /**
     * 显示战地信息,左右的怪物和我的宠物
     */
    public final void stepBattle(Graphics g, Actor player, Actor enemy) {
        switch (actionCode) {
            case 0:
                animateApproach(g, player, enemy);
                break;
            case 1:
                resolveTurn(g, player, enemy);
                break;
            case 2:
                startChosenAction(player, enemy);
                break;
            case 3: {
                Actor target = null;
                // The side whose status is 1 becomes the target and is snapped back to its stored
                // {x, y}. When both sides have status 1, the second check runs last, so the player
                // becomes the target.
                if (player.animationType == 1) {
                    target = enemy;
                    enemy.posX = this.enemyImagePos[0];
                    target.posY = this.enemyImagePos[1];
                }

                if (enemy.animationType == 1) {
                    target = player;
                    player.posX = this.petImagePos[0];
                    target.posY = this.petImagePos[1];
                }

                if (!fightPet.isLastFrame()) {
                    if (target.equals(player)) {
                        // When the effect lands on the player, it is drawn at the centre of
                        // monsterImage plus 10 pixels down. On the enemy it is drawn at the raw
                        // position.
                        fightPet.setPosition(target.posX + monsterImage.getWidth() / 2, target.posY + monsterImage.getHeight() / 2 + 10);
                    } else {
                        fightPet.setPosition(target.posX, target.posY);
                    }

                    fightPet.drawFrameCollect(g);
                } else if (enemy.animationType == 1 || player.animationType == 1) {
                    // Once the effect animation has finished, the turn moves on to action 5.
                    this.applyAction(player, enemy, 5);
                }

                // The frame advances after painting, so the first frame is shown before the
                // animation steps.
                fightPet.advanceFrame(true);
                break;
            }
            case 5:
                animateAttack(g, player, enemy);
                break;
            case 6:
                animateHit(g, player, enemy);
                break;
            case 7:
                if (!messageShown && exitRequested) {
                    exitRequested = false;
                    this.enterState(70);
                }
                break;
            case 8:
                if (!messageShown) {
                    // Status 1 on the enemy means this fight is not a win. On the map named by
                    // fightTag, every pet gets its table stats back, full hp and its debuff
                    // cleared before returning to state 0. On any other map it goes to state 14.
                    if (enemy.animationType == 1) {
                        if (currentMap.equals(fightTag)) {
                            this.setState(0);

                            for (int i = 0; i < pets.length; i++) {
                                if (!pets[i].label.equals("-1")) {
                                    applyTableStats(pets[i]);
                                    pets[i].hitPoints = pets[i].maxHitPoints;
                                    pets[i].fainted = false;
                                }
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
                        if (!messageShown) {
                            messageShown = true;
                            showMessage = true;
                            waitForKey = true;
                            message = "";
                            for (int i = 0; i < frameCount; i++) {
                                // rewardIndex walks the normal reward slots first and then carries
                                // on into the bonus slots. For example, with two normal slots,
                                // rewardIndex 3 reads bonusRewardSlots[1].
                                if (rewardIndex < normalRewardSlots.length) {
                                    message = new StringBuffer().append(message).append(pets[normalRewardSlots[rewardIndex]].name)
                                            .append("\u83b7\u5f97").append(pets[normalRewardSlots[rewardIndex]].expGained).append("\u7ecf\u9a8c^").toString();
                                } else {
                                    message = new StringBuffer().append(message).append(pets[bonusRewardSlots[rewardIndex - normalRewardSlots.length]].name)
                                            .append("\u83b7\u5f97").append(pets[bonusRewardSlots[rewardIndex - normalRewardSlots.length]].expGained)
                                            .append("\u7ecf\u9a8c^").toString();
                                }

                                rewardIndex++;
                            }

                            // Both counters are cleared so that the next victory message starts
                            // from the first reward slot.
                            rewardIndex = 0;
                            frameCount = 0;
                            applyAction((Actor) null, (Actor) null, 11);
                        }
                    }
                }
                break;
            case 10:
                autoProceed(g, player, enemy);
                break;
            case 11:
                if (!messageShown) {
                    // With no item reward, the game goes straight to action 13 and skips the
                    // level-up step.
                    if (hasItemReward) {
                        messageShown = true;
                        showMessage = true;
                        waitForKey = true;
                        message = new StringBuffer().append("\u83b7\u5f97").append(itemName).append("x1^\u83b7\u5f97")
                                .append(damageDealt).append("\u91d1").toString();
                        applyAction((Actor) null, (Actor) null, 12);
                    } else {
                        message = "";
                        applyAction((Actor) null, (Actor) null, 13);
                    }
                }
                break;
            case 12:
                if (!messageShown) {
                    message = "";
                    message = "\u606d\u559c\u5347\u7ea7\uff01^";

                    // The level-up message is shown only if at least one pet has leveledUp set,
                    // because only then is messageShown raised.
                    for (int i = 0; i < pets.length; i++) {
                        if (pets[i].hasLeveledUp) {
                            messageShown = true;
                            showMessage = true;
                            waitForKey = true;
                            message = new StringBuffer().append(message).append(pets[i].name)
                                    .append("\u5347\u7ea7\uff01\u76ee\u524d\u7b49\u7ea7:")
                                    .append(pets[i].fighterLevel).append("\u7ea7^").toString();
                        }
                    }

                    if (messageShown) {
                        applyAction((Actor) null, (Actor) null, 13);
                    } else {
                        applyAction((Actor) null, (Actor) null, 13);
                    }
                }
                break;
            case 13:
                // Returns to state 0 only after the last message has been dismissed.
                if (!messageShown) {
                    setState(0);
                }
                break;
            default:
                break;
        }

        // Runs every frame after the action step, whatever the action code. The pet's status
        // lasts by the tier of the enemy skill that gave it (chooseSkill's enemyAnimFrame) and
        // the rounds since applyStatus (petStatusRounds): tier 4 and speedStat 8 give a gap of 1,
        // so the pet is reset once petStatusRounds exceeds 1.
        int playerGap = 5 + this.enemyAnimFrame - player.speedStat;
        if (playerGap < this.petStatusRounds) {
            this.resetFighter(player);
        }

        int enemyGap = 5 + this.enemyAnimFrame - enemy.speedStat;
        if (enemyGap < this.enemyStatusRounds) {
            this.resetFighter(enemy);
        }

    }

    public final void drawActionMenu(Graphics g, Actor player) {
        activeSprites[0].drawFrameCollect(g);
        // The position is set after painting, so the centring takes effect from the next frame.
        activeSprites[0].setPosition(screenWidth / 2, screenHeight / 2);
        switch (activeSprites[0].requestedState) {
            case 0:
                // Action 0 is the opening animation. Only once it has finished and a capture was
                // requested does the script counter advance and the menu start at action 1.
                if (activeSprites[0].isLastFrame()) {
                    Tokens.setStepState(0);
                    if (captureRequested) {
                        ScriptEngine.pc++;
                        battleEnded = true;
                        battleCommand = 1;
                        activeSprites[0].setStateReset(1);
                        captureRequested = false;
                    }
                }

                activeSprites[0].advanceFrame(false);
                break;
            default:
                break;
        }

        // Actions 1 to 6 form a cycle and 0 is never reached from here. Pressing left from 1 goes
        // to 0 and is remapped to 6. Pressing right from 6 goes to 0 and is remapped to 1.
        if (activeSprites[0].requestedState != 0) {
            if (GameCanvas.getInstance().isLeft() || GameCanvas.getInstance().isLeft()) {
                if (battleCommand > 0) {
                    --battleCommand;
                }

                if (battleCommand == 0) {
                    battleCommand = 6;
                }

                activeSprites[0].setStateReset(battleCommand);
            } else if (GameCanvas.getInstance().isRight() || GameCanvas.getInstance().isRight()) {
                if (battleCommand < 6) {
                    ++battleCommand;
                } else {
                    battleCommand = 0;
                }

                if (battleCommand == 0) {
                    battleCommand = 1;
                }

                activeSprites[0].setStateReset(battleCommand);
            } else if (GameCanvas.getInstance().isFire() || GameCanvas.getInstance().isFire()) {
                if (activeSprites[0].requestedState == 5) {
                    // Switching pets needs canSwitch set and switchLocked clear. Otherwise a
                    // notice is shown and the state is left unchanged.
                    if (player.actionEnabled && !player.isPetrified) {
                        this.enterState(70);
                    } else {
                        messageShown = true;
                        showMessage = true;
                        message = new StringBuffer().append(lastNotice).append("\u4e0d\u80fd\u6362\u4ed9\u5ba0").toString();
                    }
                }

                if (activeSprites[0].requestedState == 4) {
                    // 逃跑几率（计算结果未使用）
                    int escapeChance = (60 + player.fighterLevel - this.activeFighter.fighterLevel
                            + player.speedStat * player.speedStat - this.activeFighter.speedStat * this.activeFighter.speedStat) * 4 / 10;
                    int roll = Math.abs(this.random.nextInt()) % 100;

                    // When canEscape is set, escaping always succeeds, and the save marks
                    // fight_Value "1".
                    if (!player.actionEnabled) {
                        messageShown = true;
                        showMessage = true;
                        message = new StringBuffer().append(lastNotice).append("\u4e0d\u80fd\u9003\u8dd1").toString();
                        return;
                    }

                    messageShown = true;
                    showMessage = true;
                    message = "逃跑成功";
                    this.enterState(15);
                    saveData.put("fight_Value", "1");
                } else if (activeSprites[0].requestedState == 2) {
                    this.enterState(14);
                } else if (activeSprites[0].requestedState == 1) {
                    this.menuCursor = 0;
                    this.enterState(13);
                } else if (activeSprites[0].requestedState == 3) {
                    this.enterState(9);
                } else if (activeSprites[0].requestedState == 6) {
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
        int ownedCount = 0;
        for (int i = 0; i < pets.length; i++) {
            if (!pets[i].label.equals("-1")) {
                ownedCount++;
            }
        }

        // Rebuilt on every frame. Entry 0 is reserved for "empty" (-1), and the remaining entries
        // hold the indices of pets whose imageId is not "-1", in pets order. For example, three
        // such pets give a length of 4.
        aliveIndices = new int[ownedCount + 1];
        aliveIndices[0] = -1;
        int next = 1;
        for (int i = 0; i < pets.length; i++) {
            if (!pets[i].label.equals("-1")) {
                aliveIndices[next] = i;
                next++;
            }
        }

        int petSlotPanelHeight = 200;
        // The number of rows is rounded up to cover the 200-pixel panel. With a 48-pixel tile, 200
        // / 48 = 4 with 8 left over, which gives 5 rows.
        int rowCount = petSlotPanelHeight / uiImages[14].getHeight();
        if (petSlotPanelHeight % uiImages[14].getHeight() != 0) {
            ++rowCount;
        }

        int panelX = screenWidth / 2 - uiImages[12].getWidth() / 2;
        // Centres a block made of the rows plus two header heights taken from uiImages[12].
        int panelY = screenHeight / 2 - (rowCount * uiImages[14].getHeight() + uiImages[12].getHeight() * 2) / 2;
        UiPainter.getInstance().drawScrollPanel(g, panelX, panelY, petSlotPanelHeight);
        int itemSpacing = 3 * (GameData.fontHeight + 5);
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
            UiPainter.getInstance().drawStringList(g, drawingParty, panelX + 10, 10, uiImages[12].getWidth() - 30, itemSpacing, this.menuCursor, true, 2);
        } else {
            UiPainter.getInstance().drawStringList(g, drawingParty, panelX + 10, panelY + 15, uiImages[12].getWidth() - 30, itemSpacing, this.menuCursor, true, 2);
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

        if (GameCanvas.getInstance().isUpPrev()) {
            cursorSprites[0].frame = 0;
            if (!cursorLocked) {
                --this.menuCursor;
                if (this.menuCursor < 0) {
                    this.menuCursor = 2;
                }
            }

            if (petSlots[this.menuCursor][0] != -1) {
                for (int i = 0; i < aliveIndices.length; i++) {
                    if (aliveIndices[i] == petSlots[this.menuCursor][0]) {
                        // petCursor counts positions in aliveIndices, which skip empty places
                        // and start with the empty entry.
                        this.petCursor = i;
                    }
                }
            } else {
                this.petCursor = 0;
            }
        } else if (GameCanvas.getInstance().isDownPrev()) {
            cursorSprites[0].frame = 0;
            if (!cursorLocked) {
                ++this.menuCursor;
                if (this.menuCursor > 2) {
                    this.menuCursor = 0;
                }
            }

            if (petSlots[this.menuCursor][0] != -1) {
                for (int i = 0; i < aliveIndices.length; i++) {
                    if (aliveIndices[i] == petSlots[this.menuCursor][0]) {
                        this.petCursor = i;
                    }
                }
            } else {
                this.petCursor = 0;
            }
        } else {
            int slot;
            if (GameCanvas.getInstance().isLeftPrev() && gameMode == 2) {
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
                    petSlots[this.menuCursor][1] = pets[aliveIndices[this.petCursor]].modelNumber;
                }

                // activePet becomes the first non-empty slot. If every slot is empty it keeps its
                // old value.
                for (slot = 0; slot < petSlots.length; ++slot) {
                    if (petSlots[slot][0] != -1) {
                        activePet = slot;
                        break;
                    }
                }
            } else if (GameCanvas.getInstance().isRightPrev() && gameMode == 2) {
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
                    petSlots[this.menuCursor][1] = pets[aliveIndices[this.petCursor]].modelNumber;
                }

                for (slot = 0; slot < petSlots.length; ++slot) {
                    if (petSlots[slot][0] != -1) {
                        activePet = slot;
                        break;
                    }
                }
            } else if (GameCanvas.getInstance().isFireOrSoftLeftPrev()) {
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
                            messageShown = true;
                            message = "\u6218\u6597\u4f4d\u7f6e\u4e0d\u80fd\u5168\u7a7a";
                        } else {
                            this.enterState(5);
                        }
                    }
                } else if (gameMode == 4) {
                    if (!messageShown) {
                        if (petSlots[this.menuCursor][0] != -1) {
                            // In mode 4 a pet with hp of 1 or less counts as dead and cannot be
                            // sent in.
                            if (pets[petSlots[this.menuCursor][0]].hitPoints <= 1) {
                                messageShown = true;
                                showMessage = true;
                                message = new StringBuffer().append(pets[petSlots[this.menuCursor][0]].name).append("\u5df2\u6b7b\u4ea1\uff01").toString();
                            } else {
                                // The pet is brought in at enemyImagePos with its table stats, and the
                                // approach action starts against activeFighter.
                                activePet = this.menuCursor;
                                monsterImage = GameUtil.loadImage(new StringBuffer().append("/Image/").append(pets[petSlots[this.menuCursor][0]].label).append(".png").toString());
                                petSlots[this.menuCursor][1] = pets[petSlots[this.menuCursor][0]].modelNumber;
                                this.applyTableStats(pets[petSlots[this.menuCursor][0]]);
                                pets[petSlots[this.menuCursor][0]].setPosition(this.enemyImagePos[0], this.enemyImagePos[1]);
                                this.applyAction(pets[petSlots[this.menuCursor][0]], this.activeFighter, 0);
                                this.enterState(-1);
                                battleSlots[0].frame = 0;
                                battleSlots[1].frame = 0;
                                this.busy = false;
                            }
                        } else {
                            messageShown = true;
                            showMessage = true;
                            message = "\u8bf7\u9009\u62e9\u6218\u6597\u4ed9\u5ba0\uff01";
                        }
                    }
                }
            } else if (GameCanvas.getInstance().isSoftRightPrev()) {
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
                            messageShown = true;
                            message = "\u6218\u6597\u4f4d\u7f6e\u4e0d\u80fd\u5168\u7a7a";
                        } else {
                            this.enterState(5);
                        }
                    }
                } else if (gameMode == 4 && !this.busy) {
                    this.enterState(this.previousDialog);
                }
            }
        }

    }

    /** 绘制宠物卡片 */
    public final void drawPetCard(Graphics g, int x, int y, int index, Actor[] table) {
        UiPainter.getInstance().drawSliderKnob(g, 0, x + 10, y + 127, 0);
        UiPainter.getInstance().drawSliderKnob(g, 1, x + 10, y + 147, 0);
        UiPainter.getInstance().drawSliderKnob(g, 2, x + 10, y + 167, 0);
        UiPainter.getInstance().drawProgressBar(g, x + 45, y + 127 + 5, table[index].hitPoints, table[index].maxHitPoints, 0);
        UiPainter.getInstance().drawProgressBar(g, x + 45, y + 147 + 5, table[index].manaPoints, table[index].maxManaPoints, 1);
        UiPainter.getInstance().drawProgressBar(g, x + 45, y + 167 + 5, table[index].expPoints, table[index].expToLevelUp, 2);
        UiPainter.getInstance();
        drawNumbers(g, x + 45 + UiPainter.barWidth, y + 127 + 5, table[index].hitPoints, table[index].maxHitPoints, 0);
        UiPainter.getInstance();
        drawNumbers(g, x + 45 + UiPainter.barWidth, y + 147 + 5, table[index].manaPoints, table[index].maxManaPoints, 0);
        UiPainter.getInstance();
        drawNumbers(g, x + 45 + UiPainter.barWidth, y + 167 + 5, table[index].expPoints, table[index].expToLevelUp, 0);
        int attack = table[index].attackStat;
        int defense = table[index].defenseStat;
        int speed = table[index].speedStat;
        int evasion = table[index].evasionStat;
        int luck = table[index].luckStat;
        int level = table[index].fighterLevel;
        int cardIndex = table[index].equippedItem;
        int slotIndex = -1;

        // The battle slot holding this pet is shown 1-based. In state 18 no slot is looked up, so
        // the value stays -1 and shows as empty.
        for (int i = 0; i < petSlots.length; i++) {
            if (petSlots[i][0] == index && currentState != 18) {
                slotIndex = i;
                break;
            }
        }

        // 320 宽屏幕少两行属性，卡牌行的下标随之前移
        int rowShift = 0;
        int[][] rows;
        if (screenWidth == 320) {
            rowShift = 2;
            rows = new int[][]{{12, 185, 0, attack}, {12, 201, 1, defense}, {12, 217, 2, speed}, {121, 130, 5, cardIndex}, {121, 146, 6, slotIndex + 1}, {121, 162, 7, level}};
        } else {
            rows = new int[][]{{12, 185, 0, attack}, {12, 201, 1, defense}, {12, 217, 2, speed}, {12, 233, 3, evasion}, {12, 249, 4, luck}, {121, 130, 5, cardIndex}, {121, 146, 6, slotIndex + 1}, {121, 162, 7, level}};
        }

        for (int i = 0; i < rows.length; i++) {
            int width = uiImages[4].getWidth();
            // uiImages[4] is a strip of 13 equal label rows, and rows 0 to 12 are used across the main
            // and bonus tables. For example, a 208-pixel strip gives 16-pixel rows.
            int rowHeight = uiImages[4].getHeight() / 13;
            // On both layouts this index is the card row. It draws the card image when cardIndex
            // is 0 or more, and a text label otherwise.
            if (i == 5 - rowShift) {
                drawClippedImage(g, uiImages[4], x + rows[i][0], y + rows[i][1], 0, rows[i][2] * rowHeight, width, rowHeight);
                if (cardIndex >= 0) {
                    g.drawImage(cardImages[cardIndex], x + rows[5 - rowShift][0] + width + 10 - 2, y + rows[5 - rowShift][1] + 2 - 3, 0);
                } else {
                    GameUtil.drawOutlinedText(g, "\u7a7a", x + rows[5 - rowShift][0] + width + 10 - 2, y + rows[5 - rowShift][1] + 2 - 3, 16711680, 0, 0);
                }
            } else if (i == 6 - rowShift) {
                drawClippedImage(g, uiImages[4], x + rows[i][0], y + rows[i][1], 0, rows[i][2] * rowHeight, width, rowHeight);
                if (rows[i][3] > 0) {
                    GameUtil.drawNumber(g, uiImages[7], rows[i][3], x + rows[i][0] + width + 10, y + rows[i][1] + 2, 0);
                } else {
                    GameUtil.drawOutlinedText(g, "\u7a7a", x + rows[i][0] + width + 10, y + rows[i][1] + 2, 16711680, 0, 0);
                }
            } else if (rows[i][3] >= 0) {
                drawClippedImage(g, uiImages[4], x + rows[i][0], y + rows[i][1], 0, rows[i][2] * rowHeight, width, rowHeight);
                GameUtil.drawNumber(g, uiImages[7], rows[i][3], x + rows[i][0] + width + 10, y + rows[i][1] + 2, 0);
            }
        }

        int bonusStrength = table[index].bonusStrength;
        int bonusDefense = table[index].bonusDefense;
        int bonusAgility = table[index].bonusAgility;
        int bonusIntellect = table[index].bonusIntellect;
        int bonusLuck = table[index].bonusLuck;
        int[][] bonusRows;
        if (screenWidth == 320) {
            bonusRows = new int[][]{{87, 185, 8, bonusStrength}, {87, 201, 9, bonusDefense}, {87, 217, 10, bonusAgility}};
        } else {
            bonusRows = new int[][]{{87, 185, 8, bonusStrength}, {87, 201, 9, bonusDefense}, {87, 217, 10, bonusAgility}, {87, 233, 11, bonusIntellect}, {87, 249, 12, bonusLuck}};
        }

        for (int i = 0; i < bonusRows.length; i++) {
            int width = uiImages[4].getWidth();
            int rowHeight = uiImages[4].getHeight() / 13;
            // Bonus rows whose value is -1 are left out.
            if (bonusRows[i][3] != -1) {
                drawClippedImage(g, uiImages[4], x + bonusRows[i][0], y + bonusRows[i][1], 0, bonusRows[i][2] * rowHeight, width, rowHeight);
                GameUtil.drawNumber(g, uiImages[7], bonusRows[i][3], x + bonusRows[i][0] + width + 10, y + bonusRows[i][1] + 2, 0);
            }
        }
    }

    public final void drawMessage(Graphics g, String msg) {
        UiPainter.getInstance().drawFramedPanel(g, uiImages[18], 0, 0, screenWidth, screenHeight, false, 10173496, 14662027, 10173496);
        showMessage = true;
        this.drawPagedText(g, msg, 10, 20);
        // The clip is restored after the scrolling text so that the corner icon is not cut off.
        g.setClip(0, 0, screenWidth, screenHeight);
        int iconX = screenWidth - 3 - uiImages[10].getWidth() / 2;
        int iconY = screenHeight - uiImages[10].getHeight() - 3;
        // Only the right half of uiImages[10] is drawn.
        int srcX = uiImages[10].getWidth() / 2;
        drawClippedImage(g, uiImages[10], iconX, iconY, srcX, 0, uiImages[10].getWidth() / 2, uiImages[10].getHeight());
        // Only a fresh press, not a held repeat, closes help and clears resetPending and
        // textPage.
        if (!GameCanvas.getInstance().isKeyRepeated() && GameCanvas.getInstance().isAnyKeyPressed()) {
            helpOpen = false;
            resetPending = false;
            textPage = 0;
        }

        // Keys are cleared every frame while the message is open, so a press is used up here.
        GameCanvas.getInstance().resetKeys();
        GameCanvas.getInstance().unusedFlag = false;
    }

    public String label;
    // 当前出战栏位（petSlots 的行号）
    public static int currentSlot;
    // 仙宠出战栏位；每行 [pets 下标, 外观型号]，未上阵时 [-1,-1]
    long timestamp;
    // 仙宠站位坐标
    int[] targetAnchor;
    int petCount;
    static int stepCounter;
    public static int menuState;
    int delayCounter;
    public static Image treasureImage;
    public int phase;
    public static int stage;
    // 当前敌人
    public Actor enemy;
    static Image portraitImage;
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
    public byte selectedItemId;
    public int effectSkillId;
    // 返回时恢复的状态
    public int previousState = 0;
    // 钱
    // 每只仙宠的技能编号，-1 为空
    public static byte[][] petSkills;
    int skillValue;
    // 列表选中项
    int listIndex;
    // 选中的仙宠
    int petIndex;
    // 寄存的仙宠
    public static Actor effectSprite;
    public static Actor treasureSprite;
    // 当前提示消息
    static String actorName;
    // 物品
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
        int rows = 200 / uiImages[14].getHeight();
        if (200 % uiImages[14].getHeight() != 0) {
            rows++;
        }
        int panelX = screenWidth / 2 - uiImages[12].getWidth() / 2;
        // The panel is centred vertically on the rows plus the top and bottom edge images; for
        // example 9 rows of 24 and edges of 20 give 256, so panelY is screenHeight/2 - 128.
        int panelY = screenHeight / 2 - (rows * uiImages[14].getHeight() + uiImages[12].getHeight() * 2) / 2;
        UiPainter.getInstance().drawScrollPanel(graphics, panelX, panelY, 200);
        // Rectangles are {x, y, width, height} offsets inside the panel; listRect is the gold bar
        // and list header, infoRect the description box below the list.
        int[] listRect = {20, 19, 148, 22};
        if (mode == 0) {
            UiPainter.getInstance().drawFramedPanel(graphics, null, panelX + listRect[0], panelY + listRect[1], listRect[2],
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
        int goldWidth = uiImages[21].getWidth() + 5 + digits * uiImages[7].getWidth() / 10;
        int goldX = panelX + listRect[0] + listRect[2] / 2 - goldWidth / 2;
        int iconY = panelY + listRect[1] + listRect[3] / 2 - uiImages[21].getHeight() / 2;
        int digitY = panelY + listRect[1] + listRect[3] / 2 - uiImages[7].getHeight() / 2;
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
                ItemStack item = (ItemStack) list.elementAt(row);
                names[row] = GameData.ITEM_TABLE[item.itemId][0] + "    x" + String.valueOf(item.count);
                ids[row] = item.itemId;
                if (row == listIndex) {
                    UiPainter.getInstance().drawFramedPanel(graphics, uiImages[11], panelX + infoRect[0], panelY + infoRect[1],
                            infoRect[2], infoRect[3], false, 10173496, 14662027, 10173496);
                    drawWrappedText(graphics, GameData.ITEM_TABLE[item.itemId][1] + "^", 130, 60,
                            panelX + infoRect[0] + 10, panelY + infoRect[1] + 10, 16777215);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            } else if (mode == 1) {
                ItemStack treasure;
                // ItemStack 21 is listed without a count.
                if ((treasure = (ItemStack) list.elementAt(row)).itemId == 21) {
                    ids[row] = treasure.itemId;
                    names[row] = GameData.ITEM_TABLE[treasure.itemId][0];
                } else {
                    ids[row] = treasure.itemId;
                    names[row] = GameData.ITEM_TABLE[treasure.itemId][0] + "    x" + String.valueOf(treasure.count);
                }
                if (row == listIndex) {
                    UiPainter.getInstance().drawFramedPanel(graphics, uiImages[11], panelX + infoRect[0], panelY + infoRect[1],
                            infoRect[2], infoRect[3], false, 10173496, 14662027, 10173496);
                    drawWrappedText(graphics, GameData.ITEM_TABLE[treasure.itemId][1] + "^", 90, 60,
                            panelX + infoRect[0] + 10 + 50, panelY + infoRect[1] + 10, 16777215);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The big treasure image is cached and only loaded when null; the cursor
                    // handlers below clear it on every move.
                    if (treasureImage == null) {
                        treasureImage = GameUtil.loadImage("/Image/fb" + (treasure.itemId - 21 + 22) + "_big.png");
                    }
                    graphics.drawImage(treasureImage, panelX + infoRect[0] + 10, panelY + infoRect[1] + 10, 0);
                    treasureSprite.setPosition(panelX + infoRect[0] + 10 + 25, panelY + infoRect[1] + 10 + 35);
                    treasureSprite.drawFrameCollect(graphics);
                    treasureSprite.advanceFrame(true);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            } else if (mode == 3) {
                // In sell mode the first list.size() rows are items and later rows are treasures
                // shifted by one; with 3 items and 2 treasures there are 4 rows, and row 3 shows
                // treasures[1].
                if (row < list.size()) {
                    ItemStack item = (ItemStack) list.elementAt(row);
                    names[row] = GameData.ITEM_TABLE[item.itemId][0] + "    x" + String.valueOf(item.count) + "  "
                            + Integer.parseInt(GameData.ITEM_TABLE[item.itemId][3]) + "\u91d1";
                    ids[row] = item.itemId;
                    if (row == listIndex) {
                        UiPainter.getInstance().drawFramedPanel(graphics, uiImages[11], panelX + infoRect[0],
                                panelY + infoRect[1], infoRect[2], infoRect[3], false, 10173496, 14662027, 10173496);
                        drawWrappedText(graphics, GameData.ITEM_TABLE[item.itemId][1] + "^", 130, 60,
                                panelX + infoRect[0] + 10, panelY + infoRect[1] + 10, 16777215);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    ItemStack treasure;
                    if ((treasure = (ItemStack) extraList.elementAt(row - list.size() + 1)).itemId == 21) {
                        ids[row] = treasure.itemId;
                        names[row] = GameData.ITEM_TABLE[treasure.itemId][0] + ids[row];
                    } else {
                        ids[row] = treasure.itemId;
                        names[row] = GameData.ITEM_TABLE[treasure.itemId][0];
                    }
                    if (row == listIndex) {
                        UiPainter.getInstance().drawFramedPanel(graphics, uiImages[11], panelX + infoRect[0],
                                panelY + infoRect[1], infoRect[2], infoRect[3], false, 10173496, 14662027, 10173496);
                        drawWrappedText(graphics, GameData.ITEM_TABLE[treasure.itemId][1] + "^", 90, 60,
                                panelX + infoRect[0] + 10 + 50, panelY + infoRect[1] + 10, 16777215);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        if (treasureImage == null) {
                            treasureImage = GameUtil.loadImage("/Image/fb" + (treasure.itemId - 21 + 22) + "_big.png");
                        }
                        graphics.drawImage(treasureImage, panelX + infoRect[0] + 10, panelY + infoRect[1] + 10, 0);
                        treasureSprite.setPosition(panelX + infoRect[0] + 10 + 25, panelY + infoRect[1] + 10 + 35);
                        treasureSprite.drawFrameCollect(graphics);
                        treasureSprite.advanceFrame(true);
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
            graphics.drawImage(uiImages[21], goldX, iconY, 0);
            GameUtil.drawNumber(graphics, uiImages[7], gold, goldX + uiImages[21].getWidth() + 5, digitY, 5);
        }
        UiPainter.getInstance().drawStringList(graphics, names, panelX + listRect[0] + 45, panelY + listRect[1] + listRect[3],
                listRect[2], 200 - infoRect[3] - 10, listIndex, false, 1);
        UiPainter.getInstance().drawImageIndexList(graphics, ids, panelX + listRect[0] + 10, panelY + listRect[1] + listRect[3],
                200 - infoRect[3] - 10, listIndex);
        if (choosingTarget) {
            drawPetList(graphics, 1, pets);
        }
        // Each direction handler returns, so one input is handled per call; up and down are
        // ignored while a pet is being chosen, but they still return.
        if (GameCanvas.getInstance().isUpPrev()) {
            if (!choosingTarget) {
                cursorSprites[0].frame = 0;
                listIndex--;
                // The list cursor wraps at both ends.
                if (listIndex < 0) {
                    listIndex = names.length - 1;
                }
                // Moving the cursor also updates selectedItemId, so confirm acts on the
                // highlighted row.
                treasureImage = null;
                needsRepaint = true;
                needsRedraw = true;
                selectedItemId = (byte) ids[listIndex];
                System.out.println("dd=" + selectedItemId + ":" + listIndex);
            }
            return;
        }
        if (GameCanvas.getInstance().isDownPrev()) {
            if (!choosingTarget) {
                cursorSprites[0].frame = 0;
                listIndex++;
                if (listIndex > names.length - 1) {
                    listIndex = 0;
                }
                needsRepaint = true;
                needsRedraw = true;
                selectedItemId = (byte) ids[listIndex];
                treasureImage = null;
            }
            return;
        }
        if (GameCanvas.getInstance().isLeftPrev()) {
            // The pet cursor wraps within the count of valid pets.
            if (choosingTarget) {
                petIndex--;
                if (petIndex < 0) {
                    petIndex = petIndices.length - 1;
                }
                petCursor = petIndex;
                portraitImage = GameUtil.loadImage("/Image/" + pets[petIndex].label + ".png");
            }
            return;
        }
        if (GameCanvas.getInstance().isRightPrev()) {
            if (choosingTarget) {
                petIndex++;
                if (petIndex > petIndices.length - 1) {
                    petIndex = 0;
                }
                petCursor = petIndex;
                portraitImage = GameUtil.loadImage("/Image/" + pets[petIndex].label + ".png");
            }
            return;
        }
        // With neither fire nor confirm, only back is handled: sell mode leaves the scene, target
        // choice is cancelled, and otherwise the portrait of the current slot is restored before
        // returning to previousState.
        if (!GameCanvas.getInstance().isFirePrev() && !GameCanvas.getInstance().isSoftLeftPrev()) {
            if (GameCanvas.getInstance().isSoftRightPrev()) {
                if (mode == 3) {
                    switchScene(0);
                    tick();
                    enterState(-1);
                    return;
                }
                if (choosingTarget) {
                    // The chosen pet is put back at its anchor before the selection is cancelled.
                    pets[petIndex].setPosition(enemyImagePos[0], enemyImagePos[1]);
                    choosingTarget = false;
                    return;
                }
                portraitImage = GameUtil.loadImage("/Image/guai" + petSlots[activePet][1] + ".png");
                petIndex = 0;
                enterState(previousDialog);
            }
            return;
        }
        // Confirm only acts in battle (game mode 4) or on the map (game mode 2); otherwise it just resets the cursor at the
        // end.
        if (gameMode == 4 || gameMode == 2) {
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
                needsRedraw = true;
                GameCanvas.getInstance().resetKeys();
                return;
            }
            if (names[0].indexOf("\u6ca1\u6709") == -1) {
                // Items 17 to 20 skip target choice and act on the enemy, but only in game mode 4.
                if (selectedItemId != 17 && selectedItemId != 18 && selectedItemId != 19 && selectedItemId != 20) {
                    // The first confirm enters target choice and the second applies the item.
                    if (!choosingTarget) {
                        choosingTarget = true;
                        message = "";
                        showMessage = true;
                        petCount = 0;
                        // The first pass counts the pets whose image name is not "-1", and the
                        // second fills petIndices with their indexes.
                        for (int k = 0; k < pets.length; k++) {
                            if (!pets[k].label.equals("-1")) {
                                petCount++;
                            }
                        }
                        petIndices = new int[petCount];
                        petCount = 0;
                        for (int k = 0; k < pets.length; k++) {
                            if (!pets[k].label.equals("-1")) {
                                petIndices[petCount] = k;
                                petCount++;
                            }
                        }
                        petCount = 0;
                        // The card (drawPetList) shows the pet under the same cursor.
                        aliveIndices = petIndices;
                        petCursor = 0;
                        portraitImage = GameUtil.loadImage("/Image/guai" + pets[0].modelNumber + ".png");
                        currentEntity = createEntity(GameData.effectNames[2], 0);
                        petIndex = 0;
                    } else {
                        // 阵亡的仙宠不能使用物品 0~2
                        if (pets[petIndex].hitPoints <= 0
                                && (selectedItemId == 0 || selectedItemId == 1 || selectedItemId == 2)) {
                            messageShown = true;
                            showMessage = true;
                            message = pets[petIndex].name
                                    + "\u5df2\u6b7b\u4ea1\uff0c\u8bf7\u5148\u590d\u6d3b\uff01";
                            return;
                        }
                        pets[petIndex].animationType = 0;
                        currentEntity = createEntity(GameData.effectNames[2], 0);
                        if (gameMode == 4) {
                            applyAction(pets[petIndex], null, 9);
                            applyItem(pets[petIndex], null, selectedItemId, petIndex);
                            choosingTarget = false;
                        } else {
                            // In treasure mode, a pet that already holds a treasure first gets
                            // item 21 applied; the selected item follows unless it is 21 itself.
                            if (mode == 1 && pets[petIndex].equippedItem != -1) {
                                applyItem(pets[petIndex], null, 21, petIndex);
                            }
                            if (selectedItemId != 21) {
                                applyItem(pets[petIndex], null, selectedItemId, petIndex);
                            }
                            choosingTarget = false;
                        }
                    }
                } else if (gameMode == 4) {
                    currentEntity = createEntity(GameData.effectNames[6], 0);
                    pets[petIndex].animationType = 0;
                    applyItem(pets[petIndex], enemy, selectedItemId, petIndex);
                    applyAction(pets[petIndex], enemy, 9);
                    enterState(-1);
                    choosingTarget = false;
                }
            }
        }
        // Reached only after fire or confirm when nothing returned earlier; the cursor goes back
        // to the top.
        listIndex = 0;
        needsRedraw = true;
    }

    // 仙宠列表，可寄存选中的仙宠
    public final void drawPetStorage(Graphics graphics, int mode) {
        drawPetList(graphics, mode, pets);
        if (confirmStore) {
            UiPainter.getInstance().drawMessageBox(graphics, "\u662f\u5426\u5bc4\u5b58\u8be5\u4ed9\u5ba0");
        }
        // Unlike the bag, this cursor stops at the ends instead of wrapping.
        if (GameCanvas.getInstance().isLeftPrev()) {
            listIndex = 0;
            if (petCursor > 0) {
                petCursor--;
            }
            monsterImage = GameUtil.loadImage("/Image/" + pets[aliveIndices[petCursor]].label + ".png");
        } else if (GameCanvas.getInstance().isRightPrev()) {
            listIndex = 0;
            if (petCursor < aliveIndices.length - 1) {
                petCursor++;
            }
            monsterImage = GameUtil.loadImage("/Image/" + pets[aliveIndices[petCursor]].label + ".png");
        }
        if (!GameCanvas.getInstance().isFirePrev() && !GameCanvas.getInstance().isSoftLeftPrev()) {
            // Back first closes an open confirm box, and only a second back leaves the scene.
            if (GameCanvas.getInstance().isSoftRightPrev()) {
                if (confirmStore) {
                    confirmStore = false;
                } else {
                    monsterImage = GameUtil.loadImage(
                            "/Image/" + pets[petSlots[activePet][0]].label + ".png");
                    switchScene(0);
                    tick();
                    enterState(-1);
                }
            }
        } else if (confirmStore) {
            // Storing is refused when the chosen pet is the only one assigned to a battle slot.
            int activeCount = 0;
            int isActive = 0;
            for (int k = 0; k < petSlots.length; k++) {
                if (petSlots[k][0] != -1) {
                    activeCount++;
                }
                if (petSlots[k][0] == aliveIndices[petCursor]) {
                    isActive = 1;
                }
            }
            if (activeCount == 1 && isActive != 0) {
                confirmStore = false;
                messageShown = true;
                showMessage = true;
                needsRepaint = true;
                message = pets[aliveIndices[petCursor]].name + "\u5bc4\u5b58\u5931\u8d25\uff01"
                        + "\u81f3\u5c11\u8981\u6709\u4e00\u4e2a\u4ed9\u5ba0\u53c2\u52a0\u6218\u6597";
                return;
            }
            // The copy goes into the first storage slot whose image name is "-1"; if there is
            // none, nothing changes and a failure message is shown.
            int stored = 0;
            for (int k = 0; k < storage.length; k++) {
                if (storage[k].label.equals("-1")) {
                    stored++;
                    storage[k] = pets[aliveIndices[petCursor]].copy();
                    applyTableStats(storage[k]);
                    break;
                }
            }
            if (stored == 0) {
                confirmStore = false;
                messageShown = true;
                showMessage = true;
                needsRepaint = true;
                message = "\u5bc4\u5b58\u5931\u8d25\uff01\u5b58\u50a8\u5df2\u6ee1\uff01\u8bf7\u5148\u653e\u751f\u4ed9\u5ba0";
                return;
            }
            // The source entry is emptied by setting it to -1 and "-1", and every battle slot that
            // pointed at it is cleared.
            pets[aliveIndices[petCursor]].modelNumber = -1;
            pets[aliveIndices[petCursor]].spriteId = -1;
            pets[aliveIndices[petCursor]].label = "-1";
            for (int k = 0; k < petSlots.length; k++) {
                if (petSlots[k][0] == aliveIndices[petCursor]) {
                    petSlots[k][1] = -1;
                    petSlots[k][0] = -1;
                }
            }
            confirmStore = false;
            messageShown = true;
            showMessage = true;
            needsRepaint = true;
            // The message is built before the shift below, while the index still refers to the
            // stored pet, whose name is left in place.
            message = pets[aliveIndices[petCursor]].name + "\u5bc4\u5b58\u6210\u529f";
            // 把空位移到末尾，并同步出战栏位的下标
            for (int k = 0; k < pets.length; k++) {
                if (aliveIndices[petCursor] != pets.length - 1 && k > aliveIndices[petCursor]) {
                    Actor swap = pets[k - 1];
                    pets[k - 1] = pets[k];
                    pets[k] = swap;
                    for (int slot = 0; slot < petSlots.length; slot++) {
                        if (petSlots[slot][0] == k) {
                            petSlots[slot][0] = k - 1;
                            petSlots[slot][1] = pets[k - 1].modelNumber;
                        }
                    }
                }
            }
            // activePet becomes the last slot that still has a pet.
            for (int k = 0; k < petSlots.length; k++) {
                if (petSlots[k][0] != -1) {
                    activePet = k;
                }
            }
            // The rebuilt list is one shorter, because exactly one pet was removed.
            aliveIndices = new int[aliveIndices.length - 1];
            int next = 0;
            for (int k = 0; k < pets.length; k++) {
                if (!pets[k].label.equals("-1")) {
                    aliveIndices[next] = k;
                    next++;
                }
            }
            // The cursor steps back one place, or goes to the last entry when it was at 0.
            if (petCursor != 0) {
                petCursor--;
            } else {
                petCursor = aliveIndices.length - 1;
            }
            monsterImage = GameUtil.loadImage("/Image/" + pets[aliveIndices[petCursor]].label + ".png");
        } else {
            // The first confirm only opens the confirm box.
            confirmStore = true;
        }
        // Input is cleared every call, so a single press is never handled twice.
        GameCanvas.getInstance().resetKeys();
    }

    // 技能菜单：选择并施放 caster 的技能
    public final void drawSkillMenu(Actor caster, Graphics graphics) {
        int rows = 200 / uiImages[14].getHeight();
        if (200 % uiImages[14].getHeight() != 0) {
            rows++;
        }
        int panelX = screenWidth / 2 - uiImages[12].getWidth() / 2;
        int panelY = screenHeight / 2 - (rows * uiImages[14].getHeight() + uiImages[12].getHeight() * 2) / 2;
        UiPainter.getInstance().drawScrollPanel(graphics, panelX, panelY, 200);
        int[] listRect = {20, 19, 148, 22};
        int[] infoRect = {20, 162, 148, 68};
        int skillCount = 0;
        // Skills come from the pet in the current battle slot; -1 entries are skipped.
        int petSlot = petSlots[activePet][0];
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
        UiPainter.getInstance().drawTableRows(graphics, skills, 0, panelX + listRect[0], panelY + listRect[1] + listRect[3],
                listRect[2], 200 - infoRect[3], listIndex, true, 1);
        UiPainter.getInstance().drawFramedPanel(graphics, uiImages[11], panelX + infoRect[0], panelY + infoRect[1], infoRect[2],
                infoRect[3], false, 10173496, 14662027, 10173496);
        if (skillCount > 0) {
            drawWrappedText(graphics, skills[listIndex][1] + "^", 130, 50, panelX + infoRect[0] + 10,
                    panelY + infoRect[1] + 10, 16777215);
        }
        if (GameCanvas.getInstance().isUp()) {
            cursorSprites[0].frame = 0;
            listIndex--;
            if (listIndex < 0) {
                listIndex = skills.length - 1;
            }
            needsRepaint = true;
            needsRedraw = true;
        } else if (GameCanvas.getInstance().isDown()) {
            cursorSprites[0].frame = 0;
            listIndex++;
            if (listIndex > skills.length - 1) {
                listIndex = 0;
            }
            needsRepaint = true;
            needsRedraw = true;
        }
        // With keyCode at -99, confirm and back are not handled.
        if (GameCanvas.getInstance().currentKey != -99) {
            if ((GameCanvas.getInstance().isFire() || GameCanvas.getInstance().isSoftLeft()) && skillCount > 0) {
                needsRepaint = true;
                // The scan covers six skill entries, so each petSkills row needs at least six.
                for (int k = 0; k < 6; k++) {
                    if (petSkills[petSlots[activePet][0]][k] == Integer.parseInt(skills[listIndex][2])) {
                        // A petrified caster cannot cast: the turn ends, skills are disabled, and
                        // a plain action is made instead.
                        if (caster.isPetrified) {
                            messageShown = true;
                            showMessage = true;
                            enterState(-1);
                            skillsEnabled = false;
                            message = lastNotice
                                    + "\u8bf7\u5148\u89e3\u9664\u77f3\u5316\u6216\u9009\u62e9\u7834";
                            applyAction(pets[petSlots[activePet][0]], enemy, 0);
                            return;
                        }
                        // When canCastSkills is false, only skills whose column 8 is 0 or less may
                        // be used.
                        if (!caster.canUseSkills
                                && Integer.parseInt(GameData.SKILL_TABLE[Integer.parseInt(skills[listIndex][2])][8]) > 0) {
                            messageShown = true;
                            showMessage = true;
                            message = lastNotice + "\u4e0d\u80fd\u9009\u62e9\u6280\u80fd";
                            return;
                        }
                        // Column 8 is the mana cost compared here and subtracted below; column 3
                        // gives skillId and column 6 gives skillValue.
                        if (caster.manaPoints >= Integer.parseInt(GameData.SKILL_TABLE[Integer.parseInt(skills[listIndex][2])][8])) {
                            caster.skillTier = Integer.parseInt(GameData.SKILL_TABLE[Integer.parseInt(skills[listIndex][2])][3]);
                            baseAttack = Integer.parseInt(GameData.SKILL_TABLE[Integer.parseInt(skills[listIndex][2])][6]);
                            loadSkillEffect(caster);
                            enterState(-1);
                            applyAction(null, null, 2);
                            caster.animationType = 1;
                            // Mana is charged from the SKILL_TABLE row whose column 0 matches the
                            // caster's kind and whose column 3 matches skillId, not from the
                            // selected row.
                            for (int skill = 0; skill < GameData.SKILL_TABLE.length; skill++) {
                                if (GameData.SKILL_TABLE[skill][0].equals(String.valueOf(caster.elementType))
                                        && GameData.SKILL_TABLE[skill][3].equals(String.valueOf(caster.skillTier))) {
                                    caster.manaPoints -= Integer.parseInt(GameData.SKILL_TABLE[skill][8]);
                                    // A "-1" in column 5 means no status effect, and the caster's
                                    // statusHit is cleared.
                                    if (GameData.SKILL_TABLE[skill][5].indexOf("-1") != -1) {
                                        caster.statusInflicted = false;
                                    } else {
                                        // 按技能的百分比概率附加异常状态
                                        int roll = Math.abs(random.nextInt()) % 100;
                                        int percentPos = GameData.SKILL_TABLE[skill][5].indexOf("%");
                                        if (roll < Integer.parseInt(GameData.SKILL_TABLE[skill][5].substring(0, percentPos))) {
                                            effectSkillId = caster.skillTier;
                                            // Column 4 is matched by substring to status codes 0
                                            // to 4 in this order, and the first match wins; "-1"
                                            // means no status.
                                            if (GameData.SKILL_TABLE[skill][4].indexOf("-1") == -1) {
                                                if (GameData.SKILL_TABLE[skill][4].indexOf("\u9ebb\u75f9") != -1) {
                                                    applyStatusScaled(enemy, 0);
                                                } else if (GameData.SKILL_TABLE[skill][4].indexOf("\u7981\u9522") != -1) {
                                                    applyStatusScaled(enemy, 1);
                                                } else if (GameData.SKILL_TABLE[skill][4].indexOf("\u51b0\u51bb") != -1) {
                                                    applyStatusScaled(enemy, 2);
                                                } else if (GameData.SKILL_TABLE[skill][4].indexOf("\u71c3\u70e7") != -1) {
                                                    applyStatusScaled(enemy, 3);
                                                } else if (GameData.SKILL_TABLE[skill][4].indexOf("\u77f3\u5316") != -1) {
                                                    applyStatusScaled(enemy, 4);
                                                }
                                            }
                                        } else {
                                            // On a missed roll the enemy's statusHit is cleared.
                                            enemy.statusInflicted = false;
                                        }
                                    }
                                }
                            }
                            // After a successful cast the scan goes on over the remaining entries
                            // instead of returning.
                            continue;
                        }
                        // Reached when mana is below the cost.
                        messageShown = true;
                        showMessage = true;
                        message = "\u6cd5\u672f\u4e0d\u8db3";
                        return;
                    }
                }
                return;
            }
            if (GameCanvas.getInstance().isSoftRight()) {
                needsRepaint = true;
                enterState(previousDialog);
            }
        }
    }

   /**
    * Draws the splash, main menu, dialogs, pause screen, monster browser and pet lists, and handles
    * their keys each frame.
    */
    public String text;
    public static int[][] gridData;
    long time;
    int index;
    int offset;
    int[] values;
    int[] extraValues;
    int skillCount;
    int splashFrame;
    int tickCount;
    public static int stateValue;
    int step;
    boolean active;
    static Image monster;
    Image tileImage3;
    Image tileImage4;
    public static Image bgImage4;
    static Image monsterBlack;
    int[] aobjMenu;
    public static boolean showConfirmDialog;
    public static boolean showQuitConfirmDialog;
    public static boolean showAboutDialog;
    public static boolean refresh;
    public static boolean messageBoxVisible;
    boolean showSkillInfo;
    public static boolean showTip;
    public static boolean showPlatformDialog;
    public static boolean paused;
    boolean storageEmpty;
    public static boolean showSettingsDialog;
    public static boolean showSfxDialog;
    boolean showPetBag;
    public int returnState = 0;
    String[] skillNames;
    int itemIndex;
    static int categoryIndex;
    public static Actor[] pets_bag;
    public static Actor monsterAnim;
    public static String vDialogText;
    String confirmMessage;
    String aboutMessage;
    /**
     * -1 means no menu id is selected. drawPetList checks for ids 8, 17 and 18.
     */
    public static int menuId = -1;

    private void drawExitLabel(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.drawString("退出", screenWidth - fontWidth * 2 - 1, screenHeight - fontHeight - 1, 0);
    }

    public final void drawSplash(Graphics graphics)
    {
        splashFrame++;
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        System.out.println((new StringBuffer()).append("count3=").append(splashFrame).toString());
        // Each call is one frame. Frames 1 to 15 show the first logo, 16 to 28 the second, and
        // frame 29 resets the counter and moves to state 8.
        if(splashFrame <= 15)
        {
            graphics.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, screenHeight / 2 - logoImage.getHeight() / 2, 0);
            return;
        }
        if(splashFrame >= 16 && splashFrame <= 28)
        {
            graphics.drawImage(logoImage2, screenWidth / 2 - logoImage2.getWidth() / 2, screenHeight / 2 - logoImage2.getHeight() / 2, 0);
            return;
        } else
        {
            splashFrame = 0;
            setState(8);
            return;
        }
    }

    public final void drawNumbers(Graphics graphics, int x, int y, int value1, int value2, int alignLeft)
    {
        // Negative first values are shown as 0.
        if(value1 < 0)
            value1 = 0;
        // The digit strip has eleven equal cells. Cells 0 to 9 are digits and cell 10 is the
        // separator drawn between the two values.
        int digitWidth = digitImages.getWidth() / 11;
        int digitHeight = digitImages.getHeight();
        String valueStr = String.valueOf(value1);
        int drawY;

        // With alignLeft 1, x is the right edge and y the bottom. For 12 and 345 the text spans 2
        // + 1 + 3 = 6 cells, so x moves left by six cell widths. Otherwise the numbers are
        // centered vertically on y.
        if(alignLeft == 1)
        {
            x -= (valueStr.length() + 1 + String.valueOf(value2).length()) * digitWidth;
            drawY = y - digitHeight;
        } else
        {
            drawY = y - digitHeight / 2;
        }
        GameUtil.drawNumber(graphics, digitImages, value1, x, drawY, 0);
        drawClippedImage(graphics, digitImages, x + valueStr.length() * digitWidth, drawY, digitWidth * 10, 0, digitWidth, digitHeight);
        GameUtil.drawNumber(graphics, digitImages, value2, x + (valueStr.length() + 1) * digitWidth, drawY, 0);
    }

    public final void drawMainMenu(Graphics graphics)
    {
        // Clears the saved key only while no dialog is open, so an open dialog can still read it.
        if(!settingsOpen && !musicMenuOpen && !helpOpen && !resetPending && !showExitDialog && !showPlatformDialog)
            GameCanvas.getInstance().savedKey = -99;
        String options[] = {
            "新游戏", "继续游戏", "声音设置", "帮助信息", "关于信息", "退出游戏"
        };
        graphics.drawImage(menuBackground, 0, 0, 0);
        // The arrows are placed from the width of the second label, so they stay put while the
        // cursor changes.
        graphics.drawImage(leftPointerImage, screenWidth / 2 - GameUtil.font.stringWidth(options[1]) / 2 - leftPointerImage.getWidth() - 11, screenHeight - fontHeight * 3 + fontHeight / 2 - leftPointerImage.getHeight() / 2, 0);
        graphics.drawImage(rightPointerImage, screenWidth / 2 + GameUtil.font.stringWidth(options[1]) / 2 + 10, screenHeight - fontHeight * 3 + fontHeight / 2 - leftPointerImage.getHeight() / 2, 0);
        GameUtil.drawOutlinedText(graphics, options[menuCursor], screenWidth / 2 - GameUtil.font.stringWidth(options[menuCursor]) / 2, screenHeight - fontHeight * 3, 0xffffff, 0xff000000, 0);
        if(menuCursor == 2)
            GameUtil.drawOutlinedText(graphics, options[menuCursor], screenWidth / 2 - GameUtil.font.stringWidth(options[menuCursor]) / 2, screenHeight - fontHeight * 3, 0xffffff, 0xff0000, 0);
        // Menu keys are ignored while any dialog flag is set. The cursor wraps across all six
        // entries.
        if(GameCanvas.getInstance().isLeft() && !settingsOpen && !musicMenuOpen && !helpOpen && !showExitDialog && !resetPending && !showPlatformDialog)
        {
            if(menuCursor > 0)
                menuCursor--;
            else
                menuCursor = options.length - 1;
        } else
        if(GameCanvas.getInstance().isRight() && !settingsOpen && !musicMenuOpen && !helpOpen && !showExitDialog && !resetPending && !showPlatformDialog)
        {
            if(menuCursor < options.length - 1)
                menuCursor++;
            else
                menuCursor = 0;
        } else
        if(GameCanvas.getInstance().isSoftLeft() && !settingsOpen && !musicMenuOpen && !helpOpen && !showExitDialog && !resetPending && !showPlatformDialog || GameCanvas.getInstance().isFire() && !settingsOpen && !musicMenuOpen && !helpOpen && !showExitDialog && !resetPending && !showPlatformDialog)
        {
            // Entry 0 starts a new game and stores the "jq" value before the next state takes
            // over.
            if(menuCursor == 0)
            {
                newGameRequested = true;
                confirmPending = true;
                setState(9);
                if(!GameMidlet.showStartForm)
                    saveData.put("jq", "0");
                else
                    saveData.put("jq", GameMidlet.newGameStory);
            } else
            if(menuCursor == 1)
            {
                newGameRequested = false;
                if(!settingsOpen)
                    settingsOpen = true;
            } else
            if(menuCursor == 2)
                musicMenuOpen = true;
            else
            if(menuCursor == 3)
                helpOpen = true;
            else
            if(menuCursor == 4)
                resetPending = true;
            else
            if(menuCursor == 5)
                showExitDialog = true;
        } else
        if(GameCanvas.getInstance().isSoftRight() && menuCursor == 1)
            settingsOpen = false;
        // Keys are cleared after handling so one press acts only once.
        GameCanvas.getInstance().resetKeys();
        // Only one dialog is drawn per frame, in this order of precedence.
        if(settingsOpen)
            drawLoadMenu(graphics);
        else if(musicMenuOpen)
            drawSoundDialog(graphics);
        else if(helpOpen)
        {
            drawMessage(graphics, helpText);
        }
        else if(resetPending)
            drawMessage(graphics, aboutText);
        else if(showPlatformDialog)
        {
            messageBoxVisible = true;
            drawAboutMenu(graphics);
        } else
        if(showExitDialog)
        {
            messageBoxVisible = true;
            drawExitConfirm(graphics);
        }
        GameCanvas.getInstance().savedKey = -99;
    }

    public final void drawAboutMenu(Graphics graphics)
    {
        drawMessage2(graphics, "\u66F4\u591A\u7CBE\u5F69\u6E38\u620F^\u5C3D\u5728\u6E38\u620F\u9891\u9053^wap.portal.example^");
        drawOkButton(graphics);
        drawBackLabel(graphics);
        // If platformRequest throws, the exception is dropped and the game keeps running instead
        // of exiting.
        if(GameCanvas.getInstance().isSoftLeftSaved())
            try
            {
                ((MIDlet)GameMidlet.instance).platformRequest("http://portal.example/go");
                GameMidlet.instance.exitGame();
            }
            catch(Exception exception) { }
        else
        if(GameCanvas.getInstance().isSoftRightSaved())
            showPlatformDialog = false;
        GameCanvas.getInstance().resetKeys();
        GameCanvas.getInstance().unusedFlag = false;
    }

    public final void drawQuitMenu(Graphics graphics)
    {
        drawMessage2(graphics, "\u66F4\u591A\u7CBE\u5F69\u6E38\u620F^\u5C3D\u5728\u6E38\u620F\u9891\u9053^wap.portal.example^");
        drawOkButton(graphics);
        drawExitLabel(graphics);
        if(GameCanvas.getInstance().isSoftLeftSaved())
            try
            {
                ((MIDlet)GameMidlet.instance).platformRequest("http://portal.example/go");
                GameMidlet.instance.exitGame();
            }
            catch(Exception exception) { }
        else
        if(GameCanvas.getInstance().isSoftRightSaved())
            GameMidlet.instance.exitGame();
        GameCanvas.getInstance().resetKeys();
        GameCanvas.getInstance().unusedFlag = false;
    }

    public final void drawPauseScreen(Graphics graphics)
    {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u6682\u505C", screenWidth / 2 - fontWidth, screenHeight / 2, 0);
        drawBackLabel(graphics);
        // Only soft right resumes. Music is reloaded and restarted only when it is switched on.
        if(GameCanvas.getInstance().lastKeyEvent == GameCanvas.getInstance().actionSoftRight)
        {
            if(musicOn)
            {
                loadMusic("/Image/2.mid");
                playMusic();
            }
            gamePaused = false;
        }
        // Every key field is cleared each frame, so presses made while paused have no effect after
        // resuming.
        GameCanvas.getInstance();
        GameCanvas.currentKey = -99;
        GameCanvas.getInstance().previousKey = -99;
        GameCanvas.getInstance().savedKey = -99;
        GameCanvas.getInstance().pendingKey = -99;
        GameCanvas.getInstance().lastKeyEvent = -99;
    }

    public final void drawMonsterPick(Graphics graphics)
    {
        // Rounds the row count up so the panel covers all 200 pixels. With 16-pixel tiles, 12.5
        // becomes 13 rows.
        int rows = 200 / uiImages[14].getHeight();
        if(200 % uiImages[14].getHeight() != 0)
            rows++;
        int boxX = screenWidth / 2 - uiImages[12].getWidth() / 2;
        // Centers the panel vertically on its rows plus two end caps.
        int frameY1 = screenHeight / 2 - (rows * uiImages[14].getHeight() + uiImages[12].getHeight() * 2) / 2;
        UiPainter.getInstance().drawScrollPanel(graphics, boxX, frameY1, 200);
        int halfArrowW = arrowImage3.getWidth() / 2;
        int arrowH = arrowImage3.getHeight();
        int nameRect[] = {
            20, 19, 148, 22
        };
        int descRect[] = {
            20, 162, 148, 68
        };
        UiPainter.getInstance().drawFramedPanel(graphics, uiImages[11], boxX + descRect[0], frameY1 + descRect[1], descRect[2], descRect[3], false, 0x9B3C38, 0xDFB98B, 0x9B3C38);
        // The monster table holds ten entries per category, so the row is categoryIndex * 10 +
        // itemIndex.
        drawWrappedText(graphics, (new StringBuffer()).append(monsterBook[categoryIndex * 10 + itemIndex][2]).append("^").toString(), 130, 60, boxX + descRect[0] + 10, frameY1 + descRect[1] + 10, 0xffffff);
        // Restores the full-screen clip before the monster, tabs and arrows are drawn.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // A mask value of 1 shows the monster image, and any other value shows its dark
        // silhouette.
        if(capturedFlags[categoryIndex * 10 + itemIndex] == 1)
            graphics.drawImage(monster, screenWidth / 2, frameY1 + nameRect[1] + nameRect[3] + 80, 0x21);
        else
            graphics.drawImage(monsterBlack, screenWidth / 2, frameY1 + nameRect[1] + nameRect[3] + 80, 0x21);
        graphics.setColor(0x000000);
        GameUtil.drawOutlinedText(graphics, monsterBook[categoryIndex * 10 + itemIndex][0], screenWidth / 2, frameY1 + nameRect[1] + nameRect[3] + 80 + 20, 0xffffff, 0xff0000, 0x21);
        monsterAnim.setPosition(boxX + screenWidth / 2 - monster.getWidth() / 2, frameY1 + nameRect[1] + nameRect[3] + 80 - monster.getHeight() + 35);
        monsterAnim.drawFrameCollect(graphics);
        monsterAnim.advanceFrame(true);
        // Rounds the strip width down to a multiple of its five frames so the tabs center evenly.
        int tabsWidth = 5 * (uiImages[23].getWidth() / 5);
        int tabsX = screenWidth / 2 - tabsWidth / 2;
        for(int tab = 0; tab < 5; tab++)
        {
            UiPainter.getInstance().drawFrameSprite(graphics, uiImages[23], tabsX + tab * uiImages[23].getWidth() / 5, 3, tab, 0);
            if(tab == menuCursor)
                UiPainter.getInstance().drawFrameSprite(graphics, uiImages[23], tabsX + tab * uiImages[23].getWidth() / 5, 3, tab, 1);
        }

        drawClippedImage(graphics, arrowImage3, tabsX - halfArrowW, frameY1 - 20 + 5, 0, 0, halfArrowW, arrowH);
        drawClippedImage(graphics, arrowImage3, tabsX + 5 * uiImages[23].getWidth() / 5, frameY1 - 20 + 5, halfArrowW, 0, halfArrowW, arrowH);
        if(GameCanvas.getInstance().isLeftPrev())
        {
            if(menuCursor > 0)
                menuCursor--;
            else
                menuCursor = 4;
            // Changing tab starts at the first entry and loads that entry's image.
            itemIndex = 0;
            // Tab order is not category order: tabs 0 to 4 select categories 3, 0, 1, 2 and 4.
            if(menuCursor == 0)
                categoryIndex = 3;
            else
            if(menuCursor == 1)
                categoryIndex = 0;
            else
            if(menuCursor == 2)
                categoryIndex = 1;
            else
            if(menuCursor == 3)
                categoryIndex = 2;
            else
            if(menuCursor == 4)
                categoryIndex = 4;
            refresh = true;
            needsRedraw = true;
            monster = GameUtil.loadImage((new StringBuffer()).append("/Image/guai").append(monsterBook[categoryIndex * 10 + itemIndex][1]).append(".png").toString());
        } else
        if(GameCanvas.getInstance().isRightPrev())
        {
            if(menuCursor < 4)
                menuCursor++;
            else
                menuCursor = 0;
            itemIndex = 0;
            if(menuCursor == 0)
                categoryIndex = 3;
            else
            if(menuCursor == 1)
                categoryIndex = 0;
            else
            if(menuCursor == 2)
                categoryIndex = 1;
            else
            if(menuCursor == 3)
                categoryIndex = 2;
            else
            if(menuCursor == 4)
                categoryIndex = 4;
            refresh = true;
            needsRedraw = true;
            monster = GameUtil.loadImage((new StringBuffer()).append("/Image/guai").append(monsterBook[categoryIndex * 10 + itemIndex][1]).append(".png").toString());
        }
        if(GameCanvas.getInstance().isUpPrev())
        {
            refresh = true;
            needsRedraw = true;
            itemIndex--;
            // Entries wrap within the ten of a category.
            if(itemIndex < 0)
                itemIndex = 9;
            monster = GameUtil.loadImage((new StringBuffer()).append("/Image/guai").append(monsterBook[categoryIndex * 10 + itemIndex][1]).append(".png").toString());
        } else
        if(GameCanvas.getInstance().isDownPrev())
        {
            refresh = true;
            needsRedraw = true;
            itemIndex++;
            if(itemIndex > 9)
                itemIndex = 0;
            monster = GameUtil.loadImage((new StringBuffer()).append("/Image/guai").append(monsterBook[categoryIndex * 10 + itemIndex][1]).append(".png").toString());
        } else
        if(GameCanvas.getInstance().isSoftRightPrev())
        {
            itemIndex = 0;
            enterState(previousDialog);
        }
        GameCanvas.getInstance().resetKeys();
    }

    public final void drawPetList(Graphics graphics, int mode, Actor sprites[])
    {
        int rows = 230 / uiImages[14].getHeight();
        if(230 % uiImages[14].getHeight() != 0)
            rows++;
        int boxX = screenWidth / 2 - uiImages[12].getWidth() / 2;
        int frameY = (screenHeight / 2 - (rows * uiImages[14].getHeight() + uiImages[12].getHeight() * 2) / 2) + 10;
        UiPainter.getInstance().drawScrollPanel(graphics, boxX, frameY, 230);
        int halfArrowW = arrowImage3.getWidth() / 2;
        int arrowH = arrowImage3.getHeight();
        // Storage with nothing in it draws only a notice and returns before any sprite is looked
        // up.
        if(activeDialog == 18 && bagEmpty)
        {
            graphics.setColor(0x000000);
            graphics.drawString("\u6CA1\u6709\u5BC4\u5B58\u7684\u4ED9\u5BA0", screenWidth / 2, screenHeight / 2, 17);
            return;
        }
        // Position 0 of the list for activeDialog 8 and mode 0 is an empty-slot choice with no pet
        // behind it, so the card is skipped and only the notice below is drawn.
        if(activeDialog != 8 || mode != 0 || petCursor != 0)
        {
            int nameRect[] = {
                15, 19, 80, 22
            };
            if(layoutMode != 2)
                UiPainter.getInstance().drawFramedPanel(graphics, null, boxX + nameRect[0], frameY + nameRect[1], nameRect[2], nameRect[3], false, 0xffffff, 0xAF7632, 0xEFB572);
            // aliveIndices maps list positions to indexes in the sprite array, so petCursor is never
            // used as a sprite index directly.
            String petName = sprites[aliveIndices[petCursor]].name;
            int nameX = boxX + nameRect[0] + nameRect[2] / 2 - UiPainter.font.stringWidth(petName) / 2;
            int nameY = frameY + nameRect[3];
            graphics.setColor(0x000000);
            graphics.drawString(petName, nameX, nameY, 0);
            int skillRect[] = {
                105, 18, 66, 108
            };
            if(layoutMode == 2)
                skillRect = (new int[] {
                    105, 18, 80, 108
                });
            // Skills are listed when the pet's level reaches the row's required level and the type matches
            skillCount = 0;
            // Counts the matching rows first so both arrays get their exact size. The second pass
            // fills them with the same test. Columns 7 and 0 must hold integers or parseInt
            // throws.
            for(int row = 0; row < SKILL_TABLE.length; row++)
            {
                if(sprites[aliveIndices[petCursor]].fighterLevel >= Integer.parseInt(SKILL_TABLE[row][7]) && sprites[aliveIndices[petCursor]].elementType == Integer.parseInt(SKILL_TABLE[row][0]))
                    skillCount++;
            }

            skillNames = new String[skillCount];
            String skillDescriptions[] = new String[skillCount];
            skillCount = 0;
            for(int row = 0; row < SKILL_TABLE.length; row++)
                if(sprites[aliveIndices[petCursor]].fighterLevel >= Integer.parseInt(SKILL_TABLE[row][7]) && sprites[aliveIndices[petCursor]].elementType == Integer.parseInt(SKILL_TABLE[row][0]))
                {
                    skillNames[skillCount] = SKILL_TABLE[row][1];
                    skillDescriptions[skillCount] = SKILL_TABLE[row][2];
                    skillCount++;
                }

            UiPainter.getInstance().drawFramedPanel(graphics, uiImages[18], boxX + skillRect[0], frameY + skillRect[1], skillRect[2], skillRect[3], false, 0x9B3C38, 0xDFB98B, 0x9B3C38);
            UiPainter.getInstance().drawStringList(graphics, skillNames, boxX + skillRect[0], frameY + skillRect[1], skillRect[2], skillRect[3], menuCursor, true, 0);
            if(screenWidth == 320)
                graphics.drawImage(monsterImage, 117, 108, 0x21);
            else
                graphics.drawImage(monsterImage, 81, 150, 0x21);
            if(screenWidth == 320)
            {
                // The rank strip holds four equal frames and fighterRank picks one in reverse:
                // 4 gives frame 0 and 1 gives frame 3. Values outside 1 to 4 read outside the
                // strip.
                drawClippedImage(graphics, rankImage, boxX + nameRect[0] - 3, nameY + nameRect[1] - 1, (4 - sprites[aliveIndices[petCursor]].fighterRank) * rankImage.getWidth() / 4, 0, rankImage.getWidth() / 4, rankImage.getHeight());
                UiPainter.getInstance().drawFrameSprite(graphics, uiImages[23], 139, 86, sprites[aliveIndices[petCursor]].elementType, sprites[aliveIndices[petCursor]].elementType + 1);
            } else
            {
                drawClippedImage(graphics, rankImage, boxX + nameRect[0] - 3, nameY + nameRect[1] - 1, (4 - sprites[aliveIndices[petCursor]].fighterRank) * rankImage.getWidth() / 4, 0, rankImage.getWidth() / 4, rankImage.getHeight());
                UiPainter.getInstance().drawFrameSprite(graphics, uiImages[23], 100, 123, sprites[aliveIndices[petCursor]].elementType, sprites[aliveIndices[petCursor]].elementType + 1);
            }
            drawPetCard(graphics, boxX, frameY, aliveIndices[petCursor], sprites);
            if(skillTextShown){
                UiPainter.getInstance().drawBackground(graphics, 0, 0, screenWidth, screenHeight);
                UiPainter.getInstance().drawFramedPanel(graphics, uiImages[11], boxX + nameRect[0], frameY + nameRect[1], 155, 120, false, 0x9B3C38, 0xDFB98B, 0x9B3C38);
                // skillDescriptions is indexed by menuCursor, so the skill cursor must stay below
                // skillCount while this overlay is shown.
                drawWrappedText(graphics, (new StringBuffer()).append(skillDescriptions[menuCursor]).append("^").toString(), 150, 100, boxX + nameRect[0] + 5, frameY + nameRect[1] + 5, 0xffffff);
            }
        }
        if(activeDialog == 8 && mode == 0 && petCursor == 0)
        {
        	String emptyNotice = "空出该位置";
            graphics.setColor(0xff0000);
            graphics.drawString(emptyNotice, screenWidth / 2 - UiPainter.font.stringWidth(emptyNotice) / 2, screenHeight / 2, 0);
        }
        int tabsWidth = 6 * (uiImages[20].getWidth() / 6);
        int tabsX = screenWidth / 2 - tabsWidth / 2;
        if(activeDialog == 18 || activeDialog == 17 || screenWidth == 320)
        {
            int digitOffsetY = 0;
            int arrowOffsetY = 0;
            if(screenWidth == 320)
            {
                digitOffsetY = screenHeight - 28;
                arrowOffsetY = 38;
            }
            // Page numbers of two digits are drawn as two frames from uiImages[19]. For
            // petCursor 11 the text "12" gives frames 1 and 2. Numbers of three digits are not
            // split.
            if(petCursor + 1 >= 10)
            {
                String pageText = String.valueOf(petCursor + 1);
                int tensDigit = Integer.parseInt(pageText.substring(0, 1));
                int onesDigit = Integer.parseInt(pageText.substring(1, 2));
                UiPainter.getInstance().drawFrameSprite(graphics, uiImages[19], screenWidth / 2 - uiImages[20].getWidth() / 6, 3 + digitOffsetY, tensDigit, 1);
                UiPainter.getInstance().drawFrameSprite(graphics, uiImages[19], screenWidth / 2, 3 + digitOffsetY, onesDigit, 1);

                drawClippedImage(graphics, arrowImage3, screenWidth / 2 - uiImages[20].getWidth() / 6 - halfArrowW, frameY - 20 + 5 + digitOffsetY + arrowOffsetY, 0, 0, halfArrowW, arrowH);
                drawClippedImage(graphics, arrowImage3, screenWidth / 2 - uiImages[20].getWidth() / 6 + 2 * uiImages[20].getWidth() / 6, frameY - 20 + 5 + digitOffsetY + arrowOffsetY, halfArrowW, 0, halfArrowW, arrowH);
            } else
            {
                UiPainter.getInstance().drawFrameSprite(graphics, uiImages[19], screenWidth / 2 - uiImages[20].getWidth() / 12, 3 + digitOffsetY, petCursor + 1, 1);

                drawClippedImage(graphics, arrowImage3, screenWidth / 2 - uiImages[20].getWidth() / 12 - halfArrowW, frameY - 20 + 5 + digitOffsetY + arrowOffsetY, 0, 0, halfArrowW, arrowH);
                drawClippedImage(graphics, arrowImage3, screenWidth / 2 - uiImages[20].getWidth() / 12 + uiImages[20].getWidth() / 6, frameY - 20 + 5 + digitOffsetY + arrowOffsetY, halfArrowW, 0, halfArrowW, arrowH);
            }
        } else
        {
            drawClippedImage(graphics, arrowImage3, tabsX - halfArrowW, frameY - 20 + 5, 0, 0, halfArrowW, arrowH);
            drawClippedImage(graphics, arrowImage3, tabsX + aliveIndices.length * uiImages[20].getWidth() / 6, frameY - 20 + 5, halfArrowW, 0, halfArrowW, arrowH);
            // One tab per aliveIndices entry, each one sixth of uiImages[20] wide, so the row fits
            // at most six entries. The current entry gets the highlighted frame.
            for(int tab = 0; tab < aliveIndices.length; tab++)
            {
            	UiPainter.getInstance().drawFrameSprite(graphics, uiImages[19], tabsX + tab * uiImages[20].getWidth() / 6, 3, tab + 1, 0);
                if(tab == petCursor)
                    UiPainter.getInstance().drawFrameSprite(graphics, uiImages[19], tabsX + tab * uiImages[20].getWidth() / 6, 3, tab + 1, 1);
            }
        }
    }

    public final void drawWithdrawPet(Graphics graphics, int mode)
    {
    	drawPetList(graphics, mode, storage);
        if(confirmStore)
        	UiPainter.getInstance().drawMessageBox(graphics, "是否把该仙宠放到背包中");
        // Left and right stop at the ends instead of wrapping. They also reset the skill cursor,
        // because each pet has its own skill list.
        if(GameCanvas.getInstance().isLeftPrev() && !bagEmpty)
        {
        	menuCursor = 0;
        	if (petCursor > 0) petCursor--;
        	monsterImage = GameUtil.loadImage((new StringBuffer()).append("/Image/").append(storage[aliveIndices[petCursor]].label).append(".png").toString());
        } else if (GameCanvas.getInstance().isRightPrev() && !bagEmpty)
        {
        	menuCursor = 0;
        	if (petCursor < aliveIndices.length - 1) petCursor++;
        	monsterImage = GameUtil.loadImage((new StringBuffer()).append("/Image/").append(storage[aliveIndices[petCursor]].label).append(".png").toString());
        }
        // Without a confirm press, or when storage is empty, only soft right matters. It first
        // closes an open prompt; pressed again, it leaves the screen.
        if(!GameCanvas.getInstance().isSoftLeftPrev() && !GameCanvas.getInstance().isFirePrev() || bagEmpty)
        {
            if(GameCanvas.getInstance().isSoftRightPrev())
            {
                if (confirmStore)
                {
                    confirmStore = false;
                    return;
                }
                switchScene(0);
                tick();
                enterState(-1);
            }
            return;
        }
        // The first confirm press asks, the second one moves the pet
        if (!confirmStore)
        {
            confirmStore = true;
            return;
        }
        confirmStore = false;
        // A pet in the last slot counts as a full bag, which relies on pets being filled from the
        // front.
        if (!pets[pets.length - 1].label.equals("-1"))
        {
            showTip = true;
            messageBoxVisible = true;
            refresh = true;
            vDialogText = "背包已满！请先放生或寄存";
            messageShown = true;
            message = vDialogText;
            return;
        }
        int slot = 0;
        while (slot < pets.length)
        {
            if (!pets[slot].label.equals("-1"))
            {
                slot++;
                continue;
            }
            // Takes the first slot labelled "-1", copies the storage pet's fields into it and then
            // marks the storage slot empty with "-1" values.
            pets[slot].hitPoints = storage[aliveIndices[petCursor]].hitPoints;
            pets[slot].manaPoints = storage[aliveIndices[petCursor]].manaPoints;
            pets[slot].label = storage[aliveIndices[petCursor]].label;
            pets[slot].fighterLevel = storage[aliveIndices[petCursor]].fighterLevel;
            pets[slot].elementType = storage[aliveIndices[petCursor]].elementType;
            pets[slot].name = storage[aliveIndices[petCursor]].name;
            // Copies the number after the label's first four characters into modelNumber, so a
            // stored label must be at least four characters long with only digits after that.
            pets[slot].modelNumber = Integer.parseInt(storage[aliveIndices[petCursor]].label.substring(4, storage[aliveIndices[petCursor]].label.length()));
            applyTableStats(pets[slot]);
            storage[aliveIndices[petCursor]].modelNumber = -1;
            storage[aliveIndices[petCursor]].spriteId = -1;
            storage[aliveIndices[petCursor]].label = "-1";
            break;
        }
        // Move the emptied storage slot to the end of the list
        for (int i = 0; i < storage.length; i++)
        {
            // Moves each slot after the emptied one back by one, leaving the emptied slot last and
            // the others in order. Nothing moves when the emptied slot is already the last one.
            if (aliveIndices[petCursor] != storage.length - 1 && i > aliveIndices[petCursor])
            {
                Actor swap = storage[i - 1];
                storage[i - 1] = storage[i];
                storage[i] = swap;
            }
        }

        int newLen;
        // Shrinks the index by the one pet just moved. When none are left, aliveIndices keeps its old
        // entries and only bagEmpty marks the list as empty.
        if ((newLen = aliveIndices.length - 1) != 0)
        {
            // Rebuild the index of occupied storage slots
            aliveIndices = new int[newLen];
            int filled = 0;
            // Fills exactly newLen entries, which holds only while the number of slots not
            // labelled "-1" is one less than before the move.
            for (int i = 0; i < storage.length; i++)
            {
                if (!storage[i].label.equals("-1"))
                {
                    aliveIndices[filled] = i;
                    filled++;
                }
            }
            // Steps the cursor back one entry and wraps from the first entry to the last, so it
            // always lands on an entry that still exists.
            if (petCursor != 0)
                petCursor--;
            else
                petCursor = aliveIndices.length - 1;
            monsterImage = GameUtil.loadImage((new StringBuffer()).append("/Image/").append(storage[aliveIndices[petCursor]].label).append(".png").toString());
            return;
        }
        bagEmpty = true;
    }

    long frameInterval;
    int[] numbers;
    int[] extraNumbers;
    public static int animStep;
    public static int animIndex;
    public static boolean musicMenuOpen;//是否开启音乐菜单
    /**
     * A slot shown as "空" is treated as empty by the load and save menus.
     */
    /**
     * Save slot cursor, kept within 0 to 2.
     */
    static String confirmText;

    public final void drawLoadMenu(Graphics g)
//读取存档界面
    {
        // Three rows, one per save slot, each the font height plus 10 px.
        int panelHeight = (GameData.fontHeight + 10) * 3;
        if (uiImages[18] == null) {
            uiImages[18] = GameUtil.loadImage("/Image/" + GameData.uiImageNames[18] + ".png");
        }
        UiPainter.getInstance().drawFramedPanel(g, uiImages[18], screenWidth / 2 - 60, screenHeight / 2 - panelHeight / 2, 120, panelHeight, false, 0x9B3C38, 0xDFB98B, 0x9B3C38);
        UiPainter.getInstance().drawStringList(g, placeholders, screenWidth / 2 - 60, screenHeight / 2 - panelHeight / 2, 120, panelHeight, fileIndex, true, 0);
        if (GameCanvas.getInstance().isUpSaved()) {
            // The slot cursor stops at 0 and 2 instead of wrapping, matching the three slots.
            fileIndex--;
            if (fileIndex < 0) {
                fileIndex = 0;
            }
        } else {
            if (GameCanvas.getInstance().isDownSaved()) {
                fileIndex++;
                if (fileIndex > 2) {
                    fileIndex = 2;
                }
            } else {
                if (GameCanvas.getInstance().isSoftLeftSaved()) {
                    // Only slots not labeled "空" can be loaded; soft left on an empty slot does
                    // nothing.
                    if (!placeholders[fileIndex].equals("空")) {
                        this.confirmOverwrite = true;
                        restoringSave = true;
                        // Mode 8 goes to state 9 after loading; every other mode goes to state 0.
                        if (gameMode == 8) {
                            this.setState(9);
                        } else {
                            this.setState(0);
                        }
                        settingsOpen = false;
                        GameCanvas.getInstance().unusedFlag = false;
                    }
                } else {
                    if (GameCanvas.getInstance().isSoftRightSaved()) {
                        settingsOpen = false;
                        GameCanvas.getInstance().unusedFlag = false;
                    }
                }
            }
        }
    }

    public final void drawSoftKeys(Graphics g)
//布局模式为2时在右下角显示按钮图的右半部分
    {
        if (layoutMode == 2) {
            // Only the right half of the button image is drawn, inset 10 px from the bottom-right
            // corner.
            drawClippedImage(g, uiImages[10], screenWidth - uiImages[10].getWidth() / 2 - 10, screenHeight - uiImages[10].getHeight() - 10, uiImages[10].getWidth() / 2, 0, uiImages[10].getWidth() / 2, uiImages[10].getHeight());
        }
    }

    private void drawBackLabel(Graphics g) {
        g.setColor(0xffffff);
        g.drawString("返回", screenWidth - GameData.fontWidth * 2 - 1, screenHeight - GameData.fontHeight - 1, 0);
    }

    public final void drawConfirmDialog(Graphics g, String text) {
        if (uiImages[10] == null) {
            uiImages[10] = GameUtil.loadImage("/Image/" + GameData.uiImageNames[10] + ".png");
        }
        int width = screenWidth - 10;
        if (UiPainter.font.stringWidth(text) < screenWidth - 20) {
            width = screenWidth - 10;
        }
        int height = (GameData.fontHeight + 10) * 2 + 10;
        UiPainter.getInstance().drawFramedPanel(g, uiImages[18], screenWidth / 2 - width / 2, screenHeight / 2 - height / 2, width, height, false, 0x9B3C38, 0xDFB98B, 0x9B3C38);
        int left = screenWidth / 2 - width / 2;
        int buttonY = screenHeight / 2 - height / 2 + height - uiImages[10].getHeight() - 2;
        // The left half of uiImages[10] is drawn as the left button and the right half as the
        // right button, each inset 3 px from the panel edges.
        drawClippedImage(g, uiImages[10], left + 3, buttonY, 0, 0, uiImages[10].getWidth() / 2, uiImages[10].getHeight());
        drawClippedImage(g, uiImages[10], left + width - 3 - uiImages[10].getWidth() / 2, buttonY, uiImages[10].getWidth() / 2, 0, uiImages[10].getWidth() / 2, uiImages[10].getHeight());
        showMessage = true;
        this.drawCenteredLines(g, (text + "^"), width - 10, height - 20, screenWidth / 2 - width / 2 + 5, screenHeight / 2 - height / 2 + 5, 0xffffff);
    }


    //采购商城逻辑和界面
    public final void drawShop(Actor sprite, Graphics g) {
        int panelHeight = 200;
        // Rows needed to cover the 200 px panel, rounded up. With 16 px rows, 200 / 16 = 12
        // remainder 8, so 13 rows.
        int rowCount = panelHeight / uiImages[14].getHeight();
        if (panelHeight % uiImages[14].getHeight() != 0) {
            rowCount++;
        }
        int left = screenWidth / 2 - uiImages[12].getWidth() / 2;
        int top = screenHeight / 2 - (uiImages[12].getHeight() * 2 + rowCount * uiImages[14].getHeight()) / 2;
        UiPainter.getInstance().drawScrollPanel(g, left, top, panelHeight);
        // Boxes are {x, y, width, height} relative to the panel's top-left corner.
        int[] goldBox = new int[]{20, 19, 148, 22};
        int[] infoBox = new int[]{20, 162, 148, 68};
        UiPainter.getInstance().drawFramedPanel(g, null, left + goldBox[0], top + goldBox[1], goldBox[2], goldBox[3], false, 0xFFFFFF, 0xAF7632, 0xEFB572);
        int digitCount;
        // Only values from 100 to 998 are laid out as three digits; every other value, including
        // 999 and values below 100, reserves room for four.
        if (gold >= 100 && gold < 999) {
            digitCount = 3;
        } else {
            digitCount = 4;
        }
        // Each digit takes a tenth of the digit strip's width. For example, an 80 px strip and 3
        // digits give 24 px after the icon and the 5 px gap.
        int goldWidth = uiImages[21].getWidth() + 5 + uiImages[7].getWidth() * digitCount / 10;
        int goldX = left + goldBox[0] + goldBox[2] / 2 - goldWidth / 2;
        int iconY = top + goldBox[1] + goldBox[3] / 2 - uiImages[21].getHeight() / 2;
        int digitsY = top + goldBox[1] + goldBox[3] / 2 - uiImages[7].getHeight() / 2;
        g.drawImage(uiImages[21], goldX, iconY, 0);
        GameUtil.drawDigits(g, uiImages[7], gold, goldX + uiImages[21].getWidth() + 5, digitsY, 5);
        // 商品表跳过第21行
        String[][] items = new String[GameData.ITEM_TABLE.length - 1][GameData.ITEM_TABLE[0].length];
        int[] iconIndices = new int[GameData.ITEM_TABLE.length - 1];
        // The array is freshly allocated just above, so this check always passes and the list is
        // rebuilt on every call.
        if (items[0][0] == null) {
            int row = 0;
            while (row < items.length) {
                int col = 0;
                while (col < items[row].length) {
                    if (row >= 21) {
                        items[row][col] = GameData.ITEM_TABLE[row + 1][col];
                    } else {
                        items[row][col] = GameData.ITEM_TABLE[row][col];
                    }

                    col = col + 1;
                }

                // iconIndices keeps the original ITEM_TABLE index of each row, so the icon drawn
                // next to a row still matches the entry it came from after row 21 is skipped.
                if (row >= 21) {
                    iconIndices[row] = row + 1;
                } else {
                    iconIndices[row] = row;
                }

                row++;
            }

        }
        UiPainter.getInstance().drawTableRows(g, items, 0, left + goldBox[0] + 15, top + goldBox[1] + goldBox[3], goldBox[2], panelHeight - infoBox[3], menuCursor, false, 1);
        UiPainter.getInstance().drawImageIndexList(g, iconIndices, left + goldBox[0] + 2, top + goldBox[1] + goldBox[3], panelHeight - infoBox[3], menuCursor);
        UiPainter.getInstance().drawFramedPanel(g, uiImages[11], left + infoBox[0], top + infoBox[1], infoBox[2], infoBox[3], false, 0x9B3C38, 0xDFB98B, 0x9B3C38);
        // Rows from 21 on also show a big preview image and the animated infoPanel. The text box
        // is moved 50 px right and narrowed from 130 to 90 to make room for them.
        if (menuCursor >= 21) {
            drawWrappedText(g, (items[menuCursor][1] + "^"), 90, 60, left + infoBox[0] + 10 + 50, top + infoBox[1] + 10, 0xffffff);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(bigFrame, left + infoBox[0] + 10, top + infoBox[1] + 10, 0);
            infoPanel.setPosition(left + infoBox[0] + 10 + 25, top + infoBox[1] + 10 + 35);
            infoPanel.drawFrameCollect(g);
            infoPanel.advanceFrame(true);
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            drawWrappedText(g, (items[menuCursor][1] + "^"), 130, 60, left + infoBox[0] + 10, top + infoBox[1] + 10, 0xffffff);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (purchaseConfirm) {
            drawConfirmDialog(g, confirmText);
        }

        // Moving is blocked while a purchase is being confirmed. Before it moves, the cursor
        // resets the quantity and the count of the row it leaves back to 1.
        if (GameCanvas.getInstance().isUpPrev() && !purchaseConfirm) {
            cursorSprites[0].frame = 0;
            UiPainter.quantity = 1;
            UiPainter.quantities[menuCursor] = 1;
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = items.length - 1;
            }
            // The preview name is "fb" + (menuCursor + 2); for example, cursor 21 loads
            // fb23_big.png. It is reloaded on every move, including rows below 21.
            bigFrame = GameUtil.loadImage("/Image/fb" + (menuCursor - 20 + 22) + "_big.png");

            needsRedraw = true;
            messageShown = false;
            purchaseConfirm = false;
            messageCounter = 0;
        } else {
            if (GameCanvas.getInstance().isDownPrev() && !purchaseConfirm) {
                cursorSprites[0].frame = 0;
                UiPainter.quantity = 1;
                UiPainter.quantities[menuCursor] = 1;
                menuCursor++;
                if (menuCursor > items.length - 1) {
                    menuCursor = 0;
                }
                bigFrame = GameUtil.loadImage("/Image/fb" + (menuCursor - 20 + 22) + "_big.png");
                needsRedraw = true;
                messageShown = false;
                purchaseConfirm = false;
                messageCounter = 0;
            } else {
                if (!GameCanvas.getInstance().isSoftLeftPrev() && !GameCanvas.getInstance().isFirePrev()) {
                    if (GameCanvas.getInstance().isSoftRightPrev()) {
                        if (!purchaseConfirm) {
                            UiPainter.quantity = 1;
                            switchScene(0);
                            tick();
                            if (gameMode == 2) {
                                if (previousDialog == 71) {
                                    this.enterState(previousDialog);
                                } else {
                                    this.enterState(-1);
                                }
                            } else {
                                // Outside mode 2, a pending op of 72 is not resumed and becomes
                                // -1. In mode 2, only op 71 is resumed.
                                if (previousDialog == 72) {
                                    previousDialog = -1;
                                }
                                this.enterState(previousDialog);
                            }
                        } else {
                            // Soft right during a confirmation only cancels it and leaves the shop
                            // open.
                            confirmOverwrite = false;
                            messageShown = false;
                            purchaseConfirm = false;
                            messageCounter = 0;
                            UiPainter.quantity = 1;
                            UiPainter.quantities[menuCursor] = (byte) UiPainter.quantity;
                        }
                    }
                } else {
                    if (!purchaseConfirm) {
                        // The first confirm press only builds the question; the purchase happens
                        // on the second press.
                        purchaseConfirm = true;
                        showMessage = true;
                        confirmOverwrite = true;
                        // Unit price is column 2 of the row. A unit price of 30 with quantity 2
                        // shows "x2=60金". A non-numeric price makes parseInt throw
                        // NumberFormatException.
                        int price = Integer.parseInt(items[menuCursor][2]) * UiPainter.quantity;
                        confirmText = items[menuCursor][0] + "x" + UiPainter.quantity + "=" + price + "金。是否购买？";
                    } else {
                        confirmOverwrite = false;

                        purchaseConfirm = false;
                        // Rows from 21 on are bought through buyGoods with the original table
                        // index (menuCursor + 1); earlier rows go through buyItems with the list
                        // index, which equals the table index there.
                        if (menuCursor >= 21) {
                            this.buyGoods(menuCursor + 1, UiPainter.quantity);
                        } else {
                            this.buyItems(menuCursor, UiPainter.quantity);
                        }

                        UiPainter.quantities[menuCursor] = 1;
                        UiPainter.quantity = 1;
                    }
                }
            }
        }
    }

    //分页显示文本，上下键翻页
    static final void drawPagedText(Graphics g, String text, int x, int y) {
        if (showMessage) {
            GameUtil.wrapTextDebug(text, screenWidth - 20);
            showMessage = false;
        }
        //1.计算每页行数和页数
        int linesPerPage = (screenHeight - y * 2) / (GameUtil.fontHeight + 10);
        int lastPage;
        int visibleLines;
        if (GameUtil.debugLineCount <= linesPerPage) {
            lastPage = 0;
            visibleLines = GameUtil.debugLineCount;
        } else {
            // Index of the last page. With 7 lines per page, 14 lines give pages 0 to 1 and 15
            // lines give pages 0 to 2.
            if (GameUtil.debugLineCount % linesPerPage == 0) {
                lastPage = GameUtil.debugLineCount / linesPerPage - 1;
            } else {
                lastPage = GameUtil.debugLineCount / linesPerPage;
            }

            // textPage serves here as the current page index. drawWrappedText resets the same
            // field to 0 whenever it re-wraps text, so the two share one offset.
            if (textPage < lastPage) {
                visibleLines = linesPerPage;
            } else {
                // Only the last page can be partial. 15 lines at 7 per page leave 15 % 7 = 1 line
                // on page 2.
                if (GameUtil.debugLineCount % linesPerPage == 0) {
                    visibleLines = linesPerPage;
                } else {
                    visibleLines = GameUtil.debugLineCount % linesPerPage;
                }
            }
        }

        g.setFont(GameUtil.font);
        g.setColor(0xffffff);
        int line = textPage * linesPerPage;
        while (line < textPage * linesPerPage + visibleLines) {
            g.drawString(GameUtil.debugLines[line], x, y + (line - textPage * linesPerPage) * (GameUtil.fontHeight + 10), 0);
            line++;
        }
        //2.翻页
        if (GameCanvas.getInstance().isUpSaved()) {
            if (textPage > 0) {
                textPage--;
            } else {
                textPage = lastPage;
            }
        } else if (GameCanvas.getInstance().isDownSaved()) {
            if (textPage < lastPage) {
                textPage++;
            } else {
                textPage = 0;
            }
        }
    }

    final void drawWrappedText(Graphics g, String text, int width, int height, int x, int y, int color) {
        int lineGap = 5;
        int lineStep = GameUtil.fontHeight + 5;
        g.setFont(GameUtil.font);
        // The clip stays set to the text box on return, so callers reset it to the full screen
        // before drawing anything else.
        g.setClip(x, y, width, height);
        // The text is re-wrapped only when needsRedraw is set, and the scroll state is reset with
        // it. Callers set needsRedraw whenever the shown entry changes.
        if (needsRedraw) {
            GameUtil.wrapText(text, width);
            needsRedraw = false;
            textPage = 0;
            textScrollOffset = 0;
        }
        g.setColor(color);
        int line = 0;
        while (line < GameUtil.lineCount) {
            // Each line is shifted up by whole lines for the page offset and by textScrollOffset pixels for
            // the auto-scroll.
            g.drawString(GameUtil.lines[line], x, y + line * (GameUtil.fontHeight + lineGap) - lineStep * textPage - textScrollOffset, 0);
            line++;
        }

        // Auto-scroll only runs when the wrapped text is taller than the box. For example, 6 lines
        // at font 12 give 6 * 17 = 102 > 60. The offset grows one pixel per call and restarts at 0
        // after the whole text height has passed.
        if (GameUtil.lineCount * (GameUtil.fontHeight + lineGap) > height) {
            if (textScrollOffset < GameUtil.lineCount * (GameUtil.fontHeight + lineGap)) {
                ++textScrollOffset;
            } else {
                textScrollOffset = 0;
            }
        }

    }

    final void drawCenteredLines(Graphics g, String text, int width, int height, int x, int y, int color) {
        // The text is re-wrapped only while showMessage is set, and that flag is cleared here.
        // drawConfirmDialog and drawMessage2 set it on every call, so their text is re-wrapped on
        // each frame.
        if (showMessage) {
            GameUtil.wrapTextDebug(text, width);
            showMessage = false;
        }

        g.setFont(GameUtil.font);
        g.setColor(color);
        int line = 0;
        while (line < GameUtil.debugLineCount) {
            // Each line is centered on the screen's horizontal middle, so x does not move the
            // text.
            int lineX = screenWidth / 2 - UiPainter.font.stringWidth(GameUtil.debugLines[line]) / 2;
            g.drawString(GameUtil.debugLines[line], lineX, y + line * (GameUtil.fontHeight + 5), 0);
            line++;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void drawSoundDialog(Graphics g)
//声音开关确认框
    {
        drawConfirmDialog(g, "是否开启声音？");
        if (GameCanvas.getInstance().isSoftLeftSaved()) {
            // Music is loaded and started only if it is not already on, so confirming again does
            // not restart it.
            if (!musicOn) {
                loadMusic("/Image/2.mid");
                playMusic();
                musicOn = true;
            }
            musicMenuOpen = false;
        } else if (GameCanvas.getInstance().isSoftRightSaved()) {
            playBgm();
            musicMenuOpen = false;
            musicOn = false;
        }
        // Keys are cleared every frame the dialog is shown, so a press acts only once.
        GameCanvas.getInstance().resetKeys();
        GameCanvas.getInstance().unusedFlag = false;
    }

    public final void drawGameMenu(Graphics g)
//七项菜单，确认后进入对应状态
    {
        // Menu entry i opens state targetStates[i]; the cursor wraps within 0 to 6 to match the
        // seven entries.
        int[] targetStates = new int[]{6, 7, 8, 9, 10, 11, 12};
        int menuHeight = uiImages[15].getHeight() + 35;
        int menuX = screenWidth / 2 - uiImages[12].getWidth() / 2;
        int menuY = screenHeight / 2 - menuHeight / 2 - uiImages[12].getHeight() * 2;
        UiPainter.getInstance().drawScrollPanel(g, menuX, menuY, menuHeight);
        // animStep rises by one per frameInterval up to 3. The strip is drawn that many times,
        // which gives the menu a stepped reveal.
        if (System.currentTimeMillis() - lastAnimStepTime >= frameInterval) {
            lastAnimStepTime = System.currentTimeMillis();
            if (animStep < 3) {
                animStep++;
            }
        }

        int step = 0;
        while (step < animStep) {
            animIndex = step;
            UiPainter.getInstance().drawImageStrip(g, uiImages[15], 7, menuX, menuY + uiImages[12].getHeight(), uiImages[12].getWidth(), menuHeight, menuCursor);
            step++;
        }

        if (GameCanvas.getInstance().isUpPrev()) {
            cursorSprites[0].frame = 0;
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 6;
            }
        } else if (GameCanvas.getInstance().isDownPrev()) {
            cursorSprites[0].frame = 0;
            menuCursor++;
            if (menuCursor > 6) {
                menuCursor = 0;
            }
        } else if (GameCanvas.getInstance().isSoftLeftPrev() || GameCanvas.getInstance().isFirePrev()) {
            this.enterState(targetStates[menuCursor]);
            animStep = 0;
        } else if (GameCanvas.getInstance().isSoftRightPrev()) {
            this.enterState(-1);
            lastAnimStepTime = 0L;
            animStep = 0;
            menuCursor = 0;
            cursorSprites[0].frame = 0;
            animStep = 0;
            menuCursor = 0;
        }

        // Keys are kept while fire is held and cleared otherwise.
        if (!GameCanvas.getInstance().isFirePrev()) {
            GameCanvas.getInstance().resetKeys();
        }
    }

    public final void drawSystemMenu(Graphics g) {
        int[] targetStates = new int[]{0, 0, 0, 0, 0x14};
        int menuHeight = uiImages[24].getHeight() + 25;
        int menuX = screenWidth / 2 - uiImages[12].getWidth() / 2;
        int menuY = screenHeight / 2 - menuHeight / 2 - uiImages[12].getHeight() * 2;
        UiPainter.getInstance().drawScrollPanel(g, menuX, menuY, menuHeight);
        if (System.currentTimeMillis() - lastAnimStepTime >= frameInterval) {
            lastAnimStepTime = System.currentTimeMillis();
            if (animStep < 3) {
                animStep++;
            }
        }

        int step = 0;
        while (step < animStep) {
            animIndex = step;
            UiPainter.getInstance().drawImageStrip(g, uiImages[24], 5, menuX, menuY + uiImages[12].getHeight(), uiImages[12].getWidth(), menuHeight, petCursor);
            step++;
        }

        if (GameCanvas.getInstance().isUpPrev()) {
            cursorSprites[0].frame = 0;
            petCursor--;
            if (petCursor < 0) {
                petCursor = 4;
            }
        } else if (GameCanvas.getInstance().isDownPrev()) {
            cursorSprites[0].frame = 0;
            petCursor++;
            if (petCursor > 4) {
                petCursor = 0;
            }
        } else if (!GameCanvas.getInstance().isSoftLeftPrev() && !GameCanvas.getInstance().isFirePrev()
                || overwriteMode || settingsOpen || musicMenuOpen || helpOpen || showExitDialog) {
            if (GameCanvas.getInstance().isSoftRightPrev()) {
                animStep = 0;
                this.enterState(5);
                lastAnimStepTime = 0L;
                animStep = 0;
                menuCursor = 0;
                cursorSprites[0].frame = 0;
            }
        } else if (petCursor == 0) {//存档管理界面
            confirmOverwrite = false;
            overwriteMode = true;
            fileIndex = 0;
            // Each option opens its dialog by setting a flag and clearing the saved key, so the
            // same key press is not consumed again inside the dialog.
            GameCanvas.getInstance().savedKey = -99;
            GameCanvas.getInstance().unusedFlag = true;
        } else if (petCursor == 1) {
            fileIndex = 0;
            settingsOpen = true;
            GameCanvas.getInstance().savedKey = -99;
            GameCanvas.getInstance().unusedFlag = true;
        } else if (petCursor == 2) {
            musicMenuOpen = true;
            GameCanvas.getInstance().savedKey = -99;
            GameCanvas.getInstance().unusedFlag = true;
        } else if (petCursor == 3) {
            helpOpen = true;
            GameCanvas.getInstance().savedKey = -99;
            GameCanvas.getInstance().unusedFlag = true;
        } else if (petCursor == 4) {
            showExitDialog = true;
            GameCanvas.getInstance().savedKey = -99;
            GameCanvas.getInstance().unusedFlag = true;
        } else {
            this.enterState(targetStates[petCursor]);
            animStep = 0;
        }

        GameCanvas.getInstance().resetKeys();
    }

    public final void drawTabbedList(Graphics g) {
        int panelHeight = 200;
        int rowCount = panelHeight / uiImages[14].getHeight();
        if (panelHeight % uiImages[14].getHeight() != 0) {
            rowCount++;
        }
        //1.显示背景
        int left = screenWidth / 2 - uiImages[12].getWidth() / 2;
        int top = screenHeight / 2 - (uiImages[12].getHeight() * 2 + rowCount * uiImages[14].getHeight()) / 2;
        UiPainter.getInstance().drawScrollPanel(g, left, top, panelHeight);
        int[] listBox = new int[]{20, 19, 148, 22};
        int[] infoBox = new int[]{20, 162, 148, 68};
        //2.显示标签页面.
        int tabsWidth = 2 * (uiImages[20].getWidth() / 6);
        int tabsX = screenWidth / 2 - tabsWidth / 2;
        int tab = 0;
        while (tab < 2) {
            UiPainter.getInstance().drawFrameSprite(g, uiImages[19], tabsX + tab * uiImages[20].getWidth() / 6, 3, 10 + tab, 0);
            // The active tab gets a second frame drawn over its normal one.
            if (tab == activeTab) {
                UiPainter.getInstance().drawFrameSprite(g, uiImages[19], tabsX + tab * uiImages[20].getWidth() / 6, 3, 10 + tab, 1);
            }
            tab++;
        }
        //3.显示列表
        if (activeTab == 0) {
            UiPainter.getInstance().drawTableRows(g, pageItemsA, 0, left + listBox[0], top + listBox[1] + listBox[3], listBox[2], panelHeight - infoBox[3], menuCursor, true, 1);
        } else {
            UiPainter.getInstance().drawTableRows(g, pageItemsB, 0, left + listBox[0], top + listBox[1] + listBox[3], listBox[2], panelHeight - infoBox[3], menuCursor, true, 1);
        }

        //4.显示说明显示框. ^_^
        UiPainter.getInstance().drawFramedPanel(g, uiImages[11], left + infoBox[0], top + infoBox[1], infoBox[2], infoBox[3], false, 0x9B3C38, 0xDFB98B, 0x9B3C38);
        g.setColor(0xffffff);
        //5.获取说明显示文本
        if (activeTab == 0) {
            drawWrappedText(g, (pageItemsA[menuCursor][1] + "^"), 130, 60, left + infoBox[0] + 10, top + infoBox[1] + 10, 0xffffff);
        } else {
            drawWrappedText(g, (pageItemsB[menuCursor][1] + "^"), 130, 60, left + infoBox[0] + 10, top + infoBox[1] + 10, 0xffffff);
        }

        if (GameCanvas.getInstance().isUpPrev()) {
            if (activeTab == 0) {
                if (menuCursor <= 0) {
                    menuCursor = pageItemsA.length - 1;
                } else {
                    menuCursor--;
                }
            } else {
                if (menuCursor <= 0) {
                    menuCursor = pageItemsB.length - 1;
                } else {
                    menuCursor--;
                }
            }
            needsRedraw = true;
        } else if (GameCanvas.getInstance().isDownPrev()) {
            if (activeTab == 0) {
                if (menuCursor >= pageItemsA.length - 1) {
                    menuCursor = 0;
                } else {
                    menuCursor++;
                }
            } else {
                if (menuCursor >= pageItemsB.length - 1) {
                    menuCursor = 0;
                } else {
                    menuCursor++;
                }
            }
            needsRedraw = true;
        } else if (GameCanvas.getInstance().isLeftPrev()) {
            if (activeTab == 0) {
                activeTab = 1;
            } else {
                activeTab = 0;
            }
            menuCursor = 0;
            needsRedraw = true;

        } else if (GameCanvas.getInstance().isRightPrev()) {
            if (activeTab == 0) {
                activeTab = 1;
            } else {
                activeTab = 0;

            }
            menuCursor = 0;
            needsRedraw = true;

        } else if (GameCanvas.getInstance().isSoftRightPrev()) {
            this.enterState(5);
        }

        GameCanvas.getInstance().resetKeys();

    }


    public final void drawSaveMenu(Graphics g)
//存档菜单界面
    {
        String[] slotNames = {"存档一", "存档二", "存档三"};
        int panelHeight = (GameData.fontHeight + 10) * 3;

        UiPainter.getInstance().drawFramedPanel(g, uiImages[18], screenWidth / 2 - 60, screenHeight / 2 - panelHeight / 2, 120, panelHeight, false, 0x9B3C38, 0xDFB98B, 0x9B3C38);
        UiPainter.getInstance().drawStringList(g, placeholders, screenWidth / 2 - 60, screenHeight / 2 - panelHeight / 2, 120, panelHeight, fileIndex, true, 0);
        // The overwrite question is drawn over the slot list, and up and down are ignored while it
        // is open.
        if (this.confirmOverwrite) {
            this.drawConfirmDialog(g, "记录存在是否覆盖?");
        }
        if (GameCanvas.getInstance().isUpSaved() && !this.confirmOverwrite) {
            fileIndex--;
            if (fileIndex < 0) {
                fileIndex = 0;
            }
        } else {
            if (GameCanvas.getInstance().isDownSaved() && !this.confirmOverwrite) {
                fileIndex++;
                if (fileIndex > 2) {
                    fileIndex = 2;
                }
            } else {
                if (GameCanvas.getInstance().isSoftLeftSaved()) {
                    if (!this.confirmOverwrite) {
                        // A slot labeled "空" counts as empty and is written at once; an occupied
                        // slot needs a second soft-left press to overwrite.
                        if (!placeholders[fileIndex].equals("空")) {
                            this.confirmOverwrite = true;//显示“是否覆盖”标签.
                        } else {
                            // The slot name is set before saveSettings so the stored slot list
                            // already shows this slot as used. The game data goes to the record
                            // named by saveRecordNames at the same index.
                            placeholders[fileIndex] = slotNames[fileIndex];
                            GameUtil.saveSettings();

                            GameUtil.saveGame(saveRecordNames[fileIndex]);
                            GameCanvas.getInstance().unusedFlag = false;
                            messageShown = true;
                            message = "保存成功";
                            needsRedraw = true;
                            showMessage = true;

                            overwriteMode = false;
                        }
                    } else {
                        this.confirmOverwrite = false;
                        placeholders[fileIndex] = slotNames[fileIndex];
                        GameUtil.saveSettings();
                        GameUtil.saveGame(saveRecordNames[fileIndex]);
                        GameCanvas.getInstance().unusedFlag = false;
                        messageShown = true;
                        message = "保存成功";
                        needsRedraw = true;
                        showMessage = true;
                        overwriteMode = false;
                    }
                } else {
                    if (GameCanvas.getInstance().isSoftRightSaved()) {
                        // Soft right first closes the overwrite question; only a press with no
                        // question open leaves the save menu.
                        if (this.confirmOverwrite) {
                            this.confirmOverwrite = false;
                        } else {
                            overwriteMode = false;
                            GameCanvas.getInstance().unusedFlag = false;
                        }
                    }
                }
            }
        }
    }

    public static String hintText;



    long lastTime;



    int[] targetPos;




    public static Actor[] fighterTable;



    int[] skillIds;



    int damageValue;






    public static int battleType;





















    boolean skillTextShown;








    public int randomInt = 0;





    int baseAttack;














    public static int messageDisplayTime = -1;


    static int rangeLow;





    /**
     * Runs one menu frame. While skillTextShown is set, every navigation key is ignored and only
     * soft-right does anything, which clears the flag.
     */
    public final void updateMenu(Graphics graphics, int mode) {
        this.drawPetList(graphics, mode, pets);
        if (GameCanvas.getInstance().isUpPrev() && !this.skillTextShown) {
            this.menuCursor = this.menuCursor - 1;
            if (this.menuCursor < 0) {
                // The cursor wraps, so Up on the first page moves to the last page.
                this.menuCursor = this.skillNames.length - 1;
            }
        } else if (GameCanvas.getInstance().isDownPrev() && !this.skillTextShown) {
            ++this.menuCursor;
            if (this.menuCursor > this.skillNames.length - 1) {
                this.menuCursor = 0;
            }
        } else if (GameCanvas.getInstance().isLeftPrev() && !this.skillTextShown) {
            // Changing pet resets the page to the first one and reloads the portrait of the newly
            // selected pet.
            this.menuCursor = 0;
            if (this.petCursor > 0) {
                --this.petCursor;
            } else {
                // Left on the first pet wraps to the last entry of aliveIndices.
                this.petCursor = this.aliveIndices.length - 1;
            }
            // The empty entry (-1) has no pet to show, so the cursor passes over it.
            if (this.aliveIndices[this.petCursor] == -1) {
                this.petCursor = this.aliveIndices.length - 1;
            }

            monsterImage = GameUtil.loadImage("/Image/" + pets[this.aliveIndices[this.petCursor]].label + ".png");
        } else if (GameCanvas.getInstance().isRightPrev() && !this.skillTextShown) {
            this.menuCursor = 0;
            if (this.petCursor < this.aliveIndices.length - 1) {
                ++this.petCursor;
            } else {
                this.petCursor = 0;
            }
            if (this.aliveIndices[this.petCursor] == -1) {
                this.petCursor = 1;
            }

            monsterImage = GameUtil.loadImage("/Image/" + pets[this.aliveIndices[this.petCursor]].label + ".png");
        } else if (!GameCanvas.getInstance().isSoftLeftPrev() && !GameCanvas.getInstance().isFirePrev() || this.skillTextShown) {
            if (GameCanvas.getInstance().isSoftRightPrev()) {
                // While busy is set, soft-right cannot leave the menu.
                if (this.busy) {
                    GameCanvas.getInstance().flushRepaints();
                    return;
                }

                if (!this.skillTextShown) {
                    // Leaving restores the portrait of the pet in the active slot before changing
                    // state.
                    monsterImage = GameUtil.loadImage("/Image/" + pets[petSlots[activePet][0]].label + ".png");
                    this.enterState(this.previousDialog);
                } else {
                    this.skillTextShown = false;
                }
            }
        } else if (gameMode == 4) {
            // A pick is accepted only when activeDialog is exactly 70 (the switch-pet dialog).
            if (activeDialog == 70) {
                // An entry of -1 in aliveIndices means the slot is empty.
                if (this.aliveIndices[this.petCursor] != -1) {
                    // A fainted actor has already died (it is marked fainted when its hitPoints run out),
                    // so it cannot be sent into battle.
                    if (!pets[this.aliveIndices[this.petCursor]].fainted) {
                        monsterImage = GameUtil.loadImage("/Image/" + pets[this.aliveIndices[this.petCursor]].label + ".png");

                        // Makes the slot whose first column holds the chosen actor the active
                        // slot. If no slot matches, activePet keeps its old value.
                        for (int slot = 0; slot < petSlots.length; ++slot) {
                            if (petSlots[slot][0] == this.aliveIndices[this.petCursor]) {
                                activePet = slot;
                                break;
                            }
                        }

                        this.applyTableStats(pets[this.aliveIndices[this.petCursor]]);
                        // The new pet is placed at the hero anchor enemyImagePos before the action
                        // restarts.
                        pets[this.aliveIndices[this.petCursor]].setPosition(this.enemyImagePos[0], this.enemyImagePos[1]);
                        this.applyAction(pets[this.aliveIndices[this.petCursor]], this.activeFighter, 0);
                        this.enterState(-1);
                        battleSlots[0].frame = 0;
                        battleSlots[1].frame = 0;
                        this.busy = false;
                    } else {
                        messageShown = true;
                        showMessage = true;
                        message = pets[this.aliveIndices[this.petCursor]].name + "已死亡！";
                    }
                } else {
                    messageShown = true;
                    showMessage = true;
                    message = "请选择战斗仙宠！";
                }
            } else {
                this.applyAction(null, null, 0);
            }
        } else {
            // Fire or soft-left opens the modal state that the branches above wait on.
            needsRedraw = true;
            this.skillTextShown = true;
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
        showMessage = true;
        this.drawCenteredLines(graphics, text, screenWidth - 20, screenHeight - 30, 10, screenHeight / 2 - GameData.fontHeight * 2, 16777215);
    }

    /**
     * Decides the monster's move. With isPetrified set, it skips its turn and the hero acts. With
     * allowDrift set, it may recover instead of attacking. Otherwise it may flee.
     */
    public final void enemyAct(Actor monster) {
        if (monster.isPetrified) {
            this.applyAction(pets[petSlots[activePet][0]], this.activeFighter, 0);
            return;
        }
        if (this.allowDrift) {
            // The recovery threshold is 50% of maxHitPoints on the first layer and 20% after that. For
            // example, maxHitPoints 200 gives 100, then 40.
            int threshold = monster.recoveryCount == 0 ? monster.maxHitPoints * 50 / 100 : monster.maxHitPoints * 20 / 100;

            // A monster recovers at most twice. Going to layer 1 refills hitPoints to the full
            // maxHitPoints, and going to layer 2 refills 85% of it (170 for maxHitPoints 200).
            if (monster.hitPoints < threshold && monster.recoveryCount < 2) {
                ++monster.recoveryCount;
                if (monster.recoveryCount <= 1) {
                    monster.hitPoints = monster.maxHitPoints;
                } else {
                    monster.hitPoints = monster.maxHitPoints * 85 / 100;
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
        int fleeChance = (((100 - 100 * monster.hitPoints / monster.maxHitPoints) * (100 - 100 * monster.hitPoints / monster.maxHitPoints) + 20000)
                * (monster.fighterRank * monster.fighterRank + 250) - 6000000) / 100000;
        // The roll is 0..99. The formula above needs maxHitPoints to be nonzero. At full HP with
        // fighterRank 0 it gives (20000*250-6000000)/100000 = -10, so the monster never flees. At
        // zero HP it gives 15, so the monster flees on rolls 0..14. Once fighterRank passes
        // about 267, the intermediate product no longer fits in an int.
        int roll = Math.abs(this.random.nextInt()) % 100;
        if (!monster.actionEnabled) {
            // 101 is above every roll, so a monster that is not flipped flees only if fleeChance
            // exceeds 101.
            roll = 101;
        }

        // && binds tighter than ||. allowDrift is always false here because the drift branch has
        // already returned.
        if (roll < fleeChance && fightMode == 0 || roll < fleeChance && fightMode == 1 && !this.allowDrift) {
            monster.animationType = 2;
            if (fightMode == 0) {
                // The outcome code written for a flee matches the one written for a win: "1" in
                // battle type 0 and "3" otherwise.
                saveData.put("fight_Value", "1");
            } else {
                saveData.put("fight_Value", "3");
            }
            return;
        }
        monster.animationType = 1;
        this.chooseSkill(monster);
    }

    public final void chooseSkill(Actor skillUser) {
        // 根据 fighterLevel 区间随机决定技能档位
        int roll = Math.abs(this.random.nextInt()) % 9;
        if (skillUser.fighterLevel >= 0 && skillUser.fighterLevel <= 10) {
            if (roll >= 0 && roll <= 9) {
                skillUser.skillTier = 0;
            }
        } else if (skillUser.fighterLevel >= 11 && skillUser.fighterLevel <= 30) {
            if (roll >= 0 && roll <= 1) {
                skillUser.skillTier = 0;
            } else if (roll >= 2 && roll <= 9) {
                skillUser.skillTier = 1;
            }
        } else if (skillUser.fighterLevel >= 31 && skillUser.fighterLevel <= 50) {
            if (roll == 0) {
                skillUser.skillTier = 0;
            } else if (roll == 1) {
                skillUser.skillTier = 1;
            } else if (roll >= 2 && roll <= 9) {
                skillUser.skillTier = 2;
            }
        } else if (skillUser.fighterLevel >= 51 && skillUser.fighterLevel <= 70) {
            if (roll == 0) {
                skillUser.skillTier = 1;
            } else if (roll == 1) {
                skillUser.skillTier = 2;
            } else if (roll >= 2 && roll <= 9) {
                skillUser.skillTier = 3;
            }
        } else if (skillUser.fighterLevel >= 71 && skillUser.fighterLevel <= 99) {
            if (roll == 0) {
                skillUser.skillTier = 2;
            } else if (roll == 1) {
                skillUser.skillTier = 3;
            } else if (roll >= 2 && roll <= 9) {
                skillUser.skillTier = 4;
            }
        }

        // An inactive user always gets tier 0. On the fight map, tier 4 is then forced, and this
        // overrides the inactive rule.
        if (!skillUser.canUseSkills) {
            skillUser.skillTier = 0;
        }

        if (currentMap.equals(fightTag)) {
            skillUser.skillTier = 4;
        }

        this.loadSkillEffect(skillUser);

        // Only the first SKILL_TABLE row matching both elementType (column 0) and the tier (column 3)
        // is used. If no row matches, baseAttack and manaPoints keep their old values. Column 8
        // is subtracted from manaPoints.
        for (int row = 0; row < GameData.SKILL_TABLE.length; ++row) {
            if (GameData.SKILL_TABLE[row][0].equals(String.valueOf(skillUser.elementType)) && GameData.SKILL_TABLE[row][3].equals(String.valueOf(skillUser.skillTier))) {
                this.baseAttack = Integer.parseInt(GameData.SKILL_TABLE[row][6]);
                skillUser.manaPoints -= Integer.parseInt(GameData.SKILL_TABLE[row][8]);
                // A chance column containing "-1" means the skill has no side effect.
                if (GameData.SKILL_TABLE[row][5].indexOf("-1") != -1) {
                    return;
                }

                int chance = Math.abs(this.random.nextInt()) % 100;
                int percentIndex = GameData.SKILL_TABLE[row][5].indexOf("%");
                // "30%" triggers on 30 of the 100 possible rolls. The column must contain "%" and
                // a number in front of it.
                if (chance < Integer.parseInt(GameData.SKILL_TABLE[row][5].substring(0, percentIndex))) {
                    // enemyAnimFrame takes the tier only when the side effect fires.
                    this.enemyAnimFrame = skillUser.skillTier;
                    if (GameData.SKILL_TABLE[row][4].indexOf("-1") == -1) {
                        // The first two status keywords exclude each other (codes 0 and 1). Codes
                        // 2 to 4 are checked independently, so one row can apply several statuses
                        // to the active pet.
                        if (GameData.SKILL_TABLE[row][4].indexOf("麻痹") != -1) {
                            this.applyStatus(pets[petSlots[activePet][0]], 0);
                        } else if (GameData.SKILL_TABLE[row][4].indexOf("禁锢") != -1) {
                            this.applyStatus(pets[petSlots[activePet][0]], 1);
                        }

                        if (GameData.SKILL_TABLE[row][4].indexOf("冰冻") != -1) {
                            this.applyStatus(pets[petSlots[activePet][0]], 2);
                        }

                        if (GameData.SKILL_TABLE[row][4].indexOf("燃烧") != -1) {
                            this.applyStatus(pets[petSlots[activePet][0]], 3);
                        }

                        if (GameData.SKILL_TABLE[row][4].indexOf("石化") != -1) {
                            this.applyStatus(pets[petSlots[activePet][0]], 4);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * The monster's animationType picks the target: 1 targets the pet and -1 targets the monster.
     * Any other value leaves target null.
     */
    final void animateAttack(Graphics graphics, Actor pet, Actor monster) {
        Actor target = null;
        // The four steps sum to (0,0) on both axes, so after the shake the sprite is back where it
        // started.
        byte[][] shakeSteps = {{-4, -5}, {2, 3}, {-1, -2}, {3, 4}};
        if (monster.animationType == 1) {
            target = pet;
        } else if (monster.animationType == -1) {
            target = monster;
        }
        if (target.dodged) {
            if (this.stepIndex <= shakeSteps.length - 1) {
                if (monster.animationType == 1) {
                    this.petImagePos[0] += shakeSteps[this.stepIndex][0];
                    this.petImagePos[1] += shakeSteps[this.stepIndex][1];
                } else {
                    this.enemyImagePos[0] += shakeSteps[this.stepIndex][0];
                    this.enemyImagePos[1] += shakeSteps[this.stepIndex][1];
                }

                ++this.stepIndex;
            }

            // A dodge rises 4 pixels per frame. After 4 frames, control goes back to action 0.
            graphics.drawImage(dodgeImage, this.anchorX - dodgeImage.getWidth(), this.anchorY - 4 * this.animFrame, 0);
            if (this.animFrame < 4) {
                ++this.animFrame;
            } else {
                this.applyAction(pet, monster, 0);
            }
        } else {
            // Damage numbers rise the same 4 pixels per frame but stop at 16, and the shake has to
            // finish before death is checked.
            drawClippedImage(graphics, hpBarImage, this.anchorX - numberImage.getWidth() / 10, this.anchorY - 4 * this.animFrame, hpBarImage.getWidth() / 2, 0, hpBarImage.getWidth() / 2, hpBarImage.getHeight());
            GameUtil.drawNumber(graphics, numberImage, this.damageValue, this.anchorX, this.anchorY - 4 * this.animFrame, 0);
            if (target.criticalHit) {
                graphics.drawImage(critImage, this.anchorX - critImage.getWidth(), this.anchorY, 0);
            }

            if (this.animFrame < 4) {
                ++this.animFrame;
            }

            if (this.stepIndex <= shakeSteps.length - 1) {
                if (monster.animationType == 1) {
                    this.petImagePos[0] += shakeSteps[this.stepIndex][0];
                    this.petImagePos[1] += shakeSteps[this.stepIndex][1];
                } else {
                    this.enemyImagePos[0] += shakeSteps[this.stepIndex][0];
                    this.enemyImagePos[1] += shakeSteps[this.stepIndex][1];
                }

                ++this.stepIndex;
            } else {
                // hitPoints is clamped to 0 and fainted is set only once, so the death effect is created
                // a single time. deathEffects is indexed by elementType, which must be 0..4.
                if (target.hitPoints <= 0 && !target.fainted) {
                    target.hitPoints = 0;
                    target.fainted = true;
                    byte[] deathEffects = new byte[]{7, 10, 15, 16, 19};
                    if (monster.animationType == 1) {
                        currentEntity = this.createEntity(GameData.effectNames[deathEffects[target.elementType]], 0);
                        // monsterImage is still needed here for centering, so it is cleared only
                        // after the effect is positioned.
                        currentEntity.setPosition(this.petImagePos[0] + monsterImage.getWidth() / 2, this.petImagePos[1] + monsterImage.getHeight() / 2);
                        monsterImage = null;
                    } else {
                        enemyImage = null;
                        currentEntity = this.createEntity(GameData.effectNames[deathEffects[target.elementType]], 0);
                        currentEntity.setPosition(this.enemyImagePos[0], this.enemyImagePos[1]);
                    }
                }

                if (target.fainted) {
                    currentEntity.drawFrameCollect(graphics);
                    if (currentEntity.isLastFrame()) {
                        // Only pets with hitPoints above 1 count as able to fight.
                        int aliveCount = 0;
                        if (monster.animationType == -1) {
                            messageShown = true;
                            showMessage = true;
                            waitForKey = true;
                            message = "战斗胜利！";
                            // pc 10000 moves the script past its end so it stops.
                            ScriptEngine.finished = true;
                            ScriptEngine.pc = 10000;
                            this.distributeExp(pet, monster);
                            saveData.put("isWin", "true");
                            if (fightMode == 0) {
                                saveData.put("fight_Value", "1");
                            } else {
                                saveData.put("fight_Value", "3");
                            }

                            this.applyAction(pet, monster, 8);
                        } else if (monster.animationType == 1) {
                            messageShown = true;
                            showMessage = true;
                            message = pets[petSlots[activePet][0]].name + "已死亡，请选择新仙宠！";

                            for (int slot = 0; slot < petSlots.length; ++slot) {
                                if (petSlots[slot][0] != -1 && pets[petSlots[slot][0]].hitPoints > 1) {
                                    ++aliveCount;
                                }
                            }

                            if (aliveCount == 0) {
                                showMessage = true;
                                messageShown = true;
                                message = "队伍全灭！";
                                this.applyAction((Actor) null, (Actor) null, -1);
                                // A wipe writes the loss codes, "2" in battle type 0 and "4"
                                // otherwise. During guide step 1 no result is written and state 72
                                // is entered instead.
                                if (currentMap.equals(fightTag)) {
                                    saveData.put("isWin", "false");
                                    if (fightMode == 0) {
                                        saveData.put("fight_Value", "2");
                                    } else {
                                        saveData.put("fight_Value", "4");
                                    }

                                    this.applyAction(pets[petSlots[activePet][0]], this.activeFighter, 8);
                                } else if (guideStep == 1) {
                                    this.enterState(72);
                                } else {
                                    saveData.put("isWin", "false");
                                    if (fightMode == 0) {
                                        saveData.put("fight_Value", "2");
                                    } else {
                                        saveData.put("fight_Value", "4");
                                    }

                                    this.applyAction(pets[petSlots[activePet][0]], this.activeFighter, 8);
                                }

                                actionCode2 = 6;
                            } else {
                                this.applyAction(null, null, 7);
                                // Other pets are still alive, so the scene waits in the selection
                                // menu, and busy blocks leaving it.
                                exitRequested = true;
                                this.busy = true;
                            }
                        }
                    }
                    currentEntity.advanceFrame(true);
                } else {
                    this.applyAction(pet, monster, 6);
                }
            }
        }
    }

    final void animateHit(Graphics graphics, Actor pet, Actor monster) {
        Actor target = null;
        Actor attacker = null;
        Image statusImage = null;
        if (monster.animationType == 1) {
            target = pet;
            attacker = monster;
            statusImage = this.petStatusImage;
        } else if (monster.animationType == -1) {
            target = monster;
            attacker = pet;
            statusImage = this.enemyStatusImage;
        }
        if (target.statusInflicted) {
            // The status image rises 3 pixels per step. The check runs before the increment, so the
            // effect ends on the draw where stepIndex has passed 7.
            graphics.drawImage(statusImage, target.posX, target.posY - 3 * this.stepIndex, 0);
            if (this.stepIndex > 7) {
                target.statusInflicted = false;
                this.applyAction(pet, monster, 0);
            }

            ++this.stepIndex;
        } else {
            this.applyAction(attacker, target, 0);
        }
    }

    public final void checkEncounter() {
        if (autoEncounter) {
            // A random encounter can happen only while the step count is strictly between minRange
            // and maxCycle and no dialog is open.
            if (Math.abs(this.random.nextInt()) % 100 < encounterRate && activeDialog == -1 && tickCounter > minRange && tickCounter < maxCycle) {
                this.setState(3);
                fightMode = 0;
            }

            // From maxCycle onward a battle is forced whenever encounterRate is positive, even
            // while a dialog is open.
            if (tickCounter >= maxCycle && encounterRate > 0) {
                this.setState(3);
                fightMode = 0;
            }
        }
    }

    final void animateApproach(Graphics graphics, Actor pet, Actor monster) {
        this.captureRequested = true;
        pet.animationType = -1;
        monster.animationType = -1;
        // Each anchor advances by its sprite's speedStat and stops at screenWidth - 24. If both
        // reach the limit in the same frame, action 1 is applied twice.
        if (this.anchorXs[0] + pet.speedStat < screenWidth - 24) {
            this.anchorXs[0] += pet.speedStat;
        } else {
            this.anchorXs[0] = screenWidth - 24;
            this.applyAction(null, null, 1);
        }

        if (this.anchorXs[1] + monster.speedStat < screenWidth - 24) {
            this.anchorXs[1] += monster.speedStat;
        } else {
            this.anchorXs[1] = screenWidth - 24;
            this.applyAction(null, null, 1);
        }

    }

    final void resolveTurn(Graphics graphics, Actor pet, Actor monster) {
        if (this.anchorXs[0] >= this.anchorXs[1]) {
            // fleeFlag latches, so petStatusRounds is counted once per crossing.
            if (!fleeFlag) {
                this.petStatusRounds++;
                fleeFlag = true;
                if (this.captureRequested) {
                    activeSprites[0].setStateReset(0);
                }
            }

        } else {
            if (monster.animationType == -1) {
                ++this.enemyStatusRounds;
                this.enemyAct(monster);
            }

            if (monster.animationType == 0) {
                // The heal effect restarts only on its first frame, because messageShown is set
                // right after.
                if (!messageShown) {
                    currentEntity.frame = 0;
                }

                messageShown = true;
                showMessage = true;
                message = "补血成功！";
                currentEntity.setPosition(this.enemyImagePos[0], this.enemyImagePos[1]);
                currentEntity.advanceFrame(true);
                if (currentEntity.isLastFrame()) {
                    this.applyAction(pet, monster, 0);
                }

                currentEntity.drawFrameCollect(graphics);
            } else if (monster.animationType == 1) {
                this.applyAction(null, null, 2);
            } else if (monster.animationType == 2) {
                messageShown = true;
                showMessage = true;
                needsRedraw = true;
                message = monster.name + "逃跑成功！";
                monster.animationType = -1;
                this.applyAction(pet, monster, -1);
                this.enterState(15);
            }

        }
    }

    final void startChosenAction(Actor pet, Actor monster) {
        if (pet.animationType == 1) {
            this.applyAction(null, null, 3);
        }

        if (monster.animationType == 1) {
            this.applyAction(null, null, 3);
        } else if (pet.animationType == 0) {
            this.applyItem(pet, monster, this.selectedItemId, this.petCursor);
        } else if (!messageShown) {
            this.applyAction(null, null, 3);
        }

    }

    /**
     * elementType 0..4 selects an effect row. Any other value keeps the previous skillIds, and skillTier
     * must be 0..4 to index it.
     */
    final void loadSkillEffect(Actor sprite) {
        switch (sprite.elementType) {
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

        fightPet = this.createEntity(GameData.effectNames[this.skillIds[sprite.skillTier]], 0);
        // Tiers 3 and 4 reuse the effect of tier 1 or 2 in state 1. For example, elementType 0 at
        // tier 4 uses index 8, the same as tier 2.
        if (sprite.skillTier == 3 || sprite.skillTier == 4) {
            fightPet = this.createEntity(GameData.effectNames[this.skillIds[sprite.skillTier - 2]], 0);
            fightPet.setStateReset(1);
        }

    }

    final void animateSpecial(Graphics graphics, Actor hero, Actor enemy) {
        // Stages 17 to 20 play the effect on the hero and finish with action 10.
        if (this.selectedItemId == 17 || this.selectedItemId == 18 || this.selectedItemId == 19 || this.selectedItemId == 20) {
            enemy.posX = this.enemyImagePos[0];
            enemy.posY = this.enemyImagePos[1];
            currentEntity.setPosition(enemy.posX, enemy.posY);
            currentEntity.drawFrameCollect(graphics);
            currentEntity.advanceFrame(true);
            if (currentEntity.isLastFrame()) {
                this.applyAction(hero, enemy, 10);
                messageShown = true;
                showMessage = true;
            }

        } else {
            hero.posX = this.petImagePos[0];
            hero.posY = this.petImagePos[1];
            currentEntity.setPosition(87, 126);
            currentEntity.advanceFrame(false);
            if (currentEntity.isLastFrame()) {
                this.enterState(-1);
                hero.setPosition(this.enemyImagePos[0], this.enemyImagePos[1]);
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

            if (healAmount != 0) {
                // The number rises 4 pixels per frame for up to 10 frames and is hidden when
                // healAmount is 0.
                drawClippedImage(graphics, hpBarImage, 87 - numberImage.getWidth() / 10, 100 - 4 * this.animFrame, 0, 0, hpBarImage.getWidth() / 2, hpBarImage.getHeight());
                GameUtil.drawNumber(graphics, numberImage, healAmount, 87, 100 - 4 * this.animFrame, 0);
            }

        }
    }

    final void autoProceed(Graphics graphics, Actor pet, Actor monster) {
        if (!messageShown) {
            if (this.autoFight) {
                this.applyAction(pet, monster, 8);
            } else {
                this.applyAction(pet, monster, 0);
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

    public static final int getEventCode(int index) {
        // The name of the script entry must be an integer.
        Tokens tokens = (Tokens) ScriptEngine.scripts[0].elementAt(index);
        return Integer.parseInt(tokens.name);
    }

    public static final String[] getEventArgs(int index) {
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
    public static final Actor findFighterByTag(String tag) {
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i].label.equals(tag)) {
                return actors[i];
            }
        }

        return null;
    }

    /**
     * When nothing matches, this returns the last element examined, or null if the list is empty.
     */
    public static final Actor findOwnedFighter(String tag) {
        Actor fighter = null;

        for (int i = 0; i < fighterList.size(); ++i) {
            fighter = (Actor) fighterList.elementAt(i);
            if (fighter.label.equals(tag)) {
                return fighter;
            }
        }

        return fighter;
    }

    public final void grantReward(int itemId, int quantity) {
        // -1 adds quantity to gold, including negative amounts. IDs up to 20 go through addUsableItem
        // and higher IDs through addTreasureItem, once per unit, so a quantity of zero or less adds no
        // items.
        if (itemId == -1) {
            gold += quantity;
        } else if (itemId <= 20) {
            for (int i = 0; i < quantity; ++i) {
                this.addUsableItem(itemId);
            }
        } else {
            for (int j = 0; j < quantity; ++j) {
                this.addTreasureItem(itemId);
            }
        }
    }

    public final void showMainMenu() {
        if (GameMidlet.showStartForm) {
            // The list is seeded with one entry only when it is empty.
            if (treasures.size() == 0) {
                treasures.addElement(new ItemStack(21, 0));
            }

            // The form's OK starts a new game as the main menu's entry 0 does after its clear.
            this.newGameRequested = true;
            clearFight();
            this.setState(9);
        } else {
            this.setState(12);
        }

    }

    /**
     * Besides the fighter, this clears lastNotice and marks every slot done and ready.
     */
    public final void resetFighter(Actor fighter) {
        fighter.currentStatus = -1;
        lastNotice = "";
        fighter.statusInflicted = false;
        fighter.canUseSkills = true;
        fighter.actionEnabled = true;
        fighter.looping = true;
        fighter.isPetrified = false;
        fighter.speedRatio = "-1";
        fighter.defenseRatio = "-1";
        fighter.attackRatio = "-1";
        fighter.catchRatio = "-1";

        for (int i = 0; i < slotDone.length; ++i) {
            slotDone[i] = true;
            slotReady[i] = true;
        }

    }

    public final void buildMatchTable() {
        // Every cell is filled with -1 first, so the loop below can find the first free cell.
        for (int i = 0; i < petSkills.length; ++i) {
            for (int j = 0; j < petSkills[i].length; ++j) {
                petSkills[i][j] = -1;
            }
        }

        for (int i = 0; i < petSkills.length; ++i) {
            for (int j = 0; j < GameData.SKILL_TABLE.length; ++j) {
                // Row i lists, in table order, each SKILL_TABLE row with the same elementType and a
                // column-7 level at or below fighterLevel. The column loop is bounded by petSkills.length, so
                // each row must have at least that many cells, and matches beyond it are dropped.
                if (pets[i].fighterLevel >= Integer.parseInt(GameData.SKILL_TABLE[j][7]) && pets[i].elementType == Integer.parseInt(GameData.SKILL_TABLE[j][0])) {
                    for (int k = 0; k < petSkills.length; ++k) {
                        if (petSkills[i][k] == -1) {
                            // Indices are stored as bytes, so table rows past 127 would not read
                            // back as the same index.
                            petSkills[i][k] = (byte) j;
                            break;
                        }
                    }
                }
            }
        }

    }

    int cameraTargetX;
    int[] slotPos;
    int counter6;
    int state2;
    public Image footerImage;
    static Image critImage;
    Image spriteImage;
    static Image questionImage;
    static Image guideArrowImage;
    static boolean shakeX;
    int state;
    boolean resetCamera;
    boolean actionPending;
    static boolean autoLevel2;
    boolean battleEnded;
    static Image[] cardImages;
    public static ScriptEngine menuB;
    public static Actor startSprite;

    /**
     * Resets progress for a new game and seeds the starting creatures: guai11 in storage, and
     * guai32 and guai14 as pets.
     */
    public final void resetGame() {
        capturedFlags = new byte[50];
        for (int i = 0; i < GameData.sideTasks.length; i++) {
            GameData.sideTasks[i][2] = "0";
        }
        items.removeAllElements();
        treasures.removeAllElements();
        if (treasures.size() == 0) {
            treasures.addElement(new ItemStack(21, 0));
        }

        for (int i = 0; i < pets.length; i++) {
            pets[i] = new Actor();
        }
        for (int i = 0; i < storage.length; i++) {
            storage[i] = new Actor();
        }

        storage[0].label = "guai11";
        storage[0].fighterLevel = 10;
        storage[0].modelNumber = 11;
        storage[0].spriteId = 1;
        storage[0].hitPoints = 63;
        storage[0].manaPoints = 17;
        storage[0].expPoints = 0;
        applyTableStats(storage[0]);

        // applyTableStats runs before this copy, so the hitPoints and manaPoints assigned above end
        // up replaced by maxHitPoints and maxManaPoints.
        storage[0].hitPoints = storage[0].maxHitPoints;
        storage[0].manaPoints = storage[0].maxManaPoints;

        pets[1].label = "guai14";
        pets[1].fighterLevel = 1;
        pets[1].modelNumber = 14;
        pets[1].spriteId = 1;
        pets[1].hitPoints = 63;
        pets[1].manaPoints = 17;
        pets[1].expPoints = 0;
        // The flag index matches the number in the label, marking guai14 as captured.
        capturedFlags[14] = 1;
        applyTableStats(pets[1]);

        pets[1].hitPoints = pets[1].maxHitPoints;
        pets[1].manaPoints = pets[1].maxManaPoints;

        pets[0].label = "guai32";
        pets[0].fighterLevel = 4;
        pets[0].spriteId = 1;
        pets[0].hitPoints = 48;
        pets[0].manaPoints = 25;
        pets[0].expPoints = 0;
        capturedFlags[32] = 1;
        applyTableStats(pets[0]);

        pets[0].hitPoints = pets[0].maxHitPoints;
        pets[0].manaPoints = pets[0].maxManaPoints;

        // Slot 0 points at pets[0], and column 1 holds that pet's number, which loadAssets turns
        // into the image name "guai32".
        petSlots[0][0] = 0;
        petSlots[0][1] = 32;
    }

    public final void loadMusic(String path) {
        MidiPlayer.loadMidi(this.getClass().getResourceAsStream("" + path), 0);
    }

    public static final boolean isScriptWaiting() {
        return Tokens.stepState == 3;
    }

    // Loads the fight scene step by step, one stage per call
    public final void loadStep() {
        autoLevel = false;
        // Stages 0 to 3 each advance loadStage, while stage 4 is the last and leaves it
        // unchanged.
        switch (this.loadStage) {
        case 0:
            this.cursorPos[0] = this.actors[this.playerIndex].posX;
            this.cursorPos[1] = this.actors[this.playerIndex].posY;

            this.direction = this.actors[this.playerIndex].facingDirection;

            for (int i = 0; i < this.pets.length; i++) {

                this.pets[i].hasLeveledUp = false;
            }
            if (!this.confirmPending) {
                clearFight();
            }

            ++this.loadStage;
            return;
        case 1:
            if (numberImage == null) {
                FightScene.numberImage = GameUtil.loadImage("/Image/numberred.png");
                GameUtil.loadImage("/Image/numberblue.png");
            }

            this.battleSlots[0] = this.createEntity("tx_ke", 0);
            this.battleSlots[1] = this.createEntity("tx_qu", 0);

            FightScene.critImage = GameUtil.loadImage("/Image/baoji.png");
            FightScene.dodgeImage = GameUtil.loadImage("/Image/shanbi.png");
            glowImage = FightScene.guideArrowImage = GameUtil.loadImage("/Image/yingzi3.png");

            ++this.loadStage;
            return;
        case 2:
            // monsterNames must not be empty, or the modulo divides by zero.
            int monsterIndex = Math.abs(this.random.nextInt()) % this.monsterNames.length;
            int level;
            if (this.levelRange[1] != this.levelRange[0]) {
                // level falls from levelRange[0] to levelRange[1] - 1, so {5, 8} gives 5, 6 or 7. The
                // second bound is expected to be the larger.
                level = this.levelRange[0] + Math.abs(this.random.nextInt()) % (this.levelRange[1] - this.levelRange[0]);
                this.allowDrift = false;
            } else {
                level = this.levelRange[0];
            }
            enemy = this.activeFighter = this.createEntity(this.monsterNames[monsterIndex], 2);
            // Set before applyTableStats, which reads fighterLevel to derive expToLevelUp.
            this.activeFighter.fighterLevel = level;
            enemyImage = GameUtil.loadImage("/Image/" + this.monsterNames[monsterIndex] + ".png");
            this.applyTableStats(this.activeFighter);
            this.activeFighter.hitPoints = this.activeFighter.maxHitPoints;
            this.activeFighter.manaPoints = this.activeFighter.maxManaPoints;
            this.activeFighter.setPosition(this.petImagePos[0], this.petImagePos[1]);
            ++this.loadStage;
            return;
        case 3:
            // Takes the first filled slot (-1 marks an empty slot) whose pet is not fainted. If none
            // qualifies, activePet keeps its previous value, which must still name a filled slot.
            for (int i = 0; i < this.petSlots.length; i++) {
                if (this.petSlots[i][0] != -1 && !this.pets[this.petSlots[i][0]].fainted) {
                    this.activePet = i;
                    break;
                }
            }
            FightScene.monsterImage = GameUtil.loadImage("/Image/" + this.pets[this.petSlots[this.activePet][0]].label + ".png");

            this.pets[this.petSlots[this.activePet][0]].setPosition(this.enemyImagePos[0], this.enemyImagePos[1]);
            this.anchorXs[0] = 100;
            this.anchorXs[1] = 100;
            this.anchorYs[0] = screenHeight / 2 - 13;
            this.anchorYs[1] = screenHeight / 2 - 11;
            // A failed load or scale is only printed, and the stage still advances with whatever
            // images were set.
            try {
                this.bgImage = GameUtil.loadImage("/Image/" + this.fightBackgroundName + ".png");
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
            activeSprites = new Actor[1];
            activeSprites[0] = this.createEntity("ui_fight", 5);

            activeSprites[0].label = "ui_fight";
            activeSprites[0].requestedState = 0;
            cursorSprites = new Actor[1];
            cursorSprites[0] = this.createEntity("ui_select", 5);

            cursorSprites[0].label = "ui_select";
            cursorSprites[0].requestedState = 0;
            this.loadMonsterImages(this.loader.stringPool);

            ++this.loadStage;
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
                this.loader.load("/pak/" + this.extraId, (byte) 0);
                this.menuB = new ScriptEngine(this.loader.blobs, this.loader.names);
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
        switch (this.loadStage) {
        case 0:
            FightScene.backgroundImage = GameUtil.loadImage("/Image/rand.png");

            cardImages = new Image[40];

            for (int i = 0; i < this.cardImages.length; i++) {
                this.cardImages[i] = GameUtil.loadImage("/Image/fb" + (i + 1) + ".png");
            }
            FightScene.questionImage = monsterBlack = GameUtil.loadImage("/Image/wenhao.png");
            buttonImage = GameUtil.loadImage("/Image/yingzi.png");
            FightScene.arrowImage2 = GameUtil.loadImage("/Image/jiantou1.png");
            footerImage = GameUtil.loadImage("/Image/jiantou0.png");
            FightScene.okImage = GameUtil.loadImage("/Image/ok.png");
            mapNamesImage = GameUtil.loadImage("/Image/ad.png");
            FightScene.hpBarImage = GameUtil.loadImage("/Image/jiajian.png");
            FightScene.blackImage = GameUtil.loadImage("/Image/black.png");

            loader = new MapLoader();
            monsterAnim = treasureSprite = infoPanel = FightScene.startSprite = this.createEntity("start", 0);

            ++this.loadStage;
            return;
        case 1:
            // Item tables load one per call, except stage 6, which loads the last three together.
            this.loader.load("/t/item1.t", (byte) 3);
            ++this.loadStage;
            return;
        case 2:
            this.loader.load("/t/item2.t", (byte) 3);
            ++this.loadStage;
            return;
        case 3:
            this.loader.load("/t/item3.t", (byte) 3);
            ++this.loadStage;
            return;
        case 4:
            this.loader.load("/t/item4.t", (byte) 3);
            ++this.loadStage;
            return;
        case 5:
            this.loader.load("/t/item5.t", (byte) 3);
            ++this.loadStage;
            return;
        case 6:
            this.loader.load("/t/item6.t", (byte) 3);
            this.loader.load("/t/item7.t", (byte) 3);
            this.loader.load("/t/item8.t", (byte) 3);
            ++this.loadStage;
            return;
        case 7:
            // -1 marks an empty pet slot and an empty grid cell.
            for (int i = 0; i < this.petSlots.length; i++) {
                this.petSlots[i][0] = -1;
                this.petSlots[i][1] = -1;
            }
            for (int i = 0; i < this.petSkills.length; i++) {
                for (int j = 0; j < this.petSkills[i].length; j++) {
                    this.petSkills[i][j] = -1;
                }
            }
            // newGameRequested starts a new game with 100 coins, every saved value reset to "0" and the
            // starting pets. Otherwise the save file named by saveRecordNames[fileIndex] is loaded.
            if (this.newGameRequested) {
                FightScene.gold = 100;
                Enumeration keys = this.saveData.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();

                    this.saveData.put(key, "0");
                }
                // Written after the zeroing loop, so the score survives the reset.
                if (GameMidlet.showStartForm) {
                    this.saveData.put("jq", GameMidlet.newGameStory);
                }
                this.saveData.put("taskMain", "0");
                this.resetGame();

                this.newGameRequested = false;
                this.currentMap = GameMidlet.newGamePack;
            } else {
                GameUtil.loadGame(this.saveRecordNames[this.fileIndex]);
            }

            ++this.loadStage;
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

            if (GameMidlet.showStartForm) {
                this.currentMap = GameMidlet.newGamePack;
            }
            this.loadSelectUi();
            this.loader.load("/pak/" + this.currentMap, (byte) 0);

            ++this.loadStage;
            return;
        case 9:
            // Column 1 holds the pet number, so 32 loads "/Image/guai32.png".
            FightScene.monsterImage = GameUtil.loadImage("/Image/" + "guai" + this.petSlots[this.activePet][1] + ".png");

            ++this.loadStage;
            return;
        case 10:
            this.loader.load("/pak/" + this.currentMap, (byte) 0);

            ++this.loadStage;
            return;
        case 11:
            this.battle = new ScriptEngine(this.loader.blobs, this.loader.names);

            ++this.loadStage;
            return;
        case 12:
            ++this.loadStage;
            return;
        default:
            return;
        }
    }

    /**
     * Fills a sprite from the table row named by its label, overwriting modelNumber, then recomputes
     * derived stats and the match table.
     */
    public final void applyTableStats(Actor sprite) {
        // The label must be four characters followed by a number that selects the row, so "guai14"
        // reads row 14. Any other suffix throws NumberFormatException.
        int index = Integer.parseInt(sprite.label.substring(4, sprite.label.length()));
        sprite.name = GameData.monsterModels[index][0];
        sprite.fighterRank = GameData.monsterStats[index][0];
        sprite.baseVitality = GameData.monsterStats[index][1];
        sprite.baseSpirit = GameData.monsterStats[index][2];
        sprite.baseStrength = GameData.monsterStats[index][3];
        sprite.baseEndurance = GameData.monsterStats[index][4];
        sprite.baseAgility = GameData.monsterStats[index][5];
        sprite.elementType = GameData.monsterStats[index][6];
        sprite.modelNumber = Integer.parseInt(GameData.monsterModels[index][1]);

        // fighterLevel must already be set. For example, fighterLevel 10 and fighterRank 2 give (10 + 36 - 8)
        // * 10 = 380.
        sprite.expToLevelUp = (sprite.fighterLevel + 9 * sprite.fighterRank * sprite.fighterRank - 8) * sprite.fighterLevel;
        this.computeStats(sprite);
        this.buildMatchTable();
    }

    final void enterFight() {
        // Sends loadStep straight to its final stage.
        this.loadStage = 4;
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
        // their order matters. gameMode 4 forces trackCurrentKey on, and an open dialogue or unusedFlag
        // turns both off. gameMode 8 or gamePaused then turn trackCurrentKey back on, even during a
        // dialogue.
        if (!ScriptEngine.finished && ScriptEngine.opcode != 43 && ScriptEngine.opcode != 49 && ScriptEngine.opcode != 51
                || activeDialog != -1 || Tokens.stepState == 1
                || Tokens.stepState == 3 && lastCommand == null && ScriptEngine.opcode != 43 && ScriptEngine.opcode != 49) {
            GameCanvas.getInstance().trackCurrentKey = false;
        } else {
            GameCanvas.getInstance().trackCurrentKey = true;
            GameCanvas.getInstance().trackPreviousKey = true;
        }
        if (gameMode == 4) {
            GameCanvas.getInstance().trackCurrentKey = true;
        }
        if (dialogueOpen) {
            GameCanvas.getInstance().trackCurrentKey = false;
            GameCanvas.getInstance().trackPreviousKey = false;
        } else {
            GameCanvas.getInstance().trackPreviousKey = true;
        }
        if (GameCanvas.getInstance().unusedFlag) {
            GameCanvas.getInstance().trackCurrentKey = false;
            GameCanvas.getInstance().trackPreviousKey = false;
        }
        if (gameMode == 8 || gamePaused) {
            GameCanvas.getInstance().trackCurrentKey = true;
        }

        switch (gameMode) {
        case 0:
            return;
        case 2:
            // Firing on a hovered event jumps the script to the entry in element 4 of that event's
            // args. It then clears the hover and the keys, so the press is not handled twice.
            if (this.camera.hoveredIndex != -1 && GameCanvas.getInstance().isFire()) {
                if (stopRequested) {
                    stopRequested = false;
                }
                ScriptEngine.setPosition(this.battle.indexOfScript(getEventArgs(this.camera.hoveredIndex)[4]), 0);
                this.camera.hoveredIndex = -1;
                GameCanvas.getInstance().resetKeys();
            }
            break;
        case 3:
            return;
        default:
            break;
        }
    }

    public final void setSideTaskState(int index, String value) {
        int number = Integer.parseInt(value);
        // Values 1 to 19 store "1" and 20 stores "2". Zero, negatives and values above 20 are
        // stored as given, and a non-numeric value throws NumberFormatException.
        if (number > 0 && number < 20) {
            value = "1";
        } else if (number == 20) {
            value = "2";
        }
        GameData.sideTasks[index][2] = value;
    }

    public final void panCameraToTile(String tileX, String tileY) {
        int x = Integer.parseInt(tileX);
        int y = Integer.parseInt(tileY);
        // State 0 pans to a fixed point and becomes state 1, with the camera idle, on arrival.
        this.state = 0;
        SpriteLayerManager.scrolledX = true;
        SpriteLayerManager.scrolledY = true;
        // Tile coordinates become pixels, so tile 3 with tileWidth 16 is 48.
        this.cameraTargetX = x * this.tileWidth;
        this.cameraTargetY = y * this.tileHeight;
        // moveX and moveY record which side of the view centre the target lies on. updateCamera
        // pans that way until it reaches or passes it.
        if (this.cameraTargetX - (hero.scrollX + (hero.viewWidth >> 1)) > 0) {
            this.moveX = true;
        } else {
            this.moveX = false;
        }

        if (this.cameraTargetY - (hero.scrollY + (hero.viewHeight >> 1)) > 0) {
            this.moveY = true;
        } else {
            this.moveY = false;
        }
    }

    public final void panCameraToPlayer() {
        // State 3 pans to the player and becomes state 2 on arrival, which keeps following the
        // player.
        this.state = 3;
        this.cameraTargetX = this.actors[this.playerIndex].posX;
        this.cameraTargetY = this.actors[this.playerIndex].posY;
        SpriteLayerManager.scrolledX = true;
        SpriteLayerManager.scrolledY = true;
        if (this.cameraTargetX - (hero.scrollX + (hero.viewWidth >> 1)) > 0) {
            this.moveX = true;
        } else {
            this.moveX = false;
        }

        if (this.cameraTargetY - (hero.scrollY + (hero.viewHeight >> 1)) > 0) {
            this.moveY = true;
        } else {
            this.moveY = false;
        }
    }

    public final void walkActorTo(String tag, String facing, int tileX, int tileY) {
        Actor sprite = this.findFighterByTag(tag);
        if (tag.equals("player")) {
            // moveStepX and moveStepY are the per-call step moveActors uses, and facingDirection is the
            // direction it checks: 1 up, 2 down, 3 left, 4 right. An unknown letter leaves all
            // three unchanged.
            if (facing.equals("L")) {
                sprite.moveStepX = -4;
                sprite.moveStepY = 0;
                sprite.facingDirection = 3;
            } else if (facing.equals("R")) {
                sprite.moveStepX = 4;
                sprite.moveStepY = 0;
                sprite.facingDirection = 4;
            } else if (facing.equals("D")) {
                sprite.moveStepY = 4;
                sprite.moveStepX = 0;
                sprite.facingDirection = 2;
            } else if (facing.equals("U")) {
                sprite.moveStepY = -4;
                sprite.moveStepX = 0;
                sprite.facingDirection = 1;
            }

            // If several actors share the tag, the last one becomes the mover.
            for (int i = 0; i < this.actors.length; ++i) {
                if (this.actors[i].label.equals(tag)) {
                    activeIndex = i;
                }
            }

            sprite.targetX = tileX * this.tileWidth + 8;
            sprite.targetY = tileY * this.tileHeight + 8;
            this.setFacing(sprite, facing);
            this.setPlayerState(sprite, 101, -1);
        } else {
            for (int i = 0; i < this.actors.length; ++i) {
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
                sprite.moveStepX = -4;
                sprite.moveStepY = 0;
                sprite.facingDirection = 3;
            } else if (side.equals("R")) {
                sprite.moveStepX = 4;
                sprite.moveStepY = 0;
                sprite.facingDirection = 4;
            } else if (side.equals("D")) {
                sprite.moveStepY = 4;
                sprite.moveStepX = 0;
                sprite.facingDirection = 2;
            } else if (side.equals("U")) {
                sprite.moveStepY = -4;
                sprite.moveStepX = 0;
                sprite.facingDirection = 1;
            }

            sprite.targetX = tileX * this.tileWidth + 8;
            sprite.targetY = tileY * this.tileHeight + 8;
        }

    }

    /**
     * Steps the actor at activeIndex by its moveStepX or moveStepY on each call, where -1 means nothing
     * moves. On arrival it clears activeIndex, sets the script step state to 0 and ticks once.
     */
    public final void moveActors() {
        if (activeIndex != -1) {
            if (actors[activeIndex].moveStepX != 0) {
                // A horizontal move ends once the actor reaches or passes targetX, rightward when
                // priority is 4 and leftward otherwise. The position is not snapped, so a 4-pixel
                // step from 10 toward 20 stops at 22.
                if ((this.actors[activeIndex].facingDirection == 4) ? (this.actors[activeIndex].posX >= this.actors[activeIndex].targetX) : (this.actors[activeIndex].posX <= this.actors[activeIndex].targetX)) {
                    activeIndex = -1;
                    this.switchScene(0);
                    this.tick();
                } else {
                    this.actors[activeIndex].posX += this.actors[activeIndex].moveStepX;
                }
            } else if ((this.actors[activeIndex].facingDirection == 1) ? (this.actors[activeIndex].posY <= this.actors[activeIndex].targetY) : (this.actors[activeIndex].posY >= this.actors[activeIndex].targetY)) {
                activeIndex = -1;
                this.switchScene(0);
                this.tick();
            } else {
                this.actors[activeIndex].posY += this.actors[activeIndex].moveStepY;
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

    public final void paintScriptEffect(Graphics g) {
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
            // When the animation ends, flashing stops, the script step state returns to 0 and the
            // script moves past the instruction that started it.
            if (this.currentEntity.isLastFrame()) {
                this.actionPending = false;
                flashing = false;
                Tokens.setStepState(0);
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
            dx = this.cameraTargetX - (hero.scrollX + (hero.viewWidth >> 1));
            int dy = this.cameraTargetY - (hero.scrollY + (hero.viewHeight >> 1));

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
                // Arrival returns the script step state to 0 and moves the script to its next
                // instruction.
                Tokens.setStepState(0);
                ++ScriptEngine.pc;
            }
        }
    }

   /**
    * Paints one frame for whichever screen gameMode selects. Nearly all state is static, so every
    * instance and every caller shares the same screen, dialog and message flags.
    */
    public static int[] sharedValues;
    public static String statusText;
    int[] cacheValues;
    static int stepCount;
    int blinkPhase;
    public int battlePhase;
    Image arrowRight;
    public static Image uiImage;
    static boolean menuVisible;
    boolean clearBackground;
    public static boolean infoOpen;
    public static boolean questionOpen;
    public static boolean waitForKey;
    public static boolean confirmOpen;
    public static boolean fadeMessage;
    public static boolean rewardOpen;
    public static boolean saveOpen;
    boolean showHint;
    public static int eventIndex;
    String questionText;
    static String commandArgument;
    int[] menuX;
    public static final byte LAYOUT_STANDARD = 4;
    public static final byte LAYOUT_COMPACT = 5;
    public static final byte LAYOUT_LARGE = 6;

    /**
     * Runs once per frame. Any exception thrown while painting is caught and printed at the end,
     * so a failing frame is abandoned part-way and the next frame is painted as usual.
     */
    public final void paintScene(Graphics g) {
        try {
            // Auto battle takes precedence over every gameMode and draws only the pause screen.
            if (gamePaused) {
                drawPauseScreen(g);
                return;
            }
            switch (gameMode) {
                case 0:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The text block sits above the two-thirds line. With screenHeight 320,
                    // debugLineCount 2 and fontHeight 12, the y value is 213 - 2*17 - 10 = 169.
                    drawCenteredLines(g, hint, screenWidth - 20, screenHeight, 10, screenHeight * 2 / 3 - GameUtil.debugLineCount * (GameUtil.fontHeight + 5) - 10, 16777215);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The backdrop slides in from the left as loadStage grows. With an image
                    // width of 240, screenWidth 240, scrollRange 4 and loadStage 2, x = -240 +
                    // 120 = -120. A scrollRange of 0 throws here, and the catch below ends the
                    // frame.
                    g.drawImage(backdropImage, -backdropImage.getWidth() + loadStage * screenWidth / scrollRange, screenHeight * 2 / 3, 0);
                    updateLoading();
                    enterState(-1);
                    applyAction(null, null, -1);
                    Tokens.setStepState(0);
                    break;
                case 2:
                    inScene = false;
                    if (camera != null && mapLayer != null) {
                        camera.paintLayer(g, 0);
                        moveActors();
                    }
                    // A playerIndex of -1 means there is no player, and it is checked before
                    // actors is indexed.
                    if (playerIndex != -1 && actors[playerIndex].boxesEnabled) {
                        updatePlayer();
                    }
                    if (camera != null && actors != null) {
                        camera.paintSprites(g, 0, actors);
                        if (pendingRedraw) {
                            pendingRedraw = false;
                        }
                        // Handles timed actor states. loopsPlayed counts finished animation loops,
                        // and when it reaches loopLimit the actor is reset and loopLimit goes back
                        // to -1. The "player" actor returns through setPlayerState on
                        // actors[playerIndex], and every other actor takes lastFighterIndex.
                        for (int s = 0; s < actors.length; s++) {
                            if (actors[s].loopLimit != -1) {
                                if (actors[s].isLastFrame()) {
                                    actors[s].loopsPlayed = actors[s].loopsPlayed + 1;
                                }
                                if (actors[s].loopLimit != -1 && actors[s].loopLimit <= actors[s].loopsPlayed) {
                                    actors[s].loopsPlayed = 0;
                                    actors[s].loopLimit = -1;
                                    if (actors[s].label.equals("player")) {
                                        setPlayerState(actors[playerIndex], 100, -1);
                                    } else {
                                        actors[s].setState(lastFighterIndex, true);
                                    }
                                }
                            }
                            // A frameGroup of 1 draws the follow effect before the actor, so the
                            // effect appears behind it. The matching block below uses frameGroup 0
                            // and draws it in front.
                            if (actors[s].tag != null && actors[s].frameGroup == 1 && actors[s].groupId != -1) {
                                // groupId is cleared once nothing is hovered and the effect is on
                                // its last frame. The effect is still drawn this frame.
                                if (camera.hoveredIndex == -1 && currentEntity.isLastFrame()) {
                                    actors[s].groupId = -1;
                                }
                                currentEntity.drawFollowing(g, true);
                                currentEntity.advanceFrame(true);
                            }
                            actors[s].advanceFrame(true);
                            if (actors[s].tag != null && actors[s].frameGroup == 0 && actors[s].groupId != -1) {
                                if (camera.hoveredIndex == -1 && currentEntity.isLastFrame()) {
                                    actors[s].groupId = -1;
                                }
                                currentEntity.drawFollowing(g, true);
                                currentEntity.advanceFrame(true);
                            }
                        }
                        g.drawImage(footerImage, 3, screenHeight - footerImage.getHeight() - 2, 0);
                        // OK opens dialog 5. Back does something only while guideStep is 1. Keys
                        // are cleared so the same press is not handled again by the panels below.
                        if (GameCanvas.getInstance().isSoftLeft()) {
                            enterState(5);
                            GameCanvas.getInstance().resetKeys();
                        } else if (GameCanvas.getInstance().isSoftRight()) {
                            if (guideStep == 1) {
                                enterState(71);
                                GameCanvas.getInstance().resetKeys();
                            }
                        }
                    }
                    // activeDialog picks the panel drawn over the scene. Any value not listed,
                    // including -1, draws nothing.
                    switch (activeDialog) {
                        case 3:
                            drawScriptChoice(g);
                            break;
                        case 4:
                            if (faceIndex != -1) {
                                // The cursor x is half the stored menu x. The cursor y is 12 px
                                // below the top edge of uiImages[13] as drawn at the bottom of the
                                // screen.
                                cursorActor.setPosition(fixedX[faceIndex] / 2, screenHeight - uiImages[13].getHeight() + 12);
                                cursorActor.drawFollowing(g, false);
                            }
                            drawDialogue(g);
                            break;
                        case 5:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawGameMenu(g);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 6:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawTabbedList(g);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            drawSoftKeys(g);
                            break;
                        case 7:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            updateMenu(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 8:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawTeamSelect(g);
                            drawSoftKeys(g);
                            break;
                        case 9:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawBag(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 10:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawBag(g, 1);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 11:
                            drawMonsterPick(g);
                            drawSoftKeys(g);
                            break;
                        case 12:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawSystemMenu(g);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 14:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawShop(pets[petSlots[activePet][0]], g);
                            if (showHint) {
                                drawMessage2(g, hintText);
                            }
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 16:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawReleasePet(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 17:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawPetStorage(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 18:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawWithdrawPet(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 21:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawBag(g, 3);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 71:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawSelectionMenu(g);
                            break;
                        case 72:
                            handleShopChoice(g, actionCode2);
                            break;
                        default:
                            break;
                    }
                    // Only one modal dialog is drawn per frame, in this order of priority:
                    // confirm, save, reward, question, info.
                    if (showExitDialog) {
                        UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                        drawExitPrompt(g);
                    } else if (overwriteMode) {
                        UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                        drawSaveMenu(g);
                    } else if (settingsOpen) {
                        drawLoadMenu(g);
                    } else if (helpOpen) {
                        drawMessage(g, helpText);
                    } else if (musicMenuOpen) {
                        drawSoundDialog(g);
                    }
                    if (dialogueOpen) {
                        if (faceIndex != -1) {
                            cursorActor.setPosition(fixedX[faceIndex] / 2, screenHeight - uiImages[13].getHeight() + 12);
                            cursorActor.drawFollowing(g, false);
                        }
                        updateDialogue(g);
                    }
                    GameCanvas.getInstance().previousKey = -99;
                    paintScriptEffect(g);
                    // The message box stays up for 21 frames. The counter goes up once per paint
                    // and the box closes when it passes 20.
                    if (messageShown && message != null) {
                        UiPainter.getInstance().drawMessageBox(g, message);
                        messageCounter++;
                        if (messageCounter > 20) {
                            messageCounter = 0;
                            messageShown = false;
                        }
                    }
                    // The fade message lasts 11 frames and then returns to GameState 0. It uses
                    // the same messageCounter as the box above, so when both are showing the
                    // counter goes up twice per frame.
                    if (fadeOut && message != null) {
                        if (clearBackground) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        UiPainter.getInstance().drawMessageBox(g, message);
                        messageCounter++;
                        if (messageCounter > 10) {
                            messageCounter = 0;
                            fadeOut = false;
                            clearBackground = false;
                            Tokens.setStepState(0);
                            ScriptEngine.pc++;
                        }
                    }
                    updateCamera();
                    updateTaskTimer();
                    break;
                case 3:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    drawCenteredLines(g, hint, screenWidth - 20, screenHeight, 10, screenHeight * 2 / 3 - GameUtil.debugLineCount * (GameUtil.fontHeight + 5) - 10, 16777215);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(backdropImage, -backdropImage.getWidth() + loadStage * screenWidth / scrollRange, screenHeight * 2 / 3, 0);
                    loadStep();
                    break;
                case 4:
                    inScene = true;
                    // The active pet is pets[petSlots[activePet][0]], and activeFighter is its
                    // opponent.
                    drawVersus(g, pets[petSlots[activePet][0]], activeFighter);
                    stepBattle(g, pets[petSlots[activePet][0]], activeFighter);
                    g.drawImage(arrowImage1, enemyGlowPos[0], enemyImagePos[0], 0);
                    g.drawImage(buttonImage, enemyGlowPos[1], enemyImagePos[1], 0);
                    // The action menu is shown only when fleeFlag is set and no dialog is open.
                    if (fleeFlag && activeDialog == -1) {
                        drawActionMenu(g, pets[petSlots[activePet][0]]);
                    }
                    switch (activeDialog) {
                        case 7:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            updateMenu(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 9:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawBag(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 13:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawSkillMenu(pets[petSlots[activePet][0]], g);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 14:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            drawShop(pets[petSlots[activePet][0]], g);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 15:
                            // Dialog 15 waits until the message box has closed, then leaves
                            // through state 0 and opens scene 13.
                            if (!messageShown) {
                                setState(0);
                                applyAction(null, null, 13);
                            }
                            break;
                        case 70:
                            UiPainter.getInstance().drawBackground(g, 0, 0, screenWidth, screenHeight);
                            updateMenu(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 72:
                            handleShopChoice(g, actionCode2);
                            break;
                        default:
                            break;
                    }
                    if (actionCode == 9) {
                        animateSpecial(g, pets[petSlots[activePet][0]], activeFighter);
                    }
                    if (dialogueOpen) {
                        if (faceIndex != -1) {
                            cursorActor.setPosition(fixedX[faceIndex] / 2, screenHeight - uiImages[13].getHeight() + 12);
                            cursorActor.drawFollowing(g, false);
                        }
                        updateDialogue(g);
                    }
                    GameCanvas.getInstance().previousKey = -99;
                    GameCanvas.getInstance();
                    if (messageShown && message != null) {
                        UiPainter.getInstance().drawMessageBox(g, message);
                        // In battle, waitForKey keeps the message up until any key is pressed
                        // instead of closing it after 21 frames.
                        if (!waitForKey) {
                            messageCounter++;
                            if (messageCounter > 20) {
                                messageCounter = 0;
                                messageShown = false;
                            }
                        } else if (GameCanvas.getInstance().isAnyKeyPressed()) {
                            messageCounter = 0;
                            messageShown = false;
                            waitForKey = false;
                        }
                    }
                    if (fadeOut && message != null) {
                        if (clearBackground) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        UiPainter.getInstance().drawMessageBox(g, message);
                        messageCounter++;
                        if (messageCounter > 10) {
                            messageCounter = 0;
                            fadeOut = false;
                            clearBackground = false;
                            Tokens.setStepState(0);
                            ScriptEngine.pc++;
                        }
                    }
                    if (showHint) {
                        drawMessage2(g, hintText);
                    }
                    // Keys are cleared at the end of every battle frame, so a press lasts for only
                    // one frame.
                    GameCanvas.getInstance().resetKeys();
                    break;
                case 5:
                    // This is map selection. The "jq" save value decides what is unlocked. If it
                    // is missing, String.valueOf gives "null", parseInt throws, and the frame ends
                    // in the catch.
                    int storyProgress = Integer.parseInt(String.valueOf(saveData.get("jq")));
                    // From "jq" 18 upward, entry 1 becomes "n1". The 41 and 18 branches give the
                    // same list.
                    String[] maps = {"l0", "l5", "o0", "p0", "q1", "r5"};
                    if (storyProgress >= 41) {
                        maps = new String[]{"l0", "n1", "o0", "p0", "q1", "r5"};
                    } else if (storyProgress >= 18) {
                        maps = new String[]{"l0", "n1", "o0", "p0", "q1", "r5"};
                    }
                    int[][] cursorSpots = {{183, 215}, {57, 159}, {201, 68}, {50, 233}, {49, 3}, {105, 84}};
                    int[][] labelSpots = {{215, 224}, {34, 173}, {210, 102}, {17, 250}, {20, 40}, {131, 110}};
                    int[][] markerSpots = {{199, 253}, {57, 182}, {198, 135}, {43, 261}, {49, 52}, {105, 121}};
                    // Each row is {minimum jq, highest mapIndex that can be entered}.
                    int[][] unlock = {{0, 0}, {9, 1}, {18, 2}, {33, 3}, {41, 4}, {45, 5}};
                    // At 320 px width the map image is scaled, so other positions are used. The
                    // name labels are moved off-screen to -500.
                    if (screenWidth == 320) {
                        cursorSpots = new int[][]{{238, 156}, {76, 115}, {268, 46}, {65, 177}, {34, 19}, {147, 57}};
                        labelSpots = new int[][]{{-500, -500}, {-500, -500}, {-500, -500}, {-500, -500}, {-500, -500}, {-500, -500}};
                        markerSpots = new int[][]{{280, 189}, {122, 144}, {274, 96}, {104, 202}, {105, 13}, {146, 92}};
                    }
                    g.drawImage(iconImage, 0, 0, 0);
                    g.drawImage(arrowImage1, cursorSpots[mapIndex][0], cursorSpots[mapIndex][1] + blinkPhase, 0);
                    // The marker is drawn at the highest map reached. For example, jq 20 reaches
                    // row {18,2} and the marker goes to markerSpots[2]. A jq of exactly 41 places it
                    // at map 0, and 48 or more places it at map 4.
                    for (int s = unlock.length - 1; s >= 0; s--) {
                        if (storyProgress == 41) {
                            currentEntity.setPosition(markerSpots[0][0], markerSpots[0][1]);
                            currentEntity.drawFrameCollect(g);
                            currentEntity.advanceFrame(true);
                            drawClippedImage(g, mapNamesImage, labelSpots[0][0], labelSpots[0][1], 0 * mapNamesImage.getWidth() / 6, 0, mapNamesImage.getWidth() / 6, mapNamesImage.getHeight());
                            break;
                        } else if (storyProgress >= 48) {
                            currentEntity.setPosition(markerSpots[4][0], markerSpots[4][1]);
                            currentEntity.drawFrameCollect(g);
                            currentEntity.advanceFrame(true);
                            drawClippedImage(g, mapNamesImage, labelSpots[4][0], labelSpots[4][1], 4 * mapNamesImage.getWidth() / 6, 0, mapNamesImage.getWidth() / 6, mapNamesImage.getHeight());
                            break;
                        } else if (storyProgress >= unlock[s][0]) {
                            currentEntity.setPosition(markerSpots[s][0], markerSpots[s][1]);
                            currentEntity.drawFrameCollect(g);
                            currentEntity.advanceFrame(true);
                            drawClippedImage(g, mapNamesImage, labelSpots[s][0], labelSpots[s][1], s * mapNamesImage.getWidth() / 6, 0, mapNamesImage.getWidth() / 6, mapNamesImage.getHeight());
                            break;
                        }
                    }
                    // A label is drawn for every unlocked map. mapNamesImage is six frames of equal
                    // width, and frame s starts at s*width/6, so a 300 px image gives 50 px frames
                    // with frame 3 at 150.
                    for (int s = unlock.length - 1; s >= 0; s--) {
                        if (storyProgress >= unlock[s][0]) {
                            drawClippedImage(g, mapNamesImage, labelSpots[s][0], labelSpots[s][1], s * mapNamesImage.getWidth() / 6, 0, mapNamesImage.getWidth() / 6, mapNamesImage.getHeight());
                        }
                    }
                    // Up and Down both step backward and Left and Right both step forward. Both
                    // wrap around the six maps.
                    if (GameCanvas.getInstance().isUp() || GameCanvas.getInstance().isDown()) {
                        if (mapIndex > 0) {
                            mapIndex--;
                        } else {
                            mapIndex = maps.length - 1;
                        }
                    } else if (GameCanvas.getInstance().isLeft() || GameCanvas.getInstance().isRight()) {
                        if (mapIndex < maps.length - 1) {
                            mapIndex++;
                        } else {
                            mapIndex = 0;
                        }
                    } else if (GameCanvas.getInstance().isSoftLeft()) {
                        // A map can be entered when mapIndex is no higher than the limit of the
                        // highest row reached. For example, with jq 20 and mapIndex 3, row 2
                        // (limit 2), row 1 and row 0 all fail, and reaching s == 0 shows the "not
                        // open" message.
                        for (int s = unlock.length - 1; s >= 0; s--) {
                            if (storyProgress >= unlock[s][0]) {
                                if (mapIndex <= unlock[s][1]) {
                                    // The index is saved as a string, and the script and map names
                                    // take the ".p" suffix.
                                    saveData.put("mapIndex", String.valueOf(mapIndex));
                                    Tokens.setStepState(0);
                                    ScriptEngine.pc++;
                                    setState(0);
                                    currentScript = maps[mapIndex] + ".p";
                                    currentMap = maps[mapIndex] + ".p";
                                    updateLoading();
                                    blinkPhase = 0;
                                    break;
                                } else if (s == 0) {
                                    showMessage = true;
                                    messageShown = true;
                                    message = "该场景未开启";
                                    break;
                                }
                            }
                        }
                    }
                    g.setColor(16711680);
                    g.drawString("" + mapIndex + ":" + maps[mapIndex], 10, 10, 0);
                    if (messageShown && message != null) {
                        UiPainter.getInstance().drawMessageBox(g, message);
                        messageCounter++;
                        if (messageCounter > 20) {
                            messageCounter = 0;
                            messageShown = false;
                        }
                    }
                    // blinkPhase cycles 0 to 3 and moves the cursor image down by up to 3 px.
                    if (blinkPhase < 3) {
                        blinkPhase++;
                    } else {
                        blinkPhase = 0;
                    }
                    GameCanvas.getInstance().resetKeys();
                    break;
                case 7:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(dialogImage, screenWidth / 2 - dialogImage.getWidth() / 2, 0, 0);
                    drawWrappedText(g, "^^" + dialogText + "^", screenWidth - 20, screenHeight - dialogImage.getHeight() - 20, 10, dialogImage.getHeight(), 16777215);
                    g.setColor(16777215);
                    g.drawString(dialogText, 0, 0, 0);
                    // Back skips this screen and goes to state 2.
                    if (GameCanvas.getInstance().isSoftRight()) {
                        setState(2);
                        Tokens.setStepState(0);
                        ScriptEngine.pc++;
                        GameCanvas.getInstance().resetKeys();
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    GameUtil.drawOutlinedText(g, "跳过", screenWidth - UiPainter.font.stringWidth("跳过"), screenHeight - GameData.skipMarginY, 0, 16777215, 0);
                    break;
                case 8:
                    drawMainMenu(g);
                    break;
                case 9:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(backdropImage, -backdropImage.getWidth() + loadStage * screenWidth / scrollRange, screenHeight * 2 / 3, 0);
                    drawCenteredLines(g, hint, screenWidth - 20, screenHeight, 10, screenHeight * 2 / 3 - GameUtil.debugLineCount * (GameUtil.fontHeight + 5) - 10, 16777215);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    loadAssets();
                    break;
                case 12:
                    drawSplash(g);
                    break;
                case 13:
                    // scrollRange is set before it is used as the divisor just below.
                    scrollRange = 4;
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(backdropImage, -backdropImage.getWidth() + loadStage * screenWidth / scrollRange, screenHeight * 2 / 3, 0);
                    enterFight();
                    break;
                case 14:
                    if (guideStep == 1) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // CG2 is loaded the first time it is needed and kept after that.
                        if (dialogImage == null) {
                            dialogImage = GameUtil.loadImage("/Image/CG2.png");
                        }
                        g.drawImage(dialogImage, screenWidth / 2 - dialogImage.getWidth() / 2, 0, 0);
                        drawWrappedText(g, "^^后面更加精彩，期待您的体验！^", screenWidth - 20, screenHeight - dialogImage.getHeight() - 20, 10, dialogImage.getHeight(), 16777215);
                        g.setColor(16777215);
                        g.drawString(dialogText, 0, 0, 0);
                        if (GameCanvas.getInstance().isSoftRight()) {
                            setState(8);
                            GameCanvas.getInstance().resetKeys();
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        GameUtil.drawOutlinedText(g, "跳过", screenWidth - UiPainter.font.stringWidth("跳过"), screenHeight - GameData.skipMarginY, 0, 16777215, 0);
                    } else {
                        setState(8);
                        GameCanvas.getInstance().resetKeys();
                    }
                    break;
                case 15:
                    drawQuitMenu(g);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns str with every occurrence of pattern replaced by dest. Returns null for a null str,
     * and returns str itself when pattern does not occur. For example, ("a-b-c", "-", "+") gives
     * "a+b+c".
     */
    public static final String replaceAll(String str, String pattern, String dest) {
        if (str == null) {
            return null;
        }
        int index = 0;
        if ((index = str.indexOf(pattern, index)) >= 0) {
            char[] chars = str.toCharArray();
            char[] replacement = dest.toCharArray();
            int patternLength = pattern.length();
            // The buffer starts at the original length and grows if dest is longer than pattern.
            StringBuffer buffer = new StringBuffer(chars.length);
            buffer.append(chars, 0, index).append(replacement);
            int searchFrom = index + patternLength;
            int copyFrom = searchFrom;
            // Each search starts just past the previous match, so matches never overlap. For
            // example, "aaa" with "aa" replaced by "b" gives "ba".
            while ((index = str.indexOf(pattern, searchFrom)) > 0) {
                buffer.append(chars, copyFrom, index - copyFrom).append(replacement);
                copyFrom = searchFrom = index + patternLength;
            }
            // Copies whatever follows the last match, which may be nothing.
            buffer.append(chars, copyFrom, chars.length - copyFrom);
            return buffer.toString();
        }
        return str;
    }

    // remaps the soft key codes for the device layout before storing the command
    public static final void setCommand(String id, String arg) {
        // id must be a decimal integer. parseInt throws otherwise, and the exception is not caught
        // here.
        int keyCode = Integer.parseInt(id);
        switch (layoutMode) {
            // Standard and compact layouts map -6 to -21 and -7 to -22.
            case LAYOUT_STANDARD:
            case LAYOUT_COMPACT:
            	if (keyCode == -6)
            		keyCode = -21;
            	else if (keyCode == -7)
            		keyCode = -22;
            	id = String.valueOf(keyCode);
            	break;
            // The large layout maps 48 to 109, -4 to 104 and -2 to 98. Other codes, and every code
            // in other layouts, are stored unchanged.
            case LAYOUT_LARGE:
            	if (keyCode == 48)
            		keyCode = 109;
            	else if(keyCode == -4)
            		keyCode = 104;
            	else if(keyCode == -2)
            		keyCode = 98;
            	id = String.valueOf(keyCode);
            	break;
            default:
            	break;
        }
        lastCommand = id;
        commandArgument = arg;
    }

    /**
     * Selling 0 does nothing. Otherwise gold goes up by count times the price in column 3, so 3
     * items at 15 add 45. After that the first matching entry in items and the first in treasures
     * are each reduced by count.
     */
    public final void sellItem(int id, int count) {
        if (count == 0) {
            return;
        }
        gold += count * Integer.parseInt(GameData.ITEM_TABLE[id][3]);
        if (items.size() != 0) {
            for (int i = 0; i < items.size(); i++) {
                ItemStack goods;
                if ((goods = (ItemStack) items.elementAt(i)).itemId == id) {
                    goods.count -= count;
                    if (goods.count <= 0) {
                        // The loop breaks straight after removing, so the index shift caused by
                        // removeElementAt is never seen.
                        items.removeElementAt(i);
                    }
                    break;
                }
            }
        }
        if (treasures.size() != 0) {
            for (int i = 0; i < treasures.size(); i++) {
                ItemStack entry;
                if ((entry = (ItemStack) treasures.elementAt(i)).itemId == id) {
                    entry.count -= count;
                    if (entry.count <= 0) {
                        treasures.removeElementAt(i);
                    }
                    break;
                }
            }
        }
        messageShown = true;
        showMessage = true;
        // The message repeats the same price times count product that was added to gold.
        message = GameData.ITEM_TABLE[id][0] + "x" + count + "已经卖出获得" + count * Integer.parseInt(GameData.ITEM_TABLE[id][3]) + "金";
    }

    /**
     * Prepares the world map and switches to state 5, where mapIndex is the selected entry and
     * currentEntity is the marker drawn on it.
     */
    public final void openMap(int id) {
        mapIndex = id;
        iconImage = GameUtil.loadImage("/Image/bigMap.png");
        // On 320 px screens the map is stretched to fill the screen, which is why state 5 uses the
        // separate 320 position tables.
        if (screenWidth == 320) {
            iconImage = GameUtil.scaleImage(iconImage, screenWidth, screenHeight);
        }
        currentEntity = createEntity("paopao8", 0);
        setState(5);
    }

    // draws the width x height region of img starting at (imageX, imageY) at (clipX, clipY)
    public static final void drawClippedImage(Graphics g, Image img, int clipX, int clipY, int imageX, int imageY, int width, int height) {
        g.setClip(clipX, clipY, width, height);
        g.clipRect(clipX, clipY, width, height);
        // The image is shifted so that its (imageX, imageY) point lands on (clipX, clipY). For
        // example, imageX 150 drawn at clipX 40 places the image at x -110.
        g.drawImage(img, clipX - imageX, clipY - imageY, 0);
        // Restores the full-screen clip so later drawing is not limited to this small region.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

	private char[] dialogueText;

	public int taskElapsed;
	public static Image backgroundImage2;
	public long taskTimeLimit;
	static int faceIndex;
	static int faceVariant;

	// Direction codes: 1 up, 2 down, 3 left, 4 right
	final void setFacing(Actor sprite, String facing)
	{
		if (facing.equals("U"))
		{
			sprite.facingDirection = 1;
			setPlayerState(sprite, playerMoveState, -1);
			return;
		}

		if (facing.equals("D"))
		{
			sprite.facingDirection = 2;
			setPlayerState(sprite, playerMoveState, -1);
			return;
		}

		if (facing.equals("L"))
		{
			sprite.facingDirection = 3;

			sprite.setDrawMode((byte) 2);
			setPlayerState(sprite, playerMoveState, -1);
			return;
		}

		if (facing.equals("R"))
		{
			sprite.facingDirection = 4;

			setPlayerState(sprite, playerMoveState, -1);
		}
	}

	public final static void switchScene(int step)
	{
		Tokens.setStepState(step);
	}

	public final void lookUpActor(String tag, String arg)
	{
		if (actors != null)
		{
			findFighterByTag(tag);
		} else
		{
			findOwnedFighter(tag);
		}
	}

	public final void moveObject(String name, int x, int y, String action)
	{
		int len = actors.length;
		for (int i = 0; i < len; i++)
		{
			if (!actors[i].label.equals(name))
			{
				continue;
			}
			if (name.equals("player"))
			{
				if (action.equals("L"))
				{
					actors[i].facingDirection = 3;
				} else
				{
					if (action.equals("R"))
					{
						actors[i].facingDirection = 4;
					} else if (action.equals("D"))
					{
						actors[i].facingDirection = 2;
					} else if (action.equals("U"))
					{
						actors[i].facingDirection = 1;
					}

				}

				// Tile coordinates become pixels with a fixed 8-pixel offset. For example, tile
				// (3,2) with 16-pixel tiles lands at (56,40).
				actors[i].setPosition(x * tileWidth + 8, y * tileHeight + 8);

				setFacing(actors[i], action);
				return;
			}

			// For a non-player, action must be two characters: a frame digit, then a direction
			// letter such as "2L".
			int frame = Integer.parseInt(action.substring(0, 1));
			action = action.substring(1, 2);

			// The frame is applied both before and after the move, with the parsed direction
			// letter.
			setEntityFrame(actors[i], frame, action, -1);

			if (action.equals("L"))
			{
				actors[i].facingDirection = 3;
			} else
			{
				if (action.equals("R"))
				{
					actors[i].facingDirection = 4;
				} else if (action.equals("D"))
				{
					actors[i].facingDirection = 2;
				} else if (action.equals("U"))
				{
					actors[i].facingDirection = 1;
				}

			}

			actors[i].setPosition(x * tileWidth + 8, y * tileHeight + 8);

			setEntityFrame(actors[i], frame, action, -1);
			return;
		}
	}

	public final void startTask(String limitSeconds)
	{
		taskTimeLimit = Long.parseLong(limitSeconds);
		taskStartTime = System.currentTimeMillis();
		taskElapsed = 0;
		taskTimerRunning = true;
		saveData.put("task_value", "-1");
	}

	public final void placeObject(String name, String tileX, String tileY, String offsetX, String offsetY, String animate)
	{
		if (name.equals("tx_jin_ld"))
		{
			flashing = true;
		} else
		{
			flashing = false;
		}
		int x = Integer.parseInt(tileX);
		int y = Integer.parseInt(tileY);
		int xofs = Integer.parseInt(offsetX);
		int yofs = Integer.parseInt(offsetY);
		animating = animate.equals("true");

		currentEntity = createEntity(name, 0);

		currentEntity.setPosition(x * tileWidth + xofs, y * tileHeight + yofs);

		currentEntity.setStateReset(0);

		actionPending = true;

		// These four names also mark the guide as shown.
		if (name.equals("tx_huo_fs") || name.equals("tx_jin_ld") || name.equals("tx_jin_jf") || name.equals("tx_mu_dw"))
		{
			guideShown = true;
		}
	}

	public final void setObjectActive(String name, boolean active)
	{
		int len = actors.length;
		for (int i = 0; i < len; i++)
		{
			if (actors[i].label.equals(name))
			{
				if (name.equals("player"))
				{
					// For "player", the slot at playerIndex is updated as well as the matching
					// slot.
					actors[playerIndex].boxesEnabled = active;

					actors[i].boxesEnabled = active;
					return;
				} else
				{
					actors[i].boxesEnabled = active;
					return;
				}
			}
		}
	}


	public final void drawSelectionMenu(Graphics g)
	{
		int h;
		int x;
		int y;

		h = backgroundImage2.getHeight() + 30;
		x = screenWidth / 2 - uiImages[12].getWidth() / 2;
		y = screenHeight / 2 - h / 2 - uiImages[12].getHeight() * 2;

		UiPainter.getInstance().drawScrollPanel(g, x, y, h);

		// animStep grows by at most one per frameInterval and stops at 3, so the strips appear one
		// by one.
		if (System.currentTimeMillis() - lastAnimStepTime >= frameInterval)
		{
			lastAnimStepTime = System.currentTimeMillis();
			if (animStep < 3)
			{
				animStep++;
			}
		}
		for (int i = 0; i < animStep; i++)
		{
			animIndex = i;

			UiPainter.getInstance().drawImageStrip(g, backgroundImage2, 6,
					x, y + uiImages[12].getHeight(), uiImages[12].getWidth(), h,
					menuCursor);
		}

		if (GameCanvas.getInstance().isUpPrev())
		{
			cursorSprites[0].frame = 0;
			menuCursor--;
			// The cursor wraps over six entries, 0..5.
			if (menuCursor < 0)
			{
				menuCursor = 5;
			}
		} else if (GameCanvas.getInstance().isDownPrev())
		{
			cursorSprites[0].frame = 0;
			menuCursor++;
			if (menuCursor > 5)
			{
				menuCursor = 0;
			}
		} else if (GameCanvas.getInstance().isSoftLeftPrev())
		{
			// Entry 5 leaves through state 14. Every other entry is stored in actionCode2 before
			// state 72.
			if (menuCursor == 5)
			{
				enterState(14);
			} else
			{

				actionCode2 = menuCursor;

				enterState(72);
			}

			animStep = 0;
		} else if (GameCanvas.getInstance().isSoftRightPrev())
		{
			enterState(-1);
			lastAnimStepTime = 0;
			animStep = 0;
			menuCursor = 0;
			cursorSprites[0].frame = 0;
			animStep = 0;
			menuCursor = 0;
		}

		// Keys are not cleared while fire is still held.
		if (!GameCanvas.getInstance().isFirePrev())
		{
			GameCanvas.getInstance().resetKeys();
		}
	}

	public final void drawScriptChoice(Graphics g)
	{
		UiPainter.getInstance().drawScrollPanel(g, 20, 20, 150);

		UiPainter.getInstance().drawStringList(g, labels, 20, 35,
				uiImages[12].getWidth(), 155, menuCursor, true, 1);

		if (GameCanvas.getInstance().isUpPrev())
		{
			menuCursor--;
		} else if (GameCanvas.getInstance().isDownPrev())
		{
			menuCursor++;
		} else if (GameCanvas.getInstance().isFireOrSoftLeftPrev())
		{

			switchScene(0);
			tick();
			saveData.put("select", String.valueOf(menuCursor));
			enterState(-1);

		}
		// Wrapping runs after input, so the stored "select" value can be out of range only for
		// this frame.
		if (menuCursor > labels.length - 1)
		{
			menuCursor = 0;
		}
		if (menuCursor < 0)
		{
			menuCursor = labels.length - 1;
		}
		GameCanvas.getInstance().resetKeys();
	}

	final public void showMessageBox(String msg, boolean clearScreen)
	{
		FightScene.showMessage = true;
		fadeOut = true;
		message = msg;
		clearBackground = clearScreen;
		messageCounter = 0;
	}

	public final void drawDialogue(Graphics g)
	{

		int dialogLeft = 0;
		int dialogRight = viewWidth;

		int dialogBottom = viewHeight - uiImages[13].getHeight();

		UiPainter.getInstance().drawTitleBar(g, dialogLeft, dialogBottom, viewWidth);

		int textX = dialogLeft + uiImages[13].getWidth() + 3;
		int textY = dialogBottom + 8;
		int textWidth = dialogRight - 2 * (uiImages[13].getWidth() + 3);
		int mark = BracketTextWrapper.getInstance().drawWrappedText(dialogueText, g, textWidth,
				textX + w / 2, textY, 0x311800, dialogueProgress);
		frameCounter++;
		// A non-zero mark means the wrapper stopped at that index. The next page starts just after
		// it.
		if (mark != 0 && GameCanvas.getInstance().isFireSaved())
		{
			dialogueProgress = mark + 1;

			// Once past the end, the dialogue closes and the script advances one instruction.
			if (dialogueProgress >= dialogueText.length)
			{
				dialogueOpen = false;

				enterState(-1);
				dialogueProgress = 0;
				switchScene(0);
				ScriptEngine.pc++;
			}

			// pendingKey is set to -99 so the confirming press does not also act on the next
			// screen.
			GameCanvas.getInstance().pendingKey = -99;
			GameCanvas.getInstance().resetKeys();
		}

	}

	public final void updateDialogue(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);

		int dialogLeft = 0;
		int dialogRight = viewWidth;

		int dialogBottom = viewHeight - uiImages[13].getHeight();

		UiPainter.getInstance().drawTitleBar(g, dialogLeft, dialogBottom, viewWidth);

		int textX = dialogLeft + uiImages[13].getWidth() + 3;
		int textY = dialogBottom + 8;
		int textWidth = dialogRight - 2 * (uiImages[13].getWidth() + 3);
		int mark = BracketTextWrapper.getInstance().drawWrappedText(dialogueText, g, textWidth, textX + w / 2, textY, 0x311800,
				dialogueProgress);
		if (mark != 0 && GameCanvas.getInstance().isFireSaved())
		{
			dialogueProgress = mark + 1;

			if (dialogueProgress >= dialogueText.length)
			{
				dialogueOpen = false;
				dialogueProgress = 0;
				switchScene(0);
				ScriptEngine.pc++;
			}

			GameCanvas.getInstance().pendingKey = -99;
			GameCanvas.getInstance().resetKeys();
		}

	}

	public final void loadFaceData(String pic, String text)
	{
		dialogueText = text.toCharArray();
		String[] faceNames =
		{ "playerface", "npc0face", "npc3face", "npc1face" };
		// "-1" maps to a name that matches no portrait, so faceIndex ends as -1 and no face is
		// created.
		if (pic.equals("-1"))
			pic = "aaa0";
		// The last character of pic must be a single digit. It becomes faceVariant and the rest is
		// the face name.
		String faceName = pic.substring(0, pic.length() - 1);
		faceVariant = Integer.parseInt(pic.substring(pic.length() - 1,
				pic.length()));

		for (int j = 0; j < faceNames.length; j++)
		{
			if (faceNames[j].equals(faceName))
			{
				faceIndex = j;
				break;
			} else
				faceIndex = -1;
		}

		if (faceIndex != -1)
		{
			cursorActor = createEntity(faceNames[faceIndex], 5);
			cursorActor.setStateReset(faceVariant);
		}
	}


	public final void handleShopChoice(Graphics g, int c)
	{
		String title = "";

		switch (c)
		{
			case 0:
				title = "111";
				break;
			case 1:
				title = "222";
				break;
			case 2:
				title = "333";
				break;
			case 3:
				title = "44";
				break;
			case 4:
				if (UiPainter.selectedOption == 0)
				{
					title = "555";
				} else
				{
					if (UiPainter.selectedOption == 1)
					{
						title = "555aaaa";
					}

				}
				break;
			case 5:
				title = "剧情收费";
				break;

			case 6:
				title = "是否原地复活";
				break;
			// Case 7 costs 10000 gold, but only while guideStep is 0. When guideStep is 1 it is
			// free.
			case 7:
				if (gold >= 10000)
				{
					title = "该法术可立即消灭怪";
				} else
				{
					title = "金钱不足，该法术至少要10000金钱。";
				}

				break;
		}

		if (GameCanvas.getInstance().isSoftLeftPrev()
				|| GameCanvas.getInstance().isFirePrev())
		{
			System.out.println("vvsd=" + c);
			switch (c)
			{
				case 0:
					buyBoostLevel = 2;
					fadeOut = true;
					showMessage = true;
					message = "购买双倍经验成功";

					break;
				case 1:
					buyMoneyLevel = 2;
					fadeOut = true;
					showMessage = true;
					message = "购买双倍金钱成功";
					break;
				case 2:
					int i, t;

					for (i = 0; i < pets.length; i++)
					{
						pets[i].fighterLevel = pets[i].fighterLevel + 3;
						computeStats(pets[i]);
						buildMatchTable();
					}
					fadeOut = true;
					showMessage = true;
					message = "购买连升三级成功";
					break;
				case 3:
					gold = gold + 500;
					fadeOut = true;
					showMessage = true;
					message = "购买500金成功";
					break;
				case 4:
					int k = 0;
					int t1;
					fadeOut = true;
					showMessage = true;
					message = "购买青龙成功";
					activeFighter = createEntity("guai9", 2);
					activeFighter.fighterLevel = 20;
					applyTableStats(activeFighter);
					capturedFlags[9] = 1;
					activeFighter.hitPoints = activeFighter.maxHitPoints;
					// fillEmptySlot returning 0 is taken to mean the pets are full, so the fighter
					// goes to storage instead.
					t = fillEmptySlot(pets, activeFighter);
					activeFighter.manaPoints = activeFighter.maxManaPoints;
					if (t == 0)
					{
						message = message + "背包已满暂时存到商人中";
						t1 = fillEmptySlot(storage, activeFighter);
						if (t1 == 0)
						{
							message = "存储已满！请先放生仙宠";
						}
					}

					break;

				case 5:// 剧情收费
					saveData.put("sms", "1");
					switchScene(0);
					ScriptEngine.pc++;
					break;
				case 6:
					// 原地复活
					for (int i1 = 0; i1 < pets.length; i1++)
					{
						pets[i1].hitPoints = pets[i1].maxHitPoints;
						pets[i1].fainted = false;
					}
					setState(3);
					loadStage = 3;
					break;
				case 7:

					// guideStep 1 bypasses both the gold check and the charge.
					if ((guideStep == 0 && gold >= 10000) || guideStep == 1)
					{
						if (guideStep == 0)
							gold = gold - 10000;
						autoLevel = true;
						fleeFlag = false;
						autoLevel = true;

						pets[petSlots[activePet][0]].animationType = 1;

						applyAction(pets[petSlots[activePet][0]], activeFighter, 5);

						allowDrift = false;
					}
					break;
			}
			// In gameMode 2, the story-charge choice and opcode 48 return to state -1, and others
			// go to 71.
			if (gameMode == 2)
			{

				if (c == 5)
				{
					enterState(-1);
				} else
				{
					if (ScriptEngine.opcode == 48)
					{
						enterState(-1);

					} else
					{
						enterState(71);
					}
				}
			} else
			{
				if (c == 7)
				{
					enterState(-1);
				} else
				{
					enterState(14);
				}

			}

		} else if (GameCanvas.getInstance().isSoftRightPrev())
		{
			showMessage = true;
			needsRedraw = true;

			// Declining the story charge still records "sms" as "0" and advances the script.
			if (c == 5)
			{
				saveData.put("sms", "0");
				switchScene(0);
				ScriptEngine.pc++;
				enterState(-1);
			}else
			if (c == 6)
			{
				saveData.put("isWin", "false");

				if (fightMode == 0)
					saveData.put("fight_Value", "2");
				else
					saveData.put("fight_Value", "4");

				applyAction(pets[petSlots[activePet][0]], activeFighter, 8);
			} else
			{
				if (gameMode == 2)
				{
					enterState(71);
				} else
				{
					if (c == 7)
					{
						enterState(-1);
					} else
					{
						enterState(14);
					}
				}
			}

		}
		UiPainter.getInstance().drawTitledScreen(g, 10, 10, title);
		drawClippedImage(g, uiImages[10], 10, screenHeight - uiImages[10].getHeight() - 10,
				0, 0, uiImages[10].getWidth() / 2, uiImages[10].getHeight());
		drawClippedImage(g, uiImages[10], screenWidth - uiImages[10].getWidth() / 2 - 10, screenHeight
				- uiImages[10].getHeight() - 10, uiImages[10].getWidth() / 2, 0,
				uiImages[10].getWidth() / 2, uiImages[10].getHeight());

	}

	public final static void playBgm()
	{
		// Player 0 is stopped, closed and cleared. Any exception is ignored, so the slot may
		// remain set if stop or close throws.
		try
		{
			if (MidiPlayer.players[0] != null)
			{
				MidiPlayer.players[0].stop();
				MidiPlayer.players[0].close();
				MidiPlayer.players[0] = null;
			}
		} catch (Exception e)
		{
		}

	}

	public final void resolveAttack(Actor attacker, Actor target)
	{
		// roll is meant to fall in 0..99 and is compared below against the target's evasionStat/8 and
		// the attacker's luckStat/8.
		int roll = Math.abs(random.nextInt()) % 100;
		int rank = attacker.fighterRank;
		int defense = target.defenseStat;

		int[] elementRatio = getElementRatio(attacker, target);

		if (autoLevel)
		{
			damageValue = activeFighter.hitPoints;
		} else
		{
			// Integer math runs left to right, so each division truncates. Example: attackStat 40,
			// ratio {3,2}, baseAttack 10, rank 5, defense 20 gives 40*3/2=60, 60*25=1500,
			// 1500/10=150, 150-20=130.
			damageValue = attacker.attackStat * elementRatio[0] / elementRatio[1]
					* (baseAttack + rank * 3) / 10 - defense;
		}

		// Damage is capped at the target's remaining hitPoints, so a normal hit never takes it below
		// zero.
		if (damageValue > target.hitPoints)
		{
			damageValue = target.hitPoints;
		}

		// Any zero or negative result becomes a random 1 or 2, so a hit always does some damage.
		if (damageValue <= 0)
		{
			damageValue = Math.abs(random.nextInt()) % 2 + 1;
		}

		// In this branch the target only gets dodged set, and its hitPoints is not reduced. autoLevel
		// hits skip this branch and the double-damage branch.
		if (roll < target.evasionStat / 8 && activeSprites[0].requestedState != 3 && !autoLevel)
		{
			target.dodged = true;
		} else
		{
			if (roll <= attacker.luckStat / 8 && !autoLevel)
			{
				// Doubling happens after the cap, so a doubled hit can take hitPoints below zero.
				damageValue *= 2;
				target.hitPoints = target.hitPoints - damageValue;
				target.criticalHit = true;
			} else
			{
				target.criticalHit = false;
				target.hitPoints = target.hitPoints - damageValue;
			}
		}

		// Stats and the match table are rebuilt after every resolved attack, including one that
		// changes nothing.
		computeStats(target);

		buildMatchTable();
	}



	public final void updateTaskTimer()
	{
		if (taskTimerRunning)
		{
			// taskElapsed counts whole seconds, and the timestamp resets on every tick.
			if (System.currentTimeMillis() - taskStartTime > 1000)
			{
				taskElapsed++;
				taskStartTime = System.currentTimeMillis();
			}

			// Going past the limit loads task100.pak and stops the timer.
			if (taskElapsed > taskTimeLimit)
			{
				setState(0);
				currentScript = "task100.pak";
				currentMap = "task100.pak";
				updateLoading();

				taskTimerRunning = false;
			}

			// The timer also stops once task_value reads "100". startTask resets it to "-1".
			if (saveData.containsKey("task_value") && saveData.get("task_value").equals("100"))
			{
				taskTimerRunning = false;
			}
		}

	}

	public final void movePlayer()
	{
		// The player is placed one tile opposite its facing, turned to face back.
		if (actors[playerIndex].facingDirection == 1)
		{
			walkActorTo("player", "D", actors[playerIndex].posX / tileWidth,
					actors[playerIndex].posY / tileHeight + 1);
		} else if (actors[playerIndex].facingDirection == 2)
		{
			walkActorTo("player", "U", actors[playerIndex].posX / tileWidth,
					actors[playerIndex].posY / tileHeight - 1);
		} else if (actors[playerIndex].facingDirection == 3)
		{
			walkActorTo("player", "R", actors[playerIndex].posX / tileWidth + 1,
					actors[playerIndex].posY / tileHeight);
		} else if (actors[playerIndex].facingDirection == 4)
		{
			walkActorTo("player", "L", actors[playerIndex].posX / tileWidth - 1,
					actors[playerIndex].posY / tileHeight);
		}
	}

	long time2;
	int[] skilllistY;
	static Image arrowSprite;

	public final void applyItem(Actor target, Actor enemy, int itemId, int targetIndex) {
		int roll = Math.abs(this.random.nextInt()) % 100;
		int catchRate = 0;
		switch (itemId) {
			// Adds a percent of maxHitPoints to hitPoints with integer math. Example: maxHitPoints 150 at 20%
			// adds 30, which is also stored in healAmount.
			case 0:	{	target.hitPoints += target.maxHitPoints * 20 / 100;	messageShown = true;message = "补血20%";healAmount =(target.maxHitPoints * 20 / 100);}break;
			case 1:	{	target.hitPoints += target.maxHitPoints * 40 / 100;	messageShown = true; message = "补血40%";healAmount =(target.maxHitPoints * 40 / 100); }	break;
			case 2:	{	target.hitPoints += target.maxHitPoints * 60 / 100;	messageShown = true; message = "补血60%";healAmount =(target.maxHitPoints * 60 / 100); } break;
			case 3:	{	target.hitPoints += target.maxHitPoints * 80 / 100;	messageShown = true;message = "补血80%"; healAmount =(target.maxHitPoints * 80 / 100);}break;
			case 4:	{	target.manaPoints += target.maxManaPoints * 20 / 100;	messageShown = true;message = "法术回复20%"; healAmount =(target.maxManaPoints * 20 / 100);}break;
			case 5:	{	target.manaPoints += target.maxManaPoints * 40 / 100;	messageShown = true;message = "法术回复40%"; healAmount =(target.maxManaPoints * 40 / 100);}break;
			case 6:	{	target.manaPoints += target.maxManaPoints * 60 / 100;	messageShown = true;message = "法术回复60%"; healAmount =(target.maxManaPoints * 60 / 100);}break;
			case 7:	{	target.manaPoints += target.maxManaPoints * 80 / 100;	messageShown = true;message = "法术回复80%"; healAmount =(target.maxManaPoints * 80 / 100);}break;
			// Revive sets hitPoints outright instead of adding, and clears fainted.
			case 8: {        target.fainted = false;
						     target.hitPoints = target.maxHitPoints *  20 / 100;
							 messageShown = true;message = "复活成功！并加血20%"; healAmount =(target.maxHitPoints * 20 / 100);}break;
			case 9: {        target.fainted = false;
							 target.hitPoints = target.maxHitPoints *  40 / 100;
							 messageShown = true;message = "复活成功！并加血40%"; healAmount =(target.maxHitPoints * 40 / 100);}break;
			case 10:{        target.fainted = false;
							 target.hitPoints = target.maxHitPoints *  60 / 100;
							 messageShown = true;message = "复活成功！并加血60%"; healAmount =(target.maxHitPoints * 60 / 100);}break;
			case 11:{        target.canUseSkills = true;
							 target.actionEnabled = true;
							 target.looping = true;
							 showMessage =true; messageShown = true; message = "麻痹解除";target.currentStatus = -1; lastNotice =""; 					   healAmount =0;}break;
			case 12:{        target.actionEnabled = true;
							 target.catchRatio = "-1";
							 showMessage =true; messageShown = true; message = "禁锢解除";target.currentStatus = -1; resetFighter(target); lastNotice =""; 											healAmount =0;}break;
			case 13:{				 showMessage =true; messageShown = true; message = "冰冻解除";target.currentStatus = -1; resetFighter(target); 											healAmount =0;}break;
			case 14:{				 showMessage =true; messageShown = true; message = "燃烧解除";target.currentStatus = -1; resetFighter(target); 											healAmount =0;}break;
			case 15:{        target.isPetrified = false;
							 target.canUseSkills = true;
							 target.actionEnabled = true;
							 target.looping = true;
							 showMessage =true; messageShown = true; message = "石化解除";target.currentStatus = -1; resetFighter(target); 												healAmount =0;}break;
			case 16:{        target.isPetrified = false;
							 target.canUseSkills = true;
							 target.actionEnabled = true;
							 target.looping = true;
							 target.catchRatio = "-1";
							 showMessage =true; messageShown = true; { showMessage =true;message = "异常状态全解除";};target.currentStatus = -1; resetFighter(target); healAmount =0;}break;
			// Example: hitPoints 50, maxHitPoints 100, fighterRank 0, fighterLevel 10 gives (1400 - 1000 + 980 -
			// 80 - 200) / 10 = 110. Integer hitPoints / maxHitPoints is 0 unless hitPoints has reached
			// maxHitPoints, which doubles the 1000 term. Later clamped to 0..100.
			case 17:{catchRate = (1400 - 1000 * (enemy.hitPoints / enemy.maxHitPoints + 1) + 980  - 20 *(enemy.fighterRank + 2)*(enemy.fighterRank + 2)- 20*enemy.fighterLevel) / 10;}break;
			case 18:{catchRate = (1400 - 1000 * (enemy.hitPoints / enemy.maxHitPoints + 1) + 1280 - 20 *(enemy.fighterRank + 2)*(enemy.fighterRank + 2)- 20*enemy.fighterLevel) / 10;}break;
			case 19:{catchRate = (1400 - 1000 * (enemy.hitPoints / enemy.maxHitPoints + 1) + 1620 - 20 *(enemy.fighterRank + 2)*(enemy.fighterRank + 2)- 20*enemy.fighterLevel) / 10;}break;
			case 20:{catchRate = (1400 - 1000 * (enemy.hitPoints / enemy.maxHitPoints + 1) + 2000 - 20 *(enemy.fighterRank + 2)*(enemy.fighterRank + 2)- 20*enemy.fighterLevel) / 10;}break;
			case 21:{ 		 computeStats(target);
							 messageShown = true; showMessage =true; if (target.equippedItem != -1){   message = "卸载"+ITEM_TABLE[target.equippedItem][0]+"成功！";  }else{  message = "没有可卸载的法宝";}break;
				    }
		}
		// Replaces any message set in the switch with the equip message for items 22 and up.
		if (itemId >= 22){
			messageShown = true;
			showMessage =true;
			message = "装备"+ITEM_TABLE[itemId][0]+"法宝成功！";
			healAmount = 0;
		}
		if (target.maxHitPoints > 999) {
			target.maxHitPoints = 999;
		}
		if (target.maxManaPoints > 999) {
			target.maxManaPoints = 999;
		}
		if (target.attackStat > 99) {
			target.attackStat = 99;
		}
		if (target.luckStat > 99) {
			target.luckStat = 99;
		}
		if (target.defenseStat > 99) {
			target.defenseStat = 99;
		}
		if (target.evasionStat > 99) {
			target.evasionStat = 99;
		}
		if (target.speedStat > 99) {
			target.speedStat = 99;
		}

		// Runs after the 999 cap on maxHitPoints and maxManaPoints, so healing and reviving can never leave
		// hitPoints or manaPoints above the capped maximum.
		if (target.hitPoints > target.maxHitPoints) {
			target.hitPoints = target.maxHitPoints;
		}
		if (target.manaPoints > target.maxManaPoints) {
			target.manaPoints = target.maxManaPoints;
		}
		int index;
		if (itemId == 17 || itemId == 18 || itemId == 19 || itemId == 20) {
			// Applies the 25% boost before the 0..100 clamp, so a boosted value can still reach
			// 100 at most.
			if(enemy.catchRatio.equals("125/100")){catchRate = catchRate * 125 / 100;}

			if(catchRate <0){ catchRate = 0;}
			if(catchRate > 100 ){ catchRate = 100;}
			// The catch succeeds when the 0..99 roll falls under the clamped rate; a failed
			// catch leaves the fight going and the enemy takes its turn.
			message = enemy.name + "抓取失败！";
			if (roll < catchRate) {
			message = enemy.name + "抓取成功！";

			// A result of 0 counts as no free slot. Storage is tried next, and the final message
			// reports which one took the pet.
			if (fillEmptySlot(pets, enemy) == 0) {
				message = enemy.name + "抓取成功！背包已满暂时存到商人中";
				if (fillEmptySlot(storage, enemy) == 0) {
					message = "存储已满！请先放生仙宠";
				}
			}

			autoFight = true;
			}
			arrowSprite = null;
			messageShown = true;
			showMessage =true;
		}
		// Every ItemStack entry of this type with a positive amount loses one, and entries that reach
		// zero are removed.
		for (index = 0; index < items.size(); index++) {
			ItemStack stack = (ItemStack) items.elementAt(index);
			if (stack.itemId == itemId && stack.count > 0) {
				stack.count--;

				if (stack.count <= 0) {
					items.removeElementAt(index);
				}
			}
		}
		// Item 21 returns the equipped item to its stack, or appends a new stack once the last
		// entry is reached without a match. Any other id uses up one from its stack and is
		// recorded as equipped in equippedItem.
		for (index = 0; index < treasures.size(); index++) {
			ItemStack treasure = (ItemStack) treasures.elementAt(index);

			if (itemId == 21) {
				// 卸载
				if (target.equippedItem != -1) {
					if (treasure.itemId == target.equippedItem) {
						treasure.count++;
						target.equippedItem = -1;
						break;
					} else if (index == treasures.size() - 1) {
						treasures.addElement(new ItemStack(target.equippedItem,1));
						target.equippedItem = -1;
						break;
					}
				}
			}

			else if (treasure.itemId == itemId && treasure.count > 0) {
				treasure.count--;
				if (treasure.count <= 0) {
					treasures.removeElementAt(index);
				}
				target.equippedItem = itemId;
				break;
			}

		}

		computeStats(target);
		applyAction(null, null, 9);
	}

	public final void distributeExp(Actor pet, Actor enemy) {
		int levelBand;
		// A fighterLevel outside 0..99 falls back to band 0.
		if (enemy.fighterLevel >= 0 && enemy.fighterLevel <= 20){levelBand = 0;
		}else if (enemy.fighterLevel >= 21 && enemy.fighterLevel <= 40){levelBand = 1;
        }else if (enemy.fighterLevel >= 41 && enemy.fighterLevel <= 50){levelBand = 2;
		}else if (enemy.fighterLevel >= 51 && enemy.fighterLevel <= 70){levelBand = 3;
		}else if (enemy.fighterLevel >= 71 && enemy.fighterLevel <= 90){levelBand = 4;
		}else if (enemy.fighterLevel >= 91 && enemy.fighterLevel <= 99){levelBand = 5;
		}else{ levelBand = 0;
        }
		// Marks this enemy's modelNumber as captured before any experience is handed out.
		capturedFlags[enemy.modelNumber] = (byte) 1;
		int petIndex, slot;
		byte drop;
		for (petIndex = 0; petIndex < pets.length; petIndex++) {
			for (slot = 0; slot < petSlots.length; slot++) {
				if (petSlots[slot][0] == petIndex) {
					// Example: fighterRank 1, fighterLevel 10 gives (4 - 1) * 10 + 17 = 47. A zero
					// result is raised to 1.
					pets[petSlots[slot][0]].expGained = (enemy.fighterRank * 4 - 1) * enemy.fighterLevel + 17;
					if(pets[petSlots[slot][0]].expGained == 0){pets[petSlots[slot][0]].expGained = 1;}
					pets[petSlots[slot][0]].expPoints += pets[petSlots[slot][0]].expGained * buyBoostLevel;
					// With autoLevel on, the stored value is raised just past the threshold, so at
					// least one level-up always happens.
					if (pets[petSlots[slot][0]].expPoints < pets[petSlots[slot][0]].expToLevelUp && autoLevel) {
						pets[petSlots[slot][0]].expPoints = pets[petSlots[slot][0]].expToLevelUp + 10;
					}
					// 升级
					for (; pets[petSlots[slot][0]].expPoints >= pets[petSlots[slot][0]].expToLevelUp;) {
						pets[petSlots[slot][0]].hasLeveledUp = true;
						pets[petSlots[slot][0]].fighterLevel++;
						pets[petSlots[slot][0]].expPoints -= pets[petSlots[slot][0]].expToLevelUp;
						computeStats(pets[petSlots[slot][0]]);
						pets[petSlots[slot][0]].hitPoints = pets[petSlots[slot][0]].maxHitPoints;
						pets[petSlots[slot][0]].manaPoints = pets[petSlots[slot][0]].maxManaPoints;
						pets[petSlots[slot][0]].fainted = false;
						buildMatchTable();
					}
					break;
				} else if (slot == petSlots.length - 1 && pets[petIndex].expSharePercent != 0) {

					pets[petIndex].expGained = (enemy.fighterRank * 4 - 1) * enemy.fighterLevel + 17;
					if (pets[petIndex].expSharePercent != 0) {
						pets[petIndex].expGained = pets[petIndex].expGained * pets[petIndex].expSharePercent / 100;
					}
					if(pets[petIndex].expGained == 0){pets[petIndex].expGained = 1;}
					pets[petIndex].expPoints += pets[petIndex].expGained * buyBoostLevel;
					// 升级
					for (; pets[petIndex].expPoints >= pets[petIndex].expToLevelUp;) {
						pets[petIndex].hasLeveledUp = true;
						pets[petIndex].fighterLevel++;
						pets[petIndex].expPoints -= pets[petIndex].expToLevelUp;
						computeStats(pets[petIndex]);
						buildMatchTable();
					}
				}
			}
		}
		// Only labels guai0 to guai49 give a drop and gold. Gold is multiplied by buyMoneyLevel,
		// and the method returns on the first match.
		for (int monsterIndex = 0; monsterIndex < 50; monsterIndex++) {
			if (enemy.label.equals("guai" + monsterIndex)) {
				drop = DROP_TABLE[monsterIndex][levelBand];
				damageDealt = GOLD_TABLE[monsterIndex][levelBand];// 金钱
				gold = gold + damageDealt * buyMoneyLevel;
				addUsableItem(drop);
				return;
			}
		}
	}

	/**
	 * The defender's elementType picks the row and the attacker's picks a pair of columns. Example:
	 * elementType 2 reads columns 4 and 5. Both parts of the ratio are scaled by 100.
	 */
	final int[] getElementRatio(Actor attacker, Actor defender) {
		int attackerElement = attacker.elementType;
		int defenderElement = defender.elementType;

		int[] ratio = new int[2];
		ratio[0] = DAMAGE_TABLE[defenderElement][attackerElement * 2] * 100;
		ratio[1] = DAMAGE_TABLE[defenderElement][attackerElement * 2 + 1] * 100;

		return ratio;
	}
}
