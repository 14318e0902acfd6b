package com.selmezo.ics.client;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Basic logging functionality.  This is a very simple class with static
 * methods.  This can be used anywhere in the client code (or even outside
 * if desired).  It has two APIs for writing to the logs: debugLog and timeLog.
 * 
 * Each API adds the passed string to its log if the current level
 * is >= the passed level.
 * 
 * Each log is written to a file that is opened in append mode once its
 * filename has been set; without a filename nothing is written.
 * 
 * This is really just a simple convenience class.
 * 
 */
public class Logger {
  
  // logging level is set to off by default
  private static int level = 0;
  /**
   * Messages are written when the current level is at least the level passed, but only once a
   * filename is set.
   */
  private static int timeLevel = 0;
  
  // no output stream until a filename is set
  private static OutputStream outputStream = null;
  private static OutputStream timeOutputStream = null;
  
  /**
   * Reference point for timeLog offsets, taken at class load and moved by resetInitTime.
   */
  private static long initTime = System.currentTimeMillis();

  private static String filename;
  private static String timeFilename;
  
  /**
   * Sets the logging level.
   */
  public static void setDebugLevel(int debugLevel){
    level = debugLevel;
  }
  
  public static void setTimeCheckLevel(int timeCheckLevel){
    timeLevel = timeCheckLevel;
  }
  
  /**
   * Returns the logging level.
   */
  public static int getDebugLevel(){
    return level;
  }

  /**
   * Returns the time check logging level.
   */
  public static int getTimeCheckLevel(){
    return timeLevel;
  }

  /**
   * Sets the debug log filename.
   */
  public static void setDebugFilename(String fn) throws IOException{
    Logger.filename = fn;
    // The new file is opened lazily on the next debugLog call.
    if(outputStream!=null) outputStream.close();
    outputStream = null;
  }

  /**
   * Sets the time check log filename.
   */
  public static void setTimeCheckFilename(String fn) throws IOException{
    Logger.timeFilename = fn;
    if(timeOutputStream!=null) timeOutputStream.close();
    timeOutputStream = null;    
  }
  
  /**
   * Gets the output stream for debug messages.
   */
  public static OutputStream getOutputStream(){
    
    // A file that cannot be opened leaves the stream null, so messages are silently dropped and
    // the open is retried on every later call.
    if(outputStream==null && filename!=null) {
      try {
        outputStream = new FileOutputStream(filename,true);
      }
      catch (FileNotFoundException e) {
      }
    }
    return outputStream;
  }
  
  /**
   * Gets the output stream for time check messages.
   */
  private static OutputStream getTimeOutputStream(){
    if(timeOutputStream==null && timeFilename!=null) {
      try {
        timeOutputStream = new FileOutputStream(timeFilename,true);
      }
      catch (FileNotFoundException e) {
      }
    }
    return timeOutputStream;
  }  

  /**
   * Log the passed message if the current debug level is at least
   * minDebugLevel.
   */
  public static void debugLog(int minDebugLevel, String msg){

    if(level>=minDebugLevel){
      
      OutputStream out = getOutputStream();
      // return right away if null stream.
      if (out == null) return;
    
      // Flushed after every message because the underlying stream stays open between calls.
      PrintWriter pw = new PrintWriter(out);
      pw.println(msg);
      pw.flush();
    }
  }
  
  /**
   * Log the passed message, prefixed with the milliseconds elapsed since the
   * init time, if the current time check level is at least minTimeLevel.
   */
  public static void timeLog(int minTimeLevel, String msg){

    if(timeLevel>=minTimeLevel){
      
      OutputStream out = getTimeOutputStream();
      // return right away if null stream.
      if (out == null) return;
    
      PrintWriter pw = new PrintWriter(out);
      long time = System.currentTimeMillis() - initTime;
      // Example: a message logged 1500 ms after the init time is written as "1500: msg".
      pw.write(time + ": " + msg + "\n");
      pw.flush();
    }
  }
  
  public static void resetInitTime(){
    initTime = System.currentTimeMillis();
  }
}
