/*
 * Shows one page of a multi-step tutorial. The integer extra x selects the page, and the activity
 * chains to itself for the next page. When TribConfig.PARTNER_NAME equals the partner value tested
 * here, a partner layout is used: the picture is hidden before page 5, and onResume streams a
 * video on pages 1 to 3 or loads a partner drawable later. Otherwise the picture is looked up by
 * page number. Next passes x+1 and carries firstime forward. From page NB_WELCOME_PAGES, Next goes
 * to Welcome or Main, and End chooses between Main and Welcome using a stored launch counter.
 */
package com.meltaria.tribapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.toolbox.TLog;

public class Welcome_x extends Activity {
    private static final String LOGTAG = "Welcome_x";
    Context thiscontext = this;
	String welcomePageNumberStr;
	int welcomePageNumberInt;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TLog.v(LOGTAG,"onCreate()");
        super.onCreate(savedInstanceState);
		Bundle extras = this.getIntent().getExtras();
		try	{
			// If there are no extras at all, getExtras returns null and the resulting exception
			// sets page 1. If the key is missing, getInt returns 0, which the next line also maps
			// to 1. Pages are therefore numbered from 1.
			welcomePageNumberInt = extras.getInt("x");
		} catch (Exception e) {
			welcomePageNumberInt = 1;
		}
		if (welcomePageNumberInt == 0) welcomePageNumberInt = 1;
		welcomePageNumberStr = Integer.toString(welcomePageNumberInt);
		TLog.d(LOGTAG,"page #" + welcomePageNumberStr);

		//MELTARIA specific...
		if (TribConfig.PARTNER_NAME == "meltaria") {
			TLog.v(LOGTAG,"meltaria welcome");
			setContentView(R.layout.welcome_meltaria_x);
			//hide unused images
			ImageView ima_step = (ImageView) findViewById(R.id.ima_welcome_step);
			ima_step.setVisibility(View.GONE);
			ImageView ima_pic = (ImageView) findViewById(R.id.ima_welcome_pic);
			// In this layout the picture is visible only from page 5 onwards.
			if (welcomePageNumberInt < 5) {
				ima_pic.setVisibility(View.GONE);
			}
		} else {
			TLog.v(LOGTAG,"non meltaria welcome");
			setContentView(R.layout.welcome_x);
			ImageView ima_step = (ImageView) findViewById(R.id.ima_welcome_step);
			// In this branch the step image is step_1 on every page; only the picture changes with
			// the page number.
			ima_step.setImageDrawable(getResources().getDrawable(R.drawable.step_1));
			
			ImageView ima_pic = (ImageView) findViewById(R.id.ima_welcome_pic);
			try {
				// A missing step_N_pic makes getIdentifier return 0, and getDrawable(0) then
				// throws. The exception is ignored, so the layout's default image stays.
				ima_pic.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("step_"+welcomePageNumberStr+"_pic","drawable","com.meltaria.tribapp")));
			} catch (Exception e) {}
		}
		
		ImageView ima_logo = (ImageView) findViewById(R.id.ima_hiwlogo);
		ima_logo.setImageDrawable(getResources().getDrawable(TribConfig.LOGO));
		
		TextView txt = (TextView) findViewById(R.id.txt_welcome_text);
		try {
			// The key combines the page number and the lowercased service name, so page 2 of "Foo"
			// looks up how_step2_foo. If the key is missing, the exception path shows "(null)".
			txt.setText(getResources().getIdentifier("how_step"+welcomePageNumberStr+"_"+ TribConfig.SERVICE_NAME.toLowerCase(), "string", "com.meltaria.tribapp"));
		} catch (Exception e) {
			txt.setText("(null)");
		}
		
		Button but_next = (Button) findViewById(R.id.but_next);
		Button but_end = (Button) findViewById(R.id.but_end);
		but_end.setBackgroundResource(TribConfig.BUTTON_BG);
		but_next.setBackgroundResource(TribConfig.BUTTON_BG);
		but_next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent gonext;
				// Only an exact match with NB_WELCOME_PAGES ends the chain; every other page
				// number moves on to x+1.
				if (welcomePageNumberInt == TribConfig.NB_WELCOME_PAGES) { //of last page
					Bundle extras = getIntent().getExtras();
					// The firstime extra is present only when the chain started from Welcome's
					// tutorial button.
					if (extras != null && extras.getBoolean("firstime")) { // if coming directly from first launch -> setup, loop to setup
						gonext = new Intent(thiscontext, Welcome.class);
					} else { //else loop to home page
						gonext = new Intent(thiscontext, Main.class);
					}
				} else { //else loop to next tutorial step
					gonext = new Intent(thiscontext, Welcome_x.class);
					gonext.putExtra("x",welcomePageNumberInt+1);
					Bundle extras = getIntent().getExtras();
					// The flag is copied to each next page so the last page can still see it.
					if (extras != null && extras.getBoolean("firstime")) gonext.putExtra("firstime",true);
				}
				startActivity(gonext);
			}
		});
		but_end.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Mode 0 is MODE_PRIVATE. When the counter has never been stored, it reads as 0,
				// which sends the user to Welcome.
				SharedPreferences numberLaunchesPrefs = getSharedPreferences("tribapp_nb_launches",0); //file where the key is stored
				int nbLaunches = numberLaunchesPrefs.getInt("tribapp_nb_launches", 0);
				Intent gonext;
				if (nbLaunches > 0) { //if more than one launch, go to Main/home page
					gonext = new Intent(thiscontext, Main.class);
				} else { //if it's the first launch, go to Setup/Welcome start page
					gonext = new Intent(thiscontext, Welcome.class);
				}
				startActivity(gonext);
			}
		});
    }
	
	/**
	 * The partner media is set up here rather than in onCreate, so the video is reloaded and
	 * restarted every time the activity comes back to the foreground.
	 */
	@Override
	protected void onResume() {
		TLog.v(LOGTAG,"onResume()");
		super.onResume();
		//meltaria pages play a video for the first steps, then show a picture
		if (TribConfig.PARTNER_NAME == "meltaria") {
			VideoView video = (VideoView) findViewById(R.id.video);
			if (welcomePageNumberInt <= 3) {
				try {
					// The stream address is built from the page number. An exception from parsing
					// the address or starting playback hides the video view.
					String LINK = "http://www.videos.example/minivideos/video_"+welcomePageNumberStr+".mp4";
					TLog.d("VIDEO",LINK);
					Uri uri = Uri.parse(LINK);
					video.setVideoURI(uri);
					video.start();
				} catch (Exception e) {
					video.setVisibility(View.GONE);
					TLog.e(LOGTAG,"can't show video: " + e.toString());
					e.printStackTrace();
				}
			} else
			{
				// From page 4 onwards the video is hidden and only the picture is used.
				video.setVisibility(View.GONE);
				ImageView ima_pic = (ImageView) findViewById(R.id.ima_welcome_pic);
				try {
					// Later pages load step_N_meltaria. A missing drawable is ignored, and the
					// image keeps its previous content.
					ima_pic.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("step_"+welcomePageNumberStr+"_meltaria","drawable","com.meltaria.tribapp")));
				} catch (Exception e) {}
			}
		}
	}
    
}
