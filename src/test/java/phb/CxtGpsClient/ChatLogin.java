package phb.CxtGpsClient;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import GalviZa.RequestRunner;
import phb.data.PtCar;
import phb.data.PtChatData;
import phb.data.PtUser;

/**
 * Test helper: the signed-in state the chat screens run in, against the platform stand-in.
 * PtUser.Login starts the login, RequestRunner.runExpired runs it behind the expiry check; the
 * chat store is then made as ui_Main.initData makes it.
 */
public final class ChatLogin {
	/** Earlier users stay referenced: PtUser's finalizer clears PtUser.User. */
	private static final List<PtUser> USED = new ArrayList<PtUser>();

	private ChatLogin() {
	}

	public static void login(Context context, String name, String password) throws Exception {
		RequestRunner.useStandIn(context);
		PtUser.User = new PtUser(context);
		USED.add(PtUser.User);
		PtCar.Car = new PtCar(context);
		PtUser.User.Login(name, password, null);
		RequestRunner.runExpired();
		if (!PtUser.User.Logined)
			throw new AssertionError("login " + name + " failed");
		PtChatData.chat = new PtChatData(context, name);
		PtChatData.chat.LoadFromFile(null);
		PtUser.User.OnSendMsg = new PtChatData.OnSendMsg();
	}
}
