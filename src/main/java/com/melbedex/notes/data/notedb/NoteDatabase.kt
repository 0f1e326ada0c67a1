/*
 * Provides one shared Room database for notes, created lazily under a lock. It upgrades from
 * version 1 by rebuilding the notes table.
 */
package com.melbedex.notes.data.notedb

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [(Note::class)], version = 2, exportSchema = false)
abstract class NoteDatabase : RoomDatabase() {
    abstract fun noteDao(): NoteDao

    companion object {
        /**
         * Volatile makes the unlocked read in getDatabase see an instance that another thread has
         * published.
         */
        @Volatile
        private var INSTANCE: NoteDatabase? = null

        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Copying, dropping and renaming rebuild the table. This definition must match
                // what Room expects for Note, or Room's schema check fails when the database
                // opens.
                db.execSQL("CREATE TABLE notes_new (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, text TEXT, date INTEGER NOT NULL, color INTEGER NOT NULL, password TEXT, alarm_date INTEGER NOT NULL, audio BLOB, drawing BLOB, pin INTEGER NOT NULL)")
                // A version-1 row with NULL in any column declared NOT NULL here makes this INSERT
                // fail, and the migration with it.
                db.execSQL("INSERT INTO notes_new (_id, name, text, date, color, password, alarm_date, audio, drawing, pin) " +
                        "SELECT _id, name, text, date, color, password, alarm_date, audio, drawing, pin FROM notes")
                db.execSQL("DROP TABLE notes")
                db.execSQL("ALTER TABLE notes_new RENAME TO notes")
            }
        }

        fun getDatabase(context: Context): NoteDatabase =
            INSTANCE ?: synchronized(this) {
                // This second check, made under the lock, stops two threads that both saw null
                // from each building a database.
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }

        private fun buildDatabase(context: Context): NoteDatabase =
            Room.databaseBuilder(context.applicationContext, NoteDatabase::class.java, "notepad.db")
                .addMigrations(MIGRATION_1_2)
                // Keeps every committed note in notepad.db itself, which the .db export copies.
                .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
                .build()

    }
}
