/* Stand-in for the framework's search criteria. */
package org.priledor.store.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Criteria<T> {
	private final Class<T> beanClass;
	private SearchText searchText;
	private final List<String> searchProperties = new ArrayList<String>();
	private final IdSets references = new IdSets();
	private final IdSets referrers = new IdSets();

	public Criteria(Class<T> beanClass) {
		this.beanClass = beanClass;
	}

	public Class<T> getBeanClass() {
		return beanClass;
	}

	/**
	 * @return whether a search text is set, even a blank one
	 */
	public boolean searchText() {
		return searchText != null;
	}

	public SearchText getSearchText() {
		return searchText;
	}

	public void setSearchText(String text) {
		searchText = new SearchText(text);
	}

	public List<String> getSearchProperties() {
		return searchProperties;
	}

	public IdSets getReferences() {
		return references;
	}

	public IdSets getReferrers() {
		return referrers;
	}

	public static class SearchText {
		private final String text;

		SearchText(String text) {
			this.text = text;
		}

		public String getSearchText() {
			return text;
		}
	}

	/** Sets of ids; the caller adds to them. */
	public static class IdSets {
		private final List<Set<String>> idSets = new ArrayList<Set<String>>();

		public List<Set<String>> getIdSets() {
			return idSets;
		}
	}
}
