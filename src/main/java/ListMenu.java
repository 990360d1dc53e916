/*
 * Builds and drives a scrolling menu whose rows are single text lines or choice rows, arrays of
 * texts or images that left and right step through. Each add call appends to items, writes six
 * layout ints and grows totalHeight, which also recentres short lists through scrollOffset in the
 * band from y 52 to 124. keyPressed moves row past rows flagged 1, changes column, rescrolls, and
 * then either opens subScreens[row] or calls wake(). renderFrame clamps column and stores it as
 * the row's sub index. The static helpers draw the board, the menu_bg panel, the scroll arrows and
 * single items, each restoring the caller's clip.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListMenu extends Screen {

	/**
	 * Each entry is a BitmapText from addTextItem or the array passed to addListItem.
	 */
	protected Object[] items = new Object[0];
	// six ints per item: x, y, width, height, sub index, flags
	protected int[] itemLayout = new int[0];
	protected int itemCount = 0;

	/**
	 * Running height of all rows plus 2 px each; a row's stored y is this total when it is added,
	 * which is its bottom edge.
	 */
	protected int totalHeight;

	static BitmapText prevArrow;
	static BitmapText nextArrow;
	public static int arrowWidth;

	protected Screen[] subScreens;

	protected int layoutStyle;

	int scrollOffset;

	static Image menuBackground;
	static Image cursorImage;
	static Image boardImage;

	/**
	 * Random x shifts in 0..-127 per board row and a top shift in 0..-31, computed once at class
	 * load and shared by all menus.
	 */
	static int[] columnOffsets = new int[8];
	static int boardTop;

	static {
		prevArrow = new BitmapText("<");
		arrowWidth = prevArrow.getWidth();
		nextArrow = new BitmapText(">");

		menuBackground = AppCanvas.loadImage("menu_bg");
		cursorImage = AppCanvas.loadImage("menu_cursors");
		boardImage = AppCanvas.loadImage("doska");

		for(int i = 0; i < columnOffsets.length; i++) {
			columnOffsets[i] = -(Screen.random.nextInt() & 0x7f);
		}
		boardTop = -(Screen.random.nextInt() & 0x1f);
	}

	public ListMenu(AppCanvas canvas) {
		super(canvas);
	}

	/**
	 * options 0 centres the text at x 66, otherwise it starts at x 20. options is also stored as
	 * the row's flags: 1 keeps the cursor off the row, and only 0 lets a selection open a
	 * sub-screen.
	 */
	public final void addTextItem( String s, int options ) {
		if(options == 0) {
			layoutStyle = Graphics.HCENTER;
		} else {
			layoutStyle = Graphics.LEFT;
		}

		int index = itemCount;
		int slot = itemCount * 6;
		ensureCapacity();

		int lineHeight = BitmapText.lineHeight(0);
		totalHeight += lineHeight + 2;

		BitmapText text = new BitmapText(s);
		items[index] = text;
		int width = text.getWidth();

		// A total of 30 gives 52 + 42 / 3 = 66; any total from 72 up gives 52.
		scrollOffset = 52 + Math.max(0, (72 - totalHeight) / 3);

		int y = totalHeight;
		int x = options == 0 ? 66 : 20;
		itemLayout[slot++] = x;
		itemLayout[slot++] = y;
		itemLayout[slot++] = width;
		itemLayout[slot++] = lineHeight + 2;
		// the sub index slot is left as it is
		slot++;
		itemLayout[slot] = options;

		row = 0;
	}

	/**
	 * Needs a previous item, since the width check reads slot - 6. item[0] decides the kind, and
	 * String entries are replaced in the caller's array by BitmapTexts.
	 */
	public final void addListItem(Object[] item, int subIndex ) {
		layoutStyle = Graphics.LEFT;

		int index = itemCount;
		int slot = itemCount * 6;
		ensureCapacity();

		int width 		= 0;
		int height 		= 0;
		if(item[0] instanceof String || item[0] instanceof BitmapText) {
			int maxWidth = 0;
			for(int i = 0; i < item.length; i++) {
				BitmapText text = item[i] instanceof String ? new BitmapText((String) item[i]) : (BitmapText) item[i];
				maxWidth = Math.max(maxWidth, text.getWidth());
				item[i] = text;
			}
			width = maxWidth;
			height = BitmapText.lineHeight(0);
			// Text rows get flags 0 and image rows -1, which the cursor can reach but which never
			// opens a sub-screen.
			itemLayout[slot+5] = 0;

		} else if( item[0] instanceof Image ) {
			int maxWidth = 0;
			for(int i = 0; i < item.length; i++) {
				maxWidth = Math.max(maxWidth, ((Image) item[i]).getWidth());
			}
			width = maxWidth;
			height = 12;
			itemLayout[slot+5] = -1;
		}
		items[index] = item;
		itemLayout[slot+2] = width;
		itemLayout[slot+3] = height;

		int x, y;
		// goes on a new line unless it fits beside the previous item
		if(width + itemLayout[slot-6+2] > 96 - arrowWidth - arrowWidth - 2) {
			totalHeight += height + 2;
			x = 20 + arrowWidth + 2;
		} else {
			x = 2 + arrowWidth + itemLayout[slot-6+2] + itemLayout[slot-6+0];
		}

		y = totalHeight;
		itemLayout[slot+0] = x;
		itemLayout[slot+1] = y;
		itemLayout[slot+4] = subIndex;

		scrollOffset = 52 + Math.max(0, (72 - totalHeight) / 3);
		row = 0;
	}

	/**
	 * Grows by 8 items and 48 layout ints whenever itemCount is a multiple of 8, then counts the
	 * new item, so callers take index and slot before calling.
	 */
	private final void ensureCapacity() {
		if((itemCount & 7) == 0) {
			final Object[] itemArr = new Object[items.length + 8];
			System.arraycopy(items, 0, itemArr, 0, items.length);

			final int[] layoutArr = new int[items.length * 6 + 6 * 8];
			System.arraycopy(itemLayout, 0, layoutArr, 0, items.length * 6);

			items = itemArr;
			itemLayout = layoutArr;
		}
		itemCount++;
	}

	/**
	 * Wraps row into 0..itemCount-1, steps forward past rows flagged 1, and loads column from that
	 * row's stored sub index.
	 */
	public void reset() {
		super.reset();
		row %= itemCount;
		if(row < 0) row += itemCount;

		while(itemLayout[row * 6 + 5] == 1) {
			row++;
			row %= itemCount;
			if(row < 0) row += itemCount;
		}

		column = itemLayout[row * 6 + 4];
	}

	public final void setSubScreens( Screen[] subScreens ) {
		this.subScreens = subScreens;
	}

	public void openSubScreen(int selectedItem) {
		selected = false;

		// Null entries and state -1 leave this menu shown.
		if(state != -1
				&& subScreens != null
				&& selectedItem >= 0 && selectedItem < subScreens.length
				&& subScreens[selectedItem] != null
		) {
			host.setScreen(subScreens[selectedItem]);
		}
	}

	public void paint(Graphics g) {
		final int sy = g.getClipY();
		final int sh = g.getClipHeight();
		final int sx = g.getClipX();
		final int sw = g.getClipWidth();

		drawBoard(g);
		drawBackground(g);

		for(int i = 0; i < itemCount; i++) {

			final int x = itemLayout[i * 6];
			final int y = itemLayout[i * 6 + 1] + scrollOffset;
			final int width = itemLayout[i * 6 + 2];
			final int height = itemLayout[i * 6 + 3];
			final int subIndex = itemLayout[i * 6 + 4];
			final int options = itemLayout[i * 6 + 5];

			// Only rows lying wholly between y 50 and 124 after scrolling are drawn.
			if(y - height >= 50 && y <= 124) {
				drawItem(g, items[i], x, y, width, height, subIndex, options, i == row, layoutStyle );
			}

		}

		// The up arrow is hidden on row 0, and on row 1 when row 0 is flagged 1, because no row
		// above is reachable.
		drawScrollArrows(g, row > 0 && !(row == 1 && itemLayout[5] == 1), row < itemCount - 1, Math.min(totalHeight, 72));
		paintSoftKeys(g);
		g.setClip(sx, sy, sw, sh);
	}

	public static final void drawScrollArrows(Graphics g, boolean up, boolean down, int h) {

		// Same formula as scrollOffset, so with h 72 the up arrow sits above y 52 and the down
		// arrow below y 124.
		final int by = 52 + (72 - h) / 3;
		final int sy = g.getClipY();
		final int sh = g.getClipHeight();
		final int sx = g.getClipX();
		final int sw = g.getClipWidth();

		if(up) {
			// Each arrow is a 20 by 13 window at x 56 onto the cursor sheet, which is drawn at a
			// different x for each arrow.
			g.clipRect(88 - 32, by - (5 + 8), 20, 5 + 8);
			g.drawImage(cursorImage, 42, by, Graphics.BOTTOM | Graphics.LEFT);
			g.setClip(sx, sy, sw, sh);
		}

		final int bottomY = by + h;
		if(down) {
			g.clipRect(88 - 32, bottomY, 20, 5 + 8);
			g.drawImage(cursorImage, 22, bottomY, Graphics.TOP | Graphics.LEFT);
			g.setClip(sx, sy, sw, sh);
		}

	}

	public static final void drawItem(Graphics g, Object item, int x, int y, int width, int height, int subIndex, int options, boolean cursor, int layoutStyle) {

		final int sy = g.getClipY();
		final int sh = g.getClipHeight();
		final int sx = g.getClipX();
		final int sw = g.getClipWidth();

		if(y - height >= sy + sh || y <= sy) {
			return;
		}

		if(cursor) {
			if(item instanceof BitmapText) {
				if(options == 0) {
					// Centred text rows get a 7 by 13 cursor window at each side; text rows with
					// other options get no cursor.
					g.clipRect(x - 5 - width/2, y - 13 + 2, 7, 13);
					g.drawImage(cursorImage, x - 5 - width/2, y + 2, Graphics.BOTTOM | Graphics.LEFT);
					g.setClip(sx, sy, sw, sh);

					g.clipRect(x + width/2 - 2, y - 13 + 2, 7, 13);
					g.drawImage(cursorImage, x + width/2 - 7 - 2, y + 2, Graphics.BOTTOM | Graphics.LEFT);
					g.setClip(sx, sy, sw, sh);
					g.clipRect(0, 0, 132, 176);
				}
			} else {
				// Choice rows get a highlight bar spanning both arrows, with "<" only after the
				// first choice and ">" only before the last.
				g.setColor(0xE0B866);
				g.fillRect(x - arrowWidth - 2, y - height, width + 2 * arrowWidth + 2 + 2, height);

				if(subIndex > 0)
					prevArrow.draw(g, x - arrowWidth, y, layoutStyle | Graphics.BOTTOM);
				if(subIndex < ((Object[]) item).length - 1)
					nextArrow.draw(g, x + width, y, layoutStyle | Graphics.BOTTOM);
			}

		}
		g.setClip(sx, sy, sw, sh);

		if(item instanceof BitmapText) {
			((BitmapText) item).draw(g, x, y, layoutStyle | Graphics.BOTTOM);
		} else {

			// Wraps the sub index, so -1 with three choices picks index 2.
			int subItemIndex = subIndex % ((Object[]) item).length;
			if(subItemIndex < 0) subItemIndex += ((Object[]) item).length;

			final Object subItem = ((Object[]) item)[subItemIndex];

			if(subItem instanceof BitmapText) {
				((BitmapText) subItem).draw(g, x, y, layoutStyle | Graphics.BOTTOM);
			} else if(subItem instanceof Image) {
				g.drawImage((Image) subItem, x, y, layoutStyle | Graphics.BOTTOM);
			}

		}

		g.setClip(sx, sy, sw, sh);
	}

	/**
	 * Builds the panel from menu_bg as 120 by 24 strips at y 22 and y 118, the lower one taken
	 * from the sheet's second 24 px row, plus three 24 px rows at y 46, 70 and 94.
	 */
	public static final void drawBackground(Graphics g) {

		final int sx = g.getClipX();
		final int sy = g.getClipY();
		final int sh = g.getClipHeight();
		final int sw = g.getClipWidth();

		int vy = 22;

		g.clipRect(6, 22, 120, 24);
		g.drawImage(menuBackground, 6, 22, Graphics.TOP | Graphics.LEFT);
		g.setClip(sx, sy, sw, sh);

		g.clipRect(6, 118, 120, 24);
		g.drawImage(menuBackground, 6, 94, Graphics.TOP | Graphics.LEFT);
		g.setClip(sx, sy, sw, sh);

		int xa = 120;
		int yb = 0;

		// Each row has a 12 px edge on each side and four 24 px centre tiles from x 18 to 114; the
		// edge source xa runs 120, 144, 120, with yb -24 on the last row.
		for(int i4 = 0; i4 < 3; i4++) {

			vy += 24;

			g.clipRect(6, vy, 12, 24);
			g.drawImage(menuBackground, 6 - xa, yb + vy, Graphics.TOP | Graphics.LEFT);
			g.setClip(sx, sy, sw, sh);

			g.clipRect(114, vy, 12, 24);
			g.drawImage(menuBackground, 114 - xa - 12, yb + vy, Graphics.TOP | Graphics.LEFT);
			g.setClip(sx, sy, sw, sh);

			for(int i3 = 12; i3 < 96; i3 += 24) {
				g.clipRect(6 + i3, vy, 24, 24);
				g.drawImage(menuBackground, 6 + i3 - 144, vy - 24, Graphics.TOP | Graphics.LEFT);
				g.setClip(sx, sy, sw, sh);
			}

			if(i4 < 1) {
				xa += 24;
			} else {
				xa -= 24;
				yb = -24;
			}

		}
	}

	/**
	 * Same tiling at any place: height rows of 24 px, a left edge at left - 12, centerWidth centre
	 * tiles, then a right edge. From the fourth row on, xa keeps dropping by 24.
	 */
	public static final void drawTiledRow(Graphics g, Image sourceTex, int left, int top, int centerWidth, int height) {
		final int sx = g.getClipX();
		final int sy = g.getClipY();
		final int sh = g.getClipHeight();
		final int sw = g.getClipWidth();

		final int bx = left - 12;
		int vy = top;

		int xa = 120;
		int yb = 0;

		for(int i4 = 0; i4 < height; i4++) {

			g.clipRect(bx, vy, 12, 24);
			g.drawImage(menuBackground, bx - xa, yb + vy, Graphics.TOP | Graphics.LEFT);
			g.setClip(sx, sy, sw, sh);

			g.clipRect(bx + centerWidth * 24 + 12, vy, 12, 24);
			g.drawImage(menuBackground, bx + centerWidth * 24 + 12 - xa - 12, yb + vy, Graphics.TOP | Graphics.LEFT);
			g.setClip(sx, sy, sw, sh);

			for(int i3 = 12; i3 < 24 * centerWidth ; i3 += 24) {

				g.clipRect(bx + i3, vy, 24, 24);
				g.drawImage(menuBackground, bx + i3 - 144, vy - 24, Graphics.TOP | Graphics.LEFT);
				g.setClip(sx, sy, sw, sh);
			}

			if(i4 < 1) {
				xa += 24;
			} else {
				xa -= 24;
				yb = -24;
			}

			vy += 24;
		}

	}

	public static final void drawBoard(Graphics g) {
		final int sx = g.getClipX();
		final int sy = g.getClipY();
		final int sh = g.getClipHeight();
		final int sw = g.getClipWidth();

		// nothing to do when the clip lies inside the menu panel
		if(sx <= 18 || sy <= 40 || sx + sw >= 114 || sy + sh >= 136) {
			// Board rows lie 24 px apart from boardTop, each filled with 96 px tiles, and tiles
			// outside the clip are skipped. Row 0 and rows with index 8 or more use
			// columnOffsets[0].
			for(int y = boardTop; y < 176; y += 24) {
				if(sy > y + 24 || sy + sh < y) continue;

				int index = (y - boardTop) / 24;
				if(index == 0 || index >= columnOffsets.length) index = 0;

				for(int x = columnOffsets[index]; x < 132; x += 96) {
					if(sx > x + 96
							|| sx + sw < x
					) continue;

					g.drawImage(boardImage, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			g.setClip(sx, sy, sw, sh);
		}
	}

	/**
	 * Clamps column into the current row's choices, without wrapping, and stores it as that row's
	 * sub index before repainting.
	 */
	public final void renderFrame() {
		if(super.selected) {
			super.selected = false;
		}
		if(items[row] instanceof Object[]) {
			Object[] objArr = (Object[]) items[row];
			if(column < 0) column = 0;
			if(column >= objArr.length) column = objArr.length - 1;

			itemLayout[row * 6 + 4] = column;
		}
		repaintNow();
		awaitResume();
	}

	public final void keyPressed(int keyCode, int action) {
		if(paused || state == -1) return;

		int newCursor = row;

		// Repeats the same step until the target row is not flagged 1; keys with no mapping return
		// at once.
		do {
			switch(keyCode) {
				case Canvas.KEY_NUM4:
				{
					column--;
					break;
				}

				case Canvas.KEY_NUM6:
				{
					column++;
					break;
				}

				case Canvas.KEY_NUM8:
				{
					newCursor++;
					break;
				}

				case Canvas.KEY_NUM2:
				{
					newCursor--;
					break;
				}

				case Canvas.KEY_NUM5: {
					selected = true;
					break;
				}

				default: {
					switch(action) {
						case Canvas.LEFT: {
							column--;
							break;
						}

						case Canvas.RIGHT: {
							column++;
							break;
						}

						case Canvas.UP: {
							newCursor--;
							break;
						}

						case Canvas.DOWN: {
							newCursor++;
							break;
						}

						case Canvas.FIRE: {
							selected = true;
							break;
						}

						default: {
							return;
						}
					}
				}
			}

			newCursor %= itemCount;
			if(newCursor < 0) newCursor += itemCount;

		} while(itemLayout[newCursor * 6 + 5] == 1);

		// 72 is the band height 176 - 52 - 52. Shorter lists stay centred, and the first two rows
		// pin the top. Otherwise the list shifts just enough to fit: a row at y 100 with offset 52
		// would end at 152, so the offset becomes 24.
		if(totalHeight < 176 - 52 - 52) {
			scrollOffset = 52 + (176 - 52 - 52 - totalHeight) / 3;
		} else if(newCursor < 2) {
			scrollOffset = 52;
		} else if(itemLayout[newCursor * 6 + 1] + scrollOffset > 124) {
			scrollOffset = 124 - itemLayout[newCursor * 6 + 1];
		} else if(itemLayout[newCursor * 6 + 1] - itemLayout[newCursor * 6 + 3] + scrollOffset < 52) {
			scrollOffset = 52 - (itemLayout[newCursor * 6 + 1] - itemLayout[newCursor * 6 + 3]);
		}

		if(newCursor != row) {
			row = newCursor;
			// Left/right changes to column stay local until renderFrame writes them back;
			// moving the cursor reloads the row's stored value.
			column = itemLayout[newCursor * 6 + 4];
		}

		if(selected && itemLayout[newCursor * 6 + 5] == 0)
			openSubScreen(newCursor);
		else wake();
	}

	/**
	 * Back opens the current row's sub-screen without checking the row's flags.
	 */
	protected void onBack() {
		if(paused || state == -1) return;

		openSubScreen(row);
	}
}
