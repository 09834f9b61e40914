/*
 * Platform server stand-in: plays the app's own GPS fleet server, which cannot be had, on
 * 127.0.0.1:7890 over TCP and UDP. It reads the app's request frame (magic 0x5688, time, user,
 * password or session token, request type, device type, zlib flag, parameter, verify code),
 * checks the verify code and the session token, computes the answer from the request and the
 * state loaded from platform-data.txt beside it, and writes the reply frame (magic, code, zlib
 * flag, body), then closes the connection. Not part of the app; README: "Platform server stand-in".
 */
package stub.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class PlatformServer {
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 7890;
	/** Reply codes of the protocol (the app's MsgResponseCode). */
	static final int OK = 1, DONE = 0, ERROR = -1, SESSION_ERROR = -2, USER_ERROR = 2;
	static final Charset GB = Charset.forName("GB2312");

	private static PlatformServer server;
	final PlatformData data;
	private final ServerSocket tcp;
	private final DatagramSocket udp;

	private PlatformServer(PlatformData data, ServerSocket tcp, DatagramSocket udp) {
		this.data = data;
		this.tcp = tcp;
		this.udp = udp;
	}

	/**
	 * Starts the stand-in once: when 127.0.0.1:7890 is already served (by this or another class
	 * loader, or by a run by hand) it does nothing. The data file is the system property
	 * stub.server.data, else stubs/server/platform-data.txt under the working directory.
	 */
	public static synchronized void start() {
		if (server != null)
			return;
		ServerSocket ss;
		try {
			ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(HOST, PORT));
		} catch (IOException e) {
			return; // already served
		}
		try {
			server = new PlatformServer(PlatformData.load(dataFile()), ss,
					new DatagramSocket(new InetSocketAddress(HOST, PORT)));
		} catch (IOException e) {
			try {
				ss.close();
			} catch (IOException e2) {
			}
			throw new IllegalStateException(e);
		}
		server.serve();
	}

	/** Runs the stand-in by hand: [data file]. */
	public static void main(String[] args) throws Exception {
		if (args.length > 0)
			System.setProperty("stub.server.data", args[0]);
		start();
		if (server == null)
			throw new IllegalStateException(HOST + ":" + PORT + " is already in use");
		System.out.println("Platform stand-in on " + HOST + ":" + PORT + " (TCP and UDP), data " + dataFile());
		Thread.currentThread().join();
	}

	static Path dataFile() {
		return Paths.get(System.getProperty("stub.server.data", "stubs/server/platform-data.txt"));
	}

	private void serve() {
		daemon("platform-tcp", () -> {
			while (true) {
				try {
					Socket s = tcp.accept();
					daemon("platform-conn", () -> connection(s));
				} catch (IOException e) {
					return;
				}
			}
		});
		daemon("platform-udp", () -> {
			byte[] buf = new byte[65536];
			while (true) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					udp.receive(p);
					byte[] in = Arrays.copyOf(p.getData(), p.getLength());
					byte[] out = answer(Request.read(new DataInputStream(new ByteArrayInputStream(in))));
					udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
				} catch (IOException e) {
					if (udp.isClosed())
						return;
				}
			}
		});
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void connection(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(30000);
			// The frame has no length: it is read field by field; the reply goes out in one
			// write and the connection closes, which ends the app's receive loop.
			byte[] out = answer(Request.read(new DataInputStream(sock.getInputStream())));
			OutputStream o = sock.getOutputStream();
			o.write(out);
			o.flush();
		} catch (IOException e) {
		}
	}

	byte[] answer(Request r) {
		Reply rep;
		try {
			if (r.verify != r.expectedVerify())
				rep = Reply.error("校验码错误");
			else if (r.type == 105 || r.type == 107)
				rep = UserRequests.httpProxy(r);
			else
				synchronized (data) {
					rep = handle(r);
				}
		} catch (RuntimeException e) {
			rep = Reply.error("服务器处理请求失败: " + e);
		}
		return rep.frame();
	}

	private Reply handle(Request r) {
		switch (r.type) {
		case 100:
			return UserRequests.checkUser(data, r);
		case 101:
			return UserRequests.login(data, r);
		case 102:
			return UserRequests.register(data, r);
		}
		PlatformData.User u = data.user(r.user);
		if (u == null || u.session == null || !Arrays.equals(r.pass, token(u.session, r.time)))
			return new Reply(SESSION_ERROR, new byte[0]);
		if (r.type >= 300 && r.type < 320)
			return LbmpRequests.handle(data, u, r);
		switch (r.type) {
		case 220: case 221: case 222: case 223:
			return CarRequests.group(data, u, r);
		case 230: case 231: case 232: case 233: case 234: case 235: case 236:
			return CarRequests.car(data, u, r);
		case 240: case 241: case 242: case 243: case 244: case 245: case 246: case 247:
			return TrackRequests.handle(data, u, r);
		case 320: case 321: case 322: case 323: case 330: case 331: case 332: case 333:
			return RecordRequests.handle(data, u, r);
		default:
			return UserRequests.session(data, u, r);
		}
	}

	/** The per-request token: MD5(MD5(GB2312(session key)) + decimal time). */
	static byte[] token(String key, int time) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] k = md.digest(key.getBytes(GB));
			md.update(k);
			md.update(String.valueOf(time).getBytes(StandardCharsets.US_ASCII));
			return md.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** One request frame. */
	static final class Request {
		int time, type, verify;
		String user = "";
		byte[] pass, param;
		boolean zlib;
		/** The parameter as the app's RequestParam held it, one char per ISO-8859-1 byte. */
		byte[] isoParam;

		static Request read(DataInputStream in) throws IOException {
			Request r = new Request();
			if (i16(in) != 0x5688)
				throw new IOException("not a request frame");
			r.time = i32(in);
			byte[] user = bytes(in, i16(in));
			r.user = new String(user, GB);
			r.pass = bytes(in, i16(in));
			r.type = i32(in);
			in.readUnsignedByte(); // device type
			r.zlib = in.readUnsignedByte() != 0;
			int head = in.readUnsignedByte();
			int n = head == 1 ? i32(in) : head | in.readUnsignedByte() << 8;
			byte[] p = bytes(in, n);
			r.verify = i32(in);
			if (r.zlib) {
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				new InflaterInputStream(new ByteArrayInputStream(p)).transferTo(o);
				r.param = o.toByteArray();
				r.isoParam = new String(r.param, GB).getBytes(StandardCharsets.ISO_8859_1);
			} else
				r.param = r.isoParam = p;
			r.user = r.user.trim();
			r.verifySum = sum(user) + sum(r.pass);
			return r;
		}

		private int verifySum;

		int expectedVerify() {
			return time + type + verifySum + sum(isoParam);
		}

		String text() {
			return new String(param, GB);
		}

		/** The parameter's CRLF lines (a bare LF separates too), trailing empty lines kept. */
		String[] lines() {
			return text().split("\r\n|\n", -1);
		}

		String passText() {
			return new String(pass, GB);
		}

		private static int sum(byte[] b) {
			int n = 0;
			for (byte x : b)
				n += x & 0xff;
			return n;
		}

		private static int i16(InputStream in) throws IOException {
			int a = in.read(), b = in.read();
			if ((a | b) < 0)
				throw new IOException("short frame");
			return (short) (a | b << 8) & 0xffff;
		}

		private static int i32(DataInputStream in) throws IOException {
			return Integer.reverseBytes(in.readInt());
		}

		private static byte[] bytes(DataInputStream in, int n) throws IOException {
			byte[] b = new byte[Math.max(n, 0)];
			in.readFully(b);
			return b;
		}
	}

	/** One reply: a code and a body (GB2312 text or binary). */
	static final class Reply {
		final int code;
		final byte[] body;

		Reply(int code, byte[] body) {
			this.code = code;
			this.body = body;
		}

		static Reply ok(String s) {
			return new Reply(OK, s.getBytes(GB));
		}

		static Reply ok(byte[] b) {
			return new Reply(OK, b);
		}

		static Reply error(String s) {
			return new Reply(ERROR, s.getBytes(GB));
		}

		/** Bodies over 60 000 bytes go compressed: the app reads at most 64 KiB of most replies. */
		byte[] frame() {
			boolean z = body.length > 60000;
			byte[] b = body;
			if (z) {
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				try (DeflaterOutputStream d = new DeflaterOutputStream(o)) {
					d.write(body);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				b = o.toByteArray();
			}
			Out o = new Out();
			o.i16(0x5688).i32(code).u8(z ? 1 : 0).i32(b.length).write(b, 0, b.length);
			return o.toByteArray();
		}
	}

	/** Little-endian writer of the app's binary records. */
	static final class Out extends ByteArrayOutputStream {
		Out u8(int v) {
			write(v);
			return this;
		}

		Out i16(int v) {
			return u8(v).u8(v >> 8);
		}

		Out i32(int v) {
			return i16(v).i16(v >> 16);
		}

		Out i64(long v) {
			return i32((int) v).i32((int) (v >> 32));
		}

		Out f64(double v) {
			return i64(Double.doubleToLongBits(v));
		}

		/** A Delphi TDateTime (days since 1899-12-30, local time); 0 stays 0. */
		Out date(long millis) {
			return f64(tdt(millis));
		}

		/** i16 byte count, then GB2312 bytes. */
		Out text(String s) {
			byte[] b = s == null ? new byte[0] : s.getBytes(GB);
			i16(b.length);
			write(b, 0, b.length);
			return this;
		}

		/** Exactly n bytes of GB2312, cut or NUL-padded. */
		Out str(String s, int n) {
			byte[] b = Arrays.copyOf(s == null ? new byte[0] : s.getBytes(GB), n);
			write(b, 0, n);
			return this;
		}

		/** A length byte (GB2312 count, at most n), then str(s, n). */
		Out pstr(String s, int n) {
			return u8(Math.min(s == null ? 0 : s.getBytes(GB).length, n)).str(s, n);
		}
	}

	/** Little-endian reader of a binary record the app wrote. */
	static final class In {
		private final byte[] b;
		private int pos;

		In(byte[] b) {
			this.b = b;
		}

		int u8() {
			if (pos >= b.length)
				throw new IllegalArgumentException("record too short");
			return b[pos++] & 0xff;
		}

		int i16() {
			return (short) (u8() | u8() << 8);
		}

		int i32() {
			return u8() | u8() << 8 | u8() << 16 | u8() << 24;
		}

		double f64() {
			return Double.longBitsToDouble(i32() & 0xffffffffL | (long) i32() << 32);
		}

		/** A TDateTime as Java millis; values below 1 give 0. */
		long date() {
			double v = f64();
			if (v < 1)
				return 0;
			long local = Math.round((v - 25569) * 86400000.0);
			return local - TimeZone.getDefault().getOffset(local);
		}

		String text() {
			int n = i16();
			if (n < 1)
				return "";
			String s = new String(b, pos, n, GB);
			pos += n;
			return s;
		}
	}

	// ---- shared conversions ----

	static double tdt(long millis) {
		if (millis == 0)
			return 0;
		return (millis + TimeZone.getDefault().getOffset(millis)) / 86400000.0 + 25569;
	}

	static String fmt(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** A date the app sent ("yyyy-MM-dd kk:mm:ss": hour 24 is midnight of that same date). */
	static long clientDate(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s.trim().replace(" 24:", " 00:")).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad date " + s);
		}
	}

	static String base64Gb(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(GB));
	}

	static String unBase64Gb(String s) {
		return new String(Base64.getDecoder().decode(s.trim()), GB);
	}

	/** Passwords travel as Base64 of their UTF-16BE bytes (MsgCommon.StrToUnicodeBase64). */
	static String unicodeBase64(String s) {
		return s == null || s.isEmpty() ? "" : Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_16BE));
	}

	static String fromUnicodeBase64(String s) {
		return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_16BE);
	}

	static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
