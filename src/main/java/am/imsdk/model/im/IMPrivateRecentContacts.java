/*
 * Keeps the current user's ordered list of peers. It is loaded from a JSON file when the instance
 * is made and written back only by saveFile. insert changes only memory, so callers save and then
 * post notificationKey(), as IMSocket does for each received message.
 */
package am.imsdk.model.im;

import am.dt.lib.app.env.DTAppEnv;
import am.dt.lib.io.file.DTFileTool;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The peers the current user chatted with, most recent first, kept in
 * "u<myUID>/recent_contacts.json". Made anew when the user or the data path changes.
 */
public final class IMPrivateRecentContacts {
	private static IMPrivateRecentContacts sInstance;
	/**
	 * Captured at construction, so fileName() keeps pointing at the user this instance was made
	 * for.
	 */
	private final long mUID = IMPrivateMyself.getInstance().getUID();
	private final String mPath = DTAppEnv.getDataPath();
	public ArrayList<String> mCustomUserIDs = new ArrayList<>();

	private IMPrivateRecentContacts() {
		JSONArray ids = DTFileTool.readJSON(fileName()).optJSONArray("customUserIDs");
		// A missing file or key leaves the list empty.
		for (int i = 0; ids != null && i < ids.length(); i++) {
			mCustomUserIDs.add(ids.optString(i));
		}
	}

	public static synchronized IMPrivateRecentContacts getInstance() {
		if (sInstance == null || sInstance.mUID != IMPrivateMyself.getInstance().getUID()
				|| !sInstance.mPath.equals(DTAppEnv.getDataPath())) {
			sInstance = new IMPrivateRecentContacts();
		}
		return sInstance;
	}

	private String fileName() {
		return "u" + mUID + "/recent_contacts.json";
	}

	/**
	 * Puts the peer first.
	 */
	public void insert(String customUserID) {
		// Removing first keeps each ID only once. For example, [a, b, c] with b inserted becomes
		// [b, a, c].
		mCustomUserIDs.remove(customUserID);
		mCustomUserIDs.add(0, customUserID);
	}

	public void saveFile() {
		JSONObject json = new JSONObject();
		try {
			json.put("customUserIDs", new JSONArray(mCustomUserIDs));
		} catch (JSONException e) {
			DTLog.e("IMPrivateRecentContacts.saveFile: " + e);
		}
		DTFileTool.writeJSON(fileName(), json);
	}

	public String notificationKey() {
		return "IMPrivateRecentContactsUpdated";
	}
}
