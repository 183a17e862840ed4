/*
 * Gathers update-time helpers used alongside installing. It detects UNISOC-family hardware,
 * adjusts a typeface for the system font-weight setting, and streams an APK file into a
 * PackageInstaller session. The install path runs in order: create session, open it, write and
 * fsync the file, then commit with a PendingIntent aimed at UpdateReceiver. Any failure abandons
 * the session and is rethrown unchanged.
 */
package io.nekohasekai.sagernet.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;

import androidx.core.math.MathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Locale;

import kotlin.io.ByteStreamsKt;
import kotlin.text.StringsKt;

public abstract class UpdateInstaller {
   // Spreadtrum/UNISOC chipsets, detected by SoC manufacturer or by hardware name.
   public static final boolean isUniSocChipsetDevice() {
      // Before API 31, or when the SoC check does not match, the code falls back to hardware-name
      // rules. The result is true for hardware starting with "ums", or for an Itel manufacturer or
      // brand whose hardware starts with "sp".
      if (Build.VERSION.SDK_INT < 31 || !"Spreadtrum".equalsIgnoreCase(Build.SOC_MANUFACTURER)) {
         String hardware = Build.HARDWARE;
         Locale locale = Locale.ROOT;
         hardware = hardware.toLowerCase(locale);
         if (!StringsKt.startsWith(hardware, "ums", false) && (!StringsKt.equals(Build.MANUFACTURER, "Itel", false) && !StringsKt.equals(Build.BRAND, "Itel", false) || !StringsKt.startsWith(Build.HARDWARE.toLowerCase(locale), "sp", false))) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns null when nothing needs changing: below API 31, with no or zero adjustment, or with a
    * null typeface. Otherwise it returns a new typeface at the adjusted weight. For example,
    * weight 400 with adjustment 300 gives 700, and 900 plus 300 is clamped to 1000.
    */
   public static Typeface maybeCopyWithFontWeightAdjustment(Configuration configuration, Typeface typeface) {
      if (Build.VERSION.SDK_INT >= 31) {
         int adjustment = configuration.fontWeightAdjustment;
         // Integer.MAX_VALUE means the adjustment is undefined.
         if (adjustment != Integer.MAX_VALUE && adjustment != 0 && typeface != null) {
            int weight = MathUtils.clamp(typeface.getWeight() + configuration.fontWeightAdjustment, 1, 1000);
            return Typeface.create(typeface, weight, typeface.isItalic());
         }
      }

      return null;
   }

   public static void install(Context context, File file) {
      try {
         int sdkInt = Build.VERSION.SDK_INT;
         PackageInstaller installer = context.getPackageManager().getPackageInstaller();
         // Mode 1 is MODE_FULL_INSTALL. The package name is set so the session can only install
         // this same app.
         PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
         params.setAppPackageName(context.getPackageName());
         params.setSize(file.length());
         if (sdkInt >= 26) {
            // Reason 4 is INSTALL_REASON_USER.
            params.setInstallReason(4);
         }

         if (sdkInt >= 31) {
            // Value 2 is USER_ACTION_NOT_REQUIRED, which asks the system to install without a
            // confirmation prompt when it allows that.
            params.setRequireUserAction(2);
         }

         // The session exists from here on, so every later failure path must abandon it or it
         // stays open in the installer.
         int sessionId = installer.createSession(params);

         PackageInstaller.Session session;
         try {
            session = installer.openSession(sessionId);
         } catch (Throwable e) {
            try {
               installer.abandonSession(sessionId);
            } catch (Throwable ignored) {
            }
            throw e;
         }

         // The session is always closed; on any failure it is abandoned first.
         try (PackageInstaller.Session openSession = session) {
            try {
               // Writes the APK as a single entry named base.apk. Its declared length lets the
               // installer check that the whole file arrived.
               try (OutputStream out = openSession.openWrite("base.apk", 0L, file.length())) {
                  try (FileInputStream in = new FileInputStream(file)) {
                     // Copies with a 256 KiB buffer.
                     ByteStreamsKt.copyTo(in, out, 262144);
                  }
                  // fsync runs before the stream closes, so the bytes are on disk before commit
                  // reads them.
                  openSession.fsync(out);
               }

               // 33554432 is FLAG_MUTABLE, needed on API 31+ so the installer can add status
               // extras to the intent. 134217728 is FLAG_UPDATE_CURRENT.
               int mutableFlag = sdkInt >= 31 ? 33554432 : 0;
               Intent statusIntent = (new Intent(context, UpdateReceiver.class)).setAction("io.nekohasekai.sagernet.update.INSTALL_STATUS");
               // Using sessionId as the request code gives each session its own PendingIntent
               // rather than reusing one from an earlier install.
               PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, statusIntent, mutableFlag | 134217728);
               // commit returns at once. The outcome arrives later as an INSTALL_STATUS broadcast
               // to UpdateReceiver.
               openSession.commit(pendingIntent.getIntentSender());
            } catch (Throwable e) {
               openSession.abandon();
               throw e;
            }
         }
      } catch (Throwable e) {
         // Every failure, including checked I/O exceptions, reaches the caller as the same
         // exception object.
         throw sneakyThrow(e);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
