package beans;

import java.io.Serializable;

/**
 * this is really a string builder tool
 */
public class MakeQuery implements Serializable {
  private String query;
  private String qtype;
  private int colnum;

  //-----------------------------------------------------------------------------
  public MakeQuery()
  {
  }
  //-----------------------------------------------------------------------------
    /**
     *set the query string to an appropriate start based on the query type
     */
    public void setinit(String qtype)
  {
    query = "";
    this.qtype = qtype;

    if (qtype=="update") query = "UPDATE ";
    colnum=0;
  }
  //-----------------------------------------------------------------------------
    public void settable(String tablename)
  {
    if (qtype=="update") query +=  tablename + " SET ";
  }
  //-----------------------------------------------------------------------------
    public void setcolName(String colname)
  {
    if (qtype=="update")
     {
      if (colnum > 0) query +=  ",";
      query += colname + "=";
     }
  }
  //-----------------------------------------------------------------------------
    public void setcolValue(String colVal)
  {
    if (qtype=="update")
     {
      // double embedded quotes so the value stays inside its SQL literal
      query += colVal == null ? "NULL" : "'" + colVal.replace("'", "''") + "'";
      colnum++;                      // count the col/val pair
     }
  }
  //-----------------------------------------------------------------------------
    public void setwhere(String clause)
  {
    if (qtype=="update")
     {
       query += " WHERE " + clause;
     }
  }
  /**
   * getter to fetch the constructed query
   */
  public String getquery()
  {
     return query;
  }
}
