/*
 * Wraps an outgoing payload in a header and removes that header on the receiving side.
 * checkCompress writes a length-prefixed GBK tag, then a boolean compression flag, then the
 * payload, which is zipped through GLPublicFunces only when it exceeds CompressSize.
 * checkUnCompress reads the same fields in the same order and unzips only when the flag is set.
 * Both sides must agree on RequestTag, because a tag that does not match makes the reader return
 * null.
 */
package TorlaLin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FramePrivateFunc {
    //压缩标识
    private static String RequestTag = "rqtag";
    //压缩大小
    private static int CompressSize = 8192;

    //检查压缩
    public static GLStreamOutputForDelphi checkCompress(GLStreamOutputForDelphi stream) {
        GLStreamOutputForDelphi result = new GLStreamOutputForDelphi();
        // The test is strictly greater than, so an 8192-byte payload is sent uncompressed and an
        // 8193-byte payload is zipped.
        if (stream.size() > CompressSize) {
            try {
                //写入标识
                byte tagLength = (byte) RequestTag.length();
                result.writeByte(tagLength);
                result.write(RequestTag.getBytes("GBK"));

                //整个实际发送的数据进行压缩了
                result.writeBoolean(true);
                //写入压缩数据
                result.write(GLPublicFunces.zipBytes(stream.toByteArray()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                //写入标识
                byte tagLength = (byte) RequestTag.length();
                result.writeByte(tagLength);
                result.write(RequestTag.getBytes("GBK"));

                //整个实际发送的数据未压缩
                result.writeBoolean(false);
                //未压缩数据
                result.write(stream.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    //检查解压缩
    public static byte[] checkUnCompress(GLStreamInputForDelphi stream, int DataLength) throws IOException {
        byte[] result = null;
        //读取标识头字段
        byte tagLength = stream.readByte();
        byte[] tag = new byte[tagLength];
        stream.readFully(tag);
        String str = new String(tag, "GBK");
        // When the tag does not match, nothing after the tag is read and the method returns null,
        // so callers must handle null.
        if (str.equals(RequestTag)) {
            //读取服务器是否进行压缩了
            boolean Comparss = stream.readBoolean();

            //读取数据：帧长度减去标识长度、标识和压缩标志
            byte[] data = new byte[DataLength - tagLength - 2];
            // DataLength is the whole frame, and the 2 covers the length prefix and the flag. For
            // example, a 100-byte frame with the 5-byte tag leaves 100 - 5 - 2 = 93 payload bytes.
            stream.readFully(data);

            if (Comparss) {
                //解压缩
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                GLPublicFunces.unZipBytes(data, bo);
                result = bo.toByteArray();
            } else {
                result = data;
            }
        }
        return result;
    }
}
