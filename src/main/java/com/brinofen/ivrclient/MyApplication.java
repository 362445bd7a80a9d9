/*
 * Holds the process-wide application object and the single shared instance of each controller and
 * of the settings. Other classes reach them through getInstance() and the getters, so all screens
 * and workers see the same login state, play list and download queue.
 */
package com.brinofen.ivrclient;

import com.brinofen.ivrclient.config.SysConfig;
import com.brinofen.ivrclient.control.BehavMgr;
import com.brinofen.ivrclient.control.DownLoaderList;
import com.brinofen.ivrclient.control.LoginCtrl;
import com.brinofen.ivrclient.control.PlayerControl;

public class MyApplication extends HBaseApp {

	private static MyApplication instance;

	/**
	 * Field initializers run while the application object is constructed, before onCreate, so
	 * these objects exist even before the instance is published.
	 */
	private final SysConfig sysCfg = new SysConfig();
	private final DownLoaderList downLoaderList = new DownLoaderList();
	private final BehavMgr behavMgr = new BehavMgr();
	private final LoginCtrl loginCtrl = new LoginCtrl();
	private final PlayerControl playerControl = new PlayerControl();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set after super.onCreate() has started the work thread; getInstance() returns null until
		// the application's onCreate has run.
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public SysConfig getSysCfg() {
		return sysCfg;
	}

	public DownLoaderList getDownLoaderList() {
		return downLoaderList;
	}

	public BehavMgr getBehavMgr() {
		return behavMgr;
	}

	public LoginCtrl getLoginCtrl() {
		return loginCtrl;
	}

	public PlayerControl getPlayerControl() {
		return playerControl;
	}
}
