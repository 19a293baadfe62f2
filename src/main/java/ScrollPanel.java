public class ScrollPanel extends MapLevel {

	public Sprite listener;
	private Sprite parent;
	private byte[] pageData;
	private int startPage, targetPage;
	private int maxScroll;
	private int subOffset;

	private Sprite topFrame, bottomFrame;

	protected AnimatedObject page;
	protected int scrollOffset;

	public ScrollPanel(int pageStart, int pageEnd) {
		super(57360);
		flags |= 0x8000;
		startPage = pageStart;
		targetPage = pageEnd;
	}

	public ScrollPanel(int nextScreen, byte[] paperData, Sprite hud) {
		super(nextScreen);
		flags |= 0x8000;
		targetPage = startPage = -1;
		pageData = paperData;
		parent = hud;
	}

	public ScrollPanel(int canvasSize, Sprite callback) {
		super(canvasSize);
		flags |= 0x8000;
		targetPage = startPage = -1;
		listener = callback;
	}

	protected final void resetScroll() {
		if (maxScroll == 0) return;
		scrollOffset = subOffset = 0;
		flags &= ~0x300000;
		bottomFrame.flags &= ~2;
		topFrame.flags |= 2;
		page.setOffset(0, scrollOffset);
	}

	public boolean handleEvent(Sprite dest, int eventID, Object component,
			int data) {
		switch (eventID) {

		case 1:
			pageData = null;
			if (parent != null)
				parent.handleEvent(parent, 1601, this, 0);
			break;

		// key press
		case 4: {
			RICApp game = RICApp.instance;
			if (game.activeObjects.size > 0 && game.getTopObject() == this) {
				// scripted case
				if (listener != null) {
					listener.handleEvent(listener, 1602, this, data);
					break;
				}
				// unscripted default
				flags &= ~0x300000;
				if ((data & 0xa0000) != 0 && rightSoftKey != null
						|| (data & 0x41020) != 0 && leftSoftKey != null) {
					if (this.targetPage == 241)
						game.pendingTransition = 7;
					game.popObject();
				} else {
					if ((data & 0x10100) != 0) {
						flags |= 0x100000;
					} else if ((data & 0x8004) != 0) {
						flags |= 0x200000;
						break;
					}
				}
			}
		}
			break;

		case 5:
		case 7: // stop scrolling
			flags &= ~0x300000;
			subOffset = 0;
			break;

		case 301:

			Sprite spr = (Sprite) component;
			if (spr.state == 1) { // the scrolled page
				page = (AnimatedObject) component;
				if (startPage != -1)
					page.setFrame(startPage);
				else { // load from the bytes given to the constructor
					page.loadFromBytes(pageData, true);
					pageData = null;
				}
				int gap = ((page.flags & 0x100000) != 0) ? page.speedY
						: 1;
				int pitch = page.anchorTop.maxHeight + gap;
				maxScroll = page.linkId * pitch - gap
						- (page.sizeY >> 12);
				if (maxScroll < 0) // page fits without scrolling
					maxScroll = 0;
			} else if (spr.state == 1111) {
				((AnimatedObject) component).setFrame(targetPage);
			} else if (spr.state == 4) { // scroll top frame
				topFrame = (Sprite) component;
				if (maxScroll == 0)
					topFrame.flags &= ~2;
			} else if (spr.state == 5) { // scroll bottom frame
				bottomFrame = (Sprite) component;
				bottomFrame.flags &= ~2;
			}

			break;

		}

		return super.handleEvent(dest, eventID, component, data);
	}

	public void update(int time) {
		if (maxScroll == 0)
			return;

		time = subOffset + (((time * 50) << 12) >> 10);
		if ((flags & 0x100000) != 0) { // scrolling down
			scrollOffset -= time >> 12;
			subOffset = time & 0xfff;
			if (scrollOffset <= -maxScroll) {
				scrollOffset = -maxScroll;
				subOffset = 0;
				flags &= ~0x300000;
				topFrame.flags &= ~2;
			}

			if (scrollOffset != 0)
				bottomFrame.flags |= 2;
			page.setOffset(0, scrollOffset);
		} else if ((flags & 0x200000) != 0) { // scrolling up
			scrollOffset += time >> 12;
			subOffset = time & 0xfff;
			if (scrollOffset >= 0) {
				scrollOffset = subOffset = 0;
				flags &= ~0x300000;
				bottomFrame.flags &= ~2;
			}

			if (maxScroll != 0)
				topFrame.flags |= 2;
			page.setOffset(0, scrollOffset);
		}
	}
}
