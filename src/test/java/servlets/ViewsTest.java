/*
 * Tests for two JSP pages posted through the embedded webapp. KeyCheck.jsp reports in a span
 * whether a key is valid, and MwpSetup.jsp fills form fields, replacing "?" with computed
 * defaults.
 */
package servlets;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static servlets.WebApp.*;

import java.io.File;
import java.net.InetAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ViewsTest {
  /**
   * One reset serves the whole class, since no test here changes the database or folders.
   */
  @BeforeAll
  static void started() throws Exception {
    reset();
  }

  @Test
  void keyCheckJudgesTheKey() throws Exception {
    assertTrue(post("KeyCheck.jsp", "keycode", "demo").contains("<span id=\"validkey\">Yes</span>"));
    assertTrue(post("KeyCheck.jsp", "keycode", "LITE").contains("<span id=\"validkey\">Yes</span>"));
    // Short, empty and other unaccepted keys must all be judged invalid.
    for (String key : new String[] {"ABC", "", "VH4P-6X9B"})
      assertTrue(post("KeyCheck.jsp", "keycode", key).contains("<span id=\"validkey\">No</span>"), key);
  }

  @Test
  void setupSuggestsDefaultsForQuestionMarks() throws Exception {
    String page = post("MwpSetup.jsp", "computer", "?", "appPath", "?", "mwpPath", "?");
    // Both path fields default to the canonical path of the webapp source folder. The check
    // matches only a prefix, so anything after that path is allowed.
    String realPath = new File(WEBAPP).getCanonicalPath();
    assertTrue(page.contains("name=\"computer\" value=\"" + InetAddress.getLocalHost().getHostName() + "\""));
    assertTrue(page.contains("name=\"appPath\" value=\"" + realPath));
    assertTrue(page.contains("name=\"mwpPath\" value=\"" + realPath));
  }

  @Test
  void setupKeepsTheValuesGiven() throws Exception {
    // Only fields sent as "?" get defaults; the others are echoed as given.
    String page = post("MwpSetup.jsp", "computer", "box", "appPath", "/srv/webapps/mwp/", "mwpPath", "?");
    assertTrue(page.contains("name=\"computer\" value=\"box\""));
    assertTrue(page.contains("name=\"appPath\" value=\"/srv/webapps/mwp/\""));
    assertTrue(page.contains("name=\"mwpPath\" value=\"" + new File(WEBAPP).getCanonicalPath()));
  }
}
