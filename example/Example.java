/* Example caller: files to save, then [--search TEXT [--definition ID]]; see README. */
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--search")) {
				criteria.setSearchText(args[++i]);
			} else if (args[i].equals("--definition")) {
				criteria.getReferences().getIdSets()
						.add(Collections.singleton(args[++i]));
			} else {
				XmlObject xmlObject = XmlObject.Factory.parse(new File(args[i]))
						.selectPath("*")[0];
				repository.save(xmlObject);
				ids.add(manager.getId(xmlObject));
				System.out.println("Saved " + ids.get(ids.size() - 1));
			}
		}
		System.out.println(repository.getCatalog());
		System.out.println(repository.get(ids.get(0)));
		System.out.println(repository.search(criteria));
	}
}
