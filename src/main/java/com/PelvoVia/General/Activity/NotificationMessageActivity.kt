/*
 * Displays a notification's title and body taken from the launching intent, can show a button that
 * opens OfferActivity, and logs view and click events through a Facebook AppEventsLogger.
 */
package com.PelvoVia.General.Activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.PelvoVia.R
import com.PelvoVia.license.OfferActivity
import com.facebook.appevents.AppEventsLogger

import kotlinx.android.synthetic.main.activity_notification_message.*

class NotificationMessageActivity : AppCompatActivity() {
    // Assigned only at the end of onCreate; the click listener reads it later, when a tap happens.
    lateinit var logger: AppEventsLogger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notification_message)

        openLicenseScreenButton.setOnClickListener {
            logger.logEvent("Open License Activity - Button Click")
            startActivity(Intent(this, OfferActivity::class.java))
        }

        // The *_activity extras take precedence over the plain keys, and both may be null.
        val title = intent.getStringExtra("title_activity")?:intent.getStringExtra("title")
        val body = intent.getStringExtra("body_activity")?:intent.getStringExtra("body")


        this.toolbar.title = title
        this.notificationTitle.text = title
        this.notificationBody.text = body


        // The extra is a string, so only a case-insensitive "true" shows the button; any other
        // value or a missing extra keeps the layout's default visibility.
        val showButton = if (intent.hasExtra("show_button")) {
            intent.getStringExtra("show_button").toBoolean()
        }else{
            false
        }

        if(showButton){
            this.openLicenseScreenButton.visibility = View.VISIBLE
        }


        logger = AppEventsLogger.newLogger(this)
        logger.logEvent("Notification Message Activity - View")
    }

}
