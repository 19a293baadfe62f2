/**
 * Builds a centred list box of up to 16 text rows, with a title header and optional row boxes, and
 * reports chosen actions to a listener. addKey and addLabel must be called before the child
 * sprites arrive, because event 301 in handleEvent fills each text slot from keys, values and
 * keyIsLabel by its 1-based state. Event 0 then stacks the header and slots, sizes and centres the
 * container, and moves the soft keys relative to it. Event 4 is only passed on when this container
 * is the top active object.
 */
public class SlotContainer extends Actor
{
	protected Sprite listener;

	protected AnimatedObject header;
	protected AnimatedObject[] slots = new AnimatedObject[16];
	protected Sprite[] rowBoxes = new Sprite[16];

	protected int count;
	/**
	 * The parallel arrays keys, values and keyIsLabel are indexed by row, and count is the next
	 * free row.
	 */
	protected Object[] keys = new Object[16];
	protected int[] values = new int[16];
	protected boolean[] keyIsLabel = new boolean[16];

	protected int titleId;

	protected int slotWidth;
	protected int contentWidth;

	public SlotContainer(int resourceId, int titleId, Sprite listener)
	{
		super(resourceId);
		this.listener = listener;
		this.titleId = titleId;
		// 3072 is three quarters of 4096, the fixed-point unit used in the layout, so the wrap
		// width is three quarters of the play width.
		slotWidth = 3072 * RICApp.instance.getPlayWidth();
		flags |= 65536;
		flags &= -262145;
		backColor = 4210752;
		borderColor = 11375161;
	}

	public final void addKeyById(int res, int value)
	{
		addKey(RICApp.getStringResource(res), value);
	}

	/**
	 * Rows past the sixteenth are dropped silently.
	 */
	public final void addKey(String key, int value)
	{
		if(count >= 16)
		{
			return;
		}
		keys[count] = key;
		values[count] = value;
		count++;
	}

	public final void addLabelById(int res, int value)
	{
		addLabel(RICApp.getStringResource(res), value);
	}

	public final void addLabel(String key, int value)
	{
		if(count >= 16)
		{
			return;
		}
		keys[count] = key;
		values[count] = value;
		keyIsLabel[count] = true;
		count++;
	}

	/**
	 * When id is -1 and the flag bit is set, the container is retired before the listener hears of
	 * it. The listener always receives event 1401 with the id.
	 */
	public void handleAction(int id)
	{
		if(id == -1 && (flags & 4194304) != 0)
		{
			RICApp.instance.retireObject(this);
		}
		if(listener != null)
		{
			listener.handleEvent(this, 1401, this, id);
		}
	}

	public boolean handleEvent(Sprite src, int evt, Object param, int keyBits)
	{
		boolean evtHandled;
		AnimatedObject slot;
		Sprite box;
		int x;
		int y;
		RICApp app = RICApp.instance;
		switch(evt)
		{
		case 4:
			// only the topmost active object reacts
			if(app.activeObjects.size <= 0 || app.getTopObject() != this)
			{
				return false;
			}
			break;
		}
		evtHandled = super.handleEvent(src, evt, param, keyBits);
		switch(evt)
		{
		case 301:
			int id;
			if((id = ((Sprite)param).state) != 100 && id != 101)
			{
				// Children with tile id 0 are text objects (the header or a slot). Any other child
				// with state 1 to 16 is a row box for that row.
				if(((Sprite)param).getTileId() == 0)
				{
					AnimatedObject obj = (AnimatedObject)param;
					int w = 0;
					if((id = obj.state) == 50)
					{
						header = obj;
						w = 1;
						header.setSingleLine();
						header.setTextById(titleId);
					}
					else if(1 <= id && id <= 16)
					{
						id--;
						if(keys[id] != null)
						{
							slots[id] = obj;
							w = 1;
							if(keyIsLabel[id])
							{
								obj.setFont(app.getGreyFont(obj.font));
								obj.flags |= 16;
							}
							obj.state = values[id];
							obj.setText((String)keys[id], true);
						}
						else
						{
							// Slot sprites with no matching key get flag 1 and are not kept, so
							// layout skips them.
							obj.flags |= 1;
						}
					}
					// w only serves as a "matched" marker here; it is reused as the width below.
					if(w == 0)
					{
						break;
					}
					w = obj.sizeX;
					if(obj.lineCount <= 1 && w < slotWidth)
					{
						if(w > contentWidth)
						{
							contentWidth = w;
						}
						break;
					}
					// wider than a slot: wrap the text onto several lines
					if(obj.chars != null)
					{
						int lineHeight = (obj.font.maxHeight + 1) << 12;
						obj.setSize(slotWidth, lineHeight, 0);
						obj.arrange();
						obj.setSize(slotWidth, lineHeight * obj.lineCount, 0);
					}
					contentWidth = slotWidth;
				}
				else
				{
					if(0 < (id = ((Sprite)param).state) && id <= 16)
					{
						rowBoxes[id - 1] = (Sprite)param;
					}
				}
			}
			break;
		case 0:
			// 12288 is a 3-unit margin. The 24576 added to widths later covers the margins on both
			// sides.
			int top = 12288;
			if(header != null)
			{
				int lineHeight = (header.font.maxHeight + 1) << 12;
				header.setPosition(12288, 12288, header.posZ);
				header.setSize(contentWidth, (header.lineCount + 1) * lineHeight, 0);
				top = 12288 + header.sizeY;
			}
			for(id = 0; id < 16; id++)
			{
				if((slot = slots[id]) != null)
				{
					slot.setPosition(12288, top, slot.posZ);
					slot.setSize(contentWidth, slot.sizeY, 0);
					if((box = rowBoxes[id]) != null)
					{
						// Centres the box vertically on its row: a 40-unit slot with a 16-unit box
						// gives an offset of 12.
						int h = slot.sizeY - box.sizeY;
						h >>= 1;
						box.state = values[id];
						box.setPosition(0, top + h, box.posZ);
						box.setSize(contentWidth + 24576, box.sizeY, 0);
						box.addFlags(2);
						if(slot.hasFlag(16))
						{
							box.addFlags(16);
						}
					}
					top += slot.sizeY;
				}
				else if((box = rowBoxes[id]) != null)
				{
					box.clearFlags(2);
				}
			}
			setSize(contentWidth + 24576, top + 12288, 0);
			x = (app.getPlayWidthFixed() - sizeX) >> 1;
			y = (app.getPlayHeightFixed() - sizeY) >> 1;
			setPosition(x, y, 0);
			setBounds(posX, posY, posX + sizeX, posY + sizeY);
			sortChildren();
			refreshLinks();
			if(leftSoftKey != null)
			{
				x = leftSoftKey.posX - posX;
				y = leftSoftKey.posY - posY;
				// Offsets that are not whole multiples of 4096 are moved up by half a unit; for
				// example, 6144 becomes 8192.
				if(x % 4096 != 0)
				{
					x += 2048;
				}
				if(y % 4096 != 0)
				{
					y += 2048;
				}
				leftSoftKey.setPosition(x, y, leftSoftKey.posZ);
			}
			if(rightSoftKey != null)
			{
				x = rightSoftKey.posX - posX;
				y = rightSoftKey.posY - posY;
				if(x % 4096 != 0)
				{
					x += 2048;
				}
				if(y % 4096 != 0)
				{
					y += 2048;
				}
				rightSoftKey.setPosition(x, y, rightSoftKey.posZ);
			}
			break;
		case 4:
			if(((524288 | 131072) & keyBits) != 0)
			{
				if(resourceId != 20496)
				{
					handleAction(-1);
				}
			}
			break;
		}
		return evtHandled;
	}
}
