package com.zenralin.bikiniphotoframe

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start, with Robolectric as the Android host: opens the activity that the manifest's launcher
 * intent names, as a launcher would, and prints each view that its screen shows. Not one of the
 * tests: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launcher).setup().get()
        println("Started $name")
        show(activity.window.decorView, "")
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName} $id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
