package com.selmezo.ics.client.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Class for manipulating HTTP header fields.
 */
public class MessageHeader {

	/**
	 * Keys and values are parallel arrays kept in insertion order; duplicate keys are allowed
	 * through add.
	 */
	private static final int growSize = 4;
	private String[] keys = null;
	private String[] values = null;
	private int numKeys = 0;

	/**
	 * An MessageHeader object.
	 */
	public MessageHeader() {
	}

	/**
	 * Returns the key in the i-th key/value pair of this MessageHeader.
	 * 
	 * @param i
	 *            Get the i-th key (0-relative)
	 * @return The key of the key/value pair
	 */
	public String getKey(int i) {
		if (i < 0 || i >= numKeys)
			return null;
		return keys[i];
	}

	/**
	 * Returns the value in the i-th key/value pair of this MessageHeader.
	 * 
	 * @param i
	 *            Get the i-th value (0-relative)
	 * @return The value of the key/value pair
	 */
	public String getValue(int i) {
		if (i < 0 || i >= numKeys)
			return null;
		return values[i];
	}

	/**
	 * Returns the value associated with a given key in this MessageHeader.
	 * 
	 * @param k
	 *            Return the value associated with this key
	 * @return The value of the key/value pair
	 */
	public String getValue(String k) {
		if ( k == null ) {
			return null;
		}
		for (int i = 0; i < numKeys; i++) {
			if (k.equalsIgnoreCase(keys[i]))
				return values[i];
		}
		return null;
	}

	/**
	 * Grow internal arrays to accomodate additional values.
	 */
	private void grow() {
		if (keys == null) {
			keys = new String[growSize];
			values = new String[growSize];
		} else if (numKeys >= keys.length) {
			// A full array grows by 4 slots, e.g. 4 to 8, keeping all existing pairs.
			String[] k = new String[numKeys + growSize];
			String[] v = new String[numKeys + growSize];

			System.arraycopy(keys, 0, k, 0, keys.length);
			System.arraycopy(values, 0, v, 0, values.length);
			keys = k;
			values = v;
		}
	}

	/**
	 * Adds a key/value pair to the MessageHeader. The key/value pair is always
	 * appended to the end of the existing header fields.
	 * 
	 * @param k
	 *            The key to be added
	 * @param v
	 *            The value to be added
	 */
	public void add(String k, String v) {
		grow();
		keys[numKeys] = k;
		values[numKeys] = v;
		numKeys++;
	}

	/**
	 * Inserts a key/value pair into the MessageHeader at the given location.
	 * 
	 * @param pos
	 *            Key/value pair is inserted into this location.
	 * @param k
	 *            Key field.
	 * @param v
	 *            Value field.
	 */
	public void insert(int pos, String k, String v) {
		if (pos < 0) {
			pos = 0;
		}
		if (pos >= numKeys) {
			pos = numKeys;
		}
		grow();
		// Shifts from the end so no pair is overwritten; grow has already made room for one more.
		for (int i = numKeys - 1; i >= pos; i--) {
			keys[i + 1] = keys[i];
			values[i + 1] = values[i];
		}
		keys[pos] = k;
		values[pos] = v;
		numKeys++;
	}

	/**
	 * Sets a value at position i in this MessageHeader.
	 * 
	 * @param i
	 *            Set the value at this location.
	 * @param k
	 *            Set the key at this location.
	 * @param v
	 *            Value field.
	 */
	public void set(int i, String k, String v) {
		if (i < 0)
			return;
		// An index past the end appends at the end rather than at i.
		if (i >= numKeys) {
			add(k, v);
		} else {
			keys[i] = k;
			values[i] = v;
		}
	}

	/**
	 * Sets a value at position with a given key in this MessageHeader.  If the key already exists 
	 * then its value is replaced.
	 * 
	 * @param k
	 *            Key field.
	 * @param v
	 *            Value field.
	 */
	public void set(String k, String v) {
		if ( k == null ) {
			return;
		}
		for (int i = 0; i < numKeys; i++) {
			if (k.equalsIgnoreCase(keys[i])) {
				// Only the first case-insensitive match is replaced, and its key takes the new
				// casing.
				keys[i] = k;
				values[i] = v;
				return;
			}
		}
		add(k, v);
	}

	//
	// Read a line from the header
	//
	protected String readLine(InputStream inputStream)
			throws IOException {
		StringBuffer sb = new StringBuffer();
		int abyte;
		while ((abyte = inputStream.read()) != -1) {
			// Each byte becomes one char, so multibyte characters are not decoded.
			sb.append((char) abyte);
			if (abyte == '\n') {
				break;
			}
		}

		// Null only when the stream ended before any byte; a blank line yields "".
		if (sb.toString().length() == 0) {
			return null;
		}

		String s = sb.toString();
		// Cutting at the first '\r' handles both "\r\n" and bare "\n" line endings.
		int pos = s.indexOf('\r');
		if (pos != -1) {
			s = s.substring(0, pos);
		} else {
			pos = s.indexOf('\n');
			if (pos != -1) {
				s = s.substring(0, pos);
			}
		}
		return s;
	}

	/**
	 * Parse an InputStream. HTTP header lines are read until the next blank
	 * line which indicates the end of the header lines.
	 * 
	 * @param inputStream
	 *            Parse data from this inputStream.
	 */
	public void parseHeader(InputStream inputStream)
			throws IOException {
		if (inputStream == null)
			return;

		String line;
		while ((line = readLine(inputStream)) != null && !line.equals("")) {
			String key = null;
			String value = null;
			int p;
			if ((p = line.indexOf(':')) != -1) {
				key = line.substring(0, p).trim();
				int i;
				// Only the text after the last space is kept as the key, e.g. "X Y: z" gives key
				// "Y".
				while ((i = key.indexOf(' ')) != -1) {
					key = key.substring(i + 1);
				}
				// Always true because p is an index inside line; a trailing colon gives an empty
				// value.
				if (p < line.length()) {
					value = line.substring(p + 1).trim();
				} else {
					value = "";
				}
			} else {
				// Lines without a colon, like the status line, are stored with a null key so
				// getValue(0) returns them.
				value = line.trim();
			}
			add(key, value);
		}
	}

	/**
	 * Prints out all of the key/value pairs preceded by "Key: " and ended by a
	 * newline (\r\n). A line stored with a null key, like a parsed status line,
	 * prints its value alone.
	 * 
	 * @param printStream
	 *            The PrintStream to send output to
	 */
	public void print(PrintStream printStream) {
		for (int i = 0; i < numKeys; i++) {
			String s = (keys[i] == null ? values[i] : keys[i]
					+ ((values[i] != null) ? ": " + values[i] : "")) + "\r\n";
			printStream.print(s);
		}
	}
}
