/*
 * A currency converter screen: a background thread loads currency names from a local SQLite table,
 * then the dismissdialog handler binds them to the "from" spinner, and the "to" spinner gets a
 * list without the currently chosen source. Pressing convert takes the first three characters of
 * each selection as codes, fetches a page on a worker thread into xml, and posts to getcurrency,
 * which cuts the converted value out of that text on the UI thread. A configuration change
 * rebuilds the layout through start(), then restores the selections, amount and result onto the
 * new widgets.
 */
package com.pelnetra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;

  public class Currency extends Activity {
      /**
       * start() reassigns these view fields each time it inflates the layout, so listeners and
       * handlers always act on the current widgets.
       */
      private Spinner from, to;
      private ArrayAdapter<String> adapter, adapter1;
      private TextView output;
      private ArrayList<String> currency = new ArrayList<String>();
      private EditText amount;
      private ProgressDialog pdialog;
      private String fromcurr= "", tocurr = "", xml="";
	  /**
	   * id is the "from" position that dismissdialog selects, starting at 85. id1 is the "to"
	   * position; while it is 0, onItemSelected leaves the "to" adapter unset.
	   */
	  private int id = 85, id1;
	  
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
		  // A null "to" adapter means no destination list has been shown yet, so the default
		  // source position is kept.
		  if(to.getAdapter()== null){
			  id = 85;
		  }else {
			  id = (int) from.getSelectedItemId();
		  }
		  // Only a nonzero position is recorded, because dismissdialog treats 0 as "no destination
		  // chosen".
		  if(to.getSelectedItemId()!=0) {			  
			  id1 = (int) to.getSelectedItemId();

		  }
		  // The text is read before start() replaces the views, otherwise it would be lost with
		  // the old widgets.
		  String amounts = amount.getText().toString();
		  String out = "";
		  if(!output.getText().equals("")){
			  out = output.getText().toString();
		  }
		  
		  if(pdialog.isShowing()){
			  pdialog.dismiss();
		  }
		  
          // start() calls setContentView again. Posting to dismissdialog then re-attaches the
          // adapters, selections and listeners to the new spinners.
          start();	         
          output.setText(out);
          amount.setText(amounts);
          dismissdialog.sendEmptyMessage(0);
		  super.onConfigurationChanged(newConfig);
		}
      
      @Override
      protected void onCreate(Bundle savedInstanceState) {
    	  super.onCreate(savedInstanceState);
    	    // start() must run first so that from, to, output and amount exist before anything
    	    // else uses them.
    	    start();
    	    currency.clear();
    		pdialog = ProgressDialog.show(Currency.this, "", "Please wait..",
			         true);
      		pdialog.setCancelable(true);
      		// The query runs off the UI thread. adapter wraps this same list, so rows added here
      		// appear once dismissdialog binds it to the spinner.
      		Thread dropdownlist = new Thread() {
				public void run() {
  		    	//Get list of currencies
					try {
						SQLiteDatabase db = openDataBase();
					  	  Cursor c = db.rawQuery("Select currency from Currency order by currency asc",null);
					  	    while(c.moveToNext())
					  	    {
					  	        currency.add(c.getString(0));
					  	    }
					  	    c.close();
					  	   db.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
  		     dismissdialog.sendEmptyMessage(0);	    	    
  			}
  	    };
  	    dropdownlist.start();
  		  RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayout);
    		// Touching the background hides the soft keyboard. Returning true consumes the touch.
    		layout.setOnTouchListener(new View.OnTouchListener() {
    			
    			public boolean onTouch(View arg0, MotionEvent arg1) {
    				InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    				if (imm != null && imm.isActive()) { 
    					imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
    				}  
    				return true;
    			}
    		});
    	    adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, currency);
    	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	      };
      
      private void start(){
    	    setContentView(R.layout.currency);
    	    from = (Spinner)findViewById(R.id.from);
    	    to =(Spinner)findViewById(R.id.to);
    	    Button convert=(Button)findViewById(R.id.convert);
    	    output = (TextView)findViewById(R.id.output);
    	    amount = (EditText)findViewById(R.id.amount);
            Button back = (Button) findViewById(R.id.back);
    	    
    		 back.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View arg0) {
        			Currency.this.finish();
        		}
        	});  
    		 convert.setOnClickListener(clickListener); 

      }
      
      View.OnClickListener clickListener = new View.OnClickListener() {
    		public void onClick(View v) {
        		// The "to" spinner has no adapter until it is touched or a position is restored,
        		// so conversion is refused until then.
        		if(to.getAdapter()==null){
        			Toast.makeText(Currency.this, "Please select currency to convert.", Toast.LENGTH_SHORT).show();
        		}else {
        			pdialog = ProgressDialog.show(Currency.this, "", "Please wait..",
        			         true);
            		pdialog.setCancelable(true);
        		String fromItem =from.getSelectedItem().toString();
        		String toItem =to.getSelectedItem().toString();
        		// The first three characters are taken as the code. For example, an entry starting
        		// "EUR" gives "EUR". An entry shorter than three characters throws here.
        		fromcurr = fromItem.substring(0, 3);
       	        tocurr = toItem.substring(0, 3);
        		
        		// An empty amount becomes "1", so the request always carries a number.
        		if(amount.getText().toString().equals("")){
            		amount.setText("1");
            	}
            	final HttpConnection connection = new HttpConnection();
            	Thread track = new Thread() {
          		  public void run() {
          			  	try{
          					// The URL is the string resource followed directly by
          					// "a=<amount>&from=<code>&to=<code>", so the resource must already end
          					// where a query can begin.
          					InputStream in = connection.OpenHttpConnection(getResources().getString(R.string.currencyurl)+"a="+amount.getText()+"&from="+fromcurr+"&to="+tocurr);
          					 xml = connection.convertStreamToString(in);
          			         getcurrency.sendEmptyMessage(0);	            	    
          			  	} catch (UnknownHostException e) {
          			  		pdialog.dismiss();
            				updateError.sendEmptyMessage(0);
            				e.printStackTrace();
          				} catch (Exception e) {
          					pdialog.dismiss();
            				updateError.sendEmptyMessage(0);
          					e.printStackTrace();
          				}  
          			}            			
          	};
          	track.start();
        	}
    		
    	}
      };      
      
      private Handler dismissdialog = new Handler() {
  		@Override
  		public void handleMessage(Message m) {
  			pdialog.dismiss();
  			from.setAdapter(adapter);
  			from.setSelection(id);
  	        from.setPrompt("Select Currency");
  			// currency1 is reused across selections and rebuilt each time from the full list.
  			final ArrayList<String> currency1 = new ArrayList<String>();
  			from.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

  				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
  						long arg3) {
  					currency1.clear();
  					currency1.addAll(currency);
  					// Removal is by value. With [A, B, C] and position 1 selected, the destination
  					// list becomes [A, C], so its positions no longer line up with the source
  					// list.
  					currency1.remove(currency.get(arg2));
  					adapter1 = new ArrayAdapter<String>(Currency.this, android.R.layout.simple_spinner_item, currency1);
  				    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  				    to.setPrompt("Select Currency");
  				    // Without a restored id1, the adapter is first attached by the touch listener
  				    // below.
  				    if(id1!=0) {
  				    	to.setAdapter(adapter1);
  				    	to.setSelection(id1);
  				    }
  				}

  				public void onNothingSelected(AdapterView<?> arg0) {
  				}
  				
  			});
  			
  			to.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View arg0, MotionEvent arg1) {
					to.setAdapter(adapter1);
					 to.setPrompt("Select Currency");
					// Returning false lets the spinner still handle the touch and open its
					// dropdown.
					return false;
				}
			});
  			
  		}
  	};
      
  	private Handler getcurrency = new Handler() {
	    	@Override
	    	public void handleMessage(Message m) {
	    		pdialog.dismiss();
	    		String convertedcurrency="";
	    		try {
	    		int start = xml.indexOf("<span class=bld>");
	    		// "<span class=bld>" is 16 characters with '>' at index 15, so start + 15 + 1
	    		// points just past the marker. For example, "<span class=bld>0.92</span>" yields
	    		// "0.92".
	    		int startlocal = "<span class=bld>".indexOf(">");
	    		// end is the first closing span anywhere in xml.
	    		int end = xml.indexOf("</span>");
	    		if(start == -1) {
	    			Toast.makeText(Currency.this, "No conversion is available", Toast.LENGTH_SHORT).show();
	    		}
				convertedcurrency = xml.substring(start + startlocal +1, end);

	    		output.setText(amount.getText() +" " +fromcurr+ " = "+convertedcurrency);
				} catch (Exception e) {
					Toast.makeText(Currency.this, "No conversion is available", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
	    	}
	    }; 
	    
	    private Handler updateError = new Handler() {
    		@Override
    		public void handleMessage(Message m) {
    			Toast toast = Toast.makeText(Currency.this, "Internet connection not available. Please check 3G, Wi-Fi Status", Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    			toast.setDuration(Toast.LENGTH_LONG);
    			toast.show();
    		}
    	};
    	
    	private SQLiteDatabase openDataBase() 
    	{ 
    		DataBaseHelper myDbHelper = null;
    		try {
    	 	myDbHelper = new DataBaseHelper(Currency.this);
    	 	myDbHelper.createDataBase();
    	 	 return myDbHelper.openDataBase(); 
    	 }catch(Exception e){
    	 	// Every failure while creating or opening becomes an unchecked Error, which stops the
    	 	// caller instead of returning a null database.
    	 	myDbHelper.close();
    	 	throw new Error("Unable to create database");	
    	 }
    	}   
    	
}
