/*
 * Shows the splash layout with the installed app version, then posts a delayed task. After
 * App.SPLASH_TIME milliseconds that task starts MainActivity and finishes the splash, so pressing
 * back does not return to it.
 */
package com.dradavex.app.view

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dradavex.app.App
import com.dradavex.app.R

class ActivitySplash : AppCompatActivity() {

    var currentVersion: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // If the package lookup fails, only the version label is skipped; the delayed start below
        // still runs.
        try {
            currentVersion = packageManager.getPackageInfo(packageName, 0).versionName
            findViewById<TextView>(R.id.appVersion).text = " Version: $currentVersion"
        } catch (e: PackageManager.NameNotFoundException) { e.printStackTrace() }

        Handler().postDelayed({
            startActivity(Intent(this,MainActivity::class.java))
            finish()
        },App.SPLASH_TIME)

    }

}
