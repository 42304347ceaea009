/*
 * Deletes up to four generated files for one page of a site: the page's .htm in the mwp site
 * folder, its .htm in the app site folder, and its "e" and "d" jsp pages in the app site's update
 * folder. doPost reads the JDBC settings from the servlet context and opens a connection. It then
 * loads the base folders from the Parms table through getParm and doStrQuery. Each target is built
 * by pageFile, which uses isInside to refuse paths outside their folder. Each path is echoed
 * HTML-escaped to the response before it is deleted. The connection, writer and paths are instance
 * fields set on every request, and doPost is synchronized, so only one request at a time uses
 * them.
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

/****************************************************************************
 * Deletes the generated files (htm pages and edit/display jsp pages)
 * of one page of a site.
****************************************************************************/

public class DeletePage extends HttpServlet
{
   String driverClass;		// driver to load for db conn
   String jdbcURL;          // the URL from the sevlet context
   Connection conn;         // this is the main database connection
   String mwpPath;          // MWP Dir Path
   String appPath;          // Server App Path
   String updateDir;        // Control file update dir
   PrintWriter out;         // Out Stream
   String siteid;
   String newLine="\r\n";

   //--------------------------------------------------------------------------
   public void init()
   {
   	}

   //--------------------------------------------------------------------------
   public synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
   	throws ServletException, IOException
   	{
	   HttpSession session = request.getSession();

   	   //refer to key in deployment descriptor in web.xml
   	   jdbcURL     = session.getServletContext().getInitParameter("jdbcURL");
   	   driverClass = session.getServletContext().getInitParameter("driverClass");
   	   String thisSiteid = request.getParameter("siteid");
   	   String thisPageid = request.getParameter("pageid");

   	   response.setContentType("text/html");
       out     = response.getWriter();             // out gets dow written to web page
	   try
   	  	{
	    	// Load the JDBC driver and get a connection
	      	Class.forName(driverClass);
	    	conn = DriverManager.getConnection(jdbcURL);
	    	// getParm returns null when the key has no row or the query fails. A null base makes
	    	// pageFile's new File(base) throw a NullPointerException, which the catch below
	    	// reports.
	    	mwpPath      =getParm("mwpPath");
	    	appPath      =getParm("ServerAppPath");
	    	updateDir    =getParm("ServerUpdateDir");
	    	String mwpDirName = mwpPath+thisSiteid;
      	    String webDirName = appPath+thisSiteid;
      	    String appDirName = appPath+thisSiteid+"/update";
      	    // A page id such as "../x" gives mwpPath/site/../x.htm, which resolves outside the
      	    // site folder. pageFile then throws, and no later file is deleted.
      	    File mwpFile = pageFile(mwpPath, mwpDirName, thisPageid+".htm");
      	    out.println("<br>Delete Page: "+html(mwpFile.getPath()));
   	    	// The boolean from delete is not checked, so a missing file is still listed as
   	    	// deleted.
   	    	mwpFile.delete();
   	    	File webFile = pageFile(appPath, webDirName, thisPageid+".htm");
   	    	out.println("<br>Delete Page: "+html(webFile.getPath()));
   	    	webFile.delete();
   	    	File appFile = pageFile(appPath, appDirName, "e"+thisPageid+".jsp");
   	    	out.println("<br>Delete Page: "+html(appFile.getPath()));
   	    	appFile.delete();
   	    	appFile = pageFile(appPath, appDirName, "d"+thisPageid+".jsp");
   	    	out.println("<br>Delete Page: "+html(appFile.getPath()));
   	    	appFile.delete();

			}
		catch (Exception e)
		{
			System.out.println("MWP:ERROR:DeleteSite: - "+e);
			out.println("<br>Error: the page was not deleted.");
		}
		finally
		{
			// conn is null if loading the driver or connecting failed; that exception is caught
			// and logged here.
			try { conn.close(); } catch (Exception e) { System.out.println("MWP:ERROR:DeleteSite: - "+e); }
		}
   }	 // end dopost

 //--------------------------------------------------------------------------
   // builds dir\name, requiring it to lie in dir and dir to lie in base
   private File pageFile(String base, String dir, String name) throws IOException
   {
    File dirFile = new File(dir);
    File file = new File(dir+"/"+name);
    // Both checks are needed: the site folder must lie within the base, and the file must lie
    // within the site folder.
    if (!isInside(new File(base), dirFile) || !isInside(dirFile, file))
      throw new IOException("Invalid page path: "+file.getPath());
    return file;
   }
 //--------------------------------------------------------------------------
   private String html(String text)
   {
    // The ampersand is replaced first, so the entities added for < and > are not escaped a second
    // time.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }
 //--------------------------------------------------------------------------
   private boolean isInside(File base, File f) throws IOException
   {
    String b = base.getCanonicalPath();
    // With the trailing separator, base /a/s1 does not match /a/s10/x.htm, because /a/s1/ is not a
    // prefix of it.
    if (!b.endsWith(File.separator)) b = b + File.separator;
    // Canonical paths resolve ".." segments before the prefix test.
    return f.getCanonicalPath().startsWith(b);
   }
 //--------------------------------------------------------------------------
   private ResultSet doQuery(String query, Connection conn)
   {
    ResultSet rs = null;
    try
    {
      PreparedStatement pstmt = conn.prepareStatement(query);
      rs = pstmt.executeQuery();
    }
    catch (Exception e)
    {
     System.out.println("ERROR IN doQuery="+e);
    }
   // On any failure this returns null after logging, so callers must check for null.
   return(rs);
  }
  //-----------------------------------------------------------------------------
  private String getParm(String parmKey) {
   	String query = "SELECT ParmValue FROM Parms WHERE ParmKey ='"+parmKey+"'";
   	return doStrQuery(query,conn);
  }
  //-----------------------------------------------------------------------------
   private String doStrQuery(String query, Connection conn) {
    try
    {
        Statement stmt = conn.createStatement();
    	ResultSet rs = stmt.executeQuery(query);
    	// If no row matches, getString throws, and the method logs the query and returns null.
    	rs.next();
        return rs.getString(1);
    }
    catch (Exception e)
    {
     System.out.println("MWP:doStrQuery: "+e);
     System.out.println("MWP:query="+query);
     return null;
    }
  }
}
