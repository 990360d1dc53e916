/*
 * Builds and runs a scrollable menu of text rows and choice rows on a fixed 176-by-204 layout.
 * addText and addChoices each append an entry to items and six ints to layout. reset and
 * keyPressed move the focus row and column, skipping rows of type 2, and renderFrame commits the
 * clamped column into the row's slot 4 before repainting. paint draws the randomly offset board
 * tiles, the framed background, the rows lying inside the 38..166 band shifted by scrollY, and the
 * up and down arrows. The painters are static and read only shared images and their arguments.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuView extends Screen {
    /**
     * Parallel to layout: entry i is a BitmapText for a text row or the Object[] of choices for a
     * choice row; only the first count entries are in use, and the rest are spare room left by
     * grow.
     */
    protected Object items[] = new Object[0];

    // six ints per item: x, y, width, height, choice index, type
    protected int layout[] = new int[0];

    /**
     * Number of items added; also the modulus used to wrap row and cr while moving.
     */
    protected int count = 0;

    /**
     * Running height of the stacked rows. Each row's y is this total just after the row was added,
     * so y is the row's bottom edge, matching the BOTTOM anchor used when painting.
     */
    protected int totalHeight;

    static BitmapText prevArrow = new BitmapText("<", 0);

    static BitmapText nextArrow = new BitmapText(">", 0);

    /**
     * Width reserved on each side of a choice row for the < and > glyphs, used both by the
     * line-wrap test and by the highlight box.
     */
    public static final int arrowWidth = prevArrow.getWidth();

    protected Screen targets[];

    protected int itemStyle;

    /**
     * Vertical offset added to every row's y when painting; keyPressed changes it to keep the
     * focus row inside the 38..166 band.
     */
    int scrollY;

    static Image menuBackground;

    static Image cursorImage;

    static Image boardImage;

    /**
     * One random starting x in -127..0 per 32-pixel board row; eight entries cover the at most
     * eight rows paintBoard draws from tileStart up to 204.
     */
    static int tileOffsets[] = new int[32 / 4];

    /**
     * Random first board row y in -31..0, so with tileStart -31 the rows run -31, 1, … 193 and (y
     * - tileStart) / 32 never exceeds 7.
     */
    static int tileStart;

    static {
        menuBackground = AppCanvas.loadImage("menu_bg");

        cursorImage = AppCanvas.loadImage("menu_cursors");

        boardImage = AppCanvas.loadImage("doska");

        for (int i = 0; i < tileOffsets.length; i++) {
            tileOffsets[i] = -(random.nextInt() & 127);
        }

        tileStart = -(random.nextInt() & 31);
    }

    public MenuView(AppCanvas host) {
        super(host);
        rightSoftKey = new BitmapText(Strings.text[3]);
        leftSoftKey = new BitmapText(Strings.text[15]);
    }

    public final void addText(String text, int style) {
        // This field is the anchor for every painted item, so the last add call decides the
        // alignment for the whole menu.
        itemStyle = style == 0 ? Graphics.HCENTER : Graphics.LEFT;

        // The new item's index and the start of its six layout ints are taken before grow
        // increments count.
        int idx = count;
        int j = count * 6;
        grow();
        int h = BitmapText.lineHeight(0);
        // Each text row adds its line height plus 4 pixels of spacing; with a line height of 12
        // the first row's bottom is at y 16 and the second's at 32.
        totalHeight += h + 4;
        BitmapText item = new BitmapText(text, style);
        items[idx] = item;

        int w = item.getWidth();
        // Centres the list in the 128-pixel band that starts at 38 by putting a third of the free
        // space above it: for totalHeight 64 that gives 38 + 21 = 59, and a list taller than 128
        // starts at 38.
        scrollY = 38 + Math.max(0, (128 - totalHeight) / 3);
        int y = totalHeight;
        // Style 0 rows are centred on x 88, the middle of the 176-pixel width; other styles start
        // at x 28.
        int x = style == 0 ? 88 : 28;
        layout[j++] = x;
        layout[j++] = y;
        layout[j++] = w;
        layout[j++] = h + 4;
        // Slot 4, the choice index, is skipped and slot 5 takes the style, so style 2 makes a
        // heading row that navigation skips and style 0 a row on which FIRE calls onSelect.
        j++;
        layout[j] = style;
        // Focus returns to the first row after each addition; reset later moves it past headings.
        row = 0;
    }

    /**
     * Adds a choice row; choice is the initial choice index stored in slot 4. The array must be
     * non-empty, and an earlier item must exist because the wrap test reads the previous slot.
     */
    public final void addChoices(Object[] choices, int choice) {
        itemStyle = Graphics.LEFT;

        int idx = count;
        int j = count * 6;
        grow();
        int width = 0;
        int height = 0;
        int prevWidth = 0;
        int type = 0;

        // String choices become BitmapText written back into the caller's array, so an array
        // passed twice is converted once. The row width is the widest choice, which keeps the >
        // glyph in place as the choice changes.
        if (choices[0] instanceof String || choices[0] instanceof BitmapText) {
            for (int i = 0; i < choices.length; i++) {
                BitmapText item = choices[i] instanceof String ? new BitmapText((String) choices[i], 0) : (BitmapText) choices[i];
                width = Math.max(width, item.getWidth());
                choices[i] = item;
            }
            height = ((BitmapText) choices[0]).lineHeight();
            type = 0;
        } else if (choices[0] instanceof Image) {
            for (int i = 0; i < choices.length; i++) {
                width = Math.max(width, ((Image) choices[i]).getWidth());
            }
            // Image rows use a fixed height of 16 and type -1; any other element class leaves
            // width, height and type at 0.
            height = 16;
            type = -1;
        }
        layout[j + 5] = type;
        items[idx] = choices;
        layout[j + 2] = width;
        layout[j + 3] = height;

        int x;

        // wrap to a new line when the choice does not fit beside the previous item
        if (width + layout[j - 6 + 2] > 128 - arrowWidth - arrowWidth - 4) {
            // A new line adds the row's height plus 4, as addText does, and starts at 28 plus room
            // for the < glyph; otherwise totalHeight is unchanged and the row shares the previous
            // item's y.
            totalHeight += height + 4;
            x = 28 + arrowWidth + 2;
        } else {
            // x is the previous item's x plus its width, then arrowWidth + 4 more for the gap and
            // this row's < glyph.
            x = 4 + arrowWidth + layout[j - 6 + 2] + layout[j - 6 + 0];
        }
        int y = totalHeight;
        layout[j] = x;
        layout[j + 1] = y;
        layout[j + 4] = choice;

        scrollY = 38 + Math.max(0, (128 - totalHeight) / 3);
        row = 0;
    }

    /**
     * Arrays are enlarged by 8 items only when count is a multiple of 8, before count is
     * incremented: at count 0 items becomes 8 long and layout 48, at count 8 they become 16 and
     * 96.
     */
    private final void grow() {
        if ((count & 7) == 0) {
            Object[] _items = new Object[items.length + 8];
            System.arraycopy(items, 0, _items, 0, items.length);

            int[] _layout = new int[items.length * 6 + 8 * 6];
            System.arraycopy(layout, 0, _layout, 0, items.length * 6);
            items = _items;
            layout = _layout;
        }
        count++;
    }

    /**
     * Normalises row into 0..count-1 with a floored modulo, walks forward with wrap-around past
     * rows of type 2, then loads column from that row's stored choice. count must be non-zero,
     * because row % 0 throws ArithmeticException.
     */
    public void reset() {
        super.reset();
        row %= count;
        if (row < 0)
            row += count;

        while (layout[row * 6 + 5] == 2) {
            row++;
            row %= count;
            if (row < 0)
                row += count;
        }
        column = layout[row * 6 + 4];
    }

    public final void setTargets(Screen[] targets) {
        this.targets = targets;
    }

    /**
     * Clears the FIRE flag, then changes screen only when targets has a non-null entry at index;
     * state -1 blocks it, and an index out of range does nothing.
     */
    public void onSelect(int index) {
        selected = false;
        if (state == -1)
            return;
        if (targets != null && index >= 0 && index < targets.length && targets[index] != null) {
            host.setScreen(targets[index]);
        }
    }

    /**
     * The clip is read first and set back at the end, so clip changes made by the painters do not
     * reach the caller.
     */
    public void paint(Graphics g) {
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipX = g.getClipX();
        int clipW = g.getClipWidth();

        paintBoard(g);
        paintBackground(g);

        for (int i = 0; i < count; i++) {
            int x = layout[i * 6];
            int y = layout[i * 6 + 1] + scrollY;
            int w = layout[i * 6 + 2];
            int h = layout[i * 6 + 3];
            int choice = layout[i * 6 + 4];
            int type = layout[i * 6 + 5];
            // A row is drawn only if its whole extent, from y - h to y, lies within the 38..166
            // band; a partly visible row is left out.
            if (y - h < 38 || y > 166) {
                continue;
            }
            boolean focus = i == row;
            paintItem(g, items[i], x, y, w, h, choice, type, focus, itemStyle);
        }

        // No up arrow on the first selectable row, which is row 0, or row 1 when item 0 is a
        // heading.
        boolean up = row > 0 && !(row == 1 && layout[5] == 2);
        boolean down = row < count - 1;

        // The arrows frame at most the 128-pixel band, even when the list is taller.
        paintArrows(g, up, down, Math.min(totalHeight, 128));

        paintSoftKeys(g);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Uses the same top as the centred list, 38 + (128 - totalHeight) / 3, and puts the down arrow
     * totalHeight below it. Both arrows show through a 27-by-24 window at x 75: drawing
     * cursorImage at x 57 shows its columns 18..44, and at x 30 its columns 45..71.
     */
    public static final void paintArrows(Graphics g, boolean up, boolean down, int totalHeight) {
        int y = 38 + (128 - totalHeight) / 3;

        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipX = g.getClipX();
        int clipW = g.getClipWidth();
        if (up) {
            g.clipRect(75, y - 24, 27, 24);
            g.drawImage(cursorImage, 57, y, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(clipX, clipY, clipW, clipH);
        }

        y += totalHeight;

        if (down) {
            g.clipRect(75, y, 27, 24);
            g.drawImage(cursorImage, 30, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Draws one row with its bottom edge at y, skipping rows wholly outside the clip. A focused
     * text row of type 0 gets two 9-pixel cursor pieces beside its centre, cut from cursorImage
     * columns 0..8 and 9..17. A focused choice row gets a filled box and a < or > glyph only where
     * a previous or next choice exists.
     */
    public static final void paintItem(Graphics g, Object item, int x, int y, int width, int height, int index, int type, boolean sel, int style) {
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipX = g.getClipX();
        int clipW = g.getClipWidth();
        if (y - height >= clipY + clipH || y <= clipY) {
            return;
        }
        if (sel) {
            if (item instanceof BitmapText) {
                switch (type) {
                    case 0:
                        g.clipRect(x - 6 - width / 2, y - 24 + 3, 9, 24);
                        g.drawImage(cursorImage, x - 6 - width / 2, y + 3, Graphics.BOTTOM | Graphics.LEFT);
                        g.setClip(clipX, clipY, clipW, clipH);

                        g.clipRect(x + width / 2 - 3, y - 24 + 3, 9, 24);
                        g.drawImage(cursorImage, x + width / 2 - 9 - 3, y + 3, Graphics.BOTTOM | Graphics.LEFT);
                        g.setClip(clipX, clipY, clipW, clipH);

                        g.clipRect(0, 0, 176, 204);
                        break;
                    case 1:
                        break;
                }
            } else {
                g.setColor(0xe0b866);
                // The box starts arrowWidth + 2 left of x and is width + 2·arrowWidth + 4 wide,
                // covering the < glyph, the widest choice and the > glyph.
                g.fillRect(x - arrowWidth - 2, y - height, width + arrowWidth + arrowWidth + 2 + 2, height);
                if (index > 0) {
                    prevArrow.draw(g, x - arrowWidth, y, style | Graphics.BOTTOM);
                }

                if (index < ((Object[]) item).length - 1) {
                    nextArrow.draw(g, x + width, y, style | Graphics.BOTTOM);
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        if (item instanceof BitmapText) {
            ((BitmapText) item).draw(g, x, y, style | Graphics.BOTTOM);
        } else {
            Object[] choices = (Object[]) item;

            // Floored modulo, so any index picks a valid choice: with 3 choices, -1 shows choice
            // 2.
            int idx = index % choices.length;
            if (idx < 0)
                idx += choices.length;

            Object it = choices[idx];

            if (it instanceof BitmapText) {
                ((BitmapText) it).draw(g, x, y, style | Graphics.BOTTOM);
            } else if (it instanceof Image) {
                g.drawImage((Image) it, x, y, style | Graphics.BOTTOM);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Two 160-by-32 bands are cut from menuBackground: the top one at (8, 2) from the image's left
     * edge, and the bottom one at (8, 162) from its columns 320..479, since the image is placed at
     * x -312.
     */
    public static final void paintBackground(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipW = g.getClipWidth();
        g.clipRect(8, 2, 160, 32);
        g.drawImage(menuBackground, 8, 2, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(8, 162, 160, 32);
        g.drawImage(menuBackground, -312, 162, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);

        fillTiled(g, menuBackground, 24, 34);
    }

    /**
     * Four by four tiles of 32 pixels, 128 square, plus the 16-pixel edge strips that
     * fillTiledRect adds on each side.
     */
    public static final void fillTiled(Graphics g, Image bg, int startX, int startY) {
        fillTiledRect(g, bg, startX, startY, 4, 4);
    }

    /**
     * Each interior tile is drawn through a 32-pixel clip with the image shifted 160 pixels left,
     * so every tile repeats the image block at columns 160..191, rows 0..31. Tiles wholly outside
     * the current clip are skipped, and a null bg falls back to menuBackground.
     */
    public static final void fillTiledRect(Graphics g, Image bg, int startX, int startY, int tilesX, int tilesY) {
        if (bg == null) {
            bg = menuBackground;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipW = g.getClipWidth();
        for (int y = 0; y < tilesY; y++) {
            if (clipY > startY + 32 * (y + 1) || clipY + clipH < startY + 32 * y)
                continue;
            for (int x = 0; x < tilesX; x++) {
                if (clipX > startX + 32 * (x + 1) || clipX + clipW < startX + 32 * x)
                    continue;
                g.clipRect(startX + x * 32, startY + y * 32, 32, 32);
                g.drawImage(bg, startX + (x - 5) * 32, startY + y * 32, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }

        // For tile row y, the strip left of the tiles shows image columns (6 + y) * 32 onward for
        // 16 pixels and the right strip the next 16, so row 0 uses 192..207 and 208..223. These
        // strips have no clip test.
        for (int y = 0; y < tilesY; y++) {
            g.clipRect(startX - 4 * 4, startY + y * 32, 4 * 4, 32);
            g.drawImage(bg, startX - 4 * 4 - (6 + y) * 32, startY + y * 32, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipW, clipH);

            g.clipRect(startX + tilesX * 32, startY + y * 32, 4 * 4, 32);
            g.drawImage(bg, startX + tilesX * 32 - (6 + y) * 32 - 4 * 4, startY + y * 32, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Does nothing when the clip lies strictly inside the 128 square at (24, 38). Otherwise it
     * places boardImage every 32 pixels down from tileStart and every 128 across from that row's
     * random offset, skipping placements outside the clip.
     */
    public static final void paintBoard(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipW = g.getClipWidth();

        if (clipX > 24 && clipY > 38 && clipX + clipW < 24 + 128 && clipY + clipH < 38 + 128) {
            return;
        }
        for (int y = tileStart; y < 204; y += 32) {
            if (clipY > y + 32 || clipY + clipH < y) {
                continue;
            }
            for (int x = tileOffsets[(y - tileStart) / 32]; x < 176; x += 128) {
                if (clipX > x + 128 || clipX + clipW < x) {
                    continue;
                }
                g.drawImage(boardImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * keyPressed moves column without bounds; here it is clamped to 0..length-1, so choices do not
     * wrap, and stored in slot 4, which paint and OptionsMenu read as the current choice.
     */
    public final void renderFrame() {
        if (selected) {
            selected = false;
        }
        if (items[row] instanceof Object[]) {
            Object[] array = ((Object[]) items[row]);
            if (column < 0)
                column = 0;
            if (column >= array.length)
                column = array.length - 1;
            layout[row * 6 + 4] = column;
        }
        repaintNow();
        awaitResume();
    }

    /**
     * Keys 2, 4, 5, 6 and 8 are tried first, then the game actions UP, LEFT, RIGHT, DOWN and FIRE;
     * any other key returns at once without calling wake.
     */
    public final void keyPressed(int keyCode, int action) {
        if (paused)
            return;
        if (state == -1)
            return;
        int cr = row;

        // skip heading rows
        do {
            switch (keyCode) {
                case Canvas.KEY_NUM2:
                    cr--;
                    break;
                case Canvas.KEY_NUM4:
                    column--;
                    break;
                case Canvas.KEY_NUM5:
                    selected = true;
                    break;
                case Canvas.KEY_NUM6:
                    column++;
                    break;
                case Canvas.KEY_NUM8:
                    cr++;
                    break;
                default:
                    switch (action) {
                        case Canvas.UP:
                            cr--;
                            break;
                        case Canvas.LEFT:
                            column--;
                            break;
                        case Canvas.RIGHT:
                            column++;
                            break;
                        case Canvas.DOWN:
                            cr++;
                            break;
                        case Canvas.FIRE:
                            selected = true;
                            break;
                        default:
                            return;
                    }
                    break;
            }
            // The move repeats until cr lands on a row not of type 2, wrapping at both ends; in
            // OptionsMenu, DOWN on the last row passes heading 0 and stops at 1.
            cr %= count;
            if (cr < 0) {
                cr += count;
            }
        } while (layout[cr * 6 + 5] == 2);

        // A list shorter than the band stays centred. Otherwise the view scrolls just enough to
        // bring a row's bottom to 166 or its top to 38; for example, a row at y 200 with scrollY
        // 38 gives 238 > 166, so scrollY becomes -34.
        if (totalHeight < 128) {
            scrollY = 38 + (128 - totalHeight) / 3;
        } else if (layout[cr * 6 + 1] + scrollY > 166) {
            scrollY = 166 - layout[cr * 6 + 1];
        } else if (layout[cr * 6 + 1] - layout[cr * 6 + 3] + scrollY < 38) {
            scrollY = 38 - (layout[cr * 6 + 1] - layout[cr * 6 + 3]);
        }

        // column belongs to one row at a time, so changing row reloads it from the new row's slot
        // 4.
        if (cr != row) {
            row = cr;
            column = layout[row * 6 + 4];
        }

        // Only FIRE on a row of type 0 calls onSelect; any other accepted key, including FIRE on
        // an image choice row of type -1, calls wake.
        if (selected && layout[row * 6 + 5] == 0) {
            onSelect(cr);
        } else {
            wake();
        }
    }

    /**
     * Back acts like selecting the focused row, so targets[row] decides where it goes.
     */
    protected void onBack() {
        if (paused)
            return;
        if (state == -1)
            return;
        onSelect(row);
    }
}
