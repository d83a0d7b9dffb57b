/*
 * Observer that tryReconnect registers for IMActionLogin_done: on a completed reconnect it tells
 * the global and connection listeners, then reports reconnect success with the attempt's time.
 */
package am.imsdk.session;

import java.util.Observable;
import java.util.Observer;

final class ReconnectObserver implements Observer {
	private final long time;

	ReconnectObserver(long time) {
		this.time = time;
	}

	@Override
	public final void update(Observable observable, Object data) {
			if(IMFacade.sListener != null)
			{
				IMFacade.sListener.onReconnected();
			}
			if(IMFacade.sConnectionListener != null)
			{
				IMFacade.sConnectionListener.onReconnected();
			}
			// 重连结果没有操作监听器，只通知全局监听器
			IMFacade.notifySuccess(null, "reconnect", this.time);
		
	}
}
