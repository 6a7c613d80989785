/*
 * Error screen fragment whose retry button forwards each tap to the Interaction delegate passed to
 * newInstance.
 */
package com.dradavex.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.dradavex.app.R

class FragmentError : Fragment() {
    companion object {
        fun newInstance(delegate: Interaction): FragmentError {
            val fragment = FragmentError()
            val args: Bundle = Bundle()

            fragment.arguments = args
            fragment.delegate = delegate
            return fragment
        }
    }

    /**
     * Kept in a field rather than the arguments bundle, so only instances made by newInstance have
     * it set.
     */
    private lateinit var delegate: Interaction

    interface Interaction {
        fun onTry()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater
            .inflate(R.layout.fragment_error, container, false)

        val btnTry = view.findViewById<MaterialButton>(R.id.btnTry)
        btnTry.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The host decides what a retry does; the fragment takes no other action on tap.
                delegate.onTry()
            }
        })

        return view
    }
}
