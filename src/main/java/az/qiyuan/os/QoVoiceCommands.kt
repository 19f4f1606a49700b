package az.qiyuan.os

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.view.KeyEvent

/**
 * The voice command library.
 *
 * 1. Normalisation first. Recognisers hear numbers as digits ("22") while people
 *    say them in words ("двадцать два"), and both have to land on the same thing.
 *    We lowercase, drop punctuation, and fold number-words into digits, so every
 *    pattern below deals with exactly one canonical form.
 *
 * 2. Each command is a labelled regex: the `id`, the `group` it is filed under,
 *    a title, the pattern it listens for, and one example all live together.
 *
 * Commands are matched against the WHOLE utterance (anchored with ^…$), so a
 * passing remark that merely contains a keyword does nothing.
 */
object QoVoiceCommands {

    private val ONES = mapOf(
        "ноль" to 0, "один" to 1, "одна" to 1, "два" to 2, "две" to 2, "три" to 3,
        "четыре" to 4, "пять" to 5, "шесть" to 6, "семь" to 7, "восемь" to 8,
        "девять" to 9, "десять" to 10, "одиннадцать" to 11, "двенадцать" to 12,
        "тринадцать" to 13, "четырнадцать" to 14, "пятнадцать" to 15,
        "шестнадцать" to 16, "семнадцать" to 17, "восемнадцать" to 18,
        "девятнадцать" to 19,
    )
    private val TENS = mapOf(
        "двадцать" to 20, "тридцать" to 30, "сорок" to 40, "пятьдесят" to 50,
        "шестьдесят" to 60, "семьдесят" to 70, "восемьдесят" to 80, "девяносто" to 90,
    )
    private val HUNDREDS = mapOf(
        "сто" to 100, "двести" to 200, "триста" to 300, "четыреста" to 400,
        "пятьсот" to 500, "шестьсот" to 600, "семьсот" to 700, "восемьсот" to 800,
        "девятьсот" to 900,
    )

    /** Outcome of one utterance: the matched command id, what to say back, and whether it ran. */
    class Result(val cmdId: String?, val say: String, val done: Boolean)

    /** A matched command: how to recognise it, where the UI files it, and what it does. */
    class Cmd(
        val id: String,
        val group: String,
        val title: String,
        val sample: String,
        val re: Regex,
        /** Runs the action. Returns the short confirmation to speak back. */
        val run: (Context, MatchResult) -> String,
    )

    // ─── Handling ──────────────────────────────────────────────────────────────

    /** Match an utterance and run the first command that claims it. */
    fun handle(ctx: Context, raw: String): Result {
        // Every pattern assumes normalized text: lowercase, single spaces, numbers as digits.
        val text = normalize(raw)
        if (text.isBlank()) return Result(null, "Пусто", false)
        // The run block returns from handle itself, so an unmatched utterance never reaches a
        // command.
        val (cmd, m) = match(text) ?: run {
            QoDebugLog.add("Voice: did not understand “$text”")
            return Result(null, "Не понял: «$text»", false)
        }
        // A throwing command is turned into a spoken failure rather than escaping to the caller.
        // This also covers dial, whose startActivity is not wrapped in its own try.
        return try {
            val say = cmd.run(ctx, m)
            QoDebugLog.ok("Voice: “$text” → ${cmd.id} · $say")
            Result(cmd.id, say, true)
        } catch (t: Throwable) {
            QoDebugLog.fail("Voice: command ${cmd.id} failed: ${t.javaClass.simpleName}: ${t.message}")
            Result(cmd.id, "Сбой команды: ${t.message}", false)
        }
    }

    /** First command whose pattern matches, in list order. */
    fun match(text: String): Pair<Cmd, MatchResult>? {
        // Order decides ties: the first pattern that matches wins. The navi_home and navi_work
        // entries must stay ahead of navi_to, fullscreen must stay ahead of close ("закрой окна"),
        // and open and close must stay last.
        for (cmd in commands) {
            // find is used, but every pattern is anchored with ^…$ on each alternative, so it acts
            // as a whole-utterance match.
            val m = cmd.re.find(text) ?: continue
            return cmd to m
        }
        return null
    }

    /** Lowercase, strip everything but letters/digits/spaces, fold words of numbers. */
    fun normalize(raw: String): String {
        // ё is folded to е before the character filter because ё lies outside the а-я range and
        // would otherwise be turned into a space, splitting the word.
        val lower = raw.lowercase().replace('ё', 'е')
        // % survives the filter so that "громкость 30%" still reaches the vol_set pattern; every
        // other run of non-letter, non-digit characters becomes one space.
        val spaced = lower.replace(Regex("[^а-я0-9%a-z]+"), " ").trim()
        // Number folding drops and re-adds separators, so whitespace is collapsed once more at the
        // end.
        return digits(spaced).replace(Regex("\\s+"), " ").trim()
    }

    /** Turn "двадцать два" → "22" anywhere in the string; a lone number word → its digit. */
    fun digits(s: String): String {
        val out = StringBuilder()
        var number = 0; var inNum = false; var lastRank = 0
        // Writes the pending number, if any, then resets the state so the next number word starts
        // from zero.
        fun flush() {
            if (inNum) {
                if (out.isNotEmpty()) out.append(' ')
                out.append(number)
            }
            number = 0; inNum = false; lastRank = 0
        }
        for (tok in s.split(" ")) {
            if (tok.isEmpty()) continue
            val rank = when { HUNDREDS.containsKey(tok) -> 3; TENS.containsKey(tok) -> 2; ONES.containsKey(tok) -> 1; else -> 0 }
            if (rank == 0) {
                flush(); if (out.isNotEmpty()) out.append(' '); out.append(tok)
            } else {
                // Equal rank also splits, so two tens words never add up into one number.
                if (rank >= lastRank) flush()   // start a new number when it doesn't compose
                // The rank check above guarantees that one of the three maps holds the token, so
                // the !! cannot fail here.
                number += HUNDREDS[tok] ?: TENS[tok] ?: ONES[tok]!!
                inNum = true; lastRank = rank
            }
        }
        // Flushes a number that ends the string, e.g. "громкость тридцать" gives "громкость 30".
        flush()
        return out.toString()
    }

    // ─── Shared helpers for commands ───────────────────────────────────────────

    private fun plain(s: String) = s.lowercase().replace('ё', 'е').trim()

    /**
     * Find an installed app by its spoken name: exact label first, then a label
     * starting with it, then one containing it, and finally a label containing
     * every word longer than two letters.
     */
    fun findApp(ctx: Context, query: String): QoAppTarget? {
        val q = plain(query)
        if (q.isEmpty()) return null
        val apps = QoWindowManager.availableApps(ctx)
        // Each tier scans the whole list before the looser tier runs, so an exact label always
        // beats a prefix or substring hit.
        apps.firstOrNull { plain(it.label) == q }?.let { return it }
        apps.firstOrNull { plain(it.label).startsWith(q) }?.let { return it }
        apps.firstOrNull { plain(it.label).contains(q) }?.let { return it }
        // The last fallback ignores words of two letters or fewer, such as prepositions, so they
        // cannot block a match.
        val words = q.split(" ").filter { it.length > 2 }
        if (words.isEmpty()) return null
        return apps.firstOrNull { app ->
            val label = plain(app.label)
            words.all { label.contains(it) }
        }
    }

    fun launch(ctx: Context, pkg: String): Boolean {
        return try {
            val intent = ctx.packageManager.getLaunchIntentForPackage(pkg) ?: return false
            // NEW_TASK is needed because ctx may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent); true
        } catch (t: Throwable) { QoDebugLog.fail("Voice: could not launch $pkg: ${t.message}"); false }
    }

    private fun audio(ctx: Context) = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // ─── The library ───────────────────────────────────────────────────────────

    const val G_SCREEN = "Экран и приложения"
    const val G_SOUND = "Звук и музыка"
    const val G_NAVI = "Навигация"
    const val G_PHONE = "Телефон"
    const val G_CLIMATE = "Климат"

    /** All command groups, in order. */
    val groups: List<String> = listOf(G_SCREEN, G_SOUND, G_NAVI, G_PHONE, G_CLIMATE)

    private const val ON = "(?:включи|включить|запусти|запустить|открой|открыть|давай|хочу)"
    private const val OFF = "(?:выключи|выключить|отключи|отключить|убери|останови)"
    /**
     * Swallows any Russian ending, so "музыку", "музыка" and "музыке" all match музык$W.
     */
    private const val W = "[а-я]*" // loose Russian word-ending tolerance

    /**
     * Matched in list order by match(); see the order rules there.
     */
    val commands: List<Cmd> = listOf(
        // ── Screen & apps ─────────────────────────────────────────────────────
        Cmd("home", G_SCREEN, "На главный экран", "домой",
            Regex("^домой$|^(?:$ON\\s+)?(?:на\\s+)?(?:главн${W}\\s+экран$W|домашн${W}\\s+экран$W|рабочий\\s+стол)\$")) { ctx, _ ->
            QoTasks.home(ctx); "Главный экран" },

        Cmd("back", G_SCREEN, "Назад", "назад",
            Regex("^(?:назад|вернись|обратно)$")) { ctx, _ ->
            if (QoTasks.back(ctx)) "Назад" else "Не получилось нажать «назад»" },

        Cmd("running", G_SCREEN, "Список запущенных", "что запущено",
            Regex("^(?:что\\s+запущено|список\\s+(?:запущенн${W}|приложени$W)|запущенн$W\\s+приложени$W|недавние)$")) { ctx, _ ->
            QoTasks.openRunningList(ctx); "Список запущенных" },

        Cmd("fullscreen", G_SCREEN, "Убрать окна", "на весь экран",
            Regex("^на\\s+весь\\s+экран$|^(?:закрой|убери|выключи)\\s+(?:все\\s+)?окна$|^разверни$W$")) { ctx, _ ->
            val n = QoWindowManager.restoreAll(ctx)
            // n is the number of windows restoreAll reported; zero means there was nothing to
            // restore.
            if (n > 0) "Окна убраны: $n" else "Наших окон нет"
        },

        // Volume: nudge, give a percentage, or mute.
        Cmd("vol_up", G_SOUND, "Громче", "громче",
            Regex("^(?:сделай\\s+)?(?:по)?громче$|^приба(?:вь|вить)\\s+(?:звук|громкост$W)$|^громкость\\s+больше$")) { ctx, _ ->
            volStep(ctx, +1) ?: "Громкостью отсюда не управлять — крутите шайбу" },
        Cmd("vol_down", G_SOUND, "Тише", "тише",
            Regex("^(?:сделай\\s+)?(?:по)?тише$|^уба(?:вь|вить)\\s+(?:звук|громкост$W)$|^громкость\\s+меньше$")) { ctx, _ ->
            volStep(ctx, -1) ?: "Громкостью отсюда не управлять — крутите шайбу" },
        Cmd("vol_set", G_SOUND, "Громкость в процентах", "громкость 30 процентов",
            Regex("^громкость\\s+(\\d{1,3})(?:\\s*(?:процент$W|%))?$")) { ctx, m ->
            val p = m.groupValues[1].toInt().coerceIn(0, 100)
            volSet(ctx, p) ?: "Громкостью отсюда не управлять — крутите шайбу" },
        Cmd("mute", G_SOUND, "Выключить звук", "выключи звук",
            Regex("^(?:$OFF\\s+звук|тишина|без\\s+звука|заглуши)$")) { ctx, _ ->
            if (volSet(ctx, 0) != null) "Звук выключен"
            else "Громкостью отсюда не управлять — крутите шайбу" },

        // ── Music ─────────────────────────────────────────────────────────────
        Cmd("play", G_SOUND, "Играть", "включи музыку",
            Regex("^(?:играй|продолжи)\$|^(?:$ON\\s+)?(?:музык$W|песн$W|трек|плеер|радио)$")) { ctx, _ ->
            media(ctx, KeyEvent.KEYCODE_MEDIA_PLAY); "Играю" },
        Cmd("pause", G_SOUND, "Пауза", "пауза",
            Regex("^(?:пауза|стоп)$|^(?:$OFF\\s+музык$W|останови(?:\\s+музык$W)?)$")) { ctx, _ ->
            media(ctx, KeyEvent.KEYCODE_MEDIA_PAUSE); "Пауза" },
        Cmd("next", G_SOUND, "Следующий трек", "следующий трек",
            Regex("^(?:следующ${W}(?:\\s+(?:трек|песн$W))?|дальше|переключи(?:\\s+(?:трек|песн$W|музык$W))?)$")) { ctx, _ ->
            media(ctx, KeyEvent.KEYCODE_MEDIA_NEXT); "Следующий трек" },
        Cmd("prev", G_SOUND, "Предыдущий трек", "предыдущий трек",
            Regex("^(?:предыдущ${W}(?:\\s+(?:трек|песн$W))?|верни\\s+(?:трек|песн$W)|сначала)$")) { ctx, _ ->
            media(ctx, KeyEvent.KEYCODE_MEDIA_PREVIOUS); "Предыдущий трек" },

        // ── Navigation ────────────────────────────────────────────────────────
        // Home and work use the navigator's own route shortcuts.
        Cmd("navi_home", G_NAVI, "Маршрут домой", "поехали домой",
            Regex("^(?:поехали|едем|маршрут|навигац${W})\\s+домой$|^домой\\s+(?:поехали|маршрут)$")) { ctx, _ ->
            if (naviShortcut(ctx, "ru.yandex.yandexmaps.action.ROUTE_TO_HOME_SHORTCUT")) "Маршрут домой"
            else "Навигатор не отвечает"
        },
        Cmd("navi_work", G_NAVI, "Маршрут на работу", "поехали на работу",
            Regex("^(?:(?:поехали|едем|маршрут|навигац${W})\\s+)?на\\s+работу$")) { ctx, _ ->
            if (naviShortcut(ctx, "ru.yandex.yandexmaps.action.ROUTE_TO_WORK_SHORTCUT")) "Маршрут на работу"
            else "Навигатор не отвечает"
        },
        // Anything else after the word is a place to search for; we hand the whole
        // phrase to the navigator's own search rather than pretending to understand it.
        Cmd("navi_to", G_NAVI, "Маршрут по адресу", "поехали на заправку",
            Regex("^(?:поехали|едем|маршрут|проложи\\s+маршрут|отвези\\s+меня|найди)(?:\\s+(?:в|на|до|к|по\\s+адресу))?\\s+(.+)$")) { ctx, m ->
            val query = m.groupValues[1].trim()
            // The pattern requires at least one character after the keyword, but trimming can
            // still leave it empty.
            if (query.isEmpty()) "Куда ехать?"
            else if (naviSearch(ctx, query)) "Ищу: $query"
            else "Навигатор не отвечает"
        },

        // ── Phone ─────────────────────────────────────────────────────────────
        // Opens the dialler rather than dialling outright.
        Cmd("call", G_PHONE, "Позвонить", "позвони",
            Regex("^(?:позвони(?:ть)?|набери|набрать|вызов|телефон)(?:\\s+(.*))?\$")) { ctx, m ->
            val number = m.groupValues[1].trim().filter { it.isDigit() }
            val opened = dial(ctx, if (number.length >= 3) number else null)
            when {
                !opened -> "Телефон не открылся"
                m.groupValues[1].trim().isEmpty() -> "Телефон"
                else -> "Телефон: ${m.groupValues[1].trim()}"
            }
        },

        // ── Climate ───────────────────────────────────────────────────────────
        Cmd("temp_up", G_CLIMATE, "Теплее", "теплее",
            Regex("^(?:по)?тепле[ей]$|^(?:мне\\s+)?холодно$|^приба(?:вь|вить)\\s+температур$W$")) { ctx, _ ->
            QoClimate.tempStep(ctx, +1) },
        Cmd("temp_down", G_CLIMATE, "Холоднее", "холоднее",
            Regex("^(?:по)?холодне[ей]$|^(?:мне\\s+)?(?:жарко|душно)$|^уба(?:вь|вить)\\s+температур$W$")) { ctx, _ ->
            QoClimate.tempStep(ctx, -1) },
        Cmd("temp_set", G_CLIMATE, "Температура в градусах", "температура 22 градуса",
            Regex("^(?:$ON\\s+)?температур$W\\s+(\\d{1,2})(?:\\s+градус$W)?\$|^(\\d{2})\\s+градус$W$")) { ctx, m ->
            val n = (m.groupValues[1].ifEmpty { m.groupValues[2] }).toIntOrNull() ?: 0
            QoClimate.tempSet(ctx, n) },
        Cmd("fan_up", G_CLIMATE, "Обдув сильнее", "обдув сильнее",
            Regex("^(?:обдув|вентилятор|поддув)\\s+(?:сильнее|больше|выше)$|^(?:сильнее|больше)\\s+обдув$W$")) { ctx, _ ->
            QoClimate.fanStep(ctx, +1) },
        Cmd("fan_down", G_CLIMATE, "Обдув слабее", "обдув слабее",
            Regex("^(?:обдув|вентилятор|поддув)\\s+(?:слабее|меньше|тише|ниже)$|^(?:слабее|меньше)\\s+обдув$W$")) { ctx, _ ->
            QoClimate.fanStep(ctx, -1) },
        Cmd("defrost_on", G_CLIMATE, "Обогрев стекла", "включи обогрев стекла",
            Regex("^стекло\\s+запотело$|^$ON\\s+(?:обогрев|обдув)\\s+(?:лобов$W\\s+)?стекл$W$")) { ctx, _ ->
            QoClimate.defrost(ctx, true) },
        Cmd("defrost_off", G_CLIMATE, "Выключить обогрев стекла", "выключи обогрев стекла",
            Regex("^$OFF\\s+(?:обогрев|обдув)\\s+(?:лобов$W\\s+)?стекл$W$")) { ctx, _ ->
            QoClimate.defrost(ctx, false) },
        Cmd("climate_open", G_CLIMATE, "Открыть климат", "климат",
            Regex("^(?:$ON\\s+)?(?:климат|кондиционер|печк$W)$")) { ctx, _ ->
            if (launch(ctx, QoClimate.APP_PKG)) "Климат" else "Приложение климата не найдено" },

        // ── General apps ──────────────────────────────────────────────────────
        // Keep these two last: they are broad and would otherwise swallow
        // more specific commands.
        Cmd("open", G_SCREEN, "Открыть приложение", "открой настройки",
            Regex("^$ON\\s+(?:приложение\\s+)?(.+)$")) { ctx, m ->
            val q = m.groupValues[1].trim()
            val target = findApp(ctx, q)
            when {
                target == null -> "Не нашёл приложение «$q»"
                launch(ctx, target.pkg) -> "Открываю ${target.label}"
                else -> "Не открылось: ${target.label}"
            }
        },
        Cmd("close", G_SCREEN, "Закрыть приложение", "закрой навигатор",
            Regex("^(?:закрой|закрыть|сними|выгрузи)\\s+(?:приложение\\s+)?(.+)$")) { ctx, m ->
            val q = m.groupValues[1].trim()
            val target = findApp(ctx, q)
            when {
                target == null -> "Не нашёл приложение «$q»"
                QoTasks.stopApp(ctx, target.pkg) -> "Закрыл ${target.label}"
                else -> "Не закрылось: ${target.label}"
            }
        },
    )

    // ─── System actions ────────────────────────────────────────────────────────

    /**
     * One volume step through the car audio service. Returns the confirmation
     * to speak, or null when the volume can't be controlled from here.
     */
    fun volStep(ctx: Context, steps: Int): String? {
        // Both values must be readable: cur < 0 or max <= 0 means the car audio route is
        // unavailable, and null tells the caller to speak its fallback.
        val cur = CarVol.get(ctx); val max = CarVol.max(ctx)
        if (cur < 0 || max <= 0) return null
        val now = CarVol.set(ctx, cur + steps)
        // The reported percentage comes from the value read back, not the requested one. With max
        // 40 and a read-back of 12 this gives 30%.
        return if (now < 0) null else "${if (steps > 0) "Громче" else "Тише"} — ${Math.round(now * 100f / max)}%"
    }

    /** Set the absolute volume as a percentage. See [volStep] for the route. */
    fun volSet(ctx: Context, percent: Int): String? {
        val max = CarVol.max(ctx)
        if (max <= 0) return null
        // A percentage is mapped onto the group's own scale: 30% of max 40 is 12.
        val wanted = Math.round(percent * max / 100f)
        val now = CarVol.set(ctx, wanted)
        return if (now < 0) null else "Громкость ${Math.round(now * 100f / max)}%"
    }

    /** Current media volume as a percentage, or 0 when it can't be read. */
    private fun volPercent(ctx: Context): Int {
        val max = CarVol.max(ctx); val cur = CarVol.get(ctx)
        return if (max > 0 && cur >= 0) Math.round(cur * 100f / max) else 0
    }

    /**
     * Reads and sets the media volume group through android.car.Car's audio
     * manager, by reflection. When the car service is absent every call misses
     * and the caller falls back.
     */
    private object CarVol {
        /**
         * These values are passed by reflection as raw ints, so they must match the platform
         * constants.
         */
        private const val USAGE_MEDIA = 1 // AudioAttributes.USAGE_MEDIA
        private const val ZONE = 0        // PRIMARY_AUDIO_ZONE
        private const val MEDIA_GROUP_FALLBACK = 2 // used when the media group can't be resolved

        private var car: Any? = null
        private var mgr: Any? = null
        /**
         * -1 means not yet resolved. Once resolved, the value is kept for the life of the process.
         */
        private var group = -1             // resolved lazily; per-usage, not fixed

        /**
         * Synchronized so that concurrent first calls create only one car connection. A null
         * createCar result is not cached, so a later call tries again.
         */
        @Synchronized
        private fun getCarAudioManager(ctx: Context): Any? {
            mgr?.let { return it }
            try {
                val carClass = Class.forName("android.car.Car")
                val createdCar = carClass.getMethod("createCar", Context::class.java)
                    .invoke(null, ctx.applicationContext)
                if (createdCar == null) return null // the service is not there
                car = createdCar
                mgr = carClass.getMethod("getCarManager", String::class.java)
                    .invoke(createdCar, "audio")
                return mgr
            } catch (t: Throwable) {
                QoDebugLog.fail("Volume: car audio is unavailable — ${t.javaClass.simpleName}")
                return null
            }
        }

        /**
         * Every argument is declared as a primitive int when looking up the method, so this only
         * suits methods whose parameters are all int.
         */
        private fun Any.intCarAudioCall(name: String, vararg args: Any): Any? {
            val types = Array<Class<*>>(args.size) { Int::class.javaPrimitiveType!! }
            return javaClass.getMethod(name, *types).invoke(this, *args)
        }

        private fun group(ctx: Context): Int {
            if (group >= 0) return group
            val m = getCarAudioManager(ctx) ?: return MEDIA_GROUP_FALLBACK
            group = try {
                (m.intCarAudioCall("getVolumeGroupIdForUsage", ZONE, USAGE_MEDIA) as Number).toInt()
            } catch (_: Throwable) { MEDIA_GROUP_FALLBACK }
            // A negative group id from the service is also replaced with the fallback group.
            if (group < 0) group = MEDIA_GROUP_FALLBACK
            return group
        }

        fun max(ctx: Context): Int {
            val m = getCarAudioManager(ctx) ?: return 0
            return try { (m.intCarAudioCall("getGroupMaxVolume", ZONE, group(ctx)) as Number).toInt() }
            catch (_: Throwable) { 0 }
        }

        fun get(ctx: Context): Int {
            val m = getCarAudioManager(ctx) ?: return -1
            return try { (m.intCarAudioCall("getGroupVolume", ZONE, group(ctx)) as Number).toInt() }
            catch (_: Throwable) { -1 }
        }

        /**
         * The value is clamped to 0..max before it is sent. The return value is the volume read
         * back afterwards, or -1 on failure, so callers report what actually took effect.
         */
        fun set(ctx: Context, value: Int): Int {
            val m = getCarAudioManager(ctx) ?: return -1
            val max = max(ctx)
            if (max <= 0) return -1
            val capped = value.coerceIn(0, max)
            val err = try {
                val t = Int::class.javaPrimitiveType!!
                // Last argument: flags (1 shows the volume UI).
                m.javaClass
                    .getMethod("setGroupVolume", t, t, t, t)
                    .invoke(m, ZONE, group(ctx), capped, 1)
                null
            } catch (t: Throwable) { t }
            if (err != null) {
                QoDebugLog.fail("Volume: setGroupVolume failed — ${err.javaClass.simpleName}")
                return -1
            }
            val now = get(ctx)
            // A mismatch is only logged; the read-back value is still returned.
            if (now != capped) QoDebugLog.fail("Volume: requested $capped, got $now")
            return now
        }
    }

    /** Sends one press (down and up) of a media key such as play, pause, next or previous. */
    fun media(ctx: Context, keyCode: Int) {
        // Sends a down and an up event, so players that act on the release still see a full press.
        val a = audio(ctx)
        val err = try {
            a.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            a.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
            null
        } catch (t: Throwable) { t }
        if (err != null) QoDebugLog.fail("Voice: media button $keyCode failed: ${err.message}")
    }

    /**
     * Fires one of the navigator's route shortcuts; if the shortcut is rejected,
     * just opens the navigator.
     */
    fun naviShortcut(ctx: Context, action: String): Boolean {
        // Both the shortcut and the fallback launch target the same navigator package. The result
        // is true when either one starts.
        return try {
            ctx.startActivity(
                Intent(action).apply {
                    setPackage("ru.yandex.yandexnavi")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            ); true
        } catch (t: Throwable) {
            QoDebugLog.add("Voice: shortcut $action was rejected (${t.javaClass.simpleName}); opening navigation app")
            launch(ctx, "ru.yandex.yandexnavi")
        }
    }

    /** Search for a place inside the navigator (the map_search deep link). */
    fun naviSearch(ctx: Context, query: String): Boolean {
        return try {
            // The query is URI-encoded so that spaces and Cyrillic text survive inside the deep
            // link.
            val uri = Uri.parse("yandexnavi://map_search?text=" + Uri.encode(query))
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, uri).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            ); true
        } catch (t: Throwable) {
            QoDebugLog.fail("Voice: navigation search failed: ${t.message}")
            launch(ctx, "ru.yandex.yandexnavi")
        }
    }

    /** Open the dialler, pre-filled with a number when one was spoken. */
    fun dial(ctx: Context, number: String?): Boolean {
        val uri = try {
            // A null number yields ACTION_DIAL with no data, which opens an empty dialler.
            number?.let { Uri.parse("tel:$it") }
        } catch (t: Throwable) {
            QoDebugLog.fail("Voice: phone app did not open: ${t.message}"); return false
        }
        ctx.startActivity(
            Intent(Intent.ACTION_DIAL, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        )
        return true
    }
}
