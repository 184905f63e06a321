/*
 * Holds fixed integer resource ids as compile-time constants, grouped into nested classes for
 * strings and drawables.
 */
package com.lanrilor.sdk.resources;

/**
 * Resource ids used internally in the SDK.
 */
public final class ResourceIds {

    public static final class StringIds {
        public static final int stringIdOne = 2131297245;
        public static final int stringIdTwo = 2131297246;
        public static final int stringIdThree = 2131297247;
    }

    public static final class DrawableIds {
        public static final int drawableIdOne = 2130837810;
    }

}
