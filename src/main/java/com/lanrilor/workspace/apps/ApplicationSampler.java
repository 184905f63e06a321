/*
 * Runs application list sampling as a SampleTask that holds a single ApplicationListSampler,
 * writes to app.bin and reports kind 2.
 */
package com.lanrilor.workspace.apps;

import com.lanrilor.interrogator.SampleTask;
import com.lanrilor.launcher.WorkspaceApp;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

public class ApplicationSampler extends SampleTask {
    private static final File applicationFile = new File("app.bin");

    public ApplicationSampler() {
        super(new Vector<>(Arrays
                        .asList(new ApplicationListSampler())),
                ApplicationSampler.applicationFile, WorkspaceApp.getAppContext());
    }

    @Override
    public int getKind() {
        return 2;
    }

}
