/*
 * Holds one certificate's revocation result, built either from a row of the revocation status
 * cache or as a fresh result before a new check. The cursor constructor copies the stored columns
 * and parses the stored next-update text. The subject constructor starts with status 2 and an
 * expiry derived from the TTL. updateNextUpdate recomputes the expiry, and setUsagePolicy receives
 * the verdict that RevocationChecker computes.
 */
package com.lanrilor.revocationcheck;

import android.database.Cursor;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.lanrilor.storage.schema.RevocationStatusSchema;
import com.lanrilor.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@Keep
public class RevocationCheckResponseImpl implements RevocationCheckResponse {

    private int status;
    private Date nextUpdate;
    private boolean responseVerified;
    private boolean nonceVerified;
    private String subjectName;
    private UsagePolicy usagePolicy;
    private int retryCount;
    private int ttlDays;

    public RevocationCheckResponseImpl(Cursor cursor) {
        // Each column read here is in the projection that RevocationStatusStore.findBySubject
        // requests; ttlDays stays 0 for cached rows.
        subjectName = cursor.getString(cursor.getColumnIndex(RevocationStatusSchema.subjectColumn));
        status = cursor.getInt(cursor.getColumnIndex(RevocationStatusSchema.revocationStatusColumn));
        retryCount = cursor.getInt(cursor.getColumnIndex(RevocationStatusSchema.retryCountColumn));
        // The text was written by RevocationStatusStore.saveResponse with the same pattern and GMT
        // zone, so the round trip keeps the instant to the second.
        nextUpdate = parseDate(cursor.getString(cursor.getColumnIndex(RevocationStatusSchema.nextUpdateColumn)));
        // Stored as 1 for true; any other integer reads as false.
        responseVerified = cursor.getInt(cursor.getColumnIndex(RevocationStatusSchema.responseVerificationColumn)) == 1;
        nonceVerified = cursor.getInt(cursor.getColumnIndex(RevocationStatusSchema.nonceVerifiedColumn)) == 1;
        // Cached rows carry no policy, so this default refuses usage until
        // RevocationChecker.applyUsagePolicy replaces it.
        usagePolicy = new UsagePolicy();
    }

    /**
     * Status 2 is what applyUsagePolicy treats as not allowed, and fetchRemoteResponse caches the
     * result only once the status has moved away from 2.
     */
    public RevocationCheckResponseImpl(String subjectName, int ttlDays) {
        this.subjectName = subjectName;
        this.status = 2;
        updateNextUpdate("");
        this.ttlDays = ttlDays;
        usagePolicy = new UsagePolicy();
    }

    /**
     * Zero or negative TTL falls back to seven days, so ttlDays 0 gives now plus 7 days.
     */
    private static Date nextUpdateDays(int ttlDays) {
        if (ttlDays > 0) {
            return daysFromNow(ttlDays);
        } else {
            return daysFromNow(7);
        }
    }

    private static Date daysFromNow(int days) {
        // The 1000L literal makes the product long, so 30 days gives 2,592,000,000 ms, which is
        // past the int range.
        long ttlMillis = days * 1000L * 60L * 60L * 24L;
        return new Date(System.currentTimeMillis() + ttlMillis);
    }

    private Date parseDate(String date) {
        // A new formatter per call, with US month abbreviations, day, time and year read in GMT.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd HH:mm:ss yyyy", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date expiry = null;
        try {
            expiry = formatter.parse(date);
        } catch (ParseException ex) {
            // On a mismatch the error is logged and null is returned as the expiry.
            Logger.error("RevocationCheckResponseImpl", "Exception in parsing date", ex);
        }
        return expiry;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setUsagePolicy(UsagePolicy usagePolicy) {
        this.usagePolicy = usagePolicy;
    }

    /**
     * A positive TTL always wins over the responder's date, so ttlDays 3 sets now plus 3 days
     * whatever responseDate says; with TTL 0 or less an empty responseDate gives seven days and
     * any other text is parsed.
     */
    public void updateNextUpdate(String responseDate) {
        if (ttlDays > 0) {
            nextUpdate = nextUpdateDays(ttlDays);
        } else {
            if (TextUtils.isEmpty(responseDate)) {
                nextUpdate = nextUpdateDays(7);
            } else {
                nextUpdate = parseDate(responseDate);
            }
        }
    }

    @Override
    public Date getNextUpdate() {
        return nextUpdate;
    }

    @Override
    public boolean isResponseVerified() {
        return responseVerified;
    }

    @Override
    public boolean isNonceVerified() {
        return nonceVerified;
    }

    @Override
    public String getSubjectName() {
        return subjectName;
    }

    @Override
    public UsagePolicy getUsagePolicy() {
        return usagePolicy;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public String toString() {
        // Calls getUsagePolicy(), which both constructors set to a non-null policy.
        StringBuilder sb = new StringBuilder();
        sb.append("Revocation Status: ").append(getStatus())
                .append("\n")
                .append("Next Update: ").append(getNextUpdate())
                .append("\n")
                .append("Retry count: ").append(getRetryCount())
                .append("\n")
                .append("Is Response verified: ").append(String.valueOf(isResponseVerified()))
                .append("\n")
                .append("Is Nonce verified: ").append(String.valueOf(isNonceVerified()))
                .append("\n")
                .append("Usage policy - Allow usage: ").append(getUsagePolicy().isAllowUsage())
                .append("\n")
                .append("Usage policy - Error: ").append(String.valueOf(getUsagePolicy().getErrorFlags()));
        return sb.toString();
    }
}
