/*
 * Holds a sticker's drawable resource id; stickerList is the fixed set of three offered for
 * picking.
 */
package com.zenralin.bikiniphotoframe.models

import com.zenralin.bikiniphotoframe.R

class Sticker(val icon: Int) {

    companion object {
        val stickerList = listOf(
            Sticker(R.drawable.sticker_heart),
            Sticker(R.drawable.sticker_star),
            Sticker(R.drawable.sticker_sun)
        )
    }
}
