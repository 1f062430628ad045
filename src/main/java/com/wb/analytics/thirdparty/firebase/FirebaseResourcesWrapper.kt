/*
 * Resources subclass built over the same assets, metrics and configuration as the base Resources.
 * It intercepts only the google_app_id string: getIdentifier maps that name to a fixed id, and the
 * single-argument getString returns the configured appId for that id. For example,
 * getIdentifier("google_app_id", "string", pkg) yields FIREBASE_APP_ID_ID, and getString of that
 * id yields appId. Every other override forwards unchanged to base, so the remaining resources
 * behave as in the original.
 */
package com.wb.analytics.thirdparty.firebase

import android.content.res.AssetFileDescriptor
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.content.res.TypedArray
import android.content.res.XmlResourceParser
import android.content.res.loader.ResourcesLoader
import android.graphics.Movie
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import com.wb.util.Log
import java.io.InputStream

internal class FirebaseResourcesWrapper(
    private val base: Resources,
    private val appId: String,
) : Resources(base.assets, base.displayMetrics, base.configuration) {
    val log = Log("Firebase")

    // The google_app_id string resource is answered with the configured app id.
    override fun getIdentifier(name: String, defType: String, defPackage: String) = when (name) {
        // The match is on name alone; defType and defPackage are ignored for this name, so any
        // type or package query for google_app_id gets the constant.
        FIREBASE_APP_ID_STRING -> { FIREBASE_APP_ID_ID }
        else -> { base.getIdentifier(name, defType, defPackage) }
    }

    override fun getString(id: Int) = when (id) {
        // Only this overload is intercepted; getText, getValue or getString with format arguments
        // for the same id still go to base.
        FIREBASE_APP_ID_ID -> appId
        else -> base.getString(id)
    }

    override fun addLoaders(vararg loaders: ResourcesLoader?) = base.addLoaders(*loaders)
    override fun getAnimation(id: Int): XmlResourceParser = base.getAnimation(id)
    override fun getBoolean(id: Int): Boolean = base.getBoolean(id)
    /**
     * Deprecated overloads are forwarded with suppression, so callers on older API paths also
     * reach base.
     */
    @Deprecated("Deprecated in Java")
    override fun getColor(id: Int): Int = @Suppress("DEPRECATION") base.getColor(id)
    override fun getColor(id: Int, theme: Theme?): Int = base.getColor(id, theme)
    @Deprecated("Deprecated in Java")
    override fun getColorStateList(id: Int): ColorStateList = @Suppress("DEPRECATION") base.getColorStateList(id)
    override fun getColorStateList(id: Int, theme: Theme?): ColorStateList = base.getColorStateList(id, theme)
    /**
     * Configuration is read from base, and updateConfiguration also goes to base, so the two stay
     * consistent even though the superclass copy is never updated.
     */
    override fun getConfiguration(): Configuration = base.getConfiguration()
    override fun getDimension(id: Int): Float = base.getDimension(id)
    override fun getDimensionPixelOffset(id: Int): Int = base.getDimensionPixelOffset(id)
    override fun getDimensionPixelSize(id: Int): Int = base.getDimensionPixelSize(id)
    @Deprecated("Deprecated in Java")
    override fun getDrawable(id: Int): Drawable = @Suppress("DEPRECATION") base.getDrawable(id)
    override fun getDrawable(id: Int, theme: Theme?): Drawable = base.getDrawable(id, theme)

    @Deprecated("Deprecated in Java")
    override fun getDrawableForDensity(id: Int, density: Int): Drawable? =
        @Suppress("DEPRECATION") base.getDrawableForDensity(id, density)

    override fun getDrawableForDensity(id: Int, density: Int, theme: Theme?): Drawable? =
        base.getDrawableForDensity(id, density, theme)

    override fun getFloat(id: Int): Float = base.getFloat(id)
    override fun getFont(id: Int): Typeface = base.getFont(id)
    override fun getIntArray(id: Int): IntArray = base.getIntArray(id)
    override fun getInteger(id: Int): Int = base.getInteger(id)
    override fun getLayout(id: Int): XmlResourceParser = base.getLayout(id)
    @Deprecated("Deprecated in Java")
    override fun getMovie(id: Int): Movie = @Suppress("DEPRECATION") base.getMovie(id)
    override fun getQuantityString(id: Int, quantity: Int, vararg formatArgs: Any?): String =
        base.getQuantityString(id, quantity, *formatArgs)

    override fun getQuantityString(id: Int, quantity: Int): String = base.getQuantityString(id, quantity)
    override fun getQuantityText(id: Int, quantity: Int): CharSequence = base.getQuantityText(id, quantity)
    override fun getResourceEntryName(resid: Int): String = base.getResourceEntryName(resid)
    override fun getResourceName(resid: Int): String = base.getResourceName(resid)
    override fun getResourcePackageName(resid: Int): String = base.getResourcePackageName(resid)
    override fun getResourceTypeName(resid: Int): String = base.getResourceTypeName(resid)
    override fun getString(id: Int, vararg formatArgs: Any?): String = base.getString(id, *formatArgs)
    override fun getStringArray(id: Int): Array<out String> = base.getStringArray(id)
    override fun getText(id: Int): CharSequence = base.getText(id)
    override fun getText(id: Int, def: CharSequence): CharSequence = base.getText(id, def)
    override fun getTextArray(id: Int): Array<out CharSequence> = base.getTextArray(id)
    override fun getValue(id: Int, outValue: TypedValue, resolveRefs: Boolean) = base.getValue(id, outValue, resolveRefs)
    override fun getValue(name: String, outValue: TypedValue, resolveRefs: Boolean) =
        base.getValue(name, outValue, resolveRefs)

    override fun getValueForDensity(id: Int, density: Int, outValue: TypedValue, resolveRefs: Boolean) =
        base.getValueForDensity(id, density, outValue, resolveRefs)

    override fun getXml(id: Int): XmlResourceParser = base.getXml(id)
    override fun obtainAttributes(set: AttributeSet, attrs: IntArray): TypedArray = base.obtainAttributes(set, attrs)
    override fun obtainTypedArray(id: Int): TypedArray = base.obtainTypedArray(id)
    override fun openRawResource(id: Int): InputStream = base.openRawResource(id)
    override fun openRawResource(id: Int, value: TypedValue): InputStream = base.openRawResource(id, value)
    override fun openRawResourceFd(id: Int): AssetFileDescriptor = base.openRawResourceFd(id)

    override fun parseBundleExtra(
        tagName: String,
        attrs: AttributeSet,
        outBundle: Bundle
    ) = base.parseBundleExtra(tagName, attrs, outBundle)

    override fun parseBundleExtras(
        parser: XmlResourceParser,
        outBundle: Bundle
    ) = base.parseBundleExtras(parser, outBundle)

    override fun removeLoaders(vararg loaders: ResourcesLoader?) = base.removeLoaders(*loaders)

    @Deprecated("Deprecated in Java")
    override fun updateConfiguration(
        config: Configuration,
        metrics: DisplayMetrics
    ) = @Suppress("DEPRECATION") base.updateConfiguration(config, metrics)


    companion object {
        // Compared exactly against the name passed to getIdentifier.
        const val FIREBASE_APP_ID_STRING = "google_app_id"
        // The id must not clash with a real resource id in base; otherwise getString for that id
        // would return appId instead of base's string.
        const val FIREBASE_APP_ID_ID = 1931212342
    }
}
