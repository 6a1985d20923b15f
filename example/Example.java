/* Example caller: files to save, then [--search TEXT [--definition ID]]; see README. */
import java.io.File;
import java.util.Collections;

import org.apache.xmlbeans.XmlObject;
import org.priledor.dmp.beans.DataManagementPlanBean;
import org.priledor.dmp.store.repository.basex.DmpBaseXRepository;
import org.priledor.dmp.store.repository.basex.DmpDatabaseManager;
import org.priledor.store.query.Criteria;

public class Example {
	public static void main(String[] args) throws Exception {
		DmpDatabaseManager manager = new DmpDatabaseManager("example");
		DmpBaseXRepository repository = new DmpBaseXRepository(manager) {
		};
		Criteria<DataManagementPlanBean> criteria = new Criteria<DataManagementPlanBean>(
				DataManagementPlanBean.class);
		// Holds the id of the first file saved, which is fetched again after the loop.
		String first = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--search")) {
				// The option's value is the next argument; ++i consumes it, so the loop does not
				// treat it as a file.
				criteria.setSearchText(args[++i]);
			} else if (args[i].equals("--definition")) {
				// Each --definition adds a one-id reference set; the test shows that search
				// refuses more than one set.
				criteria.getReferences().getIdSets()
						.add(Collections.singleton(args[++i]));
			} else {
				// Selecting "*" takes the root element, not the document, as the object to save.
				XmlObject xmlObject = XmlObject.Factory.parse(new File(args[i]))
						.selectPath("*")[0];
				repository.save(xmlObject);
				String id = manager.getId(xmlObject);
				System.out.println("Saved " + id);
				if (first == null)
					first = id;
			}
		}
		System.out.println(repository.getCatalog());
		System.out.println(repository.get(first));
		// Without --search, the criteria carry no text and the search lists every saved object.
		System.out.println(repository.search(criteria));
	}
}
