package com.lanrilor.bizlib.insecuredb;

/**
 * Marker interface for the insecure database adapters, which store data such as application
 * information (package name, public key) in the insecure content provider tables.
 */
public interface InsecureDbAdapter
{
	
}
