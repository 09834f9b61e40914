package GalviZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.zip.InflaterOutputStream;

import org.junit.Test;

import gxt.common.MsgCommon;
import gxt.common.MsgStream;

/** The request frame as MsgRequest writes it, read back field by field through MsgStream. */
public class MsgRequestTest {
	/** Reads the frame with the public readers of MsgBase. */
	static class FrameReader extends MsgResponse {
		final MsgStream s;

		FrameReader(byte[] frame) {
			s = new MsgStream();
			s.setBytes(frame);
		}

		int word() throws Exception {
			return ReadWord(s) & 0xffff;
		}

		int i32() throws Exception {
			return ReadInt(s);
		}

		int u8() {
			return s.Read(1)[0] & 0xff;
		}

		byte[] bytes(int n) {
			return s.Read(n);
		}
	}

	static byte[] hex(String h) {
		String[] p = h.trim().split("\\s+");
		byte[] b = new byte[p.length];
		for (int i = 0; i < p.length; i++)
			b[i] = (byte) Integer.parseInt(p[i], 16);
		return b;
	}

	@Test
	public void loginFrameIsWrittenByteForByte() {
		MsgRequest req = new MsgRequest();
		req.Time = 1700000000;
		req.User = "abc";
		req.Pass = "ADEAMgAzADQANQA2";
		req.RequestType = 101;
		req.DevType = 3;
		req.RequestParam = "Android:0123456789abcdef\r\n1";
		assertArrayEquals(hex("88 56 00 F1 53 65 03 00 61 62 63 10 00 41 44 45"
				+ " 41 4D 67 41 7A 41 44 51 41 4E 51 41 32 65 00 00"
				+ " 00 03 00 01 1B 00 00 00 41 6E 64 72 6F 69 64 3A"
				+ " 30 31 32 33 34 35 36 37 38 39 61 62 63 64 65 66"
				+ " 0D 0A 31 D3 FE 53 65"), req.getBytes());
	}

	@Test
	public void sessionFrameCarriesChineseUserTokenAndCompressedParam() throws Exception {
		MsgRequest req = new MsgRequest();
		req.Time = (int) MsgCommon.DateToUnixInt(System.currentTimeMillis());
		req.User = "张三";
		req.RequestType = 247;
		req.DevType = 3;
		req.Zlib = true;
		req.ToKen = MsgCommon.CalSessionByte(req.Time, "会话S3ss10n");
		req.RequestParam = "1\r\n粤B12345\r\n明天八点到货";

		FrameReader r = new FrameReader(req.getBytes());
		assertEquals(0x5688, r.word());
		assertEquals(req.Time, r.i32());
		assertEquals("张三", new String(r.bytes(r.word()), "GB2312"));
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] key = md5.digest("会话S3ss10n".getBytes("GB2312"));
		md5.update(key);
		md5.update(String.valueOf(req.Time).getBytes("US-ASCII"));
		assertEquals(16, r.word());
		assertArrayEquals(md5.digest(), r.bytes(16));
		assertEquals(247, r.i32());
		assertEquals(3, r.u8());
		assertEquals(1, r.u8());
		assertEquals(1, r.u8());
		byte[] packed = r.bytes(r.i32());
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		try (InflaterOutputStream inf = new InflaterOutputStream(plain)) {
			inf.write(packed);
		}
		assertEquals(req.RequestParam, new String(plain.toByteArray(), "GB2312"));
		assertEquals(req.CalVerifyCode(), r.i32());
		assertEquals(0, r.s.getSize() - r.s.position);
	}
}
