package com.tordedor.model;

/**
 * One date pattern a contact event date comes in, for example yyyy-MM-dd or --MM-dd.
 */
public class Holiday {
    private String pattern;

    public Holiday(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }
}
