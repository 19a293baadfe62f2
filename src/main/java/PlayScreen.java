/*
 * Runs one level of a paddle-and-ball game. initialize is called again and again with the step it
 * last returned: it builds the HUD, reads the level resource into pieces, paths and polygons, and
 * fills pools of shots, explosions, drops and balls that findActor later reuses. Each frame,
 * update moves the paddle from input, advances paths and sprites, and tests colliders. It then
 * decides between respawn, game over, level clear or a move to another entry point. paint redraws
 * either the whole screen or one HUD strip per frame, handleEvent handles keys, menu choices,
 * drops and score events, and public methods such as applyBonus, collectStar, kickActor and
 * spreadTo let other game objects change this scene's state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Gameplay scene: runs the paddle, pieces, score, timers, stage setup and effects.
public final class PlayScreen extends WidgetGroup {
    /**
     * Play-area bounds in 12-bit fixed point (4096 per pixel), copied from the HUD frame at init
     * step 0x12; width and height are their differences.
     */
    public int areaLeft;
    public int areaTop;
    public int areaRight;
    public int areaBottom;
    public int areaWidth;
    public int areaHeight;
    /**
     * Y above which the barrier rows sit, 3 pixels (12288) per row up from areaBottom; pushed 1000
     * pixels below the area when no rows remain.
     */
    public int barrierY;
    /**
     * Fastest ball speed this frame, or launchSpeed while a ball is held or the level is ending;
     * the HUD shows it shifted right by 12.
     */
    public int topSpeed;
    public ParticleEmitter sparkEmitter;
    public ParticleEmitter exhaustEmitter;
    /**
     * Play area in whole pixels, used as the clip for the barrier lines and to size messageBuffer.
     */
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    /**
     * Which HUD strip paint redraws next, cycling 0 to 5; any negative value makes paint redraw
     * the full screen and then count up by one.
     */
    protected int repaintPart;
    private ClockDisplay hud;
    /**
     * Progress value returned by the HUD's own initialize, fed back into it until it reports 100
     * or -1.
     */
    private int hudStep;
    private boolean paused;
    private boolean menuRequested;
    private Image backgroundImage;
    /**
     * Four border rectangles in pixels (top, bottom, left and right strips around the play area)
     * drawn in the frame color; compactEntries and the polygon loader also borrow rectX slots 0
     * and 1 as a two-int scratch vector and restore them afterwards.
     */
    private int[] rectX = new int[4];
    private int[] rectY = new int[4];
    private int[] rectW = new int[4];
    private int[] rectH = new int[4];
    /**
     * Full scene bounds in pixels, taken from the group's bounds, width and height; used as the
     * clip for full redraws.
     */
    private int clipX2;
    private int clipY2;
    private int clipW;
    private int clipH;
    /**
     * Path sprites read from the level, created lazily by addPath; update advances them only while
     * play is running.
     */
    private EntityList pathList;
    /**
     * Hidden key sprites waiting to be handed to a newly spawned ball by takeFreeKey; created
     * empty at the end of linkPairs.
     */
    private EntityList freeKeys;
    /**
     * One eighth of the paddle width; leftLimit and rightLimit inset the area by it, so the paddle
     * center stays that far inside each wall.
     */
    private int paddleMargin;
    private int leftLimit;
    private int rightLimit;
    /**
     * Scratch list of bonus indices (0 to 17) that spawnBonus picks from at random.
     */
    private int[] slotTable = new int[18];
    /**
     * Scratch list of up to three live balls, one of which the multi-ball bonus copies.
     */
    private Ship[] vehicleSlots = new Ship[3];
    private boolean madeHighScore;
    private boolean firePressed;
    /**
     * Nonzero asks update to leave the level at the start of the next frame; in entry-point mode
     * its value chooses the next entry point.
     */
    private int transitionType;
    /**
     * Milliseconds until the cannon may fire again; set to 650 after each shot.
     */
    private int laserCooldown;
    /**
     * Milliseconds the level intro stays up, starting at 3000 when the level loads; while
     * positive, fire input is ignored and the paths and play clock stay still.
     */
    private int introTimer;
    /**
     * Countdown started by event 303; it runs 1.5 times as fast as real time and freezes
     * everything except a held ball until it ends.
     */
    private int idleTimer;
    /**
     * End-of-level state: 0 during play, -1 while waiting for explosions and fast drops to clear,
     * then a positive countdown in milliseconds before the tally is shown.
     */
    private int endTimer;
    private int bonusLabelTimer;
    private AnimatedObject bonusLabel;
    private Sprite paddle;
    private Sprite hull;
    private Sprite cannon;
    /**
     * Ball resting on the paddle and moved with it; null when no ball is held.
     */
    private Ship heldBall;
    /**
     * Speed given to the held ball on launch; bonuses that change speed adjust this instead of the
     * held ball's velocity, which stays 0.
     */
    private int launchSpeed;
    /**
     * Number of barrier rows along the bottom; paint draws one line per row.
     */
    private int barrierRows;
    private int levelId;
    private int lives;
    private int starCount;
    private int starsCollected;
    private int elapsedTime;
    /**
     * Group 0 to 3 derived from levelId, used to choose piece resources, wallpaper and back color.
     */
    private int levelGroup;
    private int keyCount;
    /**
     * Number of star pieces placed by the level; collectStar compares starsCollected with it.
     */
    private int starTotal;
    /**
     * Balls already placed by the level, at most two; init step 90 creates only 3 minus this many
     * pooled balls.
     */
    private int vehicleCount;
    /**
     * Live balls counted at level clear, split by Ship.isCharged; the tally pays 500 per plain
     * ball and 1000 per charged one.
     */
    private int plainBalls;
    private int chargedBalls;
    /**
     * Tile-type-8 pieces left at level clear plus barrier rows remaining when the tally runs, 500
     * points each.
     */
    private int launchersAndBarriers;
    /**
     * Paddle displacement per frame in fixed point; negative moves left.
     */
    private int paddleVelocity;
    /**
     * Largest doubled size of any tile-type-1 piece, used as the explosion size when such a
     * piece's drop is spawned.
     */
    private int blastWidth;
    private int blastHeight;
    private StringBuffer messageBuffer;
    public int score;
    /**
     * While positive, losing every ball cannot end the game; when it counts down to 0, update
     * checks whether any required brick is left and starts the level clear if not.
     */
    public int clearCheckTimer;
    /**
     * Launch mode bits read from the first four bytes of the level resource; updateLaunch uses bit
     * 1, 2 or 4.
     */
    public int startMode;
    /**
     * Object id of the level's sound chosen from the piece features found while loading, or -1
     * when none was found.
     */
    private int soundId;
    /**
     * Ball speeds in the same fixed-point scale as positions; set by applyDifficulty.
     */
    public int baseSpeed;
    public int bounceSpeedUp;
    public int fasterStep;
    public int slowerStep;
    public int minBallSpeed;
    public int maxBallSpeed;
    /**
     * True while the paddle catches balls; its frame is then 3 higher than the plain frame.
     */
    private boolean catching;
    /**
     * 0 until the first result of this scene; a clear sets -1 after counting a streak step, and
     * losing every ball sets 1 after resetting the streak, so each happens at most once and a
     * clear after a loss does not count.
     */
    private int sessionFlag;
    /**
     * Achievement bits (0 to 29) waiting to be awarded; update hands them out once the intro is
     * over, stopping each frame at the first award that succeeds.
     */
    private int pendingAchievements;
    private byte[] levelTitle;
    /**
     * Ball placed at an entry point in entry-point mode; it waits until fire is pressed and then
     * moves at baseSpeed.
     */
    private Ship parkedBall;
    /**
     * Rows used in entryTable, at most 32.
     */
    private int entryCount;
    /**
     * Entry points, five ints per row: key, start x, start y, then target x and y, which
     * compactEntries replaces with a normalized direction.
     */
    private int[] entryTable = new int[160];

    /**
     * Takes level, lives, score and star count from the app; repaintPart -1 makes the first paint
     * a full redraw and soundId -1 means no level sound yet.
     */
    public PlayScreen() {
        RICApp app = RICApp.instance;
        this.levelId = app.getCurrentLevel();
        this.lives = app.getLives();
        this.score = app.getScore();
        this.starCount = app.getStarCount();
        this.applyDifficulty(app.getDifficulty());
        this.repaintPart = -1;
        this.soundId = -1;
    }

    // Records the start position of an entry point.
    private final boolean storeEntryStart(int key, int x, int y) {
        // Looks for an existing row with this key first, so a start and a target with the same key
        // end up in one row; a new row leaves its target fields as the table holds them, zero on a
        // fresh table. Returns false only when the key is new and all 32 rows are used.
        int i = this.entryCount;
        while (--i >= 0) {
            if (key == this.entryTable[i * 5]) {
                this.entryTable[i * 5 + 1] = x;
                this.entryTable[i * 5 + 2] = y;
                return true;
            }
        }
        if (this.entryCount < 32) {
            this.entryTable[this.entryCount * 5 + 0] = key;
            this.entryTable[this.entryCount * 5 + 1] = x;
            this.entryTable[this.entryCount * 5 + 2] = y;
            this.entryCount++;
            return true;
        }
        return false;
    }

    // Records the target position of an entry point.
    private final boolean storeEntryTarget(int key, int x, int y) {
        // Mirror of storeEntryStart for the target half of a row; a new row keeps start fields of
        // zero, so compactEntries drops it unless a start with the same key arrives later.
        int i = this.entryCount;
        while (--i >= 0) {
            if (key == this.entryTable[i * 5 + 0]) {
                this.entryTable[i * 5 + 3] = x;
                this.entryTable[i * 5 + 4] = y;
                return true;
            }
        }
        if (this.entryCount < 32) {
            this.entryTable[this.entryCount * 5 + 0] = key;
            this.entryTable[this.entryCount * 5 + 3] = x;
            this.entryTable[this.entryCount * 5 + 4] = y;
            this.entryCount++;
            return true;
        }
        return false;
    }

    // Drops incomplete entry points and turns the rest into direction vectors.
    private final void compactEntries() {
        // Runs after the level's objects are read, when every start and target has been stored.
        if (this.entryCount > 0) {
            // rectX slots 0 and 1 already hold border rectangle x values from init step 0x12; they
            // are saved here and restored after serving as the vector passed to normalizeVector,
            // or the border strips would be drawn in the wrong place.
            int sx = this.rectX[0];
            int sy = this.rectX[1];
            int i = this.entryCount;
            while (--i >= 0) {
                // A row whose start or target is exactly (0,0) counts as unset and is removed by
                // shifting the later rows down; scanning from the end means only rows already
                // visited move.
                if ((this.entryTable[i * 5 + 1] == 0 && this.entryTable[i * 5 + 2] == 0)
                        || (this.entryTable[i * 5 + 3] == 0 && this.entryTable[i * 5 + 4] == 0)) {
                    for (int j = i; j < this.entryCount - 1; j++) {
                        for (int k = 0; k < 5; k++) {
                            this.entryTable[j * 5 + k] = this.entryTable[(j + 1) * 5 + k];
                        }
                    }
                    this.entryCount--;
                } else {
                    // Direction from start to target; e.g. start (8192, 8192) and target (8192,
                    // 40960) give (0, 32768) before normalizing.
                    this.rectX[0] = this.entryTable[i * 5 + 3] - this.entryTable[i * 5 + 1];
                    this.rectX[1] = this.entryTable[i * 5 + 4] - this.entryTable[i * 5 + 2];
                    RICApp.normalizeVector(this.rectX, this.rectX);
                    this.entryTable[i * 5 + 3] = this.rectX[0];
                    this.entryTable[i * 5 + 4] = this.rectX[1];
                }
            }
            this.rectX[0] = sx;
            this.rectX[1] = sy;
            if (this.entryCount > 0) {
                // Flag 0x40000 marks entry-point mode, which update and init step 95 check; the
                // app's entryIndex is reset to 0 when it falls outside the surviving rows.
                this.flags |= 0x40000;
                if (RICApp.instance.entryIndex < 0 || RICApp.instance.entryIndex >= this.entryCount) {
                    RICApp.instance.entryIndex = 0;
                }
            }
        }
    }

    // Adds an actor to the level path list.
    private final void addPath(Sprite actor) {
        if (actor != null) {
            if (this.pathList == null) {
                this.pathList = new EntityList();
            }
            this.pathList.add(actor);
        }
    }

    // Finds the path actor with the given id and slot, cloning the slot-0 one when needed.
    private final Sprite findPath(int id, int slot) {
        // Paths match on state (the path id) and on pointIndex shifted right by 1 as the slot.
        // When no path has the asked slot but one has slot 0, a copy of that one is moved to the
        // slot and added to pathList, so the next request for that id and slot finds the copy.
        // Returns null when no path with the id exists.
        Sprite fallback = null;
        if (this.pathList != null) {
            int i = this.pathList.size;
            while (--i >= 0) {
                Sprite s;
                if ((s = this.pathList.items[i]).state == id) {
                    if (s.pointIndex >> 1 == slot) {
                        return s;
                    }
                    if (s.pointIndex >> 1 == 0) {
                        fallback = s;
                    }
                }
            }
        }
        if (fallback != null) {
            Sprite clone = new Sprite(-1, -1);
            clone.copyStateFrom(fallback);
            clone.state = fallback.state;
            clone.extra = fallback.extra;
            clone.setPathPosition(slot);
            this.addPath(clone);
            return clone;
        }
        return null;
    }

    // Applies the speed preset for the given difficulty mode.
    private final void applyDifficulty(int mode) {
        // Mode 0 gives the lowest starting speed, modes 2 and 3 higher ones, and any other mode
        // the default 262144, which the HUD shows as 64 after shifting right by 12. The speed
        // steps and the min and max caps are the same in every mode, and bounceSpeedUp grows with
        // the starting speed.
        switch (mode) {
            case 0:
                this.baseSpeed = 249856;
                this.bounceSpeedUp = 1024;
                this.fasterStep = 122880;
                this.slowerStep = 122880;
                this.minBallSpeed = 245760;
                this.maxBallSpeed = 614400;
                return;
            case 2:
                this.baseSpeed = 274432;
                this.bounceSpeedUp = 1269;
                this.fasterStep = 122880;
                this.slowerStep = 122880;
                this.minBallSpeed = 245760;
                this.maxBallSpeed = 614400;
                return;
            case 3:
                this.baseSpeed = 290816;
                this.bounceSpeedUp = 1392;
                this.fasterStep = 122880;
                this.slowerStep = 122880;
                this.minBallSpeed = 245760;
                this.maxBallSpeed = 614400;
                return;
            default:
                this.baseSpeed = 262144;
                this.bounceSpeedUp = 1147;
                this.fasterStep = 122880;
                this.slowerStep = 122880;
                this.minBallSpeed = 245760;
                this.maxBallSpeed = 614400;
                return;
        }
    }

    /**
     * Maps levelId to a group 0 to 3 from the tens digit within each block of 80 levels, modulo 4;
     * e.g. levelId 57 gives 57, then 5, then 1, and levelId 93 gives 13, then 1, then 1.
     */
    private final void computeLevelGroup() {
        this.levelGroup = this.levelId % 80;
        this.levelGroup /= 10;
        this.levelGroup %= 4;
    }

    // Parses the level resource: paths, pieces, entry points and polygons.
    private final int loadLevel(int levelKey) {
        // Returns 100 on success and -1 when the resource is missing or a piece fails to
        // initialize. Header bytes 0 to 3 are startMode, byte 6 the path count, byte 7 the object
        // count and byte 10 the polygon count. Records start at byte 11: paths first, objects
        // next, polygons last, so pos must step past every record even when it is skipped.
        RICApp app = RICApp.instance;
        int features = 0;
        byte[] d;
        if ((d = RICApp.loadResource(levelKey)) == null) {
            return -1;
        }
        int pathCount = d[6] & 0xff;
        int objectCount = d[7] & 0xff;
        int polygonCount = d[10] & 0xff;
        int pos = 11;
        int target;
        // A level name id of 0 or less is passed to the HUD intro as -1.
        if ((target = RICApp.getLevelNameId(this.levelId)) <= 0) {
            target = -1;
        }
        // The intro shows the 1-based level number; levelTitle keeps the label text for the title
        // popup of debug flag 2.
        this.hud.showIntro(this.levelId + 1, target);
        this.introTimer = 3000;
        this.levelTitle = this.hud.buildLabelText();
        // Multi-byte fields are big-endian; each byte is masked after shifting so the sign
        // extension of Java bytes does not spill into higher bits.
        this.startMode = (d[0] << 24 & ~0xffffff) | (d[1] << 16 & 0xff0000) | (d[2] << 8 & 0xff00)
                | (d[3] << 0 & 0xff);
        int i = pathCount;
        while (--i >= 0) {
            int pathId = (d[pos + 0] << 8 & 0xff00) | (d[pos + 1] << 0 & 0xff);
            // The link keeps the referenced path id in its low 16 bits and a slot in bits 16 to
            // 23, taken from the fifth header byte.
            int link = (d[pos + 2] << 8 & 0xff00) | (d[pos + 3] << 0 & 0xff) | (d[pos + 4] << 16 & 0xff0000);
            int waypointCount = d[pos + 5] & 0xff;
            pos += 6;
            // A path with fewer than two waypoints is skipped, but its 8-byte waypoints are still
            // stepped over so the next record is read at the right offset.
            if (waypointCount < 2) {
                if (waypointCount > 0) {
                    pos += waypointCount * 8;
                }
                continue;
            }
            Sprite pathSprite;
            (pathSprite = new Sprite(-1, -1)).state = pathId;
            pathSprite.extra = link;
            pathSprite.ensurePathCapacity(waypointCount);
            // Waypoint: signed 16-bit x and y in pixels, turned into fixed point by shifting left
            // 12, a 16-bit wait where 65535 becomes -1, and a 16-bit travel time to the next
            // waypoint.
            short ox = (short) ((d[pos + 0] << 8 & 0xff00) | (d[pos + 1] << 0 & 0xff));
            short oy = (short) ((d[pos + 2] << 8 & 0xff00) | (d[pos + 3] << 0 & 0xff));
            int waitTime = (d[pos + 4] << 8 & 0xff00) | (d[pos + 5] << 0 & 0xff);
            if (waitTime == 65535) {
                waitTime = -1;
            }
            pathSprite.startPath(ox << 12, oy << 12, waitTime);
            // Each waypoint's travel time is read one record ahead and passed together with the
            // next waypoint's position.
            int travelTime = (d[pos + 6] << 8 & 0xff00) | (d[pos + 7] << 0 & 0xff);
            pos += 8;
            int j = waypointCount - 1;
            while (--j >= 0) {
                short bx = (short) ((d[pos + 0] << 8 & 0xff00) | (d[pos + 1] << 0 & 0xff));
                short by = (short) ((d[pos + 2] << 8 & 0xff00) | (d[pos + 3] << 0 & 0xff));
                int nextWaitTime = (d[pos + 4] << 8 & 0xff00) | (d[pos + 5] << 0 & 0xff);
                if (nextWaitTime == 65535) {
                    nextWaitTime = -1;
                }
                pathSprite.appendPoint(travelTime, bx << 12, by << 12, nextWaitTime);
                travelTime = (d[pos + 6] << 8 & 0xff00) | (d[pos + 7] << 0 & 0xff);
                pos += 8;
            }
            // The last waypoint's travel time, unless it is 65535, is handed to addPoint as one
            // more segment.
            if (travelTime != 65535) {
                pathSprite.addPoint(travelTime);
            }
            this.addPath(pathSprite);
        }
        int j = objectCount;
        while (--j >= 0) {
            Sprite s = null;
            int achievementBit = -1;
            int typeId;
            // Object records are 18 bytes; a type id of 0 or less marks an empty record, which is
            // skipped whole.
            if ((typeId = (d[pos + 0] << 24 & ~0xffffff) | (d[pos + 1] << 16 & 0xff0000) | (d[pos + 2] << 8 & 0xff00)
                    | (d[pos + 3] << 0 & 0xff)) <= 0) {
                pos += 18;
                continue;
            }
            int channel = (d[pos + 4] << 8 & 0xff00) | (d[pos + 5] << 0 & 0xff);
            int link = (d[pos + 6] << 8 & 0xff00) | (d[pos + 7] << 0 & 0xff);
            // A channel or link of 64000 or more makes the record an entry-point marker instead of
            // a sprite; only real objects take byte 8 as bits 16 to 23 of the link.
            if (channel < 64000 && link < 64000) {
                link |= (d[pos + 8] << 16 & 0xff0000);
                spawn:
                switch (typeId) {
                    // These type ids are ordinary pieces whose resource is chosen by levelGroup;
                    // their tileId after initialize decides bonus, health and feature handling
                    // below.
                    case 1028134:
                    case 1028135:
                    case 1048610:
                    case 1056804:
                    case 1077288:
                    case 1089583:
                    case 1093667:
                    case 1146917:
                    case 1171497:
                    case 1523757:
                    case 1540140:
                    case 1642544:
                    case 1892394:
                    case 2297899:
                    case 2691121:
                    case 3133486:
                    case 4247602:
                    case 6426930: {
                        (s = new Piece(typeId, RICApp.findEntry(this.levelGroup, typeId), -1)).collisionCategory = 1;
                        if (s.initialize(0) != 100) {
                            return -1;
                        }
                        // Byte 14 is the starting frame; animated pieces then start at a random
                        // point of their sequence, and masking with 0x7fffffff keeps the modulo
                        // non-negative.
                        s.setFrameIndex(d[pos + 14] & 0xff);
                        if (s.getSequenceLength() > 1) {
                            s.updateFrameData((app.nextRandom() & 0x7fffffff) % s.getSequenceLength());
                        }
                        // Bytes 15 to 17 form a 24-bit value: a bonus mask for tile type 6, or a
                        // health value for tile types 8 and 10.
                        int bits = ((d[pos + 14] << 24 & ~0xffffff) | (d[pos + 15] << 16 & 0xff0000)
                                | (d[pos + 16] << 8 & 0xff00) | (d[pos + 17] << 0 & 0xff)) & 0xffffff;
                        switch (s.tileId) {
                            case 1:
                                // Tile type 1 tracks the largest doubled size; e.g. sizeX 40960
                                // (10 pixels) makes blastWidth at least 81920.
                                if (s.sizeX << 1 > this.blastWidth) {
                                    this.blastWidth = s.sizeX << 1;
                                }
                                if (s.sizeY << 1 > this.blastHeight) {
                                    this.blastHeight = s.sizeY << 1;
                                }
                                features |= 1;
                                break spawn;
                            case 6:
                                // Tile type 6 carries a bonus mask; certain bonus bits add feature
                                // bits that pick the level sound at the end of loading.
                                features |= 0x20;
                                if ((bits & 0x30040) != 0) {
                                    features |= 1;
                                }
                                if ((bits & 0x6000) != 0) {
                                    features |= 2;
                                }
                                if ((bits & 0x200) != 0) {
                                    features |= 4;
                                }
                                if ((bits & 0x800) != 0) {
                                    features |= 8;
                                }
                                ((Piece) s).bonusMask = bits;
                                if (bits != 0) {
                                    // For each of the 18 bonus bits, an achievement is queued when
                                    // that bonus has an achievement id, this is the first level
                                    // offering it, and the profile does not have it yet.
                                    for (int bit = 0; bit < 18; bit++) {
                                        if ((bits & 0x1) != 0
                                                && LookupTables.bonusAchievementIds[bit] >= 0
                                                && app.isFirstLevelWithBonus(bit)
                                                && !app.hasProfileBit(LookupTables.bonusAchievementIds[bit])) {
                                            this.pendingAchievements |= 1 << LookupTables.bonusAchievementIds[bit];
                                        }
                                        bits >>= 0x1;
                                    }
                                }
                                break spawn;
                            // Tile types 8 and 10 leave only the inner switch and so reach the
                            // health assignment below; every other type leaves the whole switch
                            // and keeps its default health.
                            case 8:
                                break;
                            case 9:
                                achievementBit = 12;
                                break spawn;
                            case 10:
                                achievementBit = 10;
                                break;
                            case 11:
                                achievementBit = 11;
                                break spawn;
                            default:
                                break spawn;
                        }
                        if (bits != 0) {
                            ((Piece) s).setHealth((short) bits);
                        }
                        break;
                    }
                    // This type is never bound to a path: its link is cleared here and the linking
                    // pass below skips it.
                    case 1056820: {
                        (s = new Sprite(typeId, -1)).collisionCategory = 8192;
                        if (s.initialize(0) != 100) {
                            return -1;
                        }
                        link = 0;
                        break;
                    }
                    case 1163276: {
                        (s = new Piece(typeId, -1, -1)).collisionCategory = 2048;
                        if (s.initialize(0) != 100) {
                            return -1;
                        }
                        s.setFrameIndex(d[pos + 14] & 0xff);
                        achievementBit = 15;
                        break;
                    }
                    case 1736715: {
                        features |= 0x10;
                        (s = new Piece(typeId, -1, -1)).collisionCategory = 64;
                        if (s.initialize(0) != 100) {
                            return -1;
                        }
                        this.starTotal++;
                        break;
                    }
                    case 1794061: {
                        // The resource comes from the channel rather than the level group; frame-0
                        // pieces get collision category 1024 and others keep the default, which
                        // linkPairs uses to pair one of each with the same state.
                        if ((s = new Piece(typeId, RICApp.findEntry(channel, typeId), -1)).initialize(0) != 100) {
                            return -1;
                        }
                        int flagField = d[pos + 14] & 0xff;
                        s.setFrameIndex(flagField);
                        if (flagField == 0) {
                            s.collisionCategory = 1024;
                        }
                        break;
                    }
                    case 3145930:
                    case 3948745:
                    case 6635719:
                    case 9158856: {
                        (s = new Piece(typeId, -1, -1)).collisionCategory = 512;
                        if (s.initialize(0) != 100) {
                            return -1;
                        }
                        s.setFrameIndex(d[pos + 14] & 0xff);
                        break;
                    }
                    case 3272755: {
                        features |= 4;
                        (s = new Piece(typeId, -1, -1)).collisionCategory = 4096;
                        if (s.initialize(0) != 100) {
                            return -1;
                        }
                        break;
                    }
                    case 5332997:
                        // At most two balls come from the level. Byte 14 equal to 6 places a still
                        // ball with category 256; any other value makes a moving collider ball at
                        // baseSpeed in a random direction, not bound to a path.
                        if (this.vehicleCount + 1 < 3) {
                            Ship sh;
                            s = sh = new Ship(typeId);
                            sh.flags &= ~0x2000;
                            s.flags |= 0x800;
                            if (s.initialize(0) != 100) {
                                return -1;
                            }
                            if ((d[pos + 14] & 0xff) == 6) {
                                s.collisionCategory = 256;
                                s.setFrameIndex(6);
                                s.velocity = 0;
                            } else {
                                s.flags |= 8;
                                s.setFrameIndex(0);
                                sh.advanceState();
                                int angle = app.nextRandom() % 1474560;
                                s.setRotationFromAngle(RICApp.toFixedAngle(angle));
                                s.velocity = this.baseSpeed;
                                link = 0;
                            }
                            this.vehicleCount++;
                        }
                        break;
                    default:
                        break;
                }
                // Sprites are placed relative to the area's top-left plus half a pixel (2048);
                // e.g. x 10 gives 40960 + areaLeft + 2048. The channel becomes state and the link
                // becomes extra for the linking passes below.
                if (s != null) {
                    this.addChild(s);
                    short px = (short) ((d[pos + 9] << 8 & 0xff00) | (d[pos + 10] << 0 & 0xff));
                    short py = (short) ((d[pos + 11] << 8 & 0xff00) | (d[pos + 12] << 0 & 0xff));
                    byte pz = d[pos + 13];
                    s.setPosition((px << 12) + (this.areaLeft + 2048), (py << 12) + (this.areaTop + 2048),
                            pz << 12);
                    s.state = channel;
                    s.extra = link;
                    // Achievements tied to a piece type are queued only when the profile does not
                    // already have them.
                    if (achievementBit >= 0 && !app.hasProfileBit(achievementBit)) {
                        this.pendingAchievements |= 1 << achievementBit;
                    }
                }
                pos += 18;
                continue;
            }
            // Entry-point records use the same position fields; a channel of 64000 or more names a
            // start, otherwise the link names the start that this point is the target of.
            short addX = (short) ((d[pos + 9] << 8 & 0xff00) | (d[pos + 10] << 0 & 0xff));
            short addY = (short) ((d[pos + 11] << 8 & 0xff00) | (d[pos + 12] << 0 & 0xff));
            int nx = (addX << 12) + (this.areaLeft + 2048);
            int ny = (addY << 12) + (this.areaTop + 2048);
            if (channel >= 64000) {
                this.storeEntryStart(channel, nx, ny);
            } else {
                this.storeEntryTarget(link, nx, ny);
            }
            pos += 18;
        }
        // Second pass, run once every path exists: each path's extra is resolved to the path it
        // follows.
        if (this.pathList != null) {
            int i2 = this.pathList.size;
            while (--i2 >= 0) {
                Sprite s;
                int g;
                int idx = ((g = (s = this.pathList.items[i2]).extra) & 0xff0000) >> 16;
                int ref;
                if ((ref = g & 0xffff) != 0) {
                    s.linked = this.findPath(ref, idx);
                }
            }
        }
        // Same resolution for placed sprites, skipping the type whose link was cleared; animated
        // or path-bound sprites get flag 0x800 so update advances them each frame.
        int jc = this.children.size;
        while (--jc >= 0) {
            Sprite s;
            switch ((s = this.children.items[jc]).resourceId) {
                case 1056820:
                    continue;
                default: {
                    int g;
                    int idx = ((g = s.extra) & 0xff0000) >> 16;
                    if (s.getSequenceLength() > 0) {
                        s.flags |= 0x800;
                    }
                    int ref;
                    if ((ref = g & 0xffff) != 0) {
                        s.linked = this.findPath(ref, idx);
                        if (s.linked != null) {
                            s.flags |= 0x800;
                        }
                    }
                    continue;
                }
            }
        }
        // Polygon record: 16-bit id, edge count, then one unsigned x,y byte pair in pixels per
        // vertex.
        int kk = polygonCount;
        while (--kk >= 0) {
            int id = (d[pos + 0] << 8 & 0xff00) | (d[pos + 1] << 0 & 0xff);
            int edgeCount = d[pos + 2] & 0xff;
            pos += 3;
            Sprite shape = null;
            if (id != 0 && edgeCount > 2) {
                int t2 = this.children.size;
                while (--t2 >= 0) {
                    Sprite candidate;
                    // Only children with category bit 0x200, this state and no shape yet receive a
                    // polygon.
                    if ((candidate = this.children.items[t2]).state != id || (candidate.collisionCategory & 0x200) == 0
                            || candidate.vertexX != null || candidate.vertexY != null || candidate.normalX != null
                            || candidate.normalY != null) {
                        continue;
                    }
                    // The first match reads the vertex bytes, closes the outline by repeating
                    // vertex 0, and computes one unit normal per edge; later matches share the
                    // same arrays instead of reading again.
                    if (shape == null) {
                        candidate.vertexCount = edgeCount + 1;
                        candidate.vertexX = new int[candidate.vertexCount];
                        candidate.vertexY = new int[candidate.vertexCount];
                        candidate.flags |= 0x1000;
                        int p;
                        for (p = 0; p < edgeCount; p++) {
                            int cx = d[pos + 0] & 0xff;
                            int cy = d[pos + 1] & 0xff;
                            candidate.vertexX[p] = cx << 12;
                            candidate.vertexY[p] = cy << 12;
                            pos += 2;
                        }
                        candidate.vertexX[p] = candidate.vertexX[0];
                        candidate.vertexY[p] = candidate.vertexY[0];
                        int savedX = this.rectX[0];
                        int savedY = this.rectX[1];
                        candidate.normalX = new int[edgeCount];
                        candidate.normalY = new int[edgeCount];
                        for (int e = 0; e < edgeCount; e++) {
                            // Edge normal is (dy, -dx) of the edge: an edge from (0,0) to (4096,0)
                            // gives (0, -4096) before normalizing.
                            this.rectX[0] = candidate.vertexY[e + 1] - candidate.vertexY[e];
                            this.rectX[1] = candidate.vertexX[e] - candidate.vertexX[e + 1];
                            RICApp.normalizeVector(this.rectX, this.rectX);
                            candidate.normalX[e] = this.rectX[0];
                            candidate.normalY[e] = this.rectX[1];
                        }
                        this.rectX[0] = savedX;
                        this.rectX[1] = savedY;
                        shape = candidate;
                        continue;
                    }
                    candidate.vertexCount = shape.vertexCount;
                    candidate.vertexX = shape.vertexX;
                    candidate.vertexY = shape.vertexY;
                    candidate.normalX = shape.normalX;
                    candidate.normalY = shape.normalY;
                }
            }
            // With no match, including an id of 0 or fewer than three edges, the vertex bytes are
            // skipped so pos stays aligned for the next polygon.
            if (shape == null) {
                pos += edgeCount * 2;
            }
        }
        this.compactEntries();
        // The lowest feature bit whose sound object exists decides soundId; e.g. features 0x14
        // tries table slot 2, then slot 4, and leaves -1 if neither exists.
        if (features != 0) {
            for (int tab = 0; tab < 6; tab++) {
                if ((features & 0x1) != 0) {
                    this.soundId = LookupTables.featureSounds[tab];
                    if (app.findObjectById(this.soundId) != null) {
                        return 100;
                    }
                    this.soundId = -1;
                }
                features >>= 0x1;
            }
        }
        return 100;
    }

    // Links paired pieces to each other after loading.
    private final int linkPairs() {
        // Pairs placed sprites through their owner fields; it scans only the children present at
        // the start, so the copies it adds are not visited. Returns -1 only when such a copy fails
        // to initialize.
        int n;
        int n2 = n = this.children.size;
        while (--n2 >= 0) {
            Sprite s;
            switch ((s = this.children.items[n2]).resourceId) {
                // Pairs this type with the first solid piece, other than tile type 14, whose
                // bounds contain its position; both point at each other, the piece gets flag 0x800
                // for per-frame updates and keyCount counts the pair.
                case 1056820: {
                    int j = n;
                    while (--j >= 0) {
                        Sprite s2;
                        if ((s2 = this.children.items[j]) == s || (s2.collisionCategory & 1) == 0 || s2.tileId == 14
                                || !Sprite.containsPoint(s.posX, s.posY, s2.boundLeft, s2.boundTop, s2.boundRight,
                                        s2.boundBottom)) {
                            continue;
                        }
                        s.owner = s2;
                        s2.owner = s;
                        s2.flags |= 0x800;
                        this.keyCount++;
                        break;
                    }
                    continue;
                }
                // Two 1794061 sprites pair when they share state and differ in collision category;
                // only lower indices are searched and owned sprites are skipped, so each sprite
                // ends in at most one pair.
                case 1794061:
                    if (s.owner == null) {
                        int j = n2;
                        while (--j >= 0) {
                            Sprite s2;
                            if ((s2 = this.children.items[j]).resourceId != 1794061 || s2.owner != null
                                    || s.state != s2.state || s.collisionCategory == s2.collisionCategory) {
                                continue;
                            }
                            s.owner = s2;
                            s2.owner = s;
                            break;
                        }
                    }
                    continue;
                // Owns the first solid piece with the same state that is not tile type 10 or 14,
                // and five pooled copies of that piece are made for later use.
                case 3133486: {
                    int j = n;
                    while (--j >= 0) {
                        Sprite s2;
                        if ((s2 = this.children.items[j]) == s || (s2.collisionCategory & 1) == 0 || s2.tileId == 10
                                || s2.tileId == 14 || s2.state != s.state) {
                            continue;
                        }
                        s.owner = s2;
                        if (this.spawnClones((Piece) s2, 5) != 100) {
                            return -1;
                        }
                        break;
                    }
                    continue;
                }
                // Owns the solid piece containing its position, takes over that piece's path, and
                // likewise gets five pooled copies.
                case 3272755: {
                    int j = n;
                    while (--j >= 0) {
                        Sprite s2;
                        if ((s2 = this.children.items[j]) == s || (s2.collisionCategory & 1) == 0 || s2.tileId == 10
                                || s2.tileId == 14 || !Sprite.containsPoint(s.posX, s.posY, s2.boundLeft, s2.boundTop,
                                        s2.boundRight, s2.boundBottom)) {
                            continue;
                        }
                        s.owner = s2;
                        s2.owner = s;
                        s.linked = s2.linked;
                        if (this.spawnClones((Piece) s2, 5) != 100) {
                            return -1;
                        }
                        break;
                    }
                    continue;
                }
                default:
                    continue;
            }
        }
        // Starts empty; spawned balls take keys from it and releaseKey refills it.
        this.freeKeys = new EntityList();
        return 100;
    }

    // Spawns extra copies of a piece.
    private final int spawnClones(Piece owner, int n) {
        // Each copy matches the owner's resources, frame, bonus mask and full health; flag 1 makes
        // it leave play at the next removeFlagged so it waits as a pool entry for findActor.
        int j = n;
        while (--j >= 0) {
            Piece p;
            (p = new Piece(owner.resourceId, owner.altResourceId, -1)).collisionCategory = 1;
            if (p.initialize(0) != 100) {
                return -1;
            }
            p.setFrameIndex(owner.frameIndex);
            p.bonusMask = owner.bonusMask;
            p.setHealth(owner.maxHealth);
            this.addChild(p);
            p.flags |= 1;
            if (p.getSequenceLength() > 0) {
                p.flags |= 0x800;
            }
        }
        return 100;
    }

    /**
     * Queues an achievement bit for update to award later, only when app flag 8 is set and the
     * profile lacks the bit; bits must stay below 30 for the award loop to see them.
     */
    protected final void queueAchievement(int bit) {
        RICApp app;
        if ((app = RICApp.instance).hasFlag(8) && !app.hasProfileBit(bit)) {
            this.pendingAchievements |= 1 << bit;
        }
    }

    // Shows the floating bonus label near the given spot.
    private final void showBonusLabel(int stringId, int x, int y) {
        // The label is kept inside the area with a 2-pixel (8192) margin: the right edge is pulled
        // in first, then the left clamp runs and wins when the label is wider than the area; y is
        // clamped only at the top.
        this.bonusLabel.setTextById(stringId);
        this.bonusLabel.fitToText();
        if (x + this.bonusLabel.sizeX > this.areaRight - 8192) {
            x = this.areaRight - 8192 - this.bonusLabel.sizeX;
        }
        if (x < this.areaLeft + 8192) {
            x = this.areaLeft + 8192;
        }
        if (y < this.areaTop + 8192) {
            y = this.areaTop + 8192;
        }
        this.bonusLabel.setPosition(x, y, 2048000);
        // The label shows for 1500 ms, rising about 4 pixels per second (16384 per 1024 ms) in
        // update.
        this.bonusLabelTimer = 1500;
    }

    // Tells whether any ball in play is powered.
    private final boolean anyActiveVehicle() {
        // Scans every collider without stopping early; used to hold the cannon back while any live
        // ball is active.
        boolean found = false;
        int j = this.colliderCount;
        while (--j >= 0) {
            Sprite s;
            if ((s = this.colliders[j]).resourceId == 5332997 && (s.flags & 0x2000) != 0
                    && ((Ship) s).isActive()) {
                found = true;
            }
        }
        return found;
    }

    // Shows the laser cannon with the given gun, or makes both sides fire when that gun is already shown.
    private final void showCannon(int gun) {
        // tileId selects which side fires: 1 and 2 alternate single shots, 3 fires both sides at
        // once.
        if ((this.cannon.flags & 0x2) != 0 && this.cannon.frameIndex == gun) {
            this.cannon.tileId = 3;
            return;
        }
        this.cannon.flags |= 2;
        this.cannon.setFrameIndex(gun);
        this.cannon.tileId = 1;
    }

    // Applies the level's launch mode.
    private final void updateLaunch() {
        // Only the first set bit among 1, 2 and 4 is used. Bit 1 advances the held ball's state
        // and seats it again on the paddle, since its size may change; bit 2 makes the held ball
        // fire; bit 4 switches the paddle to catching.
        if ((this.startMode & 1) != 0) {
            if (this.heldBall != null) {
                this.heldBall.advanceState();
                this.heldBall.setPosition(this.paddle.posX,
                        this.paddle.boundTop - (this.heldBall.sizeY >> 1), 1064960);
                return;
            }
        } else if ((this.startMode & 0x2) != 0) {
            if (this.heldBall != null) {
                this.heldBall.startFire();
                return;
            }
        } else if ((this.startMode & 0x4) != 0) {
            this.paddle.setFrameIndex(this.paddle.frameIndex + 3);
            this.catching = true;
        }
    }

    // Restores the paddle and hides the laser cannon for a new launch.
    private final void resetLaunch() {
        // Frame 0 is the smallest plain paddle; showing paddle and hull again also undoes a paddle
        // lost to bonus 16 or 17.
        this.paddle.setFrameIndex(0);
        this.paddle.flags |= 2;
        this.hull.flags |= 2;
        this.catching = false;
        this.cannon.flags &= ~0x2;
    }

    // Spawns a ball resting on the paddle.
    private void spawnVehicle() {
        // Takes a pooled ball; if the pool is empty, no ball is held.
        this.heldBall = (Ship) this.findActor(5332997, -1);
        if (this.heldBall != null) {
            this.addChild(this.heldBall);
            this.heldBall.reset();
            // Difficulty 3 or more starts the ball one state further.
            if (RICApp.instance.getDifficulty() >= 3) {
                this.heldBall.advanceState();
            }
            // The ball's center is set half its height above the paddle top so it rests on the
            // paddle.
            this.heldBall.setPosition(this.paddle.posX,
                    this.paddle.boundTop - (this.heldBall.sizeY >> 1), 1064960);
            // Flag 0x2000 makes it count as a live ball, 0x4000 holds it, and 8 makes it a
            // collider.
            this.heldBall.flags |= 0x6008;
            this.heldBall.owner = this.takeFreeKey();
            this.heldBall.velocity = 0;
            // launchSpeed starts at baseSpeed; init step 95 then resets it to 0, and update falls
            // back to baseSpeed for a launch speed of 0 or less.
            this.launchSpeed = this.baseSpeed;
        }
    }

    // Catches a ball on the paddle while the paddle catches.
    public final void attachVehicle(Ship v) {
        // A caught ball keeps its speed in launchSpeed for the relaunch and stops moving; nothing
        // happens when a ball is already held or catching is off.
        if (this.heldBall == null && this.catching) {
            this.heldBall = v;
            this.launchSpeed = this.heldBall.velocity;
            this.heldBall.flags |= 0x4000;
            this.heldBall.velocity = 0;
        }
    }

    // Spawns bonus at the given spot.
    private void spawnBonus(int mask, int x, int y) {
        Sprite s;
        // Bit 2 is dropped from a mixed mask when no pooled ball is left for that bonus to copy; a
        // mask holding only bit 2 keeps it.
        if ((s = this.findActor(7675912, -1)) != null) {
            int n = 0;
            if ((mask & 4) != 0 && (mask & ~4) != 0 && !this.hasActor(5332997, -1)) {
                mask &= ~4;
            }
            // Collects the set bit positions; e.g. mask 0x41 gives slots 0 and 6, and one of them
            // is picked at random.
            for (int i = 0; i < 18; i++) {
                if ((mask & 0x1) != 0) {
                    this.slotTable[n++] = i;
                }
                mask >>= 0x1;
            }
            // With no bonus to give, the sprite goes straight back into the pool.
            if (n == 0) {
                super.removedChildren.add(s);
                return;
            }
            this.addChild(s);
            int idx = (RICApp.instance.nextRandom() & 0x7fffffff) % n;
            int value = this.slotTable[idx];
            s.setFrameIndex(value);
            s.setPosition(x, y, 901120);
            s.setRotationFromAngle(6434);
            // Bonuses 16 and 17 fall twice as fast and add category 16, which keeps them out of
            // the end tally and makes the end of the level wait for them.
            switch (value) {
                case 16:
                case 17:
                    s.velocity = 221184;
                    s.collisionCategory = 20;
                    return;
                default:
                    s.velocity = 110592;
                    s.collisionCategory = 4;
                    break;
            }
        }
    }

    // Hides a key and keeps it in the free-key list.
    public final void releaseKey(Sprite p) {
        // Clearing flag 2 hides the key and keeps it out of paint and collision tests.
        this.freeKeys.add(p);
        p.flags &= ~0x2;
    }

    // Takes the next free key and shows it.
    public final Sprite takeFreeKey() {
        Sprite p = null;
        if (this.freeKeys.size > 0) {
            // Keys are handed out oldest first; returns null when none is free.
            p = this.freeKeys.items[0];
            p.flags |= 2;
            this.freeKeys.removeAt(0);
            this.queueAchievement(13);
        }
        return p;
    }

    // Spawns the drop of a destroyed piece.
    public final void spawnDrop(int tileType, int bonusMask, int x, int y) {
        // Tile type 6 drops a bonus and tile type 1 an explosion sized by blastWidth and
        // blastHeight; other types drop nothing.
        if (tileType == 6) {
            this.spawnBonus(bonusMask, x, y);
            return;
        }
        if (tileType == 1) {
            this.spawnExplosion(x, y, this.blastWidth, this.blastHeight);
        }
    }

    // Spawns an explosion and plays its sound.
    public final void spawnExplosion(int x, int y, int w, int h) {
        ShrinkingPiece piece;
        // The sound is requested even when no explosion is left in the pool.
        if ((piece = (ShrinkingPiece) this.findActor(2650127, -1)) != null) {
            this.addChild(piece);
            piece.reset(x, y, 819200, w, h);
        }
        RICApp.instance.requestSound(3);
    }

    // Puts a copy of the prototype piece over every solid actor that overlaps p.
    public final void spreadTo(Sprite p, Piece protoType) {
        // Targets are solid pieces other than p and the prototype, without flag 8; the pool is
        // checked last in the condition so a copy is taken only for a real target. Each copy is
        // copied from its target with copyFrom, takes the prototype's bonus and full health, and
        // the target is flagged for removal.
        int j = this.children.size;
        while (--j >= 0) {
            Sprite t;
            Piece q;
            if ((t = this.children.items[j]) != p && t != protoType
                    && (t.collisionCategory & 1) != 0
                    && (t.flags & 8) == 0
                    && p.overlaps(t)
                    && (q = (Piece) this.findActor(protoType.resourceId, protoType.frameIndex)) != null) {
                this.addChild(q);
                q.copyFrom((Piece) t);
                q.bonusMask = protoType.bonusMask;
                q.setHealth(protoType.maxHealth);
                // A copy that neither animates nor follows a path drops flag 0x800 and no longer
                // gets per-frame updates.
                if (q.getSequenceLength() <= 0 && q.linked == null) {
                    q.flags &= ~0x800;
                } else {
                    q.flags |= 0x800;
                }
                t.flags |= 1;
            }
        }
    }

    // Pushes a copy of the linked piece out of p's side and shifts whatever it hits.
    public final boolean kickActor(Sprite p) {
        // p.owner is the piece to push out; a pooled copy with its resource and frame is needed,
        // and without either the method returns false.
        Piece t = (Piece) p.owner;
        Piece q = null;
        int i = 0;
        int k = 0;
        if (t != null && (q = (Piece) this.findActor(t.resourceId, t.frameIndex)) != null) {
            // p's frame gives the side: 1 left, 2 right, 3 up, anything else down. The distance is
            // half the two widths plus 2 pixels; e.g. two 16-pixel pieces (65536 each) give 65536
            // + 8192 = 73728, 18 pixels.
            switch (p.frameIndex) {
                case 1:
                    i = -((p.sizeX + q.sizeX >> 1) + 8192);
                    break;
                case 2:
                    i = (p.sizeX + q.sizeX >> 1) + 8192;
                    break;
                case 3:
                    k = -((p.sizeY + q.sizeY >> 1) + 8192);
                    break;
                default:
                    k = (p.sizeY + q.sizeY >> 1) + 8192;
                    break;
            }
            // The copy is placed at p before shiftOverlapping so its bounds describe where it
            // starts; it joins the children only afterwards, so the shift cannot find the copy
            // itself.
            q.setSlide(i, k, 500);
            q.setPosition(p.posX, p.posY, p.posZ);
            this.shiftOverlapping(q, i, k);
            this.addChild(q);
            q.setPosition(p.posX, p.posY, p.posZ - 1);
            q.owner = null;
            q.linked = null;
            // The copy stands alone, with no owner or path, and takes t's bonus mask and full
            // health.
            q.bonusMask = t.bonusMask;
            q.setHealth(t.maxHealth);
            q.flags |= 0x800;
            return true;
        }
        return false;
    }

    // Moves anything overlapping the new body along.
    private void shiftOverlapping(Sprite body, int ex, int ey) {
        // The body's bounds are moved by the push and shrunk by one pixel (4096) on each side, so
        // pieces merely touching its edges are not pushed.
        int myL = body.boundLeft;
        int myT = body.boundTop;
        int myR = body.boundRight;
        int myB = body.boundBottom;
        int bl = myL + ex;
        int bt = myT + ey;
        int br = myR + ex;
        int bb = myB + ey;
        bl += 4096;
        bt += 4096;
        br -= 4096;
        bb -= 4096;
        int j = this.children.size;
        while (--j >= 0) {
            Sprite s;
            // Skips non-solid sprites, sprites with flag 8 or 0x4000, and tile type 10.
            if ((((s = this.children.items[j]).collisionCategory & 1) == 0) || ((s.flags & 0x4008) != 0) || s.tileId == 10
                    || br <= s.boundLeft || s.boundRight <= bl || bb <= s.boundTop || s.boundBottom <= bt) {
                continue;
            }
            // A tile-type-1 piece in the way gets flag 8 instead of moving; any other piece slides
            // the same distance and in turn pushes whatever lies beyond it.
            if (s.tileId == 1) {
                s.flags |= 8;
            } else {
                ((Piece) s).addSlide(ex, ey, 500);
                this.shiftOverlapping(s, ex, ey);
            }
            s.flags |= 0x800;
        }
    }

    // Marks every kicker piece (tile type 10) for removal.
    public final void removeKickers() {
        int j = this.children.size;
        while (--j >= 0) {
            Sprite s;
            if ((s = this.children.items[j]).collisionCategory != 0 && (s.collisionCategory & 0x1) != 0 && s.tileId == 10) {
                s.flags |= 0x1;
            }
        }
    }

    // Fires a pooled shot.
    public final void fireShot(int kind, int angle, int x, int y) {
        // Does nothing when no pooled shot is free.
        Bumper b;
        if ((b = (Bumper) this.findActor(-80, -1)) != null) {
            this.addChild(b);
            b.fire(kind, angle, x, y, 1105920);
        }
    }

    // Finds the nearest live required brick in the play area.
    public final Piece nearestBrick(Sprite p) {
        Piece result = null;
        long bestDist = Long.MAX_VALUE;
        int j = this.children.size;
        while (--j >= 0) {
            Sprite s;
            // A live brick is solid, has flag 0x10000 (the flag the clear check also looks for),
            // lacks 0x8000, has health left and overlaps the area.
            if ((s = this.children.items[j]).collisionCategory != 0 && (s.collisionCategory & 0x1) != 0
                    && (s.flags & 0x10000) != 0 && (s.flags & 0x8000) == 0
                    && ((Piece) s).health > 0
                    && s.boundRight > this.areaLeft
                    && this.areaRight > s.boundLeft
                    && s.boundBottom > this.areaTop
                    && this.areaBottom > s.boundTop) {
                // Squared distance is taken in long: a 240-pixel gap is 983040 in fixed point, and
                // its square is far beyond the int range. The first closest piece found, scanning
                // from the end, wins ties.
                long dx = p.posX - s.posX;
                long dy = p.posY - s.posY;
                long dist;
                if ((dist = dx * dx + dy * dy) >= bestDist) {
                    continue;
                }
                bestDist = dist;
                result = (Piece) s;
            }
        }
        return result;
    }

    /**
     * Removes one barrier row and recomputes barrierY, returning whether any row remains; with
     * flag 0x80000 the last row is never removed. At 3 pixels per row, 2 rows put barrierY at
     * areaBottom - 24576, and 0 rows move it 1000 pixels below the area. Init step 0x12 calls it
     * once, so a scene with flag 0x80000 starts with 2 - 1 = 1 row.
     */
    public final boolean removeBarrierRow() {
        if (this.barrierRows > 0) {
            if ((this.flags & 0x80000) != 0 && this.barrierRows == 1) {
                return true;
            }
            this.barrierRows--;
        }
        this.barrierY = this.areaBottom;
        if (this.barrierRows == 0) {
            this.barrierY += 4096000;
            return false;
        }
        this.barrierY -= this.barrierRows * 12288;
        return true;
    }

    /**
     * Looks through solid tile-type-9 pieces other than p that lack flag 8, and returns the first
     * with frame 1. When no such piece exists at all it returns p itself; when some exist but none
     * has frame 1 it returns null.
     */
    public final Piece findTarget(Sprite p) {
        int flag = 1;
        int j = this.children.size;
        while (--j >= 0) {
            Sprite s;
            if ((s = this.children.items[j]) == p || (s.collisionCategory & 1) == 0 || s.tileId != 9 || (s.flags & 8) != 0) {
                continue;
            }
            flag = 0;
            Piece np;
            if ((np = (Piece) s).frameIndex == 1) {
                return np;
            }
        }
        if (flag != 0) {
            return (Piece) p;
        }
        return null;
    }

    // Applies a collected bonus.
    public final void applyBonus(int bonus) {
        // The bonus index matches a bit position of a drop's mask. Every bonus except 16 and 17
        // ends by showing its name label, when it has one, and adding 100 points.
        int k = 0;
        switch (bonus) {
            case 0: {
                // Speed bonuses are ignored once the level is ending. A held ball's launchSpeed is
                // raised instead of its velocity; with default settings 262144 rises to 385024,
                // then 507904, then is capped at 614400.
                if (this.endTimer != 0) {
                    break;
                }
                int j = this.colliderCount;
                while (--j >= 0) {
                    Sprite s;
                    if ((s = this.colliders[j]).resourceId != 5332997 || (s.flags & 0x2000) == 0) {
                        continue;
                    }
                    if (s == this.heldBall) {
                        this.launchSpeed += this.fasterStep;
                        if (this.launchSpeed > this.maxBallSpeed) {
                            this.launchSpeed = this.maxBallSpeed;
                        }
                    } else {
                        s.velocity += this.fasterStep;
                        if (s.velocity > this.maxBallSpeed) {
                            s.velocity = this.maxBallSpeed;
                        }
                    }
                }
                break;
            }
            case 1: {
                // Speeds drop by slowerStep with a floor of minBallSpeed; e.g. 385024 drops to
                // 262144, and a further step hits the floor 245760.
                if (this.endTimer != 0) {
                    break;
                }
                int j = this.colliderCount;
                while (--j >= 0) {
                    Sprite s;
                    if ((s = this.colliders[j]).resourceId != 5332997 || (s.flags & 0x2000) == 0) {
                        continue;
                    }
                    if (s == this.heldBall) {
                        this.launchSpeed -= this.slowerStep;
                        if (this.launchSpeed < this.minBallSpeed) {
                            this.launchSpeed = this.minBallSpeed;
                        }
                    } else {
                        s.velocity -= this.slowerStep;
                        if (s.velocity < this.minBallSpeed) {
                            s.velocity = this.minBallSpeed;
                        }
                    }
                }
                break;
            }
            case 2: {
                if (this.endTimer != 0) {
                    break;
                }
                // Gathers at most three live balls and copies one of them at random.
                int n = 0;
                int j = this.colliderCount;
                while (--j >= 0) {
                    Sprite s;
                    if ((s = this.colliders[j]).resourceId != 5332997 || (s.flags & 0x2000) == 0) {
                        continue;
                    }
                    this.vehicleSlots[n++] = (Ship) s;
                    if (n >= 3) {
                        break;
                    }
                }
                if (n > 0) {
                    int idx = (RICApp.instance.nextRandom() & 0x7fffffff) % n;
                    Ship leader = this.vehicleSlots[idx];
                    int x = leader.posX;
                    int y = leader.posY;
                    int speed;
                    // A held ball has velocity 0, so its copies use launchSpeed, or baseSpeed when
                    // that is 0 too.
                    if ((speed = leader.velocity) == 0) {
                        speed = this.launchSpeed;
                    }
                    if (speed == 0) {
                        speed = this.baseSpeed;
                    }
                    // Up to two copies come from the ball pool, each starting as a copy of the
                    // leader and then rotated by 8578 and 17156 respectively, since heading
                    // accumulates.
                    int heading = 0;
                    int left = 2;
                    Ship clone;
                    while (--left >= 0 && (clone = (Ship) this.findActor(5332997, -1)) != null) {
                        this.addChild(clone);
                        clone.copyFrom(leader);
                        clone.setPosition(x, y, 1064960);
                        clone.flags |= 0x2008;
                        heading += 8578;
                        clone.rotate(heading);
                        clone.velocity = speed;
                    }
                }
                break;
            }
            case 3: {
                int j = this.colliderCount;
                while (--j >= 0) {
                    Sprite s;
                    if ((s = this.colliders[j]).resourceId == 5332997 && (s.flags & 0x2000) != 0) {
                        ((Ship) s).startCharge();
                    }
                }
                break;
            }
            case 4: {
                int j = this.colliderCount;
                while (--j >= 0) {
                    Sprite s;
                    if ((s = this.colliders[j]).resourceId == 5332997 && (s.flags & 0x2000) != 0) {
                        ((Ship) s).releaseTarget();
                    }
                }
                break;
            }
            case 5:
                // Catching adds 3 to the paddle frame, and only once.
                if (!this.catching) {
                    this.paddle.setFrameIndex(this.paddle.frameIndex + 3);
                    this.catching = true;
                }
                break;
            case 6: {
                int j = this.colliderCount;
                while (--j >= 0) {
                    Sprite s;
                    if ((s = this.colliders[j]).resourceId == 5332997 && (s.flags & 0x2000) != 0) {
                        ((Ship) s).startFire();
                    }
                }
                break;
            }
            case 7:
                // Lives are capped at 99 wherever they are added.
                if (++this.lives > 99) {
                    this.lives = 99;
                }
                break;
            case 8:
                // Releases a held ball only while catching and not ending; resetLaunch then drops
                // catching, shrinks the paddle to frame 0 and hides the cannon.
                if (this.catching && this.endTimer == 0 && this.heldBall != null) {
                    this.heldBall.aimAt(this.paddle);
                    this.heldBall.flags &= ~0x4000;
                    this.heldBall.velocity = this.launchSpeed;
                    this.heldBall = null;
                }
                this.resetLaunch();
                break;
            case 9:
                // The paddle grows one frame at a time up to frame 2, or 5 while catching.
                if (this.paddle.frameIndex < (this.catching ? 5 : 2)) {
                    this.paddle.setFrameIndex(this.paddle.frameIndex + 1);
                }
                RICApp.instance.queueSound(8);
                break;
            case 10: {
                // When the held ball changes size it is moved down by the old height minus the new
                // one (up when it grows); case 12 does the same after a reset.
                if (this.heldBall != null) {
                    k = this.heldBall.sizeY;
                }
                int j = this.colliderCount;
                while (--j >= 0) {
                    Sprite s;
                    if ((s = this.colliders[j]).resourceId != 5332997 || (s.flags & 0x2000) == 0) {
                        continue;
                    }
                    ((Ship) s).advanceState();
                    if (s == this.heldBall) {
                        k -= s.sizeY;
                        s.setPosition(s.posX, s.posY + k, s.posZ);
                    }
                }
                break;
            }
            case 11: {
                // Each row lies 3 pixels (12288) above the previous one; a second row puts
                // barrierY at areaBottom - 24576.
                this.barrierRows++;
                this.barrierY = this.areaBottom;
                this.barrierY -= this.barrierRows * 12288;
                break;
            }
            case 12: {
                if (this.heldBall != null) {
                    k = this.heldBall.sizeY;
                }
                int j = this.colliderCount;
                while (--j >= 0) {
                    Sprite s;
                    if ((s = this.colliders[j]).resourceId != 5332997 || (s.flags & 0x2000) == 0) {
                        continue;
                    }
                    ((Ship) s).reset();
                    if (s == this.heldBall) {
                        k -= s.sizeY;
                        s.setPosition(s.posX, s.posY + k, s.posZ);
                    }
                }
                break;
            }
            // Bonuses 13 and 15 show the cannon with gun 0 or 1; repeating the gun already shown
            // makes both sides fire.
            case 15:
                this.showCannon(1);
                break;
            case 13:
                this.showCannon(0);
                break;
            // These bonuses destroy the paddle: paddle, hull and cannon are hidden, which blocks
            // input and launches any held ball in update; they return before the label and the
            // points.
            case 16:
            case 17:
                this.paddle.flags &= ~0x2;
                this.hull.flags &= ~0x2;
                this.cannon.flags &= ~0x2;
                this.catching = false;
                this.spawnExplosion(this.hull.posX, this.hull.posY, this.hull.sizeX, this.hull.sizeY);
                return;
            case 14: {
                int j = this.colliderCount;
                while (--j >= 0) {
                    Sprite s;
                    if ((s = this.colliders[j]).resourceId == 5332997 && (s.flags & 0x2000) != 0) {
                        ((Ship) s).detonate();
                    }
                }
                break;
            }
            default:
                break;
        }
        // The label sits 10 pixels (40960) above the paddle's left edge.
        if (LookupTables.bonusNameIds[bonus] >= 0) {
            this.showBonusLabel(LookupTables.bonusNameIds[bonus], this.paddle.boundLeft, this.paddle.boundTop - 40960);
        }
        this.score += 100;
    }

    /**
     * Each star gives 5 points and one star; completing the set gives 1000 more and adds starTotal
     * again. Every 20 stars give a life, at most one per call. E.g. starCount 18 on a three-star
     * level: the last star makes 19, the full set adds 3 for 22, which gives a life and leaves 2.
     * Achievement 2 is queued per star, 3 for the full set and 4 for the life.
     */
    public final void collectStar() {
        RICApp app = RICApp.instance;
        int sound = -1;
        this.starCount++;
        this.starsCollected++;
        this.score += 5;
        if (this.starsCollected == this.starTotal) {
            this.score += 1000;
            this.starCount += this.starTotal;
            sound = 1;
        }
        if (this.starCount >= 20) {
            if (++this.lives > 99) {
                this.lives = 99;
            }
            sound = 1;
            this.starCount -= 20;
            this.queueAchievement(4);
        }
        if (this.starsCollected == this.starTotal) {
            this.queueAchievement(3);
        }
        this.queueAchievement(2);
        app.recordLevelResult(this.starsCollected, this.starTotal);
        if (sound >= 0) {
            app.queueSound(sound);
        }
    }

    /**
     * Takes a sprite out of removedChildren matching the resource id and, when frameIndex is 0 or
     * more, the frame, newest first; the caller must add it back with addChild. Returns null when
     * none matches.
     */
    public final Sprite findActor(int resourceId, int frameIndex) {
        int j = super.removedChildren.size;
        while (--j >= 0) {
            Sprite s;
            if ((s = super.removedChildren.items[j]).resourceId != resourceId || (frameIndex >= 0 && s.frameIndex != frameIndex)) {
                continue;
            }
            super.removedChildren.removeAt(j);
            return s;
        }
        return null;
    }

    /**
     * Same match as findActor, without taking the sprite out.
     */
    private boolean hasActor(int resourceId, int frameIndex) {
        int j = super.removedChildren.size;
        while (--j >= 0) {
            Sprite s;
            if ((s = super.removedChildren.items[j]).resourceId != resourceId || (frameIndex >= 0 && s.frameIndex != frameIndex)) {
                continue;
            }
            return true;
        }
        return false;
    }

    public final void paintOverlay(Graphics g, int width) {
        RICApp.instance.drawProgressBar(g, width, 4210943, 65);
    }

    /**
     * Staged setup: each call does one step and returns the next, 100 when done or -1 on failure;
     * pausing aborts setup and asks the app for transition 2.
     */
    public final int initialize(int step) {
        RICApp app = RICApp.instance;
        if (this.paused) {
            app.flushObjects();
            app.pendingTransition = 2;
            return -1;
        }
        // Steps 2 to 17 are progress values reported while the HUD loads; all of them map back to
        // step 1.
        if (0x1 < step && step < 0x12) {
            step = 1;
        }
        switch (step) {
            case 0:
                this.hud = new ClockDisplay();
                if (this.hud == null) {
                    break;
                }
                this.hud.flags |= 0x40000;
                return 1;
            case 1:
                // The HUD's progress is scaled to 1..17; e.g. hudStep 50 gives 1 + 900/100 = 10.
                // Step 18 is returned only once the HUD reports 100.
                this.hudStep = this.hud.initialize(this.hudStep);
                super.rightSoftKey = this.hud.background;
                if (this.hudStep == -1) {
                    break;
                }
                if (this.hudStep != 100) {
                    int v;
                    if ((v = 1 + 18 * this.hudStep / 100) >= 18) {
                        v = 17;
                    }
                    return v;
                }
                return 18;
            case 0x12: {
                app.initSoundClips();
                this.setColliderCapacity(32);
                // The play area is the HUD frame's bounds; every later step depends on it.
                this.areaLeft = this.hud.frame.boundLeft;
                this.areaTop = this.hud.frame.boundTop;
                this.areaRight = this.hud.frame.boundRight;
                this.areaBottom = this.hud.frame.boundBottom;
                this.areaWidth = this.areaRight - this.areaLeft;
                this.areaHeight = this.areaBottom - this.areaTop;
                this.viewX = this.areaLeft >> 12;
                this.viewY = this.areaTop >> 12;
                this.viewW = this.areaWidth >> 12;
                this.viewH = this.areaHeight >> 12;
                // Flag 0x80000 starts with 2 rows, of which removeBarrierRow below keeps 1;
                // without it barrierY is pushed below the area.
                if ((this.flags & 0x80000) != 0) {
                    this.barrierRows = 2;
                }
                this.removeBarrierRow();
                this.clipX = this.viewX;
                this.clipY = this.viewY;
                this.clipWidth = this.viewW;
                this.clipHeight = this.viewH;
                this.clipX2 = super.bounds[0] >> 12;
                this.clipY2 = super.bounds[1] >> 12;
                this.clipW = this.width >> 12;
                this.clipH = this.height >> 12;
                // Border strips: top from clipY2 with height clipY, bottom from the area's bottom
                // to the full height, and left and right filling the sides at the area's height.
                this.rectX[0] = this.clipX2;
                this.rectY[0] = this.clipY2;
                this.rectW[0] = this.clipW;
                this.rectH[0] = this.clipY;
                this.rectX[1] = this.clipX2;
                this.rectY[1] = this.clipY + this.clipHeight;
                this.rectW[1] = this.clipW;
                this.rectH[1] = this.clipH - this.rectY[1];
                this.rectX[2] = this.clipX2;
                this.rectY[2] = this.clipY;
                this.rectW[2] = this.clipX;
                this.rectH[2] = this.clipHeight;
                this.rectX[3] = this.clipX + this.clipWidth;
                this.rectY[3] = this.clipY;
                this.rectW[3] = this.clipW - this.rectX[3];
                this.rectH[3] = this.clipHeight;
                return 20;
            }
            case 20: {
                this.computeLevelGroup();
                // With flag 0x80000 no level is loaded and no star count is recorded.
                if ((this.flags & 0x80000) == 0) {
                    this.loadLevel(app.getLevelResourceId(this.levelId));
                    this.hud.setTotal(this.starTotal);
                    app.recordLevelResult(0, this.starTotal);
                }
                return 30;
            }
            case 30:
                if (RICApp.getWallpaperId(this.levelGroup) > 0) {
                    super.backImage = app.loadImage(RICApp.getWallpaperId(this.levelGroup), 0);
                    // App flag 16 keeps the wallpaper aside in backgroundImage, so paint draws
                    // flat colors instead.
                    if (app.hasFlag(16)) {
                        this.backgroundImage = super.backImage;
                        super.backImage = null;
                    }
                }
                this.backColor = RICApp.getBackColor(this.levelGroup);
                return 35;
            case 35: {
                this.sparkEmitter = new ParticleEmitter();
                this.sparkEmitter.layer = this;
                this.sparkEmitter.initialize(0);
                this.exhaustEmitter = new ParticleEmitter();
                this.exhaustEmitter.layer = this;
                this.exhaustEmitter.initialize(0);
                this.bonusLabel = new AnimatedObject(RICApp.instance.defaultFont, true);
                if (this.bonusLabel == null) {
                    break;
                }
                this.bonusLabel.layer = this;
                return 40;
            }
            case 40:
                this.hull = new Paddle(3424265);
                if (this.hull != null && this.hull.initialize(0) == 100) {
                    this.addChild(this.hull);
                    this.hull.setFrameIndex(app.getPaddleStyle());
                    // The hull is centered horizontally, then raised by however far its bottom
                    // overhangs areaBottom, so its bottom sits on the area's edge.
                    this.hull.setPosition(this.areaRight + this.areaLeft >> 1, this.areaBottom, -901120);
                    this.hull.setPosition(this.hull.posX,
                            this.hull.posY - (this.hull.boundBottom - this.areaBottom), -901120);
                    this.hull.collisionCategory = 128;
                    this.hull.flags |= 0x8;
                    return 45;
                }
                break;
            case 45:
                this.cannon = new Paddle(2199562);
                if (this.cannon != null && this.cannon.initialize(0) == 100) {
                    this.addChild(this.cannon);
                    this.cannon.setPosition(this.hull.posX, this.hull.posY, -819200);
                    // The cannon starts hidden until a cannon bonus shows it.
                    this.cannon.flags &= ~0x2;
                    this.cannon.collisionCategory = 128;
                    this.cannon.flags |= 0x8;
                    return 50;
                }
                break;
            case 50:
                this.paddle = new Paddle(3579911);
                if (this.paddle != null && this.paddle.initialize(0) == 100) {
                    this.addChild(this.paddle);
                    this.paddle.setPosition(this.hull.posX, this.hull.posY, -860160);
                    this.paddle.collisionCategory = 2;
                    this.paddle.flags |= 0x8;
                    // E.g. a 32-pixel paddle gives a 4-pixel margin, so its center stays between
                    // areaLeft + 4 and areaRight - 4 pixels.
                    this.paddleMargin = this.paddle.sizeX >> 3;
                    this.leftLimit = this.areaLeft + this.paddleMargin;
                    this.rightLimit = this.areaRight - this.paddleMargin;
                    return 55;
                }
                break;
            case 55:
                // Pairing needs the paddle and the placed pieces and runs before any pool is
                // added.
                if (this.linkPairs() != 100) {
                    return -1;
                }
                return 60;
            case 60: {
                int n;
                Sprite s;
                // Each pool entry is created with flag 1 so removeFlagged at step 95 takes it out
                // of play, where findActor can reuse it; twelve shots here, then seven explosions,
                // seven bonus drops, seven 1265678 sprites and three 2506758 sprites.
                for (n = 12; --n >= 0;) {
                    if ((s = new Bumper(-80)).initialize(0) != 100) {
                        return -1;
                    }
                    this.addChild(s);
                    s.flags |= 0x1;
                    s.collisionCategory = 8;
                    s.flags |= 0x8;
                    s.flags |= 0x800;
                }
                return 70;
            }
            case 70: {
                int n;
                Sprite s;
                for (n = 7; --n >= 0;) {
                    if ((s = new ShrinkingPiece(2650127)).initialize(0) != 100) {
                        return -1;
                    }
                    this.addChild(s);
                    s.flags |= 0x1;
                    s.collisionCategory = 32;
                    s.flags |= 0x8;
                    s.flags |= 0x800;
                }
                return 75;
            }
            case 75: {
                int n;
                Sprite s;
                for (n = 7; --n >= 0;) {
                    if ((s = new Sprite(7675912, -1)).initialize(0) != 100) {
                        return -1;
                    }
                    this.addChild(s);
                    s.flags |= 0x1;
                    s.collisionCategory = 4;
                    s.flags |= 0x100;
                    s.flags |= 0x800;
                }
                return 80;
            }
            case 80: {
                int n;
                Sprite s;
                for (n = 7; --n >= 0;) {
                    if ((s = new Sprite(1265678, -1)).initialize(0) != 100) {
                        return -1;
                    }
                    this.addChild(s);
                    s.flags |= 0x1;
                    s.flags |= 0x80;
                    s.flags |= 0x800;
                }
                return 85;
            }
            case 85: {
                int n;
                Sprite s;
                for (n = 3; --n >= 0;) {
                    if ((s = new Sprite(2506758, -1)).initialize(0) != 100) {
                        return -1;
                    }
                    this.addChild(s);
                    s.flags |= 0x1;
                    s.flags |= 0x800;
                }
                return 90;
            }
            case 90: {
                int n;
                Sprite s;
                // Balls fill the pool up to three in total, counting those the level placed.
                for (n = 3 - this.vehicleCount; --n >= 0;) {
                    if ((s = new Ship(5332997)).initialize(0) != 100) {
                        return -1;
                    }
                    this.addChild(s);
                    s.flags |= 0x1;
                    s.flags |= 0x800;
                }
                return 95;
            }
            case 95: {
                // Takes the flagged pool entries out of play before a ball is drawn from them.
                this.removeFlagged();
                this.spawnVehicle();
                this.launchSpeed = 0;
                this.updateLaunch();
                // In entry-point mode the new ball is parked at the selected entry point's start,
                // aimed along its stored direction, and the intro is skipped.
                if ((this.flags & 0x40000) != 0) {
                    this.parkedBall = this.heldBall;
                    this.heldBall = null;
                    this.parkedBall.setPosition(this.entryTable[app.entryIndex * 5 + 1],
                            this.entryTable[app.entryIndex * 5 + 2], this.parkedBall.posZ);
                    this.parkedBall.setDirection(this.entryTable[app.entryIndex * 5 + 3],
                            this.entryTable[app.entryIndex * 5 + 4]);
                    this.introTimer = 0;
                    this.hud.hideIntro();
                }
                return 99;
            }
            case 99:
                // Buffer for tally lines, sized to the view width in pixels.
                this.messageBuffer = new StringBuffer(this.viewW);
                super.leftSoftKey = this.hud.getLeftSoftKey();
                super.rightSoftKey = this.hud.getRightSoftKey();
                this.sortChildren();
                return 100;
            default:
                break;
        }
        return -1;
    }

    // Updates the playfield: inputs, paddle, timers, and win/lose checks.
    public final void update(int elapsed) {
        RICApp app = RICApp.instance;
        // A pending menu request opens the pause menu (choices 18, 4, 5, 24 and 19, handled as
        // event 1401) and skips the rest of the frame; it opens only while this scene is on top.
        if (this.menuRequested) {
            this.menuRequested = false;
            if (app.getTopObject() == this) {
                SlotContainer m;
                (m = new SlotContainer(20496, 17, this)).addKeyById(18, 18);
                m.addKeyById(4, 4);
                m.addKeyById(5, 5);
                m.addKeyById(24, 24);
                m.addKeyById(19, 19);
                app.addObject(m);
                return;
            }
        }
        // Emitters and the bonus label keep moving even while the timers below freeze play.
        this.sparkEmitter.update(elapsed);
        this.exhaustEmitter.update(elapsed);
        if (this.bonusLabelTimer > 0) {
            this.bonusLabelTimer -= elapsed;
            if (this.bonusLabelTimer > 0) {
                this.bonusLabel.setPosition(this.bonusLabel.posX, this.bonusLabel.posY - (16384 * elapsed >> 10),
                        this.bonusLabel.posZ);
            }
        }
        // A requested transition ends the frame. In entry-point mode 2 and 4 step the entry index
        // back or forward with wrap-around, 3 keeps it, and any other value moves to the next slot
        // at entry 0, then the app reloads with transition 1; otherwise the level result goes to
        // the app and event 1502 picks what comes next.
        if (this.transitionType != 0) {
            if ((this.flags & 0x40000) != 0) {
                switch (this.transitionType) {
                    case 3:
                        break;
                    case 2:
                        app.entryIndex--;
                        if (app.entryIndex < 0) {
                            app.entryIndex = this.entryCount - 1;
                        }
                        break;
                    case 4:
                        app.entryIndex++;
                        if (app.entryIndex >= this.entryCount) {
                            app.entryIndex = 0;
                        }
                        break;
                    default:
                        app.pendingSlot++;
                        app.entryIndex = 0;
                        break;
                }
                app.flushObjects();
                app.pendingTransition = 0x1;
                return;
            }
            app.advanceLevel(this.lives, this.starCount, this.score, this.elapsedTime);
            this.handleEvent(this, 1502, this, 0);
            return;
        }
        if (this.introTimer > 0) {
            this.introTimer -= elapsed;
            if (this.introTimer <= 0) {
                this.introTimer = 0;
                this.hud.hideIntro();
            }
        }
        timers:
        {
            // The idle countdown runs 1.5 times faster than real time; with 3000 left the HUD
            // shows 3000 >> 10 plus 1 = 3.
            if (this.idleTimer > 0) {
                this.idleTimer -= elapsed * 3 >> 1;
                if (this.idleTimer <= 0) {
                    this.hud.hideIntro();
                } else {
                    this.hud.showCountdown((this.idleTimer >> 10) + 0x1);
                }
            } else if (this.endTimer > 0) {
                this.endTimer -= elapsed;
                // When the end countdown expires, each bonus drop still in play (category 4
                // without 16) is worth 100 points, and frame 7 also a life.
                if (this.endTimer <= 0) {
                    int j = this.children.size;
                    while (--j >= 0) {
                        Sprite s;
                        if (((s = this.children.items[j]).collisionCategory & 0x4) == 0 || (s.collisionCategory & 0x10) != 0) {
                            continue;
                        }
                        this.score += 100;
                        if (s.frameIndex == 7 && ++this.lives > 99) {
                            this.lives = 99;
                        }
                    }
                    if (this.hud != null) {
                        this.hud.setScore(this.score);
                        this.hud.setLives(this.lives);
                    }
                    this.repaintPart = -1;
                    int tallyPoints = 0;
                    // Tally: 1000 always, 3000 when the paddle is hidden, 500 per leftover
                    // tile-type-8 piece or barrier row, 1000 per charged ball and 500 per plain
                    // ball. E.g. 2 rows, 1 charged and 1 plain ball give 1000 + 1000 + 1000 + 500
                    // = 3500. These points go only into the score passed to advanceLevel.
                    this.launchersAndBarriers += this.barrierRows;
                    ListPanel lbox;
                    (lbox = new ListPanel(this)).addItemById(112, 1000);
                    tallyPoints += 1000;
                    if ((this.paddle.flags & 0x2) == 0) {
                        lbox.addItemById(117, 3000);
                        tallyPoints += 3000;
                    }
                    if (this.launchersAndBarriers > 0) {
                        this.messageBuffer.setLength(0);
                        this.messageBuffer.append(RICApp.getStringResource(116));
                        this.messageBuffer.append(" X ");
                        this.messageBuffer.append(this.launchersAndBarriers);
                        lbox.addItem(this.messageBuffer.toString(), 500 * this.launchersAndBarriers);
                        tallyPoints += 500 * this.launchersAndBarriers;
                    }
                    if (this.chargedBalls > 0) {
                        this.messageBuffer.setLength(0);
                        this.messageBuffer.append(RICApp.getStringResource(115));
                        this.messageBuffer.append(" X ");
                        this.messageBuffer.append(this.chargedBalls);
                        lbox.addItem(this.messageBuffer.toString(), 1000 * this.chargedBalls);
                        tallyPoints += 1000 * this.chargedBalls;
                    }
                    if (this.plainBalls > 0) {
                        this.messageBuffer.setLength(0);
                        this.messageBuffer.append(RICApp.getStringResource(114));
                        this.messageBuffer.append(" X ");
                        this.messageBuffer.append(this.plainBalls);
                        lbox.addItem(this.messageBuffer.toString(), 500 * this.plainBalls);
                        tallyPoints += 500 * this.plainBalls;
                    }
                    app.addObject(lbox);
                    app.advanceLevel(this.lives, this.starCount, this.score + tallyPoints, this.elapsedTime);
                    return;
                }
            } else if (this.endTimer < 0) {
                // -1 means the level is clear but explosions or fast drops (category bits 0x30)
                // are still in play; the 1000 ms countdown is kept only when none remain,
                // otherwise endTimer goes back to -1 and the check repeats next frame.
                this.endTimer = 1000;
                int j = this.children.size;
                do {
                    if (--j < 0) {
                        break timers;
                    }
                } while ((this.children.items[j].collisionCategory & 0x30) == 0);
                this.endTimer = -1;
            }
        }
        // Input bits: 0x2010 moves left, 0x4040 right, 0x1020 fires.
        int keys = app.inputFlags;
        int tx = this.paddle.posX;
        int dx = 0;
        int dy = 0;
        int activeCount = 0;
        // During the intro the level sound keeps being played. Afterwards pending bits are cleared
        // from the lowest up until one award succeeds, and a granted one hides the HUD, forces a
        // full redraw and swallows fire for this frame.
        if (this.introTimer > 0) {
            app.playSound(this.soundId);
        } else {
            for (int i = 0; i < 30; i++) {
                if ((this.pendingAchievements & (1 << i)) != 0) {
                    this.pendingAchievements &= ~(1 << i);
                    if (app.awardAchievement(i)) {
                        RICApp.getInstance().showHud = false;
                        this.repaintPart = -1;
                        RICApp.getInstance().flushFrame();
                        keys &= ~0x1020;
                        this.firePressed = false;
                        break;
                    }
                }
            }
        }
        if (this.introTimer > 0 || this.idleTimer > 0) {
            keys &= ~0x1020;
            this.firePressed = false;
        }
        // A hidden paddle takes no input and stops.
        if ((this.paddle.flags & 0x2) == 0) {
            keys = 0;
            this.paddleVelocity = 0;
            this.firePressed = false;
        }
        // Remembers the held ball's offset so it moves with the paddle.
        if (this.heldBall != null) {
            dx = this.heldBall.posX - this.paddle.posX;
            dy = this.heldBall.posY - this.paddle.posY;
        }
        // Acceleration grows with the square of the frame time and speed is capped per frame; e.g.
        // with 50 ms frames each frame adds 1600*2500>>10 = 3906 and the cap is 471040*50>>10 =
        // 23000, about 5.6 pixels. With no key held it brakes by the same amount until 0.
        if ((keys & 0x2010) != 0) {
            this.paddleVelocity -= 1600 * elapsed * elapsed >> 10;
            if (this.paddleVelocity < -(471040 * elapsed) >> 10) {
                this.paddleVelocity = -(471040 * elapsed >> 10);
            }
            tx += this.paddleVelocity;
        } else if ((keys & 0x4040) != 0) {
            this.paddleVelocity += 1600 * elapsed * elapsed >> 10;
            if (this.paddleVelocity > 471040 * elapsed >> 10) {
                this.paddleVelocity = 471040 * elapsed >> 10;
            }
            tx += this.paddleVelocity;
        } else if (this.paddleVelocity != 0) {
            if (this.paddleVelocity > 0) {
                this.paddleVelocity -= 1600 * elapsed * elapsed >> 10;
                if (this.paddleVelocity < 0) {
                    this.paddleVelocity = 0;
                }
            } else {
                this.paddleVelocity += 1600 * elapsed * elapsed >> 10;
                if (this.paddleVelocity > 0) {
                    this.paddleVelocity = 0;
                }
            }
            tx += this.paddleVelocity;
        }
        // Hitting a limit stops the paddle; the right limit itself is never reached.
        if (tx < this.leftLimit) {
            tx = this.leftLimit;
            this.paddleVelocity = 0;
        } else if (tx >= this.rightLimit) {
            tx = this.rightLimit - 1;
            this.paddleVelocity = 0;
        }
        this.paddle.setPosition(tx, this.paddle.posY, this.paddle.posZ);
        this.hull.setPosition(this.paddle.posX, this.paddle.posY, this.hull.posZ);
        this.cannon.setPosition(this.paddle.posX, this.paddle.posY, this.cannon.posZ);
        // Exhaust is emitted from the side opposite the move.
        if ((keys & 0x6050) != 0) {
            if ((keys & 0x2010) != 0) {
                this.exhaustEmitter.setPosition(this.hull.boundRight, this.hull.boundBottom - 28672, 0);
                this.exhaustEmitter.baseAngle = -1608;
            } else {
                this.exhaustEmitter.setPosition(this.hull.boundLeft - 4096, this.hull.boundBottom - 28672, 0);
                this.exhaustEmitter.baseAngle = 11260;
            }
            this.exhaustEmitter.setSize(16384, 4096, 0);
            this.exhaustEmitter.flags |= 0x4000;
            this.exhaustEmitter.particleGravity = 0;
            this.exhaustEmitter.minSpeed = 5;
            this.exhaustEmitter.maxSpeed = 15;
            this.exhaustEmitter.angleSpread = 3217;
            this.exhaustEmitter.colorTarget = 2202351;
            this.exhaustEmitter.colorStart = 4915199;
            this.exhaustEmitter.minLife = 100;
            this.exhaustEmitter.maxLife = 300;
            this.exhaustEmitter.emit(3);
        }
        if (this.heldBall != null) {
            this.heldBall.setPosition(this.paddle.posX + dx, this.paddle.posY + dy, this.heldBall.posZ);
        }
        // Fire, or losing the paddle, launches the held ball using aimAt against the paddle at
        // launchSpeed (baseSpeed when unset), but not while the level is ending. With nothing
        // held, a parked entry-point ball is released at baseSpeed instead.
        if ((keys & 0x1020) != 0 || (this.paddle.flags & 0x2) == 0) {
            if (this.heldBall != null && this.endTimer == 0) {
                this.heldBall.aimAt(this.paddle);
                this.heldBall.flags &= ~0x4000;
                if (this.launchSpeed <= 0) {
                    this.launchSpeed = this.baseSpeed;
                }
                this.heldBall.velocity = this.launchSpeed;
                this.heldBall = null;
                this.firePressed = false;
            } else if (this.parkedBall != null) {
                this.parkedBall.flags &= ~0x4000;
                this.parkedBall.velocity = this.baseSpeed;
                this.parkedBall = null;
                this.firePressed = false;
            }
        }
        this.laserCooldown -= elapsed;
        if (this.laserCooldown < 0) {
            this.laserCooldown = 0;
        }
        // Fire reaches the cannon only when no live ball is active, the cooldown is over and the
        // cannon is shown. Shots leave 13 pixels (53248) left or right of the cannon center; gun 1
        // fires kind 2 and gun 0 fires kind 0 with sound 0.
        if (this.firePressed) {
            if (!this.anyActiveVehicle() && this.laserCooldown == 0 && (this.cannon.flags & 0x2) != 0) {
                int shotKind;
                if (this.cannon.frameIndex == 1) {
                    shotKind = 2;
                } else {
                    shotKind = 0;
                    app.queueSound(0);
                }
                if ((this.cannon.tileId & 0x1) != 0) {
                    this.fireShot(shotKind, -6434, this.cannon.posX - 53248, this.cannon.posY);
                }
                if ((this.cannon.tileId & 0x2) != 0) {
                    this.fireShot(shotKind, -6434, this.cannon.posX + 53248, this.cannon.posY);
                }
                switch (this.cannon.tileId) {
                    case 1:
                        this.cannon.tileId = 0x2;
                        break;
                    case 2:
                        this.cannon.tileId = 0x1;
                        break;
                    default:
                        break;
                }
                this.laserCooldown = 650;
            }
            this.firePressed = false;
        }
        // During the idle countdown only a held ball keeps animating.
        if (this.idleTimer > 0) {
            if (this.heldBall != null) {
                this.heldBall.update(elapsed);
            }
            return;
        }
        // Steps are capped at 90 ms so a long frame cannot move sprites too far in one update; the
        // play clock still counts the full time.
        int step = elapsed;
        if (elapsed > 90) {
            step = 90;
        }
        // Paths and the play clock stop during the intro and the end of the level.
        if (this.endTimer == 0 && this.introTimer == 0) {
            if (this.pathList != null) {
                int p = this.pathList.size;
                while (--p >= 0) {
                    this.pathList.items[p].update(step);
                }
            }
            this.elapsedTime += elapsed;
        }
        // Sprites with flag 0x800 or 8 are updated; those with flag 8 are also gathered as this
        // frame's colliders.
        int j = this.children.size;
        this.colliderCount = 0;
        for (int i = 0; i < j; i++) {
            Sprite s;
            if (((s = this.children.items[i]).flags & 0x808) != 0) {
                s.update(step);
            }
            if ((s.flags & 8) != 0) {
                this.colliders[this.colliderCount] = s;
                this.colliderCount++;
            }
        }
        // Each shown collider is tested against every shown child not marked for removal whose
        // category matches its mask. Only balls are told the result, as event 101 with themselves
        // when something overlaps or null otherwise.
        for (int i = 0; i < this.colliderCount; i++) {
            Sprite s;
            if (((s = this.colliders[i]).flags & 2) == 0) {
                continue;
            }
            boolean hit = false;
            for (int k = 0; k < j; k++) {
                Sprite t;
                if (s == (t = this.children.items[k]) || (t.flags & 2) == 0
                        || (t.flags & 1) != 0
                        || (s.collisionMask & t.collisionCategory) == 0 || !s.overlaps(t)) {
                    continue;
                }
                hit = true;
            }
            if (s.resourceId != 5332997) {
                continue;
            }
            s.handleEvent(hit ? s : null, 101, null, 0);
        }
        // Sprites flagged during the updates leave play before drawing.
        this.removeFlagged();
        this.sortChildren();
        this.topSpeed = 0;
        // HUD speed: launchSpeed while a ball is held or the level ends, raised to the fastest
        // live ball.
        if (this.heldBall != null || this.endTimer != 0) {
            this.topSpeed = this.launchSpeed;
        }
        int i = this.colliderCount;
        while (--i >= 0) {
            Sprite s;
            if ((s = this.colliders[i]).resourceId != 5332997) {
                continue;
            }
            if ((s.flags & 0x2000) != 0) {
                activeCount++;
                if (s.velocity > this.topSpeed) {
                    this.topSpeed = s.velocity;
                }
            }
            // App flag 32 is mirrored into flag 0x8000 of every ball.
            if (app.hasFlag(32)) {
                s.flags |= 0x8000;
            } else {
                s.flags &= ~0x8000;
            }
        }
        boolean canLose = true;
        // Entry-point mode never clears or loses: it acts as if one ball were live.
        if ((this.flags & 0x40000) != 0) {
            this.clearCheckTimer = 0;
            activeCount = 1;
        }
        // While the clear check is pending, losing every ball does not end the game.
        if (this.clearCheckTimer > 0) {
            canLose = false;
            this.clearCheckTimer -= elapsed;
            if (this.clearCheckTimer <= 0) {
                this.clearCheckTimer = 0;
                boolean bricksLeft = false;
                int j2 = this.children.size;
                while (--j2 >= 0) {
                    Sprite t;
                    // A required brick is a solid child with flag 0x10000 not yet flagged for
                    // removal.
                    if ((t = this.children.items[j2]).collisionCategory == 0 || (t.collisionCategory & 0x1) == 0
                            || (t.flags & 0x10000) == 0 || (t.flags & 0x1) != 0) {
                        continue;
                    }
                    bricksLeft = true;
                    break;
                }
                if (bricksLeft) {
                    canLose = true;
                } else {
                    // Level clear: tile-type-8 pieces are counted for the tally, every ball stops
                    // with the fastest speed kept in launchSpeed and is counted as charged or
                    // plain, and path links are dropped so nothing keeps moving.
                    j = this.children.size;
                    while (--j >= 0) {
                        Sprite s;
                        if ((s = this.children.items[j]).collisionCategory != 0 && (s.collisionCategory & 0x1) != 0
                                && s.tileId == 8) {
                            this.launchersAndBarriers++;
                        } else if (s.resourceId == 5332997) {
                            if (s.velocity > this.launchSpeed) {
                                this.launchSpeed = s.velocity;
                            }
                            s.velocity = 0;
                            if ((s.flags & 0x2000) != 0) {
                                if (((Ship) s).isCharged()) {
                                    this.chargedBalls++;
                                } else {
                                    this.plainBalls++;
                                }
                            }
                        }
                        if (s.linked != null) {
                            s.linked = null;
                        }
                    }
                    app.stopSound();
                    app.startSound(10);
                    this.endTimer = -1;
                    // The streak grows only on the first result of this scene; completing it
                    // queues achievement 16 and starts it over.
                    if (this.sessionFlag == 0) {
                        app.incrementStreak();
                        if (app.isStreakComplete()) {
                            this.queueAchievement(16);
                            app.resetStreak();
                        }
                        this.sessionFlag = -1;
                    }
                }
            }
        }
        // Debug flags, at most one per frame: 1 adds a life, 2 shows the level title, 3 leaves the
        // level, 6 starts a 500 ms end countdown, 7 forces a loss, and 8 opens a menu of choices
        // 55 to 64.
        if (RICApp.debugFlags[1]) {
            if (++this.lives > 99) {
                this.lives = 99;
            }
            RICApp.debugFlags[1] = false;
        } else if (RICApp.debugFlags[2]) {
            if ((this.flags & 0x40000) == 0 && this.levelTitle != null) {
                app.addObject(new PairLayout(RICApp.cloneCString(this.levelTitle)));
            }
            RICApp.debugFlags[2] = false;
        } else if (RICApp.debugFlags[3]) {
            this.transitionType = 1;
            RICApp.debugFlags[3] = false;
        } else if (RICApp.debugFlags[6]) {
            RICApp.debugFlags[6] = false;
            this.endTimer = 500;
        } else if (RICApp.debugFlags[7]) {
            RICApp.debugFlags[7] = false;
            activeCount = 0;
            this.lives = 0;
            canLose = true;
        } else if (RICApp.debugFlags[8]) {
            RICApp.debugFlags[8] = false;
            if (app.getTopObject() == this) {
                SlotContainer m;
                (m = new SlotContainer(20496, 207, this)).addKeyById(55, 55);
                m.addKeyById(56, 56);
                m.addKeyById(57, 57);
                m.addKeyById(58, 58);
                m.addKeyById(59, 59);
                m.addKeyById(60, 60);
                m.addKeyById(61, 61);
                m.addKeyById(62, 62);
                m.addKeyById(63, 63);
                m.addKeyById(64, 64);
                app.addObject(m);
                return;
            }
        }
        // No live ball: when a loss is allowed, the first one breaks the streak. With lives left a
        // new ball costs one life, unless the paddle is destroyed and a drop of frame 16 or more
        // is still in play. With no lives and a loss allowed, the run ends and the game-over
        // dialog offers choice 28.
        if (activeCount == 0) {
            if (canLose && this.sessionFlag == 0) {
                this.sessionFlag = 1;
                app.resetStreak();
            }
            if (this.lives > 0) {
                boolean respawn = true;
                pickupCheck:
                {
                    if ((this.paddle.flags & 0x2) == 0) {
                        int j2 = this.children.size;
                        Sprite s;
                        do {
                            if (--j2 < 0) {
                                break pickupCheck;
                            }
                        } while (((s = this.children.items[j2]).collisionCategory & 0x4) == 0 || s.frameIndex < 16);
                        respawn = false;
                    }
                }
                if (respawn) {
                    this.lives--;
                    this.spawnVehicle();
                    this.resetLaunch();
                    this.updateLaunch();
                }
            } else if (canLose) {
                this.madeHighScore = app.finishRun(this.score, this.elapsedTime);
                RICApp.getInstance().showHud = false;
                this.repaintPart = -1;
                RICApp.getInstance().flushFrame();
                SlotContainer dlg = new SlotContainer(20496, 12, this);
                dlg.flags &= ~0x400000;
                dlg.addKeyById(28, 28);
                app.addObject(dlg);
                app.stopSound();
                app.startSound(4);
            }
        }
        // The HUD is refreshed every frame from the current counters.
        if (this.hud != null) {
            this.hud.setScore(this.score);
            this.hud.setSpeed(this.topSpeed >> 12);
            this.hud.setBonus(this.starCount);
            this.hud.setLives(this.lives);
            this.hud.setTimeMillis(this.elapsedTime);
            this.hud.setStars(this.starsCollected);
        }
    }

    // Draws the playfield.
    public final void paint(Graphics g) {
        // Asks the HUD for the bounds of strip repaintPart; null means that strip needs nothing.
        int count = this.children.size;
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        int[] got;
        if ((got = this.hud.getDirtyBounds(this.repaintPart)) != null) {
            x = got[0] >> 12;
            y = got[1] >> 12;
            w = got[2] - got[0] >> 12;
            h = got[3] - got[1] >> 12;
        }
        // Full redraw: wallpaper, or the back color over the area plus the four border strips in
        // the frame color and a black outline one pixel outside the area; then clip to the area.
        if (this.repaintPart < 0) {
            g.setClip(this.clipX2, this.clipY2, this.clipW, this.clipH);
            if (super.backImage != null) {
                g.drawImage(super.backImage, this.clipX2, this.clipY2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(this.backColor);
                g.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                g.setColor(5395026);
                for (int i = 0; i < 4; i++) {
                    int rx = this.rectX[i];
                    int ry = this.rectY[i];
                    int rw = this.rectW[i];
                    int rh = this.rectH[i];
                    if (rw > 0 && rh > 0) {
                        g.fillRect(rx, ry, rw, rh);
                    }
                }
                g.setColor(0);
                g.drawRect(this.clipX - 1, this.clipY - 1, this.clipWidth + 1, this.clipHeight + 1);
            }
            g.clipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        } else {
            // Partial redraw: each border strip is cut to the HUD's dirty rectangle before
            // filling; e.g. a strip at x 0 and 10 wide, with the dirty region starting at x 4, is
            // drawn from x 4 and 6 wide.
            if (got != null) {
                g.setClip(x, y, w, h);
                if (super.backImage != null) {
                    g.drawImage(super.backImage, this.clipX2, this.clipY2, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(5395026);
                    for (int i = 0; i < 4; i++) {
                        int rx = this.rectX[i];
                        int ry = this.rectY[i];
                        int rw = this.rectW[i];
                        int rh = this.rectH[i];
                        if (rx < x) {
                            rw -= x - rx;
                            rx = x;
                        }
                        if (rx >= x + w) {
                            rx = x + w;
                        }
                        if (ry < y) {
                            rh -= y - ry;
                            ry = y;
                        }
                        if (ry >= y + h) {
                            ry = y + h;
                        }
                        if (rx + rw >= x + w) {
                            rw = x + w - rx;
                        }
                        if (ry + rh >= y + h) {
                            rh = y + h - ry;
                        }
                        if (rw > 0 && rh > 0) {
                            g.fillRect(rx, ry, rw, rh);
                        }
                    }
                    g.setColor(0);
                    g.drawRect(this.clipX - 1, this.clipY - 1, this.clipWidth + 1, this.clipHeight + 1);
                }
            }
            // The area background is redrawn every frame before the sprites.
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            if (super.backImage != null) {
                g.drawImage(super.backImage, this.clipX2, this.clipY2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(this.backColor);
                g.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            }
        }
        this.exhaustEmitter.paint(g);
        for (int i = 0; i < count; i++) {
            Sprite s;
            if (((s = this.children.items[i]).flags & 0x2) == 0) {
                continue;
            }
            int left = s.boundLeft;
            int right = s.boundRight;
            int top = s.boundTop;
            int bottom = s.boundBottom;
            // Only shown sprites whose bounds overlap screenBounds are painted.
            if (right > super.screenBounds[0] && super.screenBounds[2] > left && bottom > super.screenBounds[1]
                    && super.screenBounds[3] > top) {
                s.paint(g);
            }
        }
        g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
        if (this.barrierRows > 0) {
            int right = this.viewX + this.viewW;
            int y2 = this.viewY + this.viewH;
            for (int i = 0; i < this.barrierRows; i++) {
                y2 -= 3;
                g.setColor(5226780);
                g.drawLine(this.viewX, y2, right, y2);
                g.setColor(16250690);
                int x2 = this.viewX - 1;
                while (true) {
                    if ((x2 += ((RICApp.instance.nextRandom() & 0x7fffffff) % 5 + 1)) > right) {
                        break;
                    }
                    if (RICApp.instance.nextRandom() > 0) {
                        g.drawLine(x2, y2 + 1, x2, y2 + 1);
                    } else {
                        g.drawLine(x2, y2 - 1, x2, y2 - 1);
                    }
                }
            }
        }
        this.sparkEmitter.paint(g);
        if (this.bonusLabelTimer > 0) {
            this.bonusLabel.paint(g);
        }
        // The HUD strip is drawn last, clipped to its dirty rectangle.
        if (got != null) {
            g.setClip(x, y, w, h);
            this.hud.clipX = x;
            this.hud.clipY = y;
            this.hud.clipWidth = w;
            this.hud.clipHeight = h;
            this.hud.paint(g);
        }
        // Cycles through six strips; a negative value counts up by one per frame with a full
        // redraw each time, so -9999 keeps full redraws going for 9999 frames.
        if (++this.repaintPart >= 6) {
            this.repaintPart = 0;
        }
    }

    /**
     * Handles this scene's events and returns the parent's result where an event is passed on,
     * false otherwise. Ids cover lifecycle (0, 1), keys (4, 5), menu requests (6, 7), drops (302),
     * the idle countdown (303), redraw and sound (304), menu choices (1401), score (1501), leaving
     * a level (1502) and leaving the scene (1601).
     */
    public final boolean handleEvent(Sprite s, int id, Object o, int i) {
        RICApp app = RICApp.instance;
        boolean stop = false;
        switch (id) {
            // Event 0 starts sound 9 before the parent handles it.
            case 0: {
                app.startSound(9);
                stop = super.handleEvent(s, id, o, i);
                break;
            }
            case 1: {
                // Event 1 releases the HUD and both images before the parent's own handling.
                if (this.hud != null) {
                    this.hud.disposeRemoved();
                    this.hud = null;
                }
                if (super.backImage != null) {
                    app.releaseImage(super.backImage);
                    super.backImage = null;
                }
                if (this.backgroundImage != null) {
                    app.releaseImage(this.backgroundImage);
                    this.backgroundImage = null;
                }
                stop = super.handleEvent(s, id, o, i);
                break;
            }
            case 4: {
                // Key events count only while this scene is on top: 0xa0000 opens the menu, and
                // fire during the end of the level sets endTimer to 1 so the tally appears next
                // frame, otherwise it queues a cannon shot.
                if (app.activeObjects.size > 0 && app.getTopObject() == this) {
                    if ((i & 0xa0000) != 0) {
                        this.menuRequested = true;
                        stop = super.handleEvent(s, id, o, i);
                    } else if ((i & 0x1020) != 0) {
                        if (this.endTimer != 0) {
                            this.endTimer = 1;
                        } else {
                            this.firePressed = true;
                        }
                    }
                }
                break;
            }
            case 5: {
                // Fire during the intro skips it and restarts the level sound.
                if (app.activeObjects.size > 0 && app.getTopObject() == this && (i & 0x1020) != 0 && this.introTimer > 0) {
                    this.introTimer = 0;
                    this.hud.hideIntro();
                    app.stopSound();
                    app.playSound(this.soundId);
                }
                break;
            }
            case 6:
            case 7: {
                this.menuRequested = true;
                stop = super.handleEvent(s, id, o, i);
                break;
            }
            case 302: {
                Sprite drop;
                // Only 1265678 sprites carry a drop: their state is the tile type and their tileId
                // the bonus mask.
                if ((drop = (Sprite) o).resourceId == 1265678) {
                    this.spawnDrop(drop.state, drop.tileId, drop.posX, drop.posY);
                }
                break;
            }
            case 303: {
                // The idle countdown starts only when no achievement is pending, no ball is
                // parked, and neither the intro nor the end of the level is running.
                if (this.pendingAchievements == 0 && this.parkedBall == null && this.introTimer <= 0 && this.endTimer <= 0) {
                    this.idleTimer = 3000;
                    if (this.hud != null) {
                        this.hud.countdown = -1;
                    }
                }
                break;
            }
            case 304: {
                // Forces a full redraw and restarts the level sound.
                this.repaintPart = -1;
                app.stopMusic();
                app.stopSound();
                app.playSound(this.soundId);
                break;
            }
            case 1401: {
                this.repaintPart = -1;
                // Menu choices, most ignored while the last key mask has 0x40000. 4 and 5 open
                // further screens and keep full redraws going, 24 quits and saves lives back only
                // if they fell, 28 leaves the game-over dialog, 0x12 closes the menu, and 19 asks
                // for confirmation with 15 (end the run) and 16 (back).
                switch (i) {
                    case 0x4:
                        if ((RICApp.lastKeyMask & 0x40000) != 0) {
                            break;
                        }
                        app.addObject(new MenuController(false));
                        this.repaintPart = -9999;
                        break;
                    case 0x5:
                        if ((RICApp.lastKeyMask & 0x40000) != 0) {
                            break;
                        }
                        app.addObject(new Actor(16400));
                        this.repaintPart = -9999;
                        break;
                    case 24:
                        if ((RICApp.lastKeyMask & 0x40000) != 0) {
                            break;
                        }
                        if (this.lives < app.getLives()) {
                            app.setLives(this.lives);
                        }
                        app.flushObjects();
                        app.pendingTransition = 2;
                        break;
                    case 28:
                        app.flushObjects();
                        // Transition 5 when the finished run made a high score, 2 otherwise.
                        app.pendingTransition = this.madeHighScore ? 5 : 2;
                        break;
                    case 0x12:
                        if ((RICApp.lastKeyMask & 0xc0000) != 0) {
                            break;
                        }
                        app.popObject();
                        break;
                    case 15:
                        if ((RICApp.lastKeyMask & 0x40000) != 0) {
                            break;
                        }
                        this.madeHighScore = app.finishRun(this.score, this.elapsedTime);
                        app.flushObjects();
                        app.pendingTransition = this.madeHighScore ? 5 : 2;
                        break;
                    case 16:
                        if ((RICApp.lastKeyMask & 0x40000) != 0) {
                            break;
                        }
                        app.popObject();
                        break;
                    case 19: {
                        if ((RICApp.lastKeyMask & 0x40000) != 0) {
                            break;
                        }
                        SlotContainer l;
                        (l = new SlotContainer(20496, 14, this)).addKeyById(15, 15);
                        l.addKeyById(16, 16);
                        app.addObject(l);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 1501: {
                // Adds points sent by another object, plays sound 7 when the HUD exists, and
                // forces a full redraw.
                this.score += i;
                if (this.hud != null) {
                    this.hud.setScore(this.score);
                    app.startSound(7);
                }
                this.repaintPart = -1;
                break;
            }
            case 1502: {
                // Below level 80 the next level loads through transition 1. From 80 on the run is
                // finished and the level reset to 0, and a one-time panel is shown when profile
                // flag 536870912 is not yet set; otherwise event 1601 runs at once.
                if (app.getCurrentLevel() < 80) {
                    app.flushObjects();
                    app.pendingTransition = 1;
                    break;
                }
                System.gc();
                this.madeHighScore = app.finishRun(app.getScore(), 0);
                app.setCurrentLevel(0);
                ScrollPanel panel = null;
                System.gc();
                if (!app.hasProfileFlag(536870912)) {
                    app.setProfileFlag(536870912);
                    panel = new ScrollPanel(65552,
                            RICApp.cloneCString(app.getCurrentProfileName()), this);
                    System.gc();
                }
                if (panel == null) {
                    this.handleEvent(this, 1601, null, 0);
                } else {
                    app.addObject(panel);
                }
                System.gc();
                break;
            }
            case 1601:
                // Leaves the scene: transition 5 after a high score, 2 otherwise.
                app.flushObjects();
                app.pendingTransition = this.madeHighScore ? 5 : 2;
                break;
            default:
                stop = super.handleEvent(s, id, o, i);
                break;
        }
        return stop;
    }
}
