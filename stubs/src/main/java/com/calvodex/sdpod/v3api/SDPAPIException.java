// Stand-in for the host's API error (message from the module's message bundle; the host's error code is not kept).
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.SDResourceBundle;

public class SDPAPIException extends Exception {
	public SDPAPIException(String messageKey, int code) {
		super(new SDResourceBundle(null).getString(messageKey));
	}
}
