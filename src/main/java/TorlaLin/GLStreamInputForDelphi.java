/*
 * Extends DataInputStream so each number is read in the usual way and then passed through a
 * matching FormatTransfer conversion before it is returned. readString reads a length prefix with
 * readDelphiInt and then exactly that many bytes, decoding them with the given charset.
 */
package TorlaLin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class GLStreamInputForDelphi extends DataInputStream {

	public GLStreamInputForDelphi(InputStream in) {
		super(in);
	}

	public int readDelphiInt() throws IOException {
		int i = super.readInt();
		return FormatTransfer.reverseInt(i);
	}

	public float readDelphiFloat() throws IOException {
		float f = super.readFloat();
		return FormatTransfer.reverseFloat(f);
	}

	public double readDelphiDouble() throws IOException {
		double d = super.readDouble();
		return FormatTransfer.reverseDouble(d);
	}

	public long readDelphiLong() throws IOException {
		long l = super.readLong();
		return FormatTransfer.reverseLong(l);
	}

	public Date readDelphiDate() throws IOException {
		// The double is passed to delphiTimeToJavaTime as read, with no reverseDouble step, unlike
		// readDelphiDouble.
		Double d = super.readDouble();
		return FormatTransfer.delphiTimeToJavaTime(d);
	}

	public Short readDelphiShort() throws IOException {
		Short s = super.readShort();
		return FormatTransfer.reverseShort(s);
	}

	public String readString(String chartSet) throws IOException {
		int i = readDelphiInt();
		// A negative length prefix is rejected before any buffer is allocated.
		if (i < 0)
			throw new IOException("Invalid string length: " + i);
		// The buffer is at most 8192 bytes, so a large length is read in pieces; for example 20000
		// is read as 8192, 8192 and then 3616 bytes.
		int chunk = Math.min(i, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buffer = new byte[chunk];
		int remaining = i;
		while (remaining > 0) {
			int n = Math.min(remaining, buffer.length);
			// readFully throws EOFException if the stream ends before n bytes arrive, so a short
			// string is never returned.
			super.readFully(buffer, 0, n);
			out.write(buffer, 0, n);
			remaining -= n;
		}
		byte[] bytes = out.toByteArray();
		// A length of 0 skips the loop and yields an empty string; an unknown charset name raises
		// UnsupportedEncodingException, which is an IOException.
		String result=new String(bytes,chartSet);
		return result;
	}
}
