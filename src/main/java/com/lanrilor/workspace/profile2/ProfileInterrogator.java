/*
 * Registers profile sampling as a SampleTask with a single ProfileSampler, the file profile.bin
 * and the application context.
 */
package com.lanrilor.workspace.profile2;

import com.lanrilor.interrogator.SampleTask;
import com.lanrilor.launcher.WorkspaceApp;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

public class ProfileInterrogator extends SampleTask {
    private static final File profileFile = new File("profile.bin");

    public ProfileInterrogator() {
        super(new Vector<>(Arrays.asList(new ProfileSampler[] { new ProfileSampler() })),
                profileFile, WorkspaceApp.getAppContext());
    }

    @Override
    public int getKind() {
        // Constant kind for this task, distinct from the system task's 19.
        return 17;
    }

}
