package phb.CxtGpsClient;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import GalviZa.RequestRunner;

import phb.data.PtCar;
import phb.data.PtCarGroup;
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
	/** Replaced objects stay referenced: a dropped one's finalizer clears the session key. */
	private static final List<Object> USED = new ArrayList<Object>();

	private ChatLogin() {
	}

	/**
	 * A fresh process's data (the tests of a class share their statics): every data object is
	 * dropped and ui_Logon.Init makes them anew; the chat store is left to be made after login.
	 */
	static void fresh(Context context) throws Exception {
		RequestRunner.useStandIn(context);
		USED.addAll(Arrays.asList(PtConfig.Config, PtUser.User, PtCarGroup.CarGroup, PtCar.Car, PtPhoneCar.Car,
				PtShareCar.Car, PtWebShareCar.Car, PtGoods.Goods, PtMan.Man, PtChatData.chat));
		PtConfig.Config = null;
		PtUser.User = null;
		PtCarGroup.CarGroup = null;
		PtCar.Car = null;
		PtPhoneCar.Car = null;
		PtShareCar.Car = null;
		PtWebShareCar.Car = null;
		PtGoods.Goods = null;
		PtMan.Man = null;
		PtChatData.chat = null;
		ui_Logon.Init(context);
	}

	public static void login(Context context, String name, String password) throws Exception {
		fresh(context);
		PtUser.User.Login(name, password, null);
		RequestRunner.runExpired();
		if (!PtUser.User.Logined)
			throw new AssertionError("login " + name + " failed");
		PtChatData.chat = new PtChatData(context, name);
		PtChatData.chat.LoadFromFile(null);
		PtUser.User.OnSendMsg = new PtChatData.OnSendMsg();
	}
}
