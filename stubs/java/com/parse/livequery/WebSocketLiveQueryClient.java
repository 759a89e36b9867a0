// Working replacement for the client behind com.parse.livequery.ParseLiveQueryClient
// (parse-livequery-android, not served). It speaks the LiveQuery wire protocol over OkHttp's
// WebSocket: on the first subscribe it connects with the initialised Parse SDK's app id, client
// key and the current user's session token, subscribes each query by its className and "where",
// and hands each create/enter/update/leave/delete event to its subscription as a real ParseObject.
package com.parse.livequery;

import android.util.Log;
import com.parse.LiveQueryAccess;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request ids count up from 1 per client and key the subscriptions map, which routes each event to
 * its SubscriptionHandling. The socket opens lazily on the first subscribe. onOpen sends connect,
 * and every registered subscription is sent only once the server replies connected; later
 * subscribes go out at once. A close or failure only drops the socket, so the subscriptions stay:
 * the next subscribe reconnects and sends them all again, whereas disconnect clears them. Events
 * whose request id is unknown are dropped.
 */
final class WebSocketLiveQueryClient extends WebSocketListener implements ParseLiveQueryClient {
  private static final String TAG = "ParseLiveQuery";
  private static final OkHttpClient HTTP = new OkHttpClient();

  private final String url;
  private final Map<Integer, SubscriptionHandling<?>> subscriptions = new ConcurrentHashMap<>();
  private int nextRequestId = 1;
  private WebSocket socket;
  private boolean connected;

  WebSocketLiveQueryClient(URI uri) {
    this.url = uri.toString();
  }

  @Override
  public synchronized <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
    SubscriptionHandling<T> handling = new SubscriptionHandling<>(query, nextRequestId++);
    subscriptions.put(handling.getRequestId(), handling);
    if (socket == null) {
      socket = HTTP.newWebSocket(new Request.Builder().url(url).build(), this);
    } else if (connected) {
      sendSubscribe(handling);
    }
    return handling;
  }

  // Closes the connection; its subscriptions get no more events (a screen releasing its client).
  @Override
  public synchronized void disconnect() {
    subscriptions.clear();
    if (socket != null) {
      socket.close(1000, null);
      socket = null;
      connected = false;
    }
  }

  private static String sessionToken() {
    ParseUser user = ParseUser.getCurrentUser();
    return user != null ? user.getSessionToken() : null;
  }

  private void send(WebSocket webSocket, JSONObject message) {
    Log.d(TAG, ">> " + message);
    webSocket.send(message.toString());
  }

  private void sendSubscribe(SubscriptionHandling<?> handling) {
    try {
      JSONObject message = new JSONObject()
          .put("op", "subscribe")
          .put("requestId", handling.getRequestId())
          .put("query", LiveQueryAccess.queryJson(handling.getQuery()));
      String token = sessionToken();
      if (token != null) {
        message.put("sessionToken", token);
      }
      send(socket, message);
    } catch (JSONException e) {
      Log.e(TAG, "cannot encode query", e);
    }
  }

  @Override
  public void onOpen(WebSocket webSocket, Response response) {
    try {
      JSONObject message = new JSONObject()
          .put("op", "connect")
          .put("applicationId", LiveQueryAccess.applicationId())
          .put("clientKey", LiveQueryAccess.clientKey());
      String token = sessionToken();
      if (token != null) {
        message.put("sessionToken", token);
      }
      send(webSocket, message);
    } catch (JSONException e) {
      Log.e(TAG, "cannot encode connect", e);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onMessage(WebSocket webSocket, String text) {
    Log.d(TAG, "<< " + text);
    try {
      JSONObject message = new JSONObject(text);
      String op = message.getString("op");
      switch (op) {
        case "connected":
          synchronized (this) {
            connected = true;
            for (SubscriptionHandling<?> handling : subscriptions.values()) {
              sendSubscribe(handling);
            }
          }
          break;
        case "create":
        case "enter":
        case "update":
        case "leave":
        case "delete":
          SubscriptionHandling<ParseObject> handling =
              (SubscriptionHandling<ParseObject>) subscriptions.get(message.getInt("requestId"));
          if (handling != null) {
            ParseObject object = LiveQueryAccess.decodeObject(message.getJSONObject("object"));
            handling.didReceive(SubscriptionHandling.Event.valueOf(op.toUpperCase(Locale.US)), object);
          }
          break;
        case "error":
          Log.e(TAG, "server error: " + text);
          break;
        default:
          break;
      }
    } catch (JSONException e) {
      Log.e(TAG, "bad message: " + text, e);
    }
  }

  @Override
  public synchronized void onClosed(WebSocket webSocket, int code, String reason) {
    Log.i(TAG, "closed: " + code + " " + reason);
    if (socket == webSocket) {
      socket = null;
      connected = false;
    }
  }

  @Override
  public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response) {
    Log.e(TAG, "connection failed: " + url, t);
    if (socket == webSocket) {
      socket = null;
      connected = false;
    }
  }
}
