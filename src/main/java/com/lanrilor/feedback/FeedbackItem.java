/*
 * Holds a feedback option's display text and an enabled flag; only the text has a getter.
 */
package com.lanrilor.feedback;

public class FeedbackItem {

    private final boolean enabled;
    private final String text;

    public FeedbackItem(String text, boolean enabled) {
        this.enabled = enabled;
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
