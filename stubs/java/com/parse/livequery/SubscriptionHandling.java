// Working replacement for com.parse.livequery.SubscriptionHandling (parse-livequery-android, not
// served): one subscription's event callbacks, called on the client's socket thread as in the real
// SDK (callers post to the main thread themselves).
package com.parse.livequery;

import android.util.Log;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionHandling<T extends ParseObject> {

  public enum Event {
    CREATE, ENTER, UPDATE, LEAVE, DELETE
  }

  public interface HandleEventsCallback<T extends ParseObject> {
    void onEvents(ParseQuery<T> query, Event event, T object);
  }

  private final ParseQuery<T> query;
  private final int requestId;
  private final List<HandleEventsCallback<T>> callbacks = new CopyOnWriteArrayList<>();

  SubscriptionHandling(ParseQuery<T> query, int requestId) {
    this.query = query;
    this.requestId = requestId;
  }

  public SubscriptionHandling<T> handleEvents(HandleEventsCallback<T> callback) {
    callbacks.add(callback);
    return this;
  }

  ParseQuery<T> getQuery() {
    return query;
  }

  int getRequestId() {
    return requestId;
  }

  void didReceive(Event event, T object) {
    for (HandleEventsCallback<T> callback : callbacks) {
      try {
        callback.onEvents(query, event, object);
      } catch (RuntimeException e) {
        // as in the real SDK, a failing callback does not end the connection
        Log.e("ParseLiveQuery", "event callback failed", e);
      }
    }
  }
}
