/*
 * Holds one item of laid-out results text: either a word with its measured pixel width or a layout
 * marker chosen by special, with x, y and lineno left for the layout code to fill in.
 */
import java.awt.FontMetrics;

public class ResultsWord {
	/* Font styles */
	static final int PLAIN = 0x0;
	static final int BOLD = 0x1;
	static final int ITALIC = 0x2;
	static final int STOPPED = 0x4;

	static final int WORD = 0;
	static final int HTML_P = 1;
	static final int HTML_BLOCKQUOTEIN = 2;
	static final int HTML_BLOCKQUOTEOUT = 3;
	static final int HTML_TABIN = 4;
	static final int HTML_TITLE = 5;
	static final int HTML_TITLE_LINK = 6;
	static final int HTML_FILENAME = 7;
	static final int HTML_FILENAME_LINK = 8;
	static final int HTML_URL = 9;
	static final int HTML_URL_LINK = 10;
	static final int HTML_ABSTRACT = 11;
	static final int HTML_NUMBER = 12;
	static final int HTML_HANGING = 13;
	static final int WORD_NOSPACE = 14;
	static final int HTML_CHECKBOX = 15;
	static final int HTML_WORDCOUNT = 16;

	int special;
	String word;
	int x, y;
	int width;
	int fontstyle;
	int linkno; // -1 if no link
	int lineno;

	public ResultsWord(FontMetrics fm, String lword, int style, int linkno) {
		special = WORD;
		word = lword;
		fontstyle = style;
		this.linkno = linkno;
		x = y = 0;
		width = fm.stringWidth(word);
		lineno = -1;
	}

	public ResultsWord(int tag, int style) {
		special = tag;
		fontstyle = style;
		linkno = lineno = -1;
	}

	/**
	 * For HTML_CHECKBOX the param is kept in linkno; for any other tag it is taken as the width.
	 */
	public ResultsWord(int tag, int style, int param) {
		special = tag;
		fontstyle = style;
		linkno = -1;
		if (special == HTML_CHECKBOX)
			linkno = param;
		else
			width = param;
		lineno = -1;
	}

	/**
	 * x and y are not copied, so the copy starts at 0,0 and must be placed again.
	 */
	public ResultsWord(ResultsWord nword) {
		special = nword.special;
		word = nword.word;
		width = nword.width;
		fontstyle = nword.fontstyle;
		linkno = nword.linkno;
		lineno = nword.lineno;
	}
}
