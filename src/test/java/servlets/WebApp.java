/*
 * Shared harness for the servlet and JSP tests. It starts the webapp once in embedded Jetty and
 * points its jdbcURL and upgradeURL at an in-memory HSQLDB that the harness also opens, so both
 * sides see the same data. reset rebuilds the folders and schema between tests; post sends form
 * requests over HTTP. sql, value, column and parm read and change the database, and addSite seeds
 * a full sample site. All state lives in static fields, and reset sets url and conn, so reset must
 * run before any other call.
 */
package servlets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test harness: this webapp (src/main/webapp with its web.xml, target/classes)
 * in embedded Jetty on a free loopback port, its jdbcURL pointed at an
 * in-memory HSQLDB loaded from the shipped schema, and a CATALINA_BASE-like
 * folder tree in a temporary folder with the shipped control files.
 */
public final class WebApp {
  /**
   * A mem: database lives only in this JVM and is shared by every connection that uses the same
   * name. The property turns off checking of declared column sizes.
   */
  static final String DB = "jdbc:hsqldb:mem:mwptest;sql.enforce_size=false";
  static final String WEBAPP = "src/main/webapp/";
  static final Path BASE;
  static final String APP;      // ServerAppPath: <base>/webapps/mwp/
  static final String WEB;      // <base>/webapps/mwpWeb/
  static final String RECORDS;  // mwpPath
  /**
   * Read once at class load; used for the event date and the calendar file names.
   */
  static final int YEAR = LocalDate.now().getYear();
  static final int MONTH = LocalDate.now().getMonthValue();
  private static String url;
  private static Connection conn;

  static {
    try {
      // toRealPath gives the base without symbolic links, matching the canonical paths the webapp
      // reports.
      BASE = Files.createTempDirectory("mwp-base").toRealPath();
      APP = BASE + "/webapps/mwp/";
      WEB = BASE + "/webapps/mwpWeb/";
      RECORDS = BASE + "/records/";
    } catch (IOException e) {
      // A failure here leaves the class unusable for the rest of the run.
      throw new ExceptionInInitializerError(e);
    }
  }

  private WebApp() {
  }

  /** Starts the webapp once, then gives it a fresh database and folder tree. */
  static synchronized void reset() throws Exception {
    // A null url doubles as the not-started flag. synchronized keeps two callers from starting two
    // servers.
    if (url == null) start();
    try (Stream<Path> files = Files.walk(BASE)) {
      // Reverse order visits children before parents, so each folder is already empty when
      // deleted. BASE itself stays, because the static paths point into it.
      files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(BASE)).map(Path::toFile).forEach(File::delete);
    }
    // The folders the servlets write into: both apps' descriptor folders, conf, and the records
    // folder.
    for (String dir : new String[] {APP + "META-INF", APP + "WEB-INF", WEB + "META-INF", WEB + "WEB-INF", BASE + "/conf", RECORDS})
      Files.createDirectories(Paths.get(dir));
    // Only regular files at the top of the webapp source folder are copied; subfolders are not.
    try (Stream<Path> files = Files.list(Paths.get(WEBAPP))) {
      for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
        Files.copy(p, Paths.get(APP, p.getFileName().toString()));
    }
    // Dropping the schema with CASCADE also removes the per-object Table… tables that addSite
    // creates.
    sql("DROP SCHEMA PUBLIC CASCADE");
    String schema = new String(Files.readAllBytes(Paths.get(WEBAPP, "WEB-INF/mwp.sql")), StandardCharsets.UTF_8);
    // Comment lines are blanked first. The text is then split at a semicolon followed by a
    // newline, so a semicolon inside a line stays in its statement. Pieces that are only
    // whitespace are skipped.
    for (String statement : schema.replaceAll("(?m)^--.*$", "").split(";\\s*\n"))
      if (!statement.trim().isEmpty()) sql(statement);
    // These must follow the schema load, because parm only updates rows that already exist.
    parm("ServerAppPath", APP);
    parm("mwpPath", RECORDS);
  }

  private static void start() throws Exception {
    // This connection stays open for the whole run and counts among the sessions that sessions()
    // reports. That is why tests compare counts before and after, never against zero.
    conn = DriverManager.getConnection(DB, "SA", "");
    // The override descriptor adds context parameters on top of the webapp's own web.xml.
    Path override = Files.createTempFile("mwp-override", ".xml");
    Files.write(override, ("<web-app xmlns='http://xmlns.jcp.org/xml/ns/javaee' version='3.1'>"
        + param("jdbcURL") + param("upgradeURL") + "</web-app>").getBytes(StandardCharsets.UTF_8));
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port, which is read back once the server has started.
    connector.setPort(0);
    server.addConnector(connector);
    WebAppContext webapp = new WebAppContext(WEBAPP, "/mwp");
    // Classes load from the test class path first, so the servlets and the harness share one
    // HSQLDB driver and database.
    webapp.setParentLoaderPriority(true);
    webapp.addOverrideDescriptor(override.toString());
    // The Jasper initializer lets the webapp compile and serve its JSP pages.
    webapp.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
    server.setHandler(webapp);
    server.start();
    url = "http://127.0.0.1:" + connector.getLocalPort() + "/mwp/";
  }

  private static String param(String name) {
    // Both parameter names get the same value, the test database URL.
    return "<context-param><param-name>" + name + "</param-name><param-value>" + DB + "</param-value></context-param>";
  }

  /** POSTs name/value pairs to a path of the webapp and returns the body. */
  static String post(String path, String... pairs) throws IOException {
    StringBuilder form = new StringBuilder();
    // pairs alternate name and value; only values are URL-encoded. For example, ("siteid", "R&D")
    // becomes siteid=R%26D.
    for (int i = 0; i < pairs.length; i += 2)
      form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
    HttpURLConnection http = (HttpURLConnection) new URL(url + path).openConnection();
    http.setRequestMethod("POST");
    http.setDoOutput(true);
    try (OutputStream out = http.getOutputStream()) {
      out.write(form.toString().getBytes(StandardCharsets.UTF_8));
    }
    // Any status other than 200 becomes an IOException carrying the path and code, so the test
    // fails there instead of parsing an error page.
    if (http.getResponseCode() != 200) throw new IOException(path + " answered " + http.getResponseCode());
    try (InputStream in = http.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static void sql(String statement) throws SQLException {
    try (Statement s = conn.createStatement()) {
      s.execute(statement);
    }
  }

  /** The first column of the first row, or null. */
  static String value(String query) throws SQLException {
    try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(query)) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /** The first column of every row, joined by commas. */
  static String column(String query) throws SQLException {
    StringBuilder out = new StringBuilder();
    try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(query)) {
      while (rs.next()) out.append(out.length() == 0 ? "" : ",").append(rs.getString(1));
    }
    return out.toString();
  }

  /** The number of open database sessions. */
  static int sessions() throws SQLException {
    // Counts every session, including the harness's own connection.
    return Integer.parseInt(value("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS"));
  }

  static void parm(String key, String value) throws SQLException {
    // Updates only an existing row; a key with no row changes nothing.
    sql("UPDATE Parms SET ParmValue='" + value + "' WHERE ParmKey='" + key + "'");
  }

  static String read(String path) throws IOException {
    return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
  }

  static boolean exists(String path) {
    // Also true for folders.
    return new File(path).exists();
  }

  /**
   * addSite writes one Styles row for each of these 25 elements in each of two styles, so 50 rows
   * per site.
   */
  static final String[] ELEMENTS = {"H1", "H2", "H3", "H4", "H5", "LogoArea", "HeadArea", "NavArea",
      "ContentArea", "Nav1", "Nav2", "Nav3", "Nav1Sel", "Nav2Sel", "Nav3Sel", "NavHead", "Table", "TableHead",
      "TableCell", "Caption", "Image", "Admin1", "Admin2", "PgNav", "Links"};

  /**
   * A site of three pages at two levels (HOME, its child U<n>2, and U<n>3);
   * HOME holds a text, a link list, an image and a table of two rows with a
   * Link column; styles A<n>1 (read) and A<n>2 (edit); one event this month.
   */
  static void addSite(String site, int n, String layout, String sortOrder, String webApp) throws SQLException {
    // n numbers every ID. With n = 1: pages U12 and U13, objects U110 to U113, links 11, 13 and
    // 14, image 12, styles A11 and A12, and event U19.
    String u = "U" + n;
    sql("INSERT INTO Sites VALUES('" + site + "','Site " + site + "','logo.gif','40','60','A" + n + "1','A" + n
        + "2','N','N','" + webApp + "','Expanded','Y','all','" + layout + "','" + sortOrder + "','Y')");
    // Orders 5, 7 and 8 are left uneven on purpose, so the build's renumbering can be seen. The
    // child page names HOME as its parent.
    sql("INSERT INTO Pages VALUES('" + site + "','HOME','Home','Welcome',5,1,'0','0','Y','Y','default')");
    sql("INSERT INTO Pages VALUES('" + site + "','" + u + "2','Child','Child page',7,2,'HOME','0','Y','N','default')");
    sql("INSERT INTO Pages VALUES('" + site + "','" + u + "3','About','About us',8,1,'0','0','Y','N','default')");
    String[][] objects = {{"Text", "Intro"}, {"LinkList", "Links"}, {"Image", "Pictures"}, {"Table", "Members"}};
    for (int i = 0; i < objects.length; i++)
      sql("INSERT INTO PageObjects VALUES('" + site + "','HOME'," + (i + 1) + ",'" + objects[i][0] + "','" + u + "1"
          + i + "','3','" + objects[i][1] + "')");
    // Lines are split by \r\n, and lines that start with a dot are expected to become list items.
    sql("INSERT INTO TextObjects VALUES('" + u + "10','Hello !bold! world\r\n.first item\r\n.second item\r\nThe end')");
    sql("INSERT INTO LinkSets VALUES('" + u + "11'," + n + "1)");
    sql("INSERT INTO Links VALUES(" + n + "1,'http://one.example/','Link one',1,'first link')");
    sql("INSERT INTO ImageSets VALUES('" + u + "12'," + n + "2)");
    sql("INSERT INTO Images VALUES(" + n + "2,1,'photo.jpg','90','120','A photo','Photo text','left')");
    sql("INSERT INTO Tables VALUES('" + u + "13','Members',2,'member list','Our members')");
    sql("INSERT INTO TableDefs(ObjectID,ColNum,ColLabel,ColWidth,ColType,ColAbbrv) VALUES('" + u
        + "13',1,'Name','100','Text','nm')");
    sql("INSERT INTO TableDefs(ObjectID,ColNum,ColLabel,ColWidth,ColType,ColAbbrv) VALUES('" + u
        + "13',2,'Home page','200','Link','hp')");
    // The data table is named after its object ID, and Col2 holds link IDs as text.
    sql("CREATE CACHED TABLE Table" + u + "13(RowNum INTEGER,Col1 VARCHAR,Col2 VARCHAR)");
    sql("INSERT INTO Links VALUES(" + n + "3,'http://ann.example/','Ann site',1,'')");
    sql("INSERT INTO Links VALUES(" + n + "4,'http://bob.example/','Bob site',1,'')");
    sql("INSERT INTO Table" + u + "13 VALUES(1,'Ann','" + n + "3')");
    sql("INSERT INTO Table" + u + "13 VALUES(2,'Bob','" + n + "4')");
    for (int style = 1; style <= 2; style++)
      for (int i = 0; i < ELEMENTS.length; i++)
        sql("INSERT INTO Styles VALUES('A" + n + style + "','Plain','" + ELEMENTS[i] + "','Verdana','bold','11pt','left','#"
            + (style == 1 ? "aa" : "ee") + "0000','#ffffff','none','dotted;#123456;2px','" + i + "','no-repeat','top left')");
    // One event on the 15th of the current month and year.
    sql("INSERT INTO Events VALUES('" + site + "','" + u + "9'," + MONTH + ",15," + YEAR + ",'Picnic','party')");
  }
}
