/* Stand-in for the framework's XQueryComponents. */
package org.priledor.store.repository.basex.xquery;

import java.util.Map;

/** The parts from which a search query is built. */
public interface XQueryComponents {
	Map<String, String> getNamespacePrefixMap();

	String[] getLets();

	String getSelection();

	ConditionSet getConditionSet();

	Sort[] getSorts();

	boolean includeName();

	String getNameSelector();

	boolean includeDetail();

	String getDetailComponent();
}
