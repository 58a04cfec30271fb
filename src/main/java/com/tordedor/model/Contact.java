package com.tordedor.model;

/**
 * A contact event: the contact's name, the event date text and its type.
 */
public class Contact {
    private String name;
    private String date;
    // ContactsContract event type: 1 anniversary, 3 birthday
    private int eventType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }
}
