/*
 * An Android screen with two modes, chosen by the "type" extra: "timezone" looks up one city and
 * shows its local, ISO and UTC times, and any other value looks up two cities and opens a map
 * screen with the distance between them. A button click starts a worker thread that calls
 * connectDB to download matching cities as XML. parseByTag fills parallel string lists with names
 * and coordinates, and the thread then posts to handler on the main thread. handler uses a single
 * match directly, or sends the lists to a List picker whose choice comes back through
 * onActivityResult. A coordinate pair of zero means "not resolved yet", so lists and coordinates
 * are reset together whenever the input changes.
 */
package com.pelnetra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Worker threads fill the lists and time strings, and the main-thread handlers and click listeners
 * read them; the handlers are the hand-off points between the two.
 */
public class DistanceCalculator extends Activity {
	/**
	 * Used from the city lookup threads and from the timezone download threads.
	 */
	private HttpConnection connection = new HttpConnection();
//	Member Variables
	private ArrayList<String> cities1 = new ArrayList<String>();
	/**
	 * The ...1 lists hold the "from" city and the ...2 lists the "to" city; parseByTag appends to
	 * them in XML order, and the code reads a name and its coordinates with the same index.
	 */
	private ArrayList<String> cities2 = new ArrayList<String>();
	private ArrayList<String> latitude1 = new ArrayList<String>();
	private ArrayList<String> longitude1 = new ArrayList<String>();
	private ArrayList<String> latitude2 = new ArrayList<String>();
	private ArrayList<String> longitude2 = new ArrayList<String>();
	/**
	 * The in-degree values feed distFrom and the timezone URL; the plain latitude and longitude
	 * values go to the map screen.
	 */
	private ArrayList<String> latitudeindegrees1 = new ArrayList<String>();
	private ArrayList<String> longitudeindegrees1 = new ArrayList<String>();
	private ArrayList<String> latitudeindegrees2 = new ArrayList<String>();
	private ArrayList<String> longitudeindegrees2 = new ArrayList<String>();
	private AutoCompleteTextView distancefrom, distanceto;
	private Button calculate, cancel;
	/**
	 * The latindegree/longindegree pairs double as a resolved flag: when both values of a pair are
	 * 0.0, that city is treated as not yet looked up.
	 */
	private double lat1, lat2, long1, long2, latindegree1, latindegree2, longindegree1, longindegree2;
	private ProgressDialog pdialog;
	/**
	 * These flags tell handler which result to process: hint1 only means the single timezone
	 * lookup, both mean the two-city lookup, and neither means only a timezone download just
	 * finished.
	 */
	boolean isHint1 = false;
	boolean isHint2 = false;
	/**
	 * frompos is the index of the chosen "from" entry in the parallel lists: 0 for a single match,
	 * or the picker's choice in timezone mode.
	 */
	private int frompos, topos;
	/**
	 * Set once in onCreate; "timezone" selects single-city mode, and every other value runs
	 * distance mode.
	 */
	private String type = "";
	private TextView localtime,isotime,utctime;
	/**
	 * An empty string means not received yet; the time labels are only filled once all three are
	 * non-empty.
	 */
	private String localtimevalue = "",isotimevalue="",utctimevalue="";

    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
    	// start() calls setContentView again for the new configuration, which replaces every view,
    	// so the typed text is read first and written back afterwards.
    	if (type.equals("timezone")){
    		String from = distancefrom.getText().toString();
    		start();
    		distancefrom.setText(from);
    		// The downloaded times live in fields, not in the old views, so they are put back on
    		// the fresh labels here.
    		if(!localtimevalue.equals("")&&!isotimevalue.equals("")&&!utctimevalue.equals("")){
    			localtime.setText("Local Time- "+localtimevalue);
    			isotime.setText("ISO Time- "+isotimevalue);
    			utctime.setText("UTC Time- "+utctimevalue);
    		}
    	} else {
    		String from = distancefrom.getText().toString();
    		String to = distanceto.getText().toString();
    		start();
    		distancefrom.setText(from);
    		distanceto.setText(to);
    	}
        super.onConfigurationChanged(newConfig);  
    }  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        // The launching intent must carry a "type" extra, because later code calls type.equals
        // without a null check.
        type = getIntent().getExtras().getString("type");
        start();
	}
	
	/**
	 * Inflates the layout for the current mode, rebinds every view field and attaches all
	 * listeners; it is run again on each configuration change, so nothing here may assume the old
	 * views still exist.
	 */
	private void start(){
		if (type.equals("timezone")){
			setContentView(R.layout.timezone);
		} else {
			setContentView(R.layout.calculatedistance);
		}
		if(type.equals("timezone")){
	    	distancefrom= (AutoCompleteTextView)findViewById(R.id.disfrom);
	    	calculate= (Button)findViewById(R.id.calculate);
	    	cancel= (Button)findViewById(R.id.cancel);
	    	localtime= (TextView)findViewById(R.id.localtime);
	    	isotime= (TextView)findViewById(R.id.isotime);
	    	utctime= (TextView)findViewById(R.id.utctime);
	    	localtime.setVisibility(View.VISIBLE);
	    	isotime.setVisibility(View.VISIBLE);
	    	utctime.setVisibility(View.VISIBLE);
	    	RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativelayout);
	    	// Tapping the background hides the soft keyboard; returning true consumes the touch.
	    	layout.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View view, MotionEvent event) {
	            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	                return true;
	            }
	        });
		} else {
	    	distancefrom= (AutoCompleteTextView)findViewById(R.id.disfrom);
	    	distanceto= (AutoCompleteTextView)findViewById(R.id.disto);
	    	calculate= (Button)findViewById(R.id.calculate);
	    	cancel= (Button)findViewById(R.id.cancel);
	    	ScrollView sc = (ScrollView)findViewById(R.id.scrollview);
	    	sc.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View view, MotionEvent event) {
	            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	                return true;
	            }
	        });
	    	RelativeLayout layout = (RelativeLayout) findViewById(R.id.linearlayout);
	    	layout.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View view, MotionEvent event) {
	            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	                return true;
	            }
	        });
		}

    	// The lookup and the resolution run in stages: the first click downloads candidates, and
    	// handler or the picker then resolve coordinates.
    	calculate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(type.equals("timezone")){
            		// If a city was resolved but the text no longer equals the stored name, the
            		// old result is dropped. For example, after "Paris" is resolved the user types
            		// "Rome": the coordinates are non-zero and the text differs, so the lists and
            		// coordinates are cleared and the next check downloads again.
            		if((latindegree1!=0&&longindegree1!=0)&&!distancefrom.getText().toString().equals(cities1.get(frompos))){
                		isHint1=true;
                		isHint2=false;
                		cities1.clear();
                		latitude1.clear();
                		longitude1.clear();
                		latitudeindegrees1.clear();
                    	longitudeindegrees1.clear();
                		latindegree1 = 0.0 ;
                    	longindegree1 = 0.0;
                    	lat1 = 0.0;
                    	long1 = 0.0;
                	}
                	if(distancefrom.getText().toString().equals("")){
                		Toast.makeText(DistanceCalculator.this, "Please enter City name", Toast.LENGTH_SHORT).show();
                	} else if(latindegree1==0&&longindegree1==0){
                		isHint1=true;
                		isHint2=false;
                		showDialogHandler.sendEmptyMessage(0);
                		// Only the first character, upper-cased, is sent as the table value;
                		// "rome" gives "R".
                		final char disfromtable = distancefrom.getText().toString().charAt(0);
                		// The lookup downloads, so it runs off the main thread.
                		new Thread() {
                			public void run(){
                				connectDB(Character.toString(disfromtable).toUpperCase(),"","hint1");
                				// Posted after connectDB returns whether or not it succeeded; on
                				// failure errorhandler has already been queued as well.
                				handler.sendEmptyMessage(0);
                			}
                		}.start();
                	}
            	} else {
            		// Because && binds tighter than ||, this reads as "either city unresolved, or
            		// a resolved pair whose text changed". cities1.get(frompos) is only reached
            		// when both pairs are non-zero, so all state is reset before any new two-city
            		// lookup.
            		if((latindegree1==0&&longindegree1==0)||(latindegree2==0&&longindegree2==0)||((latindegree1!=0&&longindegree1!=0)||(latindegree2!=0&&longindegree2!=0))&&(!distancefrom.getText().toString().equals(cities1.get(frompos))||!distanceto.getText().toString().equals(cities2.get(topos)))){
                		cities1.clear();
                		latitude1.clear();
                		longitude1.clear();
                		latitudeindegrees1.clear();
                    	longitudeindegrees1.clear();
                		cities2.clear();
                		latitude2.clear();
                		longitude2.clear();
                		latitudeindegrees2.clear();
                    	longitudeindegrees2.clear();
                		latindegree1 = 0.0;
                		latindegree2 = 0.0;
                    	longindegree1 = 0.0;
                    	longindegree2 = 0.0;
                    	lat1 = 0.0;
                    	long1 = 0.0;
                    	lat2 = 0.0;
                    	long2 = 0.0;
                	}
                	if(distancefrom.getText().toString().equals("") || distanceto.getText().toString().equals("")){
                		Toast.makeText(DistanceCalculator.this, "Please enter City name", Toast.LENGTH_SHORT).show();
                	} else if(distancefrom.getText().toString().equals(distanceto.getText().toString())){
                		Toast.makeText(DistanceCalculator.this, "Source and destination can not be same!!", Toast.LENGTH_SHORT).show();
                	} else if((latindegree1==0&&longindegree1==0)||(latindegree2==0&&longindegree2==0)){
                		isHint1=true;
                		isHint2=true;
                		showDialogHandler.sendEmptyMessage(0);
                		final char disfromtable = distancefrom.getText().toString().charAt(0);
                		final char distotable = distanceto.getText().toString().charAt(0);
                		new Thread() {
                			public void run(){
                				// Both lookups run in sequence on one thread, so handler sees both
                				// lists filled when it is posted.
                				connectDB(Character.toString(disfromtable).toUpperCase(),"","hint1");
                				connectDB("",Character.toString(distotable).toUpperCase(),"hint2");
                				handler.sendEmptyMessage(0);
                			}
                		}.start();
                	} else if (cities1.size() == 1 && cities2.size() == 1){
                		isHint1=true;
                		isHint2=true;
                		handler.sendEmptyMessage(0);
                	}
            	}
            }
         });
    	
    	// Cancel and back both just close the screen.
    	cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              finish();
            }
         });
    	
    	Button back= (Button)findViewById(R.id.back);
    	back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              finish();
            }
         });
	}
	
    /**
     * Opening the dialog through a message lets worker threads and click code request it on the
     * main thread; the dialog is kept in pdialog so handler and errorhandler can dismiss it.
     */
    Handler showDialogHandler = new Handler() {
        public void handleMessage(Message msg) { 
        	pdialog = ProgressDialog.show(DistanceCalculator.this, "","Please wait..", true);
    		pdialog.setCancelable(true);
        }
    };
    
	/**
	 * Runs on the main thread after every background job, for both the city lookups and the
	 * timezone downloads.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) { 
        	pdialog.dismiss();
        	if(type.equals("timezone")){
        		if(!localtimevalue.equals("")&&!isotimevalue.equals("")&&!utctimevalue.equals("")){
        			localtime.setText("Local Time- "+localtimevalue);
        			isotime.setText("ISO Time- "+isotimevalue);
        			utctime.setText("UTC Time- "+utctimevalue);
        		}
        	}
        	if(isHint1&&!isHint2){
        		if (cities1.size() == 1){
                	isHint1=false;
                	isHint2=false;
                	// a single match is always at index 0
                	frompos = 0;
                	distancefrom.setText(cities1.get(frompos));
                	// Values are parsed as float and widened to double, so they carry only float
                	// precision.
                	lat1=Float.parseFloat(latitude1.get(frompos));
        			latindegree1 = Float.parseFloat(latitudeindegrees1.get(frompos));
                	long1=Float.parseFloat(longitude1.get(frompos));
        			longindegree1 = Float.parseFloat(longitudeindegrees1.get(frompos));
        			// Clearing the flags above means the handler message posted by this thread
        			// only refreshes the time labels. The URL is timezoneurl plus "lat/long";
        			// latindegree1 48.5 and longindegree1 2.25 append "48.5/2.25".
        			showDialogHandler.sendEmptyMessage(0);
	    			new Thread() {
	    				public void run(){
	    					try{
	    						Document doc;
	    		    			doc = connection.DownloadXML(getResources().getString(R.string.timezoneurl)+latindegree1+"/"+longindegree1);
	    		    			parseByTag(doc,"timezone",type);
	    					} catch(Exception e) {
	                			errorhandler.sendEmptyMessage(0);
	                			e.printStackTrace();
	    					}
	    					handler.sendEmptyMessage(0);
	    				}
	    			}.start();
                	pdialog.dismiss();
                } else if (cities1.size() != 0){
                	// Several matches: the user picks one in List, and the answer arrives in
                	// onActivityResult with request code 1.
                	Intent intent = new Intent().setClass(DistanceCalculator.this, List.class);
					Bundle b = new Bundle();
					b.putStringArrayList("from" , cities1);
					b.putString("type" , "timezone");
					intent.putExtras(b);
					startActivityForResult(intent, 1); 
                } else {
                	// No entries were parsed, so nothing matched the typed name.
                	Toast.makeText(DistanceCalculator.this, "Not a valid city!!", Toast.LENGTH_LONG).show();
                }
        	}
        	// Two-city result: one match each goes straight to the map, and otherwise a picker is
        	// shown.
        	if (isHint1&&isHint2) {
        		if (cities1.size() == 1&&cities2.size() == 1){
                	lat1=Float.parseFloat(latitude1.get(0));
        			latindegree1 = Float.parseFloat(latitudeindegrees1.get(0));
                	long1=Float.parseFloat(longitude1.get(0));
        			longindegree1 = Float.parseFloat(longitudeindegrees1.get(0));
                	lat2=Float.parseFloat(latitude2.get(0));
        			latindegree2 = Float.parseFloat(latitudeindegrees2.get(0));
                	long2=Float.parseFloat(longitude2.get(0));
        			longindegree2 = Float.parseFloat(longitudeindegrees2.get(0));
        			distancefrom.setText(cities1.get(0));
                	distanceto.setText(cities2.get(0));
                	// The distance uses the in-degree values, while the map screen receives the
                	// plain coordinates.
                	float dis = distFrom(latindegree1, longindegree1, latindegree2, longindegree2);
        			Intent intent = new Intent().setClass(DistanceCalculator.this, DrawLineMap.class);
        			Bundle bundle = new Bundle();
        			bundle.putDouble("lat1", lat1);
        			bundle.putDouble("long1", long1);
        			bundle.putDouble("lat2", lat2);
        			bundle.putDouble("long2", long2);
        			bundle.putString("result", "Distance between "+cities1.get(frompos)
        					+" and "+cities2.get(topos)+" is "+dis+ " kms");
        			bundle.putString("type", "discalc");
        			intent.putExtras(bundle);
        			startActivity(intent);
                } else if (cities1.size() != 0&&cities2.size() != 0){
                	Intent intent = new Intent().setClass(DistanceCalculator.this, List.class);
					Bundle b = new Bundle();
					b.putStringArrayList("from" , cities1);
					b.putStringArrayList("to" , cities2);
					b.putStringArrayList("latitude1", latitude1);     
					b.putStringArrayList("latitude2", latitude2);     
	    			b.putStringArrayList("longitude1", longitude1);   
	    			b.putStringArrayList("longitude2", longitude2);   
	    			b.putStringArrayList("latitudeindegrees1", latitudeindegrees1);	
    				b.putStringArrayList("latitudeindegrees2", latitudeindegrees2);	
    				b.putStringArrayList("longitudeindegrees1", longitudeindegrees1);	
    				b.putStringArrayList("longitudeindegrees2", longitudeindegrees2);	
					b.putString("type" , "discalc");
					intent.putExtras(b);
					startActivityForResult(intent, 0); 
                } else {
                	Toast.makeText(DistanceCalculator.this, "Not a valid city!!", Toast.LENGTH_LONG).show();
        		}
        	}
        }
      };
      
   	/**
   	 * Picks its message from the connectivity state: if a network is connected the service is
   	 * blamed, otherwise the user is asked to check the connection.
   	 */
   	Handler errorhandler = new Handler() {
           public void handleMessage(Message msg) { 
        	   pdialog.dismiss();
        	   ConnectivityManager conMgr = (ConnectivityManager) 
        	   		getSystemService(Context.CONNECTIVITY_SERVICE); 
        	   NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo(); 
        	   if (activeNetwork != null && activeNetwork.getState() ==	NetworkInfo.State.CONNECTED){
        		   Toast.makeText(DistanceCalculator.this, "Some problem occures!!Please try again", Toast.LENGTH_LONG).show();
        	   } else { 
        		   Toast.makeText(DistanceCalculator.this, "Internet connection required. Please check your WiFi or 3G status.", Toast.LENGTH_LONG).show();
        	   }
           }
         };
      
    /**
     * Runs on a worker thread; it reads the text fields, reduces them to query values, downloads,
     * and appends the parsed "item" entries to the lists. check chooses which city the query
     * covers.
     */
    private void connectDB(String disfromtable,String distotable,String check){
		Document doc;
    	String from = ""; 
    	String to = "";
    	if(type.equals("timezone")){
    		from = distancefrom.getText().toString();
    	} else {
    		from = distancefrom.getText().toString();
    		to = distanceto.getText().toString();
    	}
 		
        // Spaces are replaced before the comma split, so "New York, US" becomes "New%20York,%20US"
        // and then "New%20York".
        if (from.contains(" ")){
            from = from.replace(" ", "%20");
        }
        
        if (to.contains(" ")){
            to = to.replace(" ", "%20");
        }
        
        if (from.contains(",")){
            String arr[] = from.split(",");
            from=arr[0];
        }
        
        if (to.contains(",")){
            String arr[] = to.split(",");
            to=arr[0];
        }
        

		try {
			
			// "hint1" fills only table1/value1, "hint2" only table2/value2, and any other value
			// fills both.
			if(check.equals("hint1")){
				doc = connection.DownloadXML(getResources().getString(R.string.searchurl)+"&command=selectcities&table1="+disfromtable
					+"&value1="+from+"&table2=&value2=");
			} else if(check.equals("hint2")){
				doc = connection.DownloadXML(getResources().getString(R.string.searchurl)+"&command=selectcities&table1=&value1="+"&table2="+distotable
	    				+"&value2="+to);
			} else {
				doc = connection.DownloadXML(getResources().getString(R.string.searchurl)+"&command=selectcities&table1="+disfromtable
					+"&value1="+from+"&table2="+distotable+"&value2="+to);
			}
			// The empty type argument sends parseByTag down its list branch; the parameter shadows
			// the type field.
			parseByTag(doc,"item","");
		} catch (Exception e) {
			e.printStackTrace();
			errorhandler.sendEmptyMessage(0);
		}
    }
    
    /**
     * For each element named tag, it matches child names case-insensitively and reads the first
     * child's text. Timezone mode stores the three time strings and other modes append to the
     * lists. A child with no text node throws, and the inner catch skips just that child.
     */
    public void parseByTag(Document doc,String tag,String type) throws IOException {
	  NodeList items = null;
	  // Each match overwrites the time fields, so if several timezone elements come back the last
	  // one wins.
	  if (type.equals("timezone")){
		  items = doc.getElementsByTagName(tag);
		  for (int i = 0; i < items.getLength(); i++) {
			  try{ 
				  Node item = items.item(i);
				  NodeList properties = item.getChildNodes();
				  for (int j = 0; j < properties.getLength(); j++) {
				
					  try{
			                Node property = properties.item(j);
			                String node_name = property.getNodeName();
			                if (node_name.equalsIgnoreCase("localtime")){
			                	if (!property.getFirstChild().getNodeValue().equals(null)){
			                    	localtimevalue=(property.getFirstChild().getNodeValue());	
				                }
			                }
			                if (node_name.equalsIgnoreCase("isotime")){
			                	if (!property.getFirstChild().getNodeValue().equals(null)){
			                		isotimevalue=(property.getFirstChild().getNodeValue());
			                	}
				            }
			                if (node_name.equalsIgnoreCase("utctime")){
			                	if (!property.getFirstChild().getNodeValue().equals(null)){
			                		utctimevalue=(property.getFirstChild().getNodeValue());
			                	}
				            }
			            } catch (Exception e) {}
				  }
			  } catch (Exception e) {}  
		  	}
	  } else {
		  // Each child matches at most one name, so an item appends one entry per named child it
		  // contains; an item missing a field leaves that list shorter than the others.
		  items = doc.getElementsByTagName(tag);
		  for (int i = 0; i < items.getLength(); i++) {
			  try{ 
				  Node item = items.item(i);
				  NodeList properties = item.getChildNodes();
				  for (int j = 0; j < properties.getLength(); j++) {
				
					  try{
			                Node property = properties.item(j);
			                String node_name = property.getNodeName();
			                if (node_name.equalsIgnoreCase("City1")){
			                	if (!property.getFirstChild().getNodeValue().equals(null))
			                		cities1.add(property.getFirstChild().getNodeValue());
				               
				            }
			                if (node_name.equalsIgnoreCase("City2")){
			                	if (!property.getFirstChild().getNodeValue().equals(null))
			                		cities2.add(property.getFirstChild().getNodeValue());  
				            }
			                if (node_name.equalsIgnoreCase("lat1")){
			                	if (!property.getFirstChild().getNodeValue().equals(null))
			                		latitude1.add(property.getFirstChild().getNodeValue());
				            }
			                if (node_name.equalsIgnoreCase("long1")){
			                	if (!property.getFirstChild().getNodeValue().equals(null))
			                		longitude1.add(property.getFirstChild().getNodeValue());
				            }
			                if (node_name.equalsIgnoreCase("lat2")){
			                	if (!property.getFirstChild().getNodeValue().equals(null))
			                		latitude2.add(property.getFirstChild().getNodeValue());
				            }
			                if (node_name.equalsIgnoreCase("long2")){
			                	if (!property.getFirstChild().getNodeValue().equals(null))
			                		longitude2.add(property.getFirstChild().getNodeValue());
				            }
			                if (node_name.equalsIgnoreCase("latindegree1")){
			                	if (!property.getFirstChild().getNodeValue().equals(null))
			                		latitudeindegrees1.add(property.getFirstChild().getNodeValue());
				            }
			                if (node_name.equalsIgnoreCase("longindegree1")){
			                	if (!property.getFirstChild().getNodeValue().equals(null))
			                		longitudeindegrees1.add(property.getFirstChild().getNodeValue());
				            }
			                if (node_name.equalsIgnoreCase("latindegree2")){
			                	if (!property.getFirstChild().getNodeValue().equals(null))
			                		latitudeindegrees2.add(property.getFirstChild().getNodeValue());
				            }
			                if (node_name.equalsIgnoreCase("longindegree2")){
			                	if (!property.getFirstChild().getNodeValue().equals(null))
			                		longitudeindegrees2.add(property.getFirstChild().getNodeValue());
				            }
			            } catch (Exception e) {}
				  }
			  } catch (Exception e) {}  
		  	}
	  }
     }
    
    /**
     * Haversine great-circle distance on a sphere of radius 3958.75 miles, returned in kilometres.
     * One degree of latitude along a meridian gives dLat 0.017453 rad, c 0.017453, dist 69.09
     * miles, and 69.09 × 1609 / 1000 ≈ 111.17 km.
     */
    public static float distFrom(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 3958.75;
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        // a is the haversine of the central angle, and c recovers that angle in radians; atan2
        // keeps it stable for very close points.
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                   Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                   Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = earthRadius * c;
        // 1609 is whole metres per mile, so the result is metres divided by 1000, that is
        // kilometres, and it is a little under the exact conversion.
        int meterConversion = 1609;
        return new Float(dist * meterConversion)/1000;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request 0 is the two-city picker; with either result code all lists and coordinates for
		// both cities are reset, so the next click starts a fresh lookup.
		if (requestCode == 0){
		     if (resultCode == Activity.RESULT_OK){
		    	 	cities1.clear();
		    	 	latitude1.clear();
		    		longitude1.clear();
		    		latitudeindegrees1.clear();
			    	longitudeindegrees1.clear();
		    		cities2.clear();
		    		latitude2.clear();
		    		longitude2.clear();
		    		latitudeindegrees2.clear();
			    	longitudeindegrees2.clear();
		    		latindegree1 = 0.0;
		    		latindegree2 = 0.0;
			    	longindegree1 = 0.0;
			    	longindegree2 = 0.0;
			    	lat1 = 0.0;
			    	long1 = 0.0;
			    	lat2 = 0.0;
			    	long2 = 0.0;
		     }else{		
		    	 	cities1.clear();
		    	 	latitude1.clear();
		    		longitude1.clear();
		    		latitudeindegrees1.clear();
			    	longitudeindegrees1.clear();
		    		lat1=0.0;
		    		long1=0.0;
	    			latindegree1 = 0.0;
	            	longindegree1 = 0.0;
	            	cities2.clear();
		    		latitude2.clear();
		    		longitude2.clear();
		    		latitudeindegrees2.clear();
			    	longitudeindegrees2.clear();
		    		lat2=0.0;
		    		long2=0.0;
	    			latindegree2 = 0.0;
	            	longindegree2 = 0.0;
		     }
	    }else if (requestCode == 1){
		    	// Request 1 is the timezone picker, which returns the chosen index in the
		    	// "frompos" extra.
		    	if (resultCode == Activity.RESULT_OK){
		    		// The index is read against the same lists sent to the picker, so they must
		    		// not change while it is open.
		    		frompos = data.getExtras().getInt("frompos");	
		    		distancefrom.setText(cities1.get(frompos));
		    		lat1=Float.parseFloat(latitude1.get(frompos));
		    		latindegree1 = Float.parseFloat(latitudeindegrees1.get(frompos));
		        	long1=Float.parseFloat(longitude1.get(frompos));
		        	longindegree1 = Float.parseFloat(longitudeindegrees1.get(frompos));
		        	// Clearing both flags makes the handler run after this download only refresh
		        	// the time labels.
		        	isHint1=false;
		        	isHint2=false;
		        	
		        	showDialogHandler.sendEmptyMessage(0);

		    			new Thread() {
		    				public void run(){
		    					try{
		    						Document doc;
		    		    			doc = connection.DownloadXML(getResources().getString(R.string.timezoneurl)+latindegree1+"/"+longindegree1);
		    		    			
		    		    			parseByTag(doc,"timezone",type);
		    					} catch(Exception e) {
		                			errorhandler.sendEmptyMessage(0);
		                			e.printStackTrace();
		    					}
		    					handler.sendEmptyMessage(0);
		    				}
		    			}.start();
		    	}else{		
		    		// The picker was cancelled, so the "from" city is unresolved again and the
		    		// next click looks it up anew.
		    		cities1.clear();
		    		latitude1.clear();
		    		longitude1.clear();
		    		latitudeindegrees1.clear();
	    			longitudeindegrees1.clear();
		    		lat1=0.0;
		    		long1=0.0;
	    			latindegree1 = 0.0;
	            	longindegree1 = 0.0;
		    	}
	    }
    }
}
