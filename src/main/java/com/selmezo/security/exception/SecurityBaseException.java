/*
 * Root checked exception of this package that also holds static logging state shared by every
 * caller. setDebug, setDebugLog and setTimeLog set a threshold and an output stream. debugLog and
 * timeLog write a message only when its level is at or below that threshold. Call setTimeLog
 * before timeLog so that elapsed times are measured from a real start point.
 */
package com.selmezo.security.exception;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class SecurityBaseException extends Exception 
{		  
  //Debug Info 
  public static int DEBUG = 0 ;
  /**
   * The default of 0 means only timeLog calls at level 0 or lower produce output.
   */
  public static int TIMECHECK = 0;
  /**
   * Stays 0 until setTimeLog runs, so an earlier timeLog reports milliseconds since the epoch.
   */
  public static long initTime;
  public static long time;
  public static FileOutputStream securityDebugFile = null;  
  public static FileOutputStream securityTimeFile = null;
  public static OutputStream debugOutputStream = System.out ;
  public static OutputStream timeOutputStream = System.out ;

  public SecurityBaseException( String message )
  {
    super( message );	
  }

  public SecurityBaseException( String message, Throwable throwable )
  {
    super( message, throwable );
  }
  
  /**
   * Appends to the named file. If opening it fails, DEBUG is still updated but output keeps going
   * to the previous stream.
   */
  public static void setDebug(int dValue, String debugFile)
  {
    DEBUG = dValue;
    try {
      securityDebugFile = new FileOutputStream(debugFile, true);
      debugOutputStream = securityDebugFile;
    }
    catch( FileNotFoundException FNFE ) {
      System.out.println("Unable to create Security Debug File.");
      System.out.println("Check File Read/Write permissions.");
      FNFE.printStackTrace();
    }
  }

  public static void setDebugLog(int dValue, OutputStream out )
  {
    DEBUG = dValue;
    debugOutputStream = out ;
  }
  
  public static void setTimeLog(int tValue, OutputStream out )
  {
    TIMECHECK = tValue;
    timeOutputStream = out;
    initTime = System.currentTimeMillis();
  }
  
  /**
   * Example: with DEBUG set to 2, debugLog(2, m) writes m followed by a newline, while debugLog(3,
   * m) writes nothing.
   */
  public static void debugLog(int dValue, String debugMessage)
  {
    if (dValue <= DEBUG) {
      String msg = debugMessage + "\n";
      try {
	debugOutputStream.write(msg.getBytes());
      }
      catch( IOException IOE ) {
				System.out.println( " Unable to write to the security debug file. " );
				System.out.println( " Check File Write Permissions. " );
				IOE.printStackTrace();
      }    
    }
  }
  
  public static void timeLog(int tValue, String timeMessage)
  {
    if (tValue <= TIMECHECK) {
      // Elapsed time since setTimeLog is stored in the shared static field, so concurrent callers
      // overwrite each other's value.
      time = System.currentTimeMillis() - initTime;
      String msg = time + " : " + timeMessage + "\n";
      try {
				timeOutputStream.write(msg.getBytes());
      }
      catch( IOException IOE ) {
				System.out.println( " Unable to write to the security time file. " );
				System.out.println( " Check File Write Permissions. " );
				IOE.printStackTrace();
      }    
    }
  }
  
  /**
   * Writes the stack trace to the debug stream only when DEBUG is 4 or higher; the PrintWriter
   * flushes on println.
   */
  public static void stackTraceLog(Exception e)
  {
    if (DEBUG>=4) {
      PrintWriter out = new PrintWriter(debugOutputStream, true);
      e.printStackTrace(out);
    }
  }
  
  
}
