package com.selmezo.ics.base.util;

import java.io.PrintStream;

/**
 * Utility class to handle debug logging.  Messages are written to a
 * configurable output stream while the debug level is above zero.
 *
 */
public class ICSDebug {
    
    // Debug output is printed while this is above zero.
    public static int debugLevel = 1;
    // Stream that debug messages are written to.
    public static PrintStream outputStream = System.out;
    /**
     * Prints debug based on the level.
     * @param msg the message to log
     */
    public static void print(String msg) {
        // Any level of 1 or more prints. Set debugLevel to 0 or below to silence output, or
        // replace outputStream to redirect it.
        if (debugLevel > 0) 
            outputStream.println(msg);
    }
}
