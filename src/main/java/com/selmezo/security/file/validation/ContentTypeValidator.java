/*
 * Checks that an uploaded file's bytes match the type its extension claims. validate first checks
 * the name: it must be non-blank, have a dot, and have an extension in allowedTypes. It then hands
 * the stream to validateContentType, which picks a check by extension. PDF and Office binaries are
 * matched on leading byte signatures. docx and xlsx are matched on an XML signature inside one zip
 * entry. txt and csv are judged by byte statistics in isPlainText. zip archives are walked, and
 * each entry is validated through validate again, one level deeper. The byte counters are instance
 * fields reset by each isPlainText call.
 */
package com.selmezo.security.file.validation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class ContentTypeValidator implements FileValidator {

	private static final Logger logger = Logger
			.getLogger(ContentTypeValidator.class);

	private static final int DEFAULT_BYTES_TO_CHECK = 512;
	private static final int DEFAULT_ZIP_RECURSION_ALLOWED = 0;
	private static final int MAX_ZIP_RECURSION_LEVELS = 5;

	/**
	 * Must be set before validate is called, because validate calls contains on it without a null
	 * check.
	 */
	private List<String> allowedTypes;
	private int bytesToCheck = DEFAULT_BYTES_TO_CHECK;
	private int allowedZipRecursionLevels = DEFAULT_ZIP_RECURSION_ALLOWED;

	private boolean allowShiftJIS = true;
	
	public boolean isAllowShiftJIS() {
		return allowShiftJIS;
	}

	public void setAllowShiftJIS(boolean allowShiftJIS) {
		this.allowShiftJIS = allowShiftJIS;
	}

	/**
	 * Public entry point; an archive given here is at nesting level 0.
	 */
	public ValidationResponse validate(String filename, InputStream is,
			Locale locale) {
		return validate(filename, is, locale, 0);
	}

	private ValidationResponse validate(String filename, InputStream is,
			Locale locale, int level) {

		ValidationResponse response = new ValidationResponse();
		if (filename == null || filename.trim().length() == 0) {
			response.addError("error.filename.empty");
			return response;
		}

		int lastDot = filename.lastIndexOf('.');
		if (lastDot < 0) {
			response.addError("error.filename.invalid");
			return response;
		}

		// Only the text after the last dot counts, so "a.tar.zip" yields "zip", and a trailing dot
		// yields an empty extension.
		String ext = filename.substring(lastDot + 1);
		// List.contains is case-sensitive while the dispatch below ignores case, so "report.PDF"
		// fails here when the list holds only "pdf".
		if (!allowedTypes.contains(ext)) {
			response.addError("error.filetype.invalid");
			return response;
		}

		if (is == null) {
			response.addError("error.inputstream.invalid");
			return response;
		}

		// A failed read is reported with the same key as a null stream and is also logged.
		try {
			if (!validateContentType(ext, is, locale, level)) {
				response.addError("error.filetype.invalid");
			}
		} catch (IOException e) {
			response.addError("error.inputstream.invalid");
			logger.error("IOException trying to verify content.", e);
		}

		return response;
	}

	public void setAllowedTypes(List<String> types) {
		allowedTypes = types;
	}

	/**
	 * Zero or negative counts are ignored, and the previous value stays in place.
	 */
	public void setBytesToCheck(int count) {
		if (count > 0) {
			bytesToCheck = count;
		}
	}

	/**
	 * Only values from 0 to MAX_ZIP_RECURSION_LEVELS are accepted; anything else leaves the
	 * current setting unchanged.
	 */
	public void setAllowedZipRecursionLevels(int levels) {
		if (levels >= 0 && levels <= MAX_ZIP_RECURSION_LEVELS) {
			allowedZipRecursionLevels = levels;
		}
	}

	/**
	 * Each constant holds the leading bytes a file of that kind must start with; DOC and XLS share
	 * one signature.
	 */
	private static enum ContentType {

		PDF(new int[] { 0x25, 0x50, 0x44, 0x46 }),
		DOC(new int[] { 0xd0, 0xcf, 0x11, 0xe0 }),
		XLS(new int[] { 0xd0, 0xcf, 0x11, 0xe0 }),
		XML(new int[] { 0x3c, 0x3f, 0x78, 0x6d, 0x6c, 0x20 }),
		ZIP(new int[] { 0x50, 0x4b, 0x03, 0x04 });

		private int[] signature;

		ContentType(int[] signature) {
			this.signature = signature;
		}

		/**
		 * Reads exactly signature.length bytes and fails on any mismatch; a stream that ends early
		 * returns -1, which never matches, so it fails. The stream is rewound only when mark is
		 * supported; otherwise the bytes stay consumed.
		 */
		public boolean isValid(InputStream is) throws IOException {
			boolean valid = true;

			if (is.markSupported()) {
				is.mark(signature.length);
			}

			for (int expected : signature) {
				if (expected != is.read()) {
					valid = false;
				}
			}

			if (is.markSupported()) {
				is.reset();
			}

			return valid;
		}
	}

	private boolean validateContentType(String ext, InputStream is,
			Locale locale, int level) throws IOException {

		boolean valid = false;
		if ("pdf".equalsIgnoreCase(ext))
			valid = ContentType.PDF.isValid(is);
		else if ("txt".equalsIgnoreCase(ext))
			valid = isPlainText(is);
		else if ("csv".equalsIgnoreCase(ext))
			valid = isPlainText(is);
		else if ("xls".equalsIgnoreCase(ext))
			valid = ContentType.XLS.isValid(is);
		else if ("doc".equalsIgnoreCase(ext) || "xls".equalsIgnoreCase(ext)) {
			valid = ContentType.DOC.isValid(is);
		} else if ("docx".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext)) {
			// An Office Open XML file is a zip archive; it is accepted only if an entry named
			// [Content_Types].xml (case-insensitive) starts with the XML signature, and it is
			// rejected if no such entry exists.
			ZipInputStream zis = new ZipInputStream(is);
			
		    try {
				// walk the contents in the zip file
				for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
		    		if( entry.getName().equalsIgnoreCase("[Content_Types].xml") ) {
		    			valid = ContentType.XML.isValid(zis);
						break;
		    		}
		    	}
		    } finally {
				zis.closeEntry();
		    }
		} else if ("zip".equalsIgnoreCase(ext)
				&& level <= allowedZipRecursionLevels) {

			// An empty archive is invalid. Directory entries are skipped, and the loop stops at
			// the first entry whose name or content fails. With the default limit of 0, a
			// top-level zip is opened, but a zip nested inside it arrives at level 1 and falls
			// through to false.
			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry entry = zis.getNextEntry();
			valid = (entry != null);
			while (entry != null && valid) {
				if (!entry.isDirectory()) {
					valid = validate(entry.getName(), zis, locale, level + 1)
							.isValidationSuccess();
				}
				zis.closeEntry();
				entry = zis.getNextEntry();
			}
		}

		return valid;
	}

	/**
	 * Tallies up to about bytesToCheck bytes and accepts the text if it looks like ASCII (or
	 * Shift-JIS, when allowed) or like UTF-8.
	 */
	private boolean isPlainText(InputStream is) throws IOException {
		Arrays.fill(counts, 0);
		totalBytes = shiftJISChar = 0;
		oddFirstByte = evenFirstByte = false;

		byte[] buffer = new byte[1024];
		int bytesRead = is.read(buffer, 0, Math.min(bytesToCheck, buffer.length));
		// Each read asks for at most min(bytesToCheck, 1024) bytes, and the loop stops at end of
		// stream or once the running total reaches bytesToCheck.
		for( int totalBytesRead = 0 ; bytesRead != -1 && totalBytesRead < bytesToCheck ; totalBytesRead += bytesRead, bytesRead = is.read(buffer, 0, Math.min( bytesToCheck, buffer.length ) ) ) {
			countCharacters(buffer, 0, bytesRead);
		}

		return isMostlyAscii() || isUTF8();
	}

	/**
	 * Per-byte-value histogram plus Shift-JIS state; these hold the tallies of the most recent
	 * isPlainText call only.
	 */
	private final int[] counts = new int[256];
	private int totalBytes = 0;
	private int shiftJISChar = 0;
	boolean oddFirstByte = false;
	boolean evenFirstByte = false;
	
	/**
	 * Counts every byte in the histogram; when Shift-JIS is allowed, it also tracks whether the
	 * previous byte was a lead byte, so the next byte can be judged as its trail.
	 */
	private void countCharacters(byte[] data, int offset, int bytes) {

		for (int i = 0; i < bytes; ++i) {
			int value = data[offset + i] & 0xFF;
			++counts[value];
			++totalBytes;

			if (allowShiftJIS) {
				// After an odd lead byte, a trail in 0x40–0x9E other than 0x7F counts as one
				// Shift-JIS character, and if it is below 0x80 its ASCII tally is taken back.
				if (oddFirstByte) {
					// this byte cannot be an ASCII character
					// and thus is supposed to have a value of
					// 64 or more
					if(value < 0x40 || value > 0x9E || value == 0x7f){
						//invalid character
					}else{
					// adjust character values and counts
					++shiftJISChar;
					if (value < 0x80) {
						--counts[value]; // remove ASCII counted above
					}
					}
						
				} else if (evenFirstByte) {
					// After an even lead byte, the trail must lie in 0x9F–0xFC to count.
					if(value < 0x9F || value > 0xFC){
						// invalid character
					}else{
					++shiftJISChar;
					}
				}
				// The flags are cleared on every byte, so a lead byte affects only the byte right
				// after it.
				oddFirstByte = evenFirstByte = false;
			if ((value >= 0x81 && value <= 0x9F) || (value >= 0xe0 && value <= 0xEF)) {
			// Shift-JIS lead byte; its parity decides the valid trail byte range
				evenFirstByte = ((value % 2) == 0);
				oddFirstByte = ! evenFirstByte;
			}
		}
		}
	}

	private int getCount(int b) {
		return counts[b & 0xFF];
	}

	/**
	 * Sums counts over the half-open range [from, to).
	 */
	private int getCount(int from, int to) {

		int count = 0;
		for (int i = from; i < to; ++i) {
			count += counts[i];
		}

		return count;
	}

	/**
	 * For example, 1000 bytes with 955 printable, 30 newlines and 15 other control bytes give
	 * (45-30)*100 = 1500 < 2000 and (955+30)*100 = 98500 > 90000, so the check passes.
	 */
	private boolean isMostlyAscii() {

		int controlChars = getCount(0x00, 0x20);
		int asciiChars = getCount(0x20, 0x80);

		int safeChars = getCount('\t') + getCount('\n') + getCount('\r')
				+ getCount('\f') + getCount(0x1B); // escape character

		// Each Shift-JIS pair adds 2, covering its lead and trail bytes; 0xA1–0xDE are single-byte
		// characters.
		if (allowShiftJIS) {
			asciiChars += getCount(0xA1, 0xDF); // count single-byte Shift-JIS as ASCII
			asciiChars += 2 * shiftJISChar; // count multi-byte Shift-JIS as ASCII
		}
		// fewer than 2% unexpected control characters and more than 90% ASCII
		return (totalBytes > 0) && ((controlChars - safeChars) * 100 < totalBytes * 2)
				&& ((asciiChars + safeChars) * 100 > totalBytes * 90);
	}

	/**
	 * Each lead byte in C0–DF expects 1 continuation, E0–EF expects 2 and F0–F7 expects 3. For
	 * example, 10 two-byte leads and 2 three-byte leads expect 14 continuations, so 11 to 14 bytes
	 * in 80–BF pass. The slack of 3 allows for a character cut off at the sample's end.
	 */
	private boolean isUTF8() {

		int controlChars = getCount(0x00, 0x20);
		int utf8Chars = getCount(0x20, 0x80);

		int safeChars = getCount('\t') + getCount('\n') + getCount('\r')
				+ getCount('\f') + getCount(0x1B); // escape character

		int expectedContinuation = 0;
		int[] leading = { getCount(0xc0, 0xe0), getCount(0xe0, 0xf0),
				getCount(0xf0, 0xf8) };
		for (int i = 0; i < leading.length; ++i) {
			utf8Chars += leading[i];
			expectedContinuation += (i + 1) * leading[i];
		}

		int continuation = getCount(0x80, 0xc0);
		// UTF8 is valid, if there was at least one character, the number of
		// continuation bytes is close to the expected one and no invalid bytes occur.
		return (utf8Chars > 0) && (continuation <= expectedContinuation)
				&& (continuation >= expectedContinuation - 3)
				&& (getCount(0xf8, 0x100) == 0)
				&& ((controlChars - safeChars) * 100 < utf8Chars * 2);
	}
}
