/*
 * Wraps the fragmentError field of one MainActivity as a mutable property reference. Reads return
 * the field directly, and writes must pass a FragmentError or the cast throws ClassCastException.
 */
package com.dradavex.app.view

import com.dradavex.app.fragment.FragmentError
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to MainActivity.fragmentError
internal class MainActivityOnCreateClosure6(activity: MainActivity) : MutablePropertyReference0Impl(activity, MainActivity::class.java, "fragmentError", "getFragmentError()Lcom/dradavex/app/fragment/FragmentError;", 0) {
    override fun get(): Any? {
        return (receiver as MainActivity).fragmentError
    }

    override fun set(value: Any?) {
        (receiver as MainActivity).fragmentError = value as FragmentError
    }
}
