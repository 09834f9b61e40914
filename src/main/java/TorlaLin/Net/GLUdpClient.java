package TorlaLin.Net;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * UDP 发送数据 并接收返回值
 */
public class GLUdpClient {
    private String Host;
    private Integer Port;
    private DatagramSocket ds = null;
    // 接收缓冲区
    private byte[] ResultMsg = new byte[1024];

    /**
     * UDP 客户端
     *
     * @param Adds  地址
     * @param APort 端口
     */
    public GLUdpClient(String Adds, Integer APort) {
        Host = Adds;
        Port = APort;
    }

    /**
     * 发送数据 默认 以UTF-8编码
     *
     * @param Str UTF8 字符串
     * @return 响应字符 UTF8格式
     */
    public String SendData(String Str) {
        return SendData(Str, "utf-8");
    }

    /**
     * 发送数据 需指定发送字符串的编码
     *
     * @param Str     字符串
     * @param charSet 字符集 Unicode utf-8 gbk 等
     * @return 响应字符串
     */
    public String SendData(String Str, String charSet) {
        // 组装网络地址 远端地址 和端口
        InetAddress inlet = null;
        try {
            inlet = InetAddress.getByName(Host);
        } catch (UnknownHostException e) {
            Log.d("a", e.getMessage());
            return "";
        }

        // 初始化客户端套接字
        try {
            ds = new DatagramSocket();
            // 等应答最多 5 秒，收不到时 SendData 返回 ""
            ds.setSoTimeout(5000);
        } catch (SocketException e) {
            Log.d("b", e.getMessage());
            return "";
        }

        // 设置发送的字符串
        byte[] sData = new byte[0];
        try {
            // 编码
            sData = Str.getBytes(charSet);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 组 网络信息
        DatagramPacket dp = new DatagramPacket(sData, sData.length, inlet, Port);

        // 发送数据
        String s = "";
        try {
            // 数据发送
            ds.send(dp);

            DatagramPacket ResultDp = new DatagramPacket(ResultMsg,
                    ResultMsg.length);
            ds.receive(ResultDp);
            ds.close();
            s = new String(ResultDp.getData(), 0, ResultDp.getLength()).trim();
        } catch (IOException e) {
            Log.d("c", e.getMessage());
            ds.close();
        }

        return s;
    }
}
