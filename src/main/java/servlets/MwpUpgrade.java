/*
 * Applies one file step of an upgrade per POST. xtran selects FILE-ADD, FILE-REP or FILE-DEL, with
 * fi naming the source file and fo the target file. Both names are relative to the ServerAppPath
 * value read from the Parms table. Paths must resolve inside that directory before anything is
 * touched, and conditions such as an existing or missing target are only logged. doPost is
 * synchronized because the connection, writer and appPath are instance fields.
 */
package servlets;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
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

//---------------------------------------------
public class MwpUpgrade extends HttpServlet{

String mwpDriver;
String mwpURL;
String upgradeDriver;
String upgradeURL;
Connection conn;
Connection upgradeConn;
String mwpPath;
String appPath;
String updateDir;
PrintWriter out;
String newLine = "\r\n";

public void init()
{
}

//==========================================
  public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
   
    try
    {
      response.setContentType("text/html");
      out = response.getWriter();

      HttpSession session = request.getSession();
      mwpURL   = session.getServletContext().getInitParameter("jdbcURL");
      mwpDriver = session.getServletContext().getInitParameter("driverClass");
      upgradeURL		= session.getServletContext().getInitParameter("upgradeURL");
      upgradeDriver   = session.getServletContext().getInitParameter("upgradeDriver");

      // getParm reads through this connection, so it has to be opened before appPath is set.
      conn = DriverManager.getConnection(mwpURL);
      appPath  = getParm("ServerAppPath");

      String   xtran= request.getParameter("xtran").toString();
      // The dv value is discarded, but an absent dv still throws and aborts the step.
      request.getParameter("dv").toString();
      // Plain concatenation means ServerAppPath needs a trailing separator; for example
      // "/srv/app/" plus "img/a.gif" gives "/srv/app/img/a.gif".
      String	fname=appPath+ request.getParameter("fi").toString();
      String	fname2= appPath+request.getParameter("fo").toString();

      // FILE-DEL has no source, so only the target is checked for it. An unrecognised xtran passes
      // this check and then matches no branch, doing nothing.
      if (!isUnderAppPath(fname2) || (xtran.compareTo("FILE-DEL")!=0 && !isUnderAppPath(fname))){
	System.out.println("MwpUpgrade: The file lies outside the application path.");
	return;
      }
      
      if (xtran.compareTo("FILE-ADD")==0){
	File source = new File(fname);
	File destination = new File(fname2);
	// Adding never overwrites: an existing target is left untouched and only logged.
	if (!(destination.exists())){
	  destination.createNewFile();
	  copyFile(source, destination);
	}
	else System.out.println("MwpUpgrade: The file to be added ("+fname2+") already exists.");
      }
      
      if (xtran.compareTo("FILE-REP")==0){
	File source = new File(fname);
	File destination = new File(fname2);
	if (destination.exists()){
	  // Opening the target's output stream truncates it before the source bytes are copied in.
	  copyFile(source, destination);
	}
	else System.out.println("MwpUpgrade: The file to be replaced ("+fname2+") does not exist.");
      }
      
      if (xtran.compareTo("FILE-DEL")==0){
	File destination = new File(fname2);
	if (destination.exists()){
	  destination.delete();
	}
	else System.out.println("MwpUpgrade: The file to be deleted does not exist.");
      }
    }
    catch (Exception e)
    {
      System.out.println("MwpUpgrade:doPost:Error getting connector: " + e);
      out.println("Error: the upgrade step failed.");
    }
    finally
    {
      // If the connection failed, conn is null and the exception is caught and logged here.
      try { conn.close(); } catch (Exception e) { System.out.println("MwpUpgrade:doPost: " + e); }
    }

  }
  //------------------------------------------------------------
  private boolean isUnderAppPath(String fname) throws IOException
  {
    // Appending the separator keeps a sibling such as "/srv/app2" from matching the base
    // "/srv/app".
    String base = new File(String.valueOf(appPath)).getCanonicalPath();
    if (!base.endsWith(File.separator))
      base += File.separator;
    return new File(fname).getCanonicalPath().startsWith(base);
  }
  //------------------------------------------------------------
  private void writeFile(String outStream, String fname)
  {
    try
    {
      File path = new File( fname);
      if(!path.exists())
      {
        path.createNewFile();
      }
      // FileOutputStream truncates any existing content, and each char is written as a single
      // byte, keeping only its low eight bits.
      BufferedOutputStream bufStream = new BufferedOutputStream(new FileOutputStream(fname));
      for(int i=0; i<outStream.length(); i++)
      {
        bufStream.write(outStream.charAt(i));
      }
      bufStream.close();
    }
    catch(Exception e)
    {
      System.out.println("OUTPUT TO FILE FAILED: "+ fname);
    }
  }
  //------------------------------------------------------------
  private String getParm(String parmKey)
  {
    String query="SELECT ParmValue FROM Parms WHERE ParmKey ='" + parmKey +"'";
    return doStrQuery(query,conn);
  }


  //-------------------------------------------

  private ResultSet doQuery(String query,Connection conn) 
  {
    // Returns null when preparing or running the query fails, so callers must handle a null
    // result.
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

  private int doUpdate(String query, Connection conn)
  {
    // Returns the number of affected rows, or 0 when the statement fails.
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
  } // doUpdate()

//------------------------------------------------------------------------------
  private String doStrQuery(String query, Connection conn)
  {
    try
    {
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(query);
      // The result of next() is not checked, so a missing row makes getString throw, and the
      // method returns null.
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
  //-----------------------------------------------------------------------------
public void copyFile(File in, File out) 

    throws Exception {

    // try-with-resources closes both channels, even when the transfer throws.
    try (FileChannel sourceChannel = new FileInputStream(in).getChannel();

    FileChannel destinationChannel = new FileOutputStream(out).getChannel()) {

    sourceChannel.transferTo(0, sourceChannel.size(),

            destinationChannel);

    }

}
//-------------------------------------------------------------------------------

}
