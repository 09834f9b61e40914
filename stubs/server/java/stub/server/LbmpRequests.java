/*
 * Platform server stand-in: the LBMP base-station service (300-312): phone-located, shared and
 * web-shared trucks and located people of the logged-in user. Not part of the app.
 */
package stub.server;

import stub.server.PlatformData.User;
import stub.server.PlatformServer.Reply;
import stub.server.PlatformServer.Request;

final class LbmpRequests {
	private LbmpRequests() {
	}

	static Reply handle(PlatformData d, User u, Request r) {
		return Reply.error("不支持的请求: " + r.type);
	}
}
