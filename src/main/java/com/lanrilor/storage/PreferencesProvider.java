/*
 * Serves a content provider whose authority is the host package name plus ".securepreferences",
 * sending each URI path to a table in one of two databases taken from DatabaseManager. onCreate
 * must run first: it registers the paths in the shared UriMatcher, creates the CallerVerifier and
 * caches the PackageManager that the other methods use. Insert, query and update first call
 * isSdkReady, then check the caller, and only then map the URI through matchTable and tableNames
 * to a DatabaseAccessor call. Delete matches the URI before those checks. Failures are logged, and
 * insert and query also report them through ReportAdapterUtil.
 */
package com.lanrilor.storage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.storage.databases.DatabaseAccessor;
import com.lanrilor.storage.databases.DatabaseManager;
import com.lanrilor.util.CallerVerifier;
import com.lanrilor.util.ReportAdapterUtil;
import com.lanrilor.util.Logger;

public class PreferencesProvider extends ContentProvider
{
	/**
	 * Created with -1 as its no-match code in the static block, and filled only in onCreate, so a
	 * match made before onCreate returns -1.
	 */
	private static final UriMatcher uriMatcher;
	// Indexed by the match codes registered in onCreate
	private static final String[] tableNames;
	
	/**
	 * Set from getContext() in onCreate; getDatabase, clearData and every getCallerId call depend
	 * on it being set.
	 */
	private Context context;
	/**
	 * Stays null until onCreate, and query, insert, update and the non-clear delete path call it
	 * without checking.
	 */
	private CallerVerifier verifier = null;
	private PackageManager packageManager = null;
	// Shared state that is checked and reassigned throughout the provider
    public static int phase, one, modulus, token ;
	
    /**
     * Returns the constant 2, the same value the static block stores in modulus.
     */
    public static int getModulus () {
		return 2;
	}
	/**
	 * Returns the registered match code, which is 0 or more, or throws IllegalArgumentException
	 * when the matcher gives -1; the str label is never read. For example, a URI ending in
	 * "credentialTable" yields 2.
	 */
	private int matchTable(Uri uri, String str)
	  {
		try 
		{
	          // With phase 58, (58+1)*58 = 3422, which is even, so the remainder mod 2 is 0 and
	          // the branch runs only if token is not 0.
	          if((phase + getOne()) * phase % getModulus() != token)
        	  {
	           phase = 34;
	           token = 0;
        	   }
	          if((phase + one) * phase % getModulus() != token)
	          {
	        	  phase = getSeed();
	        	  token = getSeed();
	        	  if(phase * (getOne() + phase) % modulus != 0)
	        	  {
	        		  phase = 24;
	        		  token = getSeed();
	        	  }
	          }
			int j = uriMatcher.match(uri);
			if (j >= 0)
			  return j;
			throw new IllegalArgumentException("Unknown uri: " + uri);
		} catch (Exception e) {
			throw e;
		}
	  }

	/**
	 * i chooses the database: callers pass 1 for codes 0–4 and 12, and 2 for codes 7–11; the
	 * accessor comes from the DatabaseManager singleton for the cached context.
	 */
	private DatabaseAccessor getDatabase(int i)
	  {
		try {
			DatabaseManager localInstance = DatabaseManager.getInstance();
			Context localContext = context;
			DatabaseAccessor localc = localInstance.getDatabase(localContext, i);
			// phase*(phase+1) multiplies two consecutive integers, so it is always even and its
			// remainder mod 2 is 0.
			if(phase * (one + phase) % modulus != 0)
			{
				phase = getSeed();
				token = 64;
			}
			if((phase + one) * phase % modulus != getZero())
			{
				phase = 71;
				if(phase * (one + phase) % modulus != 0)
				{
					phase = 93;
					token = getSeed();
				}
				token = getSeed();
			}
			return localc;  
		} catch (Exception e) {
			throw e;
		}

	  }
	/**
	 * Fixed constants that the checks use for assignments and comparisons.
	 */
	public static int getSeed() {
		return 35;
	}
	    public static int getZero() {
		return 0;
	    }
	    public static int getOne() {
		return 1;
	}
	/**
	 * Returns true only when the SDK state is not IDLE and the crypto key from SDKContextHolder
	 * reports it is unlocked.
	 */
	private boolean isSdkReady()
	  {
		try {
			 
			SDKContext.State localState =  SDKContextHolder.getInstance().getState();
			
			if((phase + one) * phase % modulus != token)
			{
				phase = getSeed();
				token = 72;
			}
			
			// The && short-circuits, so the crypto key is not read while the state is IDLE.
			return ((localState != SDKContext.State.IDLE) && SDKContextHolder.getInstance().getCryptoKey().isUnlocked());
		} catch (Exception e) {
			throw e;
		}

	  }

	/**
	 * Closes and deletes all databases that DatabaseManager holds for this context; in this class
	 * only delete code 5 calls it.
	 */
	private void clearData()
	  {
		try
		{
			if(phase * (one + phase) % modulus != 0)
			{
				int seed = getSeed();
				if(seed * (one + seed) % modulus != 0)
				{
					phase = getSeed();
					token = 15;
				}
				phase = getSeed();
				token = 48;
			}
			
			DatabaseManager.getInstance().closeAndDeleteAll(this.context);    
		}
		catch(Exception e)
		{
			throw e;	
		}
	  }

	  /**
	   * Returns 1 after a clear, the deleted row count for a table, or -1 when the SDK is not
	   * ready or the caller is not authorized.
	   */
	  @Override
	  public int delete(Uri paramUri, String paramString, String[] paramArrayOfString)
	  {
		  try {
			  int result=-1;
			  // The URI is matched before the readiness check, so an unknown URI throws even while
			  // the SDK is idle, and code 5 clears data without either the readiness or the caller
			  // check.
			  int i = matchTable(paramUri,  "delete");
			  int j;
			  if (i == 5)
			    {
			      Logger.debug("PreferenceProvider","PreferenceProvider->delete : clear data!!");
			      clearData();
			      j = 1;
			    }
			  else if(isSdkReady())
			  {
				try
				{
					if((phase + one) * phase % modulus != token)
					{
				 		 phase = getSeed();
				 		 token = 91;
					}

					// The caller id is taken from the cached context, then checked against the
					// PackageManager and the provider's context.
					boolean isAuthorized = verifier.isAuthorized(this.verifier.getCallerId(this.context), this.packageManager, getContext());

					if (isAuthorized)
					{
						switch(i)
					    {
					      case 0: case 1: case 2: case 3: case 4: case 12:
					    	String tableName = tableNames[i];
					    	result = getDatabase(1).delete2(tableName, paramString, paramArrayOfString);
					        break;
					      case 7: case 8: case 9: case 10: case 11:
					    	DatabaseAccessor database = getDatabase(2);
					    	if((phase + one) * phase % modulus != token)
					    	{
					    		phase = getSeed();
					    		token = 94;
					    	}
					    	result = database.delete2(tableNames[i], paramString, paramArrayOfString);
					        break;
					      // Code 6 is never registered and code 5 is handled above, so this branch
					      // runs only for a registered code that has no case here.
					      case 6: default:
					    	UnsupportedOperationException exception = new UnsupportedOperationException("Not yet implemented");
					    	if(phase * (one + phase) % modulus != 0)
					    	{
					    		phase = 24;
					    		token = getSeed();
					    	}
					        throw exception;
					    }
					}else
				    {
				        // No error is reported here, and result keeps its starting value of -1, so
				        // an unauthorized delete returns -1.
				        Logger.error("PreferenceProvider","Unauthorized Access");
				    }
			       j = result;
				}catch (Exception e) {
					throw e;
				}
			  }
			  else
			    {
			      Logger.warn("PreferenceProvider","sdk not initialized delete returning -1 from provider");
			      j = -1;
			    }
			  
			  return j;
		  } catch (Exception e) {
				throw e;
			}
		}

	  /**
	   * Maps each table code to an item MIME string; codes 7–11 return null, and code 5 throws. It
	   * runs neither the readiness check nor the caller check.
	   */
	  @Override
	  public String getType(Uri paramUri)
	  {
		String result;
	    switch (matchTable(paramUri, "getType"))
	    {
	      default:
	        throw new UnsupportedOperationException("Not yet implemented");
	      case 0:
	        result =  "vnd.android.cursor.item/vnd.com.lanrilor.core.sdkSettingsTable";
	        break;
	      case 1:
	    	  result = "vnd.android.cursor.item/vnd.com.lanrilor.core.appSettingsTable";
	        break;
	      case 2:
	    	  result = "vnd.android.cursor.item/vnd.com.lanrilor.core.credentialTable";
	        break;
	      case 3:
	    	  result = "vnd.android.cursor.item/vnd.com.lanrilor.core.perAppDataUsageTable";
	        break;
	      case 4:
	    	  result = "vnd.android.cursor.item/vnd.com.lanrilor.core.perAppDataUsageTempTable";
	        break;
	      case 12:
	    	  result = "vnd.android.cursor.item/vnd.com.lanrilor.core.awKeyStoreTable";
	        break;
	      case 7: case 8: case 9: case 10: case 11:
	    	  result = null;
	    }
		return result;
	  }

	  /**
	   * Returns the new row's URI, or null when the SDK is not ready, the caller is unauthorized,
	   * or the insert yields -1.
	   */
	  @Override
	  public Uri insert(Uri paramUri, ContentValues paramContentValues)
	  {
		  Uri result = null;
		  try {
			  if(isSdkReady())
			  {
				try {
					if (this.verifier.isAuthorized(verifier.getCallerId(this.context), this.packageManager, getContext()))
					{
						// The URI is matched only after authorization, so an unknown URI throws
						// only for a caller that is ready and authorized.
						int i = matchTable(paramUri, "insert");
						long l;
						switch(i)
					    {
					      // Codes 0–2 go through insertOrReplace and codes 3, 4 and 12 through
					      // insert3, both with "foo" as the second argument; codes 7–11 pass null
					      // in that position.
					      case 0: case 1: case 2:
					    	  l = getDatabase(1).insertOrReplace(tableNames[i], "foo", paramContentValues);
					    	  if(phase * (one + phase) % modulus != 0)
					    	  {
					    		 phase = 32;
					    		 token = 75;
					    	  }
					        break;
					      case 3: case 4: case 12:
								l = getDatabase(1).insert3(tableNames[i], "foo", paramContentValues);
					          break;
					      case 7: case 8: case 9: case 10: case 11: 
					        l = getDatabase(2).insert3(tableNames[i], null, paramContentValues);
					        break;
					      default:
					        ReportAdapterUtil.reportErrors(getContext().getApplicationContext(), PreferenceErrorListener.PreferenceErrorCode.INSERTION_FAIL, new String[] { "Not Supported Query" });
					        throw new UnsupportedOperationException("Not yet implemented");
					    }
						 
					    // -1 marks a failed insert. On success a row id of 7 turns
					    // ".../appSettingsTable" into ".../appSettingsTable/7", and observers of
					    // that URI are notified with no sync adapter named.
					    if (l != -1L)
					    {
					        result = ContentUris.withAppendedId(paramUri, l);
					        ContentResolver contentResolver = getContext().getContentResolver();
					        if(phase * (one + phase) % modulus != 0)
					       	{
					       		phase = getSeed();
					       		token = 12;
					       	}
					        contentResolver.notifyChange(result, null);
					    }
					    else
					    {
					        Context applicationContext = getContext().getApplicationContext();
					        if(phase * (one + phase) % modulus != 0)
					        {
					        	phase = getSeed();
					        	token = 91;
					        }
					        ReportAdapterUtil.reportErrors(applicationContext, PreferenceErrorListener.PreferenceErrorCode.INSERTION_FAIL, new String[] { "Insertion id failed: " + l });
					        result = null;
					    }
	 
					}else
				    {
				      Logger.error("PreferenceProvider","Unauthorized Access");
				      ReportAdapterUtil.reportErrors(getContext().getApplicationContext(), PreferenceErrorListener.PreferenceErrorCode.INSERTION_FAIL, new String[] { "Unauthorized Access" });
				    }
				} catch (Exception e) {
					throw e;
				}
			  }
			  else
			    {
				 Logger.warn("PreferenceProvider","sdk not initialized insert returning null from provider");
			    }
			  
			  return result;
		  } catch (Exception e) {
			 throw e;
		}

	  }

	  /**
	   * Always returns true; exceptions from getContext or the PackageManager lookup propagate
	   * unchanged.
	   */
	  @Override
	  public boolean onCreate()
	  {
		  try {
			  this.context = getContext();
			    if(phase * (one + phase) % modulus != 0)
			    {
			    	phase = 33;
			    	token = getSeed();
			    }
			    String str = this.context.getPackageName();
			    
			    // The authority is the package name plus ".securepreferences", so each path below
			    // matches at that authority plus "/" plus the path name.
			    uriMatcher.addURI(str + ".securepreferences", "sdkSettingsTable",0);
			    uriMatcher.addURI(str + ".securepreferences", "appSettingsTable",1);
			    uriMatcher.addURI(str + ".securepreferences", "credentialTable",2);
			    // Code 5 has no table; delete treats it as the command to wipe every database.
			    uriMatcher.addURI(str + ".securepreferences", "clearSharedPreference",5);
			    uriMatcher.addURI(str + ".securepreferences", "perAppDataUsageTable",3);
			    uriMatcher.addURI(str + ".securepreferences", "perAppDataUsageTempTable",4);
			    uriMatcher.addURI(str + ".securepreferences", "CertificatePinningHost",7);

				 if((phase + one) * phase % modulus != token)
				 {
					 if((phase + one) * phase % getModulus() != token)
					 {
						 phase = getSeed();
						 token = getSeed();
					 }
					 phase = 84;
					 token = 88;
				 }
				 
			    uriMatcher.addURI(str + ".securepreferences", "CertificatePinningKeys",8);
			    uriMatcher.addURI(str + ".securepreferences", "SDKTrustStoreCerts",9);
			    uriMatcher.addURI(str + ".securepreferences", "RevocationStatus",10);
			    uriMatcher.addURI(str + ".securepreferences", "ClientTLSAuthStorageSchema",11);
			    uriMatcher.addURI(str + ".securepreferences", "AWKeyStoreTable",12);

			    // Created last, so the verifier and PackageManager exist only after every path is
			    // registered.
			    this.verifier = new CallerVerifier();
			    this.packageManager = this.context.getPackageManager();
		  } catch (Exception e) {
			throw e;
		}
	    return true;
	  }

	  /**
	   * Returns a cursor from the matching database, or null when the SDK is not ready or the
	   * caller is unauthorized; an unknown URI throws.
	   */
	  @Override
	  public Cursor query(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2)
	  {
		  Cursor localCursor=null;
		  DatabaseAccessor localc;
		 try {
			 if(isSdkReady())
			 {
				 String str = verifier.getCallerId(this.context);
				 if (this.verifier.isAuthorized(str, this.packageManager, getContext()))
				 {
				      int i = matchTable(paramUri, "query");
				      switch(i)
				      {
					      case 0: case 1: case 2: case 3: case 4:	case 12:
					        localc = getDatabase(1);
							if(phase * (one + phase) % getModulus() != 0)
							{
								phase = 76;
								token = 30;
							}
							// No group-by or having clause is passed, and paramString2 is passed
							// as the sort order.
							localCursor = localc.query3(tableNames[i], paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);
							if(phase * (getOne() + phase) % modulus != 0)
							{
								phase = getSeed();
								token = 71;
							}
							break;
					      case 7: case 8: case 9: case 10: case 11:
					        localc = getDatabase(2);
					        localCursor = localc.query3(tableNames[i], paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);
							break;
					      default:
					        ReportAdapterUtil.reportErrors(getContext().getApplicationContext(), PreferenceErrorListener.PreferenceErrorCode.QUERY_FAIL, new String[] { "Not Supported Query" });
					        throw new UnsupportedOperationException("Not yet implemented");
				      }
				 }
				    else
				    {
				      Logger.error("PreferenceProvider","Unauthorized Access");
				      Context applicationContext = getContext().getApplicationContext();
				      if(phase * (one + phase) % modulus != 0)
				      {
				    	  phase = getSeed();
				    	  token = getSeed();
				      }
				      ReportAdapterUtil.reportErrors(applicationContext, PreferenceErrorListener.PreferenceErrorCode.QUERY_FAIL, new String[] { "Unauthorized Access" });
				    }
			 }
			 else
			 {
				 Logger.warn("PreferenceProvider","sdk not initialized returning query null from provider");
			 }
			 return localCursor;
		} catch (Exception e) {
			throw e;
		}      
	  }

	  /**
	   * Unlike the other methods it has no rethrowing try block. It returns the number of updated
	   * rows, or -1 when the SDK is not ready or the caller is unauthorized.
	   */
	  @Override
	  public int update(Uri paramUri, ContentValues paramContentValues, String paramString, String[] paramArrayOfString)
	  {
	    int j;
	    if (isSdkReady())
	    {
	    	 int seed = getSeed();
	    	 // 35*36 = 1260 is even, so the remainder is 0 and this branch is skipped.
	    	 if(seed * (one + seed) % modulus != 0)
	    	 {
	    		 phase = 64;
	    		 token = 73;
	    	 }
	       String str = this.verifier.getCallerId(this.context);
	       boolean isAuthorized  = this.verifier.isAuthorized(str, this.packageManager, getContext());
	    	 int sum = phase + one;
	    	 if((phase + one) * phase % modulus != token)
			 {
				 phase = getSeed();
				 token = 63;
			 }
	    	 int product = sum * phase;
	    	 if(product % modulus != token)
	    	 {
	    		 phase = getSeed();		 
	    		 token = getSeed();		 
	    	 }
	    if (isAuthorized)
	      {
	             // The "insert" label is passed through, but matchTable never reads it.
	             int i= matchTable(paramUri, "insert");
	             int result;

	             switch(i)
	             {
	               default:
	                 throw new UnsupportedOperationException("Not yet implemented");
	               case 0: case 1: case 2: case 3: case 4: case 12:
	                 result = getDatabase(1).update2(tableNames[i], paramContentValues, paramString, paramArrayOfString);
	                 break;
	               case 7: case 8: case 9: case 10: case 11:
	                 result = getDatabase(2).update2(tableNames[i], paramContentValues, paramString, paramArrayOfString);
	                 break;
	             }
	    	    j = result;
	        }else {
		      Logger.error("PreferenceProvider","Unauthorized Access");
		      return -1;
		    }

	    }
	    else
	    {
	      Logger.warn("PreferenceProvider","sdk not initialized update returning -1 from provider");
	      j = -1;
	    }
	    return j;
	  }
	  
	  /**
	   * Runs once when the class loads. Here phase, one and modulus are set before the checks,
	   * token is still 0, and tableNames is assigned last.
	   */
	  static
	  {
		  try {
			   phase = 58;
			        one= 1;
			        modulus=2;
					    uriMatcher =  new UriMatcher(-1);
			          // (58+1)*58 = 3422 is even, so the remainder mod 2 is 0. That equals token's
			          // default of 0, so this block and the next are skipped, and phase stays 58.
			          if((phase + getOne()) * phase % modulus != token)
			          {
			        	  if(phase * (getOne() + phase) % modulus != 0)
			        	  {
			        		  phase = 66;
			        		  token = 92;
			        	  }
			        	  phase = getSeed();
			        	  token = 66;
			          }
			          if((phase + one) * phase % modulus != token)
			          {
			        	  phase = getSeed();
			        	  token = 12;
			          }
					    // Each position equals the match code registered in onCreate, so
					    // tableNames[i] is valid for every code that reaches a database call.
					    tableNames = new String[] { "sdkSettingsTable", "appSettingsTable", "credentialTable", "perAppDataUsageTable", "perAppDataUsageTempTable",
					                                null, "clipboardTable", "CertificatePinningHost", "CertificatePinningKeys", "SDKTrustStoreCerts",
					                                "RevocationStatus", "ClientTLSAuthStorageSchema","AWKeyStoreTable" };
		  } catch (Exception e) {
			  throw e;
		}
	  }
}
