/*
 * Forwards each call unchanged to one platform or Material component constructor or method and
 * returns its result as is, giving callers a single static entry point to those members; the
 * functions keep no state and may be called in any order.
 */
package com.google.firebase

import android.content.res.loader.ResourcesLoader
import android.view.ViewStructure
import android.view.autofill.AutofillId

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.textfield.TextInputLayout

import dalvik.system.DelegateLastClassLoader

// Static wrappers around platform calls that need a newer API level.
object NewerApiCalls {
    @JvmStatic
    fun newResourcesLoader(): ResourcesLoader {
        return ResourcesLoader()
    }

    /**
     * The autofill id is nullable and is returned as is, null included.
     */
    @JvmStatic
    fun getAutofillId(layout: TextInputLayout): AutofillId? {
        return layout.autofillId
    }

    /**
     * A null parent is passed on as null, not replaced with another loader.
     */
    @JvmStatic
    fun newDelegateLastClassLoader(classPath: String, parent: ClassLoader?): DelegateLastClassLoader {
        return DelegateLastClassLoader(classPath, parent)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun setKeyboardNavigationCluster(layout: AppBarLayout, cluster: Boolean) {
        layout.setKeyboardNavigationCluster(cluster)
    }

    @JvmStatic
    fun setOutlineAmbientShadowColor(bar: BottomAppBar, color: Int) {
        bar.setOutlineAmbientShadowColor(color)
    }

    @JvmStatic
    fun setDefaultFocusHighlightEnabled(view: NavigationBarItemView, enabled: Boolean) {
        view.setDefaultFocusHighlightEnabled(enabled)
    }

    @JvmStatic
    fun setHandwritingBoundsOffsets(bar: SearchBar, left: Float, top: Float, right: Float, bottom: Float) {
        bar.setHandwritingBoundsOffsets(left, top, right, bottom)
    }

    /**
     * A null structure and the flags go to the layout without checks; the virtual variant below
     * does the same.
     */
    @JvmStatic
    fun onProvideAutofillStructure(layout: TextInputLayout, structure: ViewStructure?, flags: Int) {
        layout.onProvideAutofillStructure(structure, flags)
    }

    @JvmStatic
    fun noOpAlt() {
    }

    @JvmStatic
    fun setOutlineSpotShadowColor(bar: BottomAppBar, color: Int) {
        bar.setOutlineSpotShadowColor(color)
    }

    @JvmStatic
    fun onProvideAutofillVirtualStructure(layout: TextInputLayout, structure: ViewStructure?, flags: Int) {
        layout.onProvideAutofillVirtualStructure(structure, flags)
    }
}
