/*
 * Defines the Room row for the notes table. The column names are kept in NoteEntry so that the
 * annotations and the SQL share them. The two short constructors fill in defaults and leave id at
 * 0, which Room's auto-generation replaces on insert. Equality and hashing use only id, so notes
 * compare by row identity rather than by content.
 */
package com.melbedex.notes.data.notedb

import android.net.Uri
import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "notes")
class Note(
    @PrimaryKey(autoGenerate = true)
    @NonNull
    @ColumnInfo(name = NoteEntry._ID)
    val id: Int,
    @ColumnInfo(name = NoteEntry.TITLE)
    val title: String,
    @ColumnInfo(name = NoteEntry.TEXT)
    val text: String?,
    @ColumnInfo(name = NoteEntry.NOTE_DATE)
    val noteDate: Long,
    @ColumnInfo(name = NoteEntry.NOTE_COLOR)
    var noteColor: Int,
    @ColumnInfo(name = NoteEntry.PASSWORD)
    var password: String?,
    @ColumnInfo(name = NoteEntry.NOTE_ALARM)
    val alarmDate: Long,
    @ColumnInfo(name = NoteEntry.AUDIO_BLOB)
    val audio: ByteArray?,
    @ColumnInfo(name = NoteEntry.DRAWING_BLOB)
    val images: ByteArray?,
    @ColumnInfo(name = NoteEntry.PIN_STATUS)
    val pinStatus: Int
)  : Serializable {

    constructor(
        title: String,
        text: String?,
        noteDate: Long,
        noteColor: Int,
        password: String?,
        alarmDate: Long,
        audio: ByteArray?,
        images: ByteArray?,
        pinStatus: Int
    ) : this(0, title, text, noteDate, noteColor, password, alarmDate, audio, images, pinStatus)

    /**
     * Password becomes the empty string rather than null, alarmDate becomes 0, and both blobs
     * become null.
     */
    constructor(
        title: String,
        text: String?,
        noteDate: Long,
        noteColor: Int,
        pinStatus: Int
    ) : this(0, title, text, noteDate, noteColor, "", 0L, null, null, pinStatus)

    object NoteEntry: Serializable {
        private val BASE_CONTENT_URI: Uri = Uri.parse("content://com.melbedex.notes")
        // Appends the notes path segment to the base content URI.
        private val NOTES_URI: Uri = Uri.withAppendedPath(BASE_CONTENT_URI, "notes")

        val notesUri: Uri
            get() = NOTES_URI

        const val _ID: String = "_id"
        // The title is stored in a column called name. NoteDao's SQL and the migration name that
        // column literally, so they must change together.
        const val TITLE: String = "name"
        const val TEXT: String = "text"
        const val NOTE_DATE: String = "date"
        const val NOTE_COLOR: String = "color"
        const val PASSWORD: String = "password"
        const val NOTE_ALARM: String = "alarm_date"
        const val AUDIO_BLOB: String = "audio"
        const val DRAWING_BLOB: String = "drawing"
        const val PIN_STATUS: String = "pin"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // When other is null, its class is null, so this returns false.
        if (other?.javaClass != Note::class.java) return false

        other as Note

        // Two unsaved notes both have id 0, and therefore compare equal.
        if (id != other.id) return false

        return true
    }

    /**
     * Only id, as in equals, so an edited copy of a note hashes as the note does.
     */
    override fun hashCode(): Int {
        return id
    }

    override fun toString(): String {
        // contentToString prints every byte of each blob, so this string grows with the size of
        // the audio and the drawing.
        return "Note(id=$id, title=$title, text=$text, noteDate=$noteDate, noteColor=$noteColor, password=$password, alarmDate=$alarmDate, audio=${audio?.contentToString()}, images=${images?.contentToString()}, pinStatus=$pinStatus)"
    }
}
