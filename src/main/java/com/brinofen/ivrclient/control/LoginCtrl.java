/*
 * An Observable that turns a login outcome code into an EvtInfo and hands it to every registered
 * observer on the calling thread.
 */
package com.brinofen.ivrclient.control;

import java.util.Observable;

import org.yfzx.bean.EvtInfo;

/**
 * Tells its observers how a login ended: EvtInfo 1001 logged in, 1011 cancelled.
 */
public class LoginCtrl extends Observable {

	public static final int EVT_LOGIN_SUCCESS = 1001;
	public static final int EVT_LOGIN_CANCEL = 1011;

	public void postEvent(int evt) {
		EvtInfo event = new EvtInfo();
		event.mEvt = evt;
		// Without setChanged() notifyObservers does nothing, and it clears the flag again after
		// notifying.
		setChanged();
		notifyObservers(event);
	}
}
