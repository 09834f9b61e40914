/*
 * Worker thread whose response step does nothing, so it only runs the command and then ends it.
 */
package gxt.common;

//可执行事件的线程。
public class YxdExecuteProc extends YxdExecuteProcBase {

	public YxdExecuteProc() {
		super();
	}

	@Override
	protected void ResponseProc() {
		// 什么都不做。
	}
}
