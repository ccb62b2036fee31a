package co.syvitro.opal.sdk.push.rich

import ai.opal.sdk.R
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.annotation.Keep
import app.notify.RichPushWebViewClient
import co.syvitro.opal.sdk.util.PushStatics.PUSH_CAMPAIGN_ORIGIN
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper

/**
 * Shows the rich push campaign at the intent's "url" in a WebView. The intent also carries the
 * campaign ("notification_id"), its "origin" and its "notification_type", which links tapped in the
 * page are handled with.
 */
class OpalRichPushMessageActivity : Activity() {

    internal var webView: WebView? = null
    internal var loadingLayout: View? = null
    internal var closeImageView: ImageView? = null
    internal var errorImageView: ImageView? = null

    internal var activeNotificationId: String? = null
    internal lateinit var origin: PUSH_CAMPAIGN_ORIGIN
    internal var notificationType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.internal().d(TAG, "onCreate")
        setContentView(R.layout.opal_rich_push_activity)
        webView = findViewById(R.id.opal_rich_push_web_view)
        loadingLayout = findViewById(R.id.opal_rich_push_loading)
        closeImageView = findViewById(R.id.opal_rich_push_close)
        errorImageView = findViewById(R.id.opal_rich_push_error)

        closeImageView!!.setOnClickListener { close() }
        // The client gets this activity so tapped links can use the campaign fields that
        // showMessage sets.
        webView!!.webViewClient = RichPushWebViewClient(this)
        showMessage(intent)
    }

    // Launched single-top, so a campaign opened while this screen is on top arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest campaign, not the one that first created the activity.
        setIntent(intent)
        showMessage(intent)
    }

    private fun showMessage(intent: Intent) {
        activeNotificationId = intent.getStringExtra("notification_id")
        // Every intent must carry "origin"; origin is non-null, so a missing one fails this cast.
        origin = intent.getSerializableExtra("origin") as PUSH_CAMPAIGN_ORIGIN
        notificationType = intent.getStringExtra("notification_type")
        val url = intent.getStringExtra("url")
        Logger.internal().d(TAG, "url: $url")
        // With no url there is nothing to show, so the screen closes, opening the app first if
        // set, instead of showing a blank page.
        if (UtilitiesHelper.isEmpty(url)) {
            close()
            return
        }
        webView!!.loadUrl(url!!)
    }

    /**
     * Dismisses the campaign, opening the app first when OpalPush.openAppOnCampaignDismiss(true)
     * was called.
     */
    private fun close() {
        if (openApp) {
            // No launch intent exists when the app has no launch activity; then only finish runs.
            packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        }
        finish()
    }

    @Keep
    companion object {
        internal val TAG: String = OpalRichPushMessageActivity::class.java.simpleName

        /**
         * Set through OpalPush.openAppOnCampaignDismiss.
         */
        internal var openApp = false
    }
}
