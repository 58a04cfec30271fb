package com.tordedor.model;

import com.tordedor.util.Analytics;

/**
 * A stored reminder. On list rows, time, alarmType and requestCode are those of one occurrence.
 */
public class Reminder {
    private int id;
    // Empty by default, so a reminder imported with no name still matches a search
    private String name = "";
    private String message;
    private String phone;
    private String email;
    // 0..10, in the order of ReminderAddActivity.setupTypeLayout
    private int type;
    private long time;
    // position in R.array.alarm_type, 0 no repeat
    private int repeatPosition;
    private int repeatValue;
    private int advanceMinutes;
    // position in R.array.advanced
    private int advancedPosition;
    // 0 active, 1 completed
    private int status;
    // occurrence type of a list row: 1 main, 0 advance
    private int alarmType;
    // occurrence id of a list row
    private int requestCode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getRepeatPosition() {
        return repeatPosition;
    }

    public void setRepeatPosition(int repeatPosition) {
        this.repeatPosition = repeatPosition;
    }

    public int getRepeatValue() {
        return repeatValue;
    }

    public void setRepeatValue(int repeatValue) {
        this.repeatValue = repeatValue;
    }

    public int getAdvanceMinutes() {
        return advanceMinutes;
    }

    public void setAdvanceMinutes(int advanceMinutes) {
        this.advanceMinutes = advanceMinutes;
    }

    public int getAdvancedPosition() {
        return advancedPosition;
    }

    public void setAdvancedPosition(int advancedPosition) {
        this.advancedPosition = advancedPosition;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * The day the list groups this row under, as its separator shows it.
     */
    public String getDateGroup() {
        return Analytics.formatDate(time);
    }
}
