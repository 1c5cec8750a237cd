/*
 * Single mutable slot holding the event bus that ShareReceiver posts through.
 */
package app.share.receiver;

import app.eventbus.EventBus;

/**
 * Holds the bus that ShareReceiver posts its events on; broadcasts are dropped while it is null.
 */
public class ReceiverHost {
  public EventBus eventPoster;
}
