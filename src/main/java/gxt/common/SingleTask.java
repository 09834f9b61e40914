/*
 * Base for a Runnable tied to one client socket. setSocket must be called before close or isAlive,
 * since both dereference the socket. It also starts the 30-minute idle window that isAlive checks
 * against lastValidTime.
 */
package gxt.common;

import java.io.IOException;
import java.net.Socket;

abstract class SingleTask implements Runnable   {

	protected Socket serverClientSocket=null;
	protected long lastValidTime;
  	
  	public void close(){
  		try {
			serverClientSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
  	}
  	
  	/**判断连接是否未关闭且未超时*/
  	public boolean isAlive(){
  		return !serverClientSocket.isClosed() && 30*60*1000l>=(System.currentTimeMillis()-lastValidTime);//30分钟超时
  	}
  	
  	public void setSocket(Socket socket){
  		this.serverClientSocket=socket;
  		lastValidTime = System.currentTimeMillis();
  	}
}
