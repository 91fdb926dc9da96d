/*
 * Lets the user pick a start and an end time of day, check the span between them, and store them
 * as a switchable mode that is saved in preferences. The two time fields and their icons open a
 * TimePickerFragment, which writes the chosen "HH:mm" into both the text and the tag of the
 * matching TextView. The OK handler turns both tags into milliseconds, works out the span in
 * hours, and then saves the times, turns the mode on, schedules an alarm through
 * SleepModeAlarmService and closes the screen. The toggle icon flips the same mode flag, and
 * turning it off restarts or resumes AppLockService.
 */
package com.ixnotix.applock;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.receiver.AppLockService;
import com.app.receiver.SleepModeAlarmService;

import java.util.Calendar;

public class SleepModeActivity extends BaseActivity {
    private TextView fromTime, toTime, okButton;
    private ImageView fromTimeIcon, toTimeIcon, sleepToggle;
    private LinearLayout titleBar;

    /**
     * Shows a yes/no dialog when the span is over 12 hours and an OK-only dialog when it is
     * exactly zero. Any other span is saved straight away.
     */
    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long fromMillis = getFromTimeMillis();
            long toMillis = getToTimeMillis();
            ErrorLogger.logError("diffInHour", "diff " + (toMillis - fromMillis));
            // Converts the millisecond gap to fractional hours. For example, 5,400,000 ms divided
            // by 3,600,000 gives 1.5.
            float diffInHour = (toMillis - fromMillis) / (60 * 60 * 1000.0f);
            ErrorLogger.logError("diffInHour", "diffInHour " + diffInHour + " From_MilliSecond " + fromMillis + " To_MilliSecond " + toMillis);
            // end time falls on the following day
            if (diffInHour < 0) {
                // A negative span is wrapped forward by one day. For example, -16.0 becomes 8.0,
                // which then falls into the save branch.
                diffInHour = diffInHour + 24;
            }
            ErrorLogger.logError("diffInHour", "diffInHour " + diffInHour + " From_MilliSecond " + fromMillis + " To_MilliSecond " + toMillis);
            if (diffInHour > 12) {
                new MaterialDialog.Builder(AppUtils.getThemeWrapper(getActivity())).title(getString(R.string.more_than_12_hours_title)).content(getString(R.string.more_than_12_hours)).positiveText(R.string.yes).negativeText(R.string.no).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {

                            ErrorLogger.logError("OkClick", "From " + fromTime.getText().toString().trim());
                            ErrorLogger.logError("OkClick", "To " + toTime.getText().toString().trim());
                            // The saved values are the trimmed label texts, which the picker
                            // writes in the same "HH:mm" form as the tags. onCreate reloads them
                            // into both the text and the tag.
                            AppUtils.savePreference(getActivity(), PreferenceKeys.fromSleepModeKey, fromTime.getText().toString().trim());
                            AppUtils.savePreference(getActivity(), PreferenceKeys.toSleepModeKey, toTime.getText().toString().trim());
                            // stringOne marks the mode as on. applyTheme and onCreate treat only
                            // stringZero as off.
                            AppUtils.savePreference(getActivity(), PreferenceKeys.sleepModeKey, DefaultValues.stringOne);

                            new SleepModeAlarmService().scheduleStopAlarm(getActivity(), true);
                            // Runs only after the user confirms the long span. Choosing no just
                            // dismisses the dialog and leaves the screen open.
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).build().show();
            } else if (diffInHour == 0) {
                new MaterialDialog.Builder(AppUtils.getThemeWrapper(getActivity())).title(getString(R.string.both_time_same_title)).content(getString(R.string.both_time_same)).positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).build().show();
            } else {

                ErrorLogger.logError("OkClick", "From " + fromTime.getText().toString().trim());
                ErrorLogger.logError("OkClick", "To " + toTime.getText().toString().trim());

                AppUtils.savePreference(getActivity(), PreferenceKeys.fromSleepModeKey, fromTime.getText().toString().trim());
                AppUtils.savePreference(getActivity(), PreferenceKeys.toSleepModeKey, toTime.getText().toString().trim());
                AppUtils.savePreference(getActivity(), PreferenceKeys.sleepModeKey, DefaultValues.stringOne);


                new SleepModeAlarmService().scheduleStopAlarm(getActivity(), true);

                finish();
            }
        }
    };

    /**
     * Both picker listeners pass a "From" argument whose value, "From" or "To", tells the fragment
     * which TextView to fill. Both use the same fragment tag.
     */
    View.OnClickListener toTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogFragment newToTimeFragment = new TimePickerFragment();
            Bundle args = new Bundle();
            args.putString("From", "To");
            newToTimeFragment.setArguments(args);
            newToTimeFragment.show(getFragmentManager(), "TimePicker");
        }
    };

    View.OnClickListener fromTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogFragment newFromTimeFragment = new TimePickerFragment();
            Bundle args = new Bundle();
            args.putString("From", "From");
            newFromTimeFragment.setArguments(args);
            newFromTimeFragment.show(getFragmentManager(), "TimePicker");
        }
    };

    /**
     * Every view except sleepToggle is null-checked before it is styled. The toggle's selected
     * state is then read again from the stored mode flag.
     */
    private void applyTheme() {
        if (okButton != null)
            okButton.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        if (titleBar != null)
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        sleepToggle.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "timelockonoff"));

        if (fromTimeIcon != null)
            fromTimeIcon.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "set_time"));
        if (toTimeIcon != null)
            toTimeIcon.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "set_time"));

        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.sleepModeKey, DefaultValues.stringZero).equals(DefaultValues.stringZero)) {
            sleepToggle.setSelected(false);
        } else {
            sleepToggle.setSelected(true);
        }
    }

    /**
     * Parses the "HH:mm" tag into a Calendar for the current instant, with seconds and
     * milliseconds cleared. The tag must already hold a value, set either from saved preferences
     * in onCreate or by the picker. Otherwise the cast and split have no string to work on.
     */
    private long getFromTimeMillis() {
        Calendar calendar = Calendar.getInstance();

        String timeToCompare = (String) fromTime.getTag();
        String temp[] = timeToCompare.split(":");
        int hr = Integer.parseInt(temp[0]);
        int min = Integer.parseInt(temp[1]);
        // Calendar.HOUR is the 12-hour field, and the value comes from a 24-hour string. The
        // lenient Calendar from getInstance accepts values above 11 and rolls them forward.
        calendar.set(Calendar.HOUR, hr);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Works the same way as getFromTimeMillis, but reads the end-time label's tag. The OK handler
     * subtracts the two results, so both must be built from the same current instant.
     */
    private long getToTimeMillis() {
        Calendar calendar = Calendar.getInstance();

        String timeToCompare = (String) toTime.getTag();
        String temp[] = timeToCompare.split(":");
        int hr = Integer.parseInt(temp[0]);
        int min = Integer.parseInt(temp[1]);
        calendar.set(Calendar.HOUR, hr);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleepmodeactivity);
        fromTimeIcon = (ImageView) findViewById(R.id.imgfromtime);
        fromTimeIcon.setOnClickListener(fromTimeClickListener);
        sleepToggle = (ImageView) findViewById(R.id.imgsleep);
        // The toggle starts in the selected state unless the stored flag is stringZero. A missing
        // preference falls back to stringZero, so the toggle starts unselected.
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.sleepModeKey, DefaultValues.stringZero).equals(DefaultValues.stringZero)) {
            sleepToggle.setSelected(false);
        } else {
            sleepToggle.setSelected(true);
        }
        sleepToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the mode off also clears serviceDisableBySleepKey. If the lock service
                // is enabled, it is started when not running, or its foreground polling is resumed
                // when it is already running.
                if (sleepToggle.isSelected()) {
                    sleepToggle.setSelected(false);
                    AppUtils.savePreference(getActivity(), PreferenceKeys.sleepModeKey, DefaultValues.stringZero);
                    AppUtils.savePreference(getActivity(), PreferenceKeys.serviceDisableBySleepKey, false);
                    if (AppUtils.isLockServiceEnabled(getActivity())) {
                        if (!AppUtils.isServiceRunning(getActivity(), AppLockService.class)) {
                            getActivity().startService(new Intent(getActivity(), AppLockService.class));
                        } else {
                            AppLockService.startForegroundPoll();
                        }
                    }
                } else {
                    // Turning the mode on here only sets the flag and schedules the alarm. It
                    // reuses whatever times are already saved and does not check the span.
                    sleepToggle.setSelected(true);
                    AppUtils.savePreference(getActivity(), PreferenceKeys.sleepModeKey, DefaultValues.stringOne);
                    new SleepModeAlarmService().scheduleStopAlarm(getActivity(), true);

                }
            }
        });
        toTimeIcon = (ImageView) findViewById(R.id.imgtotime);
        toTimeIcon.setOnClickListener(toTimeClickListener);
        fromTime = (TextView) findViewById(R.id.txtfromtime);
        fromTime.setOnClickListener(fromTimeClickListener);
        // Only a non-empty saved time replaces the layout's default text and sets the tag. Without
        // it the tag stays unset until the picker is used.
        if (!AppUtils.getStringPref(getActivity(), PreferenceKeys.fromSleepModeKey, "").equals("")) {
            fromTime.setText(AppUtils.getStringPref(getActivity(), PreferenceKeys.fromSleepModeKey, ""));
            fromTime.setTag(AppUtils.getStringPref(getActivity(), PreferenceKeys.fromSleepModeKey, ""));
        }
        toTime = (TextView) findViewById(R.id.txttotime);
        toTime.setOnClickListener(toTimeClickListener);
        if (!AppUtils.getStringPref(getActivity(), PreferenceKeys.toSleepModeKey, "").equals("")) {
            toTime.setText(AppUtils.getStringPref(getActivity(), PreferenceKeys.toSleepModeKey, ""));
            toTime.setTag(AppUtils.getStringPref(getActivity(), PreferenceKeys.toSleepModeKey, ""));
        }
        okButton = (TextView) findViewById(R.id.txtok);
        okButton.setOnClickListener(okClickListener);
        titleBar = (LinearLayout) findViewById(R.id.lay_title_bar);

        // Called last, because it styles okButton and titleBar, which are only looked up just
        // above.
        applyTheme();
    }

    /**
     * Holds no reference to the activity's fields. It finds the target TextView by id through
     * getActivity() when a time is set.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Opens in 24-hour mode at the current hour and minute, not at the time already shown
            // in the field.
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String strHr = hourOfDay + "";
            String strMn = minute + "";
            int hr = Integer.parseInt(strHr);
            int mn = Integer.parseInt(strMn);
            // Pads single digits so every value keeps the two-digit "HH:mm" form that the
            // millisecond parsers split on ":". For example, 7 and 5 become "07:05".
            if (hr < 10) {
                strHr = "0" + strHr;
            }
            if (mn < 10) {
                strMn = "0" + strMn;
            }

            // Any argument value other than "From", ignoring case, updates the end-time field.
            if (getArguments().getString("From").equalsIgnoreCase("From")) {
                TextView fromTime = (TextView) getActivity().findViewById(R.id.txtfromtime);
                fromTime.setText(strHr + ":" + strMn);
                // The tag is what getFromTimeMillis and getToTimeMillis read, so it must be set
                // along with the visible text.
                fromTime.setTag(strHr + ":" + strMn);
            } else {
                TextView toTime = (TextView) getActivity().findViewById(R.id.txttotime);
                toTime.setText(strHr + ":" + strMn);
                toTime.setTag(strHr + ":" + strMn);
            }
        }
    }

}
