package com.selmezo.ics.client;

import java.util.Hashtable;
import java.util.Map;

/**
 * A cache for SCMPContexts.  
 */
class SCMPContextCache {

  // Map<String senderID, Map<String recipientID, SCMPContextHolder ctx>
  private final Hashtable idMap = new Hashtable();

  
  /**
   * Put an SCMPContextHolder for sender/recipient combination in the cache
   */
  public void put(String senderID, String recipientID, SCMPContextHolder ctx) {
    // The inner map is created on the first put for a sender, and a later put for the same pair
    // replaces the holder. Hashtable rejects null keys and values, so neither ID nor ctx may be
    // null.
    Map recips = (Map)idMap.get(senderID);
    if (recips == null) {
      recips = new Hashtable();
      idMap.put(senderID, recips);
    }
    recips.put(recipientID, ctx);
  }
  
  
  /**
   * Get an SCMPContextHolder for sender/recipient combination from the cache.  Returns null if it doesn't exist.
   */
  public SCMPContextHolder get(String senderID, String recipientID) {
    // A null senderID throws NullPointerException from Hashtable rather than returning null.
    Map recips = (Map)idMap.get(senderID);
    if (recips == null) {
      return null;
    }
    return (SCMPContextHolder) recips.get(recipientID);
  }
  
  
}
