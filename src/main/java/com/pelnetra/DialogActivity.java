/*
 * Runs a two-level picker in a dialog-style activity. It first lists continents read from a local
 * SQLite database, then lists the countries of a tapped continent, each with a flag and map and
 * info buttons. onCreate opens the database and fills the first list. displayList runs a query
 * into the shared listofCountries, and into zoomlevels at the first level, then posts a message;
 * the handler sets the title and map image and attaches a new adapter. Row taps raise listlevel,
 * which both the handler and getView read to decide what to draw. The map buttons return a search
 * URL to the caller through setResult, and the info button opens InformationDialogActivity.
 */
package com.pelnetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Shows continents first (listlevel 0) and then the countries of the chosen continent (listlevel
 * 1). It hands a map URL back through setResult with RESULT_FIRST_USER for a continent or
 * RESULT_OK for a country.
 */
public class DialogActivity extends  Activity
{
	/**
	 * Area treated as the dialog's visible part. It is set only for portrait or landscape, so it
	 * stays null for any other orientation value.
	 */
	Region dialogRegion;
    private SQLiteDatabase db = null;  
	private DataBaseHelper  myDbHelper; 
	private Cursor cursor =null;
	/**
	 * Continent tapped at the first level; the map handlers overwrite it with a %20-encoded value
	 * or a country name just before finishing.
	 */
	private String selectedContinent="";
	/**
	 * Parallel to values: the two-argument displayList fills both from one facts row, and both are
	 * passed to InformationDialogActivity and put into the RESULT_OK bundle.
	 */
	private ArrayList<String> column_name= new ArrayList<String>();
	private ArrayList<String> values= new ArrayList<String>();
	/**
	 * Copied from zoomlevels when a continent is tapped and returned with RESULT_FIRST_USER.
	 */
	private int zoom_level;
	/**
	 * ZOOMLEVEL of each continent in the same order as the continent names, so one row position
	 * indexes both lists; only the level-0 query in onCreate appends to it.
	 */
	private ArrayList<Integer> zoomlevels= new ArrayList<Integer>();
	/**
	 * Is 0 while continents are shown and 1 while countries are shown; a row tap increments it,
	 * and at 2 the tap either finishes or steps back to 1.
	 */
	private int listlevel;
	/**
	 * Backing list of the adapter: continent names at level 0 and country names at level 1.
	 */
	private ArrayList<String> listofCountries = new ArrayList<String>();
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		// The landscape rectangle swaps the portrait x and y bounds, e.g. portrait spans x 20..280
		// and y 70..340.
		if(getResources().getConfiguration().orientation==Configuration.
				ORIENTATION_PORTRAIT)
		{
			dialogRegion = new Region(20,70,280,340);
		}
		else if(getResources().getConfiguration().orientation==Configuration.
				ORIENTATION_LANDSCAPE)
		{
			dialogRegion = new Region(70,20,340,280);
		}
		  // Any failure while creating or opening the database closes the helper and throws Error,
		  // which ends the app rather than showing an empty list.
		  try 
	       {
	       	myDbHelper = new DataBaseHelper(this); 
	       	myDbHelper.createDataBase();	    	    	 	
	        db = myDbHelper.openDataBase();
	        } 
	        catch (Exception e) 
	        {	        	
	    	myDbHelper.close();
	        throw new Error("Unable to create database");          
	        }
	       // The query must select ZOOMLEVEL because displayList reads that column while listlevel
	       // is 0.
	       listlevel=0;
	       displayList("Select NAME,ZOOMLEVEL from Continents");
		
	}
    /**
     * Runs after displayList posts a message and rebuilds the title, the map image and the adapter
     * from listlevel, selectedContinent and listofCountries.
     */
    Handler handler = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{
			String titletext = "";
			String layername="";
			TextView t = (TextView) findViewById(R.id.text);
			ImageView map=(ImageView)findViewById(R.id.map);
			if(listlevel==0)
			{
				titletext="Continents";
				layername="Continent_Boundary";
			}
			else if(listlevel==1)
			{
				// Exact name match: a continent not among these six leaves the map image
				// unchanged.
				if(selectedContinent.equals("Africa"))
				{
					map.setImageResource(R.drawable.africa);
				}
				else if(selectedContinent.equals("Asia"))
				{
					map.setImageResource(R.drawable.asia);
				}
				else if(selectedContinent.equals("Europe"))
				{
					map.setImageResource(R.drawable.europe);
				}
				else if(selectedContinent.equals("Australia"))
				{
					map.setImageResource(R.drawable.australiac);
				} 
				else if(selectedContinent.equals("North America"))
				{
					map.setImageResource(R.drawable.north_america);
				} 
				else if(selectedContinent.equals("South America"))
				{
					map.setImageResource(R.drawable.south_america);
				}
				titletext=selectedContinent;
				layername="Country_Boundary";
			}
			t.setText(titletext);
            ListView list=(ListView) findViewById(R.id.list);
    	    // A new adapter is built for each message, so its letter index matches the list as it
    	    // is now.
    	    MyIndexerAdapter<String> adapter = new MyIndexerAdapter<String>(
    	    		getApplicationContext(),R.layout.row,listofCountries,layername," ");
    	    adapter.setNotifyOnChange(true);
            adapter.notifyDataSetChanged();
			list.setAdapter(adapter);
		}    	
    };
    /**
     * Replaces listofCountries with the NAME column of every row. At level 0 zoomlevels gets each
     * row's ZOOMLEVEL in the same order.
     */
    private void displayList(String sql)
    {
    	// Cleared before the query, so the new rows replace the old ones instead of being
    	// appended.
    	listofCountries.clear();
	    try
	    {
	      cursor = db.rawQuery(sql, null);
	      if(cursor!=null) 
	  	  {
	  	  // Reads getCount rows, moving forward one row per pass; six continents, for example,
	  	  // yield six names and six zoom levels.
	  	  cursor.moveToFirst();
	  	  System.out.println("number of rows returned = "+cursor.getCount());
	  	  if(cursor.getCount()>0)
	  	  {
	  	  for(int i=0;i<cursor.getCount();i++)
	  	  {
	  		String continent = cursor.getString(cursor.getColumnIndex("NAME"));
	  		// Only the continent query has ZOOMLEVEL; the country query selects only NAME.
	  		if(listlevel==0)
	  		{
	  			zoomlevels.add(cursor.getInt(cursor.getColumnIndex("ZOOMLEVEL")));
	  		}
	  		listofCountries.add(continent);
	  		cursor.moveToNext();
	  		} 
	  		}
	      // Posted even when the query returns no rows, so the handler then shows the title over
	      // an empty list.
	      Message m = Message.obtain();
	      Bundle b = new Bundle();
	      b.putInt("ZOOMLEVEL",zoom_level);
	      m.setData(b);
	      handler.sendMessage(m);
	  	  }
	      cursor.close();
	       } catch(Exception e) 
	      {
	       e.printStackTrace();
	      }	    	    
    }
    private void displayList(String sql,String country_name)
	    {
		    try
		    {
		    // Keeps only the first row: each pass moves back to the first row and takes column i's
		    // name and string value. A five-column row, for example, gives five name/value pairs.
		    column_name.clear();
		    values.clear();
		      cursor = null;
		      cursor = db.rawQuery(sql, null);
		      if(cursor!=null) 
		  	  {
		  	  System.out.println("number of Columns returned = "+cursor.getColumnCount());
		  	  if(cursor.getColumnCount()>0)
		  	  {
		  	  for(int i=0;i<cursor.getColumnCount();i++)
		  	  {		  		
		  		cursor.moveToFirst();
		    	column_name.add(cursor.getColumnName(i));
		    	values.add(cursor.getString(i));
		  		cursor.moveToNext();
		  		} 
		  		}
		  	  }
		      cursor.close();
		      // Closes the database before leaving. The info screen is started even if the query
		      // threw, in which case both lists are empty.
		      db.close();
		       } catch(Exception e) 
		      {
		       e.printStackTrace();
		      }
		     // Finishing first means Back from the info screen does not return to this picker.
		     DialogActivity.this.finish();
	 		 Intent intent=new Intent().setClass(DialogActivity.this,InformationDialogActivity.class); 
 	    	 Bundle b=new Bundle();
 	    	 b.putStringArrayList("column_name",column_name);
 	    	 b.putStringArrayList("values",values);
 	    	 b.putString("selectedCountry", country_name);
 	    	 intent.putExtras(b);
	    	 startActivity(intent);
	    }
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// ACTION_MASK strips the pointer-index bits so multi-touch downs still match ACTION_DOWN.
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch(action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// a touch outside the dialog area closes it
			if (!dialogRegion.contains(x,y))
				finish();
			break;		
		}
		// Returning true consumes every touch that reaches the activity.
		return true;
	}
	/**
	 * ArrayAdapter over the shared list that also gives first-letter sections for fast scrolling,
	 * and builds each row with click handlers that depend on listlevel.
	 */
	class MyIndexerAdapter<T> extends ArrayAdapter<String> implements SectionIndexer
	{
	    HashMap<String, Integer> alphaIndexer;
	    String[] sections;
	    ArrayList<String> list;
	    int textViewResourceId;
	    String layername,type;
	    Flags iFlag = new Flags();
	    public MyIndexerAdapter(Context context, int textViewResourceId,
	                           ArrayList<String> objects,String layername,String type) {
	        super(context, textViewResourceId, objects);
	        list=objects;
	        this.layername=layername;
	        this.type=type;
	        this.textViewResourceId=textViewResourceId;

	        alphaIndexer = new HashMap<String, Integer>();
	        int size = list.size();

	        // Walking from the end lets later put calls overwrite with smaller indexes, so each
	        // letter maps to its first row. For ["Chad","Congo"], i=1 stores C→1 and then i=0
	        // stores C→0.
	        for (int i=size-1; i>=0; i--) {
	            String element = list.get(i);
	            // We store the first letter of the word, and its index.
	            alphaIndexer.put(element.substring(0, 1), i);
	        }

	        Set<String> keys = alphaIndexer.keySet(); // set of letters
	        Iterator<String> it = keys.iterator();
	        ArrayList<String> keyList = new ArrayList<String>();

	        while (it.hasNext())
	        {
	            String key = it.next();
	            keyList.add(key);
	        }

	        // Sorting makes section i the i-th letter alphabetically, which is the index
	        // getPositionForSection uses.
	        Collections.sort(keyList);

	        sections = new String[keyList.size()]; // simple conversion to an array
	        keyList.toArray(sections);
	    }

	    /**
	     * Gives the first row whose name starts with that section's letter.
	     */
	    public int getPositionForSection(int section) {
	        String letter = sections[section];
	        return alphaIndexer.get(letter);
	    }

	    public int getSectionForPosition(int position) {
	        Log.v("getSectionForPosition", "called");
	        return 0;
	    }

	    public Object[] getSections() {
	        return sections; // to string will be called to display the letter
	    }
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent)
	    {
	    	// A new row is inflated on every call, and its listeners capture this row's final
	    	// position.
	    	LayoutInflater inflater = getLayoutInflater();
			  View rowview = inflater.inflate(textViewResourceId, null,true);
		      TextView rowtext = (TextView) rowview.findViewById(R.id.row);
		      if(listlevel==1)
		      {
		    	  // At the country level, position 0 is shown as the continent-map entry instead
		    	  // of its name.
		    	  if(position==0)
		    	  {
		    		  rowtext.setText("View Continent map");
		    	  }
		    	  else
		    	  {
			    	  rowtext.setText(list.get(position));	
			    	  ImageView imageView = (ImageView) rowview.findViewById(R.id.legendimage);
		    	      imageView.setVisibility(View.VISIBLE);
		    	      if(selectedContinent.equals("Africa")){
			    	      // The flag arrays are indexed by list position, so they must follow the
			    	      // ORDER BY NAME order of the country query.
			    	      imageView.setImageResource(iFlag.Africa[position]);
			    	  } 
		    	      if(selectedContinent.equals("Asia"))
			    	  {
			    		  imageView.setImageResource(iFlag.Asia[position]);
			    	  } 
		    	      else if(selectedContinent.equals("Europe"))
			    	  {
			    		  imageView.setImageResource(iFlag.Europe[position]);
			    	  } 
		    	      else if(selectedContinent.equals("North America"))
			    	  {
			    		  imageView.setImageResource(iFlag.NorthAmerica[position]);
			    	  } 
		    	      else if(selectedContinent.equals("South America"))
			    	  {
			    		  imageView.setImageResource(iFlag.SouthAmerica[position]);
			    	  } 
		    	      else if(selectedContinent.equals("Australia"))
			    	  {
			    		  imageView.setImageResource(iFlag.Australia[position]);
			    	  } 
				      ImageView imageView_next = (ImageView) rowview.findViewById(R.id.nextlevel);
		    	      imageView_next.setVisibility(View.GONE);
		    	      Button getmap=(Button)rowview.findViewById(R.id.getmap);
		    	      getmap.setVisibility(View.VISIBLE);
		    	      Button getinfo=(Button)rowview.findViewById(R.id.getinfo);
		    	      getinfo.setVisibility(View.VISIBLE);
		    	      getmap.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							if(position==0)
		    		  		{
			    		  		if(selectedContinent.contains(" "))
			       				{
			       					selectedContinent=selectedContinent.replace(" ", "%20");
			       				}
								String url=getResources().getString(R.string.imageurl)+"CMD=SEARCHTEXT&string="+selectedContinent+"&LAYER_NAME=Continent_Boundary";
								Intent intent = new Intent();
								Bundle b = new Bundle();
								b.putString("url", url);
								b.putInt("zoom_level", zoom_level);
								intent.putExtras(b);
								setResult(RESULT_FIRST_USER, intent);		
								finish();
								db.close();
		    		  		}
							else
							{
								// Spaces become %20 for the URL, e.g. "South Africa" becomes
								// "South%20Africa", and layername here is the country layer the
								// handler passed in.
								selectedContinent=listofCountries.get(position);
			    		  		if(selectedContinent.contains(" "))
			       				{
			       					selectedContinent=selectedContinent.replace(" ", "%20");
			       				}
			    		  		String url=getResources().getString(R.string.imageurl)+"CMD=SEARCHTEXT&string="+selectedContinent+"&LAYER_NAME="+layername;
			    		  		Intent intent = new Intent();
			    		  		Bundle b = new Bundle();
			    		  		b.putString("url", url);
			    		  		b.putString("countryname", listofCountries.get(position));
			    		  		b.putStringArrayList("column_name",column_name);
				    	    	b.putStringArrayList("values",values);
			    		  		intent.putExtras(b);
		    		  			setResult(RESULT_OK, intent);		
					  			finish();
					  			db.close();
							}
						}
					});
		    	      // Looks up the facts row by the country name in double quotes; displayList
		    	      // then finishes this activity and opens the info screen.
		    	      getinfo.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							System.out.println("22222222222222");
							displayList("SELECT * FROM International_facts where NAME=\""+listofCountries.get(position)+"\"",
    	    	    			    	listofCountries.get(position));
						}
					});
		    	   
		    	  }
		      }
		      else
		      {
		    	  rowtext.setText(list.get(position));
			      ImageView b = (ImageView) rowview.findViewById(R.id.nextlevel);
	    	      b.setVisibility(View.VISIBLE);
		      }
	          // Row tap: at level 0 it loads the tapped continent's countries sorted by name. At
	          // level 1, position 0 returns the continent map; other rows step the level back to
	          // 1, so country rows act only through their buttons.
	          rowview.setOnClickListener(new OnClickListener() {
				
				public void onClick(View arg0) 
				{
					listlevel++;
					if(listlevel==1)
					{
						selectedContinent=listofCountries.get(position);
						// Taken from the same position as the continent name, since zoomlevels
						// runs parallel to the continent list.
						zoom_level=zoomlevels.get(position);
						displayList("SELECT DISTINCT NAME FROM Countries where CONTINENT='"+selectedContinent+"' ORDER BY NAME ASC");
					}
					else if(listlevel==2)
					{
						if(position==0)
			    		{
		    		  		
		    		  		if(selectedContinent.contains(" "))
		       				{
		       					selectedContinent=selectedContinent.replace(" ", "%20");
		       				}
							// Spaces become %20, e.g. "North America" becomes "North%20America";
							// the result goes back with RESULT_FIRST_USER together with
							// zoom_level.
							String url=getResources().getString(R.string.imageurl)+"CMD=SEARCHTEXT&string="+selectedContinent+"&LAYER_NAME=Continent_Boundary";
							Intent intent = new Intent();
							Bundle b = new Bundle();
							b.putString("url", url);
							b.putInt("zoom_level", zoom_level);
							intent.putExtras(b);
							setResult(RESULT_FIRST_USER, intent);		
							finish();
							db.close();
			    		}
						else
							listlevel--;
					}
					
				 }
			});
	          return rowview;
	            }

	}
}
