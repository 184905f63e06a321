package com.lanrilor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lanrilor.core.NetworkSample;
import com.lanrilor.debug.DebugMode;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The Class NetworkUtility.
 */
public final class NetworkUtility
{
    // Last network type reported to listeners; 0 until the first notification
    private static int lastNetworkType = 0;
    private static Set<NetworkChangeListener> listeners = new HashSet();
    private static boolean defaultConnected = true;

    private NetworkUtility() {}

    /**
     * Finds the network interface that carries the current Wi-Fi IPv4 address.
     *
     * @return the matching interface, or null if none matches or the Wi-Fi address is unavailable
     */
    public static NetworkInterface findWifiInterface(Context context, List<NetworkInterface> paramList)
    {
        byte[] arrayOfByte = getWifiIpAddressBytes(context);
        if (arrayOfByte == null)
        {
            Logger.debug("NetworkUtility", "getActiveWifiNetworkInterfaceWithAddress() couldn't fetch Wifi IP address.");
            return null;
        }
        for (NetworkInterface activeWifiNetworkInterface : paramList)
        {
            List<InetAddress> list = Collections.list(activeWifiNetworkInterface.getInetAddresses());
            if ((list != null) && (list.size() != 0))
            {
                for (InetAddress localInetAddress : list)
                {
                    Logger.debug("NetworkUtility", "getActiveWifiNetworkInterfaceWithAddress() ");
                    if ((localInetAddress instanceof Inet4Address) && (Arrays.equals(localInetAddress.getAddress(), arrayOfByte)))
                    {
                        Logger.debug("NetworkUtility", "getActiveWifiNetworkInterfaceWithAddress() Match with wifi address");
                        return activeWifiNetworkInterface;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a network interface that is IPv4 reachable, or the first
     * interface of the list if none has an IPv4 address.
     *
     * @param paramList
     *            the candidate interfaces
     * @return the chosen interface
     */
    private static NetworkInterface findFallbackInterface(List<NetworkInterface> paramList)
    {
        for (NetworkInterface localNetworkInterface : paramList)
        {
            List localList = Collections.list(localNetworkInterface.getInetAddresses());
            if (localList.size() == 0)
                continue;
            for (Object localAddress : localList)
            {
                if (localAddress instanceof Inet4Address)
                    return localNetworkInterface;
            }
        }
        return paramList.get(0);
    }

    /**
     * Returns information about which network interfaces are currently active
     * (i.e., up).
     * 
     * @return a list of active network interfaces, or the empty list if unable
     *         to get that information
     */
    public static List<NetworkInterface> getActiveNetworkInterfaces()
    {
        String str = "NetworkUtility.getActiveNetworkInterfaces";
        Logger.enter(str);
        ArrayList localArrayList = new ArrayList();
        try
        {
            Enumeration localEnumeration1 = NetworkInterface.getNetworkInterfaces();
            while (localEnumeration1.hasMoreElements())
            {
                NetworkInterface localNetworkInterface = (NetworkInterface)localEnumeration1.nextElement();
                if (!hasLoopbackAddress(localNetworkInterface))
                {
                    boolean isUp =  localNetworkInterface.isUp();
                    if (isUp)
                        localArrayList.add(localNetworkInterface);
                }
            }
        }
        catch (Exception localException)
        {
            Logger.error("Exception while collecting active networks", localException);
        }finally {
            Logger.exit(str);
        }
        return localArrayList;
    }
    /**
    * Add listener for network connectivity and type change notifications.<br>
    *
    */
    public static synchronized void addListener(NetworkChangeListener paramNetworkChangeListener)
    {
        listeners.add(paramNetworkChangeListener);
    }

    /**
     * Get the network connectivity state (either from ConnectivityManager or
     * from the default connectivity value, based on the mode of the builds).
     * For test builds, the default connectivity value is returned. For other
     * builds, this value will always be as reported by ConnectivityManager.
     * 
     * @param context
     *            the context
     * @return true when the device has a network connection
     */
    public static boolean isNetworkConnected(Context context)
    {
        // Get network info according to source of data
        NetworkInfo activeNetworkInfo = null;
        boolean isConnected = false;
        if (DebugMode.isTestBuild())
        {
           isConnected = defaultConnected;
        }
        else
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return isConnected;
    }

    /**
	 * Check if this network interface has a loopback address.
	 * 
	 * @param ni
	 *            the network interface
	 * @return true if one or more of its addresses is a loopback address
	 */
    private static boolean hasLoopbackAddress(NetworkInterface ni) {
        Enumeration<InetAddress> addrs = ni.getInetAddresses();
        while (addrs.hasMoreElements()) {
            InetAddress elem = addrs.nextElement();
            if (elem.isLoopbackAddress()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the type of active network being used.
     * 
     * @param context
     *            the context
     * @return the network type being used: 1 for Wi-Fi, 2 for mobile, 3 for
     *         mobile while roaming, 4 for no connection
     */
    public static int getNetworkType(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        int networkType;
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
            networkType = 1;
        } else if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
            networkType = 2;
            if (activeNetworkInfo != null && activeNetworkInfo.isRoaming()) {
                networkType = 3;
            }
        } else {
            networkType = 4;
        }
        Logger.debug("NetworkUtility" + networkType);
        return networkType;
    }

    /**
     * Selects an IPv4 address from a list of addresses. If the list is null or
     * empty, null will be returned. If it contains one or more IPv4 addresses,
     * the first one in the list will be returned. Otherwise, the first address
     * will be returned.
     * 
     * @param addresses
     *            the addresses
     * @return an address, or null if the list is null or empty
     */
    private static InetAddress pickIpv4Address(List<InetAddress> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }

        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                return address;
            }
        }

        return addresses.get(0);
    }

    /**
     * Returns the IP address of the active Wi-Fi (or WiMAX) interface,
     * "0.0.0.0" if none could be determined, or null when no network is active.
     */
    public static String getCurrentIpAddress2(Context context)
    {
        String str = null;
        List localList = new ArrayList<NetworkSample>();
        ConnectivityManager localConnectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        List<NetworkInterface> localList2 = getActiveNetworkInterfaces();
        if (localList2.isEmpty())
        {
            Logger.info("No network interfaces are active - refraining from formulating network sample");
        }
        else
        {
            NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
            if ((localNetworkInfo == null) || (!localNetworkInfo.isConnected()))
            {
                Logger.info("No network interfaces are active - refraining from formulating network sample");
            }
            else
            {
                int i = localNetworkInfo.getType();
                // 1 is Wi-Fi, 6 is WiMAX
                if ((i == 1) || (i == 6))
                {
                    NetworkInterface localNetworkInterface2 = findWifiInterface(context, localList2);
                    Logger.debug("NetworkUtility", "getCurrentIpAddress() networktype Wifi");
                    if (localNetworkInterface2 == null)
                    {
                        Logger.debug("NetworkUtility", "getCurrentIpAddress() getting from getSuitableActiveNetworkInterface()");
                        localNetworkInterface2 = findFallbackInterface(localList2);
                    }
                    localList.add(new NetworkSample(localNetworkInterface2, 6));
                }
                List<InetAddress> localList1 = null;
                List localList3 = localList;
                Iterator localIterator = localList.iterator();
                while (localIterator.hasNext())
                {
                    NetworkSample localNetworkSample = (NetworkSample)localIterator.next();
                    if (localNetworkSample.getNetworkInterface() != null)
                        localList1 = Collections.list(localNetworkSample.getNetworkInterface().getInetAddresses());
                    if ((localList3 != null) && (localList3.size() > 0))
                    {
                        InetAddress localInetAddress2 = pickIpv4Address(localList1);
                        if (localInetAddress2 != null)
                            str = localInetAddress2.getHostAddress();
                    }
                }
                if (str == null)
                    str = "0.0.0.0";
            }
        }
        return str;
    }

    /**
     * Notify network connection change listeners.
     * 
     * @param context
     *            the context
     */
    static void notifyNetworkChange(Context context) {
        Set<NetworkChangeListener> set = null;
        synchronized (NetworkUtility.class) {
            set = new HashSet<NetworkChangeListener>(listeners);
        }

        int networkType = NetworkUtility.getNetworkType(context);

        if (lastNetworkType != networkType) {
            // Check the different types because we don't just want to notify
            // when the connection becomes up/down, but also if the type of
            // connection changes from mobile to Wi-Fi or similar.
            if (lastNetworkType == 0
                    || lastNetworkType == 4 || networkType == 4) {
                // Forward the connectivity
                for (NetworkChangeListener l : set) {
                    l.onConnectivityChanged(networkType != 4);
                }
            }
            for (NetworkChangeListener l : set) {
                l.onNetworkTypeChanged(networkType);
            }
            lastNetworkType = networkType;
        }
    }

    /**
     * Gets the Wi-Fi ip address in bytes order.
     * 
     * @param context
     *            the context
     * @return the Wi-Fi ip address, or null if it cannot be retrieved
     */
    private static byte[] getWifiIpAddressBytes(Context context)
    {
        byte[] arrayOfByte = null;
        try
        {
            Logger.debug("NetworkUtility", "getWifiIpAddress() ");
            int i = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
            if (i == 0)
            {
                Logger.debug("NetworkUtility", "getWifiIpAddress() wifi ip address is 0, so returning null ");
            }
            else
            {
                if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
                {
                    Logger.debug("NetworkUtility", "getWifiIpAddress() converting ENDIAN");
                    i = Integer.reverseBytes(i);
                }
                arrayOfByte = BigInteger.valueOf(i).toByteArray();
            }
        }
        catch (Exception localException)
        {
            Logger.error("NetworkUtility", "getWifiIpAddress() Failed ", localException);
        }
        return arrayOfByte;
    }

  
  
    public interface NetworkChangeListener {
    	
        /**
         * A callback to notify the listener that a connectivity change has
         * occurred.
         * 
         * @param isNetworkConnected
         *            true if connected, false otherwise
         */
        public void onConnectivityChanged(boolean isNetworkConnected);

        /**
         * A callback to notify the listener that a network type change has
         * occurred.
         * 
         * @param type
         *            the network type
         */
        public void onNetworkTypeChanged(int type);
    }
}
