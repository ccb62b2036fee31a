/*
 * Drives the rich push message activity's WebView: it shows the loading overlay while a page
 * loads, swaps a failed page for a blank one with an error icon, and passes each link the user
 * follows to ActionHandler, loading the result in place only for a url-scheme action.
 */
package app.notify

import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import co.syvitro.opal.sdk.push.rich.OpalRichPushMessageActivity
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper

class RichPushWebViewClient(private val activity: OpalRichPushMessageActivity) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Each new page shows the loading overlay and close button and hides any earlier error
        // icon, but for the blank page that onReceivedError loads under that icon.
        activity.loadingLayout!!.visibility = View.VISIBLE
        activity.closeImageView!!.visibility = View.VISIBLE
        if (url != "about:blank") activity.errorImageView!!.visibility = View.GONE
    }

    override fun onPageFinished(view: WebView, url: String) {
        activity.loadingLayout!!.visibility = View.GONE
    }

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        Logger.internal().e(OpalRichPushMessageActivity.TAG, "errorCode is: $errorCode")
        Logger.internal().e(OpalRichPushMessageActivity.TAG, "description is: $description")
        Logger.internal().e(OpalRichPushMessageActivity.TAG, "failingUrl is: $failingUrl")
        // Loading about:blank restarts onPageStarted, whose check keeps the error icon shown for
        // that page.
        activity.webView!!.loadUrl("about:blank")
        activity.errorImageView!!.visibility = View.VISIBLE
        activity.closeImageView!!.visibility = View.VISIBLE
    }

    /**
     * Returning true keeps the WebView from loading url itself; false lets it load url as usual.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Logger.internal()
            .d(OpalRichPushMessageActivity.TAG, "shouldOverrideUrlLoading: $url")
        val pushActionHandler = ActionHandler(
            activity, url, activity.activeNotificationId!!, activity.origin, activity.notificationType
        )
        // A null result from processAction leaves the link to the WebView.
        val result = pushActionHandler.processAction() ?: return false
        // An invalid result whose scheme is url, in any case, is loaded into this WebView by its
        // value; any other invalid result falls back to normal loading, and a valid one stops it.
        if (!result.isValid) {
            if (!UtilitiesHelper.isEmpty(result.scheme)) {
                if (result.scheme!!.equals("url", ignoreCase = true)) {
                    loadActionUrl(result.value)
                    return true
                }
            }
            return false
        }
        return true
    }

    private fun loadActionUrl(actionURL: String?) {
        Logger.internal().d(OpalRichPushMessageActivity.TAG, "actionURL: ${actionURL!!}")
        try {
            activity.webView!!.loadUrl(actionURL)
        } catch (anfe: ActivityNotFoundException) {
            anfe.printStackTrace()
        }
    }
}
