public final class ListPanel extends SlotContainer {

	protected AnimatedObject[] pages;
	protected int[] pageOffsets;
	protected int maxLeft, maxRight;
	private int index;

	public ListPanel(Sprite parent) {
		super(49168, -1, parent);
		pages = new AnimatedObject[16];
		pageOffsets = new int[16];
		flags &= ~0x400000;
	}

	public final void addLabel(int textID, int offset) {
		addItem(RICApp.getStringResource(textID), offset);
	}

	public final void addItem(String message, int offset) {
		pageOffsets[count] = offset;
		addKey(message, 0);
	}

	public final void handleAction(int actionID) {
		// reveal all remaining rows at once
		while (index < count) {
			if (slots[index] != null)
				slots[index].addFlags(2);
			if (pages[index] != null)
				pages[index].addFlags(2);
			if (listener != null)
				listener.handleEvent(this, 1501, this,
						pageOffsets[index]);
			state = 3000;
			index++;
		}
	}

	public final void update(int time) {
		state -= time;
		if (state <= 0) {
			if (index < count) {
				if (slots[index] != null)
					slots[index].addFlags(2);
				if (pages[index] != null)
					pages[index].addFlags(2);
				if (listener != null)
					listener.handleEvent(this, 1501,
							this, pageOffsets[index]);
				index++;
				state = 750;
				if (index >= count)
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
				if (pages[i] != null) {
					int width = pages[i].measure() << 12;
					if (width > maxRight)
						maxRight = width;
				}
			}
			// widen to fit both columns, capped at the play width
			if ((maxLeft + maxRight + 24576) > cursorX) {
				cursorX = maxLeft + maxRight + 24576;
				int playWidth = RICApp.getInstance()
						.getPlayWidthFixed() - 24576;
				if (cursorX > playWidth) {
					int diff = cursorX - playWidth;
					cursorX -= diff;
					maxLeft -= diff;
				}
			}
			break;

		}

		boolean ret = super.handleEvent(dest, eventID, component, data);

		switch (eventID) {

		// position the rows
		case 0:
			int rowHeight = 0;
			if (header != null)
				rowHeight += header.sizeY;
			for (int i = 0; i < count; i++) {
				if (slots[i] != null) {
					slots[i].setPosition(12288, rowHeight, 0);
					slots[i].setSize(maxLeft, slots[i].sizeY, 0);
					slots[i].clearFlags(2);
				}
				if (pages[i] != null) {
					pages[i].setPosition(12288, rowHeight, 0);
					pages[i].setSize(cursorX, pages[i].sizeY, 0);
					pages[i].clearFlags(2);
				}
				if (slots[i] != null || pages[i] != null)
					rowHeight += (pages[i] != null ? pages[i] : slots[i]).sizeY;
			}
			state = 750;
			index = 0;
			break;

		case 301: {

			Sprite hit = (Sprite) component;
			if (hit.state != 100) {
				AnimatedObject page = (AnimatedObject) component;
				if (hit.state == 60) header = page;
				else if ((100 < hit.state) && (hit.state <= 116)) {
					int index = hit.state - 101;
					if (pageOffsets[index] != 0) {
						pages[index] = page;
						page.setAnchor(pageOffsets[index]);
					} else page.flags |= 1;
				}
			}

		}
			break;

		}

		return ret;
	}
}
