/*
 * Fetches search hits on a background thread and shows them as a list, from which one hit is
 * picked and returned to the caller. getSearchResult opens a progress dialog and starts a thread
 * that downloads an XML document and has parseByTag fill four parallel lists. The thread then
 * messages handler, which runs on the main thread, dismisses the dialog, and either finishes with
 * RESULT_FIRST_USER on no hits or builds the list screen. The worker, the adapter and the click
 * listener all share these lists, and a search from the list's own box repeats the same cycle.
 */
package com.pelnetra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchListView extends Activity {
	private ListView lv;
	/**
	 * Parallel lists: index i in all four belongs to the same hit, because parseByTag appends to
	 * each list once per row.
	 */
	private ArrayList<String> ArrName = new ArrayList<String>();
	private ArrayList<String> ArrCountry = new ArrayList<String>();
	private ArrayList<String> ArrType = new ArrayList<String>();
	private ArrayList<String> ArrDesc = new ArrayList<String>();
	private ArrayList<String> alllayers = new ArrayList<String>();
	private ProgressDialog progressdialog;
	private EditText input;
	String getsearchText, searchString;

	/**
	 * Needs the extras that SearchDialogActivity puts in: the encoded search text, the
	 * comma-joined table names and the layer list.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle b = getIntent().getExtras();
		getsearchText = b.getString("getsearchText");
		searchString = b.getString("searchString");
		alllayers = b.getStringArrayList("alllayers");
		getSearchResult();

	}

	/**
	 * Reached only from listeners set in handler, so input and lv already exist here. It builds
	 * the same strings as SearchDialogActivity.searchText, but reruns the request in this screen
	 * instead of opening a new one. Empty text does nothing.
	 */
	private void searchText() {
		getsearchText = "";
		if (!input.getText().toString().equals("")) {
			searchString = "";
			try {
				for (int j = 0; j < alllayers.size(); j++) {
					searchString += alllayers.get(j).toString() + ",";

				}
				if (searchString.endsWith(",")) {
					searchString = searchString.substring(0,
							searchString.length() - 1);
				}
				getsearchText = URLEncoder.encode(input.getText().toString(), "UTF-8");
				if (getsearchText.contains(" ")) {
					getsearchText = getsearchText.replace(" ", "%20");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The shown list lets go of the lists before the worker refills them.
			lv.setAdapter(null);
			getSearchResult();
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there and it may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressdialog.dismiss();

			if (ArrName.size() == 0) {
				// RESULT_FIRST_USER means no hits. Because it is not RESULT_OK, SearchDialogActivity
				// stays open.
				setResult(RESULT_FIRST_USER);
				finish();
			} else {
				// The layout is set again on each search that finds hits, so the views and
				// listeners are rebuilt and input and lv then point to the new ones.
				setContentView(R.layout.search_list);
				Button search = (Button) findViewById(R.id.search);
				Button back = (Button) findViewById(R.id.back);
				input = (EditText) findViewById(R.id.searchedittext);
				input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView arg0, int actionId,
							KeyEvent arg2) {
						if (actionId == EditorInfo.IME_ACTION_GO)
							searchText();
						return false;
					}
				});
				lv = (ListView) findViewById(R.id.list);
				SearchAdapter adapter = new SearchAdapter();
				lv.setAdapter(adapter);

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// The description is shown in the row but is not returned.
						String SearchName = ArrName.get(position);
						String SearchCountry = ArrCountry.get(position);
						String SearchType = ArrType.get(position);
						Intent intent = new Intent();
						Bundle b = new Bundle();
						b.putString("SearchName", SearchName);
						b.putString("SearchCountry", SearchCountry);
						b.putString("SearchType", SearchType);
						intent.putExtras(b);
						setResult(RESULT_OK, intent);
						finish();
					}

				});

				back.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						// The caller keeps its dialog.
						setResult(RESULT_CANCELED);
						finish();

					}
				});

				search.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						searchText();

					}
				});

			}
		}
	};

	private void getSearchResult() {
		final HttpConnection connection = new HttpConnection();
		// The dialog can be cancelled, but dismissing it does not stop the thread.
		progressdialog = ProgressDialog
				.show(SearchListView.this, "", "Please wait..", true);
		progressdialog.setCancelable(true);

		Thread thread = new Thread() {
			public void run() {
				Document doc;
				try {
					// The search text was URL-encoded earlier. The table names are appended as-is.
					doc = connection.DownloadXML(getResources().getString(
							R.string.searchurl)
							+ "&command=search&searchtext="
							+ getsearchText
							+ "&tablename=" + searchString);
					parseByTag(doc, "mow");
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					progressdialog.dismiss();
					SearchListView.this.finish();

					updateError.sendEmptyMessage(0);
				}

			}
		};
		thread.start();

	}

	/**
	 * Expects the first tag element to hold one wrapper whose children are rows. Each row's first
	 * four children are name, country, type and description, and the text of each one's first
	 * child is taken. For example, a row <r><n>Lyon</n><c>France</c><t>city</t><d>a city</d></r>
	 * adds Lyon, France, city and a city.
	 */
	public void parseByTag(Document doc, String tag) throws IOException {
		NodeList list = doc.getElementsByTagName(tag);
		NodeList childlist = list.item(0).getChildNodes().item(0)
				.getChildNodes();
		// A first child named "result" means no hit and leaves the lists empty.
		ArrName.clear();
		ArrCountry.clear();
		ArrType.clear();
		ArrDesc.clear();
		if (list.item(0).getChildNodes().item(0).getNodeName()
				.compareTo("result") == 0) {
			System.out.println("");
		} else {
			for (int i = 0; i < childlist.getLength(); i++) {
				Node value = childlist.item(i).getChildNodes().item(0)
						.getFirstChild();
				ArrName.add(value.getNodeValue());
				value = childlist.item(i).getChildNodes().item(1)
						.getFirstChild();
				ArrCountry.add(value.getNodeValue());
				value = childlist.item(i).getChildNodes().item(2)
						.getFirstChild();
				ArrType.add(value.getNodeValue());
				value = childlist.item(i).getChildNodes().item(3)
						.getFirstChild();
				ArrDesc.add(value.getNodeValue());

			}
		}
	}

	/**
	 * Backed by ArrName, and getCount reads ArrName directly, so the count follows the list as
	 * parseByTag refills it.
	 */
	class SearchAdapter extends ArrayAdapter<String> {

		public SearchAdapter() {
			super(SearchListView.this, R.layout.search_row, ArrName);
		}

		public int getCount() {
			return ArrName.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			// A fresh row is inflated on every call, and convertView is not reused.
			View rowView = inflater.inflate(R.layout.search_row, null, true);

			TextView label = (TextView) rowView.findViewById(R.id.row);
			TextView label2 = (TextView) rowView.findViewById(R.id.row2);

			// A country of a single space counts as none, so only the name shows; otherwise the
			// row reads "Lyon , France", and the second line reads "(Lyon is a city)".
			if (ArrCountry.get(position).equals(" ")) {
				label.setText(ArrName.get(position));
			} else {
				label.setText(ArrName.get(position) + " , "
						+ ArrCountry.get(position));
			}
			label2.setText("(" + ArrName.get(position) + " is "
					+ ArrDesc.get(position) + ")");

			return rowView;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always returns RESULT_CANCELED and consumes no other keys.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			return false;
		}
		return false;
	}

	/**
	 * Also created on the main thread, so the toast requested from the worker's catch block is
	 * shown there.
	 */
	private Handler updateError = new Handler() {
		@Override
		public void handleMessage(Message m) {
			Toast toast = Toast
					.makeText(
							SearchListView.this,
							"Internet connection not available. Please check 3G, Wi-Fi Status",
							Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();

		}
	};
}
