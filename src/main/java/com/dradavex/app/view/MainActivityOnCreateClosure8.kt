/*
 * Lets the fragmentNoNet field of a given MainActivity be read and assigned as a property
 * reference. set casts its argument to FragmentNoInternet, so passing any other type throws
 * ClassCastException.
 */
package com.dradavex.app.view

import com.dradavex.app.fragment.FragmentNoInternet
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to MainActivity.fragmentNoNet
internal class MainActivityOnCreateClosure8(activity: MainActivity) : MutablePropertyReference0Impl(activity, MainActivity::class.java, "fragmentNoNet", "getFragmentNoNet()Lcom/dradavex/app/fragment/FragmentNoInternet;", 0) {
    override fun get(): Any? {
        return (receiver as MainActivity).fragmentNoNet
    }

    override fun set(value: Any?) {
        (receiver as MainActivity).fragmentNoNet = value as FragmentNoInternet
    }
}
