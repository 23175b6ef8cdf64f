package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** Billing by premium SMS: asks first, then sends the messages through the phone's messaging API. */
public final class SmsHelper {
	private static SmsHelper instance;
	public GameApp game;
	public GameWorld world;

	public static SmsHelper getInstance(GameApp game, GameWorld world) {
		if (instance == null) {
			instance = new SmsHelper();
		}
		instance.game = game;
		instance.world = world;
		return instance;
	}

	/**
	 * Shows text through confirm; on yes sends quantity messages of content to number (port 0: the
	 * default). Only messages really sent are counted, into smsSentCounts[counter]. True when all
	 * were sent.
	 */
	public final boolean send(int port, String number, String content, String text, int quantity, int counter) {
		if (!DialogManager.get(this.world).confirm(text, 1)) {
			return false;
		}
		int sent = 0;
		try {
			for (; sent < quantity; ++sent) {
				MessageConnection connection = (MessageConnection) Connector.open("sms://" + number + (port > 0 ? ":" + port : ""));
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(content);
				connection.send(message);
				connection.close();
				this.game.smsSentCounts[counter]++;
				this.world.messagesSent++;
				this.world.updateRank(7, true);
			}
		} catch (Exception e) {
			DialogManager.get(this.world).show(this.world.messages[1], null, 0);
		}
		return sent == quantity;
	}
}
