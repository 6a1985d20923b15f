/* Stand-in for the framework's ConditionSet. */
package org.priledor.store.repository.basex.xquery;

public interface ConditionSet {
	/** @return the XQuery condition on $item */
	String getCondition();
}
