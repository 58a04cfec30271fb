/*
 * Lets the user create a new reminder or edit an existing one, chosen by the "id" intent extra (-1
 * means add), and shapes the form by the "type" extra. The date, time, repeat and advance choices
 * are held in fields, filled from the current time, from a loaded reminder, from pickers or from
 * an imported contact. On save they are packed into a Reminder and handed to a background task
 * together with the weekday flags. Background tasks report back through the listener methods this
 * activity implements. Each success sets a REMINDER_ACTION result code and closes the screen; each
 * failure shows a snackbar. Delete, edit, complete and leave-without-saving go through a
 * ConfirmDialog whose action code comes back in onActionSelected.
 */
package com.tordedor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordedor.adapter.AdvancedAdapter;
import com.tordedor.adapter.AlarmTypeAdapter;
import com.tordedor.dialog.DatePickerDialog;
import com.tordedor.dialog.NumberPickerDialog;
import com.tordedor.dialog.TimePickerDialog;
import com.tordedor.model.ContactInfo;
import com.tordedor.model.Reminder;
import com.tordedor.task.BuildRepeatTextTask;
import com.tordedor.task.CancelAlarmTask;
import com.tordedor.task.ContactLoadTask;
import com.tordedor.task.DeleteRemindersTask;
import com.tordedor.task.LoadReminderTask;
import com.tordedor.task.ReminderScheduleTask;
import com.tordedor.task.UpdateReminderTask;
import com.tordedor.util.AdConfig;
import com.tordedor.util.Analytics;
import com.tordedor.util.BirthdayDateHelper;
import com.tordedor.util.ConfirmDialog;
import com.tordedor.util.PermissionHelper;
import com.tordedor.util.SnackbarHelper;
import com.tordedor.view.SpinnerView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

public class ReminderAddActivity extends AppCompatActivity implements
        TextWatcher, View.OnTouchListener, ContactLoadTask.ContactListener,
        ReminderScheduleTask.ScheduleListener, DeleteRemindersTask.DeleteListener,
        CancelAlarmTask.CancelListener, LoadReminderTask.LoadListener, BuildRepeatTextTask.RepeatTextListener,
        UpdateReminderTask.UpdateListener, ConfirmDialog.MessageDialogCallback, SpinnerView.ItemSelectionListener {

    /**
     * Hosts every error snackbar, and takes focus in onCreate so that no text field opens the
     * keyboard on load.
     */
    private CoordinatorLayout coordinatorLayout;
    private Spinner advancedSpinner;
    /**
     * Custom spinner whose selection events arrive in onAlarmTypeSelected or onRepeatChanged once
     * onCreate registers this activity with setOnItemSelection.
     */
    private SpinnerView repeatSpinner;
    /**
     * Made visible only from onAdLoaded, so a failed or skipped load leaves it at its layout
     * visibility.
     */
    private AdView adView;

    private Toolbar toolbar;
    private TextView toolbarTitle, timeText, advanceText, repeatLabel,
            detailsText, repeatText;
    private CardView repeatCard, advancedCard;
    private EditText nameEdit, phoneEdit, emailEdit, messageEdit, advancedEdit;
    private TextInputLayout nameLayout, phoneLayout, emailLayout, messageLayout, advancedLayout;

    // spinner adapters
    private AlarmTypeAdapter alarmTypeAdapter;
    private AdvancedAdapter advancedAdapter;

    private PermissionHelper permissionHelper;

    /**
     * Filled from resources each time showDaysDialog opens and null before that; entry i in each
     * array pairs with repeatDays[i].
     */
    public String[] daysOfWeek, daysOfWeekShort;

    private Button dateButton, timeButton;

    // reminder properties
    private String reminderName = "", reminderPhone = "", reminderEmail = "", reminderMessage = "";
    /**
     * reminderType comes from the intent and defaults to 0. The two positions are read from the
     * spinners at save time, advanceMinutes is parsed from advancedEdit, and reminderStatus is set
     * only by onLoaded.
     */
    private int  reminderType, reminderStatus, repeatPosition, advancedPosition, advanceMinutes;
    /**
     * Pending date and time of the reminder. month follows Calendar.MONTH and is 0-based (0 is
     * January), and hour follows HOUR_OF_DAY (0 to 23). They are set in onCreate, onLoaded, the
     * two pickers and contact import.
     */
    public int day = 0, month = 0, year = 0, hour = 0, minute = 0;
    // -1 when a new reminder is being added
    private int reminderId = -1;
    /**
     * Count picked in the number picker. It is 1 by default, is reset to 1 by a weekday pick, and
     * is replaced by the stored value in onLoaded.
     */
    private int repeatValue = 1;
    /**
     * Seven weekday flags sent with every save or update; onTextReady swaps in the array built by
     * BuildRepeatTextTask.
     */
    public boolean[] repeatDays = { false, false, false, false, false, false, false };

    // request codes
    private static final int PERMISSION_READ_CONTACTS = 1;
    /**
     * Matched in onActivityResult; PERMISSION_READ_CONTACTS is only compared in
     * onRequestPermissionsResult.
     */
    private static final int PICK_CONTACT = 101;

    /**
     * The picked repeat value is stored before the label is rebuilt. The repeat text arrives later
     * in onTextReady, which also replaces repeatDays.
     */
    private void showNumberPicker(int repeatPosition, int value){
        // The dialog starts at the given value and carries repeatPosition so the callback gets the
        // position back.
        NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(value, repeatPosition);
        numberPickerDialog.setNumberSelectListener(new NumberPickerDialog.NumberSelectListener() {
            @Override
            public void onNumberSelected(int value, int repeatPosition, boolean save) {
                // The save flag is not checked, so every selection is kept.
                repeatValue = value;
                // Passes reminderId (-1 in add mode) with the new count and position; the label
                // text and day flags return in onTextReady.
                new BuildRepeatTextTask(ReminderAddActivity.this).execute(reminderId, value, repeatPosition);
            }
        });
        numberPickerDialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Returns the parsed number, or 0 on any exception. For example "15" gives 15, "-5" gives -5,
     * "15m" gives 0, and "3000000000" gives 0 because it is out of int range.
     */
    private int parseIntSafe(String value){
        int appliedValue = 0;
        try {
            appliedValue = Integer.parseInt(value);
        } catch (Exception e){

        }
        return appliedValue;
    }

    /**
     * Position 0 clears the label, 1 to 5 open the number picker at repeatValue, 6 opens the
     * weekday dialog, and any other position does nothing.
     */
    private void onRepeatOptionSelected(final int position, int repeatValue){
        switch (position) {
            case 0:
                // No dialog is shown here, and repeatValue and repeatDays keep their values.
                repeatText.setText("");
                break;
            case 1:
                showNumberPicker(position, repeatValue);
                break;
            case 2:
                showNumberPicker(position, repeatValue);
                break;
            case 3:
                showNumberPicker(position, repeatValue);
                break;
            case 4:
                showNumberPicker(position, repeatValue);
                break;
            case 5:
                showNumberPicker(position, repeatValue);
                break;
            case 6:
                // The weekday choice sets its own label and resets repeatValue, so no number
                // picker is involved.
                showDaysDialog();
                break;
        }
    }

    /**
     * Requests a banner with the configured id and, through the listener, shows the view only
     * after an ad arrives. Both outcomes are reported to Analytics.
     */
    private void loadBanner() {
        try {
            // Any exception here is swallowed, so the form stays usable without an ad.
            adView.loadAd(AdConfig.getInstance().getBannerId());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // The failure code is sent as the event label so failures can be told apart.
                    Analytics.sendEvent("Banner", "Failed", String.valueOf(i), 0L);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Only here does the banner become visible.
                    adView.setVisibility(View.VISIBLE);
                    Analytics.sendEvent("Banner", "Impression", null, 0L);
                }
            });
        } catch (Exception e){}
    }

    /**
     * Builds fresh adapters for both spinners and then selects the repeat position. Add mode calls
     * this once from onCreate and edit mode once from onLoaded, so the spinners have no adapter
     * until then.
     */
    private void setupSpinners(int repeatPosition){
        advancedAdapter = new AdvancedAdapter(this, R.layout.row_item_spinner,
                getResources().getStringArray(R.array.advanced));
        advancedSpinner.setAdapter(advancedAdapter);

        alarmTypeAdapter = new AlarmTypeAdapter(this, R.layout.row_item_spinner,
                getResources().getStringArray(R.array.alarm_type));
        repeatSpinner.setAdapter(alarmTypeAdapter);
        // birthdays and anniversaries always use the fixed repeat option
        if (reminderType == 0 || reminderType == 1) {
            // Types 0 and 1 ignore the argument. For example, a loaded type 0 reminder stored with
            // position 2 still shows position 5.
            repeatSpinner.setSelection(5);
        } else {
            repeatSpinner.setSelection(repeatPosition);
        }
    }

    /**
     * Types 0 and 1 hide the repeat card and add the contact-import icon. Type 3 hides only email,
     * and types 2 and 4 to 10 hide phone and email. Every listed type sets the toolbar title, and
     * any other type leaves the layout as inflated.
     */
    private void setupTypeLayout() {
        switch (reminderType) {
            case 0:
                repeatCard.setVisibility(View.GONE);
                nameEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.import_contact, 0);
                // onTouch is registered only for types 0 and 1, so contact import exists only for
                // them.
                nameEdit.setOnTouchListener(this);
                toolbarTitle.setText(getResources().getString(R.string.birthday));
                break;
            case 1:
                repeatCard.setVisibility(View.GONE);
                nameEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.import_contact, 0);
                nameEdit.setOnTouchListener(this);
                toolbarTitle.setText(getResources().getString(R.string.anniversary));
                break;
            case 2:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                toolbarTitle.setText(getResources().getString(R.string.meetings));
                break;
            case 3:
                emailLayout.setVisibility(View.GONE);
                toolbarTitle.setText(getResources().getString(R.string.calls));
                break;
            case 4:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                toolbarTitle.setText(getResources().getString(R.string.medicines));
                break;
            case 5:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                toolbarTitle.setText(getResources().getString(R.string.bills));
                break;
            case 6:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                toolbarTitle.setText(getResources().getString(R.string.grocery));
                break;
            case 7:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                toolbarTitle.setText(getResources().getString(R.string.tv_show));
                break;
            case 8:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                toolbarTitle.setText(getResources().getString(R.string.exercises));
                break;
            case 9:
                toolbarTitle.setText(getResources().getString(R.string.custom));
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                break;
            case 10:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                toolbarTitle.setText(getResources().getString(R.string.wake_up));
                break;
        }
    }

    /**
     * Checks the name, reads the fields, builds a Reminder without an id and starts
     * ReminderScheduleTask with this activity as its listener.
     */
    private void saveReminder() {
        reminderName = nameEdit.getText().toString().trim();
        // A blank or whitespace-only name blocks the save and shows an error; afterTextChanged
        // clears the error on the next edit.
        if (reminderName.equals("")) {
            nameEdit.setError(getResources().getString(R.string.enter_name));
            nameEdit.requestFocus();
        } else {
            reminderPhone = phoneEdit.getText().toString().trim();
            reminderEmail = emailEdit.getText().toString().trim();
            reminderMessage = messageEdit.getText().toString().trim();

            String advanced = advancedEdit.getText().toString().trim();
            // An empty field means no advance, and text that doesn't parse also becomes 0 through
            // parseIntSafe.
            if (advanced != null && !advanced.equalsIgnoreCase("")){
                advanceMinutes = parseIntSafe(advanced);
            } else {
                advanceMinutes = 0;
            }

            // Positions come from the spinners as they stand now, not from the fields, which may
            // still hold older values.
            repeatPosition = repeatSpinner.getSelectedItemPosition();
            advancedPosition = advancedSpinner.getSelectedItemPosition();

            // getting current date
            Calendar cal = Calendar.getInstance();

            // Seconds are forced to 0 and month must be 0-based. For example, 2 for March with day
            // 5, hour 14, minute 30 gives 14:30:00 on 5 March.
            cal.set(year, month, day, hour, minute, 0);

            Reminder reminder = new Reminder();
            reminder.setName(reminderName);
            reminder.setEmail(reminderEmail);
            reminder.setPhone(reminderPhone);
            reminder.setMessage(reminderMessage);
            reminder.setType(reminderType);
            reminder.setTime(cal.getTimeInMillis());
            reminder.setRepeatPosition(repeatPosition);
            reminder.setAdvanceMinutes(advanceMinutes);
            reminder.setAdvancedPosition(advancedPosition);
            reminder.setRepeatValue(repeatValue);

            // The weekday flags travel beside the Reminder rather than inside it.
            ReminderScheduleTask task = new ReminderScheduleTask(this);
            task.setSelectedDays(repeatDays);
            task.execute(reminder);
        }
    }

    /**
     * Same steps as saveReminder, but the Reminder carries reminderId and goes to
     * UpdateReminderTask. It runs only from confirm action 2.
     */
    private void updateReminder(){
        // save reminder with updated data
        reminderName = nameEdit.getText().toString().trim();
        if (reminderName.equals("")) {
            nameEdit.setError(getResources().getString(R.string.enter_name));
            nameEdit.requestFocus();
        } else {
            reminderPhone = phoneEdit.getText().toString().trim();
            reminderEmail = emailEdit.getText().toString().trim();
            reminderMessage = messageEdit.getText().toString().trim();

            String advanced = advancedEdit.getText().toString().trim();
            if (advanced != null && !advanced.equalsIgnoreCase("")){
               advanceMinutes = parseIntSafe(advanced);
            } else {
                advanceMinutes = 0;
            }

            repeatPosition = repeatSpinner.getSelectedItemPosition();
            advancedPosition = advancedSpinner.getSelectedItemPosition();

            // getting current date
            Calendar cal = Calendar.getInstance();

            cal.set(year, month, day, hour, minute, 0);

            Reminder reminder = new Reminder();
            // The id is the only field saveReminder doesn't set, and it tells the task which
            // stored reminder to change.
            reminder.setId(reminderId);
            reminder.setName(reminderName);
            reminder.setEmail(reminderEmail);
            reminder.setPhone(reminderPhone);
            reminder.setMessage(reminderMessage);
            reminder.setType(reminderType);
            reminder.setTime(cal.getTimeInMillis());
            reminder.setRepeatPosition(repeatPosition);
            reminder.setAdvanceMinutes(advanceMinutes);
            reminder.setAdvancedPosition(advancedPosition);
            reminder.setRepeatValue(repeatValue);

            UpdateReminderTask task = new UpdateReminderTask(this);
            task.setSelectedDays(repeatDays);
            task.execute(reminder);
        }
    }

    /**
     * Shows a multi-choice list of weekday names backed by repeatDays, and on OK writes the chosen
     * short names into the repeat label.
     */
    private void showDaysDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        daysOfWeek = getResources().getStringArray(R.array.days_of_week);
        daysOfWeekShort = getResources().getStringArray(R.array.days_of_week_short_name);

        // The checkboxes start from repeatDays, and each toggle writes straight into that same
        // array.
        builder.setMultiChoiceItems(daysOfWeek, repeatDays, new
                DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which, boolean isChecked) {
                        repeatDays[which] = isChecked;
                    }
                });

        builder.setCancelable(true);
        builder.setTitle(getResources().getString(R.string.days_of_week));
        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // For example, with flags 0 and 2 set the label is daysOfWeekShort[0] + "
                        // " + daysOfWeekShort[2]. The trailing space is trimmed, and no flags
                        // gives an empty label.
                        StringBuffer daysText = new StringBuffer();
                        for(int i = 0; i < repeatDays.length; i++ ){
                            if (repeatDays[i]){
                                daysText.append(daysOfWeekShort[i]);
                                daysText.append(" ");
                            }
                        }
                        repeatText.setText(daysText.toString().trim());
                        // A weekday repeat always stores repeat value 1, which is also the field's
                        // initial value.
                        repeatValue = 1;
                    }
                });
        builder.setNeutralButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onScheduled() {
        // Result code 1 marks an added reminder; onSuccess, onResult and onFinished use 2, 3 and
        // 4.
        Intent result = new Intent();
        result.putExtra("REMINDER_ACTION", 1);
        setResult(RESULT_OK, result);
        finish();
        // finish() only schedules the close, so the event after it still runs.
        Analytics.sendEvent("Add Reminder", Analytics.typeName(reminderType), null, 0L);
    }

    @Override
    public void onAlarmTypeSelected(int position) {
        // Opens the number picker at 1 instead of the stored count, unlike onRepeatChanged, which
        // passes repeatValue.
        onRepeatOptionSelected(position, 1);
    }

    @Override
    public void onActionSelected(int action, String extra) {
        // Codes come from the ConfirmDialog calls in onOptionsItemSelected. The delete item passes
        // 3, which starts CancelAlarmTask; edit passes 2; the complete item passes 4, which starts
        // DeleteRemindersTask; and leave-without-saving passes 5.
        if (action == 3){
            new CancelAlarmTask(this).execute(reminderId);
        } else if (action == 2){
            updateReminder();
        } else if (action == 4){
            new DeleteRemindersTask(this).execute(reminderId);
        } else if (action == 5){
            finish();
        }
    }

    @Override
    public void onContactLoaded(ContactInfo contactInfo) {
        // A null contact changes nothing and sends no event.
        if (contactInfo != null) {
            nameEdit.setText(contactInfo.getName());
            phoneEdit.setText(contactInfo.getPhone());
            emailEdit.setText(contactInfo.getEmail());

            // Only birthday and anniversary reminders take a date from the contact. A contact with
            // no birthday, or with one in a form that can't be read, returns here, before the
            // import analytics event is sent.
            if (reminderType == 0 || reminderType == 1) {
                String strDate = contactInfo.getDate();
                if (strDate == null || strDate.equalsIgnoreCase("")) {
                    return;
                }
                BirthdayDateHelper dateHelper = new BirthdayDateHelper();
                Calendar cal = dateHelper.parseDate(strDate, dateHelper.getBaseCalendar());
                if (cal == null) {
                    return;
                }

                // Only the date is taken from the contact, so hour and minute keep their earlier
                // values.
                day = cal.get(Calendar.DAY_OF_MONTH);
                month = cal.get(Calendar.MONTH);
                year = cal.get(Calendar.YEAR);

                // The button label is formatted from the raw contact string, not from the parsed
                // calendar.
                dateButton.setText(Analytics.formatDate(contactInfo.getDate()));
            }
            Analytics.sendEvent("Import Contact", null, null, 0L);
        }
    }

    @Override
    public void onLoaded(Reminder reminder) {
        // The stored time is split into local calendar fields that seed the form and the pickers.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(reminder.getTime());

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        nameEdit.setText(reminder.getName());
        phoneEdit.setText(reminder.getPhone());
        emailEdit.setText(reminder.getEmail());
        messageEdit.setText(reminder.getMessage());

        // A value of 0 leaves the field empty, and an empty field saves back as 0.
        if (reminder.getAdvanceMinutes() > 0) {
            advancedEdit.setText("" + reminder.getAdvanceMinutes());
        }

        dateButton.setText(Analytics.formatDate(reminder.getTime()));
        timeButton.setText(Analytics.formatTime(reminder.getTime(), DateFormat.is24HourFormat(this)));

        // For types 0 and 1, setupSpinners shows position 5 whatever was stored.
        setupSpinners(reminder.getRepeatPosition());
        advancedSpinner.setSelection(reminder.getAdvancedPosition());
        repeatValue = reminder.getRepeatValue();
        reminderStatus = reminder.getStatus();
        // reminderStatus is set just above, so the rebuilt menu can hide the complete item.
        supportInvalidateOptionsMenu();

        // Uses the loaded values; the label and day flags come back in onTextReady.
        new BuildRepeatTextTask(this).execute(reminderId, reminder.getRepeatValue(), reminder.getRepeatPosition());
    }

    @Override
    public void onScheduleError(String message) {
        SnackbarHelper.show(this, message, coordinatorLayout);
    }

    @Override
    public void onTextReady(String repeatText, boolean[] repeatDays) {
        // The array reference is replaced, so later weekday dialogs edit the array the task built.
        this.repeatText.setText(repeatText);
        this.repeatDays = repeatDays;
    }

    @Override
    public void onResult(boolean result) {
        // true sets result code 3 and closes the screen; false keeps the screen open and shows the
        // delete error.
        if (result){
            Intent intent = new Intent();
            intent.putExtra("REMINDER_ACTION", 3);
            setResult(RESULT_OK, intent);
            finish();
            Analytics.sendEvent("Delete Reminder", Analytics.typeName(reminderType), null, 0L);
        } else {
            SnackbarHelper.show(this, getResources().getString(R.string.error_delete), coordinatorLayout);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit to the name clears the error that saveReminder or updateReminder put there.
        if (nameEdit.getError() != null){
            nameEdit.setError(null);
        }
    }

    @Override
    public void onSuccess() {
        // Result code 2 marks an updated reminder.
        Intent intent = new Intent();
        intent.putExtra("REMINDER_ACTION", 2);
        setResult(RESULT_OK, intent);
        finish();
        Analytics.sendEvent("Update Reminder", Analytics.typeName(reminderType), null, 0L);
    }

    @Override
    public void onOperationDone(int taskId, String variable) {

    }

    @Override
    public void onFinished(boolean result) {
        // true sets result code 4 and closes the screen; false shows the completion error.
        if (result) {
            // closing this screen
            Intent intent = new Intent();
            intent.putExtra("REMINDER_ACTION", 4);
            setResult(RESULT_OK, intent);
            finish();
            Analytics.sendEvent("Complete Reminder", Analytics.typeName(reminderType), null, 0L);
        } else {
            SnackbarHelper.show(this, getResources().getString(R.string.error_complete), coordinatorLayout);
        }
    }

    @Override
    public void onRepeatChanged(int position) {
        // Passes the current count, so the picker reopens at the last chosen value.
        onRepeatOptionSelected(position, repeatValue);
    }

    @Override
    public void onOperationFailed(int taskId, String error) {

    }

    /**
     * Dispatches on the view id to the date or time picker; other ids are ignored.
     */
    public void click(View v){
        switch (v.getId()) {
            case R.id.btnReminderDate:
                // The picker opens at the current day, month and year fields.
                DatePickerDialog datePickerDialog = DatePickerDialog
                        .newInstance(day, month, year);
                datePickerDialog.setDateSetListener(new DatePickerDialog.DateSetListener() {
                    @Override
                    public void onDateSet(int d, int m, int y) {
                        // m is stored as given and then used as Calendar.MONTH, so it must be
                        // 0-based.
                        day = d;
                        month = m;
                        year = y;

                        Calendar calendar = Calendar.getInstance();

                        calendar.set(Calendar.YEAR, y);
                        calendar.set(Calendar.MONTH, m);
                        calendar.set(Calendar.DAY_OF_MONTH, d);

                        dateButton.setText(Analytics.formatDate(calendar));
                    }
                });
                datePickerDialog.show(getSupportFragmentManager(), "datePicker");
                break;
            case R.id.btnReminderTime:
                // time picker dialog
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(hour, minute);
                timePickerDialog.setOnTimeSetListener(new TimePickerDialog.TimeSetListener() {
                    @Override
                    public void onTimeSet(int h, int m) {
                        hour = h;
                        minute = m;
                        // The label follows the device's 12 or 24 hour setting.
                        timeButton.setText(Analytics.formatTime(DateFormat.is24HourFormat(ReminderAddActivity.this),
                                h, m));
                    }
                });
                timePickerDialog.show(getSupportFragmentManager(), "timePicker");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only PICK_CONTACT with RESULT_OK and a non-null intent is handled; a cancelled pick does
        // nothing.
        super.onActivityResult(requestCode, resultCode, data);
        // check whether contact picked or not.
        if (requestCode == PICK_CONTACT) {
            if (resultCode == RESULT_OK && data != null) {
                Uri contactData = data.getData();
                // The picked contact URI and the reminder type go to ContactLoadTask, with this
                // activity as its listener.
                new ContactLoadTask(this, reminderType).execute(contactData);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the views, wires the listeners and the action bar, reads the id and type extras
        // and shapes the layout. It then either seeds the form from the current time or starts
        // loading the stored reminder.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_reminder);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        nameEdit = (EditText) findViewById(R.id.edtName);
        phoneEdit = (EditText) findViewById(R.id.edtPhone);
        emailEdit = (EditText) findViewById(R.id.edtEmail);
        messageEdit = (EditText) findViewById(R.id.edtReminderMessage);
        advancedEdit = (EditText) findViewById(R.id.edtAdvanced);

        dateButton = (Button) findViewById(R.id.btnReminderDate);
        timeButton = (Button) findViewById(R.id.btnReminderTime);

        detailsText = (TextView) findViewById(R.id.txtReminderDetails);
        timeText = (TextView) findViewById(R.id.txtReminderTime);
        advanceText = (TextView) findViewById(R.id.txtReminderAdvance);
        repeatLabel = (TextView) findViewById(R.id.txtReminderRepeat);
        repeatText = (TextView) findViewById(R.id.txtRepeatText);

        repeatCard = (CardView) findViewById(R.id.cardReminderRepeat);
        advancedCard = (CardView) findViewById(R.id.cardAdvanced);

        nameLayout = (TextInputLayout) findViewById(R.id.tilName);
        phoneLayout = (TextInputLayout) findViewById(R.id.tilPhone);
        emailLayout = (TextInputLayout) findViewById(R.id.tilEmail);
        messageLayout = (TextInputLayout) findViewById(R.id.tilReminderMessage);
        advancedLayout = (TextInputLayout) findViewById(R.id.tilAdvanced);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        toolbarTitle = (TextView) findViewById(R.id.txtToolbarTitle);
        advancedSpinner = (Spinner) findViewById(R.id.spnAdvanced);
        repeatSpinner = (SpinnerView) findViewById(R.id.spnRepeat);

        adView = (AdView) findViewById(R.id.adView);

        // Both listeners are registered before the type layout and the spinners are set up.
        nameEdit.addTextChangedListener(this);
        repeatSpinner.setOnItemSelection(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // setup layout according to selected reminder type
        Intent intent = getIntent();
        // A missing id means add mode; a missing type falls back to 0.
        reminderId = intent.getIntExtra("id", -1);
        reminderType = intent.getIntExtra("type", 0);

        // Must run after the views above are bound and reminderType is read, since it touches
        // them.
        setupTypeLayout();

        // disable focus on edit texts on load
        coordinatorLayout.requestFocus();

        // Add mode seeds every date and time field from now, so a save without touching the
        // pickers schedules the current minute.
        if (reminderId == -1){
            // display date and time to edit buttons
            dateButton.setText(Analytics.formatDate(Calendar.getInstance()));

            timeButton.setText(Analytics.formatTime(DateFormat.is24HourFormat(this)));

            // getting current date
            Calendar cal = Calendar.getInstance();
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);

            // In edit mode the spinners are set up later, in onLoaded.
            setupSpinners(0);
        } else {
            // In edit mode the fields stay 0 and the spinners stay empty until onLoaded runs.
            new LoadReminderTask(this).execute(reminderId);
        }

        // show ads unless they are disabled
        if (!MyApplication.adsDisabled) {
            // The banner is requested only while the app-wide flag allows ads.
            loadBanner();
        }
    }

    /**
     * In edit mode a status of 1 hides the complete item. reminderStatus is set only in
     * onLoaded, from the loaded reminder, which then rebuilds the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (reminderId == -1){
            // Add mode uses the add menu, which carries action_save; edit mode uses the edit menu.
            getMenuInflater().inflate(R.menu.menu_item_add_reminder, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_item_edit_reminder, menu);
            if (reminderStatus == 1){
                // Before onLoaded runs, reminderStatus is still 0, so the first menu shows the
                // complete item.
                menu.findItem(R.id.action_complete).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // saving reminder
            saveReminder();
            handled = true;
        } else if (id == android.R.id.home){
            // In add mode, leaving asks first if any of name, message, phone or email holds text.
            // The date, time, advance and repeat choices are not checked.
            if (reminderId == -1){
                String name = nameEdit.getText().toString().trim();
                String message = messageEdit.getText().toString().trim();
                String phone = phoneEdit.getText().toString().trim();
                String email = emailEdit.getText().toString().trim();

                boolean isNameEmpty = name == null || name.equalsIgnoreCase("");
                boolean isMessageEmpty = message == null || message.equalsIgnoreCase("");
                boolean isPhoneEmpty = phone == null || phone.equalsIgnoreCase("");
                boolean isEmailEmpty = email == null || email.equalsIgnoreCase("");

                // For example, with only a message typed, the confirm dialog opens with action 5.
                if (!isNameEmpty || !isMessageEmpty || !isPhoneEmpty || !isEmailEmpty){
                    new ConfirmDialog(this,
                            getResources().getString(R.string.alert_save_reminder_title),
                            getResources().getString(R.string.alert_save_reminder_message),
                            getResources().getString(R.string.alert_button_yes),
                            getResources().getString(R.string.alert_button_no),
                            "", 5, this);
                    // Returns here so the screen stays open; action 5 in onActionSelected closes
                    // it if the user agrees.
                    return true;
                }
            }
            // Edit mode and an empty add form close at once, with no prompt.
            finish();
            handled = true;
        } else if (id == R.id.action_delete){
            new ConfirmDialog(this,
                    getResources().getString(R.string.alert_delete_title),
                    getResources().getString(R.string.alert_delete_message),
                    getResources().getString(R.string.alert_button_yes),
                    getResources().getString(R.string.alert_button_no),
                    "", 3, this);
            handled = true;
        } else if (id == R.id.action_edit){
            new ConfirmDialog(this,
                    getResources().getString(R.string.alert_update_title),
                    getResources().getString(R.string.alert_update_message),
                    getResources().getString(R.string.alert_button_yes),
                    getResources().getString(R.string.alert_button_no),
                    "", 2, this);
            handled = true;
        } else if (id == R.id.action_complete){
            new ConfirmDialog(this,
                    getResources().getString(R.string.alert_complete_title),
                    getResources().getString(R.string.alert_complete_message),
                    getResources().getString(R.string.alert_button_yes),
                    getResources().getString(R.string.alert_button_no),
                    "", 4, this);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ_CONTACTS:
                // Only the first grant is checked; a denial or an empty result does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_PICK);
                    i.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    // After the grant the contact picker opens at once, just as in onTouch.
                    startActivityForResult(i, PICK_CONTACT);
                }
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (reminderId == -1) {
            // Reports the screen under the add or update name, chosen by reminderId.
            Analytics.trackScreen("Add Reminder");
        } else {
            Analytics.trackScreen("Update Reminder");
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // Index 2 of getCompoundDrawables is the right-hand drawable, the import icon set in
        // setupTypeLayout.
        if (event != null && nameEdit.getCompoundDrawables()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // touch on the import-contact icon at the right end of the name field
                if (event.getRawX() >= (nameEdit.getRight() - nameEdit.getCompoundDrawables()[2].getBounds().width())) {
                    // A new helper is created for each tap on the icon; without the permission the
                    // request's answer arrives in onRequestPermissionsResult.
                    permissionHelper = new PermissionHelper(this);
                    if (!permissionHelper.hasContactPermission()) {
                        permissionHelper.requestContactPermission();
                    } else {
                        Intent i = new Intent(Intent.ACTION_PICK);
                        i.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        startActivityForResult(i, PICK_CONTACT);
                    }
                    // Returning true consumes the tap on the icon; other touches return false and
                    // reach the EditText as usual.
                    handled = true;
                }
            }
        }
        return handled;
    }
}
