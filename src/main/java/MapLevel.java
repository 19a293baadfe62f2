/*
 * Loads a level from a byte resource in resumable steps, turning each 24-byte entity record into a
 * sprite, a text object or an invisible area added as a child, and then sorting, pruning and
 * picking a first selection. runLoadStep returns the next step, which also serves as a 0 to 100
 * progress value. initialize drives it one step per call or straight to the end, depending on bit
 * 0x40000. Entities with a non-zero tileId are kept in a list ordered by tileId, and nextEntity
 * and previousEntity cycle through that list once update has run. Reserved state values mark the
 * two soft-key entities.
 */
import javax.microedition.lcdui.Graphics;

public class MapLevel extends WidgetGroup {
	
	/**
	 * Raw level bytes, taken from the app's cache or freshly loaded. Steps 0 and 1 read them and
	 * step 95 drops them, so loading again must start from step 0.
	 */
	protected byte[] data;
	protected int mapImageId;
	/**
	 * Index into app.levelIds and levelData whose id matches resourceId, or -1 when the level is
	 * loaded from its resource instead.
	 */
	protected int cachedSlot;
	/**
	 * entityCount comes from header byte 21, so a level has at most 255 entities. entityIndex
	 * counts the records already done, and entityOffset is the byte position of the next 24-byte
	 * record, which starts at 24, just past the header.
	 */
	protected int entityCount;
	protected int entityIndex;
	protected int entityOffset;
	/**
	 * Held back until initialize reaches step 100 and only then copied to leftSoftKey, so the left
	 * soft key appears only after loading has finished.
	 */
	protected Sprite pendingLeftSoftKey;
	/**
	 * initialize checks this after every step: a negative value pops this object, and a positive
	 * one flushes all objects and is handed to app.pendingTransition.
	 */
	protected int exitCode;
	/**
	 * Entities with a non-zero tileId, kept in ascending tileId order by addSorted.
	 */
	protected EntityList selectables;
	protected Sprite selection;
	/** Id bases: entities whose id lies in [base, 2 * base) for one of them start hidden; refreshLinks shows base + the selected item's state. */
	protected int[] hiddenIdBases;
	
	public MapLevel(final int resourceId) {
		this.hiddenIdBases = new int[4];
		this.resourceId = resourceId;
		this.cachedSlot = -1;
		this.hiddenIdBases[0] = 26000;
		this.hiddenIdBases[1] = 27000;
		this.hiddenIdBases[2] = 28000;
		this.hiddenIdBases[3] = 29000;
		// Clearing bit 0x20000 keeps selection cycling off until the first update. Bit 0x40000
		// makes initialize run one load step per call and turns on the progress bar and the grey
		// font.
		this.flags &= 0xFFFDFFFF;
		this.flags |= 0x40000;
	}
	
	/**
	 * Scans the children from last to first, so if several match, the one nearest the end wins.
	 * Sprites with a non-zero tileId are never returned.
	 */
	public final Sprite findEntityById(final int state) {
		int count = this.children.size;
		while (--count >= 0) {
			final Sprite sprite;
			if ((sprite = this.children.items[count]).state == state && sprite.tileId == 0) {
				return sprite;
			}
		}
		return null;
	}
	
	/**
	 * Inserts before the first item with a larger tileId, so equal tileIds keep their insertion
	 * order. For example, adding tileId 3 to [1, 3, 5] places it at index 2, giving [1, 3, 3, 5].
	 */
	public final void addSorted(final Sprite sprite) {
		if (this.selectables == null) {
			this.selectables = new EntityList();
		}
		for (int count = this.selectables.size, i = 0; i < count; ++i) {
			final Sprite sprite2;
			if ((sprite2 = this.selectables.items[i]).tileId > sprite.tileId) {
				this.selectables.insert(sprite, i);
				return;
			}
		}
		this.selectables.add(sprite);
	}
	
	public Sprite nextEntity() {
		// Bit 0x20000 stays clear until update has run once; before that the current selection is
		// returned unchanged.
		if ((this.flags & 0x20000) == 0x0) {
			return this.selection;
		}
		if (this.selectables != null) {
			if (this.selectables.size <= 0) {
				return null;
			}
			// The start index ends the loop after one full lap, so if no other entity qualifies,
			// the selection comes back to where it began.
			final int start = this.selectables.indexOf(this.selection, 0);
			int index;
			// step forward, skipping entities that are not selectable or are hidden
			do {
				// Wraps past the end: with 3 items and the selection at index 2, index becomes 3,
				// which equals size, so it resets to 0.
				if ((index = this.selectables.indexOf(this.selection, 0) + 1) == this.selectables.size) {
					index = 0;
				}
				this.selection = this.selectables.items[index];
			} while (index != start && ((this.selection.flags & 0x2) == 0x0 || (this.selection.flags & 0x10) != 0x0));
		}
		return this.selection;
	}
	
	public Sprite previousEntity() {
		if ((this.flags & 0x20000) == 0x0) {
			return this.selection;
		}
		if (this.selectables != null) {
			if (this.selectables.size <= 0) {
				return null;
			}
			final int start = this.selectables.indexOf(this.selection, 0);
			int index;
			// step backward, skipping entities that are not selectable or are hidden
			do {
				// Wraps below zero: from index 0 the step goes to size - 1.
				if ((index = this.selectables.indexOf(this.selection, 0) - 1) <= -1) {
					index = this.selectables.size - 1;
				}
				this.selection = this.selectables.items[index];
			} while (index != start && ((this.selection.flags & 0x2) == 0x0 || (this.selection.flags & 0x10) != 0x0));
		}
		return this.selection;
	}
	
	public void update(final int elapsed) {
		super.update(elapsed);
		// Set after every update, which enables nextEntity and previousEntity from the first frame
		// on.
		this.flags |= 0x20000;
	}
	
	/**
	 * Runs one load step and returns the next one. Step 0 reads the header, step 1 loads one
	 * entity per call, then 85 sorts, 90 prunes, 95 finishes resources, 99 picks the first
	 * selection and 100 means done. A return of -1 means failure.
	 */
	public final int runLoadStep(int step) {
		final RICApp app = RICApp.instance;
		Sprite sprite = null;
		// Any value strictly between 1 and 85 is a progress figure returned during entity loading,
		// so it maps back to step 1; the real position is kept in entityIndex.
		if (1 < step && step < 85) {
			step = 1;
		}
		switch (step) {
			case 0: {
				this.cachedSlot = -1;
				for (int i = 0; i < 32; ++i) {
					if (app.levelIds[i] == this.resourceId) {
						this.cachedSlot = i;
						break;
					}
				}
				if (this.cachedSlot >= 0) {
					this.data = app.levelData[this.cachedSlot];
				} else {
					if ((this.data = RICApp.loadResource(this.resourceId)) == null) {
						return -1;
					}
				}
				// Header fields are big-endian. Bytes 12-13 hold the width and 14-15 the height in
				// pixels, and both are shifted left 12 into the fixed-point units used for sizes
				// and positions.
				final int width = (this.data[12] & 0xFF) << 8 | (this.data[13] & 0xFF);
				final int height = (this.data[14] & 0xFF) << 8 | (this.data[15] & 0xFF);
				this.sizeX = width << 12;
				this.sizeY = height << 12;
				final int centerX = (this.data[7] & 0xFF) << 8 | (this.data[8] & 0xFF);
				final int centerY = (this.data[9] & 0xFF) << 8 | (this.data[10] & 0xFF);
				// A map smaller than the play area on either axis is centered on the header point.
				// For example, width 100 with centerX 60 gives horizontal bounds from pixel 10 to
				// 110.
				if (width << 12 < app.getPlayWidthFixed() || height << 12 < app.getPlayHeightFixed()) {
					this.setBounds(centerX - (width >> 1) << 12, centerY - (height >> 1) << 12, centerX + (width >> 1) << 12, centerY + (height >> 1) << 12);
				}
				// Bytes 2-5 hold the background image id. A value of zero or less means no image,
				// and bit 0x80000 skips loading it.
				this.mapImageId = (this.data[2] << 24 & 0xFF000000 | this.data[3] << 16 & 0xFF0000 | this.data[4] << 8 & 0xFF00 | this.data[5] << 0 & 0xFF);
				if (this.mapImageId > 0 && (this.flags & 0x80000) == 0x0) {
					this.backImage = app.loadImage(this.mapImageId, 0);
				}
				this.entityOffset = 24;
				this.entityCount = (this.data[21] & 0xFF);
				this.entityIndex = 0;
				step = 1;
				break;
			}
			case 1: {
				if (this.entityIndex >= this.entityCount) {
					step = 85;
					break;
				}
				int extraFlags = 0;
				// Record layout: bytes 0-1 state, 2-5 resource, 6 kind, 7-10 center x and y, 11
				// signed depth, 12-15 size, 16-17 tileId, 18-20 tint, 21 frame or alignment, 22-23
				// text spacing.
				final int entityRes = this.data[this.entityOffset + 2] << 24 & 0xFF000000 | this.data[this.entityOffset + 3] << 16 & 0xFF0000 | this.data[this.entityOffset + 4] << 8 & 0xFF00 | this.data[this.entityOffset + 5] << 0 & 0xFF;
				if (this.data[this.entityOffset + 6] == 2) {
					(sprite = new Sprite(entityRes, -1)).initialize(0);
					// A sprite whose resource gives zero width or height loses bit 0x20.
					if (sprite.sizeX == 0 || sprite.sizeY == 0) {
						sprite.flags &= 0xFFFFFFDF;
					}
					sprite.setFrameIndex(this.data[this.entityOffset + 21] & 0xFF);
					final int centerX = (this.data[this.entityOffset + 7] & 0xFF) << 8 | (this.data[this.entityOffset + 8] & 0xFF);
					final int centerY = (this.data[this.entityOffset + 9] & 0xFF) << 8 | (this.data[this.entityOffset + 10] & 0xFF);
					final byte depth = this.data[this.entityOffset + 11];
					// The record gives the center in pixels. Subtracting half the sprite size,
					// corrected by its origin offset and converted to pixels, gives the position
					// that is set.
					sprite.setPosition(centerX - ((sprite.sizeX >> 1) - sprite.originOffsetX >> 12) << 12, centerY - ((sprite.sizeY >> 1) - sprite.originOffsetY >> 12) << 12, depth << 12);
				} else if (this.data[this.entityOffset + 6] == 3 || this.data[this.entityOffset + 6] == 4) {
					// For kinds 3 and 4, the upper 16 bits of the resource pick the font and the
					// lower 16 bits hold the string id.
					final Sprite font = app.getFontFor(entityRes >> 16 & 0xFFFF);
					final int objWidth = (this.data[this.entityOffset + 12] & 0xFF) << 8 | (this.data[this.entityOffset + 13] & 0xFF);
					final int objHeight = (this.data[this.entityOffset + 14] & 0xFF) << 8 | (this.data[this.entityOffset + 15] & 0xFF);
					(sprite = new AnimatedObject(font, objHeight > font.maxHeight << 1)).setSize(objWidth << 12, objHeight << 12, 0);
					sprite.setPosition(((this.data[this.entityOffset + 7] & 0xFF) << 8 | (this.data[this.entityOffset + 8] & 0xFF)) - (objWidth >> 1) << 12, ((this.data[this.entityOffset + 9] & 0xFF) << 8 | (this.data[this.entityOffset + 10] & 0xFF)) - (objHeight >> 1) << 12, this.data[this.entityOffset + 11] << 12);
					final int letterSpacing = this.data[this.entityOffset + 22] & 0xFF;
					final int lineGap = this.data[this.entityOffset + 23] & 0xFF;
					// A value of 128 in byte 22 or 23 keeps the default; any other value overrides
					// it and sets the matching flag bit.
					if (letterSpacing != 128) {
						sprite.flags |= 0x80000;
						((AnimatedObject)sprite).letterSpacing = letterSpacing;
					}
					if (lineGap != 128) {
						sprite.flags |= 0x100000;
						((AnimatedObject)sprite).lineGap = lineGap;
					}
					// Byte 21 packs the horizontal alignment in its low nibble and the vertical
					// alignment in its high nibble.
					final int alignX = this.data[this.entityOffset + 21] & 0xF;
					final int alignY = this.data[this.entityOffset + 21] >> 4 & 0xF;
					((AnimatedObject)sprite).alignX = (short)alignX;
					((AnimatedObject)sprite).alignY = (short)alignY;
					if (this.data[this.entityOffset + 6] == 4) {
						sprite.flags |= 0x4000;
					}
					int tint;
					// A zero tint leaves the object's own colour unchanged.
					if ((tint = (this.data[this.entityOffset + 18] << 16 & 0xFF0000 | this.data[this.entityOffset + 19] << 8 & 0xFF00 | this.data[this.entityOffset + 20] & 0xFF)) != 0) {
						((AnimatedObject)sprite).tint = tint;
					}
					int stringId;
					// 65535 in the low half means no string, and only positive ids set any text.
					if ((stringId = (entityRes & 0xFFFF)) == 65535) {
						stringId = -1;
					}
					if (stringId > 0) {
						((AnimatedObject)sprite).setTextById(stringId);
					}
					extraFlags |= 0x8000000;
				} else if (this.data[this.entityOffset + 6] == 5) {
					// Kind 5 is an invisible sized area. Further down it gets a tileId from bytes
					// 16-17 and bit 0x2, which makes it a selection target.
					sprite = new Sprite();
					final int areaWidth = (this.data[this.entityOffset + 12] & 0xFF) << 8 | (this.data[this.entityOffset + 13] & 0xFF);
					final int areaHeight = (this.data[this.entityOffset + 14] & 0xFF) << 8 | (this.data[this.entityOffset + 15] & 0xFF);
					sprite.setSize(areaWidth << 12, areaHeight << 12, 0);
					sprite.setPosition(((this.data[this.entityOffset + 7] & 0xFF) << 8 | (this.data[this.entityOffset + 8] & 0xFF)) - (areaWidth >> 1) << 12, ((this.data[this.entityOffset + 9] & 0xFF) << 8 | (this.data[this.entityOffset + 10] & 0xFF)) - (areaHeight >> 1) << 12, this.data[this.entityOffset + 11] << 12);
					extraFlags |= 0x8000000;
				}
				if (sprite != null) {
					final int state = (this.data[this.entityOffset + 0] << 8 & 0xFF00) | (this.data[this.entityOffset + 1] & 0xFF);
					sprite.state = state;
					// Clearing bit 0x2 makes nextEntity and previousEntity skip the entity. The
					// two soft-key states are set aside here, and a state inside a hidden id range
					// loses the bit as well.
					if (state == 31111) {
						this.pendingLeftSoftKey = sprite;
						sprite.flags &= 0xFFFFFFFD;
					} else if (state == 32222) {
						this.rightSoftKey = sprite;
						sprite.flags &= 0xFFFFFFFD;
					} else {
						for (int k = 3; k >= 0; --k) {
							// Example: state 26005 with base 26000 gives 26005 - 5 = 26000, which
							// equals the base, so the entity starts hidden.
							if (state - state % this.hiddenIdBases[k] == this.hiddenIdBases[k]) {
								sprite.flags &= 0xFFFFFFFD;
								break;
							}
						}
					}
					// Bit 0x2 is set after the state checks, so kind-5 areas stay eligible for
					// selection whatever their state.
					if (this.data[this.entityOffset + 6] == 5) {
						sprite.tileId = ((this.data[this.entityOffset + 16] << 8 & 0xFF00) | (this.data[this.entityOffset + 17] & 0xFF));
						sprite.flags |= 0x2;
					}
					sprite.flags |= extraFlags;
					this.addChild(sprite);
					// Only entities with a non-zero tileId join the selectable list.
					if (sprite.tileId != 0) {
						this.addSorted(sprite);
					}
					this.entityOffset += 24;
					++this.entityIndex;
					// entity loading covers progress 1..84
					step = 1 + 79 * this.entityIndex / this.entityCount;
					// Example: with 10 entities, the value after the fifth one is 1 + 395 / 10 =
					// 40, and after the last it is 80.
					if (step >= 85) {
						step = 84;
					}
					break;
				}
				// An unknown kind byte creates no sprite and ends loading with -1, leaving
				// entityIndex unchanged.
				return -1;
			}
			case 85: {
				// Bit 0x2000 is set before the children are sorted.
				this.flags |= 0x2000;
				this.sortChildren();
				step = 90;
				break;
			}
			case 90: {
				this.removeFlagged();
				step = 95;
				break;
			}
			case 95: {
				if ((this.flags & 0x40000) != 0x0) {
					app.ensureGreyFont();
				}
				// Drops this reference to the level bytes; a cached copy still stays in
				// app.levelData.
				this.data = null;
				step = 99;
				break;
			}
			case 99: {
				// The list is sorted, so the first selection is the entity with the lowest tileId.
				if (this.selectables != null && this.selectables.size > 0) {
					this.selection = this.selectables.items[0];
				} else {
					this.selection = null;
				}
				step = 100;
				break;
			}
			default: {
				break;
			}
		}
		return step;
	}
	
	public int initialize(int step) {
		final RICApp app = RICApp.instance;
		// If this object is already on the app's object stack, it is reported as fully loaded
		// without running any step.
		if (app.containsObject(this)) {
			return 100;
		}
		do {
			step = this.runLoadStep(step);
			if (this.exitCode < 0) {
				app.popObject();
				return -1;
			}
			if (this.exitCode > 0) {
				app.flushObjects();
				app.pendingTransition = this.exitCode;
				return -1;
			}
		} while ((this.flags & 0x40000) == 0x0 && step != 100 && step != -1);
		if (step == 100) {
			this.leftSoftKey = this.pendingLeftSoftKey;
		}
		return step;
	}
	
	public final void paintOverlay(final Graphics graphics, final int progress) {
		// 262144 is bit 0x40000, the same bit that makes loading run one step per call.
		if (this.hasFlag(262144)) {
			RICApp.instance.drawProgressBar(graphics, progress, 4210943, 65);
		}
	}
	
	public boolean handleEvent(final Sprite sprite, final int event, final Object o, final int param) {
		// Event 302 removes the given sprite from the selectable list, and event 1 releases the
		// background image. Both are then passed on to the superclass.
		if (event == 302) {
			if (this.selectables != null) {
				this.selectables.remove((Sprite)o);
			}
		} else if (event == 1 && this.backImage != null) {
			RICApp.instance.releaseImage(this.backImage);
			this.backImage = null;
		}
		return super.handleEvent(sprite, event, o, param);
	}
}
