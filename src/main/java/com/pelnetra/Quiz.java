/*
 * Shows a quiz menu whose two quiz buttons open the map or flag quiz, plus a shared menu bar that
 * switches to other screens. Each quiz button posts to showDialogHandler so a translucent loading
 * dialog appears on the main thread. It then starts a worker thread that launches the quiz and
 * posts to dismiss. Both handlers share the pdialog field, and the show message is always queued
 * before the worker starts, so it is handled before the dismiss message.
 */
package com.pelnetra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/**
 * pdialog is set only by showDialogHandler and read by both handlers, so only the main thread
 * touches it.
 */
public class Quiz extends Activity{
  private Dialog pdialog;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
  	setContentView(R.layout.quiz);
      super.onCreate(savedInstanceState);
      //Quiz buttons
      Button mapquiz = (Button) findViewById(R.id.mapquiz);
      Button flagquiz = (Button) findViewById(R.id.flagquiz);
      
      //Menu Buttons
      Button worldatlas = (Button) findViewById(R.id.worldatlas);
      Button utilities = (Button) findViewById(R.id.utilities);
      Button quiz = (Button) findViewById(R.id.quiz);
      Button dropapin = (Button) findViewById(R.id.dropapin);
      
      //Back button
      Button back = (Button) findViewById(R.id.back);
      back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Quiz.this.finish();
			}
		});
    
      utilities.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing before starting the next screen keeps this screen out of the back
				// stack.
				Quiz.this.finish();
				Intent intent = new Intent().setClass(Quiz.this, Utilities.class);
				startActivity(intent);
			}
		});
      
      worldatlas.setOnClickListener(new View.OnClickListener() {
  		public void onClick(View v) {
  			Quiz.this.finish();
			Intent intent = new Intent().setClass(Quiz.this, MapServerActivity.class);
			startActivity(intent);
  		}
  	});
          
      quiz.setOnClickListener(new View.OnClickListener() {
  		public void onClick(View v) {
  			Quiz.this.finish();
			// Re-tapping the current menu entry finishes this screen and opens a fresh copy.
			Intent intent = new Intent().setClass(Quiz.this, Quiz.class);
			startActivity(intent);
  		}
  	});
      
      dropapin.setOnClickListener(new View.OnClickListener() {
  		public void onClick(View v) {
  			Quiz.this.finish();
			Intent intent = new Intent().setClass(Quiz.this, DropPin.class);
			startActivity(intent);
  		}
  	});
      //End menu buttons   
      
      //Map "quiz" to the mapquiz button
      mapquiz.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sent from the UI thread before the worker exists, so this message is ahead of
				// the worker's dismiss message in the same queue.
				showDialogHandler.sendEmptyMessage(0);
			   	
			    new Thread(){
					        public void run(){
					        	Intent i = new Intent().setClass(Quiz.this, MapQuiz.class);
					        	startActivity(i);
					        	
					        	dismiss.sendEmptyMessage(0);
					        }
					    }.start();
				
			}
		});
     
         
      //Flag "quiz" to the flagquiz button
      flagquiz.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialogHandler.sendEmptyMessage(0);
		   	
			    new Thread(){
				        public void run(){
				        	Intent i = new Intent().setClass(Quiz.this, FlagQuiz.class);
				        	startActivity(i);
				        	
				        	dismiss.sendEmptyMessage(0);
				        }
				    }.start();
		      
			}
		});
  }
    
  /**
   * Created in a field initializer during construction, so this handler runs on the main thread
   * even though the worker posts to it.
   */
  Handler dismiss = new Handler () {
	    public void handleMessage(Message msg) {
	    	pdialog.dismiss();
	    }
	};
  
  Handler showDialogHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	// A second tap can come through before the first dismiss: that dialog goes first.
	    	if (pdialog != null) {
	    		pdialog.dismiss();
	    	}
	    	pdialog = new Dialog(Quiz.this, android.R.style.Theme_Translucent_NoTitleBar);
        pdialog.setCanceledOnTouchOutside(false);
        
        WindowManager.LayoutParams lp = pdialog.getWindow().getAttributes();
        // On a 480 by 800 display this gives x = 210 and y = 400.
        lp.x = getWindowManager().getDefaultDisplay().getWidth()/2 - 30;
        lp.y = getWindowManager().getDefaultDisplay().getHeight()/2;
	    // Leaves the content behind the dialog undimmed.
	    lp.dimAmount = 0.0f;
	    // Assignment replaces every earlier flag, and FLAG_NOT_TOUCH_MODAL passes touches outside
	    // the dialog to the window behind.
	    lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        
        pdialog.setContentView(R.layout.dialog);
        pdialog.setCancelable(true);
        pdialog.dismiss();
        
        pdialog.show();
	    }
	};
}
