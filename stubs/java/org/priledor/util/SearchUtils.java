/* Stand-in for the framework's SearchUtils. */
package org.priledor.util;

public class SearchUtils {
	/**
	 * @return the words of the text, split on white space
	 */
	public static String[] splitTerms(String text) {
		String trimmed = text.trim();
		return trimmed.length() == 0 ? new String[0] : trimmed.split("\\s+");
	}
}
