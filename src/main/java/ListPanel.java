/**
 * A panel of up to 16 text rows, each with a point value, that shows its rows one at a time on a
 * timer. addItem records a row's value and key. Children reported through event 301 become the
 * header or a row's point label. Event 0 measures both columns, lays out the rows hidden and
 * starts the timer. update then shows one row every 750 time units, sending the listener 1501 with
 * that row's points, and after a 3000 pause sends 1502. handleAction shows all remaining rows at
 * once.
 */
public final class ListPanel extends SlotContainer {

	/**
	 * Indexed by row: a child with state 101 to 116 fills row 0 to 15, so at most 16 rows fit.
	 */
	protected AnimatedObject[] pointLabels;
	protected int[] points;
	/**
	 * Column widths in 20.12 fixed point (measure() << 12). They only grow, since event 0 never
	 * resets them.
	 */
	protected int maxLeft, maxRight;
	private int nextRow;

	public ListPanel(Sprite listener) {
		super(49168, -1, listener);
		pointLabels = new AnimatedObject[16];
		points = new int[16];
		flags &= ~0x400000;
	}

	public final void addItemById(int textID, int value) {
		addItem(RICApp.getStringResource(textID), value);
	}

	public final void addItem(String message, int value) {
		// The value is stored at index count before addKey runs, so count must be below 16 here.
		points[count] = value;
		addKey(message, 0);
	}

	public final void handleAction(int actionID) {
		// reveal all remaining rows at once
		while (nextRow < count) {
			if (slots[nextRow] != null)
				slots[nextRow].addFlags(2);
			if (pointLabels[nextRow] != null)
				pointLabels[nextRow].addFlags(2);
			if (listener != null)
				listener.handleEvent(this, 1501, this,
						points[nextRow]);
			// The long pause follows the burst, so update waits 3000 before sending 1502.
			state = 3000;
			nextRow++;
		}
	}

	public final void update(int time) {
		// state counts down by elapsed time. Each time it reaches zero, one more row shows.
		state -= time;
		if (state <= 0) {
			if (nextRow < count) {
				if (slots[nextRow] != null)
					slots[nextRow].addFlags(2);
				if (pointLabels[nextRow] != null)
					pointLabels[nextRow].addFlags(2);
				if (listener != null)
					listener.handleEvent(this, 1501,
							this, points[nextRow]);
				nextRow++;
				state = 750;
				if (nextRow >= count)
					state = 3000;
			} else {
				if (listener != null)
					listener.handleEvent(this, 1502,
							this, 0);
			}
		}
		super.update(time);
	}

	public final boolean handleEvent(Sprite dest, int eventID,
			Object component, int data) {
		switch (eventID) {

		// measure both columns
		case 0:
			int i = 16;
			while (--i >= 0) {
				if (slots[i] != null) {
					int width = slots[i].measure() << 12;
					if (width > maxLeft)
						maxLeft = width;
				}
				if (pointLabels[i] != null) {
					int width = pointLabels[i].measure() << 12;
					if (width > maxRight)
						maxRight = width;
				}
			}
			// widen to fit both columns, capped at the play width
			if ((maxLeft + maxRight + 24576) > contentWidth) {
				// Six units of margin (24576 = 6 << 12) are added to the two columns. Any width
				// past the play width less that margin comes off the left column: left 100, right
				// 30 and a limit of 120 give 136, then width 120 and left 84.
				contentWidth = maxLeft + maxRight + 24576;
				int playWidth = RICApp.getInstance()
						.getPlayWidthFixed() - 24576;
				if (contentWidth > playWidth) {
					int diff = contentWidth - playWidth;
					contentWidth -= diff;
					maxLeft -= diff;
				}
			}
			break;

		}

		boolean ret = super.handleEvent(dest, eventID, component, data);

		switch (eventID) {

		// position the rows
		case 0:
			// Rows stack under the header. Bit 2 is cleared on each row so that update can show
			// them one by one.
			int rowHeight = 0;
			if (header != null)
				rowHeight += header.sizeY;
			for (int i = 0; i < count; i++) {
				if (slots[i] != null) {
					slots[i].setPosition(12288, rowHeight, 0);
					slots[i].setSize(maxLeft, slots[i].sizeY, 0);
					slots[i].clearFlags(2);
				}
				if (pointLabels[i] != null) {
					pointLabels[i].setPosition(12288, rowHeight, 0);
					pointLabels[i].setSize(contentWidth, pointLabels[i].sizeY, 0);
					pointLabels[i].clearFlags(2);
				}
				if (slots[i] != null || pointLabels[i] != null)
					rowHeight += (pointLabels[i] != null ? pointLabels[i] : slots[i]).sizeY;
			}
			state = 750;
			nextRow = 0;
			break;

		case 301: {

			Sprite hit = (Sprite) component;
			if (hit.state != 100) {
				AnimatedObject page = (AnimatedObject) component;
				if (hit.state == 60) header = page;
				else if ((100 < hit.state) && (hit.state <= 116)) {
					int index = hit.state - 101;
					// A row worth zero gets no label; its child is flagged with bit 1 instead.
					if (points[index] != 0) {
						pointLabels[index] = page;
						page.setNumber(points[index]);
					} else page.flags |= 1;
				}
			}

		}
			break;

		}

		return ret;
	}
}
