// Stand-in for the host's API error (message from the module's message bundle, with an error code).
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.SDResourceBundle;

public class SDPAPIException extends Exception {
	private final int code;

	public SDPAPIException(String messageKey, int code) {
		super(new SDResourceBundle(null).getString(messageKey));
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
