package com.pelnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensMainWhoseButtonsOpenTheFourScreens() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelnetra");
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, launch).setup();
		ShadowActivity shadowSplash = shadowOf(splash.get());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowSplash.getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ShadowActivity.IntentForResult toMain = shadowSplash.getNextStartedActivityForResult();
		assertEquals(Main.class.getName(), toMain.intent.getComponent().getClassName());

		Main main = Robolectric.buildActivity(Main.class, toMain.intent).setup().get();
		int[] buttons = { R.id.worldatlas, R.id.utilities, R.id.quiz, R.id.dropapin };
		Class<?>[] screens = { MapServerActivity.class, Utilities.class, Quiz.class, DropPin.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		// Back on Main returns to Splash, which then finishes too.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		shadowSplash.receiveResult(toMain.intent, Activity.RESULT_CANCELED, null);
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void everyShippedResourceHasTheIdThatRJavaGivesIt() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int shipped = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				int id = f.getInt(null);
				String name;
				try {
					name = res.getResourceEntryName(id);
				} catch (Resources.NotFoundException notShipped) {
					continue;
				}
				assertEquals(type.getSimpleName() + " " + f.getName(), f.getName(), name.replace('.', '_'));
				assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
				shipped++;
			}
		}
		assertTrue(shipped > 150);
	}
}
