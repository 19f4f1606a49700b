package az.qiyuan.os

import android.content.Context

/**
 * A pack's string table: `<target>.tsv` under QoLanguagePacks.stringsDir, one resource a line
 * with its name, Chinese, English and translated text separated by tabs.
 */
object QoPackStrings {

    enum class Kind { RUSSIAN, CHINESE, OTHER }

    /** One resource; [ru] is the pack's translated text, whatever the pack language. */
    data class Row(val name: String, val zh: String, val en: String, val ru: String, val kind: Kind)

    /** The target's table for the selected pack language; empty when the build has none. */
    fun load(ctx: Context, target: String): List<Row> = runCatching {
        val path = QoLanguagePacks.stringsDir(ctx, QoLanguagePacks.currentLang(ctx)) + "$target.tsv"
        ctx.assets.open(path).bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() }.map {
                val (name, zh, en, ru) = it.split('\t')
                Row(name, zh, en, ru, kindOf(ru))
            }.toList()
        }
    }.onFailure { QoAppLog.warn("Languages", "No string table for $target", it) }.getOrDefault(emptyList())

    /** The RUSSIAN, OTHER and CHINESE counts, in that order. */
    fun stats(rows: List<Row>): Triple<Int, Int, Int> =
        Triple(rows.count { it.kind == Kind.RUSSIAN }, rows.count { it.kind == Kind.OTHER },
            rows.count { it.kind == Kind.CHINESE })

    /** Han characters make a text Chinese, else Cyrillic makes it Russian. */
    private fun kindOf(text: String): Kind {
        val scripts = text.codePoints().toArray().map { Character.UnicodeScript.of(it) }
        return when {
            Character.UnicodeScript.HAN in scripts -> Kind.CHINESE
            Character.UnicodeScript.CYRILLIC in scripts -> Kind.RUSSIAN
            else -> Kind.OTHER
        }
    }
}
