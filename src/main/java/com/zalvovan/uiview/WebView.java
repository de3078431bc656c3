/*
 * Each show call builds a full-screen dialog over ActivityManager's current activity. A dark bar
 * with the configured title and a Close button sits above a JavaScript-enabled WebView that loads
 * the contents' URL. An instance comes from contents(), may be given a config and listener through
 * the chained setters, and is then shown. Every event passes through sendEvent: OPENED right after
 * the dialog shows, FAILED for a main-frame load error, and CLOSED whenever the dialog is
 * dismissed.
 */
package com.zalvovan.uiview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.contents.Contents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK web view: a full-screen dialog over the current activity with a bar (the title and a
 * Close button) above an Android WebView on the contents' address. Its listener hears it open,
 * close, and fail to load its page.
 */
public class WebView {

    private static final String TAG = "WebView";

    private final Contents contents;
    /**
     * Starts with an empty title; config() must not be given null, since show reads the title from
     * it.
     */
    private WebViewConfig config = new WebViewConfig();
    /**
     * Optional; while it is null, events are only logged.
     */
    private OnWebViewEventListener listener;

    private WebView(Contents contents) {
        this.contents = contents;
    }

    public static WebView contents(Contents contents) {
        return new WebView(contents);
    }

    public WebView config(WebViewConfig config) {
        this.config = config;
        return this;
    }

    public WebView listener(OnWebViewEventListener listener) {
        this.listener = listener;
        return this;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void show() {
        // Needs a non-null current activity, and must run on the UI thread because the views and
        // dialog are built on it.
        Activity activity = ActivityManager.getInstance().getActivity();
        Log.d(TAG, "show : " + contents.getUrl() + " over " + activity);
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(Color.DKGRAY);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText(config.getTitle());
        title.setTextColor(Color.WHITE);
        // Zero width with weight 1 gives the title all the width the Close button leaves.
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        bar.addView(close);

        android.webkit.WebView webView = new android.webkit.WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are reported, so a broken image or script inside the
                // page does not produce FAILED.
                if (request.isForMainFrame()) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("url", request.getUrl().toString());
                    } catch (JSONException ignored) { }
                    // Carries WebViewClient's error code and description, with the failing URL in
                    // the data as {"url": ...}.
                    sendEvent(WebViewState.FAILED, new WebViewResult(error.getErrorCode(), String.valueOf(error.getDescription()), data));
                }
            }
        });

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(bar);
        // Zero height with weight 1 gives the WebView all the height below the bar.
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(layout);
        // Any dismissal reports CLOSED, whether from the Close button or the back key.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                sendEvent(WebViewState.CLOSED, new WebViewResult(0, "Closed", null));
            }
        });
        // The load is asynchronous and WebViewClient callbacks arrive on the UI thread, so OPENED
        // is sent before any FAILED for this page.
        webView.loadUrl(contents.getUrl());
        dialog.show();
        sendEvent(WebViewState.OPENED, new WebViewResult(0, "Opened", null));
    }

    /**
     * Logs every event, then forwards it when a listener is set.
     */
    private void sendEvent(WebViewState state, WebViewResult result) {
        Log.d(TAG, "onEvent : " + state + ", " + result.getResultCode() + ", " + result.getMessage());
        if (listener != null) {
            listener.onEvent(state, result);
        }
    }
}
