/*
 * Draws menu chrome and lists with MIDP Graphics: framed boxes and panels, paged rows of text,
 * card images or strip frames, slider knobs, progress bars, message boxes, title bars and scroll
 * panels. The four list methods share one paging scheme. Each row gets an even share of the area
 * height, or a minimum height when that share is too small, and only the page holding the selected
 * index is drawn and stored in page. Art and screen state come from FightScene statics and key
 * presses from GameCanvas, so drawTableRows and drawTitledScreen also change selection state while
 * drawing. The font metrics, quantities and bar width are static and are set up once in the static
 * initializer.
 */
package Main;

import game.render.GameUtil;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiPainter implements GameData {
    /**
     * Page drawn by the most recent list call, computed as selected / perPage; each list call
     * overwrites it.
     */
    int page;
    static Font font;
    static int fontHeight;
    /**
     * Grows by one per list draw while factor * animStep is below panelWidth + 20, so with factor
     * 4 and a 100-pixel panel it stops at 30.
     */
    int animStep;
    int factor = 4;
    /**
     * Quantities shown and edited by drawTableRows, indexed by the same row index as rows, so the
     * rows passed there must have no more entries than this array.
     */
    static byte[] quantities;
    /**
     * Full pixel width of every progress bar; drawProgressBar scales its fill to it.
     */
    public static int barWidth;
    /**
     * Index into the two options drawn by drawTitledScreen; up and down wrap it around both ends.
     */
    public static int selectedOption;
    /**
     * A single value shared by all rows; each left or right press in drawTableRows writes it into
     * the selected row's slot.
     */
    static int quantity;
    public static UiPainter instance;

    /**
     * The fill is inset by 2 pixels, then a one-pixel outline in outerColor and a two-pixel inner
     * border in innerColor are drawn on top of it.
     */
    public final void drawFramedBox(final Graphics g, final int x, final int y, final int width, final int height, final int fillColor, final int outerColor, final int innerColor, final boolean flag) {
        g.setColor(fillColor);
        // The fill spans x+2 to x+width-1, and drawRect covers width+1 pixels, so the outline
        // below ends on the same right and bottom edge.
        g.fillRect(x + 2, y + 2, width - 2, height - 2);
        g.setColor(outerColor);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(innerColor);
        // Two nested one-pixel rectangles at offsets 2 and 3 make the inner border two pixels
        // thick.
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
    }
    
    /**
     * Cuts the image into quarters and pins each one to the matching corner of the box, so a 16x16
     * image puts an 8x8 piece in each corner. With an odd size the last column or row of the image
     * is dropped.
     */
    final void drawImageCorners(final Graphics g, final Image image, final int x, final int y, final int width, final int height) {
        final int halfWidth = image.getWidth() / 2;
        final int halfHeight = image.getHeight() / 2;
        FightScene.drawClippedImage(g, image, x, y, 0, 0, halfWidth, halfHeight);
        FightScene.drawClippedImage(g, image, x + width - halfWidth, y, halfWidth, 0, halfWidth, halfHeight);
        FightScene.drawClippedImage(g, image, x, y + height - halfHeight, 0, halfHeight, halfWidth, halfHeight);
        FightScene.drawClippedImage(g, image, x + width - halfWidth, y + height - halfHeight, halfWidth, halfHeight, halfWidth, halfHeight);
    }
    
    public final void drawFramedPanel(final Graphics g, final Image image, final int x, final int y, final int width, final int height, final boolean flag, final int fillColor, final int outerColor, final int innerColor) {
        // The box is drawn first so the corner pieces land on top of it; a null image gives a
        // plain box.
        this.drawFramedBox(g, x, y, width, height, fillColor, outerColor, innerColor, flag);
        if (image != null) {
            this.drawImageCorners(g, image, x, y, width, height);
        }
    }
    
    /**
     * Draws the current page of one column of rows and returns the row height used. With
     * areaHeight 100, 12 rows and fontHeight 12, the even share of 8 is below 22. Rows are then 22
     * high, perPage is 4 and lastPage is 3, lowered to 2 because 12 divides evenly. A selected
     * index of 9 shows page 2, rows 8 to 11.
     */
    public final int drawTableRows(final Graphics g, final String[][] rows, final int column, final int x, final int y, final int panelWidth, final int areaHeight, final int selected, final boolean centered, final int style) {
        g.setFont(UiPainter.font);
        int lastPage = 0;
        final int fitHeight = areaHeight / rows.length;
        int perPage = rows.length;
        int rowHeight;
        // rows must be non-empty, and when rows fall back to the minimum height, areaHeight must
        // fit at least one such row; otherwise a divisor is 0 and ArithmeticException is thrown.
        if (fitHeight < UiPainter.fontHeight + 10) {
            rowHeight = UiPainter.fontHeight + 10;
            perPage = areaHeight / rowHeight;
            lastPage = rows.length / perPage;
            if (rows.length % perPage == 0 && lastPage != 0) {
                --lastPage;
            }
        }
        else {
            rowHeight = fitHeight;
        }
        this.page = selected / perPage;
        int end = perPage + this.page * perPage;
        // A last page that is not full stops at the final row: with 10 rows and 4 per page, page 2
        // ends at 8 + 2 = 10.
        if (this.page == lastPage && rows.length % perPage != 0) {
            end = this.page * perPage + rows.length % perPage;
        }
        if (this.factor * this.animStep < panelWidth + 20) {
            ++this.animStep;
        }
        for (int i = 0 + this.page * perPage; i < end; ++i) {
            int textX;
            if (centered) {
                textX = x + panelWidth / 2 - UiPainter.font.stringWidth(rows[i][column]) / 2;
            }
            else {
                textX = x + 18;
            }
            // Centres the text in its slot on the page: with y 40, rowHeight 22 and fontHeight 12,
            // the second row on the page is drawn at 40 + 11 - 6 + 22 = 67.
            final int textY = y + rowHeight / 2 - UiPainter.fontHeight / 2 + rowHeight * (i - this.page * perPage);
            switch (style) {
                case 0: {
                    if (i == selected) {
                        g.setColor(15697266);
                        // The highlight starts 2 pixels above the text, is 4 pixels taller than
                        // the font and is inset 4 pixels from each side of the panel.
                        g.fillRect(x + 4, textY - 2, panelWidth - 8, UiPainter.fontHeight + 4);
                    }
                    g.setColor(16777215);
                    g.drawString(rows[i][column], textX, textY, 0);
                    break;
                }
                case 1: {
                    if (i == selected) {
                        // The cursor sprite sits 17 pixels below the text top and advances one
                        // frame per call, so it animates only while the list keeps being drawn.
                        FightScene.cursorSprites[0].setPosition(textX, textY + 17);
                        FightScene.cursorSprites[0].drawFrameCollect(g);
                        FightScene.cursorSprites[0].advanceFrame(false);
                    }
                    g.setColor(7685632);
                    g.drawString(rows[i][column], textX, textY, 0);
                    // The arrow column is measured from the width of rows[0][0], not this row's
                    // text, so the arrows and quantities line up across all rows.
                    final int arrowX = textX + UiPainter.font.stringWidth(rows[0][0]) + 20;
                    final int arrowY = textY;
                    final int width = FightScene.arrowImage2.getWidth();
                    final int height = FightScene.arrowImage2.getHeight();
                    if (!centered) {
                        // Draws the left half of the arrow image, then the quantity, then the
                        // right half, then column 2. Rows therefore need at least three columns
                        // when centered is false.
                        FightScene.drawClippedImage(g, FightScene.arrowImage2, arrowX, arrowY + GameData.fontHeight / 2 - height / 2, 0, 0, width / 2, height);
                        final int valueX = arrowX + (width / 2 + 5);
                        g.drawString("" + UiPainter.quantities[i], valueX, textY, 0);
                        FightScene.drawClippedImage(g, FightScene.arrowImage2, valueX + (UiPainter.font.stringWidth(String.valueOf(UiPainter.quantities[i])) + 5), arrowY + GameData.fontHeight / 2 - height / 2, width / 2, 0, width / 2, height);
                        g.drawString(rows[i][2], valueX + (UiPainter.font.stringWidth(String.valueOf(UiPainter.quantities[i])) + 5) + width / 2 + 2, textY, 0);
                    }
                    // Only rows before taskCount - 1 get okImage, placed at x 150, and only when
                    // activeDialog is 6 and activeTab is 0.
                    if (FightScene.activeDialog == 6 && FightScene.activeTab == 0 && i < FightScene.taskCount - 1) {
                        g.drawImage(FightScene.okImage, 150, arrowY + GameData.fontHeight / 2 - height / 2 - FightScene.okImage.getHeight() / 2, 0);
                        break;
                    }
                    break;
                }
            }
        }
        // Left/right changes the quantity of the selected row, kept within 1..9
        if (!centered) {
            // Keys are read after the rows are drawn, so a new quantity shows on the next call. No
            // edit happens while purchaseConfirm is set.
            if (GameCanvas.getInstance().isLeftPrev() && !FightScene.purchaseConfirm) {
                --UiPainter.quantity;
                if (UiPainter.quantity < 1) {
                    UiPainter.quantity = 1;
                }
                UiPainter.quantities[selected] = (byte)UiPainter.quantity;
            }
            else if (GameCanvas.getInstance().isRightPrev() && !FightScene.purchaseConfirm) {
                // At 9 the value stays put but is still written back to the selected slot.
                if (UiPainter.quantity < 9) {
                    ++UiPainter.quantity;
                }
                UiPainter.quantities[selected] = (byte)UiPainter.quantity;
            }
        }
        return rowHeight;
    }
    
    /**
     * Uses the same paging as drawTableRows, but over a plain string array and without returning
     * the row height. Style 2 lowers the minimum row spacing from 10 to 5, so with fontHeight 12
     * its rows need only 17 pixels.
     */
    public final void drawStringList(final Graphics g, final String[] items, final int x, final int y, final int panelWidth, final int areaHeight, final int selected, final boolean centered, final int style) {
        g.setFont(UiPainter.font);
        int lastPage = 0;
        int spacing = 10;
        if (style == 2) {
            spacing = 5;
        }
        final int fitHeight = areaHeight / items.length;
        int perPage = items.length;
        int rowHeight;
        if (fitHeight < UiPainter.fontHeight + spacing) {
            rowHeight = UiPainter.fontHeight + spacing;
            perPage = areaHeight / rowHeight;
            lastPage = items.length / perPage;
            if (items.length % perPage == 0 && lastPage != 0) {
                --lastPage;
            }
        }
        else {
            rowHeight = fitHeight;
        }
        this.page = selected / perPage;
        int end = perPage + this.page * perPage;
        if (this.page == lastPage && items.length % perPage != 0) {
            end = this.page * perPage + items.length % perPage;
        }
        if (this.factor * this.animStep < panelWidth + 20) {
            ++this.animStep;
        }
        for (int i = 0 + this.page * perPage; i < end; ++i) {
            int textX;
            if (centered) {
                textX = x + panelWidth / 2 - UiPainter.font.stringWidth(items[i]) / 2;
            }
            else {
                textX = x;
            }
            final int textY = y + rowHeight / 2 - UiPainter.fontHeight / 2 + rowHeight * (i - this.page * perPage);
            switch (style) {
                case 0: {
                    // No highlight bar is drawn while gameMode is 4.
                    if (FightScene.gameMode != 4 && i == selected) {
                        g.setColor(15697266);
                        g.fillRect(x + 4, textY - 2, panelWidth - 8, UiPainter.fontHeight + 4);
                    }
                    g.setColor(16777215);
                    g.drawString(items[i], textX, textY, 0);
                    break;
                }
                case 1: {
                    if (i == selected) {
                        FightScene.cursorSprites[0].setPosition(textX, textY + 17);
                        FightScene.cursorSprites[0].drawFrameCollect(g);
                        FightScene.cursorSprites[0].advanceFrame(false);
                    }
                    g.setColor(7685632);
                    g.drawString(items[i], textX, textY, 0);
                    break;
                }
                case 2: {
                    final int labelX = textX + 15;
                    int labelOffset = 0;
                    // On a 320-pixel-wide screen the label column moves 44 pixels right.
                    if (FightScene.screenWidth == 320) {
                        labelOffset = 44;
                    }
                    // labels is indexed by the item index i, so style 2 lists can hold at most
                    // three items before an ArrayIndexOutOfBoundsException.
                    final String[] labels = { "\u4e00:", "\u4e8c:", "\u4e09:" };
                    if (i == selected) {
                        final int width = FightScene.arrowImage2.getWidth();
                        final int height = FightScene.arrowImage2.getHeight();
                        // The two arrow halves frame the selected item, the left half ending 4
                        // pixels before the text and the right half starting 4 pixels after it.
                        FightScene.drawClippedImage(g, FightScene.arrowImage2, labelX - width / 2 - 4, textY + GameData.fontHeight / 2 - height / 2, 0, 0, width / 2, height);
                        FightScene.drawClippedImage(g, FightScene.arrowImage2, labelX + UiPainter.font.stringWidth(items[i]) + 4, textY + GameData.fontHeight / 2 - height / 2, width / 2, 0, width / 2, height);
                    }
                    g.setColor(7685632);
                    g.drawString(labels[i], 30 + labelOffset, textY, 0);
                    g.drawString(items[i], labelX, textY, 0);
                    break;
                }
            }
        }
    }
    
    /**
     * Pages through card indices the same way as the text lists and draws FightScene.cardImages
     * entries at x. An index of -1 leaves its row blank but still uses up its slot.
     */
    public final void drawImageIndexList(final Graphics g, final int[] indices, final int x, final int y, final int areaHeight, final int selected) {
        g.setFont(UiPainter.font);
        int lastPage = 0;
        final int fitHeight = areaHeight / indices.length;
        int perPage = indices.length;
        int rowHeight;
        if (fitHeight < UiPainter.fontHeight + 10) {
            rowHeight = UiPainter.fontHeight + 10;
            perPage = areaHeight / rowHeight;
            lastPage = indices.length / perPage;
            if (indices.length % perPage == 0 && lastPage != 0) {
                --lastPage;
            }
        }
        else {
            rowHeight = fitHeight;
        }
        this.page = selected / perPage;
        int end = perPage + this.page * perPage;
        if (this.page == lastPage && indices.length % perPage != 0) {
            end = this.page * perPage + indices.length % perPage;
        }
        final int imageX = x;
        for (int i = 0 + this.page * perPage; i < end; ++i) {
            // Positions images with the text centring formula, so each card's top sits where a
            // line of text would start.
            final int imageY = y + rowHeight / 2 - UiPainter.fontHeight / 2 + rowHeight * (i - this.page * perPage);
            if (indices[i] != -1) {
                g.drawImage(FightScene.cardImages[indices[i]], imageX, imageY, 0);
            }
        }
    }
    
    /**
     * Treats image as a vertical strip of frameCount equal frames and draws frame i in row i,
     * centred across the panel. The minimum row is one frame height plus 5. Returns where the last
     * visible frame was drawn, or x and y + rowHeight/2 when the page is empty.
     */
    public final int[] drawImageStrip(final Graphics g, final Image image, final int frameCount, final int x, final int y, final int panelWidth, final int areaHeight, final int selected) {
        g.setFont(UiPainter.font);
        int lastPage = 0;
        final int frameHeight = image.getHeight() / frameCount;
        final int fitHeight = areaHeight / frameCount;
        int perPage = frameCount;
        int rowHeight;
        if (fitHeight < frameHeight + 5) {
            rowHeight = frameHeight + 5;
            perPage = areaHeight / rowHeight;
            lastPage = frameCount / perPage;
            if (frameCount % perPage == 0 && lastPage != 0) {
                --lastPage;
            }
        }
        else {
            rowHeight = fitHeight;
        }
        this.page = selected / perPage;
        int end = perPage + this.page * perPage;
        if (this.page == lastPage && frameCount % perPage != 0) {
            end = this.page * perPage + frameCount % perPage;
        }
        int itemX = x;
        int itemY = y + rowHeight / 2;
        if (this.factor * this.animStep < panelWidth + 20) {
            ++this.animStep;
        }
        for (int i = 0 + this.page * perPage; i < end; ++i) {
            g.setColor(16777215);
            itemX = x + panelWidth / 2 - image.getWidth() / 2;
            // Subtracts 4, half the length of the 9-character literal, not half of a font or frame
            // height.
            itemY = y + rowHeight / 2 - "ui_select".length() / 2 + rowHeight * (i - this.page * perPage);
            // The cursor is drawn only while FightScene.animIndex is 0.
            if (i == selected && FightScene.animIndex == 0) {
                FightScene.cursorSprites[0].setPosition(itemX + 4, itemY + 17 + 1);
                FightScene.cursorSprites[0].drawFrameCollect(g);
                FightScene.cursorSprites[0].advanceFrame(false);
            }
            // Frame i is read from source y i * frameHeight: with a 60-pixel strip of 3 frames,
            // frame 2 comes from rows 40 to 59.
            FightScene.drawClippedImage(g, image, itemX, itemY, 0, i * frameHeight, image.getWidth(), frameHeight);
        }
        return new int[] { itemX, itemY };
    }
    
    public final void drawBackground(final Graphics g, final int x, final int y, final int width, final int height) {
        if (FightScene.pixels != null) {
            // Copies FightScene.pixels with alpha processing and a scan length of width, so the
            // array must hold at least width * height values. Without pixels the area is filled
            // with colour 0.
            g.drawRGB(FightScene.pixels, 0, width, x, y, width, height, true);
            return;
        }
        g.setColor(0);
        g.fillRect(x, y, width, height);
    }
    
    /**
     * Created on first call and reused afterward, so page and animStep carry over between draws.
     */
    public static final UiPainter getInstance() {
        if (UiPainter.instance == null) {
            UiPainter.instance = new UiPainter();
        }
        return UiPainter.instance;
    }
    
    public final void drawSliderKnob(final Graphics g, final int frame, final int x, final int y, final int style) {
        if (style == 0) {
            // Style 0 draws uiImages[16] under the knob; other styles draw the knob alone.
            g.drawImage(FightScene.uiImages[16], x, y, 0);
        }
        // uiImages[17] holds three stacked frames: with a 30-pixel-tall image, frame 2 is taken
        // from rows 20 to 29.
        FightScene.drawClippedImage(g, FightScene.uiImages[17], x, y, 0, frame * FightScene.uiImages[17].getHeight() / 3, FightScene.uiImages[17].getWidth(), FightScene.uiImages[17].getHeight() / 3);
    }
    
    final void drawFrameSprite(final Graphics g, final Image image, final int x, final int y, final int frame, final int slotFrame) {
        // The icon sheet is cut into 12 equal columns, or 5 for uiImages[23], and the slot sheet
        // uiImages[20] into 6. The chosen icon is centred on the chosen slot.
        int iconWidth = image.getWidth() / 12;
        final int iconHeight = image.getHeight();
        final int slotWidth = FightScene.uiImages[20].getWidth() / 6;
        final int slotHeight = FightScene.uiImages[20].getHeight();
        if (image == FightScene.uiImages[23]) {
            iconWidth = image.getWidth() / 5;
        }
        FightScene.drawClippedImage(g, FightScene.uiImages[20], x, y, slotWidth * slotFrame, 0, slotWidth, slotHeight);
        FightScene.drawClippedImage(g, image, x + slotWidth / 2 - iconWidth / 2, y + slotHeight / 2 - iconHeight / 2, frame * iconWidth, 0, iconWidth, iconHeight);
    }
    
    final void drawProgressBar(final Graphics g, final int x, final int y, int value, final int max, final int style) {
        if (value > max) {
            value = max;
        }
        // Scales the clamped value to the bar: 7 of 20 with barWidth 36 gives 252 / 20 = 12
        // pixels. max must not be 0.
        final int fillWidth = value * UiPainter.barWidth / max;
        g.setColor(3748921);
        g.fillRect(x, y, UiPainter.barWidth, 4);
        // Each style fills 1-, 2- and 1-pixel bands over the 4-pixel track; any other style shows
        // only the empty track.
        if (style == 0) {
            g.setColor(16750236);
            g.fillRect(x, y, fillWidth, 1);
            g.setColor(16733530);
            g.fillRect(x, y + 1, fillWidth, 2);
            g.setColor(12403511);
            g.fillRect(x, y + 3, fillWidth, 1);
        }
        else if (style == 1) {
            g.setColor(13561855);
            g.fillRect(x, y, fillWidth, 1);
            g.setColor(5930495);
            g.fillRect(x, y + 1, fillWidth, 2);
            g.setColor(1588413);
            g.fillRect(x, y + 3, fillWidth, 1);
        }
        else if (style == 2) {
            g.setColor(11269545);
            g.fillRect(x, y, fillWidth, 1);
            g.setColor(973064);
            g.fillRect(x, y + 1, fillWidth, 2);
            g.setColor(688135);
            g.fillRect(x, y + 3, fillWidth, 1);
        }
    }
    
    public final void drawMessageBox(final Graphics g, final String message) {
        final int boxWidth = FightScene.screenWidth - 40;
        // showMessage is set on every call, so each box re-wraps its own message and never shows
        // lines that another text left in GameUtil.debugLines. The flag is then cleared.
        FightScene.showMessage = true;
        if (FightScene.showMessage) {
            // Wraps to boxWidth - 10, leaving room for the 10-pixel text inset used below.
            GameUtil.wrapTextDebug(message + "^", boxWidth - 10);
            FightScene.showMessage = false;
        }
        // The box grows with the number of wrapped lines, allowing fontHeight + 10 per line.
        final int boxHeight = GameUtil.debugLineCount * (GameData.fontHeight + 10);
        // boxWidth is screenWidth - 40, so boxX works out to 20 and the box is centred vertically
        // on the screen.
        final int boxX = FightScene.screenWidth / 2 - boxWidth / 2;
        final int boxY = FightScene.screenHeight / 2 - boxHeight / 2;
        g.setClip(0, 0, FightScene.screenWidth, FightScene.screenHeight);
        // The framed panel spans the full screen width from x 0, while the text is placed from
        // boxX + 10 inside it.
        this.drawFramedPanel(g, FightScene.uiImages[0], 0, boxY, FightScene.screenWidth, boxHeight, false, 16777215, 0xAF7632, 15709554);
        FightScene.getInstance().drawCenteredLines(g, message, boxWidth, boxHeight, boxX + 10, boxY + 5, 7685632);
    }
    
    /**
     * Puts uiImages[13] caps at both ends and fills the band between them, inset 6 pixels top and
     * bottom, with three nested outlines. A 200-pixel bar with 20-pixel caps gets a 160-pixel
     * band.
     */
    public final void drawTitleBar(final Graphics g, final int x, final int y, final int totalWidth) {
        final int width = FightScene.uiImages[13].getWidth();
        final int height = FightScene.uiImages[13].getHeight();
        g.drawImage(FightScene.uiImages[13], x, y, 0);
        g.drawImage(FightScene.uiImages[13], x + totalWidth - width, y, 0);
        g.setColor(16773086);
        g.fillRect(x + width, y + 6, totalWidth - width * 2, height - 12);
        g.setColor(5321759);
        g.drawRect(x + width, y + 6, totalWidth - width * 2, height - 12);
        g.setColor(13947080);
        g.drawRect(x + width + 1, y + 6 + 1, totalWidth - width * 2 - 2, height - 12 - 2);
        g.setColor(15709555);
        g.drawRect(x + width + 2, y + 6 + 2, totalWidth - width * 2 - 4, height - 12 - 4);
    }
    
    public final void drawTitledScreen(final Graphics g, final int textX, final int textY, final String text) {
        final int wrapWidth = FightScene.screenWidth - 20;
        // Text is re-wrapped only when needsRedraw is set, and the flag is cleared so later frames
        // reuse the wrapped lines.
        if (FightScene.needsRedraw) {
            GameUtil.wrapText(text + "^", wrapWidth - 10);
            FightScene.needsRedraw = false;
        }
        g.setClip(0, 0, FightScene.screenWidth, FightScene.screenHeight);
        this.drawFramedPanel(g, FightScene.uiImages[0], 0, 0, FightScene.screenWidth, FightScene.screenHeight, false, 16777215, 0xAF7632, 15709554);
        // When actionCode2 is 4, two options are listed at the top and the selected one is drawn
        // again over them in colour 16711680. The text then starts at y 100, and up or down keys
        // change the selection.
        if (FightScene.actionCode2 == 4) {
            final String[] options = { "\u6781\u54c1\u9752\u9f99", "\u521d\u7ea7\u9752\u9f99" };
            for (int i = 0; i < options.length; ++i) {
                g.drawString(options[i], FightScene.screenWidth / 2 - UiPainter.font.stringWidth(options[i]) / 2, 5 + (GameData.fontHeight + 10) * i, 0);
            }
            g.setColor(16711680);
            g.drawString(options[UiPainter.selectedOption], FightScene.screenWidth / 2 - UiPainter.font.stringWidth(options[UiPainter.selectedOption]) / 2, 5 + (GameData.fontHeight + 10) * UiPainter.selectedOption, 0);
            FightScene.getInstance().drawWrappedText(g, text, FightScene.screenWidth, FightScene.screenHeight - 20 - 100, textX, 100, 7685632);
            if (GameCanvas.getInstance().isUpPrev()) {
                if (UiPainter.selectedOption > 0) {
                    --UiPainter.selectedOption;
                }
                else {
                    UiPainter.selectedOption = options.length - 1;
                }
                // Setting needsRedraw makes the next call wrap the text again after the selection
                // changes.
                FightScene.needsRedraw = true;
                // Returning here means a down press is not checked in the same call as an up
                // press.
                return;
            }
            if (GameCanvas.getInstance().isDownPrev()) {
                if (UiPainter.selectedOption < options.length - 1) {
                    ++UiPainter.selectedOption;
                }
                else {
                    UiPainter.selectedOption = 0;
                }
                FightScene.needsRedraw = true;
            }
            return;
        }
        else {
            FightScene.getInstance().drawWrappedText(g, text, FightScene.screenWidth, FightScene.screenHeight - 30, textX, textY, 7685632);
        }
    }
    
    public final void drawScrollPanel(final Graphics g, final int x, final int y, final int height) {
        // Layout mode 2 ignores x, y and height and draws a flat frame over the whole screen.
        if (FightScene.layoutMode == 2) {
            g.setColor(16775663);
            g.fillRect(0, 0, FightScene.screenWidth, FightScene.screenHeight);
            g.setColor(13408512);
            g.drawRect(0, 0, FightScene.screenWidth - 1, FightScene.screenHeight - 1);
            g.setColor(16763695);
            g.drawRect(1, 1, FightScene.screenWidth - 3, FightScene.screenHeight - 3);
            return;
        }
        // Rounds up to whole side tiles: a height of 50 with 16-pixel tiles gives 4 rows, 64
        // pixels tall.
        int rows = height / FightScene.uiImages[14].getHeight();
        if (height % FightScene.uiImages[14].getHeight() != 0) {
            ++rows;
        }
        g.setColor(16775663);
        // Fills the body between the two side-tile columns, 7 pixels in from each edge of the
        // header image.
        g.fillRect(x + 7 + FightScene.uiImages[14].getWidth(), y + FightScene.uiImages[12].getHeight(), FightScene.uiImages[12].getWidth() - 14 - FightScene.uiImages[14].getWidth() * 2, rows * FightScene.uiImages[14].getHeight());
        // On a 320-pixel-wide screen the header and footer images are skipped, and the
        // uiImages[10] halves go to the bottom screen corners instead.
        if (FightScene.screenWidth != 320) {
            g.drawImage(FightScene.uiImages[12], x, y, 0);
        }
        final int bodyY = y + FightScene.uiImages[12].getHeight();
        final int leftX = x + 7;
        final int rightX = leftX - 7 + FightScene.uiImages[12].getWidth() - 7 - FightScene.uiImages[14].getWidth();
        for (int i = 0; i < rows; ++i) {
            g.drawImage(FightScene.uiImages[14], leftX, bodyY + i * FightScene.uiImages[14].getHeight(), 0);
            FightScene.drawTiledImage(g, FightScene.uiImages[14], rightX, bodyY + i * FightScene.uiImages[14].getHeight(), 0, 0, FightScene.uiImages[14].getWidth(), FightScene.uiImages[14].getHeight());
        }
        if (FightScene.screenWidth != 320) {
            // Transform 1 is TRANS_MIRROR_ROT180, which flips the header image upside down so it
            // serves as the footer under the last tile row.
            g.drawRegion(FightScene.uiImages[12], 0, 0, FightScene.uiImages[12].getWidth(), FightScene.uiImages[12].getHeight(), 1, x, bodyY + rows * FightScene.uiImages[14].getHeight(), 0);
            // The two halves of uiImages[10] sit 12 pixels in from the left and right ends of the
            // footer.
            FightScene.drawClippedImage(g, FightScene.uiImages[10], x + 12, bodyY + rows * FightScene.uiImages[14].getHeight(), 0, 0, FightScene.uiImages[10].getWidth() / 2, FightScene.uiImages[10].getHeight());
            FightScene.drawClippedImage(g, FightScene.uiImages[10], x + FightScene.uiImages[12].getWidth() - 12 - FightScene.uiImages[10].getWidth() / 2, bodyY + rows * FightScene.uiImages[14].getHeight(), FightScene.uiImages[10].getWidth() / 2, 0, FightScene.uiImages[10].getWidth() / 2, FightScene.uiImages[10].getHeight());
            return;
        }
        FightScene.drawClippedImage(g, FightScene.uiImages[10], 5, FightScene.screenHeight - FightScene.uiImages[10].getHeight(), 0, 0, FightScene.uiImages[10].getWidth() / 2, FightScene.uiImages[10].getHeight());
        FightScene.drawClippedImage(g, FightScene.uiImages[10], 320 - FightScene.uiImages[10].getWidth() / 2 - 5, FightScene.screenHeight - FightScene.uiImages[10].getHeight(), FightScene.uiImages[10].getWidth() / 2, 0, FightScene.uiImages[10].getWidth() / 2, FightScene.uiImages[10].getHeight());
    }
    
    static {
        // One quantity slot for each entry in ITEM_TABLE. quantity starts at 1, the lowest allowed
        // value.
        UiPainter.quantities = new byte[GameData.ITEM_TABLE.length];
        // Font.getFont(0, 0, 8) is the system face, plain style and small size; its height is
        // cached for every row and text-centring calculation.
        UiPainter.font = Font.getFont(0, 0, 8);
        UiPainter.font.stringWidth("\u5979");
        UiPainter.fontHeight = UiPainter.font.getHeight();
        UiPainter.barWidth = 36;
        UiPainter.quantity = 1;
    }
}
