/*
 * Sends datagrams to a settable host and port, and runs a background thread that passes each
 * received datagram to an OnUdpReceiveEvent handler. The constructor binds the socket to the same
 * local port as the remote port and starts the thread at once, so datagrams arriving before
 * setReceiveEvent are read and dropped. The sender and the thread share the dSocket field:
 * changing the target closes it, and the next send opens a replacement on a system-chosen port,
 * which the thread then reads from.
 */
package gxt.common;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class YxdUdpClient {

	public int RemotePort = 6000;
	public String RemoteAddr = "localhost";

	private DatagramSocket dSocket = null;
	private UdpClientReciveThread thd = new UdpClientReciveThread();

	public YxdUdpClient(String host, int port) {
		RemotePort = port;
		RemoteAddr = host;
		try {
			// If binding fails dSocket stays null, send returns false and the thread's Execute
			// returns at once.
			dSocket = new DatagramSocket(RemotePort);
		} catch (SocketException e) {
			e.printStackTrace();
			dSocket = null;
		}
		if (dSocket != null) {
			try {
				// The 5 s timeout ends each blocking receive in the thread, so the thread can
				// check isRun again.
				dSocket.setSoTimeout(5000);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}

		thd.receiveEvnet = null;
		thd.start();
	}

	class UdpClientReciveThread extends Thread {

		private boolean isRun = true;
		public byte[] buf = null;
		public byte[] msg = new byte[1024];
		public DatagramPacket dPacket = null;
		public YxdUdpServer.OnUdpReceiveEvent receiveEvnet = null;

		protected void Execute() throws IOException {
			if (dSocket == null || dSocket.isClosed())
				return;
			// The packet is built once and reused for every receive; msg is overwritten each time,
			// so the handler gets a fresh copy in buf.
			if (dPacket == null) {
				InetAddress addr = null;
				try {
					addr = InetAddress.getByName(RemoteAddr);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					addr = null;
				}
				if (addr == null) {
					dPacket = new DatagramPacket(msg, msg.length);
				} else {
					dPacket = new DatagramPacket(msg, msg.length, addr, RemotePort);
				}
			}
			dSocket.receive(dPacket);
			if (dPacket.getLength() != 0) {
				buf = new byte[dPacket.getLength()];
				System.arraycopy(dPacket.getData(), 0, buf, 0, buf.length);
				if (receiveEvnet != null) {
					receiveEvnet.receive(this, buf);
				}
			}
		}

		@Override
		public void run() {
			try {
				while (isRun) {
					try {
						// Exceptions, including receive timeouts, are swallowed so the loop goes
						// on; the thread sleeps 200 ms between attempts.
						Execute();
					} catch (Exception e) {

					}
					Thread.sleep(200);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * 停止运行
		 * */
		public void stopRun(){
			isRun = false;
		}
	};

	/**
	 * 关闭：停止接收线程并关闭端口。接收线程一直引用本对象，不再用的客户端须先调用
	 * */
	public void close() {
		thd.stopRun();
		if (dSocket != null)
			dSocket.close();
	}

	@Override
	protected void finalize() {
		try {
			if (dSocket != null) {
				dSocket.close();
			}
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取消息接收事件
	 * */
	public YxdUdpServer.OnUdpReceiveEvent getReceiveEvent() {
		return thd != null ? thd.receiveEvnet : null;
	}

	/**
	 * 获取发送目标IP
	 * */
	public String getRemoteAddr() {
		return RemoteAddr;
	}

	/**
	 * 获取发送目标端口
	 * */
	public int getRemotePort() {
		return RemotePort;
	}

	public boolean send(String data) {
		return send(data.getBytes());
	}

	/**
	 * Unlike the setters, this overload changes the target without closing the socket.
	 */
	public boolean send(String host, int port, byte[] data) {
		RemotePort = port;
		RemoteAddr = host;
		return send(data);
	}

	public boolean send(byte[] data) {
		boolean result = false;
		if (dSocket == null)
			return result;
		byte[] buf = null;
		buf = data;
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(RemoteAddr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return result;
		}
		int length = 0;
		if (buf == null) {
			length = 0;
		} else {
			length = buf.length;
		}
		DatagramPacket dPacket = new DatagramPacket(buf, length, addr, RemotePort);
		try {
			// A socket closed by close, a setter or a failed send is replaced here, bound to a
			// system-chosen port rather than RemotePort.
			if (dSocket.isClosed()) {
				dSocket = new DatagramSocket();
				try {
					dSocket.setSoTimeout(5000);
				} catch (SocketException e) {
					e.printStackTrace();
				}

			}
			dSocket.send(dPacket);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			dSocket.close();
		}

		return result;
	}

	/**
	 * 设置消息接收事件
	 * */
	public void setReceiveEvent(YxdUdpServer.OnUdpReceiveEvent receiveEvnet) {
		if (thd != null) {
			thd.receiveEvnet = receiveEvnet;
		}
	}

	/**
	 * 设置发送目标IP
	 * */
	public void setRemoteAddr(String remoteAddr) {
		// The first test compares references, so any other string object, even one with equal
		// text, closes the socket.
		if (this.RemoteAddr != remoteAddr
				|| ((this.RemoteAddr != null) && !this.RemoteAddr.equals(remoteAddr))) {
			if (dSocket != null)
				dSocket.close();
			RemoteAddr = remoteAddr;
		}
	}

	/**
	 * 设置发送目标端口
	 * */
	public void setRemotePort(int remotePort) {
		if (this.RemotePort == remotePort)
			return;
		if (dSocket != null)
			dSocket.close();
		this.RemotePort = remotePort;
	}
}
