package com.lanrilor.core;

/**
 * Resource ids the core widgets use: the font attribute of the AW text widgets and the web view's copy menu.
 */
public final class CoreResources {

    public static final class Menus {
        public static final int COPY_MENU = R.menu.copy_menu;
    }

    public static final class Styleables {
        public static final int[] FONT_ATTRS = R.styleable.AWFont;
        public static final int FONT = R.styleable.AWFont_awFont;
    }

    public static final class ViewIds {
        public static final int COPY_ITEM = R.id.copy_item;
    }
}
