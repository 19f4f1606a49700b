package az.qiyuan.os

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Apps on the unit: package queries, catalog downloads checked by QoCatalog.verify, and
 * PackageInstaller sessions and uninstalls whose results come back through their IntentSender.
 * The blocking calls wait for the main thread, which delivers the results: never call them on it.
 */
object QoInstaller {

    data class Installed(val pkg: String, val label: String, val version: String)

    /** How long a result may take, the user's confirmation included. */
    private const val RESULT_TIMEOUT_MIN = 5L
    private val main = Handler(Looper.getMainLooper())
    private val requests = AtomicInteger()

    /** The store's install; cancelInstall ends it. */
    @Volatile private var running: Job? = null

    /** One install or uninstall. The first finish wins: a result, a failure or a cancel. */
    private class Job {
        private val finished = AtomicBoolean()
        val done = CountDownLatch(1)
        @Volatile var error: String? = null
        val over get() = finished.get()
        fun finish(err: String?) {
            if (finished.compareAndSet(false, true)) { error = err; done.countDown() }
        }
    }

    /** Apps the user installed: no system or updated system app, not this one; by label. */
    fun listThirdParty(ctx: Context): List<Installed> {
        val pm = ctx.packageManager
        return pm.getInstalledPackages(0).filter {
            val flags = it.applicationInfo?.flags ?: return@filter false
            it.packageName != ctx.packageName &&
                flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
        }.map { Installed(it.packageName, it.applicationInfo!!.loadLabel(pm).toString(), it.versionName ?: "") }
            .sortedBy { it.label.lowercase(Locale.ROOT) }
    }

    fun isInstalled(ctx: Context, pkg: String): Boolean = info(ctx, pkg) != null

    fun versionOf(ctx: Context, pkg: String): String? = info(ctx, pkg)?.versionName

    fun versionCodeOf(ctx: Context, pkg: String): Long = info(ctx, pkg)?.longVersionCode ?: 0L

    private fun info(ctx: Context, pkg: String): PackageInfo? = try {
        ctx.packageManager.getPackageInfo(pkg, 0)
    } catch (_: PackageManager.NameNotFoundException) { null }

    /** Starts the app's launch screen; false when it has none or it cannot start. */
    fun launch(ctx: Context, pkg: String): Boolean {
        val intent = ctx.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        return runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { QoAppLog.warn("Installer", "could not launch $pkg", it) }.isSuccess
    }

    /** Downloads, checks and installs a catalog app; both callbacks on the main thread, onDone once. */
    fun install(activity: Activity, app: QoCatalog.App, onProgress: (String) -> Unit, onDone: (Boolean, String?) -> Unit) {
        val ctx = activity.applicationContext
        val job = Job()
        running = job
        Thread({
            val error = installSteps(ctx, app, job) { text -> main.post { if (!job.over) onProgress(text) } }
            main.post {
                if (running === job) running = null
                onDone(error == null, error)
            }
        }, "qo-install").start()
    }

    fun cancelInstall() {
        running?.finish("canceled")
    }

    /** The installer's answer to an update signed by another key or otherwise in conflict. */
    @JvmStatic
    fun isSignatureMismatch(message: String?): Boolean = message != null &&
        listOf("UPDATE_INCOMPATIBLE", "signature", "conflict").any { message.contains(it, ignoreCase = true) }

    /** install's steps on the caller's worker thread; the callbacks run on it too. */
    @JvmStatic
    fun installCatalogApp(app: QoCatalog.App, onProgress: (String) -> Unit, ctx: Context, onDone: (Boolean, String?) -> Unit) {
        val error = installSteps(ctx.applicationContext, app, Job(), onProgress)
        if (error == null && app.grantInstaller) runCatching { QoActions.grantInstaller(app.pkg) }
            .onFailure { QoAppLog.warn("Installer", "could not grant the installer permission to ${app.pkg}", it) }
        onDone(error == null, error)
    }

    /** Returns an error text or null. */
    private fun installSteps(ctx: Context, app: QoCatalog.App, job: Job, onProgress: (String) -> Unit): String? {
        val file = File(ctx.cacheDir, "${app.pkg}.apk")
        return try {
            download(app.url, file, job, onProgress)
            if (job.over) return job.error
            QoCatalog.verify(file, app)
            onProgress(QoLocalization.t("installing"))
            commit(ctx, file, app.pkg, job)
        } catch (t: Throwable) {
            QoAppLog.warn("Installer", "install of ${app.pkg} failed", t)
            job.finish(t.message ?: t.javaClass.simpleName)
            job.error
        } finally { file.delete() }
    }

    private fun download(address: String, file: File, job: Job, onProgress: (String) -> Unit) {
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        try {
            if (connection.responseCode / 100 != 2) throw IllegalStateException("HTTP ${connection.responseCode}")
            val total = connection.contentLengthLong
            var read = 0L
            var shown = -1
            connection.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buffer = ByteArray(16384)
                    while (!job.over) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        read += n
                        val percent = if (total > 0) (read * 100 / total).toInt() else -1
                        if (percent >= 0 && percent != shown) {
                            shown = percent
                            onProgress(QoLocalization.t("downloading_skachivanie") + " $percent%")
                        }
                    }
                }
            }
        } finally { connection.disconnect() }
    }

    /** Writes the APK into a new session and commits it; returns an error text or null. */
    private fun commit(ctx: Context, file: File, pkg: String?, job: Job): String? {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        if (pkg != null) params.setAppPackageName(pkg)
        installer.openSession(installer.createSession(params)).use { session ->
            session.openWrite("base.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            if (job.over) { session.abandon(); return job.error }
            return await(ctx, job) { session.commit(it) }
        }
    }

    /** Runs an installer call with a status receiver and waits for its final status. */
    private fun await(ctx: Context, job: Job, call: (IntentSender) -> Unit): String? {
        val action = "${ctx.packageName}.INSTALLER_STATUS_${requests.incrementAndGet()}"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A status intent with no status extra counts as success.
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                when (status) {
                    // The system asks the user first; its screen sends the final status here.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> runCatching {
                        @Suppress("DEPRECATION")
                        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }.onFailure { job.finish(it.message ?: "confirmation failed") }
                    PackageInstaller.STATUS_SUCCESS -> job.finish(null)
                    PackageInstaller.STATUS_FAILURE_CONFLICT -> job.finish("conflict: " + (message ?: status))
                    else -> job.finish(message ?: "status $status")
                }
            }
        }
        ctx.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        try {
            val pending = PendingIntent.getBroadcast(ctx, 0, Intent(action).setPackage(ctx.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            call(pending.intentSender)
            if (!job.done.await(RESULT_TIMEOUT_MIN, TimeUnit.MINUTES)) job.finish("timeout")
        } finally { ctx.unregisterReceiver(receiver) }
        return job.error
    }

    /** Removes the app; the callback runs on the main thread. */
    fun uninstall(activity: Activity, pkg: String, onDone: (Boolean, String?) -> Unit) {
        val ctx = activity.applicationContext
        Thread({
            val error = uninstallBlocking(ctx, pkg)
            main.post { onDone(error == null, error) }
        }, "qo-uninstall").start()
    }

    /** Returns an error text or null. */
    fun uninstallBlocking(ctx: Context, pkg: String): String? = try {
        await(ctx, Job()) { ctx.packageManager.packageInstaller.uninstall(pkg, it) }
    } catch (t: Throwable) {
        QoAppLog.warn("Installer", "uninstall of $pkg failed", t)
        t.message ?: t.javaClass.simpleName
    }

    /** Installs an APK from assets/; returns an error text or null. */
    fun installAssetBlocking(ctx: Context, assetPath: String): String? {
        val file = File(ctx.cacheDir, assetPath.substringAfterLast('/'))
        return try {
            ctx.assets.open(assetPath).use { input -> file.outputStream().use { input.copyTo(it) } }
            commit(ctx, file, null, Job())
        } catch (t: Throwable) {
            QoAppLog.warn("Installer", "install of $assetPath failed", t)
            t.message ?: t.javaClass.simpleName
        } finally { file.delete() }
    }
}
