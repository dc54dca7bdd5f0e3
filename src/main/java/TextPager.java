import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Loads one section of the game's text and lays it out in pages.
 * In the text file a line "#n" opens section n, "@key" opens a key within it, and a line starting
 * with ">" opens a speaker's turn; every other non-empty line is a paragraph.
 */
public final class TextPager {
	/**
	 * Frames the last page stays before isDone: 43 (3 seconds at 70 ms a frame) plus 4 a character
	 * (about 3.5 characters a second).
	 */
	private static final int READ_BASE = 43;
	private static final int READ_PER_CHAR = 4;
	/** Closing punctuation never starts a line: it takes the character before it along. */
	private static final String NO_LINE_START = "，。！？、：；…）”』」,.!?:;)";
	public int pageCount;
	private int lineHeight;
	private Font font;
	/** Loaded paragraphs, and whether each opens a new speaker's turn after the first turn. */
	private Vector paragraphs = new Vector();
	private Vector turnStarts = new Vector();
	private boolean hasTurn;
	/** Laid out lines; pageStarts holds pageCount + 1 line indexes, page p being p - 1 to p. */
	private Vector lines = new Vector();
	private int[] pageStarts = new int[] { 0 };
	private boolean[] newSpeaker = new boolean[0];
	private int lastPageDraws;

	/**
	 * n is not used.
	 */
	public TextPager(int lineHeight, int n) {
		this.lineHeight = lineHeight;
	}

	public void clear() {
		paragraphs.removeAllElements();
		turnStarts.removeAllElements();
		hasTurn = false;
		lines.removeAllElements();
		pageStarts = new int[] { 0 };
		newSpeaker = new boolean[0];
		pageCount = 0;
		lastPageDraws = 0;
	}

	/**
	 * Adds the paragraphs of section under key (null: those before any key) from the UTF-8
	 * resource at path.
	 */
	public void load(String path, int section, String key) {
		String text;
		try {
			InputStream in = getClass().getResourceAsStream(path);
			if (in == null)
				return;
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
			text = new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return;
		}

		int currentSection = -1;
		String currentKey = null;
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0)
				continue;
			char first = line.charAt(0);
			if (first == '#') {
				currentSection = Integer.parseInt(line.substring(1).trim());
				currentKey = null;
			} else if (first == '@') {
				currentKey = line.substring(1).trim();
			} else if (currentSection == section && (key == null ? currentKey == null : key.equals(currentKey))) {
				boolean turn = first == '>';
				if (turn)
					line = line.substring(1).trim();
				turnStarts.addElement(new Boolean(turn && hasTurn));
				hasTurn |= turn;
				paragraphs.addElement(line);
			}
		}
	}

	/**
	 * Wraps each paragraph to width, breaking anywhere, and fills pages of height / lineHeight
	 * lines; a speaker's turn always starts a new page. mode is not used.
	 */
	public void layout(Font font, int mode, int width, int height) {
		this.font = font;
		lines.removeAllElements();
		lastPageDraws = 0;
		int perPage = height / lineHeight;
		if (perPage < 1)
			perPage = 1;
		Vector starts = new Vector();
		Vector flags = new Vector();
		int onPage = perPage;

		for (int p = 0; p < paragraphs.size(); ++p) {
			String text = (String) paragraphs.elementAt(p);
			boolean turn = ((Boolean) turnStarts.elementAt(p)).booleanValue();
			if (turn && onPage > 0)
				onPage = perPage;

			int lineStart = 0;
			while (lineStart < text.length()) {
				int lineEnd = lineStart + 1;
				int lineWidth = font.charWidth(text.charAt(lineStart));
				while (lineEnd < text.length() && lineWidth + font.charWidth(text.charAt(lineEnd)) <= width) {
					lineWidth += font.charWidth(text.charAt(lineEnd));
					++lineEnd;
				}

				if (lineEnd < text.length() && lineEnd - lineStart > 1
						&& NO_LINE_START.indexOf(text.charAt(lineEnd)) >= 0)
					--lineEnd;

				if (onPage == perPage) {
					starts.addElement(new Integer(lines.size()));
					flags.addElement(new Boolean(turn && lineStart == 0));
					onPage = 0;
				}

				lines.addElement(text.substring(lineStart, lineEnd));
				++onPage;
				lineStart = lineEnd;
			}
		}

		pageCount = starts.size();
		pageStarts = new int[pageCount + 1];
		newSpeaker = new boolean[pageCount];
		for (int i = 0; i < pageCount; ++i) {
			pageStarts[i] = ((Integer) starts.elementAt(i)).intValue();
			newSpeaker[i] = ((Boolean) flags.elementAt(i)).booleanValue();
		}
		pageStarts[pageCount] = lines.size();
	}

	/**
	 * Draws page (from 1) with its first line's top at y, in the caller's clip and colour.
	 */
	public void drawPage(Graphics g, int page, int x, int y, int lineSpacing) {
		if (page < 1 || page > pageCount)
			return;
		if (page == pageCount)
			++lastPageDraws;
		g.setFont(font);

		for (int i = pageStarts[page - 1]; i < pageStarts[page]; ++i) {
			g.drawString((String) lines.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight + lineSpacing;
		}
	}

	public boolean isLastPage(int page) {
		return page >= pageCount;
	}

	/**
	 * True for a page whose first line opens a speaker's turn other than the first turn.
	 */
	public boolean startsNewSpeaker(int page) {
		return page >= 1 && page <= pageCount && newSpeaker[page - 1];
	}

	/**
	 * True once the last page has been drawn for long enough to read it, or when there is no text.
	 */
	public boolean isDone() {
		if (pageCount == 0)
			return true;
		int chars = 0;
		for (int i = pageStarts[pageCount - 1]; i < pageStarts[pageCount]; ++i) {
			chars += ((String) lines.elementAt(i)).length();
		}
		return lastPageDraws >= READ_BASE + READ_PER_CHAR * chars;
	}
}
