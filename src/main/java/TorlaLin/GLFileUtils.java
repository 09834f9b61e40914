/*
 * Writes a byte array to a file, replacing any old content and closing the file even when the
 * write fails.
 */
package TorlaLin;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具
 */
public class GLFileUtils {

	// 字节数组保存为文件 (覆盖)
	public static void arrByteSaveToFile(byte[] data, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
