package com.lanrilor.log.eventreporting;

import java.io.File;

/**
 * Where the audit events are kept on the device, and when the kept file is due to be sent.
 */
public interface LogConfig {

    long getFileCreationDate();

    int getMaxFileSizeInB();

    long getMaxPersistPeriodInMs();

    File getStorage();
}
