/*
 * Declares the message-type strings, such as connect, ready, inventory, trade and money, and the
 * send/receive pair an implementer uses to exchange BMessage objects.
 */
package com.belbelix.caseopener.utils;

import com.belbelix.caseopener.model.views.BMessage;

public interface SenderReceiver {
	String MESSAGE_CONNECT = "MESSAGE_CONNECT";
	String MESSAGE_CONNECT_OK = "MESSAGE_CONNECT_OK";
	String MESSAGE_READY = "MESSAGE_READY";
	String MESSAGE_READY_OK = "MESSAGE_READY_OK";
	String MESSAGE_INVENTORY = "MESSAGE_INVENTORY";
	String MESSAGE_TRADE = "MESSAGE_TRADE";
	String MESSAGE_MONEY = "MESSAGE_MONEY";

	void sendMessage(BMessage bMessage);

	void receivedMessage(BMessage bMessage);
}
