/*
 * Supplies the GCM sender ID and the listener that receives results.
 */
package com.lanrilor.bizlib.gcm;

public interface GcmSettings
{
	String getSenderId();
	
	GcmListener getListener();
}
