/*
 * Checked exception carrying two independent error codes, an enum code and an int code from
 * RemonErrorCode_v2, plus a description. Constructors set one code or the other, but
 * printRemonStackTrace and getRemonErrorLog report only the int code and the description.
 */
package com.draroria.sdk;

import com.draroria.sdk.util.Logger;

public class RemonException extends Exception {
	
	private RemonErrorCode code = RemonErrorCode.unknown;
	/**
	 * Only the (int, String) constructor changes this; every other path keeps the 4100 default.
	 */
	private int errorCode = RemonErrorCode_v2.NO_STATUS_COMMON;
	private String description = "";
	
	public RemonException() {
	}
	
	public RemonException(RemonErrorCode error) {
		code = error;
	}
	
	public RemonException(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
	}

	public RemonException(String description) {
		super();
		this.description = description;
	}
	
	public RemonException(RemonErrorCode error, String description) {
		code = error;
		this.description = description;
	}
	
	public RemonException(Throwable cause) {
		super(cause);
	}

	public RemonException(Throwable cause, RemonErrorCode error, String description) {
		super(cause);
		code = error;
		this.description = description;
	}

	public RemonException(Throwable cause, RemonErrorCode error) {
		// Passes a null description, which replaces the empty default; the log methods then show
		// it as the text null.
		this(cause, error, null);
	}

	public RemonErrorCode getRemonCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setRemonCode(RemonErrorCode code) {
		this.code = code;
	}
	
	public void printRemonStackTrace() {
        Logger.w("Remon Error Code : ", errorCode + "");
        Logger.w("Remon Error Description : ", description + "");

		printStackTrace();
	}

	public String getRemonErrorLog() {
		return "Remon " +
                "Error Code : " + errorCode + "\n" +
                "Remon Error Description :" + description;
	}
}
