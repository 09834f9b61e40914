/*
 * Runs execproc with itself as the argument so it can fill result and msg, then marks itself OK
 * even when execproc is unset.
 */
package gxt.common;

/**
 * 同步执行对象
 */
public class YxdSyncExecObj extends YxdRequestObj {
	public Object result = null;
	public String msg = null;
	public INotifyEvent execproc = null;

	public YxdSyncExecObj() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gxt.common.YxdExecuteObj#Execute()
	 */
	@Override
	protected void Execute() {
		if (execproc != null) {
			execproc.exec(this);
		}
		setIsOK(true);
	}
}
