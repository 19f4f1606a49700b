/*
 * Keeps a timestamped in-memory debug log capped at 400 lines, mirrors each entry to QoAppLog, and
 * can write it to a text file. ok and fail route through add with a mark, text and tail read the
 * log, and save writes a header plus text(). Every method touching the list is synchronized on the
 * object.
 */
package az.qiyuan.os

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object QoDebugLog {
    private val lines = ArrayList<String>()
    private val stamp = SimpleDateFormat("HH:mm:ss", Locale.US)
    private const val LIMIT = 400

    @Synchronized
    fun add(msg: String) {
        lines.add("${stamp.format(Date())}  $msg")
        // Oldest entries go first, so the 401st add drops line one and keeps 400.
        while (lines.size > LIMIT) lines.removeAt(0)
        QoAppLog.info("DebugLog", msg)
    }

    @Synchronized fun ok(msg: String)   = add("✓ $msg")
    @Synchronized fun fail(msg: String) = add("✗ $msg")
    /**
     * Leaves the notice as the only entry, so isEmpty is false afterwards.
     */
    @Synchronized fun clear() { lines.clear(); add("Log cleared") }
    @Synchronized fun text(): String = lines.joinToString("\n")
    @Synchronized fun tail(n: Int): String =
        if (lines.size <= n) lines.joinToString("\n")
        else lines.subList(lines.size - n, lines.size).joinToString("\n")
    @Synchronized fun isEmpty() = lines.isEmpty()

    // Сохранить в публичную папку Downloads, иначе в папки приложения.
    // Возвращает путь или null.
    fun save(ctx: Context, head: String): String? {
        val file = "qiyuan-os-rus-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.txt"
        val content = "$head\n\n${text()}\n"
        // Tries public Downloads, then app external files, then internal storage; a failing or
        // null lookup is skipped, and a failed write moves on to the next directory.
        for (dir in listOfNotNull(runCatching { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) }.getOrNull(),
                                   ctx.getExternalFilesDir(null), ctx.filesDir)) {
            try {
                if (!dir.exists()) dir.mkdirs()
                val f = File(dir, file)
                f.writeText(content)
                add("Log saved: ${f.absolutePath}")
                return f.absolutePath
            } catch (e: Throwable) {
                QoAppLog.warn("DebugLog", "Failed to save log to $dir", e)
            }
        }
        fail("Could not save log")
        return null
    }
}
