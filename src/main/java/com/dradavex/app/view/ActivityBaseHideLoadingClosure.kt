/*
 * Lets the loadingDF field of a given ActivityBase be read and assigned as a property reference.
 * Assigning anything that is not a DialogLoading throws ClassCastException at the cast.
 */
package com.dradavex.app.view

import com.dradavex.app.fragment.DialogLoading
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to ActivityBase.loadingDF
internal class ActivityBaseHideLoadingClosure(base: ActivityBase) : MutablePropertyReference0Impl(base, ActivityBase::class.java, "loadingDF", "getLoadingDF()Lcom/dradavex/app/fragment/DialogLoading;", 0) {
    override fun get(): Any? {
        return (receiver as ActivityBase).loadingDF
    }

    override fun set(value: Any?) {
        (receiver as ActivityBase).loadingDF = value as DialogLoading
    }
}
