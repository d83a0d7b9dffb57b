/*
 * Gives every user an empty nickname and an empty avatar file ID.
 */
package am.imsdk.model.userinfo;

/**
 * A user's profile. The server keeps no profiles, so both are empty.
 */
public final class IMPrivateUserInfo {
	public String getNickname() {
		return "";
	}

	public String getMainPhotoFileID() {
		return "";
	}
}
