/*
 * Starts the game and gives the rest of the program one static handle to it. The first start
 * creates the canvas, makes it current and queues it with callSerially, which runs its loop; a
 * later start finds the canvas already there. quitApp and goToURL reach the running MIDlet through
 * the static field.
 */
package joybits.tam;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public final class Midlet extends MIDlet {

  /**
   * The running MIDlet; GameCanvas stops rescheduling its loop once this is null.
   */
  public static Midlet midlet;

  /**
   * Frame delay in ms, read by loading step 2.
   */
  public final int SPEED_PARAM = 50;

  private GameCanvas canvas;

  protected void startApp() {
    midlet = this;
    // A start after a pause finds the canvas and its loop still there.
    if (canvas == null) {
      canvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(canvas);
      Display.getDisplay(this).callSerially(canvas);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  public static void quitApp() {
    midlet.notifyDestroyed();
    midlet = null;
  }

  public static void goToURL(String url) {
    try {
      // If the platform can't handle the URL, the exception is swallowed and the game keeps
      // running.
      midlet.platformRequest(url);
    } catch (ConnectionNotFoundException e) {
    }
  }
}
