/*
 * Inherits all behaviour from NativeAd unchanged, as a distinct type.
 */
package com.PelvoVia.ads

import android.content.Context

class NativeAdPreferences constructor(context: Context) : NativeAd(context)
