package com.lanrilor.credentialext.logging;

/** Marks the application that hosts the credential extension and answers its permission checks. */
public interface PermissionChecker {
}
