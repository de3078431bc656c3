package com.zalvovan.auth

import android.net.Uri
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONException
import org.json.JSONObject

/**
 * The auth server's channel calls.
 */
object ChannelNetwork {

    /**
     * Links the channel's account to the player. The callback gets the transport's result and the
     * server's JSON answer (empty when there is none).
     */
    fun setChannel(
        baseUrl: String?,
        gameCode: String?,
        playerId: String?,
        deviceKey: String?,
        playerKey: String?,
        channelCode: Int,
        channelID: String?,
        managerDeviceKey: String?,
        extras: Map<String, String?>,
        callback: (Result, JSONObject) -> Unit
    ) {
        val url = Uri.parse(baseUrl).buildUpon()
            .appendEncodedPath("mobileauth/v2/players").appendPath(playerId)
            .appendPath("channels").appendPath(channelCode.toString()).build().toString()
        val body = JSONObject(extras)
            .put("gameCode", gameCode)
            .put("deviceKey", deviceKey)
            .put("playerKey", playerKey)
            .put("channelId", channelID)
            .put("managerDeviceKey", managerDeviceKey)
        HttpAsyncTask("POST", url, null, body.toString()) { result, response ->
            val json = try {
                JSONObject(response)
            } catch (e: JSONException) {
                JSONObject()
            }
            callback(result, json)
        }.execute()
    }
}
