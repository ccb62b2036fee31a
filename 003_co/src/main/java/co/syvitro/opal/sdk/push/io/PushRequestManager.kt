/*
 * Sends the push SDK's inbox and push-setting requests to the server as JSON POSTs and turns each
 * reply into status changes on the local records. Each public method builds its body with
 * TBOpalPushJsonObjectRequestBodyFactory, wraps it in a TBOpalJsonObjectRequest with a success and
 * an error listener, and hands it to RequestManager's queues. The listeners call private companion
 * handlers with the same PushGateway, InboxItem list or InboxFetcher the request was made for.
 * Push-setting and inbox-item requests set their records to pending before sending, and the
 * handlers later move them to OK or false.
 */
package co.syvitro.opal.sdk.push.io

import androidx.annotation.Keep
import app.notify.Marker
import co.syvitro.opal.sdk.database.Application
import co.syvitro.opal.sdk.database.InboxItem
import co.syvitro.opal.sdk.database.PushGateway
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.io.EndPoints
import co.syvitro.opal.sdk.io.RequestManager
import co.syvitro.opal.sdk.io.TBOpalJsonObjectRequest
import co.syvitro.opal.sdk.model.error.OpalError
import co.syvitro.opal.sdk.push.inbox.InboxFetcher
import co.syvitro.opal.sdk.push.inbox.InboxManager
import co.syvitro.opal.sdk.util.helper.JSONHelper
import co.syvitro.opal.sdk.util.helper.Logger
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import org.json.JSONException
import org.json.JSONObject

/**
 * Companion holds every response handler; the requests are made on the instance from getInstance(),
 * which carries no state of its own.
 */
class PushRequestManager private constructor() {


    @Keep
    companion object {

        val TAG = PushRequestManager::class.java.simpleName

        /**
         * Filled by getInstance on its first call and returned unchanged afterwards.
         */
        private var instance: PushRequestManager? = null

         /**
          * Hands the raw inbox JSON to the fetcher for parsing; callback must be an InboxFetcher
          * or the cast throws ClassCastException.
          */
         private fun notifyInboxSuccess(callback: Marker, response: JSONObject) {

            Logger.internal().e(TAG, response.toString())
            val fetcher = callback as InboxFetcher
            fetcher.handleInboxData(response)

        }

         /**
          * Reports a failed inbox fetch as an empty item list with a count of 0 plus an OpalError,
          * so the inbox gets an onInboxUpdate call on failure too.
          */
         private fun notifyInboxError(callback: Marker, error: VolleyError?) {

            Logger.internal().logVolleyError(TAG, error)

            val opalError = OpalError()

            // A timeout or connection failure has no networkResponse, so statusCode keeps its
            // default in that case.
            if (error?.networkResponse != null) {
                opalError.statusCode = error.networkResponse.statusCode
            }


            val fetcher = callback as InboxFetcher
            // Done before onInboxUpdate is called, so the flag is already false when the inbox
            // listener runs.
            InboxManager.fetchStarted = false
            fetcher.inbox?.onInboxUpdate(ArrayList(), 0, opalError)

        }

         /**
          * The reply body is only logged; any successful reply marks the gateway OK.
          */
         private fun onEnablePushSuccess(pushGateway: PushGateway, response: JSONObject) {


            pushGateway.setStatusOK()

            Logger.internal().e(TAG, response.toString())
            Logger.internal().e(TAG, "enablePushMessagingInOpal onSuccess")


        }

         /**
          * Any Volley error, including a non-2xx HTTP status, marks the gateway false.
          */
         private fun onEnablePushError(pushGateway: PushGateway, error: VolleyError) {


            pushGateway.setStatusFalse()

            Logger.internal().logVolleyError(TAG, error)

        }

         private fun onDisablePushSuccess(pushGateway: PushGateway, response: JSONObject) {

            pushGateway.setStatusOK()

            Logger.internal().e(TAG, response.toString())

        }

         private fun onDisablePushError(pushGateway: PushGateway, error: VolleyError) {


            pushGateway.setStatusFalse()
            Logger.internal().logVolleyError(TAG, error)


        }

         /**
          * Reconciles a delete reply with the items sent. Example: items [A, B] and "deleted" [{id
          * A, status true}, {id B, status false}] deletes A when its category is not 1 and marks B
          * false. The first entry is removed on every pass even when its id does not match, so
          * entries are paired with items by position, and an item whose paired entry has another
          * id keeps its pending status.
          */
         private fun onDeleteItemsSuccess(items: List<InboxItem>, response: JSONObject) {


            Logger.internal().e(TAG, response.toString())


            try {
                // getJSONArray throws JSONException when "deleted" is missing or not an array,
                // which lands in the catch and marks every item false.
                var jsonArray = response.getJSONArray("deleted")


                // Each item is checked against the first remaining entry, which is then consumed
                for (item in items) {
                    if (jsonArray != null) {

                        Logger.internal().e(TAG, jsonArray.toString())

                        var index = 0


                        // Once the array is used up, the remaining items are left pending.
                        if (jsonArray.length() > 0) {
                            val entry = jsonArray.getJSONObject(index)

                            val campaignID = entry.getString("id")


                            if (item.campaignID == campaignID) {
                                if (entry.getBoolean("status")) {


                                    val category = item.category


                                    // Category 1 items are kept locally on a successful delete,
                                    // and only a pending status is moved to OK; other categories
                                    // are removed with item.delete().
                                    if (category != 1) {

                                        item.delete()

                                    } else {

                                        val serverStatus = item.serverStatus

                                        // serverStatus must be non-null here; the !! throws
                                        // otherwise, and the JSONException catch below does not
                                        // handle that.
                                        if (serverStatus!!.isPending){


                                            item.setStatusOK()

                                        }

                                    }
                                } else {

                                    item.setStatusFalse()

                                }

                            }
                            // The result replaces jsonArray, so the next item is compared with
                            // what remains.
                            jsonArray = JSONHelper.remove(index, jsonArray)
                        }


                    }

                }


            } catch (e: JSONException) {
                // Any malformed part of the reply, such as an entry without "id" or "status",
                // marks every item in the batch false.
                for (item in items) {
                    item.setStatusFalse()
                }
                e.printStackTrace()
            }


        }

         /**
          * A failed delete request keeps every item and marks each one false.
          */
         private fun onDeleteItemsError(items: List<InboxItem>, error: VolleyError) {


            Logger.internal().logVolleyError(TAG, error)


            for (item in items) {

                item.setStatusFalse()

            }


        }


         /**
          * Unlike deletes, each item searches the whole remaining "read" array for its campaign
          * id, so reply order does not matter. Example: items [A, B] and "read" [{id B, status
          * true}, {id A, status false}] marks A false and, if B is pending, B OK. Items with no
          * matching entry stay pending.
          */
         private fun onReadItemsSuccess(items: List<InboxItem>, response: JSONObject) {

            Logger.internal().e(TAG, response.toString())


            try {
                var jsonArray = response.getJSONArray("read")

                for (item in items) {
                    if (jsonArray != null) {
                        Logger.internal().e(TAG, jsonArray.toString())

                        val length = jsonArray.length()
                        // length is taken before the loop, but the loop breaks right after its
                        // only removal, so i never runs past the shortened array.
                        for (i in 0..length - 1) {
                            val entry = jsonArray.getJSONObject(i)
                            val campaignID = entry.getString("id")

                            if (item.campaignID == campaignID) {
                                if (entry.getBoolean("status")) {

                                    val serverStatus = item.serverStatus

                                    if (serverStatus!!.isPending){


                                        item.setStatusOK()

                                    }


                                } else {

                                    item.setStatusFalse()

                                }

                                // Consuming the matched entry stops a repeated campaign id in
                                // items from matching the same entry twice.
                                jsonArray = JSONHelper.remove(i, jsonArray)
                                break
                            }

                        }
                    }
                }

            } catch (e: JSONException) {

                e.printStackTrace()

                // As with deletes, a malformed reply marks every item in the batch false.
                for (item in items) {

                    item.setStatusFalse()

                }

            }


        }

         /**
          * A failed read request marks every item false; this handler never deletes items.
          */
         private fun onReadItemsError(items: List<InboxItem>, error: VolleyError) {


            for (item in items) {

                item.setStatusFalse()

            }


            Logger.internal().logVolleyError(TAG, error)

        }

        /**
         * Returns the one shared instance, creating it on the first call; the instance holds no
         * fields, so every caller gets the same behavior.
         */
        fun getInstance(): PushRequestManager {
            if (instance == null) {
                instance = PushRequestManager()
            }
            return instance!!
        }

    }

        /**
         * The body is built from the given application, and the reply or error reaches callback
         * through notifyInboxSuccess or notifyInboxError; no status is set to pending here.
         */
        fun requestInboxItems(callback: InboxFetcher, application: Application) {

            Logger.internal().d(TAG, "getInboxFromOpal")

            val body = TBOpalPushJsonObjectRequestBodyFactory.createInboxRequestBody(application)

            val jsonObjectRequest = TBOpalJsonObjectRequest(Request.Method.POST, EndPoints.GET_INBOX_URL, body,
                    Response.Listener { response -> notifyInboxSuccess(callback, response) },
                    Response.ErrorListener { error -> notifyInboxError(callback, error) })

            RequestManager.getInstance().addToSingleRequestQueue(jsonObjectRequest)


        }

        /**
         * ****** Enable/Disable Push Messaging *********
         */
        fun enablePushMessaging(pushGateway: PushGateway) {

            Logger.internal().d(TAG, "enablePushMessagingInOpal")

            // Pending is set before the request is queued, so the OK or false written by the
            // success or error handler is the last status.
            pushGateway.setStatusPending()

            val body = TBOpalPushJsonObjectRequestBodyFactory.createEnablePushBody()
            val jsonObjectRequest = TBOpalJsonObjectRequest(Request.Method.POST, EndPoints.ENABLE_PUSH_MESSAGING_URL, body,
                    Response.Listener { response -> onEnablePushSuccess(pushGateway, response) },
                    Response.ErrorListener { error -> onEnablePushError(pushGateway, error) })

            RequestManager.getInstance().addToSingleRequestQueue(jsonObjectRequest)
        }



        /**
         * Mirrors enablePushMessaging with the disable body and endpoint, and its handlers set the
         * same statuses.
         */
        fun disablePushMessaging(pushGateway: PushGateway) {

            Logger.internal().d(TAG, "disablePushMessagingInOpal")

            pushGateway.setStatusPending()

            val body = TBOpalPushJsonObjectRequestBodyFactory.createDisablePushBody()
            val jsonObjectRequest = TBOpalJsonObjectRequest(Request.Method.POST, EndPoints.DISABLE_PUSH_MESSAGING_URL, body,
                    Response.Listener { response -> onDisablePushSuccess(pushGateway, response) },
                    Response.ErrorListener { error -> onDisablePushError(pushGateway, error) })

            RequestManager.getInstance().addToSingleRequestQueue(jsonObjectRequest)


        }

        /**
         * ****** Delete/Read InboxItems *********
         */
        fun deleteInboxItems(items: ArrayList<InboxItem>?) {


            Logger.internal().d(TAG, "deleteInboxItems")

            // A null or empty list sends nothing and changes no status.
            if (items != null) {
                if (!items.isEmpty()) {
                    for (item in items) {
                        item.setStatusPending()
                    }

                    // The body's entity_id comes from the manager's current application, not from
                    // any item.
                    val application = TBOpalManager.getInstance().currentApplication


                    val body = TBOpalPushJsonObjectRequestBodyFactory.createDeleteBody(application, items)
                    val jsonObjectRequest = TBOpalJsonObjectRequest(Request.Method.POST, EndPoints.DELETE_INBOX_ITEM_URL, body,
                            Response.Listener { response -> onDeleteItemsSuccess(items, response) },
                            Response.ErrorListener({ error -> onDeleteItemsError(items, error) }))

                    // Delete requests go to the multiple-request queue, while every other request
                    // here uses the single-request queue.
                    RequestManager.getInstance().addToMultipleRequestQueue(jsonObjectRequest)


                }
            }

        }

        /**
         * Same flow as deleteInboxItems, but the reply is matched by campaign id in
         * onReadItemsSuccess.
         */
        fun readInboxItems(items: ArrayList<InboxItem>?) {


            Logger.internal().d(TAG, "readInboxItems")

            if (items != null) {
                if (!items.isEmpty()) {
                    for (item in items) {
                        item.setStatusPending()
                    }

                    val application = TBOpalManager.getInstance().currentApplication

                    val body = TBOpalPushJsonObjectRequestBodyFactory.createReadBody(application, items)
                    val jsonObjectRequest = TBOpalJsonObjectRequest(Request.Method.POST, EndPoints.READ_INBOX_ITEM_URL, body,
                            Response.Listener { response -> onReadItemsSuccess(items, response) },
                            Response.ErrorListener({ error -> onReadItemsError(items, error) }))

                    RequestManager.getInstance().addToSingleRequestQueue(jsonObjectRequest)

                }
            }
        }




}
