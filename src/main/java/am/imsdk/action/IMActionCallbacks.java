/*
 * Callback types that the actions expose as public fields. The caller sets them before execute,
 * and each action calls at most one of its end callbacks.
 */
package am.imsdk.action;

/**
 * What an action calls when it ends or progresses; it calls them on the main thread.
 */
public final class IMActionCallbacks {
	public interface ActionDoneEndCallback {
		void onActionDoneEnd();
	}

	public interface ActionFailedCallback {
		void onActionFailed(String errorMsg);
	}

	public interface ActionFailedEndCallback {
		void onActionFailedEnd(String errorMsg);
	}

	public interface ProgressCallback {
		/**
		 * @param progress from 0 to 100
		 */
		void onProgress(double progress);
	}
}
