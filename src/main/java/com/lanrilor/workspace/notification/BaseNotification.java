/*
 * Abstract model of one stored notification. Subclasses supply a type and an action, while the
 * base keeps the display and payload fields, replaces null strings with empty ones and turns
 * itself into ContentValues for the notification content URI. NotificationFactory.createFromCursor
 * reads rows back by parsing the date with the same FULL/MEDIUM DateFormat used here, so the two
 * formats must stay in step. The UI enters through performAction, which by default delegates to
 * takeAction; dialog-style subclasses override performAction instead.
 */
package com.lanrilor.workspace.notification;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.lanrilor.data.content.BaseTable;
import com.lanrilor.data.content.ContentColumnsN;
import com.lanrilor.util.Logger;

import java.text.DateFormat;
import java.util.Date;

public abstract class BaseNotification extends BaseTable implements ContentColumnsN {

    /**
     * The constructor passes this URI to BaseTable for every subclass, and NotificationStore
     * queries, deletes and updates rows against the same URI.
     */
    public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("notification").build();

    /** UI display title for the notification */
    private String title;

    /** Detailed notification description */
    private String description;

    /** Date/Time when the notification received. */
    private Date receivedDate;

    /** Unique id of the notification */
    private String uniqueId;

    /** Payload data for the notification */
    private String payload;

    /**
     * toContentValues does not write this field; NotificationStore.markRead sets the stored column
     * to 1 separately.
     */
    private int readState;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getPayload() {
        return payload;
    }

    public int getReadState() {
        return readState;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    public BaseNotification(final String title, final String description, final Date receivedDate,
        final String uniqueId, final String payload, final int readState) {
        super(CONTENT_URI);
        this.title = title;
        this.description = description;
        this.receivedDate = receivedDate;
        this.uniqueId = uniqueId;
        this.payload = payload;
        this.readState = readState;
        // Runs after all fields are assigned, so a null title, description or uniqueId becomes an
        // empty string; receivedDate and payload may still be null.
        applyDefaults();
    }

    @Override
    public String toString() {
        return title;
    }

    private void applyDefaults() {
        if (title == null) {
            title = "";
        }

        if (description == null) {
            description = "";
        }

        if (uniqueId == null) {
            uniqueId = "";
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("title", title);
        values.put("description", description);
        values.put("type", Integer.valueOf(getType().value));
        String date;
        // Must match the parser in NotificationFactory.createFromCursor. If the two differ, every
        // stored date fails to parse on read and falls back to the current time.
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
        try {
            date = df.format(receivedDate).toString();
        } catch (Exception e) {
            Logger.error("Exception occurred while formatting received date", e);
            date = receivedDate.toString();
        }
        values.put("receivedDate", date);
        values.put("uniqueId", uniqueId);
        values.put("payload", payload);
        return values;
    }

    /**
     * Runs the action of this notification; by default calls {@link #takeAction()}.
     */
    public void performAction(Context context) {
        // Overrides that show a dialog ignore takeAction; only those overrides use the context.
        takeAction();
    }

    /**
     * Returns the specific notification type.
     */
    public abstract NotificationType getType();

    /**
     * Performs the action specific to this notification.
     */
    public abstract void takeAction();
}
