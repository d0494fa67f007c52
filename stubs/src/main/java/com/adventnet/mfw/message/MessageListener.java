// Stand-in for the host's message-bus listener interface.
package com.adventnet.mfw.message;

public interface MessageListener {
	void onMessage(Object message);
}
