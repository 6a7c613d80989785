/*
 * No-connection screen that calls the delegate's onTry when the retry button is tapped or when
 * polling finds a connected network. After the view is posted, checkMe schedules a check three
 * seconds later. It reschedules itself while the fragment stays visible and offline.
 */
package com.dradavex.app.fragment

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.dradavex.app.R

class FragmentNoInternet : Fragment() {
    companion object {
        fun newInstance(delegate: Interaction): FragmentNoInternet {
            val fragment = FragmentNoInternet()
            val args: Bundle = Bundle()

            fragment.arguments = args
            fragment.delegate = delegate
            return fragment
        }
    }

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
            .inflate(R.layout.fragment_no_internet, container, false)

        val btnTry = view.findViewById<MaterialButton>(R.id.btnTry)
        btnTry.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                delegate.onTry()
            }
        })

        // Posting defers the first check until the view is attached, so isVisible can be true.
        view.post { checkMe() }

        return view
    }

    // Polls connectivity every 3 seconds while the fragment is visible
    private fun checkMe() {
        if (isVisible())
            // Handler() binds to the calling thread's Looper, the main thread here.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    if (checkInternet())
                        delegate.onTry()
                    else
                        if (isVisible())
                            // Each pass schedules exactly one follow-up, so only one poll is
                            // pending at a time.
                            checkMe()
                }
            }, 3000)
    }

    private fun checkInternet(): Boolean {
        val cm = requireActivity()
            .applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // A null activeNetworkInfo means there is no default network and counts as offline.
        return activeNetwork!=null&&
                activeNetwork.isConnected
    }
}
