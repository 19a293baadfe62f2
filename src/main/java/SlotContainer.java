public class SlotContainer extends Actor
{
	protected Sprite listener;

	protected AnimatedObject header;
	protected AnimatedObject[] slots = new AnimatedObject[16];
	protected Sprite[] decorations = new Sprite[16];

	protected int count;
	protected Object[] keys = new Object[16];
	protected int[] values = new int[16];
	protected boolean[] keyIsLabel = new boolean[16];

	protected int slotId;

	protected int slotWidth;
	protected int cursorX;

	public SlotContainer(int nType, int params, Sprite nEventTarget)
	{
		super(nType);
		listener = nEventTarget;
		slotId = params;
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

	public boolean handleEvent(Sprite src, int evt, Object param, int flags)
	{
		boolean evtHandled;
		AnimatedObject comp;
		Sprite comp2;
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
		evtHandled = super.handleEvent(src, evt, param, flags);
		switch(evt)
		{
		case 301:
			int id;
			if((id = ((Sprite)param).state) != 100 && id != 101)
			{
				if(((Sprite)param).getTileId() == 0)
				{
					AnimatedObject obj = (AnimatedObject)param;
					int w = 0;
					if((id = obj.state) == 50)
					{
						header = obj;
						w = 1;
						header.activate();
						header.setFrame(slotId);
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
								obj.setCursor(app.resolveCursor(obj.anchorTop));
								obj.flags |= 16;
							}
							obj.state = values[id];
							obj.setText((String)keys[id], true);
						}
						else
						{
							obj.flags |= 1;
						}
					}
					if(w == 0)
					{
						break;
					}
					w = obj.sizeX;
					if(obj.linkId <= 1 && w < slotWidth)
					{
						if(w > cursorX)
						{
							cursorX = w;
						}
						break;
					}
					// wider than a slot: wrap the text onto several lines
					if(obj.item != null)
					{
						int lineHeight = (obj.anchorTop.maxHeight + 1) << 12;
						obj.setSize(slotWidth, lineHeight, 0);
						obj.arrange();
						obj.setSize(slotWidth, lineHeight * obj.linkId, 0);
					}
					cursorX = slotWidth;
				}
				else
				{
					if(0 < (id = ((Sprite)param).state) && id <= 16)
					{
						decorations[id - 1] = (Sprite)param;
					}
				}
			}
			break;
		case 0:
			int top = 12288;
			if(header != null)
			{
				int lineHeight = (header.anchorTop.maxHeight + 1) << 12;
				header.setPosition(12288, 12288, header.posZ);
				header.setSize(cursorX, (header.linkId + 1) * lineHeight, 0);
				top = 12288 + header.sizeY;
			}
			for(id = 0; id < 16; id++)
			{
				if((comp = slots[id]) != null)
				{
					comp.setPosition(12288, top, comp.posZ);
					comp.setSize(cursorX, comp.sizeY, 0);
					if((comp2 = decorations[id]) != null)
					{
						int h = comp.sizeY - comp2.sizeY;
						h >>= 1;
						comp2.state = values[id];
						comp2.setPosition(0, top + h, comp2.posZ);
						comp2.setSize(cursorX + 24576, comp2.sizeY, 0);
						comp2.addFlags(2);
						if(comp.hasFlag(16))
						{
							comp2.addFlags(16);
						}
					}
					top += comp.sizeY;
				}
				else if((comp2 = decorations[id]) != null)
				{
					comp2.clearFlags(2);
				}
			}
			setSize(cursorX + 24576, top + 12288, 0);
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
			if(((524288 | 131072) & flags) != 0)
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
