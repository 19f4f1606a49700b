package az.qiyuan.os

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.LocaleList
import android.provider.Settings
import android.service.voice.VoiceInteractionService
import android.view.inputmethod.InputMethodManager

/**
 * Системные действия, которые держат настройки: право установки, клавиатура каталога,
 * языки чужих приложений и микрофон штатного ассистента.
 *
 * Скрытые вызовы платформы идут через рефлексию; где платформа отказывает, действие пишет
 * предупреждение в лог и возвращает false.
 */
object QoActions {
    private const val OP_INSTALL = "android:request_install_packages"
    /** The catalog keyboard's input method id, remembered for when the catalog is not loaded. */
    private const val KEYBOARD_ID = "keyboard_ime_id"
    /** The enabled input methods as they were before keyboard-only mode, restored when it ends. */
    private const val ONLY_SAVED = "keyboard_only_saved"
    /** The other keyboards' components this app disabled, enabled again when the switch is off. */
    private const val OTHERS_SAVED = "keyboard_others_disabled"

    /** The application, for callers that pass no context. */
    private fun app(): Context = Class.forName("android.app.ActivityThread")
        .getMethod("currentApplication").invoke(null) as Context

    /** Sets an app-op for another app; setMode is a system API, hidden from apps. */
    private fun setOp(ctx: Context, op: String, pkg: String, mode: Int): Boolean = runCatching {
        val uid = ctx.packageManager.getApplicationInfo(pkg, 0).uid
        val ops = ctx.getSystemService(AppOpsManager::class.java)
        AppOpsManager::class.java.getMethod("setMode", String::class.java, Int::class.java,
            String::class.java, Int::class.java).invoke(ops, op, uid, pkg, mode)
        true
    }.onFailure { QoAppLog.warn("Actions", "setMode $op $pkg failed", it) }.getOrDefault(false)

    /** Lets the app install packages (the install-packages app-op). */
    fun grantInstaller(pkg: String): Boolean = runCatching { setOp(app(), OP_INSTALL, pkg, AppOpsManager.MODE_ALLOWED) }
        .onFailure { QoAppLog.warn("Actions", "no application for $pkg", it) }.getOrDefault(false)

    /**
     * Installs from other sources: every app that asks for the install permission gets the
     * app-op, written only where it is not allowed yet, since the guard service repeats this.
     */
    fun enableExternalInstalls(ctx: Context): Boolean {
        val ops = ctx.getSystemService(AppOpsManager::class.java) ?: return false
        val installers = runCatching {
            ctx.packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS).filter {
                it.requestedPermissions?.contains(android.Manifest.permission.REQUEST_INSTALL_PACKAGES) == true
            }
        }.onFailure { QoAppLog.warn("Actions", "package list failed", it) }.getOrNull() ?: return false
        var ok = true
        for (p in installers) {
            val uid = p.applicationInfo?.uid ?: continue
            @Suppress("DEPRECATION")
            if (ops.checkOpNoThrow(OP_INSTALL, uid, p.packageName) == AppOpsManager.MODE_ALLOWED) continue
            if (!setOp(ctx, OP_INSTALL, p.packageName, AppOpsManager.MODE_ALLOWED)) ok = false
        }
        return ok
    }

    /** Whether this app may install packages now. */
    fun externalInstallPermissionActive(): Boolean = runCatching { app().packageManager.canRequestPackageInstalls() }
        .getOrDefault(false)

    /**
     * The catalog keyboard's input method: one of the installed input methods that belongs to a
     * keyboard app of the catalog, or the one remembered from an earlier lookup.
     */
    private fun keyboardId(ctx: Context): String? {
        val methods = runCatching { ctx.getSystemService(InputMethodManager::class.java)?.inputMethodList.orEmpty() }
            .getOrDefault(emptyList())
        val catalog = QoCatalog.INSTANCE.apps.filter { it.keyboard }.map { it.pkg }
        val found = methods.firstOrNull { it.packageName in catalog }?.id
        val remembered = QoPrefs.getString(ctx, KEYBOARD_ID)
        if (found != null && found != remembered) QoPrefs.setString(ctx, KEYBOARD_ID, found)
        return found ?: remembered?.takeIf { id -> methods.any { it.id == id } }
    }

    /** The ids in a secure input-method list ("id;subtype:id2"). */
    private fun ids(list: String?): List<String> =
        list.orEmpty().split(':').filter { it.isNotEmpty() }.map { it.substringBefore(';') }

    /**
     * Enables the catalog keyboard and makes it the input method. Each setting is written only
     * when it differs, because the guard service's observer calls this back after every write.
     */
    fun applyKeyboard(ctx: Context): Boolean {
        val id = keyboardId(ctx) ?: return false
        val resolver = ctx.contentResolver
        return runCatching {
            val enabled = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_INPUT_METHODS)
            if (id !in ids(enabled))
                Settings.Secure.putString(resolver, Settings.Secure.ENABLED_INPUT_METHODS,
                    if (enabled.isNullOrEmpty()) id else "$enabled:$id")
            if (Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD) != id)
                Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, id)
            true
        }.onFailure { QoAppLog.warn("Actions", "input method settings failed", it) }.getOrDefault(false)
    }

    /** The catalog keyboard is held: its switch is on and it is the input method. */
    fun keyboardHeld(ctx: Context): Boolean {
        if (!QoPrefs.keyboardEnabled(ctx)) return false
        val id = keyboardId(ctx) ?: return false
        return runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) == id
        }.getOrDefault(false)
    }

    /**
     * Applies or reverts keyboard-only mode (the catalog keyboard is the only enabled input
     * method) and the disabling of the other keyboards' components, each as its switch says.
     */
    fun holdKeyboardMechanisms(ctx: Context) {
        val id = keyboardId(ctx)
        runCatching { holdOnlyKeyboard(ctx, id.takeIf { QoPrefs.keyboardOnlyMode(ctx) }) }
            .onFailure { QoAppLog.warn("Actions", "keyboard-only mode failed", it) }
        runCatching { holdOtherKeyboards(ctx, id.takeIf { QoPrefs.disableOtherKeyboards(ctx) }) }
            .onFailure { QoAppLog.warn("Actions", "other keyboards failed", it) }
    }

    /** id null: mode off (or no keyboard), so the saved list comes back. */
    private fun holdOnlyKeyboard(ctx: Context, id: String?) {
        val resolver = ctx.contentResolver
        val enabled = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_INPUT_METHODS)
        val saved = QoPrefs.getString(ctx, ONLY_SAVED)
        if (id != null) {
            if (ids(enabled) == listOf(id)) return
            if (saved == null) QoPrefs.setString(ctx, ONLY_SAVED, enabled.orEmpty())
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_INPUT_METHODS, id)
        } else if (saved != null) {
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_INPUT_METHODS, saved)
            QoPrefs.clear(ctx, ONLY_SAVED)
        }
    }

    /** id null: switch off (or no keyboard), so the components disabled here are enabled again. */
    private fun holdOtherKeyboards(ctx: Context, id: String?) {
        val pm = ctx.packageManager
        val saved = QoPrefs.getString(ctx, OTHERS_SAVED).orEmpty().split(',').filter { it.isNotEmpty() }
        if (id != null) {
            // Only components not disabled yet are written; a disabled input method also leaves the list.
            val others = ctx.getSystemService(InputMethodManager::class.java)?.inputMethodList.orEmpty()
                .filter { it.id != id }.map { it.component }
                .filter { pm.getComponentEnabledSetting(it) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED }
            val done = others.filter {
                runCatching {
                    pm.setComponentEnabledSetting(it, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP)
                }.onFailure { e -> QoAppLog.warn("Actions", "disable $it failed", e) }.isSuccess
            }.map { it.flattenToString() }
            if (done.isNotEmpty()) QoPrefs.setString(ctx, OTHERS_SAVED, (saved + done).distinct().joinToString(","))
        } else if (saved.isNotEmpty()) {
            for (name in saved) {
                val component = ComponentName.unflattenFromString(name) ?: continue
                runCatching {
                    pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                        PackageManager.DONT_KILL_APP)
                }.onFailure { QoAppLog.warn("Actions", "enable $name failed", it) }
            }
            QoPrefs.clear(ctx, OTHERS_SAVED)
        }
    }

    /** After a catalog keyboard installs: hold it as the input method and warm it up. */
    fun setupYandexKeyboard(activity: Activity) {
        QoPrefs.set(activity, "keyboard_enabled", true)
        if (applyKeyboard(activity)) QoKeyboardWarmup.run(activity, true)
    }

    /** Sets another app's languages ("" clears them); a system API, hidden from apps. */
    fun setAppLocales(ctx: Context, pkg: String, tags: String): Boolean = runCatching {
        val manager = checkNotNull(ctx.getSystemService(Context.LOCALE_SERVICE))
        manager.javaClass.getMethod("setApplicationLocales", String::class.java, LocaleList::class.java)
            .invoke(manager, pkg, LocaleList.forLanguageTags(tags))
        true
    }.onFailure { QoAppLog.warn("Actions", "setApplicationLocales $pkg failed", it) }.getOrDefault(false)

    /**
     * Frees the microphone from the stock assistant's wake word: the other apps' voice
     * interaction services lose (free) or get back (not free) the record-audio app-op.
     */
    fun freeMicrophone(ctx: Context, free: Boolean) {
        val stock = runCatching {
            ctx.packageManager.queryIntentServices(Intent(VoiceInteractionService.SERVICE_INTERFACE), 0)
                .map { it.serviceInfo.packageName }.filter { it != ctx.packageName }.distinct()
        }.getOrDefault(emptyList())
        for (pkg in stock)
            setOp(ctx, AppOpsManager.OPSTR_RECORD_AUDIO, pkg,
                if (free) AppOpsManager.MODE_IGNORED else AppOpsManager.MODE_ALLOWED)
    }
}
