/* Stand-in for the framework's AXmlSnapshotRepository: hands each operation on to its manager. */
package org.priledor.store.repository.basex;

import java.io.IOException;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.priledor.store.query.Criteria;
import org.priledor.store.repository.basex.impl.ContainerDatabaseManager;
import org.priledor.store.xml.xmlbeans.catalog.CatalogDocument;

public abstract class AXmlSnapshotRepository<T extends XmlObject> {
	private final ContainerDatabaseManager<T> manager;

	public AXmlSnapshotRepository(Class<T> type,
			ContainerDatabaseManager<T> manager) {
		this.manager = manager;
	}

	/**
	 * Saves the object in the context that its manager chooses.
	 */
	public void save(T xmlObject) throws IOException {
		manager.store(xmlObject, null);
	}

	public T get(String id) throws IOException, XmlException {
		return manager.get(id);
	}

	public CatalogDocument getCatalog() throws IOException, XmlException {
		return manager.getCatalog();
	}

	public String search(Criteria<?> criteria) throws IOException {
		return manager.search(criteria);
	}
}
