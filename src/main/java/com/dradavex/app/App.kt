/*
 * Application subclass that installs MultiDex before startup. In onCreate it stores the
 * application context and a font loaded from assets in companion fields shared across the process.
 * It then swaps that font in for Typeface.MONOSPACE by reflection. It also builds a cancelable
 * single-button Material alert that runs a supplied action on tap.
 */
package com.dradavex.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import androidx.appcompat.app.AlertDialog
import androidx.multidex.MultiDex
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.reflect.Field

class App : Application() {
    companion object {
        var MAIN_ADDRESS = "https://shop.example/"
        var MAIN_APP_VERSION = "137"


        fun getApp(context: Activity): App {
            return context.application as App
        }

        fun getApp(context: Application): App {
            return context as App
        }

        /**
         * Both lateinit fields are assigned only in onCreate, so reading them earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
        const val EXIT_INTERVAL = 2000L
        const val SPLASH_TIME = 3000L
        lateinit var typeFaceRegular: Typeface
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installing here, before onCreate, lets classes from secondary dex files load during
        // startup.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        typeFaceRegular = Typeface.createFromAsset(assets, "bj_std.ttf")
        // This must follow the font load because replaceFont reads typeFaceRegular.
        replaceFont()
    }

    /**
     * Overwritten on every alertDialogPositiveCancelable call.
     */
    lateinit var builder: AlertDialog.Builder

    fun alertDialogPositiveCancelable(
        str: String, context: Context,
        msg: String, runnable: Runnable
    ) {
        builder = MaterialAlertDialogBuilder(context)
        builder.setTitle("")
        builder.setCancelable(true)
        builder.setMessage(str)
            .setPositiveButton(msg,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        // The action runs before the dialog is dismissed.
                        runnable.run()
                        dialogInterface.dismiss()
                    }
                })
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    // Swaps the system monospace typeface for the app font
    private fun replaceFont() {
        val mono: Field = Typeface::class.java.getDeclaredField("MONOSPACE")
        mono.isAccessible = true
        // The target is null because MONOSPACE is a static field.
        mono.set(null, typeFaceRegular)
    }
}
