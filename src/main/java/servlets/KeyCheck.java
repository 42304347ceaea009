/*
 * Checks a posted key code and records the verdict only in the request attribute validkey as "Yes"
 * or "No"; nothing is written to the response body. Two fixed words are accepted outright. Any
 * other key is scored against two 18-symbol alphabets in turn and passes if either score matches.
 */
package servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class KeyCheck extends HttpServlet{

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
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    HttpSession session = request.getSession();
    jdbcURL  = session.getServletContext().getInitParameter("jdbcURL");
    driverClass = session.getServletContext().getInitParameter("driverClass");
    String thisKey= request.getParameter("keycode");
    response.setContentType("text/html");
    out = response.getWriter();
   thisKey = thisKey.toUpperCase();
   if(thisKey.compareTo("DEMO")==0 || thisKey.compareTo("LITE")==0 )
   {
     request.setAttribute("validkey", "Yes");
     return;
   }

//Decode:
   String symbolsH = "VH4P6X9B3TC5GFKJZS";//18 total
   String symbolsM = "TP2D3F4L5MN6QR789X";//18 total
   String skip = "-_ .";
   int n=0;
   int nChars=0;
   String lastChar = "O";
   // Each character found in the alphabet adds its position plus one and counts toward nChars; for
   // example the first symbol adds 1 and the third adds 3. Characters in skip are ignored, and any
   // other character adds 1000 so the total can no longer match.
   for(int i=0; i< thisKey.length(); i++)
   { 
      String thisChar = thisKey.substring(i,i+1).toUpperCase(); 
      int x= symbolsH.indexOf(thisChar); 
      if(x==-1)
      { 
        if(skip.indexOf(thisChar) <0)
        {
          n+=1000; //Error
        }
      }
      else
      {
        if(thisChar == lastChar)
          n+=1000; //Error
        n+=(x+1);
        nChars++;
      }  
   } 
   // A key passes only with exactly eight alphabet characters whose values sum to 51.
   if(n==51 && nChars == 8)
    request.setAttribute("validkey", "Yes");
   else
   {
     // The counters are reset so the second alphabet is scored from scratch; that pass requires
     // eight characters summing to 53.
     n=0;
     nChars=0;
     lastChar = "O";
     for(int i=0; i< thisKey.length(); i++)
     { 
        String thisChar = thisKey.substring(i,i+1).toUpperCase(); 
        int x= symbolsM.indexOf(thisChar); 
        if(x==-1)
        { 
          if(skip.indexOf(thisChar) <0)
          {
            n+=1000; //Error
          }
        }
        else
        {
          if(thisChar == lastChar)
             n+=1000; //Error
          n+=(x+1);
          nChars++;
        } 
     } 
     if(n==53 && nChars == 8)
      request.setAttribute("validkey", "Yes");
     else
      request.setAttribute("validkey", "No");

   }
  }


}
