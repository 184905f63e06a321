package com.lanrilor.workspace.notification;

import java.util.Comparator;

/**
 * Sorts notifications by received date, newest first.
 */
public class NotificationDateComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        BaseNotification n1 = (BaseNotification) lhs;
        BaseNotification n2 = (BaseNotification) rhs;
        return compareByReceivedDate(n1, n2);
    }

    /**
     * Compares the notifications based on their received dates, in descending order.
     *
     * @param n1 the first notification
     * @param n2 the second notification
     * @return the comparison result
     */
    public int compareByReceivedDate(BaseNotification n1, BaseNotification n2) {
        // Arguments are swapped to sort newest first. A null received date throws; rows from the
        // store always carry one.
        return n2.getReceivedDate().compareTo(n1.getReceivedDate());
    }
}
