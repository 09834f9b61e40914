/*
 * Base for request objects; ResponseError marks the request failed with the rq_Error code and
 * stores its message.
 */
package gxt.common;

/**
 * 请求对象
 *
 */
public abstract class YxdRequestObj extends YxdExecuteObj {

	/**
	 * 服务执行完请求后设置结果
	 * 
	 * @param errorMsg
	 */
	public void ResponseError(String errorMsg) {
		ResultCode = MsgResponseCode.rq_Error.getIndex();
		ErrorMessage = errorMsg;
	}

}
