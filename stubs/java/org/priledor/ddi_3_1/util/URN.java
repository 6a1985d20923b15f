/* Stand-in for the framework's DDI 3.1 URN. */
package org.priledor.ddi_3_1.util;

public class URN {
	private String agency;
	private String[] object;

	/**
	 * Parses urn:ddi:&lt;agency&gt;:&lt;Class&gt;.&lt;id&gt;.&lt;version&gt;; the version may hold dots.
	 */
	public static URN getURN(String urn) {
		String[] parts = urn.split(":", 4);
		URN result = new URN();
		result.agency = parts[2];
		result.object = parts[3].split("\\.", 3);
		return result;
	}

	public String getAgency() {
		return agency;
	}

	public String getDDIClass() {
		return object[0];
	}

	public String getId() {
		return object[1];
	}

	public String getVersion() {
		return object[2];
	}
}
