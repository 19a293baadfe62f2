/**
 * A centered frame that stacks an optional icon, a body of text and a footer; its action pops it.
 * Children from event 301 are claimed by state: 1 becomes the body, 2 the footer, and 60 is
 * replaced by a newly built icon sprite. Each of these widens maxWidth, so all of them must arrive
 * before event 0 lays them out top to bottom, sizes the frame and centers it in the play area.
 */
public final class PairLayout extends Actor {

	protected Sprite icon;
	protected AnimatedObject body, footer;
	protected int iconId, iconAltId, iconFrame;
	protected byte[] pageData;
	protected int maxWidth, pageId;

	public PairLayout(int pageId, int iconId, int iconAltId, int iconFrame) {
		super(53264);
		this.iconId = iconId;
		this.iconAltId = iconAltId;
		this.iconFrame = iconFrame;
		pageData = null;
		this.pageId = pageId;
		flags |= 0x10000;
		flags &= ~0x400000;
		flags &= ~0x40000;
		backColor = 4210752;
		borderColor = 11375161;
	}

	/**
	 * Text comes from the bytes and no icon is built. Unlike the other constructor, this one does
	 * not clear 0x40000.
	 */
	public PairLayout(byte[] data) {
		super(53264);
		iconId = iconAltId = iconFrame = -1;
		pageData = data;
		pageId = -1;
		flags |= 0x10000;
		flags &= ~0x400000;
		backColor = 4210752;
		borderColor = 11375161;
	}

	public final void handleAction(int actionID) {
		RICApp.instance.popObject();
	}

	public final boolean handleEvent(Sprite dest, int eventID,
			Object component, int data) {
		RICApp app = RICApp.instance;
		switch (eventID) {

		// key press
		case 4: {
			// Returning here skips the superclass handling, so only the topmost object gets keys.
			if (app.activeObjects.size <= 0 || app.getTopObject() != this)
				return false;
			RICApp.getInstance().showHud = true;
		}
			break;

		}

		boolean ret = super.handleEvent(dest, eventID, component, data);

		switch (eventID) {

		// lay out icon, body and footer, then center the frame
		case 0: {
			int totalHeight = 12288;

			if (icon != null) {
				// Subtraction binds before >>, so the icon is centered: maxWidth 100 and an icon
				// 40 wide give 3 + 30 = 33 units.
				int xoffs = 12288 + (maxWidth - icon.sizeX >> 1);
				icon.setPosition(xoffs + icon.originOffsetX, 12288 + icon.originOffsetY, 0);
				totalHeight = 12288 + (icon.sizeY + 12288);
			}

			if (body != null) {
				// This parses as (maxHeight + 1) << 12. The body height reserves one line more
				// than lineCount.
				int pitch = body.font.maxHeight + 1 << 12;
				body.setPosition(12288, totalHeight, 0);
				body.setSize(maxWidth, (body.lineCount + 1) * pitch, 0);
				totalHeight += body.sizeY + 12288;
			}

			if (footer != null) {
				footer.setPosition(12288, totalHeight, 0);
				footer.setSize(maxWidth, footer.sizeY, 0);
				totalHeight += footer.sizeY;
			}

			// Three units of margin (12288) sit around and between the parts, so the width gets
			// six in all.
			setSize(maxWidth + 24576, totalHeight + 12288, 0);
			setPosition(app.getPlayWidthFixed() - sizeX >> 1,
					app.getPlayHeightFixed() - sizeY >> 1, 0);
			setBounds(posX, posY, posX + sizeX, posY + sizeY);
		}
		// falls through

		case 1:
			// Reached from case 0 by fall-through, so the bytes are released once layout is done.
			pageData = null;
			break;

		case 301: { // adding the icon, body and footer

			Sprite hit = (Sprite) component;
			switch (hit.state) {

			// the body text
			case 1:
				// Byte data wins over pageId. With neither, no body is kept and the child is
				// flagged with bit 1.
				if (pageData != null) {
					body = (AnimatedObject) component;
					body.loadFromBytes(pageData, true);
				} else if (pageId > 0) {
					body = (AnimatedObject) component;
					body.setTextById(pageId);
				}
				if (body != null) {
					body.arrange();
					if (body.sizeX > maxWidth)
						maxWidth = body.sizeX;
				} else
					hit.flags |= 1;
				break;

			case 2:
				footer = (AnimatedObject) component;
				if (footer.sizeX > maxWidth)
					maxWidth = footer.sizeX;
				break;

			case 60:
				if (iconId > 0) {
					icon = new Sprite(iconId, iconAltId);
					icon.initialize(0);
					if (iconFrame >= 0)
						icon.setFrameIndex(iconFrame);
					if (icon.sizeX > maxWidth)
						maxWidth = icon.sizeX;
					addChild(icon);
				}
				// The placeholder is flagged whether or not an icon was built.
				hit.flags |= 1;
				break;

			}
		}
			break;

		}

		return ret;
	}
}
