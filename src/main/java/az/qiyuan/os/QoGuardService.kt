/*
 * Keeps a set of device tweaks applied for as long as any of them is switched on, running as a
 * foreground service with a minimal-importance ongoing notification. applyAll is the one path that
 * re-applies the tweaks, syncs the gesture, window, voice and keyboard helpers, and stops the
 * service once none of the checked preferences is on. It is driven by onCreate, by every
 * onStartCommand, by screen, unlock and input-method broadcasts, and by a self-rescheduling safety
 * tick on the main looper. A separate observer on a background thread re-applies only the keyboard
 * when input-method settings change, and onDestroy undoes all of these registrations.
 */
package az.qiyuan.os

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.provider.Settings

/**
 * Якорный foreground-сервис, удерживающий настройки.
 *
 * - START_STICKY: система поднимает сервис сама после убийства.
 * - ContentObserver следит за сменой ввода.
 * - Пока жесты включены, но не поднялись, проверка идёт каждые 5 с, иначе раз в минуту.
 */
class QoGuardService : Service() {

    companion object INSTANCE {
        private const val NOTIF_CHANNEL_ID = "qiyuan_os_channel"
        private const val NOTIF_ID = 1001
        private const val SAFETY_INTERVAL_MS = 60_000L

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, QoGuardService::class.java))
        }
    }

    /**
     * Main-looper handler used only for safetyTick; onDestroy removes its callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var imeObserver: ContentObserver? = null
    /**
     * Background thread whose looper delivers imeObserver callbacks, so keyboard re-application
     * from settings changes runs off the main thread; it is quit in onDestroy.
     */
    private var observerThread: HandlerThread? = null
    private var wakeReceiver: BroadcastReceiver? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // startForeground comes before any other work because a service launched with
        // startForegroundService, as start does, must enter the foreground within a short system
        // deadline.
        startForeground(NOTIF_ID, buildNotification())

        wakeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = applyAll()
        }
        // Переприменяем всё при смене ввода, включении экрана и разблокировке.
        registerReceiver(wakeReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_INPUT_METHOD_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_USER_UNLOCKED)
        })

        watchImeSetting()
        QoDebugLog.add(QoLocalization.t("service_started"))
        // This first pass may already call stopSelf if nothing is enabled; the tick posted next is
        // then dropped by onDestroy.
        applyAll()
        handler.postDelayed(safetyTick, 5_000L)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        applyAll()
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so a null intent on restart is fine.
        return START_STICKY
    }

    /**
     * Number of consecutive ticks on which gestures were switched on but the controller was not
     * running; it goes back to 0 as soon as that stops being true.
     */
    private var fastTries = 0

    private val safetyTick = object : Runnable {
        override fun run() {
            applyAll()

            // Пока жесты не поднялись — проверка каждые 5 с (не дольше 120 попыток подряд),
            // потом раз в минуту.
            val gesturesPending = QoPrefs.gesturesActive(this@QoGuardService) &&
                    !QoGestureController.running()
            if (gesturesPending) {
                // Logged attempts are 1, 2, 3, then 12, 24, 36 and so on; the counter keeps rising
                // past 120 while gestures stay down.
                fastTries++
                // В лог — первые три попытки и каждая двенадцатая.
                if (fastTries <= 3 || fastTries % 12 == 0) {
                    QoDebugLog.add(QoLocalization.t("service_gestures_not_up_yet_attempt") + fastTries)
                }
            } else {
                if (fastTries > 0) {
                    // Reports how many ticks it took, and only when at least one tick found
                    // gestures pending.
                    QoDebugLog.ok(QoLocalization.t("service_gestures_up_on_attempt") + fastTries)
                }
                fastTries = 0
            }

            // Ticks 1 to 119 with gestures pending schedule 5 s, so with the first tick 5 s after
            // onCreate the fast phase lasts about ten minutes; tick 120 and later use the
            // one-minute interval until gestures come up and the counter resets.
            val delay = if (gesturesPending && fastTries < 120) 5_000L else SAFETY_INTERVAL_MS
            // Posted after applyAll, so a tick that stopped the service still queues one more run;
            // onDestroy's removeCallbacks drops it.
            handler.postDelayed(this, delay)
        }
    }

    override fun onDestroy() {
        // The timer is removed first so no tick re-applies settings while the helpers below shut
        // down.
        handler.removeCallbacks(safetyTick)
        QoGestureController.stop()
        QoVoiceKnob.stop()
        QoWindowManager.Hold.stop()
        // Both unregister calls are wrapped because they throw when the receiver or observer is
        // not registered; imeObserver is set even when its registration failed.
        wakeReceiver?.let { runCatching { unregisterReceiver(it) } }
        imeObserver?.let { runCatching { contentResolver.unregisterContentObserver(it) } }
        // quitSafely lets callbacks already due finish before the thread ends.
        observerThread?.quitSafely()
        super.onDestroy()
    }

    private fun watchImeSetting() {
        val thread = HandlerThread("ime-watch").apply { start() }
        observerThread = thread
        val handler = Handler(thread.looper)
        // Both setting URIs share this observer; it re-applies only the keyboard and only when
        // keyboardEnabled is on, leaving the rest of applyAll to the main-thread paths.
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                if (QoPrefs.keyboardEnabled(this@QoGuardService)) {
                    QoActions.applyKeyboard(this@QoGuardService)
                }
            }
        }
        imeObserver = observer
        // Следим и за вводом по умолчанию, и за списком включённых вводов.
        runCatching {
            // notifyForDescendants is false, so only changes to these exact setting URIs are
            // reported.
            contentResolver.registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD), false, observer)
            contentResolver.registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ENABLED_INPUT_METHODS), false, observer)
        }.onFailure { QoDebugLog.add(QoLocalization.t("keyboard_watcher_did_not_start") + it.message) }
    }

    /**
     * This is called from onCreate, onStartCommand, the broadcast receiver and the safety tick,
     * all on the main looper.
     */
    fun applyAll() {
        // The install and keyboard steps are gated by their own preferences, while
        // holdKeyboardMechanisms and the sync calls run on every pass.
        if (QoPrefs.externalInstallsAllowed(this)) QoActions.enableExternalInstalls(this)
        if (QoPrefs.keyboardEnabled(this)) QoActions.applyKeyboard(this)
        // Механизмы удержания клавиатуры — всегда, без проверки настройки.
        // См. QoActions.holdKeyboardMechanisms.
        QoActions.holdKeyboardMechanisms(this)
        QoGestureController.sync(this)
        QoWindowManager.Hold.sync(this)
        QoVoiceKnob.sync(this)
        QoVoiceButton.sync(this)

        // Если не осталось ни одного режима — останавливаемся.
        val anyActive = QoPrefs.externalInstallsAllowed(this) ||
                QoPrefs.keyboardEnabled(this) ||
                QoPrefs.keyboardOnlyMode(this) ||
                QoPrefs.disableOtherKeyboards(this) ||
                QoPrefs.gesturesActive(this) ||
                QoPrefs.voice(this) ||
                QoPrefs.winHold(this) ||
                QoAppDensity.any(this)
        // If every listed preference is off, for example after the last mode is disabled, the
        // panel is hidden and the service leaves the foreground and stops; any single true value
        // keeps it running.
        if (!anyActive) {
            QoWindowPanel.hide()
            // STOP_FOREGROUND_REMOVE also takes the ongoing notification down.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun createChannel() {
        // IMPORTANCE_MIN keeps the notification silent and collapsed; creating a channel whose ID
        // already exists only updates its name and description, so each onCreate can call this
        // again.
        val ch = NotificationChannel(
            NOTIF_CHANNEL_ID,
            "Qiyuan OS",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = QoLocalization.t("holding_install_and_keyboard_permissions")
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
    }

    /**
     * text defaults to the hold message, and the only shown caller uses that default.
     */
    private fun buildNotification(text: String? = QoLocalization.t("holds_install_and_keyboard_permissions")): Notification {
        return Notification.Builder(this, NOTIF_CHANNEL_ID)
            .setContentTitle(QoLocalization.t("qiyuan_os_is_active"))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0,
                    Intent(this, QoMainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                )
            )
            .setOngoing(true)
            .build()
    }
}
