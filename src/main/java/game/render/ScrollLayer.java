/*
 * Keeps an off-screen tile image a few tiles larger than its viewport and treats it as a ring, so
 * scrolling needs fresh tiles only at the edge that came into view. scroll moves the view in
 * pixels. When the slack on one side drops below zero, it raises that side's dirty flag and
 * advances the wrapping column or row cursor; SpriteLayerManager then draws the new strips into
 * bufferGraphics and clears the flag. drawBuffer copies the wrapped window to the screen in up to
 * four pieces. A layer built with tiled false only tracks its scroll position.
 */
package game.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollLayer
{
	public short viewHeight;
	public short viewWidth;
	public short viewX;
	public short viewY;
	protected Image buffer;
	protected Graphics bufferGraphics;
	protected short bufferHeight;
	protected short bufferWidth;
	/**
	 * Buffer column slot that holds map column colIndex; it wraps within 0 to colSpan - 1.
	 */
	protected short colCursor;
	protected short colIndex;
	protected short colSpan;
	protected short drawX;
	protected short drawY;
	protected boolean dirtyBottom;
	protected boolean dirtyLeft;
	protected boolean dirtyRight;
	protected boolean dirtyTop;
	protected short rowCursor;
	protected short rowIndex;
	protected short rowSpan;
	/**
	 * Shared by every layer: each tiled constructor overwrites it with view tiles plus 2, one less
	 * than that layer's colSpan.
	 */
	protected static short visibleCols;
	protected static short visibleRows;
	public int scrollX;
	public int scrollY;
	protected short stripCols;
	protected short stripRows;
	/**
	 * Pixels of drawn slack on each side of the view inside the buffer; a negative gap means the
	 * view has run past the drawn tiles.
	 */
	private short leftGap;
	private short rightGap;
	private short topGap;
	private short bottomGap;
	protected short tileWidth;
	protected short tileHeight;
	/**
	 * Set per layer by the constructor; a non-tiled layer has no buffer.
	 */
	protected boolean tiled;

	public ScrollLayer(int x, int y, int width, int height, int tileWidth, int tileHeight, int bufferColor, boolean tiled)
	{
		this.viewX = (short) x;
		this.viewY = (short) y;
		this.viewWidth = (short) width;
		this.viewHeight = (short) height;
		this.tiled = tiled;
		if (!this.tiled)
		{
			return;
		}
		// Example: width 176 and tileWidth 16 give 13 visible columns, a colSpan of 14 and a
		// 224-pixel buffer.
		visibleCols = (short) (width / tileWidth + 2);
		visibleRows = (short) (height / tileHeight + 2);
		this.tileWidth = (short) tileWidth;
		this.tileHeight = (short) tileHeight;
		this.colSpan = (short) (width / tileWidth + 3);
		this.rowSpan = (short) (height / tileHeight + 3);
		this.bufferWidth = (short) ((width / tileWidth + 3) * tileWidth);
		this.bufferHeight = (short) ((height / tileHeight + 3) * tileHeight);
		this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
		this.bufferGraphics = this.buffer.getGraphics();
		// The buffer is filled with bufferColor so cells not yet drawn show that color.
		this.bufferGraphics.setColor(bufferColor);
		this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
		// reset derives the gaps from the buffer size, so it must run after bufferWidth and
		// bufferHeight are set.
		this.reset();
	}

	protected final int wrapColumn(int col)
	{
		if (col >= 0)
		{
			return col % this.colSpan;
		}
		// Java's % keeps the sign of the dividend, so a negative column is shifted up: -3 with
		// colSpan 14 gives 14 + (-3) = 11.
		return this.colSpan + col % this.colSpan;
	}

	protected final int wrapRow(int row)
	{
		if (row >= 0)
		{
			return row % this.rowSpan;
		}
		return this.rowSpan + row % this.rowSpan;
	}

	protected final int wrapPixelX(int x)
	{
		if (x >= 0)
		{
			return x % this.bufferWidth;
		}
		return this.bufferWidth + x % this.bufferWidth;
	}

	protected final int wrapPixelY(int y)
	{
		if (y >= 0)
		{
			return y % this.bufferHeight;
		}
		return this.bufferHeight + y % this.bufferHeight;
	}

	final void releaseImage()
	{
		this.buffer = null;
	}

	protected final void reset()
	{
		this.scrollX = 0;
		this.scrollY = 0;
		this.leftGap = 0;
		// With a 224-pixel buffer and a 176-pixel view this leaves 48 pixels of slack on the
		// right.
		this.rightGap = (short) (this.bufferWidth - this.viewWidth);
		this.topGap = 0;
		this.bottomGap = (short) (this.bufferHeight - this.viewHeight);
		this.drawX = 0;
		this.drawY = 0;
		this.stripCols = 0;
		this.stripRows = 0;
		this.colIndex = 0;
		this.rowIndex = 0;
		this.colCursor = 0;
		this.rowCursor = 0;
	}

	public final void scroll(int dx, int dy)
	{
		this.scrollX += dx;
		this.scrollY += dy;
		if (!this.tiled)
		{
			return;
		}
		// The gaps follow the raw scroll first; the blocks below correct them by whole tiles.
		this.leftGap += dx;
		this.rightGap -= dx;
		this.topGap += dy;
		this.bottomGap -= dy;
		// Strip counts are cleared on each call, so they describe only this step.
		this.stripCols = 0;
		this.stripRows = 0;
		// drawX and drawY are the buffer pixels that appear at the view's top-left corner.
		this.drawX = (short) this.wrapPixelX(this.scrollX);
		this.drawY = (short) this.wrapPixelY(this.scrollY);
		if (this.rightGap < 0)
		{
			this.dirtyRight = true;
			// Example: tileWidth 16, rightGap 48 and dx 50 leave rightGap at -2, so 2 / 16 + 1 = 1
			// column; the gaps then become 14 on the right and 34 on the left.
			this.stripCols = (short) (Math.abs(this.rightGap) / this.tileWidth + 1);
			this.colIndex += this.stripCols;
			this.colCursor = (short) this.wrapColumn(this.colCursor + this.stripCols);
			this.rightGap += this.tileWidth * this.stripCols;
			this.leftGap -= this.tileWidth * this.stripCols;
		}
		if (this.leftGap < 0)
		{
			this.dirtyLeft = true;
			this.stripCols = (short) (Math.abs(this.leftGap) / this.tileWidth + 1);
			this.colIndex -= this.stripCols;
			this.colCursor = (short) this.wrapColumn(this.colCursor - this.stripCols);
			this.leftGap += this.tileWidth * this.stripCols;
			this.rightGap -= this.tileWidth * this.stripCols;
		}
		if (this.bottomGap < 0)
		{
			this.dirtyBottom = true;
			this.stripRows = (short) (Math.abs(this.bottomGap) / this.tileHeight + 1);
			this.rowIndex += this.stripRows;
			this.rowCursor = (short) this.wrapRow(this.rowCursor + this.stripRows);
			this.bottomGap += this.tileHeight * this.stripRows;
			this.topGap -= this.tileHeight * this.stripRows;
		}
		if (this.topGap < 0)
		{
			this.dirtyTop = true;
			this.stripRows = (short) (Math.abs(this.topGap) / this.tileHeight + 1);
			this.rowIndex -= this.stripRows;
			this.rowCursor = (short) this.wrapRow(this.rowCursor - this.stripRows);
			this.topGap += this.tileHeight * this.stripRows;
			this.bottomGap -= this.tileHeight * this.stripRows;
		}
	}

	protected final void drawBuffer(Graphics g)
	{
		// w runs from drawX to the buffer's right edge, capped at the view; the rest, rightWidth,
		// wraps to buffer column 0. Example: bufferWidth 224, drawX 200 and viewWidth 176 give w
		// 24 and rightWidth 152.
		int w = this.bufferWidth - this.drawX;
		int h = this.bufferHeight - this.drawY;
		if (w > this.viewWidth)
		{
			w = this.viewWidth;
		}
		if (h > this.viewHeight)
		{
			h = this.viewHeight;
		}
		int rightWidth = this.viewWidth - w;
		int bottomHeight = this.viewHeight - h;
		if (w > 0 && h > 0)
		{
			// Top-left piece; the other three take the wrapped parts from buffer row 0, column 0
			// or both.
			GameUtil.drawSprite(g, this.buffer, this.drawX, this.drawY, w, h, this.viewX + 0, this.viewY + 0, 0, 0);
		}
		if (rightWidth > 0 && bottomHeight > 0)
		{
			GameUtil.drawSprite(g, this.buffer, 0, 0, rightWidth, bottomHeight, this.viewX + w, this.viewY + h, 0, 0);
		}
		if (w > 0 && bottomHeight > 0)
		{
			GameUtil.drawSprite(g, this.buffer, this.drawX, 0, w, bottomHeight, this.viewX + 0, this.viewY + h, 0, 0);
		}
		if (rightWidth > 0 && h > 0)
		{
			GameUtil.drawSprite(g, this.buffer, 0, this.drawY, rightWidth, h, this.viewX + w, this.viewY + 0, 0, 0);
		}
	}

	{
		// Instance initializers run before the constructor body, which then sets tiled from its
		// argument.
		tiled = false;
	}
}
