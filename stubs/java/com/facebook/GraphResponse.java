// Stand-in for com.facebook.GraphResponse (Facebook SDK): the answer of a Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
  private final JSONObject json;

  public GraphResponse(JSONObject json) {
    this.json = json;
  }

  public JSONObject getJSONObject() {
    return json;
  }
}
