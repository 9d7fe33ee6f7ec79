/*
 * Shows a DatePicker or TimePicker inside a BibleDialog, yet reports the choice through the
 * platform DatePickerDialog and TimePickerDialog listener interfaces, so callers pass the same
 * callbacks they would give the stock dialogs. The callback runs only from the positive button;
 * cancelling calls nothing.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

/** Sélecteurs de date et d'heure présentés dans un BibleDialog. */
final class BibleDateTimeSheet {
    private BibleDateTimeSheet() {}

    static void showDate(Activity activity, int year, int month, int day,
                         DatePickerDialog.OnDateSetListener callback) {
        DatePicker picker = new DatePicker(activity);
        // The month is zero-based, as DatePicker expects, and goes back to the callback in the
        // same form.
        picker.init(year, month, day, null);
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_choisir_une_date_de_lecture_183a6cf))
                .setView(picker)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_ouvrir_cette_date_21bdb84), (dialog, which) -> {
                    // Clearing focus commits a value still being typed into a picker field before
                    // it is read, so the callback gets what the user sees.
                    picker.clearFocus();
                    callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                })
                .show();
    }

    static void showTime(Activity activity, int hour, int minute,
                         TimePickerDialog.OnTimeSetListener callback) {
        TimePicker picker = new TimePicker(activity);
        // 24-hour mode regardless of locale, so the hour is 0..23 both in and out.
        picker.setIs24HourView(true);
        picker.setHour(hour);
        picker.setMinute(minute);
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_heure_du_rappel_de_lecture_709c5fe))
                .setView(picker)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_choisir_cette_heure_72b82b5), (dialog, which) -> {
                    picker.clearFocus();
                    callback.onTimeSet(picker, picker.getHour(), picker.getMinute());
                })
                .show();
    }
}
