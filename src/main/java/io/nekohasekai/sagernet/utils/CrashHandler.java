/*
 * Process-wide uncaught-exception handler. It logs the crash, stores a record, and then either
 * relaunches the UI and kills the process, or halts for good when crashes repeat. Each logging
 * step has its own try, so one failing step cannot stop the others or the restart decision. The
 * static lastRestart and restarts counters persist across calls in the same process to detect a
 * crash loop. Each crash also saves them, and a new process starts from the saved values, since
 * every crash ends the process that counted it.
 */
package io.nekohasekai.sagernet.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import io.nekohasekai.sagernet.ktx.UtilsKt;
import io.nekohasekai.sagernet.ui.BlankActivity;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;

import kotlin.ExceptionsKt;

import io.nekohasekai.sagernet.ktx.Logs;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
   public static final CrashHandler INSTANCE = new CrashHandler();
   public static final AtomicLong lastRestart = new AtomicLong(0L);
   public static final AtomicLong restarts = new AtomicLong(0L);
   /** Ends the process for good after a crash loop; a test puts a recorder here. */
   public static volatile IntConsumer halt = code -> Runtime.getRuntime().halt(code);

   static {
      load();
   }

   /** Takes up the counters that the crashes of earlier processes saved. */
   static void load() {
      try {
         SharedPreferences saved = prefs();
         lastRestart.set(saved.getLong("lastRestart", 0L));
         restarts.set(saved.getLong("restarts", 0L));
      } catch (Throwable ignored) {
      }
   }

   private static SharedPreferences prefs() {
      return UtilsKt.getApp().getSharedPreferences("crash_handler", Context.MODE_PRIVATE);
   }

   public final void uncaughtException(Thread thread, Throwable e) {
      try {
         Log.e(thread.toString(), ExceptionsKt.stackTraceToString(e));
      } catch (Exception ignored) {
      }

      try {
         CrashStore.record(thread, e);
      } catch (Throwable ignored) {
      }

      try {
         Logs.e(thread.toString());
         Logs.e(ExceptionsKt.stackTraceToString(e));
      } catch (Exception ignored) {
      }

      long now = System.currentTimeMillis();
      long last = lastRestart.get();
      AtomicLong restartCount = restarts;
      // The window runs from the previous crash, not the first one. Crashes at 0 s, 30 s and 70 s
      // count 1, 2, 3 and halt, but a gap over 60 s resets the count to 0.
      if (now - last > 60000L) {
         restartCount.set(0L);
      }

      lastRestart.set(now);
      if (restartCount.incrementAndGet() > 2L) {
         save();
         try {
            Logs.e("Crash loop: " + e.getClass().getName() + " crashed more than 2 times in 60s, not restarting. The record is in files/crashes/.");
         } catch (Throwable ignored) {
         }

         // halt skips shutdown hooks and any other handler, so no restart is attempted after a
         // loop.
         halt.accept(1);
      } else {
         save();
         Context app = UtilsKt.getApp();
         // The sendLog extra tells the relaunched BlankActivity to offer the crash log.
         Intent intent = (new Intent(UtilsKt.getApp(), BlankActivity.class)).putExtra("sendLog", true);
         Intent restartIntent = (new Intent(intent)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

         // A failed relaunch is only logged. The process is killed either way.
         Throwable error = null;
         try {
            app.startActivity(restartIntent);
         } catch (Throwable failure) {
            error = failure;
         }

         if (error != null) {
            ComponentName component = intent.getComponent();
            String componentName;
            if (component != null) {
               componentName = component.flattenToShortString();
            } else {
               componentName = null;
            }

            Logs.w("restart: could not start " + componentName + ": " + error.getMessage());
         }

         // The short pause gives the activity start request time to be handed off before the
         // process dies.
         SystemClock.sleep(150L);
         android.os.Process.killProcess(android.os.Process.myPid());
      }
   }

   /** Written at once, since the process ends right after. */
   private static void save() {
      try {
         prefs().edit().putLong("lastRestart", lastRestart.get()).putLong("restarts", restarts.get()).commit();
      } catch (Throwable ignored) {
      }
   }
}
