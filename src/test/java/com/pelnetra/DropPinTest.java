/*
 * Robolectric tests that drive the DropPin screen end to end. Pins are seeded and read back
 * through Database. Taps are sent as MotionEvents to the activity. Dialogs are reached through
 * ShadowDialog as the latest one shown. What the map view drew is read from a shadow Canvas
 * description such as "droppininfo at (40,90)". Each test begins from start(), and the dialog
 * helpers act on whichever dialog opened last, so steps must run in the order written.
 */
package com.pelnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DropPinTest {

	/**
	 * Kept so the rotation test can send a configuration change to the same activity.
	 */
	private ActivityController<DropPin> controller;

	private DropPin start() {
		// Main opens the screen with a plain class intent.
		controller = Robolectric.buildActivity(DropPin.class, new Intent(RuntimeEnvironment.getApplication(), DropPin.class)).setup();
		// Idling the main looper runs any work the screen posted during setup, such as loading
		// stored pins.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static void touch(Activity a, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// Pairs of values are x,y points. The first pair is DOWN, the last is UP and any pairs
			// between are MOVE. touch(a, 40, 150, 40, 150) gives a DOWN and an UP at one spot,
			// which is a tap. A single pair would send only DOWN.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the map view as the screen would and returns what was drawn. */
	private static String drawn(DropPin a) {
		// The map view is the first child of the layout container.
		CustomView map = (CustomView) ((LinearLayout) a.findViewById(R.id.layout)).getChildAt(0);
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		// The description lists each bitmap drawn with its position, which is how the tests find
		// "worldmap", "droppininfo" and "droppinadd".
		return shadowOf(canvas).getDescription();
	}

	private static String rows() {
		Database db = new Database(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.getimage();
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getInt(3) + "|" + c.getString(4) + ";");
		c.close();
		db.close();
		return s.toString();
	}

	private static void storePin() {
		Database db = new Database(RuntimeEnvironment.getApplication()).open();
		// One pin named Cape at map point (400, 400), with no picture.
		db.insertImage("Cape", "South tip", 400, 400, null);
		db.close();
	}

	private static Dialog dialog() {
		// The helpers below act on whatever dialog was shown last, so they follow the screen from
		// one dialog to the next.
		return ShadowDialog.getLatestDialog();
	}

	private static void text(int id, String s) {
		((TextView) dialog().findViewById(id)).setText(s);
	}

	private static void click(int id) {
		dialog().findViewById(id).performClick();
		// Idle so the click's dialog changes and posted work finish before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dropAPinWithAPictureThenReadAndDeleteIt() throws Exception {
		DropPin a = start();
		TextView mode = (TextView) a.findViewById(R.id.droppin), help = (TextView) a.findViewById(R.id.helptext);
		// The world map is 763 px wide. The scroll limits in the rotation test depend on this
		// width.
		assertEquals(763, a.map.getWidth());
		a.findViewById(R.id.droppin).performClick();
		assertEquals("Info", mode.getText().toString());
		assertEquals(" Tap on map to add info ", help.getText().toString());

		// A tap at window (40, 150) over the map scrolled to (300, 200) opens the add dialog.
		touch(a, 40, 150, 40, 150);
		// Saving with an empty title shows the toast and keeps the dialog open.
		click(R.id.save);
		assertEquals("Please enter the text", ShadowToast.getTextOfLatestToast());
		text(R.id.title, "Home");
		text(R.id.information, "Where I live");

		// Browse: the gallery answers with a MediaStore row (Robolectric's media provider names its
		// file) holding a picture the test made.
		click(R.id.browse);
		// Browse starts a chooser, and the actual pick intent is wrapped inside it as
		// EXTRA_INTENT.
		ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		ContentResolver resolver = a.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "home.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// The inserted row gives the picture a file path under DATA. The test writes a real 40x30
		// PNG there so the screen can load it later.
		Uri row = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor media = resolver.query(row, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		media.moveToFirst();
		File picture = new File(media.getString(0));
		media.close();
		picture.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
		// The result goes back through the chooser intent, the one the activity actually started.
		shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(row));
		assertEquals(picture.getPath(), ((TextView) dialog().findViewById(R.id.imageurl)).getText().toString());

		click(R.id.save);
		// The tap at window (40, 150) plus the scroll (300, 200) is stored as map point (340,
		// 350), together with the picked file's path.
		assertEquals("Home|Where I live|340|350|" + picture.getPath() + ";", rows());
		assertFalse(dialog().isShowing());
		assertEquals("Drop Pin", mode.getText().toString());
		assertEquals(" Tap on pin to get info ", help.getText().toString());
		// The pin is drawn 60 px above the window point of the tap: (40, 150) becomes (40, 90).
		assertTrue(drawn(a).contains("droppininfo at (40,90)"));

		// Info mode: a tap on the pin shows it.
		touch(a, 40, 150, 40, 150);
		assertEquals("Title: Home", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
		assertEquals("Information: Where I live", ((TextView) dialog().findViewById(R.id.information)).getText().toString());
		// A width of 40 shows that the info dialog decoded the saved PNG file.
		assertEquals(40, ((BitmapDrawable) ((ImageView) dialog().findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
		click(R.id.delete);
		// Delete removes the row, and the next drawing no longer shows the pin.
		assertEquals("", rows());
		assertFalse(drawn(a).contains("droppininfo"));

		// Back asks first; NO stays, YES leaves.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Back to home screen?", shadowOf(ask).getMessage().toString());
		// NO only closes the question. Only YES finishes the screen.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());

		// The menu bar leaves this screen for the one it names.
		int[] buttons = { R.id.worldatlas, R.id.utilities, R.id.quiz, R.id.dropapin };
		Class<?>[] screens = { MapServerActivity.class, Utilities.class, Quiz.class, DropPin.class };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			// getNextStartedActivity returns the started intents in order, so each button is
			// matched with its own screen.
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aPinAnswersTapsStrictlyWithin50PixelsOnBothAxes() {
		storePin();
		DropPin a = start();
		// The stored pin is drawn at start; map (400, 400) is window (100, 200) at the first scroll (300, 200).
		assertTrue(drawn(a).contains("droppininfo at (100,140)"));
		// The first four taps are 49 px from the pin and must open a dialog. The last four are
		// exactly 50 px away and must not. The bound is therefore strict: a tap opens the pin only
		// when it is under 50 px away on both axes.
		int[][] taps = { { -49, 0 }, { 49, 0 }, { 0, -49 }, { 0, 49 }, { -50, 0 }, { 50, 0 }, { 0, -50 }, { 0, 50 } };
		for (int i = 0; i < taps.length; i++) {
			int shown = ShadowDialog.getShownDialogs().size();
			touch(a, 100 + taps[i][0], 200 + taps[i][1], 100 + taps[i][0], 200 + taps[i][1]);
			// The count of shown dialogs grows by one only for the taps in range.
			assertEquals(Arrays.toString(taps[i]), i < 4 ? shown + 1 : shown, ShadowDialog.getShownDialogs().size());
		}
		assertEquals("Title: Cape", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void theModeButtonSwitchesWhatATapDoes() {
		storePin();
		DropPin a = start();
		TextView mode = (TextView) a.findViewById(R.id.droppin);
		// The first click switches to drop mode.
		mode.performClick();
		// In drop mode a tap on a pin opens the add dialog, not the pin, and marks the tapped point.
		touch(a, 100, 200, 100, 200);
		// A save button means the add dialog opened, not the pin's info dialog.
		assertNotNull(dialog().findViewById(R.id.save));
		assertTrue(drawn(a).contains("droppinadd at (100,140)"));
		// Back in the add dialog closes it without storing, so only the seeded row remains.
		click(R.id.back);
		assertFalse(dialog().isShowing());
		assertEquals("Cape|South tip|400|400|null;", rows());

		// The second click returns to info mode, which clears the add marker.
		mode.performClick();
		assertEquals("Drop Pin", mode.getText().toString());
		assertEquals(" Tap on pin to get info ", ((TextView) a.findViewById(R.id.helptext)).getText().toString());
		assertFalse(drawn(a).contains("droppinadd"));
		touch(a, 100, 200, 100, 200);
		assertEquals("Title: Cape", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void aPinIsStoredAtTheTapPlusTheMapScrollAlsoAfterARotation() {
		DropPin a = start();
		// A drag of 1000 px to the left stops at the map's right edge: 763 less the 100 px window.
		touch(a, 300, 200, -700, 200, -700, 200);
		// The drag moves 1000 px to the left from x 300, but the scroll stops at 763 - 100 = 663.
		// The map is drawn at -663, and the vertical scroll of 200 is unchanged.
		assertTrue(drawn(a).contains("worldmap at (-663,-200)"));

		// The screen takes the rotation itself; in landscape the map's sides swap, so 550 - 100 bounds x.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// The same instance shows that the screen handles the rotation itself instead of being
		// recreated.
		assertSame(a, controller.get());
		// In landscape the horizontal limit becomes 550 - 100 = 450, and the vertical scroll
		// becomes 205.
		assertTrue(drawn(a).contains("worldmap at (-450,-205)"));

		a.findViewById(R.id.droppin).performClick();
		touch(a, 40, 150, 40, 150);
		text(R.id.title, "Here");
		text(R.id.information, "After the turn");
		click(R.id.save);
		// The tap at (40, 150) plus the scroll (450, 205) is stored as (490, 355).
		assertEquals("Here|After the turn|490|355|null;", rows());
	}

	@Test
	public void aTapNearTwoPinsShowsEachPinAndDeletesTheOneShown() {
		storePin();
		Database db = new Database(RuntimeEnvironment.getApplication()).open();
		// A second pin 20 px to the right of Cape.
		db.insertImage("Bay", "West", 420, 400, null);
		db.close();
		DropPin a = start();
		// Window (110, 200) is map (410, 400). That is within 50 px of both pins, so each opens
		// its own dialog, Cape's first.
		touch(a, 110, 200, 110, 200);
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Cape's dialog is second to last because Bay's dialog opened after it.
		Dialog cape = shown.get(shown.size() - 2);
		assertEquals("Title: Cape", ((TextView) cape.findViewById(R.id.title)).getText().toString());
		cape.findViewById(R.id.delete).performClick();
		assertFalse(cape.isShowing());
		// Delete in Cape's dialog removes only Cape's row, and Bay's row stays.
		assertEquals("Bay|West|420|400|null;", rows());
	}

	@Test
	public void aPictureWithoutAFilePathLeavesThePinWithoutAPicture() {
		DropPin a = start();
		a.findViewById(R.id.droppin).performClick();
		touch(a, 40, 150, 40, 150);
		click(R.id.browse);
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		// A content uri from a provider without a file path gives the screen no path, so the pin
		// is stored with a null picture.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos.example/1")));
		text(R.id.title, "Home");
		text(R.id.information, "No file");
		click(R.id.save);
		assertEquals("Home|No file|340|350|null;", rows());
	}
}
