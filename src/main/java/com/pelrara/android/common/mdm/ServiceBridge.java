/*
 * Performs one blocking command round trip to a service. Each sendRequest binds afresh with the
 * subclass's intent and waits up to the timeout for the connection callback. It then checks the
 * API version, sends the request and unbinds. The inner connection sets the service field and
 * releases the latch from the binding callback, while sendRequest waits on that latch. Both public
 * methods are synchronized, so calls on one bridge run one at a time; failures are logged and
 * return null.
 */
package com.pelrara.android.common.mdm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.lanrilor.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ServiceBridge
{
    private static final String TAG = "ServiceBridge";

    private IMdmService service;
    /**
     * Kept so the same object can be passed to unbindService; null means nothing is bound.
     */
    private ServiceConnection connection = null;
    private CountDownLatch connectedLatch;
    /**
     * A mismatch with the service's reported version is only logged; the command is still sent.
     */
    private int expectedVersion = 1;

    private ICSResponse lastResponse;

    public synchronized ICSResponse sendRequest(Context context, ICSRequest request, long timeoutMs)
    {
        Logger.debug(TAG, "Sending command [" + request.toString() + "]");

        // Unbind any existing connection before creating a new one.
        unbind(context);

        // Create a new connection.
        Logger.debug(TAG, "Creating a new connection");
        connection = new BridgeConnection();

        Intent intent = createIntent();

        Logger.debug(TAG, "Binding to service using intent [" + intent.toString() + "]");
        lastResponse = null;

        try
        {
            // A fresh latch for each call, counted down in onServiceConnected.
            connectedLatch = new CountDownLatch(1);
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            {
                // The result of await is not checked; on timeout the code carries on and sends
                // only if service is non-null.
                connectedLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
                if (service != null)
                {
                    // Check the version.
                    int version = service.getVersion();
                    if (version != expectedVersion)
                    {
                        Logger.warn(TAG, "api version " + version + ", but we expected version " + expectedVersion);
                    }

                    lastResponse = service.sendCommand(request);
                }
            }
        }
        catch (SecurityException e)
        {
            Logger.error(TAG, "A security exception has occurred.");
        }
        catch (RemoteException e)
        {
            Logger.error(TAG, "A remote exception has occurred.");
        }
        catch (Throwable t)
        {
            Logger.error(TAG, "An unexpected exception has occurred.", t);
        }
        finally
        {
            // Runs on every path, so the binding does not outlive the call.
            unbind(context);
        }

        return lastResponse;
    }

    protected abstract Intent createIntent();

    public synchronized void unbind(Context context)
    {
        if (connection != null)
        {
            Logger.debug(TAG, "Unbinding existing connection [" + connection + "]");
            try
            {
                context.unbindService(connection);
                // Cleared only when unbindService returns normally.
                connection = null;
            }
            catch (Exception e)
            {
                Logger.error(TAG, "An unexpected exception has occurred.", e);
            }
        }
        else
        {
            Logger.debug(TAG, "No need to unbind existing connection");
        }
    }

    public class BridgeConnection implements ServiceConnection
    {
        private IBinder binder = null;

        public void onServiceConnected(ComponentName name, IBinder svc)
        {
            binder = svc;
            service = IMdmService.MdmServiceStub.asInterface(svc);
            // Releases the sendRequest call waiting on this latch.
            connectedLatch.countDown();
        }

        public void onServiceDisconnected(ComponentName componentName)
        {
            // The latch is not touched here, so a call still waiting keeps waiting until its
            // timeout.
            service = null;
            binder = null;
        }
    }
}
