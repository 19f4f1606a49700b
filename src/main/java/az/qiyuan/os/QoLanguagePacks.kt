package az.qiyuan.os

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.LocaleList
import android.provider.Settings

import java.util.Locale

import org.json.JSONObject

/**
 * Language packs from the `lang/` folder. Each source language (az, ru, tr)
 * has its own manifest of packs: target app, overlay package, asset and label.
 */
object QoLanguagePacks {

    const val RU = "ru-RU"
    const val EN = "en-US"

    /**
     * The three source languages whose packs ship in the APK, each with its own
     * manifest and string files.
     */
    @JvmField
    val LANGS = arrayOf("az", "ru", "tr")

    @Volatile private var langNow = "ru"

    /**
     * A plain HashMap with no locking: concurrent first reads for the same key may both parse the
     * manifest, and the later write wins.
     */
    private val caches = HashMap<String, List<Pack>>()

    /**
     * Bundled lang/ assets are organised per car platform — q07/ or a06/.
     * The detected model picks the set.
     */
    @JvmStatic
    fun modelDirectory(ctx: Context): String {
        // Any model other than Q07, including an unknown one, uses the a06 assets.
        val q = QoCarModel.current(ctx).let { it == QoCarModel.Q07 } // A06 returned as fallback
        return if (q) "q07" else "a06"
    }

    @JvmStatic
    fun manifestOf(ctx: Context, l: String): String =
        "lang/${modelDirectory(ctx)}/$l/manifest.json"
    @JvmStatic
    fun stringsDir(ctx: Context, l: String): String =
        "lang/${modelDirectory(ctx)}/$l/strings/"

    /** The language a package belongs to, e.g. `az.lang.…`. */
    @JvmStatic
    fun langOf(pkg: String): String? =
        LANGS.firstOrNull { pkg.startsWith("$it.lang.") }

    /** The selected language; defaults to Russian when none is saved. */
    fun currentLang(ctx: Context): String {
        val v = QoPrefs.getString(ctx, "pack_lang")
        // An unknown or missing saved value falls back to "ru". Every read also refreshes langNow,
        // so lang() follows the last currentLang call.
        val lang = LANGS.firstOrNull { it == v } ?: "ru"
        langNow = lang
        return lang
    }

    /** Switch the active language; its packs can then be applied. */
    fun setCurrentLang(ctx: Context, l: String) {
        // The value is not checked against LANGS here. An unknown tag written now reads back as
        // "ru" through currentLang.
        langNow = l
        QoPrefs.setString(ctx, "pack_lang", l)
    }

    /** The active source language, safe to read on the UI thread. */
    @JvmStatic
    fun lang(): String = langNow

    /**
     * Which source language is actually installed right now — the one whose
     * enabled-overlay count is highest. Null if nothing is on.
     */
    fun activeLang(ctx: Context): String? =
        LANGS.maxByOrNull { countOn(ctx, applicable(ctx, it)) }
            ?.takeIf { countOn(ctx, applicable(ctx, it)) > 0 }

    /**
     * Disable every other language's installed, enabled overlays; if [user]
     * is given, only those whose target is that package.
     */
    fun disableOtherLangs(ctx: Context, active: String?, user: String?) {
        for (l in LANGS) {
            if (l == active) continue
            for (p in packs(ctx, l)) {
                // A null user means every target; otherwise only packs for that one app are
                // touched.
                if (user != null && user != p.target) continue
                // Only installed overlays are queried for their enabled state, so packs missing
                // from the device are skipped silently.
                if (QoOverlays.info(p.overlay) != null &&
                    QoOverlays.isEnabled(p.overlay)
                ) QoOverlays.setEnabled(p.overlay, false)
            }
        }
    }

    /** Every pack for every language. */
    fun allPacks(ctx: Context): List<Pack> =
        LANGS.flatMap { packs(ctx, it) }

    /** All packs in the build for the active language — for the desktop. */
    fun packs(ctx: Context): List<Pack> = packs(ctx, currentLang(ctx))

    /** All packs in the build for a language. */
    fun packs(ctx: Context, lang: String): List<Pack> {
        // The cache key includes the model directory, so a model change after the first read does
        // not serve another platform's manifest.
        val cacheKey = "${modelDirectory(ctx)}:$lang"
        // A manifest that fails to parse is cached as an empty or partial list, and it is not read
        // again until the process restarts.
        caches[cacheKey]?.let { return it }
        val result = mutableListOf<Pack>()
        runCatching {
            val json = ctx.assets.open(manifestOf(ctx, lang))
                .bufferedReader().use { it.readText() }
            val arr = JSONObject(json).getJSONArray("packs")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val target = o.getString("target")
                // SystemUI packs are skipped.
                if ("com.android.systemui" == target) continue
                result += Pack(
                    target = target,
                    overlay = o.getString("overlay"),
                    asset = o.getString("asset"),
                    label = QoLocalization.fromRussian(o.optString("label", o.getString("target"))),
                    translated = o.optBoolean("translated", false),
                    count = o.optInt("count", 0),
                )
            }
        }.onFailure { QoAppLog.warn("Languages", "Could not read the pack manifest", it) }
        // Translated packs first, then the rest, each by label.
        val order = compareBy<Pack>({ !it.translated }, { it.label })
        // The tie-break only runs when both keys are equal, which also means equal labels, so it
        // always yields 0; the order is effectively untranslated-last, then label.
        result.sortWith { a, b -> order.compare(a, b).takeIf { it != 0 } ?: a.label.compareTo(b.label) }
        caches[cacheKey] = result
        return result
    }

    /** Packs relevant for this car — only apps actually present. */
    fun applicable(ctx: Context): List<Pack> = applicable(ctx, currentLang(ctx))

    fun applicable(ctx: Context, lang: String): List<Pack> =
        packs(ctx, lang).filter { QoInstaller.isInstalled(ctx, it.target) }

    /** Whether the pack's overlay is enabled (the desktop marker). */
    fun isOn(p: Pack): Boolean = QoOverlays.isEnabled(p.overlay)

    /**
     * How many of the given packs are currently enabled.
     * Pass an already-computed [list] when the caller also needs it.
     */
    fun countOn(ctx: Context, list: List<Pack> = applicable(ctx)): Int =
        list.count { isOn(it) }

    /** The system's current locale as a tag. */
    fun systemLocale(): String = try {
        // This falls back to Locale.getDefault if LocaleList is unavailable or empty, where get(0)
        // throws.
        LocaleList.getDefault().get(0).toLanguageTag()
    } catch (_: Throwable) {
        Locale.getDefault().toLanguageTag()
    }

    /** Whether the system is already on Russian. */
    fun isRussian(): Boolean = systemLocale().startsWith("ru")

    /**
     * Switch the whole system language.
     *
     * Tries LocaleManager, then ActivityManager.updatePersistentConfiguration(),
     * and verifies the result against persist.sys.locale. If the property did
     * not take, it is written directly.
     */
    fun setSystemLocale(ctx: Context, tag: String): Boolean {
        val before = systemLocale()
        // Remember the language the user came from, so switching back restores it.
        // Only when none is saved yet and the current one is not Russian.
        if (QoPrefs.getString(ctx, "rus_prev_locale") == null && !before.startsWith("ru")) {
            QoPrefs.setString(ctx, "rus_prev_locale", before)
            QoDebugLog.add("Previous language saved: $before")
        }
        val locales = LocaleList.forLanguageTags(tag)

        // ok reflects only the two API calls. A direct property write below does not change the
        // return value.
        var ok = viaLocaleManager(ctx, locales)
        QoDebugLog.add("Language $before -> $tag: LocaleManager=${if (ok) "ok" else "failed"}")
        if (!ok) {
            ok = viaActivityManager(locales)
            QoDebugLog.add("  updatePersistentConfiguration=${if (ok) "ok" else "failed"}")
        }

        // If the property did not take, try once more, then write it directly.
        if (QoSysProps.get(LOCALE_PROP) != tag) {
            viaActivityManager(locales) // once more
            if (QoSysProps.get(LOCALE_PROP) != tag) {
                QoSysProps.set(LOCALE_PROP, tag)
            }
        }

        // And mirror it to the Settings DB (system_locales).
        try {
            Settings.System.putString(ctx.contentResolver, "system_locales", tag)
        } catch (t: Throwable) {
            QoAppLog.warn("Languages", "Could not write system_locales", t)
            QoDebugLog.fail("Could not write system_locales: ${t.javaClass.simpleName}")
        }

        // The property is re-read after the Settings write, so the log reports the final state,
        // whichever path set it.
        val now = QoSysProps.get(LOCALE_PROP)
        if (now == tag)
            QoDebugLog.ok("Language $tag applied; property is set and will persist after reboot")
        else
            QoDebugLog.fail("Language applied, but persist.sys.locale is '$now'; the previous value will return after reboot")
        return ok
    }

    /**
     * The "Russian mode" state — the saved flag, or the system already on Russian.
     */
    fun russianMode(ctx: Context): Boolean =
        QoPrefs.get(ctx).getBoolean("rus_mode", false) || isRussian()

    /**
     * Installed apps with screens and built-in Russian resources that none of
     * our packs target; system and vendor packages are skipped.
     */
    fun nativeRussianApps(ctx: Context): List<String> {
        val pm = ctx.packageManager
        val ours = packs(ctx).map { it.target }.toSet()
        val result = mutableListOf<String>()
        runCatching {
            for (info in pm.getInstalledPackages(0)) {
                val p = info.packageName
                if (p in ours || p == ctx.packageName) continue
                if (p.startsWith("ru.lang.") || p == "android" ||
                    p == "com.android.systemui") continue
                // Vendor apps are handled separately.
                if (VENDOR.any { p.startsWith(it) }) continue
                runCatching {
                    val full = pm.getPackageInfo(p, PackageManager.GET_ACTIVITIES)
                    // Apps with no activities are skipped because they have no screens on which a
                    // per-app locale would show.
                    if ((full.activities?.size ?: 0) == 0) return@runCatching
                    // If the resources can't be read, the app is kept.
                    val hasRu = runCatching {
                        pm.getResourcesForApplication(p).assets.locales.any { it.startsWith("ru") }
                    }.getOrDefault(true)
                    if (hasRu) result += p
                }
            }
        }.onFailure { QoAppLog.warn("Languages", "Could not read the package list", it) }
        return result
    }

    /**
     * Vendor apps that have activities, so a forced English pin has something
     * to act on.
     */
    fun vendorEnglishApps(ctx: Context): List<String> {
        val pm = ctx.packageManager
        val result = mutableListOf<String>()
        runCatching {
            for (info in pm.getInstalledPackages(0)) {
                val p = info.packageName
                // Matching is by prefix, so "com.ca." needs its trailing dot to avoid catching
                // every com.ca… package.
                if (VENDOR.none { p.startsWith(it) }) continue
                runCatching {
                    val full = pm.getPackageInfo(p, PackageManager.GET_ACTIVITIES)
                    if ((full.activities?.size ?: 0) > 0) result += p
                }
            }
        }.onFailure { QoAppLog.warn("Languages", "Could not read the package list", it) }
        return result
    }

    /** Vendors whose apps we track separately from Russian-mode assign. */
    private val VENDOR = listOf("com.incall", "com.changan", "com.ca.", "com.vecentek", "com.tinnove")

    /**
     * Assign Russian to the apps with built-in Russian, or, when off, clear the
     * assignment from the apps remembered last time. The list is remembered,
     * so switching back clears exactly what we assigned.
     */
    fun spreadRussian(ctx: Context, on: Boolean, onStep: (String) -> Unit = {}): Int {
        val apps = if (on) nativeRussianApps(ctx) else spreadList(ctx)
        // When assigning, first clear the locale from apps assigned last time
        // that are no longer in the list.
        if (on) {
            // Stale entries are cleared before the new assignment, so an app that dropped out of
            // the list does not keep ru-RU.
            val previous = spreadList(ctx).filterNot { it in apps }
            if (previous.isNotEmpty()) {
                QoDebugLog.add("Removing the language from ${previous.size} apps no longer in the list")
                // An empty tag clears the per-app locale; the same convention is used when
                // switching off.
                previous.forEach { QoActions.setAppLocales(ctx, it, "") }
            }
        }
        if (apps.isEmpty()) {
            QoDebugLog.add(if (on) "No apps with built-in Russian were found" else "No language assignment was active")
            return 0
        }
        QoDebugLog.add("${if (on) "Assigning Russian" else "Removing language assignment"}: ${apps.size} apps")
        var ok = 0
        apps.forEachIndexed { i, app ->
            onStep("${QoLocalization.t("app_language")}${i + 1}${QoLocalization.t("of")}${apps.size}")
            if (QoActions.setAppLocales(ctx, app, if (on) RU else "")) ok++
        }
        // The saved list is replaced even when some calls failed, so failed apps are still
        // recorded and cleared next time. Off always empties it.
        QoPrefs.setString(ctx, "rus_spread", if (on) apps.joinToString(",") else "")
        QoDebugLog.ok("${if (on) "Russian assigned" else "Language assignment removed"}: $ok of ${apps.size}")
        return ok
    }

    /** The packages assigned Russian last time — for clearing. */
    fun spreadList(ctx: Context): List<String> =
        QoPrefs.getString(ctx, "rus_spread").orEmpty().split(',').filter { it.isNotBlank() }

    /**
     * Independently of Russian mode: pin English on every vendor app with
     * screens. "Off" clears exactly what we pinned, touching nothing else.
     */
    fun pinVendorEnglish(ctx: Context, on: Boolean, onStep: (String) -> Unit = {}): Int {
        val apps = if (on) vendorEnglishApps(ctx) else vendorPinList(ctx)
        if (on) {
            val stale = vendorPinList(ctx).filterNot { it in apps }
            if (stale.isNotEmpty()) {
                QoDebugLog.add("Removing en-US from ${stale.size} vendor apps no longer in the list")
                stale.forEach { QoActions.setAppLocales(ctx, it, "") }
            }
        }
        if (apps.isEmpty()) {
            QoDebugLog.add(if (on) "No vendor apps with screens were found" else "No en-US pin was active")
            return 0
        }
        QoDebugLog.add("${if (on) "Pinning en-US" else "Removing en-US pin"}: ${apps.size} vendor apps")
        var ok = 0
        apps.forEachIndexed { i, app ->
            onStep("${QoLocalization.t("app_locale")}${i + 1}${QoLocalization.t("of")}${apps.size}")
            if (QoActions.setAppLocales(ctx, app, if (on) EN else "")) ok++
        }
        QoPrefs.setString(ctx, "rus_vendor_en", if (on) apps.joinToString(",") else "")
        QoDebugLog.ok("${if (on) "en-US pinned" else "Pin removed"}: $ok of ${apps.size}")
        return ok
    }

    /** The vendor packages pinned to English last time — for clearing. */
    fun vendorPinList(ctx: Context): List<String> =
        QoPrefs.getString(ctx, "rus_vendor_en").orEmpty().split(',').filter { it.isNotBlank() }

    private const val LOCALE_PROP = "persist.sys.locale"

    /**
     * Turn "Russian mode" on or off in one step — the system language and the
     * per-app assignment.
     */
    fun setRussianMode(ctx: Context, on: Boolean, onStep: (String) -> Unit = {}): Boolean {
        onStep(QoLocalization.t(if (on) "setting_the_system_language" else "restoring_the_system_language"))
        // On: the system goes to en-US. Off: back to the language saved before.
        val target = if (on) EN else previousLocale(ctx)
        val ok = setSystemLocale(ctx, target)
        // Russian is assigned to apps only when turning on with Russian selected;
        // otherwise the earlier assignment is cleared.
        spreadRussian(ctx, on && "ru" == currentLang(ctx), onStep)
        QoPrefs.get(ctx).edit().putBoolean("rus_mode", on).apply()
        return ok
    }

    /** The language to restore when leaving system Russian; English if unknown. */
    fun previousLocale(ctx: Context): String =
        QoPrefs.getString(ctx, "rus_prev_locale") ?: EN

    /** LocaleManager.setSystemLocales(LocaleList), via reflection. */
    private fun viaLocaleManager(ctx: Context, list: LocaleList): Boolean = runCatching {
        // Reflection lets the same APK run where LocaleManager or setSystemLocales is absent;
        // failure just returns false.
        val lm = ctx.getSystemService(Class.forName("android.app.LocaleManager"))
        lm!!.javaClass.getMethod("setSystemLocales", LocaleList::class.java).invoke(lm, list)
        true
    }.onFailure { QoAppLog.warn("Languages", "setSystemLocales is unavailable", it) }.getOrDefault(false)

    /** ActivityManager.updatePersistentConfiguration — persists the choice. */
    private fun viaActivityManager(list: LocaleList): Boolean = runCatching {
        val amClass = Class.forName("android.app.ActivityManagerNative")
        val am = amClass.getMethod("getDefault").invoke(null)
        val cfg = am.javaClass.getMethod("getConfiguration").invoke(am) as Configuration
        cfg.setLocales(list)
        // userSetLocale marks the change as user-chosen, so the configuration is persisted rather
        // than treated as a default.
        cfg.javaClass.getField("userSetLocale").setBoolean(cfg, true)
        am.javaClass.getMethod("updatePersistentConfiguration", Configuration::class.java)
            .invoke(am, cfg)
        true
    }.onFailure { QoAppLog.warn("Languages", "updatePersistentConfiguration failed", it) }.getOrDefault(false)

    /**
     * Installs and enables one pack. An installed old pack is disabled and
     * uninstalled first. Returns an error message, or null on success.
     */
    fun apply(ctx: Context, p: Pack): String? {
        val wasInstalled = QoOverlays.info(p.overlay) != null
        // An existing pack is removed first so that the new asset replaces it. An uninstall error
        // is logged but installation still proceeds.
        if (wasInstalled) {
            QoDebugLog.add("${p.label}: removing old pack ${p.overlay} before installing the new one")
            QoOverlays.setEnabled(p.overlay, false)
            val removeErr = QoInstaller.uninstallBlocking(ctx, p.overlay)
            if (removeErr != null)
                QoDebugLog.fail("${p.label}: could not remove old pack ($removeErr); installing over it")
        } else {
            QoDebugLog.add("${p.label}: installing pack ${p.overlay}")
        }
        QoInstaller.installAssetBlocking(ctx, p.asset)?.let { err ->
            QoDebugLog.fail("${p.label}: pack installation failed — $err")
            return err
        }
        // Enabling happens only after a successful install; an install error returns before the
        // overlay is touched.
        val ok = QoOverlays.setEnabled(p.overlay, true)
        if (ok) {
            QoDebugLog.ok("${p.label}: pack enabled (${p.count} strings, ${if (p.translated) "translated" else "English"})")
        } else {
            QoDebugLog.fail("${p.label}: overlay could not be enabled")
        }
        return if (!ok) "оверлей не включился" else null
    }

    /**
     * Switches the pack off but keeps the APK installed.
     * Returns success.
     */
    fun revert(ctx: Context, p: Pack): Boolean {
        val ok = QoOverlays.setEnabled(p.overlay, false)
        if (ok)
            QoDebugLog.ok("${p.label}: pack disabled")
        else
            QoDebugLog.fail("${p.label}: could not be disabled")
        return ok
    }

    /**
     * Fully removes the pack (uninstall). Used by the full rollback.
     */
    fun remove(ctx: Context, p: Pack): Boolean {
        // A pack that is not installed already counts as removed.
        if (QoOverlays.info(p.overlay) == null) return true
        QoOverlays.setEnabled(p.overlay, false)
        val err = QoInstaller.uninstallBlocking(ctx, p.overlay)
        if (err == null)
            QoDebugLog.ok("${p.label}: pack removed")
        else
            QoDebugLog.fail("${p.label}: could not be removed — $err")
        return err == null
    }

    /**
     * Finds our packs installed from an older version — their names are no
     * longer in the manifest. Removes them; returns the count.
     */
    fun purgeStale(ctx: Context, onStep: (String) -> Unit = {}): Int {
        val known = allPacks(ctx).map { it.overlay }.toSet()
        val stale = runCatching {
            ctx.packageManager.getInstalledPackages(0)
                .map { it.packageName }
                .filter { langOf(it) != null && it !in known }
        }.onFailure { QoAppLog.warn("Languages", "Could not read the package list", it) }.getOrDefault(emptyList())
        if (stale.isEmpty()) return 0
        QoDebugLog.add("Packs from an older version: ${stale.size}")
        var removed = 0
        for (pkg in stale) {
            onStep(QoLocalization.t("removing_old_pack") + pkg)
            // The overlay is disabled before uninstalling so it is not left live if the uninstall
            // fails.
            QoOverlays.setEnabled(pkg, false)
            val err = QoInstaller.uninstallBlocking(ctx, pkg)
            if (err == null) {
                removed++
                QoDebugLog.ok("$pkg: old pack removed")
            } else {
                QoDebugLog.fail("$pkg: could not be removed — $err")
            }
        }
        return removed
    }

    /**
     * Verifies delivery after applying: up to 8 checks, 2.5 s apart, that
     * installed overlays stay enabled; any that turned off are turned back on.
     * Stops after two quiet checks in a row; worst case about 20 seconds.
     */
    private fun settleOverlays(ctx: Context, packs: List<Pack>) {
        var quietRounds = 0
        // For example, if the first two checks are quiet, the loop exits after 2 × 2.5 s = 5 s.
        // The maximum is 8 × 2.5 s = 20 s.
        repeat(8) {
            try { Thread.sleep(2500) } catch (_: InterruptedException) {
                Thread.currentThread().interrupt(); return
            }
            var off = 0
            var restored = 0
            for (p in packs) {
                if (QoOverlays.info(p.overlay) == null) continue          // not installed
                if (!QoOverlays.isEnabled(p.overlay)) {
                    off++
                    if (QoOverlays.setEnabled(p.overlay, true)) restored++
                }
            }
            QoDebugLog.add("overlays check ${it + 1}: $off were off, $restored re-enabled")
            // Any round that finds an overlay off resets the count, so two consecutive clean
            // rounds are needed.
            quietRounds = if (off == 0) quietRounds + 1 else 0
            if (quietRounds >= 2) return                                   // stable for ~5s
        }
    }

    fun applyAll(ctx: Context, onStep: (String) -> Unit): Pair<Int, List<String>> {
        val errors = mutableListOf<String>()
        // Stale packs are purged before the list is built, so the old and the new package never
        // both stay installed.
        purgeStale(ctx, onStep)
        val list = applicable(ctx)
        // The chosen language is the only one that should be live.
        disableOtherLangs(ctx, currentLang(ctx), null)
        QoDebugLog.add("=== Localization: ${list.size} packs to install ===")
        var ok = 0
        list.forEachIndexed { i, p ->
            onStep("${QoLocalization.t("package")}${i + 1}${QoLocalization.t("of")}${list.size}: ${p.label}")
            val err = apply(ctx, p)
            if (err == null) ok++ else errors += "${p.label}: $err"
        }
        // The same click turns Russian mode on.
        if (!setRussianMode(ctx, true, onStep)) errors += "язык системы не переключился"
        // After installing, some overlays may turn off by themselves.
        settleOverlays(ctx, list)
        QoDebugLog.add("=== Finished: $ok of ${list.size}, errors: ${errors.size} ===")
        return ok to errors
    }

    /**
     * Restores the stock interface: turns off our overlays for every language,
     * uninstalling them when [uninstall] is set, and leaves Russian mode.
     */
    fun revertAll(ctx: Context, uninstall: Boolean,
                  onStep: (String) -> Unit): Int {
        // Roll back every language, not just the active one.
        val list = LANGS.flatMap { applicable(ctx, it) }
        QoDebugLog.add("=== Rollback: ${list.size} packs, uninstall=$uninstall ===")
        var ok = 0
        list.forEachIndexed { i, p ->
            onStep("${QoLocalization.t("rollback")}${i + 1}${QoLocalization.t("of")}${list.size}: ${p.label}")
            if (if (uninstall) remove(ctx, p) else revert(ctx, p)) ok++
        }
        // Rollback also turns Russian mode off.
        setRussianMode(ctx, false, onStep)
        QoDebugLog.add("=== Rollback complete: $ok of ${list.size} ===")
        return ok
    }

    /** Debug report. */
    fun diagnostics(ctx: Context): String {
        val list = applicable(ctx)
        val installed = list.count { QoOverlays.info(it.overlay) != null }
        return buildString {
            appendLine("QiyuanOS ${QoBuildInfo.INSTANCE.getVersion()}")
            appendLine("Build: ${QoSysProps.get("ro.build.display.id")}")
            appendLine("Model: ${QoSysProps.get("ro.product.model")}")
            appendLine("uid: ${android.os.Process.myUid()}  user: " +
                runCatching { Class.forName("android.os.UserHandle")
                    .getMethod("myUserId").invoke(null) }.getOrDefault("?"))
            appendLine("Russian mode: ${if (russianMode(ctx)) "on" else "off"}")
            appendLine("System language: ${systemLocale()}")
            appendLine("Apps assigned Russian: ${spreadList(ctx).size}")
            appendLine("persist.sys.locale: ${QoSysProps.get(LOCALE_PROP)}")
            appendLine("Previous system language: ${QoPrefs.getString(ctx, "rus_prev_locale") ?: "not saved"}")
            appendLine("Packs in build: ${packs(ctx).size}, applicable to this car: ${list.size}")
            appendLine("Installed: $installed, enabled: ${countOn(ctx, list)}")
            appendLine("CAEDC disabled: ${QoActions.externalInstallPermissionActive()}")
        }
    }

    data class Pack(
        val target: String,
        val overlay: String,
        val asset: String,
        val label: String,
        val translated: Boolean,
        val count: Int
    )
}
