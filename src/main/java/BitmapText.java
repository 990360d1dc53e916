/*
 * Measures and draws one line of text using bitmap fonts: letters come from one strip image per
 * size and digits, punctuation and space from a second. layout() maps each lowercased character to
 * a glyph index, flags glyphs from the second strip with the sign bit, and sums their widths from
 * the offset tables. draw() then places each glyph by clipping to its slice of the strip, and
 * charWidth() gives one character's width without building an instance. The six strip images are
 * static, loaded together on the first layout() and shared by all instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Displays a single line of bitmap text
 * For multiline text elements, use a single instance of this class for each line
 */
public final class BitmapText
{
    /**
     * Each image is a horizontal strip of glyphs; glyph i spans columns offsets[i] to offsets[i+1]
     * of the matching table, so every table needs one more entry than its lookup string has
     * characters.
     */
    private static Image fontSmallRus;
    private static Image fontTitleRus;
    private static Image fontRus;
    private static Image fontSmallNum;
    private static Image fontTitleNum;
    private static Image fontNum;
    private static final int[] rusOffsets = new int[] { 0, 8, 16, 24, 31, 40, 48, 58, 66, 74, 82, 90, 98, 107, 115, 123, 131, 139, 146, 154, 162, 172, 180, 189, 197, 207, 218, 227, 237, 245, 253, 264, 272, 272, 272, 272, 272 };
    private static final int[] titleOffsets = new int[] { 0, 8, 15, 22, 29, 39, 46, 57, 65, 74, 83, 91, 99, 110, 118, 126, 134, 142, 150, 162, 171, 182, 190, 198, 206, 217, 228, 237, 250, 258, 266, 278, 285, 285, 285, 285, 285 };
    private static final int[] smallOffsets = new int[] { -1, 5, 11, 17, 23, 30, 36, 44, 50, 56, 62, 68, 74, 82, 88, 94, 100, 106, 112, 119, 125, 134, 140, 147, 153, 161, 170, 177, 185, 191, 197, 206, 212, 218, 224, 230, 236 };
    private static final int[] numOffsets = new int[] { 0, 8, 13, 21, 29, 37, 45, 53, 60, 68, 76, 80, 87, 95, 104, 112, 121, 125, 130, 135, 143, 151, 156, 163, 167, 175, 180, 186, 192, 199, 205, 212, 217, 225, 230, 236, 242, 248, 256, 263, 272, 281, 289 };
    private static final int[] numTitleOffsets = new int[] { 0, 8, 14, 22, 30, 39, 48, 56, 65, 73, 81, 86, 91, 101, 110, 120, 129, 132, 137, 143, 150, 158, 160, 167, 171, 180, 183, 186, 193, 200, 207, 216, 222, 232, 238, 244, 249, 256, 264, 272, 283, 293, 301 };
    private static final int[] numSmallOffsets = new int[] { -1, 5, 9, 15, 21, 27, 33, 39, 45, 51, 57, 59, 63, 69, 75, 81, 88, 90, 94, 98, 105, 111, 113, 119, 121, 127, 129, 131, 135, 141, 145, 151, 155, 161, 165, 170, 173, 178, 183, 192, 201, 207, 211 };
    private String text;
    /**
     * One index per character; a set sign bit means the index is into the second lookup string and
     * its offset tables.
     */
    private int[] glyphs;
    /**
     * Pixel width from the last layout(); clear() leaves it untouched.
     */
    private int width;
    public int size;  // 0 - title,1 -body,2 - small text

    public BitmapText()
    {
    }

    public BitmapText(String text)
    {
    	// Defaults to size 1.
    	layout(text,1);
    }
    public BitmapText(String text,int size)
    {
        layout(text,size);
    }

    public final static int lineHeight(int size)
    {
        switch (size)
        {
            case 0:
            {
                return 13;
            }
            case 1:
            {
                return 9;
            }
            default:
            {
                return 8;
            }
        }
    }

    /**
     * Uses the same mapping as the static lineHeight(int), applied to this instance's size.
     */
    public final int lineHeight()
    {
        switch (size)
        {
            case 0:
            {
                return 13;
            }
            case 1:
            {
                return 9;
            }
            default:
            {
                return 8;
            }
        }
    }

    public final int getWidth()
    {
        return width;
    }

    public final String toString()
    {
        return text;
    }

    public final void setText(String text)
    {
    	// Always lays out at size 1, whatever size was used before.
    	layout(text,1);
    }

    public final void layout(String text,int size)
    {
    	// Runs first so a null text leaves text null, which draw() treats as nothing to draw.
    	clear();
        if (text == null)
        {
            return;
        }
        else
        {
        	this.size = size;
            // Lowercasing lets both cases match the lookup strings.
            this.text = text.toLowerCase();

            // Only fontRus is tested, so all six images must be loaded together here.
            if (fontRus == null)
            {
                fontRus = AppCanvas.loadImage("rus");
                fontTitleRus = AppCanvas.loadImage("rustitle");
                fontSmallRus = AppCanvas.loadImage("russmall");
                fontNum = AppCanvas.loadImage("num");
                fontTitleNum = AppCanvas.loadImage("numtitle");
                fontSmallNum = AppCanvas.loadImage("numsmall");
            }

            int prec = 0;
            glyphs = new int[this.text.length()];
            int[] numoffsets = null;
            int[] textoffsets = null;

            // Only sizes 0, 1 and 2 select offset tables.
            switch (size)
            {
                case 0:
                {
                    numoffsets = numTitleOffsets;
                    textoffsets = titleOffsets;
                    break;
                }
                case 1:
                {
                    numoffsets = numOffsets;
                    textoffsets = rusOffsets;
                    break;
                }
                case 2:
                {
                    numoffsets = numSmallOffsets;
                    textoffsets = smallOffsets;
                }
            }

            // The width starts at 1. At size 1 each glyph then subtracts 1 because glyphs overlap
            // by a pixel, matching the glyphW - 1 advance in draw(). For example, two glyphs 8
            // wide give 1 - 1 + 8 - 1 + 8 = 15.
            width = 1;

            if (size == 1)
            {
                prec = 1;
            }

            for (int i = 0; i < glyphs.length; i++)
            {
                width -= prec;
                char ch = this.text.charAt(i);
                glyphs[i] = "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044ffgsl".indexOf(ch);

                if (glyphs[i] < 0)
                {
                    // Characters missing from the first string are looked up here; the resulting
                    // index is into the second string.
                    glyphs[i] = "0123456789!\"#$%&'()*+,-./:;<=>?[\\]{|}~@\u00A9_ ".indexOf(ch);

                    if (glyphs[i] < 0)
                    {
                        // A character found in neither string is drawn as the last entry of the
                        // second string, the space.
                        glyphs[i] = "0123456789!\"#$%&'()*+,-./:;<=>?[\\]{|}~@\u00A9_ ".length() - 1;
                    }

                    width += numoffsets[glyphs[i] + 1] - numoffsets[glyphs[i]];
                    // Flags the index so that draw() picks the second strip and its tables.
                    glyphs[i] |= 1 << 31;
                }
                else
                {
                    width += textoffsets[glyphs[i] + 1] - textoffsets[glyphs[i]];
                }
            }
        }
    }

    public final void clear()
    {
    	text = null;
    	glyphs = null;
    }

    public final void draw(Graphics grfx, int x, int y, int anchor)
    {
        if (text == null)
        {
            return;
        }
        // Narrowing before saving means the clip restored after each glyph and at the end is the
        // caller's clip intersected with the 176 by 204 area.
        grfx.clipRect(0, 0, 176, 204);
        int oldX;
        int oldY;
        int oldW;
        int oldH;
        oldX = grfx.getClipX();
        oldY = grfx.getClipY();
        oldW = grfx.getClipWidth();
        oldH = grfx.getClipHeight();
        int pozX = x;
        int pozY = y;
        int textHeight = 0;
        // A size outside 0 to 2 leaves the height 0, unlike lineHeight(), which returns 8.
        switch (size)
        {
            case 0:
            {
                textHeight = 13;
                break;
            }
            case 1:
            {
                textHeight = 9;
                break;
            }
            case 2:
            {
                textHeight = 8;
                break;
            }
        }
        // With BOTTOM, y is the bottom edge of the line; otherwise it is the top.
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            pozY -= textHeight;
        }

        if ((anchor & Graphics.HCENTER) != 0)
        {
            pozX -= width >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            pozX -= width;
        }

        int[] ofsNum = null;
        int[] ofsFont = null;
        switch (size)
        {
            case 0:
            {
                ofsNum = numTitleOffsets;
                ofsFont = titleOffsets;
                break;
            }
            case 1:
            {
                ofsNum = numOffsets;
                ofsFont = rusOffsets;
                break;
            }
            case 2:
            {
                ofsNum = numSmallOffsets;
                ofsFont = smallOffsets;
            }
        }
        int glyphX = 0;
        int glyphW = 0;
        Image glyphs_ = null;

        for (int i = 0; i < glyphs.length; i++)
        {
            if ((glyphs[i] & (1 << 31)) != 0)
            {
                switch (size)
                {
                    case 0:
                    {
                        glyphs_ = fontTitleNum;
                        break;
                    }
                    case 1:
                    {
                        glyphs_ = fontNum;
                        break;
                    }
                    case 2:
                    {
                        glyphs_ = fontSmallNum;
                    }
                }
                // Masks off the flag bit before the index is used.
                glyphX = ofsNum[glyphs[i] & ~(1 << 31)];
                glyphW = ofsNum[(glyphs[i] & ~(1 << 31)) + 1] - glyphX;
            }
            else
            {
                switch (size)
                {
                    case 0:
                    {
                        glyphs_ = fontTitleRus;
                        break;
                    }
                    case 1:
                    {
                        glyphs_ = fontRus;
                        break;
                    }
                    case 2:
                    {
                        glyphs_ = fontSmallRus;
                    }
                }
                glyphX = ofsFont[glyphs[i]];
                glyphW = ofsFont[glyphs[i] + 1] - glyphX;
            }

            // Restores the saved clip first, because each clipRect can only narrow it and the
            // previous glyph's box would otherwise hide this one.
            grfx.setClip(oldX, oldY, oldW, oldH);
            grfx.clipRect(pozX, pozY, glyphW, textHeight);
            grfx.clipRect(0, 0, 176, 204);
            // Shifts the whole strip left by glyphX so that the glyph's columns land at pozX, and
            // the clip hides the rest of the strip; anchor 20 is TOP | LEFT.
            grfx.drawImage(glyphs_, pozX - glyphX, pozY, 20);

            // Size 1 overlaps neighbouring glyphs by one pixel, matching the width computed in
            // layout().
            if (size == 1)
            {
                pozX += glyphW - 1;
            }
            else
            {
                pozX += glyphW;
            }
        }

        grfx.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Uses the same lookup and fallback as layout(), but without the one-pixel overlap or the
     * starting width of 1, so summing it over a line at size 1 exceeds getWidth().
     */
    public static final int charWidth(char ch, int size)
    {
        int[] ofsNum = null;
        int[] ofsFont = null;
        switch (size)
        {
            case 0:
            {
                ofsNum = numTitleOffsets;
                ofsFont = titleOffsets;
                break;
            }
            case 1:
            {
                ofsNum = numOffsets;
                ofsFont = rusOffsets;
                break;
            }
            case 2:
            {
                ofsNum = numSmallOffsets;
                ofsFont = smallOffsets;
            }
        }

        int value;
        if ((value = "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044ffgsl".indexOf(ch)) < 0)
        {
            if ((value = "0123456789!\"#$%&'()*+,-./:;<=>?[\\]{|}~@\u00A9_ ".indexOf(ch)) < 0)
            {
                value = "0123456789!\"#$%&'()*+,-./:;<=>?[\\]{|}~@\u00A9_ ".length() - 1;
            }

            return ofsNum[value + 1] - ofsNum[value];
        }
        else
        {
            return ofsFont[value + 1] - ofsFont[value];
        }
    }
}
