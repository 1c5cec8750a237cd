/*
 * Subclasses app.request.RequestBus under this package's name; its private constructor blocks
 * construction from other classes.
 */
package request;

/**
 * The app's one {@link app.request.RequestBus} under the name its callers use.
 */
public class RequestBus extends app.request.RequestBus {
    private RequestBus() {
    }
}
