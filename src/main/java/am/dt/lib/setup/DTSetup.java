/*
 * Creates the data folder, through getDataPath, and its files subfolder, where getFilePath puts
 * server files.
 */
package am.dt.lib.setup;

import am.dt.lib.app.env.DTAppEnv;

import java.io.File;

/**
 * Prepares a new context for the SDK: the data folder and the folder of server files exist.
 */
public final class DTSetup {
	public static void setup() {
		new File(DTAppEnv.getDataPath(), "files").mkdirs();
	}
}
