package co.valmetro.weverse.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class WeverseLoginActivity extends AppCompatActivity {

    private final static String TAG = "beNX";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this has to come
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Weverse");
        }

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WebView webView = getWebView(this);
        setContentView(webView);
        webView.loadUrl(Weverse.getURL());
    }

    @Override
    public void onBackPressed() {
        // Back closes the sign-in and reports RESULT_CODE_CLOSED instead of stepping back through
        // the page history.
        setClosedResultAndFinish();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setClosedResultAndFinish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView getWebView(Context context) {
        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The page reaches JavaScriptExtension under the name weverseWebkit, and only its
        // @JavascriptInterface methods are callable.
        webView.addJavascriptInterface(new JavaScriptExtension(), "weverseWebkit");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    private void setClosedResultAndFinish() {
        setResultAndFinish(Weverse.RESULT_CODE_CLOSED, "", "", "");
    }

    private void setResultAndFinish(int code, String accountID, String accessToken, String refreshToken) {
        Intent intent = new Intent();
        intent.putExtra(Weverse.KEY_CODE, code);
        intent.putExtra(Weverse.KEY_USER_ID, accountID);
        intent.putExtra(Weverse.KEY_ACCESS_TOKEN, accessToken);
        intent.putExtra(Weverse.KEY_REFRESH_TOKEN, refreshToken);
        // The code doubles as the activity result code, so the caller sees 200 or -1. Because -1
        // equals Activity.RESULT_OK, RESULT_OK alone does not mean success.
        setResult(code, intent);
        finish();
    }

    private class JavaScriptExtension {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void weverseAccountResult(int code, String accountID, String accessToken, String refreshToken) {
            // Any other code is ignored and the page stays open.
            if (code == Weverse.RESULT_CODE_SUCCESS) {
                setResultAndFinish(Weverse.RESULT_CODE_SUCCESS, accountID, accessToken, refreshToken);
            }
        }
    }
}
