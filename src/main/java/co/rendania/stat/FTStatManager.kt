/*
 * Wraps the FT SDK as an IStatService backend. sdkInit installs the SDK, then sets up its RUM and
 * log modules, and sets isInit only after all of that is done. Every tracking and user method
 * returns early until isInit is true, so calls made before sdkInit are dropped without error.
 * Events become RUM actions or long tasks, bindUser attaches a user id to later RUM data, and
 * sendStat asks the SDK to sync its queued data.
 */
package co.rendania.stat

import com.ft.sdk.DeviceMetricsMonitorType
import com.ft.sdk.EnvType
import com.ft.sdk.ErrorMonitorType
import com.ft.sdk.FTApplication
import com.ft.sdk.FTLoggerConfig
import com.ft.sdk.FTRUMConfig
import com.ft.sdk.FTRUMGlobalManager
import com.ft.sdk.FTSDKConfig
import com.ft.sdk.FTSdk
import com.ft.sdk.garble.bean.UserData
import com.ft.sdk.garble.utils.LogUtils

import java.util.HashMap

object FTStatManager : IStatService {
    const val TAG = "StatManager"
    private var isInit = false
    private var logEnable = false

    /**
     * Synchronized together with the isInit check, so repeated or concurrent calls configure the
     * SDK once; later calls return without applying their arguments.
     */
    @Synchronized
    fun sdkInit(logEnable: Boolean, datawayUrl: String, clientToken: String, appId: String, enableAndroidID: Boolean, isDebug: Boolean) {
        if (this.isInit) return
        if (logEnable) {
            // With logging on, the SDK's internal log is also cached to a file in the
            // application's external cache directory.
            LogUtils.registerInnerLogCacheToFile("${FTApplication.getApplication().externalCacheDir}/guanceyun.log")
        }
        this.logEnable = logEnable
        LogUtils.i(TAG, "sdkInit", logEnable)
        val sdkConfig = FTSDKConfig.builder(datawayUrl, clientToken)
            .setEnv(EnvType.PROD)
            .setDebug(isDebug)
            .setServiceName("rendania")
            .setCompressIntakeRequests(true)
        // The SDK must be installed before the RUM and logger init calls below, which configure
        // modules of the installed SDK.
        FTSdk.install(sdkConfig)
        FTSdk.setEnableAccessAndroidID(enableAndroidID)
        val rumConfig = FTRUMConfig()
            .setRumAppId(appId)
            .setEnableTraceUserView(true)
            .setDeviceMetricsMonitorType(DeviceMetricsMonitorType.ALL.value)
            .setEnableTraceUserAction(true)
            .setEnableTraceUserResource(true)
            .setEnableTrackAppUIBlock(true)
            .setEnableTrackAppCrash(true)
            .setEnableTrackAppANR(true)
            .setExtraMonitorTypeWithError(ErrorMonitorType.ALL.value)
        FTSdk.initRUMWithConfig(rumConfig)
        val loggerConfig = FTLoggerConfig()
            .setSamplingRate(1f)  // 采样率
            .setEnableCustomLog(true)  // 操作日志
            .setEnableConsoleLog(false)  // take control of console log
            .setPrintCustomLogToConsole(false) // control print console log
            .setEnableLinkRumData(true) // 上传日志是否关联 RUM 数据
        FTSdk.initLogWithConfig(loggerConfig)
        // Set last, so the tracking and user methods stay inactive until every init step has
        // returned.
        this.isInit = true
    }

    override fun onTrackEvent(event: String, actionType: String, params: HashMap<String, Any?>?) {
        if (!this.isInit) return
        LogUtils.d(TAG, "actionType: $actionType ,statEvent : $event, $params ", logEnable)
        // params may be null and is handed to the RUM action unchanged.
        FTRUMGlobalManager.get().addAction(event, actionType, params)
    }

    override fun onLongTrackEvent(event: String, duration: Long, params: HashMap<String, Any?>?) {
        if (!this.isInit) return
        LogUtils.d(TAG, "statLongTask: $event, $params", logEnable)
        // duration is passed through as given, with no unit conversion.
        FTRUMGlobalManager.get().addLongTask(event, duration, params)
    }

    fun bindUser(id: String, name: String?, email: String?) {
        if (!this.isInit) return
        LogUtils.d(TAG, "bindUser", logEnable)
        val userData = UserData()
        userData.setId(id)
        FTSdk.bindRumUserData(userData)
    }

    fun unbindUser() {
        if (!this.isInit) return
        LogUtils.d(TAG, "unbindUser", logEnable)
        FTSdk.unbindRumUserData()
    }

    fun sendStat() {
        LogUtils.d(TAG, "[FT-SDK][TRANSLATOR], sync about to start", logEnable)
        // Asks the SDK to sync queued data now rather than wait for its own upload.
        FTSdk.flushSyncData()
    }
}
