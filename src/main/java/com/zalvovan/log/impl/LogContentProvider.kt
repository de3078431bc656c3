/*
 * Uses a ContentProvider only as a startup hook: when Android creates it, it stores the
 * application context in ActivityManager, runs the configuration setup, and then sends an app-open
 * platform log from the advertising ID callback. The companion's sendPlatformLogToRealZone counts
 * each log, wraps it as a one-element origin log array and posts it to the fixed real-zone URL.
 * sendZoneChangedLog reuses that path for zone changes. Configuration must be set up before either
 * log is built, because both read the zone, SDK type and game code from it.
 */
package com.zalvovan.log.impl

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.zalvovan.Configuration
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.util.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LogContentProvider : ContentProvider() {

    companion object {
        private val TAG = LogContentProvider::class.java.name
        private const val LOG_ID_APP_OPEN = 4
        private const val LOG_DETAIL_ID_APP_OPEN = 6
        private const val LOG_DETAIL_ID_CHANGED_ZONE = 7
        private const val REAL_LOG_URL = "https://log.vendor.example/"

        @JvmStatic
        fun sendZoneChangedLog() {
            val zone = Configuration.getZone()
            com.zalvovan.Log.d(TAG, "sendZoneChangedLog : $zone")
            // Only non-real zones are reported; in the real zone nothing is counted or sent.
            if (zone == "real") {
                com.zalvovan.Log.d(TAG, "SKIP: real zone")
                return
            }
            val logDataMap: HashMap<String, Any> = hashMapOf(
                "zone" to zone,
                "SDKType" to Configuration.getSDKType().toString(),
                "GameCode" to Configuration.getGameCode()
            )
            sendPlatformLogToRealZone(
                LOG_ID_APP_OPEN,
                LOG_DETAIL_ID_CHANGED_ZONE,
                logDataMap
            )
        }

        /**
         * The count is raised before the JSON is built, so it goes up even if a put fails. A null
         * map becomes an empty description. The log is sent as a single-element array under
         * "origin" to REAL_LOG_URL whatever the current zone is.
         */
        internal fun sendPlatformLogToRealZone(logId: Int, logDetailId: Int, logDataMap: Map<String, Any>? = null) {
            val activityManager = ActivityManager.getInstance()
            LogDataManager.addPlatformLogCount(activityManager.applicationContext)
            val logData = JSONObject()
            try {
                logData.put("I_LogId", logId)
                logData.put("I_LogDetailId", logDetailId)
                logData.put("I_PCSeq", "0")
                logData.put("I_LogDes", Utils.toJSON(logDataMap ?: emptyMap<Any, Any>()))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val originLog = LogManager.getInstance().makeOriginLog(1, logData)
            val array = JSONArray()
            array.put(originLog)
            LogManager.getInstance().sendLogListToServer(
                "origin",
                array,
                REAL_LOG_URL
            )
        }
    }

    override fun onCreate(): Boolean {
        Log.d(TAG, "sendAppOpenLog")
        val applicationContext = context?.applicationContext
        val activityManager = ActivityManager.getInstance()
        // This is set before any log is sent, because sendPlatformLogToRealZone reads
        // applicationContext from ActivityManager. If context is null, null is stored.
        activityManager.applicationContext = applicationContext
        initConfiguration()

        // The callback ignores advertisingId and reads the Configuration values when it runs,
        // which is after initConfiguration.
        Utils.getAdvertisingId(applicationContext) { advertisingId ->
            val logDataMap: HashMap<String, Any> = hashMapOf(
                "zone" to Configuration.getZone(),
                "SDKType" to Configuration.getSDKType().toString(),
                "GameCode" to Configuration.getGameCode()
            )
            sendPlatformLogToRealZone(
                LOG_ID_APP_OPEN,
                LOG_DETAIL_ID_APP_OPEN,
                logDataMap)
        }
        return true
    }

    /**
     * Runs the configuration steps in this fixed order, with the XML load first, and is called
     * from onCreate before any log reads Configuration.
     */
    private fun initConfiguration() {
        val config = ConfigurationImpl.getInstance()
        config.initWithXml()
        config.disableUseLogIfRealZone()
        config.disableUsePushIfNChina()
        config.setDefaultLanguage()
        config.checkDynamicConfiguration()
        config.print()
    }

    /**
     * Each data method throws UnsupportedOperationException, so this provider serves no data to
     * other apps.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()

    override fun getType(uri: Uri): String? = throw UnsupportedOperationException()

}
