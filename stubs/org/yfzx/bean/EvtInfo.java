// Stand-in for the outside utility library org.yfzx (no registry serves it): an event posted to observers.
package org.yfzx.bean;

public class EvtInfo {
	public int mEvt;
	public String mExtra;
	public int mArg;
	public Object mObject;
}
