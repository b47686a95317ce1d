/*
 * Records sprite frames as rows of source rectangle, image index and transform, then draws a
 * chosen row through GameUtil.drawSprite. Pixels come either from the shared ImageCache array or
 * from an actor's own image array. Entries are appended in order and later referenced by their row
 * index. The drawEntry and drawEntryAt methods skip an entry whose shared image is still null.
 */
package game.render;

import Main.FightScene;

import javax.microedition.lcdui.Graphics;

public final class SpriteList {
  private int count;

  public int capacity;

  /**
   * Each row holds srcX, srcY, width, height, image index and transform in columns 0 to 5.
   */
  public int[][] entries;

  public SpriteList(int capacity) {
    this.capacity = capacity;
    entries = new int[capacity][6];
    count = 0;
  }

  /**
   * Once the list is full, further entries are dropped. The result reports whether room remains
   * after this call, so the call that fills the last slot also returns false: with capacity 2, the
   * second add stores its entry and returns false.
   */
  public final boolean add(int srcX, int srcY, int width, int height, int imageIndex, int transform) {
    if (count < capacity) {
      entries[count][0] = srcX;
      entries[count][1] = srcY;
      entries[count][2] = width;
      entries[count][3] = height;
      entries[count][4] = imageIndex;
      entries[count][5] = transform;
      ++count;
    }

    if (count >= capacity) {
      return false;
    } else {
      return true;
    }
  }

  public final void drawEntry(Graphics graphics, int index, int x, int y, int anchor, int mode) {
    if (ImageCache.images[entries[index][4]] == null)
      return;
    GameUtil.drawSprite(graphics, ImageCache.images[entries[index][4]], entries[index][0], entries[index][1], entries[index][2], entries[index][3], x, y, entries[index][5], mode);
  }

  public final void drawEntryAt(Graphics graphics, int index, int x, int y) {
    // -1 marks an empty cell drawn as a blank image
    if (index == -1) {
      graphics.drawImage(FightScene.blackImage, x, y, 0);
      return;
    }
    // Indices below -1 fail both checks and draw nothing.
    if (index >= 0 && ImageCache.images[entries[index][4]] == null)
      return;
    if (index >= 0) {
      GameUtil.drawSprite(graphics, ImageCache.images[entries[index][4]], entries[index][0], entries[index][1], entries[index][2], entries[index][3], x, y, entries[index][5], 0);
    }
  }

  /**
   * Reads pixels from the given actor's image array instead of ImageCache.
   */
  public final void drawEntryFor(Actor sprite, Graphics graphics, int index, int x, int y, int anchor, int mode) {
    GameUtil.drawSprite(graphics, sprite.images[entries[index][4]], entries[index][0], entries[index][1], entries[index][2], entries[index][3], x, y, entries[index][5], mode);
  }
}
