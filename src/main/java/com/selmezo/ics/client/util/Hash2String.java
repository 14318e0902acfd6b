package com.selmezo.ics.client.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helper class for converting from a Hashtable object to a String.
 */
public class Hash2String
{
  private static final String TRACK_DATA = "track_data";
  private static final String CC = "_cc_";
  private static final String NUMBER = "number";
  private static final char MASK_CHAR = 'x';

  /**
   * Renders each String-keyed entry as name=value on its own line, in Hashtable enumeration order.
   * Values must be Strings, or the cast throws ClassCastException. A null table gives an empty
   * string.
   */
  public static String convert(final Hashtable hash)
  {
    if (hash == null)
    {
        return "";
    }

    StringBuffer sb = new StringBuffer(1500);
    Enumeration e = hash.keys();
    while (e.hasMoreElements())
    {
      Object next_key = e.nextElement();
      if (next_key instanceof String)
      {
        String name = (String) next_key;
        String value = (String) hash.get(name);
        sb.append(name);
        if (value != null)
        {
          sb.append("=");
          sb.append(maskedValue(name, value));
        }

        if (e.hasMoreElements())
          sb.append("\n");
      }
    }

    return sb.toString();
  }

  private static String maskedValue(String name, String value)
  {
    final int len = value != null ? value.length() : 0;
    if (len == 0)
    {
      return "";
    }

    /*
     * If it's a track_data field or appears to be a PAN field, then return
     * an altered value based on the type.
     */
    String lcName = "";
    // A null name counts as track data, so its value is fully masked.
    boolean maskFully = true;
    if (name != null)
    {
       lcName = name.toLowerCase();
       maskFully = (lcName.indexOf(TRACK_DATA) != -1);
    }

    // Card numbers keep the same count of characters at both ends and lose the middle, and the
    // length is unchanged. Example: 16 characters gives offset 4, so indices 4 to 11 become 'x'.
    if (maskFully || ((lcName.indexOf(CC) != -1 &&
                       lcName.indexOf(NUMBER) != -1)))
    {
       final int offset = maskFully ? 0 : getNumEndCharsToDisplay(len);
       final StringBuffer sb = new StringBuffer(value);
       final int upperLimit = len - offset;
       for (int i = offset; i < upperLimit; i++)
       {
          sb.setCharAt(i, MASK_CHAR);
       }
       return sb.toString();
    }

    return value;
  }

  /**
   * Returns the number of (last) digits of a CC PAN that
   * we can display without violating CC rules.
   *
   * @param len the length of the pan.
   * @return The rules are based on the CC PAN LUHN length:
   *  - 9 or less, no digits can be shown.
   *  - 10 to 15, the last 2 digits can be shown.
   *  - > 15, the last 4 digits max can be shown.
   */
  private static int getNumEndCharsToDisplay(final int len)
  {
    if (len <= 9) return 0;
    if (len >= 10 && len <= 15) return 2;
    return 4;
  }
}
