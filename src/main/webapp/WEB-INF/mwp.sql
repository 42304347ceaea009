-- Database of the web sites that the servlets build (HSQLDB).
-- Numbers that Export and Import move as quoted strings are VARCHAR.
CREATE TABLE Parms(ParmKey VARCHAR(50), ParmValue VARCHAR(255));
CREATE TABLE Sites(SiteID VARCHAR(50), SiteName VARCHAR(255), SiteLogo VARCHAR(255),
  LogoH VARCHAR(10), LogoW VARCHAR(10), StyleID VARCHAR(50), EditStyleID VARCHAR(50),
  ReadSecure VARCHAR(1), AuthSecure VARCHAR(1), WebApp VARCHAR(1), NavType VARCHAR(20),
  PageNav VARCHAR(1), Distribution VARCHAR(50), LayoutID VARCHAR(8), SortOrder VARCHAR(1),
  Calendar VARCHAR(1));
CREATE TABLE Pages(SiteID VARCHAR(50), PageID VARCHAR(50), PageName VARCHAR(255),
  PageHeader VARCHAR(255), PageOrder INTEGER, PageLevel INTEGER, Parent VARCHAR(50),
  GrandParent VARCHAR(50), Changed VARCHAR(1), HasChild VARCHAR(1), Layout VARCHAR(8));
CREATE TABLE PageObjects(SiteID VARCHAR(50), PageID VARCHAR(50), ObjectOrder INTEGER,
  ObjectType VARCHAR(20), ObjectID VARCHAR(50), ObjectLev VARCHAR(1), ObjectHeader VARCHAR(255));
CREATE TABLE TextObjects(ObjectID VARCHAR(50), TextContent LONGVARCHAR);
CREATE TABLE LinkSets(ObjectID VARCHAR(50), LinkID INTEGER);
CREATE TABLE Links(LinkID INTEGER, LinkURL VARCHAR(255), LinkText VARCHAR(255),
  LinkOrder INTEGER, LinkDescription VARCHAR(255));
CREATE TABLE ImageSets(ObjectID VARCHAR(50), ImageID INTEGER);
CREATE TABLE Images(ImageID INTEGER, ImageOrder INTEGER, ImageFile VARCHAR(255),
  ImageHeight VARCHAR(10), ImageWidth VARCHAR(10), AltText VARCHAR(255),
  Description LONGVARCHAR, ImageAlign VARCHAR(10));
CREATE TABLE Tables(ObjectID VARCHAR(50), TableName VARCHAR(255), NumCols INTEGER,
  TableSummary VARCHAR(255), Caption VARCHAR(255));
-- Export leaves ColSeq out, and doTable appends it to ORDER BY
CREATE TABLE TableDefs(ObjectID VARCHAR(50), ColNum INTEGER, ColLabel VARCHAR(255),
  ColWidth VARCHAR(10), ColType VARCHAR(20), ColAbbrv VARCHAR(50), ColSeq VARCHAR(4) DEFAULT 'ASC');
CREATE TABLE Styles(StyleID VARCHAR(50), StyleName VARCHAR(255), Element VARCHAR(50),
  Family VARCHAR(255), Weight VARCHAR(20), Size VARCHAR(20), Align VARCHAR(20),
  Color VARCHAR(20), BG VARCHAR(20), Pic VARCHAR(255), Border VARCHAR(50),
  SortOrder VARCHAR(10), PicRepeat VARCHAR(20), PicPos VARCHAR(50));
CREATE TABLE LayoutDefs(LayoutID VARCHAR(20), Sort INTEGER, RowNum INTEGER, ColNum INTEGER,
  ColWidth VARCHAR(10), ColSpan VARCHAR(5), RowSpan VARCHAR(5), Content VARCHAR(50));
CREATE TABLE Events(SiteID VARCHAR(50), EventID VARCHAR(50), Month INTEGER, Day INTEGER,
  Year INTEGER, Event VARCHAR(255), EventType VARCHAR(50));
CREATE TABLE XferIDs(OldID VARCHAR(50), Type VARCHAR(20), NewID VARCHAR(50));
CREATE TABLE ObjectIDs(ObjectID INTEGER);

-- Paths are relative to the project root, where the start command runs.
INSERT INTO Parms VALUES('mwpPath', 'target/records/');
INSERT INTO Parms VALUES('ServerAppPath', 'target/catalina/webapps/mwp/');
INSERT INTO Parms VALUES('ServerUpdateDir', 'update');
INSERT INTO Parms VALUES('PageExtension', 'htm');
INSERT INTO Parms VALUES('KeyCode', 'DEMO');
INSERT INTO Parms VALUES('AppChanged', 'No');
INSERT INTO Parms VALUES('ServerXML', 'server.xml');
INSERT INTO Parms VALUES('ServerPort', '8080');
INSERT INTO Parms VALUES('ServerDomain', 'none');
INSERT INTO Parms VALUES('ServerHost', 'localhost');
INSERT INTO Parms VALUES('HomePage', 'HOME');
INSERT INTO Parms VALUES('ComputerName', 'localhost');
