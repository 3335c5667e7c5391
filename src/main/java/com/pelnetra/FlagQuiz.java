/*
 * Runs a timed flag quiz: the player sees a country's flag and taps that country on a world map
 * image that is panned locally and zoomed or queried through requests to a remote map service.
 * Startup reads the country list from a local SQLite database. Each question then downloads its
 * flag on a worker thread and passes the result to the UI thread through Handler messages. A tap
 * sends the touch point with the current map bounds; the parsed reply supplies a new map image,
 * new bounds and a country name, which is compared with the expected answer to add to or subtract
 * from the score. The busy field is shared by the UI and worker threads and keeps a new request
 * from starting while one runs; a timeout, a skip or an answered tap all move on to the next
 * question, and quitting stores the player's name and score before the score dialog appears.
 */
package com.pelnetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements OnGestureListener so that the GestureDetector built with this activity routes scroll
 * and single-tap callbacks back here.
 */
public class FlagQuiz extends Activity implements GestureDetector.OnGestureListener
{
	SharedPreferences.Editor editor;
	SharedPreferences settings;
	/**
	 * One connection object serves every worker thread for both the XML replies and the image
	 * downloads.
	 */
	private HttpConnection connection = new HttpConnection();
	CustomView flagquizview;
	Cursor cursor;
	private SQLiteDatabase db;
	private LinearLayout layout;
	Database database;
	private Dialog pdialog;
	Bitmap flagimage;
	Bitmap map;
	Bitmap savedbitmap;
	/**
	 * 0 in portrait and 1 in landscape; every notifyScroll call passes it to the map view.
	 */
	int checkmode;
	private Button quit;
	/**
	 * Seconds left in the current question, counted down by MyCount.onTick and set back to 60 for
	 * each new question.
	 */
	int time=60;
	/**
	 * Zero-based index of the current question. It indexes answer, flags and continent alike,
	 * because questionhandler fills all three in the same row order.
	 */
	int qcount=0;
	// 1 while a request or question change is in progress
	int busy=0; 
	String name;
	String country="";
	/**
	 * Gains 100 for a right answer and loses 25 for a wrong one, so it can go below zero.
	 */
	int Score=0;
	float oldDist = 1f;
	private TextView timer;
	private TextView score;
	private TextView qno;
	private Button skip;
	MyCount counter;
	private Button hint;
	private Button in;
	private Button out;
	private ImageView flag;
	private ArrayList<String> answer;
	private ArrayList<String> flags;
	private ArrayList<String> continent;
	/**
	 * minx to maxy hold the current map extent as text: each reply overwrites them and the next
	 * request sends them back. The saved copies hold the starting extent that each new question
	 * restores.
	 */
	String imageurl, minx, miny, maxx, maxy,savedminx,savedmaxx,savedminy,savedmaxy;
	/**
	 * Midpoint of the two fingers in screen pixels, set by midPoint and shifted by the scroll
	 * offset when a pinch ends.
	 */
	float midx, midy;
	private GestureDetector gestureScanner;
	/**
	 * Net number of zoom-ins since the question started; zooming out, by button or pinch, only
	 * happens while it is above 0.
	 */
	int zoomlevel=0;
	MediaPlayer mpr,mpw;
	/**
	 * Records the new orientation and nudges the view by (-5, -5) with the new mode so that it
	 * redraws under the new layout.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
		{
			checkmode=0;
			flagquizview.notifyScroll(-5f,-5f,checkmode);
			flagquizview.invalidate();
		}
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			checkmode=1;
			flagquizview.notifyScroll(-5f,-5f,checkmode);
			flagquizview.invalidate();
		}
		super.onConfigurationChanged(newConfig);
	}
   
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flagquiz);
		// checkmode is set here, before the view exists, because later scroll calls read it.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
		{
			checkmode=0;
		}
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			checkmode=1;
		}
		mpr=MediaPlayer.create(this ,R.raw.rightsound);
		mpw=MediaPlayer.create(this ,R.raw.wrongsound);
		flag=(ImageView)findViewById(R.id.flag);
		timer=(TextView)findViewById(R.id.timer);
		score=(TextView)findViewById(R.id.score);
		qno=(TextView)findViewById(R.id.qno);
		skip=(Button)findViewById(R.id.skip);
		quit=(Button)findViewById(R.id.quit);
		hint=(Button)findViewById(R.id.hint);
		in=(Button)findViewById(R.id.in);
		out=(Button)findViewById(R.id.out);
		// The buttons stay hidden until questionhandler has loaded the question data; out starts
		// disabled because zoomlevel starts at 0.
		out.setEnabled(false);
		quit.setVisibility(Button.INVISIBLE);
		hint.setVisibility(Button.INVISIBLE);
		skip.setVisibility(Button.INVISIBLE);
		in.setVisibility(Button.INVISIBLE);
		out.setVisibility(Button.INVISIBLE);
		flagquizview = new CustomView(this,"flagquiz");
		gestureScanner = new GestureDetector(this);
		layout=(LinearLayout)findViewById(R.id.layout);
		// Starting extent for the bundled world map, sent with the first zoom or tap request.
		minx="-21638488.364264";
		miny="-20062292.972873";
		maxx="21092652.52873";
		maxy="20530152.179731";
		// This dialog stays up until questionhandler1 dismisses it once the first flag has
		// arrived.
		pdialog = ProgressDialog.show(FlagQuiz.this,"","Please wait..", true);
        pdialog.setCancelable(true);
		// The bundled world map is the first map image; questionhandler snapshots it into
		// savedbitmap.
		map=BitmapFactory.decodeResource(getResources(), R.drawable.worldmap);
	 	questionhandler.sendEmptyMessage(0);
	 	skip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Setting busy here makes further taps on skip do nothing until
				// nextquestionhandler1 clears it.
				if(busy==0)
				{
					busy=1;
					nextquestionhandler.sendEmptyMessage(0);
				}
			}
		});
	 	quit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				InputNameDialog();
			}
		});
	 	hint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				// Reads the continent at the current qcount, which lines up with the current flag.
				Toast.makeText(FlagQuiz.this,"Continent- "+continent.get(qcount),Toast.LENGTH_LONG).show();
			}
		});
	 	in.setOnClickListener(new View.OnClickListener() {
		 	
			@Override
			public void onClick(View v)
			{
				// Screen centre in map pixels: the scroll offset plus half the display size. For
				// example, a scroll of (300, 200) on a 480×800 display gives (540, 600).
				int centrex=flagquizview.scrollRectX + getWindowManager().getDefaultDisplay().getWidth()/2;
	    	    int centrey=flagquizview.scrollRectY + getWindowManager().getDefaultDisplay().getHeight()/2;	String urlMap = "http://www.maps.example/atlas/mainmapquiz.php?&ZOOM_LEVEL=1&ONLAYERS=Continent_Name,Oceans,Country_Boundary&redraw_x=1&mainmap_x="+ centrex +"&mainmap_y="+ centrey +"&CMD=ZOOM_IN&minx="+minx+"&miny="+miny+"&maxx="+maxx+"&maxy="+maxy;
				// The URL is built on every click, but it is only sent when no other request is
				// running.
				if(busy==0)
				{
					busy=1;
					showmap(urlMap,"in");
				}
			}
		});
	 	out.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				int centrex=flagquizview.scrollRectX + getWindowManager().getDefaultDisplay().getWidth()/2;
				int centrey=flagquizview.scrollRectY + getWindowManager().getDefaultDisplay().getHeight()/2;
				// The same request as zoom-in with ZOOM_OUT. The button is only enabled while
				// zoomlevel is above 0.
				String urlMap = "http://www.maps.example/atlas/mainmapquiz.php?&ZOOM_LEVEL=1&ONLAYERS=Continent_Name,Oceans,Country_Boundary&redraw_x=1&mainmap_x="+ centrex +"&mainmap_y="+ centrey +"&CMD=ZOOM_OUT&minx="+minx+"&miny="+miny+"&maxx="+maxx+"&maxy="+maxy;
				if(busy==0)
				{
					busy=1;
					showmap(urlMap,"out");
				}
			}
		});
	}
	
	/**
	 * Copies the database into place through DataBaseHelper if needed, then opens it. Any failure
	 * becomes an Error, which stops question setup.
	 */
	private SQLiteDatabase openDataBase()
	{
		DataBaseHelper myDbHelper = null;
		try
		{
			myDbHelper = new DataBaseHelper(this);
			myDbHelper.createDataBase();
			return myDbHelper.openDataBase();
		}
		catch (Exception e) 
		{
			myDbHelper.close();
			throw new Error("Unable to create database");
		}
	}

	/**
	 * For each element with the given tag, copies the text of its url, minx, miny, maxx, maxy and
	 * country children into fields. If several elements match, the last one's values win. A
	 * failure inside one element skips the rest of that element.
	 */
	public void parseByTag(Document doc, String tag) throws IOException 
	{
		NodeList items = doc.getElementsByTagName(tag);
		String node_name="";
		for (int i = 0; i < items.getLength(); i++)
		{
			try
			{
					Node item = items.item(i);
					NodeList properties = item.getChildNodes();
					for (int j = 0; j < properties.getLength(); j++)
					{
						try
						{
							Node property = properties.item(j);
							node_name = property.getNodeName();
							if (node_name.equalsIgnoreCase("url"))
							{
									if (!property.getFirstChild().getNodeValue().equals(null))
									{
										imageurl = property.getFirstChild().getNodeValue();
                                    }
							}
							else if (node_name.equalsIgnoreCase("minx"))
							{
									if (!property.getFirstChild().getNodeValue().equals(null))
									{
											minx = property.getFirstChild().getNodeValue();
                                            // A minx of "0" is stored as "1" before it is sent
                                            // back in the next request.
                                            if(minx.equals("0"))
                                            {
                                               minx="1";
                                            }
                                    }
                            }
							else if (node_name.equalsIgnoreCase("miny"))
							{
									if (!property.getFirstChild().getNodeValue().equals(null))
									{
											miny = property.getFirstChild().getNodeValue();
									}
							}
							else if (node_name.equalsIgnoreCase("maxx"))
							{
									if (!property.getFirstChild().getNodeValue().equals(null))
									{
											maxx = property.getFirstChild().getNodeValue();
									}
							}
							else if (node_name.equalsIgnoreCase("maxy"))
							{
									if (!property.getFirstChild().getNodeValue().equals(null))
									{
											maxy = property.getFirstChild().getNodeValue();
									}
							}
                            else if (node_name.equalsIgnoreCase("country"))
                            {
                                if (!property.getFirstChild().getNodeValue().equals(null))
                                {
                                    country = property.getFirstChild().getNodeValue();
                                }
                            }
						}
						catch (Exception e)
						{
							// A failure while reading one child sets the matching url or bound
							// field to an empty string. country is not reset, so it keeps its
							// earlier value.
							if(node_name.equalsIgnoreCase("url"))
							{
                                imageurl="";
							}
							else if(node_name.equalsIgnoreCase("minx"))
							{
                                minx="";
							 }
							 else if(node_name.equalsIgnoreCase("miny"))
							 {
                                 miny="";
							 }
							 else if(node_name.equalsIgnoreCase("maxx"))
							 {
                                 maxx="";
							  }
							  else if(node_name.equalsIgnoreCase("maxy"))
							  {
                                 maxy="";
							 }
						}
					}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Only the second-finger down and up events act on the map: the ratio of finger spacing at
	 * lift to spacing at press picks zoom-in or zoom-out. Every event is then also handed to
	 * gestureScanner, so scrolls and taps still reach the gesture callbacks.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		Matrix matrix =new Matrix();  
		Matrix savedMatrix=new Matrix();
		PointF start=new PointF();
		PointF mid=new PointF(); 
		int mode = 0;
		int moveCount=0;
		
		String urlMap;
		switch (event.getAction() & MotionEvent.ACTION_MASK) 
		{
     		case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);  
                start.set(event.getX(),event.getY());
                break;
     		case MotionEvent.ACTION_POINTER_DOWN:
         		// Spacing is taken when the second finger lands. The midpoint is only recorded
         		// when the fingers are more than 5 px apart.
         		oldDist = spacing(event);
     			if (oldDist > 5f)
     			{  
    				savedMatrix.set(matrix);
    				midPoint(mid, event);
     	   		}
            break;
    		case MotionEvent.ACTION_UP:
    			break;
    		case MotionEvent.ACTION_POINTER_UP:
    		{
    			float newDist = spacing(event);
				// For example, fingers 100 px apart at press and 200 px apart at lift give a scale
				// of 2, which zooms in; 200 then 100 gives 0.5, which zooms out.
				float scale = newDist/oldDist;
                if(scale>1)
                {
    				// Adds the scroll offset to turn the screen midpoint into map pixels, the same
    				// way the zoom buttons compute their centre.
    				midx=midx+flagquizview.scrollRectX;
					midy=midy+flagquizview.scrollRectY;
    				urlMap = "http://www.maps.example/atlas/mainmapquiz.php?&ZOOM_LEVEL=1&ONLAYERS=Continent_Name,Oceans,Country_Boundary&redraw_x=1&mainmap_x="+midx+"&mainmap_y="+midy+"&CMD=ZOOM_IN&minx="+minx+"&miny="+miny+"&maxx="+maxx+"&maxy="+maxy;
    				if(busy==0)
    				{
    					busy=1;
    				    showmap(urlMap,"in");
    				}
                }
                else if(scale<1 && zoomlevel>0)
                {
    				midx=midx+flagquizview.scrollRectX;
					midy=midy+flagquizview.scrollRectY;
    				urlMap = "http://www.maps.example/atlas/mainmapquiz.php?&ZOOM_LEVEL=1&ONLAYERS=Continent_Name,Oceans,Country_Boundary&redraw_x=1&mainmap_x="+midx+"&mainmap_y="+midy+"&CMD=ZOOM_OUT&minx="+minx+"&miny="+miny+"&maxx="+maxx+"&maxy="+maxy;
    				if(busy==0)
    				{
    					busy=1;
    					showmap(urlMap,"out");
    				}
				}
    		}
     			break;
    		case MotionEvent.ACTION_MOVE:
    			if (mode == 1) 
     			{   
    				matrix.set(savedMatrix);
    				matrix.postTranslate(event.getX() - start.x,event.getY() - start.y); 
     			}
     			else if (mode == 2)
     			{ 
    				moveCount=moveCount+1;
    				if(moveCount==1)
    				{
        				float newDist1=spacing(event);
    					if (newDist1 > 5f) 
    					{
    						matrix.set(savedMatrix);
    						float scale = newDist1/oldDist; 
    						if(scale>1)
    						{
  					    		moveCount=moveCount+1;
    						}
    						else
    						{
    					    	moveCount=moveCount+1;
    					 	}
    						matrix.postScale(scale, scale,mid.x,mid.y);
        				}
     				}
     			}   
     			break;
     		}
		
		// Redraws the view after every touch event, whatever its kind.
		flagquizview.invalidate();
		return gestureScanner.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent arg0) 
	{
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e)
	{
	}
	
	/**
	 * GestureDetector reports distances as previous position minus current position, so negating
	 * them passes the finger's own movement to the view.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY)
	{
		flagquizview.notifyScroll(-distanceX,-distanceY,checkmode);
		flagquizview.invalidate();
		flagquizview.setSize(100, 100);
		return true;
	}
	
	public void onShowPress(MotionEvent e) 
	{
	}

	/**
	 * A tap asks the server which country lies under the touch point. The question's timer is
	 * cancelled so it stops while the reply is awaited; if no timer exists yet, that call throws
	 * and the catch clears busy again.
	 */
	public boolean onSingleTapUp(MotionEvent e)
	{
		String urlMap;
		int  x,y;
		
		if(busy==0)
		{
			try
			{
				busy=1;
			    counter.cancel();   
		        // The map point is the scroll offset plus the touch, moved by +5 in x and −20 in
		        // y. For example, a scroll of (300, 200) and a tap at (100, 150) send (405, 330).
		        x=(int) (flagquizview.scrollRectX+e.getX())+5;
				y=(int) (flagquizview.scrollRectY+e.getY())-20;
				urlMap = "http://www.maps.example/atlas/mainmapquiz.php?&ZOOM_LEVEL=1&ONLAYERS=Continent_Name,Oceans,Country_Boundary&LAYER_TYPE=BROWSE&&redraw_x=1&mainmap_x="+x+"&mainmap_y="+y+"&CMD=QUERY_POINT&minx="+minx+"&miny="+miny+"&maxx="+maxx+"&maxy="+maxy;
				showmap(urlMap,"checkanswer");
			}
			catch(Exception e1)
			{
				busy=0;
				e1.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * The download and parse run on a worker thread. type picks which handler finishes the job on
	 * the UI thread. Any failure shows the connection toast and clears busy so input works again.
	 */
	void showmap(final String url,final String type)
	{
		// Each call replaces pdialog with a new dialog, so dismissdialog only closes this latest
		// one.
		pdialog = ProgressDialog.show(FlagQuiz.this,"","Please wait..", true);
        pdialog.setCancelable(true);
		new Thread()
		{
			public void run()
			{
				try
				{			 
					// The steps must run in this order: parsing sets imageurl and the new bounds,
					// and the image download then uses imageurl. map is replaced on this worker
					// thread before any handler runs.
					Document doc=connection.DownloadXML(url);
					parseByTag(doc, "item");
					map= connection.DownloadImage("http://www.maps.example"+imageurl);
				 	// type decides which UI-thread handler finishes the request. A type not listed
				 	// here leaves busy set and the dialog open.
				 	if(type.equals("firstmap"))
				 	{
				 		questionhandler.sendEmptyMessage(0);
				 	}
				 	else if(type.equals("checkanswer"))
				 	{
				 		CheckAnswer.sendEmptyMessage(0);
				 	}
				 	else if(type.equals("in"))
				 	{
				 		inmapinvalidate.sendEmptyMessage(0);
				 	}
				 	else if(type.equals("out"))
				 	{
				 		outmapinvalidate.sendEmptyMessage(0);
				 	}
				}
				catch(SecurityException e)
				{
					updateError.sendEmptyMessage(0);
					dismissdialog();
					busy=0;
					e.printStackTrace();
				}
				catch(OutOfMemoryError e)
				{
					updateError.sendEmptyMessage(0);
					busy=0;
					dismissdialog();
					e.printStackTrace();
				}
				catch(UnknownHostException e)
				{
					updateError.sendEmptyMessage(0);
					busy=0;
					dismissdialog();
					e.printStackTrace();
				}
				catch (IOException e)
				{
					updateError.sendEmptyMessage(0);
					busy=0;
					dismissdialog();
					e.printStackTrace();
				}
				catch(Exception e)
				{
					updateError.sendEmptyMessage(0);
					busy=0;
					dismissdialog();
					e.printStackTrace();
				}
			}
		}.start();
	}
	 
	/**
	 * Finishes a zoom-in: counts the level, enables zoom-out, nudges the view so it redraws the
	 * new map, and frees input.
	 */
	Handler inmapinvalidate = new Handler()
   	{
   		public void handleMessage(Message m)
   		{
   			zoomlevel++;
   			out.setEnabled(true);
   			dismissdialog();
   			flagquizview.notifyScroll(-5f,-5f,checkmode);
   			flagquizview.invalidate();
			busy=0;
   		}
   	};
   	
   	/**
   	 * Finishes a zoom-out. Back at level 0 the out button is disabled again; otherwise the view is
   	 * nudged as after a zoom-in.
   	 */
   	Handler outmapinvalidate=new Handler()
   	{
   		public void handleMessage(Message m)
   		{
   			dismissdialog();
   			zoomlevel--;
   			if(zoomlevel==0)
   			{
   				out.setEnabled(false);
   				flagquizview.invalidate();
   			}
   			else
   			{	
   				out.setEnabled(true);
   				flagquizview.notifyScroll(-5f,-5f,checkmode);
   				flagquizview.invalidate();
   			}
			busy=0;
   		}
   	};
   	/**
   	 * Shows the new flag, then hands off to nextquestionhandler1, which resets the map and the
   	 * timer for that question.
   	 */
   	Handler SetFlagImageHandler=new Handler()
   	{
   		public void handleMessage(Message m)
   		{
   			dismissdialog();
   			flag.setImageBitmap(flagimage);
   			nextquestionhandler1.sendEmptyMessage(0);
   		}
   	};
   	/**
   	 * Starts a new question on a clean map: zoom level 0, the saved starting image and extent, and
   	 * the view scrolled to (300, 200).
   	 */
   	Handler nextquestionhandler1=new Handler()
	{
		public void handleMessage(Message m)
		{
			dismissdialog();
			busy=0;
			int qnumber=qcount+1;
			qno.setText("Q "+qnumber);
   			zoomlevel=0;
 			out.setEnabled(false);
			map=savedbitmap;
			minx=savedminx;
			maxx=savedmaxx;
			miny=savedminy;
			maxy=savedmaxy;
			flagquizview.scrollRectX=300;
			flagquizview.scrollRectY=200;
			flagquizview.invalidate();
			timer.setText("Time: 01:00");
			// The old timer is cancelled before the new one starts, so only one timer at a time
			// decrements time.
			counter.cancel();
			counter=new MyCount(71000,1000);
			counter.start();
			time=60;
		}
	};
    /**
     * Advances qcount and fetches the next flag. Skip, a timed-out question and a checked answer
     * all arrive here.
     */
    Handler nextquestionhandler= new Handler()
    {
	public void handleMessage(Message m)
	{
		try
		{
			 pdialog = ProgressDialog.show(FlagQuiz.this,"","Please wait..", true);
             pdialog.setCancelable(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		qcount++;
		// After question index 170, qcount reaches 171 and the quiz ends: the timer stops and the
		// name prompt opens.
		if(qcount<171)
		{
			 GetFlagImage("other");
		}
		else
		{
			busy=0;
			counter.cancel();
			timer.setText("Time: 00:00");
			dismissdialog();
			InputNameDialog();
		}
	}
    };
    /**
     * Compares the country from the server's reply with the expected answer, updates the score and
     * shows a custom toast and sound.
     */
    Handler CheckAnswer = new Handler()
    {
    	public void handleMessage(Message m)
    	{
	    	dismissdialog();
	    	flagquizview.invalidate();
    		timer.setText("Time: 01:00");
	    	try
	    	{    		
	    		// Spaces are removed and case is ignored, so a reply of "United Kingdom" matches a
	    		// stored "unitedkingdom" and scores +100.
	    		String tapped=country.replace(" ", "");
	    		String expected=answer.get(qcount).replace(" ", "");
				if(tapped.equalsIgnoreCase(expected))
	    		{
	    			Score=Score+100;
	    			score.setText("Score: "+Integer.toString(Score));
	    			Context context = getApplicationContext();
	    			LayoutInflater inflater = getLayoutInflater();
	    			View  layout =inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));
	    			Toast toast = new Toast(context);
	    			ImageView image = (ImageView) layout.findViewById(R.id.image);
	    			image.setImageResource(R.drawable.rightmark);
	    			TextView text = (TextView) layout.findViewById(R.id.text);
	    			text.setText("Right Answer");
	    			text.setTextColor(Color.GREEN);
	    			text.setTypeface(Typeface.SERIF);
	    			toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);
	    			toast.setView(layout);
	    			toast.show();
	    			// Each answer releases the current player and creates a new one before
	    			// playing; onDestroy releases whichever pair is current at the end.
	    			mpr.release();
	    			mpr=MediaPlayer.create(FlagQuiz.this ,R.raw.rightsound);
	    			mpr.start();
	    		}
	    		else
	    		{
	    			Score=Score-25;
	    			score.setText("Score: "+Integer.toString(Score));
	    			Context context = getApplicationContext();
	    			LayoutInflater inflater = getLayoutInflater();
	    			View  layout =inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));
	    			Toast toast = new Toast(context);
	    			ImageView image = (ImageView) layout.findViewById(R.id.image);
	    			image.setImageResource(R.drawable.wrongmark);
	    			TextView text = (TextView) layout.findViewById(R.id.text);
	    			text.setTextColor(Color.RED);
	    			text.setTypeface(Typeface.SERIF);
	    			text.setText("Wrong Answer");
	    			toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);
	    			toast.setView(layout);
	    			toast.show();	    			
	    			mpw.release();
	    			mpw=MediaPlayer.create(FlagQuiz.this ,R.raw.wrongsound);
	    			mpw.start();
	    		}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	    	// Wait 2 s off the UI thread so the result toast can be seen, then move on to the next
	    	// question. busy stays 1 until nextquestionhandler1 runs.
	    	new Thread()
	    	{
	    		public void run()
	    		{
	    			try 
	    			{
	    					Thread.sleep(2000);
	    			} 
	    			catch (InterruptedException e)
	    			{
	    					e.printStackTrace();
	    			}
					nextquestionhandler.sendEmptyMessage(0);
	    		 }
	    	}.start();
   		}
    };
	/**
	 * Runs once at startup. It shows the controls, snapshots the starting map and extent, loads
	 * the question lists from the database and requests the first flag.
	 */
	Handler questionhandler=new Handler()
	{
		public void handleMessage(Message m)
		{	
			quit.setVisibility(Button.VISIBLE);
			skip.setVisibility(Button.VISIBLE);
			flag.setVisibility(ImageView.VISIBLE);
			hint.setVisibility(Button.VISIBLE);
			in.setVisibility(Button.VISIBLE);
			out.setVisibility(Button.VISIBLE);
        	savedbitmap=map;
           	savedminx=minx;
           	savedmaxx=maxx;
        	savedminy=miny;
        	savedmaxy=maxy;
			score.setText("Score: 0");
			layout.addView(flagquizview);
			db=openDataBase();
			// Keeps only quiz rows whose Name also appears in Countries. Column 0 is the answer
			// and column 1 is the flag file name appended to the flag URL.
			cursor =db.rawQuery("select * from quiz where Name in (Select Name from Countries)", null);
	   		flags=new ArrayList<String>();
			answer=new ArrayList<String>();
			continent=new ArrayList<String>();
			while(cursor.moveToNext())
			{
				answer.add(cursor.getString(0));
				flags.add(cursor.getString(1));
			}
			cursor.close();
			Cursor continentCursor = null;
            // Looks up one continent per answer in the same order, so continent.get(i) belongs to
            // answer.get(i).
            for(int j=0;j<answer.size();j++)
	   		{
	   			continentCursor=db.rawQuery("select CONTINENT from Countries where Name=?", new String[] {answer.get(j)});
	   			continentCursor.moveToNext();
	   			continent.add(continentCursor.getString(0));
	   			continentCursor.close();
	   		}
            continentCursor.close();
			db.close();
	   		GetFlagImage("first");
		}
	};	
	/**
	 * Shows the first flag and starts the first timer. This is the only place a timer is created
	 * before any question change.
	 */
	Handler questionhandler1 = new Handler()
	{
		public void handleMessage(Message m)
		{
			dismissdialog();
			flag.setImageBitmap(flagimage);
			qno.setText("Q 1");
		 	timer.setText("Time: 01:00");
		 	counter=new MyCount(71000,1000);
			counter.start();
		}
	};
	private Handler updateError = new Handler()
	{
		public void handleMessage(Message m)
		{
			dismissdialog();
			// The question goes on: input works again and its clock runs on from where it stopped.
			busy=0;
			if(counter!=null)
			{
				counter.cancel();
				counter.start();
			}
			Toast toast = Toast.makeText(FlagQuiz.this, "Internet connection not available. Please check 3G, Wi-Fi Status", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
	};
	/**
	 * Downloads the flag for the current qcount on a worker thread. type "first" routes to
	 * questionhandler1 and any other type to SetFlagImageHandler. Failures go to updateError,
	 * which frees input and restarts the timer.
	 */
	void GetFlagImage(final String type)
	{
		new Thread()
		{
			public void run()
			{
				try 
				{
					flagimage=connection.DownloadImage("http://www.maps.example/atlas/Flags/"+flags.get(qcount));
					if(type.equals("first"))
					{
						questionhandler1.sendEmptyMessage(0);
					}
					else
					{
						SetFlagImageHandler.sendEmptyMessage(0);
					}
				}
				catch(OutOfMemoryError e)
				{
					updateError.sendEmptyMessage(0);
					e.printStackTrace();
				}
				catch(UnknownHostException e)
				{
					updateError.sendEmptyMessage(0);
					e.printStackTrace();
				}
				catch(SecurityException e)
				{
					updateError.sendEmptyMessage(0);
					e.printStackTrace();
				}
	        	catch(Exception e)
				{
					updateError.sendEmptyMessage(0);
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Straight-line distance between the first two pointers; for example, points (0, 0) and (3, 4)
	 * give 5.
	 */
	private float spacing(MotionEvent event)
    {
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       return FloatMath.sqrt(x * x + y * y);
    }
   /**
    * Stores the midpoint both in the midx and midy fields, which the pinch zoom reads, and in the
    * given point.
    */
   private void midPoint(PointF point, MotionEvent event)
   {
      float x = event.getX(0) + event.getX(1);
      float y = event.getY(0) + event.getY(1);
      midx=x/2;
      midy=y/2;
      point.set(x / 2, y / 2);
   }
	/**
	 * Shows the final score with a message by band: 0 or less, 1 to 399, 400 to 699, and 700 or
	 * more. For example, 350 gets the second message. Quit ends the activity, and restart opens a
	 * fresh FlagQuiz before ending this one.
	 */
	private void ShowScoreDialog()
	{
		Dialog scoredialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams lp = scoredialog.getWindow().getAttributes();
		lp.width=296;
		lp.height=270;
		scoredialog.getWindow().setAttributes(lp);
		scoredialog.setContentView(R.layout.scoredialog);
		TextView nameView=(TextView)scoredialog.findViewById(R.id.name);
		TextView message=(TextView)scoredialog.findViewById(R.id.message);
		TextView score=(TextView)scoredialog.findViewById(R.id.score);
		Button quit=(Button)scoredialog.findViewById(R.id.quit);
		Button restart=(Button)scoredialog.findViewById(R.id.restart);
		nameView.setText("Hello "+name);
		score.setText(Integer.toString(Score));
		if(Score<=0)
		{
			message.setText("Ouch! Time to revise school textbooks?");
		}
		else if(Score>0&&Score<400)
		{
			message.setText("Awww . . . Don't you think you could have done better?");
		}
		else if(Score>=400&&Score<700)
		{
			message.setText("Well played, but that's not even close to the competition.");
		}
		else
		{
			message.setText("Hats off you to you, Sherlock!");
		}
		quit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				if(counter!=null)
				{
					counter.cancel();
				}
				finish();
			}
		});
		restart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				if(counter!=null)
				{
					counter.cancel();
				}
				Intent i=new Intent(FlagQuiz.this, FlagQuiz.class);
				startActivity(i);
				finish();
			}
		});
		scoredialog.show();
	}
	
	/**
	 * Asks for the player's name, prefilled with the last name saved in preferences. The dialog
	 * cannot be cancelled.
	 */
	private void InputNameDialog()
	{
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setCancelable(false);
			final EditText text=new EditText(this);
			builder.setView(text);	
			settings=getSharedPreferences("MapServerQuiz", MODE_PRIVATE);
			String username=settings.getString("username",null);
			if(username!=null)
			{
				text.setText(username);
			}
			builder.setMessage("Enter your name");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					// The typed text is saved even when empty; an empty name then reopens this
					// dialog instead of storing a score.
					name=text.getText().toString();
					editor=settings.edit();
					editor.putString("username",name);
					editor.commit();
					if(name.length()<1)
					{
						Toast.makeText(FlagQuiz.this, "Enter the name", Toast.LENGTH_SHORT).show();
						InputNameDialog();
					}
					else
					{
						database=new Database(FlagQuiz.this);
						database.open();
						String scoreText=Integer.toString(Score);
						// The score is stored as text under the entered name before the score
						// dialog appears.
						database.insertflagquizscore(name, scoreText);
						database.close();
						ShowScoreDialog();
					}
				}
			});
			builder.show();
	}
	/**
	 * Keeps calling dismiss until the dialog reports that it is no longer showing.
	 */
	void dismissdialog() 
	{
		while(pdialog.isShowing())
		{
			pdialog.dismiss();
		}
	}
	// The answer sounds are let go with the screen.
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mpr.release();
		mpw.release();
	}
	/**
	 * Back opens a confirmation instead of leaving. Other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)
   	 	{
	 		android.app.AlertDialog.Builder confirm=new android.app.AlertDialog.Builder(FlagQuiz.this);
	 		confirm.setMessage("Do you want to return to the home screen?");
	 		confirm.setPositiveButton("YES", new DialogInterface.OnClickListener() 
	 		{	
                @Override
				public void onClick(DialogInterface arg0, int arg1)
                {
	 				try
	 				{
	 					// Before the first flag arrives there is no timer yet; the resulting
	 					// exception is caught so that finish still runs.
	 					counter.cancel();
	 				}
	 				catch(Exception e)
	 				{
	 					
	 				}
	 				finish();
				}
            });
            confirm.setNegativeButton("NO", new DialogInterface.OnClickListener()
            {
	 			@Override
	 			public void onClick(DialogInterface arg0, int arg1)
	 			{	 				
	 			}
            });
            confirm.show();
    		return false;
   		}
  	 	else
  	 	{
  	 		return super.onKeyDown(keyCode, event);
  	 	}
	}
    /**
     * Fires about every second over 71 s, which gives more ticks than the 61 that onTick needs for
     * one question, so onFinish is not what ends a question.
     */
    public class MyCount extends CountDownTimer
    {		
    	public MyCount(long millisInFuture, long countDownInterval) 
    	{
    		super(millisInFuture, countDownInterval);
    	}
    	public void onFinish()
    	{
    	}
    	public void onTick(long millisUntilFinished)
    	{	
    			// The countdown runs on time, not on the timer's own end. The first tick only
    			// drops 60 to 59 because the label already shows 01:00. Later ticks show 59 down
    			// to 1. Once time reaches 0, that tick sets time back to 60 and asks once for the
    			// next question; nextquestionhandler1 then replaces this timer when the flag is in.
    			if(time==0)
    			{
    				time=60;
    				nextquestionhandler.sendEmptyMessage(0);
    			}
    			else if(time==60)
    			{
    				time--;
    			}
    			else
    			{
    				if (time < 10)
    				{
    					timer.setText("Time: 00:0" + Integer.toString(time));
    				}
    				else
    				{
    					timer.setText("Time: 00:" + Integer.toString(time));
    				}
    				time--;
    			}
    	}
	}

	
 }
