/*
 * Runs certificate list sampling as a SampleTask that holds a single CertificateListSampler,
 * writes to cert.bin and reports kind 7.
 */
package com.lanrilor.workspace.certificates;

import com.lanrilor.interrogator.SampleTask;
import com.lanrilor.launcher.WorkspaceApp;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

public class CertificateSampler extends SampleTask {
    private static final File certificateFile = new File("cert.bin");

    public CertificateSampler() {
        super(new Vector<>(Arrays
                        .asList(new CertificateListSampler())),
                CertificateSampler.certificateFile, WorkspaceApp.getAppContext());

    }

    @Override
    public int getKind() {
        return 7;
    }

}
