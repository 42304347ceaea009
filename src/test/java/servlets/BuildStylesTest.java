/*
 * Integration tests for the BuildStyles request, run against the embedded webapp. Each test starts
 * from two built sites with different layout codes. It then posts BuildStyles for one site ID or
 * for "*" and reads the sheets written to both the records folder and the app folder. The
 * assertions check that template markers are gone and that Styles rows become CSS properties. They
 * also check that building one site leaves the other site's files alone.
 */
package servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static servlets.WebApp.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BuildStylesTest {
  @BeforeEach
  void builtSites() throws Exception {
    // reset clears the database and folders, so the sites and the build must come after it.
    // MwpBuild creates the site folders that BuildStyles writes into.
    reset();
    addSite("s1", 1, "LYALBYAA", "U", "N");
    addSite("s2", 2, "NNASANAB", "U", "N");
    post("MwpBuild");
  }

  @Test
  void rewritesTheStyleSheetsOfOneSite() throws Exception {
    // A stray sheet placed in the site folder is expected to be gone after the rebuild.
    Files.write(Paths.get(APP + "s1/old.css"), "h1 {}".getBytes());
    post("BuildStyles", "siteid", "s1");
    assertFalse(exists(APP + "s1/old.css"));
    for (String dir : new String[] {RECORDS + "s1/", APP + "s1/"}) {
      String style = read(dir + "StyleLYALBYAA.css");
      assertFalse(style.contains("<mwp>"));
      // These declarations come from the Verdana/bold/11pt/left row that addSite writes for every
      // element. The read style uses colour #aa0000, while the edit style uses #ee0000.
      assertTrue(style.contains("h1 {font-family: Verdana;\r\n font-weight: bold;\r\n font-size: 11pt;\r\n"
          + " text-align: left;\r\n color: #aa0000;\r\n background: #ffffff none no-repeat top left;\r\n}"));
      assertTrue(style.contains("div.LogoArea {position: absolute;\r\n top: 0;\r\n left: 0;\r\n width: 19%;"));
      assertTrue(style.contains("div.HeadArea {position: absolute;\r\n top: 0;\r\n right: 0;\r\n width: 81%;"));
      // addSite stores the border as semicolon-separated parts, and the sheet is expected to join
      // them with spaces.
      assertTrue(style.contains(" border: dotted #123456 2px;"));
      assertTrue(style.contains("ul#hMenu") && style.contains("ul#vMenu"));
      assertTrue(read(dir + "ContentA.css").contains("table.Table {border-collapse: collapse;"));
    }
    assertTrue(read(APP + "s1/update/edStyleLYALBYAA.css").contains("color: #ee0000;"));
    assertTrue(read(APP + "s1/update/ContentA.css").contains("div.Content1 {float: left;\r\n width: 100%;"));
    // Site s2 was not named in the request, so no sheet may appear for it.
    assertFalse(exists(APP + "s2/StyleNNASANAB.css"));
  }

  @Test
  void aMissingSiteFolderLeavesTheOtherSitesToBuild() throws Exception {
    // Removing the update folder of s1 makes part of its build fail. The test then checks that the
    // connection is still closed and that s2 is still built.
    for (File page : new File(APP + "s1/update").listFiles())
      page.delete();
    Files.delete(Paths.get(APP + "s1/update"));
    // A family name with a non-ASCII letter checks that the sheet is written in UTF-8, the charset
    // that read decodes with.
    sql("UPDATE Styles SET Family='Zapf Ωne' WHERE StyleID='A21' AND Element='H1'");
    int open = sessions();
    post("BuildStyles", "siteid", "*");
    assertEquals(open, sessions(), "the build closes its connection");
    assertTrue(exists(RECORDS + "s1/StyleLYALBYAA.css"));
    assertTrue(read(APP + "s2/StyleNNASANAB.css").contains("h1 {font-family: Zapf Ωne;"));
  }

  @Test
  void rewritesEverySiteForAStarAndLeavesOutExcludedBlocks() throws Exception {
    post("BuildStyles", "siteid", "*");
    assertTrue(exists(APP + "s1/StyleLYALBYAA.css"));
    String style = read(APP + "s2/StyleNNASANAB.css");
    // Under s2's layout code, HeadArea spans the full width and the logo and menu blocks are
    // excluded.
    assertTrue(style.contains("div.HeadArea {position: absolute;\r\n top: 0;\r\n left: 0;\r\n width: 100%;"));
    assertFalse(style.contains("LogoArea") || style.contains("hMenu") || style.contains("vMenu"));
    // Leaving out a block must not drop the rules that follow it.
    assertTrue(style.contains(".Nav1 {font-family: Verdana;"), "the rules after an excluded block stay");
    assertTrue(read(APP + "s2/ContentB.css").contains("div.Content2 {float: left;\r\n width: 34%;"));
  }
}
