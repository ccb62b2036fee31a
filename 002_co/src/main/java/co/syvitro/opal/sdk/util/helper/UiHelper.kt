/*
 * Reads screen metrics and resource ids from the stored context Opal.ctx and converts dp to
 * pixels. The screen properties query the system again on every read. Every member except dpToPx
 * needs Opal.ctx to be set, or the !! throws.
 */
package co.syvitro.opal.sdk.util.helper

import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.util.TypedValue
import android.view.WindowManager
import co.syvitro.opal.sdk.Opal

object UiHelper {

    val screenWidth: Int
    get() {
        val wm = Opal.ctx!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        wm.defaultDisplay.getSize(size)

        return size.x
    }

    val screenHeight: Int
    get() {
        val wm = Opal.ctx!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        wm.defaultDisplay.getSize(size)

        return size.y
    }

    val screenDensity: Float
    get() = Opal.ctx!!.resources.displayMetrics.density

    /**
     * Converts dp value into px value
     */
    fun dpToPx(res: Resources, dp: Int): Int {
        // applyDimension multiplies by the display density and toInt truncates, so 10 dp at
        // density 2.625 gives 26.25, returned as 26.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), res.displayMetrics)
            .toInt()
    }

    /**
     * Looks the name up in the app's own package and returns 0 when no resource of that type and
     * name exists.
     */
    fun getResourceIdentifier(type: ResourceType, name: String): Int {
        return Opal.ctx!!.resources.getIdentifier(name, type.value, Opal.ctx!!.packageName)
    }

    /**
     * value is the resource type string passed to getIdentifier.
     */
    enum class ResourceType(val value: String) {
        ANIM("anim"),
        COLOR("color"),
        MENU("menu"),
        STRING("string"),
        LAYOUT("layout"),
        ID("id"),
        DRAWABLE("drawable"),
        THEME("theme"),
    }
}
