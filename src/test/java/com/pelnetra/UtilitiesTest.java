/*
 * Drives the Utilities menu and each job screen under Robolectric: the menu and its bar, currency
 * conversion, the weather dialog, the distance calculator with its match list and line map, time
 * zones, and the current location. The static helpers at the top are shared with
 * UtilitiesRulesTest. click and pick idle the main looper so that posted work runs, and lookup
 * then waits for the latest dialog to close. Work the screens do off the main thread is awaited
 * with Until.holds, and AddressEverywhere with fixAt sets the last known location and the address
 * every Geocoder returns.
 */
package com.pelnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The Utilities menu and its jobs (currency, weather, distance, time zone, current location), through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	/**
	 * Called once before the first test, as in the other test classes.
	 */
	@BeforeClass
	public static void standIn() {
		standin.StandInServer.startOnce();
	}

	/**
	 * Builds the screen from an explicit intent and runs setup (create, start, resume, visible); a
	 * null type leaves out the extra.
	 */
	static <T extends Activity> ActivityController<T> start(Class<T> screen, String type) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (type != null)
			i.putExtra("type", type);
		return Robolectric.buildActivity(screen, i).setup();
	}

	static void rotate(ActivityController<?> c, String orientation) {
		// A leading '+' adds the orientation to the current qualifiers instead of replacing them.
		// The new configuration goes to the controller, which recreates the activity unless it
		// handles the change itself.
		RuntimeEnvironment.setQualifiers("+" + orientation);
		c.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
	}

	/**
	 * The view must be a TextView or a subclass such as EditText or Button, or a
	 * ClassCastException is thrown.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly, without key events; text watchers on the field still fire.
	 */
	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/**
	 * performClick runs the listener at once, and idling then runs anything it posted to the main
	 * looper, such as a toast.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the button and waits until the lookup it starts has ended (its progress dialog is gone). */
	static void lookup(Activity a, int id) {
		click(a, id);
		// Only the most recent dialog is checked, so the lookup must show its progress dialog
		// during click; otherwise an earlier, closed dialog would end the wait at once.
		Until.holds(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	static void pick(ListView list, int position) {
		// Idling first lets the list lay out its items before the item-click listener is called.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).performItemClick(position);
	}

	static String toast() {
		// The text of the latest toast in this test, or null if none has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void utilitiesMenuOpensEachJobAndTheMenuBarOpensTheOtherScreens() {
		ActivityController<Utilities> c = start(Utilities.class, null);
		// u is fetched after the change to landscape, so it is the instance that exists in
		// landscape.
		rotate(c, "land");
		Utilities u = c.get();
		int[] jobs = { R.id.currency, R.id.weather, R.id.discalc, R.id.timezone };
		Class<?>[] screens = { Currency.class, Weather.class, DistanceCalculator.class, DistanceCalculator.class };
		// The distance and time-zone jobs share DistanceCalculator and differ only in the type
		// extra; the other two send none.
		String[] types = { null, null, "discalculator", "timezone" };
		for (int i = 0; i < jobs.length; i++) {
			u.findViewById(jobs[i]).performClick();
			Intent next = shadowOf(u).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(types[i], next.getStringExtra("type"));
		}
		// Job buttons leave the menu open; only back finishes it.
		assertFalse(u.isFinishing());
		u.findViewById(R.id.back).performClick();
		assertTrue(u.isFinishing());

		int[] bar = { R.id.worldatlas, R.id.utilities, R.id.quiz, R.id.dropapin };
		Class<?>[] barScreens = { MapServerActivity.class, Utilities.class, Quiz.class, DropPin.class };
		for (int i = 0; i < bar.length; i++) {
			// Each bar press finishes the menu, so a fresh one is built per button, even for the
			// Utilities entry.
			Utilities fresh = start(Utilities.class, null).get();
			fresh.findViewById(bar[i]).performClick();
			assertTrue(fresh.isFinishing());
			assertEquals(barScreens[i].getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void currencyConvertsAnAmountBetweenTwoPickedCurrenciesAndKeepsItOnRotation() {
		ActivityController<Currency> c = start(Currency.class, null);
		Currency a = c.get();
		Spinner from = a.findViewById(R.id.from);
		// The adapter appears once the currency list has loaded off the main thread.
		Until.holds(() -> from.getAdapter() != null);
		// 152 entries here against 151 in the to list once a from currency is picked, so the to
		// list has one entry fewer.
		assertEquals(152, from.getCount());
		assertEquals("MOP - Macanese Pataca", from.getSelectedItem());

		// No target currency picked yet.
		click(a, R.id.convert);
		assertEquals("Please select currency to convert.", toast());

		from.setSelection(position(from, "USD"));
		shadowOf(Looper.getMainLooper()).idle();
		Spinner to = a.findViewById(R.id.to);
		to.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(151, to.getCount());
		to.setSelection(position(to, "EUR"));
		click(a, R.id.convert);
		Until.holds(() -> text(a, R.id.output).length() > 0);
		// The amount field was never typed into and reads 1, the amount the output converts.
		assertEquals("1", text(a, R.id.amount));
		assertEquals("1 USD = 0.8550 EUR", text(a, R.id.output));

		// Rotation must keep the output and both selections; the spinners are looked up again
		// afterwards.
		rotate(c, "land");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 USD = 0.8550 EUR", text(a, R.id.output));
		assertEquals("USD - US Dollar", ((Spinner) a.findViewById(R.id.from)).getSelectedItem());
		assertEquals("EUR - Euro", ((Spinner) a.findViewById(R.id.to)).getSelectedItem());
	}

	/**
	 * Entries read "CODE - Name", so matching the code plus a space stops one code matching the
	 * start of a longer one; an absent code fails the test with that code as the message.
	 */
	static int position(Spinner s, String code) {
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).toString().startsWith(code + " "))
				return i;
		throw new AssertionError(code);
	}

	@Test
	public void weatherShowsTheCurrentConditionsAndTheThreeDaysInOrder() {
		Weather a = start(Weather.class, null).get();
		// Weather's location field is read directly; it stays null until the screen sets it, so
		// the test waits for it.
		Until.holds(() -> a.location != null);
		assertEquals(44, a.location.getAdapter().getCount());

		click(a, R.id.weather);
		// An empty field is refused with a toast before any request is made.
		assertEquals("Please enter the text", toast());

		type(a, R.id.location, "New York");
		click(a, R.id.weather);
		// a.weather is the dialog the screen shows once the answer arrives.
		Until.holds(() -> a.weather.isShowing());
		Dialog d = a.weather;
		assertEquals("New York Weather", ((TextView) d.findViewById(R.id.locationname)).getText().toString());
		// The temperature is whole degrees with a C suffix, negatives allowed, matching what f2c
		// returns.
		assertTrue(((TextView) d.findViewById(R.id.current)).getText().toString().matches("-?\\d+ C"));
		assertTrue(((TextView) d.findViewById(R.id.currenthumidity)).getText().toString().startsWith("Humidity: "));
		assertFalse(((TextView) d.findViewById(R.id.currentcondition)).getText().toString().isEmpty());
		int[] days = { R.id.forecast1day, R.id.forecast2day, R.id.forecast3day };
		int[] images = { R.id.forecast1image, R.id.forecast2image, R.id.forecast3image };
		for (int i = 0; i < 3; i++) {
			// Day names come from the test's own clock in English short form, so the three
			// forecasts must be today, tomorrow and the day after, in that order.
			String day = LocalDate.now().plusDays(i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
			assertEquals(day, ((TextView) d.findViewById(days[i])).getText().toString());
			assertNotNull(((ImageView) d.findViewById(images[i])).getDrawable());
		}
		d.findViewById(R.id.close).performClick();
		assertFalse(d.isShowing());

		type(a, R.id.location, "Atlantis");
		click(a, R.id.weather);
		// The failure toast comes after the lookup, so it is awaited.
		Until.holds(() -> "No Information Available".equals(toast()));
	}

	/**
	 * Native graphics make draw() and getPixel work on real pixels, which the red-line check
	 * needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void distanceBetweenTwoCitiesShowsTheDialogAndTheLineAndZoomsBetweenLevelsOneAndThree() {
		ActivityController<DistanceCalculator> c = start(DistanceCalculator.class, "discalculator");
		DistanceCalculator a = c.get();
		// An empty field, and then two equal names, are each refused with their own toast before
		// any lookup.
		click(a, R.id.calculate);
		assertEquals("Please enter City name", toast());
		type(a, R.id.disfrom, "Madrid");
		type(a, R.id.disto, "Madrid");
		click(a, R.id.calculate);
		assertEquals("Source and destination can not be same!!", toast());

		type(a, R.id.disto, "New York");
		lookup(a, R.id.calculate);
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(DrawLineMap.class.getName(), map.getComponent().getClassName());
		// Both names are completed with their countries; the distance is distFrom on the float
		// coordinates, in Java's printed float form.
		String result = "Distance between Madrid, Spain and New York, United States is "
				+ DistanceCalculator.distFrom(40.42f, -3.7f, 40.71f, -74.01f) + " kms";
		assertEquals(result, map.getStringExtra("result"));
		// After rotation the to field keeps the completed "New York, United States" text.
		rotate(c, "land");
		assertEquals("New York, United States", text(a, R.id.disto));

		ActivityController<DrawLineMap> mc = Robolectric.buildActivity(DrawLineMap.class, map).setup();
		DrawLineMap m = mc.get();
		Dialog distance = null;
		// Several dialogs have been shown in this test; the distance dialog is the one with an ok
		// button.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.ok) != null)
				distance = d;
		assertEquals(result, ((TextView) distance.findViewById(R.id.text)).getText().toString());
		distance.findViewById(R.id.ok).performClick();
		assertFalse(distance.isShowing());

		View in = m.findViewById(R.id.in), out = m.findViewById(R.id.out);
		// The first level has loaded when the map exists with zoom in enabled and zoom out
		// disabled.
		Until.holds(() -> m.map != null && in.isEnabled() && !out.isEnabled());
		// The width of the first level's map, which the zoom steps below start from.
		assertEquals(763, m.map.getWidth());
		// The second city's x coordinate lies left of the first's, as New York lies west of
		// Madrid.
		assertTrue(m.point3 < m.point1);
		// The red line joins the two cities: its midpoint, drawn by CustomView, is red; the map elsewhere is not.
		CustomView v = (CustomView) ((LinearLayout) m.findViewById(R.id.layout)).getChildAt(0);
		// The view draws into a 400×500 bitmap, and the line's midpoint is shifted by the view's
		// scrollRectX and scrollRectY into bitmap coordinates.
		Bitmap shot = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shot));
		assertEquals(Color.RED, shot.getPixel((m.point1 + m.point3) / 2 - v.scrollRectX, (m.point2 + m.point4) / 2 - v.scrollRectY));
		// A non-red corner shows the red comes from the line, not from a red fill.
		assertTrue(shot.getPixel(5, 5) != Color.RED);
		// Each step presses a button and waits for the width it should give: 763, 1163, 1463,
		// 1163, 763. In is disabled only at 1463 and out only at 763, so those widths are the two
		// ends.
		int[][] steps = { { R.id.in, 1163 }, { R.id.in, 1463 }, { R.id.out, 1163 }, { R.id.out, 763 } };
		for (int[] step : steps) {
			click(m, step[0]);
			// The for-each variable step is new in each iteration and effectively final, so the
			// lambda may capture it.
			Until.holds(() -> m.map.getWidth() == step[1] && (in.isEnabled() != (step[1] == 1463)) && (out.isEnabled() != (step[1] == 763)));
		}
		// While a level loads, neither button can be pressed again.
		in.performClick();
		assertFalse(in.isEnabled() || out.isEnabled());
		// After the button press above, the map settles at the middle width with both buttons
		// enabled again.
		Until.holds(() -> m.map.getWidth() == 1163 && in.isEnabled() && out.isEnabled());
		assertEquals(1, m.checkmode);
		// The earlier rotate left the qualifiers in landscape, so the map was built in landscape;
		// checkmode reads 1 there and 0 after the change to portrait.
		rotate(mc, "port");
		assertEquals(0, m.checkmode);
		// Back goes straight to onKeyDown; the map answers RESULT_OK, which is the result the list
		// screen is given below before it closes.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		assertTrue(m.isFinishing());
	}

	@Test
	public void severalMatchesOpenTheListWhosePickOpensTheMap() {
		DistanceCalculator a = start(DistanceCalculator.class, "discalculator").get();
		type(a, R.id.disfrom, "Birmingham");
		type(a, R.id.disto, "Cordoba");
		lookup(a, R.id.calculate);
		ShadowActivity.IntentForResult toList = shadowOf(a).getNextStartedActivityForResult();
		// Request code 0 marks the distance list; the time-zone list uses 1.
		assertEquals(0, toList.requestCode);
		assertEquals(Arrays.asList("Birmingham, United Kingdom", "Birmingham, United States"), toList.intent.getStringArrayListExtra("from"));
		assertEquals(Arrays.asList("Cordoba, Argentina", "Cordoba, Spain"), toList.intent.getStringArrayListExtra("to"));

		// List is the app's screen class, which is why AddressEverywhere spells out
		// java.util.List.
		List list = Robolectric.buildActivity(List.class, toList.intent).setup().get();
		// Done before both sides are picked shows a toast instead of starting the map.
		click(list, R.id.done);
		assertEquals("please select city from list!!", toast());
		// Index 1 of from and index 0 of to pick Birmingham, United States and Cordoba, Argentina,
		// as the result text shows.
		pick((ListView) list.findViewById(R.id.list1), 1);
		pick((ListView) list.findViewById(R.id.list2), 0);
		click(list, R.id.done);
		ShadowActivity.IntentForResult toMap = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(DrawLineMap.class.getName(), toMap.intent.getComponent().getClassName());
		assertEquals("Distance between Birmingham, United States and Cordoba, Argentina is "
				+ List.distFrom(33.52f, -86.8f, -31.42f, -64.18f) + " kms", toMap.intent.getStringExtra("result"));

		// Back from the map closes the list too, and the calculator starts a new lookup.
		shadowOf(list).receiveResult(toMap.intent, Activity.RESULT_OK, null);
		assertTrue(list.isFinishing());
		// The calculator gets RESULT_OK and stays open; calculating again runs a new lookup, which
		// reopens the list with both Birmingham matches.
		shadowOf(a).receiveResult(toList.intent, Activity.RESULT_OK, null);
		lookup(a, R.id.calculate);
		assertEquals(2, shadowOf(a).getNextStartedActivityForResult().intent.getStringArrayListExtra("from").size());
	}

	@Test
	public void timeZoneShowsLocalIsoAndUtcTimeAndAsksWhichCityWhenSeveralMatch() {
		ActivityController<DistanceCalculator> c = start(DistanceCalculator.class, "timezone");
		DistanceCalculator a = c.get();
		click(a, R.id.calculate);
		assertEquals("Please enter City name", toast());

		type(a, R.id.disfrom, "Tokyo");
		click(a, R.id.calculate);
		// The answer arrives asynchronously, and the ISO time ends in the zone's offset, +0900 for
		// Tokyo.
		Until.holds(() -> text(a, R.id.isotime).endsWith("+0900"));
		// The typed name is replaced by the resolved "Name, Country" text.
		assertEquals("Tokyo, Japan", text(a, R.id.disfrom));
		assertTrue(text(a, R.id.localtime).startsWith("Local Time- "));
		// UTC time has a fixed yyyy-MM-dd HH:mm:ss shape after its label.
		assertTrue(text(a, R.id.utctime).matches("UTC Time- \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		rotate(c, "land");
		assertTrue(text(a, R.id.isotime).endsWith("+0900"));
		assertEquals("Tokyo, Japan", text(a, R.id.disfrom));

		type(a, R.id.disfrom, "Valencia");
		lookup(a, R.id.calculate);
		ShadowActivity.IntentForResult toList = shadowOf(a).getNextStartedActivityForResult();
		// Request code 1 marks the time-zone list, which asks "Did you mean?" and uses only list1.
		assertEquals(1, toList.requestCode);
		List list = Robolectric.buildActivity(List.class, toList.intent).setup().get();
		assertEquals("Did you mean?", text(list, R.id.textfrom));
		pick((ListView) list.findViewById(R.id.list1), 1);
		click(list, R.id.done);
		assertTrue(list.isFinishing());
		// The list's own result code and intent are passed back, so the calculator reads the pick
		// from them.
		shadowOf(a).receiveResult(toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		Until.holds(() -> text(a, R.id.isotime).endsWith("-0500"));
		assertEquals("Valencia, Venezuela", text(a, R.id.disfrom));
	}

	/** Robolectric's Geocoder shadow answers per instance and the screen makes its own: this one answers for every instance (a sublist, as Robolectric's). */
	@Implements(Geocoder.class)
	public static class AddressEverywhere {
		/**
		 * Static, so fixAt sets it once and every Geocoder instance returns it.
		 */
		static Address address;

		/**
		 * Only getFromLocation is shadowed, and the coordinates are ignored, so the same address
		 * comes back for any location.
		 */
		@Implementation
		protected java.util.List<Address> getFromLocation(double latitude, double longitude, int max) {
			return new ArrayList<>(Arrays.asList(address)).subList(0, max);
		}
	}

	// The device's network fix at lat/lon, and the Geocoder's address there.
	private static ShadowLocationManager fixAt(double lat, double lon, String line, String city, String country) {
		// Enables the network provider and sets its last known location, so getLastKnownLocation
		// for that provider returns lat and lon straight away.
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		// Each call replaces the shared address; a null city leaves the locality unset. The shadow
		// is returned so a test can change the location later.
		AddressEverywhere.address = new Address(Locale.US);
		AddressEverywhere.address.setAddressLine(0, line);
		AddressEverywhere.address.setLocality(city);
		AddressEverywhere.address.setCountryName(country);
		return locations;
	}

	@Test
	@Config(shadows = AddressEverywhere.class)
	public void currentLocationFindsTheCityAndShowsWhereYouAreOrAsksForANetwork() {
		Context app = RuntimeEnvironment.getApplication();
		// The device is at 40.75, -73.99, but the map is expected at 40.71, -74.01, the position
		// found for the city name rather than the device's own coordinates.
		fixAt(40.75, -73.99, "20 W 34th St", "New York", "United States");

		Utilities u = start(Utilities.class, null).get();
		click(u, R.id.cl);
		Until.holds(() -> shadowOf(u).peekNextStartedActivity() != null);
		Intent map = shadowOf(u).getNextStartedActivity();
		assertEquals("currentlocation", map.getStringExtra("type"));
		// lat1 and long1 are compared with StandInServer.mercY and mercX of the expected
		// coordinates, to within 1.
		assertEquals(standin.StandInServer.mercY(40.71), map.getDoubleExtra("lat1", 0), 1);
		assertEquals(standin.StandInServer.mercX(-74.01), map.getDoubleExtra("long1", 0), 1);

		DrawLineMap m = Robolectric.buildActivity(DrawLineMap.class, map).setup().get();
		assertEquals("You are at- 20 W 34th St, New York, United States", text(m, R.id.result));
		assertEquals("Location", text(m, R.id.text));
		// In this mode zoom in is hidden.
		assertEquals(View.INVISIBLE, m.findViewById(R.id.in).getVisibility());
		Until.holds(() -> m.map != null);

		// With no active network the button shows a toast instead of looking anything up.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(u, R.id.cl);
		assertEquals("Internet connection required. Please check your WiFi or 3G status.", toast());
	}

	@Test
	@Config(shadows = AddressEverywhere.class)
	public void currentLocationWithoutACityFindsTheCountryAndAFailedLookupOpensNoEarlierMap() {
		// With no city the lookup goes by country, so 55.38, -3.44 is expected rather than the
		// device's own 51.5, -0.13.
		ShadowLocationManager locations = fixAt(51.5, -0.13, "10 Downing St", null, "United Kingdom");
		Utilities u = start(Utilities.class, null).get();
		lookup(u, R.id.cl);
		Intent map = shadowOf(u).getNextStartedActivity();
		// loc joins the address line and the country, leaving out the null city.
		assertEquals("10 Downing St, United Kingdom", map.getStringExtra("loc"));
		assertEquals(standin.StandInServer.mercY(55.38), map.getDoubleExtra("lat1", 0), 1);
		assertEquals(standin.StandInServer.mercX(-3.44), map.getDoubleExtra("long1", 0), 1);
		// No location listener is left registered after the lookup.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		// The search server unreachable, then no fix at all: said, and the earlier map is not opened.
		String port = System.getProperty("http.proxyPort");
		// Proxy port 1 makes the lookup's connection fail; the old value is put back even if
		// lookup throws.
		System.setProperty("http.proxyPort", "1");
		try {
			lookup(u, R.id.cl);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("Location not found!!", toast());
		assertNull(shadowOf(u).getNextStartedActivity());
		// With the last known location cleared, the button opens nothing, and the earlier map is
		// not opened again.
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		lookup(u, R.id.cl);
		assertNull(shadowOf(u).getNextStartedActivity());
	}
}
