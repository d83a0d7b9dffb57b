/*
 * File layer under DTAppEnv.getDataPath(). Records go through readJSON and writeJSON by name;
 * server files go through getFilePath with readBytes and writeBytes. No method throws: reads give
 * null or an empty record, and writes give false.
 */
package am.dt.lib.io.file;

import am.dt.lib.app.env.DTAppEnv;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers: the SDK keeps each record as a JSON file and each server file (photo, audio) as
 * the file's bytes, all under DTAppEnv.getDataPath().
 */
public final class DTFileTool {
	/**
	 * Deletes everything inside the folder and keeps the folder itself.
	 */
	public static void clearDirectory(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Depth-first, so a subfolder is emptied before its own delete, which would fail on a
			// non-empty folder.
			if (file.isDirectory()) {
				clearDirectory(file.getPath());
			}
			file.delete();
		}
	}

	/**
	 * Where the server file with this ID is kept on this device.
	 */
	public static String getFilePath(String fileID) {
		return DTAppEnv.getDataPath() + "/files/" + fileID;
	}

	public static byte[] readBytes(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean writeBytes(String path, byte[] data) {
		try {
			File file = new File(path);
			// Parent folders are made on demand, so writing to a getFilePath path works before the
			// files folder exists.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), data);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The saved record under the data path, or an empty one when there is none.
	 */
	public static JSONObject readJSON(String name) {
		byte[] data = readBytes(DTAppEnv.getDataPath() + "/" + name);
		try {
			// A missing file gives null data, and the String constructor throws on it. That case
			// and malformed JSON both land in the catch and give an empty record.
			return new JSONObject(new String(data, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	public static boolean writeJSON(String name, JSONObject json) {
		return writeBytes(DTAppEnv.getDataPath() + "/" + name, json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
