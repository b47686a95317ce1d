package Main;

import game.render.*;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class FightScene
  implements Constants
{
  public static ScrollLayer hero;
  private int viewHeight;
  private int viewWidth;
  private int viewX;
  private int viewY;
  private int tileHeight;
  private int tileWidth;
  public String description;
  public static int activePet;
  public static int[][] petSlots;
  long lastTick2;
  int[] cachedStats;
  public static Hashtable saveData;
  private TileRenderer mapLayer;
  public static int playerIndex;
  static int counter2;
  public static int screenHeight;
  public static int screenWidth;
  public static Sprite2[] actors;
  public static Vector fighterList;
  static Sprite2[] cursorSprites;
  protected SpriteLayerManager camera;
  int focus;
  public int damageDealt;
  public int direction;
  public int frameCounter2;
  public int enemyReach;
  public Image frameImage;
  public Image enemyHitImage;
  public static boolean canSwitchPet;
  boolean inScene;
  boolean confirmPending;
  public boolean hasItemReward;
  public static boolean showMessage;
  public static boolean messageShown;
  public static int savedSlot;
  public static boolean confirmPending2;
  boolean collided;
  static int coins;
  public static DataLoader loader;
  static int defaultSpeed;
  public static int[] cursorPos;
  public static int selectedPetIndex;
  int menuCursor;
  String[] labels;
  public static Sprite2[] pets;
  public String itemName;
  public static String message;
  static String lastNotice;
  int[][] petRoster;
  int[][] petTable;
  public static Vector chatList;
  static int maxCycle;
  static int tickCounter;
  public static int activeIndex;
  
  /**
   * Status paramInt replaces the current one only if it is at least as high as statusId. A lower
   * one keeps the current status and only reloads its image. The flags and ratios below are set in
   * either case.
   */
  public final void applyStatus(Sprite2 paramSprite2, int paramInt)
  {
    if (paramSprite2.statusId <= paramInt)
    {
      resetFighter(paramSprite2);
      paramSprite2.statusId = paramInt;
      paramSprite2.hasStatus = true;
      frameImage = GameUtil.loadImage(new StringBuffer().append(
        "/Image/zt").append(paramInt).append(".png").toString());
      frameCounter2 = 0;
    }
    else
    {
      frameImage = GameUtil.loadImage(new StringBuffer().append(
        "/Image/zt").append(paramSprite2.statusId).append(".png").toString());
    }
    // Reset first so a status without its own text does not show the previous one.
    lastNotice = "";
    switch (paramInt)
    {
    case 0: 
      paramSprite2.attackEnabled = false;
      paramSprite2.actionEnabled = false;
      paramSprite2.skillEnabled = false;
      paramSprite2.speedRatio = "1/2";
      lastNotice = "麻痹状态,";
      break;
    case 1: 
      paramSprite2.actionEnabled = false;
      lastNotice = "禁锢状态,";
      break;
    case 2: 
      paramSprite2.speedRatio = "1/2";
      paramSprite2.attackRatio = "8/10";
      break;
    case 3: 
      break;
    case 4: 
      paramSprite2.petrified = true;
      paramSprite2.attackEnabled = false;
      paramSprite2.actionEnabled = false;
      paramSprite2.skillEnabled = false;
      paramSprite2.speed = 0;
      paramSprite2.defenseRatio = "125/100";
      paramSprite2.speedRatio = "0";
      lastNotice = "石化状态,";
    }
    // The ratios must be set before computeStats, which reads them when rebuilding the stats.
    computeStats(paramSprite2);
    buildMatchTable();
  }
  
  /**
   * This scales the current stats in place, so applying it twice compounds: speed 30 becomes 15,
   * then 7. The switch runs even when the status was not accepted above.
   */
  public final void applyStatusScaled(Sprite2 paramSprite2, int paramInt)
  {
    if (paramSprite2.statusId <= paramInt)
    {
      resetFighter(paramSprite2);
      paramSprite2.statusId = paramInt;
      paramSprite2.hasStatus = true;
      enemyHitImage = GameUtil.loadImage(new StringBuffer().append(
        "/Image/zt").append(paramInt).append(".png").toString());
      enemyReach = 0;
    }
    // Ratios are "numerator/denominator" strings applied directly to the stats
    switch (paramInt)
    {
    case 0: 
      paramSprite2.attackEnabled = false;
      paramSprite2.actionEnabled = false;
      paramSprite2.skillEnabled = false;
      paramSprite2.speedRatio = "1/2";
      paramSprite2.speed = (paramSprite2.speed * parseRatio(paramSprite2.speedRatio)[0] / parseRatio(paramSprite2.speedRatio)[1]);
      return;
    case 1: 
      paramSprite2.actionEnabled = false;
      paramSprite2.damageRatio = "125/100";
      return;
    case 2: 
      paramSprite2.speedRatio = "1/2";
      paramSprite2.attackRatio = "8/10";
      paramSprite2.speed = (paramSprite2.speed * parseRatio(paramSprite2.speedRatio)[0] / parseRatio(paramSprite2.speedRatio)[1]);
      // Multiplying before dividing keeps integer precision: attack 25 × 8 / 10 gives 20.
      paramSprite2.attack = (paramSprite2.attack * parseRatio(paramSprite2.attackRatio)[0] / parseRatio(paramSprite2.attackRatio)[1]);
      return;
    case 3: 
      return;
    case 4: 
      paramSprite2.defenseRatio = "125/100";
      paramSprite2.petrified = true;
      paramSprite2.attackEnabled = false;
      paramSprite2.actionEnabled = false;
      paramSprite2.skillEnabled = false;
      paramSprite2.speed = 0;
      // Defense 10 × 125 / 100 gives 12, with the fraction truncated.
      paramSprite2.defense = (paramSprite2.defense * parseRatio(paramSprite2.defenseRatio)[0] / parseRatio(paramSprite2.defenseRatio)[1]);
      paramSprite2.speedRatio = "0";
    }
  }
  
  /**
   * Types 0 and 1 load with mode 2, others with 0. For type 0, paramString2 is a facing for
   * setFacing. Otherwise it is a frame digit followed by a facing letter, so "3R" is frame 3 drawn
   * unmirrored.
   */
  public final void addEntity(String paramString1, String paramString2, int[] paramArrayOfInt, String paramString3, int paramInt)
  {
    byte b = 0;
    if ((paramInt == 0) || (paramInt == 1)) {
      b = 2;
    }
    loader.load(
      new StringBuffer().append("/sr/").append(paramString1).append(".sr").toString(), b);
    TileMap localTileMap = new TileMap((short[][][])loader.scripts, loader.objects, loader.codeTable2, paramInt);
    Sprite2 localSprite2 = new Sprite2(localTileMap);
    if (paramInt == 0) {
      setFacing(localSprite2, paramString2);
    } else {
      // first character is the frame, second the facing ("R" or other)
      setEntityFrame(localSprite2, Integer.parseInt(paramString2.substring(0, 1)), paramString2.substring(1, 2), -1);
    }
    localSprite2.label = paramString1;
    localSprite2.hitIds = new int[25];
    // Tile coordinates become pixels plus 8, so column 3 with tileWidth 16 gives x 56.
    localSprite2.setPosition(paramArrayOfInt[0] * tileWidth + 8, paramArrayOfInt[1] * tileHeight + 8);
    paramString1.equals("player");
    // playerIndex takes counter2 after the increment. It matches the player's position in
    // fighterList only if counter2 started one below the list size.
    counter2 += 1;
    if (paramString1.equals("player")) {
      playerIndex = counter2;
    }
    fighterList.addElement(localSprite2);
  }
  
  /**
   * Images keep the order of paramVector, so image i belongs to name i.
   */
  public final void loadMonsterImages(Vector paramVector)
  {
    Image[] arrayOfImage = new Image[paramVector.size()];
    String str1 = 
      new StringBuffer().append("guai").append(petSlots[activePet][1]).append(".png").toString();
    for (int i = 0; i < paramVector.size(); i++)
    {
      arrayOfImage[i] = GameUtil.loadImage(
        new StringBuffer().append("/Image/").append((String)paramVector.elementAt(i)).toString());
      paramVector.elementAt(i);
      ((String)paramVector.elementAt(i)).equals(str1);
    }
    new ImageCache(loader.entries, arrayOfImage);
  }
  
  public final void loadMap(String paramString)
  {
    loader.load(
      new StringBuffer().append("/dat/").append(paramString).append(".dat").toString(), (byte)1);
    // each entry is 7 values wide; the first 6 are used
    int i = loader.entries.length / 7;
    SpriteList localSpriteList = new SpriteList(i);
    for (int j = 0; j < i; j++)
    {
      localSpriteList.add(loader.entries[0 + j * 7], loader.entries[1 + j * 7], loader.entries[2 + j * 7], loader.entries[3 + j * 7], loader.entries[4 + j * 7],
        loader.entries[5 + j * 7]);
    }
    mapLayer = new TileRenderer(localSpriteList, loader.tileIds, loader.tileMeta, tileWidth, tileHeight);
    for (int j = 0; j < loader.extras.length; j++) {
      loadObjects(loader.extras[j]);
    }
  }
  
  public final void loadObjects(byte[] paramArrayOfByte)
  {
    // first byte is the object type, followed by (row, column) pairs
    byte b = paramArrayOfByte[0];
    // The type is one-based, so type 1 uses loader.paths[0].
    TileMap localTileMap = new TileMap(loader.paths[(b - 1)], loader.doors, loader.codeTable, 2);
    // Byte 1 is skipped. Pairs start at index 2 and a trailing odd byte is ignored, so [type, x,
    // r0, c0, r1, c1] gives obj-type-0 and obj-type-1, each centred in its tile. Bytes are signed,
    // so values above 127 read as negative.
    for (int j = 1; j < paramArrayOfByte.length / 2; j++)
    {
      Sprite2 localSprite2 = new Sprite2(localTileMap);
      localSprite2.setPosition(paramArrayOfByte[(j * 2 + 1)] * tileWidth + tileWidth / 2, paramArrayOfByte[(j * 2)] * tileHeight + tileHeight / 2);
      localSprite2.label = new StringBuffer().append("obj-").append(b).append("-").append(j - 1).toString();
      addFighter(localSprite2);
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
      if ((coins == 25) || (coins == 26) || (coins == 27) || 
        (coins == 28)) {
        setPlayerState(actors[playerIndex], 100, -1);
      }
      if (selectedPetIndex != 0) {
        setPlayerState(actors[playerIndex], 
          petTable[(selectedPetIndex - 1)][1], -1);
      }
    }
    confirmPending = false;
    for (int i = 0; i < 
      UiPainter.getInstance().selectionCounts.length; i++) {
      UiPainter.getInstance().selectionCounts[i] = 1;
    }
    if (actors[playerIndex] != null) {
      // Scrolls by the player's offset from the view centre. With player x 200, scrollX 0 and
      // viewWidth 176 the scroll is 112.
      this.camera.scrollLayer(0, 0, actors[playerIndex].posX -  
        (hero.scrollX + (hero.viewWidth >> 1)), actors[playerIndex].posY - 
        (hero.scrollY + (hero.viewHeight >> 1)));
    }
  }
  
  /**
   * On entering the scene or after a confirmation, the player moves to cursorPos and faces
   * direction 1 to 4 as up, down, left, right. Other values keep the facing. confirmPending2 is
   * cleared so this happens once.
   */
  public final void updateEntities()
  {
    if ((inScene) || (confirmPending2))
    {
      actors[playerIndex].posX = cursorPos[0];
      actors[playerIndex].posY = cursorPos[1];
      actors[playerIndex].priority = direction;
      if (direction == 1) {
        setFacing(actors[playerIndex], "U");
      } else if (direction == 2) {
        setFacing(actors[playerIndex], "D");
      } else if (direction == 3) {
        setFacing(actors[playerIndex], "L");
      } else if (direction == 4) {
        setFacing(actors[playerIndex], "R");
      }
      confirmPending2 = false;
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
  public static final Sprite2 createEntity(String paramString, int paramInt)
  {
    String str = "";
    // monster sprites share the "guai8" script; the real name is kept as label
    if ((paramString.indexOf("guai") != -1) && (paramString.indexOf("zhua") == -1))
    {
      str = paramString;
      paramString = "guai8";
    }
    loader.load(
      new StringBuffer().append("/sr/").append(paramString).append(".sr").toString(), (byte)4);
    Sprite2 localSprite2 = new Sprite2(new TileMap((short[][][])loader.scripts, loader.objects, loader.codeTable2, paramInt));
    String str2 = str;
    localSprite2.images = new Image[loader.labels.length];
    for (int i = 0; i < localSprite2.images.length; i++) {
      localSprite2.images[i] = GameUtil.loadImage(
        new StringBuffer().append("/Image/").append(loader.labels[i]).toString());
    }
    // Only monster sprites get their name as a label here, so callers such as loadSelectUi set
    // their own.
    localSprite2.label = str2;
    return localSprite2;
  }
  
  public final void loadSelectUi()
  {
    cursorSprites = new Sprite2[1];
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
   * Even states 100 to 108 are resting and go to handleWalkInput, which moves to the odd state one
   * higher. Odd states 101 to 109 go to handleBattleInput, which drops back to the even state when
   * no direction is held. Other states get no direction input.
   */
  public final void updatePlayer()
  {
    switch (defaultSpeed)
    {
    case 100: 
    case 102: 
    case 104: 
    case 106: 
    case 108: 
      handleWalkInput();
      break;
    case 101: 
    case 103: 
    case 105: 
    case 107: 
    case 109: 
      handleBattleInput();
    }
    // Movement is applied before the pet key is read. A blocked move zeroes the step so it is not
    // retried on the next frame.
    collided = this.camera.moveSprite(playerIndex, 0, 
      actors[playerIndex].shakeX, actors[playerIndex].shakeY);
    if (collided)
    {
      actors[playerIndex].shakeX = 0;
      actors[playerIndex].shakeY = 0;
    }
    if (GameCanvas.getInstance().isKeyZero())
    {
      int i = 0;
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
          if (pets[j].frameBase == petTable[k][0]) {
            i++;
          }
        }
      }
      if (i == 0)
      {
        messageShown = true;
        showMessage = true;
        message = "背包中没有可骑的仙宠";
        return;
      }
      // entry 0 is walking on foot, the rest are the rideable pets
      petRoster = new int[i + 1][2];
      petRoster[0][0] = 100;
      petRoster[0][1] = 0;
      int j = 1;
      for (int k = 0; k < pets.length; k++) {
        for (int m = 0; m < petTable.length; m++) {
          if (pets[k].frameBase == petTable[m][0])
          {
            petRoster[j][0] = petTable[m][1];
            // The stored index is the table row plus one, so 0 always means on foot. centerCamera
            // subtracts the one again.
            petRoster[(j++)][1] = (m + 1);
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
      
      actors[playerIndex].shakeY = 5;
      // Clearing the keys makes one press move exactly one entry.
      GameCanvas.getInstance().resetKeys();
    }
  }
  
  /**
   * Runs only in a resting state. Keys are checked in the order left, right, up, down, so one
   * direction applies per frame. Priority encodes facing as 1 up, 2 down, 3 left, 4 right, and
   * each step is 6 pixels.
   */
  private void handleWalkInput()
  {
    actors[playerIndex].shakeX = 0;
    // While savedSlot is 1 the vertical step is kept, such as the 5 set after switching pets.
    if (savedSlot != 1) {
      actors[playerIndex].shakeY = 0;
    }
    int i = 0;
    if (defaultSpeed == 100) {
      i = 101;
    } else if (defaultSpeed == 108) {
      i = 109;
    } else if (defaultSpeed == 104) {
      i = 105;
    } else if (defaultSpeed == 106) {
      i = 107;
    } else if (defaultSpeed == 102) {
      i = 103;
    }
    if (GameCanvas.getInstance().isLeft())
    {
      actors[playerIndex].shakeX = -6;
      actors[playerIndex].shakeY = 0;
      actors[playerIndex].priority = 3;
      setPlayerState(actors[playerIndex], i, -1);
    }
    else if (GameCanvas.getInstance().isRight())
    {
      actors[playerIndex].shakeX = 6;
      actors[playerIndex].shakeY = 0;
      actors[playerIndex].priority = 4;
      setPlayerState(actors[playerIndex], i, -1);
    }
    else if (GameCanvas.getInstance().isUp())
    {
      actors[playerIndex].shakeY = -6;
      actors[playerIndex].shakeX = 0;
      actors[playerIndex].priority = 1;
      setPlayerState(actors[playerIndex], i, -1);
    }
    else if (GameCanvas.getInstance().isDown())
    {
      actors[playerIndex].shakeY = 6;
      actors[playerIndex].shakeX = 0;
      actors[playerIndex].priority = 2;
      
      setPlayerState(actors[playerIndex], i, -1);
    }
  }
  
  /**
   * Runs only in a moving state. i keeps the current state and j is its resting counterpart.
   */
  private void handleBattleInput()
  {
    tickCounter += 1;
    // Encounters are checked only while no script is running, the sprite is not in animation 24
    // and the script opcode is not 50.
    if ((ScriptEngine.finished) && 
      (actors[playerIndex].requestedState != 24) && 
      (ScriptEngine.opcode != 50)) {
      checkEncounter();
    }
    int i = 0;int j = 0;
    if (defaultSpeed == 101)
    {
      i = 101;
      j = 100;
    }
    else if (defaultSpeed == 109)
    {
      i = 109;
      j = 108;
    }
    else if (defaultSpeed == 105)
    {
      i = 105;
      j = 104;
    }
    else if (defaultSpeed == 107)
    {
      i = 107;
      j = 106;
    }
    else if (defaultSpeed == 103)
    {
      i = 103;
      j = 102;
    }
    if (GameCanvas.getInstance().isLeft())
    {
      actors[playerIndex].shakeX = -6;
      actors[playerIndex].shakeY = 0;
      actors[playerIndex].priority = 3;
      setPlayerState(actors[playerIndex], i, -1);
      actors[playerIndex].setDrawMode((byte)2);
    }
    else if (GameCanvas.getInstance().isRight())
    {
      actors[playerIndex].shakeX = 6;
      actors[playerIndex].shakeY = 0;
      actors[playerIndex].priority = 4;
      setPlayerState(actors[playerIndex], i, -1);
      
      actors[playerIndex].setDrawMode((byte)0);
    }
    else if (GameCanvas.getInstance().isUp())
    {
      actors[playerIndex].shakeY = -6;
      actors[playerIndex].shakeX = 0;
      // In animation 24, up and down keep the side facing taken from the draw mode instead of
      // turning the sprite.
      if (actors[playerIndex].requestedState == 24)
      {
        if (actors[playerIndex].drawMode == 0) {
          actors[playerIndex].priority = 4;
          actors[playerIndex].setDrawMode((byte)0);
        } else {
          actors[playerIndex].priority = 3;
          actors[playerIndex].setDrawMode((byte)2);
        }
      }
      else
      {
        actors[playerIndex].priority = 1;
        actors[playerIndex].setDrawMode((byte)0);
      }
      setPlayerState(actors[playerIndex], i, -1);
    }
    else if (GameCanvas.getInstance().isDown())
    {
      actors[playerIndex].shakeY = 6;
      actors[playerIndex].shakeX = 0;
      if (actors[playerIndex].requestedState == 24)
      {
        if (actors[playerIndex].drawMode == 0) {
          actors[playerIndex].priority = 4;
          actors[playerIndex].setDrawMode((byte)0);
        } else {
          actors[playerIndex].priority = 3;
          actors[playerIndex].setDrawMode((byte)2);
        }
      }
      else
      {
        actors[playerIndex].priority = 2;
        actors[playerIndex].setDrawMode((byte)0);
      }
      setPlayerState(actors[playerIndex], i, -1);
    }
    else if ((defaultSpeed != 25) && (defaultSpeed != 26) && 
      (defaultSpeed != 27))
    {
      if (defaultSpeed == 28) {
        return;
      }
      // The sprite stops only when activeIndex is -1. Otherwise it keeps its state and step.
      if (activeIndex == -1)
      {
        actors[playerIndex].shakeY = 0;
        actors[playerIndex].shakeX = 0;
        setPlayerState(actors[playerIndex], j, -1);
      }
    }
  }
  
  /**
   * "R" draws unmirrored and any other facing mirrored. The state is forced even if already set.
   */
  public static final void setEntityFrame(Sprite2 paramSprite2, int paramInt1, String paramString, int paramInt2)
  {
    paramSprite2.requestedState = paramInt1;
    paramSprite2.lastState = paramInt2;
    paramSprite2.setState(paramInt1, true);
    if (paramString.equals("R")) {
      paramSprite2.setDrawMode((byte)0);
    } else {
      paramSprite2.setDrawMode((byte)2);
    }
  }
  
  /**
   * Switches and saves the player's movement state. coins keeps the previous state, so it must be
   * copied before defaultSpeed is overwritten. centerCamera reads it to leave states 25 to 28.
   */
  public static final void setPlayerState(Sprite2 paramSprite2, int paramInt1, int paramInt2)
  {
    paramSprite2.timeLeft = 0;
    paramSprite2.lastState = paramInt2;
    coins = defaultSpeed;
    defaultSpeed = paramInt1;
    saveData.put("playerState", String.valueOf(paramInt1));
    // states 100..109 pick an animation from the facing; draw mode 2 mirrors it
    switch (defaultSpeed)
    {
    // For states 100 to 107 the animation is 3 × (state − 100), plus 0 for up, 1 for down and 2
    // for either side, with left drawn mirrored. For example, state 104 facing left plays
    // animation 14 in draw mode 2.
    case 100: 
        // tickCounter wraps to 0 only when resting state 100 is entered. handleBattleInput is what
        // advances it.
        if (tickCounter >= maxCycle)
            tickCounter = 0;
        // In every case a priority outside 1 to 4 leaves the animation unchanged.
        if (paramSprite2.priority == 1) {
            paramSprite2.setState(0, false);
            paramSprite2.setDrawMode((byte) 0);
        } else if (paramSprite2.priority == 2) {
            paramSprite2.setState(1, false);
            paramSprite2.setDrawMode((byte) 0);
        } else if (paramSprite2.priority == 3) {
            paramSprite2.setState(2, false);
            paramSprite2.setDrawMode((byte) 2);
        } else if (paramSprite2.priority == 4) {
            paramSprite2.setState(2, false);
            paramSprite2.setDrawMode((byte) 0);
        }
        break;
      case 101: 
        if (paramSprite2.priority == 1)
        {
          paramSprite2.setState(3, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 2)
        {
          paramSprite2.setState(4, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 3)
        {
          paramSprite2.setState(5, false);
          paramSprite2.setDrawMode((byte)2);
        }
        else if (paramSprite2.priority == 4)
        {
          paramSprite2.setState(5, false);
          paramSprite2.setDrawMode((byte)0);
        }
        break;
      case 102: 
        if (paramSprite2.priority == 1)
        {
          paramSprite2.setState(6, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 2)
        {
          paramSprite2.setState(7, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 3)
        {
          paramSprite2.setState(8, false);
          paramSprite2.setDrawMode((byte)2);
        }
        else if (paramSprite2.priority == 4)
        {
          paramSprite2.setState(8, false);
          paramSprite2.setDrawMode((byte)0);
        }
        break;
      case 103: 
        if (paramSprite2.priority == 1)
        {
          paramSprite2.setState(9, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 2)
        {
          paramSprite2.setState(10, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 3)
        {
          paramSprite2.setState(11, false);
          paramSprite2.setDrawMode((byte)2);
        }
        else if (paramSprite2.priority == 4)
        {
          paramSprite2.setState(11, false);
          paramSprite2.setDrawMode((byte)0);
        }
        break;
      case 104: 
        if (paramSprite2.priority == 1)
        {
          paramSprite2.setState(12, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 2)
        {
          paramSprite2.setState(13, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 3)
        {
          paramSprite2.setState(14, false);
          paramSprite2.setDrawMode((byte)2);
        }
        else if (paramSprite2.priority == 4)
        {
          paramSprite2.setState(14, false);
          paramSprite2.setDrawMode((byte)0);
        }
        break;
      case 105: 
        if (paramSprite2.priority == 1)
        {
          paramSprite2.setState(15, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 2)
        {
          paramSprite2.setState(16, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 3)
        {
          paramSprite2.setState(17, false);
          paramSprite2.setDrawMode((byte)2);
        }
        else if (paramSprite2.priority == 4)
        {
          paramSprite2.setState(17, false);
          paramSprite2.setDrawMode((byte)0);
        }
        break;
      case 106: 
        if (paramSprite2.priority == 1)
        {
          paramSprite2.setState(18, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 2)
        {
          paramSprite2.setState(19, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 3)
        {
          paramSprite2.setState(20, false);
          paramSprite2.setDrawMode((byte)2);
        }
        else if (paramSprite2.priority == 4)
        {
          paramSprite2.setState(20, false);
          paramSprite2.setDrawMode((byte)0);
        }
        break;
      case 107: 
        if (paramSprite2.priority == 1)
        {
          paramSprite2.setState(21, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 2)
        {
          paramSprite2.setState(22, false);
          paramSprite2.setDrawMode((byte)0);
        }
        else if (paramSprite2.priority == 3)
        {
          paramSprite2.setState(23, false);
          paramSprite2.setDrawMode((byte)2);
        }
        else if (paramSprite2.priority == 4)
        {
          paramSprite2.setState(23, false);
          paramSprite2.setDrawMode((byte)0);
        }
        break;
      // States 108 and 109 use animation 24 for every facing. Up and down turn priority into 3 or
      // 4 and keep the current draw mode, so the sprite stays side-on.
      case 108: 
        if (paramSprite2.priority == 1)
        {
          paramSprite2.setState(24, false);
          if (paramSprite2.drawMode == 0)
          {
            paramSprite2.setDrawMode((byte)0);
            paramSprite2.priority = 3;
          }
          else
          {
            paramSprite2.setDrawMode((byte)2);
            paramSprite2.priority = 4;
          }
        }
        else if (paramSprite2.priority == 2)
        {
          paramSprite2.setState(24, false);
          if (paramSprite2.drawMode == 2)
          {
            paramSprite2.setDrawMode((byte)2);
            paramSprite2.priority = 4;
          }
          else
          {
            paramSprite2.priority = 3;
            paramSprite2.setDrawMode((byte)0);
          }
        }
        else if (paramSprite2.priority == 3)
        {
          paramSprite2.setState(24, false);
          paramSprite2.setDrawMode((byte)2);
        }
        else if (paramSprite2.priority == 4)
        {
          paramSprite2.setState(24, false);
          paramSprite2.setDrawMode((byte)0);
        }
        break;
      case 109: 
        if (paramSprite2.priority == 1)
        {
          paramSprite2.setState(24, false);
          if (paramSprite2.drawMode == 0)
          {
            paramSprite2.setDrawMode((byte)0);
            paramSprite2.priority = 3;
          }
          else
          {
            paramSprite2.setDrawMode((byte)2);
            paramSprite2.priority = 4;
          }
        }
        else if (paramSprite2.priority == 2)
        {
          paramSprite2.setState(24, false);
          if (paramSprite2.drawMode == 2)
          {
            paramSprite2.setDrawMode((byte)2);
            paramSprite2.priority = 4;
          }
          else
          {
            paramSprite2.priority = 3;
            paramSprite2.setDrawMode((byte)0);
          }
        }
        else if (paramSprite2.priority == 3)
        {
          paramSprite2.setState(24, false);
          paramSprite2.setDrawMode((byte)2);
        }
        else if (paramSprite2.priority == 4)
        {
          paramSprite2.setState(24, false);
          paramSprite2.setDrawMode((byte)0);
        }
        break;
      // A state outside 100 to 109 is used directly as the animation index and forced on.
      default: 
        System.out.println("=WW######");
        paramSprite2.setState(paramInt1, true);
    }
  }
  
  public final void refreshEntities()
  {
    actors = buildEntityArray();
  }
  
  /**
   * Rebuilds derived stats from base stats, level and rank with integer division. With level 10,
   * rank 1, vitality 5, spirit 4, strength 6, endurance 5 and agility 7 this gives maxHp 77, maxMp
   * 52, attack 8, accuracy 15, defense 5, speed 20 (10 after the ratio) and expToNext 110.
   */
  public final void computeStats(Sprite2 paramSprite2)
  {
    paramSprite2.maxHp = (paramSprite2.vitality - 1) * (paramSprite2.level + 1) + 11 + 22 * paramSprite2.rank;
    paramSprite2.maxMp = (paramSprite2.spirit * (paramSprite2.level - 1) + 15 + paramSprite2.rank);
    paramSprite2.attack = 
      ((paramSprite2.strength + paramSprite2.rank + 5) * paramSprite2.level / 20 + paramSprite2.rank + 1);
    paramSprite2.power = 
      (paramSprite2.endurance * (paramSprite2.level + 10) / 16 + 19 + 3 * paramSprite2.rank);
    // In that example power is 28 before the ratios. It is scaled by attackRatio here and by
    // defenseRatio below.
    paramSprite2.power = (paramSprite2.power * parseRatio(paramSprite2.attackRatio)[0] / parseRatio(paramSprite2.attackRatio)[1]);
    paramSprite2.accuracy = 
      ((2 * paramSprite2.agility + paramSprite2.spirit + paramSprite2.strength) * paramSprite2.level / 50 + 3 * paramSprite2.rank + 8);
    paramSprite2.defense = (
      (paramSprite2.vitality - 1) * paramSprite2.level / 10 + 3 * paramSprite2.rank - 2);
    paramSprite2.power = (paramSprite2.power * parseRatio(paramSprite2.defenseRatio)[0] / parseRatio(paramSprite2.defenseRatio)[1]);
    paramSprite2.speed = 
      ((paramSprite2.agility + paramSprite2.endurance - 3) * (paramSprite2.level - 1) / 20 + 16);
    
    // speedRatio is always set to one half here, whatever the status set.
    paramSprite2.speedRatio = "1/2";
    paramSprite2.speed = (paramSprite2.speed * parseRatio(paramSprite2.speedRatio)[0] / parseRatio(paramSprite2.speedRatio)[1]);
    paramSprite2.expToNext = 
      ((paramSprite2.level + 9 * paramSprite2.rank * paramSprite2.rank - 8) * paramSprite2.level);
  }
  
  /**
   * Returns null when fighterList is empty. Otherwise the order matches fighterList, so actor
   * indexes are list positions.
   */
  private Sprite2[] buildEntityArray()
  {
    if (fighterList.size() <= 0) {
      return null;
    }
    Sprite2[] arrayOfSprite2 = new Sprite2[fighterList.size()];
    for (int i = 0; i < arrayOfSprite2.length; i++) {
      arrayOfSprite2[i] = ((Sprite2)fighterList.elementAt(i));
    }
    return arrayOfSprite2;
  }
  
  /**
   * damageDealt is updated only when the focus is -1.
   */
  public final void setFocus(int paramInt1, int paramInt2)
  {
    focus = paramInt1;
    if (focus == -1) {
      damageDealt = paramInt2;
    }
  }
  
  public final void setLabels(int paramInt, String[] paramArrayOfString)
  {
    labels = paramArrayOfString;
  }
  
  /**
   * Keeps one stack per item id. The first stack with the same id is incremented, and a new stack
   * of 1 is appended only after the last one has been checked. The id must be a valid row of
   * Constants.ITEMS.
   */
  final void addItem(int paramInt)
  {
    if (chatList.size() != 0) {
      for (int i = 0; i < chatList.size(); i++)
      {
        ItemStack localItemStack = (ItemStack)chatList.elementAt(i);
        if (localItemStack.id == paramInt)
        {
          localItemStack.count += 1;
          hasItemReward = true;
          itemName = Constants.ITEMS[localItemStack.id][0];
          break;
        }
        if (i == chatList.size() - 1)
        {
          ItemStack localItemStack2 = new ItemStack(paramInt, 1);
          chatList.addElement(localItemStack2);
          hasItemReward = true;
          itemName = Constants.ITEMS[localItemStack2.id][0];
          break;
        }
      }
      return;
    }
    ItemStack localItemStack = new ItemStack(paramInt, 1);
    chatList.addElement(localItemStack);
    hasItemReward = true;
    itemName = Constants.ITEMS[localItemStack.id][0];
  }
}
