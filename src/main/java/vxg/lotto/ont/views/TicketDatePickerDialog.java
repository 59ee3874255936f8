/*
 * Shows an AlertDialog with a DatePicker that opens on the date given to setDate, or on today. It
 * reports the outcome through OnClickListener: the chosen day as local-midnight millis, a
 * cancel-button press, or a cancel by other means. Call setDate and setOnClickListener before
 * show(). The datePickerIsCurrentlyDisplayed flag keeps a second show() from stacking dialogs, and
 * each of the three dialog handlers resets it.
 */
package vxg.lotto.ont.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import vxg.lotto.ont.library.R;

public class TicketDatePickerDialog {
    /**
     * Earliest selectable date in epoch millis, passed to setMinDate, so 0 allows any date from
     * the epoch onward.
     */
    long MIN_DATE = 0;
    OnClickListener onClickListener;
    /**
     * While true, show() returns without doing anything, so only the dialog handlers can reopen
     * the way for another dialog.
     */
    boolean datePickerIsCurrentlyDisplayed = false;
    /**
     * The value -1 means unset, so show() leaves the calendar at the current time.
     */
    long currentDate = -1;
    Activity activity;
    AlertDialog.Builder dialogBuilder;
    DatePicker datePicker;

    public TicketDatePickerDialog(Activity activity) {
        this.activity = activity;
    }

    public void setDate(long millis) {
        currentDate = millis;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void show() {
        if (!datePickerIsCurrentlyDisplayed) {
            datePickerIsCurrentlyDisplayed = true;
            // A view sits in one dialog only, so each show() inflates a fresh picker and builder
            // for its dialog.
            createPicker();
            AlertDialog dialog = dialogBuilder.create();
            Calendar calendar = Calendar.getInstance();
            if(currentDate != -1){
                calendar.setTimeInMillis(currentDate);
            }
            DatePicker.OnDateChangedListener listener = getOnDateChangedListener(dialog);
            // Calendar.MONTH is zero-based, the same convention DatePicker.init expects, so no
            // offset is needed.
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), listener);
            dialog.show();
        }
    }

    /**
     * Replaces dialogBuilder and datePicker each call; the button handlers read the datePicker
     * field at click time, so they see the picker of the most recent build.
     */
    public void createPicker() {
        LayoutInflater inflater = activity.getLayoutInflater();
        dialogBuilder = new AlertDialog.Builder(activity);
        View v = inflater.inflate(R.layout.fragment_date_picker, null);
        dialogBuilder.setView(v);
        datePicker = (DatePicker) v.findViewById(R.id.datePicker);
        datePicker.setMinDate(MIN_DATE);
        // Hides the calendar view part of the picker.
        datePicker.setCalendarViewShown(false);

        dialogBuilder.setTitle("Choose the draw date");
        dialogBuilder.setNegativeButton(R.string.picker_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel button path: the listener gets onNegativeButtonClick, not onDismiss.
                if (onClickListener != null) {
                    onClickListener.onNegativeButtonClick();
                }
                datePickerIsCurrentlyDisplayed = false;
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(R.string.picker_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Calendar c = new GregorianCalendar();
                // Non-lenient mode makes an out-of-range field throw instead of rolling over; the
                // picker only yields valid dates.
                c.setLenient(false);
                // Reads the picker's fields at click time, not a value stored by the date-change
                // listener.
                c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                // Clearing both hour fields plus AM_PM, minute, second and millisecond makes them
                // default to zero. getTimeInMillis therefore returns 00:00:00.000 local time of
                // the picked day instead of that day at the current clock time.
                c.clear(Calendar.HOUR_OF_DAY);
                c.clear(Calendar.HOUR);
                c.clear(Calendar.AM_PM);
                c.clear(Calendar.MINUTE);
                c.clear(Calendar.SECOND);
                c.clear(Calendar.MILLISECOND);
                if (onClickListener != null) {
                    onClickListener.onPositiveButtonClick(c.getTimeInMillis());
                }
                datePickerIsCurrentlyDisplayed = false;
                dialog.dismiss();
            }
        });
        // Runs when the dialog is cancelled without a button, such as by the back key, and is
        // reported as onDismiss.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onClickListener != null) {
                    onClickListener.onDismiss();
                }
                dialog.dismiss();
                datePickerIsCurrentlyDisplayed = false;
            }
        });
    }

    private DatePicker.OnDateChangedListener getOnDateChangedListener(final AlertDialog dialog) {
        return new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar choosenDate = Calendar.getInstance();
                choosenDate.set(year, monthOfYear, dayOfMonth);
            }
        };
    }

    /**
     * onPositiveButtonClick gets local-midnight millis, onNegativeButtonClick fires for the cancel
     * button, and onDismiss fires for any other cancellation.
     */
    public interface OnClickListener {
        void onPositiveButtonClick(long dateInMillis);

        void onNegativeButtonClick();

        void onDismiss();
    }
}
