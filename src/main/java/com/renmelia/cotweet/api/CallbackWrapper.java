/*
 * Runnable that hands a stored JSON response to the listener; call setResponse before run, or the
 * listener receives null.
 */
package com.renmelia.cotweet.api;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class CallbackWrapper implements Runnable {
  private EngineListener _listener;
  private JSONObject _response;
  
  public CallbackWrapper(EngineListener listener) {
    _listener = listener;
  }
  
  @Override
  public void run() {
    _listener.onResponseReceived(_response);
  }

  public void setResponse(JSONObject response) {
    _response = response;
  }
}
