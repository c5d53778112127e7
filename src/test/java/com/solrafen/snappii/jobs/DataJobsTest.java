/*
 * Robolectric tests that drive the app through the AppRunner rule, which launches it, taps views
 * by their text and types into inputs, and then check stored rows and what is drawn on screen.
 * Stored rows are read back through DataSourceManager.selectSync, and each row's raw values are
 * turned into one text line so that assertions can search with contains. Before and after each
 * test the config and the three database singletons are cleared by reflection, so every launch
 * builds them again. Map checks compare marker positions with server row locations as sets, and
 * each set also holds the device's own position.
 */
package com.solrafen.snappii.jobs;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.PendingQueryHelper;
import com.solrafen.snappii.database.orm.ShadowDataSourceHelper;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.PackedDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.fragments.SMapFragment;
import com.solrafen.snappii.ui.view.advanced.map.AdvancedMapView;
import com.solrafen.snappii.values.SBooleanValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-18: data sources, advanced list / gallery / map, favorites. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
	@Rule
	public final AppRunner app = new AppRunner();

	@Before
	public void start() throws Exception {
		// Starts every test with no config set, so only the config loaded by this test's launch is
		// used.
		SnappiiApplication.setConfig(null);
		// Cleared both before and after, so a test's result does not depend on which test ran
		// before it.
		forgetDataSourceManager();
	}

	@After
	public void stop() throws Exception {
		forgetDataSourceManager();
	}

	/** The manager and the shadow-copy helper are process singletons holding the databases of the application
	 * they were made for; each test is a new process. */
	private static void forgetDataSourceManager() throws Exception {
		// Only the helpers have a usage counter, so forget resets a counter for every name except
		// "instance".
		forget(DataSourceManager.class, "instance");
		forget(ShadowDataSourceHelper.class, "helper");
		forget(PendingQueryHelper.class, "helper");
	}

	/**
	 * Sets the named static field to null. For any name other than "instance" it also zeroes the
	 * static AtomicInteger usageCounter of the same class. A missing field throws
	 * NoSuchFieldException, which fails the test in setup.
	 */
	private static void forget(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
		if (!name.equals("instance")) {
			Field counter = type.getDeclaredField("usageCounter");
			counter.setAccessible(true);
			((AtomicInteger) counter.get(null)).set(0);
		}
	}

	/** 16: local rows in SQLite, remote rows from the server, the offline shadow copy, the first-run copy. */
	@Test
	public void dataSourcesLocalRemoteShadowAndFirstRunCopy() {
		app.launch(false);
		// Data source 5 holds this row before the user has entered anything, so it can only come
		// from the first-run copy.
		assertTrue(rows(5), rows(5).contains("note=Welcome visit"));
		app.tap("Contacts").tap("Add");
		// The first two text inputs on the add screen are name and phone.
		fill("Ann Lee", "555-1");
		app.tap("Save");
		// The saved contact is found in local data source 1.
		assertTrue(rows(1), rows(1).contains("name=Ann Lee"));
		app.tap("Places");
		assertTrue(app.screenText(), app.screenText().contains("Corner Cafe"));
		// With the server stopped and no active network, the places shown after Refresh can only
		// come from the offline shadow copy.
		app.server().stop();
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.tap("Refresh");
		assertTrue(app.screenText(), app.screenText().contains("Corner Cafe"));
	}

	/** Rows without a stored key are told apart by their values in equals, as in hashCode (which checked rows are kept by). */
	@Test
	public void rowsWithoutAKeyDifferByTheirValues() {
		DatasourceItem row = new DatasourceItem();
		// The copy has no stored key either, so only the added "note" value can tell the two rows
		// apart.
		DatasourceItem edited = row.copy();
		edited.getValues().put("note", new SBooleanValue());
		assertFalse(row.equals(edited));
	}

	/** 17: list add, detail, child records, edit, delete; gallery search, advanced search, sort, select all and send;
	 * the map tab pins every place. */
	@Test
	public void advancedListAndGallery() {
		app.launch(false);
		app.tap("Contacts").tap("Add");
		// The four inputs are name, phone, email and amount, so "12" is the amount.
		fill("Ann Lee", "555-1", "ann@example.com", "12");
		app.tap("Save").tap("Add");
		fill("Bob Moe", "555-2", "bob@example.com", "7");
		app.tap("Save").tap("Bob Moe").tap("Add");
		// null leaves the first input alone; the child record's text goes into the second input.
		fill(null, "First visit");
		app.tap("Save");
		assertTrue(app.screenText(), app.screenText().contains("First visit"));
		app.back().tap("Ann Lee");
		// Bob's child record must not show under Ann.
		assertFalse(app.screenText(), app.screenText().contains("First visit"));
		app.back().tap("Edit");
		clickIn("Ann Lee", "edit_button");
		// On the edit screen the amount is the third text input (index 2), while on the add screen
		// it was the fourth.
		assertEquals("12", edits().get(2).getText().toString());
		fill(null, null, "15");
		app.tap("Save").tap("Edit");
		clickIn("Bob Moe", "delete_button");
		assertFalse(app.screenText(), app.screenText().contains("Bob Moe"));
		// After the edit and the delete, local data source 1 holds amount=15 and no Bob Moe row.
		assertTrue(rows(1), rows(1).contains("amount=15") && !rows(1).contains("Bob Moe"));

		app.tap("Places").tap("Search");
		fill("cafe");
		app.tap("Search");
		// The search text "cafe" hides City Museum from the gallery.
		assertFalse(app.screenText(), app.screenText().contains("City Museum"));
		app.tap("Refresh").tap("Sort");
		// Taps the order toggle on the Price row of the sort list.
		clickIn("Price", "sort_item_order");
		app.tap("Sort");
		String screen = app.screenText();
		// The sorted order is checked by where each title first appears in the screen text.
		assertTrue(screen, screen.indexOf("City Museum") < screen.indexOf("Harbor Gallery") && screen.indexOf("Harbor Gallery") < screen.indexOf("Bean There"));
		app.tap("Advanced Search");
		edits().get(3).setText("10");
		// Sets a value of 10 in the fourth text input and picks the fifth entry of the fourth
		// spinner. After the search, Harbor Gallery must stay and Bean There must be gone.
		AppRunner.all(app.root(), Spinner.class, new ArrayList<Spinner>()).get(3).setSelection(4);
		app.tap("Search");
		screen = app.screenText();
		assertTrue(screen, screen.contains("Harbor Gallery") && !screen.contains("Bean There"));
		app.tap("Send").tap("Select All").tap("Send");
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Picks the first option of the send dialog. The mail that reaches the server outbox must
		// name an .xlsx file.
		options.performItemClick(options.getChildAt(0), 0, 0);
		app.tap("OK");
		assertTrue(app.screenText(), app.screenText().contains("Sent"));
		assertEquals(1, app.server().getData().outbox.size());
		assertTrue(app.server().getData().outbox.toString(), app.server().getData().outbox.get(0).toString().contains(".xlsx"));

		app.tap("OK").tap("Places map");
		// All five server places plus the device's own dot, compared as sets, so marker order does
		// not matter.
		assertEquals(places("Corner Cafe", "City Museum", "Riverside Park", "Bean There", "Harbor Gallery"), markers());
	}

	/** 18: copy favorites from the Places gallery, reference favorites from the gallery button, the favorites map,
	 * the Favorites tab. */
	@Test
	public void favoritesCopyAndReference() {
		app.launch(false);
		app.tap("Places");
		List<String> lines = Arrays.asList(app.screenText().split("\n"));
		// The shown title sits three lines above the first "Add to favorites" button in the screen
		// text.
		String shown = lines.get(lines.indexOf("Add to favorites") - 3);
		app.tap("Add to favorites");
		// Data source 3 holds the favorite, copied with favoritesMode=Copy and the same title.
		assertTrue(rows(3), rows(3).contains("favoritesMode=Copy") && rows(3).contains("title=" + shown));
		app.more("Launchers");
		app.tap("Places gallery (button)");
		app.tap("Riverside Park").tap("Keep as favorite");
		assertTrue(app.screenText(), app.screenText().contains("Forget favorite"));
		// Forgetting removes the row from data source 3, and tapping Keep again stores it once
		// more.
		app.tap("Forget favorite");
		assertFalse(rows(3), rows(3).contains("Riverside Park"));
		app.tap("Keep as favorite");
		app.back().back().tap("Favorites map");
		// The favorites map pins only the two favorites and the device.
		assertEquals(places(shown, "Riverside Park"), markers());
		app.back().back();
		app.tapRow("Favorites");
		String screen = app.screenText();
		assertTrue(screen, screen.contains(shown) && screen.contains("Riverside Park"));
		app.tap("Edit");
		clickIn(shown, "delete_button");
		assertFalse(app.screenText(), app.screenText().contains(shown));
		assertFalse(rows(3), rows(3).contains(shown));
	}

	/** 16: remote writes go to the server and its shadow copy; several queries travel in one packageRequest. */
	@Test
	public void remoteWritesAndPackedRequest() throws Exception {
		app.launch(false);
		DataSourceManager manager = DataSourceManager.getInstance();
		Map<String, String> values = new HashMap<String, String>();
		values.put("title", "Tea House");
		values.put("price", "3");
		// The server already holds five places, so the new row gets key "6".
		String key = manager.add(2, values).getSnappiiPrimaryKey();
		assertEquals("6", key);
		values.put("price", "4");
		assertTrue(manager.update(2, key, values).isSuccess());
		assertTrue(row(2, "Tea House").contains("price=4"));
		assertTrue(manager.remove(2, key).isSuccess());
		// Removing a row leaves it listed with snappii_is_deleted=True instead of dropping it.
		assertTrue(row(2, "Tea House").contains("snappii_is_deleted=True"));

		PackedDataQuery packed = new PackedDataQuery();
		SelectDataQuery select = new SelectDataQuery();
		select.setDataSourceId(2);
		// The select matches rows whose title equals "Tea House".
		select.setWhereItems(Arrays.asList(new WhereItem(SnappiiApplication.getConfig().getDataSourceById(2).getFieldById("title"), AdvancedSearchCondition.EQUALS, "Tea House", "AND")));
		packed.getQueries().put("places", select);
		values.put("title", "Pier Market");
		// values still holds price "4" from the update, so the added Pier Market row is checked
		// for price=4 below.
		packed.getQueries().put("market", AddDataQuery.create(2, values));
		final Map<String, DataSourceOperationResult> answers = new HashMap<String, DataSourceOperationResult>();
		// Results come back keyed by the names given to the queries, here "places" and "market".
		manager.packedRequest(packed, new AsyncHandler<DataSourcePackedRequestResult>() {
			@Override
			public void onSuccess(DataSourcePackedRequestResult result) {
				answers.putAll(result.getResultsMap());
			}

			@Override
			public void onError(Exception e) {
				// Rethrows so that a failed packed request shows up as a test error.
				throw new IllegalStateException(e);
			}
		});
		// Lets the asynchronous request finish before the results are read.
		app.settle();
		assertEquals(1, ((DataSourceSelectResult) answers.get("places")).getTotal());
		// The next key after "6".
		assertEquals("7", ((DataSourceAddResult) answers.get("market")).getSnappiiPrimaryKey());
		assertTrue(row(2, "Pier Market").contains("price=4"));
	}

	/** 17: the list's pages: the adapter asks page after page and the server answers each page's rows. */
	@Test
	public void listPagesFollowEachOther() {
		app.launch(false);
		SelectDataQuery query = new SelectDataQuery();
		query.setDataSourceId(2);
		// With a page size of 2 and 5 rows, two pages load 4 rows, and a third page loads the last
		// row and ends paging.
		query.setPageSize(2);
		DataSourceAdapter adapter = new DataSourceAdapter(query, null);
		adapter.loadMore();
		app.settle();
		adapter.loadMore();
		app.settle();
		assertEquals(4, adapter.getCurrentCount());
		assertEquals(5, adapter.getTotalCount());
		// Index 2 is the first row of the second page.
		assertEquals("Riverside Park", adapter.getItem(2).getRawValues().get("title"));
		adapter.loadMore();
		app.settle();
		assertFalse(adapter.hasMore());
		assertEquals("Harbor Gallery", adapter.getItem(4).getRawValues().get("title"));
	}

	/** 17: a search on a list with no search fields (search text alone) still lists the rows. */
	@Test
	public void searchTextWithoutSearchFields() throws Exception {
		app.launch(false);
		SelectDataQuery query = new SelectDataQuery();
		query.setDataSourceId(2);
		query.setSearchText("cafe");
		// All 5 places are counted even though the search text is set, because no search fields
		// are defined for it to match against.
		assertEquals(5, DataSourceManager.getInstance().selectSync(query).getTotal());
	}

	/** Positions of the markers the app's code draws on the shown advanced map. */
	private HashSet<LatLng> markers() {
		// The map fragment is looked up by the control id of the shown AdvancedMapView. mapReady
		// gives the map, and drawn collects the MarkerOptions added to it.
		SMapFragment map = (SMapFragment) app.current().getFragmentManager().findFragmentByTag(app.find(AdvancedMapView.class).getControlId());
		HashSet<LatLng> at = new HashSet<LatLng>();
		for (MarkerOptions marker : AppRunner.drawn(app.mapReady(map), MarkerOptions.class)) {
			at.add(marker.getPosition());
		}
		return at;
	}

	/** Locations of the server's places with these titles and the device's own (the map's current-position dot). */
	private static HashSet<LatLng> places(String... titles) {
		Location here = SnappiiApplication.getInstance().getLocation();
		// The set starts with the device location, which the map shows as its current-position
		// dot.
		HashSet<LatLng> at = new HashSet<LatLng>(Arrays.asList(new LatLng(here.getLatitude(), here.getLongitude())));
		for (String title : titles) {
			// Takes "lat,lng" after "location=" in the row's text. If no row has the title, row
			// returns "", and parseDouble then throws.
			String[] location = row(2, "title=" + title).replaceAll(".*location=([-0-9.]+,[-0-9.]+).*", "$1").split(",");
			at.add(new LatLng(Double.parseDouble(location[0]), Double.parseDouble(location[1])));
		}
		return at;
	}

	/**
	 * Returns the first row line that contains the text, or "" if none does.
	 */
	private static String row(int dataSourceId, String text) {
		for (String row : rows(dataSourceId).split("\n")) {
			if (row.contains(text)) {
				return row;
			}
		}
		return "";
	}

	/**
	 * One line per row with the raw values map's text, in the order selectSync returns the rows.
	 * Checked exceptions are wrapped so callers can use this inside assertions.
	 */
	private static String rows(int dataSourceId) {
		SelectDataQuery query = new SelectDataQuery();
		query.setDataSourceId(dataSourceId);
		StringBuilder out = new StringBuilder();
		try {
			for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
				out.append(item.getRawValues()).append('\n');
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	/** Types the texts into the shown text inputs in order; null skips one. */
	private void fill(String... texts) {
		// The i-th text maps to the i-th EditText in view-tree order. More texts than inputs
		// throws IndexOutOfBoundsException.
		List<EditText> edits = edits();
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] != null) {
				edits.get(i).setText(texts[i]);
			}
		}
		app.settle();
	}

	private List<EditText> edits() {
		return AppRunner.all(app.root(), EditText.class, new ArrayList<EditText>());
	}

	/** Clicks the view with the given id in the row that shows the text (edit/delete overlays, sort toggles). */
	private void clickIn(String rowText, String idName) {
		// Resolves the id name in the current activity's package.
		int id = app.current().getResources().getIdentifier(idName, "id", app.current().getPackageName());
		View row = AppRunner.find(app.root(), rowText);
		// Climbs from the view showing the text to the first ancestor that holds a shown view with
		// the id. A hidden view with that id is passed over, and if no ancestor holds a shown one
		// the climb ends in an exception.
		while (row.findViewById(id) == null || !row.findViewById(id).isShown()) {
			row = (View) row.getParent();
		}
		row.findViewById(id).performClick();
		app.settle();
	}
}
