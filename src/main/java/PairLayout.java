public final class PairLayout extends Actor {

	protected Sprite header;
	protected AnimatedObject leftPage, rightPage;
	protected int width2, height2, gravity;
	protected byte[] pageData;
	protected int maxWidth, pageId;

	public PairLayout(int pageId, int imageWidth, int imageHeight, int subState) {
		super(53264);
		width2 = imageWidth;
		height2 = imageHeight;
		gravity = subState;
		pageData = null;
		this.pageId = pageId;
		flags |= 0x10000;
		flags &= ~0x400000;
		flags &= ~0x40000;
		backColor = 4210752;
		borderColor = 11375161;
	}

	public PairLayout(byte[] data) {
		super(53264);
		width2 = height2 = gravity = -1;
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
		RICApp game = RICApp.instance;
		switch (eventID) {

		// key press
		case 4: {
			if (game.activeObjects.size <= 0 || game.getTopObject() != this)
				return false;
			RICApp.getInstance().showHud = true;
		}
			break;

		}

		boolean ret = super.handleEvent(dest, eventID, component, data);

		switch (eventID) {

		// lay out header and pages, then center the frame
		case 0: {
			int totalHeight = 12288;

			if (header != null) {
				int xoffs = 12288 + (maxWidth - header.sizeX >> 1);
				header.setPosition(xoffs + header.originOffsetX, 12288 + header.originOffsetY, 0);
				totalHeight = 12288 + (header.sizeY + 12288);
			}

			if (leftPage != null) {
				int pitch = leftPage.anchorTop.maxHeight + 1 << 12;
				leftPage.setPosition(12288, totalHeight, 0);
				leftPage.setSize(maxWidth, (leftPage.linkId + 1) * pitch, 0);
				totalHeight += leftPage.sizeY + 12288;
			}

			if (rightPage != null) {
				rightPage.setPosition(12288, totalHeight, 0);
				rightPage.setSize(maxWidth, rightPage.sizeY, 0);
				totalHeight += rightPage.sizeY;
			}

			setSize(maxWidth + 24576, totalHeight + 12288, 0);
			setPosition(game.getPlayWidthFixed() - sizeX >> 1,
					game.getPlayHeightFixed() - sizeY >> 1, 0);
			setBounds(posX, posY, posX + sizeX, posY + sizeY);
		}
		// falls through

		case 1:
			pageData = null;
			break;

		case 301: { // adding pages for display

			Sprite hit = (Sprite) component;
			switch (hit.state) {

			// initializing page
			case 1:
				if (pageData != null) {
					leftPage = (AnimatedObject) component;
					leftPage.loadFromBytes(pageData, true);
				} else if (pageId > 0) {
					leftPage = (AnimatedObject) component;
					leftPage.setFrame(pageId);
				}
				if (leftPage != null) {
					leftPage.arrange();
					if (leftPage.sizeX > maxWidth)
						maxWidth = leftPage.sizeX;
				} else
					hit.flags |= 1;
				break;

			case 2:
				rightPage = (AnimatedObject) component;
				if (rightPage.sizeX > maxWidth)
					maxWidth = rightPage.sizeX;
				break;

			case 60:
				if (width2 > 0) {
					header = new Sprite(width2, height2);
					header.initialize(0);
					if (gravity >= 0)
						header.setFrameIndex(gravity);
					if (header.sizeX > maxWidth)
						maxWidth = header.sizeX;
					addChild(header);
				}
				hit.flags |= 1;
				break;

			}
		}
			break;

		}

		return ret;
	}
}
