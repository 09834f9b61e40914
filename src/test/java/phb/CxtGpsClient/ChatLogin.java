package phb.CxtGpsClient;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import GalviZa.RequestRunner;

import phb.data.PtCar;
import phb.data.PtChatData;
import phb.data.PtConfig;
import phb.data.PtGoods;
import phb.data.PtMan;
import phb.data.PtPhoneCar;
import phb.data.PtShareCar;
import phb.data.PtUser;
import phb.data.PtWebShareCar;

/**
 * Test helper: the signed-in state the chat screens run in, against the platform stand-in. The
 * settings, user and car objects are made afresh by ui_Logon.Init, PtUser.Login starts the login
 * and RequestRunner.runExpired runs it behind the expiry check; the chat store is then made as
 * ui_Main.initData makes it.
 */
public final class ChatLogin {
	/** Replaced objects stay referenced: PtUser's finalizer clears PtUser.User. */
	private static final List<Object> USED = new ArrayList<Object>();

	private ChatLogin() {
	}

	public static void login(Context context, String name, String password) throws Exception {
		RequestRunner.useStandIn(context);
		USED.addAll(Arrays.asList(PtConfig.Config, PtUser.User, PtCar.Car, PtPhoneCar.Car, PtShareCar.Car,
				PtWebShareCar.Car, PtGoods.Goods, PtMan.Man));
		PtConfig.Config = null;
		PtUser.User = null;
		PtCar.Car = null;
		PtPhoneCar.Car = null;
		PtShareCar.Car = null;
		PtWebShareCar.Car = null;
		PtGoods.Goods = null;
		PtMan.Man = null;
		ui_Logon.Init(context);
		PtUser.User.Login(name, password, null);
		RequestRunner.runExpired();
		if (!PtUser.User.Logined)
			throw new AssertionError("login " + name + " failed");
		PtChatData.chat = new PtChatData(context, name);
		PtChatData.chat.LoadFromFile(null);
		PtUser.User.OnSendMsg = new PtChatData.OnSendMsg();
	}
}
