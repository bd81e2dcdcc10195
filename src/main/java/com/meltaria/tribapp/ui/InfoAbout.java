/*
 * Shows a partner-specific about screen. The layout is looked up by partner name at runtime, the
 * version label is filled from the package manager, and up to three buttons open the configured
 * FAQ, blog and website addresses in another app. A button whose address is empty is hidden. A
 * click checks connectivity through isNetConnected, then hides the button, shows a wait toast,
 * sends an ACTION_VIEW intent and closes the screen. If no layout exists for the partner, the
 * activity logs this and finishes.
 */
package com.meltaria.tribapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.toolbox.TLog;

/**
 * <code>InfoAbout</code> is an Activity showing client version & website, support address, blog and faq
 * information.
 */
public class InfoAbout extends Activity {
	
	private static String LOGTAG = "InfoAbout";
	
	/** {@inheritDoc} */
    public void onCreate(Bundle icicle) {
    	TLog.v(LOGTAG, "onCreate()");
    	super.onCreate(icicle);
    	
    	// The name is built from the partner name: a partner name of "demo" looks for the layout
    	// info_about_demo. getIdentifier returns 0 when nothing matches, and setContentView then
    	// throws Resources.NotFoundException, which is caught at the end of this block.
    	int layout = getResources().getIdentifier("info_about_" + TribConfig.PARTNER_NAME, "layout", "com.meltaria.tribapp");
    	try {
    		setContentView(layout);
    		// Only email addresses in the about text become tappable links; web addresses are
    		// reached through the buttons below.
    		Linkify.addLinks((TextView)findViewById(R.id.txt_infoabout), Linkify.EMAIL_ADDRESSES);
	        
	        TextView tex_vers = (TextView)findViewById(R.id.txt_version);
	        // The label is the version string resource, a space, then versionName; if the lookup
	        // fails, getAppVersion returns "" and the label ends with the space.
	        tex_vers.setText(getResources().getText(R.string.version) + " " + getAppVersion());
	        
	        final String faqAddr = TribConfig.PARTNER_FAQ_ADDRESS;
	        final Button faqBut = (Button) findViewById(R.id.but_faq);
	        faqBut.setBackgroundResource(TribConfig.BUTTON_BG);
	        // An empty address means the partner has no FAQ; INVISIBLE rather than GONE keeps the
	        // button's space, so the other buttons do not move.
	        if (faqAddr.equals("")) {
	        	faqBut.setVisibility(View.INVISIBLE);
	        }
	        else {
	        	faqBut.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			// When offline, only a toast is shown; the button stays visible and the
	        			// screen stays open, so the user can try again.
	        			if (!isNetConnected()) {
	        				Toast.makeText(InfoAbout.this, R.string.no_internet_connection , Toast.LENGTH_LONG).show();
	        			}
	        			else {
	        				// Avoid double-click
	        				faqBut.setVisibility(View.INVISIBLE);
	        				Toast.makeText(InfoAbout.this,R.string.please_wait, Toast.LENGTH_SHORT).show();
	        				try {
	        					// Uri.parse does not check the address; errors from startActivity,
	        					// such as no app handling the address, are caught and logged.
	        					Uri uri = Uri.parse(faqAddr);
	        					startActivity(new Intent(Intent.ACTION_VIEW, uri));
	        				} catch (Exception e) {
	        					TLog.e(LOGTAG, e.toString());
	        					e.printStackTrace();
	        				}
	        				// The screen closes even if the intent failed, so the hidden button is
	        				// never shown again on this instance.
	        				InfoAbout.this.finish();
	        			}
	        		}
	        	});
	        }
	        
	        final String blogAddr = TribConfig.PARTNER_BLOG_ADDRESS;
	        final Button blogBut = (Button) findViewById(R.id.but_blog);
	        blogBut.setBackgroundResource(TribConfig.BUTTON_BG);
	        if (blogAddr.equals("")) {
	        	blogBut.setVisibility(View.INVISIBLE);
	        }
	        else {
	        	// Same flow as the FAQ button: connectivity check, hide, wait toast, view intent,
	        	// finish.
	        	blogBut.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			if (!isNetConnected()) {
	        				Toast.makeText(InfoAbout.this, R.string.no_internet_connection , Toast.LENGTH_LONG).show();
	        			}
	        			else {
	        				// Avoid double-click
	        				blogBut.setVisibility(View.INVISIBLE);
	        				Toast.makeText(InfoAbout.this,R.string.please_wait, Toast.LENGTH_SHORT).show();
	        				try {
	        					Uri uri = Uri.parse(blogAddr);
	        					startActivity(new Intent(Intent.ACTION_VIEW, uri));
	        				} catch (Exception e) {
	        					TLog.e(LOGTAG, e.toString());
	        					e.printStackTrace();
	        				}
	        				InfoAbout.this.finish();
	        			}
	        		}
	        	});
	        }
	        
	        final String webAddr = TribConfig.PARTNER_WEB_ADDRESS;
	        final Button webBut = (Button) findViewById(R.id.but_web);
	        webBut.setBackgroundResource(TribConfig.BUTTON_BG);
	        if (webAddr.equals("")) 
	        	webBut.setVisibility(View.INVISIBLE);
	        else {
	        	// Unlike the FAQ and blog buttons, whose labels come from the layout, this button
	        	// shows the address itself as its label.
	        	webBut.setText(webAddr);
	        	// Same flow as the FAQ button, using the website address.
	        	webBut.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			if (!isNetConnected()) {
	    					Toast.makeText(InfoAbout.this, R.string.no_internet_connection , Toast.LENGTH_LONG).show();
	    				}
	    				else {
	    					// Avoid double-click
	    					webBut.setVisibility(View.INVISIBLE);
	    					Toast.makeText(InfoAbout.this,R.string.please_wait, Toast.LENGTH_SHORT).show();
	    					try {
	    						Uri uri = Uri.parse(webAddr);
	    						startActivity(new Intent(Intent.ACTION_VIEW, uri));
	    					} catch (Exception e) {
	    						TLog.e(LOGTAG, e.toString());
	    						e.printStackTrace();
	    					}
	    					InfoAbout.this.finish();
	    				}
	        		}
	        	});
	        }
    	}
    	catch (Resources.NotFoundException e) {
        	// Reached when the partner layout is missing; the activity closes without showing any
        	// content.
        	TLog.d(LOGTAG, "no layout for " + TribConfig.PARTNER_NAME);
        	finish();
        }
        
        TLog.d(LOGTAG, "create");
    }
    
    /**
     * Get the soft version name that corresponds to "android:versionName" in AndroidManifest.xml.
     * @return soft version name
     */
    private String getAppVersion() {
    	// Stays empty if the package lookup fails, so callers always get a non-null string.
    	String v = "";
   	 
    	PackageManager pm = this.getPackageManager();
		try {
			// Flags 0 ask for basic package info only, which is enough to read versionName.
			v = pm.getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			TLog.e(LOGTAG, "Package name not found: " + e.toString());
		}
		return v;
    }
    
    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    private boolean isNetConnected() {
    	ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net_info = cm.getActiveNetworkInfo();
		// A null active network means no network at all; a network that exists but is not yet
		// connected is treated the same way.
		if (net_info == null || !net_info.isConnected()) {	
			TLog.w(LOGTAG, "No internet connection");
			return false;
		}
    	return true;
    }
}
