// Working replacement for com.parse.livequery.ParseLiveQueryClient (parse-livequery-android, not
// served): only the members the app calls. Factory.getClient(URI) gives a client that speaks the
// LiveQuery wire protocol over OkHttp's WebSocket (WebSocketLiveQueryClient).
package com.parse.livequery;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import java.net.URI;

public interface ParseLiveQueryClient {

  <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query);

  void disconnect();

  class Factory {
    private Factory() {}

    public static ParseLiveQueryClient getClient(URI uri) {
      return new WebSocketLiveQueryClient(uri);
    }
  }
}
