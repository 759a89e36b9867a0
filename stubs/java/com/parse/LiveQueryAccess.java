// Part of the stand-in for Parse LiveQuery (com.parse:parse-livequery-android, not served): the
// package-private parse-android 1.17.3 members the replacement client needs (the SDK's app id and
// client key, a query's "where", the SDK's own decoder), reached from package com.parse.
package com.parse;

import java.util.Collections;
import org.json.JSONException;
import org.json.JSONObject;

public final class LiveQueryAccess {
  private LiveQueryAccess() {}

  public static String applicationId() {
    return ParsePlugins.get().applicationId();
  }

  public static String clientKey() {
    return ParsePlugins.get().clientKey();
  }

  /** The LiveQuery "query" object of a ParseQuery: {"className":..., "where":{...}}. */
  public static JSONObject queryJson(ParseQuery<?> query) throws JSONException {
    JSONObject rest = query.getBuilder().build().toJSON(PointerEncoder.get());
    JSONObject out = new JSONObject();
    out.put("className", rest.getString("className"));
    JSONObject where = rest.optJSONObject("where");
    out.put("where", where != null ? where : new JSONObject());
    return out;
  }

  /** An event's "object" as a real ParseObject (of the registered subclass for its class). */
  public static <T extends ParseObject> T decodeObject(JSONObject object) {
    return ParseObject.fromJSON(object, object.optString("className"), ParseDecoder.get(),
        Collections.<String>emptySet());
  }
}
