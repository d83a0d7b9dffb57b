/*
 * Plays an audio message's downloaded file when its row is tapped, and runs the row's frame
 * animation until playback completes.
 */
package imsdk.chat.adapter;

import am.dt.lib.io.file.DTFileTool;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.t.DTLog;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

/**
 * Plays an audio message's file while its animation runs.
 */
final class AudioClickListener implements View.OnClickListener {
	private final AnimationDrawable animator;
	private final IMUserMsg msg;

	AudioClickListener(ChatMsgAdapter chatAdapter, int position, AnimationDrawable animator, IMUserMsg msg) {
		this.animator = animator;
		this.msg = msg;
	}

	@Override
	public final void onClick(View v) {
		// Each tap makes a new player, released on completion or on failure, so a second tap
		// starts a second playback.
		MediaPlayer player = new MediaPlayer();
		try {
			// The file is there only after IMSocket's download has finished; before that the call
			// fails and the tap only logs.
			player.setDataSource(DTFileTool.getFilePath(msg.getFileID()));
			player.prepare();
		} catch (Exception e) {
			DTLog.e("audio not playable: " + e);
			player.release();
			return;
		}
		player.setOnCompletionListener(mp -> {
			mp.release();
			animator.stop();
			// Frame 0 returns the animation to its resting image.
			animator.selectDrawable(0);
		});
		animator.start();
		player.start();
	}
}
