/* Stand-in for the framework's Sort. */
package org.priledor.store.repository.basex.xquery;

public interface Sort {
	enum Order {
		ASC, DESC
	}

	Order getOrder();

	/** @return the path from the item to the value sorted on */
	String getSelector();
}
