/*
 * Runs menu-style screens on top of MapLevel. It moves a highlight pointer among selectable
 * sprites and shows the sprites linked to the current selection. It also turns key and widget
 * events into actions chosen by resourceId: language choice, main menu, help submenu, profile
 * slots and confirmation dialogs. Direction keys step the selection, then set a repeat bit and a
 * cooldown, and update() keeps stepping while the bit stays set. Confirm keys pass the selected
 * sprite's state to handleAction, which pushes an overlay WidgetGroup onto RICApp's object stack
 * or pops this screen. Help pages are paged through three LookupTables tables, each ended by a
 * negative entry, and initialize() preloads a share of them that grows with its progress.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Bits 0x100000 (repeat forward) and 0x200000 (repeat backward) of flags are owned by this class;
 * they are set on key press and cleared on release, action or event 7.
 */
public class Actor extends MapLevel {
    /**
     * Countdown used only when resourceId is 16; update() subtracts each delta, and on reaching
     * zero or below it requests transition 6 and pops this screen.
     */
    public int timeLeft;
    /**
     * Static, so the toggle is shared by every Actor; the titleId 207 confirm path flips it to
     * alternate between reopening its popup and just closing.
     */
    private static boolean isPopupShown = false;
    /**
     * Highlight that follows the selection: a pointer with state 101 is created here and resized
     * to the item, while one adopted from event 301 (state 100) is only moved.
     */
    protected Sprite pointer;
   /**
    * State of the selection at the last refreshLinks call; 0 means nothing linked.
    */
   protected int linkId;
    /**
     * Time left before the next auto-repeat step, in delta units: 400 after a key press, then 200
     * between repeats.
     */
    protected int cooldown;
    /**
     * When non-zero, event 0 selects the selectable whose state equals this value.
     */
    public int targetId;
    /**
     * Position of the help page currently shown within the table found by findIdTable.
     */
    private int pageIndex;
    /**
     * Bit 0x400000 lets a cancel key pop this screen in handleEvent, except for resource 20496.
     */
    public Actor(int resourceId) {
        super(resourceId);
        flags |= 0x8000;
        flags |= 0x400000;
    }
    /**
     * Hides the sprites linked to the previous selection before linkId is overwritten, then shows
     * those for the new one; reversing that order would leave old links showing.
     */
    public final void refreshLinks() {
      int i, y;
        Sprite item = selection;
        Sprite linked;
        if (pointer != null) {
            if (item != null) {
                // Bit value 2 is set on the pointer whenever a selection exists and cleared when
                // none does; linked sprites get the same bit.
                pointer.flags |= 2;
                // A self-created pointer covers the item, so it copies size and full position and
                // then calls sortChildren after the geometry change.
                if (pointer.state == 101) {
                    pointer.setSize(item.sizeX, item.sizeY, 0);
                    pointer.setPosition(item.posX, item.posY, item.posZ);
                    pointer.flags |= 2;
                    sortChildren();
                } else {
                    // With bit 0x8000000 the pointer is centred on the item's bounds: boundLeft
                    // 8192 and sizeX 4096 give x = 8192 + 2048 = 10240.
                    if ((item.flags & 0x8000000) != 0) {
                        i = item.boundLeft + (item.sizeX >> 1);
                        y = item.boundTop + (item.sizeY >> 1);
                    } else {
                        i = item.posX;
                        y = item.posY;
                    }
                    pointer.setPosition(i, y, pointer.posZ);
                }
            } else {
                pointer.flags &= ~2;
            }
        }
        // Each of the four hiddenIdBases offsets is added to linkId, so one selection can control
        // up to four linked entities; the loop visits index 3 down to 0.
        if (this.linkId != 0 ) {
            i = 4;
            while (--i >= 0) {
                if ((linked = findEntityById(linkId + hiddenIdBases[i])) != null) {
                    linked.flags &= ~2;
                }
            }
        }
        if (item != null) {
            // A selection whose state is 0 leaves linkId at 0, so the show loop below is skipped.
            linkId = item.state;
        } else {
            linkId = 0;
        }
        if (this.linkId != 0) {
            i = 4;
            while (--i >= 0) {
                if ((linked = findEntityById(linkId + hiddenIdBases[i])) != null) {
                    linked.flags |= 2;
                }
            }
        }
    }
    /**
     * Clearing the repeat bits first stops update() from stepping the selection after an action. A
     * choice of -1 pops this screen, and the overlay is pushed after that pop so it ends up on
     * top.
     */
    public void handleAction(int choice) {
        WidgetGroup overlay = null;
        flags &= ~0x300000;
        switch (resourceId) {
            case 4112:
                // Choices 1 to 5 are language indices; any other choice skips the language change
                // but still saves.
                if (choice >= 1 && choice <= 5) {
                    RICApp.getInstance().setLanguage(choice);
                    RICApp.getInstance().applyLanguage();
                    RICApp.noTransition = false;
                }
                // Forced to -1 so the language screen is always popped, whether or not the save
                // succeeds.
                choice = -1;
                if (!RICApp.getInstance().saveGame()) {
                    // Shown only when saveGame returns false; on success transition 7 is requested
                    // instead.
                    overlay = new ScrollPanel(240, 241);
                } else {
                    RICApp.getInstance().pendingTransition = 7;
                }
                break;
            case 8208:
                overlay = createMenuFor(choice);
                break;
            case 16400:
                overlay = createSubMenu(choice);
                break;
        }
        if (choice == -1) {
            RICApp.instance.popObject();
        }
        if (overlay != null) {
            RICApp.instance.addObject(overlay);
        }
    }
    /**
     * Stores the choice in selectedMenuItem before building anything; returns null for actions
     * that act directly or for unknown choices.
     */
    private final WidgetGroup createMenuFor(int choice) {
        RICApp app;
        WidgetGroup result;
        (app = RICApp.instance).selectedMenuItem = choice;
        switch (choice) {
            case 1:
                SlotContainer screen;
                int i;
                // Lists at most 5 profile slots and stops at the first negative slot value. Each
                // key shows the profile name and carries the slot value as its data.
                for (screen = new SlotContainer(24592, 136, this), i = 0; i < 5
                        && app.getSlotValue(i) >= 0; ++i) {
                    screen.addKey(new String(app.getProfileName(app
                            .getSlotValue(i))), app.getSlotValue(i));
                }
                // With slots 0 and 1 filled and slot 2 negative, i ends at 2, so two profile keys
                // are added and 137 is added as a key; with all five filled, 137 becomes a label
                // instead.
                if (i < 5) {
                    screen.addKeyById(137, 137);
                } else {
                    screen.addLabelById(137, 137);
                }
                result = screen;
                break;
            case 2:
                result = new MenuController(true);
                break;
            case 3:
                // Opens a nested Actor whose handleAction routes choices to createSubMenu.
                result = new Actor(16400);
                break;
            case 4:
                // Clears the object stack and requests transition 5; nothing is returned to push.
                app.flushObjects();
                app.pendingTransition = 5;
                result = null;
                break;
            case 5:
                // Opens linkUrl; event 301 marks this menu item when linkUrl is null.
                app.openUrl(app.linkUrl);
                result = null;
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Cases 4 to 6 open the first page of help table A, B or C and reset pageIndex to 0. An
     * already loaded panel with that id is reused after reattaching its listener, otherwise a new
     * one is built. An empty table (first entry negative) returns null.
     */
    private final WidgetGroup createSubMenu(int choice) {
        ScrollPanel existing;
        switch (choice) {
            case 1:
                return new ScrollPanel(238, 237);
            case 2:
                return new ScrollPanel(185, 25);
            case 3:
                return new ScrollPanel(183, 26);
            case 4:
                if (LookupTables.helpPagesA[0] >= 0) {
                    this.pageIndex = 0;
                    if ((existing = (ScrollPanel) RICApp.instance
                            .findObjectById(LookupTables.helpPagesA[0])) != null) {
                        existing.listener = this;
                        return existing;
                    } else {
                        return new ScrollPanel(LookupTables.helpPagesA[0], this);
                    }
                }
                break;
            case 5:
                if (LookupTables.helpPagesB[0] >= 0) {
                    this.pageIndex = 0;
                    if ((existing = (ScrollPanel) RICApp.instance
                            .findObjectById(LookupTables.helpPagesB[0])) != null) {
                        existing.listener = this;
                        return existing;
                    } else {
                        return new ScrollPanel(LookupTables.helpPagesB[0], this);
                    }
                }
                break;
            case 6:
                if (LookupTables.helpPagesC[0] >= 0) {
                    this.pageIndex = 0;
                    if ((existing = (ScrollPanel) RICApp.instance
                            .findObjectById(LookupTables.helpPagesC[0])) != null) {
                        existing.listener = this;
                        return existing;
                    } else {
                        return new ScrollPanel(LookupTables.helpPagesC[0], this);
                    }
                }
                break;
            case 7:
                return new ScrollPanel(182, 27);
        }
        return null;
    }
    /**
     * Scans tables A, B and C in that order up to each negative end marker and returns the first
     * table holding the id; an id present in two tables resolves to the earlier one, and an absent
     * id gives null.
     */
    private static int[] findIdTable(int resourceId) {
        for (int i = 0; LookupTables.helpPagesA[i] >= 0; ++i) {
            if (LookupTables.helpPagesA[i] == resourceId) {
                return LookupTables.helpPagesA;
            }
        }
        for (int i = 0; LookupTables.helpPagesB[i] >= 0; ++i) {
            if (LookupTables.helpPagesB[i] == resourceId) {
                return LookupTables.helpPagesB;
            }
        }
        for (int i = 0; LookupTables.helpPagesC[i] >= 0; ++i) {
            if (LookupTables.helpPagesC[i] == resourceId) {
                return LookupTables.helpPagesC;
            }
        }
        return null;
    }
    /**
     * The countdown runs before the repeat logic, and super.update runs last so the parent sees
     * the updated selection.
     */
    public void update(int delta) {
        if (this.resourceId == 16 && this.timeLeft > 0) {
            this.timeLeft -= delta;
            if (this.timeLeft <= 0) {
                RICApp.instance.pendingTransition = 6;
                RICApp.instance.popObject();
            }
        }
        if ((this.flags & 0x300000) != 0x0) {
            this.cooldown -= delta;
            // Stepping resets the cooldown to 200, so holding a key gives one step at 400 and then
            // one every 200.
            if (this.cooldown <= 0) {
                this.cooldown = 200;
                // If both repeat bits are set, backward wins because it is tested first.
                if ((this.flags & 0x200000) != 0x0) {
                    this.previousEntity();
                } else if ((this.flags & 0x100000) != 0x0) {
                    this.nextEntity();
                }
                this.refreshLinks();
            }
        }
        super.update(delta);
    }
    /**
     * Uses super.initialize's result as a percentage to decide how many help pages should be
     * loaded so far.
     */
    public final int initialize(int step) {
        int progress = super.initialize(step);
        if (this.resourceId == 16400) {
            int a = 0;
            int b = 0;
            int c = 0;
            // Counts the entries of each table before its negative end marker.
            while (LookupTables.helpPagesA[a] >= 0) {
                ++a;
            }
            while (LookupTables.helpPagesB[b] >= 0) {
                ++b;
            }
            while (LookupTables.helpPagesC[c] >= 0) {
                ++c;
            }
            // With tables of 4, 3 and 5 pages and progress 50, pageCount is 12 * 50 / 100 = 6, so
            // indices 5 down to 0 are tried.
            int pageCount = (a + b + c) * progress / 100;
            int pageId;
            // Load help pages from the end of the share backwards until one is already present or fails to load
            do {
                if (--pageCount < 0) {
                    return progress;
                }
                // Maps a combined index to its table: with a = 4 and b = 3, index 5 gives 5 - 4 =
                // 1 < 3, so helpPagesB[1].
                int index = pageCount;
                if (index < a) {
                    pageId = LookupTables.helpPagesA[index];
                } else if (index - a < b) {
                    pageId = LookupTables.helpPagesB[index - a];
                } else {
                    pageId = LookupTables.helpPagesC[index - a - b];
                }
            } while (RICApp.instance.findObjectById(pageId) == null
                    && RICApp.instance.preloadPage(pageId));
        }
        return progress;
    }
    /**
     * Every path ends in super.handleEvent except the early "return false" branches, which skip
     * the parent's handling.
     */
    public boolean handleEvent(Sprite screen, int event, Object source, int data) {
        final RICApp app = RICApp.instance;
        switch (event) {
            case 0: {
                // The pointer is created only once and only when something is selectable; state
                // 101 makes refreshLinks size it to each item.
                if (this.selectables != null && this.selectables.size > 0) {
                    if (this.pointer == null) {
                        this.pointer = new Sprite(0, 0, 1, 1);
                        this.pointer.state = 101;
                        this.addChild(this.pointer);
                    }
                    if (this.targetId != 0) {
                        int j;
                        Sprite entity = null;
                        // Scans from the last selectable down. The update clause clears entity
                        // each pass, so entity is non-null after the loop only when the break
                        // found a match.
                        for (j = this.selectables.size; --j >= 0; entity = null) {
                            entity = this.selectables.items[j];
                            if (entity.state == targetId) {
                                break;
                            }
                            entity = null;
                        }
                        if (entity != null) {
                            this.selection = entity;
                        }
                    }
                }
                this.refreshLinks();
            }
            // falls through
            case 7: {
                // Event 0 falls through here, so showing the screen also clears both repeat bits
                // (mask 0xFFCFFFFF).
                this.flags &= 0xFFCFFFFF;
                break;
            }
            case 4: {
                // Key presses are handled only while this screen is on top of the object stack.
                if (app.activeObjects.size > 0 && app.getTopObject() == this) {
                    if ((data & 0x10100) != 0x0) {
                        // Screens 32784 and 36880 are cast to MenuScreen and move only when
                        // checkName returns true; others move at once.
                        if (app.getTopObject().resourceId != 32784
                                && app.getTopObject().resourceId != 36880) {
                            this.nextEntity();
                            this.refreshLinks();
                            this.flags |= 0x100000;
                            this.cooldown = 400;
                            break;
                        }
                        if (((MenuScreen) app.getTopObject()).checkName()) {
                            this.nextEntity();
                            this.refreshLinks();
                            this.flags |= 0x100000;
                            this.cooldown = 400;
                        }
                        break;
                    }
                    if ((data & 0x8004) != 0x0) {
                        if (app.getTopObject().resourceId != 32784 && app.getTopObject().resourceId != 36880) {
                            this.previousEntity();
                            this.refreshLinks();
                            this.flags |= 0x200000;
                            this.cooldown = 400;
                            break;
                        }
                        if (((MenuScreen) app.getTopObject()).checkName()) {
                            this.previousEntity();
                            this.refreshLinks();
                            this.flags |= 0x200000;
                            this.cooldown = 400;
                        }
                        break;
                    }
                    // Confirm keys: resource 16 sets app flag 1 before transition 6, while screens
                    // 53264 and 20496 with title 12 ignore the 0x40000 bit.
                    if ((data & 0x41020) != 0x0) {
                        if (this.resourceId == 16) {
                            app.setFlag(1);
                            app.pendingTransition = 6;
                            app.popObject();
                            break;
                        }
                        if (this.resourceId == 53264 && (data & 0x40000) != 0x0) {
                            break;
                        }
                        if (this.resourceId == 20496 && ((SlotContainer) this).titleId == 12
                                && (data & 0x40000) != 0x0) {
                            break;
                        }
                        // Title 207 pops itself. The first time it rebuilds the same popup with
                        // keys 65 to 70; the next time it only closes.
                        if (this.resourceId == 20496
                                && ((SlotContainer) this).titleId == 207) {
                            if ((data & 0x40000) != 0x0) {
                                break;
                            }
                            RICApp.getInstance().popObject();
                            if (Actor.isPopupShown) {
                                Actor.isPopupShown = false;
                                return false;
                            }
                            Actor.isPopupShown = true;
                            final SlotContainer menu = new SlotContainer(20496, 207, this);
                            menu.addKeyById(65, 65);
                            menu.addKeyById(66, 66);
                            menu.addKeyById(67, 67);
                            menu.addKeyById(68, 68);
                            menu.addKeyById(69, 69);
                            menu.addKeyById(70, 70);
                            app.addObject(menu);
                            return false;
                        }
                        // Passing -1 when nothing is selected makes handleAction pop this screen.
                        this.handleAction((this.selection != null) ? this.selection.state
                                : -1);
                        break;
                    }
                    // Cancel keys act only when no focusObject is set; resource 16 clears app flag
                    // 1, the mirror of the confirm path.
                    if ((data & 0xA0000) != 0x0
                            && app.focusObject == null) {
                        if (this.resourceId == 16) {
                            app.clearFlag(1);
                            app.pendingTransition = 6;
                            app.popObject();
                        } else {
                            if (this.resourceId == 8208) {
                                // Cancel on the main menu opens dialog 14, whose keys are handled
                                // under event 1401: 15 flushes every object and 16 pops the
                                // dialog.
                                final SlotContainer menu = new SlotContainer(24592, 14, this);
                                menu.addKeyById(15, 15);
                                menu.addKeyById(16, 16);
                                app.addObject(menu);
                                return false;
                            }
                            if (this.resourceId == 20496
                                    && ((SlotContainer) this).titleId == 12) {
                                RICApp.getInstance().showHud = true;
                            }
                        }
                        // Other screens pop on cancel only if they carry bit 0x400000 and are not
                        // resource 20496.
                        if ((this.flags & 0x400000) != 0x0
                                && this.resourceId != 20496) {
                            RICApp.instance.popObject();
                        }
                    }
                }
                break;
            }
            case 5: {
                // On release, the forward mask is tested first, so only one repeat bit is cleared
                // per event.
                if ((data & 0x10100) != 0x0) {
                    this.flags &= 0xFFEFFFFF;
                } else if ((data & 0x8004) != 0x0) {
                    this.flags &= 0xFFDFFFFF;
                }
                break;
            }
            case 301: {
                // A sprite announced with state 100 becomes the pointer; since its state is not
                // 101, refreshLinks only moves it.
                if (((Sprite) source).state == 100) {
                    this.pointer = (Sprite) source;
                }
                final Sprite sprite = (Sprite) source;
                if (this.resourceId == 8208) {
                    switch (sprite.state) {
                        case 5: {
                            // On the main menu, the state-5 item (the link action) loses bit 2
                            // while linkUrl is null, and also gets bit 0x10 if it has a tileId.
                            if (sprite.tileId != 0) {
                                if (RICApp.getInstance().linkUrl == null) {
                                    sprite.flags |= 0x10;
                                    sprite.flags &= 0xFFFFFFFD;
                                    break;
                                }
                                break;
                            } else {
                                if (RICApp.getInstance().linkUrl == null) {
                                    sprite.flags &= 0xFFFFFFFD;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 1401: {
                // Dialog results: data is the value of the key chosen in a SlotContainer, and
                // titleId says which dialog sent it.
                final SlotContainer container = (SlotContainer) screen;
                switch (container.titleId) {
                    case 136: {
                        // Values 0 to 4 pick a profile. If that profile has flag
                        // Integer.MIN_VALUE, dialog 30 asks first; otherwise the stack is flushed
                        // and transition 4 runs.
                        if (0 <= data && data < 5) {
                            app.setCurrentProfile(data);
                            if (app.hasProfileFlag(Integer.MIN_VALUE)) {
                                final SlotContainer screen2 = new SlotContainer(24592, 30, this);
                                screen2.addKeyById(31, 31);
                                screen2.addKeyById(32, 32);
                                screen2.addKeyById(29, 29);
                                app.addObject(screen2);
                                return false;
                            }
                            app.flushObjects();
                            app.pendingTransition = 4;
                            break;
                        } else {
                            // Key 137 is the extra entry added by createMenuFor and leads to
                            // transition 3.
                            if (data == 137) {
                                app.flushObjects();
                                app.pendingTransition = 3;
                            }
                            break;
                        }
                    }
                    case 14: {
                        switch (data) {
                            case 15: {
                                app.flushObjects();
                                break;
                            }
                            case 16: {
                                app.popObject();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    // In dialog 30, key 32 gives the same transition 4 as the direct path, key 31
                    // gives transition 1, and key 29 only closes the dialog.
                    case 30: {
                        switch (data) {
                            case 31: {
                                app.flushObjects();
                                app.pendingTransition = 1;
                                break;
                            }
                            case 32: {
                                app.flushObjects();
                                app.pendingTransition = 4;
                                break;
                            }
                            case 29: {
                                app.popObject();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // Paging for help panels, handled only when the sender is on top; cancel just pops it.
            case 1602: {
                if (app.activeObjects.size > 0 && app.getTopObject() == source) {
                    if ((data & 0xA0000) != 0x0) {
                        app.popObject();
                        break;
                    }
                    final ScrollPanel panel = (ScrollPanel)source;
                    final int[] table;
                    if ((table = findIdTable(panel.resourceId)) != null) {
                        ScrollPanel panel2;
                        if ((data & 0x51120) != 0x0) {
                            // Moves forward only when the next entry is non-negative: with table
                            // {p0, p1, p2, -1} and pageIndex 2, table[3] is negative, so nothing
                            // happens.
                            if (table[pageIndex + 1] >= 0) {
                                if ((panel2 = (ScrollPanel) app.findObjectById(
                                        table[pageIndex + 1]))
                                        != null) {
                                    panel2.listener = this;
                                } else {
                                    panel2 = new ScrollPanel(
                                            table[pageIndex + 1], this);
                                }
                                ++pageIndex;
                                // Popping before adding replaces the current panel instead of
                                // stacking pages.
                                app.popObject();
                                app.addObject(panel2);
                            }
                        } else if ((data & 0x8004) != 0x0
                                && pageIndex > 0) {
                            if ((panel2 = (ScrollPanel) app.findObjectById(
                                    table[pageIndex - 1]))
                                    != null) {
                                panel2.listener = this;
                            } else {
                                panel2 = new ScrollPanel(
                                        table[pageIndex - 1], this);
                            }
                            --pageIndex;
                            app.popObject();
                            app.addObject(panel2);
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return super.handleEvent(screen, event, source, data);
    }
    public final void paintItem(final Graphics g, final Sprite sprite) {
        // Coordinates use 12 fractional bits, and + binds tighter than >>, so the sum is shifted:
        // 40960 + 8192 = 49152, and 49152 >> 12 = 12 pixels.
        int x = sprite.boundLeft + this.posX >> 12;
        int y = sprite.boundTop + this.posY >> 12;
        int w = sprite.sizeX >> 12;
        int h = sprite.sizeY >> 12;
        g.setColor(1316468);
        g.fillRect(x, y, w, h);
        // Items taller than 4 pixels get 2-pixel bands along the top and bottom in a second
        // colour; super.paintItem then draws the item over the background.
        if (h > 4) {
            g.setColor(2172876);
            g.fillRect(x, y, w, 2);
            g.fillRect(x, y + h - 2, w, 2);
        }
        super.paintItem(g, sprite);
    }
}
