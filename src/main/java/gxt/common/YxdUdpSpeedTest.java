/*
 * Finds which of several servers answers a UDP probe first. speed sends the same serialized
 * request from one socket per server. It then polls every socket until a long enough reply is
 * parsed by ResponseStreamReader into a YxdSocketSvcEntry with the measured delay, or until every
 * server has failed or timed out. The asynchronous overload runs the same search on a
 * SpeedTestRepThd and passes the result, or null, to the callback. The result entry lists only
 * DefaultRemotePort, not the ports read from the reply.
 */
package gxt.common;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * UDP测速工具类
 * */
public class YxdUdpSpeedTest {

	//测速包协议端口
	public static int gcSQPort = 6299;
	
	//测速包
	public static char gcFlagC2S 		 	  = '2';//表明发送的是测速包
	public static byte gcCmd56 				  = 56; 
	public static byte gcExtCmdGetMsgSrvInfo = 0;
	
	/**
	 * 默认远程端口
	 * */
	public static final int DefaultRemotePort = 8890;
	
	/**
	 * YxdUdpSpeedTest回调
	 * */
	public interface IUdpSpeedTestCallBack {
		
		public void speeded(Object sender,YxdSocketSvcEntry svceEty);
		
	}
	/**
	 * Writes a request as flags, command and extcmd in that order; Load does nothing because
	 * requests are only written.
	 */
	protected static final class RequestStreamWriter extends MsgBase {

		private YxdUdpSpeedTestHead56 request;
		public RequestStreamWriter(YxdUdpSpeedTestHead56 data) {
			this.request = data;
		}
		@Override
		public void Load(MsgStream stream) {
			
		}
		@Override
		public void Save(MsgStream stream) {
			WriteChar(stream,request.head.flags);
			WriteByte(stream,request.head.command);
			WriteByte(stream,request.extcmd);
		}
		
	}
	/**
	 * Parses a reply in the order flags, command, error, server name, connection count, port count
	 * and three port words; Save does nothing.
	 */
	protected static final class ResponseStreamReader extends MsgBase {

		protected YxdUdpSpeedTestReqInfo response;
		public ResponseStreamReader(YxdUdpSpeedTestReqInfo s2c) {
			this.response = s2c;
		}
		@Override
		public void Load(MsgStream stream) {
			try{
				
				// speed passes null to the constructor, so the first Load creates the response
				// object and later loads reuse it.
				if(response == null)
					response = new YxdUdpSpeedTestReqInfo();
				YxdUdpSpeedTestRepHead head = response.head;
				if(head == null)
					head = new YxdUdpSpeedTestRepHead();
				if(head.request == null)
					head.request = new YxdUdpSpeedTestReqHead();
				head.request.flags = ReadChar(stream);
				head.request.command = ReadByte(stream);
				head.error = ReadByte(stream);
				response.svrname = ReadStr(stream, 31 + 1).trim();/*svrName长度为32 | ShortString*/
				response.connections = ReadInt(stream);
				response.portcount = ReadByte(stream);
				response.ports[0] = ReadWord(stream);
				response.ports[1] = ReadWord(stream);
				response.ports[2] = ReadWord(stream);
				
			}catch(IOException ex){
				ex.printStackTrace();
			}
		}
		@Override
		protected String ReadStr(MsgStream stream, int length) 
				throws IOException {
			// The leading length byte is read and dropped, and the fixed length passed in is then
			// handed on unchanged.
			ReadByte(stream);//读出长度字节
			return super.ReadStr(stream, length);
		}
		@Override
		public void Save(MsgStream stream) {
			
		}
		
	}
	protected static class YxdUdpSpeedTestReqHead {
		/**2 代表发送的是测速包*/
		public char flags;
		/**命令*/
		public byte command;
	}
	protected static class YxdUdpSpeedTestRepHead {
		public YxdUdpSpeedTestReqHead request;
		/**ErrorCODE*/
		public byte error; 
	}
	protected static class YxdUdpSpeedTestHead56 {
		public YxdUdpSpeedTestReqHead head;
		/**扩展命令*/
		public byte extcmd;
	}

    protected static final class SpeedTestRepThd extends Thread{
    	
    	private Context context;
    	public int port,timeout = 1000;
    	public String [] ips;
    	public IUdpSpeedTestCallBack callback;
    	
    	public SpeedTestRepThd(Context context) {
    		this.context = context;
    	}
		/**
		 * Runs the blocking search off the caller's thread; the callback gets the context as
		 * sender, and null when no server answered.
		 */
		public void run() {  
			YxdSocketSvcEntry r = speed(context, port, ips, timeout);
			if(callback!=null){
				callback.speeded(context, r);
			}
		}  
    }
    
    /**
     * 并行网络连接测速，向所有服务器发送测速包，返回最先应答的服务
     * 
     * @param ctx
     *            一般为Activity
     * @param port
     *            网络端口号，小于等于0时使用默认端口
     * @param svrArray
     *            需要检测的IP数组
     * @param timeout
     *            收包超时时间
     * @return 最先应答的IP服务，无应答返回null
     * */
    public static YxdSocketSvcEntry speed(Context ctx,int port, String[] svrArray,int timeout) {
        
    	YxdSocketSvcEntry fastestConnSvc = null;
        
        if ((svrArray == null) || svrArray.length == 0)
        	return fastestConnSvc;
        int ircv = svrArray.length;

        if (port <= 0) {
        	port = gcSQPort;
        }
    	DatagramPacket udpDgramPacket  = null;
    	DatagramPacket udpDgramPacket2 = null;  
		DatagramSocket[] 		pSock = new DatagramSocket[ircv];
		
		try {
			for (int i = 0; i < ircv; i++){//创建收发用的UDPSocket，创建失败则不再继续创建
				try {
					pSock[i] =  new DatagramSocket();
					// Each receive waits 1 ms, so the polls below read whichever server answers
					// first; timeout bounds the whole wait.
					pSock[i].setSoTimeout(1);
				} catch (SocketException e) {
					// ircv starts as the server count; a socket that cannot be created stops
					// creation, and only the servers before it are probed.
					ircv = i;
					break;
				}
			}
			
			YxdUdpSpeedTestHead56 pGCHead1024 = new YxdUdpSpeedTestHead56();
			pGCHead1024.head = new YxdUdpSpeedTestReqHead();
			
			pGCHead1024.head.flags = gcFlagC2S;
			pGCHead1024.head.command = gcCmd56; 
			pGCHead1024.extcmd = 0;
			
			MsgStream stream = new MsgStream();
			RequestStreamWriter writer = new RequestStreamWriter(pGCHead1024);
			writer.Save(stream);
			byte[] buf = stream.getBytes();
			// After serialization, the first byte, written from flags, is replaced with '>' before
			// sending.
			buf[0] = '>';

			//向每个服务器发送测速包，使用指定的端口。   
			for (int i = 0; i < ircv; i++) {
				try {
					InetAddress ia = InetAddress.getByName(svrArray[i]);
					udpDgramPacket = new DatagramPacket(buf, buf.length, ia,port);
					try {
						pSock[i].send(udpDgramPacket);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				}
			}
			//获取开始时刻   
			long stm = System.currentTimeMillis();   
				
            //定义接收缓冲区
            byte[] recvBuf = new byte[1024];
            
            int timeoutCount = 0;
            // One reader and the request stream are reused for every reply.
            ResponseStreamReader reader = new ResponseStreamReader(null);
			
            // A timeout of 0 or less skips waiting and returns null. Otherwise the sockets are polled
            // in turn until every server has been counted as answered, failed or closed. A server
            // that has not answered is counted as failed once timeout ms have passed since the sends.
            while (timeout > 0 && timeoutCount < ircv) {
	            try {  
	                Thread.sleep(10); 
	            } catch (InterruptedException e) {  
	                e.printStackTrace();  
	                // An interrupted sleep skips this round of polling and goes to the next sleep.
	                continue;
	            }
	            
	            //如果没有收到数据，会不断检查是否收到数据
                for (int i = 0; i < ircv; i++) {
	                try {
	                	InetAddress ia = InetAddress.getByName(svrArray[i]);
	            		udpDgramPacket2 = new DatagramPacket(recvBuf,recvBuf.length, ia,port);   
	                } catch (UnknownHostException e) {  
                        e.printStackTrace();  
                        // An unresolvable host is counted as failed, and the next server is
                        // polled.
                        timeoutCount++;
                        continue;
                    }  
					
	                try {
	            		if (pSock[i].isClosed())//该IP对应的socket已关闭，直接计数
	            			timeoutCount++;
	            		else
	            			pSock[i].receive(udpDgramPacket2);
	                } catch (SocketTimeoutException e) {
	                	// Example: with timeout 1000 and three silent servers, no count rises
	                	// before 1000 ms have passed; the first pass after that counts all three,
	                	// and the loop ends with null.
	                	if (System.currentTimeMillis() - stm >= timeout)
	                		timeoutCount++;
	                	continue;
	                } catch (IOException e) {
	                	e.printStackTrace();
	                	timeoutCount++;
	                	continue;
	                }
	
            		// Replies shorter than 47 bytes are ignored without counting, so that server
            		// is polled again.
            		if (udpDgramPacket2.getLength() < 47)
                        continue;
                    
                    timeoutCount ++;//收到包，+1
				
                    byte[] data = new byte[udpDgramPacket2.getLength()];
                    System.arraycopy(udpDgramPacket2.getData(), 0, data, 0, data.length);
                    // The request stream is cleared and refilled with the reply, and position is
                    // reset to 0 so Load reads from the start.
                    stream.Clear();
                    stream.Write(data,data.length);
                    stream.position = 0;
                    reader.Load(stream);
                	
            		if(reader.response != null) {
            			fastestConnSvc = new YxdSocketSvcEntry();
            			// Delay runs from the end of the sends to this reply, as computed by
            			// MsgCommon.getDateMillSecond.
            			fastestConnSvc.delay = (int)MsgCommon.getDateMillSecond(stm,System.currentTimeMillis());
            			fastestConnSvc.ip = svrArray[i];
            			fastestConnSvc.name = reader.response.svrname;
            			fastestConnSvc.addPort(DefaultRemotePort);
            			fastestConnSvc.index = i;
            			return fastestConnSvc;
            		}
            		// Leaving the inner loop starts a new round from the first socket after the
            		// next 10 ms sleep.
            		break;
                } 
            }
            
            return fastestConnSvc;
		} finally {
            // Closes every socket that was created, including ones whose send failed, whether
            // speed returns or throws.
            for (int i = 0; i < svrArray.length; i++) {
                if (pSock[i] != null)
                	pSock[i].close();
            }
		}
    }

        /**
         * 异步网络连接测速，测速完成后把结果报给回调
         * 
         * @param context
         *            一般为Activity
         * @param svrArray
         *            需要检测的IP数组
         * @param timeout
         *            设定超时时间
         * @param fnOnSpeeded
         *            测速完成的回调，无应答时结果为null
         */
        public static void speed(final Context context,
                						String[] svrArray,
                						int timeout, 
                						final IUdpSpeedTestCallBack fnOnSpeeded) {
            // An empty list or a missing callback returns at once, without starting the thread or
            // calling back.
            if ((svrArray == null) || svrArray.length == 0 || fnOnSpeeded == null)
                return;
            
            SpeedTestRepThd thd = new SpeedTestRepThd(context);
            thd.ips = svrArray;
            // The asynchronous search always probes gcSQPort.
            thd.port = gcSQPort;
            thd.timeout = timeout;
            thd.callback = fnOnSpeeded;
            thd.start();
    } 
	public static class YxdSocketSvcEntry {
		
		private ArrayList<Integer> ports;
		public int delay,index;
		public String ip,name;
		
		/**
		 * 添加一个端口服务
		 * */
		public void addPort(int port) {
			if(ports==null){
				ports = new ArrayList<Integer>(0);
			}
			ports.add(port);
		}
		/**
		 * 移除制定的端口服务
		 * */
		public void deletePort(int port) {
			if(ports!=null){
				for (int i = 0; i < ports.size(); i++) {
					// Only the first matching port is removed; the Integer from the list is
					// unboxed before it is compared with port.
					if(ports.get(i) == port){
						ports.remove(i);
						break;
					}
				}
			}
		}
		/**
		 * 获取指定位置的端口服务，索引错误则返回-1
		 * */
		public int getItem(int index) {
			if(ports!=null){
				if(index >= 0){
					if(ports.size()>index){
						return ports.get(index);
					}
				}
			}
			return -1;
		}
		/**
		 * 获取默认端口号
		 * */
		public int getPort() {
			// A missing list, an empty list or a first port of zero or below each give
			// DefaultRemotePort; for example, ports [0, 9000] return 8890.
			if (ports == null)
				return DefaultRemotePort;
			if (ports.size() == 0)
				return DefaultRemotePort;
			if (ports.get(0) <= 0)
				return DefaultRemotePort;
			return ports.get(0);
		}
		/**获取端口数量*/
		public int length() {
			return ports == null ? 0 : ports.size();
		}
		/**移除指定的端口服务*/
		public void remove(int index) {
			// An out-of-range index or a missing list leaves the ports unchanged.
			if(ports!=null){
				if(index>=0){
					if(ports.size()>index){
						ports.remove(index);
						return;
					}
				}
			}
		}
	}
	protected static class YxdUdpSpeedTestReqInfo {
		public YxdUdpSpeedTestRepHead head;
		public String svrname;
		/**连接数*/
		public int connections;
		/**可用端口个数*/
		public int portcount;
		/**端口表*/
		public int[] ports = new int[3];
	}
}
