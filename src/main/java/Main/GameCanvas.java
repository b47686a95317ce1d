/*
 * Turns device key presses and, in layout mode 2, touches on an on-screen pad into key codes that
 * the game logic polls once per frame. keyPressed and processKey gate input through
 * FightScene.inputEnabled. While a dialog is open they send the key to pendingKey. Otherwise they
 * check it against a scripted expected command and then store it in savedKey, currentKey and
 * previousKey. paint draws the scene, advances the script when the expected key has arrived, runs
 * updateMode, then clears savedKey and reopens the input gate, so at most one key is accepted per
 * frame.
 */
package Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
  implements GameData
{
  /**
   * Holds -99 when no key is held (see resetKeys); the is* predicates without a suffix read it,
   * and a fire key is stored here even when trackCurrentKey is off.
   */
  public static int currentKey;
  int previousKey;
  /**
   * Key accepted since the last frame; paint sets it back to -99 after every frame, and
   * isAnyKeyPressed and most *Saved predicates read it.
   */
  int savedKey;
  /**
   * Key pressed while dialogueOpen is set or activeDialog is 4; only isFireSaved reads it, and
   * nothing in this class clears it.
   */
  int pendingKey;
  /**
   * Last raw code seen by keyPressed or processKey, recorded before any of the gating below.
   */
  int lastKeyEvent;
  protected int actionDown = -2;
  protected int actionSoftLeft = -6;
  protected int actionLeft = -3;
  protected int actionFire = -5;
  protected int actionRight = -4;
  protected int actionSoftRight = -7;
  protected int actionUp = -1;
  public static GameCanvas instance;
  /** The debug keys in keyPressed that change gold and pet stats. */
  static final boolean DEBUG_KEYS = false;
  public FightScene game;
  public static int screenHeight;
  public static int screenWidth;
  /**
   * When false, accepted keys no longer reach currentKey, except the fire codes, which are always
   * stored.
   */
  public boolean trackCurrentKey = true;
  /**
   * Cleared when stepState is 3 and a scripted command is pending; nothing in this class sets it
   * back to true.
   */
  boolean trackPreviousKey = true;
  boolean unusedFlag = false;
  boolean portrait;
  /**
   * Touch rectangles as {x, y, width, height}, tested in order by handlePointer: soft left, soft
   * right, up, down, left, right, then code 53 and code 48.
   */
  public static short[][] buttonRects = { { 113, 325, 74, 31 }, { 453, 324, 74, 31 }, { 75, 60, 55, 70 }, { 74, 200, 55, 70 }, { 5, 150, 66, 41 }, { 130, 149, 66, 41 }, { 548, 110, 52, 59 }, { 481, 175, 52, 59 } };
  
  public GameCanvas()
  {
    setFullScreenMode(true);
    // The logical screen size is fixed at 240x320 rather than read from getWidth or getHeight;
    // fillScreen and the layout 2 offset rely on it.
    screenWidth = 240;
    screenHeight = 320;
    if (screenWidth <= 176) {
      FightScene.fightTag = "k1.p";
    } else {
      FightScene.fightTag = "k1.p";
    }
  }
  
  /**
   * Only scene 2 builds a new FightScene; any other value keeps the current game and just calls
   * showMainMenu on it. scrollRange is 13 when the start form was used and 10 otherwise.
   */
  public final void setScene(int scene) {
    switch (scene) {
    default: 
      break;
    case 2: 
      game = new FightScene();
      if (GameMidlet.showStartForm)  {
    	  FightScene.scrollRange = 13;
      }
      else  {
    	  FightScene.scrollRange = 10;
      }
      
      break;
    }
    game.showMainMenu();
  }
  
  /**
   * -99 marks an empty slot; savedKey and pendingKey are left as they are.
   */
  public final void resetKeys() { currentKey = -99;
    previousKey = -99;
  }
  
  public final void fillScreen(int color, Graphics g) {
    g.setColor(color);
    // The clip is reset to the full logical screen first, so a clip left by earlier drawing cannot
    // limit the fill.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }
  
  protected final void repaintScreen() {
    repaint();
  }
  
  // MicroEmulator's serviceRepaints paints again at once, so a call made from inside paint is
  // skipped instead of recursing.
  boolean painting;

  protected final void flushRepaints() {
    if (!painting) serviceRepaints();
  }
  
  /**
   * Creates the single canvas on the first call; GameMidlet and the game logic share this one
   * instance.
   */
  public static final GameCanvas getInstance()
  {
    if (instance == null) {
      instance = new GameCanvas();
    }
    return instance;
  }
  
  /**
   * firstShow is shared with showNotify, so only the first notification of either kind is skipped.
   * Later ones clear the keys and, unless the platform dialog is showing, call playBgm and set
   * gamePaused.
   */
  public final void hideNotify() {
	  if (GameMidlet.firstShow)  {
	      GameMidlet.firstShow = false;
	  }
	  else  {
		  resetKeys();
		    if (FightScene.showPlatformDialog != true) {
		      FightScene.playBgm();
		      FightScene.gamePaused = true;
		    }
	  }
  }
  
  public final boolean isDown() {
    if ((currentKey == actionDown) || (currentKey == 56) || (currentKey == 98)) {
      return true;
    }
    return false;
  }
  
  public final boolean isDownPrev() {
    if ((previousKey == actionDown) || (previousKey == 56) || (previousKey == 98)) {
      return true;
    }
    return false;
  }
  
  public final boolean isDownSaved() {
    if ((savedKey == actionDown) || (savedKey == 56) || (savedKey == 98)) {
      return true;
    }
    return false;
  }
  
  public final boolean isSoftLeft() {
    if (currentKey == actionSoftLeft) {
      return true;
    }
    return false;
  }
  
  public final boolean isSoftLeftPrev()
  {
    if (previousKey == actionSoftLeft) {
      return true;
    }
    return false;
  }
  
  public final boolean isSoftLeftSaved() {
    if (savedKey == actionSoftLeft) {
      return true;
    }
    return false;
  }
  
  public final boolean isLeft() {
    if ((currentKey == actionLeft) || (currentKey == 52) || (currentKey == 102)) {
      return true;
    }
    return false;
  }
  
  public final boolean isLeftPrev() {
    if ((previousKey == actionLeft) || (previousKey == 52) || (previousKey == 102)) {
      return true;
    }
    return false;
  }
  
  /**
   * Fire counts only when activeDialog is not 4, no dialogue is open and the script engine has
   * finished, but game mode 8 skips those checks. Example: in mode 8 with a dialogue open,
   * currentKey 53 still returns true.
   */
  public final boolean isFire() {
    if ((((FightScene.activeDialog != 4) && (!FightScene.dialogueOpen) && (ScriptEngine.finished)) || (FightScene.gameMode == 8)) && 
      ((currentKey == actionFire) || (currentKey == 53) || (currentKey == 103))) {
      return true;
    }
    return false;
  }
  
  /**
   * Same gate as isFire, but with no exception for game mode 8.
   */
  public final boolean isFirePrev() {
    if ((FightScene.activeDialog != 4) && (!FightScene.dialogueOpen) && (ScriptEngine.finished) && 
      ((previousKey == actionFire) || (previousKey == 53) || (previousKey == 103))) {
      return true;
    }
    return false;
  }
  
  /**
   * Reads pendingKey, the key held back while a dialog was open, not savedKey.
   */
  public final boolean isFireSaved()
  {
    if ((pendingKey == actionFire) || (pendingKey == 53) || (pendingKey == 103)) {
      return true;
    }
    return false;
  }
  
  public final boolean isKeyZero()
  {
    if ((currentKey == 48) || (currentKey == 109)) {
      return true;
    }
    return false;
  }
  
  /**
   * Accepts soft left as well as the fire codes.
   */
  public final boolean isFireOrSoftLeftPrev()
  {
    if ((previousKey == actionFire) || (previousKey == 53) || (previousKey == actionSoftLeft) || (previousKey == 103)) {
      return true;
    }
    return false;
  }
  
  public final boolean isSoftRight() {
    if (currentKey == actionSoftRight) {
      return true;
    }
    return false;
  }
  
  public final boolean isSoftRightPrev()
  {
    if (previousKey == actionSoftRight) {
      return true;
    }
    return false;
  }
  
  public final boolean isSoftRightSaved() {
    if (savedKey == actionSoftRight) {
      return true;
    }
    return false;
  }
  
  public final boolean isRight() {
    if ((currentKey == actionRight) || (currentKey == 54) || (currentKey == 104)) {
      return true;
    }
    return false;
  }
  
  public final boolean isRightPrev() {
    if ((previousKey == actionRight) || (previousKey == 54) || (previousKey == 104)) {
      return true;
    }
    return false;
  }
  
  public final boolean isUp() {
    if ((currentKey == actionUp) || (currentKey == 50) || (currentKey == 116)) {
      return true;
    }
    return false;
  }
  
  public final boolean isUpPrev() {
    if ((previousKey == actionUp) || (previousKey == 50) || (previousKey == 116)) {
      return true;
    }
    return false;
  }
  
  public final boolean isUpSaved() {
    if ((savedKey == actionUp) || (savedKey == 50) || (savedKey == 116)) {
      return true;
    }
    return false;
  }
  
  /**
   * Since paint sets savedKey to -99 every frame, the saved half only covers a key accepted since
   * the last frame.
   */
  public final boolean isAnyKeyPressed() {
    return (currentKey != -99) || (savedKey != -99);
  }
  
  public final boolean isKeyRepeated() {
    return false;
  }
  
  /**
   * Edges are inclusive: with rx 113 and rw 74, px from 113 through 187 count as inside, which is
   * 75 pixels.
   */
  public final boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
    boolean inside = false;
    if ((px >= rx) && (py >= ry) && (px <= rx + rw) && (py <= ry + rh)) {
      inside = true;
    }
    return inside;
  }
  
  /**
   * Same steps as keyPressed, without the debug keys; handlePointer sends touch codes through
   * here.
   */
  public final void processKey(int keyCode)
  {
    lastKeyEvent = keyCode;
    
    // Once the script has finished, any key except fire dismisses a shown message and restarts its
    // counter; the same rule applies to fadeOut below.
    if ((ScriptEngine.finished) && (FightScene.messageShown) && (keyCode != actionFire) && (keyCode != 53) && (keyCode != 103))
    {
      FightScene.messageCounter = 0;
      FightScene.messageShown = false;
    }
    
    if ((ScriptEngine.finished) && (FightScene.fadeOut) && (keyCode != actionFire) && (keyCode != 53) && (keyCode != 103))
    {
      FightScene.messageCounter = 0;
      FightScene.fadeOut = false;
    }
    // inputEnabled is reopened only at the end of paint, so after one accepted key the rest are
    // dropped until the next frame.
    if (FightScene.inputEnabled) {
      FightScene.inputEnabled = false;
      
      // While a dialogue or dialog 4 is open, the key goes only to pendingKey and reaches none of
      // the polled slots.
      if ((FightScene.dialogueOpen) || (FightScene.activeDialog == 4)) {
        pendingKey = keyCode;
        return;
      }
      
      FightScene.commandIndex = keyCode;
      // lastCommand holds the key code the script expects, as a decimal string. A different key
      // shows commandArgument as a message and is not stored, and Integer.parseInt throws
      // NumberFormatException if lastCommand is not a number. A matching key falls through, and
      // paint then advances the script.
      if ((FightScene.lastCommand != null) && (FightScene.commandIndex != Integer.parseInt(FightScene.lastCommand))) {
        FightScene.messageShown = true;
        FightScene.showMessage = true;
        FightScene.message = FightScene.commandArgument;
        return;
      }
      
      savedKey = keyCode;
      if (trackCurrentKey) {
        currentKey = keyCode;
      }
      if (trackPreviousKey) {
        previousKey = keyCode;
      }
      // trackCurrentKey and trackPreviousKey gate the two slots, but fire always reaches both.
      if ((keyCode == actionFire) || (keyCode == 53) || (keyCode == 103)) {
        currentKey = keyCode;
        previousKey = keyCode;
      }
      
      // When a scripted step in state 3 is waiting, tracking of the previous key stops after this
      // key, so later keys other than fire leave previousKey unchanged.
      if ((Tokens.stepState == 3) && (FightScene.lastCommand != null) && (trackPreviousKey)) {
        trackPreviousKey = false;
      }
    }
  }
  
  // 将触屏区域映射为按键码
  public final void handlePointer(int x, int y) {
    // Stays 0 when the point misses every rectangle, and 0 is still passed to processKey.
    int keyCode = 0;
    // Rectangles are tested in table order, and the first hit wins.
    if (inRect(x, y, buttonRects[0][0], buttonRects[0][1], buttonRects[0][2], buttonRects[0][3])) {
      keyCode = -6;
    } else if (inRect(x, y, buttonRects[1][0], buttonRects[1][1], buttonRects[1][2], buttonRects[1][3])) {
      keyCode = -7;
    } else if (inRect(x, y, buttonRects[2][0], buttonRects[2][1], buttonRects[2][2], buttonRects[2][3])) {
      keyCode = -1;
    } else if (inRect(x, y, buttonRects[3][0], buttonRects[3][1], buttonRects[3][2], buttonRects[3][3])) {
      keyCode = -2;
    } else if (inRect(x, y, buttonRects[4][0], buttonRects[4][1], buttonRects[4][2], buttonRects[4][3])) {
      keyCode = -3;
    } else if (inRect(x, y, buttonRects[5][0], buttonRects[5][1], buttonRects[5][2], buttonRects[5][3])) {
      keyCode = -4;
    } else if (inRect(x, y, buttonRects[6][0], buttonRects[6][1], buttonRects[6][2], buttonRects[6][3])) {
      keyCode = 53;
    } else if (inRect(x, y, buttonRects[7][0], buttonRects[7][1], buttonRects[7][2], buttonRects[7][3])) {
      keyCode = 48;
    }
    processKey(keyCode);
  }
  
  protected final void keyPressed(int keyCode)
  {
    // With DEBUG_KEYS on, 7, * (42), # (35) and 0 change gold and pet stats before normal handling.
    // Key 0 copies maxManaPoints and maxHitPoints into manaPoints and hitPoints; riding on 0 goes through isKeyZero.
    if (DEBUG_KEYS && keyCode == 55) {
      FightScene.gold += 90000;
    }
    if (DEBUG_KEYS && keyCode == 42) {
      FightScene.pets[0].fighterLevel += 3;
      FightScene.pets[1].fighterLevel += 3;
      FightScene.pets[2].fighterLevel += 3;
    }
    if (DEBUG_KEYS && keyCode == 35) {
      FightScene.pets[0].attackStat = 999;
      FightScene.pets[0].luckStat = 100;
      FightScene.pets[0].defenseStat = 999;
      FightScene.pets[0].evasionStat = 100;
      FightScene.pets[0].speedStat = 100;
      FightScene.pets[1].attackStat = 999;
      FightScene.pets[1].luckStat = 100;
      FightScene.pets[1].defenseStat = 999;
      FightScene.pets[1].evasionStat = 100;
      FightScene.pets[1].speedStat = 100;
      FightScene.pets[2].attackStat = 999;
      FightScene.pets[2].luckStat = 100;
      FightScene.pets[2].defenseStat = 999;
      FightScene.pets[2].evasionStat = 100;
      FightScene.pets[2].speedStat = 100;
      FightScene.pets[0].maxHitPoints = 999;
      FightScene.pets[0].maxManaPoints = 999;
      FightScene.pets[1].maxHitPoints = 999;
      FightScene.pets[1].maxManaPoints = 999;
      FightScene.pets[2].maxHitPoints = 999;
      FightScene.pets[2].maxManaPoints = 999;
    }
    if (DEBUG_KEYS && keyCode == 48) {
      FightScene.pets[0].manaPoints = FightScene.pets[0].maxManaPoints;
      FightScene.pets[0].hitPoints = FightScene.pets[0].maxHitPoints;
      FightScene.pets[1].manaPoints = FightScene.pets[1].maxManaPoints;
      FightScene.pets[1].hitPoints = FightScene.pets[1].maxHitPoints;
      FightScene.pets[2].manaPoints = FightScene.pets[2].maxManaPoints;
      FightScene.pets[2].hitPoints = FightScene.pets[2].maxHitPoints;
    }
    // From here on the steps are the same as in processKey.
    lastKeyEvent = keyCode;
    if ((ScriptEngine.finished) && (FightScene.messageShown) && (keyCode != actionFire) && (keyCode != 53) && (keyCode != 103))
    {
      FightScene.messageCounter = 0;
      FightScene.messageShown = false;
    }
    
    if ((ScriptEngine.finished) && (FightScene.fadeOut) && (keyCode != actionFire) && (keyCode != 53) && (keyCode != 103))
    {
      FightScene.messageCounter = 0;
      FightScene.fadeOut = false;
    }
    if (FightScene.inputEnabled) {
      FightScene.inputEnabled = false;
      
      if ((FightScene.dialogueOpen) || (FightScene.activeDialog == 4)) {
        pendingKey = keyCode;
        return;
      }
      
      FightScene.commandIndex = keyCode;
      if ((FightScene.lastCommand != null) && (FightScene.commandIndex != Integer.parseInt(FightScene.lastCommand))) {
        FightScene.messageShown = true;
        FightScene.showMessage = true;
        FightScene.message = FightScene.commandArgument;
        return;
      }
      
      savedKey = keyCode;
      if (trackCurrentKey) {
        currentKey = keyCode;
      }
      if (trackPreviousKey) {
        previousKey = keyCode;
      }
      if ((keyCode == actionFire) || (keyCode == 53) || (keyCode == 103)) {
        currentKey = keyCode;
        previousKey = keyCode;
      }
      
      if ((Tokens.stepState == 3) && (FightScene.lastCommand != null) && (trackPreviousKey)) {
        trackPreviousKey = false;
      }
    }
  }
  
  /**
   * While a scripted command is pending, a release keeps the key so paint can match it against
   * lastCommand; otherwise the current and previous slots are cleared.
   */
  protected final void keyReleased(int keyCode) {
    if (FightScene.lastCommand == null) {
      resetKeys();
    }
  }
  
  protected final void paint(Graphics g)
  {
    painting = true;
    // Exceptions from drawing or from the frame update are printed and end the frame; the finally
    // block clears painting so that flushRepaints works again.
    try
    {
      // Closes the input gate for the frame; it reopens at the end only when a game exists.
      FightScene.inputEnabled = false;
      g.setFont(FONT);
      // Layout 2 draws the 240x320 game offset by (200, 20) inside a 640x360 area, undoes the
      // offset afterwards and draws keyImage over the whole area.
      if (FightScene.layoutMode == 2) {
        if (drawPortraitWarning(g)) {
          return;
        }
        g.translate(200, 20);
      }
      fillScreen(0, g);
      if (game != null) {
        game.paintScene(g);
        // A matching scripted key resets stepState and adds one to ScriptEngine.pc before
        // updateMode runs, so the mode update already sees the next instruction.
        if ((FightScene.lastCommand != null) && (FightScene.commandIndex == Integer.parseInt(FightScene.lastCommand))) {
          Tokens.setStepState(0);
          ScriptEngine.pc += 1;
        }
        game.updateMode();
        if ((FightScene.lastCommand != null) && (FightScene.commandIndex == Integer.parseInt(FightScene.lastCommand))) {
          // lastCommand and the message state are kept when the opcode is 51, unless the game mode
          // is 4 and fleeFlag is clear. In every case the keys and commandIndex are reset, so the
          // same press is not matched again.
          if ((ScriptEngine.opcode != 51) || ((FightScene.gameMode == 4) && (!FightScene.fleeFlag))) {
            FightScene.messageCounter = 0;
            FightScene.fadeOut = false;
            FightScene.messageCounter = 0;
            FightScene.messageShown = false;
            FightScene.lastCommand = null;
          }
          
          resetKeys();
          FightScene.commandIndex = -99;
        }
        // The dialogs that test the saved key read each press for one frame, as the main menu
        // already clears it after every frame.
        savedKey = -99;
        FightScene.inputEnabled = true;
      }
      if (FightScene.layoutMode == 2) {
        g.translate(-200, -20);
        g.setClip(0, 0, 640, 360);
        g.drawImage(FightScene.keyImage, 0, 0, 0);
      }
    } catch (Exception e) { e.printStackTrace(); }
    finally { painting = false; }
  }
  
  protected final void pointerPressed(int x, int y)
  {
    // Touches are turned into keys only in layout mode 2; other layouts ignore them.
    if (FightScene.layoutMode == 2) {
      handlePointer(x, y);
    }
  }
  
  protected final void pointerReleased(int x, int y) {
    if (FightScene.lastCommand == null)
      resetKeys();
  }
  
  /**
   * Same pause handling as hideNotify, sharing its firstShow flag.
   */
  public final void showNotify()
  {
	  if (GameMidlet.firstShow)  {
		  	GameMidlet.firstShow = false;
	  }
	  else  {
		  resetKeys();
		    if (FightScene.showPlatformDialog != true) {
		      FightScene.playBgm();
		      FightScene.gamePaused = true;
		    }
	  }

  }
  
  public final boolean drawPortraitWarning(Graphics g) {
    // Uses the flag set by sizeChanged, or a canvas width of exactly 360. Returning true makes
    // paint skip the scene for this frame.
    if ((portrait == true) || (getWidth() == 360)) {
      g.setClip(0, 0, 640, 640);
      g.setColor(0);
      g.fillRect(0, 0, 640, 640);
      g.setColor(16777215);
      // Anchor 17 is HCENTER | TOP, so the text is centred on x 180.
      g.drawString("该游戏不支持竖屏", 180, 320, 17);
      return true;
    }
    return false;
  }
  
  protected final void sizeChanged(int w, int h)
  {
    // Equal width and height count as landscape.
    if (w < h) {
      portrait = true;
    } else {
      portrait = false;
    }
    repaintScreen();
    
    // Layout 3 only queues the repaint. Other layouts force it at once. MicroEmulator calls
    // sizeChanged from showNotify before the canvas is current, when serviceRepaints would throw.
    if (FightScene.layoutMode != 3 && isShown())
      flushRepaints();
  }
}
