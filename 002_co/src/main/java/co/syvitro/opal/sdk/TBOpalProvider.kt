package co.syvitro.opal.sdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import androidx.annotation.Keep
import co.syvitro.opal.sdk.database.TBOpalManager

/**
 * Declared in the manifest with the authority "<package>.co.syvitro.opal.sdk", so the system creates
 * it when the app's process starts. It starts the SDK from the stored or packaged options
 * (opal_sdk.properties in the app's assets) without any call from the app. It serves no data.
 */
@Keep
class TBOpalProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // The application context, as the push service passes it, is the one the kits need.
        context?.let { TBOpalManager.init(it.applicationContext ?: it) }
        // Returns true even without a context; the provider exists only for this start, not to
        // serve data.
        return true
    }

    /**
     * Every data call answers null or 0, since nothing is stored here.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
