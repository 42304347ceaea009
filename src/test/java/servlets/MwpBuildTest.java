/*
 * Integration tests for the MwpBuild request. MwpBuild renders each changed page three times: into
 * the records folder, as an authoring JSP under update, and as the live page in the app folder.
 * Tests seed sites with addSite and adjust Parms and LayoutDefs rows directly in the database.
 * They then post MwpBuild, read the written files and query Pages to check ordering and change
 * flags. With AppChanged set, the build also rewrites the server, context and web descriptors,
 * which the last test checks.
 */
package servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static servlets.WebApp.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MwpBuildTest {
  @BeforeEach
  void fresh() throws Exception {
    reset();
  }

  @Test
  void buildsTheRecordOnlyAuthoringAndLivePagesOfEveryChangedPage() throws Exception {
    addSite("s1", 1, "LYALBYAA", "U", "N");
    // A site name with accented and CJK letters checks that pages are written and read back as
    // UTF-8.
    sql("UPDATE Sites SET SiteName='Café 日本' WHERE SiteID='s1'");
    // Deleted first, so the final assertion catches a site map written relative to the process's
    // working folder.
    Files.deleteIfExists(Paths.get("sitemap.htm"));
    int open = sessions();
    post("MwpBuild");
    assertEquals(open, sessions(), "the build closes its connection");
    String[] pages = {read(RECORDS + "s1/HOME.htm"), read(APP + "s1/update/dHOME.jsp"), read(APP + "s1/HOME.htm")};
    for (String page : pages) {
      assertFalse(page.contains("<mwp>"));
      // The heading pairs the site name with the HOME page's title.
      assertTrue(page.contains("<h1>Café 日本</h1><h2>Welcome</h2>"));
      // In the text object, "!bold!" becomes strong and lines starting with a dot become list
      // items.
      assertTrue(page.contains("Hello <strong>bold</strong> world<ul class='list'><li>first item</li><li>second item</li></ul>"));
      assertTrue(page.contains("<a class='Links' href='http://one.example/' title='first link'>Link one</a>"));
      assertTrue(page.contains("<img class='image' src='photo.jpg'"));
      // The table's Link column holds a link ID. The build resolves it to an anchor, and the empty
      // title column becomes title=''.
      assertTrue(page.contains("<td class='td'><a class='Links' href='http://bob.example/' title=''>Bob site</a></td>"));
      assertTrue(page.contains("<ul id='hMenu'>") && page.contains("<ul id='vMenu'>"));
      assertTrue(page.contains("<div class='PgNav'>"));
    }
    // The authoring copy links to the child's JSP, with the site and return page as query
    // parameters. The live copy links to the plain .htm file.
    assertTrue(pages[1].contains("href='dU12.jsp?siteid=s1&retpg=HOME'"));
    assertTrue(pages[2].contains("href='U12.htm'"));
    assertTrue(read(APP + "s1/U13.htm").contains("<h2>About us</h2>"));
    for (String dir : new String[] {RECORDS + "s1/", APP + "s1/"}) {
      assertTrue(read(dir + "sitemap.htm").contains("<a class='Links' href='U12.htm'>Child page</a>"));
      assertTrue(read(dir + "events.htm").contains("Picnic"));
      // addSite puts one event on the 15th of the current month, so this month's calendar page
      // must name it.
      assertTrue(read(dir + "cal-" + YEAR + "-" + MONTH + ".htm").contains("Picnic</a></div>"));
      // A calendar page for December of next year must also exist.
      assertTrue(exists(dir + "cal-" + (YEAR + 1) + "-12.htm"));
    }
    assertFalse(exists("sitemap.htm"), "no site map beside the server's working folder");
    // addSite gives orders 5, 7 and 8. The build is expected to renumber them as 10, 20 and 30
    // while keeping HOME, U12, U13 in that order.
    assertEquals("HOME,U12,U13", column("SELECT PageID FROM Pages WHERE SiteID='s1' ORDER BY PageOrder"));
    assertEquals("10,20,30", column("SELECT PageOrder FROM Pages WHERE SiteID='s1' ORDER BY PageOrder"));
    assertEquals("N", column("SELECT DISTINCT Changed FROM Pages"));
  }

  @Test
  void aNewInstallSkipsTheRecordOnlyPages() throws Exception {
    addSite("s1", 1, "LYALBYAA", "U", "N");
    // With mwpPath set to the app folder and PageExtension set to html, the live page is still
    // expected as .htm and no .html copy may appear.
    parm("mwpPath", APP);
    parm("PageExtension", "html");
    post("MwpBuild");
    assertTrue(exists(APP + "s1/HOME.htm"));
    assertFalse(exists(APP + "s1/HOME.html"));
  }

  @Test
  void theFreeKeyBuildsThreeUserSitesAtMost() throws Exception {
    // Four user sites are added, but the test expects exactly three to be built.
    for (int n = 1; n <= 4; n++)
      addSite("s" + n, n, "LYALBYAA", "U", "N");
    post("MwpBuild");
    int built = 0;
    for (int n = 1; n <= 4; n++)
      built += exists(APP + "s" + n + "/HOME.htm") ? 1 : 0;
    assertEquals(3, built);
    // Changed holds only 'N' or 'Y', so MAX is 'Y' whenever a page is left unbuilt.
    assertEquals("Y", value("SELECT MAX(Changed) FROM Pages"));
  }

  @Test
  void aContentTemplateIsLaidOutFromTheLayoutDefinitions() throws Exception {
    addSite("s1", 1, "LYALBYAA", "U", "N");
    // A layout template whose single content marker the build fills with a table made from the
    // LayoutDefs rows.
    Files.write(Paths.get(APP + "Layout-L.htm"), "<body><mwp>content</mwp></body>".getBytes());
    // Each pair is a block name, or "*" for any layout, plus a tag. A row whose block belongs to
    // another layout is expected to be skipped, as the hMenu assertion shows.
    String[][] rows = {{"*", "sTable"}, {"*", "sRow"}, {"LOGO-L", "sCol"}, {"LOGO-L", "logo"}, {"*", "newCol"},
        {"*", "pageheader"}, {"TOPNAV-N", "topnav"}, {"*", "eCol"}, {"*", "eRow"}, {"*", "sRow"}, {"*", "sCol"},
        {"SIDENAV-L", "sidenav"}, {"*", "eList"}, {"*", "eDiv"}, {"*", "newCol"}, {"CONTENT-A", "345"}};
    for (int i = 0; i < rows.length; i++)
      sql("INSERT INTO LayoutDefs VALUES('" + rows[i][0] + "'," + i + ",1,1,'50%','1','1','" + rows[i][1] + "')");
    post("MwpBuild");
    String page = read(APP + "s1/HOME.htm");
    assertTrue(page.startsWith("<body>" + "<table class='pgframe' align='center'>\r\n<tr valign='top'>\r\n"
        + "<td class='pgcell' width='50%' colspan=1>\r\n<div class='LogoArea'><img class='logo'"));
    assertTrue(page.contains("<div class='HeadArea'><h1>Site s1</h1><h2>Welcome</h2></div></td>"));
    assertTrue(page.contains("<div class='NavArea'><br clear='left'>\r\n<ul id='vMenu'>"));
    assertFalse(page.contains("hMenu"), "a row of another layout is left out");
    assertTrue(page.contains("<div class='Content1'><h3 id='U110'>Intro</h3>"));
    assertTrue(page.endsWith("</td></tr></table>\r\n</body>\r\n"));
  }

  @Test
  void changedSettingsRegenerateTheServerAndSecurityConfiguration() throws Exception {
    addSite("s1", 1, "LYALBYAA", "U", "N");
    addSite("s2", 2, "LYALBYAA", "U", "Y");
    sql("UPDATE Sites SET ReadSecure='Y' WHERE SiteID='s1'");
    sql("UPDATE Sites SET AuthSecure='Y' WHERE SiteID='s2'");
    parm("AppChanged", "Yes");
    parm("ServerPort", "8181");
    post("MwpBuild");
    String server = read(BASE + "/conf/server.xml");
    assertTrue(server.contains("<Connector port=\"8181\"") && !server.contains("<mwp>"));
    for (String app : new String[] {APP, WEB})
      assertTrue(read(app + "META-INF/context.xml").endsWith(
          "RemoteAddrValve\"\r\n  allow = '127.0.0.1,192.168.*.*,169.254.*.*'/>\r\n</Context>\r\n"));
    String webxml = read(APP + "WEB-INF/web.xml");
    assertTrue(webxml.contains("<servlet-class>servlets.MwpBuild</servlet-class>") && webxml.endsWith("</web-app>"));
    // s1 is read-secure, so its reader role guards the whole site in mwp's descriptor. s2 is
    // author-secure and flagged for mwpWeb, so its author role guards only the update path there.
    // Neither site may appear in the other descriptor.
    assertTrue(webxml.contains("<role-name>s1-reader</role-name>") && webxml.contains("<url-pattern>/s1/*</url-pattern>"));
    assertFalse(webxml.contains("s2-"));
    webxml = read(WEB + "WEB-INF/web.xml");
    assertTrue(webxml.contains("<role-name>s2-author</role-name>") && webxml.contains("<url-pattern>/s2/update/*</url-pattern>"));
    assertFalse(webxml.contains("s1-"));

    // Once a domain is set, the Host takes its name and the mwpWeb context switches to a deny
    // list, while mwp's context keeps its allow list.
    parm("ServerDomain", "example.org");
    post("MwpBuild");
    assertTrue(read(BASE + "/conf/server.xml").contains("<Host name=\"example.org\""));
    assertTrue(read(WEB + "META-INF/context.xml").contains("deny = '1.1.1.1'/>"));
    assertTrue(read(APP + "META-INF/context.xml").contains("allow = "));
  }
}
