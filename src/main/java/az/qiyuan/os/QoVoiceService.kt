/*
 * Runs one voice recognition at a time on a background thread, hands the recognized text to
 * QoVoiceCommands and shows each reply as a toast posted to the main thread. listen starts the
 * worker, or stops it when called a second time. The worker field is both the running flag and the
 * stop signal, and the record loop checks it on every chunk. record opens a QoVoiceAsr session,
 * feeds it microphone chunks, and in every case releases the recorder and the session and clears
 * worker before it acts on the text.
 */
package az.qiyuan.os

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Голосовой ассистент: слушает микрофон через QoVoiceAsr и выполняет услышанное через
 * QoVoiceCommands, ответ показывает на экране.
 *
 * Запись идёт в своём потоке: 16 кГц моно, кусками по 0,1 с. Потоковый движок слушает до конца
 * фразы с текстом (пустая фраза начинает поток заново), офлайн-движок — OFFLINE_LIMIT_MS.
 */
object QoVoiceService {

    private const val OFFLINE_LIMIT_MS = 6_000L
    /**
     * A tenth of a second of samples: at 16,000 Hz that is 1,600 samples, or 3,200 bytes of 16-bit
     * audio.
     */
    private const val CHUNK = QoVoiceAsr.SAMPLE_RATE / 10

    private val main = Handler(Looper.getMainLooper())

    /** Поток записи; null — не слушаем. Сброс в null останавливает запись. */
    @Volatile private var worker: Thread? = null

    fun listening(): Boolean = worker != null

    /** Начинает слушать; повторный вызов во время записи её останавливает. */
    @Synchronized
    fun listen(ctx: Context) {
        if (!QoPrefs.voice(ctx)) return
        // Clearing worker does not interrupt the thread. Its loop ends at the next chunk, and the
        // thread then cleans up by itself.
        if (worker != null) {
            worker = null
            return
        }
        if (QoVoiceAsr.state(ctx) != QoVoiceAsr.State.READY) {
            show(ctx, QoVoiceAsr.missing(ctx))
            return
        }
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            (ctx as? Activity)?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 0)
            show(ctx, QoLocalization.t("allow_access_to_the_microphone"))
            return
        }
        val app = ctx.applicationContext
        val thread = Thread({ record(app) }, "qiyuan-os-voice")
        // worker is set before the thread starts, so the identity check in the loop already passes
        // on the first pass.
        worker = thread
        show(app, QoLocalization.t("listening"))
        thread.start()
    }

    /** Выполняет набранную команду вне UI-потока; ответ показывается на нём. */
    fun runText(ctx: Context, text: String) {
        val app = ctx.applicationContext
        Thread({ show(app, QoVoiceCommands.handle(app, text).say) }, "qiyuan-os-voice-text").start()
    }

    private fun record(ctx: Context) {
        val me = Thread.currentThread()
        val session = QoVoiceAsr.open(ctx)
        if (session == null) {
            stopped(me)
            show(ctx, QoLocalization.t("speech_engine_missing") + ": " + QoVoiceAsr.lastError())
            return
        }
        var text = ""
        var rec: AudioRecord? = null
        try {
            // The buffer is at least two bytes for each sample in a chunk, so one read of CHUNK
            // shorts fits in it.
            val size = maxOf(
                AudioRecord.getMinBufferSize(QoVoiceAsr.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                CHUNK * 2,
            )
            rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, QoVoiceAsr.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            rec.startRecording()
            val buffer = ShortArray(CHUNK)
            val started = System.currentTimeMillis()
            while (worker === me) {
                val n = rec.read(buffer, 0, buffer.size)
                if (n < 0) throw IllegalStateException("AudioRecord.read: $n")
                // Dividing by 32768 maps 16-bit samples to floats in [-1, 1); for example, -32768
                // becomes -1.0 and 16384 becomes 0.5.
                session.accept(FloatArray(n) { buffer[it] / 32768f })
                if (session.kind == QoVoiceAsr.Kind.OFFLINE) {
                    if (System.currentTimeMillis() - started >= OFFLINE_LIMIT_MS) {
                        text = session.finish()
                        break
                    }
                } else if (session.endpoint()) {
                    // A blank phrase at an endpoint restarts the stream and listening goes on. A
                    // stop through listen leaves text blank, so no command runs.
                    text = session.text()
                    if (text.isNotBlank()) break
                    session.restart()
                }
            }
        } catch (t: Throwable) {
            QoDebugLog.fail("Voice: recording failed: ${t.javaClass.simpleName}: ${t.message}")
            show(ctx, QoLocalization.t("the_microphone_did_not_open") + t.javaClass.simpleName)
        } finally {
            // stop runs inside runCatching, so a failing stop still lets release, the session
            // release and stopped run.
            rec?.let { runCatching { it.stop() }; it.release() }
            session.release()
            stopped(me)
        }
        if (text.isNotBlank()) show(ctx, QoVoiceCommands.handle(ctx, text).say)
    }

    @Synchronized
    private fun stopped(thread: Thread) {
        // The identity check stops an older thread that finishes late from clearing a worker
        // started by a newer listen call.
        if (worker === thread) worker = null
    }

    private fun show(ctx: Context, text: String) {
        main.post { Toast.makeText(ctx.applicationContext, text, Toast.LENGTH_LONG).show() }
    }
}
