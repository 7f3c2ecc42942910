/*
 * Lets other apps read PDF files kept in the support folder of the app cache. openFile and query
 * both resolve the URI through target. target throws FileNotFoundException unless the last path
 * segment has the allowed form and names an existing file. getType always answers PDF, while
 * insert, update and delete change nothing and return null or 0.
 */
package com.jaltevia.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import kotlin.text.Regex

/**
 * Read-only provider for support PDF files in the app cache ("support" folder).
 *
 * Only names of the form `althea-<digits>.pdf` are served, so no other
 * filesystem path can be opened through the provider.
 */
class SupportFileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String = "application/pdf"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than exactly "r", such as "rw" or "w", is refused.
        if (mode != "r") throw FileNotFoundException()
        return ParcelFileDescriptor.open(target(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val file = target(uri)
        // With no projection, the cursor reports display name and size. Any other requested column
        // gets null, so a projection of _data and _size yields null and the file length.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns)
        cursor.addRow(
            columns.map { column ->
                when (column) {
                    OpenableColumns.SIZE -> file.length()
                    OpenableColumns.DISPLAY_NAME -> file.name
                    else -> null
                }
            }.toTypedArray(),
        )
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    private fun target(uri: Uri): File {
        val context = context ?: throw FileNotFoundException()
        val name = uri.lastPathSegment ?: throw FileNotFoundException()
        // The regex has to match the whole segment. So althea-42.pdf passes, while
        // althea-42.pdf.txt and althea-.pdf do not.
        if (!Regex("^althea-\\d+\\.pdf$").matches(name)) throw FileNotFoundException()
        val file = File(File(context.cacheDir, "support"), name)
        if (!file.exists()) throw FileNotFoundException()
        return file
    }
}
