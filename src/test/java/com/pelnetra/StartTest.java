/*
 * Robolectric tests of start-up and of resource ids. The first test follows the launch intent into
 * Splash and runs the main looper's clock past the splash delay. It then drives Main's four
 * buttons, checks which screen each one starts, and prints what the splash, home and atlas screens
 * show using shows(). The second test checks that Back during the splash finishes it before
 * anything starts. The third walks R's nested classes by reflection and compares each id with the
 * packaged resources.
 */
package com.pelnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void standIn() {
		standin.StandInServer.startOnce();
	}

	// What a screen shows: its texts and, for images, their size.
	static String shows(View v) {
		// Buttons extend TextView, so they also give their text in brackets, and their children
		// are never visited; only plain ViewGroups are descended into.
		if (v instanceof TextView)
			return "[" + ((TextView) v).getText() + "] ";
		// An ImageView whose drawable is still null falls through and adds nothing; the size
		// printed is the drawable's intrinsic size, not the view's.
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
			return "<image " + ((ImageView) v).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) v).getDrawable().getIntrinsicHeight() + "> ";
		String s = "";
		// Children are visited depth-first in child order, so texts come out in layout order; a
		// leaf that is neither text nor image adds an empty string.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += shows(((ViewGroup) v).getChildAt(i));
		return s;
	}

	@Test
	public void splashOpensMainWhoseButtonsOpenTheFourScreens() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelnetra");
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, launch).setup();
		ShadowActivity shadowSplash = shadowOf(splash.get());
		System.out.println("Splash shows: " + shows(splash.get().getWindow().getDecorView()));

		// After 1900 ms nothing may have started, and after 100 ms more Main must have started, so
		// the splash delay is pinned to more than 1900 ms and at most 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowSplash.getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Splash starts Main for a result, which is why a cancelled result can be handed back to
		// it later.
		ShadowActivity.IntentForResult toMain = shadowSplash.getNextStartedActivityForResult();
		assertEquals(Main.class.getName(), toMain.intent.getComponent().getClassName());

		// Main is built from the exact intent Splash sent, so any extras it carries reach Main.
		Main main = Robolectric.buildActivity(Main.class, toMain.intent).setup().get();
		System.out.println("Home shows: " + shows(main.getWindow().getDecorView()));
		int[] buttons = { R.id.worldatlas, R.id.utilities, R.id.quiz, R.id.dropapin };
		Class<?>[] screens = { MapServerActivity.class, Utilities.class, Quiz.class, DropPin.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Only the atlas is built; its map arrives off the main thread, so Until.holds keeps
			// idling the looper for up to 20 s until the ImageView has a drawable.
			if (i == 0) {
				final MapServerActivity atlas = Robolectric.buildActivity(MapServerActivity.class, next).setup().get();
				Until.holds(() -> ((ImageView) atlas.findViewById(R.id.map)).getDrawable() != null);
				System.out.println("World Atlas shows: " + shows(atlas.getWindow().getDecorView()));
			}
		}

		// Back on Main returns to Splash, which then finishes too.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		// Main finishing does not call back into Splash here, so the cancelled result is delivered
		// by hand, with the intent Splash sent so that the shadow matches it to the pending
		// request.
		shadowSplash.receiveResult(toMain.intent, Activity.RESULT_CANCELED, null);
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void backDuringTheSplashOpensNoHomeScreen() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// A real key event is dispatched, so Splash's own key handling is what finishes it.
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isFinishing());
		// Idling the full 2000 ms, after which Main would otherwise start, shows that the pending
		// start was dropped and not just delayed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void everyShippedResourceHasTheIdThatRJavaGivesIt() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int shipped = 0;
		// getClasses gives R's public nested classes, such as id and layout; getInt(null) reads
		// each static field's id.
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				int id = f.getInt(null);
				String name;
				try {
					name = res.getResourceEntryName(id);
				} catch (Resources.NotFoundException notShipped) {
					continue;
				}
				// Dots in entry names are compared as underscores, as in R's field names; the
				// failure message names the class and field that differ.
				assertEquals(type.getSimpleName() + " " + f.getName(), f.getName(), name.replace('.', '_'));
				assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
				shipped++;
			}
		}
		// Without this floor, a loop that skipped every id would pass as well.
		assertTrue(shipped > 150);
	}
}
