package com.lanrilor.io;

import android.content.ContentProvider;

/*
 * Base content provider for pipe file transfers
 */
public abstract class AbstractPipeFileTransfer extends ContentProvider
{
}
