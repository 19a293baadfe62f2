/*
 * Holds a list of child Sprites and runs them as one layer. addChild skips duplicates, marks the
 * list for sorting by posZ and sends itself event 301. update updates each child, collects
 * children with flag 8 into colliders, tests their pairs when the group has flag 8, then moves
 * children with bit 1 into removedChildren with event 302. disposeRemoved tears down both lists
 * with event 98765432. paint clips to bounds, draws the background and border, and draws the
 * visible children that lie inside screenBounds. Positions are fixed-point with 12 fraction bits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class WidgetGroup extends Sprite {

	protected int backColor;

	protected int borderColor;

	protected Image backImage;

	protected Sprite leftSoftKey;


	protected Sprite rightSoftKey;

	protected EntityList children;

	/**
	 * Must be sized by setColliderCapacity to hold every child carrying flag 8, because update
	 * writes into it without growing it.
	 */
	protected Sprite[] colliders;

	protected int colliderCapacity;

	protected int colliderCount;

	protected EntityList removedChildren;

	/**
	 * Fixed-point left, top, right and bottom.
	 */
	public int[] bounds;

	public int width;

	public int height;

	/**
	 * Same order as bounds. paint rewrites it as bounds shifted by posX and posY and uses it to
	 * cull children.
	 */
	public int[] screenBounds;

	public int clipX;

	public int clipY;

	public int clipWidth;

	public int clipHeight;

	public WidgetGroup() {
		bounds = new int[4];
		screenBounds = new int[4];
		RICApp app = RICApp.instance;
		children = new EntityList(64);
		removedChildren = null;
		setBounds(0, 0, app.getPlayWidthFixed(), app.getPlayHeightFixed());
		sizeX = app.getPlayWidthFixed();
		sizeY = app.getPlayHeightFixed();
		clipX = 0;
		clipY = 0;
		clipWidth = app.getPlayWidth();
		clipHeight = app.getPlayHeight();
		flags |= 8;
	}

	/**
	 * In-place recursive sort of items begin to end by ascending posZ. The middle element is the
	 * pivot and is parked at the end. Two elements are just compared and swapped, e.g. posZ 5,2
	 * becomes 2,5.
	 */
	protected final void quickSort(int begin, int end, EntityList entitySet) {
		int i = begin;
		int j = end;

		if (i < j) {

			// Two-element range.
			if (i == (j - 1)) {
				// Sort if items is out-of-order: given x,y; test x > y.

				Sprite i_ = entitySet.items[i];
				Sprite j_ = entitySet.items[j];

				if (i_.posZ > j_.posZ) {
					// Swap items
					entitySet.items[i] = j_;
					entitySet.items[j] = i_;
				}
			} else {
				// Select pivot midway between i and j.
				int pivotIndex = (i + j) >> 1;

				// Move the pivot item to the end of the list.
				Sprite pivot = entitySet.items[pivotIndex];
				entitySet.items[pivotIndex] = entitySet.items[j];
				entitySet.items[j] = pivot;

				while (i < j) {


					Sprite left = entitySet.items[i];
					Sprite right = entitySet.items[j];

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


	/**
	 * A new array is made with no old entries kept; a capacity of 0 or less leaves colliders null.
	 */
	public final void setColliderCapacity(int newCapacity) {
		if (newCapacity != colliderCapacity) {
			if (colliders != null) {
				colliders = null;
				colliderCapacity = 0;
			}
			if (newCapacity > 0) {
				colliders = new Sprite[newCapacity];
				if (colliders != null) {
					colliderCapacity = newCapacity;
				}
			}
		}
	}

	public final void sortChildren() {
		if (children.size <= 1) {
			return;
		}
		// Sorting is deferred through flag 8192, which addChild sets, so one sort covers many
		// adds.
		if ((flags & 8192) != 0) {
			quickSort(0, children.size - 1, children);
			flags &= -8193;
		}
	}

	public final void addChild(Sprite item) {
		// A child added again is taken out of removedChildren so disposeRemoved will not dispose
		// it.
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
		// Walks backward so removeAt does not shift entries not yet visited.
		int index = children.size - 1;
		Sprite item;
		RICApp app = RICApp.instance;
		for (; index >= 0; index--) {
			if (((item = children.items[index]).flags & 1) != 0) {
				handleEvent(this, 302, item,
						0);
				if (app.isCached(item))
					app.uncacheObject(item);
				item.clearFlags(1);
				children.removeAt(index);
				if (removedChildren == null)
					removedChildren = new EntityList(64);
				removedChildren.add(item);
			}
		}
	}

	/**
	 * Four passes: uncached removed children, uncached current children, cached removed children,
	 * then cached current children, each sent event 98765432. Current children get event 302
	 * first, and cached ones are uncached afterwards. Both lists end empty.
	 */
	public final void disposeRemoved() {
		int index;
		Sprite item;
		RICApp app = RICApp.instance;
		if (removedChildren != null) {
			index = removedChildren.size;
			while (--index >= 0) {
				if (!app.isCached(item = removedChildren.items[index])) {
					removedChildren.remove(item);
					item.handleEvent(item, 98765432,
							null, 0);
				}
			}
		}
		for (index = children.size - 1; index >= 0; index--) {
			if (!app.isCached(item = children.items[index])) {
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
				if (app.isCached(item = removedChildren.items[index])) {
					removedChildren.remove(item);
					item.handleEvent(item, 98765432,
							null, 0);
					app.uncacheObject(item);
				}
			}
			removedChildren.clear();
		}
		index = children.size - 1;
		for (; index >= 0; index--)
			if (app.isCached(item = children.items[index])) {
				handleEvent(this, 302, item,
						0);
				item.handleEvent(item, 98765432, null,
						0);
				children.remove(item);
				app.uncacheObject(item);
			}

		children.clear();
	}

	public final Sprite getLeftSoftKey() {
		return leftSoftKey;
	}

	public final Sprite getRightSoftKey() {
		return rightSoftKey;
	}

	final boolean overlapsClip(int left, int right, int top, int bottom) {
		// The screenBounds entries are passed in left, right, top, bottom order to match the first
		// rectangle's argument order.
		return Sprite
				.rectsOverlap(left, right, top, bottom, screenBounds[0],
						screenBounds[2], screenBounds[1],
						screenBounds[3]);
	}

	public final void setBounds(int left, int top, int right, int bottom) {
		bounds[0] = left;
		bounds[1] = top;
		bounds[2] = right;
		bounds[3] = bottom;
		this.width = right - left;
		this.height = bottom - top;
		// Anchored at posX and posY here; paint later recomputes this from bounds.
		screenBounds[0] = posX;
		screenBounds[1] = posY;
		screenBounds[2] = screenBounds[0] + this.width;
		screenBounds[3] = screenBounds[1] + this.height;
	}

	public boolean handleEvent(Sprite item, int event, Object data, int param) {

		return super.handleEvent(item, event, data, param);
	}

	public void update(int timePassed) {
		Sprite object;
		int index = 0;
		int count = children.size;
		colliderCount = 0;
		for (; index < count; index++) {
			object = children.items[index];
			object.update(timePassed);
			// Flag 8 on a child makes it a collider for this frame; the group's own flag 8, set in
			// the constructor, enables the pair test.
			if ((object.flags & 8) != 0) {
				colliders[colliderCount] = object;
				colliderCount++;
			}
		}

		if ((flags & 8) != 0) {
			overlaps(null);
		}

		// Removal comes after the collision pass, so flagged children still take part in this
		// frame.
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
		
		// Children are culled against these view-space edges. The tests are strict, so a child
		// that only touches an edge is not drawn.
		screenBounds[0] = bounds[0] - posX;
		screenBounds[1] = bounds[1] - posY;
		screenBounds[2] = bounds[2] - posX;
		screenBounds[3] = bounds[3] - posY;
		g.setClip(rectx, recty, rectWidth, rectHeight);
		// Filled only with flag 32768 set and the image missing or smaller than the area in either
		// dimension.
		if ((flags & 32768) != 0
				&& ((backImage == null)
				|| (backImage.getHeight() < rectHeight) || (backImage
				.getWidth() < rectWidth))) {
			g.setColor(backColor);
			g.fillRect(rectx, recty, rectWidth, rectHeight);
		}

		if (backImage != null)
			g.drawImage(backImage, rectx, recty, Graphics.TOP | Graphics.LEFT);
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
		// The clip is reset to the full bounds before the border is drawn. The -1 keeps the right
		// and bottom lines inside the area.
		if ((flags & 65536) != 0) {
			g.setClip(rectx, recty, rectWidth, rectHeight);
			g.setColor(borderColor);
			g.drawRect(rectx, recty, rectWidth - 1, rectHeight - 1);
		}
	}

	public final boolean overlaps(Sprite widget) {
		Sprite object, object2;
		int mask, targetIndex;
		int index = 0;
		int count = colliderCount;
		// Each unordered pair is tested once, and pairs with equal collisionMask are skipped. An
		// overlap found from either side sends event 101 to both, each receiving the other as
		// data.
		for (; index < count; index++) {
			mask = (object = colliders[index]).collisionMask;
			targetIndex = index + 1;
			for (; targetIndex < count; targetIndex++) {
				object2 = colliders[targetIndex];
				if (mask != object2.collisionMask) {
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
