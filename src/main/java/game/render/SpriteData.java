/*
 * Packs animation frames, sprite entries and offsets into one holder. Each constructor counts the
 * rows of every frameData entry. The 2D form wraps its frames as a single layer, while the 3D form
 * keeps the layers as given. Both then turn the flat sprite int array into SpriteList entries, six
 * ints at a time.
 */
package game.render;

/**
 * Holds animation frames, a sprite entry list built from flat six-int records, and three offset
 * values. Actor negates the offsets to get the codes that mark box parts.
 */
public final class SpriteData {
  public int[] offsets;

  public int[] rowLengths;

  public SpriteList sprites;

  public short[][][] layers;

  public int layerCount;

  int flag;

  /**
   * The 2D frame data becomes the single layer, but layerCount and rowLengths still count
   * frameData's rows.
   */
  public SpriteData(short[][] frameData, int[] spriteData, int[] offsetData, int flags) {
    // A null row in frameData makes the row-length loop below throw a NullPointerException.
    layerCount = frameData.length;
    rowLengths = new int[frameData.length];

    for(int i = 0; i < rowLengths.length; ++i) {
      rowLengths[i] = frameData[i].length;
    }

    // layers[0] shares the caller's frameData array rather than copying it, so later edits to that
    // array show through.
    layers = new short[1][][];
    layers[0] = frameData;
    // sprite data holds six values per entry
    sprites = new SpriteList(spriteData.length / 6);

    // Trailing values beyond a multiple of six are ignored; for example, 14 ints give two entries.
    for(int i = 0; i < spriteData.length / 6; ++i) {
      sprites.add(spriteData[i * 6], spriteData[i * 6 + 1], spriteData[i * 6 + 2], spriteData[i * 6 + 3], spriteData[i * 6 + 4], spriteData[i * 6 + 5]);
    }

    // The array is kept by reference, so callers sharing it see later changes.
    offsets = offsetData;
    flag = flags;
  }

  /**
   * rowLengths records the frame count of each layer.
   */
  public SpriteData(short[][][] frameData, int[] spriteData, int[] offsetData, int flags) {
    // Unlike the 2D constructor, here layerCount always equals layers.length.
    layerCount = frameData.length;
    rowLengths = new int[frameData.length];

    for(int i = 0; i < rowLengths.length; ++i) {
      rowLengths[i] = frameData[i].length;
    }

    layers = frameData;
    // sprite data holds six values per entry
    sprites = new SpriteList(spriteData.length / 6);

    // The six-int grouping is the same as in the 2D constructor; a spriteData shorter than six
    // ints gives an empty list.
    for(int i = 0; i < spriteData.length / 6; ++i) {
      sprites.add(spriteData[i * 6], spriteData[i * 6 + 1], spriteData[i * 6 + 2], spriteData[i * 6 + 3], spriteData[i * 6 + 4], spriteData[i * 6 + 5]);
    }

    offsets = offsetData;
    flag = flags;
  }
}
