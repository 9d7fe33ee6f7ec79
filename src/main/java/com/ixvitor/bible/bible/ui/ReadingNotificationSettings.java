/*
 * Builds and shows the reading reminder dialog. It offers daily and smart reminder checkboxes and
 * a time button backed by a TimePickerDialog. When the system blocks notifications, it also shows
 * a button that either requests permission or opens the app's notification settings. Nothing is
 * stored until Save: the choices are then committed synchronously under ReadingNotifications.LOCK,
 * reminders that were switched off are cancelled, and the work is rescheduled under a new
 * generation. Cancel discards every edit.
 */
package com.ixvitor.bible.bible.ui;

import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.time.LocalTime;

final class ReadingNotificationSettings {
    static void show(BibleActivity activity) {
        SharedPreferences preferences = ReadingNotifications.preferences(activity);
        LinearLayout content = BibleUi.column(activity);
        CheckBox daily = new CheckBox(activity);
        daily.setText(AppText.get(R.string.notification_daily));
        // The checkboxes start from the same "daily" and "smart" keys the worker and scheduler
        // read.
        daily.setChecked(preferences.getBoolean("daily", false));
        CheckBox smart = new CheckBox(activity);
        smart.setText(AppText.get(R.string.notification_smart));
        smart.setChecked(preferences.getBoolean("smart", false));
        for (CheckBox checkBox : new CheckBox[] { daily, smart }) {
            checkBox.setTextSize(15);
            checkBox.setTextColor(BibleUi.textColor(activity, 0xff111111));
            checkBox.setMinHeight(BibleUi.dp(activity, 48));
            content.addView(checkBox);
        }
        content.addView(BibleUi.subtitle(activity, AppText.get(R.string.notification_smart_hint)));
        // A one-element array lets the lambdas change the chosen time, because captured locals
        // must be effectively final. It holds LocalTime text such as "07:30".
        String[] selectedTime = { ReadingNotifications.time(activity) };
        // Starts with empty text and a no-op action; updateTime fills in the label and the picker
        // listener is attached below.
        Button timeButton = BibleUi.quietButton(activity, "", () -> {});
        Runnable updateTime = () -> timeButton.setText(AppText.get(R.string.notification_time)
                + " · " + selectedTime[0]);
        updateTime.run();
        timeButton.setOnClickListener(view -> {
            LocalTime current;
            // A stored time that does not parse opens the picker at 09:00, the same fallback
            // nextDelay uses.
            try { current = LocalTime.parse(selectedTime[0]); }
            catch (RuntimeException ignored) { current = LocalTime.of(9, 0); }
            new TimePickerDialog(activity, (picker, hour, minute) -> {
                // LocalTime.toString gives "HH:mm" when there are no seconds (7:05 becomes
                // "07:05"), and LocalTime.parse and nextDelay read that form back.
                selectedTime[0] = LocalTime.of(hour, minute).toString();
                updateTime.run();
            }, current.getHour(), current.getMinute(),
                    DateFormat.is24HourFormat(activity)).show();
        });
        BibleUi.gap(activity, content, 12);
        content.addView(timeButton);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Shows the extra button when this channel exists with importance NONE, or when all of the
        // app's notifications are off. A channel that has not been created yet does not count as
        // blocked.
        if ((manager != null
                && manager.getNotificationChannel(ReadingNotificationWorker.CHANNEL) != null
                && manager.getNotificationChannel(ReadingNotificationWorker.CHANNEL)
                        .getImportance() == NotificationManager.IMPORTANCE_NONE)
                || !NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            content.addView(BibleUi.quietButton(activity,
                    AppText.get(R.string.notification_android), () -> {
                // On Android 13 and later without POST_NOTIFICATIONS, the runtime permission is
                // requested. Otherwise the block is a setting rather than a permission, so the
                // system page for this package is opened.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && ContextCompat.checkSelfPermission(activity,
                        android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.requestNotificationPermissionIfNeeded();
                } else {
                    activity.startActivity(new Intent(
                            Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE,
                                    activity.getPackageName()));
                }
            }));
        }

        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.notification_preferences))
                .setView(content)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), (dialog, which) -> {
                    // Takes the lock shared with schedule, appendNext and deliver, so a running
                    // worker cannot see new flags paired with the old generation.
                    synchronized (ReadingNotifications.LOCK) {
                        // commit is used instead of apply so a failed write is known at once. On
                        // failure nothing is cancelled or rescheduled.
                        boolean saved = preferences.edit()
                                .putBoolean("daily", daily.isChecked())
                                .putBoolean("smart", smart.isChecked())
                                .putString("time", selectedTime[0])
                                .commit();
                        if (!saved) {
                            activity.feedback(AppText.get(R.string.notification_save_failed));
                            return;
                        }
                        NotificationManager currentManager = activity.getSystemService(
                                NotificationManager.class);
                        if (currentManager != null) {
                            // Removes reminders already posted for a kind that is now switched
                            // off.
                            if (!daily.isChecked()) {
                                currentManager.cancel(ReadingNotificationWorker.DAILY_NOTIFICATION_ID);
                            }
                            if (!smart.isChecked()) {
                                currentManager.cancel(ReadingNotificationWorker.SMART_NOTIFICATION_ID);
                            }
                        }
                        // Passing true mints a new generation, so queued runs carrying the old one
                        // end without posting. If both reminders are off, schedule cancels the
                        // work instead.
                        ReadingNotifications.schedule(activity, true);
                    }
                    // Runs outside the lock, and only when at least one reminder is enabled.
                    if (daily.isChecked() || smart.isChecked()) activity.requestNotificationPermissionIfNeeded();
                })
                .show();
    }
}
