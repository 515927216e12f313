/*
 * Converts dp to whole device pixels, rounding to the nearest: 10 dp at density 2.75 gives 28.
 */
package com.seldano.chat.helpers

import android.content.Context
import kotlin.math.roundToInt

object SystemHelper {

    fun dpToPixel(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
