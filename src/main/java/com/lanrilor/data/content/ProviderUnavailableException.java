package com.lanrilor.data.content;

/**
 * An exception thrown when airwatchprovider is not available to handle db calls
 */
public class ProviderUnavailableException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
