/*
 * Supplies the integer error codes that root checks use.
 */
package com.lanrilor.core.security;

import java.util.List;

public interface RootCheckErrorCodesProvider {
    List<Integer> getRootCheckErrorCodes();
}
