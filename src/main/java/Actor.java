import javax.microedition.lcdui.Graphics;

public class Actor extends MapLevel {
    public int hitPoints;
    private static boolean isPopupShown = false;
    protected Sprite pointer;
   protected int linkId;
    protected int cooldown;
    public int targetId;
    private int slotIndex;
    public Actor(int resourceId) {
        super(resourceId);
        flags |= 0x8000;
        flags |= 0x400000;
    }
    public final void refreshLinks() {
      int i, n;
        Sprite item = cycleHead;
        Sprite linked;
        if (pointer != null) {
            if (item != null) {
                pointer.flags |= 2;
                if (pointer.state == 101) {
                    pointer.setSize(item.sizeX, item.sizeY, 0);
                    pointer.setPosition(item.posX, item.posY, item.posZ);
                    pointer.flags |= 2;
                    sortChildren();
                } else {
                    if ((item.flags & 0x8000000) != 0) {
                        i = item.boundLeft + (item.sizeX >> 1);
                        n = item.boundTop + (item.sizeY >> 1);
                    } else {
                        i = item.posX;
                        n = item.posY;
                    }
                    pointer.setPosition(i, n, pointer.posZ);
                }
            } else {
                pointer.flags &= ~2;
            }
        }
        if (this.linkId != 0 ) {
            i = 4;
            while (--i >= 0) {
                if ((linked = findEntityById(linkId + animConfig[i])) != null) {
                    linked.flags &= ~2;
                }
            }
        }
        if (item != null) {
            linkId = item.state;
        } else {
            linkId = 0;
        }
        if (this.linkId != 0) {
            i = 4;
            while (--i >= 0) {
                if ((linked = findEntityById(linkId + animConfig[i])) != null) {
                    linked.flags |= 2;
                }
            }
        }
    }
    public void handleAction(int state) {
        WidgetGroup overlay = null;
        flags &= ~0x300000;
        switch (resourceId) {
            case 4112:
                if (state >= 1 && state <= 5) {
                    RICApp.getInstance().setCurrentSlot(state);
                    RICApp.getInstance().applyLanguage();
                    RICApp.noTransition = false;
                }
                state = -1;
                if (!RICApp.getInstance().saveGame()) {
                    overlay = new ScrollPanel(240, 241);
                } else {
                    RICApp.getInstance().pendingTransition = 7;
                }
                break;
            case 8208:
                overlay = createMenuFor(state);
                break;
            case 16400:
                overlay = createSubMenu(state);
                break;
        }
        if (state == -1) {
            RICApp.instance.popObject();
        }
        if (overlay != null) {
            RICApp.instance.addObject(overlay);
        }
    }
    private final WidgetGroup createMenuFor(int index) {
        RICApp player;
        WidgetGroup result;
        (player = RICApp.instance).selectedLevel = index;
        switch (index) {
            case 1:
                SlotContainer screen;
                int i;
                for (screen = new SlotContainer(24592, 136, this), i = 0; i < 5
                        && player.getSlotValue(i) >= 0; ++i) {
                    screen.addKey(new String(player.getProfileName(player
                            .getSlotValue(i))), player.getSlotValue(i));
                }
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
                result = new Actor(16400);
                break;
            case 4:
                player.flushObjects();
                player.pendingTransition = 5;
                result = null;
                break;
            case 5:
                player.openUrl(player.errorMessage);
                result = null;
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    private final WidgetGroup createSubMenu(int state) {
        ScrollPanel existing;
        switch (state) {
            case 1:
                return new ScrollPanel(238, 237);
            case 2:
                return new ScrollPanel(185, 25);
            case 3:
                return new ScrollPanel(183, 26);
            case 4:
                if (LookupTables.frameIdsA[0] >= 0) {
                    this.slotIndex = 0;
                    if ((existing = (ScrollPanel) RICApp.instance
                            .findObjectById(LookupTables.frameIdsA[0])) != null) {
                        existing.listener = this;
                        return existing;
                    } else {
                        return new ScrollPanel(LookupTables.frameIdsA[0], this);
                    }
                }
                break;
            case 5:
                if (LookupTables.frameIdsB[0] >= 0) {
                    this.slotIndex = 0;
                    if ((existing = (ScrollPanel) RICApp.instance
                            .findObjectById(LookupTables.frameIdsB[0])) != null) {
                        existing.listener = this;
                        return existing;
                    } else {
                        return new ScrollPanel(LookupTables.frameIdsB[0], this);
                    }
                }
                break;
            case 6:
                if (LookupTables.frameIdsC[0] >= 0) {
                    this.slotIndex = 0;
                    if ((existing = (ScrollPanel) RICApp.instance
                            .findObjectById(LookupTables.frameIdsC[0])) != null) {
                        existing.listener = this;
                        return existing;
                    } else {
                        return new ScrollPanel(LookupTables.frameIdsC[0], this);
                    }
                }
                break;
            case 7:
                return new ScrollPanel(182, 27);
        }
        return null;
    }
    private static int[] findIdTable(int resourceId) {
        for (int i = 0; LookupTables.frameIdsA[i] >= 0; ++i) {
            if (LookupTables.frameIdsA[i] == resourceId) {
                return LookupTables.frameIdsA;
            }
        }
        for (int i = 0; LookupTables.frameIdsB[i] >= 0; ++i) {
            if (LookupTables.frameIdsB[i] == resourceId) {
                return LookupTables.frameIdsB;
            }
        }
        for (int i = 0; LookupTables.frameIdsC[i] >= 0; ++i) {
            if (LookupTables.frameIdsC[i] == resourceId) {
                return LookupTables.frameIdsC;
            }
        }
        return null;
    }
    public void update(int delta) {
        if (this.resourceId == 16 && this.hitPoints > 0) {
            this.hitPoints -= delta;
            if (this.hitPoints <= 0) {
                RICApp.instance.pendingTransition = 6;
                RICApp.instance.popObject();
            }
        }
        if ((this.flags & 0x300000) != 0x0) {
            this.cooldown -= delta;
            if (this.cooldown <= 0) {
                this.cooldown = 200;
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
    public final int initialize(int values) {
        int i = super.initialize(values);
        if (this.resourceId == 16400) {
            int a = 0;
            int b = 0;
            int c = 0;
            while (LookupTables.frameIdsA[a] >= 0) {
                ++a;
            }
            while (LookupTables.frameIdsB[b] >= 0) {
                ++b;
            }
            while (LookupTables.frameIdsC[c] >= 0) {
                ++c;
            }
            int chances = (a + b + c) * i / 100;
            int frameId;
            // Load frames from the end of the share backwards until one is already present or fails to load
            do {
                if (--chances < 0) {
                    return i;
                }
                int index = chances;
                if (index < a) {
                    frameId = LookupTables.frameIdsA[index];
                } else if (index - a < b) {
                    frameId = LookupTables.frameIdsB[index - a];
                } else {
                    frameId = LookupTables.frameIdsC[index - a - b];
                }
            } while (RICApp.instance.findObjectById(frameId) == null
                    && RICApp.instance.loadLevel(frameId));
        }
        return i;
    }
    public boolean handleEvent(Sprite screen, int event, Object source, int data) {
        final RICApp player = RICApp.instance;
        switch (event) {
            case 0: {
                if (this.spatialIndex != null && this.spatialIndex.size > 0) {
                    if (this.pointer == null) {
                        this.pointer = new Sprite(0, 0, 1, 1);
                        this.pointer.state = 101;
                        this.addChild(this.pointer);
                    }
                    if (this.targetId != 0) {
                        int j;
                        Sprite entity = null;
                        for (j = this.spatialIndex.size; --j >= 0; entity = null) {
                            entity = this.spatialIndex.items[j];
                            if (entity.state == targetId) {
                                break;
                            }
                            entity = null;
                        }
                        if (entity != null) {
                            this.cycleHead = entity;
                        }
                    }
                }
                this.refreshLinks();
            }
            // falls through
            case 7: {
                this.flags &= 0xFFCFFFFF;
                break;
            }
            case 4: {
                if (player.activeObjects.size > 0 && player.getTopObject() == this) {
                    if ((data & 0x10100) != 0x0) {
                        if (player.getTopObject().resourceId != 32784
                                && player.getTopObject().resourceId != 36880) {
                            this.nextEntity();
                            this.refreshLinks();
                            this.flags |= 0x100000;
                            this.cooldown = 400;
                            break;
                        }
                        if (((MenuScreen) player.getTopObject()).canAfford()) {
                            this.nextEntity();
                            this.refreshLinks();
                            this.flags |= 0x100000;
                            this.cooldown = 400;
                        }
                        break;
                    }
                    if ((data & 0x8004) != 0x0) {
                        if (player.getTopObject().resourceId != 32784 && player.getTopObject().resourceId != 36880) {
                            this.previousEntity();
                            this.refreshLinks();
                            this.flags |= 0x200000;
                            this.cooldown = 400;
                            break;
                        }
                        if (((MenuScreen) player.getTopObject()).canAfford()) {
                            this.previousEntity();
                            this.refreshLinks();
                            this.flags |= 0x200000;
                            this.cooldown = 400;
                        }
                        break;
                    }
                    if ((data & 0x41020) != 0x0) {
                        if (this.resourceId == 16) {
                            player.setFlag(1);
                            player.pendingTransition = 6;
                            player.popObject();
                            break;
                        }
                        if (this.resourceId == 53264 && (data & 0x40000) != 0x0) {
                            break;
                        }
                        if (this.resourceId == 20496 && ((SlotContainer) this).slotId == 12
                                && (data & 0x40000) != 0x0) {
                            break;
                        }
                        if (this.resourceId == 20496
                                && ((SlotContainer) this).slotId == 207) {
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
                            player.addObject(menu);
                            return false;
                        }
                        this.handleAction((this.cycleHead != null) ? this.cycleHead.state
                                : -1);
                        break;
                    }
                    if ((data & 0xA0000) != 0x0
                            && player.focusObject == null) {
                        if (this.resourceId == 16) {
                            player.clearFlag(1);
                            player.pendingTransition = 6;
                            player.popObject();
                        } else {
                            if (this.resourceId == 8208) {
                                final SlotContainer menu = new SlotContainer(24592, 14, this);
                                menu.addKeyById(15, 15);
                                menu.addKeyById(16, 16);
                                player.addObject(menu);
                                return false;
                            }
                            if (this.resourceId == 20496
                                    && ((SlotContainer) this).slotId == 12) {
                                RICApp.getInstance().showHud = true;
                            }
                        }
                        if ((this.flags & 0x400000) != 0x0
                                && this.resourceId != 20496) {
                            RICApp.instance.popObject();
                        }
                    }
                }
                break;
            }
            case 5: {
                if ((data & 0x10100) != 0x0) {
                    this.flags &= 0xFFEFFFFF;
                } else if ((data & 0x8004) != 0x0) {
                    this.flags &= 0xFFDFFFFF;
                }
                break;
            }
            case 301: {
                if (((Sprite) source).state == 100) {
                    this.pointer = (Sprite) source;
                }
                final Sprite sprite = (Sprite) source;
                if (this.resourceId == 8208) {
                    switch (sprite.state) {
                        case 5: {
                            if (sprite.tileId != 0) {
                                if (RICApp.getInstance().errorMessage == null) {
                                    sprite.flags |= 0x10;
                                    sprite.flags &= 0xFFFFFFFD;
                                    break;
                                }
                                break;
                            } else {
                                if (RICApp.getInstance().errorMessage == null) {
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
                final SlotContainer container = (SlotContainer) screen;
                switch (container.slotId) {
                    case 136: {
                        if (0 <= data && data < 5) {
                            player.setCurrentProfile(data);
                            if (player.hasProfileFlag(Integer.MIN_VALUE)) {
                                final SlotContainer screen2 = new SlotContainer(24592, 30, this);
                                screen2.addKeyById(31, 31);
                                screen2.addKeyById(32, 32);
                                screen2.addKeyById(29, 29);
                                player.addObject(screen2);
                                return false;
                            }
                            player.flushObjects();
                            player.pendingTransition = 4;
                            break;
                        } else {
                            if (data == 137) {
                                player.flushObjects();
                                player.pendingTransition = 3;
                            }
                            break;
                        }
                    }
                    case 14: {
                        switch (data) {
                            case 15: {
                                player.flushObjects();
                                break;
                            }
                            case 16: {
                                player.popObject();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 30: {
                        switch (data) {
                            case 31: {
                                player.flushObjects();
                                player.pendingTransition = 1;
                                break;
                            }
                            case 32: {
                                player.flushObjects();
                                player.pendingTransition = 4;
                                break;
                            }
                            case 29: {
                                player.popObject();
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
            case 1602: {
                if (player.activeObjects.size > 0 && player.getTopObject() == source) {
                    if ((data & 0xA0000) != 0x0) {
                        player.popObject();
                        break;
                    }
                    final ScrollPanel panel = (ScrollPanel)source;
                    final int[] table;
                    if ((table = findIdTable(panel.resourceId)) != null) {
                        ScrollPanel panel2;
                        if ((data & 0x51120) != 0x0) {
                            if (table[slotIndex + 1] >= 0) {
                                if ((panel2 = (ScrollPanel) player.findObjectById(
                                        table[slotIndex + 1]))
                                        != null) {
                                    panel2.listener = this;
                                } else {
                                    panel2 = new ScrollPanel(
                                            table[slotIndex + 1], this);
                                }
                                ++slotIndex;
                                player.popObject();
                                player.addObject(panel2);
                            }
                        } else if ((data & 0x8004) != 0x0
                                && slotIndex > 0) {
                            if ((panel2 = (ScrollPanel) player.findObjectById(
                                    table[slotIndex - 1]))
                                    != null) {
                                panel2.listener = this;
                            } else {
                                panel2 = new ScrollPanel(
                                        table[slotIndex - 1], this);
                            }
                            --slotIndex;
                            player.popObject();
                            player.addObject(panel2);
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
        int x = sprite.boundLeft + this.posX >> 12;
        int y = sprite.boundTop + this.posY >> 12;
        int w = sprite.sizeX >> 12;
        int h = sprite.sizeY >> 12;
        g.setColor(1316468);
        g.fillRect(x, y, w, h);
        if (h > 4) {
            g.setColor(2172876);
            g.fillRect(x, y, w, 2);
            g.fillRect(x, y + h - 2, w, 2);
        }
        super.paintItem(g, sprite);
    }
}
