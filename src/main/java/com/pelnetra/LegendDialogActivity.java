/*
 * Shows the map legend: one row per visible layer with its name and a legend image downloaded over
 * HTTP. onCreate posts a request for a progress dialog, starts a background thread that downloads
 * each comma-separated legend path, and then sets the layout. The thread reports back through
 * handlers created on the main thread. It sends one toast per failed image, then a final message
 * that dismisses the progress dialog and attaches the list adapter. Rows pair visiblelayers[i]
 * with legendbitmaps[i] by position.
 */
package com.pelnetra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class LegendDialogActivity extends Activity {
	private ProgressDialog pdialog;
	String legendurl;
	Region dialogRegion;
	private ArrayList<Bitmap> legendbitmaps;
	private ArrayList<String> visiblelayers=new ArrayList<String>();
	/**
	 * Runs on the main thread after every download has been tried; the list is filled only here,
	 * so it stays empty until then.
	 */
	Handler handler=new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			pdialog.dismiss();
			ListView list=(ListView)findViewById(R.id.list);
			MyIndexerAdapter<String> adapter=new MyIndexerAdapter<String>(getApplicationContext(), R.layout.row, visiblelayers);
		 	 list.setAdapter(adapter);
		}
		
	};
	private Handler updateError = new Handler() {
		
		/**
		 * Handles the message when a legend image could not be downloaded
		 */
		public void handleMessage(Message m) {
			Toast toast= Toast.makeText(LegendDialogActivity.this, "Internet connection not available. Please check 3G, Wi-Fi Status", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
        }
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b=getIntent().getExtras();
		visiblelayers=b.getStringArrayList("visiblelayers");
		legendurl=b.getString("legendurl");
		
		loadImages();
		
		setContentView(R.layout.legends);
		TextView t=(TextView)findViewById(R.id.text);
		t.setText("Legends");
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			dialogRegion = new Region(20, 70, 280, 340);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dialogRegion = new Region(70, 20, 340, 280);
		}
		
		
		
	}
	
	private void loadImages() {
		// The request is posted rather than run directly, so the progress dialog appears after
		// onCreate returns and the layout is in place.
		showdialog.sendEmptyMessage(0);
		
		final HttpConnection connection=new HttpConnection();
		Thread t=new Thread(){

			@Override
			public void run() {
				try
				{
					// For example, "a.png,b.png" yields two paths, and each is prefixed with the
					// domain string resource before downloading.
					ArrayList<String> legends=new ArrayList<String>(Arrays.asList(legendurl.split(",")));
					legendbitmaps=new ArrayList<Bitmap>();
					for (int i=0; i<legends.size();i++){
						// A failed image leaves its row without a bitmap and shows a toast, and the
						// remaining images are still tried.
						try {
							legendbitmaps.add(connection.DownloadImage(getResources().getString(R.string.domain)+legends.get(i)));
						} catch (Exception e) {
							// The null entry keeps positions aligned with the legend paths and
							// leaves that row's image empty.
							legendbitmaps.add(null);
							updateError.sendEmptyMessage(0);
						}
					}
				handler.sendEmptyMessage(0);
			}

			catch(Exception e) {
				// A failure outside the per-image loop dismisses the progress dialog, and the list
				// is never filled.
				pdialog.dismiss();
			}
				
			}
			
		};
		t.start();
	}

	/**
	 * The dialog is cancelable, so the user can back out while downloads are still running.
	 */
	Handler showdialog = new Handler() {
		public void handleMessage(Message msg) {
			pdialog = ProgressDialog.show(LegendDialogActivity.this,
					"", "Please wait..", true);
			pdialog.setCancelable(true);
		}
	};
	
	class MyIndexerAdapter<T> extends ArrayAdapter<String>
	 {
			ArrayList<String> list;
			int textViewResourceId;
	 	 public MyIndexerAdapter(Context context, int textViewResourceId, ArrayList<String> objects) 
	 	 {
	 		super(context, textViewResourceId, objects);
	 		 list=objects;
	 		 this.textViewResourceId=textViewResourceId;
	 	 }
	
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = getLayoutInflater();
	        View rowview = inflater.inflate(textViewResourceId, null,true);
		
			TextView rowtext = (TextView) rowview.findViewById(R.id.row);
			rowtext.setText(list.get(position));
			
			ImageView imageView=(ImageView)rowview.findViewById(R.id.legendimage);
			imageView.setVisibility(View.VISIBLE);
			// legendbitmaps must have at least as many entries as visiblelayers, that is, as many
			// comma-separated legend paths as visible layers.
			imageView.setImageBitmap(legendbitmaps.get(position));
			return rowview;
	    	}
	 	
	 }

	// Closes the dialog when the touch starts outside its region
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action;
		int x;
		int y;

		action = event.getAction();
		x = (int) event.getX();
		y = (int) event.getY();

		// Masking removes the pointer-index bits, so only the first finger's ACTION_DOWN is
		// tested; every event is then reported as handled.
		switch (action & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			if (!dialogRegion.contains(x, y)) {
				finish();
			}
			break;
		}
		return true;
	}
}
