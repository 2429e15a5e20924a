/*
 * Drives the game end to end. Each test starts the MIDlet, moves through menus with key presses,
 * and checks the canvas's private fields, the string table, the painted pixels and the saved
 * record. The helpers keep a phone's order of events: press posts the key events and waits for
 * frames, await polls the state field, and save and rewrite edit the record before restart reads
 * it. Every test begins in the trade menu, because start and restart wait for that state.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Plays the MIDlet in MicroEmulator's headless host with the phone's keys. The game's classes come
 * from the emulator's class loader, so the canvas is read by reflection; keys go in through
 * callSerially, between the frames of the game loop, as on a phone.
 */
public class GameTest {

  /**
   * Navigation and soft keys are sent as these number-pad codes.
   */
  private static final int UP = Canvas.KEY_NUM2;
  private static final int DOWN = Canvas.KEY_NUM8;
  private static final int SELECT = Canvas.KEY_NUM5;
  private static final int LEFT_SOFT = Canvas.KEY_STAR;
  private static final int RIGHT_SOFT = Canvas.KEY_POUND;

  /**
   * The state of the trade menu, where every start and restart ends up.
   */
  private static final int TRADE_MENU = 9;

  private MIDlet midlet;

  private Canvas canvas;

  @BeforeClass
  public static void noWindow() {
    System.setProperty("java.awt.headless", "true");
  }

  @After
  public void stopLoop() throws Exception {
    // A null Midlet.midlet ends the game loop, so the next test's game runs alone.
    if (midlet != null) {
      // The field is set through the MIDlet's own class, because that class comes from the
      // emulator's loader and not from this test's loader.
      midlet.getClass().getField("midlet").set(null, null);
    }
  }

  @Test
  public void startsThroughLoadingAndTitleToTradeMenu() throws Exception {
    start();
    assertEquals(0, get("category"));
    assertEquals(500, get("funds"));
    // String 32 as stored, with '_' in place of spaces.
    assertEquals("Bread__$:_10", string(32));
    int[] screen = screen();
    // The five trade menu lines start at y 36 and are 12 pixels apart.
    for (int item = 0; item < 5; item++) {
      assertTrue("trade menu item " + item, textInRow(screen, 36 + 12 * item));
    }
  }

  @Test
  public void helpScrollsAndAboutShows() throws Exception {
    start();
    toMainMenu();
    choose(0);
    await(5);
    int[] top = screen();
    // Scrolling down must change the picture, and scrolling back up must restore it exactly.
    press(DOWN);
    assertFalse(Arrays.equals(top, screen()));
    press(UP);
    assertArrayEquals(top, screen());
    press(LEFT_SOFT);
    await(3);
    // Item 1 opens state 6, where the first five lines hold text.
    choose(1);
    await(6);
    int[] about = screen();
    for (int line = 0; line < 5; line++) {
      assertTrue("about line " + line, textInRow(about, 36 + 12 * line));
    }
    press(SELECT);
    await(3);
  }

  @Test
  public void newGameIsAskedAndCancelled() throws Exception {
    start();
    // One bread trade costs 10 and leaves 490, so a reset can be told apart from a cancel.
    tradeAndClose(0, 0, TRADE_MENU);
    toMainMenu();
    choose(2);
    await(8);
    // LEFT_SOFT at the question keeps the current game, so funds stay at 490.
    press(LEFT_SOFT);
    await(3);
    assertEquals(490, get("funds"));
    choose(2);
    await(8);
    // RIGHT_SOFT confirms, which leads to state 23 with funds at 500 and progress at 0. LEFT_SOFT
    // then leads to the trade menu.
    press(RIGHT_SOFT);
    await(23);
    assertEquals(500, get("funds"));
    assertEquals(0, get("progress"));
    press(LEFT_SOFT);
    await(TRADE_MENU);
  }

  @Test
  public void exitSavesAfterAskingAndNextStartAddsDailyBonus() throws Exception {
    start();
    tradeAndClose(0, 0, TRADE_MENU);
    toMainMenu();
    choose(3);
    await(4);
    // LEFT_SOFT at the exit question goes back to the main menu, state 3, without quitting.
    press(LEFT_SOFT);
    await(3);
    quit();
    int[] save = save();
    assertEquals(490, save[3]);
    assertEquals(15, save[2]);
    // Moving the saved day back by one makes the next start one day later. That start adds one
    // coin and 200 funds, so 490 becomes 690.
    save[1] = today() - 1;
    rewrite(save);
    restart();
    assertEquals(1, get("coins"));
    assertEquals(15, get("progress"));
    assertEquals(690, get("funds"));
    // Saved on the last day of last month: today's day of month is the number of days since.
    toMainMenu();
    quit();
    save = save();
    save[1] = LocalDate.now().withDayOfMonth(1).minusDays(1).getDayOfMonth();
    rewrite(save);
    restart();
    // On the 5th of a month, for example, the gap is 5 days, which gives 1 + 5 = 6 coins and 690 +
    // 1000 funds.
    assertEquals(1 + today(), get("coins"));
    assertEquals(690 + 200 * today(), get("funds"));
  }

  @Test
  public void damagedSavesStartSafely() throws Exception {
    start();
    toMainMenu();
    quit();
    int[] save = save();
    save[1] = today() - 1;
    save[3] = -100;
    rewrite(save);
    restart();
    // Stored funds below zero count as zero before the day's bonus.
    assertEquals(200, get("funds"));
    toMainMenu();
    quit();
    RecordStore store = RecordStore.openRecordStore("tam_pb_4", false);
    // An 8-byte record is too short for 24 ints. The next start falls back to a new game with 500
    // funds and no coins.
    store.setRecord(1, new byte[8], 0, 8);
    store.closeRecordStore();
    restart();
    assertEquals(500, get("funds"));
    assertEquals(0, get("coins"));
  }

  @Test
  public void siteEntryFromJadOpensSiteScreen() throws Exception {
    // With the JAD's properties, main menu item 3 opens state 18 instead of the exit question, and
    // exit moves to item 4.
    start("--propertiesjad", "src/main/jad/trade-game.jad");
    toMainMenu();
    choose(3);
    await(18);
    assertTrue(string(186).endsWith("GAMES"));
    press(LEFT_SOFT);
    await(3);
    choose(4);
    await(4);
  }

  @Test
  public void tradePaysCostShowsOutcomeAndAppliesProgress() throws Exception {
    start();
    trade(0, 0);
    // Choosing a good shows state 14. Progress changes only after SELECT closes that screen.
    assertEquals(14, get("state"));
    assertEquals(490, get("funds"));
    assertTrue(textInRow(screen(), 36));
    press(SELECT);
    await(TRADE_MENU);
    assertEquals(15, get("progress"));
    // The dearest good costs 150: three are paid from 490, the fourth can't be.
    for (int i = 0; i < 3; i++) {
      tradeAndClose(2, 4, TRADE_MENU);
    }
    int progress = get("progress");
    trade(2, 4);
    await(17);
    // 490 - 3 × 150 = 40. The refused fourth trade shows state 17 and leaves progress unchanged.
    assertEquals(40, get("funds"));
    assertEquals(progress, get("progress"));
    press(LEFT_SOFT);
    await(TRADE_MENU);
  }

  @Test
  public void winAt900ThenNewGameOrExit() throws Exception {
    start();
    toMainMenu();
    quit();
    winFromSave();
    // After a win, RIGHT_SOFT gives state 16. From there, LEFT_SOFT leads through states 15 and 23
    // to a new game.
    press(RIGHT_SOFT);
    await(16);
    press(LEFT_SOFT);
    await(15);
    press(LEFT_SOFT);
    await(23);
    assertEquals(0, get("progress"));
    assertEquals(500, get("funds"));

    press(LEFT_SOFT);
    await(TRADE_MENU);
    toMainMenu();
    quit();
    winFromSave();
    press(RIGHT_SOFT);
    await(16);
    // Quitting from state 16 also saves, and stores progress as 0.
    press(RIGHT_SOFT);
    awaitQuit();
    assertEquals(0, save()[2]);
  }

  @Test
  public void levelChangeKeepsPricesSpread() throws Exception {
    start();
    toMainMenu();
    quit();
    int[] save = save();
    save[2] = 95;
    rewrite(save);
    restart();
    // Bread's price of 20 gives +15, which crosses into level 1.
    tradeAndClose(0, 0, TRADE_MENU);
    // 95 + 15 = 110.
    assertEquals(110, get("progress"));
    // All 20 prices must stay within -25 to 25, and more than ten of them must differ.
    int[] prices = (int[]) field("prices");
    Set<Integer> values = new HashSet<>();
    for (int price : prices) {
      assertTrue("price " + price, price >= -25 && price <= 25);
      values.add(price);
    }
    assertTrue(values.size() > 10);
  }

  /**
   * From the saved game, set to 890, trades bread (+15) and reaches the win screen.
   */
  private void winFromSave() throws Exception {
    int[] save = save();
    save[2] = 890;
    rewrite(save);
    restart();
    tradeAndClose(0, 0, 15);
  }

  private void start(String... args) throws Exception {
    // The host's arguments are --quiet, the MIDlet class, and then any extra options such as a
    // JAD.
    String[] all = new String[args.length + 2];
    all[0] = "--quiet";
    all[1] = "joybits.tam.Midlet";
    System.arraycopy(args, 0, all, 2, args.length);
    Headless.main(all);
    awaitGame();
  }

  /**
   * Starts the MIDlet again in the same host, with the same record store.
   */
  private void restart() throws Exception {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    awaitGame();
  }

  private void awaitGame() throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      MIDlet current = MIDletBridge.getCurrentMIDlet();
      // current != midlet skips the MIDlet that just quit, so a restart waits for the new
      // instance.
      if (current != null && current != midlet
          && current.getClass().getName().equals("joybits.tam.Midlet")
          && Display.getDisplay(current).getCurrent() instanceof Canvas) {
        midlet = current;
        canvas = (Canvas) Display.getDisplay(current).getCurrent();
        break;
      }
      assertTrue("the game did not start", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    // The game must pass through state 1 before it reaches the trade menu.
    await(1);
    await(TRADE_MENU);
  }

  private void toMainMenu() throws Exception {
    // Trade menu item 4 leads to the main menu, state 3.
    choose(4);
    await(3);
  }

  /**
   * From the trade menu, opens a category by its menu item and trades one of its goods.
   */
  /**
   * Trades, then closes the outcome screen with OK and waits for the state it leads to.
   */
  private void tradeAndClose(int menuItem, int good, int next) throws Exception {
    trade(menuItem, good);
    press(SELECT);
    await(next);
  }

  private void trade(int menuItem, int good) throws Exception {
    choose(menuItem);
    // Menu items 2 and 3 open states 13 and 12, and items 0 and 1 open states 10 and 11.
    await(menuItem == 2 ? 13 : menuItem == 3 ? 12 : 10 + menuItem);
    // The good is chosen on the category screen. The caller waits for whatever state follows.
    choose(good);
  }

  /**
   * Exits from the main menu, and waits for the save and the MIDlet's end.
   */
  private void quit() throws Exception {
    choose(3);
    await(4);
    // RIGHT_SOFT confirms the exit. State 7 comes before the MIDlet ends.
    press(RIGHT_SOFT);
    await(7);
    awaitQuit();
  }

  private void awaitQuit() throws Exception {
    long end = System.currentTimeMillis() + 10000;
    // Waits until the emulator no longer reports this MIDlet as the current one.
    while (MIDletBridge.getCurrentMIDlet() == midlet) {
      assertTrue("the game did not quit", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /**
   * The saved record: coins, day, progress, funds, then 20 prices.
   */
  private int[] save() throws Exception {
    RecordStore store = RecordStore.openRecordStore("tam_pb_4", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    // getRecord returns a copy of the bytes, so the stream still reads after the store is closed.
    store.closeRecordStore();
    // The record holds 24 ints, which are 4 fields and 20 prices. readInt throws on a shorter
    // record.
    int[] save = new int[24];
    for (int i = 0; i < save.length; i++) {
      save[i] = in.readInt();
    }
    return save;
  }

  private void rewrite(int[] save) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int value : save) {
      out.writeInt(value);
    }
    RecordStore store = RecordStore.openRecordStore("tam_pb_4", false);
    // Record 1 is replaced whole, and the game reads it on its next start.
    store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
    store.closeRecordStore();
  }

  private static int today() {
    // Only the day of the month is used, the same as in the saved day field.
    return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
  }

  private void choose(int item) throws Exception {
    // At most six DOWN presses are made. If the selection never reaches item, the assertion below
    // fails.
    for (int i = 0; i < 6 && get("selection") != item; i++) {
      press(DOWN);
    }
    assertEquals(item, get("selection"));
    press(SELECT);
  }

  /**
   * Presses a key as the host does, and waits for the game frame that follows it.
   */
  private void press(int key) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    display.keyPressed(key);
    display.keyReleased(key);
    // An empty callSerially returns only when the serial queue reaches it, so everything queued
    // before it has run.
    serially(() -> { });
    // A game frame runs before this, and applies the state that the key chose.
    serially(() -> { });
  }

  private void await(int state) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    // Polls every 20 ms for up to 10 seconds. The failure message names the state that was
    // reached.
    while (get("state") != state) {
      assertTrue("state " + get("state") + ", not " + state, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /**
   * What the canvas paints: 130 by 130 pixels, the screen one pixel in.
   */
  private int[] screen() throws Exception {
    Image image = Image.createImage(130, 130);
    // Painting runs in the serial queue, so it can't overlap a game frame.
    serially(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
        .paint(image.getGraphics()));
    int[] rgb = new int[130 * 130];
    image.getRGB(rgb, 0, 130, 0, 0, 130, 130);
    return rgb;
  }

  /**
   * Whether black text stands in the 12-pixel line whose top is at y on the screen.
   */
  private static boolean textInRow(int[] screen, int y) {
    // Rows y+1 to y+12 and columns 2 to 127 keep inside the one-pixel edge. The alpha byte is
    // masked off, so only pure black counts.
    for (int row = y + 1; row < y + 13; row++) {
      for (int x = 2; x < 128; x++) {
        if ((screen[row * 130 + x] & 0xffffff) == 0) {
          return true;
        }
      }
    }
    return false;
  }

  private interface Step {
    void run() throws Exception;
  }

  private void serially(Step step) throws Exception {
    // The array carries an exception out of the lambda, which can't assign a local. It is rethrown
    // here on the test's thread.
    Exception[] failure = new Exception[1];
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(midlet).callSerially(() -> {
      try {
        step.run();
      } catch (Exception e) {
        failure[0] = e;
      } finally {
        done.countDown();
      }
    });
    // A step that doesn't run within 10 seconds fails the test.
    assertTrue(done.await(10, TimeUnit.SECONDS));
    if (failure[0] != null) {
      throw failure[0];
    }
  }

  private Object field(String name) throws Exception {
    // getDeclaredField finds the canvas class's own fields, private ones included.
    Field field = canvas.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(canvas);
  }

  private int get(String name) throws Exception {
    // The Integer is unboxed, so the field must hold an int.
    return (Integer) field(name);
  }

  private String string(int index) throws Exception {
    // Assets is loaded through the canvas's class loader, so its strings are the running game's
    // and not those of a separate copy in the test's loader.
    Class<?> assets = canvas.getClass().getClassLoader().loadClass("unnamed.Assets");
    return (String) ((Vector<?>) assets.getField("strings").get(null)).elementAt(index);
  }
}
