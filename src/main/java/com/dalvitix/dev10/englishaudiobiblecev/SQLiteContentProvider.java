/*
 * Abstract ContentProvider base holding a per-thread transaction flag, which is null on each
 * thread until set.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider 
{
	private final ThreadLocal<Boolean> inTransaction;
	
	public SQLiteContentProvider()
	{	
		super();
		inTransaction = new ThreadLocal<Boolean>();
	}
}
