/*
 * Setup picks a free port, starts the HTTP server from stubs/MonitorServer.java as a separate java
 * process, and waits until it accepts connections. It then writes a JAD that points the MIDlet at
 * that server and waits for the MIDlet's list. The tests share that single running MIDlet and its
 * list. They change sort and screen codes through a reflective getInstance call, then poll the
 * list until its labels, or the terminal numbers that lead them, match.
 */
package Monitor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The MIDlet as the phone runs it: MicroEmulator's Headless starts it from a JAD, against the
// stand-in server from stubs/ serving a data file that the tests rewrite
public class MonitorAppTest {

  /**
   * The server rereads this file at every request, so rewriting it changes the next answer the
   * MIDlet receives.
   */
  private static final String DATA = "target/test-terminals.txt";
  // In server order: terminals 104, 9, 31, 10, 7, and another account's
  private static final String[] TERMINALS = {
    "dealer;77;secret;104;Магазин;1;0;ул. Садовая, 3",
    "other;5;pw;1;Рынок;3;0;пл. Победы, 1",
    "dealer;77;secret;9;Вокзал;0;0;ул. Ленина, 1",
    "dealer;77;secret;31;Больница;0;1;ул. Гагарина, 7",
    "dealer;77;secret;10;Аптека;5;0;пр. Мира, 12",
    "dealer;77;secret;7;Школа;4;0;ул. Школьная, 2"};
  private static Process server;
  /**
   * Found once in start() and shared by every test, so each test sets its own data and codes
   * first.
   */
  private static MIDlet midlet;
  private static javax.microedition.lcdui.List ListMonitor;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system choose a free port; the socket closes before the server binds that
    // port.
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    data(TERMINALS);
    // Launches the server source with the same JDK's java; output and errors go to a log file
    // under target.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                                "stubs/MonitorServer.java", "" + port, DATA)
        .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
    // Tries to connect every 100 ms until the server listens, rethrowing the last failure after 30
    // s.
    for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
      try (Socket s = new Socket("localhost", port)) {
        break;
      } catch (java.io.IOException e) {
        if (System.currentTimeMillis() > end) throw e;
      }
    }
    // The JAD supplies every property startApp reads: Monitor-Server points connect at the local
    // server, and the account matches the dealer lines of TERMINALS, not the other account's line.
    Files.write(Paths.get("target/test.jad"), Arrays.asList(
        "MIDlet-1: MobileMonitor, /im0.png, Monitor.MobileMonitor",
        "MIDlet-Jar-URL: MobileMonitor.jar",
        "MIDlet-Name: MobileMonitor", "MIDlet-Vendor: test", "MIDlet-Version: 1.0",
        "MicroEdition-Configuration: CLDC-1.1", "MicroEdition-Profile: MIDP-2.0",
        "Monitor-Server: http://localhost:" + port + "/monitor",
        "Monitor-Name: dealer", "Monitor-Code: 77", "Monitor-Pass: secret",
        "Monitor-Minute: 0", "Monitor-Sort: 0", "Monitor-Screen: 2"));
    Headless.main(new String[] {"target/test.jad"});
    // Polls for up to 30 s for the current MIDlet and the Displayable it shows, which startApp
    // sets to its list.
    for (long end = System.currentTimeMillis() + 30000; ListMonitor == null; Thread.sleep(100)) {
      midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet != null && Display.getDisplay(midlet).getCurrent() != null) {
        ListMonitor = (javax.microedition.lcdui.List) Display.getDisplay(midlet).getCurrent();
      }
      if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet shows no list");
    }
  }

  @AfterClass
  public static void stop() {
    server.destroy();
  }

  private static void data(String... lines) throws Exception {
    // Writes to a side file and renames it over the data file, so the file the server reads is
    // replaced in one step rather than written in place.
    Files.write(Paths.get(DATA + ".new"), Arrays.asList(lines), StandardCharsets.UTF_8);
    new File(DATA + ".new").renameTo(new File(DATA));
  }

  // The list as the user sees it: each line's label and icon file, waited for until it is as
  // expected or 10 s have passed
  private static void shows(String... expected) throws Exception {
    await(String.join("\n", expected), false);
  }

  // The terminal numbers that start the lines (screen 2), in the list's order, for a sort code
  private static void order(String sort, String terminals) throws Exception {
    codes(sort, "2");
    await(terminals, true);
  }

  /**
   * Polls every 20 ms for up to 10 s and returns on the first match; otherwise assertEquals
   * reports the last state seen, which is null if the list was being rebuilt.
   */
  private static void await(String want, boolean numbers) throws Exception {
    String seen = null;
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;
         Thread.sleep(20)) {
      seen = lines(numbers);
      if (want.equals(seen)) return;
    }
    assertEquals(want, seen);
  }

  private static String lines(boolean numbers) throws Exception {
    List<String> lines = new ArrayList<>();
    try {
      for (int i = 0; i < ListMonitor.size(); i++) {
        String label = ListMonitor.getString(i);
        // In number mode a label is cut at its first space, so "104 Магазин …" gives "104";
        // otherwise line breaks inside a label are dropped and the icon's name appended.
        lines.add(numbers ? label.substring(0, label.indexOf(' '))
                  : label.replace("\n", "") + icon(ListMonitor.getImage(i)));
      }
    } catch (IndexOutOfBoundsException rebuilt) {
      return null;
    }
    return String.join(numbers ? " " : "\n", lines);
  }

  /**
   * Identifies an icon by its top-left pixel, matched against that pixel of each PNG in
   * target/classes, and gives "[?]" when none matches.
   */
  private static String icon(Image image) throws Exception {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
    for (String name : new String[] {"im0", "im1", "im2", "im3"}) {
      if (ImageIO.read(new File("target/classes/" + name + ".png")).getRGB(0, 0) == rgb[0]) {
        return "[" + name + "]";
      }
    }
    return "[?]";
  }

  // Calls getInstance again, as MobileMonitor does, with other sort and screen codes
  private static void codes(String sort, String screen) throws Exception {
    // Loaded through the MIDlet's class loader so the call reaches the class as loaded for the
    // running MIDlet.
    Class<?> task = midlet.getClass().getClassLoader().loadClass("thread.UpdateFormTask");
    task.getMethod("getInstance", javax.microedition.lcdui.List.class, String.class, String.class,
                   String.class, String[][].class, int.class, String.class, String.class)
        .invoke(null, ListMonitor, "dealer", "77", "secret", null, 0, sort, screen);
  }

  @Test
  public void refreshShowsTheAccountsTerminalsAndTheirChanges() throws Exception {
    data(TERMINALS);
    codes("0", "2");
    // Sort code 0 lists ascending terminal numbers, and the other account's terminal 1 does not
    // appear.
    shows("7 Школа Ошибка принтера [im3]",
          "9 Вокзал ОК [im0]",
          "10 Аптека Нет платежей [im2]",
          "31 Больница Блокирован по причине ФР [im1]",
          "104 Магазин Сбой ПО [im3]");
    // Terminals 104, 10 and 7 drop out of the answer, so their lines must leave the list.
    data("dealer;77;secret;9;Вокзал;2;0;ул. Ленина, 1",
         "dealer;77;secret;31;Больница;3;0;ул. Гагарина, 7");
    shows("9 Вокзал Нет связи [im1]",
          "31 Больница Ошибка купюрника [im3]");
    // an empty answer keeps the list, and the next answer refreshes it
    data();
    // With an empty data file the server sends no body; half a second gives a refresh time to run,
    // and the earlier lines must remain.
    Thread.sleep(500);
    assertEquals("9 Вокзал Нет связи [im1]\n31 Больница Ошибка купюрника [im3]", lines(false));
    data("dealer;77;secret;9;Вокзал;0;0;ул. Ленина, 1");
    shows("9 Вокзал ОК [im0]");
  }

  @Test
  public void pauseStopsTheRefreshAndResumeStartsIt() throws Exception {
    data("dealer;77;secret;9;Вокзал;0;0;ул. Ленина, 1");
    codes("0", "2");
    shows("9 Вокзал ОК [im0]");
    MIDletBridge.getMIDletAccess(midlet).pauseApp();
    // The pause comes before the data change, so a refresh already under way when pausing cannot
    // pick up the new status.
    Thread.sleep(300);
    data("dealer;77;secret;9;Вокзал;5;0;ул. Ленина, 1");
    // A second is well beyond the refresh delay the other tests allow for, yet the list must keep
    // the old status.
    Thread.sleep(1000);
    assertEquals("9 Вокзал ОК [im0]", lines(false));
    // startApp finds the task already made, so it only shows the same list again and reactivates
    // the task.
    MIDletBridge.getMIDletAccess(midlet).startApp();
    shows("9 Вокзал Нет платежей [im2]");
  }

  @Test
  public void eachSortCodeOrdersTheServersCurrentRows() throws Exception {
    data(TERMINALS);
    order("0", "7 9 10 31 104");
    order("1", "104 31 10 9 7");
    // Codes 2 and 3 order by point name, ascending from Аптека and then descending.
    order("2", "10 31 9 104 7");
    order("3", "7 104 9 31 10");
    // the blocked terminal 31 sorts with status 2
    order("4", "10 7 31 104 9");
    // Code 9 leaves the rows in the server's order: 104, 9, 31, 10, 7.
    order("9", "104 9 31 10 7");
  }

  @Test
  public void eachScreenCodePicksTheLabel() throws Exception {
    data("dealer;77;secret;9;Вокзал;0;0;ул. Ленина, 1",
         "dealer;77;secret;31;Больница;0;1;ул. Гагарина, 7");
    codes("0", "0");
    shows("Вокзал ОК [im0]", "Больница Блокирован по причине ФР [im1]");
    codes("0", "1");
    // Screen 1 shows the terminal and the status; the expected text for terminal 9 keeps two
    // spaces.
    shows("9  ОК [im0]", "31 Блокирован по причине ФР [im1]");
    codes("0", "2");
    shows("9 Вокзал ОК [im0]", "31 Больница Блокирован по причине ФР [im1]");
    codes("0", "3");
    shows("ул. Ленина, 1 ОК [im0]", "ул. Гагарина, 7 Блокирован по причине ФР [im1]");
    codes("0", "4");
    shows("ул. Ленина, 1 9 ОК [im0]", "ул. Гагарина, 7 31 Блокирован по причине ФР [im1]");
    codes("0", "5");
    // Screen code 5 leaves the list empty; the half-second sleep lets a refresh happen first.
    Thread.sleep(500);
    assertEquals(0, ListMonitor.size());
  }
}
