package az.qiyuan.os

import android.os.SystemProperties

/** Системные свойства Android; чтение незаданного свойства даёт "". */
object QoSysProps {
    /**
     * The "" default makes an unset property read the same as one set to "".
     */
    fun get(name: String): String = SystemProperties.get(name, "")

    fun set(name: String, value: String) = SystemProperties.set(name, value)
}
