/**
 * A panel that shows one page of text and scrolls it up and down while a direction key is held.
 * Event 301 hands it its children by state: the page (1), whose line metrics set maxScroll; a
 * title (1111); and two marks shown when more text lies below (4) or above (5). Keys set bit
 * 0x100000 to scroll down or 0x200000 to scroll up. update then moves the page by elapsed time
 * until it reaches an end or event 5 or 7 stops it. A listener passed to the constructor receives
 * every key press in place of the default handling.
 */
public class ScrollPanel extends MapLevel {

	public Sprite listener;
	private Sprite closeListener;
	private byte[] pageData;
	private int bodyId, titleId;
	/**
	 * The farthest scroll, in pixels. scrollOffset stays within [-maxScroll, 0], and subOffset
	 * keeps the 1/4096-pixel fraction between frames.
	 */
	private int maxScroll;
	private int subOffset;

	private Sprite moreBelowMark, moreAboveMark;

	protected AnimatedObject page;
	protected int scrollOffset;

	public ScrollPanel(int bodyId, int titleId) {
		super(57360);
		flags |= 0x8000;
		this.bodyId = bodyId;
		this.titleId = titleId;
	}

	public ScrollPanel(int resourceId, byte[] text, Sprite closeListener) {
		super(resourceId);
		flags |= 0x8000;
		titleId = bodyId = -1;
		pageData = text;
		this.closeListener = closeListener;
	}

	public ScrollPanel(int resourceId, Sprite listener) {
		super(resourceId);
		flags |= 0x8000;
		titleId = bodyId = -1;
		this.listener = listener;
	}

	/**
	 * Expects the page and both marks to have been delivered already.
	 */
	protected final void resetScroll() {
		if (maxScroll == 0) return;
		scrollOffset = subOffset = 0;
		flags &= ~0x300000;
		moreAboveMark.flags &= ~2;
		moreBelowMark.flags |= 2;
		page.setOffset(0, scrollOffset);
	}

	public boolean handleEvent(Sprite dest, int eventID, Object component,
			int data) {
		switch (eventID) {

		case 1:
			pageData = null;
			if (closeListener != null)
				closeListener.handleEvent(closeListener, 1601, this, 0);
			break;

		// key press
		case 4: {
			RICApp app = RICApp.instance;
			if (app.activeObjects.size > 0 && app.getTopObject() == this) {
				// scripted case
				if (listener != null) {
					listener.handleEvent(listener, 1602, this, data);
					break;
				}
				// unscripted default
				flags &= ~0x300000;
				// A soft-key bit closes the panel only when that soft key exists. Otherwise
				// 0x10100 scrolls down and 0x8004 scrolls up.
				if ((data & 0xa0000) != 0 && rightSoftKey != null
						|| (data & 0x41020) != 0 && leftSoftKey != null) {
					if (this.titleId == 241)
						app.pendingTransition = 7;
					app.popObject();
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
				if (bodyId != -1)
					page.setTextById(bodyId);
				else { // load from the bytes given to the constructor
					page.loadFromBytes(pageData, true);
					pageData = null;
				}
				int gap = ((page.flags & 0x100000) != 0) ? page.lineGap
						: 1;
				int pitch = page.font.maxHeight + gap;
				// For example, 20 lines of height 10 with gap 1 make 219 pixels; a page 100 pixels
				// tall leaves maxScroll at 119.
				maxScroll = page.lineCount * pitch - gap
						- (page.sizeY >> 12);
				if (maxScroll < 0) // page fits without scrolling
					maxScroll = 0;
			} else if (spr.state == 1111) {
				((AnimatedObject) component).setTextById(titleId);
			} else if (spr.state == 4) { // mark of more text below
				moreBelowMark = (Sprite) component;
				// If this mark arrives before the page, maxScroll is still 0 and the mark stays
				// hidden.
				if (maxScroll == 0)
					moreBelowMark.flags &= ~2;
			} else if (spr.state == 5) { // mark of more text above
				moreAboveMark = (Sprite) component;
				moreAboveMark.flags &= ~2;
			}

			break;

		}

		return super.handleEvent(dest, eventID, component, data);
	}

	public void update(int time) {
		if (maxScroll == 0)
			return;

		// The speed is 50 pixels per 1024 time units, counted in 1/4096 pixels. A time of 20 adds
		// 4000, less than one pixel, so it carries over; the next 20 makes 8000, which moves one
		// pixel and leaves 3904.
		time = subOffset + (((time * 50) << 12) >> 10);
		if ((flags & 0x100000) != 0) { // scrolling down
			scrollOffset -= time >> 12;
			subOffset = time & 0xfff;
			if (scrollOffset <= -maxScroll) {
				scrollOffset = -maxScroll;
				subOffset = 0;
				flags &= ~0x300000;
				moreBelowMark.flags &= ~2;
			}

			if (scrollOffset != 0)
				moreAboveMark.flags |= 2;
			page.setOffset(0, scrollOffset);
		} else if ((flags & 0x200000) != 0) { // scrolling up
			scrollOffset += time >> 12;
			subOffset = time & 0xfff;
			if (scrollOffset >= 0) {
				scrollOffset = subOffset = 0;
				flags &= ~0x300000;
				moreAboveMark.flags &= ~2;
			}

			if (maxScroll != 0)
				moreBelowMark.flags |= 2;
			page.setOffset(0, scrollOffset);
		}
	}
}
