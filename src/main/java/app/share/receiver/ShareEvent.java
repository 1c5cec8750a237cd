/*
 * Event object that wraps the receiver which got a broadcast.
 */
package app.share.receiver;

/**
 * Posted by ShareReceiver for each broadcast it receives.
 */
public class ShareEvent {
  public final ShareReceiver receiver;

  /**
   * Package-private, so only classes in this package create these events.
   */
  ShareEvent(ShareReceiver receiver) {
    this.receiver = receiver;
  }
}
