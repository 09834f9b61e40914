/*
 * Blocking TCP client over one Socket. connect closes any previous connection, opens a new one
 * within connectionTimeout and caches its streams; send writes, flushes and records sendTime.
 * receive polls the input with short read timeouts until the data stops, the buffer fills or
 * timeOut passes. Streams are only set after connect succeeds, and send or receive throws "socket
 * closed!" while there is no open socket.
 */
package gxt.common;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

/**
 * TCP客户端
 */
public class YxdTcpClient {

	/**
	 * Buffer size used by the parameterless receive: 65536 bytes.
	 */
	private static final int receiveMaxSize = 64 * 1024;

	private static final String TAG = "YxdTcpClient";

	private Socket clientSocket;

	/**
	 * Below 1, receive(MsgStream) uses the default buffer; above 64 KiB, each read waits 500 ms
	 * instead of 100 ms.
	 */
	public int maxRecvDataSize = 0;

	private OutputStream out;
	private InputStream in;

	private Date sendTime;
	/**
	 * Overall receive timeout in milliseconds.
	 */
	private int timeOut = 60000;

	private int connectionTimeout = 10000;

	public String RemoteAddr = "";
	public int RemotePort = 0;
	private long clientID = -1;

	public YxdTcpClient(String remoteAddr, int remotePort) {
		this.RemoteAddr = remoteAddr;
		this.RemotePort = remotePort;
	}

	public void close() {

		try {
			if (out != null) out.close();
			if (in != null) in.close();
			if (clientSocket != null) clientSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 连接服务器
	 * 
	 * @return
	 */
	public boolean connect() {
		try {
			// An existing connection is closed before a new socket is created.
			if (clientSocket != null && clientSocket.isConnected()) {
				out.close();
				in.close();
				clientSocket.close();
				this.clientSocket = null;
			}
			long lastSend = System.currentTimeMillis();
			InetSocketAddress inetSocketAddress = new InetSocketAddress(
					this.RemoteAddr, this.RemotePort);

			clientSocket = new Socket();
			// Blocks up to connectionTimeout; a failure throws IOException, which is logged and
			// leads to the false return below.
			clientSocket.connect(inetSocketAddress, this.connectionTimeout);

			// Leaves at once when connected; otherwise polls every 20 ms until connectionTimeout
			// has passed.
			while (true) {

				if (!clientSocket.isConnected()) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}

				if (Math.abs(lastSend - (new Date()).getTime()) > this.connectionTimeout) {
					break;
				}
			}
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());

		}

		// On failure the socket and both streams are cleared, so later send or receive calls
		// throw.
		if (clientSocket == null || !clientSocket.isConnected()) {
			clientSocket = null;
			out = null;
			in = null;
			return false;
		} else {

			try {
				out = clientSocket.getOutputStream();
				in = clientSocket.getInputStream();
				return true;
			} catch (IOException e1) {
				// The streams could not be obtained, so the socket is closed and false is
				// returned.
				try {
					clientSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}
		}
	}

	/**
	 * 实现Object 虚拟析构
	 */
	@Override
	protected void finalize() {
		close();
		try {
			super.finalize();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	public long getClientID() {
		return clientID;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public Date getSendTime() {
		return sendTime;
	}

	/**
	 * 接收数据
	 * 
	 * @param stream
	 * @return
	 */
	public int receive(MsgStream stream) {

		byte[] bytes = null;
		int ret = 0;
		// Returns the number of bytes appended to stream; 0 for a null stream, no data, or an
		// exception, which is printed rather than rethrown.
		if (stream != null) {
			try {
				if (maxRecvDataSize < 1) {
					bytes = receive();
				} else {
					bytes = receive(maxRecvDataSize, this.timeOut);
				}
			} catch (Exception pe) {
				pe.printStackTrace();
			}
			if (bytes != null) {
				stream.Write(bytes, bytes.length);
				ret = bytes.length;
			}
		}
		return ret;
	}

	/**
	 * 接收数据
	 * 
	 * @param charsetName
	 * @return
	 * @throws Exception
	 */
	public String receive(String charsetName) throws Exception {
		// Decodes with the given charset and trims surrounding whitespace; null when nothing
		// arrived.
		byte[] receiveData = receive();
		String msg = null;
		if (receiveData == null) {
			msg = null;
		} else {
			msg = new String(receiveData, charsetName);
			msg = msg.trim();
		}
		return msg;
	}

	public byte[] receive() throws Exception {
		return receive(receiveMaxSize, this.timeOut);
	}

	/**
	 * 接收数据
	 * 
	 * @param maxLength
	 * @param timeOut
	 * @return
	 * @throws Exception
	 */
	public byte[] receive(int maxLength, int timeOut) throws Exception {
		// Precondition: connect must have succeeded and close must not have been called.
		if (clientSocket == null || clientSocket.isClosed()) {
			throw new Exception("socket closed!");
		}
		byte[] bytes = null;

		long lastSend = System.currentTimeMillis();
		byte[] buffer = new byte[maxLength];
		int receivedSize = 0;
		int emptyCount = 0;
		int loopCount = 0;
		int count = 0;
		//最小心跳时间100毫秒以防止超时
		if (maxRecvDataSize > 64 * 1024) {
			// Each read blocks at most this long, and a timed-out read counts as an empty read.
			this.clientSocket.setSoTimeout(500);
		} else {
			this.clientSocket.setSoTimeout(100);
		}

		// 无数据时的最大循环次数按指定超时的一半时间计算
		int emptyLoopCount = timeOut / 2 / 100;
		//第一次先延迟100毫秒判断无数据时，会得到一个延时休息100毫秒，防止接收截断
		Thread.sleep(100);
		// Example: timeOut 30000 gives emptyLoopCount 30000/2/100 = 150; each empty pass waits
		// about 100 ms on the read plus 100 ms of sleep, so giving up roughly matches timeOut.
		while (receivedSize < maxLength) {
			loopCount++;
			try {
				// Appends at offset receivedSize, so partial reads accumulate in one buffer.
				count = in.read(buffer, receivedSize, maxLength - receivedSize);
				if (count == 0) {
					emptyCount++;
				} else if (count < 0) {
					// End of stream stops reading and keeps what has already arrived.
					break;
				} else {
					emptyCount = 0;
					receivedSize += count;
				}
			} catch (SocketTimeoutException se) {
				emptyCount++;
			}

			// Sleeps longer while waiting for the first byte and shorter once data is flowing.
			if (receivedSize == 0) {
				Thread.sleep(100);
			} else {
				Thread.sleep(40);
			}

			// Stops when no data arrived within emptyLoopCount passes, or after more than 3 empty
			// reads in a row once data has arrived, which is taken as the end of the message; the
			// loop condition also stops on a full buffer.
			if ((loopCount > emptyLoopCount && receivedSize == 0)
					|| (emptyCount > 3 && receivedSize > 0)) {
				break;
			} else if ((Math.abs(lastSend - System.currentTimeMillis()) >= timeOut)) {
				break;
			} else if (clientSocket.isClosed()) {
				break;
			}

		}

		// The result is copied to the exact received length; null means nothing arrived.
		if (receivedSize > 0) {
			bytes = new byte[receivedSize];
			System.arraycopy(buffer, 0, bytes, 0, receivedSize);
		}

		return bytes;
	}

	public void send(String data, String charsetName) throws Exception {
		send(data.getBytes(charsetName));
	}

	public void send(byte[] bytes) throws Exception {
		if (clientSocket == null || clientSocket.isClosed()) {
			throw new Exception("socket closed!");
		}
		out.write(bytes);
		out.flush();
		// Recorded only after the flush has succeeded.
		this.sendTime = new Date(System.currentTimeMillis());
	}

	public void setClientID(long clientId) {
		clientID = clientId;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * 设置超时毫秒
	 * 
	 * @param timeout
	 *            毫秒
	 */
	public void setTimeOut(int timeout) {
		// Affects later receive calls that use the default timeout, and receive(MsgStream).
		this.timeOut = timeout;
	}

	public void shutdownInput() {
		try {
			clientSocket.shutdownInput();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void shutdownOutput() {
		try {
			clientSocket.shutdownOutput();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
