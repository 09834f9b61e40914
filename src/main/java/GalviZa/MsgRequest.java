/*
 * Builds a client request message on a MsgStream, with a marker word, the fields and a trailing
 * checksum. Save recomputes the checksum before writing, and Load parses the same layout back,
 * setting OK. Verify checks the time window and that the checksum matches. getBytes and getData
 * serialise through Save.
 */
package GalviZa;

import gxt.common.MsgBase;
import gxt.common.MsgCommon;
import gxt.common.MsgStream;

public class MsgRequest extends MsgBase {

	public int Time = 0;
	public int RequestType = 0;
	public int VerifyCode = 0;
	public byte DevType = 0x02;
	public boolean Zlib = false;

	public boolean OK = false;
	public String User = "";
	public String Pass = "";
	/**
	 * When non-null, replaces Pass both on the wire and in the checksum.
	 */
	public byte[] ToKen = null;
	public String RequestParam = "";

	/**
	 * The token form writes a word length and then the raw bytes. Load always reads this slot as
	 * text.
	 */
	public void Save(MsgStream stream) {
		VerifyCode = CalVerifyCode();
		WriteWord(stream, (short) 0x5688);
		WriteInt(stream, Time);
		WriteText(stream, User);
		if (ToKen == null)
			WriteText(stream, Pass);
		else {
			WriteWord(stream, (short) ToKen.length);
			stream.Write(ToKen, ToKen.length);
		}
		WriteInt(stream, RequestType);
		WriteByte(stream, DevType);
		WriteBoolean(stream, Zlib);
		if (Zlib) {
			byte[] bs = MsgCommon.CompressDataToStr(RequestParam);
			// A 1 byte before an int length. Load uses it to tell this form from a word length.
			WriteByte(stream, (byte) 1);
			WriteInt(stream, bs.length);
			stream.Write(bs, bs.length);
		} else {
			WriteTextEx(stream, RequestParam);
		}
		WriteInt(stream, VerifyCode);
	}

	/**
	 * OK becomes true only after every field is read. A failure partway leaves OK false and some
	 * fields overwritten.
	 */
	public void Load(MsgStream stream) {
		OK = false;
		try {
			if (ReadWord(stream) == 0x5688) {
				Time = ReadInt(stream);
				User = ReadText(stream);
				Pass = ReadText(stream);
				RequestType = ReadInt(stream);
				DevType = ReadByte(stream);
				Zlib = ReadBoolean(stream);
				if (Zlib) {
					int m;
					if (ReadByte(stream) == 1) {
						m = ReadInt(stream);
					} else {
						// Without the 1 marker, steps back so the byte just read becomes the first
						// byte of a word length.
						stream.position--;
						m = ReadWord(stream);
					}
					RequestParam = MsgCommon.DeCompressDataToStr(stream.Read(m));
				} else {
					RequestParam = ReadTextEx(stream);
				}
				VerifyCode = ReadInt(stream);
				OK = true;
			}
		} catch (Exception e) {
		}
	}

	public boolean Verify() {
		long n = MsgCommon.DateToUnixInt(System.currentTimeMillis());
		// Time must be within 86400 seconds of now in either direction.
		return Math.abs(n - Time) <= 86400 && CalVerifyCode() == VerifyCode;
	}

	/**
	 * Sums Time, RequestType and every encoded byte of User and Pass (or the token) plus
	 * RequestParam. For example, User "ab" adds 97+98=195. ISO-8859-1 chars never exceed 0xFF, so
	 * the shifted term adds 0. Overflow wraps. Any encoding exception yields 0.
	 */
	public int CalVerifyCode() {
		int n = 0;
		n += Time;
		n += RequestType;
		try {
			if (User != null && User.length() > 0) {
				// decode as ISO-8859-1 so each encoded byte becomes one char
				String s = new String(User.getBytes("GB2312"), "ISO-8859-1");
				for (int i = 0; i < s.length(); i++) {
					char c = s.charAt(i);
					n += (c & 0xff);
					n += (c >> 8 & 0xff);
				}
			}
			if (ToKen == null) {
				if (Pass != null && Pass.length() > 0) {
					String s = new String(Pass.getBytes("GB2312"), "ISO-8859-1");
					for (int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);
						n += (c & 0xff);
						n += (c >> 8 & 0xff);
					}
				}
			} else {
				String s = new String(ToKen, "ISO-8859-1");
				for (int i = 0; i < ToKen.length; i++) {
					char c = s.charAt(i);
					n += (c & 0xff);
					n += (c >> 8 & 0xff);
				}
			}
			if (RequestParam != null && RequestParam.length() > 0) {
				// Characters outside ISO-8859-1 are replaced with '?' by getBytes, so they count
				// as 63.
				String s = new String(RequestParam.getBytes("ISO-8859-1"), "ISO-8859-1");
				for (int i = 0; i < s.length(); i++) {
					char c = s.charAt(i);
					n += (c & 0xff);
					n += (c >> 8 & 0xff);
				}
			}
		} catch (Exception e) {
			n = 0;
		}
		return n;
	}

	public byte[] getBytes() {
		MsgStream stream = new MsgStream();
		Save(stream);
		return stream.getBytes();
	}

	public String getData() {
		MsgStream stream = new MsgStream();
		Save(stream);
		return stream.getData();
	}
}
