import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Core MIDlet/game application.
 *
 * <p>Owns the top-level game state: scenes, resource cache, save data, audio,
 * input, and the main game-loop thread. Implements {@link Runnable} to drive
 * the update/paint cycle and {@link LookupTables} to access shared constants.
 */
public class RICApp extends MIDlet implements Runnable, LookupTables {

    // -----------------------------------------------------------------------
    // Public state fields
    // -----------------------------------------------------------------------

    /** Controls whether the soft-key overlay is drawn. */
    public boolean showHud = true;

    public String linkUrl = null;

    // -----------------------------------------------------------------------
    // Private state fields
    // -----------------------------------------------------------------------

    /** Save-game record store name. */
    private String saveName;

    /** Reusable 7-byte name read buffer. */
    private byte[] slotBuffer = new byte[7];

    /** Full save-game byte buffer (1264 bytes). */
    private byte[] saveData = new byte[1264];

    /** Index into {@link #noneIds}; -1 means none. */
    public int pendingSlot;

    public int entryIndex;

    /** Remaining milliseconds for the current loading/intro scene. */
    private int sceneTimer;

    /** Index into {@link #splashScreens} of the currently displayed loading scene. */
    private int sceneIndex;

    /** Current loading/intro scene image. */
    private Image sceneImage;

    /** Background fill colour for the current loading scene. */
    private int sceneColor;

    /** Animated object painted while a focus object is entering with no active objects. */
    private AnimatedObject loadingLabel;

    /** Loading progress percentage (0-100); -1 means "not loading". */
    private int loadProgress;

    // -----------------------------------------------------------------------
    // Protected widget / scene fields
    // -----------------------------------------------------------------------

    /** Pre-loaded objects. */
    protected WidgetGroup[] objects = new WidgetGroup[32];

    /** Number of active entries in {@link #objects}. */
    protected int objectCount;

    /** Copied into new {@link Actor} scenes. */
    public int selectedMenuItem;

    /** Music clip opened by {@link #startMusic()}. */
    private MediaClip musicClip;

    /** Clips loaded from {@link #soundTable}. */
    private MediaClip[] soundClips = new MediaClip[11];

    /** Data blobs loaded for each non-zero entry of {@link #levelIds}. */
    public byte[][] levelData = new byte[32][];

    /** Resource ids loaded into {@link #levelData} during initialisation. */
    public int[] levelIds = new int[32];

    // -----------------------------------------------------------------------
    // Protected game-loop fields
    // -----------------------------------------------------------------------

    /** True once {@link #initialize()} has completed. */
    protected boolean initialized = false;

    /** True while the game loop is running. */
    protected boolean running = false;

    /** Graphics of the game view used for painting. */
    private Graphics backBuffer;

    /** Key bit-mask table. */
    private int[] keyMasks;

    /** Currently held-key bit-mask. */
    protected int keyState;

    /**
     * Read by the intro branch of updateGame for the skip keys; cleared when a focus object joins
     * and in startApp.
     */
    protected int pressedKeys;

    /** Non-zero when a scene transition has been requested. */
    protected int pendingTransition;

    /** Delays a pending transition by one update. */
    private boolean transitionWaited;

    /** Scene-graph active / pending / waiting lists. */
    public EntityList activeObjects = new EntityList();
    /**
     * Objects added but not yet started; updateGame takes them one at a time as focusObject.
     */
    public EntityList pendingObjects = new EntityList();
    /**
     * Objects queued for disposal at the start of the next updateGame.
     */
    public EntityList waitingObjects = new EntityList();

    /** Object currently being initialised before it joins the active set. */
    public WidgetGroup focusObject;

    /** Initialisation progress of the focus object; 100 = done, -1 = failed. */
    public int focusProgress;

    /** Number of active objects. */
    public int activeCount;

    /** When set, the next paint starts from the first active object. */
    public boolean needsRedraw;

    /** Set to true to skip the next scene paint. */
    public boolean skipPaint;

    public int pendingAction = 0;

    // -----------------------------------------------------------------------
    // Sound
    // -----------------------------------------------------------------------

    /** Audio player for the music and the sound effects. */
    protected SoundPlayer soundPlayer;

    /** Index of the clip last played by {@link #playSound(int)}; -1 means none. */
    public int lastPlayedSound;

    /** Key bits from the most recent {@link #updateKeys(int)} call. */
    protected int inputFlags;

    /** True once {@link #destroyApp} has been called. */
    public boolean destroyed;

    // -----------------------------------------------------------------------
    // Resource cache
    // -----------------------------------------------------------------------

    /** Shared sprite resource cache. */
    private EntityList resources = new EntityList();

    /** Cached image resource IDs (0 = empty slot). */
    private int[] imageIds = new int[16];
    /**
     * imageIds, imageParams, imageRefCounts and imageCache are parallel: index i of each describes
     * the same cache slot.
     */
    private int[] imageParams = new int[16];
    private int[] imageRefCounts = new int[16];
    private Image[] imageCache = new Image[16];

    /** Localised string table. */
    private byte[] stringTable;

    // -----------------------------------------------------------------------
    // Misc mutable fields
    // -----------------------------------------------------------------------

    /** Resource id of the string table for the current language. */
    public int stringTableId;

    /** When true, saves are not written to the record store. */
    public boolean saveDisabled;

    /** Shared pseudo-random number generator. */
    public Random random;

    /** Default font. */
    public Sprite defaultFont;

    /** Numeric keypad label strings (0-9). */
    public byte[][] keyLabels = new byte[11][];

    // -----------------------------------------------------------------------
    // Static fields
    // -----------------------------------------------------------------------

    /** Singleton instance; set in the constructor, cleared in {@link #destroyApp}. */
    public static RICApp instance;

    // -----------------------------------------------------------------------
    // Instance fields
    // -----------------------------------------------------------------------

    /** Canvas view used to draw the game. */
    public GameView view = new GameView(this);

    /** Screen height in pixels. */
    public int screenHeight;

    /** Screen width in pixels. */
    public int screenWidth;

    /** Cached MIDlet-Version string from the application manifest. */
    public String appVersion;

    /** Cached MIDlet-Vendor string from the application manifest. */
    public String appVendor;

    /** Cached MIDlet-Name string from the application manifest. */
    public String appName;

    /** The game-loop thread. */
    private Thread gameThread;

    /** Milliseconds elapsed since the last frame update. */
    private int frameDelta;

    /** Wall-clock timestamp (ms) of the previous frame. */
    private long lastFrameTime = 0L;

    // -----------------------------------------------------------------------
    // Static (class-level) fields
    // -----------------------------------------------------------------------

    public static int menuIndex = 0;

    public static boolean quitRequested = false;

    /** 256-entry CRC-32 lookup table. */
    private static final long[] crcTable = buildCrcTable();

    /** When true the left/right soft-key assignments are swapped. */
    public static boolean softKeySwap;

    /** Key mask captured from the most recent {@link #updateKeys} dispatch. */
    public static int lastKeyMask;

    // -----------------------------------------------------------------------
    // Layout / colour constants
    // -----------------------------------------------------------------------

    /** Horizontal play-area offset (left), in pixels. -9999 = uninitialised. */
    protected static int offsetX = -9999;

    /** Horizontal play-area offset (right), in pixels. */
    protected static int offsetRight = 0;

    /** Vertical play-area offset (top), in pixels. */
    protected static int offsetY = 0;

    /** Vertical play-area offset (bottom), in pixels. */
    protected static int offsetBottom = 0;

    /** Colour used to fill the letterbox margins. */
    protected static int clearColor = 0;

    // -----------------------------------------------------------------------
    // Language
    // -----------------------------------------------------------------------

    /** Active language ID. */
    public static int languageId = 1;

    // -----------------------------------------------------------------------
    // Private font fields
    // -----------------------------------------------------------------------

    private Sprite menuFont;

    /**
     * Created lazily by ensureGreyFont from defaultFont's resource id.
     */
    private Sprite greyFont;

    // -----------------------------------------------------------------------
    // Runtime / timing state
    // -----------------------------------------------------------------------

    /** Object last painted. */
    WidgetGroup lastPaintedObject = null;

    /** Timestamp (ms) of the last FPS counter update. */
    long lastFpsTime = 0L;

    /** Frame counter since the last FPS calculation. */
    int frameCounter = 0;

    /** Last computed frames-per-second value. */
    int fps = 0;

    static boolean noTransition = false;

    public static boolean orientationLocked = true;

    // -----------------------------------------------------------------------
    // Paused / dirty state
    // -----------------------------------------------------------------------

    /** True when the MIDlet is paused. */
    protected boolean paused = true;

    protected boolean dirty = false;

    // -----------------------------------------------------------------------
    // Debug
    // -----------------------------------------------------------------------

    /** Debug flags. */
    public static boolean[] debugFlags = new boolean[9];

    /** Debug code; reset to 0 after {@link #handleDebugKey} consumes a known one. */
    public int debugKey = 0;

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    public RICApp() {
        instance = this;
        random = new Random();
        this.pendingSlot = -1;
        // A 1 ms timer keeps updateGame in the intro branch for at least one update after
        // initialize, even when splashScreens has no first scene. That update then decrements the
        // timer and picks the first transition.
        this.sceneTimer = 1;
        // -1 lets the first ++sceneIndex in updateGame land on entry 0 when initialize did not
        // load a scene.
        this.sceneIndex = -1;
        this.loadProgress = -1;
    }

    // -----------------------------------------------------------------------
    // Save / language accessors
    // -----------------------------------------------------------------------

    /** Returns the language byte stored at byte 4 of {@link #saveData}. */
    public final int getLanguage() {
        return saveData[4] & 0xFF;
    }

    /** Returns the profile index stored at byte 5 of {@link #saveData}. */
    private final int getCurrentProfile() {
        return saveData[5] & 0xFF;
    }

    /**
     * Applies a language change and reloads the matching string table.
     * Does nothing if the requested language is already active.
     */
    public final void applyLanguage() {
        int requested = getLanguage();
        if (requested == languageId) {
            return;
        }
        switch (requested) {
            // Values outside 1..5 still become languageId below but leave the current string table
            // loaded.
            case 1: stringTableId = 31256865; loadStringTable(); break;
            case 2: stringTableId = 36294946; loadStringTable(); break;
            case 3: stringTableId = 35598627; loadStringTable(); break;
            case 4: stringTableId = 34631972; loadStringTable(); break;
            case 5: stringTableId = 35139877; loadStringTable(); break;
            default: break;
        }
        languageId = requested;
    }

    // -----------------------------------------------------------------------
    // Game stat accessors
    // -----------------------------------------------------------------------

    /** Returns the first level at which bonus {@code idx} can drop (byte 11+idx), unsigned. */
    private final int getFirstBonusLevel(int idx) {
        return saveData[11 + idx] & 0xFF;
    }

    /** Returns the 4-byte int at offset 27 of the current profile record. */
    private final int getProfileTotalTime() {
        // A profile record starts at 709 + profile × 111 and holds name 0-6, counter 7, profile
        // flags 8-11, achievement bits 12-15, highest level 16, difficulty 17, paddle style 18,
        // start level 19, current level 20, score 21-24, star count 25, lives 26, total time
        // 27-30, and one nibble pair per level at 31-110 for levels 0..79. Profile 2 therefore
        // starts at 709 + 222 = 931.
        return readInt(saveData, 709 + getCurrentProfile() * 111 + 27);
    }

    // -----------------------------------------------------------------------
    // Stat setters
    // -----------------------------------------------------------------------

    /** Writes {@code value} to byte offset 6+slot. */
    private final void setSlotValue(int slot, int value) {
        saveData[6 + slot] = (byte) value;
    }

    /** Sets the first level at which bonus {@code idx} can drop (byte 11+idx). */
    private final void setFirstBonusLevel(int idx, int value) {
        saveData[11 + idx] = (byte) value;
    }

    // -----------------------------------------------------------------------
    // Per-profile field setters
    // -----------------------------------------------------------------------

    /** Sets the byte at offset 16 within the current profile record. */
    private final void setHighestLevel(int value) {
        saveData[709 + getCurrentProfile() * 111 + 16] = (byte) value;
    }

    /** Sets the byte at offset 19 within the current profile record. */
    private final void setStartLevel(int value) {
        saveData[709 + getCurrentProfile() * 111 + 19] = (byte) value;
    }

    /** Sets the byte at offset 25 within the current profile record. */
    private final void setStarCount(int value) {
        saveData[709 + getCurrentProfile() * 111 + 25] = (byte) value;
    }

    /** Writes {@code value} as a 4-byte int at offset 21 within the current profile record. */
    private final void setProfileScoreTotal(int value) {
        writeInt(value, saveData, 709 + getCurrentProfile() * 111 + 21);
    }

    /** Writes {@code value} as a 4-byte int at offset 27 within the current profile record. */
    private final void setProfileTotalTime(int value) {
        writeInt(value, saveData, 709 + getCurrentProfile() * 111 + 27);
    }

    /**
     * Stores a 4-bit value in the high nibble of byte (31 + idx)
     * within the current profile record.
     */
    private final void setProfileHighNibble(int idx, int value) {
        int off = 709 + getCurrentProfile() * 111 + 31 + idx;
        // The low nibble is kept and the new value replaces the high nibble.
        saveData[off] &= 0x0F;
        saveData[off] |= (byte) ((value & 0x0F) << 4);
    }

    /**
     * Stores a 4-bit value in the low nibble of byte (31 + idx)
     * within the current profile record.
     */
    private final void setProfileLowNibble(int idx, int value) {
        int off = 709 + getCurrentProfile() * 111 + 31 + idx;
        saveData[off] &= ~0x0F;
        saveData[off] |= (byte) (value & 0x0F);
    }

    // -----------------------------------------------------------------------
    // Save-data flag accessors (int at offset 0 of saveData)
    // -----------------------------------------------------------------------

    /** Returns true if save-data flag {@code mask} is set at byte 0. */
    public final boolean hasFlag(int mask) {
        return (readInt(saveData, 0) & mask) != 0;
    }

    /** Clears save-data flag {@code mask} at byte 0. */
    public final void clearFlag(int mask) {
        writeInt(readInt(saveData, 0) & ~mask, saveData, 0);
    }

    /** Sets save-data flag {@code mask} at byte 0. */
    public final void setFlag(int mask) {
        writeInt(readInt(saveData, 0) | mask, saveData, 0);
    }

    /** Returns the byte at offset 6+slot in {@link #saveData} (raw, signed). */
    public final int getSlotValue(int slot) {
        return saveData[6 + slot];
    }

    /**
     * Returns the 7 name bytes of entry ({@code difficulty}*10 + {@code row}) in the
     * high-score table starting at byte 29 of {@link #saveData}.
     * The returned array is a shared scratch buffer reused across calls.
     */
    public final byte[] getHighScoreName(int difficulty, int row) {
        // Entry (difficulty × 10 + row) starts at 29 + entry × 17 and holds name 0-6, score 7-10,
        // time 11-14, start level 15 and level 16. difficulty must stay in 0..3, because
        // difficulty 4 with row 0 lands at 29 + 40 × 17 = 709, which is the first profile record.
        System.arraycopy(saveData, 29 + (difficulty * 10 + row) * 17 + 0, slotBuffer, 0, 7);
        return slotBuffer;
    }

    /** Returns the 4-byte int at offset 7 of high-score entry ({@code difficulty}*10 + {@code row}). */
    public final int getHighScore(int difficulty, int row) {
        return readInt(saveData, 29 + (difficulty * 10 + row) * 17 + 7);
    }

    /** Returns the 4-byte int at offset 11 of high-score entry ({@code difficulty}*10 + {@code row}). */
    public final int getHighScoreTime(int difficulty, int row) {
        return readInt(saveData, 29 + (difficulty * 10 + row) * 17 + 11);
    }

    /**
     * Returns the first 7 name bytes of profile {@code idx}.
     * The returned array is a shared scratch buffer reused across calls.
     */
    public final byte[] getProfileName(int idx) {
        System.arraycopy(saveData, 709 + idx * 111 + 0, slotBuffer, 0, 7);
        return slotBuffer;
    }

    /**
     * Returns the first 7 name bytes of the current profile.
     * The returned array is a shared scratch buffer reused across calls.
     */
    public final byte[] getCurrentProfileName() {
        System.arraycopy(saveData, 709 + getCurrentProfile() * 111 + 0, slotBuffer, 0, 7);
        return slotBuffer;
    }

    /** Returns the unsigned byte at offset 16 in the current profile. */
    public final int getHighestLevel() {
        return saveData[709 + getCurrentProfile() * 111 + 16] & 0xFF;
    }

    /** Returns the unsigned byte at offset 17 in the current profile. */
    public final int getDifficulty() {
        return saveData[709 + getCurrentProfile() * 111 + 17] & 0xFF;
    }

    /** Returns the unsigned byte at offset 18 in the current profile. */
    public final int getPaddleStyle() {
        return saveData[709 + getCurrentProfile() * 111 + 18] & 0xFF;
    }

    /** Returns the unsigned byte at offset 20 in the current profile. */
    public final int getCurrentLevel() {
        return saveData[709 + getCurrentProfile() * 111 + 20] & 0xFF;
    }

    /** Returns the 4-byte int at offset 21 in the current profile. */
    public final int getScore() {
        return readInt(saveData, 709 + getCurrentProfile() * 111 + 21);
    }

    /** Returns the unsigned byte at offset 25 in the current profile. */
    public final int getStarCount() {
        return saveData[709 + getCurrentProfile() * 111 + 25] & 0xFF;
    }

    /** Returns the unsigned byte at offset 26 in the current profile. */
    public final int getLives() {
        return saveData[709 + getCurrentProfile() * 111 + 26] & 0xFF;
    }

    /** Returns the high nibble of byte (31+idx) in the current profile. */
    public final int getProfileHighNibble(int idx) {
        return (saveData[709 + getCurrentProfile() * 111 + 31 + idx] & 0xF0) >> 4;
    }

    /** Returns the low nibble of byte (31+idx) in the current profile. */
    public final int getProfileLowNibble(int idx) {
        return saveData[709 + getCurrentProfile() * 111 + 31 + idx] & 0x0F;
    }

    // -----------------------------------------------------------------------
    // Profile index setters
    // -----------------------------------------------------------------------

    /** Sets the current profile index at byte 5 of {@link #saveData}. */
    public final void setCurrentProfile(int v) {
        saveData[5] = (byte) v;
    }

    /** Sets the language byte at byte 4 of {@link #saveData}. */
    public final void setLanguage(int v) {
        saveData[4] = (byte) v;
    }

    /** Writes up to 6 bytes from {@code buf} into the name field of the current profile record. */
    public final void setProfileName(byte[] buf, int len) {
        int profileBase = 709 + getCurrentProfile() * 111 + 0;
        int i;
        for (i = 0; i < 6 && i < len; i++) {
            saveData[profileBase + i] = buf[i];
        }
        while (i < 6) {
            saveData[profileBase + i] = 0;
            i++;
        }
    }

    /** Sets the byte at offset 17 in the current profile. */
    public final void setDifficulty(int v) {
        saveData[709 + getCurrentProfile() * 111 + 17] = (byte) v;
    }

    /** Sets the byte at offset 18 in the current profile. */
    public final void setPaddleStyle(int v) {
        saveData[709 + getCurrentProfile() * 111 + 18] = (byte) v;
    }

    /** Sets the byte at offset 20 in the current profile. */
    public final void setCurrentLevel(int v) {
        saveData[709 + getCurrentProfile() * 111 + 20] = (byte) v;
    }

    /** Sets the byte at offset 26 in the current profile. */
    public final void setLives(int v) {
        saveData[709 + getCurrentProfile() * 111 + 26] = (byte) v;
    }

    /** Resets the counter byte (offset 7) in the current profile to 0. */
    public final void resetStreak() {
        saveData[709 + getCurrentProfile() * 111 + 7] = 0;
    }

    /** Increments the counter byte (offset 7) in the current profile. */
    public final void incrementStreak() {
        saveData[709 + getCurrentProfile() * 111 + 7]++;
    }

    /** Returns true if the counter byte (offset 7) of the current profile is &ge; 12. */
    public final boolean isStreakComplete() {
        // The counter is read signed, so it counts up to 127 before turning negative.
        return (saveData[709 + getCurrentProfile() * 111 + 7]) >= 12;
    }

    // -----------------------------------------------------------------------
    // Profile flag helpers (int at byte 8 of the current profile record)
    // -----------------------------------------------------------------------

    /** Returns true if flag {@code mask} is set in the profile int at offset 8. */
    public final boolean hasProfileFlag(int mask) {
        int base = 709 + getCurrentProfile() * 111 + 8;
        return (readInt(saveData, base) & mask) != 0;
    }

    /** Clears flag {@code mask} in the profile int at offset 8. */
    public final void clearProfileFlag(int mask) {
        int base = 709 + getCurrentProfile() * 111 + 8;
        writeInt(readInt(saveData, base) & ~mask, saveData, base);
    }

    /** Sets flag {@code mask} in the profile int at offset 8. */
    public final void setProfileFlag(int mask) {
        int base = 709 + getCurrentProfile() * 111 + 8;
        writeInt(readInt(saveData, base) | mask, saveData, base);
    }

    // -----------------------------------------------------------------------
    // Achievement bits (int at byte 12 of the current profile record)
    // -----------------------------------------------------------------------

    /** OR-s {@code val} into the achievement-bit int at offset 12. */
    public final void setProfileBits(int val) {
        int base = 709 + getCurrentProfile() * 111 + 12;
        writeInt(readInt(saveData, base) | val, saveData, base);
    }

    /** Returns true if any achievement bit is set. */
    public final boolean hasProfileBits() {
        int base = 709 + getCurrentProfile() * 111 + 12;
        return readInt(saveData, base) != 0;
    }

    /** Clears the entire achievement-bit int at offset 12. */
    public final void clearProfileBits() {
        int base = 709 + getCurrentProfile() * 111 + 12;
        writeInt(0, saveData, base);
    }

    /** Returns true if achievement bit {@code bit} is set. */
    public final boolean hasProfileBit(int bit) {
        int base = 709 + getCurrentProfile() * 111 + 12;
        return (readInt(saveData, base) & 1 << bit) != 0;
    }

    // -----------------------------------------------------------------------
    // Achievement / stat helpers
    // -----------------------------------------------------------------------

    /**
     * Shows a {@link PairLayout} achievement popup built from {@link #achievementTable}
     * and marks the achievement bit.
     */
    public final void showAchievement(int idx) {
        if (0 <= idx && idx < 30) {
            PairLayout layout = new PairLayout(
                achievementTable[idx][0], achievementTable[idx][1], -1, achievementTable[idx][2]);
            // The popup is shown and bit idx is set in the same call; idx outside 0..29 does
            // neither.
            setProfileBits(1 << idx);
            addObject(layout);
        }
    }

    /**
     * Awards achievement {@code idx} if save flag 8 is set and the bit is not
     * already granted.
     */
    public final boolean awardAchievement(int idx) {
        // Flag 8 is set by the loadSave defaults.
        if (hasFlag(8) && !hasProfileBit(idx)) {
            showAchievement(idx);
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // High-score / completion helpers
    // -----------------------------------------------------------------------

    /**
     * Lowers the first level recorded for {@code bonus} to the current level
     * (profile offset 20) if that is smaller, and returns true if both are equal.
     */
    public final boolean isFirstLevelWithBonus(int bonus) {
        int level = getCurrentLevel();
        // With the default of 80, the first call at level L stores L and returns true. Later calls
        // return true only at that same level.
        if (level < getFirstBonusLevel(bonus)) {
            setFirstBonusLevel(bonus, level);
        }
        return level == getFirstBonusLevel(bonus);
    }

    /**
     * Clamps both values to 15, stores {@code starTotal} in the low nibble and the
     * larger {@code starsCollected} in the high nibble of the current entry, and shows the
     * completion popup the first time every entry is complete.
     */
    public final void recordLevelResult(int starsCollected, int starTotal) {
        int idx = getCurrentLevel();
        // Values are clamped to fit a nibble; lower values are left as given.
        if (starsCollected > 15) starsCollected = 15;
        if (starTotal > 15) starTotal = 15;
        setProfileLowNibble(idx, starTotal);
        if (starsCollected > getProfileHighNibble(idx)) {
            setProfileHighNibble(idx, starsCollected);
        }
        // The flag makes the completion popup appear only once per profile. The name is cloned
        // because getCurrentProfileName returns a shared buffer.
        if (!hasProfileFlag(0x40000000) && isGameComplete()) {
            setProfileFlag(0x40000000);
            addObject(new ScrollPanel(61456, cloneCString(getCurrentProfileName()), null));
        }
    }

    // -----------------------------------------------------------------------
    // Profile init / advance helpers
    // -----------------------------------------------------------------------

    /** Initialises the run fields of the current profile record. */
    public final void startRun(int startLevel) {
        // Bit 31 of the profile flags is set here and cleared by finishRun.
        setProfileFlag(Integer.MIN_VALUE);
        setStartLevel(startLevel);
        setCurrentLevel(startLevel);
        setProfileTotalTime(0);
        setProfileScoreTotal(0);
        setStarCount(0);
        setLives(2);
    }

    /**
     * Increments offset 20, raises offset 16 if exceeded, and stores the
     * given values into the current profile.
     */
    public final void advanceLevel(int lives, int starCount, int score, int time) {
        setCurrentLevel(getCurrentLevel() + 1);
        if (getCurrentLevel() > getHighestLevel()) {
            setHighestLevel(getCurrentLevel());
        }
        setLives(lives);
        setStarCount(starCount);
        setProfileScoreTotal(score);
        // Score is replaced, while time accumulates over the levels of a run.
        setProfileTotalTime(getProfileTotalTime() + time);
    }

    /**
     * Finalises a run.  If {@link #pendingSlot} >= 0 just clears it and
     * returns false; otherwise inserts a score via {@link #insertScore()}.
     *
     * @return true if the score was inserted into the high-score table.
     */
    public final boolean finishRun(int score, int time) {
        setProfileScoreTotal(score);
        setProfileTotalTime(getProfileTotalTime() + time);
        clearProfileFlag(Integer.MIN_VALUE);
        // A run played with a pending slot clears the slot and never enters the high-score table.
        if (pendingSlot >= 0) {
            pendingSlot = -1;
            return false;
        }
        return insertScore();
    }

    // -----------------------------------------------------------------------
    // Name validation / profile management
    // -----------------------------------------------------------------------

    /**
     * Returns true if {@code namePtr} does not match any existing profile name.
     * The current profile is skipped unless {@code allowAll} is set.
     */
    public final boolean isNameUnused(byte[] namePtr, int len, boolean allowAll) {
        // With len 0, any record with an empty name matches, so the result is false whenever a
        // record is free.
        if (len > 6) len = 6;
        for (int i = 0; i < 5; i++) {
            if (allowAll || i != getCurrentProfile()) {
                int base = 709 + i * 111 + 0;
                int j = 0;
                while (j < len && namePtr[j] == saveData[base + j]) j++;
                // The stored name must end right after the compared bytes, so a stored "abc" does
                // not match "ab".
                if (j == len && saveData[base + j] == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates a new profile in the first empty record, copies up to 6
     * characters of the name and registers it in the slot table.
     */
    public final void createProfile(byte[] namePtr, int len) {
        // Nothing happens for an empty name or when all 5 records are in use.
        if (namePtr == null || namePtr[0] == 0) {
            return;
        }
        if (len > 6) len = 6;
        for (int i = 0; i < 5; i++) {
            int base = 709 + i * 111 + 0;
            if (saveData[base + 0] == 0) {
                setCurrentProfile(i);
                int j;
                for (j = 0; j < len; j++) {
                    saveData[base + j] = namePtr[j];
                }
                saveData[base + j] = 0;
                for (j = 0; j < 5; j++) {
                    if (getSlotValue(j) == -1) {
                        setSlotValue(j, getCurrentProfile());
                        break;
                    }
                }
                // setCurrentProfile above has already selected the new record, so the difficulty
                // goes into it.
                setDifficulty(1);
                return;
            }
        }
    }

    /**
     * Zeroes all 111 bytes of the profile record, then removes it from the
     * slot table (compacting entries and writing -1 at the end).
     */
    public final void deleteProfile(int profile) {
        int i, base;
        for (i = 0, base = 709 + profile * 111; i < 111; i++, base++) {
            saveData[base] = 0;
        }
        for (i = 0; i < 5; i++) {
            if (getSlotValue(i) == profile) {
                // Later entries shift left by one and the last becomes -1. Slots [2, 0, 3, -1, -1]
                // with profile 0 deleted become [2, 3, -1, -1, -1]. The current profile byte is
                // not changed.
                while (i < 4) {
                    setSlotValue(i, getSlotValue(i + 1));
                    i++;
                }
                setSlotValue(i, 0xFF);
                return;
            }
        }
    }

    // -----------------------------------------------------------------------
    // High-score table
    // -----------------------------------------------------------------------

    /**
     * Returns the first row of the high-score table whose stored score is less
     * than the current score, or 10 if none.
     */
    public final int findInsertIndex() {
        int i;
        // Ties keep the older entry above the new one.
        for (i = 0; i < 10 && getScore() <= getHighScore(getDifficulty(), i); i++) { }
        return i;
    }

    /**
     * Inserts the current profile's score into the high-score table, shifting
     * lower entries down.  A blank profile name is replaced by string 13.
     * Returns false when no row qualifies.
     */
    public final boolean insertScore() {
        int row = findInsertIndex();
        if (row >= 10) return false;

        int difficulty = getDifficulty();
        // Rows are copied from the bottom up, so no row is overwritten before it moves. Row 9
        // drops out.
        for (int i = 8; i >= row; i--) {
            int src = 29 + (difficulty * 10 + i) * 17;
            int dst = src + 17;
            for (int j = 0; j < 17; j++) {
                saveData[dst + j] = saveData[src + j];
            }
        }

        int dst = 29 + (difficulty * 10 + row) * 17;
        int src = 709 + getCurrentProfile() * 111;

        if (saveData[src + 0 + 0] == 0) {
            byte[] defaultName = loadStringBytes(13);
            if (defaultName != null) {
                System.arraycopy(defaultName, 0, saveData, dst + 0, 7);
            }
        } else {
            int j = 6;
            while (--j >= 0) {
                saveData[dst + 0 + j] = saveData[src + 0 + j];
            }
        }

        writeInt(readInt(saveData, src + 21), saveData, dst + 7);
        writeInt(readInt(saveData, src + 27), saveData, dst + 11);

        saveData[dst + 15] = saveData[src + 19];
        // Level is clamped to the last index of the 80 levels.
        saveData[dst + 16] = (byte) min(saveData[src + 20], 79);

        return true;
    }

    // -----------------------------------------------------------------------
    // Save game / load game
    // -----------------------------------------------------------------------

    /**
     * Resets {@link #saveData} to defaults, then loads the record store into it.
     * Silently catches all exceptions.
     */
    public final void loadSave() {
        int i;
        if (saveName == null) {
            saveName = "ric.sav";
        }
        for (i = 0; i < 1264; i++) {
            saveData[i] = 0;
        }
        for (i = 0; i < 5; i++) {
            // 0xFF is stored as byte -1 and getSlotValue returns it signed, so createProfile sees
            // -1 as the empty-slot marker.
            setSlotValue(i, 0xFF);
        }
        for (i = 0; i < 18; i++) {
            // 80 is above every level index 0..79, so the first isFirstLevelWithBonus call for a
            // bonus always lowers it to the current level.
            setFirstBonusLevel(i, 80);
        }
        // Flag 8 enables awardAchievement. Flag 1 gates every music and sound call, so a fresh
        // save starts with audio off until the flag is set.
        setFlag(8);
        clearFlag(1);

        try {
            // Opening with create = false throws when no store exists yet; the catch below then
            // keeps the defaults.
            RecordStore store = RecordStore.openRecordStore(saveName, false);
            try {
                if (store != null && store.getNumRecords() > 0) {
                    // Record 1 is copied over the defaults; bytes beyond the record's length keep
                    // their default values.
                    store.getRecord(1, saveData, 0);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the full {@link #saveData} buffer to the record store.
     *
     * @return true if the write succeeded or saving is disabled.
     */
    public final boolean saveGame() {
        boolean ok = true;
        if (saveDisabled) {
            return true;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(saveName, true);
            try {
                if (store != null) {
                    // The first addRecord on a new store gets record id 1, which is the id
                    // setRecord here and getRecord in loadSave both use.
                    if (store.getNumRecords() > 0) {
                        store.setRecord(1, saveData, 0, 1264);
                    } else {
                        store.addRecord(saveData, 0, 1264);
                    }
                }
            } catch (Throwable e) {
                ok = false;
                return ok;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Returns true if offset 16 is at least 80 and every entry's high nibble
     * is &ge; its low nibble.
     */
    public final boolean isGameComplete() {
        // Every level's best count (high nibble) must reach its stored total (low nibble).
        if (getHighestLevel() >= 80) {
            for (int i = 0; i < 80; i++) {
                if (getProfileHighNibble(i) < getProfileLowNibble(i)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Game logic helpers
    // -----------------------------------------------------------------------

    /**
     * Unlocks all entries up to {@code count} and optionally fills the high
     * nibbles with 15.  Returns true if anything changed.
     */
    public final boolean unlockLevels(int count, boolean allowAll) {
        boolean update = false;
        if (count > 80) {
            count = 80;
        }
        int i = getHighestLevel();
        if (i < 1) i = 1;
        for (; i < count; i++) {
            setProfileLowNibble(i, 3);
        }
        if (getHighestLevel() < count) {
            setHighestLevel(count);
            update = true;
        }
        if (allowAll) {
            // Best counts are set to 15 for levels 0 to highest − 2; with highest 80 that is
            // levels 0..78.
            i = getHighestLevel() - 1;
            while (--i >= 0) {
                if (getProfileHighNibble(i) < getProfileLowNibble(i)) {
                    update = true;
                }
                setProfileHighNibble(i, 15);
            }
        }
        return update;
    }

    // -----------------------------------------------------------------------
    // Object list management
    // -----------------------------------------------------------------------

    /**
     * Removes waiting objects that are pre-loaded in {@link #objects} from the
     * active and waiting lists.
     */
    private final boolean removeFinishedObjects() {
        boolean removed = false;
        // Iterates backwards because removeAt shifts the later entries down.
        for (int i = waitingObjects.size; --i >= 0; ) {
            WidgetGroup obj = (WidgetGroup) waitingObjects.items[i];
            if (containsObject(obj)) {
                activeObjects.remove(obj);
                waitingObjects.removeAt(i);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Creates and fully initialises a {@link ScrollPanel} for help page {@code pageId} and
     * adds it to {@link #objects}.
     *
     * @return true if the object was successfully added and initialised.
     */
    public final boolean preloadPage(int pageId) {
        if (pageId <= 0) return false;
        if (objectCount >= 32) return false;
        if (findObjectById(pageId) != null) return false;

        objects[objectCount] = new ScrollPanel(pageId, null);
        objects[objectCount].flags &= ~0x40000;

        int pos = 0;
        // Initialisation steps run synchronously until 100. A result of -1 sends event 1 and
        // leaves the slot free again.
        while (pos != 100) {
            if ((pos = objects[objectCount].initialize(pos)) == -1) {
                objects[objectCount].handleEvent(objects[objectCount], 1, null, 0);
                objects[objectCount] = null;
                return false;
            }
        }
        objectCount++;
        return true;
    }

    // -----------------------------------------------------------------------
    // Object search
    // -----------------------------------------------------------------------

    /** Returns the first entry of {@link #objects} whose resource id equals {@code id}, or null. */
    public final WidgetGroup findObjectById(int id) {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].resourceId == id) {
                return objects[i];
            }
        }
        return null;
    }

    /** Returns true if {@code obj} is present in the {@link #objects} array. */
    public final boolean containsObject(WidgetGroup obj) {
        if (obj != null) {
            for (int i = 0; i < objectCount; i++) {
                if (objects[i] == obj) {
                    return true;
                }
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Fonts
    // -----------------------------------------------------------------------

    /** Creates the grey font if it has not yet been initialised. */
    public final void ensureGreyFont() {
        if (greyFont == null) {
            greyFont = new Sprite(23560195, 123035);
            greyFont.initialize(0);
        }
    }

    /**
     * Returns {@link #menuFont} if its resource ID matches the low 12 bits
     * of {@code requestedId}, otherwise returns {@link #defaultFont}.
     */
    public final Sprite getFontFor(int requestedId) {
        // Only the file-name bits are compared, so the same file with a different size or
        // sub-range still matches.
        if (menuFont != null
                && (menuFont.resourceId & 0xFFF) == (requestedId & 0xFFF)) {
            return menuFont;
        }
        return defaultFont;
    }

    /**
     * Returns {@link #greyFont} if its resource ID matches {@code sprite}'s,
     * otherwise returns {@code sprite} unchanged.
     */
    public final Sprite getGreyFont(Sprite sprite) {
        ensureGreyFont();
        // sprite must not be null. greyFont uses defaultFont's resource id, so passing defaultFont
        // returns greyFont.
        if (greyFont != null && greyFont.resourceId == sprite.resourceId) {
            return greyFont;
        }
        return sprite;
    }

    // -----------------------------------------------------------------------
    // Table lookup helpers
    // -----------------------------------------------------------------------

    /** Returns {@code difficultyNameIds[idx % 4]}. */
    public static int getDifficultyNameId(int idx) {
        // idx must not be negative, because a negative remainder would index below 0. The same
        // applies to the other % lookups here.
        return difficultyNameIds[idx % 4];
    }

    /** Returns {@code padIds[idx % 8]}. */
    public static int getPaletteB(int idx) {
        return padIds[idx % 8];
    }

    /** Returns {@code levelNameIds[idx % 80]}. */
    public static int getLevelNameId(int idx) {
        return levelNameIds[idx % 80];
    }

    /**
     * Returns {@code noneIds[pendingSlot]} while a pending slot is set
     * (wrapping to 0 on a negative entry), otherwise {@code levelResourceIds[idx % 80]}.
     */
    public final int getLevelResourceId(int idx) {
        if (pendingSlot >= 0) {
            // A negative entry wraps pendingSlot to 0. If entry 0 is negative too, pendingSlot
            // becomes -1 and the level table is used. idx is ignored while a slot is pending.
            if (noneIds[pendingSlot] < 0) {
                pendingSlot = 0;
            }
            if (noneIds[pendingSlot] >= 0) {
                return noneIds[pendingSlot];
            }
            pendingSlot = -1;
        }
        return levelResourceIds[idx % 80];
    }

    /** Returns {@code wallpaperIds[idx % 4]}. */
    public static int getWallpaperId(int idx) {
        return wallpaperIds[idx % 4];
    }

    /**
     * Searches {@code piecePalettes} for a row whose first column matches {@code value}
     * and returns its column {@code (idx % 4) + 1}, or -1 if none before the
     * negative sentinel.
     */
    public static int findEntry(int idx, int value) {
        // piecePalettes must end with a row whose first column is negative.
        for (int i = 0; piecePalettes[i][0] >= 0; i++) {
            if (value == piecePalettes[i][0]) {
                return piecePalettes[i][idx % 4 + 1];
            }
        }
        return -1;
    }

    /** Returns {@code backColors[idx % 4]}. */
    public static int getBackColor(int idx) {
        return backColors[idx % 4];
    }

    // -----------------------------------------------------------------------
    // Audio / media
    // -----------------------------------------------------------------------

    /**
     * Starts the music clip when sound flag 1 is set; recreates the clip once
     * if the first attempt fails.
     */
    public final void startMusic() {
        if (!hasFlag(1)) {
            return;
        }
        if (musicClip == null) {
            musicClip = new MediaClip();
            musicClip.open(20666);
        }
        // If playback fails, the clip's stream is closed and one fresh clip is tried. A second
        // failure is ignored.
        if (!soundPlayer.startPlayback(musicClip)) {
            try {
                musicClip.stream.close();
            } catch (Exception e) { }
            musicClip = new MediaClip();
            musicClip.open(20666);
            soundPlayer.startPlayback(musicClip);
        }
    }

    /** Stops and frees the looping music. */
    public final void stopMusic() {
        soundPlayer.release();
    }

    /**
     * Plays {@code soundClips[idx]} and remembers {@code idx} in
     * {@link #lastPlayedSound}; -1 or a missing clip resets it to -1.
     */
    public final void playSound(int idx) {
        if (!hasFlag(1)) return;
        // idx must be -1 or 0..10.
        if (idx != -1 && soundClips[idx] != null) {
            lastPlayedSound = idx;
            soundPlayer.play(soundClips[idx]);
            return;
        }
        lastPlayedSound = -1;
    }

    /** Calls {@link #startSound(int)} when no sound is tracked or {@code idx} is the tracked one. */
    public final void queueSound(int idx) {
        if (!hasFlag(1)) return;
        // This calls startSound, not playSound, so lastPlayedSound is left unchanged.
        if (lastPlayedSound == -1 || idx == lastPlayedSound) {
            startSound(idx);
        }
    }

    /** Returns the clip at {@code soundClips[idx]}. */
    public final MediaClip getSoundClip(int idx) {
        return soundClips[idx];
    }

    /**
     * Starts {@code soundClips[idx]} unless the current clip has an equal
     * or higher priority.
     */
    public final void startSound(int idx) {
        if (hasFlag(1) && soundClips[idx] != null && soundPlayer != null) {
            MediaClip cur = soundPlayer.getCurrent();
            // An equal priority does not interrupt: only a strictly higher priority replaces the
            // current clip.
            if (cur != null && cur.priority >= soundClips[idx].priority) return;
            soundPlayer.stop();
            soundPlayer.play(soundClips[idx]);
            return;
        }
    }

    /** Stops playback. */
    public final void stopSound() {
        soundPlayer.stop();
    }

    /** Delegates to {@link #queueSound(int)}. */
    public final void requestSound(int idx) {
        queueSound(idx);
    }

    // -----------------------------------------------------------------------
    // Shutdown / app lifecycle helpers
    // -----------------------------------------------------------------------

    /** Stops audio, saves the game and removes finished objects. */
    protected final void shutdownResources() {
        stopSound();
        stopMusic();
        saveGame();
        removeFinishedObjects();
    }

    /** Notifies the focus and top objects of a pause, stops audio and clears save flag 2. */
    protected final void pauseScene() {
        // The focus object and the top active object both receive event 6, and audio stops.
        if (paused) return;
        if (focusObject != null) {
            focusObject.handleEvent(focusObject, 6, null, 0);
        }
        WidgetGroup top = null;
        if (activeObjects != null && activeObjects.size != 0) {
            top = (WidgetGroup) activeObjects.items[activeObjects.size - 1];
        }
        if (top != null) {
            top.handleEvent(top, 6, null, 0);
        }
        stopSound();
        stopMusic();
        clearFlag(2);
    }

    protected final void pauseApp() { }

    // -----------------------------------------------------------------------
    // Initialise / loading scenes
    // -----------------------------------------------------------------------

    /**
     * Runs the startup sequence, repainting the loading screen with updated
     * progress between steps: strings, fonts, key masks, manifest
     * properties, forced language, audio, key labels, save data and the
     * blobs listed in {@link #levelIds}.
     */
    protected final void initialize() {
        int i;

        // first loading scene
        if (splashScreens[0][0] >= 0) {
            this.sceneIndex = 0;
            this.sceneTimer = 2000;
            this.sceneImage = loadImage(splashScreens[sceneIndex][0], 0);
            this.sceneColor = splashScreens[sceneIndex][1];
        }
        flushFrame();

        // language 1 strings
        this.stringTableId = 31256865;
        loadStringTable();
        languageId = 1;
        this.loadProgress = 0;
        flushFrame();

        if (this.defaultFont == null) {
            this.defaultFont = new Sprite(23560195, -1);
            this.defaultFont.initialize(0);
        }
        this.loadProgress = 5;
        flushFrame();

        if (this.menuFont == null) {
            this.menuFont = new Sprite(27230212, -1);
            this.menuFont.initialize(0);
        }
        this.loadProgress = 10;
        flushFrame();

        if (this.loadingLabel == null) {
            this.loadingLabel = new AnimatedObject();
            this.loadingLabel.setTextById(83);
            this.loadingLabel.fitToText();
            // Subtraction binds tighter than the shift, so each coordinate is (play size − label
            // size) / 2 in fixed point.
            this.loadingLabel.setPosition(
                getPlayWidthFixed() - this.loadingLabel.sizeX >> 1,
                getPlayHeightFixed() - this.loadingLabel.sizeY >> 1,
                0);
        }
        this.loadProgress = 15;
        flushFrame();

        // key-mask table
        this.keyMasks = new int[20];
        // Each entry is a single distinct bit. Index order, not bit order, decides the order in
        // which updateKeys reports changed keys.
        this.keyMasks[0] = 1;
        this.keyMasks[1] = 2;
        this.keyMasks[2] = 4;
        this.keyMasks[3] = 8;
        this.keyMasks[4] = 16;
        this.keyMasks[5] = 32;
        this.keyMasks[6] = 64;
        this.keyMasks[7] = 128;
        this.keyMasks[8] = 256;
        this.keyMasks[9] = 512;
        this.keyMasks[10] = 131072;
        this.keyMasks[11] = 524288;
        this.keyMasks[12] = 262144;
        this.keyMasks[13] = 2048;
        this.keyMasks[14] = 1024;
        this.keyMasks[15] = 4096;
        this.keyMasks[16] = 8192;
        this.keyMasks[17] = 16384;
        this.keyMasks[18] = 32768;
        this.keyMasks[19] = 65536;
        this.transitionWaited = false;

        // manifest properties
        this.appVersion = getAppProperty("MIDlet-Version");
        this.appVendor = getAppProperty("MIDlet-Vendor");
        this.appName = getAppProperty("MIDlet-Name");

        softKeySwap = false;
        String softKeyStr = getAppProperty("SOFTKEYSWAP");
        if (softKeyStr != null) {
            String trimmed = softKeyStr.trim();
            if (trimmed.equals("Y") || trimmed.equals("y")) {
                softKeySwap = true;
            }
        }

        int unityLanguageId = 0;
        String forceLang = getAppProperty("UNITYFORCELANGUAGE");
        if (forceLang != null) {
            String trimmed = forceLang.trim();
            if (trimmed.equals("EN") || trimmed.equals("en")) {
                unityLanguageId = 1;
            } else if (trimmed.equals("FR") || trimmed.equals("fr")) {
                unityLanguageId = 2;
            } else if (trimmed.equals("IT") || trimmed.equals("it")) {
                unityLanguageId = 4;
            } else if (trimmed.equals("DE") || trimmed.equals("de")) {
                unityLanguageId = 3;
            } else if (trimmed.equals("ES") || trimmed.equals("es")) {
                unityLanguageId = 5;
            }
        }
        if (unityLanguageId != 0) {
            // setLanguage only feeds applyLanguage here. loadSave below resets saveData, so byte 4
            // afterwards holds the stored value, while languageId and the loaded table keep the
            // forced language.
            setLanguage(unityLanguageId);
            applyLanguage();
            this.loadProgress = 20;
            flushFrame();
            this.loadingLabel.setTextById(83);
        }
        this.soundPlayer = new SoundPlayer();
        this.loadProgress = 25;
        flushFrame();

        // keypad labels
        this.keyLabels[0] = new byte[] { 48 };
        this.keyLabels[1] = new byte[] { 49 };
        this.keyLabels[2] = new byte[] { 97, 98, 99, 50 };
        this.keyLabels[3] = new byte[] { 100, 101, 102, 51 };
        this.keyLabels[4] = new byte[] { 103, 104, 105, 52 };
        this.keyLabels[5] = new byte[] { 106, 107, 108, 53 };
        this.keyLabels[6] = new byte[] { 109, 110, 111, 54 };
        this.keyLabels[7] = new byte[] { 112, 113, 114, 115, 55 };
        this.keyLabels[8] = new byte[] { 116, 117, 118, 56 };
        this.keyLabels[9] = new byte[] { 119, 120, 121, 122, 57 };

        // save data and saved language
        loadSave();
        int language = getLanguage();
        // 0 means no stored language, and 1 is the table loaded at the start. applyLanguage also
        // returns early when the value already equals languageId.
        if (language != 0 && language != 1) {
            applyLanguage();
            this.loadProgress = 30;
            flushFrame();
            this.loadingLabel.setTextById(83);
        }
        this.loadProgress = 35;
        flushFrame();

        for (i = 0; i < 32; i++) {
            // Progress runs from 40 at i = 0 to 40 + 59 × 31 / 32 = 97 at i = 31 before the final
            // 100.
            this.loadProgress = 40 + 59 * i / 32;
            flushFrame();
            if (this.levelIds[i] != 0) {
                this.levelData[i] = loadResource(this.levelIds[i]);
            }
        }

        this.loadProgress = 100;
        flushFrame();
    }

    // -----------------------------------------------------------------------
    // Audio clip initialisation
    // -----------------------------------------------------------------------

    /** Creates {@code soundClips[0]} from {@code soundTable[0]} if its resource id is positive. */
    public final void initDefaultSoundClip() {
        if (soundTable[0][0] > 0) {
            soundClips[0] = new MediaClip();
            soundClips[0].open(soundTable[0][0]);
            soundClips[0].priority = soundTable[0][1];
        }
    }

    /** Creates every missing clip of {@link #soundClips} from {@code soundTable}. */
    public final void initSoundClips() {
        for (int i = 0; i < 11; i++) {
            if (soundClips[i] == null && soundTable[i][0] > 0) {
                soundClips[i] = new MediaClip();
                soundClips[i].open(soundTable[i][0]);
                soundClips[i].priority = soundTable[i][1];
            }
        }
    }

    // -----------------------------------------------------------------------
    // Core update loop
    // -----------------------------------------------------------------------

    /**
     * Main update tick.  While intro scenes are showing it advances them
     * (keys 0x20000 and 0x1000 skip); afterwards it disposes waiting objects,
     * runs pending transitions, initialises the focus object, updates the
     * active objects and the audio player.
     */
    public final void updateGame(int deltaMs) {
        if (this.sceneTimer > 0 && this.initialized) {
            this.loadProgress = -1;
            // Key 0x20000 zeroes the timer and returns at once. The next update therefore leaves
            // the intro branch without loading another scene or setting a transition.
            if ((this.pressedKeys & 0x20000) != 0) {
                this.sceneTimer = 0;
                return;
            }
            // Key 0x1000 falls through, so the timer drops below zero this update and the next
            // scene loads now. pressedKeys is cleared so the same press does not also skip that
            // scene.
            if ((this.pressedKeys & 0x1000) != 0) {
                this.pressedKeys = 0;
                this.sceneTimer = 0;
            }
            this.sceneTimer -= deltaMs;
            if (this.sceneTimer <= 0) {
                if (this.sceneImage != null) {
                    releaseImage(this.sceneImage);
                    this.sceneImage = null;
                }
                // splashScreens must end with a row whose first column is negative; that row ends
                // the intro.
                if (splashScreens[++this.sceneIndex][0] >= 0) {
                    this.sceneTimer = 2000;
                    this.sceneImage = loadImage(splashScreens[this.sceneIndex][0], 0);
                    this.sceneColor = splashScreens[this.sceneIndex][1];
                    // The first image after scene 0 fixes the play area for the rest of the run.
                    // For a 240×320 screen and a 176×208 image: offsetX = 32, offsetRight = 32,
                    // offsetY = 112 (all vertical slack goes to the top) and offsetBottom = 0. An
                    // odd slack of 65 splits as 32 left and 33 right.
                    if (offsetX == -9999 && this.sceneIndex == 1) {
                        int imgW = this.sceneImage.getWidth();
                        int imgH = this.sceneImage.getHeight();
                        offsetX = this.screenWidth - imgW >> 1;
                        offsetRight = this.screenWidth - imgW - offsetX;
                        offsetY = this.screenHeight - imgH;
                        offsetBottom = this.screenHeight - imgH - offsetY;
                        return;
                    }
                } else {
                    this.sceneTimer = 0;
                    // Language 0 means none is stored yet and leads to transition 8. Otherwise the
                    // save must succeed (this also creates the record store) before transition 7.
                    // A failed save shows a popup and sets no transition.
                    if (getLanguage() == 0) {
                        this.pendingTransition = 8;
                        return;
                    }
                    if (!saveGame()) {
                        instance.addObject(new ScrollPanel(240, 241));
                        return;
                    }
                    this.pendingTransition = 7;
                }
            }
            return;
        }

        // This has to run before the disposal loop below. Objects kept in objects are taken off
        // the lists there without handleEvent or disposeRemoved, so preloaded pages stay usable.
        boolean removed = removeFinishedObjects();
        // A long stall, such as a pause, never advances the objects by more than 500 ms in one
        // update.
        if (deltaMs > 500) {
            deltaMs = 500;
        }
        // The intro branch above is skipped while not initialized, so the very first update always
        // runs initialize and paints nothing new.
        if (!this.initialized) {
            initialize();
            this.initialized = true;
            return;
        }

        // dispose objects waiting for removal
        if (this.waitingObjects.size != 0 || removed) {
            while (this.waitingObjects.size != 0) {
                WidgetGroup obj = (WidgetGroup) this.waitingObjects.items[0];
                if (obj != null) {
                    boolean wasFocus = false;
                    this.waitingObjects.removeAt(0);
                    this.activeObjects.remove(obj);
                    if (obj == this.focusObject) {
                        this.focusObject = null;
                        this.focusProgress = 0;
                        wasFocus = true;
                    }
                    // The last argument is 1 only when the removed object was still initialising
                    // as the focus object.
                    obj.handleEvent(obj, 1, null, wasFocus ? 1 : 0);
                    obj.disposeRemoved();
                }
            }

            // With nothing left on screen but something about to appear, the buffer is cleared to
            // black. Otherwise the next paintScene is skipped once.
            if (this.activeObjects.size == 0
                    && (this.pendingObjects.size != 0 || this.pendingTransition != 0)) {
                if (this.backBuffer != null) {
                    this.backBuffer.setColor(0);
                    this.backBuffer.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
            } else {
                this.skipPaint = true;
            }

            if (this.activeObjects.size != 0) {
                int idx = this.activeCount - 1;
                WidgetGroup obj;
                // The call goes to the top object and continues downward only while the object
                // just handled has flag 0x4000. The update and key loops below use the same
                // pattern.
                do {
                    obj = (WidgetGroup) this.activeObjects.items[idx--];
                    obj.handleEvent(obj, 304, null, 0);
                } while ((obj.flags & 0x4000) != 0 && idx >= 0);
            }
        }

        // a pending transition runs one update after it was requested
        if (this.pendingTransition != 0) {
            if (!this.transitionWaited) {
                this.transitionWaited = true;
            } else {
                this.transitionWaited = false;
                switchScene(9, this.pendingTransition);
                this.pendingTransition = 0;
            }
        }

        if (this.focusObject != null) {
            // A focus object already queued for removal is not initialised further; the disposal
            // loop clears it.
            if (!this.waitingObjects.contains(this.focusObject)) {
                this.focusProgress = this.focusObject.initialize(this.focusProgress);
                if (this.focusObject != null && this.focusProgress == 100) {
                    this.activeObjects.add(this.focusObject);
                    this.activeCount++;
                    this.focusObject.handleEvent(this.focusObject, 0, null, 0);
                    this.focusObject = null;
                    this.focusProgress = 0;
                    // Input is cleared so that keys held while the object was loading do not reach
                    // it as presses.
                    this.pressedKeys = 0;
                    this.inputFlags = 0;
                    this.keyState = 0;
                    this.skipPaint = true;
                    // Unlike the 0x4000 loops, event 303 here goes to every active object, the new
                    // one included.
                    int idx = this.activeObjects.size - 1;
                    do {
                        WidgetGroup obj = (WidgetGroup) this.activeObjects.items[idx--];
                        obj.handleEvent(obj, 303, null, 0);
                    } while (idx >= 0);
                } else if (this.focusProgress == -1) {
                    this.focusObject = null;
                }
            }
        } else if (this.pendingObjects.size != 0) {
            // Pending objects start one at a time, in the order they were added. Each one stays
            // the focus object until it reaches 100 or -1.
            this.focusObject = (WidgetGroup) this.pendingObjects.items[0];
            this.pendingObjects.remove(this.focusObject);
            this.focusProgress = 0;
            if (this.activeObjects.size != 0 && (this.focusObject.flags & 0x4000) != 0) {
                int idx = this.activeCount - 1;
                WidgetGroup obj;
                do {
                    obj = (WidgetGroup) this.activeObjects.items[idx--];
                    obj.handleEvent(obj, 303, null, 0);
                } while ((obj.flags & 0x4000) != 0 && idx >= 0);
            }
        } else if (this.activeObjects.size != 0) {
            // Active objects are updated only in updates with no focus object and no pending
            // object.
            this.skipPaint = false;
            int idx = this.activeCount - 1;
            WidgetGroup obj;
            do {
                obj = (WidgetGroup) this.activeObjects.items[idx--];
                obj.update(deltaMs);
            } while ((obj.flags & 0x4000) != 0 && idx >= 0);
        }

        // Clearing running ends the loop in run, which then destroys the MIDlet. This happens as
        // soon as nothing is shown, loading, queued or about to switch.
        if (this.activeObjects.size == 0 && this.waitingObjects.size == 0
                && this.focusObject == null && this.pendingTransition == 0) {
            this.running = false;
        }

        SoundPlayer conn = getSoundPlayer();
        if (conn != null) {
            conn.update(deltaMs);
        }
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    /**
     * Composites a single frame onto {@code g}: the intro image and progress
     * bar while intro scenes are showing, otherwise the scene, the letterbox
     * margins and the soft-key sprites.  Debug flag 0 adds an FPS counter.
     */
    public final void paintGame(Graphics g) {
        // Before initialize runs, sceneTimer is 1 and sceneImage is null, so this branch draws
        // nothing until the first scene loads.
        if (this.sceneTimer > 0) {
            if (this.sceneImage != null) {
                int sw = this.screenWidth;
                int sh = this.screenHeight;
                int imgW = this.sceneImage.getWidth();
                int imgH = this.sceneImage.getHeight();
                if (imgH < sh || imgW < sw) {
                    g.setColor(this.sceneColor);
                    g.fillRect(0, 0, sw, sh);
                }
                int drawX, drawY;
                // Until the first intro scene sets offsetX, images are centred on the whole
                // screen; afterwards they are centred in the play area.
                if (offsetX == -9999) {
                    drawX = sw - imgW >> 1;
                    drawY = sh - imgH >> 1;
                } else {
                    drawX = (getPlayWidth() - imgW >> 1) + offsetX;
                    drawY = (getPlayHeight() - imgH >> 1) + offsetY;
                }
                g.drawImage(this.sceneImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            if (this.loadProgress != -1) {
                // drawProgressBar subtracts offsetX and offsetY again. The bar therefore keeps the
                // same screen position with any offsets, including the -9999 placeholder.
                g.translate(offsetX, offsetY);
                drawProgressBar(g, this.loadProgress, 0x4040FF, 75);
                g.translate(-offsetX, -offsetY);
            }
        } else {
            g.translate(offsetX, offsetY);
            // The catch makes sure the translate is always undone, even when an object fails while
            // painting.
            try {
                paintScene(g);
            } catch (Throwable ex) {
            }
            g.translate(-offsetX, -offsetY);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);

            // Objects with resource id 24592 or 20496 leave the previous margin colour in place.
            if (this.lastPaintedObject != null && this.lastPaintedObject.resourceId != 24592
                    && this.lastPaintedObject.resourceId != 20496) {
                clearColor = this.lastPaintedObject.backColor;
            }
            g.setColor(clearColor);

            // letterbox margins
            if (offsetBottom != 0) {
                g.fillRect(0, this.screenHeight - offsetBottom, this.screenWidth, offsetBottom);
            }
            if (offsetY != 0) {
                g.fillRect(0, 0, this.screenWidth, offsetY);
            }
            if (offsetX != 0) {
                g.fillRect(0, offsetY, offsetX,
                    this.screenHeight - offsetY - offsetBottom);
            }
            if (offsetRight != 0) {
                g.fillRect(this.screenWidth - offsetRight, offsetY,
                    offsetRight, this.screenHeight - offsetY - offsetBottom);
            }

            if (this.lastPaintedObject != null && this.focusObject == null && this.showHud) {
                Sprite child = this.lastPaintedObject.getLeftSoftKey();
                if (child != null) {
                    int layerOffX = 0;
                    if (child.layer != null) {
                        layerOffX = child.layer.posX;
                    }
                    int savedX = child.posX;
                    int savedY = child.posY;
                    // Soft-key positions have 12 fraction bits. The margins are added as (offsetX
                    // + offsetRight) << 12, e.g. 64 px of margin becomes 262144, because drawing
                    // here is no longer translated.
                    int drawX = savedX + (offsetX + offsetRight << 12);
                    int drawY = savedY + (offsetY + offsetBottom << 12);
                    if (softKeySwap) {
                        child.setAlignment(0);
                        drawX = (this.screenWidth << 12) - layerOffX - layerOffX - savedX
                            - child.sizeX - (offsetX << 12);
                    }
                    child.setPosition(drawX, drawY, child.posZ);
                    child.paint(g);
                    // Each sprite's own position is restored after drawing, so its owner never
                    // sees the screen-space coordinates.
                    child.setPosition(savedX, savedY, child.posZ);
                }

                child = this.lastPaintedObject.getRightSoftKey();
                if (child != null) {
                    int layerOffX = 0;
                    if (child.layer != null) {
                        layerOffX = child.layer.posX;
                    }
                    int savedX = child.posX;
                    int savedY = child.posY;
                    int drawX = savedX;
                    int drawY = savedY + (offsetY + offsetBottom << 12);
                    int alignment = child.getAlignment();
                    if (softKeySwap) {
                        child.setAlignment(2);
                        if (alignment == -1) {
                            drawX = (this.screenWidth << 12) - layerOffX - layerOffX - savedX
                                + (offsetX + offsetRight << 12);
                        } else {
                            drawX = (this.screenWidth << 12) - layerOffX - layerOffX - savedX
                                - child.sizeX + (offsetX + offsetRight << 12);
                        }
                    }
                    child.setPosition(drawX, drawY, child.posZ);
                    child.paint(g);
                    child.setPosition(savedX, savedY, child.posZ);
                    child.setAlignment(alignment);
                }
            }
        }

        if (debugFlags[0]) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(255, 255, 0);
            g.drawString(Integer.toString(this.fps), 10, this.screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints the active objects, starting at the top-most object that covers
     * the whole play area (or at the first one when {@link #needsRedraw} is
     * set), then the focus object and, while a focus object is entering with
     * no active objects, the {@link #loadingLabel} animation.
     */
    public final void paintScene(Graphics g) {
        // skipPaint suppresses exactly one paint.
        if (this.skipPaint) {
            this.skipPaint = false;
            return;
        }
        if (this.activeObjects.size != 0) {
            int count = this.activeCount;
            int idx = count - 1;
            int screenFixedW = getPlayWidthFixed();
            int screenFixedH = getPlayHeightFixed();
            // activeCount can be 0 while popped objects are still listed; in that case nothing is
            // painted, not even the focus overlay.
            if (idx < 0) {
                return;
            }
            if (!this.needsRedraw) {
                if (this.focusObject == null) {
                    // Objects below the top-most one that covers the whole play area without flag
                    // 0x4000 are not painted. When none qualifies, painting starts at index 0.
                    // With a focus object present this search is skipped and only the top active
                    // object is painted.
                    for (; idx > 0 && idx <= this.activeObjects.size; idx--) {
                        this.lastPaintedObject = (WidgetGroup) this.activeObjects.items[idx];
                        if (this.lastPaintedObject.width >= screenFixedW
                                && this.lastPaintedObject.height >= screenFixedH
                                && (this.lastPaintedObject.flags & 0x4000) == 0) {
                            break;
                        }
                    }
                }
            } else {
                idx = 0;
                this.needsRedraw = false;
            }
            do {
                if (idx + 1 > this.activeObjects.size) {
                    break;
                }
                this.lastPaintedObject = (WidgetGroup) this.activeObjects.items[idx++];
                // Bounds and sizes have 12 fraction bits, so each object is clipped to its own
                // pixel rectangle.
                g.setClip(
                    this.lastPaintedObject.bounds[0] >> 12,
                    this.lastPaintedObject.bounds[1] >> 12,
                    this.lastPaintedObject.width >> 12,
                    this.lastPaintedObject.height >> 12);
                this.lastPaintedObject.paint(g);
            } while (idx < count);
        }
        g.setClip(0, 0, getPlayWidth(), getPlayHeight());
        if (this.focusObject != null) {
            this.focusObject.paintOverlay(g, this.focusProgress);
        }
        if (this.focusObject != null) {
            this.lastPaintedObject = this.focusObject;
        }
        if (this.activeObjects.size == 0 && this.focusObject != null
                && this.focusProgress == 0) {
            // The first time after the intro, sceneIndex is reset and the label is skipped, so it
            // appears from the following frame.
            if (this.sceneIndex >= 0) {
                this.sceneIndex = -1;
                return;
            }
            this.loadingLabel.paint(g);
        }
    }

    /**
     * Draws a horizontal progress bar near the bottom of the screen,
     * {@code percent} of the screen width wide and filled to {@code progress}
     * percent with {@code color}.
     */
    public final void drawProgressBar(Graphics g, int progress, int color, int percent) {
        // For a 240 px wide screen at 75 %, the bar is 180 px wide at x = 30. It is 6 px high and
        // 4 px above the bottom edge. The fill is (180 − 2) × progress / 100, so 89 px at 50 %.
        int barWidth = this.screenWidth * percent / 100;
        int pad = 4;
        int barHeight = 6;
        int x = (this.screenWidth - barWidth >> 1) - offsetX;
        int y = this.screenHeight - barHeight - pad - offsetY;
        g.setColor(0xFFFFFF);
        g.drawRect(x - 2, y - 2, barWidth + 2, 8);
        g.setColor(0x4B4B4B);
        g.drawLine(x - 1, y - 1, x + barWidth - 1, y - 1);
        g.drawLine(x - 1, y - 1, x - 1, y + barHeight - 1);
        g.setColor(0x000000);
        g.drawLine(x - 1, y + barHeight + 1, x + barWidth + 1, y + barHeight + 1);
        g.drawLine(x + barWidth + 1, y - 1, x + barWidth + 1, y + barHeight + 1);
        g.setColor(0x555555);
        g.fillRect(x, y, barWidth, barHeight);
        x++;
        y++;
        int fillPxW = (barWidth - 2) * progress / 100;
        g.setColor(color);
        g.fillRect(x, y, fillPxW, 4);
    }

    // -----------------------------------------------------------------------
    // Static accessors (singleton)
    // -----------------------------------------------------------------------

    /** Returns the singleton {@link RICApp} instance. */
    public static final RICApp getInstance() {
        return instance;
    }

    // -----------------------------------------------------------------------
    // Instance accessors
    // -----------------------------------------------------------------------

    /** Returns the {@link Graphics} used for all painting. */
    public final Graphics getBackBuffer() {
        return this.backBuffer;
    }

    // -----------------------------------------------------------------------
    // Play-area geometry
    // -----------------------------------------------------------------------

    /** Returns the width of the play area in pixels (without letterbox margins). */
    public final int getPlayWidth() {
        return this.screenWidth - offsetX - offsetRight;
    }

    /** Returns the height of the play area in pixels (without letterbox margins). */
    public final int getPlayHeight() {
        return this.screenHeight - offsetY - offsetBottom;
    }

    /** Returns the play-area width in fixed-point (shifted left by 12). */
    public final int getPlayWidthFixed() {
        return getPlayWidth() << 12;
    }

    /** Returns the play-area height in fixed-point (shifted left by 12). */
    public final int getPlayHeightFixed() {
        return getPlayHeight() << 12;
    }

    /** Returns the next 32-bit integer from the internal {@link Random} instance. */
    public final int nextRandom() {
        return this.random.nextInt();
    }

    // -----------------------------------------------------------------------
    // Resource loading
    // -----------------------------------------------------------------------

    /**
     * Loads a resource from the JAR.  The low 12 bits of {@code id} name the
     * file and the upper bits its size.  If {@link #packIds} holds a packed
     * file with the same name but a different size, the upper bits of
     * {@code id} select a sub-range from that file's header of big-endian
     * 16-bit offsets.
     */
    public static byte[] loadResource(int id) {
        byte[] data = null;
        byte[] result = null;
        // The low 12 bits of id give the file name as a decimal string, and the upper bits give
        // the byte count. For id (100 << 12) | 7 this reads 100 bytes from "/7".
        int resolvedId = id;
        int size = (id & ~0xFFF) >> 12;
        int subIndex = -1;
        int i = packIds.length;
        while (--i >= 0) {
            if ((id & 0xFFF) != (packIds[i] & 0xFFF)) {
                continue;
            }
            resolvedId = packIds[i];
            subIndex = (id & ~0xFFF) >> 12;
            size = (packIds[i] & ~0xFFF) >> 12;
            // Requested upper bits equal to the packed file's size mean the whole file, not a
            // sub-range.
            if (subIndex == size) {
                subIndex = -1;
            }
            break;
        }
        try {
            String name = String.valueOf(resolvedId & 0xFFF);
            InputStream is = instance.getClass()
                    .getResourceAsStream("/" + name);
            try {
                if (is != null) {
                    data = new byte[size];
                    is.read(data);
                }
            } finally {
                is.close();
            }
        } catch (Exception e) {
            data = null;
        }
        if (data != null) {
            if (subIndex < 0) {
                result = data;
            } else {
                // Sub-range n reads its start from bytes 2 + 2n and its end from bytes 4 + 2n,
                // which is the next entry's start. For a request of (2 << 12) | 7 against a packed
                // (300 << 12) | 7, the start comes from bytes 6-7 and the end from bytes 8-9 of
                // the 300-byte file.
                int pos = (subIndex << 1) + 2;
                int start = ((data[pos++] & 0xFF) << 8)
                        | (data[pos++] & 0xFF);
                int end = ((data[pos++] & 0xFF) << 8)
                        | (data[pos] & 0xFF);
                result = new byte[end - start];
                System.arraycopy(data, start, result, 0, end - start);
            }
        }
        return result;
    }

    // -----------------------------------------------------------------------
    // Scene-graph accessors
    // -----------------------------------------------------------------------

    /** Returns the top (most recently added) active {@link WidgetGroup}. */
    public final WidgetGroup getTopObject() {
        // activeCount is used rather than activeObjects.size, so an object popped but not yet
        // disposed is never returned.
        if (this.activeCount == 0) {
            return null;
        }
        return (WidgetGroup) this.activeObjects.items[this.activeCount - 1];
    }

    // -----------------------------------------------------------------------
    // Scene-graph management
    // -----------------------------------------------------------------------

    /** Moves an already active object to the top, or queues a new one. */
    final void addObject(WidgetGroup obj) {
        this.keyState = 0;
        this.inputFlags = 0;
        // An object that is already active is moved to the top without changing activeCount. A new
        // object waits in pendingObjects until updateGame makes it the focus object.
        int idx = this.activeObjects.indexOf(obj, 0);
        if (idx != -1) {
            this.activeObjects.removeAt(idx);
            this.activeObjects.add(obj);
        } else {
            this.pendingObjects.add(obj);
        }
        // Forces the next paintScene to start from the bottom object.
        this.needsRedraw = true;
    }

    /**
     * Queues the focus object, or else the top active object, for removal.
     *
     * @return true if the focus object was queued or active objects remain.
     */
    final boolean popObject() {
        this.keyState = 0;
        this.inputFlags = 0;
        // The focus object is queued first, only once. The next call moves on to the active
        // objects.
        if (this.focusObject != null && !this.waitingObjects.contains(this.focusObject)) {
            this.waitingObjects.add(this.focusObject);
            return true;
        }
        if (this.activeCount > 0) {
            // activeCount drops now, but the object stays in activeObjects until the next
            // updateGame disposes it. activeCount can therefore be smaller than activeObjects.size
            // in between, and loops bounded by activeCount skip such objects.
            WidgetGroup obj = (WidgetGroup) this.activeObjects.items[this.activeCount - 1];
            this.activeCount--;
            this.waitingObjects.add(obj);
            return this.activeCount != 0;
        }
        return false;
    }

    /** Queues all pending and active objects for removal. */
    final void flushObjects() {
        while (this.pendingObjects.size != 0) {
            WidgetGroup obj = (WidgetGroup) this.pendingObjects.items[0];
            this.waitingObjects.add(obj);
            this.pendingObjects.remove(obj);
        }
        // This loops while popObject reports that more objects remain. A queued focus object
        // counts as one more round.
        while (this.popObject()) {
        }
    }

    // -----------------------------------------------------------------------
    // Object management
    // -----------------------------------------------------------------------

    /** Removes obj from its list and queues it for removal. */
    public final boolean retireObject(Sprite obj) {
        if (removeObjectAny(obj)) {
            // An object that was already waiting is removed and added again, so it moves to the
            // end of the waiting list.
            this.waitingObjects.add(obj);
            return true;
        }
        return false;
    }

    /** Removes obj from whichever list it currently lives in. */
    public final boolean removeObjectAny(Sprite obj) {
        // Lists are checked in the order waiting, pending, active. Only removal from the active
        // list lowers activeCount.
        if (this.waitingObjects.contains(obj)) {
            this.waitingObjects.remove(obj);
            return true;
        }
        if (this.pendingObjects.contains(obj)) {
            this.pendingObjects.remove(obj);
            return true;
        }
        if (this.activeObjects.contains(obj)) {
            this.activeObjects.remove(obj);
            this.activeCount--;
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Sound player / resource cache
    // -----------------------------------------------------------------------

    /** Returns the audio player. */
    public final SoundPlayer getSoundPlayer() {
        return this.soundPlayer;
    }

    /** Links obj to a cached sprite with the same resource ids, if any. */
    final boolean findCachedObject(Sprite obj) {
        if (obj != null) {
            for (int i = 0; i < this.resources.size; i++) {
                Sprite cached = this.resources.items[i];
                // A requested altResourceId of -1 also matches a cached 0. The matching sprite is
                // linked, not copied.
                if (cached != null && cached.resourceId == obj.resourceId
                        && (cached.altResourceId == obj.altResourceId
                            || cached.altResourceId == 0 && obj.altResourceId == -1)) {
                    obj.linkTo(cached);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** Adds obj to the resource cache. */
    final void cacheObject(Sprite obj) {
        if (obj != null && !this.resources.contains(obj)) {
            this.resources.add(obj);
        }
    }

    /** Removes obj from the resource cache. */
    final boolean uncacheObject(Sprite obj) {
        boolean removed = false;
        if (obj != null) {
            removed = this.resources.remove(obj);
        }
        return removed;
    }

    /** Checks if obj is in the resource cache. */
    final boolean isCached(Sprite obj) {
        boolean found = false;
        if (obj != null) {
            found = this.resources.contains(obj);
        }
        return found;
    }

    // -----------------------------------------------------------------------
    // Image loading / resource management
    // -----------------------------------------------------------------------

    /** Fetches an image resource and tracks it in the reference-counted cache. */
    public final Image loadImage(int resourceId, int extra) {
        Image img = null;
        int slot = -1;
        // Entries are keyed by both resourceId and extra. A hit only adds a reference, so every
        // loadImage needs a matching releaseImage.
        for (int i = 0; i < 16; i++) {
            if (slot == -1 && this.imageIds[i] == 0) {
                slot = i;
            } else if (this.imageIds[i] == resourceId && this.imageParams[i] == extra) {
                this.imageRefCounts[i]++;
                return this.imageCache[i];
            }
        }
        try {
            byte[] raw = loadResource(resourceId);
            img = Image.createImage(raw, 0, raw.length);
        } catch (Exception ex) {
        }
        // With all 16 slots in use, the image is still returned but not tracked, and releaseImage
        // will not find it. A failed load returns null and takes no slot.
        if (img != null && slot != -1) {
            this.imageIds[slot] = resourceId;
            this.imageParams[slot] = extra;
            this.imageRefCounts[slot] = 1;
            this.imageCache[slot] = img;
        }
        return img;
    }

    /** Releases a hold on a cached image. */
    public final void releaseImage(Image img) {
        for (int i = 0; i < 16; i++) {
            if (this.imageCache[i] == img) {
                this.imageRefCounts[i]--;
                // A slot is freed only when its count reaches zero; id 0 marks it free again for
                // loadImage.
                if (this.imageRefCounts[i] <= 0) {
                    this.imageIds[i] = 0;
                    this.imageParams[i] = 0;
                    this.imageRefCounts[i] = 0;
                    this.imageCache[i] = null;
                    return;
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Byte-array utilities (static)
    // -----------------------------------------------------------------------

    /** Writes a 32-bit little-endian int into 4 consecutive bytes at pos. */
    public static void writeInt(int val, byte[] arr, int pos) {
        for (int i = 0; i < 4; i++) {
            arr[pos] = (byte) (val & 0xFF);
            val >>= 8;
            pos++;
        }
    }

    /** Reads a 32-bit little-endian integer from 4 bytes at pos. */
    public static int readInt(byte[] arr, int pos) {
        int val = 0;
        // Little-endian: byte pos+3 is read first and ends up most significant. Bytes {0x01, 0x02,
        // 0x00, 0x00} give 0x0201 = 513.
        pos += 4;
        for (int i = 0; i < 4; i++) {
            val <<= 8;
            val |= arr[--pos] & 0xFF;
        }
        return val;
    }

    /** Counts the characters needed to print val in decimal (0 for 0). */
    private static final int countDigits(int val) {
        // The sign counts as one character: -305 gives 4, and 0 gives 0.
        int digits = 0;
        int unit = 1;
        if (val < 0) {
            digits++;
            val = -val;
        }
        while (val / unit != 0) {
            unit *= 10;
            digits++;
        }
        return digits;
    }

    /** Allocates a zeroed array of len + 1 bytes; returns null for 0. */
    public static final byte[] newByteArray(int len) {
        // The extra byte is the terminator. A length of 0 gives null, so copyRange, stringToBytes
        // and cloneCString also yield null or fail for empty input.
        if (len == 0) {
            return null;
        }
        byte[] arr = new byte[len + 1];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = 0;
        }
        return arr;
    }

    /** Allocates a buffer for a copy of the null-terminated string src. */
    public static final byte[] allocateLike(byte[] src) {
        return newByteArray(cStringLength(src));
    }

    /** Allocates a buffer for the characters of src. */
    public static final byte[] allocateForString(String src) {
        return newByteArray(src.length());
    }

    /** Clones a null-terminated byte string. */
    public static final byte[] cloneCString(byte[] src) {
        if (src == null) {
            return null;
        }
        int len = cStringLength(src);
        byte[] copy = allocateLike(src);
        // The copy's last byte stays 0 and acts as the terminator.
        System.arraycopy(src, 0, copy, 0, len);
        return copy;
    }

    /** Returns the length of a null-terminated byte string (at least 1). */
    public static final int cStringLength(byte[] src) {
        if (src == null) {
            return 0;
        }
        int len;
        // Counting starts at 1, so the first byte always counts even if it is 0. {65, 66, 0} gives
        // 2, and {0} gives 1.
        for (len = 1; len < src.length && src[len] != 0; len++) {
        }
        return len;
    }

    /** Formats an integer as null-terminated ASCII decimal. */
    public static final byte[] intToAscii(int val) {
        byte[] buf;
        int idx = 0;
        int digits = countDigits(val);
        if (digits == 0) {
            buf = newByteArray(1);
            buf[0] = 48;
        } else {
            buf = newByteArray(digits);
            if (val < 0) {
                buf[0] = 45;
                idx = 1;
                val = -val;
            }
            // Digits fill from the right: -42 gives {'-', '4', '2', 0}.
            for (int i = digits - 1; i >= idx; i--) {
                buf[i] = (byte) (48 + (val - 10 * (val / 10)));
                val /= 10;
            }
        }
        return buf;
    }

    /** Encodes a string as a null-terminated byte array. */
    public static final byte[] stringToBytes(String str) {
        byte[] buf = allocateForString(str);
        int len = str.length();
        for (int i = 0; i < len; i++) {
            // Each char keeps only its low 8 bits.
            buf[i] = (byte) str.charAt(i);
        }
        return buf;
    }

    /** Copies a byte sub-range into a newly allocated null-terminated buffer. */
    public static final byte[] copyRange(byte[] src, int start, int len) {
        byte[] buf = newByteArray(len);
        System.arraycopy(src, start, buf, 0, len);
        return buf;
    }

    /** Loads a string from the localised string table. */
    public static final String getStringResource(int stringId) {
        byte[] raw = loadStringBytes(stringId);
        return new String(raw, 0, cStringLength(raw));
    }

    /**
     * Looks up a string by ID.  The table holds a 16-bit count at byte 1
     * followed by big-endian 16-bit start offsets from byte 3.
     */
    public static final byte[] loadStringBytes(int stringId) {
        byte[] result = null;
        byte[] table = instance.stringTable;
        // Table layout: a 16-bit big-endian count at bytes 1-2, then big-endian 16-bit start
        // offsets from byte 3. String i ends where string i + 1 starts. For id 2 the start is read
        // from bytes 7-8 and the end from bytes 9-10. stringTable must already be loaded.
        short count = (short) ((short) (table[1] & 0xFF) << 8 | (short) (table[2] & 0xFF));
        if (stringId != -1 && stringId < count) {
            short pos = (short) (3 + stringId * 2);
            short start = (short) ((short) (table[pos] & 0xFF) << 8
                    | (short) (table[(short) (pos + 1)] & 0xFF));
            short next = (short) (pos + 2);
            short end = (short) ((short) (table[next] & 0xFF) << 8
                    | (short) (table[(short) (next + 1)] & 0xFF));
            short length = (short) (end - start);
            // null is also returned when the range would reach the last byte of the table. Because
            // of the short arithmetic, offsets must stay below 32768.
            if (start >= 0 && start + length < table.length) {
                result = copyRange(table, start, length);
            }
        }
        return result;
    }

    // -----------------------------------------------------------------------
    // CRC32
    // -----------------------------------------------------------------------

    /** Builds the 256-entry CRC-32 lookup table for the reflected polynomial 0xEDB88320. */
    private static final long[] buildCrcTable() {
        long[] table = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) != 0L) {
                    c = 0xEDB88320L ^ c >> 1;
                } else {
                    c >>= 1;
                }
            }
            table[n] = c;
        }
        return table;
    }

    /**
     * Computes a CRC-32 checksum over a byte range.
     *
     * @param src   source byte buffer
     * @param start starting offset within src
     * @param len   number of bytes to checksum
     * @return 32-bit CRC value
     */
    public static final int crc32(byte[] src, int start, int len) {
        // This is the CRC-32 used by zip: start with all ones, use the reflected table, and invert
        // at the end. long stands in for an unsigned 32-bit value. The ASCII bytes of "123456789"
        // give 0xCBF43926, returned as a negative int.
        long crc = 4294967295L;
        for (int i = start; i < start + len; i++) {
            crc = crcTable[(int) ((crc ^ src[i] & 0xFF) & 0xFFL)] ^ crc >> 8;
        }
        return (int) (crc ^ 0xFFFFFFFFL);
    }

    // -----------------------------------------------------------------------
    // Rendering / screen management
    // -----------------------------------------------------------------------

    /** Paints a frame and pushes it to the screen. */
    public final void flushFrame() {
        paintGame(getBackBuffer());
        this.view.flushGraphics();
    }

    /** Returns the larger of two values. */
    public static final int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    /** Returns the smaller of two values. */
    public static final int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    /** Returns the 4.12 fixed-point square root of value (treated as unsigned). */
    public static final int fixedSqrt(int value) {
        int result = 0;
        int num = 0;
        int val = value;
        // 22 rounds of 2 bits consume the 32 input bits plus 12 zero bits, so the result is
        // sqrt(value × 4096): the square root in the same 12-fraction-bit format. 16384 (4.0)
        // gives 8192 (2.0), and 4096 gives 4096.
        int bits = 21;
        do {
            num = num << 2 | val >> 30 & 3;
            val <<= 2;
            result <<= 1;
            int cmp = (result << 1) + 1;
            // The unsigned comparison lets num use all 32 bits without the sign bit flipping the
            // test.
            if ((num & 0xFFFFFFFFL) >= (cmp & 0xFFFFFFFFL)) {
                num -= cmp;
                result++;
            }
        } while ((bits--) != 0);
        return result;
    }

    /**
     * Fixed-point polynomial over a period of 25736 units (4096 per radian);
     * returns about 4096 at 0 and changes sign in the middle two quarters: the cosine.
     */
    public static final int fixedCos(int value) {
        int term1 = 16767201;
        int term2 = -8314464;
        int term3 = 617261;
        int x = 0;
        // 25736 units are one full turn and 6434 a quarter turn at 4096 units per radian. Negative
        // angles are first moved into 0..25735.
        int angle = value % 25736;
        if (angle < 0) {
            angle += 25736;
        }
        // This equals angle / 6434 rounded down. For angle 7000 it gives quadrant 1, x = 12868 -
        // 7000 = 5868, and the result is negated.
        int quadrant = (int) (((long) angle << 12) / 6434L) >> 12;
        switch (quadrant) {
        case 0:
            x = angle;
            break;
        case 1:
            x = 12868 - angle;
            break;
        case 2:
            x = angle - 12868;
            break;
        case 3:
            x = 25736 - angle;
            break;
        default:
            break;
        }
        int fx = x << 12;
        // x2 is the folded angle squared, with 24 fraction bits. x stays in 0..6434, so fx fits an
        // int and only the product needs long.
        int x2 = (int) ((long) fx * fx >> 24);
        // At x = 0 this gives 16767201 >> 12 = 4093, and at x = 6434 a value near 0.
        int result = (int) (term1 + (x2 * (term2 + ((long) term3 * x2 >> 24)) >> 24)) >> 12;
        if (quadrant == 1 || quadrant == 2) {
            result = -result;
        }
        return result;
    }

    /** Returns {@link #fixedCos} of a quarter period minus value: the sine. */
    public static final int fixedSin(int value) {
        return fixedCos(6434 - value);
    }

    /** Computes a fixed-point arctangent using a rational approximation. */
    public static final int fixedAtan(int value) {
        int result = 0;
        int negative = 0;
        int invert = 0;
        int reduce = 0;
        int term1 = 28299185;
        int term2 = 7345899;
        int term3 = 28299192;
        int absVal = value;
        if (absVal < 0) {
            absVal = -absVal;
            negative = 1;
        }
        // Inputs above 1.0 use atan(v) = quarter turn − atan(1 / v); 16777216 / v is 1 / v with 12
        // fraction bits.
        if (absVal > 4096) {
            absVal = (int) (16777216L / absVal);
            invert = 1;
        }
        // Inputs above 1097 are shifted with the tangent subtraction formula using t = 2364 /
        // 4096. The 2144 added back below is atan(t) in the same units.
        if (absVal > 1097) {
            absVal = (int) (((long) (absVal - 2364) << 12) / (4096 + (2364L * absVal >> 12)));
            reduce = 1;
        }
        int fx = absVal << 12;
        int sq = (int) ((long) fx * fx >> 24);
        result = (int) ((long) fx * (term1 + (int) ((long) sq * term2 >> 24)) / (term3 + sq));
        result >>= 12;
        if (reduce != 0) {
            result += 2144;
        }
        if (invert != 0) {
            result = 6434 - result;
        }
        if (negative != 0) {
            result = -result;
        }
        return result;
    }

    /** Converts a fixed-point angle in degrees to the engine's radian units. */
    public static final int toFixedAngle(int value) {
        // Degrees with 12 fraction bits become the 4096-per-radian units. 180 << 12 = 737280 gives
        // 12867, and 90 << 12 gives 6433.
        return (int) (((long) value << 12) / 234682L);
    }

    /**
     * Normalises a 2-D fixed-point vector from src into dst and returns its
     * length.  Zero and unit vectors leave dst untouched.
     */
    public static final int normalizeVector(int[] dst, int[] src) {
        // Squared length with 12 fraction bits. Zero and exactly 1.0 skip the square root and
        // return this value directly.
        int magnitude = (int) ((long) src[0] * src[0] >> 12);
        magnitude += (int) ((long) src[1] * src[1] >> 12);
        if (magnitude != 0 && magnitude != 4096) {
            magnitude = fixedSqrt(magnitude);
            // Worked case: src (12288, 16384), i.e. (3.0, 4.0), gives squared length 102400
            // (25.0), length 20480 (5.0), inverse 819, and dst (2457, 3276), i.e. about (0.6,
            // 0.8).
            int inv = (int) (16777216L / magnitude);
            dst[0] = (int) ((long) src[0] * inv >> 12);
            dst[1] = (int) ((long) src[1] * inv >> 12);
        }
        return magnitude;
    }

    /** Rotates a 2-D vector in place by a fixed-point angle. */
    public static final void rotateVector(int[] vec, int angle) {
        // Sine is taken as the cosine of a quarter turn minus the angle. The long factors keep vec
        // × cos from overflowing before the shift.
        long cosA = fixedCos(angle);
        long sinA = fixedCos(6434 - angle);
        int x = (int) (vec[0] * cosA - vec[1] * sinA >> 12);
        int y = (int) (vec[1] * cosA + vec[0] * sinA >> 12);
        vec[0] = x;
        vec[1] = y;
    }

    // -----------------------------------------------------------------------
    // Platform integration
    // -----------------------------------------------------------------------

    /** Asks the platform to open a URL and shuts down if the request must exit first. */
    public final void openUrl(String url) {
        boolean sent = false;
        try {
            // A true result means the MIDlet has to exit before the platform can handle the
            // request, so the app shuts down.
            sent = platformRequest(url);
        } catch (Throwable ex) {
        }
        if (sent) {
            try {
                destroyApp(true);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Data file loading / scene switching
    // -----------------------------------------------------------------------

    /** Loads the string table of the current language. */
    public final void loadStringTable() {
        this.stringTable = loadResource(this.stringTableId);
    }

    /**
     * Creates the scene object for {@code transition} and adds it.
     * Only {@code curScene} 9 has an effect.
     */
    public final void switchScene(int curScene, int transition) {
        switch (curScene) {
        case 9: {
            WidgetGroup scene = null;
            switch (transition) {
            case 1:
                // The save is written before the play scene is created. Transitions 2 and 6 pass
                // selectedMenuItem into the new Actor.
                saveGame();
                scene = new PlayScreen();
                orientationLocked = false;
                stopMusic();
                break;
            case 2:
                showHud = true;
                pendingAction = 0;
                scene = new Actor(8208);
                orientationLocked = true;
                startMusic();
                ((Actor) scene).targetId = selectedMenuItem;
                break;
            case 3:
                scene = new MenuScreen(32784);
                break;
            case 4:
                scene = new OptionsScene();
                break;
            case 5:
                showHud = true;
                scene = new ScoreBoard();
                break;
            case 6:
                showHud = true;
                scene = new Actor(8208);
                orientationLocked = true;
                startMusic();
                scene.flags &= ~0x40000;
                ((Actor) scene).targetId = selectedMenuItem;
                break;
            case 7:
                scene = new Actor(16);
                ((Actor) scene).targetId = selectedMenuItem;
                ((Actor) scene).timeLeft = 10000;
                break;
            case 8:
                noTransition = true;
                scene = new Actor(4112);
                ((Actor) scene).targetId = selectedMenuItem;
                break;
            default:
                break;
            }
            if (scene != null) {
                addObject(scene);
            }
            break;
        }
        default:
            break;
        }
    }

    // -----------------------------------------------------------------------
    // MIDlet lifecycle
    // -----------------------------------------------------------------------

    /** Stops the game loop, releases resources, clears the display and the singleton. */
    protected final void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        this.destroyed = true;
        // Clearing running and yielding gives the loop thread a chance to leave its loop. Each
        // shutdown step below has its own catch, so one failure does not skip the rest.
        if (this.running) {
            this.running = false;
            Thread.yield();
        }
        try {
            // switchScene acts only for curScene 9, so this call creates no scene.
            switchScene(1, 0);
        } catch (Exception ex) {
        }
        try {
            shutdownResources();
        } catch (Exception ex) {
        }
        if (this.soundPlayer != null) {
            this.soundPlayer.stop();
            this.soundPlayer = null;
        }
        Display.getDisplay(this).setCurrent(null);
        instance = null;
    }

    /**
     * Starts the game loop on first start, resets input state and notifies
     * the top active object of the resume.
     */
    protected final void startApp() throws MIDletStateChangeException {
        if (!this.paused) {
            return;
        }
        this.paused = false;
        if (this.destroyed) {
            return;
        }

        // The view, its Graphics and the thread are set up only once. backBuffer must be set
        // before the thread starts because run paints immediately.
        if (this.gameThread == null) {
            if (this.view != null) {
                Display.getDisplay(this).setCurrent(this.view);
                this.backBuffer = this.view.getGraphics();
                this.view.prepare();
            }
            if (instance == null) {
                instance = this;
            }
            this.running = true;
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
        this.pressedKeys = 0;
        this.inputFlags = 0;
        this.keyState = 0;

        WidgetGroup resume = null;
        if (this.activeObjects != null && this.activeObjects.size != 0) {
            resume = (WidgetGroup) this.activeObjects.items[this.activeObjects.size - 1];
        }
        if (resume != null) {
            resume.handleEvent(resume, 7, null, 0);
        }
    }

    // -----------------------------------------------------------------------
    // Game loop
    // -----------------------------------------------------------------------

    /**
     * Game-loop thread body: updates and repaints at most every 100 ms
     * (unless a focus object is initialising), counts frames per second and
     * releases audio while the view is hidden.  Shuts the MIDlet down when
     * the loop ends.
     */
    public final void run() {
        paintGame(this.backBuffer);
        this.view.flushGraphics();
        if (this.lastFrameTime == 0L) {
            this.lastFrameTime = System.currentTimeMillis();
        }
        while (this.running) {
            try {
                Thread.sleep(10L);
                long now = System.currentTimeMillis();
                this.frameDelta = (int) (now - this.lastFrameTime);
                // A focus object that is initialising gets an update roughly every 10 ms.
                // Otherwise frames are spaced at least 100 ms apart, giving about 10 fps.
                // frameDelta is measured again after the extra sleep.
                if (this.frameDelta < 100 && this.focusObject == null) {
                    Thread.sleep(100 - this.frameDelta);
                    now = System.currentTimeMillis();
                    this.frameDelta = (int) (now - this.lastFrameTime);
                }
                this.lastFrameTime = now;
                handleDebugKey();
                updateGame(this.frameDelta);
                paintGame(this.backBuffer);
                this.view.flushGraphics();
                this.frameCounter++;
                if (System.currentTimeMillis() - this.lastFpsTime >= 1000L) {
                    this.fps = this.frameCounter;
                    this.frameCounter = 0;
                    this.lastFpsTime = System.currentTimeMillis();
                }
                // Music is released while the view is hidden; startMusic has to be called again to
                // bring it back.
                if (!this.view.isShown()) {
                    stopMusic();
                }
            } catch (Exception ex) {
            }
        }
        // When updateGame stops the loop, the thread shuts the MIDlet down itself unless
        // destroyApp has already run.
        if (!this.destroyed) {
            try {
                destroyApp(true);
                notifyDestroyed();
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /** Toggles the debug flag matching {@link #debugKey} and clears the key. */
    public final void handleDebugKey() {
        // Codes not listed here stay in debugKey; only a recognised code is cleared.
        switch (this.debugKey) {
        case 2005:
            debugFlags[0] = !debugFlags[0];
            break;
        case 4636:
            debugFlags[2] = !debugFlags[2];
            break;
        case 4946:
            debugFlags[6] = !debugFlags[6];
            break;
        case 5433:
            debugFlags[1] = !debugFlags[1];
            break;
        case 5673:
            debugFlags[7] = !debugFlags[7];
            break;
        case 6263:
            debugFlags[8] = !debugFlags[8];
            break;
        case 6398:
            debugFlags[3] = !debugFlags[3];
            break;
        case 6736:
            debugFlags[4] = !debugFlags[4];
            break;
        case 7464:
            debugFlags[5] = !debugFlags[5];
            break;
        default:
            return;
        }
        this.debugKey = 0;
    }

    /** Dispatches key presses and releases to the focus object or the active objects. */
    final void updateKeys(int newKeys) {
        WidgetGroup obj = null;
        // changed holds the bits that differ from the previous call. With nothing on screen or
        // pending, only bits 0x20000 and 0x80000 are kept in lastKeyMask.
        int changed = this.inputFlags ^ newKeys;
        this.inputFlags = newKeys;
        if (this.activeCount <= 0 && this.focusObject == null && this.pendingTransition == 0) {
            lastKeyMask = newKeys & 0xA0000;
            switchScene(4, lastKeyMask);
            return;
        }
        if (changed == 0) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            int oldBit = this.keyState & this.keyMasks[i];
            if (oldBit != (newKeys & this.keyMasks[i])) {
                // While a focus object is initialising, keys only update keyState and no events
                // are sent.
                if (this.focusObject != null) {
                    if (oldBit == 0) {
                        this.keyState |= this.keyMasks[i];
                        lastKeyMask = this.keyMasks[i];
                    } else if ((newKeys & this.keyMasks[i]) == 0) {
                        this.keyState &= ~this.keyMasks[i];
                    }
                } else if (this.activeCount > 0) {
                    int idx = this.activeCount - 1;
                    do {
                        if (idx < this.activeCount && idx < this.activeObjects.size) {
                            obj = (WidgetGroup) this.activeObjects.items[idx];
                            if (oldBit == 0) {
                                this.keyState |= this.keyMasks[i];
                                lastKeyMask = this.keyMasks[i];
                                // keyState changes even when events are suppressed. A key pressed
                                // while objects are queued or pending is therefore not reported
                                // later.
                                if (this.waitingObjects.size == 0
                                        && this.pendingObjects.size == 0) {
                                    obj.handleEvent(this.focusObject, 4, null,
                                            this.keyMasks[i]);
                                }
                            } else {
                                this.keyState &= ~this.keyMasks[i];
                                lastKeyMask = this.keyMasks[i];
                                if (this.waitingObjects.size == 0
                                        && this.pendingObjects.size == 0) {
                                    obj.handleEvent(obj, 5, null, this.keyMasks[i]);
                                }
                            }
                        }
                        idx--;
                    } while ((obj.flags & 0x4000) != 0 && idx >= 0);
                }
            }
        }
    }
}
