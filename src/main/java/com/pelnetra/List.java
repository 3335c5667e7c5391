/*
 * Lets the user pick places from lists passed in the launching intent, in one of two modes chosen
 * by the "type" extra. For "discalc" it shows a from list and a to list. Done turns the two chosen
 * positions into coordinates, computes the great-circle distance and opens DrawLineMap with both
 * points and a result sentence. For any other type it shows a single "Did you mean?" list and
 * returns the chosen index as "frompos". frompos and topos stay -1 until a row is tapped, and Done
 * shows a toast instead of going on while a needed one is unset.
 */
package com.pelnetra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class List extends Activity {

	/**
	 * Display names: a position in from indexes the lists ending in 1, and a position in to
	 * indexes the lists ending in 2.
	 */
	ArrayList<String>  from = new ArrayList<String>();
	ArrayList<String>  to = new ArrayList<String>();

	String type="";
	/**
	 * -1 means no row has been chosen yet in that list.
	 */
	int frompos=-1, topos=-1;
	private ArrayList<String> latitude1=new ArrayList<String>();
	private ArrayList<String> longitude1=new ArrayList<String>();
	private ArrayList<String> latitude2=new ArrayList<String>();
	private ArrayList<String> longitude2=new ArrayList<String>();
	private ArrayList<String> latitudeindegrees1=new ArrayList<String>();
	private ArrayList<String> longitudeindegrees1=new ArrayList<String>();
	private ArrayList<String> latitudeindegrees2=new ArrayList<String>();
	private ArrayList<String> longitudeindegrees2=new ArrayList<String>();
	private double lat1,long1,lat2,long2,latindegree1,longindegree1,latindegree2,longindegree2;
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle b=getIntent().getExtras();
    	type=b.getString("type");
    	if(type.equals("discalc")){
		setContentView(R.layout.list);
    	from=b.getStringArrayList("from");
    	to= b.getStringArrayList("to");
    	latitude1=b.getStringArrayList("latitude1");
    	latitude2=b.getStringArrayList("latitude2");
    	longitude1=b.getStringArrayList("longitude1");
		longitude2=b.getStringArrayList("longitude2");
		latitudeindegrees1=b.getStringArrayList("latitudeindegrees1");
		latitudeindegrees2=b.getStringArrayList("latitudeindegrees2");
		longitudeindegrees1=b.getStringArrayList("longitudeindegrees1");
		longitudeindegrees2=b.getStringArrayList("longitudeindegrees2");
		ListView list1=(ListView)findViewById(R.id.list1);
		ListView list2=(ListView)findViewById(R.id.list2);
		Button done=(Button)findViewById(R.id.done);
		// More than four from entries give the first list a fixed height of 210 pixels, placed
		// below R.id.textfrom.
		if(from.size()>4){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,210);
            params.addRule(RelativeLayout.BELOW, R.id.textfrom);
		list1.setLayoutParams(params);}
		
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice,from);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice,to);
		
		list1.setAdapter(adapter1);
		list2.setAdapter(adapter2);
		list1.setOnItemClickListener(new OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				frompos=pos;
			}});
		
		list2.setOnItemClickListener(new OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				topos=pos;
			}});
		
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				if(frompos>=0 && topos >=0){
				// Coordinates arrive as strings and are parsed with Float.parseFloat; a
				// non-numeric entry throws NumberFormatException.
				lat1=Float.parseFloat(latitude1.get(frompos));
				latindegree1=Float.parseFloat(latitudeindegrees1.get(frompos));
				long1=Float.parseFloat(longitude1.get(frompos));
				longindegree1=Float.parseFloat(longitudeindegrees1.get(frompos));
				lat2=Float.parseFloat(latitude2.get(topos));
				latindegree2=Float.parseFloat(latitudeindegrees2.get(topos));
				long2=Float.parseFloat(longitude2.get(topos));
				longindegree2=Float.parseFloat(longitudeindegrees2.get(topos));
				
				// The distance is computed from the lists ending in "indegrees", while the plain
				// latitude and longitude values are what DrawLineMap receives.
				float dis=distFrom(latindegree1,longindegree1,latindegree2,longindegree2); 
	
	    Intent i = new Intent().setClass(List.this, DrawLineMap.class);
	    Bundle b=new Bundle();
	    b.putDouble("lat1", lat1);
	    b.putDouble("long1", long1);
	    b.putDouble("lat2", lat2);
	    b.putDouble("long2", long2);
	    // Produces, for example, "Distance between A and B is 111.17 kms".
	    b.putString("result", "Distance between "+from.get(frompos)+" and "+to.get(topos)+" is "+dis+" kms");
	    b.putString("type", "discalc");
	    i.putExtras(b);
	   
		// Request code 0 is what onActivityResult checks for before closing this screen.
		startActivityForResult(i,0);	
				}
				else
					Toast.makeText(List.this, "please select city from list!!", Toast.LENGTH_SHORT).show();
		}
		});}
    	else{
    	setContentView(R.layout.listtimezone);
    	from=b.getStringArrayList("from");
    	ListView list1=(ListView)findViewById(R.id.list1);
    	TextView text=(TextView)findViewById(R.id.textfrom);
    	text.setText("Did you mean?");
    	Button done=(Button)findViewById(R.id.done);
    	ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice,from);
    	list1.setAdapter(adapter1);
    	list1.setOnItemClickListener(new OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				frompos=pos;
			}});
    	
    	done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Only the index is returned; the caller maps it back to its own list.
				if(frompos>=0){
	    		    
	    		    Intent i= new Intent();
	    			Bundle b=new Bundle();
	    			b.putInt("frompos", frompos);
	    			i.putExtras(b);
	    		    setResult(RESULT_OK, i);
	    		    finish();
				}
				else
					Toast.makeText(List.this, "please select city from list!!", Toast.LENGTH_SHORT).show();
		}
		});
    	}
	}

	// Great-circle distance in kilometres (earth radius in miles, converted via metres)
	public static float distFrom(double lat1, double lng1, double lat2, double lng2) {
	    // Mean earth radius in statute miles, so dist below is in miles.
	    double earthRadius = 3958.75;
	    double dLat = Math.toRadians(lat2-lat1);
	    double dLng = Math.toRadians(lng2-lng1);
	    // a is the haversine of the central angle between the two points; the inputs are degrees
	    // and are converted to radians here.
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
	               Math.sin(dLng/2) * Math.sin(dLng/2);
	    // Central angle in radians; atan2 of sqrt(a) and sqrt(1-a) stays well-behaved near 0 and
	    // near antipodal points.
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    double dist = earthRadius * c;

	    int meterConversion = 1609;

	    // Example: two equator points 1 degree of longitude apart give c ≈ 0.017453. That is dist
	    // ≈ 69.09 miles, which × 1609 ≈ 111171 m and / 1000 ≈ 111.17 km.
	    return new Float(dist * meterConversion).floatValue()/1000;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever DrawLineMap returns under request 0, this screen closes too and reports
		// RESULT_OK to its own caller.
		if(requestCode==0){
			setResult(RESULT_OK);
			finish();
		}
	}
}
