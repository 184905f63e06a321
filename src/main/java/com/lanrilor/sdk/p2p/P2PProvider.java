/*
 * Content provider through which peer apps on the same device read and write channel data, with
 * static helpers that call peers' providers. onCreate registers one path per channel under the
 * authority <package>.p2p, and getChannel turns the matched code back into a channel. query and
 * update act only when isQueryPermitted accepts the URI, channel key and caller, and
 * isChannelAvailable agrees. pushData and pullData build the same URI for each peer and call it
 * from a thread pool, passing the channel key as selection so the peer's checks can match.
 */
package com.lanrilor.sdk.p2p;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.TokenRotationChannel;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinKeys;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.util.Logger;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This {@link ContentProvider} shares {@link Channel} data with peer
 * applications on the same device.
 */
public class P2PProvider extends ContentProvider
{

    /**
     * Shared by all instances and filled in onCreate. Paths map to codes 10000-10007, which
     * getChannel switches on, and an unmatched URI yields NO_MATCH (-1).
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Stays null until onCreate runs, then holds the app's package name plus .p2p, the same
     * authority buildChannelUri produces for a peer.
     */
    public static String authority = null;

    /**
     * Worker count for push and pull: 6 when the device reports fewer than 4 processors, otherwise
     * the processor count. For example, 2 cores give 6 and 8 cores give 8.
     */
    private static final int threadPoolSize = (Runtime.getRuntime().availableProcessors()) < 4 ? 6 : Runtime.getRuntime().availableProcessors();

    public static Uri buildChannelUri(String packageName, Channel channel)
    {
        if (channel == null)
        {
            return null;
        }

        return Uri.parse("content://" + packageName + ".p2p/" + channel.getChannelName());
    }

    /**
     * Deletes, inserts and type lookups are not supported: delete reports 0 rows, and getType and
     * insert return null.
     */
    @Override
    public int delete(Uri uri, String arg1, String[] arg2)
    {
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues arg1)
    {
        return null;
    }

    @Override
    public boolean onCreate()
    {

        // The authority must be set before the paths are added, because each addURI call registers
        // under it.
        authority = getContext().getPackageName() + ".p2p";


        uriMatcher.addURI(authority, "AnalyticsCommonIDChannel", 10000);
        uriMatcher.addURI(authority, "CopyPasteChannel", 10001);
        uriMatcher.addURI(authority, "ServerDetailsP2PChannel", 10002);
        uriMatcher.addURI(authority, "DefaultTokenChangeChannel", 10003);
        uriMatcher.addURI(authority, "DefaultTokenChannel", 10004);
        uriMatcher.addURI(authority, "HmacP2PChannel", 10005);
        uriMatcher.addURI(authority, "ValidateCredentialP2PChannel", 10006);
        uriMatcher.addURI(authority, "EnterpriseWipeChannel", 10007);

        return true;
    }

    /**
     * Get p2p data. {@link Channel} must exist and calling package must be
     * verified with this channel.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;
        // Every check runs before the data is touched, so an unknown URI, a wrong channel key or a
        // rejected caller returns a null cursor.
        if (isQueryPermitted(uri, selection, getCallingPackage(getContext())))
        {
            Logger.debug("Channel", "query start");
            int code = uriMatcher.match(uri);
            Channel channel = getChannel(code);
            // isChannelAvailable may reset a persistent channel as a side effect before the data
            // is read.
            if (channel != null && isChannelAvailable(channel))
            {
                try
                {
                    // Blocks for at most 2 seconds waiting for local data; an interrupt is logged
                    // and leaves the cursor null.
                    Bundle bundle = getChannel(code).fetchLocalData(2,
                            TimeUnit.SECONDS);
                    cursor = PeerPackages.toCursor(bundle);
                    // createPullTask always sends projection {"2"}, so this branch runs only for
                    // callers that send no projection, and only for the unified PIN channel. It
                    // sets the pin status's pending-request flag and blanks rs1 when ep1_mk is
                    // missing or empty.
                    if (projection == null && channel instanceof UnifiedPinKeys)
                    {
                        ((UnifiedPinAppContext) getContext().getApplicationContext()).getPinState().getStatus().setRequestPending(true);
                        if (bundle.containsKey("rs1") && TextUtils.isEmpty(bundle.getString("ep1_mk")))
                        {
                            bundle.putString("rs1", "");
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    Logger.info("Channel", "local data fetch interrupted: ", e);
                }
            }
        }
        return cursor;
    }


    /**
     * Merge data pushed by a peer via {@link #pushData(Context, Bundle, Channel, List)}.
     * {@link Channel} must exist and calling package must be verified with
     * this channel.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // The caller's package is read once and used both for the permission check and as the
        // sender component when merging.
        String callingPackage = getCallingPackage(getContext());
        if (isQueryPermitted(uri, selection, callingPackage))
        {
            int code = uriMatcher.match(uri);
            Channel channel = getChannel(code);
            Logger.debug("Channel", "update " + callingPackage);

            if (channel != null && isChannelAvailable(channel))
            {
                // Values pushed by pushData are turned back into a bundle and merged with the
                // caller as sender. The method returns 0 on every path, so the result never shows
                // whether a merge happened.
                Bundle b = PeerPackages.toBundle(values);
                channel.mergeData(new ComponentName(callingPackage, ""), b, 2);
            }
        }
        return 0;
    }

    /**
     * Send data to the given packages that pass the channel's package check.
     *
     * @param packageNames list of packages to push the data
     */
    public static void pushData(final Context context,
                                final Bundle bundle, final Channel channel,
                                List<String> packageNames)
    {
        // A null bundle pushes nothing, and no executor is created.
        if (bundle == null)
        {
            return;
        }

        // Converted once and shared by every task, since all peers receive the same values.
        final ContentValues values = PeerPackages.toContentValues(bundle);

        ExecutorService executor = Executors
                .newFixedThreadPool(threadPoolSize);
        // This app's own package is skipped, as is any peer the channel's package check rejects;
        // each remaining peer gets its own task.
        for (final String packageName : packageNames)
        {
            // only push to other packages that pass the channel check
            if (!packageName.equals(context.getPackageName())
                    && channel.checkPackage(context, packageName))
            {

                executor.submit(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        Logger.debug("Channel", " push data to: " + packageName);
                        // The channel key goes in the selection so the peer's isQueryPermitted can
                        // match it against its own channel.
                        context.getContentResolver().update(buildChannelUri(packageName, channel), values, channel.getChannelKey(), new String[]{"2"});

                    }
                });
            }
        }
        // shutdown stops new submissions but lets queued tasks finish; this method returns without
        // waiting for them.
        executor.shutdown();
    }

    /**
     * Pull data from the given packages that pass the channel's package check.
     *
     * @param packageNames list of packages to pull the data
     */
    public static void pullData(final Context context, final Channel channel,
                                List<String> packageNames)
    {
        // Uses the same filtering and pool size as pushData, with one pull task per accepted peer.
        ExecutorService executor = Executors
                .newFixedThreadPool(threadPoolSize);
        for (int i = 0; i < packageNames.size(); i++)
        {
            final String packageName = packageNames.get(i);
            if (!packageName.equals(context.getPackageName())
                    && channel.checkPackage(context, packageNames.get(i)))
            {
                executor.submit(createPullTask(context, packageName, channel));
            }
        }
        executor.shutdown();
    }

    /**
     * Create a task that queries the peer's channel uri and merges the
     * returned data into the channel.
     */
    private static Callable<Void> createPullTask(final Context context,
                                                 final String packageName, final Channel channel)
    {
        return new Callable<Void>()
        {

            @Override
            public Void call() throws Exception
            {
                Logger.debug("Channel", "pull data from : " + packageName);
                Uri uri = buildChannelUri(packageName, channel);
                ContentResolver cr = context.getContentResolver();

                // Projection {"2"} and the channel key as selection meet the peer provider's
                // checks; the returned data is read from the cursor's extras below.
                Cursor cursor = cr.query(uri, new String[]{"2"} /* proj */, channel.getChannelKey(), null /* selectionArgs */, null /* sortOrder */);

                try
                {
                    // Merging happens only when the cursor exists, carries extras and has a first
                    // row. A non-empty extras bundle is then merged with the peer package as
                    // sender.
                    if (cursor != null
                            && cursor.getExtras() != null
                            && cursor.moveToFirst())
                    {
                        Bundle bundle = cursor.getExtras();
                        if (!PeerPackages.isEmpty(bundle))
                        {
                            channel.mergeData(
                                    new ComponentName(packageName, ""),
                                    bundle, 2);

                        }
                    }
                }
                finally
                {
                    // The cursor is closed even if mergeData throws.
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
                return null;
            }

        };

    }

    /**
     * Checks if the channel is available.
     * <b>Note:</b> For the unified PIN, token rotation and credential validation channels the
     * registry must also report <code>isAvailable2</code>.
     *
     * @param channel the channel
     * @return true if channel is available, false otherwise.
     */
    private boolean isChannelAvailable(Channel channel)
    {
        // Persistent channels are reset through the registry on every availability check, which
        // means on each permitted query and update.
        if (channel.isPersistent())
        {
            Logger.debug("Channel", "initialize sdk for channel " + channel.getChannelName());
            ((ChannelRegistry)getContext().getApplicationContext()).resetChannel(channel.getChannelKey());
        }

        // Other channels are always available; unified PIN, token rotation and credential
        // validation channels also need the registry's isAvailable2 to return true.
        return !((channel instanceof UnifiedPinKeys) ||  (channel instanceof TokenRotationChannel) || (channel instanceof ValidateCredentialP2PChannel)) || ((ChannelRegistry)getContext()).isAvailable2();
    }

    /**
     * Return the channel per the uriMatch
     */
    protected Channel getChannel(int uriMatch)
    {
        Channel channel = null;
        // The codes mirror the paths added in onCreate; any other code, including NO_MATCH, leaves
        // the channel null.
        switch (uriMatch)
        {
            case 10000:
                channel = PeerPackages.getChannel(getContext(), CommonIdChannel.getChannelKeyValue());
                break;
            case 10001:
                channel = PeerPackages.getChannel(getContext(), CopyPasteChannel.buildChannelKey(getContext().getApplicationContext()));
                break;
            case 10002:
                channel = PeerPackages.getChannel(getContext(), PushChannel.getChannelId());
                break;
            case 10003:
                channel = PeerPackages.getChannel(getContext(), TokenRotationChannel.buildChangePasscodeKey(getContext().getApplicationContext()));
                break;
            case 10004:
                channel = PeerPackages.getChannel(getContext(), UnifiedPinKeys.buildChannelKey(getContext().getApplicationContext()));
                break;
            case 10005:
                channel = PeerPackages.getChannel(getContext(), MasterHmacChannel.buildChannelKey(getContext().getApplicationContext()));
                break;
            case 10006:
                channel = PeerPackages.getChannel(getContext(), ValidateCredentialP2PChannel.buildChannelKey(getContext().getApplicationContext()));
                break;
            case 10007:
                channel = PeerPackages.getChannel(getContext(), EnterpriseWipeChannel.buildChannelKey(getContext().getApplicationContext()));
                break;
        }

        return channel;
    }

    /**
     * gets the package name from which the calling request is being made.
     */
    protected String getCallingPackage(Context context)
    {
        return PackageChecker.getCallingPackage(context);
    }

    /**
     * check whether p2p query is possible for given drcChannel name
     * <p/>
     *
     * @param uri uri
     * @param drcChannel channel key sent by the caller
     * @param callingPackage package
     * @return true/false
     */
    protected boolean isQueryPermitted(Uri uri, String drcChannel, String callingPackage)
    {
        boolean ret = false;

        // Checks run in order and stop at the first failure: URI match, channel lookup, channel
        // key equal to the selection, then the caller's package permission. For example, a null
        // selection fails the third check even for a valid URI.
        int code = uriMatcher.match(uri);
        if (code < 0)
        { // In case the caller called with an invalid uri.
            Logger.debug("Channel", "P2P provider unknown uri");

        }
        else
        {
            Channel channel = getChannel(code);
            if (channel == null)
            {
                Logger.debug("Channel", "Channel " + drcChannel
                        + " is not found: " + code);
            }
            else if (drcChannel == null
                    || !drcChannel.equals(channel.getChannelKey()))
            {
                Logger.debug("Channel", "Channel is not match: " + drcChannel
                        + " : " + channel.getChannelKey());

            }
            else if (!PackageChecker.isPermitted(callingPackage, getContext()))
            {
                Logger.debug("Channel", "Query is not permitted :"
                        + callingPackage);
            }
            else
            {
                ret = true;
            }
        }

        return ret;
    }
}
