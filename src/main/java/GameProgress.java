import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Pays a cost by premium text messages of at most MESSAGE_PRICE each, the purchase code followed by
// the price in each. Stops at the first message that fails; result is what was paid, done is set last.
public final class GameProgress extends Thread {
    // Placeholder for the operator's premium service number.
    private static final String SERVICE_NUMBER = "10000";
    private static final int MESSAGE_PRICE = 200;
    private SaveCode saveCode = null;
    private int cost = 0;
    public volatile boolean done = false;
    public int result = 0;

    public GameProgress(SaveCode saveCode, int cost) {
        this.saveCode = saveCode;
        this.cost = cost;
    }

    public final void run() {
        try {
            while (this.result < this.cost) {
                int price = Math.min(MESSAGE_PRICE, this.cost - this.result);
                this.sendMessage(price);
                this.result += price;
            }
        }
        catch (Exception err) {
            err.printStackTrace();
        }
        finally {
            this.done = true;
        }
    }

    private void sendMessage(int price) throws IOException {
        MessageConnection connection = (MessageConnection)Connector.open("sms://" + SERVICE_NUMBER);
        try {
            TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(new StringBuffer().append(this.saveCode.code).append(price).toString());
            connection.send(message);
        }
        finally {
            connection.close();
        }
    }
}
