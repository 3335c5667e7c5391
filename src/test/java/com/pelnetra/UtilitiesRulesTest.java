/*
 * Checks the rules under the utility screens: both static distFrom copies against known distances
 * and for symmetry, and how DistanceCalculator looks up typed names (the text before a comma,
 * several matches, unknown cities, work off the main thread). It also checks Weather's private f2c
 * by reflection, and Currency's output for a good amount and a bad one. Screens are built and
 * driven with UtilitiesTest's static helpers, and answers are awaited with lookup or Until.holds.
 */
package com.pelnetra;

import static com.pelnetra.UtilitiesTest.click;
import static com.pelnetra.UtilitiesTest.lookup;
import static com.pelnetra.UtilitiesTest.position;
import static com.pelnetra.UtilitiesTest.start;
import static com.pelnetra.UtilitiesTest.text;
import static com.pelnetra.UtilitiesTest.toast;
import static com.pelnetra.UtilitiesTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Spinner;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the utility jobs rest on: distances, city-name lookups, several matches, f2c, the converted amount. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesRulesTest {

	/**
	 * Called once before the first test, as in the other test classes.
	 */
	@BeforeClass
	public static void standIn() {
		standin.StandInServer.startOnce();
	}

	@Test
	public void distFromGivesGreatCircleKilometresInBothCopies() {
		// One degree of a meridian, a quarter of the equator, and Madrid to New York (about 5,767 km).
		double[][] cases = { { 0, 0, 1, 0, 111.17 }, { 0, 0, 0, 90, 10005.3 }, { 40.42, -3.7, 40.71, -74.01, 5767 } };
		for (double[] k : cases) {
			float d = DistanceCalculator.distFrom(k[0], k[1], k[2], k[3]);
			assertEquals(k[4], d, k[4] * 0.002);
			// A delta of 0 requires List.distFrom to give exactly the same float, so the two
			// copies cannot drift apart.
			assertEquals(d, List.distFrom(k[0], k[1], k[2], k[3]), 0);
			// Swapping the ends may change the result only by rounding, up to 0.01 km.
			assertEquals(d, DistanceCalculator.distFrom(k[2], k[3], k[0], k[1]), 0.01);
		}
		// The same point must give exactly zero; NaN would fail here.
		assertEquals(0, DistanceCalculator.distFrom(10, 20, 10, 20), 0);
	}

	@Test
	public void cityNamesWithSpacesAndCommasAreLookedUpByTheTextBeforeTheComma() {
		DistanceCalculator a = start(DistanceCalculator.class, "discalculator").get();
		type(a, R.id.disfrom, "Buenos Aires, Argentina");
		type(a, R.id.disto, "Cape Town");
		lookup(a, R.id.calculate);
		Intent map = shadowOf(a).getNextStartedActivity();
		// The expected text uses the same distFrom with float coordinates, so it matches Java's
		// printed form of the float digit for digit.
		assertEquals("Distance between Buenos Aires, Argentina and Cape Town, South Africa is "
				+ DistanceCalculator.distFrom(-34.6f, -58.38f, -33.92f, 18.42f) + " kms", map.getStringExtra("result"));

		// A changed field starts a new lookup of both, the kept "Name, Country" texts included.
		type(a, R.id.disto, "Rio de Janeiro");
		lookup(a, R.id.calculate);
		map = shadowOf(a).getNextStartedActivity();
		assertEquals("Distance between Buenos Aires, Argentina and Rio de Janeiro, Brazil is "
				+ DistanceCalculator.distFrom(-34.6f, -58.38f, -22.91f, -43.17f) + " kms", map.getStringExtra("result"));
	}

	@Test
	public void severalMatchesNeedBothSidesFoundAndAnUnknownCityIsNotValid() {
		DistanceCalculator a = start(DistanceCalculator.class, "discalculator").get();
		type(a, R.id.disfrom, "Paris");
		type(a, R.id.disto, "San Jose, Costa Rica");
		lookup(a, R.id.calculate);
		// Only the to side has two matches, yet the list gets both sides, the single from match
		// included.
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(Arrays.asList("Paris, France"), list.getStringArrayListExtra("from"));
		assertEquals(Arrays.asList("San Jose, Costa Rica", "San Jose, United States"), list.getStringArrayListExtra("to"));
		// The list is answered with RESULT_CANCELED before the calculator is used again.
		shadowOf(a).receiveResult(list, android.app.Activity.RESULT_CANCELED, null);

		type(a, R.id.disto, "Atlantis");
		lookup(a, R.id.calculate);
		assertEquals("Not a valid city!!", toast());
		// An unknown city shows a toast and starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		type(a, R.id.disto, "Berlin");
		lookup(a, R.id.calculate);
		assertEquals(DrawLineMap.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The same activity in time-zone mode refuses an unknown city with the same toast.
		DistanceCalculator tz = start(DistanceCalculator.class, "timezone").get();
		type(tz, R.id.disfrom, "Atlantis");
		lookup(tz, R.id.calculate);
		assertEquals("Not a valid city!!", toast());
	}

	@Test
	public void theCityLookupsRunOffTheMainThread() {
		Thread main = Thread.currentThread();
		ProxySelector proxies = ProxySelector.getDefault();
		java.util.Set<Thread> callers = java.util.concurrent.ConcurrentHashMap.newKeySet();
		// The default ProxySelector is consulted on the thread that opens each URL connection, so
		// recording callers shows which threads did the lookups; every call is passed on to the
		// saved selector.
		ProxySelector.setDefault(new ProxySelector() {
			public java.util.List<Proxy> select(URI uri) {
				callers.add(Thread.currentThread());
				return proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			DistanceCalculator a = start(DistanceCalculator.class, "discalculator").get();
			type(a, R.id.disfrom, "Tokyo");
			type(a, R.id.disto, "Madrid");
			lookup(a, R.id.calculate);
			DistanceCalculator tz = start(DistanceCalculator.class, "timezone").get();
			type(tz, R.id.disfrom, "Madrid");
			lookup(tz, R.id.calculate);
		} finally {
			ProxySelector.setDefault(proxies);
		}
		// Fails both when no connection was made at all and when any connection was made from the
		// test's own thread.
		assertFalse(callers.isEmpty() || callers.contains(main));
	}

	@Test
	public void f2cTurnsFahrenheitIntoWholeCelsius() throws Exception {
		// f2c is private and takes a String, so it is reached by reflection. Each case is exact,
		// for example (86 - 32) × 5 / 9 = 30.
		Method f2c = Weather.class.getDeclaredMethod("f2c", String.class);
		f2c.setAccessible(true);
		Weather w = new Weather();
		String[][] cases = { { "32", "0" }, { "212", "100" }, { "-40", "-40" }, { "50", "10" }, { "86", "30" } };
		for (String[] k : cases)
			assertEquals(k[0], Integer.parseInt(k[1]), f2c.invoke(w, k[0]));
	}

	@Test
	public void theConvertedAmountIsTheTextOfTheMarkedSpanAndAPageWithoutOneIsNoConversion() {
		Currency a = start(Currency.class, null).get();
		Spinner from = a.findViewById(R.id.from), to = a.findViewById(R.id.to);
		// The currency list fills in after a background load, so the adapter is awaited before any
		// position is looked up.
		Until.holds(() -> from.getAdapter() != null);
		from.setSelection(position(from, "EUR"));
		// Idling lets the from spinner's selection handling run before the to spinner is used.
		shadowOf(Looper.getMainLooper()).idle();
		// The to spinner is touched before it is set, the same order UtilitiesTest uses for the
		// target currency.
		to.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		to.setSelection(position(to, "JPY"));
		type(a, R.id.amount, "2.5");
		click(a, R.id.convert);
		// The answer arrives off the main thread, so the test waits for non-empty output; four
		// decimals are shown.
		Until.holds(() -> text(a, R.id.output).length() > 0);
		assertEquals("2.5 EUR = 438.5965 JPY", text(a, R.id.output));

		// A non-numeric amount must show the toast and leave the earlier output in place.
		type(a, R.id.amount, "ten");
		click(a, R.id.convert);
		// The toast is awaited rather than read once, because it comes after the asynchronous
		// lookup.
		Until.holds(() -> "No conversion is available".equals(toast()));
		assertEquals("2.5 EUR = 438.5965 JPY", text(a, R.id.output));
	}
}
