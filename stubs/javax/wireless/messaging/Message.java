// Stand-in for the phone's Wireless Messaging API (javax.wireless.messaging), which no registry serves.
package javax.wireless.messaging;

public interface Message {
}
