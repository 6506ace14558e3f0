/*
 * Stand-in for the phone's SMS service: MicroEmulator's Connector opens this class for sms://
 * addresses. It delivers a text message by printing its address and text to the console.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	public javax.microedition.io.Connection open(String name) {
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			private String address;
			private String text;

			public void setAddress(String address) {
				this.address = address;
			}

			public String getAddress() {
				return address;
			}

			public void setPayloadText(String text) {
				this.text = text;
			}

			public String getPayloadText() {
				return text;
			}
		};
	}

	public void send(Message message) {
		System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
	}

	public void close() {
	}
}
