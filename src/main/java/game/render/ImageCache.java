/*
 * Constructing it replaces the static image array that every sprite list reads by image index.
 */
package game.render;

import javax.microedition.lcdui.Image;

public final class ImageCache {
  public static Image[] images = null;

  public ImageCache(int[] ids, Image[] loadedImages) {
    ImageCache.images = loadedImages;
    System.out.println(ImageCache.images.length);
  }
}
