import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Gameplay scene: runs the paddle, pieces, score, timers, stage setup and effects.
public final class PlayScreen extends WidgetGroup {
    public int originX2;
    public int originY2;
    public int boundsRight;
    public int boundsBottom;
    public int areaWidth;
    public int areaHeight;
    public int scrollY;
    public int cameraTarget;
    public ParticleEmitter leftLayer;
    public ParticleEmitter rightLayer;
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    protected int frameIndex2;
    private ClockDisplay level;
    private int levelIndex;
    private boolean paused;
    private boolean menuOpen;
    private Image backgroundImage;
    private int[] rectX = new int[4];
    private int[] rectY = new int[4];
    private int[] rectW = new int[4];
    private int[] rectH = new int[4];
    private int clipX2;
    private int clipY2;
    private int clipW;
    private int clipH;
    private EntityList actorList;
    private EntityList freeList;
    private int ballMargin;
    private int leftLimit;
    private int rightLimit;
    private int[] slotTable = new int[18];
    private Ship[] vehicleSlots = new Ship[3];
    private boolean won;
    private boolean redraw;
    private int transitionType;
    private int flipCooldown;
    private int introTimer;
    private int idleTimer;
    private int endTimer;
    private int shakeTimer;
    private AnimatedObject camera;
    private Sprite ballActor;
    private Sprite leftFlipper;
    private Sprite rightFlipper;
    private Ship activeVehicle;
    private int pendingScroll;
    private int barrierRows;
    private int levelId;
    private int lives;
    private int tickCount;
    private int hitCounter;
    private int elapsedTime;
    private int difficulty;
    private int bumperCount;
    private int totalTargets;
    private int vehicleCount;
    private int bonusCountC;
    private int bonusCountB;
    private int bonusCountA;
    private int flipVelocity;
    private int maxX;
    private int maxY;
    private StringBuffer messageBuffer;
    public int score;
    public int pauseTimer;
    public int inputFlags;
    private int soundId;
    public int stageDepth;
    public int defaultLimit;
    public int panStepUp;
    public int panStepDown;
    public int minPan;
    public int maxPan;
    private boolean launching;
    private int sessionFlag;
    private int pendingSoundMask;
    private byte[] levelData;
    private Ship parkedVehicle;
    private int entryCount;
    private int[] entryTable = new int[160];

    public PlayScreen() {
        RICApp app = RICApp.instance;
        this.levelId = app.getCoins();
        this.lives = app.getDeaths();
        this.score = app.getScore();
        this.tickCount = app.getStage();
        this.applyDifficulty(app.getLives());
        this.frameIndex2 = -1;
        this.soundId = -1;
    }

    // Records the start position of an entry point.
    private final boolean storeEntryA(int key, int x, int y) {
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
    private final boolean storeEntryB(int key, int x, int y) {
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
        if (this.entryCount > 0) {
            int sx = this.rectX[0];
            int sy = this.rectX[1];
            int i = this.entryCount;
            while (--i >= 0) {
                if ((this.entryTable[i * 5 + 1] == 0 && this.entryTable[i * 5 + 2] == 0)
                        || (this.entryTable[i * 5 + 3] == 0 && this.entryTable[i * 5 + 4] == 0)) {
                    for (int j = i; j < this.entryCount - 1; j++) {
                        for (int k = 0; k < 5; k++) {
                            this.entryTable[j * 5 + k] = this.entryTable[(j + 1) * 5 + k];
                        }
                    }
                    this.entryCount--;
                } else {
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
                this.flags |= 0x40000;
                if (RICApp.instance.lastFrameIndex < 0 || RICApp.instance.lastFrameIndex >= this.entryCount) {
                    RICApp.instance.lastFrameIndex = 0;
                }
            }
        }
    }

    // Adds an actor to the level path list.
    private final void addActor(Sprite actor) {
        if (actor != null) {
            if (this.actorList == null) {
                this.actorList = new EntityList();
            }
            this.actorList.add(actor);
        }
    }

    // Finds the path actor with the given id and slot, cloning the slot-0 one when needed.
    private final Sprite findPath(int id, int frame) {
        Sprite fallback = null;
        if (this.actorList != null) {
            int i = this.actorList.size;
            while (--i >= 0) {
                Sprite s;
                if ((s = this.actorList.items[i]).state == id) {
                    if (s.pointIndex >> 1 == frame) {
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
            clone.setPathPosition(frame);
            this.addActor(clone);
            return clone;
        }
        return null;
    }

    // Applies the speed preset for the given difficulty mode.
    private final void applyDifficulty(int mode) {
        switch (mode) {
            case 0:
                this.stageDepth = 249856;
                this.defaultLimit = 1024;
                this.panStepUp = 122880;
                this.panStepDown = 122880;
                this.minPan = 245760;
                this.maxPan = 614400;
                return;
            case 2:
                this.stageDepth = 274432;
                this.defaultLimit = 1269;
                this.panStepUp = 122880;
                this.panStepDown = 122880;
                this.minPan = 245760;
                this.maxPan = 614400;
                return;
            case 3:
                this.stageDepth = 290816;
                this.defaultLimit = 1392;
                this.panStepUp = 122880;
                this.panStepDown = 122880;
                this.minPan = 245760;
                this.maxPan = 614400;
                return;
            default:
                this.stageDepth = 262144;
                this.defaultLimit = 1147;
                this.panStepUp = 122880;
                this.panStepDown = 122880;
                this.minPan = 245760;
                this.maxPan = 614400;
                return;
        }
    }

    private final void computeDifficulty() {
        this.difficulty = this.levelId % 80;
        this.difficulty /= 10;
        this.difficulty %= 4;
    }

    // Parses the level resource: paths, pieces, entry points and polygons.
    private final int loadLevel(int levelKey) {
        RICApp app = RICApp.instance;
        Object placeholder = null;
        int cleared = 0;
        byte[] d;
        if ((d = RICApp.loadResource(levelKey)) == null) {
            return -1;
        }
        int countA = d[6] & 0xff;
        int countB = d[7] & 0xff;
        int countC = d[10] & 0xff;
        int pos = 11;
        int target;
        if ((target = RICApp.getLevelValue(this.levelId)) <= 0) {
            target = -1;
        }
        this.level.showIntro(this.levelId + 1, target);
        this.introTimer = 3000;
        this.levelData = this.level.buildLabelText();
        this.inputFlags = (d[0] << 24 & ~0xffffff) | (d[1] << 16 & 0xff0000) | (d[2] << 8 & 0xff00)
                | (d[3] << 0 & 0xff);
        int i = countA;
        while (--i >= 0) {
            int tileId = (d[pos + 0] << 8 & 0xff00) | (d[pos + 1] << 0 & 0xff);
            int low = (d[pos + 2] << 8 & 0xff00) | (d[pos + 3] << 0 & 0xff);
            int state = low | (d[pos + 4] << 16 & 0xff0000);
            int tileCount = d[pos + 5] & 0xff;
            pos += 6;
            if (tileCount < 2) {
                if (tileCount > 0) {
                    pos += tileCount * 8;
                }
                continue;
            }
            Sprite hazard;
            (hazard = new Sprite(-1, -1)).state = tileId;
            hazard.extra = state;
            hazard.ensurePathCapacity(tileCount);
            short ox = (short) ((d[pos + 0] << 8 & 0xff00) | (d[pos + 1] << 0 & 0xff));
            short oy = (short) ((d[pos + 2] << 8 & 0xff00) | (d[pos + 3] << 0 & 0xff));
            int frame = (d[pos + 4] << 8 & 0xff00) | (d[pos + 5] << 0 & 0xff);
            if (frame == 65535) {
                frame = -1;
            }
            hazard.startPath((int) ox << 12, (int) oy << 12, frame);
            int routeId = (d[pos + 6] << 8 & 0xff00) | (d[pos + 7] << 0 & 0xff);
            pos += 8;
            int j = tileCount - 1;
            while (--j >= 0) {
                short bx = (short) ((d[pos + 0] << 8 & 0xff00) | (d[pos + 1] << 0 & 0xff));
                short by = (short) ((d[pos + 2] << 8 & 0xff00) | (d[pos + 3] << 0 & 0xff));
                int frameN = (d[pos + 4] << 8 & 0xff00) | (d[pos + 5] << 0 & 0xff);
                if (frameN == 65535) {
                    frameN = -1;
                }
                hazard.appendPoint(routeId, (int) bx << 12, (int) by << 12, frameN);
                routeId = (d[pos + 6] << 8 & 0xff00) | (d[pos + 7] << 0 & 0xff);
                pos += 8;
            }
            if (routeId != 65535) {
                hazard.addPoint(routeId);
            }
            this.addActor(hazard);
        }
        int j = countB;
        while (--j >= 0) {
            Sprite s = null;
            int soundBit = -1;
            int typeId;
            if ((typeId = (d[pos + 0] << 24 & ~0xffffff) | (d[pos + 1] << 16 & 0xff0000) | (d[pos + 2] << 8 & 0xff00)
                    | (d[pos + 3] << 0 & 0xff)) <= 0) {
                pos += 18;
                continue;
            }
            int channel = (d[pos + 4] << 8 & 0xff00) | (d[pos + 5] << 0 & 0xff);
            int kVal = (d[pos + 6] << 8 & 0xff00) | (d[pos + 7] << 0 & 0xff);
            if (channel < 64000 && kVal < 64000) {
                kVal |= (d[pos + 8] << 16 & 0xff0000);
                spawn:
                switch (typeId) {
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
                        (s = new Piece(typeId, RICApp.findEntry(this.difficulty, typeId), -1)).collisionCategory = 1;
                        if (s.initialize(0) != 100) {
                            return -1;
                        }
                        int flagField = d[pos + 14] & 0xff;
                        ((Piece) s).setFrameIndex(flagField);
                        if (((Piece) s).getSequenceLength() > 1) {
                            int rr = (app.nextRandom() & 0x7fffffff) % ((Piece) s).getSequenceLength();
                            ((Piece) s).updateFrameData(rr);
                        }
                        int bits = ((d[pos + 14] << 24 & ~0xffffff) | (d[pos + 15] << 16 & 0xff0000)
                                | (d[pos + 16] << 8 & 0xff00) | (d[pos + 17] << 0 & 0xff)) & 0xffffff;
                        switch (s.tileId) {
                            case 1:
                                if (s.sizeX << 1 > this.maxX) {
                                    this.maxX = s.sizeX << 1;
                                }
                                if (s.sizeY << 1 > this.maxY) {
                                    this.maxY = s.sizeY << 1;
                                }
                                cleared |= 1;
                                break spawn;
                            case 6:
                                cleared |= 0x20;
                                if ((bits & 0x30040) != 0) {
                                    cleared |= 1;
                                }
                                if ((bits & 0x6000) != 0) {
                                    cleared |= 2;
                                }
                                if ((bits & 0x200) != 0) {
                                    cleared |= 4;
                                }
                                if ((bits & 0x800) != 0) {
                                    cleared |= 8;
                                }
                                ((Piece) s).bonusMask = bits;
                                if (bits != 0) {
                                    for (int bit = 0; bit < 18; bit++) {
                                        if ((bits & 0x1) != 0
                                                && LookupTables.sectionIds[bit] >= 0
                                                && app.isGoalReached(bit)
                                                && !app.hasProfileBit(LookupTables.sectionIds[bit])) {
                                            this.pendingSoundMask |= 1 << LookupTables.sectionIds[bit];
                                        }
                                        bits >>= 0x1;
                                    }
                                }
                                break spawn;
                            case 8:
                                break;
                            case 9:
                                soundBit = 12;
                                break spawn;
                            case 10:
                                soundBit = 10;
                                break;
                            case 11:
                                soundBit = 11;
                                break spawn;
                            default:
                                break spawn;
                        }
                        if (bits != 0) {
                            ((Piece) s).setHealth((short) bits);
                        }
                        break;
                    }
                    case 1056820: {
                        (s = new Sprite(typeId, -1)).collisionCategory = 8192;
                        if (s.initialize(0) != 100) {
                            return -1;
                        }
                        kVal = 0;
                        break;
                    }
                    case 1163276: {
                        (s = new Piece(typeId, -1, -1)).collisionCategory = 2048;
                        if (s.initialize(0) != 100) {
                            return -1;
                        }
                        ((Piece) s).setFrameIndex(d[pos + 14] & 0xff);
                        soundBit = 15;
                        break;
                    }
                    case 1736715: {
                        cleared |= 0x10;
                        (s = new Piece(typeId, -1, -1)).collisionCategory = 64;
                        if (s.initialize(0) != 100) {
                            return -1;
                        }
                        this.totalTargets++;
                        break;
                    }
                    case 1794061: {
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
                        ((Piece) s).setFrameIndex(d[pos + 14] & 0xff);
                        break;
                    }
                    case 3272755: {
                        cleared |= 4;
                        (s = new Piece(typeId, -1, -1)).collisionCategory = 4096;
                        if (s.initialize(0) != 100) {
                            return -1;
                        }
                        break;
                    }
                    case 5332997:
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
                                ((Ship) s).setFrameIndex(6);
                                ((Sprite) s).velocity = 0;
                            } else {
                                s.flags |= 8;
                                ((Ship) s).setFrameIndex(0);
                                ((Ship) s).advanceState();
                                int angle = app.nextRandom() % 1474560;
                                ((Ship) s).setRotationFromAngle(RICApp.toFixedAngle(angle));
                                ((Sprite) s).velocity = this.stageDepth;
                                kVal = 0;
                            }
                            this.vehicleCount++;
                        }
                        break;
                    default:
                        break;
                }
                if (s != null) {
                    this.addChild(s);
                    short px = (short) ((d[pos + 9] << 8 & 0xff00) | (d[pos + 10] << 0 & 0xff));
                    short py = (short) ((d[pos + 11] << 8 & 0xff00) | (d[pos + 12] << 0 & 0xff));
                    byte pz = d[pos + 13];
                    s.setPosition(((int) px << 12) + (this.originX2 + 2048), ((int) py << 12) + (this.originY2 + 2048),
                            (int) pz << 12);
                    s.state = channel;
                    s.extra = kVal;
                    if (soundBit >= 0 && !app.hasProfileBit(soundBit)) {
                        this.pendingSoundMask |= 1 << soundBit;
                    }
                }
                pos += 18;
                continue;
            }
            short addX = (short) ((d[pos + 9] << 8 & 0xff00) | (d[pos + 10] << 0 & 0xff));
            short addY = (short) ((d[pos + 11] << 8 & 0xff00) | (d[pos + 12] << 0 & 0xff));
            int nx0 = (int) addX << 12;
            int ny0 = (int) addY << 12;
            int nx = nx0 + (this.originX2 + 2048);
            int ny = ny0 + (this.originY2 + 2048);
            if (channel >= 64000) {
                this.storeEntryA(channel, nx, ny);
            } else {
                this.storeEntryB(kVal, nx, ny);
            }
            pos += 18;
        }
        if (this.actorList != null) {
            int i2 = this.actorList.size;
            while (--i2 >= 0) {
                Sprite s;
                int g;
                int idx = ((g = (s = this.actorList.items[i2]).extra) & 0xff0000) >> 16;
                int ref;
                if ((ref = g & 0xffff) != 0) {
                    s.linked = this.findPath(ref, idx);
                }
            }
        }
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
        int kk = countC;
        while (--kk >= 0) {
            int id = (d[pos + 0] << 8 & 0xff00) | (d[pos + 1] << 0 & 0xff);
            int rowSize = d[pos + 2] & 0xff;
            pos += 3;
            Sprite shape = null;
            if (id != 0 && rowSize > 2) {
                int t2 = this.children.size;
                while (--t2 >= 0) {
                    Sprite candidate;
                    if ((candidate = this.children.items[t2]).state != id || (candidate.collisionCategory & 0x200) == 0
                            || candidate.vertexX != null || candidate.vertexY != null || candidate.normalX != null
                            || candidate.normalY != null) {
                        continue;
                    }
                    if (shape == null) {
                        candidate.vertexCount = rowSize + 1;
                        candidate.vertexX = new int[candidate.vertexCount];
                        candidate.vertexY = new int[candidate.vertexCount];
                        candidate.flags |= 0x1000;
                        int p;
                        for (p = 0; p < rowSize; p++) {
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
                        candidate.normalX = new int[rowSize];
                        candidate.normalY = new int[rowSize];
                        for (int e = 0; e < rowSize; e++) {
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
            if (shape == null) {
                pos += rowSize * 2;
            }
        }
        this.compactEntries();
        if (cleared != 0) {
            for (int tab = 0; tab < 6; tab++) {
                if ((cleared & 0x1) != 0) {
                    this.soundId = LookupTables.tabOrder[tab];
                    if (app.findObjectById(this.soundId) != null) {
                        return 100;
                    }
                    this.soundId = -1;
                }
                cleared >>= 0x1;
            }
        }
        return 100;
    }

    // Links paired pieces to each other after loading.
    private final int linkPairs() {
        int n;
        int n2 = n = this.children.size;
        while (--n2 >= 0) {
            Sprite s;
            switch ((s = this.children.items[n2]).resourceId) {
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
                        this.bumperCount++;
                        break;
                    }
                    continue;
                }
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
        this.freeList = new EntityList();
        return 100;
    }

    // Spawns extra copies of a piece.
    private final int spawnClones(Piece owner, int n) {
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

    protected final void flagSound(int bit) {
        RICApp app;
        if ((app = RICApp.instance).hasFlag(8) && !app.hasProfileBit(bit)) {
            this.pendingSoundMask |= 1 << bit;
        }
    }

    // Shows the floating camera label near the given spot.
    private final void moveCamera(int z, int wX, int z4) {
        this.camera.setTextById(z);
        this.camera.fitToText();
        if (wX + this.camera.sizeX > this.boundsRight - 8192) {
            wX = this.boundsRight - 8192 - this.camera.sizeX;
        }
        if (wX < this.originX2 + 8192) {
            wX = this.originX2 + 8192;
        }
        if (z4 < this.originY2 + 8192) {
            z4 = this.originY2 + 8192;
        }
        this.camera.setPosition(wX, z4, 2048000);
        this.shakeTimer = 1500;
    }

    // Tells whether any launched vehicle is still active.
    private final boolean anyActiveVehicle() {
        boolean zz = false;
        int j = this.colliderCount;
        while (--j >= 0) {
            Sprite s;
            if ((s = this.colliders[j]).resourceId == 5332997 && (s.flags & 0x2000) != 0
                    && ((Ship) s).isActive()) {
                zz = true;
            }
        }
        return zz;
    }

    // Shows the launcher in the given state, or marks it for toggling when already shown.
    private final void setLaunchState(int state) {
        if ((this.rightFlipper.flags & 0x2) != 0 && this.rightFlipper.frameIndex == state) {
            this.rightFlipper.tileId = 3;
            return;
        }
        this.rightFlipper.flags |= 2;
        this.rightFlipper.setFrameIndex(state);
        this.rightFlipper.tileId = 1;
    }

    // Applies the level's launch mode.
    private final void updateLaunch() {
        if ((this.inputFlags & 1) != 0) {
            if (this.activeVehicle != null) {
                this.activeVehicle.advanceState();
                this.activeVehicle.setPosition(this.ballActor.posX,
                        this.ballActor.boundTop - (this.activeVehicle.sizeY >> 1), 1064960);
                return;
            }
        } else if ((this.inputFlags & 0x2) != 0) {
            if (this.activeVehicle != null) {
                this.activeVehicle.startFire();
                return;
            }
        } else if ((this.inputFlags & 0x4) != 0) {
            this.ballActor.setFrameIndex(this.ballActor.frameIndex + 3);
            this.launching = true;
        }
    }

    // Restores the paddle and hides the launcher for a new launch.
    private final void resetLaunch() {
        this.ballActor.setFrameIndex(0);
        this.ballActor.flags |= 2;
        this.leftFlipper.flags |= 2;
        this.launching = false;
        this.rightFlipper.flags &= ~0x2;
    }

    // Spawns a vehicle resting on the paddle.
    private void spawnVehicle() {
        this.activeVehicle = (Ship) this.findActor(5332997, -1);
        if (this.activeVehicle != null) {
            this.addChild(this.activeVehicle);
            this.activeVehicle.reset();
            if (RICApp.instance.getLives() >= 3) {
                this.activeVehicle.advanceState();
            }
            this.activeVehicle.setPosition(this.ballActor.posX,
                    this.ballActor.boundTop - (this.activeVehicle.sizeY >> 1), 1064960);
            this.activeVehicle.flags |= 0x6008;
            this.activeVehicle.owner = this.takeFreeActor();
            ((Sprite) this.activeVehicle).velocity = 0;
            this.pendingScroll = this.stageDepth;
        }
    }

    // Catches a vehicle on the paddle while launching is armed.
    public final void attachVehicle(Ship v) {
        if (this.activeVehicle == null && this.launching) {
            this.activeVehicle = v;
            this.pendingScroll = ((Sprite) this.activeVehicle).velocity;
            this.activeVehicle.flags |= 0x4000;
            ((Sprite) this.activeVehicle).velocity = 0;
        }
    }

    // Spawns bonus at the given spot.
    private void spawnBonus(int mask, int x, int y) {
        Sprite s;
        if ((s = this.findActor(7675912, -1)) != null) {
            int n = 0;
            if ((mask & 4) != 0 && (mask & ~4) != 0 && !this.hasActor(5332997, -1)) {
                mask &= ~4;
            }
            for (int i = 0; i < 18; i++) {
                if ((mask & 0x1) != 0) {
                    this.slotTable[n++] = i;
                }
                mask >>= 0x1;
            }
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

    // Returns a free particle for reuse.
    public final void releaseActor(Sprite p) {
        this.freeList.add(p);
        p.flags &= ~0x2;
    }

    // Takes the next free particle from the pool.
    public final Sprite takeFreeActor() {
        Sprite p = null;
        if (this.freeList.size > 0) {
            Sprite sprite = this.freeList.items[0];
            p = sprite;
            p.flags |= 2;
            this.freeList.removeAt(0);
            this.flagSound(13);
        }
        return p;
    }

    // Spawns the drop of a destroyed piece.
    public final void handleTouch(int mask, int x, int y, int r5) {
        if (mask == 6) {
            this.spawnBonus(x, y, r5);
            return;
        }
        if (mask == 1) {
            this.sendHint(y, r5, this.maxX, this.maxY);
        }
    }

    // Spawns a shrinking piece and plays its sound.
    public final void sendHint(int x, int y, int w, int h) {
        ShrinkingPiece piece;
        if ((piece = (ShrinkingPiece) this.findActor(2650127, -1)) != null) {
            this.addChild(piece);
            piece.reset(x, y, 819200, w, h);
        }
        RICApp.instance.requestSong(3);
    }

    // Puts a copy of the prototype piece over every solid actor that overlaps p.
    public final void spreadTo(Sprite p, Piece protoType) {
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
        Piece t = (Piece) p.owner;
        Piece q = null;
        int i = 0;
        int k = 0;
        if (t != null && (q = (Piece) this.findActor(t.resourceId, t.frameIndex)) != null) {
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
            q.setSlide(i, k, 500);
            q.setPosition(p.posX, p.posY, p.posZ);
            this.shiftOverlapping(q, i, k);
            this.addChild(q);
            q.setPosition(p.posX, p.posY, p.posZ - 1);
            q.owner = null;
            q.linked = null;
            q.bonusMask = t.bonusMask;
            q.setHealth(t.maxHealth);
            q.flags |= 0x800;
            return true;
        }
        return false;
    }

    // Moves anything overlapping the new body along.
    private void shiftOverlapping(Sprite body, int ex, int ey) {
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
            if ((((s = this.children.items[j]).collisionCategory & 1) == 0) || ((s.flags & 0x4008) != 0) || s.tileId == 10
                    || br <= s.boundLeft || s.boundRight <= bl || bb <= s.boundTop || s.boundBottom <= bt) {
                continue;
            }
            if (s.tileId == 1) {
                s.flags |= 8;
            } else {
                ((Piece) s).addSlide(ex, ey, 500);
                this.shiftOverlapping(s, ex, ey);
            }
            s.flags |= 0x800;
        }
    }

    // Flags every goal piece (tile type 10).
    public final void flagGoals() {
        int j = this.children.size;
        while (--j >= 0) {
            Sprite s;
            if ((s = this.children.items[j]).collisionCategory != 0 && (s.collisionCategory & 0x1) != 0 && s.tileId == 10) {
                s.flags |= 0x1;
            }
        }
    }

    // Fires a pooled bumper shot.
    public final void spawnEffect(int kind, int phase, int x, int y) {
        Bumper b;
        if ((b = (Bumper) this.findActor(-80, -1)) != null) {
            this.addChild(b);
            b.fire(kind, phase, x, y, 1105920);
        }
    }

    // Finds the nearest bumper charge.
    public final Piece nearestBumper(Sprite p) {
        Object placeholder = null;
        Piece result = null;
        long bestDist = Long.MAX_VALUE;
        int j = this.children.size;
        while (--j >= 0) {
            Sprite s;
            if ((s = this.children.items[j]).collisionCategory != 0 && (s.collisionCategory & 0x1) != 0
                    && (s.flags & 0x10000) != 0 && (s.flags & 0x8000) == 0
                    && ((Piece) s).health > 0
                    && s.boundRight > this.originX2
                    && this.boundsRight > s.boundLeft
                    && s.boundBottom > this.originY2
                    && this.boundsBottom > s.boundTop) {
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

    public final boolean advanceTimer() {
        if (this.barrierRows > 0) {
            if ((this.flags & 0x80000) != 0 && this.barrierRows == 1) {
                return true;
            }
            this.barrierRows--;
        }
        this.scrollY = this.boundsBottom;
        if (this.barrierRows == 0) {
            this.scrollY += 4096000;
            return false;
        }
        this.scrollY -= this.barrierRows * 12288;
        return true;
    }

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
    public final void applyBonus(int event) {
        int k = 0;
        switch (event) {
            case 0: {
                if (this.endTimer != 0) {
                    break;
                }
                int j = this.colliderCount;
                while (--j >= 0) {
                    Sprite s;
                    if ((s = this.colliders[j]).resourceId != 5332997 || (s.flags & 0x2000) == 0) {
                        continue;
                    }
                    if (s == this.activeVehicle) {
                        this.pendingScroll += this.panStepUp;
                        if (this.pendingScroll > this.maxPan) {
                            this.pendingScroll = this.maxPan;
                        }
                    } else {
                        ((Sprite) (Ship) s).velocity += this.panStepUp;
                        if (((Sprite) (Ship) s).velocity > this.maxPan) {
                            ((Sprite) (Ship) s).velocity = this.maxPan;
                        }
                    }
                }
                break;
            }
            case 1: {
                if (this.endTimer != 0) {
                    break;
                }
                int j = this.colliderCount;
                while (--j >= 0) {
                    Sprite s;
                    if ((s = this.colliders[j]).resourceId != 5332997 || (s.flags & 0x2000) == 0) {
                        continue;
                    }
                    if (s == this.activeVehicle) {
                        this.pendingScroll -= this.panStepDown;
                        if (this.pendingScroll < this.minPan) {
                            this.pendingScroll = this.minPan;
                        }
                    } else {
                        ((Sprite) (Ship) s).velocity -= this.panStepDown;
                        if (((Sprite) (Ship) s).velocity < this.minPan) {
                            ((Sprite) (Ship) s).velocity = this.minPan;
                        }
                    }
                }
                break;
            }
            case 2: {
                if (this.endTimer != 0) {
                    break;
                }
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
                    int w = leader.posX;
                    int wY = leader.posY;
                    int sp2;
                    if ((sp2 = ((Sprite) leader).velocity) == 0) {
                        sp2 = this.pendingScroll;
                    }
                    if (sp2 == 0) {
                        sp2 = this.stageDepth;
                    }
                    int heading = 0;
                    int left = 2;
                    Ship clone;
                    while (--left >= 0 && (clone = (Ship) this.findActor(5332997, -1)) != null) {
                        this.addChild(clone);
                        clone.copyFrom(leader);
                        clone.setPosition(w, wY, 1064960);
                        clone.flags |= 0x2008;
                        heading += 8578;
                        clone.rotate(heading);
                        ((Sprite) clone).velocity = sp2;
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
                if (!this.launching) {
                    this.ballActor.setFrameIndex(this.ballActor.frameIndex + 3);
                    this.launching = true;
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
                if (++this.lives > 99) {
                    this.lives = 99;
                }
                break;
            case 8:
                if (this.launching && this.endTimer == 0 && this.activeVehicle != null) {
                    this.activeVehicle.aimAt(this.ballActor);
                    this.activeVehicle.flags &= ~0x4000;
                    ((Sprite) this.activeVehicle).velocity = this.pendingScroll;
                    this.activeVehicle = null;
                }
                this.resetLaunch();
                break;
            case 9:
                if (this.ballActor.frameIndex < (this.launching ? 5 : 2)) {
                    this.ballActor.setFrameIndex(this.ballActor.frameIndex + 1);
                }
                RICApp.instance.queueSong(8);
                break;
            case 10: {
                if (this.activeVehicle != null) {
                    k = this.activeVehicle.sizeY;
                }
                int j = this.colliderCount;
                while (--j >= 0) {
                    Sprite s;
                    if ((s = this.colliders[j]).resourceId != 5332997 || (s.flags & 0x2000) == 0) {
                        continue;
                    }
                    ((Ship) s).advanceState();
                    if (s == this.activeVehicle) {
                        k -= s.sizeY;
                        s.setPosition(s.posX, s.posY + k, s.posZ);
                    }
                }
                break;
            }
            case 11: {
                this.barrierRows++;
                this.scrollY = this.boundsBottom;
                this.scrollY -= this.barrierRows * 12288;
                break;
            }
            case 12: {
                if (this.activeVehicle != null) {
                    k = this.activeVehicle.sizeY;
                }
                int j = this.colliderCount;
                while (--j >= 0) {
                    Sprite s;
                    if ((s = this.colliders[j]).resourceId != 5332997 || (s.flags & 0x2000) == 0) {
                        continue;
                    }
                    ((Ship) s).reset();
                    if (s == this.activeVehicle) {
                        k -= s.sizeY;
                        s.setPosition(s.posX, s.posY + k, s.posZ);
                    }
                }
                break;
            }
            case 15:
                this.setLaunchState(1);
                break;
            case 13:
                this.setLaunchState(0);
                break;
            case 16:
            case 17:
                this.ballActor.flags &= ~0x2;
                this.leftFlipper.flags &= ~0x2;
                this.rightFlipper.flags &= ~0x2;
                this.launching = false;
                this.sendHint(this.leftFlipper.posX, this.leftFlipper.posY, this.leftFlipper.sizeX, this.leftFlipper.sizeY);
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
        if (LookupTables.groupIds[event] >= 0) {
            this.moveCamera(LookupTables.groupIds[event], this.ballActor.boundLeft, this.ballActor.boundTop - 40960);
        }
        this.score += 100;
    }

    public final void tickScore() {
        RICApp app = RICApp.instance;
        int tabType = -1;
        this.tickCount++;
        this.hitCounter++;
        this.score += 5;
        if (this.hitCounter == this.totalTargets) {
            this.score += 1000;
            this.tickCount += this.totalTargets;
            tabType = 1;
        }
        if (this.tickCount >= 20) {
            if (++this.lives > 99) {
                this.lives = 99;
            }
            tabType = 1;
            this.tickCount -= 20;
            this.flagSound(4);
        }
        if (this.hitCounter == this.totalTargets) {
            this.flagSound(3);
        }
        this.flagSound(2);
        app.recordLevelResult(this.hitCounter, this.totalTargets);
        if (tabType >= 0) {
            app.queueSong(tabType);
        }
    }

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

    public final int initialize(int step) {
        RICApp app = RICApp.instance;
        if (this.paused) {
            app.flushObjects();
            app.pendingTransition = 2;
            return -1;
        }
        if (0x1 < step && step < 0x12) {
            step = 1;
        }
        switch (step) {
            case 0:
                this.level = new ClockDisplay();
                if (this.level == null) {
                    break;
                }
                this.level.flags |= 0x40000;
                return 1;
            case 1:
                this.levelIndex = this.level.initialize(this.levelIndex);
                super.rightSoftKey = this.level.background;
                if (this.levelIndex == -1) {
                    break;
                }
                if (this.levelIndex != 100) {
                    int v;
                    if ((v = 1 + 18 * this.levelIndex / 100) >= 18) {
                        v = 17;
                    }
                    return v;
                }
                return 18;
            case 0x12: {
                app.initRecords();
                this.setColliderCapacity(32);
                this.originX2 = this.level.frame.boundLeft;
                this.originY2 = this.level.frame.boundTop;
                this.boundsRight = this.level.frame.boundRight;
                this.boundsBottom = this.level.frame.boundBottom;
                this.areaWidth = this.boundsRight - this.originX2;
                this.areaHeight = this.boundsBottom - this.originY2;
                this.viewX = this.originX2 >> 12;
                this.viewY = this.originY2 >> 12;
                this.viewW = this.areaWidth >> 12;
                this.viewH = this.areaHeight >> 12;
                if ((this.flags & 0x80000) != 0) {
                    this.barrierRows = 2;
                }
                this.advanceTimer();
                this.clipX = this.viewX;
                this.clipY = this.viewY;
                this.clipWidth = this.viewW;
                this.clipHeight = this.viewH;
                this.clipX2 = super.bounds[0] >> 12;
                this.clipY2 = super.bounds[1] >> 12;
                this.clipW = this.width >> 12;
                this.clipH = this.height >> 12;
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
                this.computeDifficulty();
                if ((this.flags & 0x80000) == 0) {
                    this.loadLevel(app.getLevelDelay(this.levelId));
                    this.level.setTotal(this.totalTargets);
                    app.recordLevelResult(0, this.totalTargets);
                }
                return 30;
            }
            case 30:
                if (RICApp.getPaletteD(this.difficulty) > 0) {
                    super.backImage = app.loadImage(RICApp.getPaletteD(this.difficulty), 0);
                    if (app.hasFlag(16)) {
                        this.backgroundImage = super.backImage;
                        super.backImage = null;
                    }
                }
                this.backColor = RICApp.getPaletteE(this.difficulty);
                return 35;
            case 35: {
                this.leftLayer = new ParticleEmitter();
                this.leftLayer.layer = this;
                this.leftLayer.initialize(0);
                this.rightLayer = new ParticleEmitter();
                this.rightLayer.layer = this;
                this.rightLayer.initialize(0);
                this.camera = new AnimatedObject(RICApp.instance.defaultCursor, true);
                if (this.camera == null) {
                    break;
                }
                this.camera.layer = this;
                return 40;
            }
            case 40:
                this.leftFlipper = new Paddle(3424265);
                if (this.leftFlipper != null && this.leftFlipper.initialize(0) == 100) {
                    this.addChild(this.leftFlipper);
                    this.leftFlipper.setFrameIndex(app.getContinues());
                    this.leftFlipper.setPosition(this.boundsRight + this.originX2 >> 1, this.boundsBottom, -901120);
                    this.leftFlipper.setPosition(this.leftFlipper.posX,
                            this.leftFlipper.posY - (this.leftFlipper.boundBottom - this.boundsBottom), -901120);
                    this.leftFlipper.collisionCategory = 128;
                    this.leftFlipper.flags |= 0x8;
                    return 45;
                }
                break;
            case 45:
                this.rightFlipper = new Paddle(2199562);
                if (this.rightFlipper != null && this.rightFlipper.initialize(0) == 100) {
                    this.addChild(this.rightFlipper);
                    this.rightFlipper.setPosition(this.leftFlipper.posX, this.leftFlipper.posY, -819200);
                    this.rightFlipper.flags &= ~0x2;
                    this.rightFlipper.collisionCategory = 128;
                    this.rightFlipper.flags |= 0x8;
                    return 50;
                }
                break;
            case 50:
                this.ballActor = new Paddle(3579911);
                if (this.ballActor != null && this.ballActor.initialize(0) == 100) {
                    this.addChild(this.ballActor);
                    this.ballActor.setPosition(this.leftFlipper.posX, this.leftFlipper.posY, -860160);
                    this.ballActor.collisionCategory = 2;
                    this.ballActor.flags |= 0x8;
                    this.ballMargin = this.ballActor.sizeX >> 3;
                    this.leftLimit = this.originX2 + this.ballMargin;
                    this.rightLimit = this.boundsRight - this.ballMargin;
                    return 55;
                }
                break;
            case 55:
                if (this.linkPairs() != 100) {
                    return -1;
                }
                return 60;
            case 60: {
                int n;
                Sprite s;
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
                this.removeFlagged();
                this.spawnVehicle();
                this.pendingScroll = 0;
                this.updateLaunch();
                if ((this.flags & 0x40000) != 0) {
                    this.parkedVehicle = this.activeVehicle;
                    this.activeVehicle = null;
                    this.parkedVehicle.setPosition(this.entryTable[app.lastFrameIndex * 5 + 1],
                            this.entryTable[app.lastFrameIndex * 5 + 2], this.parkedVehicle.posZ);
                    this.parkedVehicle.setDirection(this.entryTable[app.lastFrameIndex * 5 + 3],
                            this.entryTable[app.lastFrameIndex * 5 + 4]);
                    this.introTimer = 0;
                    this.level.hideIntro();
                }
                return 99;
            }
            case 99:
                this.messageBuffer = new StringBuffer(this.viewW);
                super.leftSoftKey = this.level.getLeftSoftKey();
                super.rightSoftKey = this.level.getRightSoftKey();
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
        if (this.menuOpen) {
            this.menuOpen = false;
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
        this.leftLayer.update(elapsed);
        this.rightLayer.update(elapsed);
        if (this.shakeTimer > 0) {
            this.shakeTimer -= elapsed;
            if (this.shakeTimer > 0) {
                this.camera.setPosition(this.camera.posX, this.camera.posY - (16384 * elapsed >> 10),
                        this.camera.posZ);
            }
        }
        if (this.transitionType != 0) {
            if ((this.flags & 0x40000) != 0) {
                switch (this.transitionType) {
                    case 3:
                        break;
                    case 2:
                        app.lastFrameIndex--;
                        if (app.lastFrameIndex < 0) {
                            app.lastFrameIndex = this.entryCount - 1;
                        }
                        break;
                    case 4:
                        app.lastFrameIndex++;
                        if (app.lastFrameIndex >= this.entryCount) {
                            app.lastFrameIndex = 0;
                        }
                        break;
                    default:
                        app.pendingSlot++;
                        app.lastFrameIndex = 0;
                        break;
                }
                app.flushObjects();
                app.pendingTransition = 0x1;
                return;
            }
            app.advanceLevel(this.lives, this.tickCount, this.score, this.elapsedTime);
            this.handleEvent(this, 1502, this, 0);
            return;
        }
        if (this.introTimer > 0) {
            this.introTimer -= elapsed;
            if (this.introTimer <= 0) {
                this.introTimer = 0;
                this.level.hideIntro();
            }
        }
        timers:
        {
            if (this.idleTimer > 0) {
                this.idleTimer -= elapsed * 3 >> 1;
                if (this.idleTimer <= 0) {
                    this.level.hideIntro();
                } else {
                    this.level.showCountdown((this.idleTimer >> 10) + 0x1);
                }
            } else if (this.endTimer > 0) {
                this.endTimer -= elapsed;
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
                    if (this.level != null) {
                        this.level.setScore(this.score);
                        this.level.setLives(this.lives);
                    }
                    this.frameIndex2 = -1;
                    int w = 0;
                    this.bonusCountA += this.barrierRows;
                    ListPanel lbox;
                    (lbox = new ListPanel(this)).addItemById(112, 1000);
                    w += 1000;
                    if ((this.ballActor.flags & 0x2) == 0) {
                        lbox.addItemById(117, 3000);
                        w += 3000;
                    }
                    if (this.bonusCountA > 0) {
                        this.messageBuffer.setLength(0);
                        String g = RICApp.getStringResource(116);
                        this.messageBuffer.append(g);
                        this.messageBuffer.append(" X ");
                        this.messageBuffer.append(this.bonusCountA);
                        lbox.addItem(this.messageBuffer.toString(), 500 * this.bonusCountA);
                        w += 500 * this.bonusCountA;
                    }
                    if (this.bonusCountB > 0) {
                        this.messageBuffer.setLength(0);
                        String g = RICApp.getStringResource(115);
                        this.messageBuffer.append(g);
                        this.messageBuffer.append(" X ");
                        this.messageBuffer.append(this.bonusCountB);
                        lbox.addItem(this.messageBuffer.toString(), 1000 * this.bonusCountB);
                        w += 1000 * this.bonusCountB;
                    }
                    if (this.bonusCountC > 0) {
                        this.messageBuffer.setLength(0);
                        String g = RICApp.getStringResource(114);
                        this.messageBuffer.append(g);
                        this.messageBuffer.append(" X ");
                        this.messageBuffer.append(this.bonusCountC);
                        lbox.addItem(this.messageBuffer.toString(), 500 * this.bonusCountC);
                        w += 500 * this.bonusCountC;
                    }
                    app.addObject(lbox);
                    app.advanceLevel(this.lives, this.tickCount, this.score + w, this.elapsedTime);
                    return;
                }
            } else if (this.endTimer < 0) {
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
        int values = app.inputFlags;
        int tx = this.ballActor.posX;
        int dx = 0;
        int dy = 0;
        int activeCount = 0;
        if (this.introTimer > 0) {
            app.playSong(this.soundId);
        } else {
            for (int i = 0; i < 30; i++) {
                if ((this.pendingSoundMask & (1 << i)) != 0) {
                    this.pendingSoundMask &= ~(1 << i);
                    if (app.awardAchievement(i)) {
                        RICApp.getInstance().showHud = false;
                        this.frameIndex2 = -1;
                        RICApp.getInstance().flushFrame();
                        values &= ~0x1020;
                        this.redraw = false;
                        break;
                    }
                }
            }
        }
        if (this.introTimer > 0 || this.idleTimer > 0) {
            values &= ~0x1020;
            this.redraw = false;
        }
        if ((this.ballActor.flags & 0x2) == 0) {
            values = 0;
            this.flipVelocity = 0;
            this.redraw = false;
        }
        if (this.activeVehicle != null) {
            dx = this.activeVehicle.posX - this.ballActor.posX;
            dy = this.activeVehicle.posY - this.ballActor.posY;
        }
        if ((values & 0x2010) != 0) {
            this.flipVelocity -= 1600 * elapsed * elapsed >> 10;
            if (this.flipVelocity < -(471040 * elapsed) >> 10) {
                this.flipVelocity = -(471040 * elapsed >> 10);
            }
            tx += this.flipVelocity;
        } else if ((values & 0x4040) != 0) {
            this.flipVelocity += 1600 * elapsed * elapsed >> 10;
            if (this.flipVelocity > 471040 * elapsed >> 10) {
                this.flipVelocity = 471040 * elapsed >> 10;
            }
            tx += this.flipVelocity;
        } else if (this.flipVelocity != 0) {
            if (this.flipVelocity > 0) {
                this.flipVelocity -= 1600 * elapsed * elapsed >> 10;
                if (this.flipVelocity < 0) {
                    this.flipVelocity = 0;
                }
            } else {
                this.flipVelocity += 1600 * elapsed * elapsed >> 10;
                if (this.flipVelocity > 0) {
                    this.flipVelocity = 0;
                }
            }
            tx += this.flipVelocity;
        }
        if (tx < this.leftLimit) {
            tx = this.leftLimit;
            this.flipVelocity = 0;
        } else if (tx >= this.rightLimit) {
            tx = this.rightLimit - 1;
            this.flipVelocity = 0;
        }
        this.ballActor.setPosition(tx, this.ballActor.posY, this.ballActor.posZ);
        this.leftFlipper.setPosition(this.ballActor.posX, this.ballActor.posY, this.leftFlipper.posZ);
        this.rightFlipper.setPosition(this.ballActor.posX, this.ballActor.posY, this.rightFlipper.posZ);
        if ((values & 0x6050) != 0) {
            if ((values & 0x2010) != 0) {
                this.rightLayer.setPosition(this.leftFlipper.boundRight, this.leftFlipper.boundBottom - 28672, 0);
                this.rightLayer.baseAngle = -1608;
            } else {
                this.rightLayer.setPosition(this.leftFlipper.boundLeft - 4096, this.leftFlipper.boundBottom - 28672, 0);
                this.rightLayer.baseAngle = 11260;
            }
            this.rightLayer.setSize(16384, 4096, 0);
            this.rightLayer.flags |= 0x4000;
            this.rightLayer.particleGravity = 0;
            this.rightLayer.minSpeed = 5;
            this.rightLayer.maxSpeed = 15;
            this.rightLayer.angleSpread = 3217;
            this.rightLayer.colorTarget = 2202351;
            this.rightLayer.colorStart = 4915199;
            this.rightLayer.minLife = 100;
            this.rightLayer.maxLife = 300;
            this.rightLayer.emit(3);
        }
        if (this.activeVehicle != null) {
            this.activeVehicle.setPosition(this.ballActor.posX + dx, this.ballActor.posY + dy, this.activeVehicle.posZ);
        }
        if ((values & 0x1020) != 0 || (this.ballActor.flags & 0x2) == 0) {
            if (this.activeVehicle != null && this.endTimer == 0) {
                this.activeVehicle.aimAt(this.ballActor);
                this.activeVehicle.flags &= ~0x4000;
                if (this.pendingScroll <= 0) {
                    this.pendingScroll = this.stageDepth;
                }
                ((Sprite) this.activeVehicle).velocity = this.pendingScroll;
                this.activeVehicle = null;
                this.redraw = false;
            } else if (this.parkedVehicle != null) {
                this.parkedVehicle.flags &= ~0x4000;
                ((Sprite) this.parkedVehicle).velocity = this.stageDepth;
                this.parkedVehicle = null;
                this.redraw = false;
            }
        }
        this.flipCooldown -= elapsed;
        if (this.flipCooldown < 0) {
            this.flipCooldown = 0;
        }
        if (this.redraw) {
            if (!this.anyActiveVehicle() && this.flipCooldown == 0 && (this.rightFlipper.flags & 0x2) != 0) {
                int shotKind;
                if (this.rightFlipper.frameIndex == 1) {
                    shotKind = 2;
                } else {
                    shotKind = 0;
                    app.queueSong(0);
                }
                if ((this.rightFlipper.tileId & 0x1) != 0) {
                    this.spawnEffect(shotKind, -6434, this.rightFlipper.posX - 53248, this.rightFlipper.posY);
                }
                if ((this.rightFlipper.tileId & 0x2) != 0) {
                    this.spawnEffect(shotKind, -6434, this.rightFlipper.posX + 53248, this.rightFlipper.posY);
                }
                switch (this.rightFlipper.tileId) {
                    case 1:
                        this.rightFlipper.tileId = 0x2;
                        break;
                    case 2:
                        this.rightFlipper.tileId = 0x1;
                        break;
                    default:
                        break;
                }
                this.flipCooldown = 650;
            }
            this.redraw = false;
        }
        if (this.idleTimer > 0) {
            if (this.activeVehicle != null) {
                this.activeVehicle.update(elapsed);
            }
            return;
        }
        int step = elapsed;
        if (elapsed > 90) {
            step = 90;
        }
        if (this.endTimer == 0 && this.introTimer == 0) {
            if (this.actorList != null) {
                int p = this.actorList.size;
                while (--p >= 0) {
                    this.actorList.items[p].update(step);
                }
            }
            this.elapsedTime += elapsed;
        }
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
        this.removeFlagged();
        this.sortChildren();
        this.cameraTarget = 0;
        if (this.activeVehicle != null || this.endTimer != 0) {
            this.cameraTarget = this.pendingScroll;
        }
        int i = this.colliderCount;
        while (--i >= 0) {
            Sprite s;
            if ((s = this.colliders[i]).resourceId != 5332997) {
                continue;
            }
            if ((s.flags & 0x2000) != 0) {
                activeCount++;
                if (((Sprite) (Ship) s).velocity > this.cameraTarget) {
                    this.cameraTarget = ((Sprite) (Ship) s).velocity;
                }
            }
            if (app.hasFlag(32)) {
                s.flags |= 0x8000;
            } else {
                s.flags &= ~0x8000;
            }
        }
        boolean cleared = true;
        if ((this.flags & 0x40000) != 0) {
            this.pauseTimer = 0;
            activeCount = 1;
        }
        if (this.pauseTimer > 0) {
            cleared = false;
            this.pauseTimer -= elapsed;
            if (this.pauseTimer <= 0) {
                this.pauseTimer = 0;
                boolean rb = false;
                int j2 = this.children.size;
                while (--j2 >= 0) {
                    Sprite t;
                    if ((t = this.children.items[j2]).collisionCategory == 0 || (t.collisionCategory & 0x1) == 0
                            || (t.flags & 0x10000) == 0 || (t.flags & 0x1) != 0) {
                        continue;
                    }
                    rb = true;
                    break;
                }
                if (rb) {
                    cleared = true;
                } else {
                    j = this.children.size;
                    while (--j >= 0) {
                        Sprite s;
                        if ((s = this.children.items[j]).collisionCategory != 0 && (s.collisionCategory & 0x1) != 0
                                && s.tileId == 8) {
                            this.bonusCountA++;
                        } else if (s.resourceId == 5332997) {
                            if (((Sprite) (Ship) s).velocity > this.pendingScroll) {
                                this.pendingScroll = ((Sprite) (Ship) s).velocity;
                            }
                            ((Sprite) (Ship) s).velocity = 0;
                            if ((s.flags & 0x2000) != 0) {
                                if (((Ship) s).isCharged()) {
                                    this.bonusCountB++;
                                } else {
                                    this.bonusCountC++;
                                }
                            }
                        }
                        if (s.linked != null) {
                            s.linked = null;
                        }
                    }
                    app.stopSong();
                    app.startSong(10);
                    this.endTimer = -1;
                    if (this.sessionFlag == 0) {
                        app.incrementProfileCounter();
                        if (app.isProfileComplete()) {
                            this.flagSound(16);
                            app.resetProfileCounter();
                        }
                        this.sessionFlag = -1;
                    }
                }
            }
        }
        if (RICApp.debugFlags[1]) {
            if (++this.lives > 99) {
                this.lives = 99;
            }
            RICApp.debugFlags[1] = false;
        } else if (RICApp.debugFlags[2]) {
            if ((this.flags & 0x40000) == 0 && this.levelData != null) {
                app.addObject(new PairLayout(RICApp.cloneCString(this.levelData)));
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
            cleared = true;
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
        if (activeCount == 0) {
            if (cleared && this.sessionFlag == 0) {
                this.sessionFlag = 1;
                app.resetProfileCounter();
            }
            if (this.lives > 0) {
                boolean respawn = true;
                pickupCheck:
                {
                    if ((this.ballActor.flags & 0x2) == 0) {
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
            } else if (cleared) {
                this.won = app.finishLevel(this.score, this.elapsedTime);
                RICApp.getInstance().showHud = false;
                this.frameIndex2 = -1;
                RICApp.getInstance().flushFrame();
                SlotContainer m = new SlotContainer(20496, 12, this);
                SlotContainer dlg = m;
                m.flags &= ~0x400000;
                dlg.addKeyById(28, 28);
                app.addObject(dlg);
                app.stopSong();
                app.startSong(4);
            }
        }
        if (this.level != null) {
            this.level.setScore(this.score);
            this.level.setSpeed(this.cameraTarget >> 12);
            this.level.setBonus(this.tickCount);
            this.level.setLives(this.lives);
            this.level.setTimeMillis(this.elapsedTime);
            this.level.setStars(this.hitCounter);
        }
    }

    // Draws the playfield.
    public final void paint(Graphics g) {
        Object placeholder = null;
        int count = this.children.size;
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        int[] got;
        if ((got = this.level.getDirtyBounds(this.frameIndex2)) != null) {
            x = got[0] >> 12;
            y = got[1] >> 12;
            w = got[2] - got[0] >> 12;
            h = got[3] - got[1] >> 12;
        }
        if (this.frameIndex2 < 0) {
            g.setClip(this.clipX2, this.clipY2, this.clipW, this.clipH);
            if (super.backImage != null) {
                g.drawImage(super.backImage, this.clipX2, this.clipY2, 20);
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
            if (got != null) {
                g.setClip(x, y, w, h);
                if (super.backImage != null) {
                    g.drawImage(super.backImage, this.clipX2, this.clipY2, 20);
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
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            if (super.backImage != null) {
                g.drawImage(super.backImage, this.clipX2, this.clipY2, 20);
            } else {
                g.setColor(this.backColor);
                g.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            }
        }
        this.rightLayer.paint(g);
        for (int i = 0; i < count; i++) {
            Sprite s;
            if (((s = this.children.items[i]).flags & 0x2) == 0) {
                continue;
            }
            int left = s.boundLeft;
            int right = s.boundRight;
            int top = s.boundTop;
            int bottom = s.boundBottom;
            if (right > super.screenBounds[0] && super.screenBounds[2] > left && bottom > super.screenBounds[1]
                    && super.screenBounds[3] > top) {
                s.paint(g);
            }
        }
        g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
        if (this.barrierRows > 0) {
            int w2 = this.viewX + this.viewW;
            int y2 = this.viewY + this.viewH;
            for (int i = 0; i < this.barrierRows; i++) {
                y2 -= 3;
                g.setColor(5226780);
                g.drawLine(this.viewX, y2, w2, y2);
                g.setColor(16250690);
                int x2 = this.viewX - 1;
                while (true) {
                    if ((x2 += ((RICApp.instance.nextRandom() & 0x7fffffff) % 5 + 1)) > w2) {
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
        this.leftLayer.paint(g);
        if (this.shakeTimer > 0) {
            this.camera.paint(g);
        }
        if (got != null) {
            g.setClip(x, y, w, h);
            this.level.clipX = x;
            this.level.clipY = y;
            this.level.clipWidth = w;
            this.level.clipHeight = h;
            this.level.paint(g);
        }
        if (++this.frameIndex2 >= 6) {
            this.frameIndex2 = 0;
        }
    }

    public final boolean handleEvent(Sprite s, int id, Object o, int i) {
        RICApp app = RICApp.instance;
        boolean stop = false;
        switch (id) {
            case 0: {
                app.startSong(9);
                stop = super.handleEvent(s, id, o, i);
                break;
            }
            case 1: {
                if (this.level != null) {
                    this.level.disposeRemoved();
                    this.level = null;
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
                if (app.activeObjects.size > 0 && app.getTopObject() == this) {
                    if ((i & 0xa0000) != 0) {
                        this.menuOpen = true;
                        stop = super.handleEvent(s, id, o, i);
                    } else if ((i & 0x1020) != 0) {
                        if (this.endTimer != 0) {
                            this.endTimer = 1;
                        } else {
                            this.redraw = true;
                        }
                    }
                }
                break;
            }
            case 5: {
                if (app.activeObjects.size > 0 && app.getTopObject() == this && (i & 0x1020) != 0 && this.introTimer > 0) {
                    this.introTimer = 0;
                    this.level.hideIntro();
                    app.stopSong();
                    app.playSong(this.soundId);
                }
                break;
            }
            case 6:
            case 7: {
                this.menuOpen = true;
                stop = super.handleEvent(s, id, o, i);
                break;
            }
            case 302: {
                Sprite drop;
                if ((drop = (Sprite) o).resourceId == 1265678) {
                    this.handleTouch(drop.state, drop.tileId, drop.posX, drop.posY);
                }
                break;
            }
            case 303: {
                if (this.pendingSoundMask == 0 && this.parkedVehicle == null && this.introTimer <= 0 && this.endTimer <= 0) {
                    this.idleTimer = 3000;
                    if (this.level != null) {
                        this.level.countdown = -1;
                    }
                }
                break;
            }
            case 304: {
                this.frameIndex2 = -1;
                app.flushConnection();
                app.stopSong();
                app.playSong(this.soundId);
                break;
            }
            case 1401: {
                this.frameIndex2 = -1;
                switch (i) {
                    case 0x4:
                        if ((RICApp.lastKeyMask & 0x40000) != 0) {
                            break;
                        }
                        app.addObject(new MenuController(false));
                        this.frameIndex2 = -9999;
                        break;
                    case 0x5:
                        if ((RICApp.lastKeyMask & 0x40000) != 0) {
                            break;
                        }
                        app.addObject(new Actor(16400));
                        this.frameIndex2 = -9999;
                        break;
                    case 24:
                        if ((RICApp.lastKeyMask & 0x40000) != 0) {
                            break;
                        }
                        if (this.lives < app.getDeaths()) {
                            app.setDeaths(this.lives);
                        }
                        app.flushObjects();
                        app.pendingTransition = 2;
                        break;
                    case 28:
                        app.flushObjects();
                        app.pendingTransition = this.won ? 5 : 2;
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
                        this.won = app.finishLevel(this.score, this.elapsedTime);
                        app.flushObjects();
                        app.pendingTransition = this.won ? 5 : 2;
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
                this.score += i;
                if (this.level != null) {
                    this.level.setScore(this.score);
                    app.startSong(7);
                }
                this.frameIndex2 = -1;
                break;
            }
            case 1502: {
                if (app.getCoins() < 80) {
                    app.flushObjects();
                    app.pendingTransition = 1;
                    break;
                }
                System.gc();
                this.won = app.finishLevel(app.getScore(), 0);
                app.setCoins(0);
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
                app.flushObjects();
                app.pendingTransition = this.won ? 5 : 2;
                break;
            default:
                stop = super.handleEvent(s, id, o, i);
                break;
        }
        return stop;
    }
}
