/*
 * Each isXLegal method runs the shared check with its own length cap and character pattern. A
 * false result leaves a readable reason in getLastError, and a pass leaves the last error
 * unchanged.
 */
package am.imsdk.model;

/**
 * Checks of the parameters the app hands in. A failed check leaves its reason as the last error.
 */
public final class IMParamJudge {
	private static String sLastError = "";

	public static boolean isAppKeyLegal(String appKey) {
		return check("appKey", appKey, 64, "[A-Za-z0-9_-]+");
	}

	public static boolean isCustomUserIDLegal(String customUserID) {
		return check("customUserID", customUserID, 64, "[A-Za-z0-9_.@-]+");
	}

	public static boolean isPasswordLegal(String password) {
		// (?U) makes \S Unicode-aware: any non-blank characters pass, and whitespace anywhere
		// fails.
		return check("password", password, 64, "(?U)\\S+");
	}

	public static boolean isIMTextLegal(String text) {
		return check("text", text, 4096, null);
	}

	public static boolean isFileIDLegal(String fileID) {
		return check("fileID", fileID, 64, "[A-Za-z0-9_-]+");
	}

	public static void setLastError(String error) {
		sLastError = error == null ? "" : error;
	}

	public static String getLastError() {
		return sLastError;
	}

	/**
	 * The order is empty, then length, then pattern, and the pattern must match the whole value. A
	 * 65-character customUserID fails as too long before its characters are checked.
	 */
	private static boolean check(String name, String value, int maxLength, String pattern) {
		if (value == null || value.length() == 0) {
			setLastError(name + " couldn't be empty");
		} else if (value.length() > maxLength) {
			setLastError(name + " is too long (at most " + maxLength + " characters)");
		} else if (pattern != null && !value.matches(pattern)) {
			setLastError(name + " contains illegal characters");
		} else {
			return true;
		}
		return false;
	}
}
