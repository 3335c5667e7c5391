/*
 * Home menu. onCreate inflates the main layout and binds four buttons through open. Each button
 * starts its screen on top of this one without finishing it, so Back from that screen comes back
 * here.
 */
package com.pelnetra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Home screen opened by Splash: its menu buttons open the World Atlas, Utilities, Quiz and Drop
 * Pin screens. Back finishes it, which also finishes Splash.
 */
public class Main extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		open(R.id.worldatlas, MapServerActivity.class);
		open(R.id.utilities, Utilities.class);
		open(R.id.quiz, Quiz.class);
		open(R.id.dropapin, DropPin.class);
	}

	private void open(int id, final Class<?> screen) {
		Button button = (Button) findViewById(id);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener captures screen, so each of the four buttons keeps its own target
				// class.
				startActivity(new Intent().setClass(Main.this, screen));
			}
		});
	}
}
