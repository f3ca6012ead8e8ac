/*
 * Draws text in the plain medium system font. drawWrapped breaks one string into centred lines no
 * wider than 230 px. drawScrolling counts the wrapped rows of a list, then draws them in place if
 * they fit or scrolls them upward through a clip if not. The scroll position lives in the static
 * scrollOffset, so each call moves it one pixel.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
	private static Font font;
	private static byte cjkCharWidth;
	private static byte lineHeight;
	public static int scrollOffset = 160;

	public static int drawWrapped(Graphics g, String s, int x, int y,
			int width, int height, int offsetX, int offsetY) {
		Font font = Font.getFont(0, 0, 8);
		g.setFont(font);
		int fontHeight = font.getHeight();
		int line = 0;
		int start = 0;
		// A line is drawn once the text from start to end exceeds 230 px; it ends just before the
		// overflowing character, which then begins the next line.
		for (int end = 1; end <= s.length(); end++)
			if (font.substringWidth(s, start, end - start) > 230) {
				String part = s.substring(start, end - 1);
				g.drawString(part, 120, 10 + line * (fontHeight + 2), 17);
				start = end - 1;
				line++;
			}

		String rest = s.substring(start, s.length());
		g.drawString(rest, 120, 10 + line * (fontHeight + 2), 17);
		line++;
		// Returns the y just below the last line: a font height of 14 and two lines give 10 + 2 *
		// 16 = 42.
		return 10 + line * (fontHeight + 2);
	}

	public static void drawScrolling(Graphics g, String lines[], int top, int visibleLines,
			boolean scroll, int offsetX, int offsetY, boolean outlined) {
		font = Font.getFont(0, 0, 8);
		cjkCharWidth = (byte) font.charWidth('\u4F60');
		lineHeight = (byte) font.getHeight();
		g.setFont(font);
		int count = lines.length;
		if (count == 0)
			return;
		int totalLines = 0;
		// Rows can exceed maxWidth by one character, since the break is tested before each width
		// is added; with 12 px CJK characters the limit is 216.
		int maxWidth = 240 - 2 * cjkCharWidth;
		for (int index = 0; index < count; index++) {
			int length = lines[index].length();
			int lineWidth = 0;
			for (int pos = 0; pos < length; pos++) {
				if (lineWidth > maxWidth) {
					totalLines++;
					lineWidth = 0;
				}
				char c = lines[index].charAt(pos);
				lineWidth += font.charWidth(c);
			}

			// A "\n" entry counts as one row here and is drawn as one blank row below, so the
			// counted total matches the drawn rows.
			totalLines++;
		}

		if (visibleLines >= totalLines) {
			int row = 0;
			for (int index = 0; index < count; index++) {
				int length = lines[index].length();
				int lineWidth = 0;
				int start = 0;
				int chars = 0;
				if (lines[index].equals("\n")) {
					drawLine(g, "", 10, top + row * lineHeight, 0);
					row++;
				} else {
					for (int pos = 0; pos < length; pos++) {
						if (lineWidth > maxWidth) {
							drawOutlined(g, lines[index], start, chars, 10,
									top + row * lineHeight, 0, 0xFFFFFF, 0xFFFFFF, false);
							row++;
							start = pos;
							lineWidth = 0;
							chars = 0;
						}
						char c = lines[index].charAt(pos);
						lineWidth += font.charWidth(c);
						chars++;
					}

					drawOutlined(g, lines[index], start, chars, 10,
							top + row * lineHeight, 0, 0xFFFFFF, 0xFFFFFF, false);
					row++;
				}
			}

		} else {
			// Too many lines to fit: scroll them upward inside a clip area
			int clipHeight = lineHeight * visibleLines;
			g.setClip(0, top, 240, clipHeight);
			int row = 0;
			// Rows are shifted by clipHeight - scrollOffset, so raising scrollOffset by one per
			// call moves every row up one pixel.
			for (int index = 0; index < count; index++) {
				int length = lines[index].length();
				int lineWidth = 0;
				int start = 0;
				int chars = 0;
				if (lines[index].equals("\n")) {
					drawLine(g, "", 10,
							top + row * lineHeight - scrollOffset + clipHeight, 0);
					row++;
				} else {
					for (int pos = 0; pos < length; pos++) {
						if (lineWidth > maxWidth) {
							drawOutlined(g, lines[index], start, chars, 10,
									top + row * lineHeight - scrollOffset + clipHeight,
									0, 0xFFFFFF, 0xFFFFFF, false);
							row++;
							start = pos;
							lineWidth = 0;
							chars = 0;
						}
						char c = lines[index].charAt(pos);
						lineWidth += font.charWidth(c);
						chars++;
					}

					drawOutlined(g, lines[index], start, chars, 10,
							top + row * lineHeight - scrollOffset + clipHeight,
							0, 0xFFFFFF, 0xFFFFFF, false);
					row++;
				}
			}

			// The offset climbs until the whole text plus one clip height has passed, then
			// restarts at 160.
			if (scrollOffset < totalLines * lineHeight + visibleLines * lineHeight)
				scrollOffset++;
			else
				scrollOffset = 160;
			g.setClip(0, 0, 240, 320);
		}
	}

	private static void drawOutlined(Graphics g, String s, int start, int length,
			int x, int y, int anchor, int outlineColor, int color, boolean outline) {
		if (outline) {
			g.setColor(outlineColor);
			g.drawSubstring(s, start, length, 10, y - 1, 0);
			g.drawSubstring(s, start, length, 10, y + 1, 0);
			g.drawSubstring(s, start, length, 9, y, 0);
			g.drawSubstring(s, start, length, 11, y, 0);
		}
		g.setColor(color);
		g.drawSubstring(s, start, length, 10, y, 0);
	}

	private static void drawLine(Graphics g, String s, int x, int y, int anchor) {
		g.drawString(s, 10, y, 0);
	}


}
