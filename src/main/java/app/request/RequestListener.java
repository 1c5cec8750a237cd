package app.request;

import events.BaseEvent;

/**
 * Answers requests sent under the name it is registered with, by filling in the request.
 */
public interface RequestListener {
    /**
     * @return true to stop the request from reaching the listeners registered after this one
     */
    boolean onRequest(BaseEvent request);
}
