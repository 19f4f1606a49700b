package az.qiyuan.os

import android.content.Context
import android.content.SharedPreferences

/** Настройки приложения в файле "qiyuan_os"; QoQiyuanApp пишет значения жестов по умолчанию. */
object QoPrefs {
    private const val FILE = "qiyuan_os"

    fun get(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun getString(ctx: Context, key: String): String? = get(ctx).getString(key, null)
    fun setString(ctx: Context, key: String, value: String) = get(ctx).edit().putString(key, value).apply()
    fun clear(ctx: Context, key: String) = get(ctx).edit().remove(key).apply()
    fun getInt(ctx: Context, key: String, def: Int): Int = get(ctx).getInt(key, def)
    fun set(ctx: Context, key: String, value: Boolean) = get(ctx).edit().putBoolean(key, value).apply()

    private fun flag(ctx: Context, key: String, def: Boolean) = get(ctx).getBoolean(key, def)

    fun gestures(ctx: Context) = flag(ctx, "gestures_enabled", true)
    fun gestureSettingEnabled(ctx: Context, key: String) = flag(ctx, key, true)
    fun gestBack(ctx: Context) = gestureSettingEnabled(ctx, "gest_back")
    fun gestRecents(ctx: Context) = gestureSettingEnabled(ctx, "gest_recents")
    fun gestSwitch(ctx: Context) = gestureSettingEnabled(ctx, "gest_switch")
    fun gestHome(ctx: Context) = gestureSettingEnabled(ctx, "gest_home")
    fun gestThrow(ctx: Context) = gestureSettingEnabled(ctx, "gest_throw")
    fun gestPilfer(ctx: Context) = flag(ctx, "gest_pilfer", false)
    fun winPanel(ctx: Context) = flag(ctx, "win_panel", true)

    /** Мастер-переключатель включён и хотя бы один жест или панель окон включены. */
    fun gesturesActive(ctx: Context) = gestures(ctx) &&
            (gestBack(ctx) || gestRecents(ctx) || gestSwitch(ctx) || gestHome(ctx) || gestThrow(ctx) || winPanel(ctx))

    fun winHold(ctx: Context) = flag(ctx, "win_hold", false)

    /** Доля левого окна в процентах, 25..75. */
    fun winRatio(ctx: Context) = getInt(ctx, "win_ratio", QoPresets.RATIO_DEFAULT).coerceIn(QoPresets.RATIO_MIN, QoPresets.RATIO_MAX)

    fun voice(ctx: Context) = flag(ctx, "voice_enabled", false)
    fun voiceButton(ctx: Context) = flag(ctx, "voice_button", false)
    fun voiceFreeMic(ctx: Context) = flag(ctx, "voice_free_mic", false)

    fun keyboardEnabled(ctx: Context) = flag(ctx, "keyboard_enabled", false)
    fun keyboardOnlyMode(ctx: Context) = flag(ctx, "keyboard_only_mode", false)
    fun disableOtherKeyboards(ctx: Context) = flag(ctx, "disable_other_keyboards", false)
    fun externalInstallsAllowed(ctx: Context) = flag(ctx, "external_installs_allowed", false)
}
