/*
 * Listens for datagrams on port while run on a thread, and passes a copy of each one to
 * receiveEvnet before logging it as text.
 */
package gxt.common;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

// 启用服务器线程
public class YxdUdpServer implements Runnable {

	public interface OnUdpReceiveEvent {
		void receive(Object sender, byte[] data);
	}

	public int port = 6000; // 端口号
	public OnUdpReceiveEvent receiveEvnet = null;

	private byte[] msg = new byte[1024]; // 接受消息的字节数组
	private boolean life = true;

	public YxdUdpServer() {

	}

	public YxdUdpServer(int port) {
		this.port = port;
	}

	public boolean isLife() {
		return life;
	}

	@Override
	public void run() {

		DatagramPacket dPacket = new DatagramPacket(msg, msg.length);
		DatagramSocket dSocket;
		try {
			dSocket = new DatagramSocket(port);
			// Receive has no timeout, so setLife(false) stops the loop only after the next
			// datagram arrives or a receive fails.
			while (life == true) {
				try {
					dSocket.receive(dPacket);
					// The handler gets a copy of only the dPacket.getLength() bytes of the datagram
					// taken from the shared 1024-byte buffer.
					byte[] data = Arrays.copyOfRange(dPacket.getData(), dPacket.getOffset(),
							dPacket.getOffset() + dPacket.getLength());
					if (receiveEvnet != null) {
						receiveEvnet.receive(this, data);
					}
					Log.i("msg sever received", new String(data));
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			dSocket.close();
		} catch (SocketException e) {
			e.printStackTrace();
		}

	}

	public void setLife(boolean life) {
		this.life = life;
	}
}
