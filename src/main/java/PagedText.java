import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PagedText extends Screen
{
    String[] texts;         // The raw content stored for each page block.
    int[] types;            // The layout type associated with each page block.
    int nextBlock = 0;      // The next content block to process when building paged views.
    int[] blockHeights;     // The measured height, in pixels, of each built page.
    Object[] blocks;        // The built visual elements for each page.
    Screen backScreen;              // Back screen for the paged text view.
    boolean rebuilding = false;     // Set while the page is being repainted; key input is ignored meanwhile.
    static String empty = "";

    /**
     * Constructs a paged text screen for the given host canvas.
     *
     * @param host Application canvas that owns this screen.
     */
    public PagedText(AppCanvas host)
    {
        super(host);
        rightSoftKey = new BitmapText(Strings.text[15]);
    }

    /**
     * Stores paged content together with the screen that should be shown after exit.
     *
     * @param texts Text blocks.
     * @param types Block type identifiers for each entry; type 1 starts a new page.
     * @param backScreen Screen that should become active after this paged view closes.
     */
    public final void setContent(String[] texts, int[] types, Screen backScreen)
    {
        this.texts = texts;
        this.types = types;
        this.backScreen = backScreen;
        int count = 0;

        for (int i = 0; i < types.length; i++)
        {
            if (types[i] == 1)
            {
                count++;
            }
        }

        // There is one slot per type-1 entry. Slots stay null until a page is first shown and
        // buildBlock fills it.
        blocks = new Object[count];
        blockHeights = new int[count];
        // New content is consumed from its first entry again.
        nextBlock = 0;
    }

    /**
     * Takes texts[start .. start + count) as the content; an entry starting with
     * a space is a page title (type 1), any other entry or null is type 0. It does not switch screens.
     *
     * @param texts Source table.
     * @param start First entry taken.
     * @param count Number of entries taken.
     * @param back Screen that should become active after this paged view closes.
     */
    public final void show(String[] texts, int start, int count, Screen back)
    {
        String[] content = new String[count];
        int[] kinds = new int[count];

        for (int i = 0; i < count; i++)
        {
            content[i] = texts[start + i];
            kinds[i] = content[i] != null && content[i].startsWith(" ") ? 1 : 0;
        }

        setContent(content, kinds, back);
    }

    /**
     * Resets paged-screen state back to the first page.
     */
    public void reset()
    {
        super.reset();
        row = 0;
    }

	// Build elements for the given block.
    protected final void buildBlock(int block)
    {
        Vector buffer = new Vector();
        int height = 0;
        BitmapText[] lines;
        int end = nextBlock;

        // Collects one page. The entry at nextBlock is always taken, and the loop stops at the
        // next type-1 entry, which starts the following page. The start comes from nextBlock, not
        // from the block index, so pages must be built in order. paint builds only the current
        // row, and row moves by one at a time, so each page is built right after the one before
        // it.
        for (; end < texts.length && (types[end] != 1 || end == nextBlock); end++)
        {
            if (texts[end] != null && texts[end].length() != 0)
            {
                switch (types[end])
                {
                case 0:
                    lines = wrapText(texts[end], 120);
                    // Each wrapped line takes 8 + 1 = 9 px, the step drawBlock uses for size-2
                    // text. For example, 3 lines reserve 27 px.
                    height += (BitmapText.lineHeight(2) + 1) * lines.length;

                    for (int i = 0; i < lines.length; i++)
                    {
                        buffer.addElement(lines[i]);
                    }

                    break;
                case 1:
                    buffer.addElement(texts[end].length() > 0 ? new BitmapText(texts[end], 0) : empty);
                    // A header only ever comes first on a page, so assigning instead of adding
                    // still starts from zero. 13 + 4 = 17 px, the same as the title advance in
                    // drawBlock.
                    height = texts[end].length() > 0 ? BitmapText.lineHeight(0) + 4 : 0;
                    break;
                case 2:
                    Image img = AppCanvas.loadImage(texts[end]);
                    buffer.addElement(img);
                    // The same as the 2 px above and 2 px below an image in drawBlock.
                    height += 4 + img.getHeight();
                }
            }
        }

        nextBlock = end;
        Object[] objects;
        buffer.copyInto(objects = new Object[buffer.size()]);
        blocks[block] = objects;
        blockHeights[block] = height;
    }

    /**
     * Releases paged-view resources after the screen closes.
     */
    public final void release()
    {
        blocks = null;
        super.release();
    }

    /**
     * Paints the current page together with optional paging indicators.
     *
     * @param grfx Active graphics context for rendering.
     */
    public void paint(Graphics grfx)
    {
        if (closing || blocks == null)
        {
            return;
        }
        else
        {
            int page = row;

            // Pages are built lazily, on first display.
            if (blocks[page] == null)
            {
                buildBlock(page);
            }

            int clipY = grfx.getClipY();
            int clipHeight = grfx.getClipHeight();
            int clipX = grfx.getClipX();
            int clipWidth = grfx.getClipWidth();
            MenuView.paintBoard(grfx);
            MenuView.paintBackground(grfx);
            Object[] blockElements = (Object[]) blocks[page];
            // Centres the page vertically in the 204-pixel area; a 120 px page starts at y 42.
            // blockHeights must equal the sum of drawBlock's advances, or the page sits
            // off-centre.
            int currentY = (204 - blockHeights[page]) / 2;

            for (int offset = 0; offset < blockElements.length; offset++)
            {
                currentY = drawBlock(grfx, blockElements[offset], currentY);
            }

            // The upper indicator appears only when an earlier page exists.
            if (page > 0)
            {
                // The clip shows only one region of the shared cursor image. Restoring the saved
                // clip afterwards keeps later drawing from being cut to this area.
                grfx.clipRect(75, 16, 27, 14);
                grfx.drawImage(MenuView.cursorImage, 57, 16, 20);
                grfx.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            // The lower indicator appears only when a later page exists.
            if (page < blocks.length - 1)
            {
                grfx.clipRect(75, 176, 27, 12);
                grfx.drawImage(MenuView.cursorImage, 30, 166, 20);
                grfx.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            // Soft keys sit at the bottom edge, so a repaint whose clip ends at or above y 184
            // skips them.
            if (184 < clipY + clipHeight)
            {
                paintSoftKeys(grfx);
            }

            return;
        }
    }

    /**
     * Draws the provided element at the given y position and returns the y position
     * for the next element, or -1 for an unknown element.
     */
    public static final int drawBlock(Graphics grfx, Object element, int offset)
    {
        // This compares references, so only the shared empty string counts as a spacer, not
        // another string with the same contents.
        if (element == empty)
        {
            return offset + 4;
        }
        else if (element instanceof Image)
        {
            Image img = (Image)element;
            // Anchor 17 is TOP|HCENTER, so x 88 centres elements across the 176-pixel width.
            grfx.drawImage(img, 88, offset + 2, 17);
            return offset + 2 + 2 + img.getHeight();
        }
        else if (element instanceof BitmapText)
        {
            BitmapText btext;
            (btext = (BitmapText)element).draw(grfx, 88, offset, 17);
            // A title is followed by 4 px and other text by 1 px. buildBlock's height sums use the
            // same steps.
            return offset + btext.lineHeight() + (btext.size == 0 ? 4 : 1);
        }
        else
        {
            return -1;
        }
    }

    /**
     * Repaints the current page while ignoring key input, then waits until the state resumes.
     */
    public void renderFrame()
    {
        // Keys are ignored while this flag is set, so row cannot change while paint builds and
        // draws the current page.
        rebuilding = true;
        repaintNow();
        rebuilding = false;
        awaitResume();
    }

    /**
     * Closes the paged view and returns to the configured back screen.
     */
    protected void onBack()
    {
        host.setScreen(backScreen);
    }

    /**
     * Handles keyboard navigation for moving between pages.
     */
    public final void keyPressed(int keyCode, int gameKeyCode)
    {
        if (rebuilding || closing || paused || state == -1)
        {
            return;
        }

        int page = row;

        // Both axes turn pages: 2/4 and Up/Left go back, 6/8 and Down/Right go forward. Number
        // keys are checked before the game action.
        switch (keyCode)
        {
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                page--;
                break;
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                page++;
                break;
            default:
                switch (gameKeyCode)
                {
                    case Canvas.UP:
                    case Canvas.LEFT:
                        page--;
                        break;
                    case Canvas.DOWN:
                    case Canvas.RIGHT:
                        page++;
                        break;
                    default:
                        return;
                }
        }

        // Keeps row inside [0, blocks.length). A press past the first or last page is dropped
        // without waking the thread.
        if (page >= 0 && page < blocks.length)
        {
            row = page;
            wake();
        }
    }


    /**
     * Splits raw text into styled word-wrapped lines for the paged view.
     *
     * @param text Source text to wrap.
     * @param maxWidth Maximum pixel width allowed for a line.
     * @return Wrapped bitmap lines ready for rendering.
     */
    public static final BitmapText[] wrapText(String text, int maxWidth)
    {
        // A null text gives null, not an empty array.
        if (text == null)
        {
            return null;
        }
        else
        {
            Vector buffer = new Vector(30, 10);
            int lineWidth = 0;
            int start = 0;
            int lastBreak = 0;
            int cursor = 0;
            BitmapText temp = new BitmapText();

            while (cursor < text.length())
            {
                char currentChar;

                // A newline always ends the line. The newline itself is dropped, and the next line
                // starts after it.
                if ((currentChar = text.charAt(cursor)) == '\n')
                {
                    buffer.addElement(new BitmapText(text.substring(start, cursor), 2));
                    cursor++;
                    lastBreak = cursor;
                    start = cursor;
                    lineWidth = 0;
                }
                else
                {
                    if (currentChar == ' ')
                    {
                        lastBreak = cursor;
                    }

                    lineWidth += BitmapText.charWidth(currentChar, 2);

                    // On overflow, the line ends at the last space since start, and that space is
                    // dropped. If there is no space, the word is cut before the current character,
                    // which then opens the next line.
                    if (lineWidth >= maxWidth)
                    {
                        if (lastBreak != start)
                        {
                            buffer.addElement(new BitmapText(text.substring(start, lastBreak), 2));
                            start = lastBreak + 1;
                            lastBreak = start;
                        }
                        else
                        {
                            buffer.addElement(new BitmapText(text.substring(start, cursor), 2));
                            start = cursor;
                            lastBreak = cursor;
                        }

                        // Width restarts from the text carried to the new line, up to and
                        // including the current character.
                        temp.setText(text.substring(start, cursor + 1));
                        lineWidth = temp.getWidth();
                        ++cursor;
                    }
                    else
                    {
                        ++cursor;
                    }
                }
            }

            // Emits the remainder. Text ending in a newline gets no trailing empty line, and empty
            // text gives a zero-length array.
            if (start < text.length())
            {
                buffer.addElement(new BitmapText(text.substring(start, text.length()), 2));
            }

            BitmapText[] lines = new BitmapText[buffer.size()];

            for (int i = 0; i < lines.length; i++)
            {
                lines[i] = (BitmapText)buffer.elementAt(i);
            }

            buffer.removeAllElements();
            return lines;
        }
    }
}
