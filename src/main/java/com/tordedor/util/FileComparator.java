/*
 * A descending comparator on last modified time, for sorting file lists.
 */
package com.tordedor.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files newest first by their last modified time.
 */
public class FileComparator implements Comparator<File> {

    @Override
    public int compare(File first, File second) {
        long a = first.lastModified();
        long b = second.lastModified();
        // first at 5 and second at 9 gives 1, so first sorts after second.
        return a < b ? 1 : (a == b ? 0 : -1);
    }
}
