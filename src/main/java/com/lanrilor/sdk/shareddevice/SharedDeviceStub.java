/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanrilor.sdk.shareddevice;

public class SharedDeviceStub
{

}
