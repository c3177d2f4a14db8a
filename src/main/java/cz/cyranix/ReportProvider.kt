/*
 * Shares two fixed files from the app's cache subfolder "sdileni" with other apps as read-only
 * content URIs: a plain-text report and a ZIP of snapshots. Every call first passes the URI
 * through name(), which accepts only a single path segment equal to one of the two file names.
 * openFile, getType and query then map that name to its File through fileOf. insert, update and
 * delete change nothing and return null or 0.
 */
package cz.cyranix

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/** Provider ke sdílenému hlášení a ZIPu snímků. Jen pro čtení. */
class ReportProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    private fun name(uri: Uri): String? {
        val n = uri.lastPathSegment ?: return null
        // Both checks are needed: lastPathSegment alone would also accept a nested path such as
        // /x/CyraNix-snimky.zip, so requiring exactly one segment limits access to the two URIs
        // built by uri() and zipUri().
        return if ((n != NAME && n != ZIP) || uri.pathSegments.size != 1) null else n
    }

    private fun fileOf(c: Context, n: String): File =
        if (n == ZIP) zipFile(c) else file(c)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val c = context ?: return null
        val n = name(uri)
        // Any mode other than exactly "r", such as "w" or "rw", fails the same way as an unknown
        // name, so a caller can never get a writable descriptor.
        if (n == null || mode != "r") throw FileNotFoundException()
        return ParcelFileDescriptor.open(fileOf(c, n), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = when (name(uri)) {
        NAME -> "text/plain"
        ZIP -> "application/zip"
        else -> null
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor? {
        val c = context ?: return null
        val n = name(uri) ?: return null
        val cur = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), 1)
        // The projection is ignored and one row is always returned. File.length() gives 0 for a
        // file that does not exist yet, so a query still succeeds before the report is written.
        cur.addRow(arrayOf(n, fileOf(c, n).length()))
        return cur
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private const val NAME = "CyraNix-hlaseni.txt"
        private const val ZIP = "CyraNix-snimky.zip"
        fun authority(c: Context) = "${c.packageName}.hlaseni"
        fun file(c: Context) = File(File(c.cacheDir, "sdileni"), NAME)
        fun uri(c: Context): Uri = Uri.parse("content://${authority(c)}/$NAME")
        fun zipFile(c: Context) = File(File(c.cacheDir, "sdileni"), ZIP)
        fun zipUri(c: Context): Uri = Uri.parse("content://${authority(c)}/$ZIP")
    }
}
