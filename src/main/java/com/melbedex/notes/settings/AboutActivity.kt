/*
 * Shows an about screen from the aboutlibraries library with the app's name, icon, description,
 * version and licenses under a light toolbar style. The builder's settings become the activity's
 * intent before the superclass onCreate runs. The Up button leads back to OptionsActivity.
 */
package com.melbedex.notes.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.melbedex.notes.OptionsActivity
import com.melbedex.notes.R
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder
import com.mikepenz.aboutlibraries.ui.LibsActivity

class AboutActivity : LibsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        with(LibsBuilder()) {
            withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
            withLicenseShown(true)
            withAboutAppName(resources.getString(R.string.app_name))
            withAboutIconShown(true)
            withAboutDescription(getString(R.string.pref_action_desc))
            withActivityTitle(getString(R.string.about_activity))
            withAboutVersionShown(true)
            // This must come before super.onCreate so the base activity builds its screen from
            // these settings rather than from the launching intent.
            this@AboutActivity.intent = intent(this@AboutActivity)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        if (item.itemId == android.R.id.home)
            startActivity(Intent(this, OptionsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))

        // True for every item, so all menu selections count as handled, not only Up.
        return true
    }
}
