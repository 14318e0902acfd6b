package com.selmezo.ics.base.exception;

/**
 *  Exception for the Ics Services Package.  The ICSException is constructed
 *  using a message passed in by the user.  The following message components
 *  are stored in the ICSException:
 *  <p/>
 *
 *    id
 *    errorMessage
 *  </p>
 */
public class ICSException extends Exception
{
  /**
   *  ICSException int value.
   */
  protected int id = -1;

  /**
   *  Constructor for the ICSException class taking an id and a message.
   *
   */
  public ICSException(int i, String message)
  {
    // Stores the given id, replacing the -1 that marks an exception created without one.
    super(message);
    id = i;
  }

  /**
   * Leaves id at -1, so getID returns -1 unless setID is called later.
   */
  public ICSException(String message)
  {
    super(message);
  }

  /**
   *  Method to return the "id" parameter of this ICSException object.
   */
  public int getID()
  {
    return id;
  }

  /**
   * Lets a caller set an id after construction, including on one built without an id.
   */
  public void setID(int id){
      this.id = id;
  }
}
