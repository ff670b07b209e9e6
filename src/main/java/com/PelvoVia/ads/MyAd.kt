/*
 * Turns an existing layout into an in-house sale banner that loads no network ad.
 * init(LinearLayout) sets its title to the sale text and makes taps open the offer screen; after
 * that, show and hide only toggle visibility. init(String) stores nothing, so the layout overload
 * must run before show, hide or getView.
 */
package com.PelvoVia.ads

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.PelvoVia.R
import com.PelvoVia.license.LicenseHelper
import com.PelvoVia.license.OfferActivity

open class MyAd(context: Context) : AdsBase(context) {

    /**
     * Set only by the layout overload of init; any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adContainer: LinearLayout

    override fun init(adUnitId: String): IAds {
        return this
    }

    fun init(adContainer: LinearLayout): MyAd {
        this.adContainer = adContainer

        // The container must hold a TextView with id ad_title, since the result is assigned to a
        // non-null type.
        val myButtonAd: TextView = adContainer.findViewById(R.id.ad_title)
        if (LicenseHelper.salePeriodOneActive(context)) {

        } else if (LicenseHelper.salePeriodTwoActive(context)) {

        } else if (LicenseHelper.salePeriodThreeActive(context)) {

        } else if (LicenseHelper.salePeriodFourActive(context)) {

        } else if (LicenseHelper.salePeriodFiveActive(context)) {

        }

        myButtonAd.setText(context.getString(R.string.txt_ad_sale))

        // A tap anywhere on the container opens the offer screen, tagged with the source
        // ad_banner.
        adContainer.setOnClickListener { OfferActivity.startActivity(context, "ad_banner") }

        return this
    }

    override fun show() {
        adContainer.visibility = View.VISIBLE
    }

    override fun hide() {
        adContainer.visibility = View.GONE
    }

    override fun getView(): View = adContainer

    /**
     * No ad SDK sits behind this banner, so lifecycle calls have nothing to forward.
     */
    override fun pause() {}

    override fun resume() {}

    override fun destroy() {}
}
