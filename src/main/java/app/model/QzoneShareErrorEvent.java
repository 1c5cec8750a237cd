/*
 * Event object carrying one error message string.
 */
package app.model;

public class QzoneShareErrorEvent {
    public String message;

    public QzoneShareErrorEvent(String message) {
        this.message = message;
    }
}
