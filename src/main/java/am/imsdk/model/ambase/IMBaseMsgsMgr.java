/*
 * Holds three raw message maps (unsent, sent and received) for subclasses, tagged with the current
 * user's ID taken when the manager is constructed.
 */
package am.imsdk.model.ambase;

import am.imsdk.model.IMPrivateMyself;

import android.util.Log;

import java.util.HashMap;

public class IMBaseMsgsMgr
{
	// 消息列表 //

	//消息发送错误
	protected HashMap mMapBaseMsgsUnsent;// : 	消息未能发送
	//消息已发送
	protected HashMap mMapBaseMsgsSent;//:	消息已成功发送
	//最近消息
	protected HashMap mMapBaseMsgsRecv;

	public long mUID;

	public IMBaseMsgsMgr()
	{

		mMapBaseMsgsUnsent = new HashMap();
		mMapBaseMsgsSent = new HashMap();
		mMapBaseMsgsRecv = new HashMap();

		// Read once at construction; nothing in this class refreshes it afterwards.
		mUID = IMPrivateMyself.getInstance().getUID();
		Log.d("imsdk", "====muid:" + mUID);
	}
}
