/*
 * Carries one parsed server answer from HttpManager to the handlers that read it.
 */
package com.brinofen.ivrclient.net;

/**
 * A server answer: status (0 success), error message, the user's monthly state and up to four
 * result objects.
 */
public class HttpResult {

	/**
	 * Defaults to 0, which callers read as success.
	 */
	private int status;
	private String errorMsg;
	/**
	 * Kept as the server's text; "1" is what QuickRegistActivity treats as monthly.
	 */
	private String monthly;
	/**
	 * HttpManager.request fills only this slot: a BaseInfo for an object result, a List of
	 * BaseInfo for an array, otherwise the raw value.
	 */
	private Object resultObject;
	private Object resultObject2;
	private Object resultObject3;
	private Object resultObject4;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getMonthly() {
		return monthly;
	}

	public void setMonthly(String monthly) {
		this.monthly = monthly;
	}

	public Object getResultObject() {
		return resultObject;
	}

	public void setResultObject(Object resultObject) {
		this.resultObject = resultObject;
	}

	public Object getResultObject2() {
		return resultObject2;
	}

	public void setResultObject2(Object resultObject2) {
		this.resultObject2 = resultObject2;
	}

	public Object getResultObject3() {
		return resultObject3;
	}

	public void setResultObject3(Object resultObject3) {
		this.resultObject3 = resultObject3;
	}

	public Object getResultObject4() {
		return resultObject4;
	}

	public void setResultObject4(Object resultObject4) {
		this.resultObject4 = resultObject4;
	}
}
