/*
 * Holds one system text: its content, empty until set, and the server's send time.
 */
package imsdk.data;

/**
 * A text the app's own server sends to the user through the IM server.
 */
public final class IMSystemMessage {
	public String mContent = "";
	public long mServerSendTime;
}
