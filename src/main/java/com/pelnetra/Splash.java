/*
 * Shows a splash image stretched over the whole display, then after 2000 ms opens Main for a
 * result through a delayed post on handler. Whatever Main returns, the splash finishes, so it does
 * not stay behind Main. Pressing Back during the wait removes the pending post, so Main never
 * opens.
 */
package com.pelnetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

public class Splash extends Activity {

	private LinearLayout splashLayout;
	private final int OPENING_MAIN = 2;
	/**
	 * Holds the delayed launch, and onKeyDown needs this same instance to cancel it.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		splashLayout = new LinearLayout(this);
		ImageView i = new ImageView(this);
		int displayWidth = 0;
		int displayHeight = 0;
		WindowManager mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		displayWidth = mWinMgr.getDefaultDisplay().getWidth();
		displayHeight = mWinMgr.getDefaultDisplay().getHeight();

		// Picks one of two images by size: 240x320 or 320x480 gives splash320, 480x800 gives
		// splash480 through the width test, and 320x533 falls through to splash480.
		if (displayWidth <= 240 && displayHeight <= 400)// QVGA
			i.setImageResource(R.drawable.splash320);
		else if (displayWidth == 320 && displayHeight == 480) // HVGA
			i.setImageResource(R.drawable.splash320);
		else if (displayWidth == 320 && displayHeight == 240)
			i.setImageResource(R.drawable.splash320);
		else if (displayWidth >= 480)
			i.setImageResource(R.drawable.splash480);
		else if (displayWidth == 320)
			i.setImageResource(R.drawable.splash480);
		else
			i.setImageResource(R.drawable.splash480);
		// Sized to the display in pixels. FIT_XY stretches the image to that size without keeping
		// the aspect ratio.
		i.setLayoutParams(new Gallery.LayoutParams(displayWidth, displayHeight));
		i.setScaleType(ScaleType.FIT_XY);

		splashLayout.addView(i);
		setContentView(splashLayout);
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {

				Intent intent = new Intent().setClass(Splash.this, Main.class);

				startActivityForResult(intent, OPENING_MAIN);
			}
		}, 2000);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		// Both branches finish, and any other request code is ignored.
		case OPENING_MAIN:
			if (resultCode == RESULT_OK) {
				finish();
			} else {
				finish();
			}
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Back closes the splash at once, so Main is not opened, and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handler.removeCallbacksAndMessages(null);
			finish();
			result = true;

		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;

	}
}
