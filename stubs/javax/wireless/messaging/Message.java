// Stand-in for the phone's Wireless Messaging API (JSR 120), which no registry serves:
// only the members that the game calls. See README.md, "Stand-ins".
package javax.wireless.messaging;

public interface Message {
}
