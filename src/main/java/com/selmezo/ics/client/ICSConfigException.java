package com.selmezo.ics.client;

import com.selmezo.ics.base.exception.ICSException;

/** Signals an error reading the configuration
 *
 */
public class ICSConfigException extends ICSException
{

  /**
   * Creates an ICS Config Exception with the specified message
   * @param msg the message describing the reason for the exception
   */
  public ICSConfigException(String msg)
  {
    super(msg);
  }


}
