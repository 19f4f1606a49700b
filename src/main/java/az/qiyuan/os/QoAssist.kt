package az.qiyuan.os

import android.app.role.RoleManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.widget.Toast
import java.util.function.Consumer

/**
 * Роль системного ассистента (RoleManager.ROLE_ASSISTANT): пока включён voice_assist_role,
 * её держит это приложение, и кнопка ассистента открывает QoVoiceAssistActivity. При выключении
 * роль возвращается прежнему держателю. Держателей роли меняет только система (скрытые методы
 * RoleManager); отказ пишется в журнал и показывается.
 */
object QoAssist {

    private const val PREVIOUS = "voice_assist_previous"

    fun sync(ctx: Context) {
        val on = QoPrefs.get(ctx).getBoolean("voice_assist_role", false)
        try {
            val roles = ctx.getSystemService(RoleManager::class.java)!!
            val held = roles.isRoleHeld(RoleManager.ROLE_ASSISTANT)
            if (on && !held) {
                QoPrefs.setString(ctx, PREVIOUS, roles.getRoleHolders(RoleManager.ROLE_ASSISTANT).firstOrNull() ?: "")
                change(ctx, roles, ctx.packageName)
            } else if (!on && held) {
                change(ctx, roles, QoPrefs.getString(ctx, PREVIOUS)?.ifEmpty { null })
            }
        } catch (t: Throwable) {
            failed(ctx, "${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /** Отдаёт роль пакету [pkg]; null — снимает её с этого приложения. */
    private fun change(ctx: Context, roles: RoleManager, pkg: String?) {
        val done = Consumer<Boolean> { ok ->
            if (ok) QoDebugLog.ok("Voice: assistant role is now held by ${pkg ?: "nobody"}") else failed(ctx, pkg ?: "")
        }
        val user = Process.myUserHandle()
        when {
            Build.VERSION.SDK_INT >= 34 -> roles.setDefaultApplication(RoleManager.ROLE_ASSISTANT, pkg, 0, ctx.mainExecutor, done)
            pkg != null -> roles.addRoleHolderAsUser(RoleManager.ROLE_ASSISTANT, pkg, 0, user, ctx.mainExecutor, done)
            else -> roles.removeRoleHolderAsUser(RoleManager.ROLE_ASSISTANT, ctx.packageName, 0, user, ctx.mainExecutor, done)
        }
    }

    private fun failed(ctx: Context, detail: String) {
        QoDebugLog.fail("Voice: assistant role was not changed — $detail")
        Toast.makeText(ctx, QoLocalization.t("could_not_change_the_assistant_role") + detail, Toast.LENGTH_LONG).show()
    }
}
