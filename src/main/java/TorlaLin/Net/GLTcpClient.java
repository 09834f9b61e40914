/*
 * Opens a TCP connection and exchanges framed messages over it. Each frame is the tag bytes, then
 * a data length and a request code (both written with writeDelphiInteger), then the payload.
 * sendStream writes such a frame; RecvStream reads one back, checks the tag and passes the payload
 * length to FramePrivateFunc.checkUnCompress. The raw socket streams are also exposed for custom
 * reads and writes, and they share the same socket as the framed calls.
 */
package TorlaLin.Net;

import TorlaLin.FramePrivateFunc;
import TorlaLin.GLStreamInputForDelphi;
import TorlaLin.GLStreamOutputForDelphi;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

/**
 * Tcp客户端 使用简单的数据包格式
 */

public class GLTcpClient {
    private static String strHeaderTag = "RQHD";// 数据头标记
    private Socket tcpSock = null;

    private GLStreamInputForDelphi input = null;
    private GLStreamOutputForDelphi output = null;

    /**
     * Connects in the constructor. timeOut, in milliseconds, limits each blocking read, and 0
     * means wait indefinitely.
     */
    public GLTcpClient(String remoteAddr, int remotePort, int timeOut) throws IOException {
        this.tcpSock = new Socket(remoteAddr, remotePort);
        this.tcpSock.setSoTimeout(timeOut);
        input = new GLStreamInputForDelphi(this.tcpSock.getInputStream());
        // Built on the socket stream, so writes go straight to the socket.
        output = new GLStreamOutputForDelphi(this.tcpSock.getOutputStream());
    }

    public void sendStream(GLStreamOutputForDelphi data) throws IOException {
        // The payload is usually built in an in-memory GLStreamOutputForDelphi; its bytes are
        // copied here so their length can go into the header.
        byte[] sendBytes = data.toByteArray();

        // Each setter appends to the header buffer as it is called, so this call order fixes the
        // byte order RecvStream expects. For example, a 5-byte payload gives 4 tag bytes, length
        // 5, code 0, then the 5 bytes.
        SendHeader sH = new SendHeader();

        //协议头
        sH.SetHeaderTag(strHeaderTag);
        //数据长度
        sH.SetValueLength(sendBytes.length);
        //请求码
        sH.SeReqIndex(0);

        byte[] sendHead = sH.HeaderData();

        //发送头
        output.write(sendHead);

        //发送数据
        output.write(sendBytes);

    }

    public void close() throws IOException {
        this.tcpSock.close();
    }

    /**
     * 得到操作对象
     *
     * @return
     */
    public GLStreamOutputForDelphi sendWithStream() {
        return this.output;
    }

    public GLStreamInputForDelphi recvWithStream() {
        return this.input;
    }

    public byte[] RecvStream() {

        byte[] result = null;
        try {
            // The tag is ASCII, so its character count equals its GBK byte count. readFully blocks
            // until all four bytes arrive or the read fails.
            byte[] headtag = new byte[strHeaderTag.length()];
            this.input.readFully(headtag);
            if (!Arrays.equals(headtag, strHeaderTag.getBytes("GBK"))) {
                // On a tag mismatch, the rest of the frame stays unread in the stream.
                result = null;
            } else {
                int DataLength = input.readDelphiInt();
                // 请求码 不使用
                input.readDelphiInt();
                if (DataLength < 0) {
                    result = null;
                } else {
                    // Hands over the declared length; how the payload is read and decompressed is
                    // up to checkUnCompress.
                    byte[] data = FramePrivateFunc.checkUnCompress(input, DataLength);
                    result = data;
                }
            }
        } catch (IOException e) {
            // Any read failure, including a socket timeout, also leaves the result null, the same
            // as a bad tag or a negative length.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a header from two integers written with the Java-order writeInteger. Each setter
     * appends, so calling a setter twice writes two values.
     */
    private class sendHeaderOld {
        private int DataLength;
        private int ThreadID;
        private GLStreamOutputForDelphi out = null;

        public sendHeaderOld() {
            out = new GLStreamOutputForDelphi();
        }

        /**
         * 设置长度
         *
         * @param value 长度
         */
        public void SetDataLength(int value) {
            this.DataLength = value;
            try {
                out.writeInteger(this.DataLength);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 设置标记
         *
         * @param value 标记
         */
        public void SetThreadID(int value) {
            this.ThreadID = value;

            try {
                out.writeInteger(this.ThreadID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 返回头
         *
         * @return 得回头的字节数组
         */
        public byte[] HeadData() {
            return out.toByteArray();
        }
    }


    /**
     * Each setter writes its value into an in-memory stream at once, so the header bytes follow
     * the order in which setters are called, not the field values.
     */
    private class SendHeader {
        private String HeaderTag;
        private int ValueLength;
        private int ReqIndex;

        private GLStreamOutputForDelphi out = null;

        public SendHeader() {
            out = new GLStreamOutputForDelphi();
        }

        /**
         * 协议头
         * @param value 协议头
         */
        public void SetHeaderTag(String value) {
            HeaderTag = value;
            try {
                out.write(HeaderTag.getBytes("GBK"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 数据长度
         * @param value 长度
         */
        public void SetValueLength(int value) {
            ValueLength = value;
            try {
                out.writeDelphiInteger(ValueLength);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 请求码
         * @param value 0
         */
        public void SeReqIndex(int value) {
            ReqIndex = value;
            try {
                out.writeDelphiInteger(ReqIndex);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 返回头
         *
         * @return 得回头的字节数组
         */
        public byte[] HeaderData() {
            return out.toByteArray();
        }
    }

}
