/*
 * Stand-in for the Mobile Ads AdView, which no served package provides. It is a plain view that
 * holds the place of the banner and shows no ads.
 */
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context)
