package TorlaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import TorlaLin.Net.GLTcpClient;

/** Delphi streams written by GLStreamOutputForDelphi and read back by GLStreamInputForDelphi. */
public class DelphiStreamTest {

	@Test
	public void valuesWrittenForDelphiReadBack() throws Exception {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2000, Calendar.JANUARY, 1, 12, 0, 0);
		Date noon = c.getTime();

		GLStreamOutputForDelphi out = new GLStreamOutputForDelphi();
		out.writeDelphiInteger(0x01020304);
		out.writeString("车辆 GPS", "GBK");
		out.writeDelphiLong(-5L);
		out.writeShort((short) 513);
		out.writeDelphiFloat(1.5f);
		out.writeDelphiDouble(-2.25);
		out.writeDate(noon);
		byte[] bytes = out.toByteArray();
		// low byte first, as Delphi writes it
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, java.util.Arrays.copyOf(bytes, 4));

		GLStreamInputForDelphi in = new GLStreamInputForDelphi(new ByteArrayInputStream(bytes));
		assertEquals(0x01020304, in.readDelphiInt());
		assertEquals("车辆 GPS", in.readString("GBK"));
		assertEquals(-5L, in.readDelphiLong());
		assertEquals(513, (short) in.readDelphiShort());
		assertEquals(1.5f, in.readDelphiFloat(), 0);
		assertEquals(-2.25, in.readDelphiDouble(), 0);
		// TDateTime: days since 1899-12-30, local time
		in.mark(8);
		assertEquals(36526.5, in.readDouble(), 1e-9);
		in.reset();
		assertEquals(noon, in.readDelphiDate());
	}

	/** A frame over 8192 bytes goes out compressed through GLTcpClient, a short one plain; both come back whole, the short one in pieces. */
	@Test
	public void framesEchoedThroughTcpClient() throws Exception {
		GLStreamOutputForDelphi payload = new GLStreamOutputForDelphi(), small = new GLStreamOutputForDelphi();
		for (int i = 0; i < 3000; i++)
			payload.writeDelphiInteger(i % 7);
		small.writeString("车辆 GPS", "GBK");
		final ServerSocket server = new ServerSocket(0);
		final int[] frameLength = new int[2];
		Thread echo = new Thread(() -> {
			try (Socket s = server.accept()) {
				s.setTcpNoDelay(true);
				DataInputStream in = new DataInputStream(s.getInputStream());
				for (int k = 0; k < 2; k++) {
					byte[] head = new byte[12];
					in.readFully(head);
					frameLength[k] = new GLStreamInputForDelphi(new ByteArrayInputStream(head, 4, 4)).readDelphiInt();
					byte[] frame = new byte[frameLength[k]];
					in.readFully(frame);
					GLStreamOutputForDelphi reply = new GLStreamOutputForDelphi();
					reply.write(head);
					reply.write(frame);
					if (k == 0)
						s.getOutputStream().write(reply.toByteArray());
					else // the short reply arrives in pieces of one byte
						for (byte b : reply.toByteArray()) {
							s.getOutputStream().write(b);
							Thread.sleep(5);
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		echo.start();
		GLTcpClient client = new GLTcpClient("localhost", server.getLocalPort(), 5000);
		client.sendStream(FramePrivateFunc.checkCompress(payload));
		byte[] back = client.RecvStream();
		client.sendStream(FramePrivateFunc.checkCompress(small));
		byte[] backSmall = client.RecvStream();
		client.close();
		echo.join();
		server.close();
		assertTrue(frameLength[0] < payload.size());
		assertArrayEquals(payload.toByteArray(), back);
		assertArrayEquals(small.toByteArray(), backSmall);
	}
}
