/*
 * Stand-in for the framework's ContainerDatabaseManager: keeps objects in an embedded BaseX
 * database, each context in its own folder, and runs the catalog and search queries.
 */
package org.priledor.store.repository.basex.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.basex.core.Context;
import org.basex.core.cmd.Close;
import org.basex.core.cmd.CreateDB;
import org.basex.core.cmd.Open;
import org.basex.core.cmd.Replace;
import org.basex.core.cmd.XQuery;
import org.priledor.store.query.Criteria;
import org.priledor.store.repository.basex.xquery.ConditionSet;
import org.priledor.store.repository.basex.xquery.Sort;
import org.priledor.store.repository.basex.xquery.XQueryComponents;
import org.priledor.store.xml.xmlbeans.catalog.CatalogDocument;

public abstract class ContainerDatabaseManager<T extends XmlObject> {
	protected final String DB;
	private final Context basex = new Context();
	private final Set<String> contexts = new HashSet<String>();
	private CatalogDocument defaultCatalog;

	public ContainerDatabaseManager(String DB, Class<T> type) {
		this.DB = DB;
	}

	protected void addDefaultContext(String id, String name) {
		contexts.add(id);
	}

	/**
	 * @param catalog the catalog given while the database does not exist
	 */
	protected void setDefaultCatalog(CatalogDocument catalog) {
		defaultCatalog = catalog;
	}

	public abstract String getId(T xmlObject);

	protected abstract String adjustContext(T xmlObject, String context);

	protected abstract String buildDocumentPathIdPart(String id);

	protected abstract String getIdentifierXPath(String id);

	protected abstract T[] getContainedObjects(T xmlObject);

	public abstract String buildRawCatalogXQuery();

	/**
	 * Stores the object, and those it contains, as
	 * workspace/&lt;context&gt;/contents/&lt;id part&gt;, replacing an earlier one there.
	 */
	public void store(T xmlObject, String context) throws IOException {
		context = adjustContext(xmlObject, context);
		if (!contexts.contains(context))
			throw new RuntimeException("Unknown context (" + context + ").");
		for (T contained : getContainedObjects(xmlObject))
			store(contained, context);
		(basex.soptions.dbExists(DB) ? new Open(DB) : new CreateDB(DB))
				.execute(basex);
		new Replace("workspace/" + context + "/contents/"
				+ buildDocumentPathIdPart(getId(xmlObject)),
				xmlObject.xmlText(new XmlOptions().setSaveOuter()))
				.execute(basex);
		new Close().execute(basex);
	}

	/**
	 * @return the stored object with the given id, or null
	 */
	@SuppressWarnings("unchecked")
	public T get(String id) throws IOException, XmlException {
		String xml = new XQuery(
				"declare variable $db external; declare variable $id external;\n"
						+ "head(db:open($db,'workspace')/*["
						+ getIdentifierXPath(id) + " = $id])").bind("db", DB)
				.bind("id", id).execute(basex);
		return xml.length() == 0 ? null : (T) XmlObject.Factory.parse(xml)
				.selectPath("*")[0];
	}

	public CatalogDocument getCatalog() throws IOException, XmlException {
		if (!basex.soptions.dbExists(DB))
			return defaultCatalog;
		return CatalogDocument.Factory.parse(new XQuery(
				buildRawCatalogXQuery()).execute(basex));
	}

	/**
	 * @return the XML text of the results, one result element each
	 */
	public String search(Criteria<?> criteria) throws IOException {
		XQueryComponents components = buildXQueryComponents(criteria);
		StringBuilder bdr = new StringBuilder();
		for (Map.Entry<String, String> namespace : components
				.getNamespacePrefixMap().entrySet())
			bdr.append("declare namespace " + namespace.getKey() + " = \""
					+ namespace.getValue() + "\";\n");
		bdr.append("declare variable $db external;\n");
		for (String let : components.getLets())
			bdr.append("let " + let + "\n");
		bdr.append("for $item in db:open($db,'workspace')"
				+ components.getSelection() + "\n");
		ConditionSet conditions = components.getConditionSet();
		if (conditions != null)
			bdr.append("where " + conditions.getCondition() + "\n");
		String by = "order by ";
		for (Sort sort : components.getSorts()) {
			bdr.append(by + "$item" + sort.getSelector()
					+ (sort.getOrder() == Sort.Order.DESC ? " descending" : ""));
			by = ", ";
		}
		bdr.append("\nreturn <result path=\"{db:path($item)}\">");
		if (components.includeName())
			bdr.append("<name>{data($item/" + components.getNameSelector()
					+ ")}</name>");
		if (components.includeDetail())
			bdr.append("<detail>{" + components.getDetailComponent()
					+ "}</detail>");
		bdr.append("</result>");
		return new XQuery(bdr.toString()).bind("db", DB).execute(basex);
	}

	/**
	 * @return the parts of a query that lists every stored object
	 */
	protected XQueryComponents buildXQueryComponents(Criteria<?> criteria) {
		return new XQueryComponents() {
			public Map<String, String> getNamespacePrefixMap() {
				return new HashMap<String, String>();
			}

			public String[] getLets() {
				return new String[0];
			}

			public String getSelection() {
				return "/*";
			}

			public ConditionSet getConditionSet() {
				return null;
			}

			public Sort[] getSorts() {
				return new Sort[0];
			}

			public boolean includeName() {
				return false;
			}

			public String getNameSelector() {
				return null;
			}

			public boolean includeDetail() {
				return false;
			}

			public String getDetailComponent() {
				return null;
			}
		};
	}
}
