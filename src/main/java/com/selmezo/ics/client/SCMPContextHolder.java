/*
 * Bundles an SCMPContext with the sender and recipient Identity objects it was built for, so a
 * caller can get all three back together. SCMPContextCache stores these holders keyed by sender
 * and recipient ID strings. Every field can be replaced through its setter at any time, and
 * nothing here checks for null.
 */
package com.selmezo.ics.client;

import com.selmezo.security.identity.Identity;
import com.selmezo.security.message.scmp.SCMPContext;

/**
 * Simple holder for the following variables:
 * 
 * SCMPContext
 * Recipient ID
 * Sender ID
 *  
 */
class SCMPContextHolder {
        
  private SCMPContext scmpContext;
  private Identity senderID;
  private Identity recipientID;
  
  /**
   * Constructor
   * @param senderID
   * @param recipientID
   * @param ctx
   */
  
  public SCMPContextHolder(Identity senderID,
                           Identity recipientID,
                           SCMPContext ctx
                           ){
    // The constructor takes the context last, after the two identities, unlike the order of the
    // fields.
    this.scmpContext = ctx;
    this.senderID = senderID;
    this.recipientID = recipientID;
  }
  

  public void setSenderID(Identity senderID) {
    this.senderID = senderID;
  }
  public Identity getSenderID() {
    return senderID;
  }
  public void setRecipientID(Identity recipientID) {
    this.recipientID = recipientID;
  }
  public Identity getRecipientID() {
    return recipientID;
  }
  public void setSCMPContext(SCMPContext scmpContext) {
    this.scmpContext = scmpContext;
  }
  public SCMPContext getSCMPContext() {
    return scmpContext;
  }
  
  
}
