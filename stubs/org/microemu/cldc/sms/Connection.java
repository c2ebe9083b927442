// Stand-in for the phone's SMS service and the operator behind it (billing is not rebuilt).
// MicroEmulator's Connector opens "sms://..." with this class. It answers unpaid: send fails
// unless a test sets the switch paid. See README.md, "Stand-ins".
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public final class Connection implements MessageConnection, ClosedConnection {
    // Only a test sets this; the game never does.
    public static boolean paid = false;

    public final javax.microedition.io.Connection open(String name) throws IOException {
        return this;
    }

    public final Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String text) {
            }
        };
    }

    public final void send(Message message) throws IOException {
        if (!Connection.paid) {
            throw new IOException("message not sent: unpaid");
        }
    }

    public final void close() {
    }
}
