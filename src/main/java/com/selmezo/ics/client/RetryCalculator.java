package com.selmezo.ics.client;

import com.selmezo.ics.client.message.ICSClientRequest;
import com.selmezo.ics.client.message.RequestInvalidDataException;

/**
 * Figures out all the retry-related parameters.<br>
 * 
 */
class RetryCalculator {
  
  // minimum time allowed for an initial request attempt if retry enabled
  private final static int INIT_REQUEST_TIME_MIN = 3;

  /**
   * Minimum time left for the retry attempt after retryStart. Together with INIT_REQUEST_TIME_MIN,
   * the timeout must be at least 6 when retry is enabled.
   */
  private final static int RETRY_REQUEST_TIME_MIN = 3;
  
  private static final String RETRY_START = "retry_start";
  
  private static final String RETRY_REQUEST = "retry_request";
  
  private Defaults defaults;
  
  
  public RetryCalculator(Defaults defaults) {
    this.defaults = defaults;    
  }
  
  /**
   * Returns true if the request indicates it could be retried or if default
   * properties indicate default retries flag.
   * Ignore case.
   * @param request ICSClientRequest to check property on
   * @return retryEnabled whether request could be retried
   */
  public boolean getRetryEnabled(ICSClientRequest request) {
    boolean retryEnabled;
    String s = request.getRetryEnabled();
    if(s != null) {
      // Any value other than "yes" (case ignored) disables retry, so "true" or "1" turn it off
      // rather than falling back to the default.
      retryEnabled = "yes".equalsIgnoreCase(s);
    }
    else {
      retryEnabled = defaults.getRetryEnabled();
    }
    return retryEnabled;
  }
  
  
  /**
   * Get the retry parameter or the default.  We first check to see if the
   * retry parameter on the ICSClientRequest is set, and if it is not, use the
   * default.
   */
  public int getRetryStart(ICSClientRequest request, boolean retryEnabled) {
    int retryStart;
    if(retryEnabled) {
      String rs = request.getRetryStart();
      if(rs==null||rs.length()==0) {
        retryStart = defaults.getRetryStart();
      }
      else {
        // A non-numeric value throws NumberFormatException, not RequestInvalidDataException.
        retryStart = Integer.parseInt(rs);
      }
    }
    else {
      retryStart = defaults.getRetryStart();
    }
    return retryStart;
  }

  
  public int getRequestTimeout(ICSClientRequest request, int timeout, boolean retryEnabled, int retryStart) {
    int reqTimeout;
    if (retryEnabled) {
      // With retry, the first attempt is limited to retryStart, leaving timeout minus retryStart
      // for the retry.
      reqTimeout = retryStart;
    } else {
      reqTimeout = timeout;
      
    }
    return reqTimeout;
  }
  
  
  /**
   * Get the timeout parameter or the default.  We first check to see if the
   * timeout parameter on the ICSClientRequest is set, and if it is not, use the
   * default.
   */
  public int getTimeout(ICSClientRequest request) {
    int timeout;
    String s = request.getTimeout();
    if(s != null) {
      // Unlike retry_start, an empty string is not treated as unset; it fails to parse and throws
      // NumberFormatException.
      timeout = Integer.parseInt(s);
    } else {
      timeout = defaults.getTimeout();
    }
    return timeout;
  }
  
  /**
   * Expects values from getTimeout and getRetryStart. Example: timeout 10 with retryStart 3 passes
   * (10 - 3 = 7 >= 3), while retryStart 8 fails (10 - 8 = 2 < 3).
   */
  public static void validateRetryParams(ICSClientRequest request, boolean retryEnabled, int timeout, int retryStart)
    throws RequestInvalidDataException {
    
    //validate that retry_request is not set in a request object
    if (request.getField(RETRY_REQUEST) != null) {
      throw new RequestInvalidDataException(RETRY_REQUEST,
                                            "retry_request field is invalid."
          );
    }
    if (retryEnabled) {

      // validate timeout
      if (timeout < INIT_REQUEST_TIME_MIN + RETRY_REQUEST_TIME_MIN) {
        throw new RequestInvalidDataException("timeout",
                    "Timeout cannot be less than " + (INIT_REQUEST_TIME_MIN + RETRY_REQUEST_TIME_MIN) + " when retry is enabled.");
      }

      // validate retryStart against timeout and minimum timeout values
      if (retryStart < 0) {
        throw new RequestInvalidDataException(RETRY_START,
                                              RETRY_START + " cannot be negative."
            );
      }

      if (retryStart < INIT_REQUEST_TIME_MIN) {
        throw new RequestInvalidDataException(RETRY_START,
                    RETRY_START + " cannot be less than " + INIT_REQUEST_TIME_MIN + " when retry is enabled"
            );
      }
      if (timeout - retryStart < RETRY_REQUEST_TIME_MIN) {
        throw new RequestInvalidDataException("timeout",
            "timeout minus " + RETRY_START + " cannot be less than " + RETRY_REQUEST_TIME_MIN + " when retry is enabled"
                                              );
      }
      
    }
  }
  
  
}
