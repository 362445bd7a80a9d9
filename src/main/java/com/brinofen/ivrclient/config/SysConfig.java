/*
 * Public fields that screens and controllers read and write directly. They hold the logged-in
 * user's phone number, login result and monthly flag, plus a few screen states.
 */
package com.brinofen.ivrclient.config;

/**
 * The app's settings and the logged-in user's state.
 */
public class SysConfig {

	/** true: FeeManager's fee and limit-free rules are in force. */
	public static boolean bNewVersion = true;

	/** The server's address, on this machine: -Divr.server=URL, or set by the test that starts the stand-in. */
	public static String serverUrl = System.getProperty("ivr.server", "http://localhost:8080/");

	/**
	 * Set to true by QuickRegistActivity on a status-0 authentication and read when that screen
	 * closes.
	 */
	public boolean isLoginSuccess = false;
	/**
	 * True only between PlayerMainActivity's onResume and onPause.
	 */
	public boolean isInPlayActivity = false;
	public boolean isReShowFee = false;

	/** The logged-in user's phone number. */
	public String phone = "";

	/**
	 * Taken from the "monthly" field of the authentication answer.
	 */
	private boolean monthly = false;

	public boolean isMonthly() {
		return monthly;
	}

	public void setMonthly(boolean monthly) {
		this.monthly = monthly;
	}
}
