/*
 * Shows the activity_photo_setup layout when created and defines no other behaviour.
 */
package com.zenralin.bikiniphotoframe

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class PhotoSetupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_setup)
    }
}
