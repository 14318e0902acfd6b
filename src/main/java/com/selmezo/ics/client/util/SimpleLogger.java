package com.selmezo.ics.client.util;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * This is a simple wrapper class for PrintStream as a logger.
 *
 */
public class SimpleLogger
{
    private PrintStream out;

    /**
     * Debug Level of logging means all
     */
    public static final int DEBUG = 5;

    /**
     * Info level means informative messages and above (that is, nothing less
     * than Error level)
     */
    public static final int INFO = 3;

    /**
     * Error level means critical errors only.
     */
    public static final int ERROR = 1;

    /**
     * Off logs nothing.
     */
    public static final int OFF = 0;

    /**
     * Higher numbers are more verbose. A message is written when its level is at or below this
     * threshold, so the default DEBUG writes everything and OFF writes no ERROR.
     */
    private int threshold = DEBUG;
    
    public SimpleLogger()
    {
        this(System.out);
    }

    public SimpleLogger(OutputStream out)
    {
        setOutputStream(out);
    }
    
    public void setOutputStream(OutputStream out)
    {
        // An existing PrintStream is used directly and any other stream is wrapped.
        if (!(out instanceof PrintStream)) 
        {
            out = new PrintStream(out);
        }
        this.out = (PrintStream) out;
    }
    
    public void setThreshold(int level)
    {
        threshold = level;
    }

    /**
     * Write an item if the given level is within the threshold.
     *
     * @param level the threshold level as defined in the static levels, above
     * @param obj the object to log
     */
    public void log(int level, Object obj)
    {
        if (willLog(level)) out.println(obj);
    }

    public boolean willLog(int level)
    {
        return (level <= threshold);
    }

    /**
     * Write out a DEBUG logment
     *
     * @param obj the thing to log.
     */
    public void debug(Object obj)
    {
        log(DEBUG, obj);
    }

    /**
     * Write out an INFO logment
     *
     * @param obj the thing to log
     */
    public void info(Object obj)
    {
        log(INFO, obj);
    }

    /**
     * Write out an ERROR logment
     *
     * @param obj the thing to log
     */
    public void error(Object obj)
    {
        log(ERROR, obj);
    }

    /**
     * Write out an ERROR logment from an exception
     *
     * @param obj the thing to log
     * @param e the execption
     */
    public void error(Object obj, Throwable e)
    {
        log(ERROR,obj);
        // The trace is printed under the same check as the message, so both appear or neither. e
        // must be non-null whenever ERROR is enabled.
        if (willLog(ERROR))
            e.printStackTrace(out);
    }
}
