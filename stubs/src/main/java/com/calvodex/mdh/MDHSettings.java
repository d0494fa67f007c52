// Stand-in for the host's build settings (this is the help-desk build, not the asset build).
package com.calvodex.mdh;

public class MDHSettings {
	private static final MDHSettings INSTANCE = new MDHSettings();

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	public boolean isAssetBuild() {
		return false;
	}
}
