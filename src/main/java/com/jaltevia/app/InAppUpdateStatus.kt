/*
 * Receives the PackageInstaller status broadcast for an in-app update session and turns each
 * status into a log line and, on failure, a short result code. Success only logs. A
 * pending-user-action status takes the system confirmation intent, hands a copy to
 * InAppUpdate.confirm and launches it. Every failure path calls InAppUpdate.clearSession before
 * InAppUpdate.saveResult, and the statuses are grouped into blocked, aborted, incompatible,
 * storage and fail.
 */
package com.jaltevia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Результат установки обновления через PackageInstaller. При
 * STATUS_PENDING_USER_ACTION открываем системное окно подтверждения
 * «Обновить это приложение?». При сбое сессия сбрасывается, а причина
 * сохраняется через [InAppUpdate.saveResult].
 */
class InAppUpdateStatus : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // If the status extra is missing, the value falls back to -999. That matches none of the
        // named branches, so it ends in the generic fail branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            -999,
        )
        // orEmpty lets the log lines below add the message only when there is one, giving "(код N,
        // text)" or just "(код N)".
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                AltheaLog.add("обновление: поставлено")
                return
            }

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // From Android 14 the typed getParcelableExtra overload is used, and older
                // releases need the deprecated untyped one.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // The copy is made before addFlags below changes confirm, so the stored intent
                    // does not carry FLAG_ACTIVITY_NEW_TASK.
                    InAppUpdate.confirm = Intent(confirm)
                    try {
                        // NEW_TASK is required because a receiver context is not an activity. If
                        // the launch throws, the session is cleared and recorded as fail.
                        ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        AltheaLog.add("обновление: Android спрашивает «Обновить это приложение?»")
                    } catch (e: Throwable) {
                        AltheaLog.add("обновление: окно подтверждения не открылось: ${e.javaClass.simpleName}")
                        InAppUpdate.clearSession(ctx)
                        InAppUpdate.saveResult(ctx, "fail")
                    }
                } else {
                    AltheaLog.add("обновление: Android не прислал окно подтверждения")
                    InAppUpdate.clearSession(ctx)
                    InAppUpdate.saveResult(ctx, "fail")
                }
            }

            PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                AltheaLog.add("обновление: не поставилось — blocked (код $status${if (msg.isNotEmpty()) ", $msg" else ""})")
                InAppUpdate.clearSession(ctx)
                InAppUpdate.saveResult(ctx, "blocked")
            }

            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                AltheaLog.add("обновление: не поставилось — aborted (код $status${if (msg.isNotEmpty()) ", $msg" else ""})")
                InAppUpdate.clearSession(ctx)
                InAppUpdate.saveResult(ctx, "aborted")
            }

            // Conflict and incompatible statuses are both reported with the same incompatible
            // code.
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
            -> {
                AltheaLog.add("обновление: не поставилось — incompatible (код $status${if (msg.isNotEmpty()) ", $msg" else ""})")
                InAppUpdate.clearSession(ctx)
                InAppUpdate.saveResult(ctx, "incompatible")
            }

            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                AltheaLog.add("обновление: не поставилось — storage (код $status${if (msg.isNotEmpty()) ", $msg" else ""})")
                InAppUpdate.clearSession(ctx)
                InAppUpdate.saveResult(ctx, "storage")
            }

            else -> {
                AltheaLog.add("обновление: не поставилось — fail (код $status${if (msg.isNotEmpty()) ", $msg" else ""})")
                InAppUpdate.clearSession(ctx)
                InAppUpdate.saveResult(ctx, "fail")
            }
        }
    }
}
