/*
 * Draws a grid map in which each tile byte is a SpriteList row index, placed at its screen cell
 * times the cell size. The grid data, dimensions and cell size are static fields set by the
 * constructor, so the most recently built instance defines them for every reader. When
 * FightScene.initDone is set, cells with a nonzero attribute also get an outline and their
 * attribute value drawn as text.
 */
package game.render;

import Main.FightScene;

import javax.microedition.lcdui.Graphics;

public final class TileRenderer {
  public static byte[][] attributes;

  public static byte cellHeight;

  public static byte cellWidth;

  public static short rows;

  public static short cols;

  public static byte[][] tiles;

  private SpriteList sprites;

  public TileRenderer(SpriteList spriteList, byte[][] tileData, byte[][] attributeData, int width, int height) {
    sprites = spriteList;
    tiles = tileData;
    // Columns come from the first row's length, so tileData needs at least one row. Cell sizes are
    // narrowed to byte, so values above 127 wrap to negative.
    cols = (short)tiles[0].length;
    rows = (short)tiles.length;
    attributes = attributeData;
    cellWidth = (byte)width;
    cellHeight = (byte)height;
  }

  protected final void drawCell(Graphics graphics, int column, int row, int screenColumn, int screenRow) {
    // Coordinates outside the grid are ignored. The pixel position is the screen cell times the
    // cell size: screen column 3 with width 16 gives x 48.
    if (column >= 0 && column <= tiles[0].length - 1 && row >= 0 && row <= tiles.length - 1) {
      // Exceptions from drawing are printed and swallowed, so the caller continues with later
      // cells.
      try {
        sprites.drawEntryAt(graphics, tiles[row][column], screenColumn * cellWidth, screenRow * cellHeight);
        if (FightScene.initDone && attributes[row][column] != 0) {
          graphics.setColor(16711935);
          graphics.drawRect(screenColumn * cellWidth, screenRow * cellHeight, cellWidth, cellHeight);
          graphics.drawString(new StringBuffer().append(attributes[row][column]).append(" ").toString(), screenColumn * cellWidth, screenRow * cellHeight, 0);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * Column and row are unused; only the screen cell is outlined.
   */
  protected final void drawCellOutline(Graphics graphics, int column, int row, int screenColumn, int screenRow, int color) {
    graphics.setColor(color);
    graphics.drawRect(screenColumn * cellWidth, screenRow * cellHeight, cellWidth, cellHeight);
  }

  protected final void drawCellIfSet(Graphics graphics, int column, int row, int x, int y) {
    if (column >= 0 && column <= tiles[0].length - 1 && row >= 0 && row <= tiles.length - 1) {
      // Tile value 0 is skipped, but -1 still reaches drawEntryAt and draws the black image. Here
      // x and y are pixels, not cell positions.
      if (tiles[row][column] != 0) {
        sprites.drawEntryAt(graphics, tiles[row][column], x, y);
      }

    }
  }
}
