/*
 * Holds one compliance task's outcome: a result code, a status, an arbitrary data object and the
 * task name. All four are set only in the constructor, and identity rests on the name alone.
 */
package com.lanrilor.core.compliance;

public final class ComplianceTaskResult {
    private int resultCode;
    private int status;
    private Object data;
    private String complianceTaskName;

    public ComplianceTaskResult(int resultCode, int status, Object data, String complianceTaskName) {
        this.resultCode = resultCode;
        this.status = status;
        this.data = data;
        this.complianceTaskName = complianceTaskName;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }

    /**
     * Code, status and data are ignored here, so two results for the same task name are equal and
     * a set keeps one per name. The name must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        boolean z;
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ComplianceTaskResult e1 = (ComplianceTaskResult) o;
        z = complianceTaskName.equals(e1.complianceTaskName);
        return z;
    }

    /**
     * Hashes the name only, matching equals.
     */
    @Override
    public int hashCode() {
        return complianceTaskName.hashCode();
    }
}
