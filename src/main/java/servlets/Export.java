/*
 * Exports one site's database records to a text file of SQL statements that rebuild the site
 * elsewhere. doPost reads the site ID, opens a JDBC connection from context parameters and walks
 * the site row, link sets, links, images, text objects, pages, page objects, styles, table objects
 * and each table's data. It appends one INSERT or CREATE statement per row, each ending in "~:"
 * and a CRLF. IDs that an import must remap are wrapped in <xid> tags, and most are also recorded
 * in the XferIDs table, which is emptied first. The file holds the distinct XferIDs pairs in an
 * <xids> block, followed by the statements in <xdata>.
 */
package servlets;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Export extends HttpServlet{

  /**
   * Reassigned from the servlet context's init parameters on every post, so a changed setting
   * applies to the next request.
   */
  String driverClass, jdbcURL;
  /**
   * Opened in doPost and closed in its finally block. getParm reads this field directly, while the
   * other helpers take the connection as an argument.
   */
  Connection conn;
  String mwpPath, appPath, updateDir;
  /**
   * CRLF ending written after every "~:" statement terminator and after each block tag.
   */
  String newLine = "\r\n";
  /**
   * Set per request in doPost. It is a field, so the synchronized doPost keeps two requests from
   * sharing it at once.
   */
  PrintWriter out;
  /**
   * Nothing is read at startup; doPost reads the JDBC settings on each request instead.
   */
  public void init(){
  }

  public synchronized void doPost(HttpServletRequest request,
                       HttpServletResponse response)
  throws ServletException, IOException {

    HttpSession session = request.getSession();
    jdbcURL=session.getServletContext().getInitParameter("jdbcURL");
    driverClass=session.getServletContext().getInitParameter("driverClass");

    // When exportid is absent, siteID stays null and skips both the quote doubling and the path
    // check. It is then concatenated as the text null into the queries and the file name.
    String siteID = request.getParameter("exportid");
    // escape quotes so the site ID cannot break out of the SQL string literals
    if (siteID != null)
      siteID = siteID.replace("'", "''");
    String query = "";
    // The whole export is built in memory by repeated string concatenation and written in one call
    // at the end.
    String exportStr = "<xdata>" + newLine;
    response.setContentType("text/html");
    out = response.getWriter();
    // siteID becomes a directory name in fname, so an ID containing a slash or backslash, or equal
    // to "." or "..", is refused before any database work.
    if (siteID != null && !isPathSegment(siteID)) {
      out.println("Invalid site ID: the site was not exported.");
      return;
    }

    // Get DB connection
    try{
        // A driver or connection failure is only logged. The later query helpers then fail and
        // return null, and the first ResultSet use inside the main try block lands in its catch,
        // which reports that the site was not exported.
        Class.forName(driverClass);
        conn=DriverManager.getConnection(jdbcURL);
      }
    catch(Exception e)
      {System.out.println("doPost:Error getting connector: "+e);}

  // create filename for export file.
  String appPath = getParm("ServerAppPath");
  // No separator is inserted between appPath and siteID, so ServerAppPath must end with one. For
  // example, "/srv/app/" and "42" give "/srv/app/42/xferSite.txt".
  String fname = appPath + siteID + "/xferSite.txt";

  // Runs before any rows are gathered, so the final <xids> block lists only IDs recorded by this
  // export.
  doUpdate("DELETE FROM XferIDs",conn);

  // Get the site record
  query = "SELECT * FROM Sites WHERE SiteID='" + siteID + "'";
  System.out.println(query);
  ResultSet rsSite = doQuery(query, conn);
  // All ResultSet work below shares this try block. A null result set from doQuery or any
  // SQLException aborts the whole export into the catch near the end.
  try{
    // Only the first matching site row is used. If none matches, the getString calls below throw
    // and the export is abandoned.
    rsSite.next();
    // The site, its style and its edit style are registered for remapping. The Styles section
    // later emits rows for those style IDs without registering them again.
    query = "INSERT INTO XferIDs (OldID,Type) VALUES('"+rsSite.getString("SiteID")+"','SITE')";
    doUpdate(query,conn);
    query = "INSERT INTO XferIDs (OldID,Type) VALUES('"+rsSite.getString("StyleID")+"','STYLE')";
    doUpdate(query,conn);
    query = "INSERT INTO XferIDs (OldID,Type) VALUES('"+rsSite.getString("EditSTyleID")+"','STYLE')";
    doUpdate(query,conn);
    exportStr = exportStr + "INSERT INTO Sites (" +
                               "SiteID,SiteName,SiteLogo,LogoH,LogoW,StyleID,EditStyleID,"+
                               "ReadSecure,AuthSecure,WebApp,NavType,PageNav,Distribution,"+
                               "LayoutID,SortOrder,Calendar) VALUES(";
    // ID columns are written raw inside <xid> tags. Text columns go through str, so embedded
    // quotes are doubled. The values must follow the order of the column list above.
    exportStr = exportStr + "'<xid>"+rsSite.getString("SiteID")+"</xid>'" +
              ",'"+str(rsSite,"SiteName")+"'"+
              ",'"+str(rsSite,"SiteLogo")+"'"+
              ",'"+str(rsSite,"LogoH")+"'"+
              ",'"+str(rsSite,"LogoW")+"'"+
              ",'<xid>"+rsSite.getString("StyleID")+"</xid>'" +
              ",'<xid>"+rsSite.getString("EditStyleID")+"</xid>'" +
              ",'"+str(rsSite,"ReadSecure")+"'"+
              ",'"+str(rsSite,"AuthSecure")+"'"+
              ",'"+str(rsSite,"WebApp")+"'"+
              ",'"+str(rsSite,"NavType")+"'"+
              ",'"+str(rsSite,"PageNav")+"'"+
              ",'"+str(rsSite,"Distribution")+"'"+
              ",'"+str(rsSite,"LayoutID")+"'"+
              ",'"+str(rsSite,"SortOrder")+"'"+
              ",'"+str(rsSite,"Calendar")+"');~:" + newLine;

    // Add Linkset record
    query = "SELECT * FROM LinkSets WHERE ObjectID IN (SELECT ObjectID FROM PageObjects WHERE SiteID='"+siteID+"' AND ObjectType='LinkList')";
    // Selects the link sets behind every LinkList object placed on this site's pages.
    ResultSet rsLinkSets = doQuery(query, conn);
    // Now Process the link sets
    while(rsLinkSets.next()){
      exportStr = exportStr + "INSERT INTO LinkSets (ObjectID,LinkID)"+
                     " VALUES ('<xid>"+rsLinkSets.getString("ObjectID")+"</xid>'"+
                     ",'<xid>"+rsLinkSets.getString("LinkID")+"</xid>');~:"+newLine;
    // Each link set row registers both its ObjectID and its LinkID. Duplicates are harmless
    // because the final ID query uses DISTINCT.
    query = "INSERT INTO XferIDs (OldID,Type) VALUES('"+rsLinkSets.getString("ObjectID")+"','LINKSET')";
    doUpdate(query,conn);
    query = "INSERT INTO XferIDs (OldID,Type) VALUES('"+rsLinkSets.getString("LinkID")+"','LINK')";
    doUpdate(query,conn);
    }

    // Three nested subqueries select the links reachable through the site's LinkList objects:
    // object, then link set, then link.
    query = "SELECT * FROM Links WHERE LinkID IN (SELECT LinkID FROM LinkSets WHERE ObjectID IN  (SELECT ObjectID FROM PageObjects WHERE SiteID='"+siteID+"' AND ObjectType='LinkList'))";
    ResultSet rsLinks = doQuery(query, conn);
    // Now Process the links
    while(rsLinks.next()){
      // LinkOrder is written unquoted through getInt, which yields 0 for a SQL NULL.
      exportStr = exportStr + "INSERT INTO Links (LinkID,LinkURL,LinkText,LinkOrder,LinkDescription) VALUES(" +
                     "'<xid>"+rsLinks.getString("LinkID")+"</xid>'"+
                     ",'"+str(rsLinks,"LinkURL")+"'"+
                     ",'"+str(rsLinks,"LinkText")+"'"+
                     ","+rsLinks.getInt("LinkOrder")+
                     ",'"+str(rsLinks,"LinkDescription")+"');~:"+newLine;
    }

    // Now see if the site has any table structure elements that have links
    // and if so add them as records to the DB
    query = "SELECT ColNum,ObjectID FROM TableDefs  WHERE ColType='Link' AND ObjectID IN  (SELECT ObjectID FROM PageObjects WHERE ObjectType='Table' AND SiteID='"+siteID+"')";
    // Table columns typed Link store link IDs in the data table of their table object. For
    // example, ColNum 3 of object 17 is read by "SELECT Col3 FROM Table17".
    ResultSet rsLinkCols = doQuery(query, conn);
    while(rsLinkCols.next()){
      query = "SELECT Col" + rsLinkCols.getInt("ColNum") + " FROM Table" + rsLinkCols.getString("ObjectID");
      ResultSet rsLinkIDs = doQuery(query, conn);
      while(rsLinkIDs.next()){
      String linkid = rsLinkIDs.getString(1);
      // A link is emitted from table data only when its ID is not yet in XferIDs. This skips links
      // already registered by the link-set loop or by an earlier cell. A -1 error result also
      // skips it.
      query = "SELECT COUNT(*) FROM XferIDs WHERE OldID='"+linkid+"'";
      if(doNumQuery(query,conn)==0){
        // Registering the ID before emitting the row means a later cell holding the same link ID
        // finds a count of 1 and is skipped.
        query = "INSERT INTO XferIDs (OldID,Type) VALUES('"+linkid+"','LINK')";
        doUpdate(query,conn);
        query = "SELECT * FROM Links WHERE LinkID='"+linkid+"'";
        ResultSet rsLinks2 = doQuery(query, conn);
        while(rsLinks2.next()){
          exportStr = exportStr + "INSERT INTO Links (LinkID,LinkURL,LinkText,LinkOrder,LinkDescription) VALUES(" +
          "'<xid>"+rsLinks2.getString("LinkID")+"</xid>'"+
          ",'"+str(rsLinks2,"LinkURL")+"'"+
          ",'"+str(rsLinks2,"LinkText")+"'"+
          ","+rsLinks2.getInt("LinkOrder")+
          ",'"+str(rsLinks2,"LinkDescription")+"');~:"+newLine;
        }
      }
      }
    }
    // Now add any Image Sets and images
    query = "SELECT * FROM ImageSets WHERE ObjectID IN (SELECT ObjectID FROM PageObjects WHERE SiteID='"+siteID+"' AND ObjectType='Image')";
    // Image sets of Image objects on this site, handled like link sets: each row registers both
    // its object ID and its image ID.
    ResultSet rsImageSets = doQuery(query, conn);
    while(rsImageSets.next()){
      exportStr = exportStr + "INSERT INTO ImageSets (ObjectID,ImageID)"+
                     " VALUES ('<xid>"+rsImageSets.getString("ObjectID")+"</xid>'"+
                     ",'<xid>"+rsImageSets.getString("ImageID")+"</xid>');~:"+newLine;

    query = "INSERT INTO XferIDs (OldID,Type) VALUES('"+rsImageSets.getString("ObjectID")+"','IMAGESET')";
    doUpdate(query,conn);
    query = "INSERT INTO XferIDs (OldID,Type) VALUES('"+rsImageSets.getString("ImageID")+"','IMAGE')";
    doUpdate(query,conn);
    }

    // Same three-level subquery shape as the Links query, reaching images through image sets.
    query = "SELECT * FROM Images WHERE ImageID IN (SELECT ImageID FROM ImageSets WHERE ObjectID IN  (SELECT ObjectID FROM PageObjects WHERE SiteID='"+siteID+"' AND ObjectType='Image'))";
    ResultSet rsImages = doQuery(query, conn);
    while(rsImages.next()){
      // ImageOrder is the only unquoted numeric column here.
      exportStr = exportStr + "INSERT INTO Images (ImageID,ImageOrder,ImageFile,ImageHeight,ImageWidth,AltText,Description,ImageAlign)"+
           " VALUES(" +
           "'<xid>"+rsImages.getString("ImageID")+"</xid>'"+
           ","+rsImages.getInt("ImageOrder")+
           ",'"+str(rsImages,"ImageFile")+"'"+
           ",'"+str(rsImages,"ImageHeight")+"'"+
           ",'"+str(rsImages,"ImageWidth")+"'"+
           ",'"+str(rsImages,"AltText")+"'"+
           ",'"+str(rsImages,"Description")+"'"+
           ",'"+str(rsImages,"ImageAlign")+"');~:"+newLine;
    }

    // Now get the Text objects insert statements
    query = "SELECT * FROM TextObjects WHERE ObjectID IN (SELECT ObjectID FROM PageObjects WHERE SiteID='"+siteID+"' AND ObjectType='Text')";
    // TextContent is written through str, so its quotes are doubled for the single-quoted literal.
    ResultSet rsText = doQuery(query, conn);
    while(rsText.next()){
      exportStr = exportStr + "INSERT INTO TextObjects (ObjectID,TextContent)"+
                     " VALUES ('<xid>"+rsText.getString("ObjectID")+"</xid>'"+
                     ",'"+str(rsText,"TextContent")+"');~:"+newLine;
    query = "INSERT INTO XferIDs (OldID,Type) VALUES('"+rsText.getString("ObjectID")+"','TEXT')";
    doUpdate(query,conn);
    }

    // Now get the Pages insert statements
    query = "SELECT * FROM Pages WHERE SiteID='"+siteID+"'";
    // Pages carry their own SiteID, PageID and, where not "0", Parent and GrandParent as
    // remappable IDs.
    ResultSet rsPages = doQuery(query, conn);
    while(rsPages.next()){
      exportStr = exportStr + "INSERT INTO Pages" +
                   " (SiteID,PageID,PageName,PageHeader,PageOrder,PageLevel" +
                   ",Parent,GrandParent,Changed,HasChild,Layout) VALUES(" +
            "'<xid>"+rsPages.getString("SiteID")+"</xid>'"+
            ",'<xid>"+rsPages.getString("PageID")+"</xid>'"+
            ",'"+str(rsPages,"PageName")+"'"+
            ",'"+str(rsPages,"PageHeader")+"'"+
            ","+rsPages.getInt("PageOrder")+
            ","+rsPages.getInt("PageLevel");

// Now determine what parent and grandparent is
if(rsPages.getString("Parent").compareTo("0")==0)
  exportStr = exportStr + ",'0'";
else
  exportStr = exportStr + ",'<xid>"+rsPages.getString("Parent")+"</xid>'";

// As with Parent above, "0" marks no grandparent and is written as a plain '0' so it is not
// remapped. A NULL value makes compareTo throw and aborts the export.
if(rsPages.getString("GrandParent").compareTo("0")==0)
  exportStr = exportStr + ",'0'";
else
  exportStr = exportStr + ",'<xid>"+rsPages.getString("GrandParent")+"</xid>'";

// Changed is always written as 'Y', whatever the stored value.
exportStr = exportStr + ",'Y'"+
            ",'"+str(rsPages,"HasChild")+"'"+
            ",'"+str(rsPages,"Layout")+"');~:" + newLine;
    // Page IDs are registered here, after the page row has been appended.
    query = "INSERT INTO XferIDs (OldID,Type) VALUES('"+rsPages.getString("PageID")+"','PAGE')";
    doUpdate(query,conn);
    }

    // Now get the Page Objects insert statements
    query = "SELECT * FROM PageObjects WHERE SiteID='"+siteID+"'";
    // This loop adds nothing to XferIDs. An ObjectID written here appears in the <xids> list only
    // if a type-specific loop above or the Tables loop below recorded it.
    ResultSet rsPgObjects = doQuery(query, conn);
    while(rsPgObjects.next()){
      exportStr = exportStr + "INSERT INTO PageObjects" +
                   " (SiteID,PageID,ObjectOrder,ObjectType,ObjectID,ObjectLev,ObjectHeader)" +
                   " VALUES(" +
            "'<xid>"+rsPgObjects.getString("SiteID")+"</xid>'"+
            ",'<xid>"+rsPgObjects.getString("PageID")+"</xid>'"+
            ","+rsPgObjects.getInt("ObjectOrder")+
            ",'"+str(rsPgObjects,"ObjectType")+"'" +
            ",'<xid>"+rsPgObjects.getString("ObjectID")+"</xid>'"+
            ",'"+str(rsPgObjects,"ObjectLev")+"'"+
            ",'"+str(rsPgObjects,"ObjectHeader")+"');~:" + newLine;
    }

    // Now get the Styles insert statements
    query = "SELECT * FROM Styles WHERE StyleID IN ((SELECT StyleID FROM Sites WHERE SiteID='"+siteID+"')"+
            "UNION (SELECT EditStyleID FROM Sites WHERE SiteID='"+siteID+"'))"+
            " ORDER BY StyleID,SortOrder";
    // The UNION takes both the site's style and its edit style. Ordering by StyleID then SortOrder
    // keeps each style's elements together and in sequence.
    ResultSet rsStyles = doQuery(query, conn);
    while(rsStyles.next()){
      exportStr = exportStr + "INSERT INTO Styles (StyleID,StyleName,Element,Family,Weight,Size,Align"+
                ",Color,BG,Pic,Border,SortOrder,PicRepeat,PicPos)"+
                " VALUES(" +
            "'<xid>"+rsStyles.getString("StyleID")+"</xid>'"+
            ",'"+str(rsStyles,"StyleName")+"'"+
            ",'"+str(rsStyles,"Element")+"'"+
            ",'"+str(rsStyles,"Family")+"'"+
            ",'"+str(rsStyles,"Weight")+"'"+
            ",'"+str(rsStyles,"Size")+"'"+
            ",'"+str(rsStyles,"Align")+"'"+
            ",'"+str(rsStyles,"Color")+"'" +
            ",'"+str(rsStyles,"BG")+"'" +
            ",'"+str(rsStyles,"Pic")+"'" +
            ",'"+str(rsStyles,"Border")+"'" +
            ",'"+str(rsStyles,"SortOrder")+"'" +
            ",'"+str(rsStyles,"PicRepeat")+"'" +
            ",'"+str(rsStyles,"PicPos")+"');~:" + newLine;
    }

    // Create a Table Object if one is needed
    query = "SELECT * FROM Tables WHERE ObjectID IN " +
      "(SELECT ObjectID FROM PageObjects WHERE SiteID='"+siteID+"' AND ObjectType='Table')";
    // Table objects on this site are registered with type TABLE. Their IDs also name the per-table
    // data tables handled below.
    ResultSet rsTables = doQuery(query, conn);
    while(rsTables.next()){
      exportStr = exportStr + "INSERT INTO Tables (ObjectID,TableName,NumCols,TableSummary,Caption)"+
                     " VALUES ('<xid>"+rsTables.getString("ObjectID")+"</xid>'"+
                     ",'"+str(rsTables,"TableName")+"'"+
                     ","+rsTables.getInt("NumCols")+
                     ",'"+str(rsTables,"TableSummary")+"'"+
                     ",'"+str(rsTables,"Caption")+"');~:"+newLine;

    query = "INSERT INTO XferIDs (OldID,Type) VALUES('"+rsTables.getString("ObjectID")+"','TABLE')";
    doUpdate(query,conn);
    }
    // Create the Table Definitions
    query = "SELECT * FROM TableDefs WHERE ObjectID IN " +
      "(SELECT ObjectID FROM PageObjects WHERE SiteID='"+siteID+"' AND ObjectType='Table')";
    // ColNum is written unquoted. ColType values such as Link decide later which data cells are
    // wrapped in <xid> tags.
    ResultSet rsTableDefs = doQuery(query, conn);
    while(rsTableDefs.next()){
      exportStr = exportStr + "INSERT INTO TableDefs (ObjectID,ColNum,ColLabel,ColWidth,ColType,ColAbbrv)"+
                     " VALUES ('<xid>"+rsTableDefs.getString("ObjectID")+"</xid>'"+
                     ","+rsTableDefs.getInt("ColNum")+
                     ",'"+str(rsTableDefs,"ColLabel")+"'"+
                     ",'"+str(rsTableDefs,"ColWidth")+"'"+
                     ",'"+str(rsTableDefs,"ColType")+"'"+
                     ",'"+str(rsTableDefs,"ColAbbrv")+"');~:"+newLine;
    }

    // Tables is read a second time to emit each table object's data table structure and rows,
    // after all the Tables and TableDefs rows.
    query = "SELECT * FROM Tables WHERE ObjectID IN " +
      "(SELECT ObjectID FROM PageObjects WHERE SiteID='"+siteID+"' AND ObjectType='Table')";
    ResultSet rsTables2 = doQuery(query, conn);
    while(rsTables2.next()){
      // get the number of columns
      int nCols = rsTables2.getInt("NumCols");
      // Create the CREATE TABLE statement
      exportStr = exportStr + "CREATE CACHED TABLE Table<xid>"+
        rsTables2.getString("ObjectID") + "</xid>"+"(RowNum INTEGER";
      // Add a column defintion for each column
      for(int i=1;i<=nCols;i++)
        exportStr = exportStr + ",Col"+i+" VARCHAR";

      exportStr = exportStr + ");~:"+newLine;

      // now add the INSERT statements
      query = "SELECT * FROM Table" + rsTables2.getString("ObjectID") + " ORDER BY ROWNUM";
      // Rows are read in RowNum order, so the inserts replay the table in the same row order.
      ResultSet rsData = doQuery(query,conn);
      while (rsData.next()){
        // With two columns, each row starts as "INSERT INTO Table<xid>17</xid>(RowNum,Col1,Col2)
        // VALUES(" followed by the unquoted row number.
        exportStr = exportStr + "INSERT INTO Table<xid>"+
            rsTables2.getString("ObjectID") + "</xid>"+"(RowNum";
        // Add a column name for each column
        for(int j=1;j<=nCols;j++)
          exportStr = exportStr + ",Col"+j;
        exportStr = exportStr + ") VALUES(" + rsData.getInt("RowNum");
        // Add a column data for each column
        for(int k=1;k<=nCols;k++){
          // determine the column type to see if it needs to be translated
          query = "SELECT ColType FROM TableDefs WHERE ColNum=" + k + " AND ObjectID='" + rsTables2.getString("ObjectID") + "'";
          // ColType is looked up once per cell. A column with no TableDefs row yields null, and
          // compareTo then throws, aborting the export.
          String coltype = doStrQuery(query,conn);
          // Link cells are written raw inside <xid> tags so the import can remap them. All other
          // cells are quote-escaped text.
          if(coltype.compareTo("Link")==0)
            exportStr = exportStr + ",'<xid>"+rsData.getString("Col"+k)+"</xid>'";
          else
            exportStr = exportStr + ",'"+str(rsData,"Col"+k)+"'";
        }
        exportStr = exportStr + ");~:"+newLine;
      }
    }

    // The <xdata> block is closed before the ID list is built; the ID list is placed in front of
    // it in the file.
    exportStr = exportStr + "</xdata>"+newLine;
    // DISTINCT collapses repeated identical pairs, while an ID recorded under two different types
    // still yields two lines.
    query = "SELECT DISTINCT OldID,Type FROM XferIDs ORDER BY OldID";
    ResultSet rsIDs = doQuery(query,conn);
    String IDstr = "<xids>"+newLine;
    while(rsIDs.next()){
      IDstr = IDstr + rsIDs.getString("OldID") + "," +
                      rsIDs.getString("Type") + "~:" + newLine;
    }
    IDstr = IDstr + "</xids>"+newLine;
    // The <xids> block comes first so the whole ID list is available before the statements that
    // reference it.
    writeFile(IDstr+exportStr,fname);
    // Printed whenever no exception reached this try block, including when writeFile only logged a
    // failure.
    out.println("The site has been exported to file: "+fname);
    }
    catch(Exception e)
      {System.out.println("doPost:Error processing resultset: "+e);
       // The finally block below closes conn on both success and failure.
       out.println("Error: the site was not exported.");}
    finally
      {try{conn.close();}catch(Exception e){System.out.println("doPost:Error closing connection: "+e);}}
   }//dopost

   // a stored text as it stands inside a quoted SQL literal
   private static String str(ResultSet rs, String column) throws java.sql.SQLException {
     // Doubles single quotes so the value fits inside a single-quoted SQL literal; for example,
     // O'Brien becomes O''Brien. A NULL stays null, and the caller's concatenation then writes
     // 'null'.
     String value = rs.getString(column);
     return value == null ? null : value.replace("'", "''");
   }

   /**
    * Accepts "42" but rejects "a/b", "a\b", "." and "..", so the value stays a single directory
    * name under appPath.
    */
   private static boolean isPathSegment(String name) {
     return name.indexOf('/') < 0 && name.indexOf('\\') < 0
         && !name.equals(".") && !name.equals("..");
   }

   /**
    * Returns null when preparing or executing fails. Callers then fail on next(), which sends them
    * to doPost's catch.
    */
   private ResultSet doQuery(String query, Connection conn){

   ResultSet rs = null;
   try{
     PreparedStatement pstmt = conn.prepareStatement(query);
     rs=pstmt.executeQuery();
      }
      catch(Exception e){
        System.out.println("ERROR IN doQuery="+e);
      }
      return rs;
    }

    /**
     * Reads the value for one key from the Parms table through the conn field, so it only works
     * after doPost has opened the connection.
     */
    private String getParm(String parmKey)
    {
      String query="SELECT ParmValue FROM Parms WHERE ParmKey ='"+parmKey+"'";
      return doStrQuery(query,conn);
    }

    /**
     * Returns the first column of the first row. An empty result makes getString throw, so both no
     * rows and any error give null.
     */
    private String doStrQuery(String query, Connection conn){
    try{
      Statement stmt=conn.createStatement();
      ResultSet rs=stmt.executeQuery(query);
      rs.next();
      return rs.getString(1);
    }
    catch(Exception e)
    {System.out.println("MWP:doStrQuery: "+e);
     System.out.println("MWP:query="+query);
     return null;
     }
    }

    /**
     * Returns 0 when no row comes back and -1 on any error, so callers comparing with 0 treat an
     * error as "already present".
     */
    private int doNumQuery(String query, Connection conn){
    try{
      Statement stmt=conn.createStatement();
      ResultSet rs=stmt.executeQuery(query);
      if(!rs.next()) return 0;
      return rs.getInt(1);
    }
    catch(Exception e)
    {System.out.println("MWP:doStrQuery: "+e);
     System.out.println("MWP:query="+query);
     return -1;
     }
    }

    /**
     * Returns the affected row count, or 0 when the statement fails, so a failed insert looks the
     * same as one that changed nothing.
     */
    private int doUpdate(String query, Connection conn){
   int count=0;
   try{
     PreparedStatement pstmt = conn.prepareStatement(query);
     count=pstmt.executeUpdate();
      }
      catch(Exception e)
      {System.out.println("ERROR IN doUpdate="+e);
      }
      return count;
   }

  /**
   * Writes the text as UTF-8 and replaces any existing file. The parent directory must already
   * exist; failures are only logged, so the caller is not told.
   */
  private void writeFile(String outStream, String fname)
  {try{
    BufferedOutputStream bufStream=null;
    File path=new File(fname);
    if (! path.exists())
      path.createNewFile();

    bufStream=new BufferedOutputStream(
               new FileOutputStream(fname));

    bufStream.write(outStream.getBytes(java.nio.charset.StandardCharsets.UTF_8));

    bufStream.close();
    }
    catch (Exception e)
    {System.out.println("OUTPUT TO FILE FAILED: "+fname);}
  }
}
