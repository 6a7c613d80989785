/*
 * Exposes MainActivity.loadingDFF through Kotlin's property-reference API. get reads the
 * receiver's field, and set casts its argument to DialogLoadingFrg, so any other type throws
 * ClassCastException.
 */
package com.dradavex.app.view

import com.dradavex.app.fragment.DialogLoadingFrg
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to MainActivity.loadingDFF
internal class MainActivityOnCreateClosure4(activity: MainActivity) : MutablePropertyReference0Impl(activity, MainActivity::class.java, "loadingDFF", "getLoadingDFF()Lcom/dradavex/app/fragment/DialogLoadingFrg;", 0) {
    override fun get(): Any? {
        return (receiver as MainActivity).loadingDFF
    }

    override fun set(value: Any?) {
        (receiver as MainActivity).loadingDFF = value as DialogLoadingFrg
    }
}
