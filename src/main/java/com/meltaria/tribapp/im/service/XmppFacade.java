/*
 * Serves the IM screen across the binder with read-only views of the session's roster. It reports
 * whether the session is logged in, the contacts' JIDs in sorted order, and each contact's
 * presence reduced to one of IXmppFacade's PRESENCE codes.
 */
package com.meltaria.tribapp.im.service;

import com.meltaria.tribapp.im.service.aidl.IXmppFacade;
import com.meltaria.tribapp.toolbox.TLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

/**
 * @brief TribMService's binder: answers ContactList from the XMPP session
 */
public class XmppFacade extends IXmppFacade.Stub {

	private static final String LOGTAG = "XmppFacade";

	private final XmppConnectionAdapter connection;

	public XmppFacade(XmppConnectionAdapter connection)
	{
		this.connection = connection;
	}

	public boolean isConnected()
	{
		return connection.isAuthentificated();
	}

	public List<String> getContactList()
	{
		TLog.v(LOGTAG,"+getContactList");

		List<String> jids = new ArrayList<String>();
		for (RosterEntry entry : connection.getAdaptee().getRoster().getEntries())
			jids.add(entry.getUser());
		// Natural String order over the full JIDs, case-sensitive, so the list order is stable
		// from one call to the next.
		Collections.sort(jids);

		TLog.v(LOGTAG,"-getContactList "+jids.size());
		return jids;
	}

	public int getPresence(String jid)
	{
		Presence presence = connection.getAdaptee().getRoster().getPresence(jid);
		// Being unavailable wins over any mode. Otherwise dnd maps to busy, and away and xa both
		// map to away. Every other mode, including chat or no mode at all, counts as online.
		if (!presence.isAvailable())
			return PRESENCE_OFFLINE;
		if (presence.getMode() == Presence.Mode.dnd)
			return PRESENCE_BUSY;
		if (presence.getMode() == Presence.Mode.away || presence.getMode() == Presence.Mode.xa)
			return PRESENCE_AWAY;
		return PRESENCE_ONLINE;
	}
}
