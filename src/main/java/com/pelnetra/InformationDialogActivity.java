/*
 * Shows a dialog-style screen for one selected item: a heading taken from the "selectedCountry"
 * extra and a list that pairs each entry of "column_name" with the entry of "values" at the same
 * index. onCreate reads the extras, picks a fixed touch rectangle for the current orientation and
 * fills the list through the inner adapter. onTouchEvent then uses that rectangle to close the
 * screen when a tap lands outside it.
 */
package com.pelnetra;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Region;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class InformationDialogActivity extends Activity{
	private ArrayList<String> column_name=new ArrayList<String>();
	private ArrayList<String> values=new ArrayList<String>();
	String selectedCountry;
	Region dialogRegion;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b=getIntent().getExtras();
		column_name=b.getStringArrayList("column_name");
		values=b.getStringArrayList("values");
		selectedCountry=b.getString("selectedCountry");
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Pixel rectangle (left, top, right, bottom) that counts as inside the dialog.
			// Landscape uses the same box with its x and y ranges swapped.
			dialogRegion = new Region(20, 70, 280, 340);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dialogRegion = new Region(70, 20, 340, 280);
		}
		setContentView(R.layout.info);
		
		TextView t=(TextView)findViewById(R.id.text);
		// Only the "%20" escape is turned back into a space, e.g. "South%20Africa" becomes "South
		// Africa"; other escapes are shown as they are.
		if(selectedCountry.contains("%20"))
			selectedCountry=selectedCountry.replace("%20", " ");
		t.setText(selectedCountry);
		ListView list=(ListView)findViewById(R.id.list);
		// Rows come from column_name, and getView reads the matching entry of values by position,
		// so values needs at least as many entries as column_name.
		MyIndexerAdapter<String> adapter=new MyIndexerAdapter<String>(getApplicationContext(), R.layout.inforow, column_name);
	 	 list.setAdapter(adapter);
		
	}
	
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
	        // A new row is inflated for every position; its label goes into R.id.row and its value
	        // into the info view, which is made visible here.
	        View rowview = inflater.inflate(textViewResourceId, null,true);
		
			TextView rowtext = (TextView) rowview.findViewById(R.id.row);
			rowtext.setText(list.get(position));
			
			TextView info=(TextView)rowview.findViewById(R.id.info);
			info.setVisibility(View.VISIBLE);
			info.setText(values.get(position));
			
			return rowview;
	    	}
	 	
	 }

	// Closes the dialog when the touch starts outside its region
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
