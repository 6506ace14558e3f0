import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends SMS messages through the Wireless Messaging API.
 */
public final class SmsSender {

   static {
      new SmsSender();
   }

   /**
    * Sends a text message to a phone number, on the given port if it is not 0.
    * 
    * @param text
    * @param phoneNumber
    * @param port
    * @return whether the message was sent
    */
   public static boolean sendSms(String text, String phoneNumber, int port) {

      MessageConnection smsconn = null;
      boolean sendSms=false;
      
      try {
         String addr = "sms://" + phoneNumber;

         if (port != 0) {
            addr += ":" + port;
         }

         // Open the connection and send the message.
         smsconn = (MessageConnection) Connector.open(addr);
         TextMessage txt = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
         txt.setAddress(addr);
         txt.setPayloadText(text);
         smsconn.send(txt);
         // Set only once send returns, so any failure reports false.
         sendSms = true;
         
      } catch (Exception e) {
        
      }
      // Close runs whether or not sending failed, and close errors are ignored.
      try {
         if (smsconn != null) {
            smsconn.close();
         }
      } catch (Exception ignore) {
      }
      return sendSms;
   }
}
