/*
 * Holds a stored procedure's outcome: the rows, copied from the vector into an array and left null
 * for a null vector, and the status and output hashtable as given.
 */
package com.selmezo.security.identity.fetcher.rdbms;

import java.util.Hashtable;
import java.util.Vector;

public class DBStoredProcResult {

  protected Hashtable [] results = null;
  protected Hashtable outParam = null;

  public DBStoredProcResult(Vector v, Hashtable h) {
    if (v != null) {
      this.results = new Hashtable[v.size()];
      v.copyInto(this.results);
    }
    this.outParam = h;
  }

  public Hashtable[] getResults()      { return results; }
  public Hashtable getOutParam()	 { return outParam; }
}
