/*
 * Unit tests for two beans, driven only through their setters and getters. One bean builds an
 * UPDATE statement from repeated column name/value pairs. The other keeps named counters and a few
 * tracked values.
 */
package beans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BeansTest {
  @Test
  void makeQueryBuildsAnUpdateWithQuotesDoubled() {
    MakeQuery query = new MakeQuery();
    query.setinit("update");
    query.settable("t");
    query.setcolName("a");
    query.setcolValue("x");
    query.setcolName("b");
    query.setcolValue("O'Brien");
    query.setwhere("id=1");
    // The apostrophe in the second value comes back doubled, so column values are quoted and
    // escaped for SQL. Pairs are joined by a comma with no space.
    assertEquals("UPDATE t SET a='x',b='O''Brien' WHERE id=1", query.getquery());
  }

  @Test
  void countBeanCountsEachKindAndKeepsTheTrackedValues() {
    CountBean count = new CountBean();
    count.setinit(0);
    String[] kinds = {"nHead", "nText", "nLink", "nImage", "nTable", "nCols"};
    // Kind i is incremented i+1 times, so the six counters should read 1 to 6; for example nTable,
    // at index 4, gets five calls. Any mix-up between kinds shows as a wrong digit.
    for (int i = 0; i < kinds.length; i++)
      for (int j = 0; j <= i; j++)
        count.setIncrement(kinds[i]);
    assertEquals("1 2 3 4 5 6", count.getnHead() + " " + count.getnText() + " " + count.getnLink() + " "
        + count.getnImage() + " " + count.getnTable() + " " + count.getnCols());
    count.setnewObjID(42);
    count.setlastPage("HOME");
    count.setlastLev("2");
    assertEquals("42 HOME 2", count.getnewObjID() + " " + count.getlastPage() + " " + count.getlastLev());
  }
}
