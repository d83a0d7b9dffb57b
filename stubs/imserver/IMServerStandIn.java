/*
 * A stand-in for the IM server, which can't be had, for the tests, the example and manual runs. It speaks
 * the wire protocol of the design: accounts in memory, UIDs, message relay with an offline queue, files in
 * chunks, system pushes, login conflict. JDK only: java stubs/imserver/IMServerStandIn.java [port]
 * listens on 127.0.0.1 (port 9400 by default).
 */
package imserver;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class IMServerStandIn {
	private static final Charset UTF8 = StandardCharsets.UTF_8;
	private final int mPort;
	private ServerSocket mServer;
	private Thread mAcceptor;
	private final Set<Conn> mConns = new HashSet<>();
	private final Map<String, Conn> mOnline = new HashMap<>();
	private final Map<String, String> mPasswords = new HashMap<>();
	private final Map<String, Long> mUIDs = new HashMap<>();
	private final Map<String, List<String>> mQueues = new HashMap<>();
	private final Map<String, ByteArrayOutputStream> mFiles = new HashMap<>();
	private final Random mRandom = new Random();
	private long mNextUID = 10001, mSetupID, mMsgID;

	private final class Conn {
		final Socket socket;
		String cid; // logged in as, or null

		Conn(Socket socket) { this.socket = socket; }

		boolean send(String line) {
			try {
				socket.getOutputStream().write((line + "\n").getBytes(UTF8));
				return true;
			} catch (IOException e) {
				close(this);
				return false;
			}
		}
	}

	public IMServerStandIn(int port) { mPort = port; }

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9400;
		new IMServerStandIn(port).start();
		System.out.println("IMServerStandIn listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		ServerSocket server = new ServerSocket(mPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = daemon(() -> {
			try {
				while (true) {
					Conn c = new Conn(server.accept());
					synchronized (this) {
						mConns.add(c);
						if (server.isClosed()) close(c); // stop() ran meanwhile
					}
					daemon(() -> serve(c));
				}
			} catch (IOException e) { // closed by stop()
			}
		});
		synchronized (this) {
			mServer = server;
			mAcceptor = t;
		}
	}

	/** Closes the listening socket and every connection; on return the port is free. */
	public void stop() {
		Thread t;
		synchronized (this) {
			try {
				if (mServer != null) mServer.close();
			} catch (IOException e) {
			}
			dropConnections();
			t = mAcceptor;
		}
		try { // the port stays bound until the accepting thread leaves accept()
			if (t != null) t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public synchronized void dropConnections() {
		for (Conn c : new ArrayList<>(mConns)) close(c);
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void serve(Conn c) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), UTF8))) {
			for (String line; (line = in.readLine()) != null; ) handle(c, line);
		} catch (IOException e) { // the client went away
		}
		close(c);
	}

	private synchronized void close(Conn c) {
		try {
			c.socket.close();
		} catch (IOException e) {
		}
		mConns.remove(c);
		if (c.cid != null) mOnline.remove(c.cid, c);
	}

	private synchronized void handle(Conn c, String line) {
		Map<String, String> m = new HashMap<>();
		String answer;
		try {
			for (String f : line.split(" ")) {
				int i = f.indexOf('=');
				if (i > 0) m.put(f.substring(0, i), URLDecoder.decode(f.substring(i + 1), UTF8));
			}
			answer = "ok=1" + op(c, m);
		} catch (IllegalStateException e) {
			answer = "ok=0" + kv("error", e.getMessage());
		} catch (RuntimeException e) {
			answer = "ok=0" + kv("error", "bad request");
		}
		c.send("id=" + enc(m.getOrDefault("id", "")) + " " + answer);
		for (String cid : mQueues.keySet()) flush(cid);
	}

	private String op(Conn c, Map<String, String> m) {
		switch (m.getOrDefault("op", "")) {
		case "register":
			if (mUIDs.containsKey(arg(m, "cid"))) throw fail("customUserID already registered");
			return login(c, m.get("cid"), arg(m, "pwd"), true);
		case "login":
			return login(c, arg(m, "cid"), arg(m, "pwd"), "1".equals(m.get("autoRegister")));
		case "onekey": {
			String cid = arg(m, "cid"), pwd = arg(m, "pwd");
			boolean make = cid.isEmpty();
			while (cid.isEmpty() || make && mUIDs.containsKey(cid)) cid = String.format("u%08d", mRandom.nextInt(100000000));
			return login(c, cid, pwd, make) + kv("cid", cid, "pwd", pwd);
		}
		case "passwd":
			if (!arg(m, "cid").equals(c.cid)) throw fail("not logged in");
			if (!arg(m, "old").equals(mPasswords.get(c.cid))) throw fail("wrong password");
			mPasswords.put(c.cid, arg(m, "new"));
			return "";
		case "send": {
			String from = me(c), to = registered(arg(m, "to")), type = arg(m, "type"), content = arg(m, "content");
			String clientTime = arg(m, "clientTime");
			long id = ++mMsgID, now = now();
			queue(to, "push=msg" + kv("msgID", id, "from", from, "fromUID", mUIDs.get(from), "to", to, "toUID", mUIDs.get(to),
					"type", type, "content", content, "serverTime", now, "clientTime", clientTime));
			return kv("msgID", id, "serverTime", now);
		}
		case "upload": {
			me(c);
			String fileID = arg(m, "fileID");
			long offset = Long.parseLong(arg(m, "offset"));
			byte[] data = Base64.getDecoder().decode(arg(m, "data"));
			ByteArrayOutputStream f = offset == 0 ? new ByteArrayOutputStream() : mFiles.get(fileID);
			if (f == null || f.size() != offset) throw fail("bad offset");
			f.writeBytes(data);
			mFiles.put(fileID, f);
			return kv("size", f.size());
		}
		case "download": {
			ByteArrayOutputStream f = mFiles.get(arg(m, "fileID"));
			if (f == null) throw fail("file not found");
			byte[] b = f.toByteArray();
			int from = Integer.parseInt(arg(m, "offset"));
			if (from < 0 || from > b.length) throw fail("bad offset");
			byte[] chunk = Arrays.copyOfRange(b, from, Math.min(b.length, from + 32768));
			return kv("total", b.length, "data", Base64.getEncoder().encodeToString(chunk));
		}
		case "system":
			queue(registered(arg(m, "to")), "push=system" + kv("content", arg(m, "content"), "serverTime", now()));
			return "";
		default:
			throw fail("unknown op");
		}
	}

	/** Logs c in as cid; a connection already logged in as cid gets a conflict push and is logged out. */
	private String login(Conn c, String cid, String pwd, boolean autoRegister) {
		if (!mUIDs.containsKey(cid)) {
			if (!autoRegister) throw fail("customUserID not registered");
			mUIDs.put(cid, mNextUID++);
			mPasswords.put(cid, pwd);
		}
		if (!pwd.equals(mPasswords.get(cid))) throw fail("wrong password");
		Conn old = mOnline.put(cid, c);
		if (old != null && old != c) {
			old.cid = null;
			old.send("push=conflict");
		}
		if (c.cid != null && !c.cid.equals(cid)) mOnline.remove(c.cid, c);
		c.cid = cid;
		return kv("uid", mUIDs.get(cid), "setupID", ++mSetupID);
	}

	private String me(Conn c) {
		if (c.cid == null) throw fail("not logged in");
		return c.cid;
	}

	private String registered(String cid) {
		if (!mUIDs.containsKey(cid)) throw fail("customUserID not registered");
		return cid;
	}

	private void queue(String cid, String line) {
		mQueues.computeIfAbsent(cid, k -> new ArrayList<>()).add(line);
	}

	/** Sends what is queued for cid while it is online. */
	private void flush(String cid) {
		Conn c = mOnline.get(cid);
		List<String> q = mQueues.get(cid);
		while (c != null && !q.isEmpty() && c.send(q.get(0))) q.remove(0);
	}

	private static String arg(Map<String, String> m, String key) {
		String v = m.get(key);
		if (v == null) throw fail("missing " + key);
		return v;
	}

	private static IllegalStateException fail(String reason) {
		return new IllegalStateException(reason);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, UTF8);
	}

	/** " k1=v1 k2=v2 ..." with the values URL-encoded. */
	private static String kv(Object... a) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.length; i += 2) b.append(' ').append(a[i]).append('=').append(enc(String.valueOf(a[i + 1])));
		return b.toString();
	}
}
