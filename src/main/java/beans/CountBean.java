package beans;

import java.io.Serializable;

/* FIELDS COUNTED: 	 nHead, nText, nLink, nImage, nTable, nCols
 * FIELDS TRACKED:   newobjectid, lastpage, lastlevel
*/
public class CountBean implements Serializable
{
  // declare instance vars
  private int nHead;            // this a counter for H items
  private int nText;            // this a counter for TEXT items
  private int nLink;            // this a counter for LINK items
  private int nImage;           // this a counter for IMAGE items
  private int nTable;           //this a counter for TABLEs items
  private int nCols;            // this a counter for TABLE columns
  private int newObjID;         //track the new Element ID numbers
  private String lastPage;      //keep pages for pagenav objects
  private String lastLev;       //  and last level

  // setInit initializes the counter variables
  public void setinit(int n)
  {
     nHead  = n;
     nText  = n;
     nLink  = n;
     nImage = n;
     nTable = n;
     nCols  = n;
  }
//---------------------------------------------------------------------------
  // increment the fields
  public void setIncrement(String elementID)
  {
    if (elementID == "nHead")  nHead++;
	if (elementID == "nText")  nText++;
	if (elementID == "nLink")  nLink++;
	if (elementID == "nImage") nImage++;
	if (elementID == "nTable") nTable++;
	if (elementID == "nCols")  nCols++;
  }
//---------------------------------------------------------------------------
  // new object ID setter
  public void setnewObjID(int highobj)
  {
     newObjID = highobj;
  }
  //---------------------------------------------------------------------------
  // last page setter
  public void setlastPage(String lastpg)
  {
     lastPage = lastpg;
  }
  //---------------------------------------------------------------------------
  // last level setter
  public void setlastLev(String  lastLev)
  {
     this.lastLev = lastLev;
  }
  //---------------------------------------------------------------------------
  // last page getter
  public String getlastPage()
  {
     return lastPage;
  }
  //---------------------------------------------------------------------------
    // last level getter
   public String getlastLev()
   {
      return lastLev;
   }
  //---------------------------------------------------------------------------
  // new object  getter
  public int getnewObjID()
  {
     return newObjID;
  }
  // getter for H counters
  public int getnHead()
  {
     return nHead;
  }
  //---------------------------------------------------------------------------
  // getter for TEXT counters
  public int getnText()
  {
     return nText;
  }
//---------------------------------------------------------------------------
 // getter for LINK counters
  public int getnLink()
  {
     return nLink;
  }
//---------------------------------------------------------------------------
 // getter for IMAGE counters
  public int getnImage()
  {
     return nImage;
  }
//---------------------------------------------------------------------------
 // getter for TABLE counters
  public int getnTable()
  {
     return nTable;
  }
//---------------------------------------------------------------------------
 // getter for col counters
  public int getnCols()
  {
     return nCols;
  }

}
