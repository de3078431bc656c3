/*
 * Builds a WebView configuration from a JSON string when run and shows the given contents with it.
 * Every web-view event is forwarded to Unity as an NMGMessage tagged with the handler number fixed
 * at construction, so the Unity side can route each event to the caller that opened the view.
 */
package com.zalvovan.unity;

import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.Contents;

import org.json.JSONObject;

final class WebViewShowTask implements Runnable {

  final String configJson;
  final Contents contents;
  final int handlerNum;

  WebViewShowTask(String configJson, Contents contents, int handlerNum) {
    this.configJson = configJson;
    this.contents = contents;
    this.handlerNum = handlerNum;
  }

  @Override
  public void run() {
    // The config string is parsed on each run, not at construction, so a task object can be built
    // cheaply and handed to another thread to execute.
    JSONObject jsonObject = NMGWebViewUnity.toJson(configJson);
    WebViewConfig config = new WebViewConfig().update(jsonObject);
    WebView.contents(contents)
        .config(config)
        .listener(new OnWebViewEventListener() {
              @Override
              public void onEvent(WebViewState webViewState, WebViewResult webViewResult) {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("webViewState", webViewState.getValue());
                message.put("resultCode", webViewResult.getResultCode());
                message.put("message", webViewResult.getMessage());
                // A null result payload is sent as an empty string, so the "data" key is present
                // in every event message.
                message.put("data", (webViewResult.getData() == null) ? "" : webViewResult.getData().toString());
                NMGUnityPlayer.sendMessage(message);
              }
            }
        )
        .show();
  }
}
