import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The full-screen canvas that {@link RICApp} draws on. Turns the phone's key
 * presses and releases into the game's key bits: digit d is 1 &lt;&lt; d,
 * '*' 0x400, '#' 0x800, FIRE 0x1000, LEFT 0x2000, RIGHT 0x4000, UP 0x8000,
 * DOWN 0x10000, clear 0x20000, left soft key 0x40000, right soft key 0x80000.
 */
public final class GameView extends GameCanvas {

    private final RICApp app;

    /** Key bits held now. */
    private int held;

    public GameView(RICApp app) {
        super(false);
        this.app = app;
        setFullScreenMode(true);
    }

    public Graphics getGraphics() {
        return super.getGraphics();
    }

    /** Goes full screen and hands the screen size to the application. */
    public void prepare() {
        setFullScreenMode(true);
        app.screenWidth = getWidth();
        app.screenHeight = getHeight();
    }

    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 0x400;
            case KEY_POUND:
                return 0x800;
            case -6:
                return RICApp.softKeySwap ? 0x80000 : 0x40000;
            case -7:
                return RICApp.softKeySwap ? 0x40000 : 0x80000;
            case -8:
                return 0x20000;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case FIRE:
                return 0x1000;
            case LEFT:
                return 0x2000;
            case RIGHT:
                return 0x4000;
            case UP:
                return 0x8000;
            case DOWN:
                return 0x10000;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // the last four digits typed form the debug code
            app.debugKey = (app.debugKey * 10 + keyCode - KEY_NUM0) % 10000;
        }
        held |= bit;
        app.pressedKeys |= bit;
        app.updateKeys(held);
    }

    protected void keyReleased(int keyCode) {
        held &= ~keyBit(keyCode);
        app.updateKeys(held);
    }

    protected void hideNotify() {
        held = 0;
        if (!app.destroyed) {
            app.pauseScene();
            app.paused = true;
        }
    }

    protected void showNotify() {
        try {
            app.startApp();
        } catch (MIDletStateChangeException e) {
        }
    }
}
