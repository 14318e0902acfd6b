package com.selmezo.ics.client;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * An exception that can carry a cause.  On java versions older than 1.4,
 * which do not chain exceptions natively, the stack trace of the cause is
 * printed after this exception's own stack trace.
 */
public class ChainableException extends Exception
{
    //the root exception cause of this exception
    private Throwable cause = null;

    /**
     * This is the default constructor for the ChainableException.  Takes
     * no arguments.  
     */
    public ChainableException()
    {
    }

    /**
     * This constructor accepts a message to be used as the message
     * for this exception
     * @param msg - the message for this exception
     */
    public ChainableException(String msg)
    {
        // No cause is set, so getCause returns null.
        super(msg);
    }

    /**
     * This constructor accepts a message and throwable object that are
     * used to describe this exception.
     * @param msg - the message for this exception
     * @param e - the throwable that describes this exception
     */
    public ChainableException(String msg, Throwable e)
    {
        super(msg);
        cause = e;
    }

    /**
     * This constructor accepts a throwable object and uses this to
     * describe this exception's cause.
     * @param e - the throwable describing this exception's cause
     */
    public ChainableException(Throwable e)
    {
        // No message is set, so getMessage returns null rather than the cause's text.
        cause = e;
    }

    /**
     * Get the Throwable that caused this exception
     */
    public Throwable getCause()
    {
        // Overrides Throwable.getCause so the cause stored here is returned, since it is never
        // passed to the superclass.
        return cause;
    }

    /**
     * Determines whether this version of java supports chained
     * exceptions natively or not
     */
    private boolean hasChaining()
    {
        // A missing java.version property counts as no native chaining, so the cause is printed
        // here.
        String javaVersion = System.getProperty("java.version");
        if (javaVersion == null)
        {
            return false;
        }
        // Only 1.0 through 1.3 count as lacking chaining; "1.10" matches neither "1.1" nor "1.1."
        // and counts as having it.
        return
            !(javaVersion.equals("1.0") ||
              javaVersion.startsWith("1.0.") ||
              javaVersion.equals("1.1") ||
              javaVersion.startsWith("1.1.") ||
              javaVersion.equals("1.2") ||
              javaVersion.startsWith("1.2.") ||
              javaVersion.equals("1.3") ||
              javaVersion.startsWith("1.3."));
    }

    /**
     * Prints the stack trace of this exception to the standard error
     * stream, followed by the cause's if chaining is not native
     */
    public void printStackTrace()
    {
        super.printStackTrace();
        // With native chaining the superclass already prints the cause through getCause, so
        // printing it here would show it twice.
        if ((!hasChaining()) &&
            (cause != null))
        {
            System.err.print("Caused by: ");
            cause.printStackTrace();
        }
    }

    /**
     * This printstackTrace method prints to a specific printstream,
     * other than the default error printstream
     * @param s - the printstream to print the stack trace to
     */
    public void printStackTrace(PrintStream s)
    {
        // Same rule as printStackTrace(), but written to the given stream.
        super.printStackTrace(s);
        if ((!hasChaining()) &&
            (cause != null))
        {
            s.print("Caused by: ");
            cause.printStackTrace(s);
        }
    }

    /**
     * This printstackTrace method prints to a specific printwriter,
     * other than the default error printstream
     * @param s - the printwriter to print the stack trace to
     */
    public void printStackTrace(PrintWriter s)
    {
        // Same rule as printStackTrace(), but written to the given writer.
        super.printStackTrace(s);
        if ((!hasChaining()) &&
            (cause != null))
        {
            s.print("Caused by: ");
            cause.printStackTrace(s);
        }
    }
}
