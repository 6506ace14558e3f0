/*
 * Stand-in for the device's JSR-120 Wireless Messaging API: the connection that Connector opens
 * for an sms:// address.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
