/*
 * Robolectric tests for the Quiz menu, MapQuiz and FlagQuiz. The quizzes fetch their maps and
 * answers over HTTP from a server that is started once for the class. Each test moves through
 * questions by tapping, skipping or advancing the looper clock, then reads the on-screen text, the
 * toasts and the score tables. Answers are given by projecting a place's box from stubs/places.tsv
 * onto the 763x550 world map. Scores go through the name dialog into the mapquizscore and
 * flagquizscore tables and are read back through Database.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Quiz menu, the map quiz and the flag quiz (jobs 9 to 11), against the stand-in map server. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

	@BeforeClass
	public static void server() {
		// Runs before any test so every quiz request finds the server.
		standin.StandInServer.startOnce();
	}

	@Before
	public void sounds() {
		// ShadowMediaPlayer needs media info for each data source it plays. Both answer sounds get
		// a 100 ms duration and no preparation delay.
		for (int raw : new int[] { R.raw.rightsound, R.raw.wrongsound })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
					Uri.parse("android.resource://com.pelnetra/" + raw)), new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@Test
	public void quizMenuOpensBothQuizzesAndItsMenuBarWorks() {
		// The Quiz menu opens directly, with no extras.
		Quiz quiz = Robolectric.buildActivity(Quiz.class).setup().get();
		int[] buttons = { R.id.mapquiz, R.id.flagquiz, R.id.worldatlas, R.id.utilities, R.id.quiz, R.id.dropapin };
		Class<?>[] screens = { MapQuiz.class, FlagQuiz.class, MapServerActivity.class, Utilities.class, Quiz.class, DropPin.class };
		for (int i = 0; i < buttons.length; i++) {
			quiz.findViewById(buttons[i]).performClick();
			Intent[] started = new Intent[1];
			// A start can arrive after the click returns, so the test waits until one shows up.
			Until.holds(() -> (started[0] = shadowOf(quiz).getNextStartedActivity()) != null);
			assertEquals(screens[i].getName(), started[0].getComponent().getClassName());
			// The quizzes open over the menu (Back returns to it) behind a wait dialog that then goes away;
			// the menu bar replaces it.
			shadowOf(Looper.getMainLooper()).idle();
			// The first two buttons are the quizzes: the menu stays open and the wait dialog has
			// closed. The other four are menu bar buttons, which finish the menu.
			if (i < 2)
				assertFalse(quiz.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
			else
				assertTrue(quiz.isFinishing());
		}
		Quiz other = Robolectric.buildActivity(Quiz.class).setup().get();
		// Back on a fresh menu finishes it.
		other.findViewById(R.id.back).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void mapQuizScoresSkipsZoomsTimesAndStoresTheScore() {
		ActivityController<MapQuiz> c = Robolectric.buildActivity(MapQuiz.class,
				new Intent().setClass(RuntimeEnvironment.getApplication(), MapQuiz.class)).setup();
		MapQuiz q = c.get();
		idle();
		// The first question and a full minute on the clock, with the score at 0.
		assertEquals("Where is Colombia ?", text(q, R.id.question));
		assertEquals("Q 1 Time: 01:00 Score: 0", text(q, R.id.qno) + " " + text(q, R.id.timer) + " " + text(q, R.id.score));
		// Zoom out starts disabled because the map begins at the widest zoom.
		assertFalse(q.findViewById(R.id.out).isEnabled());

		tap(q, "Colombia");
		Until.holds(() -> text(q, R.id.qno).equals("Q 2"));
		// A right answer adds 100 and shows the custom toast's text.
		assertEquals("Score: 100 Right Answer", text(q, R.id.score) + " " + toast());
		assertEquals("Where is Ireland ?", text(q, R.id.question));

		// The rotation happens before the next tap, so the answer is checked against the landscape
		// layout.
		rotate(c);
		tap(q, "Colombia");
		Until.holds(() -> text(q, R.id.qno).equals("Q 3"));
		// Tapping Colombia for Ireland costs 25 points: 100 becomes 75.
		assertEquals("Score: 75 Wrong Answer", text(q, R.id.score) + " " + toast());

		q.findViewById(R.id.skip).performClick();
		idle();
		// Skip moves to the next question and leaves the score as it is.
		assertEquals("Q 4 Where is Egypt ?", text(q, R.id.qno) + " " + text(q, R.id.question));
		zoom(q, R.id.in);
		assertTrue(q.findViewById(R.id.out).isEnabled());
		zoom(q, R.id.out);
		// One zoom in enables zoom out, and one zoom out at the next level disables it again.
		assertFalse(q.findViewById(R.id.out).isEnabled());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// The clock counts down one second per second of looper time.
		assertEquals("Time: 00:30", text(q, R.id.timer));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// After 60 seconds the quiz moves to the next question and resets the clock to 01:00.
		assertEquals("Q 5 Time: 01:00", text(q, R.id.qno) + " " + text(q, R.id.timer));

		q.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to return to the home screen?", shadowOf(ask).getMessage().toString());
		// NO keeps the quiz open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(q.isFinishing());

		q.findViewById(R.id.quit).performClick();
		// An empty name shows a toast and stores nothing.
		name("");
		assertEquals("Enter the name", ShadowToast.getTextOfLatestToast());
		assertEquals(0, scores("mapquizscore").size());
		q.findViewById(R.id.quit).performClick();
		name("Ann");
		// The stored score equals the last shown score, 75.
		assertEquals("[Ann 75]", scores("mapquizscore").toString());
		Dialog panel = ShadowDialog.getLatestDialog();
		// 75 falls in the "Awww" band of the score panel.
		assertEquals("Hello Ann 75 Awww . . . Don't you think you could have done better?",
				text(panel, R.id.name) + " " + text(panel, R.id.score) + " " + text(panel, R.id.message));
		panel.findViewById(R.id.restart).performClick();
		// Restart opens a new MapQuiz and finishes this one.
		assertEquals(MapQuiz.class.getName(), shadowOf(q).getNextStartedActivity().getComponent().getClassName());
		assertTrue(q.isFinishing());
	}

	@Test
	public void flagQuizDownloadsFlagsHintsScoresAndStoresTheScore() {
		ActivityController<FlagQuiz> c = Robolectric.buildActivity(FlagQuiz.class,
				new Intent().setClass(RuntimeEnvironment.getApplication(), FlagQuiz.class)).setup();
		FlagQuiz f = c.get();
		// Q 1 appears only once the first flag has downloaded, so the flag image is set by then.
		Until.holds(() -> text(f, R.id.qno).equals("Q 1"));
		assertNotNull(((ImageView) f.findViewById(R.id.flag)).getDrawable());
		f.findViewById(R.id.hint).performClick();
		// The hint shows the continent of the current flag.
		assertEquals("Continent- Africa", ShadowToast.getTextOfLatestToast());

		tap(f, "South Africa");
		Until.holds(() -> text(f, R.id.qno).equals("Q 2"));
		// Scoring matches the map quiz: +100 for a right answer.
		assertEquals("Score: 100 Right Answer", text(f, R.id.score) + " " + toast());
		rotate(c);
		tap(f, "South Africa");
		Until.holds(() -> text(f, R.id.qno).equals("Q 3"));
		// A wrong answer after rotation costs 25: 100 becomes 75.
		assertEquals("Score: 75 Wrong Answer", text(f, R.id.score) + " " + toast());
		f.findViewById(R.id.skip).performClick();
		// A flag skip downloads the next flag, so the test waits for Q 4.
		Until.holds(() -> text(f, R.id.qno).equals("Q 4"));
		zoom(f, R.id.in);
		assertTrue(f.findViewById(R.id.out).isEnabled());
		zoom(f, R.id.out);
		assertFalse(f.findViewById(R.id.out).isEnabled());

		f.findViewById(R.id.quit).performClick();
		name("");
		assertEquals("Enter the name", ShadowToast.getTextOfLatestToast());
		name("Bea");
		// The empty name was refused, so Bea's 75 is the only stored flag score.
		assertEquals("[Bea 75]", scores("flagquizscore").toString());
		Dialog panel = ShadowDialog.getLatestDialog();
		assertEquals("Hello Bea 75", text(panel, R.id.name) + " " + text(panel, R.id.score));
		panel.findViewById(R.id.restart).performClick();
		assertEquals(FlagQuiz.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
		assertTrue(f.isFinishing());
	}

	@Test
	public void scoreBandsAndStoredScoresOfBothQuizzes() throws Exception {
		// The pairs bound each panel band. 0 and -25 give Ouch. 25 to 375 give Awww. 400 to 675
		// give Well played. 700 and 1000 give Hats off.
		int[] scores = { 1000, -25, 0, 25, 375, 400, 675, 700 };
		String[] bands = { "Hats off", "Ouch", "Ouch", "Awww", "Awww", "Well played", "Well played", "Hats off" };
		for (Class<? extends Activity> quiz : java.util.List.of(MapQuiz.class, FlagQuiz.class)) {
			Activity a = start(quiz);
			// Score is private, so it is set by reflection before each quit.
			java.lang.reflect.Field score = quiz.getDeclaredField("Score");
			score.setAccessible(true);
			for (int i = 0; i < scores.length; i++) {
				score.setInt(a, scores[i]);
				a.findViewById(R.id.quit).performClick();
				name("P" + i);
				Dialog panel = ShadowDialog.getLatestDialog();
				assertTrue(scores[i] + " " + quiz, text(panel, R.id.message).startsWith(bands[i]));
				// Dismissing the panel lets the next quit show a new dialog.
				panel.dismiss();
			}
			// Stored as numbers: highest first, 1000 above 700 and -25 last.
			assertEquals("[P0 1000, P7 700, P6 675, P5 400, P4 375, P3 25, P2 0, P1 -25]",
					scores(quiz == MapQuiz.class ? "mapquizscore" : "flagquizscore").toString());
		}
	}

	@Test
	public void anAnswerIsMatchedWithoutSpacesOrCase() throws Exception {
		org.w3c.dom.Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream("<items><item><country>SOUTHafrica</country></item></items>".getBytes()));
		MapQuiz q = start(MapQuiz.class);
		for (int i = 0; i < 4; i++) {
			q.findViewById(R.id.skip).performClick();
			idle();
		}
		// The fifth map question is South Africa.
		assertEquals("Where is South Africa ?", text(q, R.id.question));
		zoom(q, R.id.in);
		// Parsing the reply and sending CheckAnswer by hand bypasses the map tap.
		q.parseByTag(reply, "item");
		q.CheckAnswer.sendEmptyMessage(0);
		Until.holds(() -> text(q, R.id.qno).equals("Q 6"));
		// SOUTHafrica still scores 100 and moves the quiz to Q 6.
		assertEquals("Score: 100", text(q, R.id.score));

		FlagQuiz f = start(FlagQuiz.class);
		// The flag quiz's first flag is the one answered as South Africa in the flag test, so the
		// same reply scores 100 at Q 1.
		f.parseByTag(reply, "item");
		f.CheckAnswer.sendEmptyMessage(0);
		Until.holds(() -> text(f, R.id.qno).equals("Q 2"));
		assertEquals("Score: 100", text(f, R.id.score));
	}

	@Test
	public void eachQuizEndsAfterItsLastQuestion() {
		MapQuiz q = start(MapQuiz.class);
		// Skipping walks through all 259 map questions.
		while (!text(q, R.id.qno).equals("Q 259")) {
			q.findViewById(R.id.skip).performClick();
			idle();
		}
		assertEquals("Where is Svalbard ?", text(q, R.id.question));
		// No end dialog appears before the last question has run out.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
		// A skip on the last question does not go past it.
		q.findViewById(R.id.skip).performClick();
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// After the clock runs out the quiz stays on Q 259 at 00:00 and shows the end dialog.
		assertEquals("Q 259 Time: 00:00", text(q, R.id.qno) + " " + text(q, R.id.timer));

		FlagQuiz f = start(FlagQuiz.class);
		// The flag quiz has 171 questions, and each skip waits for its flag to load.
		for (int n = 2; n <= 171; n++) {
			String next = "Q " + n;
			f.findViewById(R.id.skip).performClick();
			Until.holds(() -> text(f, R.id.qno).equals(next));
		}
		AlertDialog mapQuizEnd = ShadowAlertDialog.getLatestAlertDialog();
		f.findViewById(R.id.skip).performClick();
		idle();
		// The end dialog must be a new one, not the one left over from the map quiz.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != mapQuizEnd && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Q 171 Time: 00:00", text(f, R.id.qno) + " " + text(f, R.id.timer));
	}

	@Test
	public void aFlagQuizTimeoutAsksOnceAndAFailedFlagLetsTheQuizGoOn() throws Exception {
		FlagQuiz f = start(FlagQuiz.class);
		// 66 seconds is past one minute but well under two, and the quiz moves on exactly once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
		Until.holds(() -> !text(f, R.id.qno).equals("Q 1"));
		assertEquals("Q 2", text(f, R.id.qno));
		java.lang.reflect.Field http = FlagQuiz.class.getDeclaredField("connection");
		http.setAccessible(true);
		Object real = http.get(f);
		// This connection fails every flag download for the next skip.
		http.set(f, new HttpConnection() {
			public Bitmap DownloadImage(String url) throws Exception {
				throw new java.io.IOException("offline");
			}
		});
		f.findViewById(R.id.skip).performClick();
		// A failed flag shows the connection toast instead of blocking the quiz.
		Until.holds(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Internet connection"));
		http.set(f, real);
		f.findViewById(R.id.skip).performClick();
		// With the real connection back, one skip reaches Q 4, so the failed download still used
		// up Q 3.
		Until.holds(() -> text(f, R.id.qno).equals("Q 4"));
	}

	@Test
	public void leavingFromTheScorePanelStopsTheClock() {
		for (Class<? extends Activity> quiz : java.util.List.of(MapQuiz.class, FlagQuiz.class))
			for (int button : new int[] { R.id.quit, R.id.restart }) {
				Activity a = start(quiz);
				a.findViewById(R.id.quit).performClick();
				name("Cy");
				Dialog panel = ShadowDialog.getLatestDialog();
				panel.findViewById(button).performClick();
				// 70 seconds is past a full question's time, so a live clock would have moved the
				// quiz on.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
				// No next question (MapQuiz) and no flag download with its wait dialog (FlagQuiz).
				assertTrue(a.isFinishing() && text(a, R.id.qno).equals("Q 1") && ShadowDialog.getLatestDialog() == panel);
			}
	}

	// ---- helpers

	static <T extends Activity> T start(Class<T> quiz) {
		// The quiz is ready once Q 1 shows, after its first map or flag has loaded.
		T a = Robolectric.buildActivity(quiz, new Intent().setClass(RuntimeEnvironment.getApplication(), quiz)).setup().get();
		Until.holds(() -> text(a, R.id.qno).equals("Q 1"));
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Object screen, int id) {
		// The same helper reads a view from either a dialog or an activity.
		return ((TextView) (screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id)))
				.getText().toString();
	}

	static String toast() {
		// The quizzes' toasts use a custom view whose message is in R.id.text.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/** Taps the centre of the place's box (stubs/places.tsv) on the quizzes' world map, 763x550. */
	static void tap(Activity quiz, String place) {
		double[] box = null;
		try {
			// Rows are tab separated. A place is a row with P in the first column, the name in the
			// second, a kind other than continent in the third, and its box in the columns from 4
			// to 7. A later matching row overwrites an earlier one, and a name with no match
			// leaves box null.
			for (String line : Files.readAllLines(Paths.get("stubs/places.tsv"))) {
				String[] p = line.split("\t");
				if (p[0].equals("P") && p[1].equals(place) && !p[2].equals("continent"))
					box = new double[] { Double.parseDouble(p[4]), Double.parseDouble(p[5]), Double.parseDouble(p[6]), Double.parseDouble(p[7]) };
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		// The centre of the box is projected with a sphere radius of 6378137, using longitude
		// times radius and the log-tan formula for latitude.
		double r = 6378137, lon = (box[0] + box[2]) / 2, lat = (box[1] + box[3]) / 2;
		double mx = Math.toRadians(lon) * r, my = r * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
		double minx = -21638488.364264, miny = -20062292.972873, maxx = 21092652.52873, maxy = 20530152.179731;
		CustomView view = (CustomView) ((ViewGroup) quiz.findViewById(R.id.layout)).getChildAt(0);
		// The point is scaled from the world extent to the 763x550 map, then shifted by the fixed
		// offsets and the view's current scroll. With no scroll, (0, 0) gives 21638488.36 * 763 /
		// 42731140.89 - 5, about 381.4, and 20530152.18 * 550 / 40592445.15 + 20, about 298.2.
		float x = (float) ((mx - minx) * 763 / (maxx - minx)) - 5 - view.scrollRectX;
		float y = (float) ((maxy - my) * 550 / (maxy - miny)) + 20 - view.scrollRectY;
		long t = SystemClock.uptimeMillis();
		// The events go to onTouchEvent directly: a DOWN then an UP 50 ms later at the same point.
		quiz.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		quiz.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void rotate(ActivityController<?> c) {
		Activity before = c.get();
		RuntimeEnvironment.setQualifiers("+land");
		// The activity gets the new landscape configuration and must keep the same instance.
		c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		idle();
		assertSame(before, c.get());
		// Robolectric does not draw: draw the map view once in its new orientation.
		((ViewGroup) before.findViewById(R.id.layout)).getChildAt(0).draw(new Canvas(Bitmap.createBitmap(550, 763, Bitmap.Config.ARGB_8888)));
	}

	/** Clicks a zoom button and waits for the new map. */
	static void zoom(Activity quiz, int button) {
		quiz.findViewById(button).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		// A zoom shows a wait dialog, and its closing marks the new map as loaded.
		Until.holds(() -> !wait.isShowing());
	}

	static void name(String name) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(name);
		// The positive button submits the name, and idling lets the toast or the panel appear.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static ArrayList<String> scores(String table) {
		Database db = new Database(RuntimeEnvironment.getApplication()).open();
		Cursor rows = table.equals("mapquizscore") ? db.getmapquizscores() : db.getflagquizscores();
		ArrayList<String> all = new ArrayList<String>();
		while (rows.moveToNext())
			all.add(rows.getString(0) + " " + rows.getInt(1));
		rows.close();
		db.close();
		return all;
	}
}
