/*
 * Binder interface for starting, stopping and switching the background mode of the message
 * service.
 */
package phb.server;

public interface IMsgService {
	public abstract void start();
	public abstract void stop();
	public abstract boolean isRun();
	public abstract void setbgMode(boolean bgMode);
};
