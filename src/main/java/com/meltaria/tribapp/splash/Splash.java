/*
 * Startup activity that checks the device and network, then picks the next screen. onCreate clears
 * the exit flag, stores the device id, and re-saves credentials once the terms have been accepted.
 * onResume rejects unusable networks, may send the user to the terms screen, and then resolves a
 * host name on a worker thread. mHandler posts the result to mUpdateResults on the UI thread. That
 * runnable opens Main on later launches; on the first launch it asks the server about the device
 * and opens LoginPrepo or Welcome. netcnx and nbLaunches are written by onResume and its worker
 * thread and read by mUpdateResults.
 */
package com.meltaria.tribapp.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.service.Login;
import com.meltaria.tribapp.toolbox.AndroidId;
import com.meltaria.tribapp.toolbox.Credentials;
import com.meltaria.tribapp.toolbox.TLog;
import com.meltaria.tribapp.ui.AcceptTerms;
import com.meltaria.tribapp.ui.LoginPrepo;
import com.meltaria.tribapp.ui.Main;
import com.meltaria.tribapp.ui.Welcome;
import com.meltaria.tribapp.utils.PreferencesWrapper;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Splash extends Activity
{
    public final String LOGTAG = "SplashActivity";
    private TextView netinit;
	/**
	 * Set by the lookup thread and read by mUpdateResults; it starts as true.
	 */
	private Boolean netcnx=true;
	PreferencesWrapper prefsWrapper;
	/**
	 * Launch count read in onResume; 0 selects the first-launch path in both the thread and
	 * mUpdateResults.
	 */
	int nbLaunches=0;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    final Handler mHandler = new Handler();
    private static final TribConfig notForUse = new TribConfig();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	TLog.v(LOGTAG,"onCreate()");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash);
		
		netinit = (TextView) findViewById(R.id.tex_netinit);
		
		// splash image
		ImageView logo = (ImageView) findViewById(R.id.splashimage);
		logo.setImageDrawable(getResources().getDrawable(TribConfig.LOGO));
		
		SharedPreferences nbl = getSharedPreferences("tribapp_nb_launches",0);
		Boolean fexited=nbl.getBoolean("tribapp_fexited", false);
		TLog.v(LOGTAG,"oncreate, fexited: "+fexited.toString());
		// Clearing the exit flag here lets NetworkStatusChangedReceiver start the SIP service
		// again; commit writes it synchronously.
		if (fexited==true){
			SharedPreferences.Editor editor_fe = nbl.edit();
			editor_fe.putBoolean("tribapp_fexited", false);
			editor_fe.commit();
			TLog.v(LOGTAG,"fexited was true, set back to false");
		}else{
			TLog.v(LOGTAG,"fexited false");
		}
		
		//Le deviceId
		String deviceId = new AndroidId().getSipId(this);
		TLog.d(LOGTAG,"dev id:"+deviceId);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		// The device id is stored under "deviceid" in the default preferences for other components
		// to read.
		editor.putString("deviceid", deviceId);
		editor.commit();
		
		//Les accounts
		SharedPreferences spt = getSharedPreferences("TERMSOK", 0);
		int ok = spt.getInt("TERMSOK", 0);
		// A TERMSOK value above 0 marks the terms as accepted; the default of 0 means they were
		// not.
		if (ok>0){
	        TLog.v(LOGTAG,"recreating accounts");
			String u = sp.getString("username", "");
			String p = sp.getString("password", "");
			TLog.v(LOGTAG,"u:"+u);
			Credentials cr = new Credentials();
			TLog.v(LOGTAG,"saving");
			// Saves the stored username and password again; either one is an empty string if it
			// was never saved.
			cr.saveCredentials(u, p, null, this);
			TLog.v(LOGTAG,"onCreate() ends");
		}
			
    }
        
    /**
     * Returns the same preferences file that holds the launch count and exit flag.
     */
    public SharedPreferences mainGetSharedPreferences() {
    	return getSharedPreferences("tribapp_nb_launches",0);
    }

    @Override
    protected void onResume()
    {
    	TLog.v(LOGTAG,"onResume()");

    	super.onResume(); 
    	
    	
		//connectivity
    	NetworkInfo.State mobile = null;
    	NetworkInfo.State wifi = null;
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either network may be absent, leaving its state null.
        NetworkInfo netmobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(netmobile != null)
            mobile = netmobile.getState();
        NetworkInfo netwifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(netwifi != null)
            wifi = netwifi.getState();

        // For this service name, Wi-Fi must be connected or connecting; mobile data alone ends the
        // activity.
        if(TribConfig.SERVICE_NAME.equals("ROAMASIDE")){
		    if(!(wifi==NetworkInfo.State.CONNECTED || wifi==NetworkInfo.State.CONNECTING)){
		    	TLog.e(LOGTAG,"Roamaside nogo");
		    	Toast.makeText(this, R.string.no3gallowed, Toast.LENGTH_LONG).show();
		    	TLog.d(LOGTAG,"Roamaside nogo, exit");
		        finish();
		        return;
		    }
		    
        }
        
        // Mobile is checked before Wi-Fi. Example: Wi-Fi connected and mobile connected on GPRS
        // takes this branch and finishes, even though Wi-Fi is usable.
        if (mobile==NetworkInfo.State.CONNECTED  || mobile==NetworkInfo.State.CONNECTING) {
            if (netmobile != null) {
            	int net = netmobile.getSubtype();
	    		if (net == TelephonyManager.NETWORK_TYPE_EDGE || net == TelephonyManager.NETWORK_TYPE_GPRS){
	    	    	TLog.e(LOGTAG,"not good");
	            	Toast.makeText(this, R.string.no3gnowifi, Toast.LENGTH_LONG).show();
	            	finish();
	            	return;
	            }
            }
        }else if (wifi==NetworkInfo.State.CONNECTED || wifi==NetworkInfo.State.CONNECTING) {
        	TLog.d(LOGTAG,"good");
        }else{
        	TLog.e(LOGTAG,"no wifi no data");
        	Toast.makeText(this, R.string.no3gnowifi, Toast.LENGTH_LONG).show();
        	// finish() does not return from the method, so execution continues into the terms
        	// check below.
        	finish();
        }
        
    	//terms of use
    	TLog.v(LOGTAG,"terms ok?");
		SharedPreferences termsok = getSharedPreferences("TERMSOK", 0);
	    SharedPreferences nbl = getSharedPreferences("tribapp_nb_launches",0);
	    nbLaunches=nbl.getInt("tribapp_nb_launches", 0);
		Boolean fexited=nbl.getBoolean("tribapp_fexited", false);
    	int ok = termsok.getInt("TERMSOK", 0);
		TLog.v(LOGTAG,"terms ok: "+Integer.toString(ok));

    	// The terms screen is skipped on the very first launch (nbLaunches 0). Example: ok 0 with
    	// nbLaunches 3 opens AcceptTerms and stops here.
    	if (ok==0 && nbLaunches>0){
    		TLog.v(LOGTAG,"need to accept terms");
            Intent gonext = new Intent(this, AcceptTerms.class);        
            startActivity(gonext);
            return;
    	}

    	
    	TLog.v(LOGTAG,"fexited?");
    	// If the exit flag is set when it is read here, the splash closes without starting the
    	// lookup.
    	if (fexited==true){
    		TLog.v(LOGTAG,"fexited? yes");
            TLog.v(LOGTAG,"bef finish");
            finish();
            TLog.v(LOGTAG,"aft finish");
			
    	}else{
    		TLog.v(LOGTAG,"fexited? no");
			//make one instance of prefsWrapper in the main app
			prefsWrapper = new PreferencesWrapper(this);
			
		    // Speedup the first start
    		new Thread() {
					public void run() {
							try{
								TLog.v(LOGTAG,"speedup1");
								InetAddress a = InetAddress.getByName("im.voipservice.example");
								netcnx=true;
								TLog.v(LOGTAG,"speedup2: "+a.toString());
								
								//on creee les valeurs par defaut
									if (nbLaunches==0){
										TLog.v(LOGTAG,"creating default values");
										// Default preferences are written only on the first
										// launch, and only when the host resolved.
										prefsWrapper.resetAllDefaultValues();
									}
									TLog.v(LOGTAG,"speedup3");
								}catch(UnknownHostException e){
									TLog.v(LOGTAG,"speedup failed");
									netcnx=false;
								e.printStackTrace();
							}
							// Posted on both the success and the failure path, so mUpdateResults
							// always runs once per lookup.
							mHandler.post(mUpdateResults);
						}
						
				}.start();
		   
    	}

	
    }

    
    
	final Runnable mUpdateResults = new Runnable() {
	    public void run() {
	    	if (netcnx==true){
	
	    		// A first launch asks the server for the device's status, nickname and email.
	    		if (nbLaunches==0){
	    			Login login = new Login(Splash.this);
	    			String[] deviceInfo = login.getDeviceInfo();
	    			// A status of "9000" shows the same red no-network message as a failed lookup
	    			// and opens no screen.
	    			if (deviceInfo[0].equals("9000")){
	                    netinit.setTextColor(Color.RED);
	                    netinit.setText(R.string.nonet);
	    			}else{
	    	            Intent gonext = null;
	    	    		String email="";
	    	    		// The device counts as registered only if the status is "0" and the
	    	    		// nickname is neither null nor the literal text "null". The email stays
	    	    		// empty if the server gave none.
	    	    		if (deviceInfo!=null && deviceInfo[1]!=null && !(deviceInfo[1].equals("null")) 
	    	    				&& deviceInfo[0].equals("0")){
	    	    			if (deviceInfo[2] != null){
	    	    				email = deviceInfo[2];
	    	    			}
	    	    			//device id is registered to an account
	    	            gonext = new Intent(Splash.this, LoginPrepo.class);
	    	            gonext.putExtra("nickName", deviceInfo[1]);	            
	    	            gonext.putExtra("email", email);
	    	    		}else{
	    	    			//device id not registered to an account or error (deviceInfo[0]!=0)
	    	    		gonext = new Intent(Splash.this, Welcome.class);
	    	    		}
	    	            startActivity(gonext);
	    			}
	            }
	    		else{
		            // Any launch after the first goes straight to Main, without querying the
		            // server.
		            Intent gonext = new Intent(Splash.this, Main.class);        
		            startActivity(gonext);
	    		}
	    	}else{
                // The host lookup failed, so the splash stays open showing the no-network message
                // in red.
                netinit.setTextColor(Color.RED);
                netinit.setText(R.string.nonet);
	    	}
	        
	    }
	};

}
