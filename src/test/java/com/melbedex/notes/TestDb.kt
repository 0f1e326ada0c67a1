package com.melbedex.notes

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.room.RoomDatabase
import com.melbedex.notes.billing.BillingRepository
import com.melbedex.notes.billing.localdb.LocalBillingDb
import com.melbedex.notes.data.NoteRepository
import com.melbedex.notes.data.notedb.NoteDatabase
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives every test a new application and data folder, while the app's repositories and
 * databases are process singletons, and so is the view model factory that hands view models their
 * application: each test starts by dropping them, so they are built anew.
 */
fun resetSingletons() {
    for ((owner, field) in listOf(
        NoteRepository::class.java to "instance",
        NoteDatabase::class.java to "INSTANCE",
        BillingRepository::class.java to "INSTANCE",
        LocalBillingDb::class.java to "instance",
        ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance"
    )) {
        owner.getDeclaredField(field).apply {
            isAccessible = true
            // Opened first: Room deadlocks when close() meets a first open on another thread.
            (get(null) as? RoomDatabase)?.apply { openHelper.writableDatabase }?.close()
            set(null, null)
        }
    }
}

/** Lets background work (AsyncTask, IO coroutines, Room) finish and runs what it posted. */
fun settle(rounds: Int = 5) {
    repeat(rounds) {
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
