// Stand-in for the phone's Wireless Messaging API (javax.wireless.messaging), which no registry serves.
// The emulator has no "sms" connection, so Connector.open fails there and nothing is sent.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
