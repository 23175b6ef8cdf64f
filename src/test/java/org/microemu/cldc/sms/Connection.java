/*
 * Stands in for the emulator's sms connection in tests. It throws IOException unless a test sets
 * paid; otherwise it returns a proxy MessageConnection whose send only counts into sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/** Test only: the emulator's "sms:" connection, refused unless a test sets paid. */
public class Connection implements ConnectionImplementation {
	public static boolean paid;
	public static int sent;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (!paid) {
			throw new IOException("no SMS here");
		}
		return (MessageConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MessageConnection.class },
				(proxy, method, args) -> {
					if (method.getName().equals("send")) {
						sent++;
					}
					// newMessage gets a TextMessage proxy whose every method returns null, so
					// setPayloadText is accepted; every other call, close included, returns null.
					return method.getName().equals("newMessage")
							? Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { TextMessage.class }, (p, m, a) -> null)
							: null;
				});
	}
}
