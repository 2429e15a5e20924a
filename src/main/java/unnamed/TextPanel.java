/*
 * Splits a text into display lines once, in the constructor, and then draws a window of those
 * lines for scrolling screens. Each paragraph between '^' marks is wrapped word by word using
 * Assets.width. firstLine, moved by scrollUp and scrollDown, picks the first line that draw shows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text broken into lines at '^' and between words where a line would pass the width; '_' shows
 * as a space that never breaks. Lines are 12 pixels apart.
 */
public final class TextPanel {

  /**
   * The height of all lines.
   */
  public int textHeight;

  private Vector lines = new Vector();

  private int font;

  private int visibleLines;

  /**
   * The first line that draw shows; scrollUp and scrollDown move it.
   */
  private int firstLine = 0;

  public TextPanel(String text, int width, int height, int font) {
    this.font = font;
    // Only whole lines count, so a height of 40 gives 3 visible lines.
    this.visibleLines = height / Assets.LINE_HEIGHT;
    int start = 0;
    int end;
    while ((end = text.indexOf('^', start)) >= 0) {
      addLines(text.substring(start, end), width);
      start = end + 1;
    }
    addLines(text.substring(start), width);
    textHeight = lines.size() * Assets.LINE_HEIGHT;
  }

  private void addLines(String paragraph, int width) {
    String line = "";
    int start = 0;
    // The <= lets the word after the last space be taken. For "ab cd", start goes 0, 3, 6, and the
    // loop ends at 6.
    while (start <= paragraph.length()) {
      int end = paragraph.indexOf(' ', start);
      if (end < 0) {
        end = paragraph.length();
      }
      String word = paragraph.substring(start, end);
      String longer = line.length() == 0 ? word : line + " " + word;
      // A word is never split. A single word wider than width still gets a line of its own,
      // because a break needs line to be non-empty.
      if (line.length() > 0 && Assets.width(longer, font) > width) {
        lines.addElement(line);
        line = word;
      } else {
        line = longer;
      }
      start = end + 1;
    }
    // An empty paragraph still adds one empty line, so "a^^b" gives three lines.
    lines.addElement(line);
  }

  public void drawScrolled(int x, int y, int width, Graphics g, int firstLine, int lineCount) {
    for (int i = firstLine; i < firstLine + lineCount && i < lines.size(); ++i) {
      Assets.draw(g, x, y, width, (String) lines.elementAt(i), font);
      y += Assets.LINE_HEIGHT;
    }
  }

  public void draw(int x, int y, int width, int height, Graphics g) {
    drawScrolled(x, y, width, g, firstLine, height / Assets.LINE_HEIGHT);
  }

  public void scrollUp() {
    if (firstLine > 0) {
      --firstLine;
    }
  }

  public void scrollDown() {
    // Scrolling stops once the last line is visible. With 10 lines and 3 visible, firstLine stops
    // at 7.
    if (firstLine + visibleLines < lines.size()) {
      ++firstLine;
    }
  }
}
