package game.render;

import Main.FightScene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * frames[state][frame] is a flat array of (entry, dx, dy) triples indexing spriteSet. A part whose
 * entry image index equals xOffset, yOffset or zOffset is a box: it is recorded in vector and
 * never drawn as an image.
 */
public final class Sprite2 {
    public int zOffset;
    public int xOffset;
    public Sprite2 parent;
    public int delay;
    int baseX;
    int baseY;
    public int idx;
    public int yOffset;
    long lastFrameTime;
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
    public String label = "-1";
    public short[][][] frames;
    public int tempX;
    public int tempY;
    private short boxCount;
    public short state;
    public short frame;
    public volatile int cameraX;
    public volatile int cameraY;
    protected byte[] bytes;
    protected short[] frameOrder;
    private short stateCount;
    public SpriteList spriteSet;
    public Vector vector;
    public short[] boxHeights;
    public short[] boxTypes;
    public short[] boxWidths;
    public short[] attackBoxOffsetX;
    public short[] attackBoxOffsetY;
    public int mixHeight;
    int layerCode;
    public int mixWidth;
    public int mixX;
    public int mixY;
    public int lastState;
    public int hitCount;
    public int hitIndex;
    public int damage;
    public int priority;
    public String speedRatio;
    public String textB;
    public String textC;
    public String textD;
    public int initialFrame;
    public int repeatMode;
    public byte layerOrder;
    public int spriteId;
    public short shadowX;
    public short shadowY;
    public int timer1;
    public volatile int posX;
    public int speed;
    public Image[] images;
    public boolean visible;
    public boolean paused;
    public boolean looping;
    public boolean active;
    public boolean hidden;
    public boolean collidable;
    public boolean solid;
    public byte flip;
    public boolean gravity;
    public boolean isHit;
    public boolean dirty;
    public int soundId;
    public int targetState;
    public int alpha;
    public int rotation;
    public int repeatCount;
    public int knockX;
    public int knockY;
    public int hitDamage;
    public int hitStun;
    public int pivotX;
    public int pivotY;
    public int scaleX;
    public int scaleY;
    public int tint;
    public String name;
    public int frameGroup;
    public volatile int shakeX;
    public volatile int shakeY;
    public volatile int spinX;
    public volatile int spinY;
    public int timeLeft;
    public int requestedState;
    public byte drawMode;
    public String tag;
    public volatile int posY;
    public boolean boxesEnabled;
    // battle: -1 idle, 0 item, 1 attack, 2 flee
    public int animationType = -1;
    // rank 1 to 4, speed stat, exp share in percent, model number
    public int attackTimer;
    public int lifeTime;
    public int tickCounter;
    public int frameBase;
    // base attributes from the stats table
    public int pauseTimer;
    public int loopCount;
    public int moveSpeed;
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
    public Sprite2(TileMap tileMap) {
        xOffset = 0;
        yOffset = 0;
        zOffset = 0;
        mixX = 0;
        mixY = 0;
        mixWidth = 0;
        mixHeight = 0;
        vector = new Vector();
        tempX = 0;
        tempY = 0;
        frameInterval = 0;
        parent = null;
        baseX = 0;
        baseY = 0;
        frameGroup = 0;
        lastState = -1;
        timeLeft = 0;
        lastFrameTime = 0L;
        shadowX = 0;
        shadowY = 0;
        posX = 0;
        posY = 0;
        boxesEnabled = true;
        cameraX = 0;
        cameraY = 0;
        requestedState = 100;
        priority = 2;
        flipped = 0;
        height6 = 0;
        height7 = 0;
        height8 = 0;
        height4 = 0;
        height3 = 0;
        height2 = 0;
        height1 = 0;
        rotation = 0;
        alpha = 100;
        targetState = -1;
        speed = 3;
        repeatCount = 0;
        repeatMode = 0;
        initialFrame = -1;
        active = true;
        looping = true;
        speedRatio = "1";
        textD = "1";
        textC = "1";
        textB = "1";
        tag = null;

        spriteSet = tileMap.sprites;
        stateCount = (short)tileMap.layerCount;
        frames = tileMap.layers;
        xOffset = -tileMap.offsets[0];
        yOffset = -tileMap.offsets[1];
        zOffset = -tileMap.offsets[2];
        state = 0;
        frame = 0;
        flipped = tileMap.flag;
    }

    /**
     * Has no frames or sprite list, so drawing or advancing throws until they are assigned.
     */
    public Sprite2() {
        xOffset = 0;
        yOffset = 0;
        zOffset = 0;
        mixX = 0;
        mixY = 0;
        mixWidth = 0;
        mixHeight = 0;
        vector = new Vector();
        tempX = 0;
        tempY = 0;
        frameInterval = 0;
        parent = null;
        baseX = 0;
        baseY = 0;
        frameGroup = 0;
        lastState = -1;
        timeLeft = 0;
        lastFrameTime = 0L;
        shadowX = 0;
        shadowY = 0;
        posX = 0;
        posY = 0;
        boxesEnabled = true;
        cameraX = 0;
        cameraY = 0;
        requestedState = 100;
        priority = 2;
        flipped = 0;
        height6 = 0;
        height7 = 0;
        height8 = 0;
        height4 = 0;
        height3 = 0;
        height2 = 0;
        height1 = 0;
        rotation = 0;
        alpha = 100;
        targetState = -1;
        speed = 3;
        repeatCount = 0;
        repeatMode = 0;
        initialFrame = -1;
        active = true;
        looping = true;
        speedRatio = "1";
        textD = "1";
        textC = "1";
        textB = "1";
        tag = null;

        label = "-1";
    }

    /**
     * Shares frames, spriteSet, images and hitIds with this sprite, but frameOrder and bytes get
     * their own copies, so edits to those two do not leak. Camera, drawMode, parent and box data
     * are not copied.
     */
    public final Sprite2 copy() {
        Sprite2 result = new Sprite2();
        result.label = label;
        result.pivotY = pivotY;
        result.timer1 = timer1;
        result.spriteId = spriteId;
        result.speed = speed;
        result.repeatCount = repeatCount;
        result.repeatMode = repeatMode;
        result.spriteSet = spriteSet;
        result.images = images;
        result.stateCount = stateCount;
        result.frames = frames;
        result.xOffset = xOffset;
        result.yOffset = yOffset;
        result.zOffset = zOffset;
        result.state = state;
        result.frame = frame;
        result.flipped = flipped;
        result.posY = posY;
        result.posX = posX;
        result.hitIds = hitIds;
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

        for (int part = 0; part < frames[state][frame].length / 3; ++part) {
            short entry = frames[state][frame][part * 3];
            layerCode = spriteSet.entries[entry][4];
            if (layerCode == xOffset || layerCode == yOffset || layerCode == zOffset) {
                if (drawMode == 0) {
                    // Mode 0 places a part at posX + dx + cameraX; for example, posX 100, dx 8 and
                    // camera -40 give x 68.
                    mixX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                    mixY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    mixWidth = spriteSet.entries[entry][2];
                    mixHeight = spriteSet.entries[entry][3];
                } else if (drawMode == 2) {
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        mixX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        mixY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                        mixWidth = spriteSet.entries[entry][2];
                        mixHeight = spriteSet.entries[entry][3];
                    } else {
                        mixX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        mixY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                        mixWidth = spriteSet.entries[entry][2];
                        mixHeight = spriteSet.entries[entry][3];
                    }
                }

                // Box layout is {x, y, width, height, code}; readers of vector depend on this
                // order.
                int[] box = {mixX, mixY, mixWidth, mixHeight, layerCode};
                vector.addElement(box);
                // The debug outline colour shows which of the three codes matched.
                if (FightScene.initDone) {
                    if (layerCode == xOffset) {
                        graphics.setColor(16711680);
                    } else if (layerCode == yOffset) {
                        graphics.setColor(16776960);
                    } else if (layerCode == zOffset) {
                        graphics.setColor(65280);
                    }

                    graphics.drawRect(mixX, mixY, mixWidth, mixHeight);
                }
            } else {
                if (drawMode == 0) {
                    tempX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                    tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                } else if (drawMode == 2) {
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        tempX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else {
                        tempX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    }
                }

                spriteSet.drawEntry(graphics, entry, tempX, tempY, 0, drawMode);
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
        for (int part = 0; part < frames[state][frame].length / 3; ++part) {
            short entry = frames[state][frame][part * 3];
            layerCode = spriteSet.entries[entry][4];
            if (layerCode == xOffset || layerCode == yOffset || layerCode == zOffset) {
                if (drawMode == 0) {
                    mixX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                    mixY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    mixWidth = spriteSet.entries[entry][2];
                    mixHeight = spriteSet.entries[entry][3];
                } else if (drawMode == 2) {
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        mixX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        mixY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                        mixWidth = spriteSet.entries[entry][2];
                        mixHeight = spriteSet.entries[entry][3];
                    } else {
                        mixX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        mixY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                        mixWidth = spriteSet.entries[entry][2];
                        mixHeight = spriteSet.entries[entry][3];
                    }
                }

                // With the store condition below, at most one box enters an empty vector, and only
                // when the box is the frame's last part.
                int[] box = {mixX, mixY, mixWidth, mixHeight, layerCode};
                // only the last part's box is kept, and only when none was collected yet
                if (vector.size() == 0 && part == frames[state][frame].length / 3 - 1) {
                    vector.addElement(box);
                }

                if (FightScene.initDone) {
                    if (layerCode == xOffset) {
                        graphics.setColor(16711680);
                    } else if (layerCode == yOffset) {
                        graphics.setColor(16776960);
                    } else if (layerCode == zOffset) {
                        graphics.setColor(65280);
                    }

                    graphics.drawRect(mixX, mixY, mixWidth, mixHeight);
                }
            } else {
                if (drawMode == 0) {
                    tempX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                    tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                } else if (drawMode == 2) {
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        tempX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else {
                        tempX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    }
                }

                spriteSet.drawEntryFor(this, graphics, entry, tempX, tempY, 0, drawMode);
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

        for (int part = 0; part < frames[state][frame].length / 3; ++part) {
            short entry = frames[state][frame][part * 3];
            layerCode = spriteSet.entries[entry][4];
            if (layerCode == xOffset || layerCode == yOffset || layerCode == zOffset) {
                if (drawMode == 0) {
                    mixX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                    mixY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    mixWidth = spriteSet.entries[entry][2];
                    mixHeight = spriteSet.entries[entry][3];
                } else if (drawMode == 2) {
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        mixX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        mixY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                        mixWidth = spriteSet.entries[entry][2];
                        mixHeight = spriteSet.entries[entry][3];
                    } else {
                        mixX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        mixY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                        mixWidth = spriteSet.entries[entry][2];
                        mixHeight = spriteSet.entries[entry][3];
                    }
                }

                int[] box = {mixX, mixY, mixWidth, mixHeight, layerCode};
                if (vector.size() == 0 && part == frames[state][frame].length / 3 - 1) {
                    vector.addElement(box);
                }

                if (FightScene.initDone) {
                    if (layerCode == xOffset) {
                        graphics.setColor(16711680);
                    } else if (layerCode == yOffset) {
                        graphics.setColor(16776960);
                    } else if (layerCode == zOffset) {
                        graphics.setColor(65280);
                    }

                    graphics.drawRect(mixX, mixY, mixWidth, mixHeight);
                }
            } else {
                if (drawMode == 0) {
                    // position depends on the entry's transform
                    if (spriteSet.entries[entry][5] == 6) {
                        tempX = posX + frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else if (spriteSet.entries[entry][5] == 5) {
                        tempX = posX + frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else if (spriteSet.entries[entry][5] == 2) {
                        tempX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else if (spriteSet.entries[entry][5] == 1) {
                        tempX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else if (spriteSet.entries[entry][5] == 11) {
                        tempX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else if (spriteSet.entries[entry][5] == 7) {
                        // Transform 7 shifts left by the height and up by the width; transform 10
                        // shifts left by the width and up by the height.
                        tempX = posX + frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] - spriteSet.entries[entry][2] + cameraY;
                    } else if (spriteSet.entries[entry][5] == 10) {
                        tempX = posX + frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] - spriteSet.entries[entry][3] + cameraY;
                    } else {
                        tempX = posX + frames[state][frame][part * 3 + 1] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    }
                } else if (drawMode == 2) {
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        tempX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    } else {
                        tempX = posX - frames[state][frame][part * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        tempY = posY + frames[state][frame][part * 3 + 2] + cameraY;
                    }
                }

                spriteSet.drawEntryFor(this, graphics, entry, tempX, tempY, 0, drawMode);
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
        requestedState = newState;
        frame = 0;
        state = (short)newState;
    }

    /**
     * Collects every box part of the current frame, positioned with the camera following actor 0,
     * and draws nothing.
     */
    public final void collectBoxes() {
        vector.removeAllElements();
        cameraX = -SpriteLayerManager.layers[0].scrollX + SpriteLayerManager.layers[0].viewX;
        cameraY = -SpriteLayerManager.layers[0].scrollY + SpriteLayerManager.layers[0].viewY;

        for (int i = 0; i < frames[state][frame].length / 3; ++i) {
            short entry = frames[state][frame][i * 3];
            layerCode = spriteSet.entries[entry][4];
            if (layerCode == xOffset || layerCode == yOffset || layerCode == zOffset) {
                if (drawMode == 0) {
                    mixX = posX + frames[state][frame][i * 3 + 1] + cameraX;
                    mixY = posY + frames[state][frame][i * 3 + 2] + cameraY;
                    mixWidth = spriteSet.entries[entry][2];
                    mixHeight = spriteSet.entries[entry][3];
                } else if (drawMode == 2) {
                    if (spriteSet.entries[entry][5] == 5 || spriteSet.entries[entry][5] == 6) {
                        mixX = posX - frames[state][frame][i * 3 + 1] - spriteSet.entries[entry][3] + cameraX;
                        mixY = posY + frames[state][frame][i * 3 + 2] + cameraY;
                        mixWidth = spriteSet.entries[entry][2];
                        mixHeight = spriteSet.entries[entry][3];
                    } else {
                        mixX = posX - frames[state][frame][i * 3 + 1] - spriteSet.entries[entry][2] + cameraX;
                        mixY = posY + frames[state][frame][i * 3 + 2] + cameraY;
                        mixWidth = spriteSet.entries[entry][2];
                        mixHeight = spriteSet.entries[entry][3];
                    }
                }

                int[] box = {mixX, mixY, mixWidth, mixHeight, layerCode};
                vector.addElement(box);
            }
        }

    }

    /**
     * The base offsets are relative to this sprite's current position. setPosition reads them on
     * the parent to place it.
     */
    public final void configure(int index, int offsetX, int offsetY, boolean enabled, int group, int newDelay) {
        idx = index;
        baseY = posY + offsetY;
        baseX = posX + offsetX;
        frameGroup = group;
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
        return frame == frames[state].length - 1;
    }

    /**
     * Only the direct parent is moved, not the parent's own parent.
     */
    public final void moveBy(int dx, int dy) {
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
        if (parent != null) {
            parent.advanceFrame(loop);
        }

        if (frames[state].length > 1) {
            if (frameInterval != 0) {
                if (System.currentTimeMillis() - lastFrameTime >= frameInterval) {
                    if (frame < frames[state].length - 1) {
                        ++frame;
                    } else if (loop) {
                        frame = 0;
                    }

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
                if (boxTypes[box] != 0) {
                    // each box takes its colour from the packed value shifted by one byte per box
                    graphics.setColor(colors >>> 8 * box);
                    graphics.drawRect(posX + cameraX + attackBoxOffsetX[box], posY + cameraY + attackBoxOffsetY[box], boxWidths[box] - 1, boxHeights[box] - 1);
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
        if (parent != null) {
            parent.posY = posY + parent.baseY;
            parent.posX = posX + parent.baseX;
        }

    }
}
