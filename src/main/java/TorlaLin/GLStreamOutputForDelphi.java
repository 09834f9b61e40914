/*
 * Serializes values into bytes through one internal DataOutputStream, which writes either into
 * this object's own inherited buffer (no-argument constructor) or straight to a caller's stream.
 * Plain-named methods use DataOutputStream's encoding, while the Delphi-named ones and writeShort
 * write whatever bytes FormatTransfer.toLH returns. writeString and writeDate build on these
 * primitives. toByteArray returns the collected buffer, flushing the wrapped stream first when one
 * is used.
 */
package TorlaLin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * 流式数据
 * 
 */
public class GLStreamOutputForDelphi extends ByteArrayOutputStream {

	private DataOutputStream ds = null;
	/**
	 * Set by whichever constructor ran; toByteArray uses it to decide whether a flush is needed
	 * first.
	 */
	private boolean outIsThis = true;

	public GLStreamOutputForDelphi() {
		super();
		// Wrapping this sends every typed write into the inherited buffer. DataOutputStream
		// forwards to the inherited offset/length write, which is not overridden, so the write
		// override below does not recurse.
		ds = new DataOutputStream(this);
		outIsThis = true;
	}

	public GLStreamOutputForDelphi(OutputStream out) {
		super();
		// Typed writes now go straight to out, so the inherited buffer gets nothing from them.
		// toByteArray then returns only what was written through the inherited write overloads.
		ds = new DataOutputStream(out);
		outIsThis = false;
	}

	/**
	 * 写入字节数组
	 * 
	 * @param buffer
	 * @throws IOException
	 */
	@Override
	public void write(byte[] buffer) throws IOException {
		// Routed through ds so raw bytes reach the same destination as the typed writes.
		ds.write(buffer);
	}

	/**
	 * 写入一个布尔值 java 兼容
	 * 
	 * @param val
	 * @throws IOException
	 */
	public final void writeBoolean(boolean val) throws IOException {
		ds.writeBoolean(val);
	}

	/**
	 * 写入一个字节
	 * 
	 * @param val
	 * @throws IOException
	 */
	public final void writeByte(int val) throws IOException {
		ds.writeByte(val);
	}

	/**
	 * 写入字符串字节
	 * 
	 * @param str
	 * @throws IOException
	 */
	public final void writeBytes(String str) throws IOException {
		ds.writeBytes(str);
	}

	/**
	 * 写入char
	 * 
	 * @param val
	 * @throws IOException
	 */
	public final void writeChar(int val) throws IOException {
		ds.writeChar(val);
	}

	/**
	 * 写入字符串
	 * 
	 * @param str
	 * @throws IOException
	 */
	public final void writeChars(String str) throws IOException {
		ds.writeChars(str);
	}

	/**
	 * 写入double java兼容
	 * 
	 * @param val
	 * @throws IOException
	 */
	public final void writeDouble(double val) throws IOException {
		ds.writeDouble(val);
	}

	/**
	 * 写入 double delphi兼容
	 * 
	 * @param val
	 * @throws IOException
	 */
	public final void writeDelphiDouble(double val) throws IOException {
		byte[] b = FormatTransfer.toLH(val);
		ds.write(b);
	}

	/**
	 * 写入 float java兼容
	 * 
	 * @param val
	 * @throws IOException
	 */
	public final void writeFloat(float val) throws IOException {
		ds.writeFloat(val);
	}

	/**
	 * 写入 float delphi兼容
	 * 
	 * @param val
	 * @throws IOException
	 */
	public final void writeDelphiFloat(float val) throws IOException {
		byte[] b = FormatTransfer.toLH(val);
		ds.write(b);
	}

	/**
	 * 写入 32位整数 java兼容
	 * 
	 * @param val
	 * @throws IOException
	 */
	public final void writeInteger(int val) throws IOException {
		ds.writeInt(val);
	}

	/**
	 * 写入 32位整数 Delphi兼容
	 * 
	 * @param val
	 * @throws IOException
	 */
	public final void writeDelphiInteger(int val) throws IOException {
		byte[] b = FormatTransfer.toLH(val);
		ds.write(b);
	}

	/**
	 * 写入 64位整数 java兼容
	 * 
	 * @param val
	 * @throws IOException
	 */
	public final void writeLong(long val) throws IOException {
		ds.writeLong(val);
	}

	/**
	 * 写入 64位整数 Delphi兼容
	 * 
	 * @param val
	 * @throws IOException
	 */
	public final void writeDelphiLong(long val) throws IOException {
		byte[] b = FormatTransfer.toLH(val);
		ds.write(b);
	}

	/**
	 * 写入一个short
	 * 
	 * @param val
	 * @throws IOException
	 */
	public final void writeShort(Short val) throws IOException {
		// Takes a boxed Short, so a null argument throws NullPointerException. Unlike the other
		// plain-named methods, it uses the toLH byte layout.
		byte[] b = FormatTransfer.toLH(val.shortValue());
		ds.write(b);
	}

	/**
	 * 写入UTF
	 * 
	 * @param str
	 * @throws IOException
	 */
	public final void writeUTF(String str) throws IOException {
		ds.writeUTF(str);
	}

	@Override
	public synchronized byte[] toByteArray() {
		byte[] result = null;
		if (outIsThis)
			result = super.toByteArray();
		else {
			try {
				// Pushes any buffered bytes to the wrapped stream before the inherited buffer is
				// copied; if flushing fails the method returns null.
				ds.flush();
				result = super.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 写入字符串 (先写入长度 再写入字节)
	 * 
	 * @param str
	 *            字符串
	 * @param chartSet
	 *            编码字符集 UTF-8 GBK Unicode 等
	 * @throws IOException
	 */
	public final void writeString(String str, String chartSet)
			throws IOException {
		// Prefixes the encoded bytes with their count. For example, "abc" in UTF-8 gives the
		// integer 3 and then 3 bytes, while two common Chinese characters give 6 in UTF-8 but 4 in
		// GBK. An unknown charset throws before anything is written.
		byte[] buff = str.getBytes(chartSet);
		int i = buff.length;
		writeDelphiInteger(i);
		write(buff);
	}

	/**
	 * 写入日期
	 * 
	 * @param d
	 *            日期
	 * @throws IOException
	 */
	public final void writeDate(Date d) throws IOException {
		// The converted value is unboxed and written with the Java-order writeDouble, not
		// writeDelphiDouble.
		Double dDate = FormatTransfer.javaTimeToDelphiTime(d);
		writeDouble(dDate);
	}
}
