/*
 * Represents a positioned, movable game object whose coordinates are fixed-point with 12 fraction
 * bits. It combines velocity-based motion, an optional looping or back-and-forth waypoint path,
 * and frame animation built from a chunked image resource. loadFrames reads the resource,
 * parseHeader builds the frameData tables and an empty frames array, and buildFrameImage makes one
 * Image per frame. setFrameIndex and updateFrameData then pick the current frame and refresh its
 * origin, size and bounds. update advances velocity, position, animation timers and the path on
 * each tick, and raises event 201 through handleEvent when a sequence ends. Sprites joined by
 * linkTo share the root's frame data and images, and the root's refCount decides when event
 * 98765432 releases them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    // ===== Root/identity =====
    public Sprite root;             // object this one derives from
    public int state;
    /**
     * Bit set read and written across the class: 0x20 lets update step the animation, 0x40 makes
     * loadFrames store mutable copies, 0x80 and 0x200 choose what a finished sequence does, 0x100
     * tests the layer clip, 0x1000 drops the wall polygon on release, and 0x01 is set by several
     * of these.
     */
    public int flags;
    public Sprite owner;

    // ===== Movement/tween =====
    public int moveX, moveY;        // accumulated movement in last update
    protected int dx, dy;           // movement per segment
    protected int segLeft;          // remaining time for segment (msecs)
    protected boolean reverse;      // direction of path traversal
    public int pointIndex;          // path slot index, waypoints are even
    protected int pointCount;
    /**
     * Four ints per waypoint pair: wait time, x, y at slot 4k, then the following transition time
     * at slot 4k+3, as laid out by pathSlot.
     */
    protected int[] path;           // movement path
    /**
     * Length of the path array in ints, not in points.
     */
    protected int pathCapacity;
    public int extra;
    public Sprite linked;

    // ===== Direction/Velocity =====
    public int[] direction = new int[2];
    /**
     * Distance per 1024 ms when direction has length 4096; update moves only while this is above
     * zero.
     */
    public int velocity;
    public int minVelocity;
    public int maxVelocity;
    /**
     * Added to velocity per 1024 ms of elapsed time, then clamped to minVelocity..maxVelocity.
     */
    public int acceleration;
    protected int velocityOffsetTime;        // remaining time of the velocity offset
    protected int velocityOffset;      // velocity offset while velocityOffsetTime runs
    protected int prevX, prevY;

    // ===== Wall polygon =====
    public int vertexCount;
    public int[] vertexX, vertexY, normalX, normalY;

    // ===== Animation frame tables =====
    public byte[] frameData;
    /**
     * Counts in this block are per sequence; the width, height and image index tables are indexed
     * by global frame number.
     */
    public int frameCountBase;      // descriptor: number of frames (1 byte each)
    public int frameIndexBase;      // descriptor: frame sequence index (2 bytes each)
    public int frameRateBase;           // descriptor: frame rate (1 byte each)
    public int widthBase, heightBase; // descriptor: frame width/height (2 bytes each)
    public int auxX;
    public int imageIndexBase;      // descriptor: image index per frame (2 bytes each)
    public int frameOriginBase;            // descriptor: frame origin tables
    public int auxA, frameOriginTables;    // frameOriginTables: number of origin tables
    protected short[] shortTable;
    protected byte[][] frameOriginX, frameOriginY; // optional frame origin tables (x, y)
    /**
     * Number of sequences, taken from the header; setFrameIndex ignores indexes at or above it.
     */
    public int frameCount;
    public byte originX, originY;
    public int maxHeight;
    private int gridW, gridH;       // size from the header
    protected Image[] frames;
    protected int tileId;
    /**
     * Current sequence; frameOffset is the position inside it.
     */
    public int frameIndex;
    public int frameOffset;
    protected int frameTimer;       // cycles every frameDuration
    public int frameDuration;
    protected boolean animated;

    // ===== Layout/position =====
    public int posX, posY, posZ;
    public int sizeX, sizeY, sizeZ;
    /**
     * Kept equal to position minus origin offset, plus size, by setPosition, setSize and
     * updateFrameData.
     */
    public int boundLeft, boundRight, boundTop, boundBottom;
    public int zLow, zHigh;
    protected int collisionMask, collisionCategory;
    protected int originOffsetX, originOffsetY, offsetZ;

    // ===== Misc =====
    public int resourceId;
    public int altResourceId;
    /**
     * Only the root's count is used: initialize sets it to 1, linkTo adds one, the release event
     * subtracts one.
     */
    public int refCount;            // counter for references to a given resource
    public WidgetGroup layer;
    public boolean layered;
    protected Sprite chained;

    // ========== Construction ==========
    public Sprite() {
        resourceId = -1;
        altResourceId = -1;
    }

    /**
     * Copies only position and the x/y size; depth becomes 0 and the origin offsets stay zero, so
     * bounds start at the copied position.
     */
    public Sprite(Sprite src) {
        resourceId = -1;
        altResourceId = -1;
        layered = true;
        setPosition(src.posX, src.posY, src.posZ);
        setSize(src.sizeX, src.sizeY, 0);
    }

    public Sprite(int posX, int posY, int width, int height) {
        resourceId = -1;
        altResourceId = -1;
        layered = true;
        setPosition(posX, posY, 0);
        setSize(width, height, 0);
    }

    /**
     * Only a positive resource id turns animation on; 0x22 includes 0x20, so stepping starts
     * enabled, and maxVelocity is left unlimited.
     */
    public Sprite(int resId, int altId) {
        resourceId = resId;
        altResourceId = altId;
        if (resId > 0) {
            animated = true;
        }
        flags |= 0x22;
        maxVelocity = Integer.MAX_VALUE;
    }

    /**
     * Copies geometry from src and counts one more reference on src; frame tables and the frames
     * array are shared only when this sprite is already animated, so its images stay owned by src.
     */
    public final void linkTo(Sprite src) {
        root = src;
        originOffsetX = src.originOffsetX;
        originOffsetY = src.originOffsetY;
        offsetZ = src.offsetZ;
        posX = src.posX;
        posY = src.posY;
        posZ = src.posZ;
        sizeX = src.sizeX;
        sizeY = src.sizeY;
        sizeZ = src.sizeZ;
        boundLeft = src.boundLeft;
        boundRight = src.boundRight;
        boundTop = src.boundTop;
        boundBottom = src.boundBottom;
        zLow = src.zLow;
        zHigh = src.zHigh;
        root.refCount++;
        if (!animated) return;
        // Linked sprites share parts of frame data
        frameData = src.frameData;
        shortTable = src.shortTable;
        frameIndex = src.frameIndex;
        frameOffset = src.frameOffset;
        frameTimer = src.frameTimer;
        frameDuration = src.frameDuration;
        frameCount = src.frameCount;
        gridW = src.gridW;
        gridH = src.gridH; // grid dimensions
        frames = src.frames;
        frameCountBase = src.frameCountBase;    // frame count descriptor
        frameIndexBase = src.frameIndexBase;    // frame sequence descriptor
        frameRateBase = src.frameRateBase;       // frame rate descriptor
        imageIndexBase = src.imageIndexBase;   // image list descriptor
        widthBase = src.widthBase;   // frame width descriptor
        heightBase = src.heightBase;   // frame height descriptor
        auxX = src.auxX;
        frameOriginBase = src.frameOriginBase;   // origin table descriptor
        auxA = src.auxA;
        frameOriginTables = src.frameOriginTables;
        // The outer origin arrays are new but each inner table is the same array as in src.
        if (src.frameOriginX != null) {
            frameOriginX = new byte[src.frameOriginX.length][];
            frameOriginY = new byte[src.frameOriginY.length][];
            for (int i = 0; i < src.frameOriginX.length; i++) {
                frameOriginX[i] = src.frameOriginX[i];
                frameOriginY[i] = src.frameOriginY[i];
            }
        }
    }

    // ========== Core ==========
    public int initialize(int ref) {
        if (resourceId < 0) {
            originOffsetX = sizeX >> 1;
            originOffsetY = sizeY >> 1;
        }
        if (animated) {
            loadFrames();
        }
        if (root == null) {
            root = this;
            refCount = 1;
        }
        return 100;
    }

    public void paint(Graphics g) {
        // The layer draws its own item first; nothing below depends on whether it did.
        if (layered && layer != null) {
            layer.paintItem(g, this);
        }
        if (!animated || resourceId < 0 || frameData == null) return;
        WidgetGroup srcLayer = layer;
        // The frame number is the sequence's two-byte start index plus frameOffset, e.g. start 5
        // and offset 2 give frame 7, whose two-byte image index selects the Image.
        int seqIndex = frameIndexBase + frameIndex * 2;
        int frameNo = ((frameData[seqIndex] & 0xFF) << 8) + (frameData[seqIndex + 1] & 0xFF) + frameOffset;
        int screenX = boundLeft >> 12;
        int screenY = boundTop >> 12;
        if (srcLayer != null) {
            screenX += srcLayer.posX >> 12;
            screenY += srcLayer.posY >> 12;
        }
        int imgIdx = imageIndexBase + frameNo * 2;
        Image img = frames[((frameData[imgIdx] & 0xFF) << 8) + (frameData[imgIdx + 1] & 0xFF)];
        if (img != null) {
            // Anchor 0 draws with the top-left corner at the given point, so boundLeft/boundTop,
            // not posX/posY, place the image.
            g.drawImage(img, screenX, screenY, 0);
        }
    }

    public boolean overlaps(Sprite other) {
        // Strict comparisons mean rectangles that only share an edge do not overlap; a sprite
        // without animation never reports overlap.
        if (!animated) return false;
        return other.boundRight > boundLeft &&
               boundRight > other.boundLeft &&
               other.boundBottom > boundTop &&
               boundBottom > other.boundTop;
    }

    /**
     * Order per tick: velocity, position, velocity offset timer, clip test, animation timer, then
     * path; elapsed is in milliseconds.
     */
    public void update(int elapsed) {
        int stepX;
        int stepY;
        prevX = posX;
        prevY = posY;

        if (acceleration != 0) {
            // Example: acceleration 512 over 100 ms adds (512*100)>>10 = 50.
            velocity += (acceleration * elapsed) >> 10;
            if (velocity < minVelocity) {
                velocity = minVelocity;
            } else if (velocity > maxVelocity) {
                velocity = maxVelocity;
            }
        }

        if (velocity > 0) {
            // Worked example: direction[0] 4096, velocity 1024, no offset, elapsed 1024 gives
            // ((4096*1024>>12)*1024)>>10 = 1024 added to posX. The long cast keeps the first
            // product from overflowing.
            int dist = velocity + velocityOffset;
            setPosition(posX + (((int)((long)direction[0] * dist >> 12) * elapsed) >> 10), posY + (((int)((long)direction[1] * dist >> 12) * elapsed) >> 10), posZ);
        }

        if (velocityOffsetTime > 0) {
            velocityOffsetTime -= elapsed;
            if (velocityOffsetTime <= 0) {
                velocityOffsetTime = 0;
                velocityOffset = 0;
            }
        }

        // Outside the layer clip, the sprite is marked with 0x01 only when 0x100 is set.
        if ((flags & 0x100) != 0 && layer != null && !layer.overlapsClip(boundLeft, boundRight, boundTop, boundBottom)) {
            flags |= 0x01;
        }

        if (animated && (flags & 0x20) != 0 && resourceId > 0 && getSequenceLength() > 0) {
            frameTimer -= elapsed;
            if (frameTimer <= 0) {
                frameTimer = frameDuration;
                // On the last frame the event handler decides what happens; by default it wraps
                // the offset back to 0.
                if (frameOffset + 1 >= frameData[frameCountBase + frameIndex]) {
                    this.handleEvent(this, 201, null, frameIndex);
                } else {
                    updateFrameData(frameOffset + 1);
                }
            }
        }

        moveX = 0;
        moveY = 0;
        if (path == null) return;

        // Loops until elapsed time is used up, so one long update can pass several waypoints and
        // segments.
        for (int t = elapsed; t > 0;) {
            // Even pointIndex means waiting at a waypoint; odd means moving along the transition
            // that follows it.
            if ((pointIndex & 1) == 0) {
                // At a waypoint: wait, then set up the next segment
                if (segLeft > t) {
                    segLeft -= t;
                    t = 0;
                    continue;
                }
                t -= segLeft;
                int cur = pointIndex;
                int next;
                if (reverse) {
                    next = cur - 1;
                    if (next < 0) {
                        // Going backward past the start: an even pointCount has a closing
                        // transition at the last index, so travel wraps; otherwise it turns
                        // forward again.
                        if ((pointCount & 1) == 0) {
                            next = pointCount - 1;
                        } else {
                            next = 1;
                            reverse = false;
                        }
                    }
                } else {
                    next = cur + 1;
                    // Forward past the end happens only with an odd pointCount, i.e. no closing
                    // transition, so direction flips and the previous transition is used.
                    if (next >= pointCount) {
                        next = cur - 1;
                        reverse = true;
                    }
                }
                // after is the waypoint at the far end of the transition next, whose coordinates
                // give the offset to travel.
                int after;
                if (reverse) {
                    after = next - 1;
                    if (after < 0) {
                        if ((pointCount & 1) == 0) {
                            after = pointCount - 1;
                        } else {
                            after = 2;
                            reverse = false;
                        }
                    }
                } else {
                    after = next + 1;
                    if (after >= pointCount) {
                        after = 0;
                    }
                }
                int fromIdx = pathSlot(cur);
                int mid = pathSlot(next);
                int to = pathSlot(after);
                // dx and dy are the full offset from this waypoint to the next; segLeft becomes
                // the transition time.
                dx = path[to + 1] - path[fromIdx + 1];
                dy = path[to + 2] - path[fromIdx + 2];
                segLeft = path[mid + 0];
                pointIndex = next;
            } else {
                // In transition: move along segment
                if (segLeft > t) {
                    // Steps are taken from what remains, so rounding leftovers land on the last
                    // step: dx 100, segLeft 300, t 100 gives 33, leaving 67 over 200, then the
                    // rest.
                    stepX = dx * t / segLeft;
                    stepY = dy * t / segLeft;
                    moveX += stepX;
                    moveY += stepY;
                    dx -= stepX;
                    dy -= stepY;
                    segLeft -= t;
                    t = 0;
                } else {
                    t -= segLeft;
                    moveX += dx;
                    moveY += dy;
                    dx = 0;
                    dy = 0;
                    int cur = pointIndex;
                    if (reverse) {
                        pointIndex = cur - 1;
                        if (pointIndex < 0) {
                            if ((pointCount & 1) == 0) {
                                pointIndex = pointCount - 1;
                            } else {
                                pointIndex = 2;
                                reverse = false;
                            }
                        }
                    } else {
                        pointIndex = cur + 1;
                        if (pointIndex >= pointCount) {
                            pointIndex = 0;
                        }
                    }
                    int waypointSlot = pathSlot(pointIndex);
                    segLeft = path[waypointSlot + 0];
                }
            }
        }
    }

    /**
     * A chained sprite gets the event first; if it handles it, only the release case still runs
     * its own cleanup.
     */
    public boolean handleEvent(Sprite source, int event, Object data, int extra) {
        boolean handled = false;
        if (chained != null) {
            handled = chained.handleEvent(source, event, data, extra);
        }
        if (event == 98765432) {
            // The last reference uncaches the root and releases and clears each of its images
            // before the count drops to zero.
            if (root != null && root.refCount == 1) {
                RICApp app = RICApp.instance;
                app.uncacheObject(root);
                if (root.frames != null) {
                    for (int i = 0; i < root.frames.length; i++) {
                        if (root.frames[i] != null) {
                            app.releaseImage(root.frames[i]);
                            root.frames[i] = null;
                        }
                    }
                }
            }
            if (root != null) {
                root.refCount--;
                if (root.refCount == 0) {
                    root = null;
                }
            }
            handled = false;
        } else if (!handled) {
            switch (event) {
                case 201:
                    // At the sequence end frameOffset equals count-1, so this restarts it: offset
                    // 3 with count 4 gives 3-4+1 = 0.
                    updateFrameData(frameOffset - frameData[frameCountBase + frameIndex] + 1);
                    break;
                default:
                    break;
            }
        }
        if (!handled) {
            switch (event) {
                case 201:
                    // After the wrap, 0x80 marks the sprite with 0x01; otherwise 0x200 jumps back
                    // to sequence 0 unless already there.
                    if ((flags & 0x80) != 0) {
                        flags |= 0x01;
                    } else if ((flags & 0x200) != 0) {
                        if (frameIndex != 0) {
                            setFrameIndex(0);
                        }
                    }
                    break;
                case 98765432:
                    // With 0x1000 the wall polygon arrays are dropped; vertexCount is left as is.
                    if ((flags & 0x1000) != 0) {
                        if (vertexX != null) {
                            vertexX = null;
                        }
                        if (vertexY != null) {
                            vertexY = null;
                        }
                        if (normalX != null) {
                            normalX = null;
                        }
                        if (normalY != null) {
                            normalY = null;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return handled;
    }

    // ========== Paths ==========
    private static int pathSlot(int i) {
        // Maps a path point index to an int slot: even i to (i/2)*4, odd i to (i/2)*4+3, e.g. 0 to
        // 0, 1 to 3, 2 to 4, 3 to 7.
        int idx = (i >> 1) * 4;
        if ((i & 1) == 1) {
            idx += 3;
        }
        return idx;
    }

    /**
     * Jumps to waypoint wayIndex and restarts its wait time; path must already hold that waypoint.
     */
    public final void setPathPosition(int wayIndex) {
        pointIndex = wayIndex << 1;
        int slot = pathSlot(pointIndex);
        segLeft = path[slot + 0];
    }

    /**
     * newSize counts waypoint pairs of four ints; the array only grows, and old contents are
     * copied over.
     */
    public final void ensurePathCapacity(int newSize) {
        int needed = newSize * 4;
        if (needed > pathCapacity) {
            int[] dst = new int[needed];
            if (path != null) {
                int i = pathCapacity;
                while (--i >= 0) {
                    dst[i] = path[i];
                }
            }
            path = dst;
            pathCapacity = needed;
        }
    }

    /**
     * Resets traversal to waypoint 0 with one point; an existing path array is reused even if
     * longer.
     */
    public final void startPath(int x, int y, int duration) {
        segLeft = duration;
        pointIndex = 0;
        reverse = false;
        if (path == null) {
            ensurePathCapacity(2);
        }
        path[0] = duration;
        path[1] = x;
        path[2] = y;
        pointCount = 1;
    }

    /**
     * Expects an odd pointCount, as after startPath: writes the transition into the current odd
     * slot, then the next waypoint. Example: after startPath, the first call fills slot 3 and
     * slots 4-6, making pointCount 3; the second fills slot 7, grows the array to 12 ints and
     * fills 8-10.
     */
    public final void appendPoint(int segDuration, int x, int y, int nextSegDuration) {
        if (path != null) {
            int idx = pathSlot(pointCount);
            path[idx + 0] = segDuration;
            pointCount++;
            idx++;
            if (idx >= pathCapacity) {
                ensurePathCapacity((pointCount >> 1) + 1);
            }
            path[idx + 0] = nextSegDuration;
            path[idx + 1] = x;
            path[idx + 2] = y;
            pointCount++;
        }
    }

    /**
     * Called with an odd pointCount, this adds a closing transition so the path loops back to
     * waypoint 0 instead of reversing.
     */
    public final void addPoint(int value) {
        if (path != null) {
            int idx = pathSlot(pointCount);
            path[idx + 0] = value;
            pointCount++;
        }
    }

    // ========== Transform helpers ==========
    protected static int atan2Fixed(int x, int y) {
        int angle;
        if (y == 0) {
            angle = 0;
        } else if (x == 0) {
            angle = 6434;
        } else {
            int absY = y < 0 ? -y : y;
            int absX = x < 0 ? -x : x;
            // ratio is |y|/|x| with 12 fraction bits, e.g. equal magnitudes give 4096.
            int ratio = (int)(((long)absY << 12) / absX);
            angle = RICApp.fixedAtan(ratio);
        }
        if (x < 0) {
            angle = 12868 - angle;
        }
        if (y < 0) {
            angle = -angle;
        }
        angle %= 25736;
        if (angle < 0) {
            angle += 25736;
        }
        return angle;
    }

    public void setDirection(int sx, int sy) {
        // A zero vector would stop motion silently, so it falls back to (4096, 0).
        if (sx == 0 && sy == 0) {
            sx = 4096;
        }
        direction[0] = sx;
        direction[1] = sy;
    }

    public void setRotationFromAngle(int angle) {
        direction[0] = RICApp.fixedCos(angle);
        direction[1] = RICApp.fixedSin(angle);
    }

    public void rotate(int delta) {
        RICApp.rotateVector(direction, delta);
    }

    /**
     * For duration ms, update moves with half the velocity added, e.g. 1000 becomes 1500; the
     * offset is taken from velocity at this call.
     */
    public final void speedUp(int duration) {
        if (duration > 0) {
            velocityOffset = velocity >> 1;
            velocityOffsetTime = duration;
        }
    }

    /**
     * Same as speedUp with half the velocity subtracted, e.g. 1000 becomes 500.
     */
    public final void slowDown(int duration) {
        if (duration > 0) {
            velocityOffset = -(velocity >> 1);
            velocityOffsetTime = duration;
        }
    }

    /**
     * Copies motion and path state, not animation or size; setPosition recomputes bounds from this
     * sprite's own origin and size.
     */
    public final void copyStateFrom(Sprite src) {
        moveX = src.moveX;
        moveY = src.moveY;
        dx = src.dx;
        dy = src.dy;
        segLeft = src.segLeft;
        pointIndex = src.pointIndex;
        reverse = src.reverse;
        pointCount = src.pointCount;
        if (pointCount > 0) {
            // The path array is replaced only when the source's is larger, otherwise the existing
            // one is overwritten in place.
            if (src.pathCapacity > pathCapacity) {
                pathCapacity = src.pathCapacity;
                path = new int[pathCapacity];
            }
            if (src.path != null) {
                for (int i = src.pathCapacity; --i >= 0;) {
                    path[i] = src.path[i];
                }
            }
        }
        extra = src.extra;
        linked = src.linked;
        direction[0] = src.direction[0];
        direction[1] = src.direction[1];
        velocity = src.velocity;
        minVelocity = src.minVelocity;
        maxVelocity = src.maxVelocity;
        acceleration = src.acceleration;
        velocityOffsetTime = src.velocityOffsetTime;
        velocityOffset = src.velocityOffset;
        prevX = src.prevX;
        prevY = src.prevY;
        owner = src.owner;
        setPosition(src.posX, src.posY, src.posZ);
    }

    // ========== Animation/Resources ==========
    public final void loadFrames() {
        // Runs only for a resource not already cached; the sprite is cached at the end even if the
        // resource failed to load.
        if (resourceId > -1 && !RICApp.instance.findCachedObject(this)) {
            byte[] extraData = null;
            byte[] res = RICApp.loadResource(resourceId);
            if (res != null) {
                int size = res.length;
                // buffer collects the fixed eight-byte prefix plus every copied chunk and is
                // reused for each frame image, so it is capped at 8192 bytes.
                byte[] buffer = new byte[size < 8192 ? size : 8192];
                int pos = 8;
                int bufPos = 8;
                buffer[0] = -119;
                buffer[1] = 80;
                buffer[2] = 78;
                buffer[3] = 71;
                buffer[4] = 13;
                buffer[5] = 10;
                buffer[6] = 26;
                buffer[7] = 10;
                // Chunks are read from offset 8 onward; each holds a four-byte big-endian length,
                // then a four-byte type.
                while (pos != size) {
                    int len = ((res[pos] & 0xFF) << 24) | ((res[pos + 1] & 0xFF) << 16) | ((res[pos + 2] & 0xFF) << 8) | (res[pos + 3] & 0xFF);
                    // whole chunk: length, type and CRC fields included
                    len += 12;
                    int nextPos = pos + len;
                    int type = ((res[pos + 4] & 0xFF) << 24) | ((res[pos + 5] & 0xFF) << 16) | ((res[pos + 6] & 0xFF) << 8) | (res[pos + 7] & 0xFF);
                    switch (type) {
                        case 1229209940:
                            if (frames == null) {
                                frames = new Image[1];
                            }
                            // With several frames, each image-data chunk fills the first frame
                            // whose image slot is still empty and whose width is non-zero, using
                            // that frame's width and height.
                            if (frames.length > 1) {
                                int idx = 0;
                                int i;
                                for (i = 0; i < frames.length; i++) {
                                    int ii = imageIndexBase + i * 2;
                                    idx = ((frameData[ii] & 0xFF) << 8) | (frameData[ii + 1] & 0xFF);
                                    ii = widthBase + i * 2;
                                    ii = ((frameData[ii] & 0xFF) << 8) | (frameData[ii + 1] & 0xFF);
                                    if (frames[idx] == null && ii != 0) {
                                        break;
                                    }
                                }
                                // With 0x40 the decoded image is redrawn into a new mutable Image
                                // of the same size.
                                if ((flags & 0x40) != 0) {
                                    Image img = buildFrameImage(buffer, bufPos, res, pos, len, i);
                                    frames[idx] = Image.createImage(img.getWidth(), img.getHeight());
                                    frames[idx].getGraphics().drawImage(img, 0, 0, 0);
                                } else {
                                    frames[idx] = buildFrameImage(buffer, bufPos, res, pos, len, i);
                                }
                                if (frames[idx] != null && frames[idx].getHeight() > maxHeight) {
                                    maxHeight = frames[idx].getHeight();
                                }
                            } else {
                                // A one-frame resource is decoded whole, without the header-driven
                                // rebuild.
                                if ((flags & 0x40) != 0) {
                                    Image img = Image.createImage(res, 0, size);
                                    frames[0] = Image.createImage(img.getWidth(), img.getHeight());
                                    frames[0].getGraphics().drawImage(img, 0, 0, 0);
                                } else {
                                    frames[0] = Image.createImage(res, 0, size);
                                }
                                if (frames[0] != null && frames[0].getHeight() > maxHeight) {
                                    maxHeight = frames[0].getHeight();
                                }
                            }
                            break;
                        case 1347179589:
                            // This chunk may be overwritten in place with the alternate resource's
                            // bytes, then falls through to the default case and is copied to
                            // buffer.
                            if (altResourceId != -1) {
                                extraData = RICApp.loadResource(altResourceId);
                            }
                            if (extraData != null) {
                                System.arraycopy(extraData, 0, res, pos, extraData.length);
                            }
                        default:
                            System.arraycopy(res, pos, buffer, bufPos, len);
                            bufPos += len;
                            break;
                        // The header chunk is parsed but not copied into buffer.
                        case 1832996429:
                            parseHeader(res, pos);
                            break;
                    }
                    pos = nextPos;
                }
            }
            RICApp.instance.cacheObject(this);
        }
    }

    /**
     * offset points at the chunk start; the header body starts 8 bytes later and sequence counts 8
     * bytes after that.
     */
    public final void parseHeader(byte[] data, int offset) {
        int base = offset + 8;
        gridW = data[base + 1] & 0xFF;
        gridH = data[base + 2] & 0xFF;
        int frameTotal = data[base + 3] & 0xFF;
        int originTables = data[base + 4] & 0xFF;
        originX = data[base + 5];
        originY = data[base + 6];
        sizeX = gridW << 12;
        sizeY = gridH << 12;
        frameCount = frameTotal;
        frameOriginTables = originTables;
        int totalFrames = 0;
        for (int i = 0; i < frameTotal; i++) {
            totalFrames += data[i + base + 8] & 0xFF;
        }
        base += 8;
        // frameData holds per sequence one count byte, one rate byte and a two-byte start index,
        // then per frame two-byte image index, width and height. Counts 3 and 5 give 8 frames and
        // 2*4+8*6 = 56 bytes: rates at 2, starts at 4, image indexes at 8, widths at 24, heights
        // at 40.
        int totalSize = frameTotal * 4 + totalFrames * 6;
        frameData = new byte[totalSize];
        System.arraycopy(data, base, frameData, 0, totalSize);
        frameCountBase = 0;
        frameRateBase = frameTotal;
        frameIndexBase = frameRateBase + frameTotal;
        imageIndexBase = frameIndexBase + frameTotal * 2;
        widthBase = imageIndexBase + totalFrames * 2;
        heightBase = widthBase + totalFrames * 2;
        frameOriginBase = heightBase + totalFrames * 2;
        // Origin tables follow frameData in the source data, each being totalFrames x bytes then
        // totalFrames y bytes.
        int originPos = base + frameOriginBase;
        if (originTables != 0) {
            frameOriginX = new byte[originTables][totalFrames];
            frameOriginY = new byte[originTables][totalFrames];
            for (int m = 0; m < originTables; m++) {
                for (int k = 0; k < totalFrames; k++) {
                    frameOriginX[m][k] = data[originPos + k];
                    frameOriginY[m][k] = data[originPos + k + totalFrames];
                }
                originPos += totalFrames * 2;
            }
        }
        frames = new Image[totalFrames];
        setFrameIndex(0);
    }

    /**
     * Builds one frame image: chunk bytes go after the prefix already in dest, then a fixed
     * 12-byte trailer, and dest[0..offset) is decoded.
     */
    public final Image buildFrameImage(byte[] dest, int offset, byte[] src, int srcOffset, int chunkLen, int frameSeq) {
        System.arraycopy(src, srcOffset, dest, offset, chunkLen);
        if (frameData != null) {
            // Patch the IHDR width/height and recompute its CRC
            dest[16] = 0;
            dest[17] = 0;
            dest[18] = frameData[widthBase + frameSeq * 2];
            dest[19] = frameData[widthBase + frameSeq * 2 + 1];
            dest[20] = 0;
            dest[21] = 0;
            dest[22] = frameData[heightBase + frameSeq * 2];
            dest[23] = frameData[heightBase + frameSeq * 2 + 1];
            int checksum = RICApp.crc32(dest, 12, 17);
            dest[29] = (byte)(checksum >> 24);
            dest[30] = (byte)(checksum >> 16);
            dest[31] = (byte)(checksum >> 8);
            dest[32] = (byte)(checksum >> 0);
        }
        offset += chunkLen;
        dest[offset + 0] = 0;
        dest[offset + 1] = 0;
        dest[offset + 2] = 0;
        dest[offset + 3] = 0;
        dest[offset + 4] = 73;
        dest[offset + 5] = 69;
        dest[offset + 6] = 78;
        dest[offset + 7] = 68;
        dest[offset + 8] = -82;
        dest[offset + 9] = 66;
        dest[offset + 10] = 96;
        dest[offset + 11] = -126;
        offset += 12;
        return Image.createImage(dest, 0, offset);
    }

    /**
     * Frame duration in ms is 1000/rate, e.g. rate 10 gives 100; it is recomputed only when the
     * rate differs or it was 0, and rate 0 leaves it 0.
     */
    public final void setFrameIndex(int idx) {
        if (idx < frameCount) {
            if (frameData[frameRateBase + idx] == 0) {
                frameDuration = 0;
            } else if (frameData[frameRateBase + idx] != frameData[frameRateBase + frameIndex] || frameDuration == 0) {
                frameDuration = 1000 / frameData[frameRateBase + idx];
            }
            frameTimer = frameDuration;
            frameIndex = idx;
            updateFrameData(0);
            flags |= 0x20;
            // A one-frame sequence clears 0x20 so update does not step it.
            if (animated && frameData[frameCountBase + frameIndex] == 1) {
                flags &= ~0x20;
            }
        }
    }

    /**
     * Sets the offset within the current sequence and recomputes origin and size from that frame,
     * so bounds move while posX/posY stay put. Only origin table 0 is used.
     */
    public final void updateFrameData(int offset) {
        frameOffset = offset;
        int ii = frameIndexBase + frameIndex * 2;
        ii = ((frameData[ii] & 0xFF) << 8 | (frameData[ii + 1] & 0xFF)) + frameOffset;
        if (frameOriginX != null) {
            originOffsetX = frameOriginX[0][ii] << 12;
            originOffsetY = frameOriginY[0][ii] << 12;
        } else {
            originOffsetY = 0;
            originOffsetX = 0;
        }
        int w = ((frameData[widthBase + ii * 2] & 0xFF) << 8) | (frameData[widthBase + ii * 2 + 1] & 0xFF);
        int h = ((frameData[heightBase + ii * 2] & 0xFF) << 8) | (frameData[heightBase + ii * 2 + 1] & 0xFF);
        sizeX = w << 12;
        sizeY = h << 12;
        boundLeft = posX - originOffsetX;
        boundRight = boundLeft + sizeX;
        boundTop = posY - originOffsetY;
        boundBottom = boundTop + sizeY;
    }

    public final int getSequenceLength() {
        // Returns the count as a signed byte.
        return frameData[frameCountBase + frameIndex];
    }

    /**
     * Returns the pixel width of one frame of any sequence, not shifted into fixed point.
     */
    public final int getFrameWidth(int sequence, int frameOff) {
        int i = frameIndexBase + sequence * 2;
        i = ((frameData[i] & 0xFF) << 8) + (frameData[i + 1] & 0xFF) + frameOff;
        return ((frameData[widthBase + i * 2] & 0xFF) << 8) | (frameData[widthBase + i * 2 + 1] & 0xFF);
    }

    public final int getTileId() {
        return tileId;
    }

    // ========== Flags/Bounds ==========
    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void clearFlags(int flags) {
        this.flags &= ~flags;
    }

    public final void addFlags(int flags) {
        this.flags |= flags;
    }

    public final void setPosition(int x, int y, int z) {
        // A z change marks the layer with 0x2000.
        if (posZ != z && layer != null) {
            layer.flags |= 0x2000;
        }
        posX = x;
        posY = y;
        posZ = z;
        boundLeft = posX - originOffsetX;
        boundRight = boundLeft + sizeX;
        boundTop = posY - originOffsetY;
        boundBottom = boundTop + sizeY;
        zLow = posZ - offsetZ;
        zHigh = zLow + sizeZ;
    }

    /**
     * Keeps left, top and zLow, so only the far edges move.
     */
    public final void setSize(int width, int height, int depth) {
        sizeX = width;
        sizeY = height;
        sizeZ = depth;
        boundRight = boundLeft + sizeX;
        boundBottom = boundTop + sizeY;
        zHigh = zLow + sizeZ;
    }

    // ========== Static helpers ==========
    public static final boolean containsPoint(int cx, int cy, int left, int top, int right, int bottom) {
        // Half-open test: left and top edges count as inside, right and bottom do not.
        return cx >= left && cx < right && cy >= top && cy < bottom;
    }

    public static final boolean rectsOverlap(int left1, int right1, int top1, int bottom1, int left2, int right2, int top2, int bottom2) {
        return right1 > left2 && right2 > left1 && bottom1 > top2 && bottom2 > top1;
    }

    // ========== Alignment ==========
    public void setAlignment(int alignment) {}

    public int getAlignment() {
        return -1;
    }
}
