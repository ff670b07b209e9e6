/*
 * Contract that every ad type implements: setup, visibility and lifecycle callbacks.
 */
package com.PelvoVia.ads

import android.view.View

interface IAds {

    fun init(adUnitId: String): IAds
    
    fun show()

    fun hide()

    fun pause()

    fun resume()

    fun destroy()

    fun getView(): View?
}
