/*
 * Shows the note list and turns incoming intents into actions once the list is on screen. On first
 * creation the list fragment is added synchronously and the launching intent is kept. onNewIntent
 * replaces the kept intent, and onResume handles it once and then clears it. Search text goes to
 * the repository as a LIKE pattern, and collapsing the search runs the default query again. The ad
 * view is added at once, and PremiumAdObserver receives the premium LiveData together with it.
 */
package com.melbedex.notes

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.ads.AdView
import com.melbedex.notes.billing.BillingViewModel
import com.melbedex.notes.data.NoteViewModel
import com.melbedex.notes.fragment.NoteListFragment
import com.melbedex.notes.util.Utility

/**
 * The launcher: the list of notes, its search and the entries to the editor and the options. It
 * also takes text shared to the app and the home-screen widget's intents.
 */
class MainActivity : AppCompatActivity(), NoteListFragment.Callback {

    private lateinit var noteListFragment: NoteListFragment
    private lateinit var viewModel: NoteViewModel
    /**
     * An intent still to be acted on once the list is shown: the one that started this activity,
     * or one delivered later through onNewIntent.
     */
    private var pendingIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        viewModel = ViewModelProviders.of(this).get(NoteViewModel::class.java)

        if (savedInstanceState == null) {
            noteListFragment = NoteListFragment()
            // commitNow attaches the fragment before onResume, where a widget intent may call
            // openNote on it.
            supportFragmentManager.beginTransaction()
                .add(R.id.note_list_container, noteListFragment)
                .commitNow()
            // Kept only on first creation, so a recreated activity does not import shared text or
            // open a note a second time.
            pendingIntent = intent
        } else {
            // After recreation the fragment manager has restored the list, so it is looked up by
            // its container.
            noteListFragment = supportFragmentManager.findFragmentById(R.id.note_list_container) as NoteListFragment
        }

        // The ad stays until the billing data says the user has premium.
        val adContainer = findViewById<LinearLayout>(R.id.ad_container)
        val adView = AdView(this)
        adContainer.addView(adView)
        ViewModelProviders.of(this).get(BillingViewModel::class.java)
            .premiumLiveData.observe(this, PremiumAdObserver(adView, adContainer))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pendingIntent = intent
    }

    override fun onResume() {
        super.onResume()
        pendingIntent?.let { handleIntent(it) }
        // Cleared so that a later resume, for example on returning from the editor, does not
        // repeat the action.
        pendingIntent = null
    }

    private fun handleIntent(intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SEND -> if (intent.type == "text/plain") {
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
                    // A missing subject becomes an empty title; a share without EXTRA_TEXT is
                    // ignored.
                    Utility.ExportUtil.importNote(this, intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: "", it)
                }
            }
            "com.example.notes.widget.NEW_ACTION" -> startEditor(-1L)
            "com.example.notes.widget.OPEN_ACTION" -> {
                val id = intent.getLongExtra("com.example.notes.EXTRA_NOTE_ID", -1L)
                // The note is found in the result of the default query, and its index there is
                // passed on. For example, id 7 at index 2 opens notes[2] at position 2; an id not
                // in the list does nothing.
                val notes = viewModel.repository.searchNotes(Utility.defaultQuery.create())
                val position = notes.indexOfFirst { it.id.toLong() == id }
                if (position != -1) noteListFragment.openNote(notes[position], position)
            }
        }
    }

    override fun selectNote(id: Long) = startEditor(id)

    private fun startEditor(id: Long) {
        startActivity(Intent(this, EditorActivity::class.java).putExtra(EditorActivity.EXTRA_NOTE_ID, id))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        val searchItem = menu.findItem(R.id.action_search)
        (searchItem.actionView as SearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting runs the same search as typing.
            override fun onQueryTextSubmit(query: String): Boolean = onQueryTextChange(query)

            override fun onQueryTextChange(newText: String): Boolean {
                // The DAO matches with LIKE as given, so the wildcards are added here.
                viewModel.repository.searchNotesByText("%$newText%")
                return true
            }
        })
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Returning true lets the search view open.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Closing the search shows every note again.
                viewModel.repository.searchNotes(Utility.defaultQuery.create())
                return true
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add -> startEditor(-1L)
            R.id.action_options -> startActivity(Intent(this, OptionsActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
