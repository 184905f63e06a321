/*
 * An immutable record of one queued settings change, holding a key, an operation code and an
 * optional value.
 */
package com.lanrilor.sdk.context;

class PreferenceDbOperation {

    public final String key;
    public final int operation;
    public final String value;

    public PreferenceDbOperation(String key, int operation, String value) {
        this.key = key;
        this.operation = operation;
        this.value = value;
    }

    @Override
    public String toString() {
        // Codes 1 and 2 print as SET and DELETE; any other code prints an empty operation, and the
        // value is never printed.
        String opStr = "";
        switch (operation) {
            case 1:
                opStr = "SET";
                break;
            case 2:
                opStr = "DELETE";
                break;
        }
        return "PreferenceDBOperation{key=" + key + ", operation=" + opStr + "}";
    }
}
