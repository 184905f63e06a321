/*
 * Lists four getting-started steps, each with an order number. fromOrderNum maps 0 to 3 onto them
 * in order and maps any other number, such as 7 or -1, onto LOGOUT.
 */
package com.lanrilor.workspace.ui.activity;

/**
 * Enumerations for the getting started workspace flow.
 */
public enum GetStartedTitles {
    APPHIDING(0),
    LOGOUT(1),
    LONGPRESS(2),
    UNENROLL(3);

    private int orderNum;

    GetStartedTitles(int num) {
        this.orderNum = num;
    }

    public static GetStartedTitles fromOrderNum(int orderNum) {

        switch (orderNum) {
        case 0:
            return APPHIDING;
        case 1:
            return LOGOUT;
        case 2:
            return LONGPRESS;
        case 3:
            return UNENROLL;
        default:
            return LOGOUT;
        }
    }
}
