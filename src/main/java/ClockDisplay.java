/*
 * Shows a game status panel: score, speed, bonus, lives, star and total digits, an
 * hours:minutes:seconds clock, and a boxed intro or countdown label. Child sprites arrive one at a
 * time through event 301 in handleEvent and are sorted into fields by their state value; the
 * setters and intro methods need those sprites registered first. Each setter caches its last
 * value, changes sprite frames only when the value differs, and sets a bit in dirtyFlags.
 * getDirtyBounds turns those bits into repaint rectangles. paint draws only visible children that
 * overlap the clip.
 */
import javax.microedition.lcdui.Graphics;

public final class ClockDisplay extends MapLevel
{
	public Sprite background;
	public Sprite frame;

	/**
	 * Digit sprites run from least significant at index 0 upward; the same holds for the other
	 * digit arrays.
	 */
	private Sprite[] scoreDigits = new Sprite[6];
	private Sprite[] speedDigits = new Sprite[3];
	private Sprite[] bonusDigits = new Sprite[2];
	private Sprite[] livesDigits = new Sprite[2];
	private Sprite secOnes;
	private Sprite secTens;
	private Sprite minOnes;
	private Sprite minTens;
	private Sprite hourOnes;
	private Sprite hourTens;
	private Sprite starDigit;
	private Sprite totalDigit;

	private AnimatedObject introTitle;
	private AnimatedObject introNumber;
	private AnimatedObject introText;

	private Sprite introBox;

	/**
	 * All last* caches start at -1 so the first call with any non-negative value differs and
	 * updates the sprite.
	 */
	private int lastScore;
	private int lastSpeed;
	private int lastBonus;
	private int lastLives;
	private int lastSecOnes;
	private int lastSecTens;
	private int lastMinOnes;
	private int lastMinTens;
	private int lastHourOnes;
	private int lastHourTens;
	private int lastStars;
	private int lastTotal;

	/**
	 * Shared result of getDirtyBounds as left, top, right, bottom; it is overwritten on every
	 * call.
	 */
	private int[] boundsBuffer = new int[4];
	/**
	 * One bit per digit group: 1 score, 2 speed, 4 stars, 8 bonus, 16 lives, 32 clock.
	 */
	private int dirtyFlags;

	public int countdown;

	public ClockDisplay()
	{
		super(40976);
		lastScore = lastSpeed = lastBonus = lastLives = lastSecOnes = lastSecTens = 
		lastMinOnes = lastMinTens = lastHourOnes = lastHourTens = lastStars = lastTotal = -1;
		countdown = -1;
		flags |= 524288;
		flags |= 16384;
	}

	/**
	 * Writes the number into the digit sprites from the ones digit upward, so 305 sets frames 5,
	 * 0, 3 on indices 0 to 2 and hides indices 3 to 5. Zero still shows a single 0. Digits above
	 * the sixth are not shown because the loop stops at six.
	 */
	public final void setScore(int nScore)
	{
		if(nScore != lastScore)
		{
			lastScore = nScore;
			int i;
			for(i = 0; i < 6; i++)
			{
				scoreDigits[i].setFrameIndex(nScore % 10);
				// Flag bit 2 is the bit paint requires before it draws a child, so this makes the
				// digit visible.
				scoreDigits[i].addFlags(2);
				if((nScore /= 10) == 0)
				{
					break;
				}
			}
			// i still holds the index of the last digit written, so the pre-increment starts
			// clearing just above it. If all six were written, i becomes 7 and nothing is cleared.
			for(i++; i < 6; i++)
			{
				scoreDigits[i].clearFlags(2);
			}
			dirtyFlags |= 1;
		}
	}

	/**
	 * Same scheme as setScore with three digits; sets dirty bit 2.
	 */
	public final void setSpeed(int nSpeed)
	{
		if(nSpeed != lastSpeed)
		{
			lastSpeed = nSpeed;
			int i;
			for(i = 0; i < 3; i++)
			{
				speedDigits[i].setFrameIndex(nSpeed % 10);
				speedDigits[i].addFlags(2);
				if((nSpeed /= 10) == 0)
				{
					break;
				}
			}
			for(i++; i < 3; i++)
			{
				speedDigits[i].clearFlags(2);
			}
			dirtyFlags |= 2;
		}
	}

	/**
	 * Same scheme with two digits; sets dirty bit 8.
	 */
	public final void setBonus(int nBonus)
	{
		if(nBonus != lastBonus)
		{
			lastBonus = nBonus;
			int i;
			for(i = 0; i < 2; i++)
			{
				bonusDigits[i].setFrameIndex(nBonus % 10);
				bonusDigits[i].addFlags(2);
				if((nBonus /= 10) == 0)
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

	/**
	 * Same scheme with two digits; sets dirty bit 16.
	 */
	public final void setLives(int nLives)
	{
		if(nLives != lastLives)
		{
			lastLives = nLives;
			int i;
			for(i = 0; i < 2; i++)
			{
				livesDigits[i].setFrameIndex(nLives % 10);
				livesDigits[i].addFlags(2);
				if((nLives /= 10) == 0)
				{
					break;
				}
			}
			for(i++; i < 2; i++)
			{
				livesDigits[i].clearFlags(2);
			}
			dirtyFlags |= 16;
		}
	}

	/**
	 * Splits milliseconds into six clock digits. For example, 3,725,000 gives 3725 s, 62 min, 1 h,
	 * which shows as 01:02:05. Hours have no upper limit here, so hours of 100 or more give a tens
	 * digit above 9.
	 */
	public final void setTimeMillis(int t)
	{
		int secsFull = t / 1000;
		int minsFull = secsFull / 60;
		int secs = secsFull % 60;
		int hoursFull = minsFull / 60;
		int mins = minsFull % 60;
		int tensOfSecs = secs / 10;
		secs %= 10;
		int tensOfMins = mins / 10;
		mins %= 10;
		int tensOfHours = hoursFull / 10;
		hoursFull %= 10;
		// Each digit is compared with its own cache so only changed sprites get a new frame, but
		// any change marks the whole clock dirty with bit 32.
		if(tensOfSecs != lastSecTens)
		{
			lastSecTens = tensOfSecs;
			secTens.setFrameIndex(lastSecTens);
			dirtyFlags |= 32;
		}
		if(secs != lastSecOnes)
		{
			lastSecOnes = secs;
			secOnes.setFrameIndex(lastSecOnes);
			dirtyFlags |= 32;
		}
		if(tensOfMins != lastMinTens)
		{
			lastMinTens = tensOfMins;
			minTens.setFrameIndex(lastMinTens);
			dirtyFlags |= 32;
		}
		if(mins != lastMinOnes)
		{
			lastMinOnes = mins;
			minOnes.setFrameIndex(lastMinOnes);
			dirtyFlags |= 32;
		}
		if(tensOfHours != lastHourTens)
		{
			lastHourTens = tensOfHours;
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

	public final void setStars(int nStars)
	{
		if(nStars != lastStars)
		{
			lastStars = nStars;
			starDigit.setFrameIndex(lastStars);
			dirtyFlags |= 4;
		}
	}

	/**
	 * Unlike the other setters, this one sets no dirty bit.
	 */
	public final void setTotal(int nTotal)
	{
		if(nTotal != lastTotal)
		{
			lastTotal = nTotal;
			totalDigit.setFrameIndex(lastTotal);
		}
	}

	/**
	 * Shows title, number and text, then fits introBox around all three. Requires event 301 states
	 * 70 to 72 to have been received; introBox itself is created when state 70 arrives.
	 */
	public final void showIntro(int levelNumber, int nameId)
	{
		introTitle.flags |= 2;
		introNumber.flags |= 2;
		introText.flags |= 2;
		introNumber.setNumber(levelNumber);
		introText.setTextById(nameId);
		countdown = -1;
		// Height is one line more than the text needs, at (font height + 1) pixels per line,
		// shifted into the 12-bit fixed point that paintItem shifts back.
		introText.setSize(introText.sizeX, (introText.lineCount + 1) * (introText.font.maxHeight + 1) << 12, 0);
		int left = introTitle.boundLeft;
		int top = introTitle.boundTop;
		int right = introTitle.boundRight;
		int bottom = introTitle.boundBottom;
		// Grows the title's rectangle into the union with the number's and the text's bounds.
		if(introNumber.boundLeft < left)
		{
			left = introNumber.boundLeft;
		}
		if(introNumber.boundTop < top)
		{
			top = introNumber.boundTop;
		}
		if(introNumber.boundRight > right)
		{
			right = introNumber.boundRight;
		}
		if(introNumber.boundBottom > bottom)
		{
			bottom = introNumber.boundBottom;
		}
		if(introText.boundLeft < left)
		{
			left = introText.boundLeft;
		}
		if(introText.boundTop < top)
		{
			top = introText.boundTop;
		}
		if(introText.boundRight > right)
		{
			right = introText.boundRight;
		}
		if(introText.boundBottom > bottom)
		{
			bottom = introText.boundBottom;
		}
		// 16384 is 4 pixels of padding on each side. The +8192 size and -4096 offset then add one
		// more pixel around it. Placing the box at the title's z minus one puts it on a different
		// layer from the title.
		left -= 16384;
		top -= 16384;
		right += 16384;
		bottom += 16384;
		introBox.setSize(right - left + 8192, bottom - top + 8192, 0);
		introBox.setPosition(left - 4096, top - 4096, introTitle.posZ - 1);
		introBox.flags |= 2;
	}

	/**
	 * Hides title and number and shows only the text as the count. The box is recalculated only
	 * when the count changes, but it is made visible on every call.
	 */
	public final void showCountdown(int count)
	{
		introTitle.flags &= ~2;
		introNumber.flags &= ~2;
		introText.flags |= 2;
		if(count != countdown)
		{
			countdown = count;
			introText.setNumber(countdown);
			introText.setSize(introText.sizeX, (introText.lineCount * ((introText.font.maxHeight + 1) << 12)), 0);
			// Width comes from the character count rather than the text bounds: 4 pixels each side
			// of the centre per character, so 2 characters span 16 pixels before the 8-pixel
			// padding.
			int middle = introText.boundLeft + introText.boundRight >> 1;
			int top = introText.boundTop;
			int bottom = introText.boundBottom;
			int left = middle - introText.charCount * 16384;
			int right = middle + introText.charCount * 16384;
			left -= 16384 << 1;
			top -= 16384 << 1;
			right += 16384 << 1;
			bottom += 16384 << 1;
			introBox.setSize(right - left + 8192, bottom - top + 8192, 0);
			introBox.setPosition(left - 4096, top - 4096, introTitle.posZ - 1);
		}
		introBox.flags |= 2;
	}

	public final void hideIntro()
	{
		introBox.flags &= ~2;
		introTitle.flags &= ~2;
		introNumber.flags &= ~2;
		introText.flags &= ~2;
	}

	/**
	 * Builds a zero-terminated byte string "title number|text" from the three labels' characters.
	 * The '|' and text are left out when the text is empty.
	 */
	public final byte[] buildLabelText()
	{
		int titleLength = introTitle.charCount;
		int numberLength = introNumber.charCount;
		int textLength = introText.charCount;
		// Room for each part plus space, separator and terminator. When the text is empty the
		// final slot is never written and stays zero.
		byte[] buf = new byte[0 + titleLength + 1 + numberLength + 1 + textLength + 1];
		int k = 0;
		for(int i = 0; i < titleLength; i++)
		{
			buf[k++] = introTitle.chars[i];
		}
		buf[k++] = 32;
		for(int i = 0; i < numberLength; i++)
		{
			buf[k++] = introNumber.chars[i];
		}
		if(textLength > 0)
		{
			buf[k++] = 124;
			for(int i = 0; i < textLength; i++)
			{
				buf[k++] = introText.chars[i];
			}
		}
		buf[k] = 0;
		return buf;
	}

	/**
	 * Returns the rectangle to repaint for one digit group (0 score, 1 speed, 2 stars, 3 bonus, 4
	 * lives, 5 clock), or null if that group is not dirty. Reading a group clears its bit. Any
	 * other type clears every bit and returns the whole panel's bounds. The returned array is
	 * boundsBuffer, so the caller must use it before the next call. introBox is read after the
	 * switch, so it must exist.
	 */
	public final int[] getDirtyBounds(int type)
	{
		int[] b = null;
		switch(type)
		{
		case 0:
			if((dirtyFlags & 0x00000001) != 0)
			{
				dirtyFlags &= ~0x00000001;
				// Only the first and last sprites of a group are joined, on the assumption that
				// the others lie between them.
				if(scoreDigits[0].boundLeft < scoreDigits[5].boundLeft)
				{
					boundsBuffer[0] = scoreDigits[0].boundLeft;
				}
				else
				{
					boundsBuffer[0] = scoreDigits[5].boundLeft;
				}
				if(scoreDigits[0].boundTop < scoreDigits[5].boundTop)
				{
					boundsBuffer[1] = scoreDigits[0].boundTop;
				}
				else
				{
					boundsBuffer[1] = scoreDigits[5].boundTop;
				}
				if(scoreDigits[0].boundRight > scoreDigits[5].boundRight)
				{
					boundsBuffer[2] = scoreDigits[0].boundRight;
				}
				else
				{
					boundsBuffer[2] = scoreDigits[5].boundRight;
				}
				if(scoreDigits[0].boundBottom > scoreDigits[5].boundBottom)
				{
					boundsBuffer[3] = scoreDigits[0].boundBottom;
				}
				else
				{
					boundsBuffer[3] = scoreDigits[5].boundBottom;
				}
				b = boundsBuffer;
			}
			break;
		case 1:
			if((dirtyFlags & 0x00000002) != 0)
			{
				dirtyFlags &= ~0x00000002;
				if(speedDigits[0].boundLeft < speedDigits[2].boundLeft)
				{
					boundsBuffer[0] = speedDigits[0].boundLeft;
				}
				else
				{
					boundsBuffer[0] = speedDigits[2].boundLeft;
				}
				if(speedDigits[0].boundTop < speedDigits[2].boundTop)
				{
					boundsBuffer[1] = speedDigits[0].boundTop;
				}
				else
				{
					boundsBuffer[1] = speedDigits[2].boundTop;
				}
				if(speedDigits[0].boundRight > speedDigits[2].boundRight)
				{
					boundsBuffer[2] = speedDigits[0].boundRight;
				}
				else
				{
					boundsBuffer[2] = speedDigits[2].boundRight;
				}
				if(speedDigits[0].boundBottom > speedDigits[2].boundBottom)
				{
					boundsBuffer[3] = speedDigits[0].boundBottom;
				}
				else
				{
					boundsBuffer[3] = speedDigits[2].boundBottom;
				}
				b = boundsBuffer;
			}
			break;
		case 2:
			if((dirtyFlags & 0x00000004) != 0)
			{
				dirtyFlags &= ~0x00000004;
				boundsBuffer[0] = starDigit.boundLeft;
				boundsBuffer[2] = starDigit.boundRight;
				boundsBuffer[1] = starDigit.boundTop;
				boundsBuffer[3] = starDigit.boundBottom;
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
				if(livesDigits[0].boundLeft < livesDigits[1].boundLeft)
				{
					boundsBuffer[0] = livesDigits[0].boundLeft;
				}
				else
				{
					boundsBuffer[0] = livesDigits[1].boundLeft;
				}
				if(livesDigits[0].boundTop < livesDigits[1].boundTop)
				{
					boundsBuffer[1] = livesDigits[0].boundTop;
				}
				else
				{
					boundsBuffer[1] = livesDigits[1].boundTop;
				}
				if(livesDigits[0].boundRight > livesDigits[1].boundRight)
				{
					boundsBuffer[2] = livesDigits[0].boundRight;
				}
				else
				{
					boundsBuffer[2] = livesDigits[1].boundRight;
				}
				if(livesDigits[0].boundBottom > livesDigits[1].boundBottom)
				{
					boundsBuffer[3] = livesDigits[0].boundBottom;
				}
				else
				{
					boundsBuffer[3] = livesDigits[1].boundBottom;
				}
				b = boundsBuffer;
			}
			break;
		case 5:
			if((dirtyFlags & 0x00000020) != 0)
			{
				dirtyFlags &= ~0x00000020;
				// secOnes and hourTens are the two ends of the clock row.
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
		// While the intro box is visible, its rectangle is always included, even when the group
		// was clean.
		if((introBox.flags & 2) != 0)
		{
			if(b == null)
			{
				boundsBuffer[0] = introBox.boundLeft;
				boundsBuffer[2] = introBox.boundRight;
				boundsBuffer[1] = introBox.boundTop;
				boundsBuffer[3] = introBox.boundBottom;
				b = boundsBuffer;
			}
			else
			{
				// b is boundsBuffer itself. Each slot is read before the same slot is written, so
				// the in-place merge stays correct.
				if(b[0] < introBox.boundLeft)
				{
					boundsBuffer[0] = b[0];
				}
				else
				{
					boundsBuffer[0] = introBox.boundLeft;
				}
				if(b[1] < introBox.boundTop)
				{
					boundsBuffer[1] = b[1];
				}
				else
				{
					boundsBuffer[1] = introBox.boundTop;
				}
				if(b[2] > introBox.boundRight)
				{
					boundsBuffer[2] = b[2];
				}
				else
				{
					boundsBuffer[2] = introBox.boundRight;
				}
				if(b[3] > introBox.boundBottom)
				{
					boundsBuffer[3] = b[3];
				}
				else
				{
					boundsBuffer[3] = introBox.boundBottom;
				}
				b = boundsBuffer;
			}
		}
		return b;
	}

	/**
	 * Registers child sprites by their state value and never consumes an event, since it always
	 * returns false. Score uses states 10 to 15, speed 20 to 22, bonus 30 to 31 and lives 40 to
	 * 41. Each maps to its array index by subtracting the base.
	 */
	public final boolean handleEvent(Sprite src, int evt, Object param, int data)
	{
		switch(evt)
		{
		case 301:
			int id = ((Sprite)param).state;
			switch(id)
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
				starDigit = (Sprite)param;
				break;
			case 62:
				totalDigit = (Sprite)param;
				break;
			case 1:
				frame = (Sprite)param;
				break;
			case 70:
				introTitle = (AnimatedObject)param;
				// introBox exists only once the title has been registered, and every method that
				// uses introBox depends on this.
				introBox = new Sprite(0, 0, 1, 1);
				addChild(introBox);
				break;
			case 71:
				introNumber = (AnimatedObject)param;
				break;
			case 72:
				introText = (AnimatedObject)param;
				break;
			case 32223:
				background = (Sprite)param;
				break;
			default:
				{
					if(10 <= id && id < 16)
					{
						scoreDigits[id - 10] = (Sprite)param;
					}
					else if(20 <= id && id < 20 + 3)
					{
						speedDigits[id - 20] = (Sprite)param;
					}
					else if(30 <= id && id < 30 + 2)
					{
						bonusDigits[id - 30] = (Sprite)param;
					}
					else if(40 <= id && id < 40 + 2)
					{
						livesDigits[id - 40] = (Sprite)param;
					}
				}
				break;
			}
			break;
		}
		return false;
	}

	/**
	 * Converts fixed-point position and size to pixels, then paints a filled inner rectangle and a
	 * 1-pixel outline before the item's own drawing.
	 */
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
		// The pixel clip is moved into fixed point so it can be compared directly with child
		// bounds. Children that only touch an edge are skipped because the tests are strict.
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
