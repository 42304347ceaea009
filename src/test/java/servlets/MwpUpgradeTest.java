/*
 * Integration tests for the MwpUpgrade request. It adds, replaces or deletes the app-folder file
 * named by fo, taking the content from fi. Each test starts from a fresh tree that holds new.txt,
 * and results are checked by reading the app folder.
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

class MwpUpgradeTest {
  @BeforeEach
  void fresh() throws Exception {
    reset();
    write("new.txt", "version 1");
  }

  private static void write(String name, String text) throws Exception {
    Files.write(Paths.get(APP + name), text.getBytes());
  }

  /**
   * xtran selects the action and dv is always 1. Deletes pass an empty fi.
   */
  private static void upgrade(String xtran, String fi, String fo) throws Exception {
    post("MwpUpgrade", "xtran", xtran, "dv", "1", "fi", fi, "fo", fo);
  }

  @Test
  void addsReplacesAndDeletesAFile() throws Exception {
    int open = sessions();
    upgrade("FILE-ADD", "new.txt", "added.txt");
    assertEquals(open, sessions(), "the upgrade closes its connection");
    assertEquals("version 1", read(APP + "added.txt"));
    write("new.txt", "version 2");
    upgrade("FILE-REP", "new.txt", "added.txt");
    assertEquals("version 2", read(APP + "added.txt"));
    upgrade("FILE-DEL", "", "added.txt");
    assertFalse(exists(APP + "added.txt"));
  }

  @Test
  void refusesPathsOutsideTheAppAndAddingOverAFile() throws Exception {
    // Each call tries to reach outside the app folder through ".." in fo or fi. None may create or
    // delete a file there.
    upgrade("FILE-ADD", "new.txt", "../outside.txt");
    write("../kept.txt", "kept");
    upgrade("FILE-ADD", "../kept.txt", "copy.txt");
    assertFalse(exists(BASE + "/webapps/outside.txt") || exists(APP + "copy.txt"));
    upgrade("FILE-DEL", "", "../kept.txt");
    assertTrue(exists(BASE + "/webapps/kept.txt"));
    write("added.txt", "mine");
    // FILE-ADD onto an existing file must leave it unchanged; only FILE-REP overwrites.
    upgrade("FILE-ADD", "new.txt", "added.txt");
    assertEquals("mine", read(APP + "added.txt"));
  }
}
