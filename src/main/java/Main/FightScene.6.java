package Main;
import game.render.GameUtil;
import game.render.ScrollLayer;
import game.render.Sprite2;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Draws the splash, main menu, dialogs, pause screen, monster browser and pet lists, and handles
 * their keys each frame.
 */
public final class FightScene implements GameData
{
    public static ScrollLayer scrollLayer;
    public String text;
    public static int[][] gridData;
    long time;
    int index;
    int offset;
    int[] values;
    int[] extraValues;
    public static Hashtable saveData;
    public static byte layoutMode;
    public static int screenHeight;
    public static int screenWidth;
    public static Image[] tileImages;
    int skillCount;
    int count3;
    int tickCount;
    public static int stateValue;
    int step;
    boolean active;
    static Image monster;
    static Image iconImage;
    static Image panelImage;
    static Image arrow3;
    Image tileImage3;
    Image tileImage4;
    public static Image logoImage;
    public static Image logoImage2;
    public static Image bgImage4;
    public static Image digitImages;
    static Image progress;
    static Image monsterBlack;
    int[] aobjMenu;
    public static boolean showConfirmDialog;
    public static boolean showQuitConfirmDialog;
    boolean confirmPending;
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
    public static boolean musicOn;
    public static byte[] g_monsterMask;
    boolean showPetBag;
    boolean moveX;
    public int returnState = 0;
    String[] skillNames;
    int menuCursor;
    int itemIndex;
    static int categoryIndex;
    public static Sprite2[] pets;
    public static Sprite2[] pets_bag;
    public static Sprite2 monsterAnim;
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
        count3++;
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        System.out.println((new StringBuffer()).append("count3=").append(count3).toString());
        // Each call is one frame. Frames 1 to 15 show the first logo, 16 to 28 the second, and
        // frame 29 resets the counter and moves to state 8.
        if(count3 <= 15)
        {
            graphics.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, screenHeight / 2 - logoImage.getHeight() / 2, 0);
            return;
        }
        if(count3 >= 16 && count3 <= 28)
        {
            graphics.drawImage(logoImage2, screenWidth / 2 - logoImage2.getWidth() / 2, screenHeight / 2 - logoImage2.getHeight() / 2, 0);
            return;
        } else
        {
            count3 = 0;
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
        if(!showSettingsDialog && !showSfxDialog && !showAboutDialog && !showConfirmDialog && !showQuitConfirmDialog && !showPlatformDialog)
            GameCanvas.getInstance().savedKey = -99;
        String strArray[] = {
            "新游戏", "继续游戏", "声音设置", "帮助信息", "关于信息", "退出游戏"
        };
        graphics.drawImage(bgImage4, 0, 0, 0);
        // The arrows are placed from the width of the second label, so they stay put while the
        // cursor changes.
        graphics.drawImage(tileImage3, screenWidth / 2 - GameUtil.font.stringWidth(strArray[1]) / 2 - tileImage3.getWidth() - 11, screenHeight - fontHeight * 3 + fontHeight / 2 - tileImage3.getHeight() / 2, 0);
        graphics.drawImage(tileImage4, screenWidth / 2 + GameUtil.font.stringWidth(strArray[1]) / 2 + 10, screenHeight - fontHeight * 3 + fontHeight / 2 - tileImage3.getHeight() / 2, 0);
        GameUtil.drawOutlinedText(graphics, strArray[menuCursor], screenWidth / 2 - GameUtil.font.stringWidth(strArray[menuCursor]) / 2, screenHeight - fontHeight * 3, 0xffffff, 0xff000000, 0);
        if(menuCursor == 2)
            GameUtil.drawOutlinedText(graphics, strArray[menuCursor], screenWidth / 2 - GameUtil.font.stringWidth(strArray[menuCursor]) / 2, screenHeight - fontHeight * 3, 0xffffff, 0xff0000, 0);
        // Menu keys are ignored while any dialog flag is set. The cursor wraps across all six
        // entries.
        if(GameCanvas.getInstance().isLeft() && !showSettingsDialog && !showSfxDialog && !showAboutDialog && !showQuitConfirmDialog && !showConfirmDialog && !showPlatformDialog)
        {
            if(menuCursor > 0)
                menuCursor--;
            else
                menuCursor = strArray.length - 1;
        } else
        if(GameCanvas.getInstance().isRight() && !showSettingsDialog && !showSfxDialog && !showAboutDialog && !showQuitConfirmDialog && !showConfirmDialog && !showPlatformDialog)
        {
            if(menuCursor < strArray.length - 1)
                menuCursor++;
            else
                menuCursor = 0;
        } else
        if(GameCanvas.getInstance().isSoftLeft() && !showSettingsDialog && !showSfxDialog && !showAboutDialog && !showQuitConfirmDialog && !showConfirmDialog && !showPlatformDialog || GameCanvas.getInstance().isFire() && !showSettingsDialog && !showSfxDialog && !showAboutDialog && !showQuitConfirmDialog && !showConfirmDialog && !showPlatformDialog)
        {
            // Entry 0 starts a new game and stores the "jq" value before the next state takes
            // over.
            if(menuCursor == 0)
            {
                showPetBag = true;
                confirmPending = true;
                setState(9);
                if(!GameMidlet.showNameForm)
                    saveData.put("jq", "0");
                else
                    saveData.put("jq", GameMidlet.playerScore);
            } else
            if(menuCursor == 1)
            {
                showPetBag = false;
                if(!showSettingsDialog)
                    showSettingsDialog = true;
            } else
            if(menuCursor == 2)
                showSfxDialog = true;
            else
            if(menuCursor == 3)
                showAboutDialog = true;
            else
            if(menuCursor == 4)
                showConfirmDialog = true;
            else
            if(menuCursor == 5)
                showQuitConfirmDialog = true;
        } else
        if(GameCanvas.getInstance().isSoftRight() && menuCursor == 1)
            showSettingsDialog = false;
        // Keys are cleared after handling so one press acts only once.
        GameCanvas.getInstance().resetKeys();
        // Only one dialog is drawn per frame, in this order of precedence.
        if(showSettingsDialog)
            drawSlotMenu(graphics);
        else if(showSfxDialog)
            drawSoundOption(graphics);
        else if(showAboutDialog)
        {
            drawMessage(graphics, aboutMessage);
        }
        else if(showConfirmDialog)
            drawMessage(graphics, confirmMessage);
        else if(showPlatformDialog)
        {
            messageBoxVisible = true;
            drawAboutMenu(graphics);
        } else
        if(showQuitConfirmDialog)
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
                loadFile("/Image/2.mid");
                playMusic();
            }
            paused = false;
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
        int k = 0;
        // Rounds the row count up so the panel covers all 200 pixels. With 16-pixel tiles, 12.5
        // becomes 13 rows.
        int rows = 200 / tileImages[14].getHeight();
        if(200 % tileImages[14].getHeight() != 0)
            rows++;
        int boxX = screenWidth / 2 - tileImages[12].getWidth() / 2;
        // Centers the panel vertically on its rows plus two end caps.
        int frameY1 = screenHeight / 2 - (rows * tileImages[14].getHeight() + tileImages[12].getHeight() * 2) / 2;
        UiPainter.getInstance().drawScrollPanel(graphics, boxX, frameY1, 200);
        int halfArrowW = arrow3.getWidth() / 2;
        int arrowH = arrow3.getHeight();
        int nameRect[] = {
            20, 19, 148, 22
        };
        int descRect[] = {
            20, 162, 148, 68
        };
        UiPainter.getInstance().drawFramedPanel(graphics, tileImages[11], boxX + descRect[0], frameY1 + descRect[1], descRect[2], descRect[3], false, 0x9B3C38, 0xDFB98B, 0x9B3C38);
        // The monster table holds ten entries per category, so the row is categoryIndex * 10 +
        // itemIndex.
        drawWrappedText(graphics, (new StringBuffer()).append(g_monsterTable[categoryIndex * 10 + itemIndex][2]).append("^").toString(), 130, 60, boxX + descRect[0] + 10, frameY1 + descRect[1] + 10, 0xffffff);
        // Restores the full-screen clip before the monster, tabs and arrows are drawn.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // A mask value of 1 shows the monster image, and any other value shows its dark
        // silhouette.
        if(g_monsterMask[categoryIndex * 10 + itemIndex] == 1)
            graphics.drawImage(monster, screenWidth / 2, frameY1 + nameRect[1] + nameRect[3] + 80, 0x21);
        else
            graphics.drawImage(monsterBlack, screenWidth / 2, frameY1 + nameRect[1] + nameRect[3] + 80, 0x21);
        graphics.setColor(0x000000);
        GameUtil.drawOutlinedText(graphics, g_monsterTable[categoryIndex * 10 + itemIndex][0], screenWidth / 2, frameY1 + nameRect[1] + nameRect[3] + 80 + 20, 0xffffff, 0xff0000, 0x21);
        monsterAnim.setPosition(boxX + screenWidth / 2 - monster.getWidth() / 2, frameY1 + nameRect[1] + nameRect[3] + 80 - monster.getHeight() + 35);
        monsterAnim.drawFrameCollect(graphics);
        monsterAnim.advanceFrame(true);
        // Rounds the strip width down to a multiple of its five frames so the tabs center evenly.
        int tabsWidth = 5 * (tileImages[23].getWidth() / 5);
        int tabsX = screenWidth / 2 - tabsWidth / 2;
        for(int tab = 0; tab < 5; tab++)
        {
            UiPainter.getInstance().drawFrameSprite(graphics, tileImages[23], tabsX + tab * tileImages[23].getWidth() / 5, 3, tab, 0);
            if(tab == menuCursor)
                UiPainter.getInstance().drawFrameSprite(graphics, tileImages[23], tabsX + tab * tileImages[23].getWidth() / 5, 3, tab, 1);
        }

        drawClippedImage(graphics, arrow3, tabsX - halfArrowW, frameY1 - 20 + 5, 0, 0, halfArrowW, arrowH);
        drawClippedImage(graphics, arrow3, tabsX + 5 * tileImages[23].getWidth() / 5, frameY1 - 20 + 5, halfArrowW, 0, halfArrowW, arrowH);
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
            monster = GameUtil.loadImage((new StringBuffer()).append("/Image/guai").append(g_monsterTable[categoryIndex * 10 + itemIndex][1]).append(".png").toString());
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
            monster = GameUtil.loadImage((new StringBuffer()).append("/Image/guai").append(g_monsterTable[categoryIndex * 10 + itemIndex][1]).append(".png").toString());
        }
        if(GameCanvas.getInstance().isUpPrev())
        {
            refresh = true;
            itemIndex--;
            // Entries wrap within the ten of a category.
            if(itemIndex < 0)
                itemIndex = 9;
            monster = GameUtil.loadImage((new StringBuffer()).append("/Image/guai").append(g_monsterTable[categoryIndex * 10 + itemIndex][1]).append(".png").toString());
        } else
        if(GameCanvas.getInstance().isDownPrev())
        {
            refresh = true;
            itemIndex++;
            if(itemIndex > 9)
                itemIndex = 0;
            monster = GameUtil.loadImage((new StringBuffer()).append("/Image/guai").append(g_monsterTable[categoryIndex * 10 + itemIndex][1]).append(".png").toString());
        } else
        if(GameCanvas.getInstance().isSoftRightPrev())
        {
            itemIndex = 0;
            enterState(returnState);
        }
        GameCanvas.getInstance().resetKeys();
    }

    public final void drawPetList(Graphics graphics, int i, Sprite2 sprites[])
    {
        int k = 0;
        int rows = 230 / tileImages[14].getHeight();
        if(230 % tileImages[14].getHeight() != 0)
            rows++;
        int boxX = screenWidth / 2 - tileImages[12].getWidth() / 2;
        int frameY = (screenHeight / 2 - (rows * tileImages[14].getHeight() + tileImages[12].getHeight() * 2) / 2) + 10;
        UiPainter.getInstance().drawScrollPanel(graphics, boxX, frameY, 230);
        int halfArrowW = arrow3.getWidth() / 2;
        int arrowH = arrow3.getHeight();
        // Storage with nothing in it draws only a notice and returns before any sprite is looked
        // up.
        if(menuId == 18 && storageEmpty)
        {
            graphics.setColor(0x000000);
            graphics.drawString("\u6CA1\u6709\u5BC4\u5B58\u7684\u4ED9\u5BA0", screenWidth / 2, screenHeight / 2, 17);
            return;
        }
        // Position 0 of the list for menuId 8 and i 0 is an empty-slot choice with no pet behind
        // it, so the card is skipped and only the notice below is drawn.
        if(menuId != 8 || i != 0 || itemIndex != 0)
        {
            int nameRect[] = {
                15, 19, 80, 22
            };
            if(layoutMode != 2)
                UiPainter.getInstance().drawFramedPanel(graphics, null, boxX + nameRect[0], frameY + nameRect[1], nameRect[2], nameRect[3], false, 0xffffff, 0xAF7632, 0xEFB572);
            // aobjMenu maps list positions to indexes in the sprite array, so itemIndex is never
            // used as a sprite index directly.
            String s = sprites[aobjMenu[itemIndex]].name;
            int px = boxX + nameRect[0] + nameRect[2] / 2 - UiPainter.smallFont.stringWidth(s) / 2;
            int py = frameY + nameRect[3];
            graphics.setColor(0x000000);
            graphics.drawString(s, px, py, 0);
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
            for(int row = 0; row < g_skillTable.length; row++)
            {
                if(sprites[aobjMenu[itemIndex]].pivotY >= Integer.parseInt(g_skillTable[row][7]) && sprites[aobjMenu[itemIndex]].hitIndex == Integer.parseInt(g_skillTable[row][0]))
                    skillCount++;
            }

            skillNames = new String[skillCount];
            String petDesc[] = new String[skillCount];
            skillCount = 0;
            for(int row = 0; row < g_skillTable.length; row++)
                if(sprites[aobjMenu[itemIndex]].pivotY >= Integer.parseInt(g_skillTable[row][7]) && sprites[aobjMenu[itemIndex]].hitIndex == Integer.parseInt(g_skillTable[row][0]))
                {
                    skillNames[skillCount] = g_skillTable[row][1];
                    petDesc[skillCount] = g_skillTable[row][2];
                    skillCount++;
                }

            UiPainter.getInstance().drawFramedPanel(graphics, tileImages[18], boxX + skillRect[0], frameY + skillRect[1], skillRect[2], skillRect[3], false, 0x9B3C38, 0xDFB98B, 0x9B3C38);
            UiPainter.getInstance().drawStringList(graphics, skillNames, boxX + skillRect[0], frameY + skillRect[1], skillRect[2], skillRect[3], menuCursor, true, 0);
            int monsterX = 0;
            int monsterY = 0;
            int badgeX = 0;
            int badgeY = 0;
            if(screenWidth == 320)
                graphics.drawImage(monster, 117, 108, 0x21);
            else
                graphics.drawImage(monster, 81, 150, 0x21);
            if(screenWidth == 320)
            {
                // The progress strip holds four equal frames and attackTimer picks one in reverse:
                // 4 gives frame 0 and 1 gives frame 3. Values outside 1 to 4 read outside the
                // strip.
                drawClippedImage(graphics, progress, boxX + nameRect[0] - 3, py + nameRect[1] - 1, (4 - sprites[aobjMenu[itemIndex]].attackTimer) * progress.getWidth() / 4, 0, progress.getWidth() / 4, progress.getHeight());
                UiPainter.getInstance().drawFrameSprite(graphics, tileImages[23], 139, 86, sprites[aobjMenu[itemIndex]].hitIndex, sprites[aobjMenu[itemIndex]].hitIndex + 1);
            } else
            {
                drawClippedImage(graphics, progress, boxX + nameRect[0] - 3, py + nameRect[1] - 1, (4 - sprites[aobjMenu[itemIndex]].attackTimer) * progress.getWidth() / 4, 0, progress.getWidth() / 4, progress.getHeight());
                UiPainter.getInstance().drawFrameSprite(graphics, tileImages[23], 100, 123, sprites[aobjMenu[itemIndex]].hitIndex, sprites[aobjMenu[itemIndex]].hitIndex + 1);
            }
            drawPetCard(graphics, boxX, frameY, aobjMenu[itemIndex], sprites);
            if(showSkillInfo){
                UiPainter.getInstance().drawBackground(graphics, 0, 0, screenWidth, screenHeight);
                UiPainter.getInstance().drawFramedPanel(graphics, tileImages[11], boxX + nameRect[0], frameY + nameRect[1], 155, 120, false, 0x9B3C38, 0xDFB98B, 0x9B3C38);
                // petDesc is indexed by menuCursor, so the skill cursor must stay below skillCount
                // while this overlay is shown.
                drawWrappedText(graphics, (new StringBuffer()).append(petDesc[menuCursor]).append("^").toString(), 150, 100, boxX + nameRect[0] + 5, frameY + nameRect[1] + 5, 0xffffff);
            }
        }
        if(menuId == 8 && i == 0 && itemIndex == 0)
        {
        	String EmptyDesc = "空出该位置";
            graphics.setColor(0xff0000);
            graphics.drawString(EmptyDesc, screenWidth / 2 - UiPainter.smallFont.stringWidth(EmptyDesc) / 2, screenHeight / 2, 0);
        }
        int tabsWidth = 6 * (tileImages[20].getWidth() / 6);
        int tabsX = screenWidth / 2 - tabsWidth / 2;
        if(menuId == 18 || menuId == 17 || screenWidth == 320)
        {
            int digitOffsetY = 0;
            int arrowOffsetY = 0;
            if(screenWidth == 320)
            {
                digitOffsetY = screenHeight - 28;
                arrowOffsetY = 38;
            }
            // Page numbers of two digits are drawn as two frames from tileImages[19]. For
            // itemIndex 11 the text "12" gives frames 1 and 2. Numbers of three digits are not
            // split.
            if(itemIndex + 1 >= 10)
            {
                String s1 = String.valueOf(itemIndex + 1);
                int tensDigit = Integer.parseInt(s1.substring(0, 1));
                int onesDigit = Integer.parseInt(s1.substring(1, 2));
                UiPainter.getInstance().drawFrameSprite(graphics, tileImages[19], screenWidth / 2 - tileImages[20].getWidth() / 6, 3 + digitOffsetY, tensDigit, 1);
                UiPainter.getInstance().drawFrameSprite(graphics, tileImages[19], screenWidth / 2, 3 + digitOffsetY, onesDigit, 1);

                drawClippedImage(graphics, arrow3, screenWidth / 2 - tileImages[20].getWidth() / 6 - halfArrowW, frameY - 20 + 5 + digitOffsetY + arrowOffsetY, 0, 0, halfArrowW, arrowH);
                drawClippedImage(graphics, arrow3, screenWidth / 2 - tileImages[20].getWidth() / 6 + 2 * tileImages[20].getWidth() / 6, frameY - 20 + 5 + digitOffsetY + arrowOffsetY, halfArrowW, 0, halfArrowW, arrowH);
            } else
            {
                UiPainter.getInstance().drawFrameSprite(graphics, tileImages[19], screenWidth / 2 - tileImages[20].getWidth() / 12, 3 + digitOffsetY, itemIndex + 1, 1);

                drawClippedImage(graphics, arrow3, screenWidth / 2 - tileImages[20].getWidth() / 12 - halfArrowW, frameY - 20 + 5 + digitOffsetY + arrowOffsetY, 0, 0, halfArrowW, arrowH);
                drawClippedImage(graphics, arrow3, screenWidth / 2 - tileImages[20].getWidth() / 12 + tileImages[20].getWidth() / 6, frameY - 20 + 5 + digitOffsetY + arrowOffsetY, halfArrowW, 0, halfArrowW, arrowH);
            }
        } else
        {
            drawClippedImage(graphics, arrow3, tabsX - halfArrowW, frameY - 20 + 5, 0, 0, halfArrowW, arrowH);
            drawClippedImage(graphics, arrow3, tabsX + aobjMenu.length * tileImages[20].getWidth() / 6, frameY - 20 + 5, halfArrowW, 0, halfArrowW, arrowH);
            // One tab per aobjMenu entry, each one sixth of tileImages[20] wide, so the row fits
            // at most six entries. The current entry gets the highlighted frame.
            for(int tab = 0; tab < aobjMenu.length; tab++)
            {
            	UiPainter.getInstance().drawFrameSprite(graphics, tileImages[19], tabsX + tab * tileImages[20].getWidth() / 6, 3, tab + 1, 0);
                if(tab == itemIndex)
                    UiPainter.getInstance().drawFrameSprite(graphics, tileImages[19], tabsX + tab * tileImages[20].getWidth() / 6, 3, tab + 1, 1);
            }
        }
    }

    public final void drawPetBag(Graphics graphics, int i)
    {
    	drawPetList(graphics, i, pets_bag);
        if(moveX)
        	drawMessageBox(graphics, "是否把该仙宠放到背包中");
        // Left and right stop at the ends instead of wrapping. They also reset the skill cursor,
        // because each pet has its own skill list.
        if(GameCanvas.getInstance().isLeftPrev() && !storageEmpty)
        {
        	menuCursor = 0;
        	if (itemIndex > 0) itemIndex--;
        	monster = GameUtil.loadImage((new StringBuffer()).append("/Image/").append(pets_bag[aobjMenu[itemIndex]].label).append(".png").toString());
        } else if (GameCanvas.getInstance().isRightPrev() && !storageEmpty)
        {
        	menuCursor = 0;
        	if (itemIndex < aobjMenu.length - 1) itemIndex++;
        	monster = GameUtil.loadImage((new StringBuffer()).append("/Image/").append(pets_bag[aobjMenu[itemIndex]].label).append(".png").toString());
        }
        // Without a confirm press, or when storage is empty, only soft right matters. It first
        // closes an open prompt; pressed again, it leaves the screen.
        if(!GameCanvas.getInstance().isSoftLeftPrev() && !GameCanvas.getInstance().isFirePrev() || storageEmpty)
        {
            if(GameCanvas.getInstance().isSoftRightPrev())
            {
                if (moveX)
                {
                    moveX = false;
                    return;
                }
                resetSelection(0);
                tick();
                enterState(-1);
            }
            return;
        }
        // The first confirm press asks, the second one moves the pet
        if (!moveX)
        {
            moveX = true;
            return;
        }
        moveX = false;
        // A pet in the last slot counts as a full bag, which relies on pets being filled from the
        // front.
        if (!pets[pets.length - 1].label.equals("-1"))
        {
            showTip = true;
            messageBoxVisible = true;
            refresh = true;
            vDialogText = "背包已满！请先放生或寄存";
            return;
        }
        int i2 = 0;
        while (i2 < pets.length)
        {
            if (!pets[i2].label.equals("-1"))
            {
                i2++;
                continue;
            }
            // Takes the first slot labelled "-1", copies the storage pet's fields into it and then
            // marks the storage slot empty with "-1" values.
            pets[i2].speed = pets_bag[aobjMenu[itemIndex]].speed;
            pets[i2].repeatCount = pets_bag[aobjMenu[itemIndex]].repeatCount;
            pets[i2].label = pets_bag[aobjMenu[itemIndex]].label;
            pets[i2].pivotY = pets_bag[aobjMenu[itemIndex]].pivotY;
            pets[i2].hitIndex = pets_bag[aobjMenu[itemIndex]].hitIndex;
            pets[i2].name = pets_bag[aobjMenu[itemIndex]].name;
            // Copies the number after the label's first four characters into frameBase, so a
            // stored label must be at least four characters long with only digits after that.
            pets[i2].frameBase = Integer.parseInt(pets_bag[aobjMenu[itemIndex]].label.substring(4, pets_bag[aobjMenu[itemIndex]].label.length()));
            applyTableStats(pets[i2]);
            pets_bag[aobjMenu[itemIndex]].frameBase = -1;
            pets_bag[aobjMenu[itemIndex]].spriteId = -1;
            pets_bag[aobjMenu[itemIndex]].label = "-1";
            break;
        }
        // Move the emptied storage slot to the end of the list
        for (int i5 = 0; i5 < pets_bag.length; i5++)
        {
            // Moves each slot after the emptied one back by one, leaving the emptied slot last and
            // the others in order. Nothing moves when the emptied slot is already the last one.
            if (aobjMenu[itemIndex] != pets_bag.length - 1 && i5 > aobjMenu[itemIndex])
            {
                Sprite2 swap = pets_bag[i5 - 1];
                pets_bag[i5 - 1] = pets_bag[i5];
                pets_bag[i5] = swap;
            }
        }

        int newLen;
        // Shrinks the index by the one pet just moved. When none are left, aobjMenu keeps its old
        // entries and only storageEmpty marks the list as empty.
        if ((newLen = aobjMenu.length - 1) != 0)
        {
            // Rebuild the index of occupied storage slots
            aobjMenu = new int[newLen];
            int temp_j = 0;
            // Fills exactly newLen entries, which holds only while the number of slots not
            // labelled "-1" is one less than before the move.
            for (int i0 = 0; i0 < pets_bag.length; i0++)
            {
                if (!pets_bag[i0].label.equals("-1"))
                {
                    aobjMenu[temp_j] = i0;
                    temp_j++;
                }
            }
            // Steps the cursor back one entry and wraps from the first entry to the last, so it
            // always lands on an entry that still exists.
            if (itemIndex != 0)
                itemIndex--;
            else
                itemIndex = aobjMenu.length - 1;
            monster = GameUtil.loadImage((new StringBuffer()).append("/Image/").append(pets_bag[aobjMenu[itemIndex]].label).append(".png").toString());
            return;
        }
        storageEmpty = true;
    }
}
