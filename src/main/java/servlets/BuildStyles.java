package servlets;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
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

/****************************************************************************
 * Rebuilds the CSS style sheets of one site, or of all sites for "*",
 * from the control files and the Styles table.
****************************************************************************/

public class BuildStyles extends HttpServlet
{
   String driverClass;		// driver to load for db conn
   String jdbcURL;          // the URL from the sevlet context
   Connection conn;         // this is the main database connection
   String mwpPath;          // MWP Dir Path
   String appPath;          // Server App Path
   String updateDir;        // Control file update dir
   PrintWriter out;         // Out Stream
   String thisSiteID;
   String newLine="\r\n";
   String family, weight,size,align,color,bgColor,bgImage,border,repeat,imgpos;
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
   	   String siteid,query,webApp;
   	   response.setContentType("text/html");
       out = response.getWriter();             // out gets dow written to web page
   	   System.out.println("MWP:BuildStyles start");
   	   try
   	  	{
	    	// Load the JDBC driver and get a connection
	      	Class.forName(driverClass);
	    	conn = DriverManager.getConnection(jdbcURL);
	    	mwpPath      =getParm("mwpPath");
	    	appPath      =getParm("ServerAppPath");
	    	updateDir    =getParm("ServerUpdateDir");

	    	// select each SITE to build files or wildcard for all
        	siteid = request.getParameter("siteid");
        	PreparedStatement pstmtSites;
        	if (siteid.compareTo("*")==0)
        	{
        		pstmtSites = conn.prepareStatement("SELECT SiteID,WebApp FROM Sites");
        	}
        	else
        	{
        		// bind the requested site id instead of splicing it into the SQL
        		pstmtSites = conn.prepareStatement("SELECT SiteID,WebApp FROM Sites WHERE SiteID=?");
        		pstmtSites.setString(1, siteid);
        	}

	    	ResultSet rsSites = pstmtSites.executeQuery();
	        while (rsSites.next())                  // this processes each site
    		{
    		 thisSiteID  = rsSites.getString("SiteID");
    		 webApp      = rsSites.getString("WebApp");
    		 System.out.println(thisSiteID);
    		 delCSS(mwpPath+thisSiteID);
    		 delCSS(appPath+thisSiteID);
    		 delCSS(appPath+thisSiteID+"/update");
    		 int len = appPath.length();
    		 if (webApp.compareTo("Y")==0)
    		 {
    		   delCSS(appPath.substring(0,len-1)+"Web/"+thisSiteID);
    		 }
    		 // now create web pages for each layout for site
    		 query="SELECT SiteID,LayoutID FROM Sites WHERE SiteID='" + thisSiteID+ "'"
    		 		+"UNION SELECT SiteID,Layout FROM Pages WHERE SiteID='"+thisSiteID+"' AND Layout<>'default'";
    		 ResultSet rsLayouts = doQuery(query, conn);
    		 while (rsLayouts.next())
    		 {
    		 	String layoutid  = rsLayouts.getString("LayoutID");
    		 	MakeStyles(thisSiteID,layoutid,webApp);
    		 }
    		 rsLayouts.close();

			}
	        rsSites.close();
		}
		catch (Exception e)
		{
			System.out.println("MWP:ERROR:BuildStyles: - "+e);
			out.println("Error: the style sheets were not built.");
		}
		finally
		{
			try { conn.close(); } catch (Exception e) { System.out.println("MWP:ERROR:BuildStyles: - "+e); }
		}
     System.out.println("MWP:BuildStyles end");
   }	 // end dopost
   //--------------------------------------------------------------------------
   private void MakeStyles(String siteid, String layoutid,String webApp)
   {
   	String rdCSSname = mwpPath+siteid  +"/Style"   + layoutid +".css";
   	String rdCSSname2= mwpPath+siteid  +"/Content" + layoutid.substring(7)+".css";
   	String edCSSname = appPath+siteid  +"/update/edStyle" + layoutid +".css";
   	String edCSSname2= appPath+siteid  +"/update/ContentA" +".css";
   	String webCSSname = appPath+siteid +"/Style"   + layoutid +".css";
   	String webCSSname2= appPath+siteid +"/Content" + layoutid.substring(7)+".css";
   	int len = appPath.length();
   	String mwpWebCSSname = appPath.substring(0,len-1)+"Web/"+siteid+"/Style"   + layoutid +".css";
   	String mwpWebCSSname2= appPath.substring(0,len-1)+"Web/"+siteid+"/Content" + layoutid.substring(7)+".css";
   	// now the styleid and earaid need to lookup default style relative to what file is being built
   	String query = "SELECT StyleID FROM Sites WHERE SiteID = '"+siteid+"'";
   	String styleid = doStrQuery(query, conn);
   	doStyles(styleid,layoutid,"Style",rdCSSname);
   	doStyles(styleid,layoutid,"Content"+layoutid.substring(7),rdCSSname2);
    // and again for the webpages style sheet
   	doStyles(styleid,layoutid,"Style",webCSSname);
   	doStyles(styleid,layoutid,"Content"+layoutid.substring(7),webCSSname2);
   	if (webApp.compareTo("Y")==0)
   	{
   		doStyles(styleid,layoutid,"Style",mwpWebCSSname);
   		doStyles(styleid,layoutid,"Content"+layoutid.substring(7),mwpWebCSSname2);
   	}

   	// now the Edit Style page build
   	query = "SELECT EditStyleID FROM Sites WHERE SiteID = '"+siteid+"'";
   	styleid = doStrQuery(query, conn);
   	doStyles(styleid,layoutid,"Style",edCSSname);
   	doStyles(styleid,layoutid,"ContentA",edCSSname2);

   }
   //--------------------------------------------------------------------------
   private void doStyles(String styleid,String layoutid,String fileInPrefix, String fileOutName)
   {
   	// scan control file, succesively copy to StringBuffer doing subs as nec.
   	String newContent = "", mwpTag = "", resultStr="";
   	String thisCntlStr = rdCntlFile(fileInPrefix, "", ".txt");
   	if (thisCntlStr == null) return;   // unreadable control file: this sheet is not written
   	int sHtml = 0, sTag=0,eTag=0; 	// html,start tag, end tag ptrs
   	sTag = thisCntlStr.indexOf("<mwp>",sHtml);
   	while (sTag != -1 )// copy and substitute tags until no start tag is left
   	{
   		newContent = newContent + thisCntlStr.substring(sHtml,sTag);  // copy html to tag
   		eTag = thisCntlStr.indexOf("</mwp>",sHtml);
   		if (eTag == -1) // no end tag for sTag
   		{ System.out.println("MWP:ERROR:BuildStyles: -No end tag for <mwp>. build failed."); return; }
   		mwpTag = thisCntlStr.substring(sTag+5, eTag);
   		resultStr = doTag(mwpTag, styleid,layoutid);
   		if (resultStr.compareTo("NOINCLUDE")==0)  // skip to end-include
   		{
   			eTag = thisCntlStr.indexOf("<mwp>end-include</mwp>",sHtml);
   			sHtml = eTag+22;
   		}

		else 		// add processed tag to new buffer and continue on
   		{ newContent = newContent + resultStr;
   		  sHtml = eTag + 6;}
   		sTag = thisCntlStr.indexOf("<mwp>",sHtml);   // find start of next mwp tag
    } 														// ends while

    newContent = newContent + thisCntlStr.substring(sHtml);
    // make some formatting, just replace ";" and "}" with crlf;}crlf
    newContent = newContent.replaceAll(";", ";"+newLine);
    newContent = newContent.replaceAll("}", "}"+newLine);
    // write output to destination file
    writeFile(newContent,fileOutName);
    return;
   } // ends doStyles
    //--------------------------------------------------------------------------
   private String doTag(String mwpTag, String styleid,String layoutid)
   {
    String query="";
	String[] tags = {"H1","H2","H3","H4","H5","LogoArea","HeadArea","NavArea","ContentArea",
	                 "Nav1","Nav2","Nav3","Nav1Sel","Nav2Sel","Nav3Sel",
	                 "NavHead","Table","TableHead","TableCell",
	                 "Caption","Image","Admin1","Admin2","PgNav","Links"};
	String[] attribs = {"family","weight","size","align","color","bgcolor","image","border","repeat","imgpos",//10
	 			        "bord-sty","bord-wid","bord-col","logo-align","head-align","head-width","hnav-align",//17
	 			        "vnav-align","end-include","includelogo","includehmenu","includevmenu"}; //22


   	String thisTag=mwpTag;
   	String cmd="";
   	int x,i;
   	x=mwpTag.indexOf("=");
    if (x>-1)   // command found and table assigned
    {
     thisTag = mwpTag.substring(x+1);
     cmd = mwpTag.substring(0,x);
     if (cmd.compareTo("element")==0)  // get attributes for element
     {
   	  query = "SELECT Element,Family,Weight,Size,Align,Color,BG,Pic,Border,PicRepeat,PicPos"
          + " FROM Styles WHERE StyleID='" + styleid + "' AND Element='" + thisTag + "'";
      try
      {
   	    ResultSet rs = doQuery(query, conn);
   	    while (rs.next())
        {
          family  = rs.getString(2);
          weight  = rs.getString(3);
          size    = rs.getString(4);
          align   = rs.getString(5);
          color   = rs.getString(6);
          bgColor = rs.getString(7);
          bgImage = rs.getString(8);
          border  = rs.getString(9);
          repeat  = rs.getString(10);
          imgpos  = rs.getString(11);
        }
        rs.close();
        return("");
   	 }
   	 catch (Exception e)
   	 {
          System.out.println("MWP:ERROR:BuildStyles:doTag - tag='"+mwpTag+"' "+e);
          return("");
     }
    } // end element type attributes retrieval
   }
   // must be a static tag attribute to be processed
   for (i=0; i<attribs.length; i++) if ( attribs[i].compareTo(thisTag)==0 ) x=i;

   switch (x)
   {
   	case 0: return family;
   	case 1: return weight;
   	case 2: return size;
   	case 3: return align;
   	case 4: return color;
   	case 5: return bgColor;
    case 6:												// clear any blank image attributes
	    if (bgImage.compareTo("none")==0 ) return "none";
	    return "URL("+bgImage.replace('\\','/')+")";
   	case 7: return border;
   	case 8: return repeat;
   	case 9: return imgpos;
   	case 10: String[] array = border.split(";",0);return array[0];
   	case 11: array = border.split(";",0); return array[2];
   	case 12: array = border.split(";",0); return array[1];
    case 13: if( "L".compareTo(layoutid.substring(0,1))==0 ) return "left: 0;"; // logo align
	         return "right: 0;";
	case 14: if( "L".compareTo(layoutid.substring(0,1))==0 ) return "right: 0;"; // banner align
	         return "left: 0;";
	case 15: if( "N".compareTo(layoutid.substring(0,1))==0 ) return  "width: 100%;"; // banner width
	         return  "width: 81%;";
	case 18: return  "";

	case 19: // included logo?
	 if( "N".compareTo(layoutid.substring(0,1))==0 ) return  "NOINCLUDE"; // 1st position
	 return   "";

	case 20: // included horiz menu
     if( "N".compareTo(layoutid.substring(1,2))==0 &&                    // 2nd position
     	 "N".compareTo(layoutid.substring(5,6))==0 ) return  "NOINCLUDE"; // and 6th all N

	 return   "";
	case 21:
	 if( "S".compareTo(layoutid.substring(3,4))==0 ) return  "NOINCLUDE"; // included vert menu
	 return   "";

	default: return "";
    }
   }
  //--------------------------------------------------------------------------
   private ResultSet doQuery(String query, Connection conn)
   {
    ResultSet rs = null;
    try
    {
      PreparedStatement pstmt = conn.prepareStatement(query);
      pstmt.closeOnCompletion();
      rs = pstmt.executeQuery();
    }
    catch (Exception e)
    {
     System.out.println("ERROR IN doQuery="+e);
    }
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
    	rs.next();
        String answer = rs.getString(1);
        stmt.close();
      	return answer;
    }
    catch (Exception e)
    {
     System.out.println("MWP:doStrQuery: "+e);
     System.out.println("MWP:query="+query);
     return null;
    }
  }
    //--------------------------------------------------------------------------
   private void writeFile(String outStream, String fname )
   {
   	try
   	 {
   	  File path = new File(fname);
   	  if (!path.exists())
   	  {
   	     path.createNewFile();	//if file not exist, create one
   	  }
   	  BufferedOutputStream bufStream = new BufferedOutputStream (new FileOutputStream(fname));
      bufStream.write(outStream.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      bufStream.close();
   	 }
   	 catch (Exception e)
   	 {
   	  System.out.println("OUTPUT TO FILE FAILED: "+fname);
   	 }
   } // ends writefile
  //--------------------------------------------------------------------------
   private String rdCntlFile(String cntlID, String phase, String suffix)
   {
   	File path = new File(appPath+cntlID+phase+suffix);
   	try
   	{
     	FileReader fileRdr = new FileReader(path);
     	BufferedReader buff = new BufferedReader(fileRdr);
 	    String line,cntlStr="";
    	while ( (line = buff.readLine()) != null ) cntlStr = cntlStr+line;
    	buff.close();

	    return cntlStr;
   	}
   	catch (Exception e)
    {
      System.out.println("MWP:Error reading control file: "+path);
      return null;
    }
   }// end_method rdCntlFile
  //-----------------------------------------------------------------------------
   private void delCSS(String dir) {
     File thisDir = new File(dir);
     int i;
     String[] list = thisDir.list();
     if (list == null) return;   // no such folder: nothing to delete
     for (i=0; i<list.length; i++) {
        if (list[i].endsWith(".css")) {
          File filename = new File(dir+"/"+list[i]);
          filename.delete();
        }
     }
   }
}
