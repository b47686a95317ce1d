/*
 * Animates and draws a sprite built from parts: each part of frames[state][frame] names either an
 * image entry of spriteSet or a box. Image parts are drawn at posX plus the part offset plus the
 * camera, and box parts have their screen rectangle collected into vector as {x, y, width, height,
 * code}. setState or setStateReset picks the sequence, and advanceFrame steps through it on every
 * call or every frameInterval milliseconds. One of the draw methods or collectBoxes then renders
 * or measures the current frame. An optional parent forms a chain that follows this sprite's
 * stepping, moving and positioning. The same object also carries battle figures such as hit
 * points, mana, level and status flags, which copy only partly carries over.
 */
package game.render;

import Main.FightScene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * frames[state][frame] is a flat array of (entry, dx, dy) triples indexing spriteSet. A part whose
 * entry image index equals extentBoxCode, collisionBoxCode or spareBoxCode is a box: it is recorded in vector and
 * never drawn as an image.
 */
public final class Actor {
    /**
     * Third of the box codes; in debug mode drawFrame outlines matching parts in green, extent
     * boxes in red and collision boxes in yellow.
     */
    public int spareBoxCode;
    public int extentBoxCode;
    /**
     * Next sprite in a chain; advanceFrame, moveBy and setPosition act on it too, and copy leaves
     * it null.
     */
    public Actor parent;
    /**
     * Set by configure only when the requested delay is positive; otherwise it keeps its earlier
     * value.
     */
    public int delay;
    /**
     * Holds the absolute position plus offset taken in configure; a child's setPosition adds it to
     * the child's position, so it then acts as an offset from the child.
     */
    int baseX;
    int baseY;
    public int idx;
    public int collisionBoxCode;
    /**
     * Time of the last timed frame step, as read from System.currentTimeMillis.
     */
    long lastFrameTime;
    /**
     * Milliseconds between frame steps in advanceFrame; 0 steps on every call.
     */
    public int frameInterval;
    public int height4;
    public int height8;
    public int height2;
    public int height1;
    public int height6;
    public int height7;
    public int height3;
    public int[] hitIds;
    public int flipped;
    /**
     * Drawn beside the origin marker in debug mode; copy carries it over.
     */
    public String label = "-1";
    /**
     * Indexed [state][frame]; if a frame's length is not divisible by 3, its trailing values are
     * never read, because the part loops run length / 3 times.
     */
    public short[][][] frames;
    public int partX;
    public int partY;
    private short boxCount;
    /**
     * Current row of frames; set by the constructors, setState and setStateReset.
     */
    public short state;
    public short frame;
    /**
     * Added to every drawn x. drawFollowing(true) and collectBoxes overwrite it from layer 0, and
     * the other draws use it as they find it.
     */
    public volatile int cameraX;
    public volatile int cameraY;
    protected byte[] bytes;
    protected short[] frameOrder;
    /**
     * Upper bound for setState. It stays 0 for an Actor made by the no-argument constructor and
     * not returned by copy, so setState then refuses every state, while setStateReset never checks
     * it.
     */
    private short stateCount;
    /**
     * In each entry, column 2 is read as the width, 3 as the height, 4 as the box code and 5 as
     * the transform.
     */
    public SpriteList spriteSet;
    /**
     * Holds int[5] boxes. drawFrame and collectBoxes clear it before filling it, while
     * drawFrameCollect and drawFollowing only append.
     */
    public Vector vector;
    /**
     * Per-box arrays read by drawBoxes, indexed from 0 to boxCount - 1.
     */
    public short[] boxHeights;
    public short[] boxTypes;
    public short[] boxWidths;
    public short[] attackBoxOffsetX;
    public short[] attackBoxOffsetY;
    public int partBoxHeight;
    int partCode;
    public int partBoxWidth;
    public int partBoxX;
    public int partBoxY;
    public int loopLimit;
    public int baseAgility;
    public int elementType;
    public int baseEndurance;
    public int facingDirection;
    public String speedRatio;
    public String catchRatio;
    public String attackRatio;
    public String defenseRatio;
    public int currentStatus;
    public int expPoints;
    public byte recoveryCount;
    public int spriteId;
    /**
     * Offset of the one-pixel dot that drawBoxes plots for each box with a non-zero type.
     */
    public short shadowX;
    public short shadowY;
    public int timer1;
    public volatile int posX;
    public int hitPoints;
    public Image[] images;
    public boolean dodged;
    public boolean statusInflicted;
    public boolean looping;
    public boolean canUseSkills;
    public boolean criticalHit;
    public boolean hasLeveledUp;
    public boolean fainted;
    public byte flip;
    public boolean isPetrified;
    public boolean isHit;
    public boolean dirty;
    public int expGained;
    public int equippedItem;
    public int alpha;
    public int maxHitPoints;
    public int manaPoints;
    public int luckStat;
    public int defenseStat;
    public int attackStat;
    public int evasionStat;
    public int expToLevelUp;
    public int fighterLevel;
    public int skillTier;
    public int scaleY;
    public int maxManaPoints;
    public String name;
    public int frameGroup;
    public volatile int moveStepX;
    public volatile int moveStepY;
    public volatile int pushBackX;
    public volatile int pushBackY;
    public int loopsPlayed;
    public int requestedState;
    /**
     * Only 0 and 2 compute part positions, and 2 mirrors x about posX. With any other value, a
     * part is drawn or boxed at the coordinates left from the previous computation.
     */
    public byte drawMode;
    public String tag;
    public volatile int posY;
    /**
     * When false, drawBoxes draws nothing.
     */
    public boolean boxesEnabled;
    // battle: -1 idle, 0 item, 1 attack, 2 flee
    public int animationType = -1;
    // rank 1 to 4, speed stat, exp share in percent, model number
    public int fighterRank;
    public int speedStat;
    public int expSharePercent;
    public int modelNumber;
    // base attributes from the stats table
    public int baseVitality;
    public int baseSpirit;
    public int baseStrength;
    // walk target in pixels
    public int targetX;
    public int targetY;
    // -1 no follow effect, 0 active
    public int groupId = -1;
    public int bonusStrength = -1;
    public int bonusDefense = -1;
    public int bonusAgility = -1;
    public int bonusIntellect = -1;
    public int bonusLuck = -1;
    // cleared by imprison: no flee, no switch
    public boolean actionEnabled = true;

    static {
        byte[][] transformTable = {{0, 2, 1, 10, 6, 5, 11, 7}, {2, 0, 10, 1, 11, 7, 6, 5}, {1, 10, 0, 2, 7, 11, 5, 6},
                {10, 1, 2, 0, 5, 6, 7, 11}, {6, 7, 11, 5, 10, 0, 2, 1}, {5, 11, 7, 6, 0, 10, 1, 2},
                {11, 5, 6, 7, 1, 2, 0, 10}, {7, 6, 5, 11, 2, 1, 10, 0}};
    }

    /**
     * Shares the map's frames and sprite list by reference. The box codes are the negated offsets,
     * so offsets {-1, -2, -3} give codes 1, 2, 3. images stays null here, but drawFrameCollect and
     * drawFollowing read it, so it must be assigned before they run.
     */
    public Actor(SpriteData spriteData) {
        extentBoxCode = 0;
        collisionBoxCode = 0;
        spareBoxCode = 0;
        partBoxX = 0;
        partBoxY = 0;
        partBoxWidth = 0;
        partBoxHeight = 0;
        vector = new Vector();
        partX = 0;
        partY = 0;
        frameInterval = 0;
        parent = null;
        baseX = 0;
        baseY = 0;
        frameGroup = 0;
        loopLimit = -1;
        loopsPlayed = 0;
        lastFrameTime = 0L;
        shadowX = 0;
        shadowY = 0;
        posX = 0;
        posY = 0;
        boxesEnabled = true;
        cameraX = 0;
        cameraY = 0;
        // requestedState starts at 100; setState and setStateReset overwrite it with the last
        // state asked for.
        requestedState = 100;
        facingDirection = 2;
        flipped = 0;
        height6 = 0;
        height7 = 0;
        height8 = 0;
        height4 = 0;
        height3 = 0;
        height2 = 0;
        height1 = 0;
        maxHitPoints = 0;
        alpha = 100;
        equippedItem = -1;
        hitPoints = 3;
        manaPoints = 0;
        expPoints = 0;
        currentStatus = -1;
        canUseSkills = true;
        looping = true;
        speedRatio = "1";
        defenseRatio = "1";
        attackRatio = "1";
        catchRatio = "1";
        tag = null;

        spriteSet = spriteData.sprites;
        // layerCount becomes the bound that setState checks.
        stateCount = (short)spriteData.layerCount;
        frames = spriteData.layers;
        extentBoxCode = -spriteData.offsets[0];
        collisionBoxCode = -spriteData.offsets[1];
        spareBoxCode = -spriteData.offsets[2];
        // Every sprite starts on state 0, frame 0, so frames[0] needs at least one frame before
        // the first draw.
        state = 0;
        frame = 0;
        flipped = spriteData.flag;
    }

    /**
     * Has no frames or sprite list, so drawing or advancing throws until they are assigned.
     */
    public Actor() {
        extentBoxCode = 0;
        collisionBoxCode = 0;
        spareBoxCode = 0;
        partBoxX = 0;
        partBoxY = 0;
        partBoxWidth = 0;
        partBoxHeight = 0;
        vector = new Vector();
        partX = 0;
        partY = 0;
        frameInterval = 0;
        parent = null;
        baseX = 0;
        baseY = 0;
        frameGroup = 0;
        loopLimit = -1;
        loopsPlayed = 0;
        lastFrameTime = 0L;
        shadowX = 0;
        shadowY = 0;
        posX = 0;
        posY = 0;
        boxesEnabled = true;
        cameraX = 0;
        cameraY = 0;
        requestedState = 100;
        facingDirection = 2;
        flipped = 0;
        height6 = 0;
        height7 = 0;
        height8 = 0;
        height4 = 0;
        height3 = 0;
        height2 = 0;
        height1 = 0;
        maxHitPoints = 0;
        alpha = 100;
        equippedItem = -1;
        hitPoints = 3;
        manaPoints = 0;
        expPoints = 0;
        currentStatus = -1;
        canUseSkills = true;
        looping = true;
        speedRatio = "1";
        defenseRatio = "1";
        attackRatio = "1";
        catchRatio = "1";
        tag = null;

        label = "-1";
    }

    /**
     * Shares frames, spriteSet, images and hitIds with this sprite, but frameOrder and bytes get
     * their own copies, so edits to those two do not leak. Camera, drawMode, parent and box data
     * are not copied.
     */
    public final Actor copy() {
        // Built with the no-argument constructor, so every field not copied below, such as name,
        // the combat stats, maxHitPoints and currentStatus, keeps that constructor's default.
        Actor result = new Actor();
        result.label = label;
        result.fighterLevel = fighterLevel;
        result.timer1 = timer1;
        result.spriteId = spriteId;
        result.hitPoints = hitPoints;
        result.manaPoints = manaPoints;
        result.expPoints = expPoints;
        result.spriteSet = spriteSet;
        result.images = images;
        result.stateCount = stateCount;
        result.frames = frames;
        result.extentBoxCode = extentBoxCode;
        result.collisionBoxCode = collisionBoxCode;
        result.spareBoxCode = spareBoxCode;
        result.state = state;
        result.frame = frame;
        result.flipped = flipped;
        result.posY = posY;
        result.posX = posX;
        result.hitIds = hitIds;
        // Assigned first so that a null array stays null; a non-null one is then replaced by a
        // copy of the same length.
        result.frameOrder = frameOrder;
        if (frameOrder != null) {
            result.frameOrder = new short[frameOrder.length];
            System.arraycopy(frameOrder, 0, result.frameOrder, 0, frameOrder.length);
        }
        result.bytes = bytes;
        if (bytes != null) {
            result.bytes = new byte[bytes.length];
            System.arraycopy(bytes, 0, result.bytes, 0, bytes.length);
        }
        return result;
    }

    // each frame part is a triple: sprite entry, x offset, y offset
    public final void drawFrame(Graphics graphics) {
        // Boxes are rebuilt on every draw, so afterwards vector holds only the current frame's
        // boxes.
        vector.removeAllElements();

        // Runs length / 3 times, so a frame with 7 values draws 2 parts and skips the last value.
        for (int part = 0; part < frames[state][frame].length / 3; ++part) {
            short entry = frames[state][frame][part * 3];
            partCode = spriteSet.entries[entry][4];
            // A part matching any box code is only recorded and, in debug mode, outlined; it never
            // reaches drawEntry.
            if (partCode == extentBoxCode || partCode == collisionBoxCode || partCode == spareBoxCode) {
                if (drawMode == 0) {
                    // Mode 0 places a part at posX + dx + cameraX; for example, posX 100, dx 8 and
                    // camera -40 give x 68.
                    partBoxX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                    partBoxY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    partBoxWidth = spriteSet.entries[entry][2];
                    partBoxHeight = spriteSet.entries[entry][3];
                } else if (drawMode == 2) {
                    // For transforms 5 and 6, the entry's height (column 3) is subtracted instead
                    // of its width, while the stored box width and height stay as read.
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        partBoxX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        partBoxY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                        partBoxWidth = spriteSet.entries[entry][2];
                        partBoxHeight = spriteSet.entries[entry][3];
                    } else {
                        partBoxX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        partBoxY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                        partBoxWidth = spriteSet.entries[entry][2];
                        partBoxHeight = spriteSet.entries[entry][3];
                    }
                }

                // Box layout is {x, y, width, height, code}; readers of vector depend on this
                // order.
                int[] box = {partBoxX, partBoxY, partBoxWidth, partBoxHeight, partCode};
                vector.addElement(box);
                // The debug outline colour shows which of the three codes matched.
                if (FightScene.initDone) {
                    if (partCode == extentBoxCode) {
                        graphics.setColor(16711680);
                    } else if (partCode == collisionBoxCode) {
                        graphics.setColor(16776960);
                    } else if (partCode == spareBoxCode) {
                        graphics.setColor(65280);
                    }

                    graphics.drawRect(partBoxX, partBoxY, partBoxWidth, partBoxHeight);
                }
            } else {
                if (drawMode == 0) {
                    partX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                    partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                } else if (drawMode == 2) {
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        partX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else {
                        partX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    }
                }

                spriteSet.drawEntry(graphics, entry, partX, partY, 0, drawMode);
            }
        }

        // In debug, marks the sprite origin with a 10-pixel square and the label.
        if (FightScene.initDone) {
            graphics.setColor(15790320);
            graphics.fillRect(posX + cameraX, posY + cameraY, 10, 10);
            graphics.setColor(0);
            graphics.drawString(label, posX + cameraX, posY + cameraY, 0);
        }
    }

    /**
     * vector is not cleared here, so a stored box stays until drawFrame or collectBoxes clears it.
     * Images come from this.images.
     */
    public final void drawFrameCollect(Graphics graphics) {
        // Uses the same part loop and placement as drawFrame, but image parts are drawn through
        // drawEntryFor with this actor.
        for (int part = 0; part < frames[state][frame].length / 3; ++part) {
            short entry = frames[state][frame][part * 3];
            partCode = spriteSet.entries[entry][4];
            if (partCode == extentBoxCode || partCode == collisionBoxCode || partCode == spareBoxCode) {
                if (drawMode == 0) {
                    partBoxX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                    partBoxY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    partBoxWidth = spriteSet.entries[entry][2];
                    partBoxHeight = spriteSet.entries[entry][3];
                } else if (drawMode == 2) {
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        partBoxX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        partBoxY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                        partBoxWidth = spriteSet.entries[entry][2];
                        partBoxHeight = spriteSet.entries[entry][3];
                    } else {
                        partBoxX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        partBoxY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                        partBoxWidth = spriteSet.entries[entry][2];
                        partBoxHeight = spriteSet.entries[entry][3];
                    }
                }

                // With the store condition below, at most one box enters an empty vector, and only
                // when the box is the frame's last part.
                int[] box = {partBoxX, partBoxY, partBoxWidth, partBoxHeight, partCode};
                // only the last part's box is kept, and only when none was collected yet
                if (vector.size() == 0 && part == frames[state][frame].length / 3 - 1) {
                    vector.addElement(box);
                }

                if (FightScene.initDone) {
                    if (partCode == extentBoxCode) {
                        graphics.setColor(16711680);
                    } else if (partCode == collisionBoxCode) {
                        graphics.setColor(16776960);
                    } else if (partCode == spareBoxCode) {
                        graphics.setColor(65280);
                    }

                    graphics.drawRect(partBoxX, partBoxY, partBoxWidth, partBoxHeight);
                }
            } else {
                if (drawMode == 0) {
                    partX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                    partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                } else if (drawMode == 2) {
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        partX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else {
                        partX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    }
                }

                spriteSet.drawEntryFor(this, graphics, entry, partX, partY, 0, drawMode);
            }
        }

        if (FightScene.initDone) {
            graphics.setColor(15790320);
            graphics.fillRect(posX + cameraX, posY + cameraY, 10, 10);
            graphics.setColor(0);
            graphics.drawString(label, posX + cameraX, posY + cameraY, 0);
        }

    }

    /**
     * With updateCamera, the camera tracks actor 0 as screen minus world position. For example,
     * worldX 300 and screenX 120 give cameraX -180. Without it, the previous camera values are
     * used.
     */
    public final void drawFollowing(Graphics graphics, boolean updateCamera) {
        if (updateCamera) {
            cameraX = -SpriteLayerManager.layers[0].scrollX + SpriteLayerManager.layers[0].viewX;
            cameraY = -SpriteLayerManager.layers[0].scrollY + SpriteLayerManager.layers[0].viewY;
        }

        // Boxes here use the plain mode 0 placement, while image parts below shift by transform in
        // mode 0. A box and an image with the same offsets can therefore land apart for transforms
        // 5, 6, 7 and 10.
        for (int part = 0; part < frames[state][frame].length / 3; ++part) {
            short entry = frames[state][frame][part * 3];
            partCode = spriteSet.entries[entry][4];
            if (partCode == extentBoxCode || partCode == collisionBoxCode || partCode == spareBoxCode) {
                if (drawMode == 0) {
                    partBoxX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                    partBoxY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    partBoxWidth = spriteSet.entries[entry][2];
                    partBoxHeight = spriteSet.entries[entry][3];
                } else if (drawMode == 2) {
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        partBoxX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        partBoxY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                        partBoxWidth = spriteSet.entries[entry][2];
                        partBoxHeight = spriteSet.entries[entry][3];
                    } else {
                        partBoxX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        partBoxY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                        partBoxWidth = spriteSet.entries[entry][2];
                        partBoxHeight = spriteSet.entries[entry][3];
                    }
                }

                int[] box = {partBoxX, partBoxY, partBoxWidth, partBoxHeight, partCode};
                // As in drawFrameCollect, a box is stored only when vector is empty and the part
                // is the frame's last.
                if (vector.size() == 0 && part == frames[state][frame].length / 3 - 1) {
                    vector.addElement(box);
                }

                if (FightScene.initDone) {
                    if (partCode == extentBoxCode) {
                        graphics.setColor(16711680);
                    } else if (partCode == collisionBoxCode) {
                        graphics.setColor(16776960);
                    } else if (partCode == spareBoxCode) {
                        graphics.setColor(65280);
                    }

                    graphics.drawRect(partBoxX, partBoxY, partBoxWidth, partBoxHeight);
                }
            } else {
                // In mode 0, transforms 5 and 6 shift x left by the height, while 1, 2, 11 and any
                // unlisted transform get no shift.
                if (drawMode == 0) {
                    // position depends on the entry's transform
                    if (spriteSet.entries[entry][5] == 6) {
                        partX = posX + frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else if (spriteSet.entries[entry][5] == 5) {
                        partX = posX + frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else if (spriteSet.entries[entry][5] == 2) {
                        partX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else if (spriteSet.entries[entry][5] == 1) {
                        partX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else if (spriteSet.entries[entry][5] == 11) {
                        partX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else if (spriteSet.entries[entry][5] == 7) {
                        // Transform 7 shifts left by the height and up by the width; transform 10
                        // shifts left by the width and up by the height.
                        partX = posX + frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] - spriteSet.entries[entry][2] + cameraY;
                    } else if (spriteSet.entries[entry][5] == 10) {
                        // Example: transform 10 with posX 100, posY 50, dx and dy 0, width 16,
                        // height 24 and camera 0 gives x 84 and y 26.
                        partX = posX + frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] - spriteSet.entries[entry][3] + cameraY;
                    } else {
                        partX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    }
                } else if (drawMode == 2) {
                    // Mode 2 treats transforms 7 and 10 like any other and uses the same mirrored
                    // placement as drawFrame.
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        partX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else {
                        partX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        partY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    }
                }

                spriteSet.drawEntryFor(this, graphics, entry, partX, partY, 0, drawMode);
            }
        }

        if (FightScene.initDone) {
            graphics.setColor(15790320);
            graphics.fillRect(posX + cameraX, posY + cameraY, 10, 10);
            graphics.setColor(0);
            graphics.drawString(label, posX + cameraX, posY + cameraY, 0);
        }

    }

    /**
     * requestedState is recorded before the range check, so it changes even when the state is
     * refused. Without force, asking for the current state keeps the current frame instead of
     * restarting at 0.
     */
    public final void setState(int newState, boolean force) {
        requestedState = newState;
        // A state at or above stateCount only logs a message; state and frame stay as they were.
        if (newState >= stateCount) {
            System.out.println(new StringBuffer().append("-----------设置动画").append(newState).append("序列!").toString());
        } else if (force || newState != state) {
            System.out.println(new StringBuffer().append("St22ate=").append(newState).toString());
            state = (short)newState;
            frame = 0;
        }
    }

    /**
     * No range check: the state is set and the frame always restarts at 0.
     */
    public final void setStateReset(int newState) {
        // Precondition: newState must be below the number of rows in frames. Otherwise the next
        // draw, isLastFrame or advanceFrame that reads frames[state] throws
        // ArrayIndexOutOfBoundsException.
        requestedState = newState;
        frame = 0;
        state = (short)newState;
    }

    /**
     * Collects every box part of the current frame, positioned with the camera following actor 0,
     * and draws nothing.
     */
    public final void collectBoxes() {
        // Cleared first, so afterwards vector holds every box of the current frame, unlike
        // drawFrameCollect and drawFollowing, which keep at most one.
        vector.removeAllElements();
        // Sets cameraX and cameraY as drawFollowing(true) does, and the new values remain for
        // later draws.
        cameraX = -SpriteLayerManager.layers[0].scrollX + SpriteLayerManager.layers[0].viewX;
        cameraY = -SpriteLayerManager.layers[0].scrollY + SpriteLayerManager.layers[0].viewY;

        for (int i = 0; i < frames[state][frame].length / 3; ++i) {
            short entry = frames[state][frame][i * 3];
            partCode = spriteSet.entries[entry][4];
            if (partCode == extentBoxCode || partCode == collisionBoxCode || partCode == spareBoxCode) {
                if (drawMode == 0) {
                    partBoxX = posX + frames[state][frame][i * 3 + 1] + cameraX;
                    partBoxY = posY + frames[state][frame][i * 3 + 2] + cameraY;
                    partBoxWidth = spriteSet.entries[entry][2];
                    partBoxHeight = spriteSet.entries[entry][3];
                } else if (drawMode == 2) {
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        partBoxX = posX - frames[state][frame][i * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        partBoxY = posY + frames[state][frame][i * 3 + 2] + cameraY;
                        partBoxWidth = spriteSet.entries[entry][2];
                        partBoxHeight = spriteSet.entries[entry][3];
                    } else {
                        partBoxX = posX - frames[state][frame][i * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        partBoxY = posY + frames[state][frame][i * 3 + 2] + cameraY;
                        partBoxWidth = spriteSet.entries[entry][2];
                        partBoxHeight = spriteSet.entries[entry][3];
                    }
                }

                int[] box = {partBoxX, partBoxY, partBoxWidth, partBoxHeight, partCode};
                vector.addElement(box);
            }
        }

    }

    /**
     * The base offsets are relative to this sprite's current position. setPosition reads them on
     * the parent to place it.
     */
    public final void configure(int index, int offsetX, int offsetY, boolean enabled, int group, int newDelay) {
        // Example: posX 50 and offsetX 10 store baseX 60; a child that later calls
        // setPosition(100, y) puts this sprite at x 160.
        idx = index;
        baseY = posY + offsetY;
        baseX = posX + offsetX;
        frameGroup = group;
        // A delay of 0 or less returns early and keeps the previous delay, after idx, the base
        // offsets and frameGroup have already been set.
        if (newDelay <= 0) {
            return;
        }
        System.currentTimeMillis();
        delay = newDelay;
    }

    /**
     * A state with a single frame is always on its last frame.
     */
    public final boolean isLastFrame() {
        // Compares against the current state's last index, so this stays true while a non-looping
        // advance holds the sprite there.
        return frame == frames[state].length - 1;
    }

    /**
     * Only the direct parent is moved, not the parent's own parent.
     */
    public final void moveBy(int dx, int dy) {
        // Example: moveBy(3, -2) on a sprite at (10, 10) whose parent is at (40, 10) gives (13, 8)
        // and (43, 8).
        posX += dx;
        posY += dy;
        if (parent != null) {
            parent.posX += dx;
            parent.posY += dy;
        }

    }

    /**
     * The parent advances first, so the whole chain steps together. With frameInterval 0 the frame
     * steps on every call; otherwise it steps only once that many milliseconds have passed.
     * lastFrameTime starts at 0, so the first timed call steps at once. Without loop, the sprite
     * stays on the last frame.
     */
    public final void advanceFrame(boolean loop) {
        // Each ancestor steps with the same loop flag, using its own frameInterval and timer.
        if (parent != null) {
            parent.advanceFrame(loop);
        }

        // A state with one frame never changes, and its timer is not touched.
        if (frames[state].length > 1) {
            if (frameInterval != 0) {
                // Example: interval 100 with the last step at 1000; a call at 1099 does nothing
                // and one at 1100 steps.
                if (System.currentTimeMillis() - lastFrameTime >= frameInterval) {
                    if (frame < frames[state].length - 1) {
                        ++frame;
                    } else if (loop) {
                        frame = 0;
                    }

                    // Reset to the time of this step, even when a non-looping sprite stayed on its
                    // last frame, so a late call pushes all later steps back instead of catching
                    // up.
                    lastFrameTime = System.currentTimeMillis();
                }
            } else if (frame < frames[state].length - 1) {
                ++frame;
            } else if (loop) {
                frame = 0;
            }

        }
    }

    /**
     * Box n uses colors shifted right by 8·n bits; for example, box 2 shifts by 16. setColor keeps
     * the low 24 bits. Width and height are reduced by 1 because drawRect covers one extra pixel
     * each way.
     */
    public final void drawBoxes(Graphics graphics, int colors) {
        if (boxesEnabled) {
            for (int box = 0; box < boxCount; ++box) {
                // A box with type 0 is skipped but still uses up its colour byte, since the shift
                // depends on the box index.
                if (boxTypes[box] != 0) {
                    // each box takes its colour from the packed value shifted by one byte per box
                    graphics.setColor(colors >>> 8 * box);
                    // Corners are offset from posX plus cameraX; for example, posX 40, cameraX -10
                    // and offset 5 give x 35.
                    graphics.drawRect(posX + cameraX + attackBoxOffsetX[box], posY + cameraY + attackBoxOffsetY[box], boxWidths[box] - 1, boxHeights[box] - 1);
                    // The dot uses the shared shadow offset, so every drawn box plots it at the
                    // same point.
                    graphics.fillRect(posX + cameraX + shadowX, posY + cameraY + shadowY, 1, 1);
                }
            }
        }

    }

    public final void setDrawMode(byte mode) {
        if (drawMode != mode) {
            drawMode = mode;
        }

    }

    /**
     * Unlike moveBy, this overwrites the parent's position with this position plus the parent's
     * base offset.
     */
    public final void setPosition(int xPos, int yPos) {
        posX = xPos;
        posY = yPos;
        // The parent's old position is discarded; with parent.baseY 5, setPosition(0, 20) puts the
        // parent at y 25.
        if (parent != null) {
            parent.posY = posY + parent.baseY;
            parent.posX = posX + parent.baseX;
        }

    }
}
