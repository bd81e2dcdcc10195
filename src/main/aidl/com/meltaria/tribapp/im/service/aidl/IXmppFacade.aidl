package com.meltaria.tribapp.im.service.aidl;

/**
 * @brief TribMService's binder: the calls ContactList makes on the XMPP session
 */
interface IXmppFacade {

	const int PRESENCE_OFFLINE = 0;
	const int PRESENCE_ONLINE = 1;
	const int PRESENCE_AWAY = 2;
	const int PRESENCE_BUSY = 3;

	/** true when the session is logged in */
	boolean isConnected();

	/** bare JIDs of the roster's contacts, sorted */
	List<String> getContactList();

	/** one of the PRESENCE_ values for a contact's bare JID */
	int getPresence(String jid);
}
