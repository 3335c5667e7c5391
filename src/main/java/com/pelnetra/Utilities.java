/*
 * Shows a menu of buttons: four bar buttons close this screen and open another, five feature
 * buttons open a screen on top of it, and Back closes it. The current-location button checks for a
 * connected network, shows a progress dialog through a handler, then on a worker thread reads the
 * last network fix, reverse-geocodes it and downloads XML for the city, or for the country when no
 * city is known. parseByTag fills the shared coordinate lists from that XML. The worker then
 * messages locationhandler, which dismisses the dialog and opens the map at the first coordinate
 * pair, while failures reach the UI thread as toast messages.
 */
package com.pelnetra;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utilities extends Activity {
	
	/**
	 * Coordinates kept as text, one entry per lat1 or long1 element in the downloaded XML. The
	 * worker thread writes them and locationhandler reads them on the UI thread; each lookup and
	 * each parse clears them first.
	 */
	private ArrayList<String> latitude1=new ArrayList<String>();
	private ArrayList<String> longitude1=new ArrayList<String>();
	/**
	 * Set from the last network fix in getlocation; if either value is 0.0, geocoding is skipped
	 * and the error toast shows.
	 */
	private double latitude;
	private double longitude;
	private Document doc;
	private Dialog pdialog;
	/**
	 * Parts of the first geocoder result. Locality and country get %20 in place of spaces for the
	 * query URL and are turned back into spaces in locationhandler before the label is built.
	 */
	String addressline = "";
	String locality = "";
	String country = "";
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		// Runs start again, which inflates the layout for the new configuration and binds its
		// buttons.
		start();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){              
		super.onCreate(savedInstanceState);
		start();
	}
	
	private void start(){
		// Each call inflates fresh views, so every listener below must be set again after it.
		setContentView(R.layout.utilities);
		
		Button timezone = (Button) findViewById(R.id.timezone);
		Button currency = (Button) findViewById(R.id.currency);
		Button weather = (Button) findViewById(R.id.weather);
		Button discalc = (Button) findViewById(R.id.discalc);
		Button currentlocation = (Button) findViewById(R.id.cl);
		
		currency.setOnClickListener(onClickListener);
		weather.setOnClickListener(onClickListener);
		discalc.setOnClickListener(onClickListener);
		timezone.setOnClickListener(onClickListener);
		currentlocation.setOnClickListener(onClickListener);
		
		Button worldatlas = (Button) findViewById(R.id.worldatlas);
		Button utilities = (Button) findViewById(R.id.utilities);
		Button quiz = (Button) findViewById(R.id.quiz);
		Button dropapin = (Button) findViewById(R.id.dropapin);

		utilities.setOnClickListener(onClickListener);
		worldatlas.setOnClickListener(onClickListener);
		quiz.setOnClickListener(onClickListener);
		dropapin.setOnClickListener(onClickListener);

		Button back =(Button)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// One listener serves all buttons and picks the action by view id. The bar ids call
			// finish before starting their target, while the feature ids leave this screen on the
			// back stack.
			switch (v.getId())
			{
				// navigation
				
				case R.id.worldatlas:
				{
					finish();
					Intent intent = new Intent().setClass(Utilities.this, MapServerActivity.class);
					startActivity(intent);
					break;
				}
				
				case R.id.utilities:
				{
					finish();
					// Starts a fresh instance of this same screen in place of the one being
					// finished.
					Intent intent = new Intent().setClass(Utilities.this, Utilities.class);
					startActivity(intent);
					break;
				}
				
				
				case R.id.quiz:
				{
					finish();
					Intent intent = new Intent().setClass(Utilities.this,Quiz.class);
					startActivity(intent);
					break;
				}
				case R.id.dropapin:
				{
					finish();
					Intent intent = new Intent().setClass(Utilities.this,DropPin.class);
					startActivity(intent);
					break;
				}
				
				// functionality
				case R.id.currency:
				{
					Intent i3 = new Intent().setClass(Utilities.this, Currency.class);
					startActivity(i3);
					break;
				}
				case R.id.weather:
				{
					Intent i4 = new Intent().setClass(Utilities.this, Weather.class);
					startActivity(i4);
					break;
				}
				case R.id.discalc:
				{
					// DistanceCalculator serves two screens, chosen by the "type" extra:
					// "discalculator" here and "timezone" in the next case.
					Intent i = new Intent().setClass(Utilities.this, DistanceCalculator.class);
					Bundle b = new Bundle();
					b.putString("type", "discalculator");
					i.putExtras(b);
					startActivity(i);
					break;
				}
				case R.id.timezone:
				{
					Intent i5 = new Intent().setClass(Utilities.this, DistanceCalculator.class);
					Bundle b5 = new Bundle();
					b5.putString("type", "timezone");
					i5.putExtras(b5);
					startActivity(i5);
					break;
				}
				case R.id.cl:
				{
					 ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				     NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
				    
				    // The lookup starts only on an active network in the CONNECTED state; no
				    // network, or any other state, shows the connection toast and no dialog.
				    if (activeNetwork != null && activeNetwork.getState()==NetworkInfo.State.CONNECTED ) {

				    	 // All handlers here are created on the UI thread, so their messages run
				    	 // there in the order sent, and this dialog exists before updateError or
				    	 // locationhandler dismisses it.
				    	 showDialogHandler.sendEmptyMessage(0);
				    	 new Thread() {
						 public void run() {
						 try{
						    getlocation();
						    }
						    catch (Exception e) {
						    	updateError.sendEmptyMessage(0);
						    e.printStackTrace();
					        }
					     // Dismiss the Dialog
					     locationhandler.sendEmptyMessage(0);
					  }
					}.start();
				    }
					else{
						updateNetworkError.sendEmptyMessage(0);
						}
					break;
				}
	   		}
		}
	};
	
	
	private void getlocation(){
	    	
	    	// Clearing at the start means a lookup that fails before parsing leaves both lists
	    	// empty, so locationhandler opens no map with coordinates from an earlier run.
	    	latitude1.clear();
	    	longitude1.clear();
			LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			// location updates come from the network provider
			String LocationProviderType = LocationManager.NETWORK_PROVIDER;

			Criteria criteria = new Criteria();

			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// Picks the best enabled provider for fine accuracy.
			String provider = locationManager.getBestProvider(criteria, true);
			// get the accurate lat/long
		
			Looper.prepare();
			LocationListener listener;
			// Registering for updates on this worker thread needs the Looper prepared just above.
			// The listener only stores and prints each new fix.
			locationManager.requestLocationUpdates(LocationProviderType, 0L, 0.0F, listener=new LocationListener()
			{
			    public void onStatusChanged(String provider, int status, Bundle extras) {}
			    public void onProviderEnabled(String provider) { System.out.println("GPS is enabled."); }
			    public void onProviderDisabled(String provider) { System.out.println("GPS is disabled."); }

			    public void onLocationChanged(Location location)
			    {
			        latitude = location.getLatitude();
			        longitude = location.getLongitude();
		
			        
			        System.out.println("latitute "+latitude);
			        System.out.println("longitude "+longitude);
			       
			    }
			});
			// The lookup reads only the last known fix below, so the updates stop here.
			locationManager.removeUpdates(listener);
			
			locationManager.getLastKnownLocation(provider);
			
			// The coordinates used come from the network provider's last fix.
			Location mostRecentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			latitude = mostRecentLocation.getLatitude();
			longitude = mostRecentLocation.getLongitude();
			
			System.out.println("Latitude "+latitude);
			System.out.println("Longitude "+longitude);
			
			// To locate by the latitude and longitude
		if(latitude != 0.0 && longitude != 0.0){
			
			Geocoder gCoder = new Geocoder(this);
			java.util.List<Address> addresses = null;
			
			
			try {
				// Asks for at most one address. An IOException shows the network toast and leaves
				// addresses null, so no download follows.
				addresses = gCoder.getFromLocation(latitude,longitude, 1);
			} catch (IOException e) {
				updateNetworkError.sendEmptyMessage(0);
				e.printStackTrace();
			}
			if (addresses != null && addresses.size() > 0) {
			    addressline = addresses.get(0).getAddressLine(0);
			    locality = addresses.get(0).getLocality(); //city
			    country = addresses.get(0).getCountryName();
			    if(locality==null) locality="";
			    if(country==null) country="";
				
				// The city takes priority, and the country query runs only when locality is empty.
				if(!locality.equals(""))
				{
					if(locality.contains("")){
						locality = locality.replace(" ", "%20");
					}
					HttpConnection connection = new HttpConnection();
					try{
						// For example, locality "san jose" becomes "san%20jose", and table1 is its
						// first character upper-cased, so the query ends
						// "&table1=S&value1=san%20jose".
						doc = connection.DownloadXML(getResources().getString(R.string.searchurl)+"&command=selectcities&table1="+Character.toString(locality.charAt(0)).toUpperCase()+"&value1="+locality);
						parseByTag(doc, "item");
					}
					catch(Exception e){e.printStackTrace();updateError.sendEmptyMessage(0);}
				}
				
				else if(!country.equals("")){
					if(country.contains(" ")){
						country = country.replace(" ", "%20");
					}
					HttpConnection connection = new HttpConnection();
					try{
						// The country query always uses the Countries table and adds COUNTRY=true.
						doc = connection.DownloadXML(getResources().getString(R.string.searchurl)+"&COUNTRY=true&command=selectcities&table1=Countries"+"&value1="+country);
						parseByTag(doc, "item");
					}
					catch(Exception e){e.printStackTrace();updateError.sendEmptyMessage(0);}
				}
					
				else{
					
					// The address had neither a city nor a country, so no query is made.
					updateError.sendEmptyMessage(0);
				}
			
			}
		}
		else{
			updateError.sendEmptyMessage(0);
		}
	}
	 
	/**
	 * Created on the UI thread, so this runs there after the worker finishes. It opens the map
	 * only when this lookup found its city or country, so both coordinate lists hold an entry;
	 * the first pair is used.
	 */
	Handler locationhandler = new Handler(){
		
		public void handleMessage(Message msg) { 
			pdialog.dismiss();
			if(!latitude1.isEmpty() && !longitude1.isEmpty()){
				if(locality.contains("%20")){
					locality = locality.replace("%20", " ");
				}
				country = country.replace("%20", " ");
				// With an empty locality the city part and its comma are dropped, so "1 Main St"
				// and "Canada" give "1 Main St, Canada".
				String loc=addressline+(locality.equals("")?"":", "+locality)+", "+country;
				Intent i = new Intent().setClass(Utilities.this, DrawLineMap.class);
				Bundle bundle=new Bundle();
				// Both lists hold strings, so each value is parsed to a double for the map extras.
				bundle.putDouble("lat1", Double.parseDouble(latitude1.get(0)));
				bundle.putDouble("long1", Double.parseDouble(longitude1.get(0)));
				bundle.putString("type", "currentlocation");
				bundle.putString("loc",loc);
				i.putExtras(bundle);
				startActivity(i);
			}
	  }
	};
	
	 private Handler showDialogHandler = new Handler() {
		    public void handleMessage(Message msg) {
		    	 // The dialog is indeterminate and can be cancelled by the user, but cancelling
		    	 // does not stop the worker thread.
		    	 pdialog = ProgressDialog.show(Utilities.this, "", "Please wait..", true);
			     pdialog.setCancelable(true);
		    }
		};
	 
	private Handler updateNetworkError=new Handler(){
			@Override
			public void handleMessage(Message msg) {
			Toast.makeText(Utilities.this, "Internet connection required. Please check your WiFi or 3G status.", Toast.LENGTH_SHORT).show();
			}
			};
	
	private Handler updateError=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// pdialog was set by showDialogHandler, whose message was sent before the worker
			// started.
			pdialog.dismiss();
			Toast.makeText(Utilities.this, "Location not found!!", Toast.LENGTH_SHORT).show();
		}
		};
	
		/**
		 * For every element with the given tag, scans its direct children for names matching lat1
		 * or long1 in any case and appends the text of each one's first child. Each child has its
		 * own try, so a child without text is skipped and the rest of that item is still read. The
		 * two lists can end up different lengths, and locationhandler reads only index 0 of each.
		 */
		private void parseByTag(Document doc, String tag) throws IOException
		{
			latitude1.clear();
			longitude1.clear();
			
			NodeList items=doc.getElementsByTagName(tag);
			
					for(int i=0; i<items.getLength(); i++){
						
						try{
							Node item = items.item(i);				
			             
							NodeList properties = item.getChildNodes();
			             
							for(int j=0; j<properties.getLength(); j++){
								
								try{
									Node property = properties.item(j);
				             	
									String node_name = property.getNodeName();
				             	
									if(node_name.equalsIgnoreCase("lat1") && !property.getFirstChild().getNodeValue().equals(null)){
										latitude1.add(property.getFirstChild().getNodeValue()); 		
									   }
									
									if(node_name.equalsIgnoreCase("long1") && !property.getFirstChild().getNodeValue().equals(null))
				               		{
									   
				               			longitude1.add(property.getFirstChild().getNodeValue()); 
				               		}
								}
								catch(Exception e){}
							}		
					}
			 catch(Exception e){}     
								
		}
	}
}
