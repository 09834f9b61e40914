/*
 * Keeps one UDP socket connected to RemoteAddr and RemotePort for a subclass of YxdExecuteObj, and
 * moves datagrams through it. Prepare must run first to create the socket, apply timeout and
 * connect it; until then send returns false and receive returns 0. After close or a failed send
 * the socket stays referenced but closed, so the next send calls Prepare to open a fresh one,
 * while receive keeps returning 0 until that happens.
 */
package gxt.common;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * UDP类通讯协议执行对象，该对象维护一个连接。
 * */
public abstract class YxdUDPExecuteObj extends YxdExecuteObj {

	private DatagramPacket dPacket = null;
	private DatagramSocket dSocket = null;
	public String RemoteAddr = "";
	public int RemotePort = 0;
	public boolean IsOK = false;
	/**
	 * Only Prepare reads this, so a change takes effect on the next socket it creates.
	 */
	public int timeout = 30000;	//收发包超时时间

	protected boolean Prepare() {
		InetSocketAddress addr = new InetSocketAddress(RemoteAddr, RemotePort);
		try {
			// 将dSocket连接到该地址
			dSocket = new DatagramSocket();
			dSocket.setSoTimeout(timeout);	//设定超时
			dSocket.connect(addr);
		} catch (SocketException e) {
			e.printStackTrace();
			dSocket = null;
			return false;
		}
		// A SocketException leaves dSocket null and returns false without setting ErrorMessage;
		// only a connect that reports no connection sets it.
		boolean result = dSocket.isConnected();
		if (!result) {
			ErrorMessage = "连接服务器失败。";
		}
		return result;
	}

	/**
	 * 关闭并释放
	 */
	public void close() {
		// The reference is kept after closing, so send can see isClosed and reopen through
		// Prepare.
		if (dSocket != null) {
			dSocket.close();
		}
		if (dPacket != null) {
			dPacket = null;
		}
	}

	/**
	 * 需要被接收远程地址
	 */
	public final String getRemoteAddr() {
		return this.RemoteAddr;
	}

	/**
	 * 需要被接收远程端口
	 */
	public final int getRemotePort() {
		return this.RemotePort;
	}

	/**
	 * 是否连接不上服务器
	 * */
	public boolean isNetError() {
		return ResultCode == MsgResponseCode.rq_NetError.getIndex();
	}

	/**
	 * 接收接收数据包，返回接收到的数据包大小
	 * 
	 * @param stream
	 *            MsgStream 在有数据包时写入该对象
	 * */
	public int receive(MsgStream stream) {
		int len = 0;
		if (dSocket == null || dSocket.isClosed()) {
			return len;
		}

		if (stream == null) {
			return len;
		}
		// DatagramSocket cuts datagrams longer than 1024 bytes to the buffer size; a receive
		// timeout or other error is printed and 0 is returned.
		byte[] buf = new byte[1024];
		dPacket = new DatagramPacket(buf, buf.length);
		try {
			dSocket.receive(dPacket);
			
			if (dPacket.getLength() != 0) {
				stream.Write(dPacket.getData(), dPacket.getLength());
			}
			len = dPacket.getLength();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return len;
	}

	/**
	 * 向目的服务器发送字符串数据
	 * 
	 * @param data
	 *            要发送的字符串
	 * @return 成功返回true，否则创建连接发送失败返回false
	 * */
	public boolean send(String data) {
		return send(data.getBytes());
	}

	/**
	 * 向目的服务器发送字节数据
	 * 
	 * @param data
	 *            要发送的字节数组
	 * @return 成功返回true，否则创建连接发送失败返回false
	 * */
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
		dPacket = new DatagramPacket(buf, length, addr, RemotePort);
		try {
			// An open socket sends at once; a closed one is replaced by Prepare, and if that fails
			// nothing is sent and false is returned.
			if (!dSocket.isClosed()||Prepare()){
				dSocket.send(dPacket);
				result = true;					
			}
		} catch (IOException e) {
			e.printStackTrace();
			dSocket.close();
		}
		return result;
	}

	/**
	 * 设置目的服务器的地址
	 * */
	public void setRemoteAddr(String remoteAddr) {
		RemoteAddr = remoteAddr;
	}

	/**
	 * 设置目的服务器的端口
	 * */
	public void setRemotePort(int remotePort) {
		RemotePort = remotePort;
	}
}
