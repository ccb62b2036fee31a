/*
 * Sends device, user, preference, push-token and event records to the Opal back end over two
 * Volley queues, and sets each record's server status from the reply. Each update method first
 * marks its record pending, builds a JSON body with TBOpalJsonObjectRequestBodyFactory, and queues
 * a POST whose success and error lambdas call the companion's handlers. Device, user, preference
 * and token updates share a one-thread queue, while event batches use a queue with more threads.
 * Success handlers set a record OK only if it is still pending, and error handlers set it false. A
 * device update with a changed SDK version also re-sends the user and re-registers for push.
 */
package co.syvitro.opal.sdk.io

import androidx.annotation.Keep
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.configuration.ConfigurationManager
import co.syvitro.opal.sdk.database.Event
import co.syvitro.opal.sdk.database.MessagingToken
import co.syvitro.opal.sdk.database.Preferences
import co.syvitro.opal.sdk.database.TBOpalBaseDatabaseObject
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.database.User
import co.syvitro.opal.sdk.job.TBOpalFCMRegistrationJob
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.kit.iface.AnalyticsInterface
import co.syvitro.opal.sdk.kit.iface.PushInterface
import co.syvitro.opal.sdk.notification.NotificationType
import co.syvitro.opal.sdk.util.PushStatics
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.SharedPreferencesHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared through getInstance in the companion. Both queues are started in init, so requests added
 * right after construction begin dispatching at once.
 */
class RequestManager {

    val singleRequestQueue: RequestQueue
    val multipleRequestQueue: RequestQueue

    init {
        // A thread pool size of 1 means a single network dispatcher, so requests on this queue run
        // one after another rather than in parallel.
        singleRequestQueue = RequestQueue(NoCache(), BasicNetwork(HurlStack()), 1)
        // No pool size is given, so Volley's default of four network threads lets several event
        // batches be in flight at once.
        multipleRequestQueue = RequestQueue(NoCache(), BasicNetwork(HurlStack()))

        // A Volley queue dispatches nothing until it is started.
        singleRequestQueue.start()
        multipleRequestQueue.start()
    }

    fun <T> addToSingleRequestQueue(req: Request<T>) {
        // Zero retries and a zero backoff multiplier give each request one attempt with the
        // default timeout, so any failure goes straight to its error listener.
        req.retryPolicy = DefaultRetryPolicy(Statics.DEFAULT_REQUEST_TIMEOUT, 0, 0f)
        singleRequestQueue.add(req)
        // Logs the target URL of every queued request.
        Logger.internal().e(TAG, req.url)
    }

    fun <T> addToMultipleRequestQueue(req: Request<T>) {
        req.retryPolicy = DefaultRetryPolicy(Statics.DEFAULT_REQUEST_TIMEOUT, 0, 0f)
        multipleRequestQueue.add(req)
        Logger.internal().e(TAG, req.url)
    }

    /**
     * Sends the current application's device record. If there is no device, nothing is queued and
     * no callback runs. sdkVersionChanged is carried into onDeviceUpdated, which uses it to
     * re-send the active user and re-register for push.
     */
    fun updateDeviceInOpal(sdkVersionChanged: Boolean) {
        Logger.internal().d(TAG, "updateDeviceInOpal")

        val device = TBOpalManager.getInstance().currentApplication.device
        if (device != null) {
            // Pending must be set before queuing, because onDeviceUpdated only promotes a pending
            // status to OK.
            device.setStatusPending()

            val body = TBOpalJsonObjectRequestBodyFactory.getJSONObjectRequestBody(device)
            addToSingleRequestQueue(TBOpalJsonObjectRequest(Request.Method.POST,
                                EndPoints.INIT_URL, body,
                    { response -> onDeviceUpdated(sdkVersionChanged, this@RequestManager, response) }
            ) { error -> onDeviceUpdateError(error) })
        }
    }

    /**
     * user must not be null, because the !! throws before anything is queued. Default users post
     * to LOGIN_DEFAULT_USER_URL and all others to LOGIN_USER_URL. The push kit is looked up once
     * here and handed to both callbacks, which receive null if no push kit is present.
     */
    fun updateUserInOpal(user: User?, fcmTokenChanged: Boolean) {
        Logger.internal().d(TAG, "updateUserInOpal")
        user!!.setStatusPending()
        val url = if (!user.isDefault) EndPoints.LOGIN_USER_URL else EndPoints.LOGIN_DEFAULT_USER_URL
        val body = TBOpalJsonObjectRequestBodyFactory.getJSONObjectRequestBody(user)
        val pushInterface = TBOpalKit.getKitByName(TBOpalKit.KIT_PUSH) as PushInterface?
        addToSingleRequestQueue(TBOpalJsonObjectRequest(Request.Method.POST,
                url, body,
                { response -> onUserUpdated(user, pushInterface, response) })
        { error -> onUserUpdateError(user, pushInterface, error) })

        // The +LOGIN analytics event is logged right after queuing, without waiting for the server
        // reply, and only if an analytics kit is available.
        if (fcmTokenChanged) {
            val analyticsInterface = TBOpalKit.getKitByName(TBOpalKit.KIT_ANALYTICS) as AnalyticsInterface?
            if (analyticsInterface != null) {
                analyticsInterface.logDefaultAppEvent("+LOGIN", null)
            }
        }
    }

    fun updatePreferencesInOpal(preferences: Preferences) {
        Logger.internal().d(TAG, "updatePreferencesInOpal")
        preferences.setStatusPending()

        val body = TBOpalJsonObjectRequestBodyFactory.getJSONObjectRequestBody(preferences)
        addToSingleRequestQueue(TBOpalJsonObjectRequest(Request.Method.POST,
                EndPoints.REGISTER_PREFERENCES_URL, body,
                { response -> onPreferencesUpdated(preferences, response) })
        { error -> onPreferencesUpdateError(preferences, error) })
    }

    /**
     * Sends the whole batch in one POST on the parallel queue. Every event in the list is marked
     * pending first, and both callbacks act on that same list.
     */
    fun logEventsInOpal(events: ArrayList<Event>) {
        Logger.internal().d(TAG, "logEventsInOpal")
        for (event in events) {
            event.setStatusPending()
        }
        val body = TBOpalJsonObjectRequestBodyFactory.getJSONObjectRequestBody(events)
        addToMultipleRequestQueue(TBOpalJsonObjectRequest(Request.Method.POST,
                EndPoints.REPORT_EVENTS_URL, body,
                { response -> onEventsLogged(events, response) })
        { error -> onEventsLogError(events, error) })
    }

    fun updatePushTokenInOpal(tokenDB: MessagingToken) {
        // A null or empty token is skipped entirely: its status does not change and no request is
        // made.
        if (!tokenDB.token.isNullOrEmpty()) {
            Logger.internal().d(TAG, "updatePushTokenInOpal")
            tokenDB.setStatusPending()

            val body = TBOpalJsonObjectRequestBodyFactory.getJSONObjectRequestBody(tokenDB.token!!)
            addToSingleRequestQueue(TBOpalJsonObjectRequest(Request.Method.POST,
                    EndPoints.UPDATE_FCM_TOKEN_URL, body,
                    { response -> onPushTokenUpdated(tokenDB, response) })
            { error -> onPushTokenUpdateError(tokenDB, error) })
        }
    }

    @Keep
    fun logSystemPushCampaignEvent(eventType: PushStatics.EVENT_TYPE,
                                   origin: PushStatics.PUSH_CAMPAIGN_ORIGIN?,
                                   campaignID: String,
                                   notificationType: NotificationType?) {
        try {
            TBOpalExecutor.submit(TBOpalRunnable(TAG, "logSystemPushCampaignEvent",
                    { trackPushCampaignEvent(eventType, this@RequestManager, origin, campaignID, notificationType) }))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @Keep
    companion object {

        val TAG = "RequestManager"
        //#########################################################################
        // SHARED SINGLETON INSTANCE ###
        //#########################################################################
        private var instance: RequestManager? = null

        /**
         * Creates the manager on the first call and returns that same object afterwards, so each
         * queue is created and started once.
         */
        @JvmStatic
        fun getInstance(): RequestManager {
            if (instance == null) {
                instance = RequestManager()
            }
            return instance!!
        }

        //#########################################################################
        // NETWORKING ###
        //#########################################################################
        fun onDeviceUpdated(sdkVersionChanged: Boolean, requestManager: RequestManager, response: JSONObject) {
            // Reads the device again from TBOpalManager rather than taking it from the request, so
            // if the device is gone by the time the reply arrives, the reply is ignored.
            val device = TBOpalManager.getInstance().currentApplication
                    .device
            if (device != null) {
                Logger.internal().e(RequestManager.TAG, response.toString())

                try {
                    // A reply without a numeric createdAt throws here. The trace is printed, this
                    // block does not save the device, and processing goes on.
                    val timeStamp = response.getLong("createdAt")
                    device.createdAt = timeStamp
                    device.save()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // If the status left pending while the request was in flight, it is not
                // overwritten.
                if (device.serverStatus!!.isPending) {
                    device.setStatusOK()
                }

                // PERSIST SERVER CONFIGURATION TO MEMORY ###
                val opalConfigurationManager = ConfigurationManager.getInstance()

                try {
                    // Expects configuration.features in the reply. The features are both stored in
                    // shared preferences and parsed into ConfigurationManager.features, and a
                    // missing key skips both.
                    val json = response.getJSONObject("configuration")
                            .getJSONObject("features")
                    SharedPreferencesHelper.setOpalFeaturesConfiguration(json)
                    ConfigurationManager.features = ConfigurationManager.parseFeatures(json)
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }

                // Example: with sdkVersionChanged true and an active user, the user is set false
                // and re-sent with fcmTokenChanged true, so +LOGIN is logged too. The FCM job is
                // then scheduled, which needs Opal.ctx to be set.
                if (sdkVersionChanged) {
                    Logger.internal().d(RequestManager.TAG, "sdkVersionChanged")
                    val activeUser = TBOpalManager.getInstance().activeUser
                    if (activeUser != null) {
                        activeUser.setStatusFalse()
                        requestManager.updateUserInOpal(activeUser, true)
                    }
                    TBOpalFCMRegistrationJob.scheduleJob(Opal.ctx!!, true)
                    val pushKit = TBOpalKit.getKitByName(TBOpalKit.KIT_PUSH) as PushInterface?
                    pushKit?.registerForPushMessaging(true)
                }
            }
        }

        /**
         * Marks the device false whatever the error was. The error is logged even when there is no
         * device.
         */
        fun onDeviceUpdateError(error: VolleyError) {
            val device = TBOpalManager.getInstance().currentApplication.device
            if (device != null) {
                device.setStatusFalse()
            }
            Logger.internal().logVolleyError(RequestManager.TAG, error)
        }

        fun onUserUpdated(user: User, pushInterface: PushInterface?, response: JSONObject) {
            if (user.serverStatus!!.isPending) {
                user.setStatusOK()
            }
            // On success the push kit, if any, fetches the inbox. On failure it only refreshes the
            // unread count.
            pushInterface?.fetchInboxInternal()
        }

        fun onUserUpdateError(user: User, pushInterface: PushInterface?,
                              error: VolleyError) {
            user.setStatusFalse()
            pushInterface?.notifyUnreadCount()
            Logger.internal().logVolleyError(RequestManager.TAG, error)
        }

        fun onPreferencesUpdated(preferences: Preferences, response: JSONObject) {
            Logger.internal().e(RequestManager.TAG, response.toString())
            if (preferences.serverStatus!!.isPending) {
                preferences.setStatusOK()
            }
        }

        fun onPreferencesUpdateError(preferences: Preferences,
                                     error: VolleyError) {
            Logger.internal().logVolleyError(RequestManager.TAG, error)
            preferences.setStatusFalse()
        }

        /**
         * Events the server accepted are deleted, so a successful batch is not sent again from
         * storage.
         */
        fun onEventsLogged(events: ArrayList<Event>, response: JSONObject) {
            Logger.internal().e(RequestManager.TAG, response.toString())
            TBOpalBaseDatabaseObject.deleteAll(events)
        }

        /**
         * Example: a 500 reply gives statusCode 500, so the events stay stored with status false,
         * while a 400 or 406 reply deletes them. A connection failure, or a null error whose
         * statusCode is then null, also leaves them false.
         */
        fun onEventsLogError(events: ArrayList<Event>, error: VolleyError?) {
            Logger.internal().logVolleyError(RequestManager.TAG, error)
            if (error is NoConnectionError) {
                for (event in events) {
                    event.setStatusFalse()
                }
            } else {
                val statusCode =
                        error?.networkResponse?.statusCode
                if (statusCode == 400 || statusCode == 406) {
                    TBOpalBaseDatabaseObject.deleteAll(events)
                } else {
                    for (event in events) {
                        event.setStatusFalse()
                    }
                }
            }
        }

        /**
         * Unlike the other success handlers, this one saves the token explicitly after changing
         * its status.
         */
        fun onPushTokenUpdated(tokenDB: MessagingToken, response: JSONObject) {
            if (tokenDB.serverStatus!!.isPending) {
                tokenDB.setStatusOK()
                tokenDB.save()
            }
        }

        fun onPushTokenUpdateError(tokenDB: MessagingToken, error: VolleyError) {
            tokenDB.setStatusFalse()
            tokenDB.save()
            Logger.internal().logVolleyError(RequestManager.TAG, error)
        }

        private fun trackPushCampaignEvent(eventType: PushStatics.EVENT_TYPE,
                                           requestManager: RequestManager,
                                           origin: PushStatics.PUSH_CAMPAIGN_ORIGIN?,
                                           campaignID: String,
                                           notificationType: NotificationType?) {
            // Builds at most one event: an open event with location info, or a received event
            // without it. Any other event type adds nothing, so an empty list still goes to
            // logEventsInOpal.
            val events = ArrayList<Event>()
            when (eventType) {
                PushStatics.EVENT_TYPE.ANALYTICS_PUSH_CAMPAIGN_OPEN -> {
                    // An open event needs an origin, and null throws. INBOX and NOTIFICATION set
                    // the origin key, while any other origin leaves locationInfo empty.
                    val campaignOrigin = origin!!
                    val locationInfo = JSONObject()
                    try {
                        if (campaignOrigin == PushStatics.PUSH_CAMPAIGN_ORIGIN.INBOX) {
                            locationInfo.put(PushStatics.ANALYTICS_PUSH_CAMPAIGN_OPEN_ORIGIN_KEY, PushStatics.ANALYTICS_PUSH_CAMPAIGN_OPEN_ORIGIN_INBOX)
                        } else if (campaignOrigin == PushStatics.PUSH_CAMPAIGN_ORIGIN.NOTIFICATION) {
                            locationInfo.put(PushStatics.ANALYTICS_PUSH_CAMPAIGN_OPEN_ORIGIN_KEY, PushStatics.ANALYTICS_PUSH_CAMPAIGN_OPEN_ORIGIN_NOTIFICATION)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // The campaign ID is passed to the analytics kit only for open events.
                    val analyticsInterface = TBOpalKit.getKitByName(TBOpalKit.KIT_ANALYTICS) as AnalyticsInterface?
                    analyticsInterface?.addCampaignId(campaignID)

                    events.add(Event(PushStatics.ANALYTICS_PUSH_CAMPAIGN_OPEN, locationInfo, AnalyticsInterface.EVENT_CATEGORY_DEFAULT, PushStatics.EVENT_TYPE_PUSH_CAMPAIGN_USAGE, campaignID, notificationType))

                }
                PushStatics.EVENT_TYPE.ANALYTICS_PUSH_CAMPAIGN_RECEIVED -> events.add(Event(PushStatics.ANALYTICS_PUSH_CAMPAIGN_RECEIVED, null, AnalyticsInterface.EVENT_CATEGORY_DEFAULT, PushStatics.EVENT_TYPE_PUSH_CAMPAIGN_USAGE, campaignID, notificationType))
                else -> {
                }
            }
            // getInstance() is used instead of requestManager, so the events go to the shared
            // singleton's queue.
            getInstance().logEventsInOpal(events)
        }
    }
}
