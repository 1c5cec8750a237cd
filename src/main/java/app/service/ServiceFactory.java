/*
 * Holds one lazily created ServiceFactory and a static ServiceClientFactory; newRequest hands each
 * request to that client factory and returns its parser. setFactory must be called before
 * newRequest, since the client factory starts out null.
 */
package app.service;

import app.client.ServiceClientFactory;
import app.net2.JsonRequest;
import app.net2.Request;
import app.response.ResponseParser;

public class ServiceFactory {

  private static ServiceFactory instance;

  private static ServiceClientFactory factory;

  public static ServiceFactory getInstance() {

    if (instance == null) {

      synchronized (ServiceFactory.class) {
        instance = new ServiceFactory();
      }

    }
    return instance;
  }

  public ResponseParser newRequest(Request request) {

    request.getResponseHandler();

    return factory.execute(request);
  }

  public static void setFactory(ServiceClientFactory f) {

    factory = f;
  }

  /**
   * Builds a JsonRequest for the URL without going through the client factory.
   */
  public static JsonRequest newSession(String url) {

    return new JsonRequest(url);
  }
}
