/*
 * Gives activities one shared loading dialog and helpers that show dialog fragments. showLoading
 * creates the dialog on first use and shows it unless it is already added or flagged as showing.
 * hideLoading dismisses it and clears that flag, and cancelling the dialog also calls hideLoading.
 */
package com.dradavex.app.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dradavex.app.fragment.DialogLoading

open class ActivityBase: AppCompatActivity() {

    //$$$$$$$$$$$$$$$ Values $$$$$$$$$$$$$$$$$$$

    internal lateinit var loadingDF: DialogLoading
    /**
     * Set by showLoading and cleared by hideLoading; it is checked alongside isAdded so
     * back-to-back showLoading calls show the dialog only once.
     */
    private var isShowLoading = false

    lateinit var retry: Runnable

    private var isCanCancelRequest = true

    //$$$$$$$$$$$$$$$ LifeCycles $$$$$$$$$$$$$$$$$$$

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    //$$$$$$$$$$$$$$$ Dialogs $$$$$$$$$$$$$$$$$$$


    private fun createDialogs() {
        if (!::loadingDF.isInitialized)
            // Built once per activity instance; later calls reuse the same dialog.
            loadingDF = DialogLoading.newInstance(object : DialogLoading.Interaction{
                override fun onCancel() {
                    hideLoading()
                }
            })
    }


    //loading
    fun showLoading() {

        isCanCancelRequest = false
        createDialogs()
        if (!loadingDF.isAdded && !isShowLoading) {
            loadingDF.show(supportFragmentManager, "loading")
            isShowLoading = true
        }

    }

    fun hideLoading() {
    try {
       // The check lets hideLoading run before any showLoading without reading an unset lateinit.
       // Dismiss errors are only printed, and the flag is still cleared.
       if(::loadingDF.isInitialized){ loadingDF.dismiss() }
    }catch (e: Exception){ e.printStackTrace() }
        isShowLoading = false
    }

    fun changeLoadingText(message: String) {
        if (::loadingDF.isInitialized) {
            if (loadingDF.isVisible) {
                loadingDF.setTextLoading(message)
            }
        }
        isShowLoading = false
    }

    //----------Dialogs----------

    fun showFragment(frg: DialogFragment, tag: String) {
        frg.show(supportFragmentManager, tag)
    }

    fun showFragment(frg: BottomSheetDialogFragment, tag: String) {
        frg.show(supportFragmentManager, tag)
    }

}
