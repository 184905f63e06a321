/*
 * Binds to the email app's configuration service and passes configuration calls to it over Binder.
 * getInstance resolves the service by action and package, binds with auto-create and sets isBound.
 * The ServiceConnection then stores the interface, releases connectedLatch, registers a callback
 * that only logs, and replays a configuration that createAccount held back. Each public call first
 * runs waitForConnection, which blocks the caller for up to its timeout, and then goes ahead only
 * if service is non-null. All connection state is static and shared by the single instance, and a
 * disconnect clears it so the next getInstance binds again.
 */
package com.lanrilor.email.configuration;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EmailConfigurationClient
{

    /**
     * Created eagerly and never replaced, so getInstance always returns this same object whether
     * or not binding worked.
     */
    private static EmailConfigurationClient instance = new EmailConfigurationClient();
    private static EmailConfiguration service = null;
    /**
     * Replaced with a fresh one-count latch by each getInstance call made while service is null;
     * onServiceConnected counts down whichever latch is current at that moment.
     */
    private static CountDownLatch connectedLatch = null;
    /**
     * True between a successful bindService call and a disconnect; waitForConnection waits only
     * when this is set, so a failed bind returns at once instead of blocking.
     */
    private static boolean isBound = false;
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder boundService)
        {
            Logger.debug("Email configuration service connected connected.");
            service = EmailConfiguration.Stub.asInterface(boundService);
            // The latch is null only if a connection arrives without getInstance having created
            // one; counting it down wakes any thread blocked in waitForConnection.
            if(connectedLatch != null)
            {
                connectedLatch.countDown();
            }

            // Runs after service is assigned, because registerCallback is called on that field.
            connectCallback();

            // Set by createAccount when it timed out with no service; syncConfiguration fetches
            // the stored configurations again and sends the first one, now that the service is
            // set.
            if (instance.pendingConfiguration)
            {
                instance.pendingConfiguration = false;
                EmailConfigurationHelper.syncConfiguration();
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
           Logger.debug("Email configuration service  disconnected.");
            // Must come before service is cleared, because unregisterCallback is called through
            // that field.
            disconnectCallback();

            service = null;
            // Clearing both fields makes the next getInstance call bind again and stops
            // waitForConnection from waiting on a binding that is gone.
            isBound = false;
        }

        private void connectCallback()
        {
            try
            {
                service.registerCallback(accountCallback);
            }
            catch (RemoteException e)
            {
                Logger.debug("Remote Exception in connecting inbox");
            }
        }

        private void disconnectCallback()
        {
            try
            {
                service.unregisterCallback(accountCallback);
            }
            catch (RemoteException e)
            {
                Logger.debug("Remote Exception in connecting inbox");
            }
        }
    };
    /**
     * Registered with the service on every connect; each callback only writes a log line and
     * changes no state.
     */
    private static EmailConfigurationCallback.Stub accountCallback = new EmailConfigurationCallback.Stub() {
        @Override
        public void onConfigurationLoaded() throws RemoteException
        {
            Logger.debug("Account is aaded");
        }

        @Override
        public void onConfigurationFailed() throws RemoteException
        {
            Logger.debug("Account is deleted from account");
        }

        @Override
        public void onConfigurationSaved() throws RemoteException
        {
            Logger.debug("Account is aaded");
        }

        @Override
        public void onConfigurationReset() throws RemoteException
        {
            Logger.debug("Device is rooted, Removing all configuration from device");
        }
    };
    /**
     * Lets only one helper thread at a time wait on the latch; a second caller's thread waits for
     * the lock, and its caller's join times out on its own schedule.
     */
    private static final Lock serviceLock = new ReentrantLock();

    // set when a configuration arrives before the service is connected
    private boolean pendingConfiguration = false;


    /**
     * Synchronized so two threads calling at once cannot both start a bind while service is null.
     */
    public static synchronized EmailConfigurationClient getInstance()
    {

        if (service == null)
        {
            try
            {
                Context context = WorkspaceApp.getAppContext();
                // Created before bindService so that onServiceConnected, which may run soon after,
                // finds a latch to release.
                connectedLatch = new CountDownLatch(1);
                Intent intent = new Intent("com.lanrilor.email.configuration.IEmailConfiguration");
                // Limits resolution to the email app's package, so only a service in that package
                // can match the action.
                intent.setPackage("com.lanrilor.email");
                ComponentName serviceComponentName;

                boolean bindFailed = false;
                ResolveInfo info = context.getPackageManager().resolveService(intent,
                        PackageManager.GET_SERVICES);

                // A null ResolveInfo means no matching service is installed; this counts as a bind
                // failure and leaves isBound unchanged.
                if (info != null)
                {
                    serviceComponentName = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                    intent.setComponent(serviceComponentName);

                    // bindService returns false when the system cannot bind; the connection itself
                    // arrives later through serviceConnection.
                    bindFailed = !context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    bindFailed = true;
                }

                if (bindFailed)
                {
                   Logger.info("Email configuration service  is not available.");
                }
                else
                {
                    isBound = true;
                }
            }
            catch (Exception ex)
            {
                // Any exception during resolve or bind is logged and swallowed; the caller still
                // gets the instance, and later calls see a null service.
                Logger.info("Email configuration service bind exception: ", ex);
            }
        }

        return instance;
    }

    public String getEasId()
    {
        // Waits up to 300000 ms (five minutes), longer than any other call here, and returns null
        // if the service is still missing or the remote call throws.
        waitForConnection(300000);
        String easId = null;
        if (service == null)
        {
            Logger.error("AWEmailManager Couldn't get AW Email EAS id ");
        }
        else
        {
            try
            {
                easId = service.getProfileName();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return easId;
    }

    public void createAccount(EmailContainerConfiguration configuration)
    {
        // If the service is still null after 5000 ms, the configuration is not sent now; the flag
        // makes onServiceConnected call syncConfiguration, which sends the first stored
        // configuration and not necessarily this argument.
        waitForConnection(5000);
        if (service == null)
        {
            pendingConfiguration = true;
        }
        else
        {
            try
            {
                service.validateConfiguration(configuration);
            }
            catch (RemoteException e)
            {
                Logger.debug("Exception in account Creation" + e.getMessage());
            }
        }
    }

    public boolean deleteAccount()
    {
        // Stays false when the service is missing or the remote call throws, so false does not
        // tell those cases apart from a false result.
        boolean accountDeleted = false;
        waitForConnection(5000);
        if (service != null)
        {
            try
            {
                accountDeleted = service.isConfigured();
            }
            catch (RemoteException e)
            {
                Logger.debug("Exception in account Deletion" + e.getMessage());
            }
        }
        return accountDeleted;
    }

    public boolean checkAccount(String serverAddr, String userName, String password)
    {
        boolean success = false;
        waitForConnection(5000);
        if (service != null)
        {
            try
            {
                // The service's argument order is userName, password, serverAddr, which differs
                // from this method's parameter order.
                success = service.addAccount(userName, password, serverAddr);
            }
            catch (RemoteException e)
            {
                Logger.debug("Exception in account Deletion" + e.getMessage());
            }
        }
        return success;
    }

    public void saveConfiguration(EmailContainerConfiguration config)
    {
        waitForConnection(5000);
        // Unlike createAccount, nothing is queued here: without a connection within 5000 ms the
        // configuration is simply not sent.
        if (service != null)
        {
            try
            {
                service.saveConfiguration(config);
            }
            catch (RemoteException e)
            {
                Logger.debug("Exception in save configuration" + e.getMessage());
            }
        }
    }

    /**
     * Returns with no result; callers must check service again afterwards. A timeout of 5000 means
     * the caller is blocked at most about five seconds by the join below.
     */
    private void waitForConnection(final int timeoutMillis)
    {
        Logger.debug(" AW Email Manager WaitForConnection entered.. ");

        // When a connection already exists or no bind is in progress there is nothing to wait for,
        // so no thread is started.
        if(service == null && isBound)
        {

            Thread locktherun = new Thread(new Runnable() {
                @Override
                public void run() {

                    try
                    {
                        serviceLock.lock();

                        // Checked again under the lock because the connection may have arrived
                        // while this thread waited for the lock.
                        if(service == null  && isBound)
                        {
                            Logger.debug("AW Email Manager  lock Waiting..");

                            // The boolean result of await is ignored; a timeout and a release both
                            // just end the wait.
                            connectedLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
                        }

                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    finally
                    {
                        serviceLock.unlock();
                    }
                }
            });

            locktherun.start();

            try
            {
                // The caller waits on the thread rather than the latch, so an interrupt of the
                // caller is caught here and the call goes on with service possibly still null.
                locktherun.join(timeoutMillis);
                Logger.debug("AW Email Manager Thread joined");

            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sends through the same remote saveConfiguration call as saveConfiguration, with the same
     * 5000 ms wait and no queueing when not connected.
     */
    public void updateConfiguration(EmailContainerConfiguration config)
    {
        waitForConnection(5000);

        if(service != null)
        {
            try
            {
                service.saveConfiguration(config);
            }
            catch(RemoteException e)
            {
                Logger.debug("Exception in update configuration" + e.getMessage());
            }
        }
    }
}
