/*
 * Stand-in for the device's JSR-120 Wireless Messaging API, which no registry serves: only the
 * members the game calls. Messages go through org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {

	void setAddress(String address);

	String getAddress();
}
