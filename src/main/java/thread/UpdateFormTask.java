/*
 * Runs one background thread that, while activated, wakes every `minute` minutes, fetches terminal
 * states through MobileMonitor.connect and rebuilds the shared List from the reply. getInstance
 * creates the single instance on its first call, which starts the thread at once. Every call to
 * getInstance overwrites the static login, date, interval, sort and screen settings, and the loop
 * reads them on its next pass. The thread fetches nothing until activate is called, and deactivate
 * stops refreshes from the next wake-up. Each pass splits the reply into rows of fields, marks
 * blocked rows, optionally sorts them, then replaces the list entries with one line per row whose
 * label and icon depend on the screen mode and status.
 */
package thread;

import Monitor.MobileMonitor;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

// Periodically refreshes the terminal monitor list
public class UpdateFormTask implements Runnable {

  /**
   * Login values and date rows, passed unchanged to MobileMonitor.connect on every refresh; set by
   * getInstance.
   */
  public static String sName;
  public static String sPass;
  public static String sCode;
  /**
   * Sort mode "0" to "4"; any other value keeps the rows in the order parsed from the reply.
   */
  public static String sort;
  /**
   * Screen mode "0" to "4", choosing which fields label each line; any other value leaves the list
   * empty after it is cleared.
   */
  public static String screen;
  public static String[][] sDate;
  /**
   * Index of the last row, not the row count: the number of '|' separators in the trimmed reply,
   * so rows run from 0 to iRows inclusive.
   */
  public static int iRows;
  /**
   * Parsed rows of the current pass: fields 0, 1 and 4 supply label text, field 2 the status code
   * and field 3 the blocked flag "1".
   */
  private String sData[][];
  private static List ListMonitor;
  private Image im0;
  private Image im1;
  private Image im2;
  private Image im3;
  private Image im4;
  private Image im5;
  private ImageItem imItem;
  Thread t = new Thread();
  public static int minute;
  private static String[][] Data;

  private static UpdateFormTask instance;
  /**
   * Read and written only under the instance lock; false until activate is first called, so a new
   * thread sleeps but skips fetching.
   */
  private boolean active;

  /**
   * Starts the polling thread before getInstance has filled in the static settings; the first
   * fetch comes only after a full sleep interval and activation.
   */
  private UpdateFormTask() {
    new Thread(this).start();
  }

  /**
   * Each call, not only the first, replaces all static settings, so a second call with a new sort,
   * screen or interval changes later passes without starting another thread.
   */
  public static UpdateFormTask getInstance(List slist,
                                           String Name,String Code,String Pass,
                                           String[][] date,int i_minute,String s_sort,String s_screen) {
    if (instance == null) instance = new UpdateFormTask();
    sName = Name;
    sPass = Pass;
    sCode = Code;
    ListMonitor=slist;
    sDate = date;
    minute = i_minute;
    sort=s_sort;
    screen=s_screen;
    return instance;
  }

  /**
   * Takes effect at the next wake-up; it does not trigger an immediate fetch.
   */
  public synchronized void activate() {
    active = true;
  }

  /**
   * A pass already past the active check still runs to the end and redraws the list.
   */
  public synchronized void deactivate() {
    active = false;
  }

  /**
   * Never returns; each pass is sleep, active check, fetch, parse, mark, sort, redraw.
   */
  public void run() {

    while(true) {
      // An interrupt ends the wait early and is ignored, so the pass goes on to the active check.
      try {
        // Waits minute*6 slices of 10 s, i.e. minute minutes: minute 5 gives 30 sleeps, 300000 ms.
        // The bound is re-read each slice, so a new minute from getInstance changes the current
        // wait; zero or negative means no wait.
        for (int i = 0; i < (minute*6); i++) {
          Thread.sleep(10000);
        }
        // Logs the planned wait in milliseconds, not minutes.
        System.out.println("minute*6 "+(minute*6)*10000);
      } catch (InterruptedException ie) {}
      synchronized (this) {
        // When inactive, continue goes straight back to a full sleep, so reactivation can wait up
        // to one interval.
        if (!active) continue;
      }
      // Runs outside the lock, with the static settings as they stand at this moment.
      String sBuff = MobileMonitor.connect(sName,sCode,sPass,sDate);
      // Drops the last character of the response. An empty response (a failed request, or no
      // terminals) skips the refresh and keeps the list as it is.
      if (sBuff.length() == 0) continue;
      sBuff = sBuff.substring(0, sBuff.length() - 1);
      // Example: a trimmed reply A|B has one '|', giving iRows 1 and rows 0 and 1, hence the iRows
      // + 1 bounds in the loops below.
      iRows = MobileMonitor.count(sBuff, '|');
      // Rows split on '|' and fields on ';'; every screen reads fields 0 to 3, and screens 3 and 4
      // also field 4, so rows need that many fields.
      sData = MobileMonitor.SplitServerResponseInStringArray2(sBuff, '|', ';');

      // The status rewrite comes before sorting, so the status sort ranks blocked rows as status
      // 2; the display still tests the blocked flag first.
      for (int j = 0; j < iRows + 1; j++) {
        // blocked terminals get status 2
        if ((sData[j][3].equals("1"))) sData[j][2] = "2";
      }

      // The checks test distinct values, so at most one sort runs.
      if (sort.equals("0")) {
        sData = MobileMonitor.SortMassTerminalUp(sData, iRows);
      }
      if (sort.equals("1")) {
        sData = MobileMonitor.SortMassTerminalDown(sData, iRows);
      }
      if (sort.equals("2")) {
        sData = MobileMonitor.SortMassPointUp(sData, iRows);
      }
      if (sort.equals("3")) {
        sData = MobileMonitor.SortMassPointDown(sData, iRows);
      }
      if (sort.equals("4")) {
        // The status sort is given the row count iRows+1, while the other four sorts are given
        // iRows, the last-row index.
        sData = MobileMonitor.SortMassStatusDown(sData, iRows+1);
      }

      // Cleared before the icons load, so the list stays empty this pass if no screen branch below
      // matches.
      ListMonitor.deleteAll();
      // Icons are reloaded every pass; on a load failure the failing image and those after it keep
      // their previous values, null on the first pass.
      try {
        im0 = Image.createImage("/im0.png");
        im1 = Image.createImage("/im1.png");
        im2 = Image.createImage("/im2.png");
        im3 = Image.createImage("/im3.png");
      } catch (Throwable t) {}

      // Screen 0 labels by field 1. In every screen a blocked row shows the fiscal-registrar text
      // with im1 whatever its status; otherwise status 0 uses im0, 1, 3 and 4 use im3, 2 uses im1,
      // 5 uses im2, and any other status adds no line.
      if (screen.equals("0")) {
        for (int j = 0; j < iRows + 1; j++) { // Terminal blocked by the fiscal registrar
          if ((sData[j][3].equals("1"))) {
            ListMonitor.append(sData[j][1]
                               + " Блокирован по причине ФР "
                               + "\n",
                               im1);
          } else {
            if (sData[j][2].equals("0")) {
              ListMonitor.append(sData[j][1]
                                 + " ОК "
                                 + "\n",
                                 im0);
            }
            if (sData[j][2].equals("1")) {
              ListMonitor.append(sData[j][1]
                                 + " Сбой ПО "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("2")) {
              ListMonitor.append(sData[j][1]
                                 + " Нет связи "
                                 + "\n",
                                 im1);
            }
            if (sData[j][2].equals("3")) {
              ListMonitor.append(sData[j][1]
                                 + " Ошибка купюрника "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("4")) {
              ListMonitor.append(sData[j][1]
                                 + " Ошибка принтера "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("5")) {
              ListMonitor.append(sData[j][1]
                                 + " Нет платежей "
                                 + "\n",
                                 im2);
            }

          }
        }
      }

      // Screen 1 labels by field 0, with an extra space before the status text only on unblocked
      // rows.
      if (screen.equals("1")) {
        for (int j = 0; j < iRows + 1; j++) { // Terminal blocked by the fiscal registrar
          if ((sData[j][3].equals("1"))) {
            ListMonitor.append(sData[j][0]
                               + " Блокирован по причине ФР "
                               + "\n",
                               im1);
          } else {
            if (sData[j][2].equals("0")) {
              ListMonitor.append(sData[j][0]+" "
                                 + " ОК "
                                 + "\n",
                                 im0);
            }
            if (sData[j][2].equals("1")) {
              ListMonitor.append(sData[j][0]+" "
                                 + " Сбой ПО "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("2")) {
              ListMonitor.append(sData[j][0]+" "
                                 + " Нет связи "
                                 + "\n",
                                 im1);
            }
            if (sData[j][2].equals("3")) {
              ListMonitor.append(sData[j][0]+" "
                                 + " Ошибка купюрника "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("4")) {
              ListMonitor.append(sData[j][0]+" "
                                 + " Ошибка принтера "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("5")) {
              ListMonitor.append(sData[j][0]+" "
                                 + " Нет платежей "
                                 + "\n",
                                 im2);
            }

          }
        }
      }

            // Screen 2 labels by field 0 then field 1, separated by a space.
            if (screen.equals("2")) {
        for (int j = 0; j < iRows + 1; j++) { // Terminal blocked by the fiscal registrar
          if ((sData[j][3].equals("1"))) {
            ListMonitor.append(sData[j][0]+" "+sData[j][1]
                               + " Блокирован по причине ФР "
                               + "\n",
                               im1);
          } else {
            if (sData[j][2].equals("0")) {
              ListMonitor.append(sData[j][0]+" "+sData[j][1]
                                 + " ОК "
                                 + "\n",
                                 im0);
            }
            if (sData[j][2].equals("1")) {
              ListMonitor.append(sData[j][0]+" "+sData[j][1]
                                 + " Сбой ПО "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("2")) {
              ListMonitor.append(sData[j][0]+" "+sData[j][1]
                                 + " Нет связи "
                                 + "\n",
                                 im1);
            }
            if (sData[j][2].equals("3")) {
              ListMonitor.append(sData[j][0]+" "+sData[j][1]
                                 + " Ошибка купюрника "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("4")) {
              ListMonitor.append(sData[j][0]+" "+sData[j][1]
                                 + " Ошибка принтера "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("5")) {
              ListMonitor.append(sData[j][0]+" "+sData[j][1]
                                 + " Нет платежей "
                                 + "\n",
                                 im2);
            }

          }
        }
      }

      // Screen 3 labels by field 4 alone.
      if (screen.equals("3")) {
        for (int j = 0; j < iRows + 1; j++) { // Terminal blocked by the fiscal registrar
          if ((sData[j][3].equals("1"))) {
            ListMonitor.append(sData[j][4]
                               + " Блокирован по причине ФР "
                               + "\n",
                               im1);
          } else {
            if (sData[j][2].equals("0")) {
              ListMonitor.append(sData[j][4]
                                 + " ОК "
                                 + "\n",
                                 im0);
            }
            if (sData[j][2].equals("1")) {
              ListMonitor.append(sData[j][4]
                                 + " Сбой ПО "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("2")) {
              ListMonitor.append(sData[j][4]
                                 + " Нет связи "
                                 + "\n",
                                 im1);
            }
            if (sData[j][2].equals("3")) {
              ListMonitor.append(sData[j][4]
                                 + " Ошибка купюрника "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("4")) {
              ListMonitor.append(sData[j][4]
                                 + " Ошибка принтера "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("5")) {
              ListMonitor.append(sData[j][4]
                                 + " Нет платежей "
                                 + "\n",
                                 im2);
            }
          }
        }
      }

      // Screen 4 labels by field 4 then field 0; like screen 3, it needs a fifth field in every
      // row.
      if (screen.equals("4")) {
        for (int j = 0; j < iRows + 1; j++) { // Terminal blocked by the fiscal registrar
          if ((sData[j][3].equals("1"))) {
            ListMonitor.append(sData[j][4]+" "+sData[j][0]
                               + " Блокирован по причине ФР "
                               + "\n",
                               im1);
          } else {
            if (sData[j][2].equals("0")) {
              ListMonitor.append(sData[j][4]+" "+sData[j][0]
                                 + " ОК "
                                 + "\n",
                                 im0);
            }
            if (sData[j][2].equals("1")) {
              ListMonitor.append(sData[j][4]+" "+sData[j][0]
                                 + " Сбой ПО "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("2")) {
              ListMonitor.append(sData[j][4]+" "+sData[j][0]
                                 + " Нет связи "
                                 + "\n",
                                 im1);
            }
            if (sData[j][2].equals("3")) {
              ListMonitor.append(sData[j][4]+" "+sData[j][0]
                                 + " Ошибка купюрника "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("4")) {
              ListMonitor.append(sData[j][4]+" "+sData[j][0]
                                 + " Ошибка принтера "
                                 + "\n",
                                 im3);
            }
            if (sData[j][2].equals("5")) {
              ListMonitor.append(sData[j][4]+" "+sData[j][0]
                                 + " Нет платежей "
                                 + "\n",
                                 im2);
            }
          }
        }
      }
    }
  }
}
