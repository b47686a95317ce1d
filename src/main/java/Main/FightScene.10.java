package Main;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.render.GameUtil;
import game.render.ScrollLayer;
import game.render.Sprite2;
import game.render.SpriteLayerManager;
import game.render.TileRenderer;

/**
 * Paints one frame for whichever screen gameMode selects. Nearly all state is static, so every
 * instance and every caller shares the same screen, dialog and message flags.
 */
public final class FightScene implements GameData
{
    public static int[] sharedValues;
    public static ScrollLayer scrollLayer;
    public String description;
    public static int activePet;
    public static String statusText;
    public static int[][] petSlots;
    long lastTick;
    int tickCount;
    int[] cacheValues;
    int[] extraValues;
    public static Hashtable saveData;
    private TileRenderer mapLayer;
    public static byte layoutMode;
    public static int playerIndex;
    static int stepCount;
    public static int screenHeight;
    public static int screenWidth;
    public static Sprite2[] actors;
    public static Image[] uiImages;
    protected SpriteLayerManager camera;
    int blinkPhase;
    public int battlePhase;
    public Sprite2 activeFighter;
    public static Image iconImage;
    public static Image blackImage;
    Image dialogImage;
    static Image adImage;
    static Image cursorImage;
    static Image arrowImage;
    static Image buttonImage;
    Image arrowRight;
    Image footerImage;
    public static Image uiImage;
    static Image backdropImage;
    static boolean menuVisible;
    boolean clearBackground;
    public static boolean infoOpen;
    public static boolean pendingRedraw;
    static boolean fleeFlag;
    boolean inScene;
    public static boolean questionOpen;
    public static boolean showMessage;
    public static boolean messageShown;
    public static boolean waitForKey;
    public static boolean autoBattle;
    public static boolean confirmOpen;
    public static boolean fadeMessage;
    public static boolean rewardOpen;
    public static boolean saveOpen;
    boolean showHint;
    public int[] cachedStats;
    public int[] enemyPos2;
    public static String lastCommand;
    static int counter2;
    static int mapIndex;
    public static int messageCounter;
    public static int guideStep;
    public static int gold;
    int battleState;
    static int scrollRange;
    public static String currentScript;
    public static String currentMap;
    public static int eventIndex;
    public static Sprite2[] pets;
    public static Sprite2 cursorActor;
    public static Sprite2 currentEntity;
    public static int gameMode = 1;
    String hint;
    public static String message;
    String copyright;
    String questionText;
    static String commandArgument;
    static String hintText;
    public static int activeDialog = -1;
    static int menuCursor;
    int[] menuX;
    public static Vector items;
    public static Vector chatList;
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
            if (autoBattle) {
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
                    // The backdrop slides in from the left as battleState grows. With an image
                    // width of 240, screenWidth 240, scrollRange 4 and battleState 2, x = -240 +
                    // 120 = -120. A scrollRange of 0 throws here, and the catch below ends the
                    // frame.
                    g.drawImage(backdropImage, -backdropImage.getWidth() + battleState * screenWidth / scrollRange, screenHeight * 2 / 3, 0);
                    updateLoading();
                    enterState(-1);
                    openScene(null, null, -1);
                    GameState.setState(0);
                    break;
                case 2:
                    inScene = false;
                    if (camera != null && mapLayer != null) {
                        camera.paintLayer(g, 0);
                        moveActors();
                    }
                    // A playerIndex of -1 means there is no player, and it is checked before
                    // actors is indexed.
                    if (playerIndex != -1 && actors[playerIndex].visible) {
                        updatePlayer();
                    }
                    if (camera != null && actors != null) {
                        camera.paintSprites(g, 0, actors);
                        if (pendingRedraw) {
                            pendingRedraw = false;
                        }
                        // Handles timed actor states. timeLeft counts finished animation loops,
                        // and when it reaches lastState the actor is reset and lastState goes back
                        // to -1. The "player" actor returns through setPlayerState on
                        // actors[playerIndex], and every other actor takes counter2.
                        for (int s = 0; s < actors.length; s++) {
                            if (actors[s].lastState != -1) {
                                if (actors[s].isLastFrame()) {
                                    actors[s].timeLeft = actors[s].timeLeft + 1;
                                }
                                if (actors[s].lastState != -1 && actors[s].lastState <= actors[s].timeLeft) {
                                    actors[s].timeLeft = 0;
                                    actors[s].lastState = -1;
                                    if (actors[s].label.equals("player")) {
                                        setPlayerState(actors[playerIndex], 100, -1);
                                    } else {
                                        actors[s].setState(counter2, true);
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
                        if (Input.getInstance().isOkPressed()) {
                            enterState(5);
                            Input.getInstance().clearKeys();
                        } else if (Input.getInstance().isBackPressed()) {
                            if (guideStep == 1) {
                                enterState(71);
                                Input.getInstance().clearKeys();
                            }
                        }
                    }
                    // activeDialog picks the panel drawn over the scene. Any value not listed,
                    // including -1, draws nothing.
                    switch (activeDialog) {
                        case 3:
                            drawTalkPanel(g);
                            break;
                        case 4:
                            if (menuCursor != -1) {
                                // The cursor x is half the stored menu x. The cursor y is 12 px
                                // below the top edge of uiImages[13] as drawn at the bottom of the
                                // screen.
                                cursorActor.setPosition(menuX[menuCursor] / 2, screenHeight - uiImages[13].getHeight() + 12);
                                cursorActor.drawFollowing(g, false);
                            }
                            drawBottomMenu(g);
                            break;
                        case 5:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawBagPanel(g);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 6:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawStatusPanel(g);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            drawSoftKeys(g);
                            break;
                        case 7:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawItemPanel(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 8:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawSystemPanel(g);
                            drawSoftKeys(g);
                            break;
                        case 9:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawListPanel(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 10:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawListPanel(g, 1);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 11:
                            drawMapPanel(g);
                            drawSoftKeys(g);
                            break;
                        case 12:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawTaskPanel(g);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 14:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawSkillPanel(pets[petSlots[activePet][0]], g);
                            if (showHint) {
                                drawHintText(g, hintText);
                            }
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 16:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawShopPanel(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 17:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawEquipPanel(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 18:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawPetPanel(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 21:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawListPanel(g, 3);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 71:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawGuidePanel(g);
                            break;
                        case 72:
                            drawEventPanel(g, eventIndex);
                            break;
                        default:
                            break;
                    }
                    // Only one modal dialog is drawn per frame, in this order of priority:
                    // confirm, save, reward, question, info.
                    if (confirmOpen) {
                        Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                        drawConfirmDialog(g);
                    } else if (saveOpen) {
                        Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                        drawSaveDialog(g);
                    } else if (rewardOpen) {
                        drawRewardDialog(g);
                    } else if (questionOpen) {
                        drawQuestionDialog(g, questionText);
                    } else if (infoOpen) {
                        drawInfoDialog(g);
                    }
                    // -99 means no key. Everything drawn after this point, the popup menu
                    // included, sees no pressed code this frame.
                    Input.getInstance().pressedCode = -99;
                    if (menuVisible) {
                        if (menuCursor != -1) {
                            cursorActor.setPosition(menuX[menuCursor] / 2, screenHeight - uiImages[13].getHeight() + 12);
                            cursorActor.drawFollowing(g, false);
                        }
                        drawPopupMenu(g);
                    }
                    Input.getInstance().releasedCode = -99;
                    drawOverlay(g);
                    // The message box stays up for 21 frames. The counter goes up once per paint
                    // and the box closes when it passes 20.
                    if (messageShown && message != null) {
                        Renderer.getInstance().drawMessageBox(g, message);
                        messageCounter++;
                        if (messageCounter > 20) {
                            messageCounter = 0;
                            messageShown = false;
                        }
                    }
                    // The fade message lasts 11 frames and then returns to GameState 0. It uses
                    // the same messageCounter as the box above, so when both are showing the
                    // counter goes up twice per frame.
                    if (fadeMessage && message != null) {
                        if (clearBackground) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        Renderer.getInstance().drawMessageBox(g, message);
                        messageCounter++;
                        if (messageCounter > 10) {
                            messageCounter = 0;
                            fadeMessage = false;
                            clearBackground = false;
                            GameState.setState(0);
                            Stats.roundCount++;
                        }
                    }
                    updateEffects();
                    updateTimers();
                    break;
                case 3:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    drawCenteredLines(g, hint, screenWidth - 20, screenHeight, 10, screenHeight * 2 / 3 - GameUtil.debugLineCount * (GameUtil.fontHeight + 5) - 10, 16777215);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(backdropImage, -backdropImage.getWidth() + battleState * screenWidth / scrollRange, screenHeight * 2 / 3, 0);
                    loadStep();
                    break;
                case 4:
                    inScene = true;
                    // The active pet is pets[petSlots[activePet][0]], and activeFighter is its
                    // opponent.
                    drawVersus(g, pets[petSlots[activePet][0]], activeFighter);
                    stepBattle(g, pets[petSlots[activePet][0]], activeFighter);
                    g.drawImage(cursorImage, cachedStats[0], enemyPos2[0], 0);
                    g.drawImage(buttonImage, cachedStats[1], enemyPos2[1], 0);
                    // The action menu is shown only when fleeFlag is set and no dialog is open.
                    if (fleeFlag && activeDialog == -1) {
                        drawActionMenu(g, pets[petSlots[activePet][0]]);
                    }
                    switch (activeDialog) {
                        case 7:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawItemPanel(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 9:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawListPanel(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 13:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawTargetPanel(pets[petSlots[activePet][0]], g);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 14:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawSkillPanel(pets[petSlots[activePet][0]], g);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 15:
                            // Dialog 15 waits until the message box has closed, then leaves
                            // through state 0 and opens scene 13.
                            if (!messageShown) {
                                setState(0);
                                openScene(null, null, 13);
                            }
                            break;
                        case 70:
                            Renderer.getInstance().drawShade(g, 0, 0, screenWidth, screenHeight);
                            drawItemPanel(g, 0);
                            drawPanelCursor(g);
                            drawSoftKeys(g);
                            break;
                        case 72:
                            drawEventPanel(g, eventIndex);
                            break;
                        default:
                            break;
                    }
                    if (battlePhase == 9) {
                        drawAttackEffect(g, pets[petSlots[activePet][0]], activeFighter);
                    }
                    if (menuVisible) {
                        if (menuCursor != -1) {
                            cursorActor.setPosition(menuX[menuCursor] / 2, screenHeight - uiImages[13].getHeight() + 12);
                            cursorActor.drawFollowing(g, false);
                        }
                        drawPopupMenu(g);
                    }
                    Input.getInstance().releasedCode = -99;
                    Input.getInstance();
                    if (messageShown && message != null) {
                        Renderer.getInstance().drawMessageBox(g, message);
                        // In battle, waitForKey keeps the message up until any key is pressed
                        // instead of closing it after 21 frames.
                        if (!waitForKey) {
                            messageCounter++;
                            if (messageCounter > 20) {
                                messageCounter = 0;
                                messageShown = false;
                            }
                        } else if (Input.getInstance().isAnyKeyPressed()) {
                            messageCounter = 0;
                            messageShown = false;
                            waitForKey = false;
                        }
                    }
                    if (fadeMessage && message != null) {
                        if (clearBackground) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        Renderer.getInstance().drawMessageBox(g, message);
                        messageCounter++;
                        if (messageCounter > 10) {
                            messageCounter = 0;
                            fadeMessage = false;
                            clearBackground = false;
                            GameState.setState(0);
                            Stats.roundCount++;
                        }
                    }
                    if (showHint) {
                        drawHintText(g, hintText);
                    }
                    // Keys are cleared at the end of every battle frame, so a press lasts for only
                    // one frame.
                    Input.getInstance().clearKeys();
                    break;
                case 5:
                    // This is map selection. The "jq" save value decides what is unlocked. If it
                    // is missing, String.valueOf gives "null", parseInt throws, and the frame ends
                    // in the catch.
                    int gold1 = Integer.parseInt(String.valueOf(saveData.get("jq")));
                    // From "jq" 18 upward, entry 1 becomes "n1". The 41 and 18 branches give the
                    // same list.
                    String[] maps = {"l0", "l5", "o0", "p0", "q1", "r5"};
                    if (gold1 >= 41) {
                        maps = new String[]{"l0", "n1", "o0", "p0", "q1", "r5"};
                    } else if (gold1 >= 18) {
                        maps = new String[]{"l0", "n1", "o0", "p0", "q1", "r5"};
                    }
                    int[][] sPos = {{183, 215}, {57, 159}, {201, 68}, {50, 233}, {49, 3}, {105, 84}};
                    int[][] nPos = {{215, 224}, {34, 173}, {210, 102}, {17, 250}, {20, 40}, {131, 110}};
                    int[][] cPos = {{199, 253}, {57, 182}, {198, 135}, {43, 261}, {49, 52}, {105, 121}};
                    // Each row is {minimum jq, highest mapIndex that can be entered}.
                    int[][] unlock = {{0, 0}, {9, 1}, {18, 2}, {33, 3}, {41, 4}, {45, 5}};
                    // At 320 px width the map image is scaled, so other positions are used. The
                    // name labels are moved off-screen to -500.
                    if (screenWidth == 320) {
                        sPos = new int[][]{{238, 156}, {76, 115}, {268, 46}, {65, 177}, {34, 19}, {147, 57}};
                        nPos = new int[][]{{-500, -500}, {-500, -500}, {-500, -500}, {-500, -500}, {-500, -500}, {-500, -500}};
                        cPos = new int[][]{{280, 189}, {122, 144}, {274, 96}, {104, 202}, {105, 13}, {146, 92}};
                    }
                    g.drawImage(iconImage, 0, 0, 0);
                    g.drawImage(cursorImage, sPos[mapIndex][0], sPos[mapIndex][1] + blinkPhase, 0);
                    // The marker is drawn at the highest map reached. For example, jq 20 reaches
                    // row {18,2} and the marker goes to cPos[2]. A jq of exactly 41 places it at
                    // map 0, and 48 or more places it at map 4.
                    for (int s = unlock.length - 1; s >= 0; s--) {
                        if (gold1 == 41) {
                            currentEntity.setPosition(cPos[0][0], cPos[0][1]);
                            currentEntity.draw(g);
                            currentEntity.advanceFrame(true);
                            drawClippedImage(g, adImage, nPos[0][0], nPos[0][1], 0 * adImage.getWidth() / 6, 0, adImage.getWidth() / 6, adImage.getHeight());
                            break;
                        } else if (gold1 >= 48) {
                            currentEntity.setPosition(cPos[4][0], cPos[4][1]);
                            currentEntity.draw(g);
                            currentEntity.advanceFrame(true);
                            drawClippedImage(g, adImage, nPos[4][0], nPos[4][1], 4 * adImage.getWidth() / 6, 0, adImage.getWidth() / 6, adImage.getHeight());
                            break;
                        } else if (gold1 >= unlock[s][0]) {
                            currentEntity.setPosition(cPos[s][0], cPos[s][1]);
                            currentEntity.draw(g);
                            currentEntity.advanceFrame(true);
                            drawClippedImage(g, adImage, nPos[s][0], nPos[s][1], s * adImage.getWidth() / 6, 0, adImage.getWidth() / 6, adImage.getHeight());
                            break;
                        }
                    }
                    // A label is drawn for every unlocked map. adImage is six frames of equal
                    // width, and frame s starts at s*width/6, so a 300 px image gives 50 px frames
                    // with frame 3 at 150.
                    for (int s = unlock.length - 1; s >= 0; s--) {
                        if (gold1 >= unlock[s][0]) {
                            drawClippedImage(g, adImage, nPos[s][0], nPos[s][1], s * adImage.getWidth() / 6, 0, adImage.getWidth() / 6, adImage.getHeight());
                        }
                    }
                    // Up and Down both step backward and Left and Right both step forward. Both
                    // wrap around the six maps.
                    if (Input.getInstance().isUpHeld() || Input.getInstance().isDownHeld()) {
                        if (mapIndex > 0) {
                            mapIndex--;
                        } else {
                            mapIndex = maps.length - 1;
                        }
                    } else if (Input.getInstance().isLeftHeld() || Input.getInstance().isRightHeld()) {
                        if (mapIndex < maps.length - 1) {
                            mapIndex++;
                        } else {
                            mapIndex = 0;
                        }
                    } else if (Input.getInstance().isOkPressed()) {
                        // A map can be entered when mapIndex is no higher than the limit of the
                        // highest row reached. For example, with jq 20 and mapIndex 3, row 2
                        // (limit 2), row 1 and row 0 all fail, and reaching s == 0 shows the "not
                        // open" message.
                        for (int s = unlock.length - 1; s >= 0; s--) {
                            if (gold1 >= unlock[s][0]) {
                                if (mapIndex <= unlock[s][1]) {
                                    // The index is saved as a string, and the script and map names
                                    // take the ".p" suffix.
                                    saveData.put("mapIndex", String.valueOf(mapIndex));
                                    GameState.setState(0);
                                    Stats.roundCount++;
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
                        Renderer.getInstance().drawMessageBox(g, message);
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
                    Input.getInstance().clearKeys();
                    break;
                case 7:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(dialogImage, screenWidth / 2 - dialogImage.getWidth() / 2, 0, 0);
                    drawWrappedText(g, "^^" + copyright + "^", screenWidth - 20, screenHeight - dialogImage.getHeight() - 20, 10, dialogImage.getHeight(), 16777215);
                    g.setColor(16777215);
                    g.drawString(copyright, 0, 0, 0);
                    // Back skips this screen and goes to state 2.
                    if (Input.getInstance().isBackPressed()) {
                        setState(2);
                        GameState.setState(0);
                        Stats.roundCount++;
                        Input.getInstance().clearKeys();
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    GameUtil.drawOutlinedText(g, "跳过", screenWidth - Renderer.smallFont.stringWidth("跳过"), screenHeight - GameData.skipMarginY, 0, 16777215, 0);
                    break;
                case 8:
                    drawMainMenu(g);
                    break;
                case 9:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(backdropImage, -backdropImage.getWidth() + battleState * screenWidth / scrollRange, screenHeight * 2 / 3, 0);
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
                    g.drawImage(backdropImage, -backdropImage.getWidth() + battleState * screenWidth / scrollRange, screenHeight * 2 / 3, 0);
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
                        g.drawString(copyright, 0, 0, 0);
                        if (Input.getInstance().isBackPressed()) {
                            setState(8);
                            Input.getInstance().clearKeys();
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        GameUtil.drawOutlinedText(g, "跳过", screenWidth - Renderer.smallFont.stringWidth("跳过"), screenHeight - GameData.skipMarginY, 0, 16777215, 0);
                    } else {
                        setState(8);
                        Input.getInstance().clearKeys();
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
            char[] repls = dest.toCharArray();
            int offset = pattern.length();
            // The buffer starts at the original length and grows if dest is longer than pattern.
            StringBuffer buffer = new StringBuffer(chars.length);
            buffer.append(chars, 0, index).append(repls);
            int bias = 0;
            bias = index + offset;
            int oldbias = bias;
            // Each search starts just past the previous match, so matches never overlap. For
            // example, "aaa" with "aa" replaced by "b" gives "ba".
            while ((index = str.indexOf(pattern, bias)) > 0) {
                buffer.append(chars, oldbias, index - oldbias).append(repls);
                oldbias = bias = index + offset;
            }
            // Copies whatever follows the last match, which may be nothing.
            buffer.append(chars, oldbias, chars.length - oldbias);
            return buffer.toString();
        }
        return str;
    }

    // remaps the soft key codes for the device layout before storing the command
    public static final void setCommand(String id, String arg) {
        // id must be a decimal integer. parseInt throws otherwise, and the exception is not caught
        // here.
        int e = Integer.parseInt(id);
        switch (layoutMode) {
            // Standard and compact layouts map -6 to -21 and -7 to -22.
            case LAYOUT_STANDARD:
            case LAYOUT_COMPACT:
            	if (e == -6)
            		e = -21;
            	else if (e == -7)
            		e = -22;
            	id = String.valueOf(e);
            	break;
            // The large layout maps 48 to 109, -4 to 104 and -2 to 98. Other codes, and every code
            // in other layouts, are stored unchanged.
            case LAYOUT_LARGE:
            	if (e == 48)
            		e = 109;
            	else if(e == -4)
            		e = 104;
            	else if(e == -2)
            		e = 98;
            	id = String.valueOf(e);
            	break;
            default:
            	break;
        }
        lastCommand = id;
        commandArgument = arg;
    }

    /**
     * Selling 0 does nothing. Otherwise gold goes up by count times the price in column 3, so 3
     * items at 15 add 45. After that the first matching entry in items and the first in chatList
     * are each reduced by count.
     */
    public final void sellItem(int id, int count) {
        if (count == 0) {
            return;
        }
        gold += count * Integer.parseInt(GameData.goodsTable[id][3]);
        if (items.size() != 0) {
            for (int i = 0; i < items.size(); i++) {
                ItemStack goods;
                if ((goods = (ItemStack) items.elementAt(i)).id == id) {
                    goods.amount -= count;
                    if (goods.amount <= 0) {
                        // The loop breaks straight after removing, so the index shift caused by
                        // removeElementAt is never seen.
                        items.removeElementAt(i);
                    }
                    break;
                }
            }
        }
        if (chatList.size() != 0) {
            for (int i = 0; i < chatList.size(); i++) {
                StockEntry entry;
                if ((entry = (StockEntry) chatList.elementAt(i)).id == id) {
                    entry.amount -= count;
                    if (entry.amount <= 0) {
                        chatList.removeElementAt(i);
                    }
                    break;
                }
            }
        }
        messageShown = true;
        showMessage = true;
        // The message repeats the same price times count product that was added to gold.
        message = GameData.goodsTable[id][0] + "x" + count + "已经卖出获得" + count * Integer.parseInt(GameData.goodsTable[id][3]) + "金";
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
}
