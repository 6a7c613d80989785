/*
 * Plain-fragment form of the loading screen that inflates its layout and calls setAutoHide before
 * returning the view.
 */
package com.dradavex.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dradavex.app.R

class DialogLoadingFrg : Fragment() {
    companion object {
        fun newInstance(delegate: Interaction): DialogLoadingFrg {
            val fragment = DialogLoadingFrg()
            val args: Bundle = Bundle()
            fragment.delegate = delegate
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Assigned only by newInstance; an instance built any other way leaves it uninitialized.
     */
    private lateinit var delegate: Interaction

    interface Interaction {
        fun onCancel()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater
            .inflate(R.layout.dialog_loading_frg, container, false)

        setAutoHide()

        return view
    }

    fun setAutoHide() {
    }
}
