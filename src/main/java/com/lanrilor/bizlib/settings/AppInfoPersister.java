package com.lanrilor.bizlib.settings;

import com.lanrilor.bizlib.appmanagement.ApplicationInformation;

/**
 * Saves {@link ApplicationInformation} into a data store of the implementer's choice.
 */

public interface AppInfoPersister {
    void persistAppData(ApplicationInformation appInfo);

}
