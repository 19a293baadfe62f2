import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text label drawn with a bitmap font: a one-line label, a text page that
 * wraps its words inside its box, or a text field that takes multi-tap input.
 *
 * <p>The font is a sprite: its sequences 0 to 9 hold the digits '0' to '9'
 * (so that a digit can be shown as a sequence), its sequence 9 + k the
 * character codes 32k to 32k+31; a frame of width 0 has no glyph. '|' breaks
 * a line.
 */
public class AnimatedObject extends Sprite {

    /** The font. */
    public Sprite font;

    /** The text bytes; the first {@link #charCount} are the text. */
    public byte[] chars;

    /** Length of the text. */
    public int charCount;

    /** Number of laid-out lines. */
    public int lineCount;

    /** Letter spacing (with flag 0x80000) and line gap (with flag 0x100000), in pixels. */
    public int letterSpacing, lineGap;

    /** Horizontal and vertical alignment in the box: 0 left/top, 1 centre, 2 right/bottom. */
    public short alignX, alignY;

    /** Background colour of the box; 0 draws none. */
    public int tint;

    /** Most letters that typing may enter. */
    public int maxLength;

    /**
     * True makes fit() wrap the text inside the current box width; false makes fit() resize the
     * box to the width of the text.
     */
    private boolean multiLine;

    /** Start and end of each laid-out line. */
    private int[] lineStart = new int[8];
    private int[] lineEnd = new int[8];

    /**
     * These are pixel offsets, added to the box origin in paint().
     */
    private int scrollX, scrollY;

    /**
     * This is the index in chars where the next letter goes and before which the caret is drawn.
     * It always runs from 0 to charCount.
     */
    private int caret;
    /**
     * The caret shows while bit 512 of this timer is clear, so it is on for 512 and off for 512 of
     * every 1024 units of elapsed time.
     */
    private int blinkTimer;
    /**
     * -1 means no key is being tapped, so the next digit key inserts a new letter instead of
     * cycling the last one.
     */
    private int tapKey = -1;
    private int tapIndex;
    private int tapTimer;

    public AnimatedObject() {
        this(RICApp.instance.defaultFont, false);
    }

    public AnimatedObject(Sprite font, boolean multiLine) {
        this.font = font;
        this.multiLine = multiLine;
        flags |= 2;
    }

    // ========== Text ==========

    /** Shows the string {@code stringId} of the string table; -1 shows nothing. */
    public final void setTextById(int stringId) {
        loadFromBytes(RICApp.loadStringBytes(stringId), true);
    }

    /** Shows {@code value} in decimal. */
    public final void setNumber(int value) {
        loadFromBytes(RICApp.intToAscii(value), true);
    }

    public final void setText(String text, boolean adopt) {
        loadFromBytes(RICApp.stringToBytes(text), adopt);
    }

    /**
     * Shows the zero-terminated text {@code text}. With {@code adopt} the
     * array is kept, otherwise it is copied.
     */
    public final void loadFromBytes(byte[] text, boolean adopt) {
        // Counts the bytes up to the first zero byte, or up to the end of the array if there is
        // none. Null text leaves chars null and charCount 0.
        int length = 0;
        if (text != null) {
            while (length < text.length && text[length] != 0) {
                length++;
            }
            if (!adopt) {
                // The copy gets one extra byte, which stays zero, so the copy is zero-terminated
                // as well.
                byte[] copy = new byte[length + 1];
                System.arraycopy(text, 0, copy, 0, length);
                text = copy;
            }
        }
        chars = text;
        charCount = length;
        // Typing resumes at the end of the new text and starts a fresh letter.
        caret = length;
        tapKey = -1;
        fit();
    }

    /** Lays the text out: a text page wraps it inside its box, a one-line label takes its width. */
    private void fit() {
        if (multiLine) {
            layout(sizeX);
            return;
        }
        layout(0);
        // keep the point given by the alignment where it was
        int width = measure() << 12;
        int x = posX;
        if (alignX == 1) {
            x += sizeX - width >> 1;
        } else if (alignX == 2) {
            x += sizeX - width;
        }
        setSize(width, sizeY, sizeZ);
        setPosition(x, posY, posZ);
    }

    /** Makes the label take the width of its text whenever the text changes. */
    public final void setSingleLine() {
        multiLine = false;
    }

    /** Fits the box to the text, breaking lines only at '|'. */
    public final void fitToText() {
        fitBox(0);
    }

    /** Wraps the text at the box width, then fits the box to the text. */
    public final void arrange() {
        fitBox(sizeX);
    }

    private void fitBox(int wrapWidth) {
        layout(wrapWidth);
        // The last line adds no gap. For example, 3 lines with maxHeight 10 and gap 1 make 3 * 11
        // - 1 = 32 px.
        setSize(measure() << 12, lineCount * pitch() - gap() << 12, sizeZ);
    }

    /** Width in pixels of the widest line. */
    public final int measure() {
        int widest = 0;
        for (int i = 0; i < lineCount; i++) {
            int width = width(lineStart[i], lineEnd[i]);
            if (width > widest) {
                widest = width;
            }
        }
        return widest;
    }

    /** Moves the text by ({@code dx}, {@code dy}) pixels inside its box. */
    public final void setOffset(int dx, int dy) {
        scrollX = dx;
        scrollY = dy;
    }

    /** Changes the font. */
    public final void setFont(Sprite font) {
        this.font = font;
    }

    public int getAlignment() {
        return alignX;
    }

    public void setAlignment(int alignment) {
        alignX = (short) alignment;
    }

    // ========== Layout ==========

    private int gap() {
        // Without flag 0x100000 the gap between lines is always 1 px.
        return (flags & 0x100000) != 0 ? lineGap : 1;
    }

    private int pitch() {
        return font.maxHeight + gap();
    }

    /** The font's sequence that holds the glyph of character {@code c}, or -1. */
    private int sequenceOf(int c) {
        // Digits use sequences 0 to 9, and every other character uses 9 + c / 32 at frame c % 32.
        // For example, 'A' (65) is sequence 11, frame 1. Codes below 32, sequences the font lacks
        // and frames past the sequence's frame count have no glyph.
        int seq = c >= '0' && c <= '9' ? c - '0' : 9 + (c >> 5);
        if (c < 32 || seq >= font.frameCount
                || frameOf(c) >= font.frameData[font.frameCountBase + seq]) {
            return -1;
        }
        return seq;
    }

    private static int frameOf(int c) {
        return c >= '0' && c <= '9' ? 0 : c & 31;
    }

    /** Width in pixels that character {@code c} takes, spacing included. */
    private int advance(int c) {
        int seq = sequenceOf(c);
        int width = seq < 0 ? 0 : font.getFrameWidth(seq, frameOf(c));
        // A glyph of width 0 takes no space at all, not even the letter spacing.
        return width == 0 ? 0 : width + ((flags & 0x80000) != 0 ? letterSpacing : 1);
    }

    private int width(int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            // The mask reads bytes 128 to 255 as positive codes, not negative ones.
            width += advance(chars[i] & 0xFF);
        }
        return width;
    }

    /** Splits the text into lines at '|' and, when {@code wrapWidth} is positive, between words. */
    private void layout(int wrapWidth) {
        // The limit is in pixels; 0 or less means lines break only at '|'.
        int limit = wrapWidth >> 12;
        lineCount = 0;
        int start = 0;
        do {
            int end = start;
            int breakAt = -1;
            int width = 0;
            while (end < charCount && chars[end] != '|') {
                width += advance(chars[end] & 0xFF);
                // The end > start check keeps at least one letter on each line, so a glyph wider
                // than the box cannot yield endless empty lines.
                if (limit > 0 && width > limit && end > start) {
                    // The line breaks at its last space if it has one after the line start.
                    // Otherwise it breaks just before the letter that overflowed.
                    if (breakAt > start) {
                        end = breakAt;
                    }
                    break;
                }
                if (chars[end] == ' ') {
                    breakAt = end;
                }
                end++;
            }
            addLine(start, end);
            // The '|' or space at the break is consumed, so the next line does not start with it.
            if (end < charCount && (chars[end] == '|' || chars[end] == ' ')) {
                end++;
            }
            start = end;
        } while (start < charCount);
    }

    private void addLine(int start, int end) {
        // The line arrays double when full, starting from 8.
        if (lineCount == lineStart.length) {
            int[] starts = new int[lineCount << 1];
            int[] ends = new int[lineCount << 1];
            System.arraycopy(lineStart, 0, starts, 0, lineCount);
            System.arraycopy(lineEnd, 0, ends, 0, lineCount);
            lineStart = starts;
            lineEnd = ends;
        }
        lineStart[lineCount] = start;
        lineEnd[lineCount] = end;
        lineCount++;
    }

    // ========== Text entry ==========

    /** Starts typing at letter {@code position} (or the end of a shorter text). */
    public final void setCaret(int position) {
        caret = position < charCount ? position : charCount;
        tapKey = -1;
        blinkTimer = 0;
    }

    /** Takes the key bits of a key press: digits type by multi-tap, clear (0x20000) deletes. */
    public boolean handleEvent(Sprite source, int event, Object data, int keys) {
        if (event == 4 && (flags & 0x40000) != 0) {
            for (int digit = 0; digit < 10; digit++) {
                if ((keys & 1 << digit) != 0) {
                    type(digit);
                    return true;
                }
            }
            if ((keys & 0x20000) != 0 && caret > 0) {
                // Shifts the tail left over the letter before the caret.
                System.arraycopy(chars, caret, chars, caret - 1, charCount - caret);
                charCount--;
                caret--;
                tapKey = -1;
                fit();
                return true;
            }
        }
        return super.handleEvent(source, event, data, keys);
    }

    /** Types the letters of key {@code digit}: pressed again within a second, the next letter replaces the last. */
    private void type(int digit) {
        byte[] letters = RICApp.instance.keyLabels[digit];
        // The same key pressed again while tapTimer is positive replaces the letter just typed
        // with the key's next letter, wrapping to the first.
        if (digit == tapKey && tapTimer > 0) {
            tapIndex = (tapIndex + 1) % letters.length;
            chars[caret - 1] = letters[tapIndex];
        } else if (charCount < maxLength) {
            // Room for the new letter plus a terminating zero byte, which the fresh array already
            // holds.
            byte[] text = new byte[charCount + 2];
            // chars is still null when no text was ever set.
            if (chars != null) {
                System.arraycopy(chars, 0, text, 0, caret);
                System.arraycopy(chars, caret, text, caret + 1, charCount - caret);
            }
            tapIndex = 0;
            text[caret++] = letters[0];
            chars = text;
            charCount++;
        } else {
            return;
        }
        tapKey = digit;
        tapTimer = 1000;
        fit();
    }

    public void update(int elapsed) {
        super.update(elapsed);
        blinkTimer += elapsed;
        if (tapTimer > 0) {
            tapTimer -= elapsed;
        }
    }

    // ========== Drawing ==========

    public void paint(Graphics g) {
        // Bounds are 12-bit fixed point, so shifting converts them to pixels; the layer's position
        // is added to them.
        int x = boundLeft >> 12;
        int y = boundTop >> 12;
        if (layer != null) {
            x += layer.posX >> 12;
            y += layer.posY >> 12;
        }
        int w = sizeX >> 12;
        int h = sizeY >> 12;
        // The clip is saved here and restored at the end, so drawing after this box is not
        // confined to it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);
        if (tint != 0) {
            g.setColor(tint);
            g.fillRect(x, y, w, h);
        }
        int pitch = pitch();
        int top = y + scrollY;
        if (alignY == 1) {
            // This is the same block height that fitBox() gives the box, so a fitted box aligns
            // with no offset.
            top += h - (lineCount * pitch - gap()) >> 1;
        } else if (alignY == 2) {
            top += h - (lineCount * pitch - gap());
        }
        for (int line = 0; line < lineCount; line++, top += pitch) {
            int left = x + scrollX;
            if (alignX == 1) {
                left += w - width(lineStart[line], lineEnd[line]) >> 1;
            } else if (alignX == 2) {
                left += w - width(lineStart[line], lineEnd[line]);
            }
            for (int i = lineStart[line]; i < lineEnd[line]; i++) {
                // A caret inside a line is drawn as a 1-pixel bar just before the glyph at its
                // index.
                if (i == caret && (flags & 0x4000) != 0 && (blinkTimer & 512) == 0) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(left, top, 1, font.maxHeight);
                }
                left += drawGlyph(g, chars[i] & 0xFF, left, top);
            }
            // A caret at a line end is drawn after the last glyph, unless the next line starts at
            // the same index, which already draws it. This avoids two bars at a wrap.
            if (caret == lineEnd[line] && (line + 1 == lineCount || lineStart[line + 1] != caret) && (flags & 0x4000) != 0 && (blinkTimer & 512) == 0) {
                g.setColor(0xFFFFFF);
                g.fillRect(left, top, 1, font.maxHeight);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private int drawGlyph(Graphics g, int c, int x, int y) {
        int advance = advance(c);
        if (advance > 0) {
            // Each sequence has a big-endian 16-bit first frame index; the glyph's frame is added
            // to it.
            int frame = font.frameIndexBase + sequenceOf(c) * 2;
            frame = ((font.frameData[frame] & 0xFF) << 8 | (font.frameData[frame + 1] & 0xFF)) + frameOf(c);
            // Each frame maps to a big-endian 16-bit image index into font.frames.
            frame = font.imageIndexBase + frame * 2;
            Image glyph = font.frames[(font.frameData[frame] & 0xFF) << 8 | (font.frameData[frame + 1] & 0xFF)];
            // A missing image still takes its advance, so the following letters keep their places.
            if (glyph != null) {
                g.drawImage(glyph, x, y, 0);
            }
        }
        return advance;
    }
}
