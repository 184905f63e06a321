/*
 * Runtime-visible method annotation whose value combines the bit flags below; MAX is 7, which is
 * the flags 1, 2 and 4 ORed together.
 */
package com.lanrilor.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AccessibleMode {
	int DEFAULT = 0x00000000;
    int ALLOW_UNCONDITIONALLY = 0x00000001;
    int ALLOW_IN_LOCK_STATE = 0x00000002;
    int ALLOW_AW_APP_ONLY = 0x00000004;
    int MAX = 0x00000007;

    int value();
}
