package com.lanrilor.bizlib.insecuredb;

import android.content.Context;

import com.lanrilor.bizlib.AWApp;
import com.lanrilor.bizlib.BizLibClientInfo.ClientTarget;
import com.lanrilor.bizlib.profile.ProfileRepository;
import com.lanrilor.util.Logger;

/**
 * Factory class for InsecureDBAdapters
 */
public final class InsecureDbAdapterFactory
{
	/**
	 * Creates an InsecureAdapter based on the given type
	 * 
	 * @param instructionId
	 *            adapter type: 0 profile groups, 1 profile group items, 2 applications, 3 intents
	 * @param data
	 *            constructor arguments for the adapter
	 * @return InsecureAdapter InsecureAdapter, or null if the open database is not enabled
	 */
	public static InsecureDbAdapter create(int instructionId, Object... data)
	{
		InsecureDbAdapter adapter = null;
		ClientTarget clientTarget = AWApp.getClientInfo().getTarget();
		// Returns null unless a client target exists and is open, so every caller must check for
		// null.
		if (!(clientTarget != null && clientTarget.isOpen())) {
			Logger.debug("InsecureDatabaseAdapters", "OpenDatabase has not been enabled by Client app so returning NULL ");
			return null;
		}
		
		// data must match the type: 0 needs a Context and a ProfileRepository, 1 needs a Context,
		// and 2 and 3 ignore it. An unknown id returns null, and a wrong or missing argument
		// throws on the cast or index.
		switch (instructionId)
		{
		case 0:
			adapter = new InsecureProfileGroupDbAdapter((Context) data[0], (ProfileRepository) data[1]);
			break;
			
		case 1:
			adapter = new InsecureProfileGroupItemDbAdapter((Context) data[0]);
			break;
			
		case 2:
			adapter = new InsecureApplicationDbAdapter();
			break;
			
		case 3:
			adapter = new InsecureIntentDbAdapter();
			break;
		}
		return adapter;
	}
}
