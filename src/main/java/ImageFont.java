/*
 * Draws text with a bitmap font whose glyphs sit side by side in one image strip that may hold
 * several rows. The constructor reads the glyph table from one archive entry and the strip from an
 * image entry. Text is first turned into glyph indices with mapToIndices or wrapLines, then
 * measured with measureWidth and drawn with drawString or drawWave. Glyph index 0 is both the
 * fallback for unknown codes and the word break used in wrapping. Every method checks loaded
 * except wrapLines, which needs a successfully built font.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFont {

    public final int[] mapToIndices(final int[] text) {
		if (!loaded) return null;
		final int textSize = text.length;
		final int[] encoded = new int[textSize];
		for (int i = 0; i < textSize; i++) {
			// Codes missing from the font map to glyph 0 through this default.
			encoded[i] = 0;
			for (int j = 0; j < charCount; j++) {
				if (text[i] == charCodes[j]) {
					encoded[i] = j;
					break;
				}
			} 
		} 
		return encoded;
	}

	public final int measureWidth(final int[] indices) {
		if (!loaded) {
			return 0;
		}
		int width = 0;
		final int length = indices.length;
		for (int i = 0; i < length; i++) {
			// Indices outside 0..charCount-1 add nothing. The spacing after the last glyph is
			// removed, so widths 5 and 6 with spacing 1 give 12.
			if (indices[i] > -1 && indices[i] < charCount) width += (charWidths[indices[i]] + spacing);
		}
		if (width > 0) {
			width -= spacing;
		}
		return width;
	}

	public final void drawString(final Graphics g, final int x, final int y, final int row, final int[] indices) {
		if (!loaded || indices == null) return;
		final int length = indices.length;
		int posX = x;
		// The row selects which horizontal band of the strip to show: the image is drawn row *
		// charHeight higher so that band lands at y.
		final int posY = row * charHeight;
		for (int i = 0; i < length; ++i) {
			// Each glyph is clipped to its own cell. The clip stays set after the call, so later
			// drawing must set its own.
			g.setClip(posX, y, charWidths[indices[i]], charHeight);
			g.drawImage(image, posX - charOffsets[indices[i]], y - posY, 0);
			posX += charWidths[indices[i]] + spacing;
		}
	}

	public final void drawWave(final Graphics g, final int x, final int y, final int row, final int[] indices, final int frame) {
		if (!loaded || indices == null) {
			return;
		}
		final int length = indices.length;
		int charX  = x;
		final int charY = row * charHeight;
		// Consecutive glyphs take consecutive entries of waveOffsets, starting at frame % 4. Frame
		// 5 gives offsets 0, 1, 0, -1, and so on, so advancing frame moves the wave along the
		// text. Glyphs here advance by their width only, without spacing.
		int waveIndex = frame % waveLength;         
		for (int i = 0; i < length; i++) {
			final int baseY = y + waveOffsets[waveIndex];
			
			g.setClip(charX, baseY, charWidths[indices[i]], charHeight);   
			g.drawImage(image, charX - charOffsets[indices[i]], baseY - charY, 0);    
			charX += charWidths[indices[i]];
			waveIndex = (waveIndex + 1) % waveLength;
		} 
	}

	public final int[][] wrapLines(final int[] text, final int width) {
		final Vector lines = new Vector();
		final int length = text.length;
		// Each stored glyph adds at least minCharWidth + 1 to lineWidth, and a line stays below
		// width, which bounds how many glyphs this buffer must hold.
		final int[] line = new int[1 + width / minCharWidth];
		int pos = 0;                              // characters in the current line
		int lineWidth = 0;                        // pixel width of the current line
		int wordLength = 0;                       // characters of the current word
		int wordStart = 0;                        // text index where the current word starts
		int spaces = 0;                           // word breaks seen on the current line
		int betweenWords = 1;                     // non-zero until the next word starts
		int currChar; int arraySize;

		for (int i = 0; i < length; i++) {
			boolean breakLine = false;
			currChar = text[i];
			if (currChar != 126) {  // '~' forces a line break
				int newChar = 0;
				for (int j = 0; j < charCount; j++) {
					if (currChar == charCodes[j]) {
						newChar = j;
						break;
					}
				} 

				// Glyph 0, which includes any unknown code, counts as a word break and ends the
				// current word.
				if (newChar == 0) {
					betweenWords = 1;
					wordLength = 0;
					spaces++;
				} else {
					if (betweenWords != 0) {
						wordStart = i;
						betweenWords = 0;
					}
					wordLength++;
				} 

				// Here each glyph counts as its width plus one pixel; the spacing field is not
				// used when wrapping.
				if (lineWidth + charWidths[newChar] + 1 < width) {
					line[pos] = newChar;
					lineWidth += charWidths[newChar] + 1;
					pos++;
				} else {
					// When the overflowing glyph is itself a break it is dropped, and the line
					// simply ends.
					if (wordLength > 0) {
						if (spaces > 0) {
							// move the unfinished word (and the break before it) to the next line
							i = wordStart - 1;
							// For example, if 'ab cd' overflows at 'd', wordLength is 2 while only
							// 'c' and the break before it were stored. Both come off, and scanning
							// resumes at 'c' after the loop's increment.
							do {
								pos--;
								lineWidth -= charWidths[line[pos]] + 1;
							} while (--wordLength > 0);
						} else {
							// A word longer than the line, with no earlier break on it, is split:
							// the current glyph is retried on the next line.
							i--;
						}
					}
					breakLine = true;
				} 
			} else {
				breakLine = true;
			} 
			if (breakLine) {
				// The line is copied at its exact length, and the word-tracking state starts fresh
				// for the next line.
				arraySize = pos;
				final int[] copy = new int[arraySize];
				for (int j = 0; j < arraySize; j++) {
					copy[j] = line[j];
				}
				lines.addElement(copy);
				pos = 0;
				lineWidth = 0;
				betweenWords = 1;
				wordLength = 0;
				spaces = 0;
			}
		} 

		// Text not ended by '~' or an overflow leaves its last line here. An empty trailing line
		// is not added.
		if (pos > 0) {
			arraySize = pos;
			final int[] copy = new int[arraySize];
			for (int i = 0; i < arraySize; i++) {
				copy[i] = line[i];
			}
			lines.addElement(copy);
		}

		arraySize = lines.size();
		final int[][] result = new int[arraySize][];
		for (int i = 0; i < arraySize; i++) {
			result[i] = (int[])lines.elementAt(i);
		}

		lines.removeAllElements();
		System.gc();
		return result;
	}

    public boolean loaded = false;

	public int rows;                     // number of rows in character strip
	public int charHeight;               // height of a character cell
	public int spacing = 0;              // extra spacing between characters
	public int minCharWidth;             // minimum character width (used for word wrapping)
	public int charCount;                // total number of characters
	public int[] charCodes;              // character codes
	public int[] charWidths;             // widths of individual characters
	public int[] charOffsets;            // x offsets of characters in the image strip
	public Image image;               // character strip image

	public ImageFont(final ResourceArchive res, final int fontIndex, final int imageIndex) {
		int i = 0;
		final DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(res.readEntry(fontIndex))); 
		try {
			rows = dataStream.readUnsignedByte();

			charCount = dataStream.readUnsignedByte();
			final int[] tempCodes = new int[charCount];
			for (i = 0; i < charCount; i++) {
				tempCodes[i] = dataStream.readUnsignedByte();
			}
			charCodes = tempCodes;

			charOffsets = new int[charCount];
			charWidths = new int[charCount];
			int coord = 0;
			// minCharWidth starts at 100, so it never exceeds 100 even if every glyph is wider.
			minCharWidth = 100;
			for (i = 0; i < charCount; ++i) {
				charOffsets[i] = coord;
				charWidths[i] = dataStream.readUnsignedByte();
				if (charWidths[i] < minCharWidth) {
					minCharWidth = charWidths[i];
				}
				coord += charWidths[i];
			} 

			image = res.readImage(imageIndex);
			// Rows split the strip height evenly, and integer division drops any remainder.
			charHeight = image.getHeight() / rows;

			loaded = true;
		} 
		catch (Exception e) {
			// Any read failure drops the tables and leaves loaded false, so the drawing and
			// measuring methods return early.
			clear();
			loaded = false;
		} 
	} 

	public final void clear() {
		image = null;
		charOffsets = null;
		charWidths = null;
		charCodes = null;
	}

    public static final int[] waveOffsets = new int[] { -1, 0, 1, 0 };
    public static final int waveLength = waveOffsets.length;
}
