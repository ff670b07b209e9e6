/*
 * Shows the license screen inside a PIN-protected activity, logs a view event when created, and
 * passes activity results on to a fragment. onCreate must create the logger before loggingEvent
 * runs, because reading the lateinit property earlier throws. Any exception while forwarding a
 * result is reported to Crashlytics instead of crashing the activity.
 */
package com.PelvoVia.license

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.PelvoVia.R
import com.crashlytics.android.Crashlytics
import com.facebook.appevents.AppEventsLogger
import com.github.omadahealth.lollipin.lib.PinCompatActivity

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout

class LicenseActivity2 : PinCompatActivity() {

    var toolbarLayout: CollapsingToolbarLayout? = null
    var toolbar: Toolbar? = null

    lateinit var logger :AppEventsLogger
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger = AppEventsLogger.newLogger(this)
        setContentView(R.layout.activity_license)

        loggingEvent()

        toolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
        toolbar = findViewById<Toolbar>(com.CallRecordFull.R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

    }

    private fun loggingEvent() {
        // A null intent, a missing extra or an empty string all make this comparison false, so
        // they fall through to the plain event; only a non-empty source adds the parameter.
        if (intent?.getStringExtra("source")?.isNotEmpty() == true) {
            val params = Bundle()
            params.putString("Source", intent.getStringExtra("source"))
            logger.logEvent("License Activity - View", params)
        } else {
            logger.logEvent("License Activity - View")
        }
    }

    // Forwards the result to the first attached fragment only
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // If no fragment is attached, first() throws NoSuchElementException, which the catch
            // below logs to Crashlytics.
            val numberOfFragments: List<Fragment> = this.supportFragmentManager.fragments
            numberOfFragments.first().onActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }


    override fun onDestroy() {
        super.onDestroy()
    }

}
