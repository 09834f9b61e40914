/*
 * A single-method callback the app runs when work ends.
 */
package gxt.common;

/** A completion callback: sender is the finished request, a result, or null on failure. */
public interface INotifyEvent {
	void exec(Object sender);
}
