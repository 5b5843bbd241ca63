package Monitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import thread.UpdateFormTask;

// The MIDlet: shows the terminal list and hands it, with the JAD's settings, to the polling task
public class MobileMonitor extends MIDlet {

  private static String sServer;
  private List ListMonitor;
  private UpdateFormTask task;

  protected void startApp() {
    if (task == null) {
      sServer = getAppProperty("Monitor-Server");
      ListMonitor = new List(getAppProperty("MIDlet-Name"), List.IMPLICIT);
      task = UpdateFormTask.getInstance(ListMonitor,
                                        getAppProperty("Monitor-Name"),
                                        getAppProperty("Monitor-Code"),
                                        getAppProperty("Monitor-Pass"),
                                        null,
                                        Integer.parseInt(getAppProperty("Monitor-Minute")),
                                        getAppProperty("Monitor-Sort"),
                                        getAppProperty("Monitor-Screen"));
    }
    Display.getDisplay(this).setCurrent(ListMonitor);
    task.activate();
  }

  protected void pauseApp() {
    task.deactivate();
  }

  protected void destroyApp(boolean unconditional) {}

  /**
   * Asks the server for the account's terminals and returns the whole answer, or "" when the
   * request fails. The date is not sent.
   */
  public static String connect(String sName, String sCode, String sPass, String[][] date) {
    try {
      HttpConnection c = (HttpConnection) Connector.open(sServer + "?name=" + sName
                                                         + "&code=" + sCode + "&pass=" + sPass);
      InputStream in = c.openInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b = in.read(); b != -1; b = in.read()) out.write(b);
      in.close();
      c.close();
      return new String(out.toByteArray(), "UTF-8");
    } catch (IOException e) {
      return "";
    }
  }

  // How many times c occurs in s
  public static int count(String s, char c) {
    int n = 0;
    for (int i = s.indexOf(c); i != -1; i = s.indexOf(c, i + 1)) n++;
    return n;
  }

  // One row for each row-separated part of s, each split on cell into all its fields
  public static String[][] SplitServerResponseInStringArray2(String s, char row, char cell) {
    String[] sRows = split(s, row);
    String[][] sData = new String[sRows.length][];
    for (int j = 0; j < sRows.length; j++) sData[j] = split(sRows[j], cell);
    return sData;
  }

  // All the c-separated parts of s, an empty part as ""
  private static String[] split(String s, char c) {
    String[] sParts = new String[count(s, c) + 1];
    int iStart = 0;
    for (int i = 0; i < sParts.length; i++) {
      int iEnd = s.indexOf(c, iStart);
      if (iEnd == -1) iEnd = s.length();
      sParts[i] = s.substring(iStart, iEnd);
      iStart = iEnd + 1;
    }
    return sParts;
  }

  public static String[][] SortMassTerminalUp(String[][] sData, int iLast) {
    return sort(sData, iLast + 1, 0, true, false);
  }

  public static String[][] SortMassTerminalDown(String[][] sData, int iLast) {
    return sort(sData, iLast + 1, 0, true, true);
  }

  public static String[][] SortMassPointUp(String[][] sData, int iLast) {
    return sort(sData, iLast + 1, 1, false, false);
  }

  public static String[][] SortMassPointDown(String[][] sData, int iLast) {
    return sort(sData, iLast + 1, 1, false, true);
  }

  public static String[][] SortMassStatusDown(String[][] sData, int iCount) {
    return sort(sData, iCount, 2, true, true);
  }

  // Stable insertion sort of the first iCount rows by field iCel, as numbers or as text
  private static String[][] sort(String[][] sData, int iCount, int iCel, boolean number,
                                 boolean down) {
    for (int j = 1; j < iCount; j++) {
      String[] sRow = sData[j];
      int k = j - 1;
      while (k >= 0 && compare(sData[k][iCel], sRow[iCel], number, down) > 0) {
        sData[k + 1] = sData[k];
        k--;
      }
      sData[k + 1] = sRow;
    }
    return sData;
  }

  private static int compare(String a, String b, boolean number, boolean down) {
    int i = number ? Integer.parseInt(a) - Integer.parseInt(b) : a.compareTo(b);
    return down ? -i : i;
  }
}
