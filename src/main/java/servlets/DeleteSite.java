/*
 * Deletes one site's generated files and directories on a POST. It reads connection settings from
 * context init parameters, opens a JDBC connection and reads the mwpPath and ServerAppPath values
 * from the Parms table. It then lists the site's pages and removes each page's files, followed by
 * the shared stylesheets and finally the directories. Every removal is echoed to the response as
 * an HTML line. doPost is synchronized because the connection, writer and path values live in
 * instance fields that all requests share.
 */
package servlets;

import java.io.File;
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

public class DeleteSite extends HttpServlet{

/**
 * Request state is kept on the servlet instance, and each doPost call overwrites it, so it is only
 * consistent while that call holds the servlet's lock.
 */
String driverClass;
String jdbcURL;
Connection conn;
String mwpPath;
String appPath;
String updateDir;
PrintWriter out;
String siteid;
String newLine = "\r\n";

public void init()
{
}

//==========================================
  public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    HttpSession session = request.getSession();
    jdbcURL  = session.getServletContext().getInitParameter("jdbcURL");
    driverClass = session.getServletContext().getInitParameter("driverClass");

    // The posted site id is used both as the query parameter and as the last element of each site
    // directory path.
    String thisSiteid= request.getParameter("delsiteid");
    
    response.setContentType("text/html");
    out = response.getWriter();
    try
    {
      Class.forName(driverClass);  
      conn = DriverManager.getConnection(jdbcURL);
      // getParm reads through conn, so these lookups must follow the getConnection call.
      mwpPath = getParm("mwpPath");
      appPath  = getParm("ServerAppPath");
      updateDir  = getParm("ServerUpdateDir");

      String query ="SELECT PageID FROM Pages WHERE SiteID=?";
      ResultSet  rsPages = doQuery(query,thisSiteid,conn);
      // Paths are built by plain concatenation, so the stored base paths need a trailing
      // separator; for example mwpPath "/srv/mwp/" with site "7" gives "/srv/mwp/7".
      String mwpDirName = mwpPath + thisSiteid;
      String appDirName = appPath + thisSiteid;
      // The update directory is nested inside the site's app directory, which is why it is removed
      // before the app directory below.
      String updDirName = appPath + thisSiteid+ "/update";
      // The check runs before any delete. A site id containing ".." that resolves outside either
      // base aborts the whole request with nothing removed.
      if (!isInside(new File(mwpPath), new File(mwpDirName)) || !isInside(new File(appPath), new File(appDirName)))
        throw new IOException("Invalid site path: " + thisSiteid);
      while(rsPages.next())
      {
        String pageid = rsPages.getString("PageID");

        File mwpFile = new File(mwpDirName + "/" + pageid + ".htm");
        out.println("<br>Delete Page: " + html(mwpFile.getPath()));
        // File.delete returns false instead of throwing when the file is absent, so missing files
        // are reported as deleted and then skipped.
        mwpFile.delete();

        File appFile=new File(appDirName + "/" + pageid + ".htm");
        out.println("<br>Delete Page: " + html(appFile.getPath()));
        appFile.delete();       

        File updFile=new File(updDirName + "/e" + pageid + ".jsp");
        out.println("<br>Delete Page: " + html(updFile.getPath()));
        updFile.delete();       
        updFile=new File(updDirName + "/d" + pageid + ".jsp");
        out.println("<br>Delete Page: " + html(updFile.getPath()));
        updFile.delete();       
      }

//Delete the files:

        File mwpFile = new File(mwpDirName +"/rdStyle.css");
        out.println("<br>Delete Page: " + html(mwpFile.getPath()));
        mwpFile.delete();

        File appFile=new File(appDirName + "/rdStyle.css");
        out.println("<br>Delete Page: " + html(appFile.getPath()));
        appFile.delete();       

        File updFile=new File(updDirName + "/edStyle.css");
        out.println("<br>Delete Page: " + html(updFile.getPath()));
        updFile.delete();       

//Delete the directories:

        updFile=new File(updDirName);
        out.println("<br>Delete Directory: " + html(updFile.getPath()));
        updFile.delete();       

        appFile=new File(appDirName +"/resources");
        out.println("<br>Delete Directory: " + html(appFile.getPath()));
        appFile.delete();       

        appFile=new File(appDirName);
        out.println("<br>Delete Directory: " + html(appFile.getPath()));
        appFile.delete();       

        mwpFile=new File(mwpDirName +"/resources");
        out.println("<br>Delete Directory: " + html(mwpFile.getPath()));
        mwpFile.delete();       

        mwpFile=new File(mwpDirName);
        out.println("<br>Delete Directory: " + html(mwpFile.getPath()));
        mwpFile.delete();       


    }
    catch(Exception e)
    {
      System.out.println("MWP:ERROR:DeleteSite: - " + e);
      out.println("<br>Error: the site was not deleted.");
    }
    finally
    {
      // conn is still null if the connection failed; the resulting exception is caught here and
      // logged.
      try { conn.close(); } catch (Exception e) { System.out.println("MWP:ERROR:DeleteSite: - " + e); }
    }
  }

  //-------------------------------------------
  private boolean isInside(File base, File f) throws IOException
  {
    // The trailing separator stops a sibling from matching: base "/srv/app" becomes "/srv/app/",
    // so "/srv/application" fails. A path equal to the base itself also fails, since its canonical
    // form lacks that separator.
    String b = base.getCanonicalPath();
    if (!b.endsWith(File.separator)) b = b + File.separator;
    return f.getCanonicalPath().startsWith(b);
  }

  private String html(String text)
  {
    // Ampersands are escaped first so the entities added afterwards are not escaped twice.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }


//-------------------------------------------

private ResultSet doQuery(String query,String param,Connection conn) 
{
  // The method returns null on failure, so the caller's next() throws and doPost reports the site
  // as not deleted.
  ResultSet rs = null;
  try
  {
    PreparedStatement pstmt = conn.prepareStatement(query);
    pstmt.setString(1, param);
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
    // The result of next() is not checked, so a missing key makes getString throw, and the method
    // returns null.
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

}
