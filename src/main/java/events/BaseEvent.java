/*
 * A plain mutable holder with only the name that the RequestBus routes by.
 */
package events;

/**
 * A request sent on the RequestBus; name picks the listeners that answer it.
 */
public class BaseEvent {
    public String name;
}
