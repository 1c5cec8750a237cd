/*
 * Event with no data; its type alone is the signal.
 */
package app.model;

public class QzoneShareStartEvent {
}
