/*
 * Keeps field notes in a local SQLite table and reads them back by region. addNote stamps each row
 * with the current time, notesForRegion maps a region's rows to FieldNote objects newest first,
 * and deleteNote removes a row by id. The table and its region index are created the first time
 * the database is opened.
 */
package com.selralin.mtoviewer.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selralin.mtoviewer.geo.LatLon

class NotesIndex(context: Context) : SQLiteOpenHelper(context, "notes.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE notes (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                region TEXT NOT NULL,
                lat REAL NOT NULL,
                lon REAL NOT NULL,
                text TEXT,
                audio_path TEXT,
                tenure_number TEXT,
                created_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX idx_notes_region ON notes(region)")
    }

    /**
     * Any schema version change discards every stored note, because the table is dropped and then
     * recreated empty.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS notes")
        onCreate(db)
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    fun addNote(
        region: String,
        position: LatLon,
        text: String?,
        audioPath: String?,
        tenureNumber: String?,
    ): Long {
        val values = ContentValues().apply {
            put("region", region)
            put("lat", position.lat)
            put("lon", position.lon)
            put("text", text)
            put("audio_path", audioPath)
            put("tenure_number", tenureNumber)
            put("created_at", System.currentTimeMillis())
        }
        return writableDatabase.insert("notes", null, values)
    }

    fun notesForRegion(region: String): List<FieldNote> {
        // The rows are sorted by creation time, newest first, and only the given region's rows are
        // returned.
        val cursor = readableDatabase.query(
            "notes",
            arrayOf("id", "lat", "lon", "text", "audio_path", "tenure_number", "created_at"),
            "region = ?",
            arrayOf(region),
            null,
            null,
            "created_at DESC",
        )
        val notes = mutableListOf<FieldNote>()
        // use closes the cursor even if mapping throws. The column indexes 0 to 6 follow the
        // projection order above, so reordering that array breaks the mapping.
        cursor.use {
            while (it.moveToNext()) {
                notes += FieldNote(
                    id = it.getLong(0),
                    region = region,
                    position = LatLon(lat = it.getDouble(1), lon = it.getDouble(2)),
                    text = it.getString(3),
                    audioPath = it.getString(4),
                    tenureNumber = it.getString(5),
                    createdAtMs = it.getLong(6),
                )
            }
        }
        return notes
    }

    /**
     * Returns true only when a row was removed, so an unknown id gives false.
     */
    fun deleteNote(id: Long): Boolean =
        writableDatabase.delete("notes", "id = ?", arrayOf(id.toString())) > 0
}
