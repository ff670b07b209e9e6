/*
 * Shows a static screen from the activity_need_network_to_update_license layout, with no logic
 * beyond inflating that layout.
 */
package com.PelvoVia.General.Activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.PelvoVia.R

class NeedNetworkToUpdateLicenseActivityActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_need_network_to_update_license)
    }
}
