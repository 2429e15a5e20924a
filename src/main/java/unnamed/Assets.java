/*
 * Loads the game's images and its string table from resources, and draws strings and numbers in
 * the device's small font. loadStrings must run before textWidth or drawText, because both look a
 * string up by index in the shared Vector. width and draw are shared with TextPanel, so measuring
 * and drawing both turn '_' into a space in the same way. One shared Random serves randomInt.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images, the string table and text. Text is drawn in the device's small font, plain for font 0
 * and bold for font 1, one 12-pixel line high; '_' in a string shows as a space.
 */
public final class Assets {

  static final int LINE_HEIGHT = 12;

  /**
   * Filled by loading step 3; text is drawn with the device's font instead.
   */
  public static Image fontImage;

  /**
   * The string table, by index.
   */
  public static Vector strings;

  private static final Random random = new Random();

  public static Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (java.lang.Exception e) {
      // Any failure to read the image gives null, so a caller must check the result before drawing
      // it.
      return null;
    }
  }

  /**
   * Reads UTF-8 text, one string a line; the line number is the string's index.
   */
  public static void loadStrings(String path) {
    strings = new Vector();
    try {
      InputStream in = Assets.class.getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      int n;
      // read returns -1 at the end of the stream, so looping while it is above zero copies the
      // whole resource into out in chunks of 1024 bytes.
      while ((n = in.read(chunk)) > 0) {
        out.write(chunk, 0, n);
      }
      in.close();
      String text = new String(out.toByteArray(), "UTF-8");
      int start = 0;
      int end;
      // Each '\n' ends one string, so "a\nb\n" puts "a" at index 0 and "b" at index 1.
      while ((end = text.indexOf('\n', start)) >= 0) {
        strings.addElement(text.substring(start, end));
        start = end + 1;
      }
    } catch (java.lang.Exception e) {
    }
  }

  public static int textWidth(int index, int font) {
    return width((String) strings.elementAt(index), font);
  }

  public static void drawText(Graphics g, int x, int y, int index, int font) {
    String text = (String) strings.elementAt(index);
    draw(g, x, y, width(text, font), text, font);
  }

  public static void drawNumber(Graphics g, int x, int y, int n, int font) {
    String text = String.valueOf(n);
    draw(g, x, y, width(text, font), text, font);
  }

  /**
   * A value from 0 to n - 1.
   */
  public static int randomInt(int n) {
    return random.nextInt(n);
  }

  static int width(String text, int font) {
    // Width is measured on the text as it is shown, with '_' replaced, so it matches what draw
    // paints.
    return font(font).stringWidth(text.replace('_', ' '));
  }

  /**
   * Draws text in black with its top-left corner at x, y, and sets the clip to the line's box of
   * the given width, so the caller's clip and colour don't hide it.
   */
  static void draw(Graphics g, int x, int y, int width, String text, int font) {
    g.setClip(x, y, width, LINE_HEIGHT);
    g.setColor(0);
    g.setFont(font(font));
    g.drawString(text.replace('_', ' '), x, y, Graphics.TOP | Graphics.LEFT);
  }

  private static Font font(int font) {
    // Any font value other than 1 gives the plain style.
    return Font.getFont(Font.FACE_SYSTEM, font == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                        Font.SIZE_SMALL);
  }
}
