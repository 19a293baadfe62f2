import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class WidgetGroup extends Sprite {

	protected int backColor;

	protected int borderColor;

	protected Image backImage;

	protected Sprite firstChild;


	protected Sprite lastChild;

	protected EntityList children;

	protected Sprite[] visibleChildren;

	protected int visibleCapacity;

	protected int visibleSize;

	protected EntityList removedChildren;

	public int[] bounds;

	public int width;

	public int height;

	public int[] screenBounds;

	public int clipX;

	public int clipY;

	public int clipWidth;

	public int clipHeight;

	public WidgetGroup() {
		bounds = new int[4];
		screenBounds = new int[4];
		RICApp rICApp = RICApp.instance;
		children = new EntityList(64);
		removedChildren = null;
		setBounds(0, 0, rICApp.getPlayWidthFixed(), rICApp.getPlayHeightFixed());
		sizeX = rICApp.getPlayWidthFixed();
		sizeY = rICApp.getPlayHeightFixed();
		clipX = 0;
		clipY = 0;
		clipWidth = rICApp.getPlayWidth();
		clipHeight = rICApp.getPlayHeight();
		flags |= 8;
	}

	protected final void quickSort(int begin, int end, EntityList entitySet) {
		int i = begin;
		int j = end;

		if (i < j) {

			// Two-element range.
			if (i == (j - 1)) {
				// Sort if items is out-of-order: given x,y; test x > y.
				int iIndex = i;
				int jIndex = j;

				Sprite i_ = entitySet.items[iIndex];
				Sprite j_ = entitySet.items[jIndex];

				if (i_.posZ > j_.posZ) {
					// Swap items
					entitySet.items[iIndex] = j_;
					entitySet.items[jIndex] = i_;
				}
			} else {
				// Select pivot midway between i and j.
				int pivotIndex = (i + j) >> 1;

				// Move the pivot item to the end of the list.
				Sprite pivot = entitySet.items[pivotIndex];
				entitySet.items[pivotIndex] = entitySet.items[j];
				entitySet.items[j] = pivot;

				while (i < j) {

					int lIndex = i;
					int rIndex = j;

					Sprite left = entitySet.items[lIndex];
					Sprite right = entitySet.items[rIndex];

					// Find the first item from the left that needs to
					// swap with the pivot item (bigger).
					while ((left.posZ <= pivot.posZ) && (i < j)) {
						i++;
						left = entitySet.items[i];
					}

					// Find the first item from the right that needs to
					// swap with the pivot item (smaller).
					while ((pivot.posZ <= right.posZ) && (i < j)) {
						j--;
						right = entitySet.items[j];
					}

					if (i < j) {
						// Swap items
						entitySet.items[i] = right;
						entitySet.items[j] = left;
					}

				}

				// Move the pivot item back to the middle. (i == j here.)
				entitySet.items[end] = entitySet.items[j];
				entitySet.items[j] = pivot;

				quickSort(begin, i - 1, entitySet);
				quickSort(j + 1, end, entitySet);
			}
		}
	}


	public final void setVisibleCapacity(int newCapacity) {
		if (newCapacity != visibleCapacity) {
			if (visibleChildren != null) {
				visibleChildren = null;
				visibleCapacity = 0;
			}
			if (newCapacity > 0) {
				visibleChildren = new Sprite[newCapacity];
				if (visibleChildren != null) {
					visibleCapacity = newCapacity;
				}
			}
		}
	}

	public final void sortChildren() {
		if (children.size <= 1) {
			return;
		}
		if ((flags & 8192) != 0) {
			quickSort(0, children.size - 1, children);
			flags &= -8193;
		}
	}

	public final void addChild(Sprite item) {
		if (removedChildren != null) {
			removedChildren.remove(item);
		}
		if (children.indexOf(item, 0) == -1) {
			children.add(item);
			item.layer = this;
			flags |= 8192;
			handleEvent(this, 301, item, 0);
		}
	}

	public final void removeFlagged() {
		int index = children.size - 1;
		Sprite item;
		RICApp rICApp = RICApp.instance;
		for (; index >= 0; index--) {
			if (((item = children.items[index]).flags & 1) != 0) {
				handleEvent(this, 302, item,
						0);
				if (rICApp.isCached(item))
					rICApp.uncacheObject(item);
				item.clearFlags(1);
				children.removeAt(index);
				if (removedChildren == null)
					removedChildren = new EntityList(64);
				removedChildren.add(item);
			}
		}
	}

	public final void disposeRemoved() {
		int index;
		Sprite item;
		RICApp rICApp = RICApp.instance;
		if (removedChildren != null) {
			index = removedChildren.size;
			while (--index >= 0) {
				if (!rICApp.isCached(item = removedChildren.items[index])) {
					removedChildren.remove(item);
					item.handleEvent(item, 98765432,
							null, 0);
				}
			}
		}
		for (index = children.size - 1; index >= 0; index--) {
			if (!rICApp.isCached(item = children.items[index])) {
				handleEvent(this, 302, item,
						0);
				item.handleEvent(item, 98765432, null,
						0);
				children.remove(item);
			}
		}
		if (removedChildren != null) {
			index = removedChildren.size;
			while (--index >= 0) {
				if (rICApp.isCached(item = removedChildren.items[index])) {
					removedChildren.remove(item);
					item.handleEvent(item, 98765432,
							null, 0);
					rICApp.uncacheObject(item);
				}
			}
			removedChildren.clear();
		}
		index = children.size - 1;
		for (; index >= 0; index--)
			if (rICApp.isCached(item = children.items[index])) {
				handleEvent(this, 302, item,
						0);
				item.handleEvent(item, 98765432, null,
						0);
				children.remove(item);
				rICApp.uncacheObject(item);
			}

		children.clear();
	}

	public final Sprite getFirstChild() {
		return firstChild;
	}

	public final Sprite getLastChild() {
		return lastChild;
	}

	final boolean overlapsClip(int x, int y, int width, int y2) {
		return Sprite
				.rectsOverlap(x, y, width, y2, screenBounds[0],
						screenBounds[2], screenBounds[1],
						screenBounds[3]);
	}

	public final void setBounds(int x, int y, int width, int height) {
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = width;
		bounds[3] = height;
		this.width = width - x;
		this.height = height - y;
		screenBounds[0] = posX;
		screenBounds[1] = posY;
		screenBounds[2] = screenBounds[0] + this.width;
		screenBounds[3] = screenBounds[1] + this.height;
	}

	public boolean handleEvent(Sprite item, int vent, Object pObject, int param) {

		return super.handleEvent(item, vent, pObject, param);
	}

	public void update(int timePassed) {
		Sprite object;
		int index = 0;
		int count = children.size;
		visibleSize = 0;
		for (; index < count; index++) {
			object = children.items[index];
			object.update(timePassed);
			if ((object.flags & 8) != 0) {
				visibleChildren[visibleSize] = object;
				visibleSize++;
			}
		}

		if ((flags & 8) != 0) {
			overlaps(null);
		}

		removeFlagged();
	}

	public int initialize(int mode) {
		return 100;
	}

	public void paintOverlay(Graphics g, int mode) {
	}

	public void paint(Graphics g) {
		Sprite object = null;
		int index = 0;
		int count = children.size;
		int rectx;
		
		rectx = bounds[0] >> 12;
		int recty = bounds[1] >> 12;
		int rectWidth = width >> 12;
		int rectHeight = height >> 12;
		
		screenBounds[0] = bounds[0] - posX;
		screenBounds[1] = bounds[1] - posY;
		screenBounds[2] = bounds[2] - posX;
		screenBounds[3] = bounds[3] - posY;
		g.setClip(rectx, recty, rectWidth, rectHeight);
		if ((flags & 32768) != 0
				&& ((backImage == null)
				|| (backImage.getHeight() < rectHeight) || (backImage
				.getWidth() < rectWidth))) {
			g.setColor(backColor);
			g.fillRect(rectx, recty, rectWidth, rectHeight);
		}

		if (backImage != null)
			g.drawImage(backImage, rectx, recty, 20);
		g.clipRect(clipX, clipY, clipWidth, clipHeight);
		for (; index < count; index++) {
			if (((object = children.items[index]).flags & 2) != 0) {
				if (((object.boundRight) > (screenBounds[0]))
						&& (object.boundLeft) < (screenBounds[2])
						&& ((object.boundBottom) > (screenBounds[1]))
						&& (object.boundTop) < (screenBounds[3])) {
					object.paint(g);
				}
			}
		}
		if ((flags & 65536) != 0) {
			g.setClip(rectx, recty, rectWidth, rectHeight);
			g.setColor(borderColor);
			g.drawRect(rectx, recty, rectWidth - 1, rectHeight - 1);
		}
	}

	public final boolean overlaps(Sprite widget) {
		Sprite object, object2;
		int scrActIndex, targetIndex;
		int index = 0;
		int count = visibleSize;
		for (; index < count; index++) {
			scrActIndex = (object = visibleChildren[index]).scratchX;
			targetIndex = index + 1;
			for (; targetIndex < count; targetIndex++) {
				object2 = visibleChildren[targetIndex];
				if (scrActIndex != object2.scratchX) {
					if (object.overlaps(object2)
							|| object2.overlaps(object)) {
						object.handleEvent(object,
								101, object2,
								0);
						object2.handleEvent(object2,
								101, object, 0);
					}
				}
			}
		}
		return true;
	}

	public void paintItem(Graphics g, Sprite item) {
	}
}
