/*
 * Exposes the ApplicationManager singleton under its AppManager base type.
 */
package com.lanrilor.workspace.appcatalog;

import com.lanrilor.bizlib.appmanagement.AppManager;

public class ApplicationManagerAccessor {

    public static AppManager getApplicationManager(){
        return ApplicationManager.getInstance();
    }
}
