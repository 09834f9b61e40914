/*
 * Base for TCP requests: Prepare rejects the call once MsgCommon.endTime has passed, creates or
 * retargets a single reusable YxdTcpClient with the configured address, port and timeout, and
 * connects it. Each failure leaves a message in ErrorMessage and returns false. Subclasses then
 * reach the connection through getTcp.
 */
package gxt.common;

/**
 * TCP请求执行对象
 */
public abstract class YxdTCPExecuteObj extends YxdExecuteObj {

    /**
     * 请求对象使用的联接
     */
    private YxdTcpClient Tcp = null;

    public String RemoteAddr = "";
    /**
     * tcp端口
     */
    public int RemotePort = 0;

    public boolean IsOK = false;

    /**
     * Receive timeout in milliseconds, applied to the client on every Prepare.
     */
    public int timeout = 30 * 1000;


    protected boolean Prepare() {
        boolean ret = false;
        // The expiry check comes first, so no connection is attempted after the end time.
        if (MsgCommon.endTime < System.currentTimeMillis()) {
            ErrorMessage = "软件已经过期。";
            return false;
        }
        // The client is reused across calls; its connect closes any previous socket first.
        if (Tcp == null) {
            Tcp = new YxdTcpClient(this.RemoteAddr, this.RemotePort);
        } else {
            Tcp.RemoteAddr = this.RemoteAddr;
            Tcp.RemotePort = this.RemotePort;
        }

        Tcp.setTimeOut(timeout);

        ret = Tcp.connect();
        if (!ret) {
            ErrorMessage = "连接服务器失败。";
            return false;
        }
        return ret;
    }

    public final String getRemoteAddr() {
        return RemoteAddr;
    }

    public final int getRemotePort() {
        return RemotePort;
    }

    public final YxdTcpClient getTcp() {
        return Tcp;
    }

    public boolean isNetError() {
        return ResultCode == MsgResponseCode.rq_NetError.getIndex();
    }


    public void setRemoteAddr(String remoteAddr) {
        RemoteAddr = remoteAddr;
    }

    public void setRemotePort(int remotePort) {
        RemotePort = remotePort;
    }

}
