/*
 * Acts as a sign-in channel plugin whose sign-in, auto sign-in and sign-out are performed by a
 * Unity game object. Each request method stores the caller's listener in a field and sends a Unity
 * message. The matching on* method receives Unity's JSON result, saves or clears the channel user
 * ID and token, calls that listener once and then nulls it. setChannel and requestProfiles instead
 * call the backend directly with stored session values. They report through a listener or through
 * an NMGMessage keyed by handler number. A single instance is created lazily by a nested holder
 * class.
 */
package com.zalvovan.unity.facebook;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Util;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.unity.NMGMessage;
import com.zalvovan.unity.NMGUnityPlayer;
import com.zalvovan.util.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl implements IChannel {

  public static final String VERSION = "4.7.0.1.1";

  private static final String TAG = FacebookImpl.class.getName();

  private static final String OBJECT_NAME = "NMFBGameObject";

  /**
   * Each field holds at most one pending listener. Calling the same request again before Unity
   * answers replaces it, so the earlier caller is never notified.
   */
  private Session.ConnectToChannelListener connectToChannelListener;
  private Session.ChannelSignInListener channelSignInListener;
  private Session.DisconnectFromChannelListener disconnectFromChannelListener;

  private FacebookImpl() {
    android.util.Log.i(TAG, "[Plug-in Version] FacebookUnity : " + VERSION);
  }

  /**
   * The holder class is initialised on the first call, so the instance is created once, lazily,
   * with the JVM's class-initialisation locking.
   */
  public static FacebookImpl getInstance() {
    return FacebookImplHolder.instance;
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public void onStop() {
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void onConfigurationChanged(android.content.res.Configuration newConfig) {
  }

  @Override
  public boolean provideOption() {
    return true;
  }

  @Override
  public boolean provideCancelOption() {
    return true;
  }

  @Override
  public boolean checkConfiguration() {
    return true;
  }

  @Override
  public String getName() {
    return "Facebook";
  }

  @Override
  public String getCode() {
    return "1";
  }

  @Override
  public String getIdKey() {
    return "facebookKey";
  }

  @Override
  public void print() {
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  }

  @Override
  public void initialize() {
    UnityPlayer.UnitySendMessage(OBJECT_NAME, "Initialize", "");
  }

  /**
   * Expects a "result" object with domain, code and message, plus top-level userID and token when
   * code is 0. On success the listener is not called here; it is handed to
   * requestPlayerInfoByChannelID, which reports the player lookup to it. The field is cleared in
   * every branch, so a repeated callback cannot reach the same listener twice.
   */
  public void onSignIn(String jsonResultData) {
    try {
      JSONObject jsonObject = new JSONObject(jsonResultData);
      JSONObject resultObject = jsonObject.getJSONObject("result");
      String resultDomain = resultObject.getString("domain");
      int resultCode = resultObject.getInt("code");
      String resultMessage = resultObject.getString("message");

      if (resultCode == 0) {
        String userId = jsonObject.getString("userID");
        String token = jsonObject.getString("token");

        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelDataManager.setConnectedChannelID(context, getName(), userId);
        ChannelDataManager.setChannelToken(context, getName(), token);

        if (connectToChannelListener != null) {
          ChannelManager channelManager = ChannelManager.getInstance();
          channelManager.requestPlayerInfoByChannelID(getName(), userId, connectToChannelListener);
          connectToChannelListener = null;
        } else {
          Log.e(TAG, "connectToChannelListener is null");
        }
      } else {
        if (connectToChannelListener != null) {
          Result result = new Result(resultDomain, resultCode, resultMessage);
          // A failure from Unity is passed through with its own domain, code and message and an
          // empty player list.
          connectToChannelListener.onConnect(result, new ArrayList<>());
          connectToChannelListener = null;
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      // Malformed JSON or any missing key, including a missing userID or token on success, is
      // reported with the fixed code 196613 and the parser's message.
      if (connectToChannelListener != null) {
        Result result = new Result(196613, e.getMessage());
        connectToChannelListener.onConnect(result, new ArrayList<>());
        connectToChannelListener = null;
      }
    }
  }

  @Override
  public void signIn(Session.ConnectToChannelListener listener) {
    Context context = ActivityManager.getInstance().getApplicationContext();
    // The activity is checked first, so isNewVersion, which also stores the version, runs only
    // when an activity exists. Without one the version stays unrecorded and the check repeats on
    // the next signIn.
    if(ActivityManager.getInstance().getActivity() != null &&
        isNewVersion(context)) {

      String channelName = "FacebookUnity";
      FacebookLog.sendNewVersion(channelName, VERSION, ConfigurationImpl.getInstance().getGameCode());
    }

    // The listener must be stored before the Unity message is sent, because onSignIn reads this
    // field when Unity answers.
    connectToChannelListener = listener;
    UnityPlayer.UnitySendMessage(OBJECT_NAME, "SignIn", "");
  }

  public void onAutoSignIn(String jsonResultData) {
    try {
      JSONObject jsonObject = new JSONObject(jsonResultData);
      JSONObject resultObject = jsonObject.getJSONObject("result");
      String resultDomain = resultObject.getString("domain");
      int resultCode = resultObject.getInt("code");
      String resultMessage = resultObject.getString("message");

      // Unlike onSignIn, no player lookup follows. The listener always receives Unity's result
      // directly, whether it succeeded or failed.
      if (resultCode == 0) {
        String userId = jsonObject.getString("userID");
        String token = jsonObject.getString("token");

        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelDataManager.setConnectedChannelID(context, getName(), userId);
        ChannelDataManager.setChannelToken(context, getName(), token);
      }

      if (channelSignInListener != null) {
        Result result = new Result(resultDomain, resultCode, resultMessage);
        channelSignInListener.onChannelSignIn(result, getName());
        channelSignInListener = null;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      if (channelSignInListener != null) {
        Result result = new Result(196613, e.getMessage());
        channelSignInListener.onChannelSignIn(result, getName());
        channelSignInListener = null;
      }
    }
  }

  @Override
  public void autoSignIn(Session.ChannelSignInListener listener) {
    channelSignInListener = listener;
    UnityPlayer.UnitySendMessage(OBJECT_NAME, "AutoSignIn", "");
  }

  public void onSignOut(String jsonResultData) {
    try {
      JSONObject jsonObject = new JSONObject(jsonResultData);
      JSONObject resultObject = jsonObject.getJSONObject("result");
      String resultDomain = resultObject.getString("domain");
      int resultCode = resultObject.getInt("code");
      String resultMessage = resultObject.getString("message");

      // The stored channel ID and token are cleared only when Unity reports success. A failed
      // sign-out leaves them in place.
      if (resultCode == 0) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        ChannelDataManager.setChannelToken(context, getName(), null);
      }

      if (disconnectFromChannelListener != null) {
        Result result = new Result(resultDomain, resultCode, resultMessage);
        disconnectFromChannelListener.onDisconnect(result);
        disconnectFromChannelListener = null;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      if (disconnectFromChannelListener != null) {
        Result result = new Result(196613, e.getMessage());
        disconnectFromChannelListener.onDisconnect(result);
        disconnectFromChannelListener = null;
      }
    }
  }

  @Override
  public void signOut(Session.DisconnectFromChannelListener listener) {
    disconnectFromChannelListener = listener;
    UnityPlayer.UnitySendMessage(OBJECT_NAME, "SignOut", "");
  }

  /**
   * Sends the token saved by the last successful sign-in as "channelAccessToken" and reports the
   * server's answer to setChannelListener with an empty player list.
   */
  @Override
  public void setChannel(String playerId, String playerKey, String channelID, Session.ConnectToChannelListener setChannelListener) {

    Context context = ActivityManager.getInstance().getApplicationContext();
    String token = ChannelDataManager.getChannelToken(context, getName());

    Map<String, String> channelExtraMap = new HashMap<>();
    channelExtraMap.put("channelAccessToken", token);

    String baseUrl = PlatformDetails.INSTANCE.getGateWayUrl();
    String gameCode = ConfigurationImpl.getInstance().getGameCode();
    String deviceKey = SessionImpl.getInstance().getDeviceKey();
    // getCode returns "1", so the channel code sent is the integer 1.
    int channelCode = Integer.parseInt(getCode());
    String managerDeviceKey = Util.getNMDeviceKey();

    ChannelNetwork.INSTANCE.setChannel(baseUrl, gameCode, playerId, deviceKey, playerKey, channelCode, channelID, managerDeviceKey, channelExtraMap, new Function2<Result, JSONObject, Unit>() {
      @Override
      public Unit invoke(Result result, JSONObject response) {

        int statusCode;

        Result resultObj;
        // A transport success can still carry a server error. For example, errorCode 5 becomes
        // Result(SERVER_ERROR, 5, ...) with the server's message, and errorCode 0 becomes
        // Result(SUCCESS, "Success").
        if (result.isSuccess()) {
          try {
            int errorCode = response.getInt("errorCode");
            if (errorCode != 0) {
              String errorMessage = response.getString("errorMessage");
              statusCode = errorCode;
              resultObj = new Result(HttpAsyncTask.SERVER_ERROR, statusCode, "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (mobileauth/v2/players/{playerID}/channels/{channels})");
            } else {
              resultObj = new Result(Result.SUCCESS, "Success");
            }
          } catch (JSONException e) {
            e.printStackTrace();
            resultObj = new Result(196613, e.getMessage() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
          }
        } else if (result.getCode() == HttpAsyncTask.SERVER_ERROR) {
          statusCode = response.optInt("errorCode");
          if (statusCode != 0) {
            String errorMessage = response.optString("errorMessage");
            resultObj = new Result(HttpAsyncTask.SERVER_ERROR, statusCode, "Zalvovan Auth Server errorCode : " + statusCode + ", errorMessage : " + errorMessage + " (mobileauth/v2/players/{playerID}/channels/{channels})");
          } else {
            statusCode = result.getDetailCode();
            resultObj = new Result(HttpAsyncTask.SERVER_ERROR, statusCode, result.getMessage() + " : " + result.getHttpStatusCode() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
          }
        } else {
          // Any other failure keeps its own code and detail code, with the HTTP status appended to
          // the message.
          statusCode = result.getCode();
          resultObj = new Result(statusCode, result.getDetailCode(), result.getMessage() + " : " + result.getHttpStatusCode() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
        }

        if (setChannelListener != null) {
          setChannelListener.onConnect(resultObj, new ArrayList<>());
        }

        // Function2 must return Unit, and null serves as the return value here.
        return null;
      }
    });

  }

  /**
   * jsonProfiles is a JSON array of channel IDs. When it is empty or unparsable, channelIds stays
   * null and null is passed on to the request.
   */
  public void requestProfiles(String jsonProfiles, int handlerNum) {
    Log.i(TAG, "requestProfiless (profilesJson: " + jsonProfiles + ")");

    List channelIds = null;
    if (!TextUtils.isEmpty(jsonProfiles)) {
      try {
        channelIds = Utils.toList(new JSONArray(jsonProfiles));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    SessionImpl session = SessionImpl.getInstance();

    String authUrl = session.getUrl("authUrl");
    // Falls back to a fixed auth host when the session has no "authUrl" entry.
    if (TextUtils.isEmpty(authUrl)) {
      Log.w(TAG, "authUrl is null or empty. set https://mobileauth.zalvovan.com");
      authUrl = "https://mobileauth.zalvovan.com";
    }

    com.zalvovan.network.ChannelNetwork.profiles(authUrl,
      session.getPlayerID(),
      getCode(),
      Configuration.getGameCode(),
      channelIds,
      session.getGameToken(),
      new HttpAsyncTask.HttpAsyncTaskListener() {
        @Override
        public void onReceive(Result result, String response) {
          // Every outcome sends exactly one message carrying a "profiles" object, empty on
          // failure. When handlerNum is 0, nothing is sent at all.
          if (result.isSuccess()) {
            JSONArray jsonArray;
            try {
              final JSONObject responseJson = new JSONObject(response);
              final int resultCode = responseJson.getInt("resultCode");
              // A body resultCode other than 200 is reported as SERVER_ERROR with that code in the
              // message. In that case "resultData" is never read.
              if (200 != resultCode) {
                if (0 != handlerNum) {
                  Result ret = new Result(HttpAsyncTask.SERVER_ERROR, "Result code : " + resultCode);
                  NMGMessage message = new NMGMessage(handlerNum, ret);
                  message.put("profiles", new JSONObject());
                  NMGUnityPlayer.sendMessage(message);
                }
                return;
              }
              final JSONObject resultData = responseJson.getJSONObject("resultData");
              jsonArray = resultData.getJSONArray("players");
            } catch (JSONException e) {
              e.printStackTrace();
              if (0 != handlerNum) {
                Result ret = new Result(196613, "No players data");
                NMGMessage message = new NMGMessage(handlerNum, ret);
                message.put("profiles", new JSONObject());
                NMGUnityPlayer.sendMessage(message);
              }
              return;
            }

            // Builds a map from channel ID to player ID. Entries lacking either value are skipped,
            // and a repeated channel ID keeps the later player. For example,
            // [{"playerId":"P1","facebookKey":"C1"},{"playerId":"P2"}] yields {"C1":"P1"}.
            final JSONObject profile = new JSONObject();
            for (int ii = 0; ii < jsonArray.length(); ++ii) {
              JSONObject object = jsonArray.optJSONObject(ii);
              if (null != object) {
                String playerId = object.optString("playerId", null);
                String channelId = object.optString(getIdKey(), null);
                if (!TextUtils.isEmpty(playerId) && !TextUtils.isEmpty(channelId)) {
                  try {
                    profile.put(channelId, playerId);
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
              }
            }

            if (0 != handlerNum) {
              Result ret = new Result(Result.SUCCESS, "Success");
              NMGMessage message = new NMGMessage(handlerNum, ret);
              message.put("profiles", profile);
              NMGUnityPlayer.sendMessage(message);
            }
          } else {
            if (0 != handlerNum) {
              NMGMessage message = new NMGMessage(handlerNum, result);
              message.put("profiles", new JSONObject());
              NMGUnityPlayer.sendMessage(message);
            }
          }
        }
      });
  }

  /**
   * Returns true only once per change of VERSION, because the new value is stored before
   * returning. FacebookDataManager.getVersion must not return null here, since equals is called on
   * its result.
   */
  boolean isNewVersion(Context context) {
    String previousVersion = FacebookDataManager.getVersion(context);
    String currentVersion = VERSION;
    if(!previousVersion.equals(currentVersion)) {
      FacebookDataManager.setVersion(context, currentVersion);
      return true;
    }
    return false;
  }

  private static class FacebookImplHolder {
    static final FacebookImpl instance = new FacebookImpl();
  }

}
