/*
 * Shows the high-score table for one difficulty at a time, with tileId holding the difficulty
 * index 0 to 3. initialize creates three text buffers. refreshRecords fills them with
 * '|'-separated name, score and time columns and hands them to the page and the two side labels.
 * handleEvent picks up those labels as children are added (event 301), loads the current
 * difficulty on event 0, and on input steps the difficulty with wrap-around or leaves the screen.
 * Children with state 60 or 70 are copied with state plus 1, and paintItem draws those copies as
 * vertical and horizontal rules. update keeps the side labels scrolled with the page.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreBoard extends ScrollPanel {

	private AnimatedObject titleLabel;

	private AnimatedObject scoreLabel;


	private AnimatedObject timeLabel;


	private StringBuffer nameBuffer;


	private StringBuffer scoreBuffer;


	private StringBuffer timeBuffer;

	public ScoreBoard() {
		super(45072, null, null);
	}

	/**
	 * Reads up to 10 records, stopping at the first whose name starts with 0; a name gives at most
	 * 6 characters. Times are milliseconds turned into h:mm:ss: 3725000 ms gives 3725 s, 62
	 * minutes and 5 seconds, then 1 hour and 2 minutes, so "1:02:05".
	 */
	private final void refreshRecords() {
		RICApp app = RICApp.instance;
		titleLabel.setTextById(RICApp.getDifficultyNameId(tileId));
		nameBuffer.setLength(0);
		scoreBuffer.setLength(0);
		timeBuffer.setLength(0);
		int time, record = 0;
		for (; record < 10
				&& app.getHighScoreName(tileId, record)[0] != 0; record++) {
			time = 0;
			if (record > 0) {
				// The separator goes before every record except the first, so all three columns
				// keep the same line count.
				nameBuffer.append('|');
				scoreBuffer.append('|');
				timeBuffer.append('|');
			}
			char c;
			for (; time < 6
					&& (c = (char) app.getHighScoreName(
							tileId, record)[time]) != 0; time++) {
				nameBuffer.append(c);
			}

			scoreBuffer.append(app.getHighScore(tileId, record));
			time = app.getHighScoreTime(tileId, record) / 1000;
			int minutes = time / 60;
			int seconds = time % 60;
			int hours = minutes / 60;
			minutes %= 60;
			timeBuffer.append(hours);
			timeBuffer.append(':');
			if (minutes < 10) {
				timeBuffer.append('0');
			}
			timeBuffer.append(minutes);
			timeBuffer.append(':');
			if (seconds < 10) {
				timeBuffer.append('0');
			}
			timeBuffer.append(seconds);
		}
		// Names go into page, the panel's scrolled text. After resetScroll the score and time
		// labels are moved to the new scrollOffset so the rows line up.
		page.setText(nameBuffer.toString(), true);
		scoreLabel.setText(scoreBuffer.toString(), true);
		timeLabel.setText(timeBuffer.toString(), true);
		resetScroll();
		scoreLabel.setOffset(0, scrollOffset);
		timeLabel.setOffset(0, scrollOffset);
	}

	public final int initialize(int mode) {
		int result;
		if ((result = super.initialize(mode)) == 100) {
			// Buffers exist only after super returns 100, and refreshRecords needs them, so event
			// 0 must follow a successful initialize.
			nameBuffer = new StringBuffer(70);
			scoreBuffer = new StringBuffer(70);
			timeBuffer = new StringBuffer(70);
		}
		return result;
	}

	public final boolean handleEvent(Sprite source, int event, Object data, int keys) {
		Sprite item;
		RICApp app = RICApp.instance;
		switch (event) {

		case 0:
			tileId = app.getDifficulty();
			refreshRecords();
			break;

		case 4:
			if (app.activeObjects.size > 0
					&& app.getTopObject() == this) {
				if ((keys & 0x2010) != 0) {
					// Wraps downward, e.g. 0 becomes -1 and then 3.
					tileId--;
					if (tileId < 0)
						tileId = 3;
					refreshRecords();
					break;
				} else if ((keys & 0x4040) != 0) {
					tileId++;
					if (tileId >= 4)
						tileId = 0;
					refreshRecords();
					break;
				} else if ((keys & 0xa0000) != 0) {

					// Leaving returns false without calling super.handleEvent.
					app.flushObjects();
					app.pendingTransition =2;
					return false;
				}
			}
			break;

		case 301:
			Sprite added = (Sprite) data;
			switch (added.state) {
			case 50:
				titleLabel = (AnimatedObject) data;
				break;

			case 100:
				page = (AnimatedObject) data;
				break;

			case 101:
				scoreLabel = (AnimatedObject) data;
				break;

			case 102:
				timeLabel = (AnimatedObject) data;
				break;

			case 60:
				// The copy's state is one higher so paintItem, which switches on state - 1, draws
				// it as a line. The original gets bit 1.
				item = new Sprite(added);
				item.state = added.state + 1;
				item.flags |= 2;
				addChild(item);
				added.flags |= 1;
				break;

			case 70:
				item = new Sprite(added);
				item.state = added.state + 1;
				item.flags |= 2;
				addChild(item);
				added.flags |= 1;
				break;
			}
			break;
		}
		return super.handleEvent(source, event, data, keys);
	}

	public final void update(int timeDt) {
		super.update(timeDt);
		// Runs every frame after super.update so the side columns follow the page's scrolling.
		scoreLabel.setOffset(0, scrollOffset);
		timeLabel.setOffset(0, scrollOffset);
	}

	public final void paintItem(Graphics g, Sprite item) {
		int x, y1, y2;
		// Line items are the copies added in handleEvent with state + 1
		switch (item.state - 1) {
		case 60:
			// Coordinates are fixed-point with 12 fraction bits, so >> 12 gives pixels. The
			// vertical line runs down the item's left edge.
			g.setColor(11375161);
			x = item.boundLeft;
			y1 = item.boundTop;
			y2 = item.boundBottom;
			x >>= 12;
			g.drawLine(x, y1 >> 12, x, y2 >> 12);
			break;

		case 70:
			g.setColor(11375161);
			x = item.boundLeft;
			y1 = item.boundTop;
			int x2 = item.boundRight;
			x >>= 12;
			y1 >>= 12;
			// The horizontal line runs along the item's top edge, from left to right.
			g.drawLine(x, y1, x2 >> 12, y1);
			break;
		}
		super.paintItem(g, item);
	}
}
