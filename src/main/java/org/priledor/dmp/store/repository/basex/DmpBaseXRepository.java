/*
 * Gives the generic XML snapshot repository a data management plan database manager and fixes its
 * object type to XmlObject.
 */
package org.priledor.dmp.store.repository.basex;

import org.apache.xmlbeans.XmlObject;
import org.priledor.store.repository.basex.AXmlSnapshotRepository;

public abstract class DmpBaseXRepository extends
		AXmlSnapshotRepository<XmlObject> {
	public DmpBaseXRepository(DmpDatabaseManager dmpDatabaseManager) {
		super(XmlObject.class, dmpDatabaseManager);
	}
}
