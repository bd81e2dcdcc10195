/*
 * Wraps one Smack XMPPConnection for TribMService. The constructor builds the connection and
 * registers the chat listener, connectAsync connects and logs in on a named thread, and disconnect
 * tears the session down. TribApp's connected flag is the shared state. Login and a successful
 * reconnection set it true. A stream error or a requested disconnect sets it false. A chat packet
 * with a body reaches the service as a new-message notification carrying the sender's address.
 */
package com.meltaria.tribapp.im.service;

import android.os.RemoteException;

import com.meltaria.tribapp.TribApp;
import com.meltaria.tribapp.TribMService;
import com.meltaria.tribapp.toolbox.TLog;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * @brief TribMService's XMPP session: holds the Smack connection, logs in on its own thread,
 * keeps TribApp's IM state and turns incoming chat messages into new-message notifications
 */
public class XmppConnectionAdapter {

	private static final String LOGTAG = "XmppConnectionAdapter";

	/**
	 * Created once and final, so after a disconnect or a failed login the next connectAsync
	 * connects this same object again.
	 */
	private final XMPPConnection adaptee;
	private final String login;
	private final String password;
	private final TribMService service;
	private final TribApp application;

	/** a chat message with a body: notify who sent it */
	private final PacketListener messageListener = new PacketListener() {
		public void processPacket(Packet packet) {
			// The cast holds because the filter registered in the constructor lets only chat-type
			// Message packets through.
			Message message = (Message) packet;
			// Chat packets that carry no body raise no notification.
			if (message.getBody() != null)
				service.newMsgNotification(message.getFrom());
		}
	};

	/** the stream broke, or smack logged in again after it broke */
	private final AbstractConnectionListener connectionListener = new AbstractConnectionListener() {
		@Override
		public void connectionClosedOnError(Exception e) {
			TLog.w(LOGTAG,"connection closed on error: "+e.getMessage());
			application.setConnected(false);
		}

		@Override
		public void reconnectionSuccessful() {
			TLog.d(LOGTAG,"reconnected");
			application.setConnected(true);
		}
	};

	public XmppConnectionAdapter(ConnectionConfiguration config, String login, String password, TribMService service)
	{
		this.adaptee = new XMPPConnection(config);
		this.login = login;
		this.password = password;
		this.service = service;
		// Requires the service's Application to be a TribApp; any other class throws
		// ClassCastException here.
		this.application = (TribApp) service.getApplication();
		// Registered before any connect, so chat messages arriving right after login are not
		// missed.
		adaptee.addPacketListener(messageListener, new MessageTypeFilter(Message.Type.chat));
	}

	public XMPPConnection getAdaptee()
	{
		return adaptee;
	}

	public boolean isAuthentificated()
	{
		return adaptee.isAuthenticated();
	}

	/**
	 * connects and logs in on a thread of its own
	 */
	public void connectAsync() throws RemoteException
	{
		TLog.v(LOGTAG,"+connectAsync");

		new Thread(new Runnable() {
			public void run() {
				connectSync();
			}
		}, LOGTAG).start();

		TLog.v(LOGTAG,"-connectAsync");
	}

	/**
	 * Synchronized, so overlapping connectAsync threads run one after the other; the later one
	 * finds the session authenticated and does nothing.
	 */
	private synchronized void connectSync()
	{
		TLog.v(LOGTAG,"+connectSync");

		try
		{
			if (!adaptee.isAuthenticated())
			{
				adaptee.connect();
				// Added after connect and before login, so stream errors from then on clear
				// TribApp's flag.
				adaptee.addConnectionListener(connectionListener);
				adaptee.login(login, password);
				// The flag is set only once login has returned without an exception.
				application.setConnected(true);
				TLog.d(LOGTAG,"logged in as "+login);
			}
		}
		catch (XMPPException e)
		{
			TLog.e(LOGTAG,"login failed: "+e.getMessage());
			// Drops the half-made connection so the next attempt starts again from connect. The
			// connected flag is left as it was.
			adaptee.disconnect();
		}

		TLog.v(LOGTAG,"-connectSync");
	}

	public void disconnect()
	{
		TLog.v(LOGTAG,"+disconnect");

		adaptee.disconnect();
		// A requested disconnect is not reported through connectionClosedOnError, so the flag is
		// cleared here directly.
		application.setConnected(false);

		TLog.v(LOGTAG,"-disconnect");
	}
}
