import javax.microedition.lcdui.Graphics;

public final class ClockDisplay extends MapLevel
{
	public Sprite background;
	public Sprite frame;

	private Sprite[] countDigits = new Sprite[6];
	private Sprite[] stageDigits = new Sprite[3];
	private Sprite[] bonusDigits = new Sprite[2];
	private Sprite[] rankDigits = new Sprite[2];
	private Sprite secOnes;
	private Sprite secTens;
	private Sprite minOnes;
	private Sprite minTens;
	private Sprite hourOnes;
	private Sprite hourTens;
	private Sprite sideDigit;
	private Sprite totalDigit;

	private AnimatedObject playfield;
	private AnimatedObject leftPanel;
	private AnimatedObject rightPanel;

	private Sprite cursor;

	private int lastElapsed;
	private int lastStage;
	private int lastLevel;
	private int lastRank;
	private int lastSecOnes;
	private int lastSecTens;
	private int lastMinOnes;
	private int lastMinTens;
	private int lastHourOnes;
	private int lastHourTens;
	private int lastPoints;
	private int lastTotal;

	private int[] boundsBuffer = new int[4];
	private int dirtyFlags;

	public int pointer;

	public ClockDisplay()
	{
		super(40976);
		lastElapsed = lastStage = lastLevel = lastRank = lastSecOnes = lastSecTens = 
		lastMinOnes = lastMinTens = lastHourOnes = lastHourTens = lastPoints = lastTotal = -1;
		pointer = -1;
		flags |= 524288;
		flags |= 16384;
	}

	public final void setElapsed(int nElapsed)
	{
		if(nElapsed != lastElapsed)
		{
			lastElapsed = nElapsed;
			int i;
			for(i = 0; i < 6; i++)
			{
				countDigits[i].setFrameIndex(nElapsed % 10);
				countDigits[i].addFlags(2);
				if((nElapsed /= 10) == 0)
				{
					break;
				}
			}
			for(i++; i < 6; i++)
			{
				countDigits[i].clearFlags(2);
			}
			dirtyFlags |= 1;
		}
	}

	public final void setStage(int nStage)
	{
		if(nStage != lastStage)
		{
			lastStage = nStage;
			int i;
			for(i = 0; i < 3; i++)
			{
				stageDigits[i].setFrameIndex(nStage % 10);
				stageDigits[i].addFlags(2);
				if((nStage /= 10) == 0)
				{
					break;
				}
			}
			for(i++; i < 3; i++)
			{
				stageDigits[i].clearFlags(2);
			}
			dirtyFlags |= 2;
		}
	}

	public final void setLevel(int nLevel)
	{
		if(nLevel != lastLevel)
		{
			lastLevel = nLevel;
			int i;
			for(i = 0; i < 2; i++)
			{
				bonusDigits[i].setFrameIndex(nLevel % 10);
				bonusDigits[i].addFlags(2);
				if((nLevel /= 10) == 0)
				{
					break;
				}
			}
			for(i++; i < 2; i++)
			{
				bonusDigits[i].clearFlags(2);
			}
			dirtyFlags |= 8;
		}
	}

	public final void setRank(int nRank)
	{
		if(nRank != lastRank)
		{
			lastRank = nRank;
			int i;
			for(i = 0; i < 2; i++)
			{
				rankDigits[i].setFrameIndex(nRank % 10);
				rankDigits[i].addFlags(2);
				if((nRank /= 10) == 0)
				{
					break;
				}
			}
			for(i++; i < 2; i++)
			{
				rankDigits[i].clearFlags(2);
			}
			dirtyFlags |= 16;
		}
	}

	public final void setTimeMillis(int t)
	{
		int secsFull = t / 1000;
		int minsFull = secsFull / 60;
		int secs = secsFull % 60;
		int hoursFull = minsFull / 60;
		int mins = minsFull % 60;
		int secsOnes = secs / 10;
		secs %= 10;
		int minsOnes = mins / 10;
		mins %= 10;
		int hoursOnes = hoursFull / 10;
		hoursFull %= 10;
		if(secsOnes != lastSecTens)
		{
			lastSecTens = secsOnes;
			secTens.setFrameIndex(lastSecTens);
			dirtyFlags |= 32;
		}
		if(secs != lastSecOnes)
		{
			lastSecOnes = secs;
			secOnes.setFrameIndex(lastSecOnes);
			dirtyFlags |= 32;
		}
		if(minsOnes != lastMinTens)
		{
			lastMinTens = minsOnes;
			minTens.setFrameIndex(lastMinTens);
			dirtyFlags |= 32;
		}
		if(mins != lastMinOnes)
		{
			lastMinOnes = mins;
			minOnes.setFrameIndex(lastMinOnes);
			dirtyFlags |= 32;
		}
		if(hoursOnes != lastHourTens)
		{
			lastHourTens = hoursOnes;
			hourTens.setFrameIndex(lastHourTens);
			dirtyFlags |= 32;
		}
		if(hoursFull != lastHourOnes)
		{
			lastHourOnes = hoursFull;
			hourOnes.setFrameIndex(lastHourOnes);
			dirtyFlags |= 32;
		}
	}

	public final void setPoints(int nPoints)
	{
		if(nPoints != lastPoints)
		{
			lastPoints = nPoints;
			sideDigit.setFrameIndex(lastPoints);
			dirtyFlags |= 4;
		}
	}

	public final void setTotal(int nTotal)
	{
		if(nTotal != lastTotal)
		{
			lastTotal = nTotal;
			totalDigit.setFrameIndex(lastTotal);
		}
	}

	public final void updateBounds(int leftPointer, int rightPointer)
	{
		playfield.flags |= 2;
		leftPanel.flags |= 2;
		rightPanel.flags |= 2;
		leftPanel.setAnchor(leftPointer);
		rightPanel.setFrame(rightPointer);
		pointer = -1;
		rightPanel.setSize(rightPanel.sizeX, (rightPanel.linkId + 1) * (rightPanel.anchorTop.maxHeight + 1) << 12, 0);
		int left = playfield.boundLeft;
		int top = playfield.boundTop;
		int right = playfield.boundRight;
		int bottom = playfield.boundBottom;
		if(leftPanel.boundLeft < left)
		{
			left = leftPanel.boundLeft;
		}
		if(leftPanel.boundTop < top)
		{
			top = leftPanel.boundTop;
		}
		if(leftPanel.boundRight > right)
		{
			right = leftPanel.boundRight;
		}
		if(leftPanel.boundBottom > bottom)
		{
			bottom = leftPanel.boundBottom;
		}
		if(rightPanel.boundLeft < left)
		{
			left = rightPanel.boundLeft;
		}
		if(rightPanel.boundTop < top)
		{
			top = rightPanel.boundTop;
		}
		if(rightPanel.boundRight > right)
		{
			right = rightPanel.boundRight;
		}
		if(rightPanel.boundBottom > bottom)
		{
			bottom = rightPanel.boundBottom;
		}
		left -= 16384;
		top -= 16384;
		right += 16384;
		bottom += 16384;
		cursor.setSize(right - left + 8192, bottom - top + 8192, 0);
		cursor.setPosition(left - 4096, top - 4096, playfield.posZ - 1);
		cursor.flags |= 2;
	}

	public final void moveCursor(int newPointer)
	{
		playfield.flags &= ~2;
		leftPanel.flags &= ~2;
		rightPanel.flags |= 2;
		if(newPointer != pointer)
		{
			pointer = newPointer;
			rightPanel.setAnchor(pointer);
			rightPanel.setSize(rightPanel.sizeX, (rightPanel.linkId * ((rightPanel.anchorTop.maxHeight + 1) << 12)), 0);
			int middle = rightPanel.boundLeft + rightPanel.boundRight >> 1;
			int top = rightPanel.boundTop;
			int bottom = rightPanel.boundBottom;
			int left = middle - rightPanel.hitPoints * 16384;
			int right = middle + rightPanel.hitPoints * 16384;
			left -= 16384 << 1;
			top -= 16384 << 1;
			right += 16384 << 1;
			bottom += 16384 << 1;
			cursor.setSize(right - left + 8192, bottom - top + 8192, 0);
			cursor.setPosition(left - 4096, top - 4096, playfield.posZ - 1);
		}
		cursor.flags |= 2;
	}

	public final void hideCursor()
	{
		cursor.flags &= ~2;
		playfield.flags &= ~2;
		leftPanel.flags &= ~2;
		rightPanel.flags &= ~2;
	}

	public final byte[] buildLabelText()
	{
		int s1 = playfield.hitPoints;
		int s2 = leftPanel.hitPoints;
		int s3 = rightPanel.hitPoints;
		byte[] buf = new byte[0 + s1 + 1 + s2 + 1 + s3 + 1];
		int k = 0;
		for(int i = 0; i < s1; i++)
		{
			buf[k++] = playfield.item[i];
		}
		buf[k++] = 32;
		for(int i = 0; i < s2; i++)
		{
			buf[k++] = leftPanel.item[i];
		}
		if(s3 > 0)
		{
			buf[k++] = 124;
			for(int i = 0; i < s3; i++)
			{
				buf[k++] = rightPanel.item[i];
			}
		}
		buf[k] = 0;
		return buf;
	}

	public final int[] getDirtyBounds(int type)
	{
		int[] b = null;
		switch(type)
		{
		case 0:
			if((dirtyFlags & 0x00000001) != 0)
			{
				dirtyFlags &= ~0x00000001;
				if(countDigits[0].boundLeft < countDigits[5].boundLeft)
				{
					boundsBuffer[0] = countDigits[0].boundLeft;
				}
				else
				{
					boundsBuffer[0] = countDigits[5].boundLeft;
				}
				if(countDigits[0].boundTop < countDigits[5].boundTop)
				{
					boundsBuffer[1] = countDigits[0].boundTop;
				}
				else
				{
					boundsBuffer[1] = countDigits[5].boundTop;
				}
				if(countDigits[0].boundRight > countDigits[5].boundRight)
				{
					boundsBuffer[2] = countDigits[0].boundRight;
				}
				else
				{
					boundsBuffer[2] = countDigits[5].boundRight;
				}
				if(countDigits[0].boundBottom > countDigits[5].boundBottom)
				{
					boundsBuffer[3] = countDigits[0].boundBottom;
				}
				else
				{
					boundsBuffer[3] = countDigits[5].boundBottom;
				}
				b = boundsBuffer;
			}
			break;
		case 1:
			if((dirtyFlags & 0x00000002) != 0)
			{
				dirtyFlags &= ~0x00000002;
				if(stageDigits[0].boundLeft < stageDigits[2].boundLeft)
				{
					boundsBuffer[0] = stageDigits[0].boundLeft;
				}
				else
				{
					boundsBuffer[0] = stageDigits[2].boundLeft;
				}
				if(stageDigits[0].boundTop < stageDigits[2].boundTop)
				{
					boundsBuffer[1] = stageDigits[0].boundTop;
				}
				else
				{
					boundsBuffer[1] = stageDigits[2].boundTop;
				}
				if(stageDigits[0].boundRight > stageDigits[2].boundRight)
				{
					boundsBuffer[2] = stageDigits[0].boundRight;
				}
				else
				{
					boundsBuffer[2] = stageDigits[2].boundRight;
				}
				if(stageDigits[0].boundBottom > stageDigits[2].boundBottom)
				{
					boundsBuffer[3] = stageDigits[0].boundBottom;
				}
				else
				{
					boundsBuffer[3] = stageDigits[2].boundBottom;
				}
				b = boundsBuffer;
			}
			break;
		case 2:
			if((dirtyFlags & 0x00000004) != 0)
			{
				dirtyFlags &= ~0x00000004;
				boundsBuffer[0] = sideDigit.boundLeft;
				boundsBuffer[2] = sideDigit.boundRight;
				boundsBuffer[1] = sideDigit.boundTop;
				boundsBuffer[3] = sideDigit.boundBottom;
				b = boundsBuffer;
			}
			break;
		case 3:
			if((dirtyFlags & 0x00000008) != 0)
			{
				dirtyFlags &= ~0x00000008;
				if(bonusDigits[0].boundLeft < bonusDigits[1].boundLeft)
				{
					boundsBuffer[0] = bonusDigits[0].boundLeft;
				}
				else
				{
					boundsBuffer[0] = bonusDigits[1].boundLeft;
				}
				if(bonusDigits[0].boundTop < bonusDigits[1].boundTop)
				{
					boundsBuffer[1] = bonusDigits[0].boundTop;
				}
				else
				{
					boundsBuffer[1] = bonusDigits[1].boundTop;
				}
				if(bonusDigits[0].boundRight > bonusDigits[1].boundRight)
				{
					boundsBuffer[2] = bonusDigits[0].boundRight;
				}
				else
				{
					boundsBuffer[2] = bonusDigits[1].boundRight;
				}
				if(bonusDigits[0].boundBottom > bonusDigits[1].boundBottom)
				{
					boundsBuffer[3] = bonusDigits[0].boundBottom;
				}
				else
				{
					boundsBuffer[3] = bonusDigits[1].boundBottom;
				}
				b = boundsBuffer;
			}
			break;
		case 4:
			if((dirtyFlags & 0x00000010) != 0)
			{
				dirtyFlags &= ~0x00000010;
				if(rankDigits[0].boundLeft < rankDigits[1].boundLeft)
				{
					boundsBuffer[0] = rankDigits[0].boundLeft;
				}
				else
				{
					boundsBuffer[0] = rankDigits[1].boundLeft;
				}
				if(rankDigits[0].boundTop < rankDigits[1].boundTop)
				{
					boundsBuffer[1] = rankDigits[0].boundTop;
				}
				else
				{
					boundsBuffer[1] = rankDigits[1].boundTop;
				}
				if(rankDigits[0].boundRight > rankDigits[1].boundRight)
				{
					boundsBuffer[2] = rankDigits[0].boundRight;
				}
				else
				{
					boundsBuffer[2] = rankDigits[1].boundRight;
				}
				if(rankDigits[0].boundBottom > rankDigits[1].boundBottom)
				{
					boundsBuffer[3] = rankDigits[0].boundBottom;
				}
				else
				{
					boundsBuffer[3] = rankDigits[1].boundBottom;
				}
				b = boundsBuffer;
			}
			break;
		case 5:
			if((dirtyFlags & 0x00000020) != 0)
			{
				dirtyFlags &= ~0x00000020;
				if(secOnes.boundLeft < hourTens.boundLeft)
				{
					boundsBuffer[0] = secOnes.boundLeft;
				}
				else
				{
					boundsBuffer[0] = hourTens.boundLeft;
				}
				if(secOnes.boundTop < hourTens.boundTop)
				{
					boundsBuffer[1] = secOnes.boundTop;
				}
				else
				{
					boundsBuffer[1] = hourTens.boundTop;
				}
				if(secOnes.boundRight > hourTens.boundRight)
				{
					boundsBuffer[2] = secOnes.boundRight;
				}
				else
				{
					boundsBuffer[2] = hourTens.boundRight;
				}
				if(secOnes.boundBottom > hourTens.boundBottom)
				{
					boundsBuffer[3] = secOnes.boundBottom;
				}
				else
				{
					boundsBuffer[3] = hourTens.boundBottom;
				}
				b = boundsBuffer;
			}
			break;
		default:
			dirtyFlags = 0;
			return super.bounds;
		}
		if((cursor.flags & 2) != 0)
		{
			if(b == null)
			{
				boundsBuffer[0] = cursor.boundLeft;
				boundsBuffer[2] = cursor.boundRight;
				boundsBuffer[1] = cursor.boundTop;
				boundsBuffer[3] = cursor.boundBottom;
				b = boundsBuffer;
			}
			else
			{
				if(b[0] < cursor.boundLeft)
				{
					boundsBuffer[0] = b[0];
				}
				else
				{
					boundsBuffer[0] = cursor.boundLeft;
				}
				if(b[1] < cursor.boundTop)
				{
					boundsBuffer[1] = b[1];
				}
				else
				{
					boundsBuffer[1] = cursor.boundTop;
				}
				if(b[2] > cursor.boundRight)
				{
					boundsBuffer[2] = b[2];
				}
				else
				{
					boundsBuffer[2] = cursor.boundRight;
				}
				if(b[3] > cursor.boundBottom)
				{
					boundsBuffer[3] = b[3];
				}
				else
				{
					boundsBuffer[3] = cursor.boundBottom;
				}
				b = boundsBuffer;
			}
		}
		return b;
	}

	public final boolean handleEvent(Sprite src, int evt, Object param, int flags)
	{
		switch(evt)
		{
		case 301:
			int id = 0;
			switch(id = ((Sprite)param).state)
			{
			case 50:
				secOnes = (Sprite)param;
				break;
			case 51:
				secTens = (Sprite)param;
				break;
			case 52:
				minOnes = (Sprite)param;
				break;
			case 53:
				minTens = (Sprite)param;
				break;
			case 54:
				hourOnes = (Sprite)param;
				break;
			case 55:
				hourTens = (Sprite)param;
				break;
			case 61:
				sideDigit = (Sprite)param;
				break;
			case 62:
				totalDigit = (Sprite)param;
				break;
			case 1:
				frame = (Sprite)param;
				break;
			case 70:
				playfield = (AnimatedObject)param;
				cursor = new Sprite(0, 0, 1, 1);
				addChild(cursor);
				break;
			case 71:
				leftPanel = (AnimatedObject)param;
				break;
			case 72:
				rightPanel = (AnimatedObject)param;
				break;
			case 32223:
				background = (Sprite)param;
				break;
			default:
				{
					if(10 <= id && id < 16)
					{
						countDigits[id - 10] = (Sprite)param;
					}
					else if(20 <= id && id < 20 + 3)
					{
						stageDigits[id - 20] = (Sprite)param;
					}
					else if(30 <= id && id < 30 + 2)
					{
						bonusDigits[id - 30] = (Sprite)param;
					}
					else if(40 <= id && id < 40 + 2)
					{
						rankDigits[id - 40] = (Sprite)param;
					}
				}
				break;
			}
			break;
		}
		return false;
	}

	public final void paintItem(Graphics g, Sprite item)
	{
		int x = item.posX + posX;
		x >>= 12;
		int y = item.posY + posY;
		y >>= 12;
		int w = item.sizeX;
		w >>= 12;
		int h = item.sizeY;
		h >>= 12;
		g.setColor(4210752);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(11375161);
		g.drawRect(x, y, w - 1, h - 1);
		super.paintItem(g, item);
	}

	public final void paint(Graphics g)
	{
		int left = clipX << 12;
		int right = left + (clipWidth << 12);
		int top = clipY << 12;
		int bottom = top + (clipHeight << 12);
		int count = children.size;
		for(int i = 0; i < count; i++)
		{
			Sprite item = children.items[i];
			if((item.flags & 2) != 0 && item.boundRight > left && right > item.boundLeft && item.boundBottom > top && bottom > item.boundTop)
			{
				item.paint(g);
			}
		}
	}
}
