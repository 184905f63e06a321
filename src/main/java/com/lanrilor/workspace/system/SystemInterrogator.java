/*
 * Registers system sampling as a SampleTask with a single SystemSampler, the file system.bin and
 * the application context.
 */
package com.lanrilor.workspace.system;

import com.lanrilor.interrogator.SampleTask;
import com.lanrilor.launcher.WorkspaceApp;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

public class SystemInterrogator extends SampleTask {
    private static final File systemFile = new File("system.bin");

    public SystemInterrogator() {
        super(new Vector<>(Arrays.asList(new SystemSampler[] { new SystemSampler() })),
              systemFile, WorkspaceApp.getAppContext());
    }

    @Override
    public int getKind() {
        // Constant kind for this task, distinct from the profile task's 17.
        return 19;
    }

}
