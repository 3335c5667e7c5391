/*
 * Displays a server-supplied map image for either one location or a pair of locations, with zoom
 * buttons and drag scrolling. onCreate reads a mode string and coordinates from the launching
 * intent, builds a CustomView and calls getMap. getMap posts a progress dialog and starts a worker
 * thread that downloads an XML reply and then an image. The parsed image path and point fields are
 * written by that thread and read on the main thread, where handler sets the zoom buttons,
 * attaches the view and sets its scroll origin from the points. Touches pass through a
 * GestureDetector whose scroll callback moves the view.
 */
package com.pelnetra;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DrawLineMap extends Activity implements GestureDetector.OnGestureListener{

	/**
	 * Sent as query parameters on every request; in currentlocation mode lat2 and long2 are never
	 * read from the bundle and stay 0.0.
	 */
	private double lat1,long1,lat2,long2;
	private String minx,imageurl,dis;
	private ProgressDialog pdialog;
	Bitmap map;
	private HttpConnection connection = new HttpConnection();
	private CustomView drawlinemapview;
	/**
	 * Sent as ZOOMLEVEL in each request; starts at 1 and changes by one per zoom click before
	 * getMap runs.
	 */
	public int zoomlevel=1;
	/**
	 * Pixel positions parsed from the server reply; point1 and point3 feed the X scroll offset,
	 * point2 and point4 the Y offset.
	 */
	public int point1,point2,point3,point4;
	private Button in,out;
	String type="";
	/**
	 * 0 for portrait and 1 for landscape; passed with every notifyScroll call.
	 */
	int checkmode;
	
	private GestureDetector gestureScanner;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reads the orientation from the activity's resources rather than from newConfig; both
		// branches reset the view the same way and differ only in checkmode.
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{	
			checkmode=0;
			drawlinemapview.notifyScroll(-5,-5,checkmode);
			drawlinemapview.setSize(100,100);
			drawlinemapview.invalidate();
		}
		else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{	
			checkmode=1;
			drawlinemapview.notifyScroll(-5,-5,checkmode);
			drawlinemapview.setSize(100,100);
			drawlinemapview.invalidate();
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Must come before setContentView, as the framework requires for window features.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				checkmode=0;
			else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				checkmode=1;
			
			Bundle bundle = getIntent().getExtras();
			type=bundle.getString("type");
			setContentView(R.layout.drawmap);
			
			in=(Button)findViewById(R.id.in);
			out=(Button)findViewById(R.id.out);
			TextView result=(TextView)findViewById(R.id.result);
			TextView text=(TextView)findViewById(R.id.text);
						
			Button back=(Button)findViewById(R.id.back);
		
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			// Any type other than currentlocation takes the two-point path, which also pops up a
			// dialog with the distance text from the result extra.
			if(type.equals("currentlocation"))
			{
				lat1 = bundle.getDouble("lat1");
				long1 = bundle.getDouble("long1");
				// The zoom buttons keep their space but cannot be used in
				// single-location mode.
				in.setVisibility(View.INVISIBLE);
				out.setVisibility(View.INVISIBLE);
				String loc=bundle.getString("loc");
				drawlinemapview = new CustomView(this,"currentlocation");
				drawlinemapview.notifyScroll(-5,-5,checkmode);
				drawlinemapview.setSize(100,100);
				result.setText("You are at- "+loc);
				text.setText("Location");
			}
			else
			{
				text.setText("Distance");
				lat1 = bundle.getDouble("lat1");
				long1 = bundle.getDouble("long1");
				lat2 = bundle.getDouble("lat2");
				long2 = bundle.getDouble("long2");
				dis = bundle.getString("result");
				
				final Dialog dialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				// Sizes are raw pixels and are not scaled for screen density.
				lp.width = 296;
				lp.height = 360;
				dialog.getWindow().setAttributes(lp);
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.searchdialog);
				EditText e= (EditText) dialog.findViewById(R.id.edittext);
				LinearLayout l=(LinearLayout) dialog.findViewById(R.id.layout);
				// The dialog shows only the distance text and the OK button.
				e.setVisibility(View.GONE);
				l.setVisibility(View.GONE);
				TextView distance=(TextView) dialog.findViewById(R.id.text);
				distance.setTextSize(18);
				distance.setText(dis);
				Button ok=(Button) dialog.findViewById(R.id.ok);
				ok.setVisibility(View.VISIBLE);
				ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{	
						dialog.dismiss();
					}
				});
				dialog.show();

				drawlinemapview = new CustomView(this,"drawlinemap");
				drawlinemapview.notifyScroll(-5,-5,checkmode);
				drawlinemapview.setSize(100,100);
			}
		
			// The activity itself is the listener, and onTouchEvent feeds it.
			gestureScanner = new GestureDetector(this);	
			
			// The first load uses zoomlevel 1; the click listeners below are set afterwards, while
			// getMap has already disabled both buttons.
			getMap();
			
			in.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Example: from 2, in makes 3 and the next handler pass disables in; reaching
					// 1 through out disables out instead.
					zoomlevel++;
					getMap();
				
				}
			});
			
			out.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					zoomlevel--;
					getMap();
				}
			});
			
		}

	/**
	 * Runs on the main thread when the worker thread fails; it chooses the message by whether an
	 * active network reports connected, so a connected device is only asked to retry.
	 */
	private Handler errorhandler=new Handler()
	{
		public void handleMessage(Message m) 
		{
			pdialog.dismiss();
			
			ConnectivityManager con_manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo internet = con_manager.getActiveNetworkInfo();
			if(internet != null && internet.getState() == NetworkInfo.State.CONNECTED)
				Toast.makeText(DrawLineMap.this, "Please try again !!", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(DrawLineMap.this, "Internet connection required. Please check your WiFi or 3G status.", Toast.LENGTH_LONG).show(); 
	    }
	};
	
	private Handler showDialogHandler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			 // Because this message is queued before the worker thread starts, pdialog is set
			 // before handler or errorhandler dismisses it.
			 pdialog=ProgressDialog.show(DrawLineMap.this, "", "Please wait..", true);
			 pdialog.setCancelable(true);
		}
	};

	private Handler handler= new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	// Reached after failed loads too, because the worker thread sends this message after
        	// its catch blocks, so the buttons are re-enabled and the view re-added either way.
        	pdialog.dismiss();
        	
        	// zoomlevel is held in 1..3 by these enable states. In and out change it by one per
        	// click, and getMap disables both until the load finishes.
        	if(zoomlevel==1)
        	{
        		in.setEnabled(true);
        		out.setEnabled(false);
        	}
        	else if(zoomlevel==3)
        	{
        		in.setEnabled(false);
        		out.setEnabled(true);
        	}
        	else
        	{
        		in.setEnabled(true);
        		out.setEnabled(true);
        		// Only the middle level sets the active drawables; the end levels leave the
        		// backgrounds as they were.
        		in.setBackgroundResource(R.drawable.zoom_plus_active);
    			out.setBackgroundResource(R.drawable.zoom_minus_active);
        	}
    		
    		LinearLayout layout=(LinearLayout)findViewById(R.id.layout);
    		// Clearing first keeps a single CustomView in the layout across repeated loads.
    		layout.removeAllViewsInLayout();
    		layout.addView(drawlinemapview);
    			
        	if(type.equals("currentlocation"))
        	{
        		// Example: point1=400 and point2=600 give scrollRectX=240 and scrollRectY=360.
        		drawlinemapview.scrollRectX = point1-160;
        		drawlinemapview.scrollRectY = point2-240;
        	}
        	else
        	{
        		// centre the view between the two points
        		int midx = ((point1+point3)/2);
        		int midy = ((point2+point4)/2);
        		
        		drawlinemapview.scrollRectX = midx-160;
        		drawlinemapview.scrollRectY = midy-240;
        	}
		}

    };
    
	public void getMap()
	{
		// Neither zoom button works until this load ends and the handler sets them again.
		in.setEnabled(false);
		out.setEnabled(false);
		showDialogHandler.sendEmptyMessage(0);
		
		new Thread()
		{
			public void run()
			{
		
				try
				{
					// Runs on the worker thread; the request is built from the domain resource,
					// the current zoomlevel and all four coordinates.
					Document doc=connection.DownloadXML(getResources().getString(R.string.domain)+"/atlas/mainmapquiz.php?&mainmap_x=60&mainmap_y=100&firstmap=portrait&ZOOM_LEVEL=2&ONLAYERS=Continent_Name,Oceans,Country_Boundary,Country_Name&MODE=portrait&ZOOMLEVEL="+zoomlevel+"&lat1="+lat1+"&long1="+long1+"&lat2="+lat2+"&long2="+long2);
					
					// Fills imageurl and the point fields, which the image request below and
					// handler then read.
					parseByTag(doc,"item");
									
					map=connection.DownloadImage(getResources().getString(R.string.domain)+"/"+imageurl);
					
				}
				catch(SecurityException e)
				{	errorhandler.sendEmptyMessage(0);
					e.printStackTrace();
				}
				catch (IOException e) 
				{	
					errorhandler.sendEmptyMessage(0);
				}
			    catch (Exception e) 
			    {	
			    	errorhandler.sendEmptyMessage(0);
				}
				handler.sendEmptyMessage(0);
				}
		}.start();
	}
	
	public void parseByTag(Document doc,String str)throws IOException
	{
		// Matching elements are scanned in order, so a property repeated in a later item
		// overwrites the earlier value; with no matches every field keeps its previous value.
		NodeList items = doc.getElementsByTagName(str);
		String node_name="";

		for(int i=0;i<items.getLength();i++)
		{
				try
				{
					Node item=items.item(i);
					NodeList properties=item.getChildNodes();
					
					for(int j=0;j<properties.getLength();j++)
					{	
						// A failure on one child, such as a missing text node or a non-numeric
						// point, skips only that child and leaves its field unchanged, except that
						// a failing url child clears imageurl.
						try
						{	Node property=properties.item(j);
							String node1=property.getNodeName();
							// Recorded before the checks so the catch below knows which child
							// failed.
							node_name=node1;
							
							if (node1.equalsIgnoreCase("url"))
					        {
					        	if(!property.getFirstChild().getNodeValue().equals(null))
					        		imageurl=property.getFirstChild().getNodeValue();
					        }
							else if(node1.equalsIgnoreCase("minx"))
							{
								if(!property.getFirstChild().getNodeValue().equals(null))
								{
									minx=property.getFirstChild().getNodeValue();
									// A zero minx is stored as 1.
									if(minx.equals("0"))
										minx="1";
								}
							}	
							else if(node1.equalsIgnoreCase("point1"))
							{
								if(!property.getFirstChild().getNodeValue().equals(null))
								{
									String p1=property.getFirstChild().getNodeValue();
									point1=Integer.parseInt(p1);
								}
							}
							else if(node1.equalsIgnoreCase("point2"))
							{
								if(!property.getFirstChild().getNodeValue().equals(null))
								{
									String p2=property.getFirstChild().getNodeValue();
									point2=Integer.parseInt(p2);
								}
							}
							else if(node1.equalsIgnoreCase("point3"))
							{
								if(!property.getFirstChild().getNodeValue().equals(null))
								{
									String p3=property.getFirstChild().getNodeValue();
									point3=Integer.parseInt(p3);
								}
							}
							else if(node1.equalsIgnoreCase("point4"))
							{
								if(!property.getFirstChild().getNodeValue().equals(null))
								{
									String p4=property.getFirstChild().getNodeValue();
									point4=Integer.parseInt(p4);
								}
							}
							
						}
						catch(Exception e)
						{
							if (node_name.equalsIgnoreCase("url"))
					        {
					        	imageurl="";
							}
						}
					}
				}
				
				catch(Exception e)
				{

				}	
		}		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Every touch goes to the detector, and its result becomes the activity's return value.
		return gestureScanner.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
	
		// GestureDetector reports distance as previous position minus current, so negating gives
		// the finger's movement; dragging right by 10 pixels passes 10.
		drawlinemapview.notifyScroll(-distanceX,-distanceY,checkmode);
		drawlinemapview.invalidate();
		drawlinemapview.setSize(100,100);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		// Returning true marks the tap as handled; nothing else happens on it.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with RESULT_OK instead of the default cancelled result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
		}
		
		// True consumes the back key; any other key goes to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
