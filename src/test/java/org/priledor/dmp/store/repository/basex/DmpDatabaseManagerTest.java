/*
 * Tests the DMP database manager and repository against an embedded BaseX database named "test",
 * using the XML files under example/. setUp drops that database before each test, so every test
 * starts with nothing stored, and most tests then save the same four examples. The tests cover
 * reading ids, routing saves to context paths, fetching by id or URN, the catalog, and full-text
 * search. Result order and content are checked by pulling attribute values out of the returned XML
 * text with values().
 */
package org.priledor.dmp.store.repository.basex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlString;
import org.basex.core.Context;
import org.basex.core.cmd.DropDB;
import org.junit.Before;
import org.junit.Test;
import org.priledor.dmp.beans.DataManagementPlanBean;
import org.priledor.store.query.Criteria;

public class DmpDatabaseManagerTest {
	static {
		// Runs when the class loads, before setUp creates any BaseX Context, so the databases are
		// kept under target/basex.
		System.setProperty("org.basex.path", "target/basex");
	}

	private static final String STUDY = "urn:ddi:dda.dk:StudyUnit.su_1.1.0.1";
	private static final String PLANS = "workspace/plans/contents/";
	private static final String STUDY_PATH = "workspace/studies/contents/StudyUnit/dda.dk/su_1/1.0.1";

	private DmpDatabaseManager manager;
	private DmpBaseXRepository repository;

	@Before
	public void setUp() throws Exception {
		// Dropping the database first keeps tests independent; the catalog test relies on no
		// database existing yet.
		new DropDB("test").execute(new Context());
		manager = new DmpDatabaseManager("test");
		repository = new DmpBaseXRepository(manager) {
		};
	}

	/** @return the root element object of the example's file */
	private static XmlObject load(String name) throws Exception {
		// The path is relative to the working directory; selectPath("*") yields the root element
		// rather than the document, which is the form that getId and save are given here.
		return XmlObject.Factory.parse(new File("example/" + name + ".xml"))
				.selectPath("*")[0];
	}

	private void saveExamples() throws Exception {
		for (String name : new String[] { "plan", "plan2", "definition", "study" })
			repository.save(load(name));
	}

	/**
	 * With null the search text stays unset, so a search matches every stored object rather than
	 * filtering by words.
	 */
	private static Criteria<DataManagementPlanBean> criteria(String text) {
		Criteria<DataManagementPlanBean> criteria = new Criteria<DataManagementPlanBean>(
				DataManagementPlanBean.class);
		if (text != null)
			criteria.setSearchText(text);
		return criteria;
	}

	/** @return the values of the attribute in the XML text, in order, space separated */
	private static String values(String xml, String attribute) {
		StringBuilder bdr = new StringBuilder();
		// The leading space keeps the pattern from matching a longer attribute name that ends in
		// the same letters. For example, for <a path="x"/><a path="y"/> and "path", the method
		// returns "x y", and "" when nothing matches.
		Matcher matcher = Pattern.compile(" " + attribute + "=\"([^\"]*)\"")
				.matcher(xml);
		while (matcher.find())
			bdr.append(bdr.length() == 0 ? "" : " ").append(matcher.group(1));
		return bdr.toString();
	}

	@Test
	public void getIdGivesIdOrUrnAndRefusesOtherTypes() throws Exception {
		assertEquals("urn:dmp:plan:p1", manager.getId(load("plan")));
		assertEquals("urn:dmp:definition:d1", manager.getId(load("definition")));
		assertEquals(STUDY, manager.getId(load("study")));
		try {
			// A plain string value is not a type the manager handles, so getId must throw.
			manager.getId(XmlString.Factory.newValue("x"));
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Unknown XML object ("));
		}
	}

	@Test
	public void saveRoutesToContextPathsAndListsAllWithoutSearchText()
			throws Exception {
		saveExamples();
		// Plans and the definition go under their own contexts by plain id, while the study goes
		// under its URN-derived path.
		assertEquals(PLANS + "p1 " + PLANS + "p2 workspace/definitions/contents/d1"
				+ " " + STUDY_PATH,
				values(repository.search(criteria(null)), "path"));
		try {
			// A root element in a namespace that the manager does not route has no context, so the
			// save is refused.
			repository.save(XmlObject.Factory.parse(
					"<r:Report xmlns:r='http://priledor.org/xml/report' id='urn:dmp:x'/>")
					.selectPath("*")[0]);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Unknown context (null).", e.getMessage());
		}
	}

	@Test
	public void getFindsByIdOrUrn() throws Exception {
		saveExamples();
		assertEquals("urn:dmp:plan:p2",
				manager.getId(repository.get("urn:dmp:plan:p2")));
		assertEquals(STUDY, manager.getId(repository.get(STUDY)));
		// An id that is not stored yields null, not an exception.
		assertNull(repository.get("urn:dmp:plan:none"));
	}

	@Test
	public void catalogListsSavedObjectsInTheirLevels() throws Exception {
		// With no database yet, the catalog is the empty default one.
		assertEquals("<cat:Catalog xmlns:cat=\"http://priledor.org/store/catalog\"/>",
				repository.getCatalog().xmlText());
		saveExamples();
		// A second study, with a citation title, is saved so that the catalog must list two
		// studies.
		repository.save(XmlObject.Factory.parse("<su:StudyUnit xmlns:su='ddi:studyunit:3_1' xmlns:r='ddi:reusable:3_1' urn='urn:ddi:a:StudyUnit.s.1'>"
				+ "<r:Citation><r:Title>A study</r:Title></r:Citation></su:StudyUnit>").selectPath("*")[0]);
		String catalog = repository.getCatalog().xmlText();
		assertEquals("urn:dmp:plan:p2 urn:dmp:plan:p1 urn:dmp:definition:d1 "
				+ "urn:ddi:a:StudyUnit.s.1 " + STUDY, values(catalog, "id"));
		// Exactly one lastUpdate attribute may appear in the catalog, with this value.
		assertEquals("2026-01-01", values(catalog, "lastUpdate"));
		assertTrue(catalog.contains("<cat:Name>Archive study</cat:Name>"));
	}

	@Test
	public void searchFindsStemmedWordsBestFirst() throws Exception {
		saveExamples();
		// "archive" must match by stem (for example "archiving"), and results come best match
		// first, so the study leads and p2 comes last.
		String results = repository.search(criteria("archive"));
		assertEquals(STUDY_PATH + " " + PLANS + "p1 workspace/definitions/contents/d1 " + PLANS
				+ "p2", values(results, "path"));
		assertTrue(results.contains("<xhtml:span>archiving</xhtml:span>"));
	}

	@Test
	public void searchWithDefinitionFindsOnlyItsPlans() throws Exception {
		saveExamples();
		Criteria<?> criteria = criteria("archive");
		// A single set holding one definition id restricts the results to plans that refer to that
		// definition.
		criteria.getReferences().getIdSets()
				.add(Collections.singleton("urn:dmp:definition:d1"));
		assertEquals(PLANS + "p1", values(repository.search(criteria), "path"));
	}

	@Test
	public void searchRefusesUnsupportedCriteria() throws Exception {
		// The four criteria are refused for, in order: search properties, referrers, a bean class
		// other than the plan bean, and two reference sets. Each expected reason is matched as a
		// substring of the message, and fail(reasons[i]) names the case that was wrongly accepted.
		Criteria<?>[] refused = { criteria("x"), criteria("x"),
				new Criteria<Object>(Object.class), criteria("x") };
		refused[0].getSearchProperties().add("Name");
		refused[1].getReferrers().getIdSets().add(Collections.singleton("r"));
		refused[2].setSearchText("x");
		refused[2].getReferences().getIdSets().add(Collections.singleton("d"));
		refused[3].getReferences().getIdSets().add(Collections.singleton("d"));
		refused[3].getReferences().getIdSets().add(Collections.singleton("e"));
		String[] reasons = { "Property", "Referrer", "only supported", "or joined" };
		for (int i = 0; i < refused.length; i++) {
			try {
				repository.search(refused[i]);
				fail(reasons[i]);
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().contains(reasons[i]));
			}
		}
	}

	@Test
	public void searchTermsMayHoldApostropheOrAmpersand() throws Exception {
		saveExamples();
		// An ampersand or apostrophe in a term must not break the query: "R&D" must find only p1,
		// and "Ann's" only p2.
		assertEquals(PLANS + "p1",
				values(repository.search(criteria("R&D")), "path"));
		assertEquals(PLANS + "p2",
				values(repository.search(criteria("Ann's")), "path"));
	}
}
