/*
 * Returns a new GenericManager on each create call.
 */
package com.lanrilor.workspace.enterprise;

public class EnterpriseManagerFactory
{
	public static BaseEnterpriseManager create()
	{
		return new GenericManager();
	} 

	
}
