/*
 * Integration tests for the Export and Import requests, run against one built site. Export writes
 * a file in the site folder: first an ID section, then SQL statements ending in "~:". In those
 * statements, every site, page, style, object and link ID is wrapped in xid tags so Import can map
 * it to a new one. Import reads the file back, assigns fresh IDs and reports the new site ID. The
 * tests compare the copied rows with the originals by query.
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

class TransferTest {
  /**
   * Export is expected to name this path in its response.
   */
  private static final String FILE = APP + "s1/xferSite.txt";

  @BeforeEach
  void builtSite() throws Exception {
    reset();
    addSite("s1", 1, "LYALBYAA", "U", "N");
    post("MwpBuild");
  }

  @Test
  void exportWritesTheSiteWithItsIDsMarked() throws Exception {
    assertTrue(post("Export", "exportid", "s1").contains(FILE));
    String export = read(FILE);
    assertTrue(export.startsWith("<xids>\r\n") && export.endsWith("</xdata>\r\n"));
    // The ID section pairs each ID with its kind, such as HOME with PAGE and s1 with SITE.
    assertTrue(export.contains("\r\nHOME,PAGE~:\r\n") && export.contains("\r\ns1,SITE~:\r\n"));
    assertTrue(export.contains("VALUES('<xid>s1</xid>','Site s1','logo.gif','40','60','<xid>A11</xid>','<xid>A12</xid>'"));
    // The page's parent ID is marked too, so it is remapped along with the page; the order 20
    // comes from the earlier build.
    assertTrue(export.contains("'<xid>U12</xid>','Child','Child page',20,2,'<xid>HOME</xid>','0','Y','N','default');~:"));
    assertTrue(export.contains("INSERT INTO TextObjects (ObjectID,TextContent) VALUES ('<xid>U110</xid>','Hello !bold!"));
    assertTrue(export.contains("CREATE CACHED TABLE Table<xid>U113</xid>(RowNum INTEGER,Col1 VARCHAR,Col2 VARCHAR);~:"));
    // A value in a Link column is a link ID, so it is marked like the others. With n = 1, addSite
    // builds that ID as "" + 1 + "4" = 14.
    assertTrue(export.contains("VALUES(2,'Bob','<xid>14</xid>');~:"));
    assertTrue(export.contains("VALUES('<xid>14</xid>','http://bob.example/','Bob site',1,'');~:"));
  }

  @Test
  void exportRefusesAnIDWithAPathSeparator() throws Exception {
    // A site ID that contains a slash must be refused before any file is written.
    assertTrue(post("Export", "exportid", "s1/..").contains("Invalid site ID"));
    assertFalse(exists(APP + "xferSite.txt") || exists(FILE));
  }

  @Test
  void importLoadsAnExportAsANewSiteWithNewIDs() throws Exception {
    // Text with an apostrophe, a dash, an accented letter and CJK letters must survive export and
    // import unchanged.
    sql("UPDATE TextObjects SET TextContent='It''s a café – 日本' WHERE ObjectID='U110'");
    int open = sessions();
    post("Export", "exportid", "s1");
    // With 500 in ObjectIDs, the test expects the imported IDs in the 500s, as the U5\d\d and
    // A5\d\d patterns check.
    sql("INSERT INTO ObjectIDs VALUES(500)");
    // The expected new site IDs are s11, and then s12 for a second import of the same file.
    assertTrue(post("Import", "importfile", FILE).contains("imported as SiteID: s11"));
    assertEquals(open, sessions(), "export and import close their connections");
    String pages = column("SELECT PageID FROM Pages WHERE SiteID='s11' ORDER BY PageOrder");
    assertTrue(pages.matches("HOME,U5\\d\\d,U5\\d\\d"), pages);
    String style = value("SELECT StyleID FROM Sites WHERE SiteID='s11'");
    assertTrue(style.matches("A5\\d\\d"), style);
    // Two styles, each with 25 element rows, give the 50 copied Styles rows.
    assertEquals("50", value("SELECT COUNT(*) FROM Styles WHERE StyleID IN (SELECT StyleID FROM Sites WHERE SiteID='s11')"
        + " OR StyleID IN (SELECT EditStyleID FROM Sites WHERE SiteID='s11')"));
    String[] objects = column("SELECT ObjectID FROM PageObjects WHERE SiteID='s11' ORDER BY ObjectOrder").split(",");
    assertEquals(4, objects.length);
    assertTrue(objects[0].matches("U5\\d\\d"), objects[0]);
    assertEquals(value("SELECT TextContent FROM TextObjects WHERE ObjectID='U110'"),
        value("SELECT TextContent FROM TextObjects WHERE ObjectID='" + objects[0] + "'"));
    assertEquals("http://one.example/", value("SELECT LinkURL FROM Links WHERE LinkID IN"
        + " (SELECT LinkID FROM LinkSets WHERE ObjectID='" + objects[1] + "')"));
    assertEquals("photo.jpg", value("SELECT ImageFile FROM Images WHERE ImageID IN"
        + " (SELECT ImageID FROM ImageSets WHERE ObjectID='" + objects[2] + "')"));
    assertEquals("2", value("SELECT COUNT(*) FROM TableDefs WHERE ObjectID='" + objects[3] + "'"));
    // The copied table's Link column must point at Links rows that carry the original URLs, in row
    // order.
    assertEquals("http://ann.example/,http://bob.example/", column("SELECT Links.LinkURL FROM Table" + objects[3]
        + " INNER JOIN Links ON Links.LinkID=Col2 ORDER BY RowNum"));

    assertTrue(post("Import", "importfile", FILE).contains("imported as SiteID: s12"));
    assertEquals("3", value("SELECT COUNT(*) FROM Pages WHERE SiteID='s12'"));
  }

  @Test
  void importRefusesAFileOutsideTheAppFolderOrMissing() throws Exception {
    post("Export", "exportid", "s1");
    // A valid export copied outside the app folder must be refused, and so must a missing file.
    // Neither may add a site.
    Files.copy(Paths.get(FILE), Paths.get(BASE + "/xferSite.txt"));
    for (String file : new String[] {BASE + "/xferSite.txt", APP + "missing.txt"})
      assertTrue(post("Import", "importfile", file).contains("Error: the site was not imported."), file);
    assertEquals("1", value("SELECT COUNT(*) FROM Sites"));
  }
}
