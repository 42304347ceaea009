/*
 * Generates each site's published files from database metadata. For every site, each page flagged
 * Changed is rendered once per enabled build phase: doPost copies a template file and replaces
 * every <mwp>name</mwp> tag with markup from doTag, which calls the navigation, content and
 * calendar builders. Calendar, event-list and site-map pages are rebuilt alongside the pages, and
 * server.xml, context.xml and web.xml are rebuilt when the AppChanged parm is Yes. Build state
 * lives in instance fields (conn, siteid, pageid, parent, grand, phase, pgLayout) that doPost sets
 * before any helper reads them, so the connection must be open before getParm or any query helper
 * runs.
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
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/*
This Servlet creates static pages out of MyWorld Pages (MWP) metadata.
Each changed page is built once per phase, as specified by the value of 'phase':
phase r - Record-only pages built from the 'Layout-R.htm' template.
phase d - Dynamic (authoring) JSP pages built from the 'Layout-D.htm' template.
phase l - Full-function static pages built from the 'Layout-L.htm' template.
phase w - Web pages built from the 'Layout-W.htm' template (licensed version, web sites only).
In each template the <mwp>tags</mwp> are replaced with generated code.
*/

public class MwpBuild extends HttpServlet {
	/**
	 * Both come from the servlet context init parameters and are re-read on every POST. conn is
	 * opened per request and closed in doPost's finally block.
	 */
	String driverClass, jdbcURL;
	Connection conn;

	/**
	 * Output names are built by plain concatenation such as mwpPath + siteid + "\" + pageid, so
	 * both root paths must end with a separator. appPath minus its last character plus "Web" names
	 * the sibling web folder: "...\mwp\" becomes "...\mwpWeb\".
	 */
	String mwpPath, appPath, updateDir, ext; // parms fetched from database
	/**
	 * Only error lines are printed to it; a successful build sends nothing to the response and
	 * logs progress on standard output instead.
	 */
	PrintWriter out;
	String siteid, pageid; // current page being processed
	/**
	 * Parent and grandparent page IDs of the page being built. The navigation builders use them to
	 * select the collapsed-menu rows and to mark the current branch with a "Sel" class.
	 */
	String parent, grand;
	/**
	 * It holds one of the literals from the phases array in doPost, and the map, events, calendar,
	 * navigation and admin builders all branch on it.
	 */
	String phase; // phase of build is 'r' = recordOnly, 'd' = dynamic, 'l' = layout, 'w' = web
	/**
	 * A layout code read by character position: 0 logo, 1 top-nav on/off, 2 top-nav levels, 3
	 * side-nav style (S, L or N), 4 side-nav levels, 5 bottom-nav on/off, 6 bottom-nav levels, and
	 * 7 onward the content type. It must therefore be at least eight characters long.
	 */
	String pgLayout; // current pages basic layout
	/**
	 * Used as the line ending in generated files and appended after each line read from a
	 * template.
	 */
	String newLine = "\r\n";
	/**
	 * doKey sets it to 0 or 2, and only 2 lets the build loop reach the web phase.
	 */
	int version;

	/**
	 * Nothing is prepared here; drivers, parms and the connection are all set up per request in
	 * doPost.
	 */
	public void init() {
	}


	/**
	 * Synchronized because every helper communicates through shared instance fields. Two builds
	 * running at once on the same servlet instance would otherwise overwrite each other's
	 * connection, siteid, pageid and phase.
	 */
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
	 throws ServletException, IOException {


    // The session is used only to reach the servlet context, whose init parameters hold the JDBC
    // settings.
    HttpSession session = request.getSession();
    jdbcURL = session.getServletContext().getInitParameter("jdbcURL");
    driverClass = session.getServletContext().getInitParameter("driverClass");

		response.setContentType("text/html");
		out = response.getWriter();

		/* Create db connection to update tables */
		try {
			// Loading the class registers the driver with DriverManager. A failure here returns
			// before the try/finally below is entered.
			Class.forName(driverClass);
			conn = DriverManager.getConnection(jdbcURL);
		} catch (Exception e){
			System.out.println("doPost:Error getting connector: " + e);
			out.println("Error: the build did not finish.");
			return;
		}
		// From here on, every exit passes through the finally block that closes conn, including
		// the early returns for a failed directory check or a missing </mwp> tag.
		try {

		/* Determine the licence level from the KeyCode parm (0 = demo/lite, 2 = full) */
	version = doKey();

System.out.println("MWP: Begin Build");
		String query = "";
		pgLayout = "";

		// getParm needs the open connection, so these reads must come after it is created.
		// updateDir names the per-site subfolder that holds the dynamic JSP pages.
		mwpPath = getParm("mwpPath");
		appPath = getParm("ServerAppPath");
		updateDir = getParm("ServerUpdateDir");
		ext = getParm("PageExtension");
		// Any result other than "OK" aborts before a single page is written. chkDirs also creates
		// the per-site folders that writeFile depends on, since FileOutputStream does not create
		// missing directories.
		if (chkDirs() != "OK") {
			System.out.println("MWP:doPost:chkDirs FAILED: " + mwpPath);
			out.println("Error: the build did not finish.");
			return;
		}


		String top = "";
		// For version 0 the TOP 3 limit applies only to the first SELECT, so at most three sites
		// with SortOrder U are built while sites marked A or B are not limited. The final ORDER BY
		// sorts the whole union, putting A and B sites before U sites.
		if (version == 0) top = "TOP 3";
		query = "SELECT " + top + " SiteID,LayoutID,WebApp,SortOrder FROM Sites"
		+ " WHERE SortOrder='U'"
		+ " UNION SELECT SiteID,LayoutID,WebApp,SortOrder FROM Sites"
		+ " WHERE SortOrder='A' OR SortOrder='B' ORDER BY SortOrder";
		// doQuery returns null if the query fails; rsSites.next() then throws, and the outer catch
		// reports the build as unfinished.
		ResultSet rsSites = doQuery(query, conn);

	  try {
      while (rsSites.next()) {
				// siteid is a field, so every helper called while this site is processed reads
				// this value.
				siteid = rsSites.getString("SiteID");
				String webApp = rsSites.getString("WebApp");
				// Templates are cached per site and loaded only when the first changed page
				// appears, so a site with no changed pages reads none. rdCntlFile returns null on
				// failure, so a missing template is retried for each page; the null then fails at
				// indexOf and is logged by the per-site catch.
				String rCntlStr = null;
				String dCntlStr = null;
				String lCntlStr = null;
				String wCntlStr = null;

				query = "SELECT SiteID,PageID,PageName,Parent,GrandParent,Layout FROM Pages"
				+ " Where SiteID=?"
				+ " AND Changed='Y' ORDER BY SiteID,PageOrder";
				// Only pages flagged Changed='Y' are fetched, in PageOrder, so files for unchanged
				// pages are left as they are.
				ResultSet rsPages = doQuery(query, conn, new String[] {siteid});

				// didSequence limits chkSequence to one run per site, before its first changed
				// page. didCalendar stops the calendar and events rebuilds once a web pass has
				// produced them.
				boolean didSequence = false;
				boolean didCalendar = false;
				try {
				  while (rsPages.next()) {
						if (!didSequence) chkSequence(siteid); didSequence = true;
						Date startPage = new Date();

				    pageid = rsPages.getString("PageID");
						parent = rsPages.getString("Parent");
						grand = rsPages.getString("GrandParent");
						// The site's LayoutID is the default layout. A page whose Layout is
						// "default" inherits it; otherwise the page's own code becomes pgLayout.
						String cntlID = rsSites.getString("LayoutID");
						if (rsPages.getString("Layout").compareTo("default") == 0) pgLayout = cntlID;
									else
											pgLayout = rsPages.getString("Layout");

						// Each call reads appPath + "Layout-" + letter + ".htm", for example
						// appPath + "Layout-W.htm".
						if (rCntlStr == null) rCntlStr = rdCntlFile("Layout-", "R", ".htm");
						if (dCntlStr == null) dCntlStr = rdCntlFile("Layout-", "D", ".htm");
						if (lCntlStr == null) lCntlStr = rdCntlFile("Layout-", "L", ".htm");
						if (wCntlStr == null) wCntlStr = rdCntlFile("Layout-", "W", ".htm");

						// Index i selects the phase letter. strtPhase and endPhase form a
						// half-open range over these four entries.
						String[] phases = {"r","d","l","w"};
						int strtPhase = 0;
						int endPhase = 3;
						// With equal roots, phase r output (mwpPath\site\page.ext) would land in
						// the same folder that phase l writes (appPath\site\page.htm).
						if (mwpPath.compareTo(appPath) == 0) strtPhase = 1; // Don't build record-only pages
						// An endPhase of 3 covers r, d and l; only a full key (version 2) raises
						// it to 4 and adds w. For example, a demo key with equal paths runs i = 1
						// and 2 only, building d and l.
						if (version == 2) endPhase = 4;
						for (int i = strtPhase; i < endPhase; i++) {  // skip web if N
							// Phase w also needs the site's WebApp value to be exactly "Y";
							// otherwise that index passes with nothing built.
							if (i < 3 || ((i == 3) && (webApp.compareTo("Y") == 0))) {
								// Set before any builder runs, because doTag and the navigation,
								// map and events helpers read the field to pick link forms and
								// target folders.
								phase = phases[i];

								String fname = "";
								String thisCntlStr = "";
								switch (i) {
									case 0 : //phase r
									  fname = mwpPath + siteid + "\\" + pageid + "." + ext;
									  thisCntlStr = rCntlStr;
									  break;
									case 1 : //phase d
								    fname = appPath + siteid + "\\" + updateDir + "\\" + phase + pageid + ".jsp";
									  thisCntlStr = dCntlStr;
										break;
									case 2 : //phase l
									  fname = appPath + siteid + "\\" + pageid + ".htm";
									  thisCntlStr = lCntlStr;
										break;
									case 3 : //phase w
									  int len = appPath.length();
									  // Drops appPath's trailing separator and appends "Web", so
									  // "...\mwp\" becomes "...\mwpWeb\" + site + "\" + page + "."
									  // + ext.
									  fname = appPath.substring(0, len-1) + "Web\\" + siteid + "\\" + pageid + "." + ext;
									  thisCntlStr = wCntlStr;
										break;
								}

								/* Regenerate calendar pages if 1st time and site calendar = Y */
								String resultStr = doStrQuery("SELECT Calendar FROM Sites WHERE SiteID=?", conn, new String[] {siteid});
								// Calendar pages are rebuilt in phases r, l and w while
								// didCalendar is false. Only phase w sets the flag, so a site
								// without a web pass rebuilds its 24 calendar pages for every
								// changed page. If the site has no Calendar value, resultStr is
								// null and compareTo throws into the per-site catch.
								if (!didCalendar
										&& (phase == "r" || phase == "w" || phase == "l")
										&& (resultStr.compareTo("Y") == 0)) {
										doCalendarPages();
										if (phase == "w") didCalendar = true;
								}
								/* Regenerate event list page if 1st time and <> dynamic */
								if (!didCalendar && (phase != "d")) doEventsPage();

								/* Regenerate Site Map */
								if (phase != "d") doMap(cntlID.substring(0,1));

								// Expands the template by copying the text between tags and
								// replacing each tag. For example, "A<mwp>siteid</mwp>B" with
								// siteid s1 gives sTag 1, eTag 12, tag "siteid" and sHtml 18,
								// producing "As1B".
								String newPage = "";
								String mwpTag = "";
								int sHtml = 0;
								int eTag = 0;
								int sTag = thisCntlStr.indexOf("<mwp>", sHtml);
								while (sTag != -1) { // process a page
							  	newPage += thisCntlStr.substring(sHtml, sTag);
									// The end-tag search starts at sHtml, just past the previous
									// tag, so each <mwp> must be followed by its own </mwp> before
									// the next tag begins.
									eTag = thisCntlStr.indexOf("</mwp>", sHtml); //next cntl tag end
									// A missing end tag stops the whole build through the return.
									// Files already written stay in place, later sites are not
									// built, and the finally block still closes the connection.
									if (eTag == -1) {
										System.out.println("MWP:ERROR: -No end tag for <mwp>. build failed.");
										out.println("Error: the build did not finish.");
										return;
									}
									// Adding 5 skips the "<mwp>" opener, so the substring is the
									// tag text, optionally in name=param form.
									mwpTag = thisCntlStr.substring(sTag + 5, eTag );

									/* Replace MWP tag with generated code and continue loop*/
									newPage += doTag(mwpTag);
									// Adding 6 skips the "</mwp>" closer, so copying resumes right
									// after the tag.
									sHtml = eTag + 6;
									sTag = thisCntlStr.indexOf("<mwp>", sHtml); //next cntl tag start
								}
								// Copies the text after the last tag; a template with no tags is
								// written unchanged.
								newPage += thisCntlStr.substring(sHtml);
								// writeFile replaces any existing file of this name with the
								// expanded page.
								writeFile(newPage, fname);
							} // web-app Y
						} // loop thru phases r,d,l,w
						// Clears the Changed flag for all pages of the site in one statement, and
						// runs after each page's phases have been written.
						query = "UPDATE Pages SET Changed='N'"
								+ "Where SiteID=? AND Changed='Y'";
						doUpdate(query, conn, new String[] {siteid});
						Date finishPage = new Date();
						// The elapsed time covers every phase of this page plus the calendar,
						// events and map pages rebuilt with it.
						System.out.println("Built page: " + siteid + ":" + pageid + " in " + (finishPage.getTime() - startPage.getTime()) + "ms");
				  }
				  rsPages.close();
				} catch (Exception e) {
			    System.out.println("MWP:ERROR building pages: " + e + " Page="+pageid);
			  }
		  }
      rsSites.close();
		} catch (Exception e) {
			// Reached when the site query itself fails or its result set breaks. The config-file
			// step below still runs afterwards.
			System.out.println("MWP:ERROR building sites: " + e);
			out.println("Error: the build did not finish.");
		}

		/*Build server.xml */
		String hasChanged = getParm("AppChanged");
		// The config files are rebuilt only when AppChanged is exactly "Yes", even if some pages
		// failed to build. doSecure("") targets the main application folder and doSecure("Web")
		// the sibling web folder.
		if (hasChanged.compareTo("Yes") == 0)
					doServerXML();

		/* Build context files */
		if (hasChanged.compareTo("Yes") == 0)
			doSecure("");
		if (hasChanged.compareTo("Yes") == 0)
			doSecure("Web");
System.out.println("MWP: End Build");
		} finally {
			// Closing in finally releases the per-request connection on every path after it was
			// opened.
			try { conn.close(); } catch (Exception e) { System.out.println("MWP:ERROR closing connection: " + e); }
		}
	} // doPost

	/**
	 * The literal keys DEMO and LITE score 0. Any other key is scored as a checksum over its
	 * upper-cased characters. A missing KeyCode makes getParm return null, and compareTo then
	 * throws out of doPost.
	 */
	private int doKey() {
		String keyCode = getParm("KeyCode");
		if (keyCode.compareTo("DEMO") == 0) return 0;
		if (keyCode.compareTo("LITE") == 0) return 0;

		String symbols = "VH4P6X9B3TC5GFKJZS"; //  18 characters
		String skip = "-_ .";
		int n = 0;
		int nChars = 0;
		String lastChar = "O";
		for (int i=0; i < keyCode.length(); i++) {
			String thisChar = keyCode.substring(i,i+1).toUpperCase();
			// A character found in symbols adds its 1-based position, so index 0 adds 1 and index
			// 17 adds 18, and it counts toward nChars. Any other character adds 1000 unless it is
			// one of the delimiters "-", "_", space or period.
			int x = symbols.indexOf(thisChar);
			if (x == -1) {
				if (skip.indexOf(thisChar) < 0) n+=1000;
			} else {
				if (thisChar == lastChar) n+=1000;
				n += x+1;
				nChars++;	// delimiters are not counted
			}
		}
		// Level 2 needs exactly eight symbol characters whose positions total 51. One stray
		// character adds 1000, and n only grows, so such a key can never score 51. Eight valid
		// symbols totalling 51, with dashes between them, pass.
		if ((n == 51) && (nChars == 8)) return 2;
		return 0;
	}

	/**
	 * Writes the server configuration file from a text template in appPath, substituting the port
	 * and, for a named domain, the domain.
	 */
	private void doServerXML() {
		String serverXml = getParm("ServerXML");
		String serverPort = getParm("ServerPort");
		String domain = getParm("ServerDomain");

		String xmlPath = "";
		// mwpPath is refetched from the same parm that doPost already read.
		mwpPath = getParm("mwpPath");
	  xmlPath = getParm("ServerAppPath");
		// Cuts appPath at "webapps" and swaps in "conf\": "...\webapps\mwp\" gives "...\conf\" +
		// ServerXML. If appPath has no "webapps", substring(0, -1) throws outside any catch in
		// this method.
		xmlPath = xmlPath.substring(0, xmlPath.indexOf("webapps", 0)) + "conf\\" + serverXml;

		/* Build new server.xml*/
		String xml = "";
		// A domain of "none" selects the template that has only a PORT placeholder; any other
		// value uses the web template and also replaces the DOMAIN placeholder.
		if (domain.compareTo("none") == 0) {
	  	xml = rdCntlFile("server-xml-noweb", "", ".txt"); //  Read non-web xml file
			xml = xml.replaceAll("<mwp>PORT</mwp>", serverPort);
		} else { // Read web server xml template
	 		xml = rdCntlFile("server-xml-web", "", ".txt"); // Read template
			xml = xml.replaceAll("<mwp>PORT</mwp>", serverPort);
			xml = xml.replaceAll("<mwp>DOMAIN</mwp>", domain);
		}
		// Writes the server.xml file
		writeFile(xml, xmlPath);
	}

	/**
	 * Renumbers a site's PageOrder to 10, 20, 30 and so on. For orders 10, 25, 30: the second row
	 * is expected at 20, so doResequence moves the page at 30 to 40 and sets the second page to
	 * 20. The third row is then 40 against an expected 30 and is set to 30, giving 10, 20, 30.
	 */
	private void chkSequence(String siteid) {
		String query = "SELECT COUNT(*) FROM Pages Where SiteID = ?";
		ResultSet rs1 = doQuery(query,conn,new String[] {siteid});
		try {
			rs1.next();
			int nPages = rs1.getInt(1);
			rs1.close();
	    // Arrays are sized from the count. Extra rows appearing before the second query would
	    // overflow them, and that exception is caught and logged below.
	    int[] isArray = new int[nPages];
			String[] idArray = new String[nPages];

			query = "SELECT PageOrder,PageID FROM Pages Where SiteID = ? ORDER BY PageOrder";
			int nOrder = 0;
			int sbOrder = 10;
			int isOrder = 0;
			ResultSet rs2 = doQuery(query,conn,new String[] {siteid});
			while (rs2.next()) {
				isArray[nOrder] = rs2.getInt(1);
				idArray[nOrder] = rs2.getString(2);
				nOrder++;
			}
			rs2.close();
			sbOrder = 10;
			// sbOrder is the expected value for row i. doResequence also bumps the later entries
			// of isArray, so the comparison keeps matching the database after each update.
			for (int i=0; i < nOrder; i++) {
				isOrder = isArray[i];
				if (isOrder != sbOrder) doResequence(isOrder, sbOrder, i, nOrder, isArray, idArray[i]);
				sbOrder += 10;
			}
	  } catch (Exception e) {
			System.out.println("MWP:ERROR:chkSequence - " + e);
		}
	}

	/**
	 * Writes 24 month pages, named cal-<year>-<month>.htm, for the current and next year into the
	 * phase's site folder. Each day cell links to the server's add-event page and lists that day's
	 * events from the site or from site '(All)'.
	 */
	private void doCalendarPages() {
    String port = getParm("ServerPort");
    String host = getParm("ServerHost");
		String calPath = "";
	  String calFile = "";
		// Home page ID and extension are used for the "Go To Site Home Page" link at the bottom of
		// each month page.
		String hp = doStrQuery("SELECT ParmValue FROM Parms WHERE ParmKey='HomePage'",conn);
		String hpExt = doStrQuery("SELECT ParmValue FROM Parms WHERE ParmKey='PageExtension'",conn);
		// Month numbers 1 to 12 index the names directly; the extra December and January at the
		// ends pad the array around that range.
		String[] mthNames = {"December","January","February","March","April","May",
													"June","July","August","September","October","November","December","January"};
		Date thisDate = new Date();
		// Date.getYear counts from 1900, so adding 1900 gives the calendar year.
		int thisYr = thisDate.getYear() + 1900;

		// Only phases r, l and w reach this method. Any other phase leaves calPath empty.
		if (phase == "r") calPath = mwpPath + siteid + "\\cal-";
		if (phase == "l") calPath = appPath + siteid + "\\cal-";
		if (phase == "w") {
			int len = appPath.length();
			calPath = appPath.substring(0, len-1) + "Web\\" + siteid + "\\cal-";
		}



		// Indexed as [month 0-12][day 0-31][year offset 0 or 1], and pre-filled with empty strings
		// so that += builds HTML without a "null" prefix.
		String eventArray[][][] = new String[13][32][2];
		for (int ii=0; ii < 13; ii++)
			for (int jj=0; jj < 32; jj++) {
				eventArray[ii][jj][0] = "";
				eventArray[ii][jj][1] = "";
			}

		String query = "SELECT Month,Day,Year,Event,EventType,EventID FROM Events"
		+ " WHERE SiteID=?"
		+ " OR SiteID='(All)'";
		ResultSet rsEvents = doQuery(query, conn, new String[] {siteid});
		try {
			while (rsEvents.next()) {
				int emm = rsEvents.getInt(1);
				int edd = rsEvents.getInt(2);
				// Offset 0 is the current year and 1 the next one; events in any other year fall
				// outside the check below and are dropped.
				int eyy = rsEvents.getInt(3) - thisYr;
	    	String evnt = rsEvents.getString("Event");
	    	String evntType = rsEvents.getString("EventType");
	    	String evntID = rsEvents.getString("EventID");
				// A month above 12 or a day above 31 throws ArrayIndexOutOfBounds, which ends
				// reading at the catch and skips the remaining events.
				if (eyy >= 0 && eyy < 2) // only this year and next year are built
				 eventArray[emm][edd][eyy] += "<div class='" + evntType + "'"
				 + "><a class='Links' href='http://" + host + ":" + port + "/mwp/eEvent.jsp?siteid=" + siteid + "&id=" + evntID + "'>"
				 + evnt + "</a></div>";
			}
			rsEvents.close();
		} catch (Exception e) {
			System.out.println("MWP:ERROR building calendar pages: " + e);
		}
		String siteCal = "";

	  // nYr doubles as the event year offset, so eventArray[mth][i][nYr] picks this year's or next
	  // year's events.
	  for (int nYr = 0; nYr <= 1; nYr++) {
			int yr = thisYr + nYr;

		  for (int mth = 1; mth <= 12; mth++) {
				siteCal = "";
			  calFile = calPath + yr + "-" + mth + ".htm";

				// Month links wrap across years: mth 1 gives a previous link to month 12 of yr-1,
				// and mth 12 gives a next link to month 1 of yr+1.
				int prevMth = mth -1;  int prevYr = yr;
				int nextMth = mth +1; int nextYr = yr;
				if (prevMth == 0) prevYr = yr -1;
				if (prevMth == 0) prevMth = 12;
				if (nextMth == 13) nextYr = yr+1;
				if (nextMth == 13) nextMth=1;


				siteCal = "<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN' 'http://www.w3.org/TR/html4/loose.dtd'><html lang='en-US'>" + newLine
				+ "<!-- saved from url=(0027)http://www.pagesoft.example -->" + newLine
				+ "<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><title>Calendar</title>"
				+ "<style type='text/css'><!-- @import url(Style" + pgLayout + ".css);@import url(ContentA.css); -->  </style>"
				+ "</head><body><table class='pgframe' align='center'><tr valign='top'><td class='pgcell' width=20%>"
				+ "<div class='LogoArea'></div></td><td class='pgcell' width=80%><div class='HeadArea'>"
				+ "<h1>" + doStrQuery("SELECT SiteName FROM Sites WHERE SiteID=?",conn,new String[] {siteid}) + "</h1><h2>Calendar</h2></div></td></tr><tr valign='top'><td class='pgcell' width=20%'>"
				+ "<div class='NavArea'></div></td><td class='pgcell' width=80%><div class='ContentArea'>";

				/* Build Calendar Grid
				 * Blank cells fill the first row up to the first day of the month,
				 * then one cell per day with an Add Event link and that day's events.
				 * A new row is started after each Saturday.
				 */

					siteCal += "<div class='Content1'><input type=hidden name=siteid value='" + siteid + "'>"
						+ "<input type=hidden name=month value='" + mth + "'>"
						+ "<input type=hidden size='5' name=year value='" + yr + "'>";

					siteCal += "<div class='lev3'><table class='Table' width='90%'"
						+ "summary='table depicts calendar with 7 days of week as columns.  first column is sunday'>"
						+ "<caption class='caption'>" + mthNames[mth] + " " + yr + "</caption>";

					// Previous / next month links
					if ((mth == 1) && (prevYr < thisYr))
						siteCal += "<tr><th></th>";
							else
								siteCal += "<tr><th><a href='cal-" + prevYr + "-" + prevMth + ".htm'><img src='../resources/mwp/prev.gif'"
									+ "border=0 alt='previous month'>&nbsp;" + mthNames[prevMth] +"</a></th>";
					siteCal += "<th colspan=5></th>"; //skip space between
					// No next link is made for December of next year, the last page generated.
					if ((mth == 12) && (nextYr > thisYr + 1))
						siteCal += "<th></th>";
							else
								siteCal += "<th><a href='cal-" + nextYr + "-" + nextMth + ".htm'><img src='../resources/mwp/next.gif'"
								+ "border=0  alt='next month'>&nbsp;" + mthNames[nextMth]+"</a></th>";
					siteCal += "</tr>"
								+  "<tr><th class='th' width='10%'>Sun</th><th class='th' width='10%'>Mon</th>"
							+ "<th class='th' width='10%'>Tue</th><th class='th' width='10%'>Wed</th>"
							+ "<th class='th' width='10%'>Thr</th><th class='th' width='10%'>Fri</th>"
							+ "<th class='th' width='10%'>Sat</th></tr><tr>";
					// GregorianCalendar months are zero-based, hence mth - 1. DAY_OF_WEEK is 1 for
					// Sunday, so a month starting on Wednesday (4) gets 3 blank cells.
					GregorianCalendar cal2 = new  GregorianCalendar( yr, mth - 1, 1 );
					int nBlankDays = cal2.get(Calendar.DAY_OF_WEEK) - 1;
					// Cells for days with dates
					for (int i=0; i < nBlankDays; i++) siteCal += "<td class='calday'>&nbsp;</td>";
					// getActualMaximum gives 28 to 31 for this month and year, leap years
					// included.
					for (int i=1; i <= cal2.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
						siteCal += "<td class='calday'>"
							+ "<div class='day'><a class='Links' href='http://" + host + ":" + port + "/mwp/AddEvent.jsp?siteid=" + siteid
							+ "&year=" + yr + "&month=" + mth + "&day=" + i + "' title='Add an Event'>"
							+ i + "</a></div>"
							+ eventArray[mth][i][nYr] + "</td>";
						// A row closes after each cell whose position is a multiple of seven: with
						// 3 blanks, day 4 ends the first week on Saturday.
						if (((nBlankDays + i) % 7) == 0) siteCal += "</tr><tr>";
					}
					siteCal += "</table><br><a class='Links' href='events.htm'>List of Events</a>"
					 	+ "<br><a class='Links' href='" + hp + "." + hpExt + "'>Go To Site Home Page</a>"
						+ "</div></div></div></td></tr></table></body></html>";

				// The month file is rewritten on each call.
				writeFile(siteCal, calFile);
			}
		}
	}

	/**
	 * Writes sitemap.htm in the phase's site folder, listing every page in PageOrder with its
	 * non-bracketed objects as anchor links. logolayout is the first character of the site's
	 * LayoutID, and "L" adds a logo column.
	 */
	private void doMap(String logolayout) {
		String mapPath = "";
		String mapFile = "";
		String siteMap = "";

		// Only phases r, l and w call this method.
		if (phase == "r")	mapPath = mwpPath + siteid + "\\";
		if (phase == "l")	mapPath = appPath + siteid + "\\";
		if (phase == "w") {
			int len = appPath.length();
			mapPath = appPath.substring(0, len-1) + "Web\\" + siteid + "\\";
		}
		mapFile = mapPath + "sitemap.htm";

		siteMap = "<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN''http://www.w3.org/TR/html4/loose.dtd'> <html>" + newLine
		+ "<!-- saved from url=(0027)http://www.pagesoft.example -->" + newLine
		+ "<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><title>Site Index</title>"
		+ "<style type='text/css'><!-- @import url(Style" + pgLayout + ".css);@import url(ContentA.css); -->  </style>"
		+ "</head><body><table  class='pgframe' align='center'><tr valign='top'>";
		if (logolayout.compareTo("L") == 0)
			siteMap += "<td class='pgcell' width=20%>"
				+ "<div class='LogoArea'></div></td><td class='pgcell' width=80%><div class='HeadArea'>";
			else
				siteMap += "<td class='pgcell' width='100%' colspan='2'><div class='HeadArea'>";

		siteMap += "<h1>" + doStrQuery("SELECT SiteName FROM Sites WHERE SiteID=?",conn,new String[] {siteid}) + "</h1><h2>Site Index</h2></div></td></tr><tr valign='top'><td class='pgcell'>"
		+ "<div class='NavArea'><br><br><div class='NavHead'>Site Map</div></div></td><td class='pgcell'><div class='ContentArea'>"
		+ "<div class='Content1'><h3>Site Index</h3><ul>";
		// All pages are listed here, not only changed ones, so the map reflects the whole site
		// after any build.
		String query = "SELECT PageID,PageHeader,PageLevel FROM Pages WHERE SiteID=? ORDER BY PageOrder";
		ResultSet rsPages = doQuery(query,conn,new String[] {siteid});
		try {
      while (rsPages.next()) {
				String hd = rsPages.getString("PageHeader");
				String lev = rsPages.getString("PageLevel");
				String id = rsPages.getString("PageID");

				// Pages are indented by PageLevel in em units: level 2 gets margin-left: 2em.
				siteMap += "<div style='margin-left: " + lev + "em'>"
				+ "<li><a class='Links' href='" + id + ".htm'>" + hd + "</a></li></div>"
				+ "<ul>";

				// Objects whose header starts with "[" are left out of the map, the same rule
				// doPageNav and the content builders use for headings.
				query = "SELECT ObjectID,ObjectType,ObjectHeader,ObjectOrder,ObjectLev FROM PageObjects WHERE SiteID=? AND PageID=?"
				+ " AND ObjectHeader NOT LIKE '[%' ORDER BY ObjectOrder";
				ResultSet rsObjects = doQuery(query,conn,new String[] {siteid, id});
				while (rsObjects.next()) {
					String objLev = rsObjects.getString("ObjectLev");
					String id2 = rsObjects.getString("ObjectID");
					String hd2 = rsObjects.getString("ObjectHeader");

				// Object entries use the page's level for their margin, so they align with their
				// page.
				siteMap += "<div style='margin-left: " + lev + "em'>"
				 + "<li><a class='Links' href='" + id + ".htm#" + id2 +  "'>" + hd2 + "</a></div></li>";
				}
				rsObjects.close();
				siteMap += "</ul>";
      }
      rsPages.close();
		} catch (Exception e) {
      // On error the partial list is still closed and written below.
      System.out.println (e);
		}
		siteMap += "</ul></div></td></tr></table></body></html>";
		writeFile(siteMap, mapFile);
	}

	/**
	 * Writes events.htm listing every event for the site or '(All)' by year, month and day, with
	 * edit, delete and add links that point to the server's event JSPs.
	 */
	private void doEventsPage() {
    String port = getParm("ServerPort");
    String host = getParm("ServerHost");
		String query = "SELECT Month,Day,Year,Event,EventType,EventID FROM Events"
		+ " WHERE SiteID=?"
		+ " OR SiteID='(All)'"
		+ " ORDER BY Year,Month,Day";
		ResultSet rsEvents = doQuery(query, conn, new String[] {siteid});
		String events = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><title>Events</title><script type='text/javascript'>" + newLine
		+ "<!-- saved from url=(0027)http://www.pagesoft.example -->" + newLine
		+ "</script><style type='text/css'><!-- @import url(Style" + pgLayout + ".css);@import url(ContentA.css); -->  </style>"
		+ "</head><body><table class='pgframe' align='center'><tr valign='top'><td class='pgcell' width=20%>"
		+ "<div class='LogoArea'></div></td><td class='pgcell' width=80%><div class='HeadArea'>"
		+ "<h1>" + doStrQuery("SELECT SiteName FROM Sites WHERE SiteID=?",conn,new String[] {siteid}) + "</h1><h2>List of Events</h2></div></td></tr><tr valign='top'><td class='pgcell' width=20%'>"
		+ "<div class='NavArea'></div></td><td class='pgcell' width=80%'><div class='ContentArea'>";
		events += "<form name='form1'><input type=hidden name=siteid value='" + siteid + "'>";
		events += "<table class='Table' width='50%'><caption class='caption'>List of All Events</caption>";
		events += "<tr><th class='th' width='10%'>Edit</th><th class='th' width='20%'>Date</th>"
		+ "<th class='th' width='30%'>Type</th><th class='th' width='30%'>Event</th>"
		+ "<th class='th' width='10%'>Delete</th></tr>";

		try {
      while (rsEvents.next()) {
	    	String evnt = rsEvents.getString("Event");
	    	String evntType = rsEvents.getString("EventType");
	    	String id = rsEvents.getString("EventID");
				int m = rsEvents.getInt(1);
				int d = rsEvents.getInt(2);
				int y = rsEvents.getInt(3);
				// The date is shown as month/day/year, and the edit link passes events.htm as the
				// return page.
				events += "<tr><td class='td'><a id='" + id + "' href='http://" + host + ":" + port + "/mwp/eEvent.jsp?siteid=" + siteid + "&retpg=events.htm&id=" + id + "'>"
				+ "Edit...</a></td>"
				+ "<td class='td'>" + m + "/" + d + "/" + y + "</td>"
				+ "<td class='td'>" + evntType + "</td><td class='td'>" + evnt + "</td>"
				+ "<td class='td'><a href='http://" + host + ":" + port + "/mwp/RemEvent.jsp?siteid=" + siteid + "&id=" + id + "'>"
				+ "Delete...</a></td></tr>";
			}
      rsEvents.close();
		} catch (Exception e) {}

		events += "</table>";
		events += "<br><a class='Links' href='http://" + host + ":" + port + "/mwp/AddEvent.jsp?siteid=" + siteid + "'>Add Event</a>"
		+ "<div class='lev3'>"
		+ "<a class='Links' href='#' onClick='history.go(-1);return true;'>Quit</a></div>";

		// The folder is chosen per phase, like the calendar and map paths.
		String eventsFile = "";
	  if (phase == "r")	eventsFile = mwpPath + siteid + "\\events.htm";
		if (phase == "l")	eventsFile = appPath + siteid + "\\events.htm";
	  if (phase == "w")	{
			int len = appPath.length();
			eventsFile = appPath.substring(0, len-1) + "Web\\" + siteid + "\\events.htm";
		}
System.out.println("eventfile=" + eventsFile);
		writeFile(events, eventsFile);
	}

	/**
	 * Resolves one tag's text to markup. Text of the form name=param is split at the first "=";
	 * the name is looked up in tags, and a match sets x to its index, which selects the case
	 * below.
	 */
	private String doTag(String mwpTag) {
		String query = "";
		String temp = "";
		String[] tags = {"parm","siteid","pageid","host","computer","path","port","styles","logo","sitenav",
		"pagenav","contentType","pageheader","pagename","sitename","calendar","newline","sitenav2","content","content3","layout",
		"topnav","sidenav","botnav","contentarea"};
		String thisTag = mwpTag;
		String thisParam = "";
		String resultStr = "";
		String doTag = "";
		int x = mwpTag.indexOf("=");
		if (x > -1) {
			thisTag = mwpTag.substring(0,x);
			thisParam = mwpTag.substring(x+1);
		}

		for (int i=0; i < tags.length; i++)
			if (tags[i].compareTo(thisTag) == 0) x = i;
		switch (x) {
			case 0: // parm
			 System.out.println("DOTAG: parm tag is no longer valid");
			 // The null is appended by doPost as the literal text "null".
			 return null;
			case 1: // siteid
			 return siteid;
			case 2: // pageid
			 return pageid;
			case 3: // host
			 return getParm("ServerHost");
			case 4: // computer
			 return getParm("ComputerName");
			case 5: // path
			 return mwpPath;
			case 6: // port
			 String port = getParm("ServerPort");
			 // Port "80" yields an empty string and any other port a prefix, so "8080" yields
			 // ":8080" for templates building host + port URLs.
			 if (port.compareTo("80") == 0) return "";
			 return ":" + port;
			case 8: // logo
			 // A layout whose first character is "N" gets no logo area. A SiteLogo of "none" gives
			 // an empty LogoArea div; otherwise the image gets the site's LogoH and LogoW sizes.
			 String logo = pgLayout.substring(0,1);
			 if (logo.compareTo("N") == 0) return "";
			 doTag = "<div class='LogoArea'>";
			 resultStr = doStrQuery("SELECT SiteLogo FROM Sites WHERE SiteID=?",conn,new String[] {siteid});
			 if (resultStr.compareTo("none") == 0) return doTag + "</div>";
			 doTag = "<div class='LogoArea'><img class='logo' alt='Site Logo' src='" + resultStr + "'";
			 resultStr = doStrQuery("SELECT LogoH FROM Sites WHERE SiteID=?",conn,new String[] {siteid});
			 doTag = doTag + " height=" + resultStr;
			 resultStr = doStrQuery("SELECT LogoW FROM Sites WHERE SiteID=?",conn,new String[] {siteid});
			 doTag = doTag + " width=" + resultStr + ">";
			 doTag = doTag + "</div>";
			 return doTag;
			case 9: // sitenav
			 // The flat side menu with the current phase's link form.
			 return doSiteNav(phase);
			case 10: // pagenav
			 resultStr = doStrQuery("SELECT PageNav FROM Sites WHERE SiteID=?", conn, new String[] {siteid});
			 // PageNav "N" gives a single space; any other value builds the page's section links.
			 if (resultStr.compareTo("N") == 0) return " ";
			 return doPageNav();
			case 11: // contentType
			 // Everything from position 7 of the layout code, the same suffix that appears in the
			 // content classes such as lev3A.
			 return pgLayout.substring(7);
			case 12: // pageheader
			 String head = "<h1>"
					+ doStrQuery("SELECT SiteName FROM Sites WHERE SiteID=?",conn,new String[] {siteid})
					+ "</h1><h2>"
             		+ doStrQuery("SELECT PageHeader FROM Pages WHERE SiteID=?"
					+ " AND PageID=?",conn,new String[] {siteid, pageid})
					+ "</h2>";
			 return head;
			case 13: // pagename
			 return doStrQuery("SELECT PageName FROM Pages WHERE SiteID=?"
			  + " AND PageID=?",conn,new String[] {siteid, pageid});
			case 14: // sitename
			 return doStrQuery("SELECT SiteName FROM Sites WHERE SiteID=?",conn,new String[] {siteid});
			case 15: // calendar
		  // The link targets the current month's calendar page, for example cal-<year>-3.htm in
		  // March, matching the names doCalendarPages writes.
		  Calendar now = Calendar.getInstance();
			int m = now.get(Calendar.MONTH) + 1;
			int y = now.get(Calendar.YEAR);
			String calLink = "";
			resultStr = doStrQuery("SELECT Calendar FROM Sites WHERE SiteID=?", conn, new String[] {siteid});
			if (resultStr.compareTo("N") == 0) return " ";
			// The link is produced only when the side-nav style at position 3 is "S"; other styles
			// return an empty string.
			if ("S".compareTo(pgLayout.substring(3,4)) == 0)
				calLink = "<a class=\"Nav1\" href='cal-" + y + "-" + m + ".htm' title='open calendar pages'>"
				+ "<img src='../resources/mwp/nochild.gif' border=0 alt='No Children'> Calendar</a>";
			return calLink;
			case 16: // newLine
			 return newLine;
			case 17: // sitenav2
			 return doSiteNav2(phase, "v", "B");
			case 18: // content
			 // Builds five LayoutDefs IDs from layout characters 0, 1, 3, 7 and 5. Layout
			 // "LYBSANNA" gives LOGO-L, TOPNAV-Y, SIDENAV-S, CONTENT-A and BOTNAV-N.
			 String[] sections = {"LOGO","TOPNAV","SIDENAV","CONTENT","BOTNAV"};
			 doTag = "";
			 int[] sectNums = {0, 1, 3, 7, 5};
			 String inQuery = "(";
			 String[] inValues = new String[sections.length];
			 for (int i=0; i < sections.length; i++) {
				if (i > 0) inQuery += ",";
				inQuery += "?";
				inValues[i] = sections[i] + "-" + pgLayout.substring(sectNums[i],sectNums[i] + 1);
			 }
			 inQuery += ")";
			 String layoutSub = pgLayout.substring(0,2) + "*" +
			  pgLayout.substring(3,4) + "*" +
			 	pgLayout.substring(5,6) + "*" +
			 	pgLayout.substring(7);
			 // Rows whose LayoutID ends with "*" are included for every layout. Sort, RowNum and
			 // ColNum fix the order in which the page-frame fragments are emitted.
			 query = "SELECT RowNum,ColNum,ColWidth,ColSpan,RowSpan,Content FROM LayoutDefs WHERE LayoutID IN "
			  + inQuery + " OR LayoutID LIKE '%*' ORDER BY Sort,RowNum,ColNum";
			 String lastRow = "0";
			 String lastCol = "0";
			 ResultSet rsLayoutDef = doQuery(query, conn, inValues);
				try {
					while (rsLayoutDef.next()) {
						String thisRow = rsLayoutDef.getString("RowNum");
						String thisCol = rsLayoutDef.getString("ColNum");
						String content = rsLayoutDef.getString("Content");
						String width = rsLayoutDef.getString("ColWidth");
						String colspan = rsLayoutDef.getString("ColSpan");

						// Build the page layout table from the LayoutDefs rows

						if (content.compareTo("sTable") == 0)
							doTag += "<table class='pgframe' align='center'>" + newLine;
						if (content.compareTo("eTable") == 0)
							doTag += "</table>" + newLine;
						if (content.compareTo("sRow") == 0)
							doTag += "<tr valign='top'>" + newLine;
						if (content.compareTo("eRow") == 0)
							doTag += "</tr>" + newLine;
						if (content.compareTo("sCol") == 0)
							doTag += "<td class='pgcell' width='" + width + "' colspan=" + colspan + ">" + newLine;
						if (content.compareTo("newCol") == 0)
							doTag += "</td>" + newLine
								+ "<td class='pgcell' width='" + width + "'  colspan=" + colspan + ">" + newLine;
						if (content.compareTo("eCol") == 0)
							doTag += "</td>" + newLine;
						// Opens the inner content table that a later "endcontent" row closes.
						if (content.compareTo("begincontent") == 0) {
							doTag += newLine + "<div class='ContentArea'><table width='100%'>" + newLine;
						  lastCol = thisCol;  lastRow = thisRow;
						}
						if (content.compareTo("endcontent") == 0)
							doTag += "</table></div>";
						// The same logo markup as the logo tag, placed inside the frame cell.
						if (content.compareTo("logo") == 0) {
							 doTag += "<div class='LogoArea'>";
							resultStr = doStrQuery("SELECT SiteLogo FROM Sites WHERE SiteID=?",conn,new String[] {siteid});
							if (resultStr.compareTo("none") == 0)
								doTag += "</div>";
							else {
								doTag += "<img class='logo' alt='Site Logo' src='" + resultStr + "'";
								resultStr = doStrQuery("SELECT LogoH FROM Sites WHERE SiteID=?",conn,new String[] {siteid});
								doTag += " height=" + resultStr;
								resultStr = doStrQuery("SELECT LogoW FROM Sites WHERE SiteID=?",conn,new String[] {siteid});
								doTag += " width=" + resultStr + ">";
								doTag += "</div>";
							}
						}
						if (content.compareTo("pageheader") == 0)
							doTag += "<div class='HeadArea'>"
							+ "<h1>"
							+ doStrQuery("SELECT SiteName FROM Sites WHERE SiteID=?",conn,new String[] {siteid})
							+ "</h1><h2>"
							+ doStrQuery("SELECT PageHeader FROM Pages WHERE SiteID=?"
							+ " AND PageID=?",conn,new String[] {siteid, pageid})
							+ "</h2></div>";
						// Position 2 of the layout code sets how many levels the horizontal top
						// menu shows.
						if (content.compareTo("topnav") == 0)
							doTag += doSiteNav2(phase, "h", pgLayout.substring(2,3));
						// Opens NavArea, which a later "endnav" row closes. Style S gives the flat
						// menu and L the levelled vertical menu using position 4.
						if (content.compareTo("sidenav") == 0) {
							doTag += "<div class='NavArea'><br clear='left'>";
							if ("S".compareTo(pgLayout.substring(3,4)) == 0)
								doTag += doSiteNav(phase);
							if ("L".compareTo(pgLayout.substring(3,4)) == 0)
								doTag += doSiteNav2(phase, "v", pgLayout.substring(4,5));
						}
						// Same rule as the calendar tag, but only a Calendar value of exactly "Y"
						// produces the link.
						if (content.compareTo("calendar") == 0) {
		  				Calendar now2 = Calendar.getInstance();
							int m2 = now2.get(Calendar.MONTH) + 1;
							int y2 = now2.get(Calendar.YEAR);
		  				resultStr = doStrQuery("SELECT Calendar FROM Sites WHERE SiteID=?", conn, new String[] {siteid});
							if ((resultStr.compareTo("Y") == 0)
								&& ("S".compareTo(pgLayout.substring(3,4)) == 0))
								doTag +=  newLine + "<div class='Nav1'><a class=\"Nav1\" href='cal-" + y2 + "-" + m2 + ".htm' title='open calendar pages'>"
								+ "<img src='../resources/mwp/nochild.gif' border=0 alt='No Children'> Calendar</a></div>";
						}
						// Only PageNav "Y" adds the section links here, whereas the pagenav tag
						// builds them for anything but "N".
						if (content.compareTo("pagenav") == 0) {
										  resultStr = doStrQuery("SELECT PageNav FROM Sites WHERE SiteID=?", conn, new String[] {siteid});
						  if (resultStr.compareTo("Y") == 0) doTag += doPageNav();
						}
						// Phase r links to the served dynamic page, and phase l links to the
						// authoring JSP d<pageid>.jsp and the admin home page. Other phases add
						// nothing.
						if (content.compareTo("vAdmin") == 0) {
		 					String host = getParm("ServerHost");
		 					String port2 = ":" + getParm("ServerPort");
		 					if (port2.compareTo(":80") == 0) port2 = "";
							if (phase == "r")
		 					doTag += newLine + "<br clear='left'><br clear='left'>"
		 					+ "<div class='NavHead'>Administration</div>"
		 					+ "<div class='Admin1'>"
		 					+ "<ul class='list'><li><a class='PgNav' accesskey='d' "
		 					+ "href='http://" + host + port2 + "/mwp/" + siteid + "/" + pageid + ".htm'>"
		 					+ "Dynamic Mode</a></li></ul></div>";
		 					if (phase == "l")
		 					doTag += newLine + "<br clear='left'><br clear='left'>"
		 					+ "<div class='NavHead'>Administration</div>"
		 					+ "<a class='Admin1' accesskey='a' "
		 					+ "href='http://" + host + port2 + "/mwp/" + siteid + "/update/d" + pageid + ".jsp"
		 					+ "?siteid=" + siteid + "&retpg=" + pageid
		 					+ "' title='Enter Authoring Mode.'>Authoring Mode</a>"
		 					+ "<br><a class='Admin1' href='http://" + host + port2 + "/mwp/Admin/home.htm?siteid=" + siteid + "'"
		 	 			 + " target=_blank title='Open Administration Page in new window for application wide Administrative Functions.'>Admin. Functions</a>";
						}
						// The horizontal form of the admin links. Phase w gets an empty menu and
						// phase d gets nothing.
						if (content.compareTo("hAdmin") == 0) {
		 					String host = getParm("ServerHost");
		 					String port2 = ":" + getParm("ServerPort");
		 					if (port2.compareTo(":80") == 0) port2 = "";
							if (phase == "r")
		 					doTag += "<div class='tNavArea'><ul id='hMenu'><li><a class='Nav1' accesskey='d' "
		 					+ "href='http://" + host + port2 + "/mwp/" + siteid + "/" + pageid + ".htm'>"
		 					+ "Dynamic Mode</a></li></ul></div>";
		 					if (phase == "l")
		 					doTag += "<div class='tNavArea'><ul id='hMenu'>"
		 					+ "<li>Administration</li>"
		 					+ "<ul><li><a class='Nav1' accesskey='a' "
		 					+ "href='http://" + host + port2 + "/mwp/" + siteid + "/update/d" + pageid + ".jsp"
		 					+ "?siteid=" + siteid + "&retpg=" + pageid
		 					+ "' title='Enter Authoring Mode.'>Authoring Mode</a></li>"
							+ "<li><a class='Nav1' href='http://" + host + port2 + "/mwp/Admin/home.htm?siteid=" + siteid + "'"
		 	 			 + " target=_blank title='Open Administration Page in new window.'>Admin. Functions</a></li></ul></ul></div>";
							if (phase == "w")
			 				//No admin on web
		 					doTag += "<div class='tNavArea'><ul id='hMenu'></ul></div>";
						}

						// Closes the NavArea div opened by "sidenav".
						if (content.compareTo("endnav") == 0) doTag += "</div>";
						if (content.compareTo("botnav") == 0)
							doTag += doSiteNav2(phase, "h", pgLayout.substring(6,7));
						// The patterns contain only digits, so each test is an exact match on
						// "345", "34", "3", "4" or "5", the set of object levels rendered in this
						// cell.
						if (content.matches("345") || content.matches("34") || content.matches("3") || content.matches("4") || content.matches("5"))
							doTag += "<div class='Content1'>"
							+ doContent(content)
							+ "</div>";
						lastRow = thisRow; lastCol = thisCol;
					}
					rsLayoutDef.close();
					} catch (Exception e) {
					 System.out.println("MWP:ERROR <mwp>content</mwp> building pages: " + e + " Page="+pageid);
				}
		   // This closing markup is appended even after an error, after whatever fragments were
		   // built.
		   doTag += "</td></tr></table>" + newLine;
			 return doTag;
			case 19: // content3
			 // The param after "=" is the level set, so <mwp>content3=34</mwp> renders objects of
			 // levels 3 and 4.
			 return doContent(thisParam);
			case 20: // layout
			 return pgLayout;
			case 21: // topnav
			 // "N" at position 1 turns the top menu off; otherwise position 2 sets its levels.
			 if ("N".compareTo(pgLayout.substring(1,2)) == 0) return "";
			 return doSiteNav2(phase, "h", pgLayout.substring(2,3));
			case 22: // sidenav
			 // Side style S gives the flat menu, N gives none, and any other value gives the
			 // levelled menu using position 4.
			 if ("S".compareTo(pgLayout.substring(3,4)) == 0)
			  return doSiteNav(phase);
			 if ("N".compareTo(pgLayout.substring(3,4)) == 0) return "";
			 doTag = "";
			 doTag += doSiteNav2(phase, "v", pgLayout.substring(4,5)); //Leveled
			 return doTag;
			case 23: // botnav
			 // "N" at position 5 turns the bottom menu off; otherwise position 6 sets its levels.
			 if ("N".compareTo(pgLayout.substring(5,6)) == 0) return "";
			 return doSiteNav2(phase, "h", pgLayout.substring(6,7));
			case 24: // contentarea
			 // Content type A gives one column with levels 3-5, B gives two columns (3-4 and 5),
			 // and any other value gives three columns, one per level.
			 if ("A".compareTo(pgLayout.substring(7)) == 0) {
			 	doTag =  "<div class='Content1'>"
			 	 + doContent("345")
			 	 + "</div>";
			 }
			 else if ("B".compareTo(pgLayout.substring(7)) == 0) {
			 	doTag =  "<div class='Content1'>"
			 	 + doContent("34")
			 	 + "</div>";
			 	 doTag +=  "<div class='Content2'>"
			 	 + doContent("5")
			 	 + "</div>";
			 }
			 else {
			 	doTag =  "<div class='Content1'>"
			 	 + doContent("3")
			 	 + "</div>";
			 	doTag +=  "<div class='Content2'>"
			 		 + doContent("4")
			 		 + "</div>";
			 	 doTag +=  "<div class='Content3'>"
			 	 + doContent("5")
			 	 + "</div>";
		 	 }
			 return doTag;
			default:
			 return "";
		}
	}

	/**
	 * Builds a <ul> menu, vertical ("v") or horizontal ("h", wrapped in a tNavArea div), nesting
	 * lists as page levels rise and fall. Non-dynamic phases end it with Calendar and Site Index
	 * items.
	 */
	private String doSiteNav2(String phase, String vh, String levTag) {
		String suffix = "";
		String navType = "";
		String prefix = "";
		String relBase = "";
		int accessKey = 1;
		String access = "";
		String parms = "";
		// The phase sets the link form. In phase d, page p2 links as
		// dp2.jsp?siteid=<site>&retpg=<current page>; the other phases link to pgid plus the page
		// extension.
		if (phase.compareTo("r") == 0) {
		  prefix = "";
		  suffix = "." + ext;
		  relBase = "../";
		  parms = "";
		}
		else if (phase.compareTo("d") == 0) {
		  prefix = "d";
		  suffix = ".jsp";
		  relBase = "/mwp/";
		  parms = "?siteid=" + siteid + "&retpg=" + pageid;
		}
		else if (phase.compareTo("l") == 0) {
		  prefix = "";
		  suffix = ".htm";
		  relBase = "/mwp/";
		  parms = "";
		}
		else if (phase.compareTo("w") == 0) {
		  prefix = "";
		  suffix = "." + ext;
		  relBase = "../";
		  parms = "";
		}

		String sLev = "";
		String eLev = "";
		// Only tag A filters rows, limiting the query to PageLevel 1. B and C keep all levels.
		if (levTag.compareTo("A") == 0) {sLev = "1"; eLev = "1";}
		if (levTag.compareTo("B") == 0) {sLev = "1"; eLev = "3";}
		if (levTag.compareTo("C") == 0) {sLev = "2"; eLev = "3";}

		/* Get NAVIGATION DEFINITIONS */
		String query = "";
		// NavType decides whether the vertical menu shows only the current branch ("Collapsed").
		query = "SELECT NavType FROM Sites WHERE SiteID = ?";
		navType = doStrQuery(query,conn,new String[] {siteid});

		query = "SELECT PageID,PageName,PageLevel,HasChild,PageHeader,Parent,GrandParent" +
			" FROM Pages WHERE SiteID=?";
		String[] navParams = {siteid};
	// The collapsed vertical menu keeps top-level pages, the current page and its children, its
	// siblings and parent, and the parent's siblings. The seven markers are bound in order to
	// siteid, pageid, pageid, parent, parent, grand, grand.
	if (navType.compareTo("Collapsed") == 0 && vh.compareTo("v") == 0) {
	  query += " AND ((PageLevel=1) OR (PageID=?)"
			+ " OR (Parent=?) OR (Parent=?) OR (PageID=?)"
			+ " OR (Parent=?)"
			+ " OR (GrandParent>'0' AND Parent=?))";
	  navParams = new String[] {siteid, pageid, pageid, parent, parent, grand, grand};
	}
	if (eLev.compareTo("1") == 0)
	  query += " AND PageLevel=1";
		query += " ORDER BY PageOrder";

			String doSiteNav = "";
			int lastLev = 0;
			int listLev = 1;
		ResultSet rs = doQuery(query, conn, navParams);
		  // Only the horizontal menu gets the wrapper div; the list id becomes vMenu or hMenu.
		  if (vh.compareTo("h") == 0) doSiteNav = "<div class='tNavArea'>";
		  doSiteNav += newLine + "<ul id='" + vh + "Menu'>";
		try {
      while (rs.next()) {
	    	String pgid = rs.getString(1);
	    	String pgname = rs.getString(2);
				int lev = rs.getInt(3);
				String pgHead = rs.getString(5);
				String hasChild = rs.getString(4);
				String thisParent = rs.getString(6);
				String thisGrand = rs.getString(7);

				access = "";
				// The first nine top-level pages get access keys 1 to 9, and the first also
				// carries id sitenav as a skip target.
				if (lev == 1 && accessKey < 10) {
					access = " accesskey='" + accessKey + "' ";
				if (accessKey == 1) access += " id='sitenav' ";
				accessKey++;
			  }

				// lastLev starts at the first row's level, so the first item never opens a nested
				// list.
				if (lastLev == 0) lastLev = lev;
				String styleClass = "class='Nav" + lev;
				String childMark = "";
				if (vh.compareTo("v") == 0) {
				  if (hasChild.compareTo("Y") == 0)
					  childMark = "&nbsp;<img src='" + relBase + "resources/mwp/collapsed.gif' border=0 alt='page has children'>";
				  else
					  childMark = "&nbsp;<img src='" + relBase + "resources/mwp/nochild.gif' border=0 alt='page has no children'>";
				}
				if (vh.compareTo("h") == 0 && hasChild.compareTo("Y") == 0) childMark = "&#187;"; //angle-right

				// Opens one nested list when the level rises, except in collapsed mode and for
				// rows tied to the current page's chain, which stay in the outer list.
				if ((lev > lastLev) && navType.compareTo("Collapsed") != 0
					&& (thisParent.compareTo(pageid) != 0) && (thisParent.compareTo(parent) != 0) && (thisParent.compareTo(grand) != 0)
					&& (grand.compareTo(pgid) != 0) && (pgid.compareTo(pageid) != 0) && (pgid.compareTo(parent) != 0) && (pgid.compareTo(grand) != 0) ) {
					doSiteNav += newLine + "<ul>";
					lastLev = lev;
					listLev ++;
				}
				// Closes one nested list per row when the level drops, even if it drops by more
				// than one.
				if ((lev < lastLev) && (listLev > 1) && navType.compareTo("Collapsed") != 0) {
					doSiteNav += newLine + "</ul>";
					listLev --;
					lastLev = lev;
				}
				lastLev = lev;
				// The current page gets a Sel suffix such as Nav1Sel; in horizontal menus its
				// parent and grandparent are marked as well.
				if (pgid.compareTo(pageid) == 0) styleClass += "Sel";
				if (pgid.compareTo(parent) == 0 && vh.compareTo("h") == 0) styleClass += "Sel";
				if (pgid.compareTo(grand) == 0 && vh.compareTo("h") == 0) styleClass += "Sel";
			  doSiteNav += newLine + "<li><a "
			   + access
						+ styleClass + "' href='" + prefix + pgid + suffix + parms + "' title='" + pgHead + "'> ";
				// Vertical items put the child icon before the name; horizontal items put the "»"
				// marker after it.
				if (vh.compareTo("v") == 0) doSiteNav += childMark + " " + pgname + "</a></li>";
				else doSiteNav +=  pgname + " " + childMark + "</a></li>";
      }
      rs.close();
			// Closes one nested list still open, then closes the outer list after the Calendar and
			// Site Index items.
			if (listLev > 1) doSiteNav += "</ul>";
							if (phase.compareTo("d") != 0) doSiteNav += doCalLink(vh);
							if (phase.compareTo("d") != 0) doSiteNav += doMapLink(vh);
			  doSiteNav += "</ul>";
		} catch (Exception e) {
      System.out.println("MWP:doSiteNav FAILED: " + pageid + "=" + e);
		}
		return doSiteNav;
	}

	/**
	 * Builds the flat side menu: one div per page, classed Nav<level> with Sel added for the
	 * current page, under a Site Navigation heading.
	 */
	private String doSiteNav(String phase) {
		String suffix = "";
		String navType = "";
		String query = "";
		String prefix = "";
		String relBase = "";
		int accessKey = 1;
		String access = "";
		String parms = "";
		if (phase.compareTo("r") == 0) {
		  prefix = "";
		  suffix = "." + ext;
		  relBase = "../";
		  parms = "";
		}
		else if (phase.compareTo("d") == 0) {
		  prefix = "d";
		  suffix = ".jsp";
		  // Dynamic pages sit one folder deeper, in the update subfolder, so resource URLs climb
		  // two levels.
		  relBase = "../../";
		  parms = "?siteid=" + siteid + "&retpg=" + pageid;
		}
		else if (phase.compareTo("l") == 0) {
		  prefix = "";
		  suffix = ".htm";
		  relBase = "/mwp/";
		  parms = "";
		}
		else if (phase.compareTo("w") == 0) {
		  prefix = "";
		  suffix = "." + ext;
		  relBase = "../";
		  parms = "";
		}

		/* Get NAVIGATION DEFINITIONS */
		query = "SELECT NavType FROM Sites WHERE SiteID = ?";
		navType = doStrQuery(query,conn,new String[] {siteid});

		query = "SELECT PageID,PageName,PageLevel,HasChild,PageHeader FROM Pages WHERE SiteID=?";
		String[] navParams = {siteid};

	// Same branch filter and parameter order as the collapsed query in doSiteNav2.
	if (navType.compareTo("Collapsed") == 0) {
	  query += " AND ((PageLevel=1) OR (PageID=?)"
			+ " OR (Parent=?) OR (Parent=?) OR (PageID=?)"
			+ " OR (Parent=?)"
			+ " OR (GrandParent>'0' AND Parent=?))";
	  navParams = new String[] {siteid, pageid, pageid, parent, parent, grand, grand};
	}
		query += " ORDER BY PageOrder";

	   String doSiteNav = "<br clear='left'><div class='NavHead'  id='sitenav'>Site Navigation</div><br clear='left'>";
		ResultSet rs = doQuery(query, conn, navParams);
		try {
		  while (rs.next()) {
			  String pgid = rs.getString(1);
			  String pgname = rs.getString(2);
			  int lev = rs.getInt(3);
			  String pgHead = rs.getString(5);

				access = "";
				if (lev == 1 && accessKey < 10) {
					access = " accesskey='" + accessKey + "' ";
				accessKey++;
			  }

			  String hasChild = rs.getString(4);
			  String styleClass = "class='Nav" + lev;
			  String childMark = "";
			  // Icons appear only in collapsed mode. The current page, its parent, and a
			  // grandparent that has children get the expanded icon to show the open branch.
			  if (navType.compareTo("Collapsed") == 0) {
				if (hasChild.compareTo("Y") == 0)
					childMark = "<img src='" + relBase + "resources/mwp/collapsed.gif' border=0 alt='page has children'>";
				else
					childMark = "<img src='" + relBase + "resources/mwp/nochild.gif' border=0 alt='page has no children'>";
				if ((pgid.compareTo(pageid) == 0) || (pgid.compareTo(parent) == 0)
					|| ((pgid.compareTo(grand) == 0) && (hasChild.compareTo("Y") == 0)))
					childMark = "<img src='" + relBase + "resources/mwp/expanded.gif' border=0 alt='next link is child page'>";
				}
			  if (pgid.compareTo(pageid) == 0) styleClass += "Sel";
			  doSiteNav += "<div " + styleClass + "'><a "
				  + access + styleClass + "' href='" + prefix + pgid + suffix + parms + "' title='" + pgHead + "'> "
				  + childMark + " " + pgname + "</a></div>";
		  }
		  rs.close();
	  } catch (Exception e) {
		  System.out.println("MWP:doSiteNav FAILED: " + pageid + "=" + e);
	  }
	  // Non-dynamic phases end the menu with a link to the sitemap.htm that doMap writes.
	  if (phase.compareTo("d") != 0)
		  doSiteNav += "<div class='Nav1'><a class='Nav1' href='sitemap.htm?siteid="+siteid+"' title='Open the Website Index.'>"
			+ "<img src='../resources/mwp/nochild.gif' border=0 alt='No Children'> Website Index</a></div>";

	  return doSiteNav;
	}

	/**
	 * Builds in-page jump links to the id attributes that the content builders put on headings, in
	 * ObjectOrder.
	 */
	private String doPageNav() {
		String query = "Select ObjectType,ObjectID,ObjectHeader FROM PageObjects Where SiteID=? AND PageID=? ORDER BY ObjectOrder";
		String doPageNav = "<br clear='left'><br clear='left'><div class='NavHead' id='pagenav'>Page Navigation</div>";
		doPageNav += "<div class='PgNav'><ul id='vMenu'>";
		try {
      ResultSet rs = doQuery(query, conn, new String[] {siteid, pageid});
			while (rs.next()) {
      	String objTyp = rs.getString(1);
      	String objID = rs.getString(2);
      	String objHd = rs.getString(3);
				// Headers "NONE" in any case, or starting with "[", get no link, matching the
				// objects that are rendered without a heading.
				if (("NONE".compareTo(objHd.toUpperCase()) != 0) && !objHd.startsWith("[")) doPageNav += "<li><a class='PgNav' href='#" + objID + "' "
				 + "title='skip to " + objTyp + " section entitled (" + objHd + ") on this page.'>" + objHd + "</a></li>";
			}
			rs.close();
			doPageNav += "</ul></div>";
		} catch (Exception e) {
      System.out.println("MWP:ERROR:doSiteNav - " + e);
		}
		return doPageNav;
	}

	/**
	 * Renders the page's objects whose ObjectLev appears in param; an empty param means all
	 * levels, "345". Types other than Text, LinkList, Image, Table and Cal produce nothing.
	 */
	private String doContent(String param) {
		if (param.compareTo("") == 0) param = "345";
		String query = "Select ObjectType,ObjectID,ObjectHeader,ObjectLev FROM PageObjects Where SiteID=? AND PageID=? ORDER BY ObjectOrder";
		String doContent = "";
		try {
      ResultSet rs = doQuery(query, conn, new String[] {siteid, pageid});
			while (rs.next()) {
      	String objType = rs.getString(1);
      	String objID = rs.getString(2);
      	String objHd = rs.getString(3);
      	String objLev = rs.getString(4);
				// indexOf tests containment, so param "34" takes levels 3 and 4 and skips level 5.
				if (param.indexOf(objLev) >= 0) {
					if (objType.compareTo("Text") == 0)
						doContent += doText(objID, objHd, objLev);
					if (objType.compareTo("LinkList") == 0)
						doContent += doLinkSet(objID, objHd, objLev);
					if (objType.compareTo("Image") == 0)
						doContent += doImage(objID, objHd, objLev);
					if (objType.compareTo("Table") == 0)
						doContent += doTable(objID, objType, objHd, objLev);
					if (objType.compareTo("Cal") == 0)
						doContent += doCalendar(objID, objType, objHd, objLev);
				}
			}
			rs.close();
		} catch (Exception e) {
      System.out.println("MWP:ERROR:doContent - " + e);
		}
		return doContent;
	}

	/**
	 * Turns a text object into a heading plus a formatted div. A header of NONE or starting with
	 * "[" gives a plain <br> instead of a heading.
	 */
	private String doText(String objid, String objHd, String objLev) {
		String query = "SELECT TextContent FROM TextObjects WHERE ObjectID=?";
		String doText = "";
		try {
      ResultSet rs = doQuery(query, conn, new String[] {objid});
		  while (rs.next()) {
				String content = rs.getString(1);
				if (("NONE".compareTo(objHd.toUpperCase()) != 0) && !objHd.startsWith("[")) doText = "<h" + objLev + " id='" + objid + "'>" + objHd + "</h" + objLev + ">";
					  else doText = "<br>";
			  // The class joins level and content type, for example lev3A.
			  doText += "<div class='lev" + objLev + pgLayout.substring(7) + "'>";

				// Insert text formatting
				content = content.replaceAll("(!)([^!\n]+)(!)","<strong>$2</strong>");

				// Line breaks become <br>, with \r\n replaced first so one CRLF yields one <br>.
				// This must happen before doList, which finds list lines by "<br>" followed by the
				// marker.
				content = content.replaceAll("\r\n","<br>");
				content = content.replaceAll("\n","<br>");
				content = content.replaceAll("\r","<br>");
				// Two spaces after a period become non-breaking spaces.
				content = content.replaceAll("\\.  ",".&nbsp;&nbsp;");
			  // Unordered "." lists are extracted first, then ordered "#" lists.
			  content = doList(content,objLev,".");
			  content = doList(content,objLev,"#");

				content += "</div>";
				doText += content;
    	}
		  rs.close();
		} catch (Exception e) {
      System.out.println("MWP:ERROR:doText - " + e);
		}
		return doText;
	}

	/**
	 * Builds a heading and a <ul> of the object's links in LinkOrder, joined from LinkSets to
	 * Links.
	 */
	private String doLinkSet(String objid, String objHd, String objLev) {
		String doLinkSet = "";
		String query = "SELECT Links.LinkURL, Links.LinkText, Links.LinkDescription"
		 + " FROM LinkSets INNER JOIN Links"
		 + " ON LinkSets.LinkID = Links.LinkID"
		 + " WHERE LinkSets.ObjectID=? ORDER BY Links.LinkOrder";

		if (("NONE".compareTo(objHd.toUpperCase()) != 0) && !objHd.startsWith("["))
			doLinkSet = "<h" + objLev + " id='" + objid + "'>" + objHd + "</h" + objLev + ">";
			  else doLinkSet = "";
		doLinkSet += "<ul>";
		try {
      ResultSet rs = doQuery(query, conn, new String[] {objid});
		  while (rs.next()) {
				String url = rs.getString(1);
		  	String linktext = rs.getString(2);
		  	String desc = rs.getString(3);
				String aDash = " - ";
				// The " - " separator appears only when the description is non-empty.
				if (desc.compareTo("") == 0) aDash = " ";
				doLinkSet += "<li class='lev" + objLev + pgLayout.substring(7) + "'><a class='Links' href='" + url  + "' title='" + desc + "'>"
				+ linktext + "</a>" + aDash + desc + "</li>";
    	}
		  rs.close();
    	doLinkSet += "</ul>";
		} catch (Exception e) {
      System.out.println("MWP:ERROR:doLinkSet - " + e);
		}
		return doLinkSet;
	}

	/**
	 * Each image is wrapped in a link to its own file, with height, width and alt text from
	 * Images, followed by its description.
	 */
	private String doImage(String objid, String objHd, String objLev) {
		String doImage = "";
		String query = "SELECT ImageFile, ImageHeight, ImageWidth,AltText, ImageAlign, Description, ImageOrder"
		 + " FROM ImageSets INNER JOIN Images"
		 + " ON ImageSets.ImageID = Images.ImageID"
		 + " WHERE ImageSets.ObjectID=? ORDER BY Images.ImageOrder";

		if (("NONE".compareTo(objHd.toUpperCase()) != 0) && !objHd.startsWith("["))
			doImage = "<h" + objLev + " id='" + objid + "'>" + objHd + "</h" + objLev + ">";
			  else doImage = "<br>";
		try {
      ResultSet rs = doQuery(query, conn, new String[] {objid});
			while (rs.next()) {
				String url = rs.getString(1);
	    	String align = rs.getString(5);
				doImage += "<div class='lev" + objLev + pgLayout.substring(7) + "' align=" + align + ">"
				 + "<a href='" + url + "'>"
				 + "<img class='image' src='" + url;
				// Center alignment is set only on the surrounding div; other alignments are also
				// put on the img.
				if (align.compareTo("center") != 0) doImage += "' align='" + align;
				doImage += "' height=" + rs.getString(2)
				 + " width=" + rs.getString(3)
				 + " alt='" + rs.getString(4) + "'></a>";
				doImage += rs.getString(6) + "</div>";
				doImage += "<br clear='all'>";
			}
			rs.close();
				// Add text formatting
				doImage = doImage.replaceAll("(!)([^!\n]+)(!)","<strong>$2</strong>");

				// The bold, line-break and list formatting is applied to the whole accumulated
				// markup, descriptions included, in the same order as doText.
				doImage = doImage.replaceAll("\r\n","<br>");
				doImage = doImage.replaceAll("\n","<br>");
				doImage = doImage.replaceAll("\r","<br>");
				doImage = doImage.replaceAll("\\.  ",".&nbsp;&nbsp;");
			  doImage = doList(doImage,objLev,".");
			  doImage = doList(doImage,objLev,"#");

		} catch (Exception e) {
      System.out.println("MWP:ERROR:doImageSet - " + e);
		}
		return doImage;
	}

	/**
	 * Renders a data table: header cells from TableDefs, rows from the table named "Table" +
	 * objid. Three columns and object 42 give SELECT COL1,COL2,COL3 FROM Table42 ORDER BY COL1.
	 */
	private String doTable(String objid, String objtype, String objHd, String objLev) {
		String doTable = "";
		String temp = "";
		// Slots 1 to 10 hold column types, so a definition with more than ten columns overflows
		// and the method returns the markup built so far.
		String colTypes[] = {"","","","","","","","","","",""};
		String scope = "";
		String query = "SELECT TableName,NumCols,Caption,TableSummary FROM Tables WHERE ObjectID=?";

		try {
			ResultSet rs = doQuery(query, conn, new String[] {objid});
			rs.next();
			String tableName = rs.getString(1);
			int numCols = rs.getInt(2);
			String caption = rs.getString(3);
			String summary = rs.getString(4);
			rs.close();

			if (("NONE".compareTo(objHd.toUpperCase()) != 0) && !objHd.startsWith("["))
			 doTable = "<h" + objLev + " id='" + objid + "'>" + objHd + "</h" + objLev + ">" + newLine;
			 else doTable = "<br>";
			doTable += "<div class='lev" + objLev + pgLayout.substring(7) + "'><table class='Table' summary='"
			+ summary + "' title='" + summary +"'> <caption class='caption'>" + caption + "</caption>" + newLine
			// headings
			+ "<tr>" + newLine;
			query = "SELECT ColNum, ColLabel, ColWidth, ColType, ColAbbrv, ColSeq FROM TableDefs"
			+ " WHERE ObjectID=?"
			+ " ORDER BY ColNum";
			// nCol numbers definitions in ColNum order, so colTypes[1] and colSeq[1] belong to the
			// first column.
			int nCol = 1;
			String colSeq[] = {"","","","","","","","","","",""};
			ResultSet rs2 = doQuery(query, conn, new String[] {objid});
			while (rs2.next()) {
				int colNum = rs2.getInt(1);
				String colLabel = rs2.getString(2);
				int colWidth = rs2.getInt(3);
				colTypes[nCol] = rs2.getString(4);
				String colAbbr = rs2.getString(5);
				colSeq[nCol] = rs2.getString(6);

				temp = "<th class='th' width=" + colWidth + " scope='col' abbr='" + colAbbr + "'>"
				+ colLabel + "</th>";
				doTable += temp + newLine;
				nCol ++;
			}
			rs2.close();
			doTable += "</tr>" + newLine;

			// data elements
			query = "SELECT COL1";
			// A DESC sequence on the first column reverses the sort; any other value keeps the
			// default order.
			for (int i=2;i <= numCols;i++) query += ",COL" + i;
			query += " FROM Table" + objid + " ORDER BY COL1 "
			+ ((colSeq[1] != null && "DESC".equalsIgnoreCase(colSeq[1].trim())) ? "DESC" : "");

			ResultSet rs3 = doQuery(query, conn);
			while (rs3.next()) {
				doTable += "<tr>" + newLine;
				for (int ii = 1; ii <= numCols; ii++) {
					String content = rs3.getString(ii);
					// The first cell of each row gets scope row, marking it as the row header.
					if (ii == 1) scope = " scope='row'";
						else scope = "";
					// A Link column holds a link ID, which doLink turns into an anchor.
					if (colTypes[ii].compareTo("Link") == 0) {
						doTable += "<td class='td'" + scope + ">" + doLink(content, objLev) + "</td>" + newLine;
					} else {
				  	temp = "<td class='td'" + scope + ">" + content + "</td>";
				  	doTable += temp + newLine;
				  }
				}
				doTable += "</tr>" + newLine;
			}
			rs3.close();
			doTable += "</table></div>" + newLine;
		} catch (Exception e) {
      System.out.println("MWP:ERROR:doTable - " + e);
		}
		return doTable;
	}

	/**
	 * Looks up one Links row by numeric ID and returns its anchor, or an empty string on any
	 * failure.
	 */
	private String doLink(String linkid, String objLev) {
		String doLink = "";
		String query = "SELECT LinkURL,LinkText,LinkDescription FROM Links WHERE LinkID=?";

		try {
      PreparedStatement pstmt = conn.prepareStatement(query);
      // The ID is trimmed and parsed; a non-numeric value throws NumberFormatException, which is
      // caught, so the cell stays empty.
      pstmt.setInt(1, Integer.parseInt(linkid.trim()));
      ResultSet rs = pstmt.executeQuery();
			rs.next();
			String url = rs.getString(1);
	  	String linktext = rs.getString(2);
	  	String linkdesc = rs.getString(3);
	  	pstmt.close();
			doLink = "<a class='Links' href='" + url  + "' title='" + linkdesc + "'>" + linktext + "</a>";
		} catch (Exception e) {
      System.out.println("MWP:ERROR:doLink - " + e);
		}
		return doLink;
	}

	private String doList(String content, String objLev, String typ) {
	 /*
	 Extract ordered or unordered list contained in text block
	 Syntax:
	 ordered list
	 <br># item 1
	 <br># item 2
	 <br>## item 2.1
	 <br>### ...
	 <br>## item 2.2
	 <br>...
	 <br>### item .3
	 <br>...
	 <br># item 3
	 <br># item 4
	 sample unordered list
	 <br>. item 1
	 <br>. item 2
	 unordered list
			- same as ordered
	 */

		String doList = "";
		// A list line is "<br>" followed by the marker, either "." for unordered or "#" for
		// ordered.
		String listTag = "<br>" + typ;
		String tagStart = "";
		String tagEnd = "";
		String temp = "";
		int sIndex = 0;
		int eTag = 0;
		int xTag = 0;
		int lastLev = 0; int thisLev = 0;
		int sTag = 0;
		int nloop = 0;

		// A block starting with the marker gets a leading "<br>" so its first line counts as an
		// item; it is removed again at the end. A trailing marker gets a space so the look-ahead
		// at eTag stays inside the string.
		if (content.startsWith(typ)) content = "<br>" + content;
		if (content.endsWith(typ)) content += " ";

		if (typ.compareTo(".") == 0) { tagStart = "<ul class='list'>"; tagEnd = "</ul>"; }
				else { tagStart="<ol class='list'>"; tagEnd="</ol>"; }

	 // Text before the first list line is copied unchanged; a block without list lines is returned
	 // as is.
	 sTag = content.indexOf(listTag,sIndex);
	 if (sTag != -1) {
		doList +=  content.substring(sIndex,sTag);
		nloop = 0;
		while (sTag != -1 && nloop < 1000) {
		  // sTag+5 is just past "<br>" and the first marker, and each further marker deepens the
		  // level. For "<br>## b" the scan stops at the space with eTag = sTag+6, giving thisLev =
		  // 2.
		  eTag = sTag + 5;
		  temp = content.substring(eTag,eTag + 1);
		  while (temp.compareTo(typ) == 0) {
			eTag++;
			temp = content.substring(eTag,eTag + 1);
		  }
		  thisLev = eTag - (sTag + 4);
		  // Going deeper opens one list tag, however many levels are skipped.
		  if (thisLev > lastLev) doList += tagStart; // lev > last
		  // Going shallower closes an item and a list per level, so falling from level 3 to 1
		  // emits two </li></ol> pairs.
		  while (thisLev < lastLev) { //lev < last back now
			doList += "</li>" + tagEnd;
			lastLev--;
		  }
		  doList += "<li>";
		  sIndex = eTag;
		  // sIndex = position after <br>x tag
		  xTag = content.indexOf("<br>",sIndex);
		  if (xTag == -1) { //last item
			doList += content.substring(sIndex) + "</li>";
			sIndex = -1;
			sTag = -1;
		  } else {
			doList += content.substring(sIndex,xTag) + "</li>";
			// Leaves sIndex one character before the next "<br>". The tail copy below adds 1 back,
			// so the remaining text resumes exactly at that "<br>".
			sIndex = sIndex + ((xTag - sIndex)) - 1;
			sTag = content.indexOf(listTag,xTag);
		  }
		  xTag = content.indexOf("<br>",sIndex); // find end of this list
		  // A plain line before the next list line closes every open list and copies the text up
		  // to that list line. With no list line left, sTag is -1 and the closing happens after
		  // the loop.
		  if (xTag < sTag) { // we are back now
			while (thisLev > 0) {
		      doList += tagEnd;
			thisLev--;
		    }
		    doList += content.substring(sIndex,sTag);
		  } // sTag = start of next LI
		  lastLev = thisLev;
		} // next while more br tags
		// Closes the lists still open after the last item.
		while (thisLev > 0) {
		  doList += tagEnd;
		  thisLev--;
		}
		// A negative sIndex means the last item consumed the rest of the block; otherwise the text
		// after the list is appended.
		if (sIndex >= 0) {
		  temp = content.substring(sIndex + 1);
		  doList += temp;
		}
		// Removes the leading "<br>", including one added for a block that began with the marker.
		if (doList.startsWith("<br>")) doList = doList.substring(4);
	 }
	 else return content; // no list
	 return doList;

	}

	/*Calendar-related methods **************************************************/

	private String doCalendar(String objid, String objtype, String objHd, String objLev) {
		// A calendar object renders its heading, and in phase l a jsp:include of /Calendar.jsp
		// with site, page and level parameters; other phases get the heading only.
		String doCalendar = "";
		if (("NONE".compareTo(objHd.toUpperCase()) != 0) && !objHd.startsWith("["))
			doCalendar = "<h" + objLev + " id='" + objid + "'>" + objHd + "</h" + objLev + ">";
			  else doCalendar = "<br>";
		if (phase.compareTo("l") == 0)
			doCalendar += "<jsp:include page=\"/Calendar.jsp\" >"
			 + "<jsp:param name=\"siteid\" value=\"" + siteid + "\"/>"
			 + "<jsp:param name=\"pageid\" value=\"" + pageid + "\"/>"
			 + "<jsp:param name=\"objlev\" value=\"" + objLev + "\"/>"
			 + "</jsp:include>";
		return doCalendar;
	}

	/**
	 * Returns a menu item linking to the current month's calendar page, named as doCalendarPages
	 * writes it: cal-<year>-3.htm in March.
	 */
	private String doCalLink(String vh) {
	  	Calendar now = Calendar.getInstance();
			int m = now.get(Calendar.MONTH) + 1;
			int y = now.get(Calendar.YEAR);
			String calLink = "";
			String resultStr = doStrQuery("SELECT Calendar FROM Sites WHERE SiteID=?", conn, new String[] {siteid});
			// A site Calendar value of "N" gives a single space instead of the item.
			if (resultStr.compareTo("N") == 0) return " ";
			if (vh.compareTo("v") == 0) {
				calLink = newLine + "<li><a class='Nav1' href='cal-" + y + "-" + m + ".htm'"
				 + " title='open calendar pages'>"
				 + "<img src='../resources/mwp/nochild.gif' border=0 alt='No Children'> Calendar</a></li>";
				return calLink;
			} else {
				calLink = newLine + "<li><a class='Nav1' href='cal-" + y + "-" + m + ".htm'"
				 + " title='open calendar pages'>Calendar</a></li>";
				return calLink;
			}
	}

	/**
	 * Links to sitemap.htm. The vertical form adds access key m and the no-children icon.
	 */
	private String doMapLink(String vh) {
			String mapLink = "";
			if (vh.compareTo("v") == 0) {
				mapLink = newLine + "<li><a class='Nav1' accesskey='m' href='sitemap.htm?siteid="+siteid
				 + "' title='Open the Site Index.'>"
				 + "<img src='../resources/mwp/nochild.gif' border=0 alt='No Children'> Site Index</a></li>";
			} else {
				mapLink = newLine + "<li><a class='Nav1' href='sitemap.htm?siteid="+siteid
				 + "' title='Open the Site Index.'>Site Index</a></li>";
			}
			return mapLink;
	}

	/* Common data methods *******************************************************/

	private void writeFile(String outStream, String fname) {
		// Writes the whole string as UTF-8, matching the charset the generated pages declare, and
		// replaces any existing content. The folder must already exist; failures are only logged,
		// so the build goes on.
		try {
			File path = new File(fname);

			if (!path.exists())
			 		path.createNewFile();

			BufferedOutputStream bufStream = new BufferedOutputStream(
			  new FileOutputStream(fname));

			bufStream.write(outStream.getBytes(java.nio.charset.StandardCharsets.UTF_8));

			bufStream.close();
		} catch (Exception e) {
		  System.out.println("OUTPUT TO FILE FAILED: " + fname);
		}
	}

	/**
	 * Returns "NG" if either root folder is missing. Otherwise it creates each site's folders and
	 * returns "OK" unless reading sites or creating folders throws.
	 */
	private String chkDirs() { //Verify and create the MWP and application site directories
		File path = new File(mwpPath);
		if (!path.exists()) {
			System.out.println("chkDirs: The MyWorld Pages directory does not exist.");
			return "NG";
		}
		path = new File(appPath);
		if (!path.exists()) {
			System.out.println("chkDirs: The Server application directory does not exist.");
			return "NG";
		}

		// MWP parm directory setup
		ResultSet sites = doQuery("SELECT SiteID,WebApp FROM Sites", conn); //name of directory
		try {
			// mkdir creates one level only, so each parent is made before its child: the site
			// folder before resources, and the app site folder before its updateDir and resources.
			while (sites.next()){
				String site = sites.getString("SiteID");
				String webApp = sites.getString("WebApp");
				/*
				Creates directories for each site for MWP pages,
		 		MWP pages resources, application
				 */

				path = new File(mwpPath + site);
					if (!path.exists()) {
			   		path.mkdir();
						System.out.println("MWP: CREATED DIRECTORY: " + path.getPath());
					}

				path = new File(mwpPath + site +"\\resources");
					if (!path.exists()) {
			   		path.mkdir();
						System.out.println("MWP: CREATED DIRECTORY: " + path.getPath());
					}

				path = new File(appPath + site);
					if (!path.exists()) {
			   		path.mkdir();
						System.out.println("MWP: CREATED DIRECTORY: " + path.getPath());
					}

				path = new File(appPath + site + "\\" + updateDir);
					if (!path.exists()) {
			   		path.mkdir();
						System.out.println("MWP: CREATED DIRECTORY: " + path.getPath());
					}

				path = new File(appPath + site + "\\resources");
					if (!path.exists()) {
			   		path.mkdir();
						System.out.println("MWP: CREATED DIRECTORY: " + path.getPath());
					}

				// Only sites with WebApp "Y" get folders in the sibling Web tree that phase w
				// writes to.
				if (webApp.compareTo("Y") == 0) {
				  int len = appPath.length();
					path = new File(appPath.substring(0, len-1) + "Web\\" + site);
					if (!path.exists()) {
					 path.mkdir();
					 System.out.println("MWP: CREATED DIRECTORY: " + path.getPath());
					}
				  path = new File(appPath.substring(0, len-1) + "Web\\" + site + "\\resources");
					if (!path.exists()) {
					 path.mkdir();
					 System.out.println("MWP: CREATED DIRECTORY: " + path.getPath());
					}
				}
			}
			sites.close();
			return "OK";
		} catch (Exception e) {
			System.out.println("MWP: chkDir: Error checking site directories="
			 + path.getPath() + "Error=" + e );
			return "NG";
		}
	}

	/**
	 * Reads appPath + cntlID + phase + suffix, for example ("Layout-", "R", ".htm") gives appPath
	 * + "Layout-R.htm". The phase parameter here is a file-name part that hides the field.
	 */
	private String rdCntlFile(String cntlID, String phase, String suffix) {

		File path = new File(appPath + cntlID + phase + suffix);
		try {
			FileReader fileRdr = new FileReader(path);
			BufferedReader buff = new BufferedReader(fileRdr);

	    	String cntlStr = "";
	    	String line;

			while ((line = buff.readLine()) != null) {
			    // Each line is re-terminated with CRLF, whatever line ending the file used.
			    cntlStr += line + newLine;
		    }
			buff.close();
			return cntlStr;
		} catch (Exception e) {
		 System.out.println("MWP:Error reading control file: " + path);
	  } return null;
	}

	/**
	 * Returns the ParmValue for the key, or null when no row exists, because doStrQuery catches
	 * the failed read on an empty result.
	 */
	private String getParm(String parmKey) {
		String query = "SELECT ParmValue FROM Parms WHERE ParmKey ='" + parmKey + "'";
		return doStrQuery(query, conn);
	}

	/* SQL access methods ********************************************************/

	private ResultSet doQuery(String query, Connection conn ) {
		// Returns an open ResultSet that the caller must close; closeOnCompletion then closes the
		// statement as well. Returns null on error.
		ResultSet rs = null;
		try {
		  PreparedStatement pstmt = conn.prepareStatement(query);
		  pstmt.closeOnCompletion();
		  rs = pstmt.executeQuery( );
	  } catch (Exception e) {
	    System.out.println("ERROR IN doQuery=" + e);
	  } return rs;
	}

	private int doUpdate( String query, Connection conn ) {
		// Returns the number of rows changed, or 0 if the statement fails.
		int count = 0;
		try {
			PreparedStatement pstmt = conn.prepareStatement(query);
			count = pstmt.executeUpdate( );
			pstmt.close();
		} catch (Exception e) {
		 System.out.println("ERROR IN doUpdate=" + e);
		} return count;
	}

	/**
	 * Returns the first column of the first row. An empty result makes getString throw, which is
	 * caught, so the method returns null.
	 */
	private String doStrQuery(String query, Connection conn) {
		try {
		  Statement stmt = conn.createStatement();
		  ResultSet rs = stmt.executeQuery(query);
		  rs.next();
		  String answer = rs.getString(1); // 1st column returned
		  stmt.close();
		  return answer;
	  } catch (Exception e) {
		System.out.println("MWP:doStrQuery: " + e);
		System.out.println("MWP:query=" + query);
	  }
	  return null;
	}

	/**
	 * Binds every value as a string, in order, so the array length must equal the number of ?
	 * markers.
	 */
	private PreparedStatement prepare(String query, Connection conn, String[] params) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(query);
		for (int i = 0; i < params.length; i++) pstmt.setString(i + 1, params[i]);
		return pstmt;
	}

	/**
	 * The parameterized form of doQuery, with the same ownership rules: the caller closes the
	 * result set, and null is returned on error.
	 */
	private ResultSet doQuery(String query, Connection conn, String[] params) {
		ResultSet rs = null;
		try {
		  PreparedStatement pstmt = prepare(query, conn, params);
		  pstmt.closeOnCompletion();
		  rs = pstmt.executeQuery();
	  } catch (Exception e) {
	    System.out.println("ERROR IN doQuery=" + e);
	  } return rs;
	}

	/**
	 * Parameterized update returning the row count, or 0 on error.
	 */
	private int doUpdate(String query, Connection conn, String[] params) {
		int count = 0;
		try {
			PreparedStatement pstmt = prepare(query, conn, params);
			count = pstmt.executeUpdate();
			pstmt.close();
		} catch (Exception e) {
		 System.out.println("ERROR IN doUpdate=" + e);
		} return count;
	}

	/**
	 * Parameterized single-value read; it returns null when no row matches or the query fails.
	 */
	private String doStrQuery(String query, Connection conn, String[] params) {
		try {
		  PreparedStatement pstmt = prepare(query, conn, params);
		  ResultSet rs = pstmt.executeQuery();
		  rs.next();
		  String answer = rs.getString(1); // 1st column returned
		  pstmt.close();
		  return answer;
	  } catch (Exception e) {
		System.out.println("MWP:doStrQuery: " + e);
		System.out.println("MWP:query=" + query);
	  }
	  return null;
	}

	/**
	 * First moves every other page of the site at or above sbOrder up by 10, so no other page
	 * holds sbOrder, then puts page pgid at sbOrder.
	 */
	private void doResequence(int isOrder, int sbOrder, int i, int n, int[] isArray, String pgid) {
		String query = "UPDATE Pages SET PageOrder = PageOrder + 10 Where SiteID = ?"
					+ " AND PageOrder >= "
					+ sbOrder
					+ " AND PageID <> ?";
			doUpdate(query, conn, new String[] {siteid, pgid});
		// Mirrors the database shift in chkSequence's array for the rows not yet compared.
		for (int ii = i+1; ii < n; ii++) isArray[ii] += 10;
		query = "UPDATE Pages SET PageOrder = " + sbOrder + " Where SiteID = ?"
			+ " AND PageID = ?" ;
		doUpdate(query, conn, new String[] {siteid, pgid});
	}

	/**
	 * Writes META-INF\context.xml and WEB-INF\web.xml under the app folder (typ "") or the sibling
	 * Web folder (typ "Web"), using templates from appPath.
	 */
	private void doSecure(String typ) {
		String webYN = "";
		int len = appPath.length();
		File contextFile = new File(appPath.substring(0, len-1) + typ + "\\META-INF\\context.xml");
		File webxmlFile = new File(appPath.substring(0, len-1) + typ + "\\WEB-INF\\web.xml");
		String context = "";
		String webxml = "";
		String domain = getParm("ServerDomain");
		try {
			// Create context.xml file
			context = rdCntlFile("context", typ, ".txt");
			// The template must end inside an open element, because this line supplies the final
			// attribute and "/>". A web folder with a real domain gets a deny list; all other
			// cases get an allow list of local addresses.
			if (domain.compareTo("none") != 0 && typ.compareTo("Web") == 0)
				context += "  deny = '1.1.1.1'/>" + newLine;
			else
				context += "  allow = '127.0.0.1,192.168.*.*,169.254.*.*'/>" + newLine;
			context += "</Context>" + newLine;
			writeFile(context, contextFile.getPath());
			// Build Web.xml head
			webxml = rdCntlFile("webxml", "", ".txt") + newLine;
			// Build selected roles
			if (typ.compareTo("Web") == 0) webYN = " AND WebApp = 'Y'";
			else webYN = " AND WebApp = 'N'";
			// Sites are filtered by WebApp: "Y" for the Web folder and "N" for the main one.
			String query = "SELECT SiteID FROM Sites WHERE ReadSecure ='Y'" + webYN;
			ResultSet rs2 = doQuery(query, conn);
				while (rs2.next()) {
				webxml += " <security-role>" + newLine
				+ "  <role-name>" + rs2.getString(1) + "-reader</role-name>" + newLine
				+ " </security-role>" + newLine;
			}
				rs2.close();
			query = "SELECT SiteID FROM Sites WHERE AuthSecure ='Y'" + webYN;
			ResultSet rs3 = doQuery(query, conn);
				while (rs3.next()) {
				webxml += " <security-role>" + newLine
				+ "  <role-name>" + rs3.getString(1) + "-author</role-name>" + newLine
				+ " </security-role>" + newLine;
			}
				rs3.close();
			// Build protected page constraints
			query = "SELECT SiteID FROM Sites WHERE ReadSecure='Y'" + webYN;
			ResultSet rs4 = doQuery(query, conn);
			while (rs4.next()) {
				String id = rs4.getString(1);
				webxml += " <security-constraint>" + newLine
				+ "  <web-resource-collection>" + newLine
				+ "   <web-resource-name>" + id + " Reader</web-resource-name>" + newLine
				+ "   <url-pattern>/" + id + "/*</url-pattern>" + newLine
				+ "  </web-resource-collection>" + newLine
				+ "  <auth-constraint>" + newLine
				+ "   <role-name>" + id + "-reader</role-name>" + newLine
				+ "  </auth-constraint>" + newLine
				+ " </security-constraint>" + newLine;
			}
			rs4.close();
			query = "SELECT SiteID FROM Sites WHERE AuthSecure='Y'" + webYN;
			ResultSet rs5 = doQuery(query, conn);
			while (rs5.next()) {
				String id = rs5.getString(1);
				webxml += " <security-constraint>" + newLine
				+ "  <web-resource-collection>" + newLine
				+ "   <web-resource-name>" + id + " Author</web-resource-name>" + newLine
				+ "   <url-pattern>/" + id + "/update/*</url-pattern>" + newLine
				+ "  </web-resource-collection>" + newLine
				+ "  <auth-constraint>" + newLine
				+ "   <role-name>" + id + "-author</role-name>" + newLine
				+ "  </auth-constraint>" + newLine
				+ " </security-constraint>" + newLine;
			}
			rs5.close();
			webxml += "</web-app>";
			writeFile(webxml, webxmlFile.getPath());
		} catch (Exception e) {
			System.out.println("MWP:ERROR:doSecure - " + e);
		}
	}

} // end Servlet
