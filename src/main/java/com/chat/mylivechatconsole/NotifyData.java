/*
 * Carries a type and text from the poller to the notification code.
 */
package com.chat.mylivechatconsole;

public class NotifyData {
	public String Type;

	public String Message;

	public static NotifyData fromMessage(String message) {
		NotifyData ret = new NotifyData();
		ret.Type = "Message";
		ret.Message = message;
		return ret;
	}

}
