/*
 * Loads the distinct city codes from a local SQLite table on a background thread and feeds them to
 * an autocomplete field. When the user asks for weather, it builds a dialog, downloads an XML feed
 * for the typed location on a second thread, and parses current conditions and three forecast
 * entries into that dialog's views. Three Handlers carry results back to the UI thread:
 * dismissdialog after the city load, weatherhandler on success and errorhandler on any failure.
 * The order matters: the button is wired only in dismissdialog, and DownloadXML writes into view
 * fields that the click handler assigns just before calling getweather.
 */
package com.pelnetra;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Weather extends Activity  {
	AutoCompleteTextView location;
	/**
	 * These view fields are reassigned from the freshly inflated weather dialog on every search,
	 * and DownloadXML writes into them, so they always point at the latest dialog.
	 */
	ImageView currentimage,forecast1image,forecast2image,forecast3image;
	TextView current,currenthigh,currentlow,currentcondition,currenthumidity,locationname,forecast1high,forecast1low,forecast2high,forecast2low,forecast3high,forecast3low,
	forecast1day,forecast2day,forecast3day;
	/**
	 * Replaced by a new progress dialog on each search; whichever handler runs next dismisses the
	 * current one.
	 */
	private ProgressDialog pdialog;
	 Button weather1;
     /**
      * Used both for the XML stream and for each icon bitmap.
      */
     HttpConnection connection = new HttpConnection();
     
     /**
      * Rebuilt on every valid search, but shown only by weatherhandler, after parsing has
      * succeeded.
      */
     Dialog weather;
     /**
      * Filled by the loader thread and read by the adapter in dismissdialog; the message is sent
      * after the loop, so the list is complete before the adapter sees it.
      */
     ArrayList<String> cities = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.rlayout);
		// Any touch on the background layout hides the soft keyboard, and returning true consumes
		// the event.
		layout.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent arg1) {	
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				return true;
			}
			
		});
		
	
		Button back = (Button)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				finish();
			}
		});	
		
		      // Stays up until dismissdialog runs after the city load.
		      pdialog = ProgressDialog.show(Weather.this, "", "Please wait..", true);
		       pdialog.setCancelable(true);
		       
		       
    	

					// Load the city list from the local database in the background
					Thread t = new Thread() {
						public void run() {

							try
					        {
					        // If setup failed, openDataBase returns null, rawQuery throws and the
					        // catch leaves cities empty or partial.
					        SQLiteDatabase db = openDataBase();
							  String sql = "select distinct code from city order by code asc";
							  Cursor cursor = db.rawQuery(sql, null );
							  if ( cursor != null ) 
							  {
									cursor.moveToFirst() ;
									System.out.println("number of rows returned = " + cursor.getCount());
									if (cursor.getCount() >0) {
							     
										
										
										// Reads getCount rows in order, advancing the cursor after
										// each one; the query is sorted, so suggestions come out
										// ascending.
										for (int i = 0; i < cursor.getCount(); i++) 
										{
											String city = cursor.getString(cursor.getColumnIndex("code")); 
											cities.add(city);																	
											cursor.moveToNext();
										}
				                     }
								  
							  }
							  cursor.close();
							  db.close();
					        }
					        catch(Exception e)
					        {
					        	e.printStackTrace();
					        }

							// Sent outside the try, so the progress dialog closes whether or not
							// the load worked.
							dismissdialog.sendEmptyMessage(0);
							
							
						}

					};
					t.start();
		
	}

	/**
	 * Created as a field while the Activity is built on the main thread, so handleMessage runs on
	 * the UI thread, where views may be touched.
	 */
	Handler dismissdialog = new Handler(){
		public void handleMessage(Message m)
		{
			
			pdialog.dismiss();
		
			location = (AutoCompleteTextView)findViewById(R.id.location);
			weather1 = (Button)findViewById(R.id.weather);
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(Weather.this, android.R.layout.simple_dropdown_item_1line, cities);
			location.setAdapter(adapter);
	        // Suggestions appear after the first typed character.
	        location.setThreshold(1); 
	        
	        weather1.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Disabled so repeated taps cannot start parallel requests; weatherhandler,
					// errorhandler or the empty-text branch turn it back on.
					weather1.setClickable(false);	
					pdialog = ProgressDialog.show(Weather.this, "", "Please wait..",true);
					pdialog.setCancelable(true);
					
			        
					String loc = location.getText().toString();
					// Empty input re-enables the button and closes the progress dialog at once,
					// and no request is made.
					if(loc.equals(""))
					{
						weather1.setClickable(true);
						
						Toast.makeText(Weather.this, "Please enter the text", Toast.LENGTH_SHORT).show();
						pdialog.dismiss();	
					}else 
					{
						// Percent-escapes the text for the query string, e.g. "New York" becomes
						// "New%20York"; the heading below still uses the raw text.
						String loc1 = Uri.encode(loc);

						
										weather = new Dialog(Weather.this,android.R.style.Theme_Translucent_NoTitleBar);
										WindowManager.LayoutParams lp1 = weather.getWindow().getAttributes();
										// Fixed size in pixels, not density-independent units.
										lp1.width=296;
										lp1.height=360;
										weather.getWindow().setAttributes(lp1);
										 weather.setCancelable(true);
										 weather.setContentView(R.layout.weather1);
										 
											currentimage = (ImageView)weather.findViewById(R.id.currentimage);
											forecast1image = (ImageView)weather.findViewById(R.id.forecast1image);
											forecast2image = (ImageView)weather.findViewById(R.id.forecast2image);
											forecast3image = (ImageView)weather.findViewById(R.id.forecast3image);
											
											
											currentcondition = (TextView)weather.findViewById(R.id.currentcondition);
											currenthumidity = (TextView)weather.findViewById(R.id.currenthumidity);
											current = (TextView)weather.findViewById(R.id.current);
											currenthigh = (TextView)weather.findViewById(R.id.currenthigh);
											currentlow = (TextView)weather.findViewById(R.id.currentlow);
											
											forecast1high = (TextView)weather.findViewById(R.id.forecast1high);
											forecast1low = (TextView)weather.findViewById(R.id.forecast1low);
											forecast1day = (TextView)weather.findViewById(R.id.forecast1day);
											
											forecast2high = (TextView)weather.findViewById(R.id.forecast2high);
											forecast2low = (TextView)weather.findViewById(R.id.forecast2low);
											forecast2day = (TextView)weather.findViewById(R.id.forecast2day);
											
											forecast3high = (TextView)weather.findViewById(R.id.forecast3high);
											forecast3low = (TextView)weather.findViewById(R.id.forecast3low);
											forecast3day = (TextView)weather.findViewById(R.id.forecast3day);
											
											
											locationname = (TextView)weather.findViewById(R.id.locationname);
										
										Button close = (Button)weather.findViewById(R.id.close);
										
										close.setOnClickListener(new View.OnClickListener() {
											
											public void onClick(View v) {
												 weather.dismiss();
												
											}
										});
										
										
										
										
										locationname.setText(loc+" Weather");
						
										
										

										// getweather only starts a thread, so network and parse
										// failures never reach these catches; they arrive at
										// errorhandler instead.
										try {
											
								
											getweather("http://www.google.com/ig/api?weather="+loc1);
										} catch (SecurityException e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}
									
					
					
					}
									
				}
		});
		}

			
	};

	/**
	 * Runs on the UI thread after any failure in the download thread: it restores the button,
	 * closes the progress dialog, and picks a message based on connectivity.
	 */
	private Handler errorhandler = new Handler(){
	public void handleMessage(Message m)
	{
	weather1.setClickable(true);	
	pdialog.dismiss();
	ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	// A connected network means the request or parse failed for some other reason, such as a
	// missing tag, so a no-data message is shown instead of the connection hint.
	if (activeNetwork != null&&activeNetwork.getState() == NetworkInfo.State.CONNECTED)
	{
		Toast.makeText(Weather.this, "No Information Available", Toast.LENGTH_LONG).show();
		 
	}else{
		 Toast.makeText(Weather.this, "Internet connection required. Please check your WiFi or 3G status.", Toast.LENGTH_LONG).show();
		 }
		
	}

	};
	
	
	/**
	 * Runs DownloadXML off the UI thread, then signals exactly one of weatherhandler or
	 * errorhandler, so the button and progress dialog are always restored.
	 */
	public void getweather(final String url){
		Thread t = new Thread(){
	@Override
	public void run() {

	try {
	
	
		DownloadXML(url);
		
		// Reached only if DownloadXML returned without throwing, so the dialog is shown only when
		// every field was filled.
		weatherhandler.sendEmptyMessage(0);
		
	} catch (Exception e) {
	// Catches everything, including a NullPointerException when an expected element is absent and
	// a NumberFormatException from f2c.
	errorhandler.sendEmptyMessage(0);
	}
	}

	};
	t.start();
	}
	
	private Handler weatherhandler = new Handler(){
		public void handleMessage(Message m)
		{
			weather1.setClickable(true);	
			pdialog.dismiss();
			weather.show();
		}
			
		};



	/**
	 * Opens the stream, parses it into a DOM, then reads the data attribute of the first matching
	 * child element for each field and writes it to the dialog views. Icon paths are fetched
	 * synchronously as bitmaps. Any missing element throws out to getweather.
	 */
	private void DownloadXML(String URL) throws IOException, SecurityException, Exception {
		InputStream in = connection.OpenHttpConnection(URL);
	
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// Do not expand entity references from the downloaded document
			docBuilderFactory.setExpandEntityReferences(false);

			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			docBuilder.isValidating();

			Document doc = docBuilder.parse(in);

			// Merges adjacent text nodes so the tree has a consistent shape before lookup.
			doc.getDocumentElement().normalize();

			// Only the first current_conditions element is used; temp_c is displayed as given,
			// while the forecast high and low values below go through f2c.
			NodeList current_conditions = doc.getElementsByTagName("current_conditions");
				
					Element currentConditionsElement = (Element) current_conditions
					.item(0);
			
				
			NodeList conditionList = currentConditionsElement
					.getElementsByTagName("condition");
			NodeList temp_c = currentConditionsElement
			.getElementsByTagName("temp_c");
			NodeList humidity = currentConditionsElement
			.getElementsByTagName("humidity");
			NodeList currenticon = currentConditionsElement
			.getElementsByTagName("icon");
			
			Element conditionElement = (Element) conditionList.item(0);
			Element temp_cElement = (Element) temp_c.item(0);
			Element humidityElement = (Element) humidity.item(0);
			Element currenticonElement = (Element) currenticon.item(0);
			
			String datacondition = conditionElement
					.getAttribute("data");
			
			
			String datatemp_c = temp_cElement
			.getAttribute("data");
			
			String datahumidity = humidityElement
			.getAttribute("data");
			
			String datacurrenticon = currenticonElement
			.getAttribute("data");
			
	
			
			currentcondition.setText(datacondition);
			current.setText(datatemp_c+" C");
			currenthumidity.setText(datahumidity);
			// The feed's icon path is appended to the host string to form an absolute image URL.
			currentimage.setImageBitmap(connection.DownloadImage("http://www.google.co.in"+datacurrenticon));
			
			
			
			
			// Needs at least three forecast_conditions entries; if there are fewer, item returns
			// null and the next getElementsByTagName throws, ending in errorhandler. Entry 0 fills
			// the forecast1 views.
			NodeList forecast = doc.getElementsByTagName("forecast_conditions");
			Element forecast1 = (Element) forecast
			.item(0);
				
		NodeList dayofweek1 = forecast1
		.getElementsByTagName("day_of_week");
		NodeList low1 = forecast1
		.getElementsByTagName("low");
		NodeList high1 = forecast1
		.getElementsByTagName("high");
		NodeList icon1 = forecast1
		.getElementsByTagName("icon");
		
			
				Element dayofweek1Element = (Element) dayofweek1.item(0);
				Element low1Element = (Element) low1.item(0);
				Element high1Element = (Element) high1.item(0);
				Element icon1Element = (Element) icon1.item(0);
				
				
				String datadayofweek1 = dayofweek1Element
							.getAttribute("data");
					
					String datalow1 = low1Element
					.getAttribute("data");
					
					String datahigh1 = high1Element
					.getAttribute("data");
					
					
					String dataicon1 = icon1Element
					.getAttribute("data");
					
					forecast1image.setImageBitmap(connection.DownloadImage("http://www.google.co.in"+dataicon1));
					
					
					forecast1high.setText(f2c(datahigh1)+" C");
					forecast1low.setText(f2c(datalow1)+" C");
					forecast1day.setText(datadayofweek1);
					
					// Entry 2 is written to the forecast3 views.
					Element forecast2 = (Element) forecast
					.item(2);
						
				NodeList dayofweek2 = forecast2
				.getElementsByTagName("day_of_week");
				NodeList low2 = forecast2
				.getElementsByTagName("low");
				NodeList high2 = forecast2
				.getElementsByTagName("high");
				NodeList icon2 = forecast2
				.getElementsByTagName("icon");
				
					
						Element dayofweek2Element = (Element) dayofweek2.item(0);
						Element low2Element = (Element) low2.item(0);
						Element high2Element = (Element) high2.item(0);
						Element icon2Element = (Element) icon2.item(0);
						
						
						String datadayofweek2 = dayofweek2Element
									.getAttribute("data");
							
							String datalow2 = low2Element
							.getAttribute("data");
							
							String datahigh2 = high2Element
							.getAttribute("data");
							
							
							String dataicon2 = icon2Element
							.getAttribute("data");
							
							forecast3image.setImageBitmap(connection.DownloadImage("http://www.google.co.in"+dataicon2));
							
							
							forecast3high.setText(f2c(datahigh2)+" C");
							forecast3low.setText(f2c(datalow2)+" C");
							forecast3day.setText(datadayofweek2);
							
							// Entry 1 is written to the forecast2 views.
							Element forecast3 = (Element) forecast
							.item(1);
								
						NodeList dayofweek3 = forecast3
						.getElementsByTagName("day_of_week");
						NodeList low3 = forecast3
						.getElementsByTagName("low");
						NodeList high3 = forecast3
						.getElementsByTagName("high");
						NodeList icon3 = forecast3
						.getElementsByTagName("icon");
						
							
								Element dayofweek3Element = (Element) dayofweek3.item(0);
								Element low3Element = (Element) low3.item(0);
								Element high3Element = (Element) high3.item(0);
								Element icon3Element = (Element) icon3.item(0);
								
								
								String datadayofweek3 = dayofweek3Element
											.getAttribute("data");
									
									String datalow3 = low3Element
									.getAttribute("data");
									
									String datahigh3 = high3Element
									.getAttribute("data");
									
									
									String dataicon3 = icon3Element
									.getAttribute("data");
									
							
									forecast2image.setImageBitmap(connection.DownloadImage("http://www.google.co.in"+dataicon3));
									
									
									forecast2high.setText(f2c(datahigh3)+" C");
									forecast2low.setText(f2c(datalow3)+" C");
									forecast2day.setText(datadayofweek3);
		
		
	}
	// Fahrenheit to Celsius
	private int f2c(String f)
	{
		return (int) ((((Integer.parseInt(f))-32)/1.8));
		
	}
/**
 * Runs the helper's createDataBase and then opens the database. On any exception it closes the
 * helper and returns null, so the caller's query then fails inside its own try.
 */
private SQLiteDatabase openDataBase() {
	
	DataBaseHelper myDbHelper = null;
	SQLiteDatabase db = null;
	try
    {	
	 myDbHelper = new DataBaseHelper(this); 
	myDbHelper.createDataBase();

	//open the database
	 db = myDbHelper.openDataBase();
    }
    catch(Exception e)
    {
    	myDbHelper.close();
    	e.printStackTrace();
    	
    }
	return db;
    }
}
