package com.tordedor.model;

/**
 * One alarm of a reminder. Its id is the alarm's request code.
 */
public class Occurrence {
    private int id;
    private int reminderId;
    private long time;
    // 1 main, 0 advance
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReminderId() {
        return reminderId;
    }

    public void setReminderId(int reminderId) {
        this.reminderId = reminderId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
