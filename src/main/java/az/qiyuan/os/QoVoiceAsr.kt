package az.qiyuan.os

import android.content.Context
import java.io.File
import java.lang.reflect.Constructor

/**
 * Встроенное распознавание голоса через **sherpa-onnx** — офлайн, без интернета.
 *
 * Классы sherpa-onnx используются только через рефлексию, по строковым именам:
 * в этом файле нет ни одной прямой ссылки на их типы.
 *
 * ## Чем кормится
 *
 * Положить в папку `/sdcard/QiyuanOS/voice/` (или в `voice/` папок приложения):
 *   `tokens.txt` + файлы, чьи имена НАЧИНАЮТСЯ с encoder / decoder / joiner
 *   и заканчиваются на `.onnx`; int8-варианты (`*int8*.onnx`) берутся в первую очередь.
 * Модель может лежать прямо в папке или в одной вложенной папке.
 */
object QoVoiceAsr {

    private const val PKG = "com.k2fsa.sherpa.onnx"
    const val SAMPLE_RATE = 16000

    enum class State { NO_ENGINE, NO_MODEL, READY }

    enum class Kind { ONLINE, OFFLINE }

    private var enginePresent: Boolean? = null
    private var lastError: String? = null

    fun lastError(): String? = lastError

    /** Движок собран в APK и загрузился (нет = проблема сборки, не пользователя). */
    fun engineAvailable(): Boolean {
        // The result is cached after the first call, and that includes failure. A library that
        // fails to load is never retried for the rest of the process's life.
        enginePresent?.let { return it }
        val ok = try {
            // Рефлексией, не прямой ссылкой: строка класса не даёт
            // unresolved reference на этапе компиляции.
            Class.forName("$PKG.OnlineRecognizer")
            // Finding the class is not enough on its own. The native library must also load,
            // otherwise later calls would fail inside the JNI layer.
            System.loadLibrary("sherpa-onnx-jni")
            true
        } catch (t: Throwable) {
            lastError = "${t.javaClass.simpleName}: ${t.message}"
            false
        }
        enginePresent = ok
        return ok
    }

    /** Где искать модель, по порядку. */
    fun modelRoots(ctx: Context): List<File> = listOfNotNull(
        File("/sdcard/QiyuanOS/voice"),
        ctx.getExternalFilesDir("voice"),
        File(ctx.filesDir, "voice"),
    )

    /**
     * Находит папку модели. Принимает и «папка прямо с tokens.txt», и
     * «архив распакован во вложенную папку». Ищет на один уровень вглубь.
     */
    fun modelDir(ctx: Context): File? {
        for (root in modelRoots(ctx)) {
            if (!root.isDirectory) continue
            // A model that sits directly in the root is preferred over one in a subfolder. Roots
            // are tried in the order given by modelRoots, and the first match wins.
            if (looksLikeModel(root)) return root
            // На один уровень вглубь, детерминированно (по имени)
            root.listFiles()?.sortedBy { it.name }?.forEach { child ->
                if (!child.isDirectory) return@forEach
                if (looksLikeModel(child)) return child
            }
        }
        return null
    }

    private fun looksLikeModel(dir: File): Boolean =
        File(dir, "tokens.txt").isFile &&
            pick(dir, "encoder") != null

    /** Берёт [prefix]*.onnx, предпочитая int8-варианты. */
    private fun pick(dir: File, prefix: String): File? {
        val files = dir.listFiles()?.filter {
            it.isFile && it.name.startsWith(prefix) && it.name.endsWith(".onnx")
        } ?: return null
        // sortedBy is stable, so when several files share the same int8 rank, the order from
        // listFiles decides which one is chosen. For example, encoder.onnx and encoder.int8.onnx
        // result in encoder.int8.onnx.
        return files.sortedBy { if (it.name.contains("int8")) 0 else 1 }.firstOrNull()
    }

    fun state(ctx: Context): State = when {
        // The engine is checked before the model, so NO_ENGINE is reported even when model files
        // are present.
        !engineAvailable() -> State.NO_ENGINE
        modelDir(ctx) == null -> State.NO_MODEL
        else -> State.READY
    }

    /** Понятная для не-программиста подсказка по текущему состоянию. */
    fun missing(ctx: Context): String = when (state(ctx)) {
        State.READY -> "Всё на месте"
        State.NO_ENGINE ->
            "В этой сборке нет движка sherpa-onnx (libsherpa-onnx-jni.so). " +
                "Дело в сборке APK, а не в голове: ${lastError ?: "библиотека не загрузилась"}."
        State.NO_MODEL ->
            "Нет русской модели. Положите папку модели " +
                "(tokens.txt, encoder, decoder, joiner) в /sdcard/QiyuanOS/voice/ " +
                "и вернитесь на этот экран."
    }

    // ─── Рефлексивное построение конфигов (см. шапку: без прямых ссылок) ───

    /** Самый длинный не-синтетический конструктор типа [typeName]. */
    private fun pickCtor(typeName: String): Constructor<*> {
        // Synthetic constructors are excluded because their extra marker parameter would not fit
        // the arguments produced by blank. When two constructors tie on the longest parameter
        // count, which one wins depends on the order returned by reflection.
        val ctors = Class.forName(typeName).declaredConstructors.filterNot { it.isSynthetic }
        return ctors.maxByOrNull { it.parameterTypes.size }
            ?: throw NoSuchMethodException("$typeName: нет конструктора")
    }

    /** Нулевое/пустое значение для аргумента конструктора типа [type]. */
    private fun blank(type: Class<*>): Any? = when (type) {
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        Float::class.javaPrimitiveType -> 0f
        Double::class.javaPrimitiveType -> 0.0
        Boolean::class.javaPrimitiveType -> false
        String::class.java -> ""
        // Вложенные конфиги sherpa-onnx строим тут же — рекурсивно, с пустыми полями.
        else -> if (type.name.startsWith(PKG)) build(type.name, emptyMap()) else null
    }

    /**
     * Создаёт конфиг [typeName] самым длинным конструктором с пустыми аргументами
     * (см. [blank]) и проставляет поля из [fields] через [setField].
     */
    private fun build(typeName: String, fields: Map<String, Any?>): Any {
        val ctor = pickCtor(typeName).apply { isAccessible = true }
        // Every parameter receives a placeholder value, so no constructor default is ever applied.
        // Any field that is not named in fields stays at 0, false, "", null, or a nested config
        // built empty.
        val blanks = ctor.parameterTypes.map { blank(it) }.toTypedArray()
        val obj = ctor.newInstance(*blanks)
        for ((name, value) in fields) setField(obj, name, value)
        return obj
    }

    /**
     * Проставляет поле [name] напрямую, поднимаясь по цепочке классов вверх.
     * Если поля нет ни в одном классе — только пишет об этом в лог.
     */
    private fun setField(obj: Any, name: String, value: Any?) {
        var cls: Class<*>? = obj.javaClass
        while (cls != null) {
            try {
                // The field is written directly, which skips any setter or validation the class
                // may have. A value of the wrong type throws IllegalArgumentException, and that
                // error is not caught here.
                cls.getDeclaredField(name).also { it.isAccessible = true }.set(obj, value)
                return
            } catch (_: NoSuchFieldException) {
                // Only NoSuchFieldException moves the search up to the superclass. A field missing
                // from every class is logged and then skipped, so the config keeps its placeholder
                // for that field.
                cls = cls.superclass
            }
        }
        QoDebugLog.add("Voice: ${obj.javaClass.simpleName} has no field $name")
    }

    /**
     * Находит конструктор OnlineRecognizer/OfflineRecognizer, принимающий в списке
     * аргументов объект типа [configType] (имя полное: `...OnlineRecognizerConfig`).
     * Остальные аргументы передаются как null.
     */
    private fun newRecognizer(className: String, configType: String, config: Any): Any {
        val cls = Class.forName(className)
        val cfgCls = Class.forName(configType)
        val ctor = cls.declaredConstructors
            .filterNot { it.isSynthetic }
            .firstOrNull { c -> c.parameterTypes.any { it == cfgCls } }
            ?: throw NoSuchMethodException("$className: нет конструктора с ${configType}")
        ctor.isAccessible = true
        // Only the parameter whose type equals the config class receives config. Every other
        // parameter gets null, including primitive ones, which makes newInstance throw
        // IllegalArgumentException.
        val args = ctor.parameterTypes.map { if (it == cfgCls) config else null }.toTypedArray()
        return ctor.newInstance(*args)
    }

    /** Создаёт поток распознавания через метод `createStream`. */
    fun newStream(recognizer: Any): Any? {
        val candidates = recognizer.javaClass.methods
            .filter { it.name == "createStream" && !it.isSynthetic }
        // Сначала без аргументов, иначе любой
        val m = candidates.firstOrNull { it.parameterTypes.isEmpty() }
            ?: candidates.firstOrNull() ?: return null
        m.isAccessible = true
        // String parameters receive "" and all other parameters receive null. This runs only when
        // no createStream overload without arguments exists.
        val args = m.parameterTypes.map { if (it == String::class.java) "" else null }.toTypedArray()
        return m.invoke(recognizer, *args)
    }

    // ─── Вызовы методов sherpa-onnx через рефлексию ───

    /** Вызывает публичный метод [name] с точными типами параметров [paramTypes]. */
    fun invokeMethod(target: Any, name: String, paramTypes: Array<Class<*>>, args: Array<Any?>): Any? {
        val m = target.javaClass.getMethod(name, *paramTypes)
        m.isAccessible = true
        return m.invoke(target, *args)
    }

    /**
     * Вызывает первый публичный метод [name] без аргументов (если [arg] == null)
     * или с одним аргументом [arg]. Нет такого метода — null.
     */
    fun invokeSingleArgumentMethod(target: Any, name: String, arg: Any?): Any? {
        // The first overload whose argument count matches is chosen, and the argument's type is
        // never checked. A wrong pick throws from invoke instead of returning null.
        val m = target.javaClass.methods.firstOrNull {
            it.name == name && it.parameterTypes.size == (if (arg == null) 0 else 1)
        } ?: return null
        m.isAccessible = true
        return if (arg == null) m.invoke(target) else m.invoke(target, arg)
    }

    /** Boolean-метод (isReady/isEndpoint); не Boolean или нет метода — false. */
    fun callBool(target: Any, name: String, arg: Any?): Boolean =
        (invokeSingleArgumentMethod(target, name, arg) as? Boolean) ?: false

    class Session(
        /** онлайн или офлайн — определяется при создании. */
        val kind: Kind,
        private val recognizer: Any,
        private var stream: Any,
    ) {
        private var released = false

        /** Подаёт кадр звука и, если режим потоковый, сразу декодирует всё готовое. */
        fun accept(samples: FloatArray) {
            // Every Session call after release does nothing. This prevents use of native objects
            // that have already been freed.
            if (released) return
            invokeMethod(
                stream, "acceptWaveform",
                arrayOf(FloatArray::class.java, Int::class.javaPrimitiveType!!),
                arrayOf(samples, SAMPLE_RATE),
            )
            if (kind == Kind.ONLINE) {
                // The loop decodes until the recognizer reports it is not ready, so all complete
                // frames are processed before the next chunk arrives. If isReady is missing,
                // callBool returns false and nothing gets decoded.
                while (callBool(recognizer, "isReady", stream)) {
                    invokeSingleArgumentMethod(recognizer, "decode", stream)
                }
            }
        }

        /** Потоковый распознаватель нашёл конец фразы. */
        fun endpoint(): Boolean = kind == Kind.ONLINE && !released &&
            callBool(recognizer, "isEndpoint", stream)

        /** Текущий частичный/финальный результат потока. */
        fun text(): String {
            if (released) return ""
            val r = invokeSingleArgumentMethod(recognizer, "getResult", stream) ?: return ""
            // Failures of getResult or getText both end up as "", so an empty string does not show
            // which kind of failure happened.
            return invokeMethod(r, "getText", emptyArray(), emptyArray()) as? String ?: ""
        }

        /**
         * Конец записи: отмечает конец ввода, декодирует остаток потока
         * и возвращает итоговый текст.
         */
        fun finish(): String {
            if (released) return ""
            return try {
                // The end of input has to be marked before the final decode, so the last frames
                // get flushed. For an offline stream, nothing is decoded until this point.
                invokeSingleArgumentMethod(stream, "inputFinished", null)
                if (kind == Kind.OFFLINE) {
                    // Офлайн: один проход decode по всему потоку
                    invokeSingleArgumentMethod(recognizer, "decode", stream)
                } else {
                    while (callBool(recognizer, "isReady", stream)) {
                        invokeSingleArgumentMethod(recognizer, "decode", stream)
                    }
                }
                text()
            } catch (t: Throwable) {
                // Any exception thrown during finishing is turned into "", so callers never see an
                // exception from finish.
                QoDebugLog.fail("Voice: recognition did not finish: ${t.message}")
                ""
            }
        }

        /** После endpoint: пересоздаёт поток (фраза сброшена), чтобы следующие слова
         *  не склеивались с пройденными. */
        fun restart() {
            if (released) return
            try {
                // The old stream is released before its replacement is created. If newStream
                // fails, the session keeps a stream that has already been released, and only a log
                // entry is written.
                invokeSingleArgumentMethod(stream, "release", null)
                stream = newStream(recognizer)!!
                if (kind == Kind.ONLINE) invokeSingleArgumentMethod(recognizer, "reset", stream)
            } catch (t: Throwable) {
                QoDebugLog.fail("Voice: session restart failed: ${t.message}")
            }
        }

        fun release() {
            if (released) return
            // The flag is set before the native release calls. A second release call, or a failure
            // in the first one, therefore never frees anything twice.
            released = true
            runCatching { invokeSingleArgumentMethod(stream, "release", null) }
            runCatching { invokeSingleArgumentMethod(recognizer, "release", null) }
        }
    }

    /**
     * Открывает сессию: сначала потоковый OnlineRecognizer, при неудаче —
     * OfflineRecognizer. Не вышло ни то, ни другое — null, причина в [lastError].
     */
    fun open(ctx: Context): Session? {
        if (!engineAvailable()) return null
        // A missing model, encoder or decoder sets lastError to its reason.
        val dir = modelDir(ctx) ?: run { lastError = "модель не найдена"; return null }
        val encoder = pick(dir, "encoder") ?: run { lastError = "в папке модели нет encoder*.onnx"; return null }
        val decoder = pick(dir, "decoder") ?: run { lastError = "в папке модели нет decoder*.onnx"; return null }
        val joiner = pick(dir, "joiner")
        val tokens = File(dir, "tokens.txt")
        if (joiner == null) {
            lastError = "в папке модели нет joiner*.onnx — это не трансдьюсер"
            return null
        }

        val t0 = System.currentTimeMillis()
        // The offline recognizer is tried only when the online attempt throws. Both use the same
        // model files.
        val session = openOnline(encoder, decoder, joiner, tokens)
            ?: openOffline(encoder, decoder, joiner, tokens)
        if (session != null) {
            QoDebugLog.ok("Voice: engine started (${session.kind}), ${System.currentTimeMillis() - t0} ms, model ${dir.name}")
            return session
        }
        QoDebugLog.fail("Voice: engine failed to start: $lastError")
        return null
    }

    /** Онлайн: OnlineRecognizer + OnlineTransducerModelConfig (вложен в OnlineModelConfig). */
    private fun openOnline(encoder: File, decoder: File, joiner: File, tokens: File): Session? {
        return try {
            val featConfig = build(
                "$PKG.FeatureConfig",
                mapOf("sampleRate" to SAMPLE_RATE, "featureDim" to 80, "dither" to 0.0f),
            )
            val transducer = build(
                "$PKG.OnlineTransducerModelConfig",
                mapOf(
                    "encoder" to encoder.absolutePath,
                    "decoder" to decoder.absolutePath,
                    "joiner" to joiner.absolutePath,
                ),
            )
            val modelConfig = build(
                "$PKG.OnlineModelConfig",
                mapOf(
                    "transducer" to transducer,
                    "tokens" to tokens.absolutePath,
                    "numThreads" to 2,
                    "provider" to "cpu",
                    "modelType" to "",
                    "debug" to false,
                ),
            )
            // Конец фразы: 2,4 с тишины; 1 с тишины после речи; либо фраза длиной 20 с.
            val endpoint = build(
                "$PKG.EndpointConfig",
                mapOf(
                    "rule1" to build(
                        "$PKG.EndpointRule",
                        mapOf("mustContainNonSilence" to false, "minTrailingSilence" to 2.4f, "minUtteranceLength" to 0.0f),
                    ),
                    "rule2" to build(
                        "$PKG.EndpointRule",
                        mapOf("mustContainNonSilence" to true, "minTrailingSilence" to 1.0f, "minUtteranceLength" to 0.0f),
                    ),
                    "rule3" to build(
                        "$PKG.EndpointRule",
                        mapOf("mustContainNonSilence" to false, "minTrailingSilence" to 0.0f, "minUtteranceLength" to 20.0f),
                    ),
                ),
            )
            val recognizerConfig = build(
                "$PKG.OnlineRecognizerConfig",
                mapOf(
                    "featConfig" to featConfig,
                    "modelConfig" to modelConfig,
                    "endpointConfig" to endpoint,
                    "enableEndpoint" to true,
                    "decodingMethod" to "greedy_search",
                    "maxActivePaths" to 4,
                ),
            )
            val recognizer = newRecognizer("$PKG.OnlineRecognizer", "$PKG.OnlineRecognizerConfig", recognizerConfig)
            val stream = newStream(recognizer)!!
            Session(Kind.ONLINE, recognizer, stream)
        } catch (t: Throwable) {
            // Any earlier error is replaced here. openOffline then appends its own failure, so the
            // final message shows both attempts.
            lastError = "online: ${t.javaClass.simpleName}: ${t.message}"
            null
        }
    }

    /** Офлайн: OfflineRecognizer + OfflineTransducerModelConfig. */
    private fun openOffline(encoder: File, decoder: File, joiner: File, tokens: File): Session? {
        return try {
            val featConfig = build(
                "$PKG.FeatureConfig",
                mapOf("sampleRate" to SAMPLE_RATE, "featureDim" to 80, "dither" to 0.0f),
            )
            val transducer = build(
                "$PKG.OfflineTransducerModelConfig",
                mapOf(
                    "encoder" to encoder.absolutePath,
                    "decoder" to decoder.absolutePath,
                    "joiner" to joiner.absolutePath,
                ),
            )
            val modelConfig = build(
                "$PKG.OfflineModelConfig",
                mapOf(
                    "transducer" to transducer,
                    "tokens" to tokens.absolutePath,
                    "numThreads" to 2,
                    "provider" to "cpu",
                    "modelType" to "",
                    "debug" to false,
                ),
            )
            val config = build(
                "$PKG.OfflineRecognizerConfig",
                mapOf(
                    "featConfig" to featConfig,
                    "modelConfig" to modelConfig,
                    "decodingMethod" to "greedy_search",
                ),
            )
            val recognizer = newRecognizer("$PKG.OfflineRecognizer", "$PKG.OfflineRecognizerConfig", config)
            val stream = newStream(recognizer)!!
            Session(Kind.OFFLINE, recognizer, stream)
        } catch (t: Throwable) {
            // When the online attempt ran first, the result looks like "online: X: m | offline: Y:
            // n".
            lastError = "${lastError ?: ""} | offline: ${t.javaClass.simpleName}: ${t.message}"
            null
        }
    }
}
