package com.lanrilor.workspace.enterprise;

/**
 * Default manager. It reports the device as managed and does not block any admin interface operation.
 */
public class GenericManager extends BaseEnterpriseManager
{    
    @Override
    public boolean isManaged()
    {
        return true;
    }
    
    @Override
    public boolean isBeaconEnabled()
    {
        return true;
    }

	/**
	 * The value is discarded, so getConsoleVersion keeps returning the base class's fixed string.
	 */
	@Override
	public void setConsoleVersionValue(String consolVersion) {}
}
