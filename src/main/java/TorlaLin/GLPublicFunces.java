/*
 * Compresses and expands bytes in the zlib format of DeflaterOutputStream and
 * InflaterOutputStream.
 */
package TorlaLin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

/**
 * 公共函数 (zlib 压缩与解压)
 */
public class GLPublicFunces {

	public static byte[] zipBytes(byte[] data) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DeflaterOutputStream zip = new DeflaterOutputStream(bo);
		zip.write(data);
		// Closing finishes the stream and writes its trailer, so it must come before toByteArray.
		zip.close();
		return bo.toByteArray();
	}

	// 解压到 out (不关闭 out)
	public static void unZipBytes(byte[] data, OutputStream out) throws IOException {
		InflaterOutputStream unzip = new InflaterOutputStream(out);
		unzip.write(data);
		// finish flushes the rest of the expanded data into out while leaving out open.
		unzip.finish();
	}
}
