/*
 * Stand-in for the device's JSR-120 Wireless Messaging API: a text message.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String text);

	String getPayloadText();
}
