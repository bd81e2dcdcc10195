/*
 * Shows the IM contacts while the activity is in front. onResume binds TribMService, the binder
 * callback passes the IXmppFacade to showContacts, which picks one of three views, and onPause
 * unbinds. Every resume binds again and rebuilds the list from a fresh query. Presences are
 * fetched up front into an array parallel to the JID list, so the adapter's getView makes no
 * binder calls.
 */
package com.meltaria.tribapp.im.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribMService;
import com.meltaria.tribapp.im.service.aidl.IXmppFacade;
import com.meltaria.tribapp.toolbox.TLog;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * @brief The IM contact list (opened by the new-message notification): binds TribMService
 * and lists the roster's contacts with their presence
 */
public class ContactList extends Activity {

	private static final String LOGTAG = "ContactList";

	private TextView noCnx;
	private TextView noContact;
	private ListView contactList;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			TLog.v(LOGTAG,"+onServiceConnected");
			showContacts(IXmppFacade.Stub.asInterface(service));
		}

		// Only logs: the list last shown stays on screen until a new bind delivers a new binder.
		public void onServiceDisconnected(ComponentName name) {
			TLog.v(LOGTAG,"+onServiceDisconnected");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		TLog.v(LOGTAG,"+onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contactlist);
		// These references are kept so that show() can compare the view it is given against them.
		noCnx = (TextView) findViewById(R.id.im_nocnx);
		noContact = (TextView) findViewById(R.id.im_nocontact);
		contactList = (ListView) findViewById(R.id.contactlist);

		TLog.v(LOGTAG,"-onCreate");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Binding in onResume and unbinding in onPause keeps each bind matched by one unbind.
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(new Intent(this, TribMService.class), serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unbindService(serviceConnection);
	}

	private void showContacts(IXmppFacade xmppFacade)
	{
		TLog.v(LOGTAG,"+showContacts");
		try
		{
			// Null stands for "no session", which is kept apart from a logged-in session whose
			// roster is empty.
			List<String> jids = null;
			if (xmppFacade.isConnected())
				jids = xmppFacade.getContactList();
			if (jids == null)
				show(noCnx);
			else if (jids.isEmpty())
				show(noContact);
			else
			{
				// presences[i] belongs to jids.get(i), and the adapter reads both by the same
				// position.
				int[] presences = new int[jids.size()];
				for (int i = 0; i < presences.length; i++)
					presences[i] = xmppFacade.getPresence(jids.get(i));
				contactList.setAdapter(new ContactAdapter(jids, presences));
				show(contactList);
			}
		}
		catch (RemoteException e)
		{
			TLog.e(LOGTAG,"service gone: "+e.getMessage());
			// A binder that died mid-query is shown the same way as having no connection.
			show(noCnx);
		}
		TLog.v(LOGTAG,"-showContacts");
	}

	/** shows one of the no-connection text, the no-contact text and the list */
	private void show(View view)
	{
		// Exactly one of the three views becomes visible. The others are GONE, so they take up no
		// space.
		noCnx.setVisibility(view == noCnx ? View.VISIBLE : View.GONE);
		noContact.setVisibility(view == noContact ? View.VISIBLE : View.GONE);
		contactList.setVisibility(view == contactList ? View.VISIBLE : View.GONE);
	}

	/** a row per contact: the JID's user part after its presence icon */
	private class ContactAdapter extends ArrayAdapter<String> {

		private final int[] presences;

		ContactAdapter(List<String> jids, int[] presences)
		{
			// ArrayAdapter inflates contactlistcontact and writes each JID into contactlistpseudo;
			// getView then replaces that text.
			super(ContactList.this, R.layout.contactlistcontact, R.id.contactlistpseudo, jids);
			this.presences = presences;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The cast needs the row layout's root to be the TextView itself, since ArrayAdapter
			// returns the inflated root.
			TextView row = (TextView) super.getView(position, convertView, parent);
			// parseName keeps the part before '@', so a JID "name@host/resource" is shown as
			// "name".
			row.setText(StringUtils.parseName(getItem(position)));
			// The presence icon goes on the left side; 0 leaves the top, right and bottom sides
			// without a drawable.
			row.setCompoundDrawablesWithIntrinsicBounds(presenceIcon(presences[position]), 0, 0, 0);
			return row;
		}
	}

	private static int presenceIcon(int presence)
	{
		switch (presence)
		{
			case IXmppFacade.PRESENCE_ONLINE: return R.drawable.presence_online;
			case IXmppFacade.PRESENCE_AWAY: return R.drawable.presence_away;
			case IXmppFacade.PRESENCE_BUSY: return R.drawable.presence_busy;
			// PRESENCE_OFFLINE and any code not listed here fall to the unknown icon.
			default: return R.drawable.presence_unknown;
		}
	}
}
