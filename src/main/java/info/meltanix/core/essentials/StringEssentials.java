/*
 * Splits text into lines; \r\n is tried before \r, so a CRLF ending gives one break, not two.
 */
package info.meltanix.core.essentials;

public class StringEssentials {
	/** The lines of the text, split at \n, \r\n or \r. */
	public static String[] splitLines(String text) {
		return text.split("\r\n|\r|\n");
	}
}
