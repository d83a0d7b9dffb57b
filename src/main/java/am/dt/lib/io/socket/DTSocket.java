/*
 * A subclass supplies onLine and onConnected and calls send. One daemon reader thread loops for
 * the life of the process: connect, read lines, close, wait 1 s. Status changes and lines reach
 * the main thread, in order, through DTAppEnv.postDelayed. Writes run on a single-thread executor
 * that is separate from the reader.
 */
package am.dt.lib.io.socket;

import am.dt.lib.app.env.DTAppEnv;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A TCP connection that exchanges text lines. Once connected it stays so: a lost connection is
 * made again a second later. The status and every line read reach the main thread, the status as
 * SOCKET_UPDATED.
 */
public abstract class DTSocket {
	public enum DTSocketStatus {
		None, Connecting, Connected
	}

	private DTSocketStatus mStatus = DTSocketStatus.None;
	/**
	 * Read afresh on each connect attempt, so a setAddress takes effect on the next reconnect.
	 */
	private volatile String mAddress = "";
	/**
	 * Volatile because the reader thread sets it and the writer executor reads it.
	 */
	private volatile Socket mSocket;
	private Thread mThread;
	/**
	 * A single thread keeps sent lines in the order send was called.
	 */
	private final ExecutorService mWriter = Executors.newSingleThreadExecutor();

	/**
	 * The server's address as host:port.
	 */
	public void setAddress(String address) {
		mAddress = address;
	}

	public DTSocketStatus getStatus() {
		return mStatus;
	}

	/**
	 * Starts connecting unless it is already. When it is connected, the status is posted again.
	 */
	public synchronized void connect() {
		if (mThread == null) {
			mThread = new Thread(this::run, "DTSocket");
			mThread.setDaemon(true);
			mThread.start();
		} else if (mStatus == DTSocketStatus.Connected) {
			DTAppEnv.postDelayed(0, () -> DTNotificationCenter.getInstance().postNotification("SOCKET_UPDATED"));
		}
	}

	/**
	 * Drops the connection, which is then made again to the address set now. Called on the main
	 * thread: what is sent from now on waits for the new connection.
	 */
	public synchronized void reconnect() {
		if (mThread == null) {
			connect();
		} else {
			mStatus = DTSocketStatus.None;
			// Closing the socket makes readLine in run throw. The reader then takes its close,
			// wait and reconnect path.
			close(mSocket);
		}
	}

	protected void send(final String line) {
		mWriter.execute(() -> {
			try {
				// Uses whichever socket is current when the task runs. Any exception, including
				// there being no socket yet, is logged and that line is dropped.
				OutputStream out = mSocket.getOutputStream();
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (Exception e) {
				DTLog.w("DTSocket send failed: " + e);
			}
		});
	}

	/**
	 * A line from the server, on the main thread.
	 */
	protected abstract void onLine(String line);

	/**
	 * On the main thread when the status has just become Connected.
	 */
	protected abstract void onConnected();

	private void run() {
		while (true) {
			Socket socket = new Socket();
			try {
				String address = mAddress;
				int colon = address.lastIndexOf(':');
				setStatus(DTSocketStatus.Connecting);
				socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
				// Set before the Connected post, so onConnected on the main thread can already
				// send.
				mSocket = socket;
				setStatus(DTSocketStatus.Connected);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				for (String line; (line = in.readLine()) != null;) {
					final String read = line;
					DTAppEnv.postDelayed(0, () -> onLine(read));
				}
			} catch (Exception e) {
				DTLog.w("DTSocket: " + e);
			}
			close(socket);
			setStatus(DTSocketStatus.None);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt during the wait is the only way the loop ends.
				return;
			}
		}
	}

	private void setStatus(final DTSocketStatus status) {
		DTAppEnv.postDelayed(0, () -> {
			mStatus = status;
			if (status == DTSocketStatus.Connected) {
				onConnected();
			}
			DTNotificationCenter.getInstance().postNotification("SOCKET_UPDATED");
		});
	}

	private static void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			DTLog.w("DTSocket close: " + e);
		}
	}
}
