/*
 * Tests the static helpers in MobileMonitor directly, without the emulator: counting separators,
 * splitting an answer into rows and fields, and the five sort methods on one fixed four-row
 * answer.
 */
package Monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The helpers that UpdateFormTask reads the server's answer with and sorts it by
public class MobileMonitorTest {

  /**
   * Joins each row's first field, the terminal number, with single spaces, so a whole order
   * compares as one string.
   */
  private static String terminals(String[][] sData) {
    StringBuilder s = new StringBuilder();
    for (String[] sRow : sData) s.append(sRow[0]).append(' ');
    return s.toString().trim();
  }

  /**
   * Each call builds a fresh array because every sort rearranges, in place, the rows of the array
   * it is given.
   */
  private static String[][] rows() {
    return MobileMonitor.SplitServerResponseInStringArray2(
        "10;Б;1;0;a|9;В;0;0;b|104;А;5;0;c|31;Б;2;1;d", '|', ';');
  }

  @Test
  public void countAndSplitReadTheAnswerAsTheLoopDoes() {
    assertEquals(0, MobileMonitor.count("", '|'));
    // Three separators mean four parts, the last one empty; split sizes its array this way.
    assertEquals(3, MobileMonitor.count("a||b|", '|'));
    String sBuff = "7;Школа;2;0;ул. Школьная, 2|9;;0;1;";
    String[][] sData = MobileMonitor.SplitServerResponseInStringArray2(sBuff, '|', ';');
    assertEquals(MobileMonitor.count(sBuff, '|') + 1, sData.length);
    assertArrayEquals(new String[] {"7", "Школа", "2", "0", "ул. Школьная, 2"}, sData[0]);
    assertArrayEquals(new String[] {"9", "", "0", "1", ""}, sData[1]);
  }

  @Test
  public void terminalsSortAsNumbersWithTheLastRow() {
    // The terminal sorts take the last index, so 3 covers all four rows, and numeric comparison
    // puts 9 before 10.
    assertEquals("9 10 31 104", terminals(MobileMonitor.SortMassTerminalUp(rows(), 3)));
    assertEquals("104 31 10 9", terminals(MobileMonitor.SortMassTerminalDown(rows(), 3)));
  }

  @Test
  public void pointsSortAsTextAndStatusDownTakesTheRowCount() {
    // Points compare as text, so А, Б, В; the two Б rows keep input order because the sort is
    // stable, which is also why descending gives 9 10 31 104.
    assertEquals("104 10 31 9", terminals(MobileMonitor.SortMassPointUp(rows(), 3)));
    assertEquals("9 10 31 104", terminals(MobileMonitor.SortMassPointDown(rows(), 3)));
    // StatusDown takes the row count, so 4 sorts all rows by status: 5, 2, 1, 0.
    assertEquals("104 31 10 9", terminals(MobileMonitor.SortMassStatusDown(rows(), 4)));
  }
}
