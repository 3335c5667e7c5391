/*
 * Runs the atlas screen. It first reads the layer list from the local database. Shared fields then
 * hold the current map extent, zoom level and layer on/off lists, and every map request and dialog
 * hand-off reads them. Each button either passes these fields to a dialog started for a result, or
 * leaves for another screen. onActivityResult builds a new map url from the returned extras.
 * showmap fetches that url on a worker thread, parseByTag stores the image path and new extent
 * from the reply, and the two handlers update the view or report a failure on the main thread.
 */
package com.pelnetra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The World Atlas: shows the map server's map of the current extent and layers, and hands them to
 * the continent, layers, legend and search dialogs, loading the map that each one hands back.
 */
public class MapServerActivity extends Activity {

	/**
	 * Request codes that tell onActivityResult which dialog answered.
	 */
	private static final int CONTINENTS = 1, LAYERS = 2, LEGEND = 3, SEARCH = 4;

	// World extent in web-mercator metres, replaced by every map the server returns.
	private String minx = "-21638488.364264", miny = "-20062292.972873";
	private String maxx = "21092652.52873", maxy = "20530152.179731";
	/**
	 * Image path taken from the last reply and appended to R.string.domain. It keeps its previous
	 * value when a reply has no url element.
	 */
	private String imageurl = "";
	private int zoom_level = 0;
	/**
	 * alllayers holds every layer row. checkedlayers holds the shown layers, in the order they go
	 * into ONLAYERS. uncheckedLayers is filled only from the layers dialog's reply.
	 */
	private ArrayList<String> alllayers = new ArrayList<String>();
	private ArrayList<String> checkedlayers = new ArrayList<String>();
	private ArrayList<String> uncheckedLayers = new ArrayList<String>();
	private ProgressDialog pdialog;
	private Bitmap map;
	private HttpConnection connection = new HttpConnection();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main1);
		readLayers();

		// The atlas button restarts this screen through menu, so the fresh copy opens again at the
		// world extent with the database's default layers.
		menu(R.id.worldatlas, MapServerActivity.class);
		menu(R.id.utilities, Utilities.class);
		menu(R.id.quiz, Quiz.class);
		menu(R.id.dropapin, DropPin.class);
		((Button) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		((Button) findViewById(R.id.continent)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent().setClass(MapServerActivity.this, DialogActivity.class), CONTINENTS);
			}
		});
		((Button) findViewById(R.id.lay)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle b = new Bundle();
				// The layers dialog gets the current extent and zoom so it can build its own map
				// url. Its reply replaces both layer lists.
				b.putStringArrayList("checkedlayers", checkedlayers);
				b.putStringArrayList("uncheckedLayers", uncheckedLayers);
				b.putString("minx", minx);
				b.putString("miny", miny);
				b.putString("maxx", maxx);
				b.putString("maxy", maxy);
				b.putInt("zoom_level", zoom_level);
				open(LayersDialogActivity.class, b, LAYERS);
			}
		});
		((Button) findViewById(R.id.legend)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// One legend image path per visible layer, joined by commas.
				String legendurl = "";
				// For checked layers [roads, rivers] this gives
				// /atlas/legends/roads.png,/atlas/legends/rivers.png. With no checked layers the
				// string stays empty.
				for (int i = 0; i < checkedlayers.size(); i++)
					legendurl += (i > 0 ? "," : "") + "/atlas/legends/" + checkedlayers.get(i) + ".png";
				Bundle b = new Bundle();
				b.putStringArrayList("visiblelayers", checkedlayers);
				b.putString("legendurl", legendurl);
				open(LegendDialogActivity.class, b, LEGEND);
			}
		});
		((Button) findViewById(R.id.search)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putStringArrayList("alllayers", alllayers);
				open(SearchDialogActivity.class, b, SEARCH);
			}
		});

		// The first map uses the world extent above, with redraw_x=1 and the layers whose STATUS
		// was on.
		showmap(getResources().getString(R.string.imageurl) + "&redraw_x=1&minx=" + minx + "&miny=" + miny
				+ "&maxx=" + maxx + "&maxy=" + maxy + onlayers());
	}

	private void menu(int id, final Class<?> screen) {
		((Button) findViewById(id)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing drops this screen from the back stack, so Back from the new screen
				// does not return here.
				finish();
				startActivity(new Intent().setClass(MapServerActivity.this, screen));
			}
		});
	}

	private void open(Class<?> screen, Bundle b, int requestCode) {
		Intent intent = new Intent().setClass(this, screen);
		intent.putExtras(b);
		startActivityForResult(intent, requestCode);
	}

	// Every layer name; the ones whose STATUS is on are shown at start.
	private void readLayers() {
		DataBaseHelper myDbHelper = new DataBaseHelper(this);
		try {
			// This must run before openDataBase so that the copied file exists. Any failure in the
			// copy, open or query closes the helper and throws an Error, which ends the app
			// instead of showing a map without layers.
			myDbHelper.createDataBase();
			SQLiteDatabase db = myDbHelper.openDataBase();
			Cursor cursor = db.rawQuery("select NAME,STATUS from Layers", null);
			while (cursor.moveToNext()) {
				alllayers.add(cursor.getString(0));
				// STATUS is compared ignoring case, so "On" and "ON" also count as shown.
				if ("on".equalsIgnoreCase(cursor.getString(1)))
					checkedlayers.add(cursor.getString(0));
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			myDbHelper.close();
			throw new Error("Unable to create database");
		}
	}

	private String onlayers() {
		String layers = "";
		// With [A, B] checked this returns &ONLAYERS=A,B. With none checked it returns &ONLAYERS=
		// with nothing after it.
		for (int i = 0; i < checkedlayers.size(); i++)
			layers += (i > 0 ? "," : "") + checkedlayers.get(i);
		return "&ONLAYERS=" + layers;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A dialog closed without extras, for example by Back, leaves the map unchanged.
		if (data == null || data.getExtras() == null)
			return;
		Bundle b = data.getExtras();
		// RESULT_OK from the continent dialog keeps the current zoom_level. Only RESULT_FIRST_USER
		// replaces it.
		if (requestCode == CONTINENTS && (resultCode == RESULT_FIRST_USER || resultCode == RESULT_OK)) {
			// A continent map also carries its zoom level.
			if (resultCode == RESULT_FIRST_USER)
				zoom_level = b.getInt("zoom_level");
			showmap(b.getString("url") + onlayers());
		} else if (requestCode == LAYERS && resultCode == RESULT_OK) {
			checkedlayers = b.getStringArrayList("checkedlayers");
			uncheckedLayers = b.getStringArrayList("uncheckedLayers");
			// The layers dialog supplies the url and both layer strings itself, so this branch
			// does not call onlayers.
			showmap(b.getString("url") + "&ONLAYERS=" + b.getString("onlayers") + "&OFFLAYERS=" + b.getString("offlayers"));
		} else if (requestCode == SEARCH && resultCode == RESULT_OK) {
			// Only spaces are escaped, as %20. Every other character of the name and country goes
			// into the url unchanged.
			showmap(getResources().getString(R.string.imageurl) + "CMD=SEARCHTEXT&string="
					+ b.getString("SearchName").replace(" ", "%20") + "&LAYER_NAME=" + b.getString("SearchType")
					+ "&country=" + b.getString("SearchCountry").replace(" ", "%20") + onlayers());
		}
	}

	/**
	 * Downloads the map description for the url on a worker thread, then its image; handler shows
	 * it and errorhandler reports a failure.
	 */
	private void showmap(final String url) {
		// Cancelling only hides the dialog. The worker thread still finishes and posts to one of
		// the handlers.
		pdialog = ProgressDialog.show(this, "", "Please wait..", true);
		pdialog.setCancelable(true);
		new Thread() {
			public void run() {
				try {
					// The worker writes imageurl, the extent strings and map. handler reads map
					// only after this thread sends its message. The new extent is picked up by the
					// next request or dialog.
					Document doc = connection.DownloadXML(url);
					parseByTag(doc, "item");
					map = connection.DownloadImage(getResources().getString(R.string.domain) + imageurl);
					handler.sendEmptyMessage(0);
				} catch (Throwable e) {
					e.printStackTrace();
					errorhandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	// Keeps the url and extent of the last item that has them.
	private void parseByTag(Document doc, String tag) {
		NodeList items = doc.getElementsByTagName(tag);
		for (int i = 0; i < items.getLength(); i++) {
			NodeList properties = items.item(i).getChildNodes();
			for (int j = 0; j < properties.getLength(); j++) {
				Node property = properties.item(j);
				// An empty element has no text child and is skipped, so an empty minx element
				// leaves the stored extent unchanged.
				if (property.getFirstChild() == null)
					continue;
				String name = property.getNodeName(), value = property.getFirstChild().getNodeValue();
				// Names match ignoring case, and a later item overwrites values set by an earlier
				// one.
				if (name.equalsIgnoreCase("url"))
					imageurl = value;
				else if (name.equalsIgnoreCase("minx"))
					minx = value;
				else if (name.equalsIgnoreCase("miny"))
					miny = value;
				else if (name.equalsIgnoreCase("maxx"))
					maxx = value;
				else if (name.equalsIgnoreCase("maxy"))
					maxy = value;
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Handler messages run on the main thread, where the dialog and the ImageView may be
			// touched.
			pdialog.dismiss();
			((ImageView) findViewById(R.id.map)).setImageBitmap(map);
		}
	};

	private Handler errorhandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			pdialog.dismiss();
			// If a network is connected, the request itself failed and the user is asked to retry.
			// Otherwise the message asks for a connection.
			ConnectivityManager con_manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo internet = con_manager.getActiveNetworkInfo();
			if (internet != null && internet.getState() == NetworkInfo.State.CONNECTED)
				Toast.makeText(MapServerActivity.this, "Please try again !!", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(MapServerActivity.this, "Internet connection required. Please check your WiFi or 3G status.", Toast.LENGTH_LONG).show();
		}
	};
}
