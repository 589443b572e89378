/*
 * The change-count limit of tracked files: at most `count` changes within `days` days.
 */
package com.draritra.sw.tracked_file.dto;

import java.io.Serializable;
import java.util.Iterator;

public class ChangeCountLimitDTO implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private int count;
    private int days;

    public int getCount() { return count; }
    public int getDays() { return days; }

    /** True when the changes inside the window already reach the limit. */
    public boolean isExceedingLimit(RecentChangeDTOList changes, long now) {
        int inWindow = 0;
        for (RecentChangeDTO c : changes.asList()) {
            if (c.getTimestamp() >= now - days * DAY_MS)
                inWindow++;
        }
        return inWindow >= count;
    }

    /** Adds the change and keeps only changes inside the window, at most `count` of them. */
    public void pushChange(RecentChangeDTOList changes, RecentChangeDTO change) {
        changes.asList().add(change);
        long from = change.getTimestamp() - days * DAY_MS;
        for (Iterator<RecentChangeDTO> it = changes.asList().iterator(); it.hasNext();) {
            if (it.next().getTimestamp() < from)
                it.remove();
        }
        while (changes.asList().size() > Math.max(count, 1))
            changes.asList().remove(0);
    }
}
