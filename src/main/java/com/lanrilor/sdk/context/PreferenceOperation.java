/*
 * An immutable pending change to one preference, created through the set and delete factories.
 */
package com.lanrilor.sdk.context;

class PreferenceOperation {
    final int operation;
    final String key;
    final String value;

    PreferenceOperation(int operation, String key, String value) {
        this.operation = operation;
        this.key = key;
        this.value = value;
    }

    static PreferenceOperation delete(String key) {
        // Code 2 means delete and always carries a null value; set uses code 1.
        return new PreferenceOperation(2, key, null);
    }

    static PreferenceOperation set(String key, String value) {
        return new PreferenceOperation(1, key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PreferenceOperation that = (PreferenceOperation) o;

        // Equality compares only the operation code and the key. Two sets of the same key with
        // different values are therefore equal.
        return operation == that.operation && (key != null ? key.equals(that.key) : that.key == null);

    }

    @Override
    public int hashCode() {
        // The hash uses only the key, which stays consistent with equals because equal operations
        // always share a key.
        return key != null ? key.hashCode() : 0;
    }
}
