/*
 * Supplies default values for a setup form. For each of the computer, appPath and mwpPath
 * parameters posted as "?", it stores a same-named request attribute: the local host name for
 * computer, and the web application's real root path for the other two. Values other than "?"
 * leave the attribute unset. Nothing is written to the response body, and any failure is only
 * logged.
 */
package servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

//-----------------------------------------------
public class MwpSetup extends HttpServlet{

String driverClass;
String jdbcURL;
Connection conn;
String mwpPath;
String appPath;
String updateDir;
PrintWriter out;
String siteid;
String pageid;
String parent;
String grand;
String phase;
String newLine = "\r\n";

public void init()
{
}

//==========================================
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    response.setContentType("text/html");
    out = response.getWriter();
    System.out.println("Start MwpSetup");
    
    try
    {
      // The host lookup runs first even when computer is not "?", so a resolution failure skips
      // all three defaults.
      InetAddress addr = InetAddress.getLocalHost();
      HttpSession session = request.getSession();
      jdbcURL  = session.getServletContext().getInitParameter("jdbcURL");
      driverClass = session.getServletContext().getInitParameter("driverClass");
      String realPath = session.getServletContext().getRealPath("/");
      // Calling toString on an absent parameter throws, so all three parameters must be posted or
      // no attributes are set.
      String computer = request.getParameter("computer").toString();
      String appPath  = request.getParameter("appPath").toString();
      String mwpPath  = request.getParameter("mwpPath").toString();
      System.out.println("appPath="+appPath+"  mwpPath="+mwpPath);
      if (computer.compareTo("?")==0)
	request.setAttribute("computer", addr.getHostName());
      if (appPath.compareTo("?")==0)
	request.setAttribute("appPath",realPath);
      // appPath and mwpPath both default to the same real path.
      if (mwpPath.compareTo("?")==0)
	{
	  request.setAttribute("mwpPath",realPath);
	  System.out.println("set mwpPath to realpath");
	}
    }
    catch(Exception e)
    {
      System.out.println("doPost:Error in MwpSetup: " + e);
    } 

    System.out.println("End MwpSetup");
  }//----------------------------------------------
}
