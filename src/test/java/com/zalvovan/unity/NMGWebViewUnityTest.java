/*
 * Opens the web view through NMGWebViewUnity and checks the dialog layout, the loaded URL and the
 * JSON events sent to Unity on opening and closing. The open helper shows the dialog and returns
 * its content view. The message helper checks the fields every event shares and returns the JSON
 * for the rest.
 */
package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.monster.MonsterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NMGWebViewUnityTest {

    /**
     * The main looper is idled so the dialog that show puts up is there before the newest dialog
     * is read.
     */
    private ViewGroup open(String config, String url, int handlerNum) {
        NMGWebViewUnity.show(config, url, handlerNum);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (ViewGroup) dialog.findViewById(android.R.id.content);
    }

    /**
     * Each event goes to NMGGameObject with a JSON payload in its third slot. In this test
     * webViewState is 1 on opening and 2 on closing.
     */
    private JSONObject message(int index, int handlerNum, int state) throws Exception {
        String[] sent = UnityPlayer.messages.get(index);
        assertEquals("NMGGameObject", sent[0]);
        JSONObject json = new JSONObject(sent[2]);
        assertEquals(handlerNum, json.getInt("handlerNum"));
        assertEquals(state, json.getInt("webViewState"));
        assertEquals(0, json.getInt("resultCode"));
        assertEquals("", json.getString("data"));
        return json;
    }

    @Test
    public void unityOpensContentsAndHearsEachEvent() throws Exception {
        Robolectric.buildActivity(MonsterActivity.class).setup();
        UnityPlayer.messages.clear();

        // The content view holds a screen whose first child is a bar with the title and close
        // button, and whose second child is the WebView.
        ViewGroup screen = (ViewGroup) open("{\"title\":\"Notice\"}", "https://example.com/notice", 7).getChildAt(0);
        ViewGroup bar = (ViewGroup) screen.getChildAt(0);
        assertEquals("Notice", ((TextView) bar.getChildAt(0)).getText().toString());
        assertEquals("https://example.com/notice", shadowOf((WebView) screen.getChildAt(1)).getLastLoadedUrl());
        assertEquals("Opened", message(0, 7, 1).getString("message"));
        Button close = (Button) bar.getChildAt(1);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Closed", message(1, 7, 2).getString("message"));

        // A config that is not valid JSON still opens the view, with an empty title. Only the
        // opened event is sent, so there are three messages in all.
        ViewGroup other = (ViewGroup) ((ViewGroup) open("{bad", "https://example.com/other", 8).getChildAt(0)).getChildAt(0);
        assertEquals("", ((TextView) other.getChildAt(0)).getText().toString());
        message(2, 8, 1);
        assertEquals(3, UnityPlayer.messages.size());
    }
}
