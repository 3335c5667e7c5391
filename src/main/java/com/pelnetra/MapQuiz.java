/*
 * Runs a timed map quiz in which each question names a city from the local citiesquiz table and
 * the player taps where it lies on a scrollable map shown by mapquizview. Taps, the zoom buttons
 * and pinch gestures build query URLs from the view's scroll offset and the extent strings minx,
 * miny, maxx and maxy. showmap downloads each one on a worker thread, parseByTag replaces the
 * extent, image path and tapped country, and a Handler finishes the work on the UI thread. The
 * busy flag lets only one request or skip run at a time, and MyCount moves to the next question
 * when its clock reaches zero. After the last question, or on Quit, the player's name and score
 * are stored and a score panel offers quit or restart.
 */
package com.pelnetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapQuiz extends Activity implements GestureDetector.OnGestureListener {

	private TextView question;
	private TextView timer, score, qno;

	private Button skip;

	private MediaPlayer mpr, mpw;

	private CustomView mapquizview;

	/**
	 * One HttpConnection is shared by every showmap worker thread.
	 */
	private HttpConnection connection = new HttpConnection();

	/**
	 * City names in table order; the question on screen is at index qcount - 1.
	 */
	private ArrayList<String> questions;
	
	/**
	 * Built with this activity as listener, so onScroll and onSingleTapUp below receive the
	 * gestures it detects from the events onTouchEvent passes on.
	 */
	private GestureDetector gestureScanner;

	private ProgressDialog pdialog;
	/**
	 * Screen midpoint of the two fingers, set by midPoint when the second finger goes down and
	 * shifted by the scroll offset when the pinch ends.
	 */
	private float midx, midy;

	private Cursor cursor;

	private SQLiteDatabase db;

	/**
	 * Current map extent as the server's text values; every request echoes them back and
	 * parseByTag overwrites them with the extent of the new image.
	 */
	private String minx, miny, maxx, maxy;

	/**
	 * Country name from the last QUERY_POINT response; CheckAnswer compares it with the question.
	 */
	private String country = "";

	private MyCount counter;
	private LinearLayout layout;

	/**
	 * 0 in portrait, 1 in landscape; passed to every notifyScroll call.
	 */
	private int checkmode;

	/**
	 * Server path of the latest map image, appended to the host in showmap.
	 */
	private String imageurl;
	/**
	 * Seconds left on the current question; MyCount counts it down and nextquestionhandler resets
	 * it to 60.
	 */
	private int time = 60;

	/**
	 * Index of the next question to ask, so after a question is shown it is one past the current
	 * one.
	 */
	private int qcount = 0;

	/**
	 * 0 when idle, 1 while a skip, zoom or answer request is pending; each entry point tests and
	 * sets it, and the result handlers or error paths clear it.
	 */
	private int busy = 0;

	private Database database;

	private int Score = 0;

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	private String name;

	private Button quit;

	private Button in;

	private Button out;

	/**
	 * map holds the latest bitmap; savedbitmap keeps the starting world map so each new question
	 * can return to it.
	 */
	Bitmap savedbitmap, map;

	/**
	 * These saved extents belong to savedbitmap and are restored together with it on every new
	 * question.
	 */
	private String savedminx;

	private String savedmaxx;

	private String savedminy;

	private String savedmaxy;
	
	/**
	 * Net number of zoom-ins from the starting map; Out is only enabled, and pinch zoom-out only
	 * sent, while it is above 0.
	 */
	private int zoomlevel = 0;

	/**
	 * Runs once, posted from onCreate, to start the quiz after the views and the initial map are
	 * set up.
	 */
	Handler questionhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			quit.setVisibility(Button.VISIBLE);
			skip.setVisibility(Button.VISIBLE);
			in.setVisibility(Button.VISIBLE);
			out.setVisibility(Button.VISIBLE);
			
			// Captures the starting map and extent before any zoom changes them, for
			// nextquestionhandler to restore.
			savedbitmap = map;
			savedminx = minx;
			savedmaxx = maxx;
			savedminy = miny;
			savedmaxy = maxy;
			
			score.setText("Score: 0");
			layout.addView(mapquizview);
			
			// Reads all city names into memory and closes the database straight away; the list
			// order is the question order.
			db = openDataBase();

			cursor = db.rawQuery("SELECT Name from citiesquiz", null);
			questions = new ArrayList<String>();

			while (cursor.moveToNext()) {
				questions.add(cursor.getString(0));
			}
			cursor.close();
			db.close();

			qno.setText("Q" + " " + "1");
			timer.setText("Time: 01:00");

			question.setText("Where is " + questions.get(qcount) + " ?");
			// 71 s outlasts the 61 ticks MyCount needs to bring time from 60 down to 0, so the
			// zero tick, not onFinish, ends each question.
			counter = new MyCount(71000, 1000);
			counter.start();
			// qcount now points past the question on screen, which is why CheckAnswer reads
			// questions.get(qcount - 1).
			qcount++;

		}
	};

	/**
	 * Runs on the UI thread after a QUERY_POINT response has set country; busy is still 1 from
	 * onSingleTapUp.
	 */
	Handler CheckAnswer = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			dismissdialog();
			
			mapquizview.invalidate();

			timer.setText("Time: 01:00");

			try {

				// Spaces are removed from both names and case is ignored, so "New York" and
				// "newyork" count as the same answer.
				String tapped = country.replace(" ", "");
				String expected = questions.get(qcount - 1).replace(" ", "");

				if (tapped.equalsIgnoreCase(expected)) {

					// A right answer adds 100 and a wrong one takes 25, so the score can go
					// negative; e.g. 3 right and 2 wrong give 300 - 50 = 250.
					Score = Score + 100;
				
					score.setText("Score: " + Integer.toString(Score));

					Context context = getApplicationContext();

					LayoutInflater finflater = getLayoutInflater();
					View finalToastView = finflater
							.inflate(R.layout.toast_layout,
									(ViewGroup) findViewById(R.id.toast_layout_root));
					final Toast finaltoast = new Toast(context);

					// set the image in the Toast
					final ImageView image = (ImageView) finalToastView
							.findViewById(R.id.image);
					image.setImageResource(R.drawable.rightmark);

					// set the text in the Toast
					final TextView text = (TextView) finalToastView
							.findViewById(R.id.text);
					text.setText("Right Answer");
					text.setTextColor(Color.GREEN);
					text.setTypeface(Typeface.SERIF);

					finaltoast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

					finaltoast.setView(finalToastView);
					finaltoast.show();

					// The player is released and a new one made for each answer, so the sound
					// starts from its beginning.
					mpr.release();
					mpr = MediaPlayer.create(MapQuiz.this, R.raw.rightsound);
					mpr.start();

				} else {

					Score = Score - 25;
					score.setText("Score: " + Integer.toString(Score));

					Context context = getApplicationContext();

					LayoutInflater finflater = getLayoutInflater();
					View finalToastView = finflater
							.inflate(R.layout.toast_layout,
									(ViewGroup) findViewById(R.id.toast_layout_root));
					final Toast finaltoast = new Toast(context);

					// set the image in the Toast
					final ImageView image = (ImageView) finalToastView
							.findViewById(R.id.image);
					image.setImageResource(R.drawable.wrongmark);

					// set the text in the Toast
					final TextView text = (TextView) finalToastView
							.findViewById(R.id.text);
					text.setTextColor(Color.RED);
					text.setTypeface(Typeface.SERIF);
					text.setText("Wrong Answer");

					finaltoast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

					finaltoast.setView(finalToastView);
					finaltoast.show();

					mpw.release();
					mpw = MediaPlayer.create(MapQuiz.this, R.raw.wrongsound);
					mpw.start();
				}

			} catch (Exception e2) {
				e2.printStackTrace();
			}

			// Waits 2 seconds so the result toast and sound can play, then moves on. busy stays 1
			// until nextquestionhandler clears it, so taps during the pause are ignored.
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					nextquestionhandler.sendEmptyMessage(0);
				}
			}.start();

		}
	};

	/**
	 * Finishes a zoom-in: showmap's worker has already stored the new map and extent, so only the
	 * zoom count, the Out button, the view and busy are updated.
	 */
	Handler inmapinvalidate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			zoomlevel++;
			out.setEnabled(true);
			dismissdialog();
			mapquizview.notifyScroll(-5,-5,checkmode);
			mapquizview.invalidate();
			busy = 0;
		}
	};
	
	/**
	 * Finishes a zoom-out; back at zoomlevel 0 the Out button is disabled again.
	 */
	Handler outmapinvalidate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			dismissdialog();
			zoomlevel--;
			if(zoomlevel==0){
				
				out.setEnabled(false);
				mapquizview.invalidate();
			}else{
				out.setEnabled(true);
				mapquizview.notifyScroll(-5,-5,checkmode);
				mapquizview.invalidate();
				
			}
			
			busy = 0;
		}
	};

	/**
	 * Shows the next question or ends the quiz; reached from the 2 s pause after an answer, from
	 * Skip, and from MyCount when time reaches 0.
	 */
	Handler nextquestionhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			busy = 0;
			// Q1 comes from questionhandler and this branch asks indexes 1 to 258, so a full game
			// has 259 questions before the name dialog opens.
			if (qcount < 259) {

				int qnumber = qcount + 1 ;
				qno.setText("Q" + " " + qnumber);
				// Each question starts from the world map: zoom level, bitmap, extent and scroll
				// offset go back to their starting values.
				zoomlevel = 0;
				out.setEnabled(false);
				map = savedbitmap;
				minx = savedminx;
				maxx = savedmaxx;
				miny = savedminy;
				maxy = savedmaxy;
				mapquizview.scrollRectX= 300;
				mapquizview.scrollRectY= 200;
			
				mapquizview.invalidate();

				timer.setText("Time: 01:00");
				// The old timer is cancelled before the new one starts, so two clocks do not tick
				// over each other.
				counter.cancel();
				counter = new MyCount(71000, 1000);
				counter.start();
				time = 60;

				question.setText("Where is " + questions.get(qcount) + " ?");
				qcount++;

			} else {
				counter.cancel();
				timer.setText("Time: 00:00");
				InputNameDialog();

			}
		}
	};

	/**
	 * Posted from every failure path in showmap's worker, which has already cleared busy.
	 */
	private Handler updateError = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissdialog();
			// The question goes on, so its clock runs on from where it stopped.
			counter.cancel();
			counter.start();
			Toast toast = Toast
					.makeText(
							MapQuiz.this,
							"Internet connection not available. Please check 3G, Wi-Fi Status",
							Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
	};

	/**
	 * Updates checkmode from the current orientation and hands it to the view; an orientation that
	 * is neither portrait nor landscape leaves checkmode unchanged.
	 */
	public void onConfigurationChanged(Configuration newConfig) {

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			checkmode = 0;
			mapquizview.notifyScroll(-5,-5,checkmode);
			mapquizview.invalidate();

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			checkmode = 1;
			mapquizview.notifyScroll(-5,-5,checkmode);
			mapquizview.invalidate();
		}

		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Sets up views and the starting map, then posts questionhandler; the quiz controls stay
	 * hidden until it runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mapquiz);

		// Both sounds are made here so CheckAnswer can release and recreate them; onDestroy
		// releases the last ones.
		mpr = MediaPlayer.create(this, R.raw.rightsound);
		mpw = MediaPlayer.create(this, R.raw.wrongsound);

		question = (TextView) findViewById(R.id.question);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			checkmode = 0;

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			checkmode = 1;
			
		}

		timer = (TextView) findViewById(R.id.timer);
		score = (TextView) findViewById(R.id.score);
		qno = (TextView) findViewById(R.id.qno);
		skip = (Button) findViewById(R.id.skip);
		quit = (Button) findViewById(R.id.quit);
		in = (Button) findViewById(R.id.in);
		out = (Button) findViewById(R.id.out);
		out.setEnabled(false);
		
		skip.setVisibility(Button.INVISIBLE);
		quit.setVisibility(Button.INVISIBLE);
		in.setVisibility(Button.INVISIBLE);
		out.setVisibility(Button.INVISIBLE);
		
		mapquizview = new CustomView(this, "mapquiz");
		gestureScanner = new GestureDetector(this);
		
		layout = (LinearLayout) findViewById(R.id.layout);
		
		// Starting extent of the world map, kept as strings because they are only pasted into
		// request URLs and replaced from server text.
		minx = "-21638488.364264";
		miny = "-20062292.972873";
		maxx = "21092652.52873";
		maxy = "20530152.179731";
		
		map = BitmapFactory.decodeResource(getResources(),R.drawable.worldmap);
		// Posted rather than called, so it runs after onCreate returns and the listeners below are
		// in place.
		questionhandler.sendEmptyMessage(0);
		skip.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Skip is ignored while a request is pending, and it leaves the score unchanged.
				if (busy == 0) {
					busy = 1;
					nextquestionhandler.sendEmptyMessage(0);
				}
			}
			
		});
		
		quit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				InputNameDialog();
				
			}
			
		});
		
		in.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// The zoom is centred on the screen centre in map-image pixels, the scroll offset
				// plus half the display size; e.g. offset 300,200 on a 480x800 display gives
				// 540,600.
				int centrex = mapquizview.scrollRectX
						+ ((getWindowManager().getDefaultDisplay().getWidth()) / 2);
				int centrey = mapquizview.scrollRectY
						+ ((getWindowManager().getDefaultDisplay().getHeight()) / 2);

				String url = "http://maps.example/atlas/mainmapquiz.php?&ONLAYERS=Continent_Name,Oceans,Country_Boundary&redraw_x=1&mainmap_x="
						+ centrex
						+ "&mainmap_y="
						+ centrey
						+ "&CMD=ZOOM_IN&minx="
						+ minx
						+ "&miny="
						+ miny
						+ "&maxx="
						+ maxx
						+ "&maxy="
						+ maxy
						+ "&ZOOM_LEVEL=1";

				// The URL is always built, but the request is only sent when nothing else is
				// pending.
				if (busy == 0) {
					busy = 1;
					showmap(url,"in");
				}
				
			}
		});
		
		out.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Same centre as Zoom In; only the command differs.
				int centrex = mapquizview.scrollRectX
						+ ((getWindowManager().getDefaultDisplay().getWidth()) / 2);
				int centrey = mapquizview.scrollRectY
						+ ((getWindowManager().getDefaultDisplay().getHeight()) / 2);

				String url = "http://maps.example/atlas/mainmapquiz.php?&ONLAYERS=Continent_Name,Oceans,Country_Boundary&redraw_x=1&mainmap_x="
						+ centrex
						+ "&mainmap_y="
						+ centrey
						+ "&CMD=ZOOM_OUT&minx="
						+ minx
						+ "&miny="
						+ miny
						+ "&maxx="
						+ maxx
						+ "&maxy="
						+ maxy
						+ "&ZOOM_LEVEL=1";

				if (busy == 0) {	
					busy = 1;
					showmap(url,"out");

				}
				
			}
		});
		
	}

	/**
	 * Makes sure the database exists through DataBaseHelper and opens it; any failure closes the
	 * helper and is rethrown as an Error.
	 */
	private SQLiteDatabase openDataBase() {
		DataBaseHelper myDbHelper = null;
		try {
			myDbHelper = new DataBaseHelper(this);
			myDbHelper.createDataBase();
			return myDbHelper.openDataBase();
		} catch (Exception e) {
			myDbHelper.close();
			throw new Error("Unable to create database");
		}

	}

	/**
	 * Walks every element named tag and copies the text of its url, minx, miny, maxx, maxy and
	 * country children into fields, matching names case-insensitively; a later element overwrites
	 * an earlier one.
	 */
	public void parseByTag(Document doc, String tag) throws IOException {

		NodeList items = doc.getElementsByTagName(tag);

		String node_name = "";

		for (int i = 0; i < items.getLength(); i++) {
			try {
				Node item = items.item(i);
				NodeList properties = item.getChildNodes();
				for (int j = 0; j < properties.getLength(); j++) {
					// A child with no text throws here, and the catch blanks the field of that
					// name; country has no such case, so it keeps its previous value.
					try {
						Node property = properties.item(j);
						node_name = property.getNodeName();
						if (node_name.equalsIgnoreCase("url")) {
							if (!property.getFirstChild().getNodeValue()
									.equals(null)) {
								imageurl = property.getFirstChild()
										.getNodeValue();
							}
						} else if (node_name.equalsIgnoreCase("minx")) {
							if (!property.getFirstChild().getNodeValue()
									.equals(null)) {
								minx = property.getFirstChild().getNodeValue();
								// Only the exact text "0" is stored as "1"; other spellings such
								// as "0.0" pass through.
								if (minx.equals("0")) {
									minx = "1";
								}
							}
						} else if (node_name.equalsIgnoreCase("miny")) {
							if (!property.getFirstChild().getNodeValue()
									.equals(null)) {
								miny = property.getFirstChild().getNodeValue();
							}
						} else if (node_name.equalsIgnoreCase("maxx")) {
							if (!property.getFirstChild().getNodeValue()
									.equals(null)) {
								maxx = property.getFirstChild().getNodeValue();
							}
						} else if (node_name.equalsIgnoreCase("maxy")) {
							if (!property.getFirstChild().getNodeValue()
									.equals(null)) {
								maxy = property.getFirstChild().getNodeValue();
							}
						} else if (node_name.equalsIgnoreCase("country")) {
							if (!property.getFirstChild().getNodeValue()
									.equals(null)) {
								country = property.getFirstChild()
										.getNodeValue();
							}
						}

					} catch (Exception e) {
						if (node_name.equalsIgnoreCase("url")) {
							imageurl = "";
						} else if (node_name.equalsIgnoreCase("minx")) {
							minx = "";
						} else if (node_name.equalsIgnoreCase("miny")) {
							miny = "";
						} else if (node_name.equalsIgnoreCase("maxx")) {
							maxx = "";
						} else if (node_name.equalsIgnoreCase("maxy")) {
							maxy = "";
						}
					}
				}
			} catch (Exception e) {

			}
		}

	}

	// Scaling event
	private float oldDist = 1f;

	/**
	 * Handles the pinch itself: the second finger down records spacing and midpoint, and a finger
	 * lifting compares the spacing to choose zoom in or out. Each event then goes to
	 * gestureScanner, whose result is returned.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		// mode, matrix and moveCount are locals, so they start fresh on every event. Only the pointer
		// up/down cases carry state between events, through oldDist, midx and midy.
		int mode = 0;
		Matrix matrix = new Matrix();
		Matrix savedMatrix = new Matrix();
		PointF start = new PointF();
		PointF mid = new PointF();

		int moveCount = 0;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: // touch down
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			break;

		case MotionEvent.ACTION_MOVE: // move
			if (mode == 1) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y); // create
				// the
				// transformation
				// in
				// the
				// matrix
				// of
				// points
			} else if (mode == 2) {
				// pinch zooming
				if (++moveCount == 1) {
					float newDist = spacing(event);
					if (newDist > 5f) {
						matrix.set(savedMatrix);
						float scale = newDist / oldDist;
						if (scale > 1) {
							moveCount++;
						} else {
							moveCount++;
						}
						matrix.postScale(scale, scale, mid.x, mid.y);
					}

				}
			}

			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Example: fingers 100 px apart at the second touch and 150 px on lift give scale 1.5
			// and a zoom-in; 80 px gives 0.8 and a zoom-out only if already zoomed in. A scale of
			// exactly 1 sends nothing.
			float newDist = spacing(event);
			float scale = newDist / oldDist;
			if (scale > 1) {

				// Adding the scroll offset turns the screen midpoint into map-image pixels, the
				// same frame the buttons and taps use.
				midx += mapquizview.scrollRectX;
				midy += mapquizview.scrollRectY;

				String url = "http://maps.example/atlas/mainmapquiz.php?&ZOOM_LEVEL=1&ONLAYERS=Continent_Name,Oceans,Country_Boundary&redraw_x=1&mainmap_x="
						+ midx
						+ "&mainmap_y="
						+ midy
						+ "&CMD=ZOOM_IN&minx="
						+ minx
						+ "&miny="
						+ miny
						+ "&maxx="
						+ maxx
						+ "&maxy=" + maxy;

				if (busy == 0) {
					busy = 1;
					showmap(url,"in");
				}
			}else if(scale < 1){
				if(zoomlevel>0){

					midx += mapquizview.scrollRectX;
					midy += mapquizview.scrollRectY;

					String url = "http://maps.example/atlas/mainmapquiz.php?&ZOOM_LEVEL=1&ONLAYERS=Continent_Name,Oceans,Country_Boundary&redraw_x=1&mainmap_x="
							+ midx
							+ "&mainmap_y="
							+ midy
							+ "&CMD=ZOOM_OUT&minx="
							+ minx
							+ "&miny="
							+ miny
							+ "&maxx="
							+ maxx
							+ "&maxy=" + maxy;

					if (busy == 0) {
						busy = 1;
						showmap(url,"out");
					}
				}
				
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// This spacing is the baseline for the scale computed when a finger lifts; the
			// midpoint is only updated when the fingers are more than 5 px apart.
			oldDist = spacing(event);
			if (oldDist > 5f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
			}
			break;
			
		}
		
		mapquizview.invalidate();

		return gestureScanner.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
		
	}

	/**
	 * GestureDetector gives distance as previous position minus current, so the signs are flipped
	 * to get the finger's movement before passing it to the view.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		distanceX = -distanceX;
		distanceY = -distanceY;
		
		mapquizview.notifyScroll(distanceX, distanceY,checkmode);
		mapquizview.invalidate(); // this will redraw the whole display.
		mapquizview.setSize(100, 100);

		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	/**
	 * A tap is the answer: the clock stops and the tapped point goes out as a QUERY_POINT so the
	 * server names the country there, which CheckAnswer then judges.
	 */
	public boolean onSingleTapUp(final MotionEvent e) {

		if (busy == 0) {
			try {
				busy = 1;
				counter.cancel();

				// Tap plus scroll offset gives map-image pixels, then a fixed shift of +5 and -20;
				// e.g. offset 300,200 and tap 40,60 send 345,240.
				int x = (int) (mapquizview.scrollRectX + e.getX()) + 5;
				int y = (int) (mapquizview.scrollRectY + e.getY()) - 20;

				String url = "http://maps.example/atlas/mainmapquiz.php?&ZOOM_LEVEL=1&ONLAYERS=Continent_Name,Oceans,Country_Boundary&LAYER_TYPE=BROWSE&&redraw_x=1&mainmap_x="
						+ x
						+ "&mainmap_y="
						+ y
						+ "&CMD=QUERY_POINT&minx="
						+ minx
						+ "&miny="
						+ miny
						+ "&maxx="
						+ maxx
						+ "&maxy="
						+ maxy;

				showmap(url,"checkanswer");

			} catch (Exception e1) {
				// If building or starting the request throws, busy is cleared so taps work again,
				// while the clock stays stopped.
				busy = 0;
				e1.printStackTrace();
			}

		}

		return true;

	}

	/**
	 * The download and parse run on a worker thread. The result is handed to a Handler made on the
	 * UI thread, so views are only touched there. Every error path sets busy back to 0 so the next
	 * tap or zoom can go through.
	 */
	void showmap(final String url,final String type) {

		// The progress dialog is shown on the calling UI thread before the worker starts; the
		// result handlers or error paths dismiss it.
		pdialog = ProgressDialog
				.show(this, "", "Please wait..", true);

		pdialog.setCancelable(true);

		new Thread() {

			@Override
			public void run() {
				try {
					Document doc = connection.DownloadXML(url);
					parseByTag(doc, "item");

					// The image path from the parsed response is appended to the fixed host, and
					// map is replaced before any handler runs.
					map = connection.DownloadImage("http://maps.example"
							+ imageurl);

					// The type picks which Handler finishes on the UI thread; a string other than
					// these four posts nothing.
					if(type.equals("firstmap")){
						
						questionhandler.sendEmptyMessage(0);
						
					}else if(type.equals("checkanswer")){

						CheckAnswer.sendEmptyMessage(0);
						
					}else if(type.equals("in")){

						inmapinvalidate.sendEmptyMessage(0);
						
					}else if(type.equals("out")){

						outmapinvalidate.sendEmptyMessage(0);
						
					}
					
				} catch (final SecurityException e) {
					updateError.sendEmptyMessage(0);
					dismissdialog();
					busy = 0;
					e.printStackTrace();
				} catch (final OutOfMemoryError e) {
					updateError.sendEmptyMessage(0);
					busy = 0;
					dismissdialog();
					e.printStackTrace();
				} catch (final UnknownHostException e) {
					updateError.sendEmptyMessage(0);
					busy = 0;
					dismissdialog();
					e.printStackTrace();
				} catch (final IOException e) {
					updateError.sendEmptyMessage(0);
					busy = 0;
					dismissdialog();
					e.printStackTrace();
				} catch (final Exception ne) {
					updateError.sendEmptyMessage(0);
					busy = 0;
					dismissdialog();
					ne.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Shows the final panel with the saved name and score and a message chosen by band: 0 or less,
	 * 1 to 399, 400 to 699, and 700 or more.
	 */
	private void ShowScoreDialog() {

		final Dialog scoredialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams params = scoredialog.getWindow().getAttributes();
		// The window size is set in raw pixels, not scaled by screen density.
		params.width = 296;
		params.height = 270;
		scoredialog.getWindow().setAttributes(params);
		scoredialog.setContentView(R.layout.scoredialog);
		
		final TextView name = (TextView) scoredialog.findViewById(R.id.name);

		final TextView message = (TextView) scoredialog
				.findViewById(R.id.message);
		final TextView score = (TextView) scoredialog.findViewById(R.id.score);

		final Button quit = (Button) scoredialog.findViewById(R.id.quit);
		final Button restart = (Button) scoredialog.findViewById(R.id.restart);
		
		name.setText("Hello " + this.name);
		score.setText(Integer.toString(Score));

		if (Score <= 0) {

			message.setText("Ouch! Time to revise school textbooks?");

		} else if (Score > 0 && Score < 400) {

			message.setText("Awww . . . Don't you think you could have done better?");

		} else if (Score >= 400 && Score < 700) {

			message.setText("Well played, but that's not even close to the competition.");

		} else {

			message.setText("Hats off you to you, Sherlock!");

		}

		quit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				counter.cancel();
				finish();

			}

		});

		restart.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				counter.cancel();
				// A new MapQuiz is started and this one finished, so the new game begins at
				// question 1 with score 0.
				Intent i = new Intent(MapQuiz.this, MapQuiz.class);
				startActivity(i);
				finish();
			}

		});

		scoredialog.show();
	}

	/**
	 * Asks for the player's name, prefilled with the one last saved under "username"; the dialog
	 * cannot be cancelled, so OK is the only way out.
	 */
	private void InputNameDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		final EditText text = new EditText(this);
		builder.setView(text);
		
		settings = getSharedPreferences("MapServerQuiz", MODE_PRIVATE);
		String username = settings.getString("username", null);
		if (username != null) {
			text.setText(username);
		}
		
		builder.setMessage("Enter your name");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				name = text.getText().toString();

				// The name is saved even when empty, so an empty entry also clears the prefill for
				// next time.
				editor = settings.edit();
				editor.putString("username", name);
				editor.commit();

				// With an empty name the toast shows and the dialog closes with the score neither
				// stored nor shown; Quit opens the dialog again.
				if (name.length() < 1) {
					Toast.makeText(MapQuiz.this, "Enter the name",
							Toast.LENGTH_SHORT).show();
				} else {

					// showing score panel

					database = new Database(MapQuiz.this);
					database.open();
					final String scoreText = Integer.toString(Score);
					// The score is stored as text alongside the name.
					database.insertmapquizscore(name, scoreText);
					database.close();

					ShowScoreDialog();
				}
			}

		});

		builder.show();

	}

	/**
	 * Distance between the first two pointers, so the event must hold at least two; e.g. offsets
	 * of 3 and 4 give 5.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	// Calculating mid point
	private void midPoint(PointF point, MotionEvent event) {
		// Writes the same midpoint to point and to midx and midy, which the pinch zoom URL later
		// reads.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		midx = x / 2;
		midy = y / 2;
		point.set(x / 2, y / 2);
	}

	void dismissdialog() {
		// Dismisses until the dialog reports it is no longer showing; called from the handlers and
		// from showmap's error paths.
		while (pdialog.isShowing()) {
			pdialog.dismiss();
		}
	}

	// The answer sounds are let go with the screen.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mpr.release();
		mpw.release();
	}

	// Key press event
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of closing: YES stops the clock and finishes, NO does
		// nothing. Back is not passed to super, while other keys are.
		boolean return_value;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					MapQuiz.this);
			builder.setMessage("Do you want to return to the home screen?");
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					
					// Any exception from cancel is ignored so finish still runs.
					try {
						counter.cancel();
					} catch (final Exception e) {

					}

					finish();

				}
			});

			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.show();
			return_value = false;

		} else {

			return_value = super.onKeyDown(keyCode, event);

		}
		return return_value;
	}

	/**
	 * Counts the shown seconds in the time field instead of using millisUntilFinished, and ends
	 * the question through nextquestionhandler; onFinish does nothing.
	 */
	public class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Trace: the first tick only lowers time from 60 to 59, leaving "01:00" on screen;
			// later ticks show 59 down to 1, and the tick that finds 0 moves on without showing
			// 00:00. A timed-out question leaves the score unchanged.
			if (time == 0) {
				nextquestionhandler.sendEmptyMessage(0);

			} else if (time == 60) {
				time--;
			} else {

				// Single digits get a leading zero, e.g. 7 shows as "Time: 00:07".
				if (time < 10) {
					timer.setText("Time: 00:0" + Integer.toString(time));
				} else {
					timer.setText("Time: 00:" + Integer.toString(time));
				}

				time--;
			}

		}
	}

}
