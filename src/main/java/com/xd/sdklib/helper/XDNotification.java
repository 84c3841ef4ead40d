/*
 * Groups the callback interfaces that SDK flows implement to receive results. Some deliver a
 * JSONObject or JSONArray payload through loaded, and others only signal outcomes such as done,
 * error, checked or networkFailed.
 */
package com.xd.sdklib.helper;

import org.json.JSONArray;
import org.json.JSONObject;

public class XDNotification {
	public interface CheckSign {
		void loaded(JSONObject object);
	}
	public interface OrderHistory{
		void loaded(JSONArray object);
	}

	public interface Core {
		void networkFailed();
	}

	public interface User {
		void checked();

		void checkFailed();
	}

	public interface LiquanPay {
		void loaded(JSONObject object);
	}
	/**
	 * Unlike the other loaded callbacks, this one delivers two payloads at once: server data and
	 * user data.
	 */
	public interface CheckUserPlayed {
		void loaded(JSONObject serverData,JSONObject userData);
	}
	public interface Liquan {
		void loaded(JSONArray array);
	}

	public interface SignOrder {
		void loaded(JSONObject object);
	}

	public interface CreateOrder {
		void loaded(JSONObject object);
	}

	public interface ServerHistory {
		void loaded(JSONArray object);
	}

	public interface ServerList {
		void loaded(JSONObject object);
	}
	public interface FastServerList {
		void loaded(JSONObject object);
	}
	public interface Game {
		void start();
	}

	public interface Register {
		void done();

		void error();
	}

	public interface Logout {
		void done();
	}

	public interface Login {
		void done();
	}

}
