/*
 * Turns an int into its decimal string.
 */
package TorlaLin;

/**
 * 字符串工具
 */
public class GLStringUtil {

	public static String int2Str(int val) {
		return String.valueOf(val);
	}
}
