/*
 * Loading dialog fragment that inflates a layout holding one message TextView. In onViewCreated it
 * sizes its window to wrap content and centers it on a transparent background. It also hides the
 * soft keyboard and ignores touches outside, while still allowing cancel by back press.
 * newInstance stores the delegate directly on the instance rather than in the arguments bundle.
 */
package com.dradavex.app.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dradavex.app.R

class DialogLoading : DialogFragment() {

    /**
     * Bound in onCreateView, so calling setTextLoading before the view exists throws.
     */
    lateinit var tvLoadingTxt: TextView

    companion object {
        fun newInstance(delegate: Interaction): DialogLoading {
            val frg = DialogLoading()
            val args: Bundle = Bundle()
            frg.delegate = delegate
            frg.arguments = args
            return frg
        }
    }

    private lateinit var delegate: Interaction

    interface Interaction {
        fun onCancel()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The window feature is requested before the layout is inflated into the dialog.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val view: View = inflater
            .inflate(R.layout.dialog_loading, container, false)

        tvLoadingTxt = view.findViewById(R.id.tvLoadingTxt)

        return view
    }

    fun setTextLoading(txt: String) {
        // An empty string shows the built-in default text instead.
        if (txt.length > 0)
            tvLoadingTxt.setText(txt)
        else
            tvLoadingTxt.setText("کمی صبر کنید...")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog!!.window!!
            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog!!.setCancelable(true)
        dialog!!.window!!.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setGravity(Gravity.CENTER)
        // This later call replaces the VISIBLE soft-input mode set at the top of the method, so
        // the keyboard ends up hidden.
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        dialog!!.setCanceledOnTouchOutside(false)
    }
}
