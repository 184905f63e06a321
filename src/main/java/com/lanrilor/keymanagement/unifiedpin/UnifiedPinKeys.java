/*
 * Channel that keeps the unified pin token in a TokenStorage and exchanges it with peer apps
 * through the inherited BaseChannel P2P calls, and runs the pin tasks. Local reads try the cache,
 * then the storage; peer reads go through fetchData, and isNewerData decides whether a received
 * token replaces the held one. Request, escrow, unlock and rotate calls each submit a task through
 * run to a named TaskQueueManager queue; when it ends, fireResult reports its boolean outcome to
 * every registered listener through the method picked by the task's result kind.
 */
package com.lanrilor.keymanagement.unifiedpin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestImpl;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;
import com.lanrilor.keymanagement.unifiedpin.store.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.tasks.InitWithAlarmManagerOrP2PChannelTask;
import com.lanrilor.keymanagement.unifiedpin.tasks.InitWithPasswordAndEscrowTask;
import com.lanrilor.keymanagement.unifiedpin.tasks.RotateTokenTask;
import com.lanrilor.keymanagement.unifiedpin.tasks.UnifiedInputRotationTask;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.p2p.BaseChannel;
import com.lanrilor.sdk.p2p.TimeoutPolicy;
import com.lanrilor.sdk.p2p.TimeoutPolicyProvider;
import com.lanrilor.task.TaskCallback;
import com.lanrilor.task.TaskFuture;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The unified pin token channel: holds the token in the {@link TokenStorage}, shares it with peer
 * apps over P2P and runs the pin tasks, reporting their outcome to the listeners.
 */
public class UnifiedPinKeys extends BaseChannel implements UnifiedPinController
{
  /**
   * Result kinds for run: fireResult maps INIT_RESULT to onInitResult, DATA_RESULT to onDataResult
   * and any other value, here DATA_RECEIVED, to onDataReceived.
   */
  private static final int INIT_RESULT = 0;
  private static final int DATA_RESULT = 1;
  private static final int DATA_RECEIVED = 2;

  private final TokenStorage tokenStorage;
  /**
   * Copy-on-write lets fireResult iterate on a task thread while listeners are added or removed
   * elsewhere.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();

  public UnifiedPinKeys(Context context, Looper looper, TokenStorage tokenStorage)
  {
    super(context, looper);
    this.tokenStorage = tokenStorage;
  }

  /** Key of the channel: the server host and group id followed by the channel suffix. */
  public static String buildChannelKey(Context context)
  {
    SharedPreferences preferences = getSharedPreferences(context);
    // The host is lowercased and given a scheme when it lacks one so Uri.parse can pick out the
    // host name; host "Mail.Server.Test" with groupId "g1" gives "mail.server.testg1unifiedpin",
    // and with no stored host the key is just the groupId followed by "unifiedpin".
    String host = preferences.getString("host", "").toLowerCase();
    if (!host.startsWith("http"))
    {
      host = "https://" + host;
    }
    String hostName = Uri.parse(host).getHost();
    return (TextUtils.isEmpty(hostName) ? "" : hostName) + preferences.getString("groupId", "") + "unifiedpin";
  }

  @Override
  public String getChannelKey()
  {
    return buildChannelKey(appContext);
  }

  @Override
  public String getChannelName()
  {
    return "DefaultTokenChannel";
  }

  @Override
  public boolean isPersistent()
  {
    return true;
  }

  /** The stored token as a bundle, read from the storage when it is not cached. */
  @Override
  public Bundle fetchLocalData(int timeout, TimeUnit unit) throws InterruptedException
  {
    // The storage is read only when nothing is cached, and only after retrieveToken succeeds, so
    // an absent or unreadable stored token leaves token null.
    TokenBase token = tokenStorage.getCachedToken();
    if (token == null && tokenStorage.retrieveToken())
    {
      token = tokenStorage.getToken(timeout, unit);
    }
    return TokenUtil.toBundle(token);
  }

  @Override
  public boolean storeData(Bundle data)
  {
    TokenBase token = TokenUtil.fromBundle(data);
    return token != null && tokenStorage.storeToken(token);
  }

  @Override
  protected boolean isNewerData(Bundle newData, Bundle oldData)
  {
    TokenBase token = TokenUtil.fromBundle(newData);
    TokenBase old = TokenUtil.fromBundle(oldData);
    // A received bundle is newer only if it parses to a token and either nothing usable is held or
    // the held token does not match it and TokenUtil.isNewer ranks it above; a matching token is
    // never taken as newer.
    return token != null && (old == null || (!old.matches(token) && TokenUtil.isNewer(token, old)));
  }

  @Override
  public TaskFuture<Boolean> requestPin()
  {
    String key = getChannelKey();
    TimeoutPolicy policy = TimeoutPolicyProvider.getInstance(appContext);
    // Timeout, unit and retries come from the TimeoutPolicy entry for this channel's key.
    return run("UnifiedPinRequest", new InitWithAlarmManagerOrP2PChannelTask(appContext,
        policy.getTimeout(key), policy.getTimeUnit(key), policy.getRetries(key), false, false), INIT_RESULT, null);
  }

  @Override
  public TaskFuture<Boolean> waitForPin(boolean showNotification, int timeout, TimeUnit unit, int tag)
  {
    if (showNotification)
    {
      // The notifier is reached through appContext cast to UnifiedPinAppContext; a
      // ReflectiveOperationException is logged and the wait task starts anyway.
      try
      {
        ((UnifiedPinAppContext) appContext).getNotifier().showNotification();
      }
      catch (ReflectiveOperationException e)
      {
        Logger.error("PBEChannelToken", "could not show the pin notification", e);
      }
    }
    return run("UnifiedPinRequest",
        new InitWithAlarmManagerOrP2PChannelTask(appContext, timeout, unit, tag, false, false), INIT_RESULT, null);
  }

  @Override
  public void setPinData(byte[] pin, TokenBase token)
  {
    run("UnifiedPinRotate", new UnifiedInputRotationTask(appContext, pin, token), DATA_RECEIVED, pin);
  }

  /** Stores the token and hands it on to the peers. */
  @Override
  public void setPinResult(TokenBase token)
  {
    // Peers are told only after the storage accepted the token, so a rejected token is not pushed.
    if (tokenStorage.storeToken(token))
    {
      pushLocalData();
    }
  }

  /** The token from memory, the storage or, failing those, the peers. */
  @Override
  public TokenBase takePinResult(int timeout, TimeUnit unit, int tag) throws InterruptedException
  {
    Bundle local = fetchLocalData(timeout, unit);
    // A non-null local bundle is used even if it does not parse to a token; only a null bundle
    // falls back to the peers.
    return local != null ? TokenUtil.fromBundle(local) : pollPinResult(timeout, unit, tag);
  }

  /** The newest token the peers hand out. */
  @Override
  public TokenBase pollPinResult(int timeout, TimeUnit unit, int tag) throws InterruptedException
  {
    return TokenUtil.fromBundle(fetchData(timeout, unit, tag));
  }

  @Override
  public void clearPin()
  {
    // Unlike reset, which drops only the cache so the next read reloads from storage, this also
    // removes the stored token.
    tokenStorage.clearToken();
    tokenStorage.resetCachedToken();
  }

  @Override
  public void reset()
  {
    tokenStorage.resetCachedToken();
  }

  @Override
  public boolean isPinAvailable()
  {
    return tokenStorage.isTokenAvailable();
  }

  @Override
  public TaskFuture<Boolean> escrowPinWithFlag(EscrowRequestImpl request, byte[] pinBytes,
                                               AuthMetaData authMetaData, boolean forceRekey)
  {
    return run("UnifiedPinEscrow", new InitWithPasswordAndEscrowTask(appContext, request, pinBytes, authMetaData, forceRekey),
        DATA_RESULT, pinBytes);
  }

  @Override
  public TaskFuture<Boolean> escrowPin(EscrowRequestImpl request, byte[] pinBytes, AuthMetaData authMetaData)
  {
    return escrowPinWithFlag(request, pinBytes, authMetaData, false);
  }

  @Override
  public TaskFuture<Boolean> unlock(EscrowRequestImpl request, byte[] pinBytes, int version)
  {
    Logger.debug("PBEChannelToken", "unlock with token version " + version);
    return run("UnifiedPinUnlock", new InitWithPasswordAndEscrowTask(appContext, request, pinBytes, null, false),
        DATA_RECEIVED, pinBytes);
  }

  @Override
  public void storePin(byte[] pinBytes, byte[] salt, AuthMetaData metaData)
  {
    run("UnifiedPinRotate", new RotateTokenTask(appContext, pinBytes, salt, metaData), DATA_RESULT, pinBytes);
  }

  @Override
  public void addListener(Listener listener)
  {
    // Adding a listener already present does nothing, so it is not notified twice.
    if (!listeners.contains(listener))
    {
      listeners.add(listener);
    }
  }

  @Override
  public void removeListener(Listener listener)
  {
    listeners.remove(listener);
  }

  /** Runs the task on its queue and reports the outcome (false on failure) to the listeners. */
  private TaskFuture<Boolean> run(String queue, final Callable<?> task, final int kind, final byte[] data)
  {
    TaskFuture<Boolean> future = TaskQueueManager.getInstance().submit(queue, new Callable<Boolean>()
    {
      @Override
      public Boolean call() throws Exception
      {
        // Boolean.TRUE.equals turns a null or non-Boolean task result into false.
        return Boolean.TRUE.equals(task.call());
      }
    });
    future.addCallback(new TaskCallback<Boolean>()
    {
      @Override
      public void onSuccess(Boolean result)
      {
        // data is the pin bytes given to the call, or null for pin requests, passed to the
        // listener unchanged.
        fireResult(kind, result, data);
      }

      @Override
      public void onFailure(Exception e)
      {
        Logger.error("PBEChannelToken", "unified pin task failed", e);
        // A task that throws is reported to listeners as a false result of the same kind.
        fireResult(kind, false, data);
      }
    });
    return future;
  }

  private void fireResult(int kind, boolean result, byte[] data)
  {
    for (Listener listener : listeners)
    {
      if (kind == INIT_RESULT)
        listener.onInitResult(result);
      else if (kind == DATA_RESULT)
        listener.onDataResult(result, data);
      else
        listener.onDataReceived(result, data);
    }
  }
}
