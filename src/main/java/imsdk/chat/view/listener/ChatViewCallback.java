package imsdk.chat.view.listener;

/**
 * What the chat list tells the app.
 */
public interface ChatViewCallback {
	/**
	 * The avatar of the user with this custom user ID was tapped.
	 */
	void onAvatarClick(String customUserID);
}
