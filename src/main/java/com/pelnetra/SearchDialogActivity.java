/*
 * Takes search text from a dialog, URL-encodes it, joins the layer names from the starting intent
 * with commas, and opens SearchListView for a result with both strings plus the layer list. An OK
 * result from that screen is passed on to this activity's caller and ends the dialog, while any
 * other result keeps the dialog open. The cancel button, or a touch down outside a fixed region,
 * also closes it.
 */
package com.pelnetra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Region;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchDialogActivity extends Activity {

	/**
	 * Layer names from the starting intent's "alllayers" extra. They are forwarded as is to
	 * SearchListView and also joined into search.
	 */
	private ArrayList<String> alllayers = new ArrayList<String>();
	private String search = "";
	private Region dialogRegion;
	private String getsearchText = "";
	EditText input;

	private static final int SEARCH = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		alllayers = b.getStringArrayList("alllayers");
		setContentView(R.layout.searchdialog);
		// A touch down outside this rectangle finishes the activity. Region.contains counts the
		// left and top edges as inside and the right and bottom edges as outside, so (150,150) is
		// inside and (250,250) is not.
		dialogRegion = new Region(150, 150, 250, 250);
		input = (EditText) findViewById(R.id.edittext);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
				if (actionId == EditorInfo.IME_ACTION_GO)
					searchText();
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs after the search starts.
				return false;
			}
		});
		Button submit = (Button) findViewById(R.id.submit);
		Button cancel = (Button) findViewById(R.id.cancel);
		submit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				searchText();

			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				finish();

			}
		});

	}

	private void searchText() {
		// Empty text only shows a toast, and nothing is launched.
		if (input.getText().toString().equals(""))
			Toast.makeText(SearchDialogActivity.this,
					"Please enter text to search!!",Toast.LENGTH_SHORT).show();
		else {
			search = "";
			try {
				// Each name is added with a trailing comma and the last comma is then dropped, so
				// ["roads","rivers"] gives "roads,rivers". An empty list leaves search as "".
				for (int j = 0; j < alllayers.size(); j++) {
					search += alllayers.get(j).toString() + ",";

				}
				int size = search.length();
				if (search.endsWith(",")) {
					search = search.substring(0, size - 1);
				}
				// URL-encoded as a query value, so no character of the text can end it; a space is
				// already + here.
				getsearchText = URLEncoder.encode(input.getText().toString(), "UTF-8");
				if (getsearchText.contains(" ")) {
					getsearchText = getsearchText.replace(" ", "%20");
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			Intent intent2 = new Intent().setClass(SearchDialogActivity.this,
					SearchListView.class);
			Bundle b2 = new Bundle();
			b2.putString("getsearchText", getsearchText);
			b2.putString("searchString", search);
			b2.putStringArrayList("alllayers", alllayers);
			intent2.putExtras(b2);
			startActivityForResult(intent2, SEARCH);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		// Only RESULT_OK is forwarded with its data. RESULT_CANCELED or RESULT_FIRST_USER from the
		// list leave this dialog up for another attempt.
		case SEARCH:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			System.out.println("Action down" + x + "::" + y);
			if (!dialogRegion.contains(x, y))
				finish();

		}
			break;
		}
		// Every touch is reported as handled.
		return true;
	}
}
