/**
 * The new-game screen: left and right choose the difficulty (item 1) and the
 * level to start at among those reached (item 2); select starts the game,
 * back returns to the main menu.
 */
public final class OptionsScene extends Actor {

    /** The level chosen to start at. */
    private int level;

    public OptionsScene() {
        super(28688);
    }

    /** Shows the names of the chosen difficulty and level. */
    private void showChoices() {
        RICApp app = RICApp.instance;
        ((AnimatedObject) findEntityById(1001)).setTextById(RICApp.getDifficultyNameId(app.getDifficulty()));
        ((AnimatedObject) findEntityById(1002)).setTextById(RICApp.getLevelNameId(level));
    }

    public void handleAction(int state) {
        RICApp app = RICApp.instance;
        // The run starts at the chosen level before the scene stack is flushed for transition 1.
        app.startRun(level);
        app.flushObjects();
        app.pendingTransition = 1;
    }

    public boolean handleEvent(Sprite source, int event, Object data, int keys) {
        RICApp app = RICApp.instance;
        // Keys are handled only while this screen is on top, so a dialog over it gets them
        // instead.
        if (event == 4 && app.activeObjects.size > 0 && app.getTopObject() == this) {
            int step = (keys & 0x2010) != 0 ? -1 : (keys & 0x4040) != 0 ? 1 : 0;
            // Back (0xA0000) leaves the screen, and the event is not passed on.
            if ((keys & 0xA0000) != 0) {
                app.flushObjects();
                app.pendingTransition = 2;
                return false;
            }
            if (step != 0 && selection.state == 1) {
                // Adding 4 keeps the remainder non-negative: difficulty 0 stepped by -1 gives 3.
                app.setDifficulty((app.getDifficulty() + 4 + step) % 4);
                showChoices();
            } else if (step != 0 && selection.state == 2) {
                // At most levels 0 to 79 are offered. With highest level 5 there are 6 choices,
                // and stepping back from 0 gives 5.
                int levels = RICApp.min(app.getHighestLevel(), 79) + 1;
                level = (level + levels + step) % levels;
                showChoices();
            }
        }
        boolean handled = super.handleEvent(source, event, data, keys);
        // Event 0 refreshes both labels after the base handling.
        if (event == 0) {
            showChoices();
        }
        return handled;
    }
}
