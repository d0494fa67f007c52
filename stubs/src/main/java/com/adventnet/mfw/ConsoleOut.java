// Stand-in for the host's console output (messages shown on the server console).
package com.adventnet.mfw;

public class ConsoleOut {
	public static void println(String message) {
		System.out.println(message);
	}
}
