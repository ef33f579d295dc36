/*
 * Works out how the app's previous run ended and reports each ending once. findLastExit combines a
 * crash text file in no-backup storage, which it reads and deletes, the newest platform exit
 * record from findHistoricalExit on API 30 and later, and whether the package update time changed
 * since it was last saved. The saved update time and the last reported exit timestamp both live in
 * the "exit_diagnostics" preferences, so a repeat call after a report returns null. A failure in
 * any step counts as no data, except in the update check, where it counts as updated.
 */
package app.tunnel;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import app.ui.binding.ResultUtils;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ExitDiagnostics {

   public static PreviousExitInfo findLastExit(Context context) {
      Object updated;
      try {
         PackageManager packageManager = context.getPackageManager();
         String packageName = context.getPackageName();
         long lastUpdateTime = packageManager.getPackageInfo(packageName, 0).lastUpdateTime;
         SharedPreferences prefs = context.getSharedPreferences("exit_diagnostics", 0);
         long savedUpdateTime = prefs.getLong("last_package_update_time", 0L);
         // Only a change is written, but the returned flag compares against the old value, so the
         // first call after an install or update (saved value 0 or older) reports true and later
         // calls false.
         if (savedUpdateTime != lastUpdateTime) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last_package_update_time", lastUpdateTime);
            editor.apply();
         }

         updated = savedUpdateTime != lastUpdateTime;
      } catch (Throwable error) {
         updated = ResultUtils.createFailure(error);
      }

      // A failed lookup is treated as an update
      boolean packageUpdated = (Boolean)(updated instanceof Result.Failure ? Boolean.TRUE : updated);

      Object crash;
      try {
         File file = new File(context.getNoBackupFilesDir(), "last_crash.txt");
         if (!file.isFile()) {
            crash = null;
         } else {
            // Whitespace-only content counts as no crash, yet the file is still deleted.
            String text = StringsKt.trim(FilesKt.readText(file, Charsets.UTF_8)).toString();
            crash = text;
            if (StringsKt.isBlank(text)) {
               crash = null;
            }

            file.delete();
         }
      } catch (Throwable error) {
         crash = ResultUtils.createFailure(error);
      }

      String crashText = (String)(crash instanceof Result.Failure ? null : crash);

      PreviousExitInfo historical;
      if (Build.VERSION.SDK_INT >= 30) {
         Object found;
         try {
            found = findHistoricalExit(context);
         } catch (Throwable error) {
            found = ResultUtils.createFailure(error);
         }

         historical = (PreviousExitInfo)(found instanceof Result.Failure ? null : found);
      } else {
         historical = null;
      }

      if (crashText != null) {
         // With crash text and a record of, say, kind ANR, the result is ANR with the file text;
         // without a record it is CRASH.
         return new PreviousExitInfo(historical != null ? historical.kind : ExitKind.CRASH, crashText);
      }

      if (historical == null) {
         // With no crash text and no new record, API 30 and later or a recent update yields null;
         // only older devices without an update get UNREPORTED.
         if (Build.VERSION.SDK_INT >= 30 || packageUpdated) {
            return null;
         }

         historical = new PreviousExitInfo(ExitKind.UNREPORTED, (String)null);
      }

      return historical;
   }

   public static PreviousExitInfo findHistoricalExit(Context context) {
      ActivityManager manager = (ActivityManager)context.getSystemService(ActivityManager.class);
      if (manager == null) return null;

      // Requests at most five recent exits for any pid; records from other processes of the
      // package are dropped next.
      List exits = manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 5);
      Intrinsics.checkNotNullExpressionValue(exits, "getHistoricalProcessExitReasons(...)");

      // Keep only exits of the process named after the package
      ArrayList filtered = new ArrayList();
      for (Object obj : exits) {
         ApplicationExitInfo info = (ApplicationExitInfo) obj;
         if (Intrinsics.areEqual(info.getProcessName(), context.getPackageName())) {
            filtered.add(info);
         }
      }

      // Picks the largest timestamp; on a tie the earlier record in the list wins, because only a
      // strictly newer one replaces it.
      ApplicationExitInfo newest = null;
      Iterator iter = filtered.iterator();
      if (iter.hasNext()) {
         newest = (ApplicationExitInfo) iter.next();
         if (iter.hasNext()) {
            long newestTs = newest.getTimestamp();
            do {
               Object candidate = iter.next();
               long ts = ((ApplicationExitInfo) candidate).getTimestamp();
               if (newestTs < ts) {
                  newest = (ApplicationExitInfo) candidate;
                  newestTs = ts;
               }
            } while (iter.hasNext());
         }
      }

      if (newest == null) return null;

      // Skip exits not newer than the last recorded one
      SharedPreferences prefs = context.getSharedPreferences("exit_diagnostics", 0);
      long savedTs = prefs.getLong("last_exit_timestamp", 0L);
      // Exits at or before the saved timestamp were already reported; the default 0 lets any first
      // record through.
      if (newest.getTimestamp() <= savedTs) return null;

      // Record the newest exit timestamp
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong("last_exit_timestamp", newest.getTimestamp());
      editor.apply();

      // The timestamp is saved before the reason is mapped, so an unlisted reason that returns
      // null still marks that exit as seen.
      ExitKind kind;
      switch (newest.getReason()) {
         case 3:
            kind = ExitKind.LOW_MEMORY;
            break;
         case 9:
            kind = ExitKind.EXCESSIVE_RESOURCE;
            break;
         case 4:
         case 7:
            kind = ExitKind.CRASH;
            break;
         case 5:
            kind = ExitKind.NATIVE_CRASH;
            break;
         case 10:
         case 11:
            kind = ExitKind.FORCE_STOPPED;
            break;
         case 6:
            kind = ExitKind.ANR;
            break;
         case 0:
         case 2:
         case 12:
         case 13:
         case 14:
            kind = ExitKind.KILLED;
            break;
         default:
            return null;
      }

      String rawDesc = newest.getDescription();
      String desc = (rawDesc == null || StringsKt.isBlank(rawDesc)) ? null : rawDesc;
      return new PreviousExitInfo(kind, desc);
   }
}
