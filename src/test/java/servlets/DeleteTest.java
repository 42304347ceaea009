/*
 * Integration tests for the DeletePage and DeleteSite requests. Two sites are built with the same
 * layout, so one can be deleted while the other is checked as untouched. Each delete is judged by
 * which page files remain in the records folder, the app folder and its update subfolder. It is
 * also judged by whether the count of open database sessions returns to its earlier value.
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

class DeleteTest {
  @BeforeEach
  void builtSites() throws Exception {
    reset();
    addSite("s1", 1, "LYALBYAA", "U", "N");
    addSite("s2", 2, "LYALBYAA", "U", "N");
    post("MwpBuild");
  }

  @Test
  void deletePageRemovesThePageFilesAndKeepsTheOthers() throws Exception {
    int open = sessions();
    post("DeletePage", "siteid", "s1", "pageid", "U12");
    assertEquals(open, sessions(), "the delete closes its connection");
    assertFalse(exists(RECORDS + "s1/U12.htm") || exists(APP + "s1/U12.htm") || exists(APP + "s1/update/dU12.jsp"));
    assertTrue(exists(RECORDS + "s1/HOME.htm") && exists(APP + "s1/HOME.htm") && exists(APP + "s1/update/dHOME.jsp"));
  }

  @Test
  void deletePageRefusesAPathOutsideTheSite() throws Exception {
    // Both the page ID and the site ID are tried with a parent-folder step, and either way the
    // pages of s2 must survive.
    post("DeletePage", "siteid", "s1", "pageid", "../s2/HOME");
    post("DeletePage", "siteid", "../s2", "pageid", "HOME");
    assertTrue(exists(RECORDS + "s2/HOME.htm") && exists(APP + "s2/HOME.htm"));
  }

  @Test
  void deleteSiteRemovesItsPagesAndEmptyFolders() throws Exception {
    int open = sessions();
    post("DeleteSite", "delsiteid", "s1");
    assertEquals(open, sessions(), "the delete closes its connection");
    for (String page : new String[] {"HOME", "U12", "U13"})
      assertFalse(exists(RECORDS + "s1/" + page + ".htm") || exists(APP + "s1/" + page + ".htm"));
    assertFalse(exists(APP + "s1/update") || exists(APP + "s1/resources") || exists(RECORDS + "s1/resources"));
    // The site map written by MwpBuild is not one of the site's pages, so it keeps the s1 folder
    // from being removed.
    assertTrue(exists(APP + "s1/sitemap.htm"), "a folder that is not empty stays");
    assertTrue(exists(APP + "s2/HOME.htm"));
  }

  @Test
  void deleteSiteKeepsToTheSiteFoldersAndShowsTheirNamesAsText() throws Exception {
    // A resources folder in the other webapp would vanish if the site ID "../mwpWeb" were resolved
    // as a path.
    Files.createDirectories(Paths.get(WEB + "resources"));
    post("DeleteSite", "delsiteid", "../mwpWeb");
    assertTrue(exists(WEB + "resources"));
    String page = post("DeleteSite", "delsiteid", "R&D");
    // The response shows paths built from the site ID. The ampersand must come back HTML-escaped
    // and never raw.
    assertTrue(page.contains("R&amp;D/rdStyle.css") && !page.contains("R&D"), page);
  }
}
