/*
 * Builds page files for the sites chosen from the Sites table when a POST arrives. It reads site,
 * page and layout rows over JDBC, replaces `<mwp>` tags in layout template files with generated
 * HTML, and writes the results to disk. doPost drives the build: it loads settings through
 * getParm, creates folders with chkDirs, then runs each changed page through up to four phases (r,
 * d, l, w). The phase letter selects output paths and link styles in the helper methods, which
 * read the current site, page, parent, grandparent, phase and layout from instance fields that
 * must be set before doTag runs. Calendar, event-list and site-map pages are written alongside,
 * and server, context and web.xml files are regenerated when AppChanged is Yes.
 */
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MwpBuild extends HttpServlet{

/**
 * JDBC driver class and URL, read again from the servlet context init parameters on each POST.
 */
String driverClass,jdbcURL;
/**
 * One connection per build, opened in doPost and closed in its finally block; every doQuery,
 * doStrQuery and doUpdate call in this class is passed this connection.
 */
Connection conn;
/**
 * Root folders and page extension loaded from the Parms table. Paths are built by plain
 * concatenation, so appPath and mwpPath need a trailing separator. The sibling Web root is formed
 * by dropping appPath's last character.
 */
String mwpPath,appPath,updateDir,ext;
/**
 * Writer for the HTTP response; only the build error line is ever written to it.
 */
PrintWriter out;
/**
 * Per-page build state, set by doPost before each tag pass and read by doTag and the navigation
 * and calendar builders. pgLayout is a code read by position: 0 logo, 1 and 2 top navigation, 3
 * and 4 side navigation, 5 and 6 bottom navigation, and 7 the content type letter.
 */
String siteid,pageid,parent,grand,phase,pgLayout;
/**
 * CRLF ending used in all generated files; rdCntlFile also puts it after each line it reads.
 */
String newLine = "\r\n";
/**
 * Result of doKey: 0 limits the first site query to TOP 3 and stops before the web phase, while 2
 * adds the web phase.
 */
int version;

public void init(){
}
/**
 * Runs one whole build per POST. It is synchronized because the connection, writer and page state
 * are instance fields that a concurrent request would overwrite. Order: open the connection,
 * compute version, load paths, check folders, loop over sites and their changed pages, then
 * optionally rewrite the configuration. Returns inside the outer try still reach the finally that
 * closes the connection.
 */
public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
	HttpSession session = request.getSession();
	// The session is only used to reach the servlet context, so these settings are the same for
	// all users.
	jdbcURL = session.getServletContext().getInitParameter("jdbcURL");
	driverClass = session.getServletContext().getInitParameter("driverClass");
	String query = "";
	response.setContentType("text/html");
	out = response.getWriter();
	try {
		// A failure here ends the request before the try/finally starts, so only the error line is
		// sent and nothing is built.
		Class.forName(driverClass);
		conn	= DriverManager.getConnection(jdbcURL);
	}
	catch(Exception e){
		System.out.println("doPost:Error getting connector: "+e);
		out.println("Error: the build did not finish.");
		return;
	}
	try {
	// doKey must run before the site query, because version decides both the site limit and
	// whether phase w is built.
	version = doKey();
	//
	// get site id and related information
	//
	System.out.println("MWP: Begin Build");
	// Cleared at the start of each build; it is set again for each page before any tag, calendar
	// or site map uses it.
	pgLayout = "";
	mwpPath = getParm("mwpPath");
	appPath = getParm("ServerAppPath");
	updateDir = getParm("ServerUpdateDir");
	ext = getParm("PageExtension");
	// Stops the build when a root folder is missing or site folder checking fails; the finally
	// block still closes the connection.
	if(chkDirs()!="OK") {
		System.out.println("MWP:doPost:chkDirs FAILED: "+mwpPath);
		out.println("Error: the build did not finish.");
		return;
	}
	String top = "";
	// In limited mode only the first part of the union, the U sites, takes TOP 3; the A and B
	// sites are not limited.
	if(version==0) top = "TOP 3";
	// Sites marked U, A or B are built. The union removes duplicate rows, and ORDER BY SortOrder
	// puts A sites first, then B, then U.
	query = "SELECT "+top+" SiteID,LayoutID,WebApp,SortOrder FROM Sites"+
		" WHERE SortOrder='U'"+
		" UNION SELECT SiteID,LayoutID,WebApp,SortOrder FROM Sites"+
	        " WHERE SortOrder='A' OR SortOrder='B' ORDER BY SortOrder";
	ResultSet  rsSites = doQuery(query,conn);
	try {
		// Each site reads its four templates lazily on its first changed page, so a site with no
		// changed pages reads no template files.
		while (rsSites.next()){
		siteid = rsSites.getString("SiteID");
		String webApp = rsSites.getString("WebApp");
		// Templates for phases r, d, l and w; each stays null until the first changed page of this
		// site needs it.
		String rCntlStr = null;
		String dCntlStr = null;
		String lCntlStr = null;
		String wCntlStr = null;
		//
		// loop thru every changed page in site
		//	
		query = "SELECT SiteID,PageID,PageName,Parent,GrandParent,Layout"+
			" FROM Pages Where SiteID='"+siteid+
			"' AND Changed='Y' ORDER BY SiteID,PageOrder";
		// Only pages flagged Changed='Y' are rebuilt, in PageOrder order.
		ResultSet  rsPages = doQuery(query,conn);
		// didSequence makes chkSequence run once per site, and only for a site that has a changed
		// page. didCalendar stops calendar and events regeneration once the last phase that writes
		// them has run: w for web sites, l for the others.
		boolean didSequence = false;
		boolean didCalendar = false;
		try {
			while (rsPages.next()){
				// check pages in sequence (once per site)
				if(!didSequence) chkSequence(siteid);
				didSequence = true;
				// set current page attributes
				Date startPage = new Date();
				pageid = rsPages.getString("PageID");
				parent = rsPages.getString("Parent");
				grand = rsPages.getString("GrandParent");
				// cntlID is the site's default layout. It is used when a page's Layout is the word
				// default, and its first letter picks the site-map header style.
				String cntlID = rsSites.getString("LayoutID");
				if(rsPages.getString("Layout").compareTo("default")==0)
					pgLayout = cntlID;
				else
					pgLayout = rsPages.getString("Layout");
				//				
				// retrieve the template (read once per site)
				//
				if(rCntlStr==null)rCntlStr = rdCntlFile("Layout-","R",".htm");
				if(dCntlStr==null)dCntlStr = rdCntlFile("Layout-","D",".htm");
				if(lCntlStr==null)lCntlStr = rdCntlFile("Layout-","L",".htm");
				if(wCntlStr==null)wCntlStr = rdCntlFile("Layout-","W",".htm");
		        // Phase letters: r for reproducible pages under mwpPath, d for dynamic JSP pages
		        // in the update folder, l for live pages and w for public web pages. The letter
		        // also prefixes dynamic file names and decides how links are built.
		        String[] phases = {"r","d","l","w"};
				int strtPhase = 0;
				int endPhase = 3;
				// endPhase is exclusive: 3 builds r, d and l; 4 adds w.
				if(version==2) endPhase = 4;
				// if new install (mwpPath==appPath) skip reproducible pages
		        if(mwpPath.compareTo(appPath)==0) strtPhase = 1;
				for(int i=strtPhase;i<endPhase;i++) {
					// only do web pages for web sites
					if(i==3 && webApp.compareTo("Y")!=0) continue;
					// phase must hold one of the literals from phases, because several methods
					// test it with == against the same literals.
					phase = phases[i];
					String fname = "";
					String thisCntlStr = "";
					switch (i) {
						// REPRODUCIBLE PAGES
						case 0:
						fname = mwpPath+siteid+"/"+pageid+"."+ext;
						thisCntlStr = rCntlStr;
						break;
						// DYNAMIC PAGES
						case 1:
						// Example: appPath "/srv/app/", site S1, updateDir "update" and page P2
						// give /srv/app/S1/update/dP2.jsp.
						fname = appPath+siteid+"/"+updateDir+"/"+phase+pageid+".jsp";
						thisCntlStr = dCntlStr;
						break;
						// LIVE PAGES
						case 2:
						fname = appPath+siteid+"/"+pageid+".htm";
						thisCntlStr = lCntlStr;
						break;
						// WEB PAGES
						case 3:
						int len = appPath.length();
						// The Web root is a sibling of appPath: the trailing separator is dropped
						// and Web appended. For example, "/srv/app/" with site S1, page P2 and ext
						// "html" gives /srv/appWeb/S1/P2.html.
						fname = appPath.substring(0,len-1)+"Web/"+siteid+"/"+pageid+"."+ext;
						thisCntlStr = wCntlStr;
						break;
					}
					// DO CALENDAR pages here 
					String resultStr = doStrQuery("SELECT Calendar FROM Sites WHERE SiteID='"+siteid+"'",conn);
					// Month pages are only written for r, l and w, because doCalendarPages has a
					// folder only for those phases.
					if(!didCalendar && (phase=="r" || phase=="w" || phase=="l")&& resultStr.compareTo("Y")==0) doCalendarPages();
					// DO EVENTS page here
					if(!didCalendar && phase!="d" && resultStr.compareTo("Y")==0) doEventsPage();
					// Once the final phase for this kind of site has written them, later pages of
					// the same site skip calendar and events regeneration.
					if(webApp.compareTo("Y")==0 && phase=="w") didCalendar = true;
					if(webApp.compareTo("N")==0 && phase=="l") didCalendar = true;
					//
					// DO SITE MAP here 
					if(phase!="d") doMap(cntlID.substring(0,1));
						// tag processing loop :  substitute mwp tags with generated text
					String newPage = "";
					String mwpTag = "";
					int sHtml = 0;
					int eTag = 0;
					// Copies the template text between tag pairs and replaces each <mwp>…</mwp>
					// pair with doTag's output. Example: "a<mwp>siteid</mwp>b" with site S1 gives
					// "aS1b"; sHtml then moves past the six-character end tag.
					int sTag = thisCntlStr.indexOf("<mwp>", sHtml);
					while (sTag != -1) {
						newPage = newPage+thisCntlStr.substring(sHtml, sTag);
						eTag = thisCntlStr.indexOf("</mwp>", sHtml);
						// error - no end tag for <mwp>
						if(eTag==-1) {
							System.out.println("MWP:ERROR: -No end tag for <mwp>. build failed.");
							out.println("Error: the build did not finish.");
							return;
						}
						//  call doTag to process a pair
						mwpTag=thisCntlStr.substring(sTag+5,eTag);
						newPage = newPage+doTag(mwpTag);
						// continue with next tag pair
						sHtml = eTag + 6;
						sTag = thisCntlStr.indexOf("<mwp>", sHtml);
					}
					// get rest of file 
					newPage = newPage + thisCntlStr.substring(sHtml);
					// writeFile creates or overwrites the file and only logs failures, so the loop
					// goes on to the next phase.
					writeFile(newPage,fname);
				}
				// reset changed flag
				query = "UPDATE Pages SET Changed='N'"+
                    "Where SiteID='"+siteid+"' AND Changed='Y'";
				doUpdate(query,conn);
				// Per-page timing covers template reads, every phase and the flag reset.
				Date finishPage = new Date();
				System.out.println("Built page: "+siteid+":"+pageid+
					" in "+(finishPage.getTime()-startPage.getTime())+"ms");
			}
			rsPages.close();
		}
		catch(Exception e){
			System.out.println("MWP:ERROR building pages: "+e+" Page="+pageid);
		}
	}
		rsSites.close();
		// END OF SITE BUILD LOOP
	}
	catch (Exception e)
	{
		// A failure reading the site list ends the site loop; the configuration step below still
		// runs.
		System.out.println("MWP:ERROR building sites: "+e);
		out.println("Error: the build did not finish.");
	}
	// regenerate server and security configuration when the
	//   application settings are flagged as changed
	//
	String hasChanged = getParm("AppChanged");
	// The configuration files are rewritten only when AppChanged is exactly Yes. doSecure runs
	// once for the main application and once for the Web one.
	if(hasChanged.compareTo("Yes")==0) doServerXML();
	if(hasChanged.compareTo("Yes")==0) doSecure("");
	if(hasChanged.compareTo("Yes")==0) doSecure("Web");
	//
	System.out.println("MWP: End Build");
	} finally {
		// Closing in finally also covers the returns after chkDirs and after a missing end tag.
		try { conn.close(); } catch(Exception e) { System.out.println("MWP:ERROR closing connection: "+e); }
	}
}
//
private int doKey() {
	// Returns 2 for an accepted key, otherwise 0. DEMO and LITE give 0 at once. Otherwise each
	// character found in symbols adds its position plus one, characters in skip are ignored, and
	// any other character adds 1000. Since n only grows, such a key can never reach the target.
	String keyCode = getParm("KeyCode");
	if(keyCode.compareTo("DEMO")==0) return 0;
	if(keyCode.compareTo("LITE")==0) return 0;
	String symbols = "VH4P6X9B3TC5GFKJZS";
	String skip = "-_ .";
	int n = 0;
	int nChars = 0;
	String lastChar = "O";
	String thisChar;
	// Characters are upper-cased one at a time, so the check ignores letter case.
	for(int i=0;i<keyCode.length();i++) {
		thisChar = keyCode.substring(i,i+1).toUpperCase();
		int x = symbols.indexOf(thisChar);
		if(x==-1) {
			if(skip.indexOf(thisChar)<0) n=n+1000;
			continue;
		}
		if(thisChar == lastChar) n=n+1000;
		n+=x+1;
		nChars++;
	}
	// Both conditions must hold: exactly eight symbol characters and a sum of 51. Anything else
	// falls back to 0.
	if(n!=51 || nChars!=8) return 0;
	return 2;
}
//
private void  doServerXML() {
	// Rewrites the server configuration file from one of two text templates, filling the PORT
	// placeholder and, when a domain is set, the DOMAIN placeholder. The target is the conf folder
	// beside the webapps part of appPath. For example, "/srv/x/webapps/app/" with ServerXML
	// "server.xml" gives "/srv/x/conf/server.xml", so appPath must contain webapps.
	String serverXml = getParm("ServerXML");
	String serverPort = getParm("ServerPort");
	String domain = getParm("ServerDomain");
	String xmlPath = "";
	mwpPath = getParm("mwpPath");
	xmlPath = getParm("ServerAppPath");
	xmlPath = xmlPath.substring(0,xmlPath.indexOf("webapps",0))+"conf/"+serverXml;
	// replace ServerPort and ServerDomain
	String xml = "";
	// A domain of none selects the template that has no DOMAIN placeholder.
	if(domain.compareTo("none")==0) {
		xml = rdCntlFile("server-xml-noweb","",".txt");
		xml = xml.replaceAll("<mwp>PORT</mwp>",serverPort);
	} else {
		xml = rdCntlFile("server-xml-web","",".txt");
		xml = xml.replaceAll("<mwp>PORT</mwp>",serverPort);
		xml = xml.replaceAll("<mwp>DOMAIN</mwp>",domain);
	}
	writeFile(xml,xmlPath);
}
//
private void chkSequence(String siteid) {
	// Check for proper sequence.
	//   should always be 10,20,30,40,50...
	String query = "SELECT COUNT(*) FROM Pages Where SiteID = '"+siteid+"'";
	// Renumbers a site's pages so that PageOrder runs 10, 20, 30 and so on. It counts the pages,
	// loads their current orders and ids in order, and calls doResequence at each position whose
	// order differs from the expected value.
	ResultSet rs1 = doQuery(query, conn);
	try {
		rs1.next();
		int nPages = rs1.getInt(1);
		rs1.close();
		// The arrays are sized from the COUNT, one slot per row of the second query.
		int [] isArray = new int[nPages];
		String [] idArray = new String[nPages];
		query = "SELECT PageOrder,PageID FROM Pages Where SiteID = '"+siteid+
			"' ORDER BY PageOrder";
		int nOrder = 0;
		int sbOrder = 10;
		int isOrder = 0; // actual order number
		ResultSet rs2 = doQuery(query, conn);
		while (rs2.next()){
			isArray[nOrder] = rs2.getInt(1);
			idArray[nOrder] = rs2.getString(2);
			nOrder++;
		}
		rs2.close();
		sbOrder = 10;
		// Example: orders 10, 30, 40. At i=1, 30 differs from the expected 20, so doResequence
		// moves the other pages at 20 or above up by 10 and sets this page to 20, making
		// isArray[2] 50. At i=2, 50 differs from 30 and that page is set to 30, giving 10, 20, 30.
		for(int i=0;i<nOrder;i++){
			isOrder = isArray[i];
			if(isOrder!=sbOrder){
				doResequence(isOrder,sbOrder,i,nOrder,isArray,idArray[i]);
			}
			sbOrder+=10;
		}
	}
	catch(Exception e){
		System.out.println("MWP:ERROR:chkSequence - "+e);
	}
}
// 
private void doCalendarPages() {
	// Writes one page for each of the 24 months of the current and next year, named
	// cal-YEAR-MONTH.htm in the current phase's folder. Events of this site and of the (All) site
	// appear on their days, and each day links to the add-event JSP.
	String port = getParm("ServerPort");
	String host = getParm("ServerHost");
	String calPath = "";
	String calFile = "";
	// get home page and extension
	String hp = doStrQuery("SELECT ParmValue FROM Parms WHERE ParmKey='HomePage'",conn);
	String hpExt = doStrQuery("SELECT ParmValue FROM Parms WHERE ParmKey='PageExtension'",conn);
	// Index 1 is January and 12 is December. prevMth and nextMth are wrapped into 1..12 before
	// lookup, so the padding entries at 0 and 13 are not reached.
	String [] mthNames = {"December","January","February","March","April",
	     "May","June","July","August","September","October","November","December","January"};
	// current date
	Date thisDate = new Date();
	// Date.getYear counts from 1900, so adding 1900 gives the calendar year.
	int thisYr = thisDate.getYear()+1900;
	if(phase=="r") calPath = mwpPath+siteid+"/cal-";
	if(phase=="l") calPath = appPath+siteid+"/cal-";
	if(phase=="w") {
		int len = appPath.length();
		calPath = appPath.substring(0,len-1)+"Web/"+siteid+"/cal-";
	}
	// build event array  [month][day][year offset]
	String [][][] eventArray = new String[13][32][2];
	for(int ii=0;ii<13;ii++){
		for(int jj=0;jj<32;jj++){
			eventArray[ii][jj][0]="";
			eventArray[ii][jj][1]="";
		}
	}
	String query = "SELECT Month,Day,Year,Event,EventType,EventID"+
                " FROM Events WHERE SiteID='"+siteid+
				"' OR SiteID='(All)'"; 
	ResultSet rsEvents = doQuery(query,conn);
	try { 
		while(rsEvents.next()) {
			int emm = rsEvents.getInt(1);
			int edd = rsEvents.getInt(2);
			// The year is kept as an offset from the current year. Only offsets 0 and 1 are
			// stored, so past events and events two or more years ahead are dropped.
			int eyy = rsEvents.getInt(3)-thisYr;
			String evnt = rsEvents.getString("Event");
			String evntType = rsEvents.getString("EventType");
			String evntID = rsEvents.getString("EventID");
			if(eyy>=0 && eyy<=1) {
				// Several events on the same day are appended to one cell as separate divs linking
				// to the event editor.
				eventArray[emm][edd][eyy]=eventArray[emm][edd][eyy]+
					"<div class='"+evntType+"'><a class='Links' href='http://"+
					host+":"+port+
					"/mwp/eEvent.jsp?siteid="+siteid+
					"&id="+evntID+"'>"+
					evnt+"</a></div>";
			}
		}
		rsEvents.close();
    } catch (Exception e) {
		System.out.println("MWP:ERROR building calendar pages: "+e);
	}
	// build a page for every month of this year and next year
	String siteCal = "";
	for (int nYr = 0;  nYr <=1;  nYr++) {
	   int yr = thisYr + nYr;
	   for (int mth = 1;  mth <=12;  mth++) {
		siteCal = "";
		 calFile = calPath+yr+"-"+mth+".htm";
		 // set previous month/year and forward month/year subscripts
		 int prevMth = mth - 1;
		 int prevYr = yr;
		 int nextMth = mth + 1;
		 int nextYr = yr;
		 if (prevMth == 0) prevYr = yr - 1;
		 if (prevMth == 0) prevMth = 12;
		 if (nextMth == 13) nextYr = yr + 1;
		 if (nextMth == 13) nextMth = 1;
		 // write out the html header and css
		 siteCal = "<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN'"+
			" 'http://www.w3.org/TR/html4/loose.dtd'><html lang='en-US'>"+newLine;
		 siteCal = siteCal + "<!-- saved from url=(0027)http://www.mwpbuild.example -->"+newLine;
		 siteCal = siteCal + "<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><title>Calendar</title>";
		 siteCal = siteCal + "<style type='text/css'><!-- @import url(Style"+pgLayout+".css);"+
			"@import url(ContentA.css); -->  </style>"+
			"<!-- [if lt IE 7] --> <style type='text/css'>"+
			"<!-- div.NavArea, div.ContentArea {padding-bottom: 600px;} -->"+
			" </style><!-- [endif] -->"+
			"</head><body><table class='pgframe' align='center'>"+
			"<tr valign='top'>"+
			"<td class='pgcell' width=20%>"+
			"<div class='LogoArea'></div></td><td class='pgcell' width=80%>"+
			"<div class='HeadArea'>"+
			"<h1>"+doStrQuery("SELECT SiteName FROM Sites WHERE SiteID='"+siteid+"'",conn)+"</h1>"+
			"<h2>Calendar</h2></div></td></tr>"+
			"<tr valign='top'><td class='pgcell' width=20%'>"+
			"<div class='NavArea'></div></td>"+
			"<td class='pgcell' width=80%><div class='ContentArea'>";
		 siteCal = siteCal +
			"<div class='Content1'>"+
			"<input type=hidden name=siteid value='"+siteid+"'>"+
			"<input type=hidden name=month value='"+mth+"'>"+
			"<input type=hidden size='5' name=year value='"+yr+"'>";
		 siteCal = siteCal + 
			"<div class='lev3'><table class='Table' width='90%'"+
			"summary='table depicts calendar with 7 days of week as columns.  first column is sunday'>"+
			"<caption class='caption'>"+mthNames[mth]+" "+yr+"</caption>";
		 // January of the current year gets no previous link, because no page is written for the
		 // year before.
		 if((mth==1 && prevYr<thisYr)){
			siteCal = siteCal + "<tr><th></th>";
		 }else{
			siteCal = siteCal + "<tr><th><a href='cal-"+prevYr+"-"+prevMth+".htm'>"+
				"<img src='../resources/mwp/prev.gif'"+
				"border=0 alt='previous month'>&nbsp;"+
				mthNames[prevMth]+"</a></th>";
		 }
		 siteCal = siteCal + 
			"<th colspan=5></th>";
		 // December of next year gets no next link, because no page is written beyond it.
		 if((mth==12 && nextYr>(thisYr+1))){
			siteCal = siteCal + "<th></th>";
		 } else {
			siteCal = siteCal + "<th><a href='cal-"+nextYr+"-"+nextMth+".htm'>"+
				"<img src='../resources/mwp/next.gif'"+
				"border=0  alt='next month'>&nbsp;"+
				mthNames[nextMth]+"</a></th>";
		 }
		 siteCal = siteCal + 	
			"</tr>"+
			"<tr><th class='th' width='10%'>Sun</th><th class='th' width='10%'>Mon</th>"+
			"<th class='th' width='10%'>Tue</th><th class='th' width='10%'>Wed</th>"+
			"<th class='th' width='10%'>Thr</th><th class='th' width='10%'>Fri</th>"+
			"<th class='th' width='10%'>Sat</th></tr><tr>";
		// GregorianCalendar months are zero-based, hence mth-1. DAY_OF_WEEK is 1 for Sunday, so
		// nBlankDays is the number of empty cells before day 1 in a week that starts on Sunday.
		GregorianCalendar cal2 = new GregorianCalendar(yr,mth-1,1);
		int nBlankDays = cal2.get(Calendar.DAY_OF_WEEK)-1;
		for(int i=0;i<nBlankDays;i++){
			siteCal = siteCal + "<td class='calday'>&nbsp;</td>";
		}
		for(int i=1;i<=cal2.getActualMaximum(Calendar.DAY_OF_MONTH);i++){
			siteCal = siteCal + 
				"<td class='calday'>"+
				"<div class='day'><a class='Links' href='http://"+host+":"+port+
					"/mwp/AddEvent.jsp?siteid="+siteid+"&year="+yr+"&month="+mth+"&day="+i+"'"+
					" title='Add an Event'>"+i+"</a></div>"+
				eventArray[mth][i][nYr]+"</td>";
			// Ends the week row after each Saturday: with 3 blank days, day 4 gives 3+4=7 and
			// starts a new row.
			if((nBlankDays+i)%7 == 0) siteCal = siteCal + "</tr><tr>";
		}
		siteCal = siteCal + 
			"</table>"+
			"<br><a class='Links' href='events.htm'>List of Events</a>"+
			"<br><a class='Links' href='"+hp+"."+hpExt+"'>Go To Site Home Page</a>"+
			"</div></div></div></td></tr></table></body></html>";
		 writeFile(siteCal,calFile);
		}  // next month
	} // next year
}
//
private void doMap(String logolayout) {
	// Writes sitemap.htm in the current phase's folder. It lists every page of the site in
	// PageOrder, with the page's objects as anchor links beneath it. Callers skip phase d, which
	// would leave mapPath empty.
	String mapPath = "";
	String mapFile = "";
	String siteMap = "";
	if(phase=="r") mapPath = mwpPath+siteid+"/";
	if(phase=="l") mapPath = appPath+siteid+"/";
	if(phase=="w") {
		int len = appPath.length();
		mapPath = appPath.substring(0,len-1)+"Web/"+siteid+"/";
	}
	mapFile = mapPath+"sitemap.htm";
	// write out the html header and css
	siteMap = "<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN'"+
		"'http://www.w3.org/TR/html4/loose.dtd'> <html>"+newLine;
	siteMap = siteMap + "<!-- saved from url=(0027)http://www.mwpbuild.example -->"+newLine;
	siteMap = siteMap + "<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><title>Site Index</title>";
	siteMap = siteMap + "<style type='text/css'><!-- @import url(Style"+pgLayout+".css);"+
		"@import url(ContentA.css); -->  </style>"+
		"<!-- [if lt IE 7] --> <style type='text/css'>"+
		"<!-- div.NavArea, div.ContentArea {padding-bottom: 600px;} -->"+
		" </style><!-- [endif] -->"+
		"</head><body><table  class='pgframe' align='center'>"+
		"<tr valign='top'>";
	// logo/header
	if(logolayout.compareTo("L")==0){
		siteMap = siteMap + "<td class='pgcell' width=20%>"+
		"<div class='LogoArea'></div></td><td class='pgcell' width=80%>"+
		"<div class='HeadArea'>";
	}else{
		siteMap = siteMap + "<td class='pgcell' width='100%' colspan='2'>"+
		"<div class='HeadArea'>";
	}
	siteMap = siteMap +	
		"<h1>"+doStrQuery("SELECT SiteName FROM Sites WHERE SiteID='"+siteid+"'",conn)+"</h1>"+
	    "<h2>Site Index</h2>"+
		"</div></td></tr>"+
		"<tr valign='top'><td class='pgcell'>"+
		"<div class='NavArea'><br><br>"+
		"<div class='NavHead'>Site Map</div>"+
		"</div></td>"+
		"<td class='pgcell'><div class='ContentArea'>"+
		"<div class='Content1'><h3>Site Index</h3>"+
	    "<ul>";
	// all pages
	String query = "SELECT PageID,PageHeader,PageLevel FROM Pages"+
				" WHERE SiteID='"+siteid+"' ORDER BY PageOrder";
	ResultSet rsPages = doQuery(query,conn);
    try { 
		while(rsPages.next()) {
			String hd = rsPages.getString("PageHeader");
			String lev = rsPages.getString("PageLevel");
			String id = rsPages.getString("PageID");
			// Indentation uses PageLevel in em units. Each page opens a nested list that is closed
			// after its objects.
			siteMap = siteMap+"<div style='margin-left: "+lev+"em'>"+
				"<li><a class='Links' href='"+id+".htm'>"+hd+"</a></li></div><ul>";
			// get page objects
			String query2 = "SELECT ObjectID,ObjectType,ObjectHeader,ObjectOrder,ObjectLev FROM PageObjects"+
				" WHERE SiteID='"+siteid+"' AND PageID='"+id+"'"+
				" AND ObjectHeader NOT LIKE '[%' ORDER BY ObjectOrder";
			ResultSet rsObjects = doQuery(query2,conn);
			while(rsObjects.next()) {
				String id2 = rsObjects.getString("ObjectID");
				String hd2 = rsObjects.getString("ObjectHeader");
				siteMap = siteMap+"<div style='margin-left: "+lev+"em'>"+
				"<li><a class='Links' href='"+id+".htm#"+id2+"'>"+hd2+"</a></div></li>";
			}
			rsObjects.close();
			siteMap = siteMap+"</ul>";
		}
		rsPages.close();
	} catch (Exception e) {
		System.out.println(e);
	}
	//
	siteMap = siteMap+"</ul></div></td></tr></table></body></html>";
	writeFile(siteMap,mapFile);
}
//
private void doEventsPage() {
	// Writes events.htm, listing all events of this site and of the (All) site in year, month and
	// day order, with edit, delete and add links to JSPs on the configured host and port.
	String port = getParm("ServerPort");
	String host = getParm("ServerHost");
	// events
	String query = "SELECT Month,Day,Year,Event,EventType,EventID FROM Events WHERE SiteID='"+
		siteid+"' OR SiteID='(All)' ORDER BY Year,Month,Day";
	ResultSet rsEvents = doQuery(query,conn);
	String events = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><title>Events</title><script type='text/javascript'>"+newLine+
		"<!-- saved from url=(0027)http://www.mwpbuild.example -->"+newLine+
		"</script><style type='text/css'><!-- @import url(Style"+pgLayout+".css);"+
	    "@import url(ContentA.css); -->  </style>"+
		"</head><body><table class='pgframe' align='center'>"+
		"<tr valign='top'><td class='pgcell' width=20%>"+
		"<div class='LogoArea'></div></td><td class='pgcell' width=80%>"+
		"<div class='HeadArea'>"+
		"<h1>"+doStrQuery("SELECT SiteName FROM Sites WHERE SiteID='"+siteid+"'",conn)+"</h1>"+
		"<h2>List of Events</h2></div></td></tr>"+
		"<tr valign='top'><td class='pgcell' width=20%'>"+
		"<div class='NavArea'></div></td>"+
		"<td class='pgcell' width=80%'><div class='ContentArea'>";
	// The hidden siteid input carries the site to any form handling on the page.
	events = events + "<form name='form1'><input type=hidden name=siteid value='"+siteid+"'>";
	events = events + "<table class='Table' width='50%'>"+
		"<caption class='caption'>List of All Events</caption>";
	events = events + 
		"<tr><th class='th' width='10%'>Edit</th><th class='th' width='20%'>Date</th>"+
	    "<th class='th' width='30%'>Type</th><th class='th' width='30%'>Event</th>"+
		"<th class='th' width='10%'>Delete</th></tr>";
	try { 
		while(rsEvents.next()) {
			String evnt = rsEvents.getString("Event");
			String evntType = rsEvents.getString("EventType");
			String id = rsEvents.getString("EventID");
			int m = rsEvents.getInt(1);
			int d = rsEvents.getInt(2);
			int y = rsEvents.getInt(3);
			events = events +
				"<tr><td class='td'>"+
				"<a id='"+id+"' href='http://"+host+":"+port+
				"/mwp/eEvent.jsp?siteid="+siteid+"&retpg=events.htm&id="+id+"'>Edit...</a></td>"+
				"<td class='td'>"+m+"/"+d+"/"+y+"</td>"+
				"<td class='td'>"+evntType+"</td>"+
				"<td class='td'>"+evnt+"</td>"+
				"<td class='td'><a href='http://"+
				host+":"+port+
				"/mwp/RemEvent.jsp?siteid="+siteid+"&id="+id+"'>Delete...</a></td></tr>";
		}
		rsEvents.close();
    } catch (Exception e) {
	}
	events = events + "</table>"+
	    "<br><a class='Links' href='http://"+host+":"+port+"/mwp/AddEvent.jsp?siteid="+siteid+"'>Add Event</a>"+
		"<div class='lev3'>"+
		"<a class='Links' href='#' onClick='history.go(-1);return true;'>Quit</a></div>";
	// Same per-phase folders as the calendar and map pages; callers never call this for phase d.
	String eventsFile = "";
	if(phase=="r") eventsFile = mwpPath+siteid+"/events.htm";
	if(phase=="l") eventsFile = appPath+siteid+"/events.htm";
	if(phase=="w") {
		int len = appPath.length();
		eventsFile = appPath.substring(0,len-1)+"Web/"+siteid+"/events.htm";
	}
	System.out.println("eventfile="+eventsFile);
	writeFile(events,eventsFile);
}
//
private String doTag(String mwpTag){
	// Turns the text inside one <mwp> pair into HTML. Text before = is the tag name and text after
	// it is a parameter. The name's position in tags picks the switch case, and most cases read
	// the current page fields or query the site row.
	String query="";
	String temp="";
	String [] tags = {"parm","siteid","pageid","host",
	"computer","path","port","styles","logo","sitenav",
	"pagenav","contentType","pageheader","pagename","sitename","calendar",
	"newline","sitenav2","content","content3","layout","topnav","sidenav","botnav","contentarea"};
	String thisTag = mwpTag;
	String thisParam = "";
	String resultStr = "";
	String doTag = "";
	int x = mwpTag.indexOf("=");
	// Check for parameter
	if(x>-1){
		thisTag = mwpTag.substring(0,x);
		thisParam = mwpTag.substring(x+1);
	}
	// case numbers based on position in the tag list
	for(int i=0;i<tags.length;i++){
		// When the name is in tags, x becomes its index. Case 7 (styles) has no branch, so that
		// tag yields an empty string.
		if(tags[i].compareTo(thisTag)==0) x=i;
	}
	switch (x) {
	case 0:  // PARAM=
	 	System.out.println("DOTAG: parm tag is no longer valid");
		return null;
	case 1:  // SITEID
		temp = siteid;
		break;
	case 2:   // PAGEID
		temp = pageid;
		break;
	case 3:  // HOST
		temp = getParm("ServerHost");
		break;
	case 4:  // COMPUTER
		temp = getParm("ComputerName");
		break;
	case 5:  // PATH
		temp = mwpPath;
		break;
	case 6:  //PORT
		String port = getParm("ServerPort");
		// Port 80 is left out so links carry no port suffix; any other port becomes :port.
		if(port.compareTo("80")==0){
			temp = "";
		}else{
			temp = ":"+port;
		}
		break;
	case 8: // LOGO
		// A first layout letter of N means no logo area at all. A SiteLogo of none gives an empty
		// LogoArea div.
		String logo = pgLayout.substring(0,1);
		if(logo.compareTo("N")==0) {
			temp = "";
			break;
		}
		temp = "<div class='LogoArea'>";
		resultStr = doStrQuery("SELECT SiteLogo FROM Sites WHERE SiteID='"+siteid+"'",conn);
		if(resultStr.compareTo("none")==0){
			temp = temp + "</div>";
			break;
		}
		temp = "<div class='LogoArea'><img class='logo' alt='Site Logo' src='"+resultStr+"'";
		resultStr = doStrQuery("SELECT LogoH FROM Sites WHERE SiteID='"+siteid+"'",conn);
		temp = temp+" height="+resultStr;
		resultStr = doStrQuery("SELECT LogoW FROM Sites WHERE SiteID='"+siteid+"'",conn);
		temp = temp+" width="+resultStr+">";
		temp = temp + "</div>";
		break;
	case 9:  // SITENAV
		temp = doSiteNav(phase);
		break;
	case 10:  // PAGENAV
		resultStr = doStrQuery("SELECT PageNav FROM Sites WHERE SiteID='"+siteid+"'",conn);
		if(resultStr.compareTo("N")==0){
			temp = " ";
			break;
		}else{
			temp = doPageNav();
			break;
		}
	case 11:  // CONTENTTYPE
		// Everything from position 7 of the layout, the content type letter.
		temp = pgLayout.substring(7);
		break;
	case 12:  // PAGEHEADER
		temp = "<h1>"+doStrQuery("SELECT SiteName FROM Sites WHERE SiteID='"+siteid+"'",conn)+"</h1>"+
		"<h2>"+doStrQuery("SELECT PageHeader FROM Pages WHERE SiteID='"+siteid+"' AND PageID='"+pageid+"'",conn)+
		"</h2>";
		break;
	case 13:  // PAGENAME
		temp = doStrQuery("SELECT PageName FROM Pages WHERE SiteID='"+siteid+"' AND PageID='"+pageid+"'",conn);
		break;
	case 14:  // SITENAME
		temp = doStrQuery("SELECT SiteName FROM Sites WHERE SiteID='"+siteid+"'",conn);
		break;
	case 15:  // CALENDAR
		Calendar now = Calendar.getInstance();
		int m = now.get(Calendar.MONTH);
		m = m + 1;
		int y = now.get(Calendar.YEAR);
		String calLink = "";
		resultStr = doStrQuery("SELECT Calendar FROM Sites WHERE SiteID='"+siteid+"'",conn);
		if(resultStr.compareTo("N")==0) {
			temp = " ";
			break;
		}
		// The calendar link appears only when the side navigation code is S; other layouts get an
		// empty string even when calendars are on.
		if("S".compareTo(pgLayout.substring(3,4))==0) {
			calLink = "<a class=\"Nav1\" href='cal-"+y+"-"+m+".htm' title='open calendar pages'>"+
				"<img src='../resources/mwp/nochild.gif' border=0 alt='No Children'> Calendar</a>";
		}
		temp = calLink;
		break;
	case 16:  // NEWLINE
		temp = newLine;
		break;
	case 17:  // SITENAV2
		temp = doSiteNav2(phase,"v","B");
		break;
	case 18:  // CONTENT
	    // Builds the page body from LayoutDefs rows named SECTION-LETTER, taking the letters at
	    // layout positions 0, 1, 3, 7 and 5, plus any LayoutID ending in *. Example: layout
	    // LYASBYBA selects LOGO-L, TOPNAV-Y, SIDENAV-S, CONTENT-A and BOTNAV-Y. Each row's Content
	    // keyword adds HTML in Sort, RowNum, ColNum order.
	    String [] sections = {"LOGO","TOPNAV","SIDENAV","CONTENT","BOTNAV"};
		doTag = "";
		int [] sectNums = {0,1,3,7,5};
	    String inQuery = "(";
		for(int i=0;i<sections.length;i++) {
			if(i>0) {
			  inQuery=inQuery+",";
			}
	    	inQuery=inQuery+"'"+sections[i]+"-"+pgLayout.substring(sectNums[i],sectNums[i]+1)+"'";
		}
	     inQuery = inQuery+")";
		query = "SELECT RowNum,ColNum,ColWidth,ColSpan,RowSpan,Content FROM LayoutDefs "+
		 "WHERE LayoutID IN "+inQuery+" OR LayoutID LIKE '%*' ORDER BY Sort,RowNum,ColNum";
		String lastRow = "0";
		String lastCol = "0";
		String thisRow = "";
		String thisCol = "";
		String content = "";
		String colspan = "";
		String width = "";
		// build layout based on template
	    ResultSet rsLayoutDef = doQuery(query,conn);
		try {
			while(rsLayoutDef.next()) {
				thisRow = rsLayoutDef.getString("RowNum");
				thisCol = rsLayoutDef.getString("ColNum");
				content = rsLayoutDef.getString("Content");
				width = rsLayoutDef.getString("ColWidth");
				colspan =  rsLayoutDef.getString("ColSpan");
				// Each keyword is tested on its own, so one row adds the output of every branch
				// its Content equals; unknown keywords add nothing.
				if(content.compareTo("sTable")==0) {
				  doTag = doTag + "<table class='pgframe' align='center'>"+newLine;
				}
				if(content.compareTo("eTable")==0) {
				  doTag = doTag + "</table>"+newLine;
				}
				if(content.compareTo("sRow")==0) {
				  doTag = doTag + "<tr valign='top'>"+newLine;
				}
				if(content.compareTo("eRow")==0) {
				  doTag = doTag +"</tr>"+newLine;
				}
				if(content.compareTo("sCol")==0) {
				  doTag = doTag + "<td class='pgcell' width='"+width+"' colspan="+colspan+">"+newLine;
				}
				if(content.compareTo("newCol")==0) {
				  doTag = doTag + "</td>"+newLine+
					"<td class='pgcell' width='"+width+"'  colspan="+colspan+">"+newLine;
				}
				if(content.compareTo("eCol")==0) {
				  doTag = doTag + "</td>"+newLine;
				}
				if(content.compareTo("begincontent")==0) {
				  doTag = doTag+newLine+"<div class='ContentArea'><table width='100%'>"+newLine;
				  lastCol = thisCol;
				  lastRow = thisRow;
				}
				if(content.compareTo("endcontent")==0) {
				  doTag = doTag+"</table></div>";
				}
				if(content.compareTo("logo")==0) {
				  doTag = doTag + "<div class='LogoArea'>";
				  resultStr = doStrQuery("SELECT SiteLogo FROM Sites WHERE SiteID='"+siteid+"'",conn);
				  if(resultStr.compareTo("none")==0){
						doTag = doTag + "</div>";
				  }else{
						doTag = doTag + "<img class='logo' alt='Site Logo' src='"+resultStr+"'";
						resultStr = doStrQuery("SELECT LogoH FROM Sites WHERE SiteID='"+siteid+"'",conn);
						doTag = doTag + " height="+resultStr;
						resultStr = doStrQuery("SELECT LogoW FROM Sites WHERE SiteID='"+siteid+"'",conn);
						doTag = doTag + " width="+resultStr+">";
						doTag = doTag + "</div>";
					}
				}
				if(content.compareTo("pageheader")==0) {
					doTag = doTag + "<div class='HeadArea'><h1>"+
					doStrQuery("SELECT SiteName FROM Sites WHERE SiteID='"+siteid+"'",conn)+"</h1>"+
					"<h2>"+
					doStrQuery("SELECT PageHeader FROM Pages WHERE SiteID='"+siteid+"' AND PageID='"+pageid+"'",conn)+
					"</h2></div>";
				}
				if(content.compareTo("topnav")==0) {
				  // Top and bottom navigation take their level code from layout positions 2 and 6.
				  doTag = doTag + doSiteNav2(phase,"h",pgLayout.substring(2,3));
				}
				if(content.compareTo("sidenav")==0) {
				  doTag = doTag + "<div class='NavArea'><br clear='left'>";
				  // Side navigation is the div list for S and a vertical menu using the level at
				  // position 4 for L; the opened NavArea div is closed by a separate eDiv row.
				  if("S".compareTo(pgLayout.substring(3,4))==0) {
					doTag = doTag+doSiteNav(phase);
				  }
				  if("L".compareTo(pgLayout.substring(3,4))==0) {
					doTag = doTag + doSiteNav2(phase,"v",pgLayout.substring(4,5));
				  }
				}
				if(content.compareTo("calendar")==0) {
					now = Calendar.getInstance();
					m = now.get(Calendar.MONTH)+1;
					y = now.get(Calendar.YEAR);
					resultStr = doStrQuery("SELECT Calendar FROM Sites WHERE SiteID='"+siteid+"'",conn);
					if((resultStr.compareTo("Y")==0 && "S".compareTo(pgLayout.substring(3,4))==0)) {
						doTag = doTag +newLine+
							"<div class='Nav1'><a class=\"Nav1\" href='cal-"+y+"-"+m+".htm' title='open calendar pages'>"+
							"<img src='../resources/mwp/nochild.gif' border=0 alt='No Children'> Calendar</a></div>";
					}
				}
				if(content.compareTo("pagenav")==0) {
					resultStr = doStrQuery("SELECT PageNav FROM Sites WHERE SiteID='"+siteid+"'",conn);
					if(resultStr.compareTo("Y")==0){
						doTag = doTag + doPageNav();
					}
				}
				if(content.compareTo("vAdmin")==0){
					String host = getParm("ServerHost");
					String port2 = ":"+getParm("ServerPort");
					if(port2.compareTo(":80")==0) port2 = "";
					// Phase r pages link to the dynamic version on the configured host. Phase l
					// pages link to the authoring JSP and the admin home. Other phases add nothing
					// here.
					if(phase=="r") {
						doTag = doTag + newLine+
						"<br clear='left'><br clear='left'>"+newLine+
						"<div class='NavHead'>Administration</div>"+
						"<div class='Admin1'><ul id='vMenu'>"+
						"<li><a class='PgNav' accesskey='d' "+
						"href='http://"+host+port2+"/mwp/"+siteid+"/"+pageid+".htm'>"+
						"Dynamic Mode</a></li>"+
						"</ul></div>";
					}
					if(phase=="l") {
						doTag = doTag + newLine+
						"<br clear='left'><br clear='left'>"+newLine+
						"<div class='NavHead'>Administration</div>"+
						"<ul id='vMenu'>"+newLine+
						"<li><a class='Admin1' accesskey='a' "+
						"href='/mwp/"+siteid+"/update/d"+pageid+".jsp"+
						"?siteid="+siteid+"&retpg="+pageid+	"' title='Enter Authoring Mode.'>"+
						"Authoring Mode</a></li>"+
						"<li><a class='Admin1' href='/mwp/Admin/home.htm?siteid="+siteid+"'"+
						" target=_blank title='Open Administration Page.'>Admin. Functions</a></li>"+
					    "</ul>";
					}
				}
				if(content.compareTo("hAdmin")==0){
					String host = getParm("ServerHost");
					String port2 = ":"+getParm("ServerPort");
					if(port2.compareTo(":80")==0) port2 = "";
					if(phase=="r") {
						doTag = doTag + "<li><a class='Nav1' accesskey='d' "+
						"href='http://"+host+port2+"/mwp/"+siteid+"/"+pageid+".htm'>"+
						"Dynamic Mode</a></li>"+
						"</ul>";
					}
					if(phase=="l") {
						doTag = doTag + "<li>&nbsp;Administration</li><ul>"+
						"<li><a class='Nav1' accesskey='a' "+
						"href='/mwp/"+siteid+"/update/d"+pageid+".jsp"+
						"?siteid="+siteid+"&retpg="+pageid+	"' title='Enter Authoring Mode.'>"+
						"Authoring Mode</a></li>"+
						"<li><a class='Nav1' href='/mwp/Admin/home.htm?siteid="+siteid+"'"+
						" target=_blank title='Open Administration Page'>Admin. Functions</a></li>"+
					    "</ul></ul>";
					}
					// In the horizontal form only the closing tag is written for phase w, so the
					// list the definitions opened is still closed.
					if(phase=="w") {
						doTag = doTag + "</ul>";
					}
				}
				if(content.compareTo("eDiv")==0) {
				  doTag = doTag + "</div>";
				}
				if(content.compareTo("eList")==0) {
				  doTag = doTag + "</ul>";
				}
				if(content.compareTo("botnav")==0) {
				  doTag = doTag+doSiteNav2(phase,"h",pgLayout.substring(6,7));
				}
				// String.matches tests the whole string, so only Content values exactly 345, 34,
				// 3, 4 or 5 insert content. The digits are the object levels doContent keeps.
				if(content.matches("345") || content.matches("34") ||
					content.matches("3") || content.matches("4") || content.matches("5")) {
    					doTag = doTag + "<div class='Content1'>" +
						doContent(content) + "</div>";
				}
				lastRow = thisRow;
				lastCol = thisCol;
			}
			rsLayoutDef.close();
		} catch (Exception e) {
			System.out.println("MWP:ERROR <mwp>content</mwp> building pages: "+e+" Page="+pageid);
		}
		// Appended after all definition rows, whatever they contained, and returned directly
		// instead of through temp.
		doTag = doTag + "</td></tr></table>"+newLine;
		return doTag;
	case 19:  // CONTENT3
		// The parameter lists the object levels to keep; for example, content3=4 renders only
		// level-4 objects.
		return doContent(thisParam);
	case 20:  // LAYOUT
		return pgLayout;
	case 21:  // TOPNAV
		// Position 1 of N turns top navigation off; otherwise position 2 gives the level code.
		if("N".compareTo(pgLayout.substring(1,2))==0) return "";
		return doSiteNav2(phase,"h",pgLayout.substring(2,3));
	case 22:  // SIDENAV
		// Position 3 chooses S for the div list, N for none, and anything else for a vertical menu
		// at the level from position 4.
		if("S".compareTo(pgLayout.substring(3,4))==0) return doSiteNav(phase);
		if("N".compareTo(pgLayout.substring(3,4))==0) return "";
		return doSiteNav2(phase,"v",pgLayout.substring(4,5));
	case 23:  // BOTNAV
		// Position 5 of N turns bottom navigation off; otherwise position 6 gives the level code.
		if("N".compareTo(pgLayout.substring(5,6))==0)  return "";
		return doSiteNav2(phase,"h",pgLayout.substring(6,7));
	case 24:  // CONTENTAREA
		// Content type A puts levels 3 to 5 in one column, B splits levels 3–4 and level 5, and
		// any other letter uses three columns, one per level.
		if("A".compareTo(pgLayout.substring(7))==0) {
			doTag = "<div class='Content1'>"+doContent("345")+"</div>";
		} else if("B".compareTo(pgLayout.substring(7))==0){
			doTag = "<div class='Content1'>"+doContent("34")+"</div>";
			doTag = doTag + "<div class='Content2'>"+doContent("5")+"</div>";
		} else {
			//  layout C
			doTag = "<div class='Content1'>"+doContent("3")+"</div>";
			doTag = doTag + "<div class='Content2'>"+doContent("4")+"</div>";
			doTag = doTag + "<div class='Content3'>"+doContent("5")+"</div>";
		}
		return doTag;
	}
	return temp;
}
//
private String doSiteNav2(String phase, String vh,String levTag){
	// Builds a ul menu of the site's pages: vh v for a vertical menu, h for a horizontal one
	// inside a tNavArea div. Outside phase d the menu is followed by calendar and site index
	// items. Only levTag A narrows the query, to level-1 pages; sLev is set but not read.
	String suffix="";
	String navType="";
	String prefix="";
	String relBase = "";
	int accessKey = 1;
	String access = "";
	String parms="";
	// Phase decides how links are formed. In phase d, page P2 links to
	// dP2.jsp?siteid=S1&retpg=<current page>; in phase l to P2.htm; in r and w to P2 with the page
	// extension.
	if(phase.compareTo("r")==0 ){
		prefix = ""; 
		suffix = "."+ext;
		relBase = "../";
		parms = "";
	}else if(phase.compareTo("d")==0) {
		prefix = "d"; 
		suffix = ".jsp";
		relBase = "/mwp/";
		parms = "?siteid="+siteid+"&retpg="+pageid;
	}else if(phase.compareTo("l")==0) {
		prefix = "";
		suffix = ".htm";
		relBase = "/mwp/";
		parms = "";
	}else if(phase.compareTo("w")==0) {
		prefix = "";
		suffix = "."+ext;
		relBase = "../";
		parms = "";
	} 
	String sLev="";
	String eLev="";
	if(levTag.compareTo("A")==0){
		sLev = "1";
		eLev = "1";
	}
	if(levTag.compareTo("B")==0){
		sLev = "1";
		eLev = "3";
	}
	if(levTag.compareTo("C")==0){
		sLev = "2";
		eLev = "3";
	}
	String query="";
	query = "SELECT NavType FROM Sites WHERE SiteID = '" +siteid+"'";
	navType = doStrQuery(query, conn);
	query = "SELECT PageID,PageName,PageLevel,HasChild,PageHeader,Parent,GrandParent FROM Pages "+
			"WHERE SiteID='" +siteid+ "'";
	// A collapsed vertical menu selects only top-level pages, the current page, its parent,
	// siblings and children, and the pages under its grandparent.
	if(navType.compareTo("Collapsed")==0 && vh.compareTo("v")==0 ){
		query = query	+" AND ((PageLevel=1) OR (PageID='"+pageid+"')"+
			" OR (Parent='"+pageid+"') OR (Parent='"+parent+"') OR (PageID='"+parent+"')"+
			" OR (Parent='"+grand+"')"+
			" OR (GrandParent>'0' AND Parent='"+grand+"'))";
	} 
	if(eLev.compareTo("1")==0 ) query = query + " AND PageLevel=1";
	query = query + " ORDER BY PageOrder"; 
	String doSiteNav="";
	//
	// determine level of list tag
	int lastLev = 0;
	int listLev = 1;
	// 
	ResultSet rs = doQuery(query,conn);
	//
	if(vh.compareTo("h")==0) doSiteNav = "<div class='tNavArea'>";
	doSiteNav = doSiteNav +newLine+
	    "<ul id='"+vh+"Menu'>";
    try { 
		while(rs.next()) {
			String pgid = rs.getString(1);
			String pgname = rs.getString(2);
			int lev = rs.getInt(3);
			String pgHead = rs.getString(5);
			String hasChild = rs.getString(4);
			String thisParent = rs.getString(6);
			access = "";
			// Only the first nine level-1 pages get accesskeys 1 to 9; the first also gets id
			// sitenav as a skip target.
			if(lev==1 && accessKey<10){
				access =" accesskey='"+accessKey+"' ";
				if(accessKey==1)access+=" id='sitenav' ";
				accessKey++;
			}
			if(lastLev==0)lastLev = lev;
			// The class attribute is left unclosed so Sel can be appended; the closing quote is
			// written with the link.
			String styleClass = "class='Nav"+lev;
			String childMark = "";
			// child markers
				if(vh.compareTo("v")==0){
					if(hasChild.compareTo("Y")==0){
						childMark = "&nbsp;<img src='"+relBase+
						"resources/mwp/collapsed.gif'"+
						" border=0 alt='page has children'>";
					} else {
						childMark = "&nbsp;<img src='"+relBase+
						"resources/mwp/nochild.gif'"+
						" border=0 alt='page has no children'>";
					}
				}
				if(vh.compareTo("h")==0){
					if(hasChild.compareTo("Y")==0){
						childMark = "&#187;";
					} else {
						childMark = "";
					}
				}
			// open or close nested lists
			if((lev > lastLev
				&& (navType.compareTo("Collapsed")!=0 &&
				thisParent.compareTo(pageid)!=0 &&
				thisParent.compareTo(parent)!=0 &&
				thisParent.compareTo(grand)!=0 &&
				grand.compareTo(pgid)!=0 &&
				pgid.compareTo(pageid)!=0 &&
				pgid.compareTo(parent)!=0 &&
				pgid.compareTo(grand)!=0))
				|| (lev>lastLev && vh.compareTo("h")==0)){
				doSiteNav = doSiteNav + newLine+"<ul>";
				lastLev = lev;
				listLev++;
			}
			// At most one nested list is closed per row, and none in collapsed mode, even if the
			// level drops by two.
			if(lev < lastLev && listLev>1
				&& navType.compareTo("Collapsed") !=0 ){
				doSiteNav = doSiteNav + newLine + "</ul>";
				listLev--;
				lastLev = lev;
			}
			lastLev = lev;
			// mark selected page
			if(pgid.compareTo(pageid)==0)
				styleClass = styleClass + "Sel";
			if(pgid.compareTo(parent)==0 && vh.compareTo("h")==0)
				styleClass = styleClass + "Sel";
			if(pgid.compareTo(grand)==0 && vh.compareTo("h")==0)
				styleClass = styleClass + "Sel";
			// start list item
			doSiteNav = doSiteNav+
			    newLine+
				"<li><a "+access+styleClass+"' "+
				"href='"+
			    prefix+pgid+suffix+parms+"' title='"+pgHead+
			    "'> ";
			// add child marker
			if(vh.compareTo("v")==0){
				doSiteNav = doSiteNav+
				childMark+" "+pgname+"</a></li>";
			}else{
				doSiteNav = doSiteNav+
				pgname+" "+childMark+"</a></li>";
			}
		}
		rs.close();
		// end all nested lists
		if(listLev>1){
			doSiteNav = doSiteNav + "</ul>";
			listLev--;
		}
		if(listLev>1){
			doSiteNav = doSiteNav + "</ul>";
			listLev--;
		}
		// Dynamic pages get no calendar or site index items.
		if(phase.compareTo("d")!=0) doSiteNav = doSiteNav + doCalLink(vh);
		if(phase.compareTo("d")!=0) doSiteNav = doSiteNav + doMapLink(vh);
    } catch (Exception e) {
    	System.out.println("MWP:doSiteNav FAILED: "+pageid+"="+e);
    }
	return doSiteNav;
}
//
private String doSiteNav(String phase){
	// Builds the div-based side navigation, with one div and link per page and accesskeys for the
	// first nine level-1 pages. In collapsed mode each link gets an image showing whether the page
	// has children. relBase for phase d climbs two folders because dynamic pages sit inside the
	// update folder.
	String suffix="";
	String navType="";
	String query="";
	String prefix="";
	String relBase = "";
	int accessKey = 1;
	String access = "";
	String parms="";
	if(phase.compareTo("r")==0 ){
		prefix = ""; 
		suffix = "."+ext;
		relBase = "../";
		parms = "";
	}else if(phase.compareTo("d")==0) {
		prefix = "d"; 
		suffix = ".jsp";
		relBase = "../../";
		parms = "?siteid="+siteid+"&retpg="+pageid;
	}else if(phase.compareTo("l")==0) {
		prefix = "";
		suffix = ".htm";
		relBase = "/mwp/";
		parms = "";
	}else if(phase.compareTo("w")==0) {
		prefix = "";
		suffix = "."+ext;
		relBase = "../";
		parms = "";
	} 
	query = "SELECT NavType FROM Sites WHERE SiteID = '" +siteid+"'";
	navType = doStrQuery(query, conn);
	query = "SELECT PageID,PageName,PageLevel,HasChild,"+
	    "PageHeader FROM Pages WHERE SiteID='"+siteid+"'";
	// Collapsed mode applies the same branch filter as the vertical menu in doSiteNav2.
	if(navType.compareTo("Collapsed")==0 ){
		query = query	+" AND ((PageLevel=1) OR (PageID='"+pageid+"')"+
			" OR (Parent='"+pageid+"') OR (Parent='"+parent+"') OR (PageID='"+parent+"')"+
			" OR (Parent='"+grand+"')"+
			" OR (GrandParent>'0' AND Parent='"+grand+"'))";
	}
	query = query + " ORDER BY PageOrder"; 
	String doSiteNav = "<br clear='left'>"+
	    "<div class='NavHead'  id='sitenav'>Site Navigation</div>"+ 
	    "<br clear='left'>";
	ResultSet rs = doQuery(query,conn);
    try { 
		while(rs.next()) {
			String pgid = rs.getString(1);
			String pgname = rs.getString(2);
			int lev = rs.getInt(3);
			String pgHead = rs.getString(5);
			access = "";
			if(lev==1 && accessKey<10){
				access =" accesskey='"+accessKey+"' ";
				accessKey++;
			}
			String hasChild = rs.getString(4);
			String styleClass = "class='Nav"+lev;
			String childMark = "";
			if(navType.compareTo("Collapsed")==0){
				if(hasChild.compareTo("Y")==0){
					childMark = "<img src='"+relBase+
					"resources/mwp/collapsed.gif' border=0 alt='page has children'>";
				} else {
					childMark = "<img src='"+relBase+
					"resources/mwp/nochild.gif' border=0 alt='page has no children'>";
				}
				// Because && binds tighter than ||, the expanded image always marks the current
				// page and its parent, but marks the grandparent only when it has children.
				if(pgid.compareTo(pageid)==0 || 
					pgid.compareTo(parent)==0 ||
					pgid.compareTo(grand)==0 &&
					hasChild.compareTo("Y")==0)
					childMark = 
					"<img src='"+relBase+
					"resources/mwp/expanded.gif' border=0 alt='next link is child page'>";
			}
			if(pgid.compareTo(pageid)==0)
				styleClass = styleClass + "Sel";
			doSiteNav = doSiteNav+
			    "<div "+styleClass+"'>"+
				"<a "+access+styleClass+"' "+
				"href='"+
			    prefix+pgid+suffix+parms+"' title='"+pgHead+
			    "'> "+childMark+" "+pgname+"</a></div>";
		}
		rs.close();
    } catch (Exception e) {
    	System.out.println("MWP:doSiteNav FAILED: "+pageid+"="+e);
    }
	// Dynamic pages get no site index link.
	if(phase.compareTo("d")!=0)
		doSiteNav = doSiteNav + 
			"<div class='Nav1'><a class='Nav1' href='sitemap.htm?siteid="+siteid+"' title='Open the Website Index.'>"+
			"<img src='../resources/mwp/nochild.gif'"+
			" border=0 alt='No Children'>"+
			" Website Index</a></div>";
	return doSiteNav;
}
//
private String doPageNav() {
	// Lists the current page's objects as in-page anchor links. Objects whose header is NONE in
	// any case, or starts with [, are left out; the content builders print those without an id
	// heading, so every link here has a matching target.
	String query = "Select ObjectType,ObjectID,ObjectHeader FROM PageObjects"+
		" Where SiteID='"+siteid+"' AND PageID='"+pageid+"' ORDER BY ObjectOrder";
	String doPageNav = newLine+"<br clear='left'><br clear='left'>"+newLine+
		"<div class='NavHead' id='pagenav'>Page Navigation</div>";
	doPageNav = doPageNav +
	    "<div class='PgNav'><ul id='vMenu'>";
	try {
		ResultSet rs = doQuery(query,conn);
		while (rs.next()) {
			String objTyp = rs.getString(1);
			String objID = rs.getString(2);
			String objHd = rs.getString(3);
			if("NONE".compareTo(objHd.toUpperCase())!=0 && !objHd.startsWith("[")) 
					doPageNav = doPageNav +
			    		newLine+"<li><a class='PgNav' href='#"+objID+
			    		"' title='skip to "+objTyp+" section entitled ("+objHd+
			    		") on this page.'>"+objHd+"</a></li>";
		}
		rs.close();
		doPageNav = doPageNav +
			"</ul></div>";
	}
	catch(Exception e){
		System.out.println("MWP:ERROR:doSiteNav - "+e);
	}
	return doPageNav;
}
//
private String doContent(String param){
	// An empty parameter means levels 3, 4 and 5. An object is kept when its ObjectLev text occurs
	// in param, so param 34 keeps levels 3 and 4. Dispatch is by ObjectType, and unknown types add
	// nothing.
	if(param.compareTo("")==0) param = "345";
	String query = "Select ObjectType,ObjectID,ObjectHeader,ObjectLev FROM PageObjects"+
		" Where SiteID='"+siteid+"' AND PageID='"+pageid+"' ORDER BY ObjectOrder";
	String doContent = ""; 
	try {
		ResultSet rs = doQuery(query,conn);
		while (rs.next()) {
			String objType = rs.getString(1);
			String objID = rs.getString(2);
			String objHd = rs.getString(3);
			String objLev = rs.getString(4);
			if(param.indexOf(objLev)>=0) {
				if(objType.compareTo("Text")==0)
					doContent = doContent + doText(objID,objHd,objLev);
				if(objType.compareTo("LinkList")==0)
					doContent = doContent + doLinkSet(objID,objHd,objLev);
				if(objType.compareTo("Image")==0)
					doContent = doContent + doImage(objID,objHd,objLev);
				if(objType.compareTo("Table")==0)
					doContent = doContent + doTable(objID,objType,objHd,objLev);
				if(objType.compareTo("Cal")==0)
					doContent = doContent + doCalendar(objID,objType,objHd,objLev);
			}
		}
		rs.close();
	}
	catch(Exception e){
		System.out.println("MWP:ERROR:doContent - "+e);
	}
	return doContent;
}
//
private String doText(String objid,String objHd,String objLev){
	// Renders a Text object as a heading at level ObjectLev, with the object id as anchor,
	// followed by the content in a div. The div's class joins lev, the level and the content type
	// letter, for example lev3A.
	String query = "SELECT TextContent FROM TextObjects WHERE ObjectID='"+objid+"'";
	String doText = "";
	try {
		ResultSet rs = doQuery(query,conn);
		while (rs.next()) {
			String content = rs.getString(1);
			if("NONE".compareTo(objHd.toUpperCase())!=0 && !objHd.startsWith("[")) 
				doText = "<h"+objLev+" id='"+objid+"'>"+objHd+
					"</h"+objLev+">";
			else 
				doText = "<br>";
			doText = doText+"<div class='lev"+objLev+pgLayout.substring(7)+"'>";
			// !text! becomes bold, line breaks become <br>
			content = content.replaceAll("(!)([^!\n]+)(!)","<strong>$2</strong>");
			// CRLF is replaced first so it becomes one <br> rather than two.
			content = content.replaceAll("\r\n","<br>");
			content = content.replaceAll("\n","<br>");
			content = content.replaceAll("\r","<br>");
			// Two spaces after a period stay visible as non-breaking spaces.
			content = content.replaceAll("\\.  ",".&nbsp;&nbsp;");
			// Lists run after newlines have become <br>, because doList finds list lines by the
			// <br> before their marker. A period gives bullets and # gives numbers.
			content = doList(content,objLev,".");
			content = doList(content,objLev,"#");
			content = content+"</div>";
			doText = doText+content;
		}
		rs.close();
	}
	catch(Exception e){
		System.out.println("MWP:ERROR:doText - "+e);
	}
	return doText;
}
//
private String doLinkSet(String objid,String objHd,String objLev){
	String doLinkSet = "";
	// Renders a LinkList object as a ul of links in LinkOrder. A non-empty description is the link
	// title and is also shown after a dash.
	String query= "SELECT Links.LinkURL, Links.LinkText, Links.LinkDescription FROM LinkSets INNER JOIN Links"+
		" ON LinkSets.LinkID = Links.LinkID WHERE LinkSets.ObjectID='"+objid+
		"' ORDER BY Links.LinkOrder" ;
	if("NONE".compareTo(objHd.toUpperCase())!=0 && !objHd.startsWith("[")) 
		doLinkSet = "<h"+objLev+" id='"+objid+"'>"+objHd+
		"</h"+objLev+">";
	else 
		doLinkSet = "";
	doLinkSet = doLinkSet + "<ul>";
	try {
		ResultSet rs = doQuery(query,conn);
		while(rs.next()){
			String url = rs.getString(1);
			String linktext = rs.getString(2);
			String desc = rs.getString(3);
			String aDash = " - ";
			// An empty description drops the dash so the item does not end in a stray " - ".
			if(desc.compareTo("")==0) aDash = " ";
			doLinkSet = doLinkSet + "<li class='lev"+objLev+pgLayout.substring(7)+
				"'><a class='Links' href='"+
				url+"' title='"+desc+"'>"+linktext+"</a>"+aDash+desc+"</li>";
		}
		rs.close();
		doLinkSet = doLinkSet + "</ul>";
	}
	catch (Exception e) {
		System.out.println("MWP:ERROR:doLinkSet - "+e);
	}
	return doLinkSet;
}
//
private String doImage(String objid,String objHd,String objLev){
	String doImage = "";
	// Renders each image of an Image object as a linked img inside an aligned div, followed by its
	// description and a clearing break. For center alignment the img gets no align attribute,
	// leaving centering to the div.
	String query = "SELECT ImageFile, ImageHeight, ImageWidth,AltText, ImageAlign, Description, ImageOrder"+
				" FROM ImageSets INNER JOIN Images ON ImageSets.ImageID = Images.ImageID"+
				" WHERE ImageSets.ObjectID='"+objid+ "' ORDER BY Images.ImageOrder";
	if("NONE".compareTo(objHd.toUpperCase())!=0 && !objHd.startsWith("[")) 
		doImage = "<h"+objLev+" id='"+objid+"'>"+objHd+
		"</h"+objLev+">";
	else 
		doImage = "<br>";
	try {
		ResultSet rs = doQuery(query,conn);
		while(rs.next()){
			String url = rs.getString(1);
			String align = rs.getString(5);
			doImage = doImage +
				"<div class='lev"+objLev+pgLayout.substring(7)+"' align="+align+">" +
				"<a href='"+url+"'>"+
				"<img class='image' src='"+url;
			if(align.compareTo("center")!=0) doImage = doImage + "' align='"+align;
			doImage = doImage + 
				"' height="+rs.getString(2)+" width="+rs.getString(3)+
				" alt='"+rs.getString(4)+"'></a>";
			doImage = doImage + rs.getString(6)+"</div>";
			doImage = doImage +"<br clear='all'>";
		}
		rs.close();
		// !text! becomes bold, line breaks become <br>
		doImage = doImage.replaceAll("(!)([^!\n]+)(!)","<strong>$2</strong>");
		doImage = doImage.replaceAll("\r\n","<br>");
		doImage = doImage.replaceAll("\n","<br>");
		doImage = doImage.replaceAll("\r","<br>");
		doImage = doImage.replaceAll("\\.  ",".&nbsp;&nbsp;");
		doImage = doList(doImage,objLev,".");
		doImage = doList(doImage,objLev,"#");
	}
	catch (Exception e) {
		System.out.println("MWP:ERROR:doImageSet - "+e);
	}
	return doImage;
}
//
private String doTable(String objid,String objtype,String objHd,String objLev){
	// Renders a Table object. It reads the column count, caption and summary, writes header cells
	// from TableDefs, then writes rows from a table named Table plus the object id, with columns
	// COL1 to COLn.
	String doTable="";
	String temp = "";
	// Slots 1 to 10 hold per-column types, matching colSeq, so a table is described by at most ten
	// columns.
	String[] colTypes = {"","","","","","","","","","",""};
	String scope = "";
	String query="SELECT TableName,NumCols,Caption,TableSummary FROM Tables"+
				" WHERE ObjectID='"+objid+"'";
	try {
	ResultSet rs = doQuery(query,conn);
	rs.next();
	int numCols = rs.getInt(2);
	String caption = rs.getString(3);
	String summary = rs.getString(4);
	rs.close();
	// open table
	if("NONE".compareTo(objHd.toUpperCase())!=0 && !objHd.startsWith("[")) 
		doTable = "<h"+objLev+" id='"+objid+"'>"+objHd+
		"</h"+objLev+">"+newLine;
	else 
		doTable = "<br>";
	doTable = doTable +
	    "<div class='lev"+objLev+pgLayout.substring(7)+"'><table class='Table' "+
		"summary='"+summary+"' title='"+summary+"'> <caption class='caption'>"+
		caption+"</caption>"+newLine;
	// define columns headers
	doTable = doTable + "<tr>"+newLine;
	query = "SELECT ColNum, ColLabel, ColWidth, ColType, ColAbbrv, ColSeq "+
		"FROM TableDefs WHERE ObjectID='"+objid+"' ORDER BY ColNum";
	int nCol = 1;
	String[] colSeq = {"","","","","","","","","","",""};
	ResultSet rs2 = doQuery(query,conn);
	while (rs2.next()) {
		String colLabel = rs2.getString(2);
		int colWidth = rs2.getInt(3);
		colTypes[nCol] = rs2.getString(4);
		String colAbbr = rs2.getString(5);
		colSeq[nCol] = rs2.getString(6);
		temp = "<th class='th' width="+colWidth+
			" scope='col' abbr='"+colAbbr+"'"+">"+
			colLabel+"</th>";
	    doTable = doTable + temp+newLine;
		nCol++;
	}
	rs2.close();
	// end row
	doTable = doTable + "</tr>"+newLine;
	// get table rows
	query = "SELECT COL1";
	// Example: numCols 3 and object id 7 give SELECT COL1,COL2,COL3 FROM Table7 ORDER BY COL1,
	// followed by the ColSeq text of column 1.
	for (int i = 2;  i <= numCols;  i++)
		query = query+",COL"+i;
	query = query+ " FROM Table"+ objid+" ORDER BY COL1 "+
    colSeq[1];
	ResultSet rs3 = doQuery(query,conn);
	while (rs3.next()) {
		// start row
		doTable = doTable + "<tr>"+newLine;
		//
		for (int ii = 1;  ii <= numCols;  ii++) {
			String content = rs3.getString(ii);
			// The first cell of each row is marked with scope row so it acts as the row header.
			if (ii == 1) 
				scope = " scope='row'";
			else
				scope = "";
			// Link columns hold a link id that doLink turns into an anchor; other columns are
			// printed as stored.
			if(colTypes[ii].compareTo("Link")==0) 
				doTable = doTable + "<td class='td'"+scope+">"+doLink(content,objLev)+"</td>"+newLine;
			else {
				temp = "<td class='td'"+scope+">"+content+"</td>";			
	    		doTable = doTable + temp+newLine;
			}
		}
		// end row
		doTable = doTable + "</tr>"+newLine;
	}
	rs3.close();
	// end all
	doTable = doTable + "</table></div>"+newLine;
    } catch (Exception e) {
		System.out.println("MWP:ERROR:doTable - "+e);
	}
	return doTable;
}
//
private String doLink(String linkid,String objLev){
	String doLink = "";
	// The link id is placed unquoted in the query, so the cell must hold a number. A failed lookup
	// returns an empty string.
	String query = "SELECT LinkURL,LinkText,LinkDescription FROM Links WHERE LinkID="+linkid;
	try {
		ResultSet rs = doQuery(query,conn);
		rs.next();
		String url = rs.getString(1);
		String linktext = rs.getString(2);
		String linkdesc = rs.getString(3);
		rs.close();
		doLink = "<a class='Links' href='"+url+"' title='"+linkdesc+"'>"+linktext+"</a>";
	}
	catch(Exception e){
		System.out.println("MWP:ERROR:doLink - "+e);
	}
	return doLink;
}
//
private String doList(String content,String objLev,String typ) {
	// Turns lines beginning with typ after a <br> into nested lists, where the length of the
	// marker run gives the depth. Example for a period: "<br>.a<br>..b<br>c" becomes "<ul
	// class='list'><li>a</li><ul class='list'><li>b</li></ul></ul><br>c".
	String doList = "";
	// lines starting with typ become list items; repeated typ chars give the nesting level
	String listTag = "<br>"+typ;
	String tagStart = "";
	String tagEnd = "";
	String temp = "";
	int sIndex = 0;
	int eTag = 0;
	int xTag = 0;
	int lastLev = 0;
	int thisLev = 0;
	int sTag = 0;
	int nloop = 0;
	// A leading marker gets a <br> so the first line is found by the same <br>-marker search as
	// the rest.
	if(content.startsWith(typ)) content = "<br>"+content;  
	// A trailing marker gets a space so the marker-run scan always has a next character to read.
	if(content.endsWith(typ)) content = content + " ";
	if(typ.compareTo(".")==0) {
		tagStart = "<ul class='list'>";
		tagEnd = "</ul>";
	}else{
		tagStart = "<ol class='list'>";
		tagEnd = "</ol>";
	}
	sTag = content.indexOf(listTag, sIndex);
	if(sTag != -1){
		doList = doList + content.substring(sIndex, sTag);
		// list loop :  convert marked lines to list items
		nloop = 0;
		// Each pass handles one marker line: it measures the depth, opens or closes lists, then
		// copies the item text up to the next <br>.
		while (sTag != -1 && nloop < 1000) {
			// get number of listTag in a row
			eTag = sTag + 5;
			temp = content.substring(eTag, eTag+1);
			while(temp.compareTo(typ) == 0){
				eTag = eTag + 1;
				temp = content.substring(eTag, eTag+1);
			}
			// thisLev counts marker characters: sTag+4 is the first marker and eTag the first
			// non-marker, so <br>.. gives 2.
			thisLev = eTag-(sTag+4);
			if(thisLev > lastLev) {
				doList = doList + tagStart;
			}
			// A shallower line closes one list per level it rises.
			while(thisLev < lastLev) {
				doList = doList+"</li>" + tagEnd;
				lastLev = lastLev - 1;
			}
			doList = doList+"<li>";
			// set start of next tag search to end of tag
			sIndex = eTag;
			// find next html tag
			xTag = content.indexOf("<br>", sIndex);
			// no more html tags found - get rest of string and exit
			if(xTag==-1) {
				doList = doList + content.substring(sIndex)+"</li>";
				sIndex = -1;
				sTag = -1;
			} else {
				// more html tags - get to end of tag (not including <br>)
				doList = doList + content.substring(sIndex, xTag)+"</li>";
				// set sindex to end of tag
				sIndex = sIndex + (xTag - sIndex) - 1;
				// search for next list tag
				sTag = content.indexOf(listTag, xTag);
			}
			// set up for possible indent - save this level and position
			xTag = content.indexOf("<br>", sIndex);
			// When a plain <br> line comes before the next marker, all open lists are closed and
			// the plain text up to that marker is copied.
			if(xTag < sTag) {
				while(thisLev > 0){
					doList = doList + tagEnd;
					thisLev = thisLev - 1;
				}
				doList = doList + content.substring(sIndex, sTag);
			}
			lastLev = thisLev;
		}
		// Closes whatever lists are still open after the last marker line.
		while(thisLev > 0){
			doList = doList + tagEnd;
			thisLev = thisLev - 1;
		}
		// get rest of the page - if sIndex -1 there is not more
		if(sIndex >= 0) {
			temp = content.substring(sIndex+1);
			doList = doList + temp;
		}
		// strip beginning break - to prevent empty paragraph
		if(doList.startsWith("<br>")) doList = doList.substring(4);
		return doList;
	}
	// With no marker lines the text is returned unchanged.
	return content;
}
//
private String doCalendar(String objid,String objtype,String objHd,String objLev){
	// Only live pages (phase l) get the JSP include that renders the calendar at request time.
	// Other phases output just the heading or the break.
	String doCalendar = "";
	if("NONE".compareTo(objHd.toUpperCase())!=0 && !objHd.startsWith("[")) 
		doCalendar = "<h"+objLev+" id='"+objid+"'>"+objHd+
		"</h"+objLev+">";
	else 
		doCalendar = "<br>";
	if(phase.compareTo("l")==0) {
		doCalendar = doCalendar+"<jsp:include page=\"/Calendar.jsp\" >"+
		"<jsp:param name=\"siteid\" value=\""+siteid+"\"/>"+
		"<jsp:param name=\"pageid\" value=\""+pageid+"\"/>"+
		"<jsp:param name=\"objlev\" value=\""+objLev+"\"/>"+
		"</jsp:include>";
	}
	return doCalendar;
}
//
private String doCalLink(String vh) {
	// Links to the current month's page, since Calendar.MONTH is zero-based and 1 is added; in
	// March the link is cal-YEAR-3.htm. Returns a single space when the site's Calendar flag is N.
	Calendar now = Calendar.getInstance();
	int m = now.get(Calendar.MONTH);
	m = m + 1;
	int y = now.get(Calendar.YEAR);
	String calLink = "";
	String resultStr = doStrQuery("SELECT Calendar FROM Sites WHERE SiteID='"+siteid+"'",conn);
	if(resultStr.compareTo("N")==0) return " ";
	if(vh.compareTo("v")==0){
		calLink = newLine+"<li><a class='Nav1' href='cal-"+y+"-"+m+".htm' title='open calendar pages'>"+
		"&nbsp;<img src='../resources/mwp/nochild.gif' border=0 alt='No Children'> Calendar</a></li>";
	}else{
		calLink = newLine+"<li><a class='Nav1' href='cal-"+y+"-"+m+".htm' title='open calendar pages'>"+
		"Calendar</a></li>";
	}
	return calLink;
}
//
private String doMapLink(String vh) {
	// Adds a Site Index item; only the vertical form gets accesskey m and the no-children image.
	String mapLink = "";
	if(vh.compareTo("v")==0){
		mapLink = newLine+"<li><a class='Nav1' accesskey='m' href='sitemap.htm?siteid="+siteid+"' title='Open the Site Index.'>"+
		"&nbsp;<img src='../resources/mwp/nochild.gif' border=0 alt='No Children'> Site Index</a></li>";
	}else{
		mapLink = newLine+"<li><a class='Nav1' href='sitemap.htm?siteid="+siteid+"' title='Open the Site Index.'>"+
		"Site Index</a></li>";
	}
	return mapLink;
}
//
private void writeFile(String outStream,String fname) {
	// Writes the whole string as UTF-8, replacing any existing content. The parent folder must
	// already exist; for page files, chkDirs creates the site folders first. Failures are only
	// logged with the file name.
	try {
		File path = new File(fname);
	 	// create file if it does not exist
		if(!path.exists()) path.createNewFile();	
		BufferedOutputStream bufStream = 
				new BufferedOutputStream(new FileOutputStream(fname));
		bufStream.write(outStream.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		bufStream.close();		
	}
	catch(Exception e) { System.out.println("OUTPUT TO FILE FAILED: "+fname);}
}
//
private String chkDirs(){
	// Checks that both roots exist, then creates missing folders for each site. Under mwpPath it
	// creates the page folder and its resources. Under appPath it creates the live folder, the
	// update folder and resources, and for web sites the Web-side folder and its resources. mkdir
	// makes one level, so parents are created before children in this order. Returns OK or NG.
	File path = new File(mwpPath);
    if(!path.exists()) {
		System.out.println("chkDirs: The MyWorld Pages directory does not exist.");
		return "NG";
    }
	path = new File(appPath);
    if(!path.exists()) {
		System.out.println("chkDirs: The Server application directory does not exist.");
		return "NG";
    }
	// check directory names for all sites in the table
	String query = "SELECT SiteID,WebApp FROM Sites";
	ResultSet sites = doQuery(query,conn);
	try {
		while(sites.next()) {
			String site = sites.getString("SiteID");
			String webApp = sites.getString("WebApp");
			// main pages folder
			path = new File(mwpPath+site);
			if(!path.exists()) {
				path.mkdir();
				System.out.println("MWP: CREATED DIRECTORY: "+path.getPath());
			}
			// resource folder for main pages folder
			path = new File(mwpPath+site+"/resources");
			if(!path.exists()) {
				path.mkdir();
				System.out.println("MWP: CREATED DIRECTORY: "+path.getPath());
			}
			// app folder for site live pages
			path = new File(appPath+site);
			if(!path.exists()) {
				path.mkdir();
				System.out.println("MWP: CREATED DIRECTORY: "+path.getPath());
			}
			// folder for update pages
			path = new File(appPath+site+"/"+updateDir);
			if(!path.exists()) {
				path.mkdir();
				System.out.println("MWP: CREATED DIRECTORY: "+path.getPath());
			}
			// resource folder for live pages
			path = new File(appPath+site+"/resources");
			if(!path.exists()) {
				path.mkdir();
				System.out.println("MWP: CREATED DIRECTORY: "+path.getPath());
			}
			if(webApp.compareTo("Y")==0){
				// web folder for site public pages
				int len = appPath.length();
				path = new File(appPath.substring(0,len-1)+"Web/"+site);
				if(!path.exists()) {
					path.mkdir();
					System.out.println("MWP: CREATED DIRECTORY: "+path.getPath());
				}
				// resource folder for public pages
				path = new File(appPath.substring(0,len-1)+"Web/"+site+"/resources");
				if(!path.exists()) {
					path.mkdir();
					System.out.println("MWP: CREATED DIRECTORY: "+path.getPath());
				}
			}
		}
		sites.close();
	}catch(Exception e){
		System.out.println("MWP: chkDir: Error checking site directories="+path.getPath()+"Error="+e);
		return "NG";
	}
	return "OK";
}
//
private String rdCntlFile(String cntlID, String phase,String suffix) {
	// Reads appPath plus cntlID, phase and suffix, for example Layout-R.htm, ending every line
	// with CRLF whatever the file used. Returns null when the file cannot be read. The phase
	// parameter shadows the field and here is only the file-name letter.
	File path = new File(appPath+cntlID+phase+suffix);
	try {
		FileReader fileRdr = new FileReader(path);
		BufferedReader buff = new BufferedReader(fileRdr);
		String cntlStr = "";
	    String line;
	  	while((line = buff.readLine()) != null) {
			cntlStr = cntlStr+line+newLine;
	    }
		buff.close();
		return cntlStr;
	}catch(Exception e) {
		System.out.println("MWP:Error reading control file: "+path);
		return null;
	}
}
//
private String getParm(String parmKey){
	// Reads one value from the Parms table; a missing key gives null through doStrQuery.
	String query = "SELECT ParmValue FROM Parms WHERE ParmKey ='"+parmKey+"'";
	return doStrQuery(query,conn);
}
//
private ResultSet doQuery(String query,Connection conn){
	// Returns an open ResultSet, or null if preparation or execution fails. closeOnCompletion
	// closes the statement when the result set is closed, so each caller must close the result set
	// it gets.
	ResultSet rs = null;
	try {
		PreparedStatement pstmt = conn.prepareStatement(query);
		pstmt.closeOnCompletion();
	  	rs = pstmt.executeQuery();
	}
	catch(Exception e) {
		System.out.println("ERROR IN doQuery="+e);
	}
	return rs;
}
//
private int doUpdate(String query,Connection conn){
	// Returns the number of rows changed, or 0 after a logged failure.
	int count = 0;
	try {
		PreparedStatement pstmt = conn.prepareStatement(query);
	  	count = pstmt.executeUpdate();
		pstmt.close();
	}
	catch(Exception e) {
		System.out.println("ERROR IN doUpdate="+e);
	}
	return count;
}
//
private String doStrQuery(String query,Connection conn){
	// Returns the first column of the first row, or null when there is no row or the query fails.
	// Closing the statement also closes its result set.
	try {
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(query);
		rs.next();
  	    String answer = rs.getString(1);
		stmt.close();
		return answer;
	}
	catch(Exception e) {
		System.out.println("MWP:doStrQuery: "+e);
		System.out.println("MWP:query="+query);
		return null;
	}
}
//
private void doResequence(int isOrder,int sbOrder,int i,int n,int[] isArray,String pgid) {
	// Gives page pgid the order sbOrder. It first moves every other page of the site at or above
	// sbOrder up by 10. It then mirrors that shift in isArray for positions after i, so
	// chkSequence compares later pages against their new orders.
	String query = "UPDATE Pages SET PageOrder = PageOrder + 10 Where SiteID = '"+
		siteid+"' AND PageOrder >= "+sbOrder+
		" AND PageID <> '"+pgid+"'";
	doUpdate(query, conn);
	for(int ii=i+1;ii<n;ii++){
		isArray[ii]+=10;
	}
	query = "UPDATE Pages SET PageOrder = "+sbOrder+
		" Where SiteID = '"+siteid+
		"' AND PageID = '"+pgid+"'";
	doUpdate(query, conn);
}
//
private void doSecure(String typ) {
	// Writes context.xml and web.xml for the main application (typ empty) or the Web one (typ
	// Web). Both go under appPath without its trailing separator plus typ; "/srv/app/" with Web
	// gives /srv/appWeb/META-INF/context.xml.
	String webYN = "";
	int len = appPath.length();
	File contextFile = new File(appPath.substring(0,len-1)+typ+"/META-INF/context.xml");
	File webxmlFile = new File(appPath.substring(0,len-1)+typ+"/WEB-INF/web.xml");
	String context = "";
	String webxml = "";
	String domain = getParm("ServerDomain");
	// get base context.xml
	try {
		// The context template is completed here with an address-filter attribute and the closing
		// Context tag, so it must end inside the element that takes that attribute.
		context = rdCntlFile("context",typ,".txt");
		// now add the address filter
		if(domain.compareTo("none")!=0 &&  typ.compareTo("Web")==0 ) {
			// deny a single placeholder address (allow all others)
			context = context+"  deny = '1.1.1.1'/>"+newLine;
		} else {
			// allow localhost, local and apipa IP addresses
			context = context+"  allow = '127.0.0.1,192.168.*.*,169.254.*.*'/>"+newLine;
		}
		context = context + "</Context>"+newLine;
		// write out context.xml
		writeFile(context,contextFile.getPath());
		// get base web.xml
		webxml = rdCntlFile("webxml","",".txt")+newLine;
		//  add role for reader roles
		if(typ.compareTo("Web")==0) {
			// Web sites go into the Web application's web.xml and the other sites into the main
			// one.
			webYN = " AND WebApp = 'Y'";
		}else {
			webYN = " AND WebApp = 'N'";
		}
		String query = "SELECT SiteID FROM Sites WHERE ReadSecure ='Y'"+webYN;
		ResultSet rs2 = doQuery(query,conn);
		while(rs2.next()) {
			webxml = webxml+" <security-role>"+newLine;
			webxml = webxml+"  <role-name>"+rs2.getString(1)+"-reader</role-name>"+newLine;
			webxml = webxml+" </security-role>"+newLine;
		}
		rs2.close();
		//  add role for write roles
		query = "SELECT SiteID FROM Sites WHERE AuthSecure ='Y'"+webYN;
		ResultSet rs3 = doQuery(query,conn);
		while(rs3.next()) {
			webxml = webxml+" <security-role>"+newLine;
			webxml = webxml+"  <role-name>"+rs3.getString(1)+"-author</role-name>"+newLine;
			webxml = webxml+" </security-role>"+newLine;
		}
		rs3.close();
		// add constraints for readers roles
		query = "SELECT SiteID FROM Sites WHERE ReadSecure='Y'"+webYN;
		ResultSet rs4 = doQuery(query,conn);
		while(rs4.next()) {
			String id = rs4.getString(1);
			webxml = webxml+" <security-constraint>"+newLine;
			webxml = webxml+"  <web-resource-collection>"+newLine;
			webxml = webxml+"   <web-resource-name>"+id+" Reader</web-resource-name>"+newLine;
			webxml = webxml+"   <url-pattern>/"+id+"/*</url-pattern>"+newLine;
			webxml = webxml+"  </web-resource-collection>"+newLine;
			webxml = webxml+"  <auth-constraint>"+newLine;
			webxml = webxml+"   <role-name>"+id+"-reader</role-name>"+newLine;
			webxml = webxml+"  </auth-constraint>"+newLine;
			webxml = webxml+" </security-constraint>"+newLine;
		}
		rs4.close();
		// add constraints for write roles
		query = "SELECT SiteID FROM Sites WHERE AuthSecure='Y'"+webYN;
		ResultSet rs5 = doQuery(query,conn);
		while(rs5.next()) {
			String id = rs5.getString(1);
			webxml = webxml+" <security-constraint>"+newLine;
			webxml = webxml+"  <web-resource-collection>"+newLine;
			webxml = webxml+"   <web-resource-name>"+id+" Author</web-resource-name>"+newLine;
			webxml = webxml+"   <url-pattern>/"+id+"/update/*</url-pattern>"+newLine;
			webxml = webxml+"  </web-resource-collection>"+newLine;
			webxml = webxml+"  <auth-constraint>"+newLine;
			webxml = webxml+"   <role-name>"+id+"-author</role-name>"+newLine;
			webxml = webxml+"  </auth-constraint>"+newLine;
			webxml = webxml+" </security-constraint>"+newLine;
		}
		rs5.close();
		// denote end of file
		webxml = webxml + "</web-app>";
		// and write out web.xml
		writeFile(webxml,webxmlFile.getPath());
	}catch(Exception e) {
		System.out.println("MWP:ERROR:doSecure - "+e);
	}
}
}
