/*
 * Shows the branded start screen. Its logo, background, button style and intro text come from
 * TribConfig. It offers three routes: the how-it-works tutorial in Welcome_x, AcceptTerms for
 * users who already have an account, and Register for new accounts.
 */
package com.meltaria.tribapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.toolbox.TLog;

public class Welcome extends Activity {
    private static String LOGTAG = "Welcome";
    Context thiscontext = this;
    private static final TribConfig notForUse = new TribConfig();
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TLog.v(LOGTAG,"onCreate()");
        setContentView(R.layout.welcome0);
        LinearLayout lin_main = (LinearLayout) findViewById(R.id.lin_main);
        lin_main.setBackgroundResource(TribConfig.BG);

        TextView txt = (TextView) findViewById(R.id.txt_welcome_intro);
        try {
            // The resource name is built from the service name, so "Foo" looks up intro_foo.
            // getIdentifier returns 0 when no such string exists, and setText(0) then throws
            // Resources.NotFoundException; the catch falls back to intro_default.
            txt.setText(getResources().getIdentifier("intro_"+ TribConfig.SERVICE_NAME.toLowerCase(), "string", "com.meltaria.tribapp"));
        } catch (Exception e) {
            txt.setText(getResources().getIdentifier("intro_default", "string", "com.meltaria.tribapp"));
        }

        ImageView logo = (ImageView) findViewById(R.id.ima_hiwlogo);
        logo.setImageDrawable(getResources().getDrawable(TribConfig.LOGO));

        Button howitworks = (Button) findViewById(R.id.but_howitworks);
        // When TribConfig.HOW_IT_WORKS_PAGES is false, the tutorial button is removed from the
        // layout entirely.
        howitworks.setVisibility(TribConfig.HOW_IT_WORKS_PAGES ? View.VISIBLE : View.GONE);
		howitworks.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent gonext = new Intent(thiscontext, Welcome_x.class);
				// Welcome_x reads firstime on its last page to return here instead of going to
				// Main.
				gonext.putExtra("firstime",true);
                startActivity(gonext);
            }
        });
        Button setup = (Button) findViewById(R.id.but_ihaveanaccount);
        setup.setBackgroundResource(TribConfig.BUTTON_BG);
        setup.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent gonext = new Intent(thiscontext, AcceptTerms.class);
                startActivity(gonext);
            }
        });
        Button iwant = (Button) findViewById(R.id.but_create_account);
        iwant.setBackgroundResource(TribConfig.BUTTON_BG);
        iwant.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent gonext = new Intent(thiscontext, Register.class);
                startActivity(gonext);
            }
        });
		
		// The howitworks button gets its background only here; the other two buttons are set a
		// second time.
		iwant.setBackgroundResource(TribConfig.BUTTON_BG);
		setup.setBackgroundResource(TribConfig.BUTTON_BG);
		howitworks.setBackgroundResource(TribConfig.BUTTON_BG);
    }
    
}
