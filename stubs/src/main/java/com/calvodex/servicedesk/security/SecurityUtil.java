// Stand-in for the host's input sanitiser (strips shell metacharacters from values put in OS commands).
package com.calvodex.servicedesk.security;

public class SecurityUtil {
	private static final SecurityUtil INSTANCE = new SecurityUtil();
	private static final String OS_COMMAND_CHARS = "[&|;$><`\\\\!(){}\\[\\]'\"*?~^%#\\r\\n]";

	public static SecurityUtil getInstance() {
		return INSTANCE;
	}

	public String removeOSCommandInjectionChars(String value) {
		return value == null ? null : value.replaceAll(OS_COMMAND_CHARS, "");
	}
}
