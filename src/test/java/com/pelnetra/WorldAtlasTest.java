/*
 * Drives the World Atlas screen (MapServerActivity) under Robolectric, from the home screen's
 * button through each dialog it opens, and checks what comes back. Each test builds the atlas with
 * atlas(), clicks a button to capture the intent it would start, and builds the dialog from a
 * parcelled copy of that intent. It then works the dialog's views and passes the dialog's result
 * back with receiveResult, waiting until the atlas shows a different bitmap. The atlas's extent is
 * read back by capturing the intent its layers button starts. All HTTP goes to a local server
 * through the JVM proxy properties, which the offline test redirects for a while and then
 * restores.
 */
package com.pelnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3-8: the World Atlas and the dialogs it opens, each started with the atlas's own intents. */
@RunWith(RobolectricTestRunner.class)
public class WorldAtlasTest {

	@BeforeClass
	public static void standIn() {
		// Starts one local HTTP server per JVM on a free port and sets http.proxyHost and
		// http.proxyPort to it, so every request the app makes is answered from the place table; a
		// second test class gets the same port back through standin.port.
		standin.StandInServer.startOnce();
	}

	// The atlas as the home screen opens it, once its first map is shown.
	private static MapServerActivity atlas() {
		// setup() runs create, start and resume, so the home screen's views exist before the
		// click.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.worldatlas).performClick();
		// Robolectric only records the started intent, so the atlas is built from it by hand.
		Intent toAtlas = shadowOf(main).getNextStartedActivity();
		shadowOf(main).clearNextStartedActivities();
		MapServerActivity atlas = Robolectric.buildActivity(MapServerActivity.class, toAtlas).setup().get();
		// map(atlas) stays null until the ImageView holds a BitmapDrawable, so the atlas is
		// returned only once its first map is there.
		Until.holds(() -> map(atlas) != null);
		return atlas;
	}

	private static Bitmap map(Activity atlas) {
		// The cast assumes that anything set on R.id.map is a BitmapDrawable; before a map arrives
		// the drawable is null and so is the result.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) atlas.findViewById(R.id.map)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	// Clicks an atlas button and returns the dialog intent it starts.
	private static IntentForResult click(Activity atlas, int button) {
		atlas.findViewById(button).performClick();
		// This removes the intent from the queue, so two clicks in a row (as in the landscape
		// test) each return their own intent; it is null if the click started nothing.
		return shadowOf(atlas).getNextStartedActivityForResult();
	}

	// Hands a dialog's result back to the atlas and waits for the new map.
	private static void handBack(Activity atlas, IntentForResult started, Activity dialog) {
		// A dialog's result is read only once it has finished, which is when Android would deliver
		// it.
		assertTrue(dialog.isFinishing());
		// Bitmaps are compared by reference, so any new Bitmap object counts as the new map, even
		// one with the same pixels; the old one must be taken before receiveResult.
		Bitmap before = map(atlas);
		// receiveResult calls the atlas's onActivityResult with the request code that
		// started.intent was started with, and with a parcelled copy of the dialog's result.
		shadowOf(atlas).receiveResult(started.intent, shadowOf(dialog).getResultCode(), delivered(shadowOf(dialog).getResultIntent()));
		Until.holds(() -> map(atlas) != before);
	}

	// The atlas's extent (as it hands it to the layers dialog), centre in degrees: lon, lat, and width in metres.
	private static double[] centre(Activity atlas) {
		// This clicks R.id.lay, so every call records one more started intent on the atlas.
		Bundle b = click(atlas, R.id.lay).intent.getExtras();
		double minx = Double.parseDouble(b.getString("minx")), maxx = Double.parseDouble(b.getString("maxx"));
		// Inverse web mercator on a sphere of radius 6378137 m: lon = x / R in radians and lat =
		// atan(sinh(y / R)). For example, a centre x of 4,219,000 m gives 0.6615 rad, or 37.9°,
		// and a centre y of 0 gives latitude 0.
		double y = (Double.parseDouble(b.getString("miny")) + Double.parseDouble(b.getString("maxy"))) / 2 / 6378137.0;
		return new double[] { Math.toDegrees((minx + maxx) / 2 / 6378137.0), Math.toDegrees(Math.atan(Math.sinh(y))), maxx - minx };
	}

	// An intent as another activity receives it: through a parcel, so no list is shared.
	private static Intent delivered(Intent intent) {
		Parcel p = Parcel.obtain();
		// Without setDataPosition(0) the read would start at the end of what was just written. The
		// round trip gives the receiver its own copies of list extras, so a list changed by one
		// activity never changes in the other.
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(p);
	}

	private static <T extends Activity> T start(Class<T> screen, IntentForResult started) {
		// Building screen from an intent meant for another class would test the wrong screen, so
		// the target class is checked first.
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(screen, delivered(started.intent)).setup().get();
		// Idling the main looper runs the work posted during setup before the test reads any
		// views.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static View row(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.list);
		// A null convertView makes the adapter inflate a fresh row each call; the row is not
		// attached to the list, but its click listeners are those the adapter set.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	// DialogActivity's row of that name; clicked, a continent's row lists its countries.
	private static View rowOf(Activity dialog, String name) {
		ListView list = (ListView) dialog.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(list.getAdapter().getItem(i)))
				return row(dialog, i);
		// The test then fails with the name that was looked for.
		throw new AssertionError(name + " not listed");
	}

	private static void open(Activity dialog, String continent) {
		rowOf(dialog, continent).performClick();
		// Clicking a continent replaces the list's contents; idling lets that finish before rows
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void atlasShowsTheWorldMapWithItsMenuBar() {
		MapServerActivity atlas = atlas();
		// 763 px is the atlas's default map width.
		assertEquals(763, map(atlas).getWidth());
		double[] c = centre(atlas);
		// The first map shows the whole world, about 42,730,000 m wide (within 10 km).
		assertEquals(42730000, c[2], 10000);
		atlas.findViewById(R.id.utilities).performClick();
		assertEquals(Utilities.class.getName(), shadowOf(atlas).getNextStartedActivity().getComponent().getClassName());
		// Leaving for Utilities also finishes the atlas.
		assertTrue(atlas.isFinishing());
	}

	@Test
	public void countryMapButtonHandsItsMapToTheAtlas() {
		MapServerActivity atlas = atlas();
		IntentForResult started = click(atlas, R.id.continent);
		DialogActivity dialog = start(DialogActivity.class, started);
		assertEquals("Continents", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		// Six continent rows.
		assertEquals(6, ((ListView) dialog.findViewById(R.id.list)).getAdapter().getCount());

		open(dialog, "Africa");
		assertEquals("Africa", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		View kenya = rowOf(dialog, "Kenya");
		// A country row carries a legend image as well as its name.
		assertNotNull(((ImageView) kenya.findViewById(R.id.legendimage)).getDrawable());
		kenya.findViewById(R.id.getmap).performClick();
		// The map button gives RESULT_OK (-1), unlike the continent-map row below, which gives 1.
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

		handBack(atlas, started, dialog);
		double[] c = centre(atlas);
		// Kenya's map is centred near 37.9°E, 0.2°N, give or take a degree.
		assertEquals(37.9, c[0], 1);
		assertEquals(0.2, c[1], 1);
	}

	@Test
	public void continentMapRowHandsBackTheContinentWithItsZoomLevel() {
		MapServerActivity atlas = atlas();
		IntentForResult started = click(atlas, R.id.continent);
		DialogActivity dialog = start(DialogActivity.class, started);
		open(dialog, "North America");
		View first = row(dialog, 0);
		assertEquals("View Continent map", text(first, R.id.row));
		// The first row of a continent's list is the continent map itself, and it has no separate
		// map button.
		assertEquals(View.GONE, first.findViewById(R.id.getmap).getVisibility());
		first.performClick();
		assertEquals(1, shadowOf(dialog).getResultCode());
		Bundle b = shadowOf(dialog).getResultIntent().getExtras();
		// The url ends with the continent name encoded (a space as %20) and the layer that is
		// searched.
		assertTrue(b.getString("url"), b.getString("url").endsWith("string=North%20America&LAYER_NAME=Continent_Boundary"));

		handBack(atlas, started, dialog);
		double[] c = centre(atlas);
		// North America's map is centred near 111°W.
		assertEquals(-111, c[0], 2);
		// The continent's zoom level now offers the Cities layer too.
		LayersDialogActivity layers = start(LayersDialogActivity.class, click(atlas, R.id.lay));
		// The continent map sets zoom level 2, and the layers intent the atlas builds afterwards
		// carries it.
		assertEquals(2, layers.getIntent().getIntExtra("zoom_level", -1));
		// Six layer boxes at this zoom level, against five at zoom level 0 (see the layers test).
		assertEquals(6, ((LinearLayout) layers.findViewById(R.id.linearlayout)).getChildCount());
	}

	@Test
	public void aCountryRowKeepsTheListAndTheContinentRowBringsItsOwnZoomLevel() {
		DialogActivity dialog = start(DialogActivity.class, click(atlas(), R.id.continent));
		open(dialog, "Europe");
		// Clicking a country's row itself, not its buttons, leaves the dialog on the same list.
		rowOf(dialog, "France").performClick();
		View first = row(dialog, 0);
		assertEquals("View Continent map", text(first, R.id.row));
		first.performClick();
		assertEquals(1, shadowOf(dialog).getResultCode());
		// Europe's continent map brings zoom level 3, where North America's brings 2.
		assertEquals(3, shadowOf(dialog).getResultIntent().getIntExtra("zoom_level", -1));
	}

	@Test
	public void inLandscapeATouchInsideEachDialogLeavesItOpen() {
		MapServerActivity atlas = atlas();
		// Both intents are captured while still in portrait, before the qualifiers change.
		IntentForResult toLayers = click(atlas, R.id.lay), toLegend = click(atlas, R.id.legend);
		// InformationDialogActivity is started with empty fact lists, so it has a title but no
		// rows.
		Intent toInfo = new Intent().putExtra("column_name", new ArrayList<String>()).putExtra("values", new ArrayList<String>()).putExtra("selectedCountry", "Nepal");
		// "+land" switches the configuration for activities built after this call, so all four
		// dialogs below get their landscape layouts.
		RuntimeEnvironment.setQualifiers("+land");
		Activity[] dialogs = { start(DialogActivity.class, click(atlas, R.id.continent)), start(LayersDialogActivity.class, toLayers),
				start(LegendDialogActivity.class, toLegend), Robolectric.buildActivity(InformationDialogActivity.class, toInfo).setup().get() };
		for (Activity d : dialogs) {
			// A down event at (150, 150) px, with down time and event time 0 and no meta state,
			// sent straight to the activity's onTouchEvent.
			d.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 150, 0));
			// The class name becomes the failure message, so a failure shows which dialog closed.
			assertFalse(d.getClass().getSimpleName(), d.isFinishing());
		}
	}

	@Test
	public void countryInfoButtonShowsItsFacts() {
		MapServerActivity atlas = atlas();
		DialogActivity dialog = start(DialogActivity.class, click(atlas, R.id.continent));
		open(dialog, "Asia");
		rowOf(dialog, "Nepal").findViewById(R.id.getinfo).performClick();
		// The info button closes the continent dialog and starts the facts screen directly rather
		// than for a result, hence getNextStartedActivity below.
		assertTrue(dialog.isFinishing());

		Intent toInfo = shadowOf(dialog).getNextStartedActivity();
		assertEquals(InformationDialogActivity.class.getName(), toInfo.getComponent().getClassName());
		InformationDialogActivity info = Robolectric.buildActivity(InformationDialogActivity.class, delivered(toInfo)).setup().get();
		assertEquals("Nepal", ((TextView) info.findViewById(R.id.text)).getText().toString());
		// Row 0 is some other fact; row 1 pairs the CAPITAL column with its value.
		View capital = row(info, 1);
		assertEquals("CAPITAL", text(capital, R.id.row));
		assertEquals("Kathmandu", text(capital, R.id.info));
	}

	private static CheckBox box(Activity layers, String label) {
		LinearLayout boxes = (LinearLayout) layers.findViewById(R.id.linearlayout);
		for (int i = 0; i < boxes.getChildCount(); i++) {
			// Each child of the box layout is a LinearLayout whose second child is the CheckBox.
			// Labels use spaces where layer names use underscores ("Continent Boundary" for
			// Continent_Boundary).
			CheckBox cb = (CheckBox) ((LinearLayout) boxes.getChildAt(i)).getChildAt(1);
			if (label.equals(cb.getText().toString()))
				return cb;
		}
		throw new AssertionError(label + " not offered");
	}

	@Test
	public void layersRefreshRedrawsTheAtlasWhichKeepsTheNewLists() {
		MapServerActivity atlas = atlas();
		IntentForResult started = click(atlas, R.id.lay);
		LayersDialogActivity layers = start(LayersDialogActivity.class, started);
		// Five layers are offered at zoom level 0.
		assertEquals(5, ((LinearLayout) layers.findViewById(R.id.linearlayout)).getChildCount());
		CheckBox oceans = box(layers, "Oceans");
		assertTrue(oceans.isChecked());
		oceans.setChecked(false);
		layers.findViewById(R.id.refresh).performClick();
		// offlayers lists the unchecked layers by name.
		assertEquals("Oceans", shadowOf(layers).getResultIntent().getStringExtra("offlayers"));

		handBack(atlas, started, layers);
		Bundle b = click(atlas, R.id.lay).intent.getExtras();
		// The atlas keeps the dialog's lists and offers them again the next time it opens the
		// layers dialog.
		assertEquals(Arrays.asList("Oceans"), b.getStringArrayList("uncheckedLayers"));
		assertFalse(b.getStringArrayList("checkedlayers").contains("Oceans"));
	}

	@Test
	public void uncheckedWinsAndOnlayersHoldOnlyTheOfferedLayers() {
		MapServerActivity atlas = atlas();
		Intent intent = click(atlas, R.id.lay).intent;
		// The captured intent is changed and used as it is; its new lists are fresh objects, so no
		// parcelling is needed.
		intent.putStringArrayListExtra("checkedlayers", new ArrayList<String>(Arrays.asList("Continent_Boundary", "Oceans", "Cities")));
		intent.putStringArrayListExtra("uncheckedLayers", new ArrayList<String>(Arrays.asList("Oceans")));
		LayersDialogActivity layers = Robolectric.buildActivity(LayersDialogActivity.class, intent).setup().get();
		// Oceans is both checked and unchecked, and unchecked wins; Country Name is in neither
		// list and starts unchecked.
		assertFalse(box(layers, "Oceans").isChecked());
		assertTrue(box(layers, "Continent Boundary").isChecked());
		assertFalse(box(layers, "Country Name").isChecked());

		layers.findViewById(R.id.refresh).performClick();
		Intent result = shadowOf(layers).getResultIntent();
		// onlayers ends with a comma and offlayers does not. Oceans comes first in offlayers,
		// ahead of the unchecked layers in offered order.
		assertEquals("Continent_Boundary,", result.getStringExtra("onlayers"));
		assertEquals("Oceans,Continent_Name,Country_Boundary,Country_Name", result.getStringExtra("offlayers"));
		// Cities is not offered at zoom level 0, so it stays checked.
		assertEquals(Arrays.asList("Continent_Boundary", "Cities"), result.getStringArrayListExtra("checkedlayers"));
		// The redraw url reuses the extent the dialog was given.
		assertTrue(result.getStringExtra("url").contains("&redraw_x=1&minx=" + intent.getStringExtra("minx") + "&miny="));
	}

	@Test
	public void legendShowsAnImageBesideEachVisibleLayer() {
		MapServerActivity atlas = atlas();
		LegendDialogActivity legend = start(LegendDialogActivity.class, click(atlas, R.id.legend));
		// The legend's adapter is set only later, so the test waits for it.
		Until.holds(() -> ((ListView) legend.findViewById(R.id.list)).getAdapter() != null);
		assertEquals(5, ((ListView) legend.findViewById(R.id.list)).getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			View row = row(legend, i);
			// Rows follow the order of the visiblelayers extra.
			assertEquals(legend.getIntent().getStringArrayListExtra("visiblelayers").get(i), text(row, R.id.row));
			// Each legend image must be a BitmapDrawable holding a bitmap.
			assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.legendimage)).getDrawable()).getBitmap());
		}
	}

	@Test
	public void offlineTheLegendStillListsItsLayersAndTheAtlasToasts() throws Exception {
		MapServerActivity atlas = atlas();
		// Only the intent is captured here, so the legend dialog itself opens after the proxy port
		// changes.
		IntentForResult toLegend = click(atlas, R.id.legend);
		// A port that was bound and then closed has nothing listening on it, so every proxied
		// request fails to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// http.proxyPort was set in standIn, so port is never null here; setProperty would throw
		// on a null value.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			LegendDialogActivity legend = start(LegendDialogActivity.class, toLegend);
			Until.holds(() -> ((ListView) legend.findViewById(R.id.list)).getAdapter() != null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Internet connection not available. Please check 3G, Wi-Fi Status", ShadowToast.getTextOfLatestToast());
			// Even without a connection the legend still lists its layers, down to Oceans in row
			// 4.
			assertEquals("Oceans", text(row(legend, 4), R.id.row));

			IntentForResult toLayers = click(atlas, R.id.lay);
			LayersDialogActivity layers = start(LayersDialogActivity.class, toLayers);
			layers.findViewById(R.id.refresh).performClick();
			// handBack is not used here, since it would wait for a new map that never comes while
			// offline.
			shadowOf(atlas).receiveResult(toLayers.intent, Activity.RESULT_OK, delivered(shadowOf(layers).getResultIntent()));
			Until.holds(() -> "Please try again !!".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// The port is restored so that later tests reach the server again.
			System.setProperty("http.proxyPort", port);
		}
	}

	// Types the text into the search dialog and submits it; returns the hit list it starts, if any.
	private static IntentForResult submit(Activity search, String text) {
		((EditText) search.findViewById(R.id.edittext)).setText(text);
		// When the text is empty nothing is started and the method returns null.
		search.findViewById(R.id.submit).performClick();
		return shadowOf(search).getNextStartedActivityForResult();
	}

	private static SearchListView hits(IntentForResult started) {
		SearchListView hits = Robolectric.buildActivity(SearchListView.class, delivered(started.intent)).setup().get();
		// A search with no hit finishes the hit list instead of showing it, so either outcome ends
		// the wait.
		Until.holds(() -> hits.isFinishing() || hits.findViewById(R.id.list) != null);
		return hits;
	}

	@Test
	public void pickedSearchHitIsShownOnTheAtlas() {
		MapServerActivity atlas = atlas();
		IntentForResult toSearch = click(atlas, R.id.search);
		SearchDialogActivity search = start(SearchDialogActivity.class, toSearch);
		IntentForResult toHits = submit(search, "Tripoli");
		SearchListView hits = hits(toHits);
		// Two cities of that name: the second hit, the one in Libya, is picked.
		assertEquals("Tripoli , Libya", text(row(hits, 1), R.id.row));
		ListView list = (ListView) hits.findViewById(R.id.list);
		// performItemClick takes the row view, its position and its id.
		list.performItemClick(row(hits, 1), 1, 1);
		assertEquals("Cities", shadowOf(hits).getResultIntent().getStringExtra("SearchType"));

		// The result makes two hops: the hit list hands its result to the search dialog, which
		// then finishes and hands its own result to the atlas.
		shadowOf(search).receiveResult(toHits.intent, shadowOf(hits).getResultCode(), delivered(shadowOf(hits).getResultIntent()));
		handBack(atlas, toSearch, search);
		double[] c = centre(atlas);
		// The Libyan Tripoli lies near 13.2°E, 32.9°N.
		assertEquals(13.2, c[0], 1);
		assertEquals(32.9, c[1], 1);
	}

	@Test
	public void emptyTextToastsAndNoHitLeavesTheSearchOpen() {
		SearchDialogActivity search = start(SearchDialogActivity.class, click(atlas(), R.id.search));
		// An empty text starts nothing and only shows a toast.
		assertNull(submit(search, ""));
		assertEquals("Please enter text to search!!", ShadowToast.getTextOfLatestToast());

		// A text that no place name contains.
		IntentForResult toHits = submit(search, "Qqzx");
		SearchListView hits = hits(toHits);
		assertTrue(hits.isFinishing());
		assertEquals(1, shadowOf(hits).getResultCode());
		// Unlike the other hand-backs, the result intent is passed on without a parcelled copy.
		shadowOf(search).receiveResult(toHits.intent, 1, shadowOf(hits).getResultIntent());
		// After a search with no hit, the search dialog stays open so the text can be changed.
		assertFalse(search.isFinishing());
	}

	@Test
	public void aSecondSearchWithNoHitClosesTheHitList() {
		SearchListView hits = hits(submit(start(SearchDialogActivity.class, click(atlas(), R.id.search)), "Tripoli"));
		((EditText) hits.findViewById(R.id.searchedittext)).setText("Qqzx");
		hits.findViewById(R.id.search).performClick();
		Until.holds(() -> hits.isFinishing());
		// A repeated search with no hit closes the hit list with the same result code 1 as a first
		// search with no hit.
		assertEquals(1, shadowOf(hits).getResultCode());
	}
}
