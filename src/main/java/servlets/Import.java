package servlets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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

//-----------------------------------
public class Import extends HttpServlet{
String driverClass;
String jdbcURL;
Connection conn;
String mwpPath;
String appPath;
String updateDir;
String newLine = "\r\n";
PrintWriter out;

public void init()
{
}

//==========================================
  public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    HttpSession session = request.getSession();
    jdbcURL   = session.getServletContext().getInitParameter("jdbcURL");
    driverClass = session.getServletContext().getInitParameter("driverClass");
    String fname = request.getParameter("importfile");
    String query = ""; 
    String thisID = "";
   
    response.setContentType("text/html");
    out = response.getWriter();
    try
    {
      Class.forName(driverClass);
      conn = DriverManager.getConnection(jdbcURL);
    }
    catch (Exception e)
    {
      System.out.println("doPost:Error getting connector: " + e);
    }
    try
    {    
// Extract the ID values:
      doUpdate("DELETE FROM XferIDs",conn);
      String importStr = rdImportFile(fname); 
      importStr = importStr.replaceAll("~:\r\n", "~:~");//Remove embeded newlines,the NL part of "~:NL"
      int sIndex = importStr.indexOf("<xids>");
      int eIndex = importStr.indexOf("</xids>");
      String idStr =importStr.substring(sIndex+8,eIndex);
      String[] idArray =idStr.split("~:~");
      for (int i=0; i< idArray.length; i++)
      { 
// Put rows in table:
        query ="INSERT INTO XferIDs (OldID,Type,NewID) VALUES(";
        String[] rowArray = idArray[i].split(",");   
        query+= "'" +rowArray[0] + "','"+rowArray[1] + "','?')";
        doUpdate(query, conn);
      }
//1st get new SiteID in order to handle overwrite of Sites in this DB:
      String oldSiteID = doStrQuery("SELECT OldID FROM XferIDs WHERE Type='SITE'",conn);
      thisID = oldSiteID; //default-just in case
      boolean looping = true;
      int suffix = 0;
      while(looping)
      {
        query ="SELECT Count(*) FROM Sites WHERE SiteID='"+thisID+"'"; 
        int n = doNumQuery(query, conn);  
        suffix += 1;
        if (n > 0) //SiteID already exists!
        { //Add "oldSiteID+suffix" to ID until the new ID is not in use:
          thisID = oldSiteID+suffix;
        }
        else //SiteID is not in use, so we are safe to allow its use
        {
          looping = false;
        }
      }
      //Now put the safe value back into XferIDs:
      query ="UPDATE XferIDs SET NewID='"+thisID+"' WHERE OldID='"+oldSiteID+"' AND Type='SITE'"; 
      doUpdate(query, conn);  

// Now we have a new table containing old and new IDs, replace old IDs with new in each row:
// Deal with non-SITE types:
      query ="SELECT * FROM XferIDs WHERE Type <> 'SITE'"; 
      ResultSet rsIDs = doQuery(query, conn);  
      while(rsIDs.next())
      {
        String oldID   = rsIDs.getString("OldID");
        String thisType= rsIDs.getString("Type");
        String newID = "";

        if("HOME".compareTo(oldID.toUpperCase())==0)
        {
          newID = oldID;            
        }
        if(thisType.compareTo("LINK")==0 || thisType.compareTo("IMAGE")==0)
        {
          newID = "" + getNewID();
        }
        if (oldID.startsWith("U") || oldID.startsWith("A"))
        {
          newID = oldID.substring(0,1) + getNewID();

        }
//Save the new ID:
        query ="UPDATE XferIDs SET NewID='"+newID+"' WHERE OldID='"+oldID+"'"; 
        doUpdate(query, conn);  
      }

// Now read the data, one SQL statement at a time, building-up a new sql statement:
      sIndex = importStr.indexOf("<xdata>");
      eIndex = importStr.indexOf("</xdata>");
      String dataStr =importStr.substring(sIndex+8,eIndex);
      String[] sqlArray =dataStr.split("~:~");
      out.println("<br>"+sqlArray.length);
      for (int j=0; j< sqlArray.length; j++)
      { 
//Replace each "<xid>" [value] "</xid>" with the NewID stored in XferIDs for OldID=[value]
        String sql     ="";
        String oldID="";
        int    strt = 0;
        int    eTag = 0;
        int    sTag = sqlArray[j].indexOf("<xid>",strt);
        while(sTag!=-1)
        {  
          sql += sqlArray[j].substring(strt,sTag);//Get the part of the statement up to the next '<xid>'
          eTag = sqlArray[j].indexOf("</xid>",strt);//Find the end of the tag
          if(eTag == -1)
          {
            System.out.println("MWP:ERROR: -No end tag for <xid>. import failed.");
            out.println("<br>Error: the site was not imported.");
            return;
          }
          oldID = sqlArray[j].substring(sTag+"<xid>".length(),eTag);
          query = "SELECT NewID FROM XferIDs WHERE OldID='"+oldID+"'";
          sql += doStrQuery(query,conn);
          strt = eTag + "</xid>".length();//Start searching where the last end tag left off
          sTag = sqlArray[j].indexOf("<xid>",strt);//Look for another
        } 
        sql +=sqlArray[j].substring(strt);//Get end of statement
        doUpdate(sql, conn);  
      }
      out.println("<br>The site has been imported as SiteID: "+thisID);
    }
    catch (Exception e)
    {
      System.out.println("doPost:Error processing resultset: " + e);
      out.println("<br>Error: the site was not imported.");
    }
    finally
    {
      try { conn.close(); } catch (Exception e) { System.out.println("doPost:Error closing connection: " + e); }
    }

  }

//*********************************************************


  //-------------------------------------------

  private ResultSet doQuery(String query,Connection conn) 
  {
    ResultSet rs = null;
    try
    {
      PreparedStatement pstmt = conn.prepareStatement(query);
      rs = pstmt.executeQuery();
    }
    catch (Exception e)
    {
	  System.out.println("ERROR IN doQuery=" + e);
    }
    return rs;
  } // doQuery-------------------------------------------------------------------

  private String getParm(String parmKey)
  {
    String query="SELECT ParmValue FROM Parms WHERE ParmKey ='" + parmKey +"'";
    return doStrQuery(query,conn);
  }
  //-------------------------------------------

  private String doStrQuery(String query, Connection conn)
  {
    try
    {
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(query);
      rs.next();
      return rs.getString(1);
    }
    catch (Exception e)
    {
	  System.out.println("MWP:doStrQuery: " + e);
	  System.out.println("MWP:query="+query);
      return null;
    }
  }

  //-------------------------------------------
  private int doUpdate(String query, Connection conn)
  {
    int count =0;
    try
    {  
      PreparedStatement pstmt = conn.prepareStatement(query);
      count = pstmt.executeUpdate();
    }
    catch (Exception e)
    {
	  System.out.println("ERROR IN doUpdate=" + e);
    }
    return count;
  }

  //-------------------------------------------

  private String rdImportFile( String fname)
  {
    FileReader fileRdr;
    BufferedReader buff;
    String line;
    String cntlStr = "";

    File path = new File(fname);
    try
    {  
      // the file must lie under ServerAppPath, where Export writes
      if (!path.getCanonicalPath().startsWith(new File(getParm("ServerAppPath")).getCanonicalPath() + File.separator))
        throw new IOException("outside ServerAppPath");
      fileRdr = new FileReader(path, java.nio.charset.StandardCharsets.UTF_8);
      buff = new BufferedReader(fileRdr);
      while( (line = buff.readLine())!= null)
      {
        cntlStr += line + newLine;
      }
      buff.close();
      return cntlStr;
    }
    catch (Exception e)
    {
	  System.out.println("MWP:Error reading import file: " + path);
      return null;
    }
  }
  //-------------------------------------------

  private int doNumQuery(String query, Connection conn)
  {
    try
    {
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(query);
      if(!rs.next()) return 0;
      return rs.getInt(1);
    }
    catch (Exception e)
    {
	  System.out.println("MWP:doStrQuery: " + e);
	  System.out.println("MWP:query="+query);
      return -1;
    }
  }
//----------------------------------------
private int getNewID()
{
  String query = "SELECT MAX(ObjectID) AS HighObj FROM ObjectIDs";
  int newObjID = doNumQuery(query,conn)+1;
  query = "INSERT INTO ObjectIDs (ObjectID) VALUES ("+newObjID+")";
  doUpdate(query, conn);
  query = "DELETE FROM ObjectIDs WHERE ObjectID < "+newObjID;
  doUpdate(query, conn);
  return newObjID;
}
//---------------------------------------- 

}
