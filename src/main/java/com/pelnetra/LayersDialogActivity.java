/*
 * Lets the user switch map layers on or off and sends the choice back to the caller. onCreate
 * loads the layers allowed at the passed zoom level from the local database, builds one labelled
 * checkbox per layer and ticks each from the caller's checked and unchecked lists. Pressing
 * refresh folds the checkbox states back into those two lists, joins them into comma-separated
 * strings, builds a redraw URL from the passed map bounds and returns everything with RESULT_OK. A
 * tap outside a fixed rectangle closes the screen without setting a result.
 */
package com.pelnetra;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Region;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class LayersDialogActivity extends Activity {
	private ArrayList<String> layers = new ArrayList<String>();
	private ArrayList<String> layerstatus = new ArrayList<String>();
	private ArrayList<String> checkedlayers=new ArrayList<String>();
	private ArrayList<String> uncheckedLayers=new ArrayList<String>();
	private String offlayers="",onlayers="";
	/**
	 * Map bounds are kept as strings and copied unchanged into the redraw URL.
	 */
	public String  minx,maxx,miny,maxy;
	private Region dialogRegion;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b=getIntent().getExtras();
		checkedlayers=b.getStringArrayList("checkedlayers");
	    uncheckedLayers=b.getStringArrayList("uncheckedLayers");
	    minx=b.getString("minx");
		miny=b.getString("miny");
		maxx=b.getString("maxx");
		maxy=b.getString("maxy");
		int zoom_level=b.getInt("zoom_level");
		// Fills the layers field itself, so layer i, checkbox cbs[i] and divider im[i] share one
		// index throughout.
		layers = getLayersByZoomLevel(zoom_level);
		setContentView(R.layout.layersdialog);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			dialogRegion = new Region(20, 70, 280, 340);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dialogRegion = new Region(70, 20, 340, 280);
		}
		
		LinearLayout linearLayout=(LinearLayout)findViewById(R.id.linearlayout);
		final CheckBox[] cbs = new CheckBox[layers.size()];
		final ImageView[] im=new ImageView[layers.size()];
		for(int i=0;i<layers.size();i++)
		{
			cbs[i]=new CheckBox(this);
			im[i]=new ImageView(this);
		
			LinearLayout linearlayout2=new LinearLayout(this);
			linearlayout2.setOrientation(LinearLayout.VERTICAL);
			
			linearlayout2.addView(im[i]);
			linearlayout2.addView(cbs[i]);
			linearLayout.addView(linearlayout2);
			String l=layers.get(i);
			// Underscores become spaces only in the checkbox label; the lists and the returned
			// strings keep the raw name.
			if(l.contains("_"))
				l=l.replace("_", " ");
			
			cbs[i].setText(l);
			cbs[i].setTextColor(Color.BLACK);
			im[i].setImageResource(R.drawable.dividerline);
		}
		
		for(int i=0;i<layers.size();i++)
		{  
			if(checkedlayers.contains(layers.get(i).toString()))
				cbs[i].setChecked(true);
			// The unchecked test runs after the checked one, so a layer found in both lists ends
			// up unticked.
			if(uncheckedLayers.size()!=0) {
			if(uncheckedLayers.contains(layers.get(i)))
				cbs[i].setChecked(false);
			}
		}
		Button refresh=(Button)findViewById(R.id.refresh);
		refresh.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				for(int i=0;i<layers.size();i++)
				{
					// A ticked box adds its name to checkedlayers once and removes it from
					// uncheckedLayers; an unticked box does the reverse. Names of layers not shown
					// at this zoom stay in whichever list already held them.
					if(cbs[i].isChecked())
					{
						if(!checkedlayers.contains(layers.get(i).toString())) {
							checkedlayers.add(layers.get(i).toString());
						}
					}
					if(cbs[i].isChecked())
					{
						if(uncheckedLayers.contains(layers.get(i).toString()))
							uncheckedLayers.remove(layers.get(i).toString());
					}
					if(!cbs[i].isChecked())
					{
						checkedlayers.remove(layers.get(i).toString());
						if(!uncheckedLayers.contains(layers.get(i).toString())) {
							uncheckedLayers.add(layers.get(i).toString());
						}
					}
				}
				offlayers="";
				if(uncheckedLayers.size()!=0) {
				for(int i=0;i<uncheckedLayers.size();i++)
				{
					offlayers+=uncheckedLayers.get(i).toString()+",";
				}
				// Drops the trailing comma, e.g. [roads, rivers] gives "roads,rivers"; an empty
				// list leaves "".
				offlayers=offlayers.substring(0, offlayers.length()-1);
				}
				onlayers="";
				if(checkedlayers.size()!=0) {
				for(int i=0;i<checkedlayers.size();i++)
				{
					// Only layers shown at this zoom level are included, and each name is followed
					// by a comma, e.g. [cities] gives "cities,".
					if(layers.contains(checkedlayers.get(i).toString())) {
					onlayers+=checkedlayers.get(i).toString()+",";
					}
				}
				}
				// Appends the redraw flag and the bounding box from the caller to the base image
				// URL resource.
				String url=getResources().getString(R.string.imageurl)+"&redraw_x=1"+"&minx="+minx+"&miny="+miny+"&maxx="+maxx+"&maxy="+maxy;

				
				Intent intent=new Intent();
				Bundle b=new Bundle();
				b.putString("url", url);
				b.putString("offlayers", offlayers);
				b.putString("onlayers", onlayers);
				b.putStringArrayList("uncheckedLayers", uncheckedLayers);
				b.putStringArrayList("checkedlayers", checkedlayers);
				intent.putExtras(b);
				setResult(RESULT_OK, intent);
				finish();
			}
			
		});
	}

	public ArrayList<String> getLayersByZoomLevel(int zoom_level) {
		DataBaseHelper myDbHelper = null;
		SQLiteDatabase db;
		try
		{
			myDbHelper = new DataBaseHelper(this);
			myDbHelper.createDataBase();
			db = myDbHelper.openDataBase();
		}
		catch(Exception e)
		{
			myDbHelper.close();
			// If the database cannot be created or opened, the helper is closed and an Error is
			// thrown, which ends onCreate.
			throw new Error("Unable to create database");
		}
		
		// Selects layers whose ZOOMLEVEL is at or below the given level, so a higher zoom level
		// yields more layers.
		String sql = "select * from Layers where ZOOMLEVEL<="+zoom_level;
		Cursor cursor = db.rawQuery(sql, null );
		if (cursor != null)
		{
			cursor.moveToFirst();
			System.out.println("number of rows returned = "+cursor.getCount() );
			if(cursor.getCount() > 0)
			{
				String layer;
				String status;
				for(int i = 0 ; i < cursor.getCount(); i++)
				{
					// Reads NAME and STATUS row by row; names are appended to the layers field and
					// statuses to layerstatus at the same index.
					layer = cursor.getString(cursor.getColumnIndex("NAME"));
					status=cursor.getString(cursor.getColumnIndex("STATUS"));
					layers.add(layer);
					layerstatus.add(status);
					cursor.moveToNext();
				}
			}
		}
		
		cursor.close();
		db.close();
		
		return layers;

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
