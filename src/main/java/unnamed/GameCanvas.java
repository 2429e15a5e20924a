/*
 * Runs a small trading game on a 128 by 128 canvas as a numbered state machine. Each run() call is
 * one tick: it requests a repaint, lets update() do timed work (staged loading, the splash
 * timeout, the save countdown, blinking and status jitter), then calls enterState() if keyPressed,
 * update or runTrade has set nextState to something other than state. enterState redraws the
 * off-screen buffer with the background, soft key labels or a text panel for the new state, and
 * paint composes that buffer with the level image, status numbers and menus. A trade charges funds
 * from costs, picks one of six items rows for the product from its price, and reshuffles all 20
 * prices. Coins, day, progress, funds and prices persist in record 1 of the record store
 * "tam_pb_4".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import joybits.tam.Midlet;

/**
 * Canvas and Runnable in one object: the Runnable side is the game tick, rescheduled through
 * Display.callSerially, and the Canvas side takes keys and paints.
 */
public final class GameCanvas extends Canvas implements Runnable {

  /**
   * paint shifts all drawing one pixel right and down and then draws a one-pixel black frame, so
   * the whole picture covers 130 by 130 pixels.
   */
  private static final int SCREEN_WIDTH = 128;

  private static final int SCREEN_HEIGHT = 128;

  /**
   * Milliseconds slept per tick only until load step 2 replaces frameDelay with
   * Midlet.midlet.SPEED_PARAM.
   */
  private static final int GAME_TICK = 5;

  /**
   * Read from the SiteURL application property at load step 2; string 186 later gets its text
   * after the last '/' appended, upper-cased.
   */
  private String siteUrl = null;

  /**
   * Set only when siteUrl is longer than 3 characters; it adds entry 185 to main menu row 5 and
   * makes menu choices 3 and 4 act differently in state 3.
   */
  private boolean hasSiteUrl = false;

  /**
   * Rebuilt by enterState for states 5, 14, 17 and 18 and drawn by paint in those states.
   */
  public TextPanel textPanel;

  /**
   * Grows by one for each day counted between the saved day and today in loadProgress.
   */
  private int coins = 0;

  /**
   * Day of month, not a full date, so loadProgress can only count elapsed days within about one
   * month.
   */
  private int day = 0;

  /**
   * progress / 100 is the level: it picks the image "/N.png", and 9 or more (progress 900 and up)
   * ends the game in state 15.
   */
  private int progress = 0;

  /**
   * Starts at 500, pays for each trade and gains 200 per elapsed day on load; clamped to 0 on load
   * and after a trade result.
   */
  private int funds = 0;

  /**
   * Time the title screen was entered; update leaves state 1 once 2000 ms have passed.
   */
  private long splashStart = 0;

  /**
   * -1 means no alert; otherwise the time the progress number started jittering, cleared by update
   * after 1500 ms.
   */
  private long progressAlertStart = -1;

  /**
   * Same as progressAlertStart, for the funds number; set when a trade is paid for.
   */
  private long fundAlertStart = -1;

  /**
   * Horizontal offsets added to the status numbers in drawStatus; 1 is the rest position, and an
   * active alert cycles its offset through 0 to 3.
   */
  private int coinBob = 1;

  private int progressBob = 1;

  private int fundBob = 1;

  /**
   * First visible line of the state 14 text and its upper bound, set to the panel's line count
   * minus 6 when state 14 is entered.
   */
  private int scrollOffset = 0;

  private int maxScroll = 0;

  /**
   * Row of items picked by runTrade for the result screen; -1 whenever no result is pending, as
   * enterState clears it on leaving state 14.
   */
  private int selectedIndex = -1;

  /**
   * One price per tradeable product, indexed 0..19 as goodsRow * 5 + selection. Saved and loaded
   * with the progress record.
   */
  private int[] prices =
      {
          20, 20, -5, 10, 0,
          -15, -25, -25, -5, -5,
          15, -10, 0, 10, 10,
          5, -5, 10, -5, -30
      };

  /**
   * Per-product drift, indexed like prices: when a trade's estimated level differs from the
   * current one, runTrade adds or subtracts trends[i] * progress / 600, so trend -20 at progress
   * 300 moves a price by 10.
   */
  private int[] trends =
      {
          -20, -10, 10, -20, -20,
          10, 15, 15, 15, 5,
          -15, 10, -10, -20, -5,
          -10, 0, -20, 0, 20
      };

  /**
   * Six rows per product idx, rows 6*idx to 6*idx+5, chosen by runTrade's clamped outcome -2..3.
   * Column 1 repeats idx, column 2 is the string shown on the result screen, column 3 is a cost
   * suffix that is 0 in every row here, and column 4 is the progress change from -15 to +15
   * applied when leaving state 14.
   */
  private int[][] items =
      {
          {0, 0, 65, 0, -15, -1, 0},
          {0, 0, 66, 0, -10, -1, 0},
          {0, 0, 67, 0, -5, 0, -1},
          {1, 0, 68, 0, 5, 0, -1},
          {1, 0, 69, 0, 10, 0, -1},
          {1, 0, 70, 0, 15, -1, 0},
          {0, 1, 71, 0, -15, -1, 1},
          {0, 1, 72, 0, -10, -1, 1},
          {0, 1, 73, 0, -5, 1, -1},
          {1, 1, 74, 0, 5, 1, -1},
          {1, 1, 75, 0, 10, 1, -1},
          {1, 1, 76, 0, 15, -1, 1},
          {0, 2, 77, 0, -15, -1, 2},
          {0, 2, 78, 0, -10, -1, 2},
          {0, 2, 79, 0, -5, 2, -1},
          {1, 2, 80, 0, 5, 2, -1},
          {1, 2, 81, 0, 10, 2, -1},
          {1, 2, 82, 0, 15, -1, 2},
          {0, 3, 83, 0, -15, -1, 3},
          {0, 3, 84, 0, -10, -1, 3},
          {0, 3, 85, 0, -5, 3, -1},
          {1, 3, 86, 0, 5, 3, -1},
          {1, 3, 87, 0, 10, 3, -1},
          {1, 3, 88, 0, 15, -1, 3},
          {0, 4, 89, 0, -15, -1, 4},
          {0, 4, 90, 0, -10, -1, 4},
          {0, 4, 91, 0, -5, 4, -1},
          {1, 4, 92, 0, 5, 4, -1},
          {1, 4, 93, 0, 10, 4, -1},
          {1, 4, 94, 0, 15, -1, 4},
          {0, 5, 95, 0, -15, -1, 5},
          {0, 5, 96, 0, -10, -1, 5},
          {0, 5, 97, 0, -5, 5, -1},
          {1, 5, 98, 0, 5, 5, -1},
          {1, 5, 99, 0, 10, 5, -1},
          {1, 5, 100, 0, 15, -1, 5},
          {0, 6, 101, 0, -15, -1, 6},
          {0, 6, 102, 0, -10, -1, 6},
          {0, 6, 103, 0, -5, 6, -1},
          {1, 6, 104, 0, 5, 6, -1},
          {1, 6, 105, 0, 10, 6, -1},
          {1, 6, 106, 0, 15, -1, 6},
          {0, 7, 107, 0, -15, -1, 7},
          {0, 7, 108, 0, -10, -1, 7},
          {0, 7, 109, 0, -5, 7, -1},
          {1, 7, 110, 0, 5, 7, -1},
          {1, 7, 111, 0, 10, 7, -1},
          {1, 7, 112, 0, 15, -1, 7},
          {0, 8, 113, 0, -15, -1, 8},
          {0, 8, 114, 0, -10, -1, 8},
          {0, 8, 115, 0, -5, 8, -1},
          {1, 8, 116, 0, 5, 8, -1},
          {1, 8, 117, 0, 10, 8, -1},
          {1, 8, 118, 0, 15, -1, 8},
          {0, 9, 119, 0, -15, -1, 9},
          {0, 9, 120, 0, -10, -1, 9},
          {0, 9, 121, 0, -5, 9, -1},
          {1, 9, 122, 0, 5, 9, -1},
          {1, 9, 123, 0, 10, 9, -1},
          {1, 9, 124, 0, 15, -1, 9},
          {0, 10, 125, 0, -15, -1, 10},
          {0, 10, 126, 0, -10, -1, 10},
          {0, 10, 127, 0, -5, 10, -1},
          {1, 10, 128, 0, 5, 10, -1},
          {1, 10, 129, 0, 10, 10, -1},
          {1, 10, 130, 0, 15, -1, 10},
          {0, 11, 131, 0, -15, -1, 11},
          {0, 11, 132, 0, -10, -1, 11},
          {0, 11, 133, 0, -5, 11, -1},
          {1, 11, 134, 0, 5, 11, -1},
          {1, 11, 135, 0, 10, 11, -1},
          {1, 11, 136, 0, 15, -1, 11},
          {0, 12, 137, 0, -15, -1, 12},
          {0, 12, 138, 0, -10, -1, 12},
          {0, 12, 139, 0, -5, 12, -1},
          {1, 12, 140, 0, 5, 12, -1},
          {1, 12, 141, 0, 10, 12, -1},
          {1, 12, 142, 0, 15, -1, 12},
          {0, 13, 143, 0, -15, -1, 13},
          {0, 13, 144, 0, -10, -1, 13},
          {0, 13, 145, 0, -5, 13, -1},
          {1, 13, 146, 0, 5, 13, -1},
          {1, 13, 147, 0, 10, 13, -1},
          {1, 13, 148, 0, 15, -1, 13},
          {0, 14, 149, 0, -15, -1, 14},
          {0, 14, 150, 0, -10, -1, 14},
          {0, 14, 151, 0, -5, 14, -1},
          {1, 14, 152, 0, 5, 14, -1},
          {1, 14, 153, 0, 10, 14, -1},
          {1, 14, 154, 0, 15, -1, 14},
          {0, 15, 155, 0, -15, -1, 15},
          {0, 15, 156, 0, -10, -1, 15},
          {0, 15, 157, 0, -5, 15, -1},
          {1, 15, 158, 0, 5, 15, -1},
          {1, 15, 159, 0, 10, 15, -1},
          {1, 15, 160, 0, 15, -1, 15},
          {0, 16, 161, 0, -15, -1, 16},
          {0, 16, 162, 0, -10, -1, 16},
          {0, 16, 163, 0, -5, 16, -1},
          {1, 16, 164, 0, 5, 16, -1},
          {1, 16, 165, 0, 10, 16, -1},
          {1, 16, 166, 0, 15, -1, 16},
          {0, 17, 167, 0, -15, -1, 17},
          {0, 17, 168, 0, -10, -1, 17},
          {0, 17, 169, 0, -5, 17, -1},
          {1, 17, 170, 0, 5, 17, -1},
          {1, 17, 171, 0, 10, 17, -1},
          {1, 17, 172, 0, 15, -1, 17},
          {0, 18, 173, 0, -15, -1, 18},
          {0, 18, 174, 0, -10, -1, 18},
          {0, 18, 175, 0, -5, 18, -1},
          {1, 18, 176, 0, 5, 18, -1},
          {1, 18, 177, 0, 10, 18, -1},
          {1, 18, 178, 0, 15, -1, 18},
          {0, 19, 179, 0, -15, -1, 19},
          {0, 19, 180, 0, -10, -1, 19},
          {0, 19, 181, 0, -5, 19, -1},
          {1, 19, 182, 0, 5, 19, -1},
          {1, 19, 183, 0, 10, 19, -1},
          {1, 19, 184, 0, 15, -1, 19},
      };

  /**
   * String indices of menu entries; row category is drawn and navigated. Row 0 is state 9, rows 1
   * to 4 are the trade menus of states 10 to 13, and row 5 is the main menu of state 3. Load step
   * 8 appends the matching costs entry to each label, so costs must have the same shape.
   */
  private int[][] menuItems =
      {
          {27, 28, 30, 29, 31},
          {32, 33, 34, 35, 36},
          {37, 38, 39, 40, 41},
          {42, 43, 44, 45, 46},
          {48, 49, 50, 51, 52},
          {53, 54, 55, 56}
      };

  /**
   * Triangle wave used to tint the highlight: with a step of 1 it climbs to 34, turns, falls to -1
   * and turns again.
   */
  private int blink = 0;

  private int blinkStep = 1;

  /**
   * Read from resource "/money" at load step 2, shaped like menuItems. runTrade charges
   * costs[goodsRow + 1][selection]. Row 5 becomes all zeros when a site URL is present, so main
   * menu labels show no price.
   */
  private int[][] costs;

  /**
   * Row of menuItems that is drawn and whose length bounds selection; set by enterState for states
   * 3, 9 to 13 and 23.
   */
  public int category = 5;

  private int frameDelay = GAME_TICK;

  /**
   * Action code from mapKey for the key being handled; keyPressed reads it right after mapKey sets
   * it.
   */
  private int action;

  /**
   * Tick counter for the load state 0 and the save state 7, both of which leave after 40 ticks;
   * drawProgressBar scales it by 39.
   */
  private int loadStep = 0;

  /**
   * tempImage is scratch for one-off images and otherwise caches "/bg.png" for clearScreen;
   * animImage is tiled four times over the play area; levelImage follows progress / 100.
   */
  private Image tempImage, animImage, levelImage;

  /**
   * Off-screen 128 by 128 image created at load step 1; enterState draws each screen's static part
   * into it and paint copies it first.
   */
  private Image buffer;

  private Graphics bufferGraphics;

  private int state = 0;

  /**
   * Target state written by input, update and runTrade; run applies it through enterState after
   * update, so a change takes effect at the end of a tick.
   */
  private int nextState = 0;

  /**
   * Highlighted row in the current menu. States 9 to 13 keep it when switching, so the row chosen
   * in state 9 stays highlighted in the trade menu; every row 0 to 4 has five entries, so it stays
   * in range.
   */
  private int selection = 0;

  /**
   * Set by runTrade to state - 10, 0 to 3, and read again when leaving state 14 to find the cost
   * paid.
   */
  public int goodsRow = -1;

  /**
   * Starts a new game: today's day of month, no coins or progress, 500 funds, the level 0 image
   * and the starting price table.
   */
  private void resetGame() {
    this.day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    this.coins = 0;
    this.progress = 0;
    this.funds = 500;
    this.levelImage =
        Assets.loadImage("/" + this.progress / 100 + ".png");
    this.prices = new int[]
        {
            20, 20, -5, 10, 0,
            -15, -25, -25, -5, -5,
            15, -5, -15, 10, 20,
            5, -5, 10, -5, -30
        };
  }

  /**
   * Returns false, after resetGame, when the store is empty or anything fails; a failed read
   * midway is covered because resetGame rewrites every field that may already have been assigned.
   */
  private boolean loadProgress() {
    boolean isLoad = true;
    try {
      RecordStore store = RecordStore.openRecordStore("tam_pb_4", true);
      if (store.getNumRecords() == 0) {
        isLoad = false;
        resetGame();
      } else {
        try {
          // Layout matches saveProgress: four big-endian ints (coins, day, progress, funds) then
          // 20 prices.
          byte[] record = store.getRecord(1);
          ByteArrayInputStream bais = new ByteArrayInputStream(record);
          DataInputStream dis = new DataInputStream(bais);
          this.coins = dis.readInt();
          int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
          this.day = dis.readInt();
          this.progress = dis.readInt();
          this.funds = dis.readInt();
          if (this.funds < 0) {
            this.funds = 0;
          }
          // Only the day of month is compared. Loading 3 days after the save adds 3 coins and 600
          // funds. A saved day after today's is from last month, so that month's length is added:
          // the day of month of noon on the day before the 1st.
          int diff = currentDay - this.day;
          if (diff < 0) {
            Calendar last = Calendar.getInstance();
            // Noon keeps the subtraction of whole 24-hour days from landing across a midnight when
            // a day is not 24 hours long.
            last.set(Calendar.HOUR_OF_DAY, 12);
            last.setTime(new Date(last.getTime().getTime() - currentDay * 86400000L));
            // For example, saved on the 30th and loaded on the 2nd after a 31-day month: 2 - 30 =
            // -28, plus 31 gives 3 days.
            diff += last.get(Calendar.DAY_OF_MONTH);
          }
          if (diff != 0) {
            this.day = currentDay;
            this.coins += diff;
            this.funds += diff * 200;
          }
          // Prices come after the day adjustment only because that is where saveProgress wrote
          // them; the read order must match.
          this.prices = new int[20];
          for (int i = 0; i < 20; ++i) {
            this.prices[i] = dis.readInt();
          }
          dis.close();
        } catch (java.lang.Exception e) {
          isLoad = false;
          resetGame();
        }
      }
      store.closeRecordStore();
    } catch (java.lang.Exception e) {
      isLoad = false;
      resetGame();
    }
    return isLoad;
  }

  /**
   * Writes the same layout loadProgress reads; any failure is swallowed, leaving the stored record
   * as it was.
   */
  public final void saveProgress() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(this.coins);
      dos.writeInt(this.day);
      dos.writeInt(this.progress);
      dos.writeInt(this.funds);
      for (int i = 0; i < 20; ++i) {
        dos.writeInt(this.prices[i]);
      }

      RecordStore store = RecordStore.openRecordStore("tam_pb_4", true);

      byte[] record = baos.toByteArray();

      // The first record added to a newly created store gets ID 1, the ID loadProgress reads and
      // later saves overwrite.
      if (store.getNumRecords() == 0) {
        store.addRecord(record, 0, record.length);
      } else {
        store.setRecord(1, record, 0, record.length);
      }

      store.closeRecordStore();

    } catch (java.lang.Exception e) {
    }
  }

  /**
   * Reads a jagged int table: a row count, then for each row its length and values, all
   * big-endian. Returns null if the stream fails before the row count is read, and a partly filled
   * table if it fails later.
   */
  private static int[][] loadTable(String str) {
    int[][] dat = null;
    try {
      // Any class resolves an absolute path such as "/money" from the application's resources, so
      // the String class serves here.
      InputStream in = str.getClass().getResourceAsStream(str);
      DataInputStream ds = new DataInputStream(in);
      dat = new int[ds.readInt()][];
      for (int i = 0; i < dat.length; ++i) {
        dat[i] = new int[ds.readInt()];
        for (int j = 0; j < dat[i].length; ++j) {
          dat[i][j] = ds.readInt();
        }
      }
      ds.close();
    } catch (java.lang.Exception e) {
    }
    return dat;
  }

  /**
   * State starts at 0 and loadStep at 0, so the first ticks run the staged loading.
   */
  public GameCanvas() {
    setFullScreenMode(true);
    repaint();
  }


  public final void paint(Graphics g) {
    int width, x, y;
    // Shifts all state drawing one pixel in to leave room for the black frame drawn after the
    // switch.
    g.translate(1, 1);
    switch (state) {
      case 0: /**Загрузка игры*/ {
        g.setColor(0xffffff);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        if (buffer != null) {
          g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
          g.drawImage(buffer, 0, 0, 0);
        }
        // Shows loading progress under the start image that load step 1 draws into buffer; before
        // that step buffer is null and only white is shown.
        drawProgressBar(g);
      }
      break;
      case 1: /**Титульная страница*/ {
        g.setColor(0xffffff);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (buffer != null) {
          g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
          g.drawImage(buffer, 0, 0, 0);
        }
      }
      break;
      case 3:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13: {
        drawMenu(g);
      }
      break;
      case 4:
      case 16: {
        drawBackground(g);
        // States 4 and 16 share the confirmation text 7, centred at y 55 over the normal
        // background.
        width = Assets.textWidth(7, 0);
        x = (SCREEN_WIDTH - width) / 2;
        Assets.drawText(g, x, 55, 7, 0);
      }
      break;
      case 5: {
        drawBackground(g);
        textPanel.draw(13, 36, 114, 51, g);
      }
      break;
      case 6:
      case 15: {
        drawBackground(g);
        y = 36;
        // Strings 1 to 5, each centred within the 114-pixel text area that starts at x 8, one line
        // apart from y 36.
        for (int i = 1; i <= 5; i++, y += Assets.LINE_HEIGHT) {
          x = 8 + (114 - Assets.textWidth(i, 0)) / 2;
          Assets.drawText(g, x, y, i, 0);
          // stop once the next line would reach the bottom of the text area
          if (y >= 36 + 51 - Assets.LINE_HEIGHT) {
            break;
          }
        }
      }
      break;
      case 7: /**Сохранение данных*/ {
        g.drawImage(buffer, 0, 0, 0);
      }
      break;

      case 8: {
        drawBackground(g);
        width = Assets.textWidth(6, 0);
        x = (SCREEN_WIDTH - width) / 2;
        Assets.drawText(g, x, 55, 6, 0);
      }
      break;
      case 23: {
        drawBackground(g);
      }
      break;
      case 14:
      case 18: {
        drawBackground(g);
        // Centres the text vertically in the 51-pixel area starting at y 36; a taller text starts
        // above 36.
        y = 36 + (51 - textPanel.textHeight) / 2;
        textPanel.drawScrolled(13, y, 114, g,
                               scrollOffset, 5);
      }
      break;
      case 17: {
        drawBackground(g);
        textPanel.drawScrolled(13, 36, 114, g,
                               scrollOffset, 5);
      }
      break;
      default:
        break;
    }//ENDOF  switch ( state )

    g.translate(-1, -1);
    // Resets translation and clip so the frame can be drawn on the outer pixel ring of the 130 by
    // 130 area.
    g.setClip(0, 0, SCREEN_WIDTH + 2, SCREEN_HEIGHT + 2);
    g.setColor(0);
    g.fillRect(0, SCREEN_HEIGHT + 1, SCREEN_WIDTH + 2, 1);
    g.fillRect(0, 0, SCREEN_WIDTH + 2, 1);
    g.fillRect(0, 0, 1, SCREEN_HEIGHT + 2);
    g.fillRect(SCREEN_WIDTH + 1, 0, 1, SCREEN_HEIGHT + 2);
  }//ENDOF paint( g )


  private void drawMenu(Graphics g) {
    drawBackground(g);
    drawMenuItems(g, category);
  }

  /**
   * Order matters: the buffer gives background and soft keys, the level image goes over it from y
   * 20, then status numbers, then unless state 23 the animation tile is repeated in a 2 by 2 grid
   * at 64-pixel steps, clipped to y 20 to 112.
   */
  private void drawBackground(Graphics g) {
    g.drawImage(buffer, 0, 0, 0);
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    g.drawImage(levelImage, 0, 20, 0);
    drawStatus(g);
    if (state != 23) {
      g.setClip(0, 20, SCREEN_WIDTH, 93);
      g.drawImage(animImage, 0, 0, 0);
      g.drawImage(animImage, 64, 0, 0);
      g.drawImage(animImage, 0, 64, 0);
      g.drawImage(animImage, 64, 64, 0);
    }
  }

  /**
   * Draws row idx of menuItems from y 36, centred horizontally, with a tinted band behind the
   * selected entry; it stops once y reaches 87, the bottom of the 51-pixel text area.
   */
  private void drawMenuItems(Graphics g, int idx) {
    int itemCount = menuItems[idx].length;
    int y = 36;
    // center short menus vertically in the text area
    if (itemCount * Assets.LINE_HEIGHT < 51) {
      y += (51 - itemCount * Assets.LINE_HEIGHT) / 2;
    }
    int item;
    for (int i = 0; i < itemCount; ++i) {
      item = menuItems[idx][i];
      int x = 8 + (114 - Assets.textWidth(item, 0)) / 2;
      if (i == selection) {
        g.setClip(0, y - 1, SCREEN_WIDTH, Assets.LINE_HEIGHT);
        // & binds looser than +, so each channel is (0x9b + 2 * blink) or (0xcc + blink) masked to
        // 0..255; blink 34 gives green 223.
        g.setColor(0xff, 0xff & 0x9b + 2 * blink, 0xff & 0xcc + blink);
        g.fillRect(0, y - 1,
                   SCREEN_WIDTH, Assets.LINE_HEIGHT);
      }
      Assets.drawText(g, x, y, item, 0);
      y += Assets.LINE_HEIGHT;
      if (y >= 87) {
        break;
      } else if (y >= 99) {
        break;
      }
    }
  }//ENDOF drawMenuItems( g, idx )

  /**
   * action is re-derived by mapKey on every press, so clearing it here only forgets the last key.
   */
  public final void keyReleased(int keyCode) {
    action = 0;
  }


  /**
   * Input only chooses nextState, changes selection or scroll, or calls runTrade or resetGame;
   * screen changes happen on the next tick in enterState.
   */
  public final void keyPressed(int keyCode) {
    mapKey(keyCode);

    switch (state) {
      case 1: /**Титульный экран*/ {
        // Same finish check as the splash timeout in update, but a key goes to state 23 while the
        // timeout goes to state 9.
        if (this.progress / 100 >= 9) {
          this.levelImage = Assets.loadImage("/9.png");
          this.nextState = 15;
        } else {
          this.nextState = 23;
        }
      }
      break;
      case 3: {
        switch (action) {
          case 6: // Правая
            this.nextState = 9;
            break;
          case 1: // Вверх
            // Up and down wrap: up on the first entry selects the last, down on the last selects
            // the first.
            if (this.selection > 0) {
              --this.selection;
            } else {
              this.selection = menuItems[category].length - 1;
            }
            break;
          case 3: // Вниз
            if (this.selection < menuItems[category].length - 1) {
              ++this.selection;
            } else {
              this.selection = 0;
            }
            break;
          case 9: // Enter
          case 5: // Левая
            switch (this.selection) {
              // Without a site URL row 5 has only four entries, so entry 3 is the last one and
              // leads to the state 4 confirmation.
              case 3:
                if (this.hasSiteUrl) {
                  Midlet.goToURL(this.siteUrl);
                  this.nextState = 18;
                } else {
                  this.nextState = 4;
                }
                break;
              case 2:
                this.nextState = 8;
                break;
              case 1:
                this.nextState = 6;
                break;
              case 0:
                this.nextState = 5;
                break;
              case 4:
                // With a site URL, entry 4 takes over the state 4 confirmation that entry 3 has
                // without one.
                if (this.hasSiteUrl) {
                  this.nextState = 4;
                }
                break;
            }
            break;
        }
      }
      break;
      case 5:
      case 18: {
        switch (action) {
          case 5: // Левая
          case 9: // Enter
            this.nextState = 3;
            break;
          case 1: // Вверх
            textPanel.scrollUp();
            break;
          case 3: // Вниз
            textPanel.scrollDown();
            break;
        }
      }
      break;
      case 17: {
        switch (action) {
          case 5: // Левая
          case 9: // Enter
            this.nextState = 9;
            break;
        }
      }
      break;
      case 6: {
        switch (action) {
          case 5: // Левая
          case 9: // Enter
            this.nextState = 3;
            break;
        }
      }
      break;
      case 8: {
        switch (action) {
          case 5: // Левая
            this.nextState = 3;
            break;
          case 6: // Правая
            // Confirming resets progress, funds and prices in memory only; they are saved the next
            // time state 7 runs.
            resetGame();
            this.nextState = 23;
            break;
        }
      }
      break;
      case 9: {
        switch (action) {
          case 6: // Правая
            this.nextState = 23;
            break;
          case 1: // Вверх
            if (this.selection > 0) {
              --this.selection;
            } else {
              this.selection = menuItems[category].length - 1;
            }
            break;
          case 3: // Вниз
            if (this.selection < menuItems[category].length - 1) {
              ++this.selection;
            } else {
              this.selection = 0;
            }
            break;
          case 9: // Enter
          case 5: // Левая
            switch (this.selection) {
              case 4:
                this.nextState = 3;
                break;
              case 3:
                this.nextState = 12;
                break;
              case 2:
                this.nextState = 13;
                break;
              case 1:
                this.nextState = 11;
                break;
              case 0:
                this.nextState = 10;
                break;
            }
            break;
        }
      }
      break;
      case 10:
      case 11:
      case 12:
      case 13: {
        switch (action) {
          case 6: // Правая
            this.nextState = 9;
            break;
          case 1: // Вверх
            if (this.selection > 0) {
              --this.selection;
            } else {
              this.selection = menuItems[category].length - 1;
            }
            break;
          case 3: // Вниз
            if (this.selection < menuItems[category].length - 1) {
              ++this.selection;
            } else {
              this.selection = 0;
            }
            break;
          case 9: // Enter
          case 5: // Левая
            // Every trade menu hands the selected entry to runTrade, which sets nextState to 14 or
            // 17.
            runTrade();
            break;
        }
      }
      break;
      case 15: {
        switch (action) {
          case 6: // Правая
            this.nextState = 16;
            break;
          case 5: // Левая
            resetGame();
            this.nextState = 23;
            break;
        }
      }
      break;
      case 16: {
        switch (action) {
          case 6: // Правая
            // State 7 saves after 40 ticks and leaving it quits the application, so this stores a
            // fresh game before exiting.
            resetGame();
            this.nextState = 7;
            break;
          case 5: // Левая
            this.nextState = 15;
            break;
        }
      }
      break;
      case 4: {
        switch (action) {
          case 6: // Правая
            // Goes through state 7, which saves the game and then quits when it is left.
            this.nextState = 7;
            break;
          case 5: // Левая
            this.nextState = 3;
            break;
        }
      }
      break;
      case 23: {
        switch (action) {
          case 5: // Левая
          case 6: // Правая
          case 9: // Enter
            this.nextState = 9;
            break;
        }
      }
      break;
      case 14: {
        switch (action) {
          case 9: // Enter
          case 5: // Левая
          {
            int oldLvl = this.progress / 100;
            // runTrade set selectedIndex and goodsRow, and selection still names the traded item
            // because entering state 14 does not reset it. Leaving 14 clears both selection and
            // selectedIndex.
            this.progress += this.items[this.selectedIndex][4];
            int cost = this.costs[goodsRow + 1][this.selection];

            // Funds were already reduced in runTrade; this only makes the funds number jitter when
            // the cost was positive.
            if (cost > 0) {
              this.fundAlertStart = System.currentTimeMillis();
            }
            this.progressAlertStart = System.currentTimeMillis();
            if (this.progress < 0) {
              this.progress = 0;
            }
            if (this.funds < 0) {
              this.funds = 0;
            }
            // Reaching level 9 breaks out here, so the level image loaded below is skipped in
            // favour of "/9.png". For example, progress 95 plus 10 becomes 105, level 0 turns into
            // 1 and "/1.png" is loaded.
            if (this.progress / 100 >= 9) {
              this.levelImage = Assets.loadImage("/9.png");
              this.nextState = 15;
              break;
            } else {
              this.nextState = 9;
            }
            if (this.progress / 100 != oldLvl) {
              this.levelImage =
                  Assets.loadImage("/" +
                                   this.progress / 100 + ".png");
            }
          }
          break;
          case 1: // Вверх
            if (this.scrollOffset > 0) {
              --this.scrollOffset;
            }
            break;
          case 3: // Вниз
            if (this.scrollOffset < this.maxScroll) {
              ++this.scrollOffset;
            }
            break;
        }
      }
      break;
      default:
        break;
    }
  }//ENDOF keyPressed( keyCode )


  // Maps key codes to actions: 1 up, 3 down, 2 right, 4 left, 9 fire,
  // 5 left soft key, 6 right soft key, 10 zero key.
  private void mapKey(int keyCode) {
    switch (keyCode) //key mapping
    {
      // Raw key codes are checked first; digit keys, pound and star map directly, and anything
      // else falls back to getGameAction.
      case -4:
        action = 6;
        return;
      case -1:
        action = 5;
        return;
      case 1:
      case KEY_NUM2:
        action = 1;
        return;
      case 2:
      case KEY_NUM4:
        action = 4;
        return;
      case 5:
      case KEY_NUM6:
        action = 2;
        return;
      case 6:
      case KEY_NUM8:
        action = 3;
        return;
      case 8:
      case KEY_NUM5:
        action = 9;
        return;
      case KEY_POUND:
        action = 6;
        return;
      case KEY_STAR:
        action = 5;
        return;
      case KEY_NUM0:
        action = 10;
        return;
      default:

        try {
          switch (getGameAction(keyCode)) {
            case Canvas.UP:
              action = 1;
              return;
            case Canvas.LEFT:
              action = 4;
              return;
            case Canvas.RIGHT:
              action = 2;
              return;
            case Canvas.DOWN:
              action = 3;
              return;
            case Canvas.FIRE:
              action = 9;
              return;
            default:
              action = 0;
              return;
          }
        } catch (java.lang.Exception e) {
          return;
        }
    }

  }


  /**
   * One tick: repaint is requested first, then timed updates, then any pending state change, then
   * a sleep of frameDelay ms before rescheduling. callSerially runs this after pending repaints,
   * and the loop stops once Midlet.midlet is null.
   */
  public final void run() {
    repaint();

    update();

    if (state != nextState) {
      enterState();
    }
    try {
      Thread.sleep(frameDelay);
    } catch (java.lang.Exception e) {
    }

    if (Midlet.midlet != null) {
      Display.getDisplay(Midlet.midlet).callSerially(this);
    }
  }

  private void update() {
    switch (state) {
      // Leaves the title screen on its own 2000 ms after enterState stamped splashStart.
      case 1: /**Титульный экран*/ {
        if (System.currentTimeMillis() - this.splashStart >
            2000) {
          // As on a key press, a finished game goes to the end screen.
          if (this.progress / 100 >= 9) {
            this.levelImage = Assets.loadImage("/9.png");
            this.nextState = 15;
          } else {
            this.nextState = 9;
          }
        }
      }
      break;
      case 0: /**Загрузка*/ {
        // One loading task per tick so the progress bar can repaint between them. Order matters:
        // step 1 creates buffer, step 2 reads costs and the site URL, step 4 loads strings that
        // steps 7 and 8 edit, step 5 sets the progress that step 6 needs, and steps 10 to 39 only
        // advance the bar.
        switch (loadStep) {
          case 1: {
            buffer =
                Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
            bufferGraphics = buffer.getGraphics();
            tempImage =
                Assets.loadImage("/start.png");
            bufferGraphics.drawImage(tempImage,
                                     (SCREEN_WIDTH - tempImage.getWidth()) / 2,
                                     (SCREEN_HEIGHT - tempImage.getHeight()) / 2,
                                     0);
            tempImage = null;
          }
          break;

          case 2: {
            frameDelay = Midlet.midlet.SPEED_PARAM;
            this.costs = loadTable("/money");

            try {
              this.siteUrl = Midlet.midlet.getAppProperty("SiteURL");
              if ((this.siteUrl != null) && (this.siteUrl.length() > 3)) {
                // Row 5 of menuItems and costs are replaced together so load step 8 still finds a
                // cost for every entry.
                this.menuItems[5] = new int[]
                    {
                        53, 54, 55, 185, 56
                    };
                this.costs[5] = new int[]
                    {
                        0, 0, 0, 0, 0
                    };
                hasSiteUrl = true;
              }
            } catch (java.lang.Exception e) {
            }
          }
          break;
          case 3: {
            Assets.fontImage
                = Assets.loadImage("/font.png");
          }
          break;
          case 4: {
            Assets.loadStrings("/string");
            if (this.siteUrl != null) {
              String str = (String) Assets.strings.elementAt(186);
              // Takes the text after the last '/'; with no '/' lastIndexOf gives -1, so the whole
              // URL is appended.
              str += this.siteUrl.substring(1 + this.siteUrl.lastIndexOf('/'))
                  .toUpperCase();
              Assets.strings.setElementAt(str, 186);
            }
          }
          break;
          case 5: {
            boolean isLoad = loadProgress();
            if (!isLoad) {
              resetGame();
            }
          }
          break;
          case 6: {
            this.levelImage =
                Assets.loadImage("/" +
                                 this.progress / 100 + ".png");
          }
          break;
          case 7: {
            // Appends each items row's progress change to its string, for example "^%____-15" or
            // "^%____+5"; column 3 is 0 in every row, so the "$" part is not added.
            for (int i = 0; i < this.items.length; ++i) {
              int idx = this.items[i][2];
              int income = this.items[i][4];
              int sumCost = this.items[i][3];
              String str = (String) Assets.strings.elementAt(idx);
              if (income != 0) {
                str += "^%____" + formatSigned(income);
              }
              if (sumCost != 0) {
                str += "^$____" + formatSigned(sumCost);
              }
              Assets.strings.setElementAt(str, idx);
            }
          }
          break;
          case 8: {
            try {
              // now display prices associated with each menu item
              int item, price;
              String lbl;
              for (int i = 0; i < this.menuItems.length; ++i) {
                for (int j = 0; j < this.menuItems[i].length; ++j) {
                  // Only nonzero costs are shown, as their absolute value, for example "__$:_20"
                  // for cost 20 or -20; a failure on the costs table leaves the remaining labels
                  // unchanged.
                  price = this.costs[i][j];
                  item = this.menuItems[i][j];
                  if (price != 0) {
                    lbl = (String) Assets.strings.elementAt(item);
                    lbl += "__$:_" + Math.abs(price);
                    Assets.strings.setElementAt(lbl, item);
                  }
                }
              }
            } catch (java.lang.Exception e) {
            }
          }
          break;
          case 9: {
            animImage =
                Assets.loadImage("/anim.png");
          }
          break;
        }
        loadStep++;

        // Loading always lasts 40 ticks even after step 9 is done, then the title screen is
        // entered.
        if (loadStep >= 40) {
          this.nextState = 1;
        }

      }
      break;
      case 7: /**Сохранение данных*/ {
        // Shows the save message for 40 ticks, then saves; leaving state 7 in enterState quits the
        // application.
        loadStep++;

        if (loadStep >= 40) {
          saveProgress();
          this.nextState = 9;
        }

      }
      break;
    }//ENDOF switch ( state ) -- after update

    // Runs every tick in every state, so the highlight keeps pulsing.
    blink += blinkStep;
    if (blink > 33 || blink < 0) {
      blinkStep = -blinkStep;
    }

    // Handle alerts
    long tm = System.currentTimeMillis();
    int lim = 4;
    // While an alert is active its offset cycles 2, 3, 0, 1 tick by tick; after 1500 ms it goes
    // back to 1 and stops.
    if (progressAlertStart != -1) {
      ++progressBob;
      progressBob %= lim;
      if (tm - progressAlertStart > 1500) {
        progressAlertStart = -1;
        progressBob = 1;
      }
    }
    if (fundAlertStart != -1) {
      ++fundBob;
      fundBob %= lim;
      if (tm - fundAlertStart > 1500) {
        fundAlertStart = -1;
        fundBob = 1;
      }
    }
  } // ENDOF update()


  /**
   * Adds a plus sign only to positive numbers: 5 gives "+5", -5 gives "-5" and 0 gives "0".
   */
  private static String formatSigned(int n) {
    return n > 0 ? "+" + n : "" + n;
  }

  private void drawProgressBar(Graphics g) {
    int x = 10;
    int y = 116;
    // The fill grows with loadStep over the 108-pixel bar; at loadStep 0 or 1 w - 3 is negative
    // and fillRect draws nothing, and at 39 it fills 105 pixels inside the outline.
    int w = (SCREEN_WIDTH - 2 * x) * loadStep / 39;
    g.setColor(0);
    g.drawRect(x, y, SCREEN_WIDTH - 2 * x, 10);
    g.fillRect(x + 2, y + 2, w - 3, 7);
  }


  /**
   * First undoes what the old state needs, then builds the buffer for the new one, then commits
   * state; with the switch order reversed the new state's setup would see the old state cleared.
   */
  private void enterState() {
    switch (state) {
      case 14:
        this.selectedIndex = -1;
        this.selection = 0;
        break;
      case 5:
      case 17:
      case 18:
        this.selection = 0;
        break;
      case 7: /**Сохранение данных*/ {
        // Leaving the save state ends the application; state 7's update has already saved.
        Midlet.quitApp();
      }
      break;
    }

    switch (this.nextState) {
      case 14: {
        try {
          this.scrollOffset = 0;
          clearScreen();
          drawSoftKeys(23, -1);
          // An exception here leaves textPanel and maxScroll as they were.
          String str = (String) Assets.strings.elementAt(this.items[this.selectedIndex][2]);
          textPanel = new TextPanel(str, 104, 51, 1);
          // maxScroll is the line count minus 6, so a text of 8 lines can scroll down 2 lines.
          this.maxScroll = textPanel.textHeight / Assets.LINE_HEIGHT - 5 - 1;
        } catch (java.lang.Exception e) {
        }
      }
      break;
      case 1: /**Титульный экран*/ {
        // Draws the splash over the start image in buffer and drops tempImage, so the next
        // clearScreen loads "/bg.png" again.
        tempImage = Assets.loadImage("/splash.png");
        bufferGraphics.drawImage(tempImage, 0, 0, 0);
        tempImage = null;
        splashStart = System.currentTimeMillis();
      }
      break;
      case 5: {
        this.scrollOffset = 0;
        clearScreen();
        drawSoftKeys(21, -1);
        String str = (String) Assets.strings.elementAt(0);
        textPanel = new TextPanel(str, 104, 51, 1);
        this.maxScroll = textPanel.textHeight / Assets.LINE_HEIGHT - 5 - 1;
      }
      break;
      case 17: {
        this.scrollOffset = 0;
        clearScreen();
        drawSoftKeys(21, -1);
        String str = (String) Assets.strings.elementAt(57);
        textPanel = new TextPanel(str, 104, 51, 1);
        this.maxScroll = textPanel.textHeight / Assets.LINE_HEIGHT - 5 - 1;
      }
      break;
      case 18: {
        this.scrollOffset = 0;
        clearScreen();
        drawSoftKeys(21, -1);
        String str = (String) Assets.strings.elementAt(186);
        textPanel = new TextPanel(str, 104, 51, 1);
        this.maxScroll = textPanel.textHeight / Assets.LINE_HEIGHT - 5 - 1;
      }
      break;
      case 6: {
        clearScreen();
        drawSoftKeys(21, -1);
      }
      break;
      case 4:
      case 8:
      case 16: {
        clearScreen();
        drawSoftKeys(19, 20);
      }
      break;
      case 9: {
        this.category = 0;
        clearScreen();
        drawSoftKeys(23, 21);
      }
      break;
      case 10: {
        this.category = 1;
        clearScreen();
        drawSoftKeys(23, 21);
      }
      break;
      case 11: {
        this.category = 2;
        clearScreen();
        drawSoftKeys(23, 21);
      }
      break;
      case 12: {
        this.category = 3;
        clearScreen();
        drawSoftKeys(23, 21);
      }
      break;
      case 13: {
        this.category = 4;
        clearScreen();
        drawSoftKeys(23, 21);
      }
      break;
      case 3:
        // Only the main menu resets selection on entry; category 5 is its menuItems row.
        this.selection = 0;
        this.category = 5;
        clearScreen();
        drawSoftKeys(23, 21);
        break;
      case 15: {
        clearScreen();
        drawSoftKeys(25, 22);
      }
      break;
      case 7: /**Сохранение данных*/ {
        // Restarts the tick counter so the save waits 40 ticks from here.
        loadStep = 0;
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        bufferGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int width = Assets.textWidth(12, 1);
        int x = (SCREEN_WIDTH - width) / 2;
        Assets.drawText(bufferGraphics, x, 58, 12, 1);
      }
      break;
      case 23: {
        this.category = 0;
        clearScreen();
        drawSoftKeys(18, -1);
      }
      break;
    } //ENDOF switch (nextState) {

    state = nextState;
    System.gc();
  } //ENDOF enterState()


  /**
   * Loads the background once and keeps it in tempImage; anything that sets tempImage to null
   * makes the next call reload it.
   */
  private void clearScreen() {
    if (tempImage == null) {
      tempImage =
          Assets.loadImage("/bg.png");
    }

    bufferGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    bufferGraphics.drawImage(tempImage, 0, 0, 0);
  }


  /**
   * Draws soft key labels into the buffer at y 116: left from x 0, right aligned to the right
   * edge; -1 skips a label.
   */
  private void drawSoftKeys(int leftKey, int rightKey) {
    if (leftKey != -1) {
      Assets.drawText(bufferGraphics, 0, 116, leftKey, 1);
    }
    if (rightKey != -1) {
      int width = Assets.textWidth(rightKey, 1);
      Assets.drawText(bufferGraphics,
                      SCREEN_WIDTH - width, 116, rightKey, 1);
    }
  }


  /**
   * Coins at x 18, funds at x 58 and progress at x 101, each shifted by its offset so an active
   * alert shakes the number sideways.
   */
  private void drawStatus(Graphics g) {
    int x = 18;
    int y = 3;
    Assets.drawNumber(g,
                      x + coinBob, y, this.coins, 0);
    x = 58;
    Assets.drawNumber(g,
                      x + fundBob, y, this.funds, 0);
    x = 101;
    Assets.drawNumber(g,
                      x + progressBob, y, this.progress, 0);

  }//ENDOF drawStatus( )

  private void runTrade() {
    // Reached only from states 10..13, so goodsRow is 0..3 and idx is 0..19, one slot of prices.
    // Row goodsRow + 1 of costs equals category, the same row whose price loading step 8
    // appended to the menu labels.
    this.goodsRow = state - 10;
    int idx = goodsRow * 5 + this.selection;
    int cost = this.costs[this.goodsRow + 1][this.selection];
    // For example, funds 10 and cost 20 go to state 17 without paying; funds are reduced only when
    // they cover the cost.
    if (this.funds - cost < 0) {
      this.nextState = 17;
    } else {
      this.nextState = 14;

      this.funds -= cost;

      this.fundAlertStart = System.currentTimeMillis();

      // Integer division truncates toward zero: price 20 gives 2, then 3; price -10 gives -1;
      // price -30 gives -4, clamped to -2 below; price 3 gives 0, which becomes 1.
      int outcome = this.prices[idx] / 7;
      if (outcome > 0) {
        ++outcome;
      }
      if (outcome == 0 && this.prices[idx] <= 0) {
        outcome = 0;
      }

      if (outcome == 0 && this.prices[idx] > 0) {
        outcome = 1;
      }
      if (outcome < -2) {
        outcome = -2;
      }
      if (outcome > 3) {
        outcome = 3;
      }
      // outcome is clamped to -2..3, so this picks one of the six items rows for product idx (rows
      // 6*idx to 6*idx+5). For example, price 20 gives 20/7 = 2, plus 1 is 3, so row 6*idx+5,
      // whose column 4 is +15.
      this.selectedIndex = 6 * idx + 2 + outcome;
      // outcome is reused here as an estimate of progress after the trade: outcome 3 gives
      // progress + 45/2 = progress + 22. Only its hundreds digit is compared with the current
      // level.
      outcome = this.progress + outcome * 15 / 2;
      if (outcome >= 0) {

        if (outcome / 100 > this.progress / 100) {
          for (int i = 0; i < 20; ++i) {
            // For example, progress 290 and outcome 3 estimate 312, a higher hundreds digit, so a
            // trend of 15 adds 15 * 290 / 600 = 7 to that price.
            this.prices[i] += this.trends[i] * this.progress / (6 * 100);
          }
        }

        if (outcome / 100 < progress / 100) {
          for (int i = 0; i < 20; ++i) {
            this.prices[i] -= this.trends[i] * this.progress / (6 * 100);
          }
        }

      }

      // Ограничения на цену <=25 и >=-25

      int max = -100;
      int maxIndex = 0;

      for (int i = 0; i < 20; ++i) {
        if (max < this.prices[i]) {
          max = this.prices[i];
          maxIndex = i;
        }
      }

      // If every price is below 5, only the highest one is raised to 5.
      if (max < 5) {
        this.prices[maxIndex] = 5;
      }

      // Above 25 all prices shift down together, so a top price of 31 lowers every price by 6 and
      // keeps their differences; the floor of -25 is applied per price afterwards.
      if (max > 25) {
        for (int i = 0; i < 20; ++i) {
          this.prices[i] -= max - 25;
        }
      }
      for (int i = 0; i < 20; ++i) {
        if (this.prices[i] < -25) {
          this.prices[i] = -25;
        }
      }

      for (int i = 0; i < 20; ++i) {
        int divisor = 7;
        // The step size depends on the traded product's price: magnitude 5 or more divides by 7, 2
        // to 4 by 5, and 0 or 1 by 1. With the traded price 20 and progress 240 the step is (20 -
        // 2) / 7 = 2.
        if (Math.abs(this.prices[idx]) < 5) {
          divisor = 5;
        }
        if (Math.abs(this.prices[idx]) < 2) {
          divisor = 1;
        }
        this.prices[i] += (this.prices[idx] - this.progress / 120) / divisor;
      }

      // Lowers the traded product's price by 8, so trading it again picks a lower items row.
      this.prices[idx] -= 8;

      max = -100;
      for (int i = 0; i < 20; ++i) {
        if (max < this.prices[i]) {
          max = this.prices[i];
        }
      }
      // When no price is above 0 after all steps, each price gets Assets.randomInt(5) added.
      if (max < 1) {
        for (int i = 0; i < 20; ++i) {
          this.prices[i] += Assets.randomInt(5);
        }
      }
    } // ENDOF if (this.funds-cost >= 0)

  } //ENDOF runTrade()


} //ENDOF class GameCanvas
