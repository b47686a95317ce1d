package Main;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.render.GameUtil;
import game.render.Sprite2;

public final class FightScene implements GameData {

    public String description;
    long lastTick2;
    long frameInterval;
    int count;
    int[] numbers;
    int[] extraNumbers;
    public static Hashtable saveData;
    public static byte layoutMode;
    public static int playerIndex;
    public static int screenHeight;
    public static int screenWidth;
    static Sprite2[] cursorSprites;
    public static Image[] uiImages;
    int cursorX;
    public static int animStep;
    public static int animIndex;
    public static Image bigFrame;
    public static boolean showExitDialog;
    public static boolean helpOpen;
    public static boolean needsRedraw;
    public static boolean showMessage;
    public static boolean messageShown;
    public static boolean settingsOpen;
    public static boolean confirmPending2;
    public static boolean purchaseConfirm;
    public static boolean musicMenuOpen;//是否开启音乐菜单
    public static boolean musicOn;//是否开启音乐开关
    public static boolean overwriteMode;
    boolean confirmOverwrite; //是否显示“是否覆盖”信息框
    public int deferredOp = 0;
    public static int messageCounter;
    public static int gold;
    static String[] bgmList;
    /**
     * A slot shown as "空" is treated as empty by the load and save menus.
     */
    public static String[] placeholders;   //存档槽显示名
    int menuCursor;
    int petCursor;
    /**
     * Save slot cursor, kept within 0 to 2.
     */
    static int fileIndex;//存档槽索引
    static int lastHpSum;
    public static Sprite2 infoPanel;
    public static int gameMode = 1;
    public static String message;
    static String confirmText;
    public static int activeTab;
    String[][] pageItemsA;
    String[][] pageItemsB;

    public final void drawLoadMenu(Graphics g)
//读取存档界面
    {
        // Three rows, one per save slot, each the font height plus 10 px.
        int panelHeight = (GameData.fontHeight + 10) * 3;
        if (uiImages[18] == null) {
            uiImages[18] = GameUtil.loadImage("/Image/" + GameData.imageNames[18] + ".png");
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
                        confirmPending2 = true;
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

    public final void drawCornerButton(Graphics g)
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
        g.drawString("返回", screenWidth - GameData.charWidth * 2 - 1, screenHeight - GameData.fontHeight - 1, 0);
    }

    public final void drawConfirmDialog(Graphics g, String s) {
        if (uiImages[10] == null) {
            uiImages[10] = GameUtil.loadImage("/Image/" + GameData.imageNames[10] + ".png");
        }
        int width = screenWidth - 10;
        if (UiPainter.smallFont.stringWidth(s) < screenWidth - 20) {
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
        this.drawCenteredLines(g, (s + "^"), width - 10, height - 20, screenWidth / 2 - width / 2 + 5, screenHeight / 2 - height / 2 + 5, 0xffffff);
    }


    //采购商城逻辑和界面
    public final void drawShop(Sprite2 sprite, Graphics g) {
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
        String[][] items = new String[GameData.itemTable.length - 1][GameData.itemTable[0].length];
        int[] iconIndices = new int[GameData.itemTable.length - 1];
        // The array is freshly allocated just above, so this check always passes and the list is
        // rebuilt on every call.
        if (items[0][0] == null) {
            int row = 0;
            while (row < items.length) {
                int col = 0;
                while (col < items[row].length) {
                    if (row >= 21) {
                        items[row][col] = GameData.itemTable[row + 1][col];
                    } else {
                        items[row][col] = GameData.itemTable[row][col];
                    }

                    col = col + 1;
                }

                // iconIndices keeps the original itemTable index of each row, so the icon drawn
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
            drawScrollingText(g, (items[menuCursor][1] + "^"), 90, 60, left + infoBox[0] + 10 + 50, top + infoBox[1] + 10, 0xffffff);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(bigFrame, left + infoBox[0] + 10, top + infoBox[1] + 10, 0);
            infoPanel.setPosition(left + infoBox[0] + 10 + 25, top + infoBox[1] + 10 + 35);
            infoPanel.drawFrameCollect(g);
            infoPanel.advanceFrame(true);
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            drawScrollingText(g, (items[menuCursor][1] + "^"), 130, 60, left + infoBox[0] + 10, top + infoBox[1] + 10, 0xffffff);
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // Moving is blocked while a purchase is being confirmed. Before it moves, the cursor
        // resets the quantity and the count of the row it leaves back to 1.
        if (GameCanvas.getInstance().isUpPrev() && !purchaseConfirm) {
            cursorSprites[0].frame = 0;
            UiPainter.quantity = 1;
            UiPainter.selectionCounts[menuCursor] = 1;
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
                UiPainter.selectionCounts[menuCursor] = 1;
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
                                if (deferredOp == 71) {
                                    this.enterState(deferredOp);
                                } else {
                                    this.enterState(-1);
                                }
                            } else {
                                // Outside mode 2, a pending op of 72 is not resumed and becomes
                                // -1. In mode 2, only op 71 is resumed.
                                if (deferredOp == 72) {
                                    deferredOp = -1;
                                }
                                this.enterState(deferredOp);
                            }
                        } else {
                            // Soft right during a confirmation only cancels it and leaves the shop
                            // open.
                            confirmOverwrite = false;
                            messageShown = false;
                            purchaseConfirm = false;
                            messageCounter = 0;
                            UiPainter.quantity = 1;
                            UiPainter.selectionCounts[menuCursor] = (byte) UiPainter.quantity;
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

                        UiPainter.selectionCounts[menuCursor] = 1;
                        UiPainter.quantity = 1;
                    }
                }
            }
        }
    }

    //分页显示文本，上下键翻页
    static final void drawPagedText(Graphics g, String s, int x, int y) {
        if (showMessage) {
            GameUtil.wrapTextDebug(s, screenWidth - 20);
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

            // lastHpSum serves here as the current page index. drawScrollingText resets the same
            // field to 0 whenever it re-wraps text, so the two share one offset.
            if (lastHpSum < lastPage) {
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
        int line = lastHpSum * linesPerPage;
        while (line < lastHpSum * linesPerPage + visibleLines) {
            g.drawString(GameUtil.debugLines[line], x, y + (line - lastHpSum * linesPerPage) * (GameUtil.fontHeight + 10), 0);
            line++;
        }
        //2.翻页
        if (GameCanvas.getInstance().isUpSaved()) {
            if (lastHpSum > 0) {
                lastHpSum--;
            } else {
                lastHpSum = lastPage;
            }
        } else if (GameCanvas.getInstance().isDownSaved()) {
            if (lastHpSum < lastPage) {
                lastHpSum++;
            } else {
                lastHpSum = 0;
            }
        }
    }

    final void drawScrollingText(Graphics g, String s, int width, int height, int x, int y, int color) {
        int lineGap = 5;
        int lineStep = GameUtil.fontHeight + 5;
        g.setFont(GameUtil.font);
        // The clip stays set to the text box on return, so callers reset it to the full screen
        // before drawing anything else.
        g.setClip(x, y, width, height);
        // The text is re-wrapped only when needsRedraw is set, and the scroll state is reset with
        // it. Callers set needsRedraw whenever the shown entry changes.
        if (needsRedraw) {
            GameUtil.wrapText(s, width);
            needsRedraw = false;
            lastHpSum = 0;
            cursorX = 0;
        }
        g.setColor(color);
        int line = 0;
        while (line < GameUtil.lineCount) {
            // Each line is shifted up by whole lines for the page offset and by cursorX pixels for
            // the auto-scroll.
            g.drawString(GameUtil.lines[line], x, y + line * (GameUtil.fontHeight + lineGap) - lineStep * lastHpSum - cursorX * 1, 0);
            line++;
        }

        // Auto-scroll only runs when the wrapped text is taller than the box. For example, 6 lines
        // at font 12 give 6 * 17 = 102 > 60. The offset grows one pixel per call and restarts at 0
        // after the whole text height has passed.
        if (GameUtil.lineCount * (GameUtil.fontHeight + lineGap) > height) {
            if (cursorX * 1 < GameUtil.lineCount * (GameUtil.fontHeight + lineGap)) {
                ++cursorX;
            } else {
                cursorX = 0;
            }
        }

    }

    final void drawCenteredLines(Graphics g, String s, int width, int height, int x, int y, int color) {
        // The text is re-wrapped only while showMessage is set, and that flag is cleared here.
        // drawConfirmDialog sets it on every call, so its text is re-wrapped on each frame.
        if (showMessage) {
            GameUtil.wrapTextDebug(s, width);
            showMessage = false;
        }

        g.setFont(GameUtil.font);
        g.setColor(color);
        int line = 0;
        while (line < GameUtil.debugLineCount) {
            // Each line is centered on the screen's horizontal middle, so x does not move the
            // text.
            int lineX = screenWidth / 2 - UiPainter.smallFont.stringWidth(GameUtil.debugLines[line]) / 2;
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
                loadFile("/Image/2.mid");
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
        if (System.currentTimeMillis() - lastTick2 >= frameInterval) {
            lastTick2 = System.currentTimeMillis();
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
            lastTick2 = 0L;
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
        if (System.currentTimeMillis() - lastTick2 >= frameInterval) {
            lastTick2 = System.currentTimeMillis();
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
                lastTick2 = 0L;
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
            drawScrollingText(g, (pageItemsA[menuCursor][1] + "^"), 130, 60, left + infoBox[0] + 10, top + infoBox[1] + 10, 0xffffff);
        } else {
            drawScrollingText(g, (pageItemsB[menuCursor][1] + "^"), 130, 60, left + infoBox[0] + 10, top + infoBox[1] + 10, 0xffffff);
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
                            // named by bgmList at the same index.
                            placeholders[fileIndex] = slotNames[fileIndex];
                            GameUtil.saveSettings();

                            GameUtil.saveGame(bgmList[fileIndex]);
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
                        GameUtil.saveGame(bgmList[fileIndex]);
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




}
