/*
 * Runs a scrollable world-map screen where the user drops pins that carry a title, text and an
 * optional picture path, saved through Database, and taps existing pins to view or delete them.
 * The droppin button switches isdroppin between drop mode and info mode. Touches pass through a
 * GestureDetector: scrolls go to the CustomView's notifyScroll, and single taps either open the
 * add-pin dialog or search the pin lists. getimages reloads the parallel pin lists and count from
 * the database after every insert or delete and before every info-mode lookup. A picture is chosen
 * through startActivityForResult, and onActivityResult stores selectedImagePath for the next save.
 */
package com.pelnetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DropPin extends Activity implements GestureDetector.OnGestureListener {

	private CustomView droppinview;
	/**
	 * Map-space position of the pin being added: the view's scroll offset plus the tap position.
	 * The save button reads it when it writes the row.
	 */
	int pinlocationx,pinlocationy;
	int savedpinlocationx,savedpinlocationy;
	Bitmap map;
	Database db;
	private LinearLayout l1;
	/**
	 * Request code for the picture chooser; onActivityResult only handles results that carry this
	 * code.
	 */
	static int SELECT_PICTURE=2;
	private Button droppin;
	/**
	 * 0 in portrait and 1 in landscape; it is passed with every notifyScroll call so the view
	 * knows the current orientation.
	 */
	int checkmode;
	/**
	 * When true, a tap adds a pin; when false, a tap looks up existing pins.
	 */
	Boolean isdroppin =false;
	int k=0;
	private GestureDetector gestureScanner;
	private Dialog info;
	TextView imageurl1,helptext;
	ProgressDialog pdialog;
	Cursor cursor;
	Bitmap infobitmap;

	int i3;
	/**
	 * Row count from the last getimages query, equal to the size of each pin list; it bounds the
	 * lookup loop in onSingleTapUp.
	 */
	int count;
	String titletext;String informationtext;
	byte[] image1;
	Integer posxtext;Integer posytext;
	/**
	 * Parallel lists: index i of title, information, posx, posy and image together describe one
	 * stored pin.
	 */
	ArrayList<String> title;
	ArrayList<String> information;
	ArrayList<Integer> posx;
	ArrayList<Integer> posy;
	ArrayList<String> image;
	/**
	 * Set by onActivityResult, reset to null each time the add dialog opens, and passed to
	 * insertImage on save.
	 */
	String selectedImagePath;


	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// On rotation, recomputes checkmode and sends a (-5,-5) scroll so the view redraws under
		// the new mode.
		if( getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
			if(pdialog!=null) pdialog.dismiss();
			checkmode=0;
			droppinview.notifyScroll(-5,-5,checkmode);
			droppinview.invalidate();	


		}
		else if( getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
			if(pdialog!=null) pdialog.dismiss();
			checkmode=1;
			droppinview.notifyScroll(-5,-5,checkmode);
			droppinview.invalidate();	

		}

		super.onConfigurationChanged(newConfig);

	}





	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.droppin);

		helptext =(TextView)findViewById(R.id.helptext);
		droppinview = new CustomView(this,"droppin");


		// If the orientation is neither portrait nor landscape, checkmode keeps its default of 0.
		if( getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
			checkmode=0;

		}
		else if( getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
			checkmode=1;

		}



		db=new Database(this);
		gestureScanner = new GestureDetector(this);
		l1=(LinearLayout)this.findViewById(R.id.layout);
		map=BitmapFactory.decodeResource(getResources(),R.drawable.worldmap);
		l1.addView(droppinview);
		// Must run after db is created, because getimages opens it.
		getimages();

		droppin = (Button) findViewById(R.id.droppin);
		droppin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// Toggles between the two modes, updating the button label and the hint text so
				// they always match isdroppin.
				if(isdroppin){
					isdroppin=false;
					droppin.setText("Drop Pin");
					droppinview.invalidate();
					helptext.setText(" Tap on pin to get info ");
				}else{
					droppin.setText("Info");
					isdroppin=true;
					droppinview.invalidate();
					helptext.setText(" Tap on map to add info ");
				}


			}
		});

		final Button worldatlas = (Button) findViewById(R.id.worldatlas);
		final Button utilities=(Button)findViewById(R.id.utilities);
		final Button quiz=(Button)findViewById(R.id.quiz);
		final Button dropapin=(Button)findViewById(R.id.dropapin);
		final Button back = (Button) findViewById(R.id.back);



		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		utilities.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) { 
				// Each navigation button finishes this screen before starting the next, so screens
				// do not pile up on the back stack.
				finish();
				Intent intent = new Intent().setClass(DropPin.this,Utilities.class);
				startActivity(intent);
			}

		});

		worldatlas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				finish();
				Intent intent = new Intent().setClass(DropPin.this,MapServerActivity.class);
				startActivity(intent);
			}

		});

		quiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				finish();
				Intent intent = new Intent().setClass(DropPin.this,Quiz.class);
				startActivity(intent);
			}

		});


		dropapin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				finish();
				// Restarts this same screen with fresh state and a fresh pin list.
				Intent intent = new Intent().setClass(DropPin.this,DropPin.class);
				startActivity(intent);
			}

		});

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every touch action forces a redraw before the event goes to the gesture detector, which
		// decides scroll or tap.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {

		default:
			droppinview.invalidate();

			break;
		}
		return gestureScanner.onTouchEvent(ev);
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
	public void onLongPress(MotionEvent e){
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// GestureDetector reports distance as the previous position minus the current one, so the
		// signs are flipped. A finger moving 10 px right gives distanceX -10, and notifyScroll
		// receives 10.
		droppinview.notifyScroll(-distanceX,-distanceY,checkmode);
		droppinview.invalidate();

		droppinview.setSize(100,100);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(isdroppin){
			// Converts the tap to map coordinates. Example: scrollRectX 400 plus tap x 120 gives
			// pinlocationx 520.
			pinlocationx=(int) (droppinview.scrollRectX+e.getX());
			pinlocationy=(int) (droppinview.scrollRectY+ e.getY());
			droppinview.invalidate();
			// The pin was just set from this same sum, so the dialog opens for each tap made in
			// drop mode.
			if(pinlocationx>droppinview.scrollRectX+e.getX()-50 && pinlocationx<droppinview.scrollRectX+e.getX()+50)
			{
				if(pinlocationy>droppinview.scrollRectY+ e.getY()-50 && pinlocationy<droppinview.scrollRectY+ e.getY()+50)
				{
					info = new Dialog(DropPin.this, android.R.style.Theme_Translucent_NoTitleBar); //for hiding titlebar

					WindowManager.LayoutParams lp1 = info.getWindow().getAttributes();
					lp1.x = 15;
					lp1.y = 15;
					info.getWindow().setAttributes(lp1);
					info.setCanceledOnTouchOutside(false); //disable canceling on touch outside the dialog box
					info.setContentView(R.layout.addpininfo);
					RelativeLayout layout = (RelativeLayout) info.findViewById(R.id.RelativeLayout1);
					// Touching the dialog background hides the soft keyboard.
					layout.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {

							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(info.getCurrentFocus().getWindowToken(), 0);
							return true;
						}
					});
					final Button browse = (Button) info.findViewById(R.id.browse);
					final Button back =  (Button) info.findViewById(R.id.back);
					final EditText title=(EditText)info.findViewById(R.id.title);
					final EditText information=(EditText)info.findViewById(R.id.information);

					imageurl1 =  (TextView) info.findViewById(R.id.imageurl);
					// Cleared so that a pin saved without browsing stores a null image path rather
					// than the previous pin's path.
					selectedImagePath=null;

					final Button save = (Button) info.findViewById(R.id.save);

					back.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							info.dismiss();
						}
					});
					browse.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							// The chosen picture comes back in onActivityResult under
							// SELECT_PICTURE.
							startActivityForResult(Intent.createChooser(intent,"Select Picture"),SELECT_PICTURE);
						}
					});

					save.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Both text fields must be non-empty; otherwise a toast appears and
							// the dialog stays open.
							if(title.getText().toString().length()>0 && information.getText().toString().length()>0){
								info.dismiss();
								// The database is opened and closed around each insert.
								db.open();
								db.insertImage(title.getText().toString(),information.getText().toString(),pinlocationx,pinlocationy,selectedImagePath);
								selectedImagePath="";
								db.close();
								isdroppin=false;
								droppin.setText("Drop Pin");
								helptext.setText(" Tap on pin to get info ");
								// Reloading adds the new pin to the lists used for drawing and
								// lookup, and leaves the screen in info mode.
								getimages();
								droppinview.invalidate();


							}else{
								Toast.makeText(DropPin.this, "Please enter the text", Toast.LENGTH_SHORT).show();
							}
						}
					});
					info.setCancelable(true);
					info.show();

				}
			}
		}else{
			// Reloads first so the search runs on the current database rows.
			getimages();
			for(i3=0;i3<count;i3++){
				// Hit test uses an open box of 50 px on each side. Example: for a pin at
				// (520,300), a map tap at (560,330) matches, but (570,300) does not, because 570
				// is not below 570.
				if((droppinview.scrollRectX+e.getX())>posx.get(i3)-50 && (droppinview.scrollRectX+e.getX())<posx.get(i3)+50)
				{
					if((droppinview.scrollRectY+ e.getY())>posy.get(i3)-50 && (droppinview.scrollRectY+ e.getY())<posy.get(i3)+50)
					{
						titletext=title.get(i3);
						informationtext=information.get(i3);
						posxtext=posx.get(i3);
						posytext=posy.get(i3);
						// Scales the stored picture to fit within 250x300 before it is shown.
						// Every pin inside the box gets its own dialog, because the loop does not
						// stop at the first match.
						infobitmap = ShrinkBitmap(image.get(i3),250,300);
						System.out.println("image" +image.get(i3));
						System.out.println("infobitmappp" +infobitmap);
						// The detail dialog is built at once in showinfohandler, which reads the
						// fields set just above before the next matching pin overwrites them.
						showinfohandler.dispatchMessage(showinfohandler.obtainMessage(0));
					}
				}
			}
		}

		return true;
	}


	Bitmap ShrinkBitmap(String file, int width, int height){

		// Two-pass decode: the first pass reads only the image size, and the second decodes with a
		// sample size chosen from that size.
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, bmpFactoryOptions);

		// Ratios are rounded up so the result fits. Example: a 600x400 file gives heightRatio
		// ceil(400/300)=2 and widthRatio ceil(600/250)=3. The larger value, 3, becomes
		// inSampleSize.
		int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)height);
		int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)width);

		// If both ratios are 1 or less, inSampleSize keeps its default and the image decodes at
		// full size.
		if (heightRatio > 1 || widthRatio > 1)
		{
			if (heightRatio > widthRatio)
			{
				bmpFactoryOptions.inSampleSize = heightRatio;
			} else {
				bmpFactoryOptions.inSampleSize = widthRatio; 
			}
		}

		bmpFactoryOptions.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file, bmpFactoryOptions);
	}

	/**
	 * Shows the pin held in titletext, informationtext, infobitmap, posxtext and posytext. These
	 * must be set before the message is handled; each dialog keeps its own pin's position.
	 */
	private Handler showinfohandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			final Dialog info = new Dialog(DropPin.this, android.R.style.Theme_NoTitleBar); //for hiding titlebar
			// The position is turned into strings now, so this dialog's delete button removes the
			// pin it shows even if the fields change later.
			final String x=Integer.toString(posxtext), y=Integer.toString(posytext);

			WindowManager.LayoutParams lp1 = info.getWindow().getAttributes();
			lp1.x = 15;
			lp1.y = 25;
			info.getWindow().setAttributes(lp1);
			info.setCanceledOnTouchOutside(false); //disable canceling on touch outside the dialog box
			info.setContentView(R.layout.showpininfo);
			final Button ok = (Button) info.findViewById(R.id.ok);
			final Button back =  (Button) info.findViewById(R.id.back);
			final Button delete =  (Button) info.findViewById(R.id.delete);
			final TextView title=(TextView)info.findViewById(R.id.title);
			final TextView information=(TextView)info.findViewById(R.id.information);
			final ImageView image =  (ImageView) info.findViewById(R.id.image);
			information.setText("Information: " +informationtext);
			image.setImageBitmap(infobitmap);
			title.setText("Title: " +titletext);


			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					info.dismiss();
					db.open();
					// Rows are matched by position strings; afterwards the lists are reloaded and
					// the view redrawn so the pin disappears.
					db.deletebyposition(x, y);
					db.close();
					getimages();
					droppinview.invalidate();
				}
			});


			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					info.dismiss();
				}
			});


			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

						info.dismiss();
				
				}
			});

			info.setCancelable(true);
			info.show();



		}
	};

	
	void dismissdialog(){
		// Keeps calling dismiss until the dialog reports that it is no longer showing.
		while(pdialog.isShowing()){
			try{
				pdialog.dismiss();
			}catch(Exception e){
				e.printStackTrace();

			}
		}

	}


	private byte[] getBitmapAsByteArray(Bitmap bitmap) {
		// Allocates four bytes per pixel and copies raw pixels, not an encoded image. Example: a
		// 100x50 bitmap gives a 20000-byte array.
		int w= bitmap.getWidth(),h = bitmap.getHeight();
		ByteBuffer byteBuffer = ByteBuffer.allocate(w*h*4);
		bitmap.copyPixelsToBuffer(byteBuffer);
		return byteBuffer.array();
	}


	/**
	 * Resolves a content URI to the file path in the MediaStore DATA column of its first row, or
	 * null when the provider gives no such column or row.
	 */
	public String getPath(Uri uri) {
		String[] projection = {MediaStore.Images.Media.DATA};
		// managedQuery ties the cursor to this activity's lifecycle. Missing column or empty
		// result returns null.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if(cursor==null) return null;
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if(column_index<0 || !cursor.moveToFirst()) return null;
		return cursor.getString(column_index);
	}


	private void getimages(){
		try{
			// New lists on each call, so entries from a previous load never remain.
			title=new ArrayList<String>();
			information=new ArrayList<String>();
			posx=new ArrayList<Integer>();
			posy=new ArrayList<Integer>();
			image=new ArrayList<String>();


			db.open();
			cursor=db.getimage();
			count=cursor.getCount();
			System.out.println("count "+count);
			while(cursor.moveToNext()){

				// Reads the pin columns by position: 0 title, 1 information, 2 x, 3 y, 4 image
				// path.
				title.add(cursor.getString(0));
				information.add(cursor.getString(1));
				posx.add(cursor.getInt(2));
				posy.add(cursor.getInt(3));
				image.add(cursor.getString(4));

			}
			cursor.close();
			db.close();
		}catch(SQLException sqlException){
			sqlException.printStackTrace();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean status;

		// The back key shows a confirmation dialog, and only YES finishes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {


			//show confirmation dialog box
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Back to home screen?");
			builder.setPositiveButton("YES",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					finish();
				}
			});

			builder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	}
			});
			builder.show();
			status = false;
		}else{
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{if (resultCode == Activity.RESULT_OK) {
		if (requestCode == SELECT_PICTURE) {
			Uri selectedImageUri = data.getData();
			// The path is shown in the open add-pin dialog and is kept for its save button.
			selectedImagePath = getPath(selectedImageUri);
            System.out.println("pathhh"+selectedImagePath);
			imageurl1.setText(selectedImagePath);
            Bitmap image=BitmapFactory.decodeFile(selectedImagePath);
			image1=null;
			// The decoded bitmap is converted only when decoding succeeded, so image1 stays null
			// for a path that does not decode.
			if(image!=null) image1=getBitmapAsByteArray(image);
			
		}
	}}
}
