/*
 * Defines the callback through which storage code reports problems at one of two severities. Each
 * report carries one code from a fixed list plus any number of free-form detail strings.
 */
package com.lanrilor.storage;

public interface PreferenceErrorListener
{

    enum PreferenceErrorCode
    {
        DB_EXIST_PASS_NULL,
        FAILED_TO_DECRYPT_EXISTED_DB_PASS,
        SDK_DB_PRAGMA_INTEG_CHK_FAIL,
        DECRYPTION_FAIL,
        ENCRYPTION_FAIL,
        NOT_IN_APP_PROCESS,
        UNEXPECTED_NULL_VALUE,
        WRONG_PASSCODE,
        AWSDK_PREF_FILEOBSERVER,
        AWSDK_PREF_CHANGELISTENER,
        NO_BACKUP_FOUND,
        COMPARE_MISMATCH,
        INSERTION_FAIL,
        QUERY_FAIL,
        COMMIT_FAIL,
        DB_DELETED,
        INVALID_TOKEN,
        MASTER_KEY_EXCEPTION,
        FETCH_EXCEPTION,
        COMPROMISE_STATUS,
        APP_STATUS_ENDPOINT,
        DECODE_FAILURE,
        HW_KEYSTORE_KEY_UNAVAILABLE,
        KEY_WRAP_LENGTH_MISMATCH,
        PREFERENCE_WRAP_FAILURE
    }

    /**
     * The varargs details may be empty, so a caller can pass only the code.
     */
    void reportWarning(PreferenceErrorCode code, String... details);

    void reportError(PreferenceErrorCode code, String... details);

}
