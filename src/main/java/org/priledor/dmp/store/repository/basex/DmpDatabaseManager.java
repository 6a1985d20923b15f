/*
 * Manages a BaseX container database holding data management plans, plan definitions and DDI study
 * units, each kept in its own context. Object identifiers drive the storage logic. getId reads a
 * DDI urn or a plain id, and adjustContext, buildDocumentPathIdPart and getIdentifierXPath
 * classify that id by its urn:dmp: or urn:ddi: prefix to choose the context, the storage path and
 * the identifying attribute. buildRawCatalogXQuery lists all three contexts as one catalog.
 * buildXQueryComponents turns a full-text search, optionally limited to plans of given
 * definitions, into XQuery parts that the base class assembles.
 */
package org.priledor.dmp.store.repository.basex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlObject;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractIdentifiableType;
import org.priledor.ddi_3_1.util.URN;
import org.priledor.dmp.beans.DataManagementPlanBean;
import org.priledor.store.query.Criteria;
import org.priledor.store.repository.basex.impl.ContainerDatabaseManager;
import org.priledor.store.repository.basex.xquery.ConditionSet;
import org.priledor.store.repository.basex.xquery.Sort;
import org.priledor.store.repository.basex.xquery.XQueryComponents;
import org.priledor.store.xml.xmlbeans.catalog.CatalogDocument;
import org.priledor.util.SearchUtils;
import org.priledor.util.xmlbeans.XmlObjectCaster;
import org.priledor.xml.core.IdentifiedObjectType;

public class DmpDatabaseManager extends ContainerDatabaseManager<XmlObject> {
	public DmpDatabaseManager(String DB) {
		super(DB, XmlObject.class);

		// The context names registered here must match the names returned by adjustContext and the
		// contextId values written into the catalog query.
		addDefaultContext("plans", "plans");

		addDefaultContext("definitions", "definitions");

		addDefaultContext("studies", "studies");

		setDefaultCatalog(createDefaultCatalog());
	}

	/**
	 * @return an empty catalog document
	 */
	private CatalogDocument createDefaultCatalog() {
		CatalogDocument catalog = CatalogDocument.Factory.newInstance();
		catalog.addNewCatalog();
		return catalog;
	}

	/**
	 * Escapes a value for use inside a single-quoted XQuery string literal.
	 */
	private static String escapeXQueryLiteral(String value) {
		// Ampersands are escaped first, so the entity text added here is not processed again; a
		// single quote is doubled, so O'Brien becomes O''Brien and cannot close the surrounding
		// '...' literal.
		return value.replace("&", "&amp;").replace("'", "''");
	}

	@Override
	public String getId(XmlObject xmlObject) {
		// A DDI identifiable object is tried first and yields its urn. A plain identified object
		// yields its id. Any other type throws, so every later id-based step can assume a non-null
		// classification input.
		if (XmlObjectCaster.canCast(AbstractIdentifiableType.class, xmlObject,
				false)) {
			return ((AbstractIdentifiableType) XmlObjectCaster.cast(
					AbstractIdentifiableType.class, xmlObject)).getUrn();
		}

		if (XmlObjectCaster.canCast(IdentifiedObjectType.class, xmlObject,
				false)) {
			return ((IdentifiedObjectType) XmlObjectCaster.cast(
					IdentifiedObjectType.class, xmlObject)).getId();
		}

		throw new RuntimeException("Unknown XML object ("
				+ xmlObject.schemaType().getName().toString() + ").");
	}

	@Override
	protected String adjustContext(XmlObject xmlObject, String context) {
		String id = getId(xmlObject);
		// The checks run in order and the first match wins. For example, urn:dmp:plan:p1 goes to
		// plans and urn:ddi:... goes to studies; an id matching no prefix keeps the caller's
		// context.
		if (id.contains("urn:dmp:plan:")) {
			return "plans";
		} else if (id
				.contains("urn:dmp:definition")) {
			return "definitions";
		} else if (id.contains("urn:ddi:")) {
			return "studies";
		} else {
			return context;
		}
	}

	@Override
	protected String buildDocumentPathIdPart(String id) {
		if (id.contains("urn:ddi")) {
			// A DDI urn is split into class/agency/id/version path segments, so each version of a
			// study gets its own document path.
			URN urn = URN.getURN(id);
			return urn.getDDIClass() + "/" + urn.getAgency() + "/"
					+ urn.getId() + "/" + urn.getVersion();
		} else if (id.contains("urn:dmp:")) {
			// For example, urn:dmp:plan:p1 becomes p1 and urn:dmp:definition:d2 becomes d2. The
			// replace calls act on every occurrence, not just the first.
			return id.replaceFirst("urn:dmp:", "").replace("plan:", "")
					.replace("definition:", "");
		} else {
			throw new RuntimeException("Unknown identifier type (" + id
					+ "); expecting urn:ddi: or urn:dmp:");
		}
	}

	@Override
	protected String getIdentifierXPath(String id) {
		// The id format decides which attribute holds the identifier in the stored XML: DDI
		// objects carry @urn, while plans and definitions carry @id.
		if (id.contains("urn:ddi:")) {
			return "@urn";
		} else if (id.contains("urn:dmp:")) {
			return "@id";
		} else {
			throw new RuntimeException("Unknown identifier format (" + id + ")");
		}
	}

	@Override
	protected XmlObject[] getContainedObjects(XmlObject xmlObject) {
		// No nested objects are reported, so each plan, definition or study is stored as a single
		// document.
		return new XmlObject[0];
	}

	@Override
	public String buildRawCatalogXQuery() {
		StringBuilder bdr = new StringBuilder();

		bdr.append("declare namespace cat = \"http://priledor.org/store/catalog\";\n");

		bdr.append("declare namespace rep = \"http://priledor.org/xml/report\";\n");

		bdr.append("declare namespace def = \"http://priledor.org/xml/report/definition\";\n");

		bdr.append("declare namespace su = \"ddi:studyunit:3_1\";\n");

		bdr.append("declare namespace r = \"ddi:reusable:3_1\";\n");

		// Load in the collections we'll be searching
		bdr.append("let $definitions := db:open('");
		// Each collection is opened at workspace/<context>/contents in the configured database and
		// filtered to its root element type, so documents of another type in that context are
		// skipped.
		bdr.append(DB);
		bdr.append("','");
		bdr.append("workspace");
		bdr.append("/definitions/");
		bdr.append("contents");
		bdr.append("')/def:Report\n");

		bdr.append("let $plans := db:open('");
		bdr.append(DB);
		bdr.append("','");
		bdr.append("workspace");
		bdr.append("/plans/");
		bdr.append("contents");
		bdr.append("')/rep:Report\n");

		bdr.append("let $studies := db:open('");
		bdr.append(DB);
		bdr.append("','");
		bdr.append("workspace");
		bdr.append("/studies/");
		bdr.append("contents");
		bdr.append("')/su:StudyUnit\n");

		bdr.append("return\n");

		// Create the catalog
		bdr.append("<cat:Catalog isPartial=\"true\">\n");

		bdr.append("<cat:Level isContext=\"true\" contextId=\"plans\">\n");
		bdr.append("<cat:Name>Data Management Plans</cat:Name>\n");

		// Get the plans
		bdr.append("{\n");

		bdr.append("for $plan in $plans\n");
		bdr.append("order by $plan/Name\n");
		bdr.append("return\n");
		// Node ids are read from @id here, matching the attribute chosen by getIdentifierXPath for
		// urn:dmp: ids; the type attribute names the bean class used for that node.
		bdr.append("<cat:Node id=\"{data($plan/@id)}\" type=\"org.priledor.dmp.beans.DataManagementPlanBean\">\n");
		// lastUpdate is only added when the document has a versionDate, so nodes without one carry
		// no such attribute.
		bdr.append("{if ($plan/@versionDate)then attribute lastUpdate{data($plan/@versionDate)}else()}\n");
		bdr.append("<cat:Name>{data($plan/Name)}</cat:Name>\n");
		bdr.append("<cat:Description>{$plan/Documentation[1]/(text()|*)}</cat:Description>\n");
		bdr.append("</cat:Node>\n");

		bdr.append("}\n");

		bdr.append("</cat:Level>\n");

		bdr.append("<cat:Level isContext=\"true\" contextId=\"definitions\">\n");
		bdr.append("<cat:Name>Data Management Plan Definitions</cat:Name>\n");

		// Get the definitions
		bdr.append("{\n");

		bdr.append("for $definition in $definitions\n");
		bdr.append("order by $definition/Name\n");
		bdr.append("return\n");
		bdr.append("<cat:Node id=\"{data($definition/@id)}\" type=\"org.priledor.dmp.beans.definitions.DataManagementPlanDefinitionBean\">\n");
		bdr.append("{if ($definition/@versionDate)then attribute lastUpdate{data($definition/@versionDate)}else()}\n");
		bdr.append("<cat:Name>{data($definition/Name)}</cat:Name>\n");
		bdr.append("<cat:Description>{$definition/Documentation[1]/(text()|*)}</cat:Description>\n");
		bdr.append("</cat:Node>\n");

		bdr.append("}\n");

		bdr.append("</cat:Level>\n");

		bdr.append("<cat:Level isContext=\"true\" contextId=\"studies\">\n");
		bdr.append("<cat:Name>Studies</cat:Name>\n");

		// Get the studies
		bdr.append("{\n");

		bdr.append("for $study in $studies\n");
		// Studies have no Name element, so both the sort and the node name use the first citation
		// title.
		bdr.append("order by $study/r:Citation/r:Title[1]\n");
		bdr.append("return\n");
		bdr.append("<cat:Node id=\"{data($study/@urn)}\" type=\"org.priledor.beans.ddi.lifecycle.studyunit.StudyUnitBean\">\n");
		bdr.append("{if ($study/@versionDate)then attribute lastUpdate{data($study/@versionDate)}else()}\n");
		bdr.append("<cat:Name>{data($study/r:Citation/r:Title[1])}</cat:Name>\n");
		bdr.append("</cat:Node>\n");

		bdr.append("}\n");

		bdr.append("</cat:Level>\n");

		bdr.append("</cat:Catalog>\n");

		return bdr.toString();

	}

	@Override
	protected XQueryComponents buildXQueryComponents(
			final Criteria<?> criteria) {
		// Fall back to the default components when there is no search text
		if (!criteria.searchText())
			return super.buildXQueryComponents(criteria);

		if (!(criteria.getSearchProperties() == null || criteria
				.getSearchProperties().isEmpty()))
			throw new RuntimeException("Property search is not supported.");
		if (!(criteria.getReferrers() == null || criteria.getReferrers()
				.getIdSets().isEmpty()))
			throw new RuntimeException("Referrer search is not supported.");

		final ArrayList<String> definitions = new ArrayList<String>();
		if (criteria.getReferences() != null) {
			// Non-empty reference id sets are only accepted when the search targets
			// DataManagementPlanBean; for any other bean class they throw.
			if (!criteria.getReferences().getIdSets().isEmpty()
					&& !criteria.getBeanClass().equals(
							DataManagementPlanBean.class))
				throw new RuntimeException(
						"Reference search is only supported for data management plans.");
			if (criteria.getReferences().getIdSets().size() > 1)
				throw new RuntimeException(
						"Reference search can only be or joined.");

			// With exactly one id set, its ids become the definition filter. Zero sets leave the
			// list empty and the search unfiltered.
			if (criteria.getReferences().getIdSets().size() == 1)
				for (String definition : criteria.getReferences().getIdSets()
						.iterator().next())
					definitions.add(definition);
		}

		// The terms are captured here so that every method of the anonymous components below uses
		// the same split.
		final String[] terms = SearchUtils.splitTerms(criteria.getSearchText()
				.getSearchText());

		// Determine the components of the search query
		return new XQueryComponents() {

			@Override
			public Map<String, String> getNamespacePrefixMap() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("xhtml", "http://www.w3.org/1999/xhtml");

				// The rep prefix is only needed when the selection filters on rep:Report, which
				// happens only when definitions are given.
				if (definitions.size() > 0)
					map.put("rep",
							"http://priledor.org/xml/report");

				return map;
			}

			@Override
			public String[] getLets() {
				ArrayList<String> list = new ArrayList<String>();
				StringBuilder bdr = new StringBuilder();

				for (String term : terms)
					bdr.append("'" + escapeXQueryLiteral(term) + "',");

				// The trailing comma is dropped. For terms data and o'k the result is $terms :=
				// ('data','o''k'); with no terms it is $terms := ().
				if (bdr.length() > 0)
					bdr.deleteCharAt(bdr.length() - 1);

				list.add("$terms := (" + bdr.toString() + ")");

				if (definitions.size() > 0) {
					bdr = new StringBuilder();

					for (String definition : definitions)
						bdr.append("'" + escapeXQueryLiteral(definition) + "',");

					if (bdr.length() > 0)
						bdr.deleteCharAt(bdr.length() - 1);

					list.add("$definitions := (" + bdr.toString() + ")");
				}

				return list.toArray(new String[0]);
			}

			@Override
			public String getSelection() {
				if (definitions.size() > 0)
					return "/rep:Report[rep:Definition/@id = $definitions and //text() contains text {$terms} using stemming]";
				else
					return "/*[//text() contains text {$terms} using stemming]";
			}

			@Override
			public ConditionSet getConditionSet() {
				// Returning null adds no extra conditions beyond the selection.
				return null;
			}

			@Override
			public Sort[] getSorts() {
				return new Sort[] { new Sort() {

					@Override
					public Order getOrder() {
						return Order.DESC;
					}

					@Override
					public String getSelector() {
						// Results are sorted by full-text score in descending order, so the best
						// matches come first; the same stemmed terms are used as in the selection.
						return "/ft:score(//text() contains text {$terms} using stemming)";
					}

				} };
			}

			@Override
			public boolean includeName() {
				return true;
			}

			@Override
			public String getNameSelector() {
				return "Name[1]";
			}

			@Override
			public boolean includeDetail() {
				return true;
			}

			@Override
			public String getDetailComponent() {
				// ft:extract wraps each matched word in an xhtml:span, which is why the xhtml
				// prefix is always declared in the namespace map.
				return "ft:extract($item//text()[. contains text {$terms} using stemming],'xhtml:span')";
			}

		};
	}
}
