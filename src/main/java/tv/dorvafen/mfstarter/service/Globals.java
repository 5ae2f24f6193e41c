/*
 * Holds process-wide settings as static fields: update file and package names, server base URLs
 * and the endpoint URLs built from them, update and retry counters, and the application Context.
 * Endpoint URLs are joined from their base URL once, when the class loads. Code that changes a
 * base URL must therefore call resetUrls afterwards for the derived fields to follow. Helpers find
 * an IPv4 address of the device, turn a packed int into an InetAddress, and report whether the
 * active network is Wi-Fi or Ethernet.
 */
package tv.dorvafen.mfstarter.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

import tv.dorvafen.mfstarter.utils.Logger;

public class Globals {
    protected static String TAG = "MFLink-Globals";
    protected static String serverName = "MFServer";

    //CONST
    public static String serviceAction = "tv.dorvafen.mfstarter.service.MFStarterService.action";

    //update
    public static String linkServerName = "MFLinkServer";
    /**
     * These names are computed once at class initialisation from linkServerName; assigning
     * linkServerName later leaves them with the old prefix.
     */
    public static String linkServerTmpName = linkServerName + "_tmp";
    public static String linkServerDoneName = linkServerName + "_done";
    public static String linkServerPidName = linkServerName + "_pid";
    public static String linkServerPidBakName = "." + linkServerName + "_pid_bak";
    public static String starterApkName = "MFStarter.apk";
    public static String linkLauncherApkName = "MFLinkLauncher.apk";
    public static String nativePlayerApkName = "MFNativePlayer.apk";
    /**
     * Format string with two %s placeholders, to be filled by String.format with two arguments.
     */
    public static String screenplusApkFormat = "Screenplus_9.9.9_10000_%s_%s_blank_signed.apk";
    public static String screenplusBlankApkName = "Screenplus_blank.apk";
    public static String linkLauncherPackage = "tv.dorvafen.mflinklauncher.shell";
    public static String nativePlayerPackage = "tv.dorvafen.nativeplayer";

    public static String starterName = "MFStarter";
    public static String linkLauncherName = "MFLinkLauncher";
    public static String nativePlayerName = "MFNativePlayer";
    public static String screenplusPrefix = "SPlus-";


    public static String updateServerUrl = "http://update.service-a.example";
    public static String updateServerPath = "";
    /**
     * Ends with "?" so callers can append a query string directly; resetUrls rebuilds it with the
     * same recipe.
     */
    public static String updateUrl = updateServerUrl + updateServerPath + "?";


    //app
    public static String appServerUrl = "http://app-1.service-a.example";
    public static String bannerUrl = appServerUrl + "/banner/1.0/banner.php?";
    public static String splashUrl = appServerUrl + "/splash/1.0/splash.php?";
    public static String sensitiveWordsUrl = appServerUrl + "/sensitivewords/1.0/sensitivewords.php?";
    public static String receiverAppsUrl = appServerUrl + "/receiverapps/1.0/receiverapps.php?";
    public static String liveChannelsUrl = appServerUrl + "/livechannels/1.0/livechannels.php?";
    public static String extraResourceUrl = appServerUrl + "/extraresource/1.0/extraresource.php?";
    public static String partnerOptionsUrl = appServerUrl + "/partneroptions/1.0/partneroptions.php?";

    //api
    public static String apiServerUrl = "http://api-1.service-b.example";
    public static String systemKeyInfoUrl = apiServerUrl + "/api/app/system-key-info";
    public static String systemInfoUrl = apiServerUrl + "/api/app/system-info";
    public static String eventInfoUrl = apiServerUrl + "/api/event/event-info";
    public static String emotionListUrl = apiServerUrl + "/api/usereventmagic/all-emotion-list";
    public static String interactUrl = apiServerUrl + "/api/interact/all-interact";
    public static String api2ServerUrl = "http://api2-1.service-b.example";
    public static String gtokenUrl = api2ServerUrl + "/APPInterface/Api/gtoken";

    //feedback
    public static String feedbackUrl = "http://feedback.service-b.example/service-b/?";


    private static String extraInfo;

    public static boolean debugEnabled = false;
    /**
     * Copied from debugEnabled once when the class loads, so setting debugEnabled later does not
     * change this field.
     */
    public static boolean verboseLogging = debugEnabled;

    // the chat and voice services' app keys, decrypted from the system key
    public static String rongAppKey = "";
    public static String voiceAppKey = "";

    public static String channel = "";
    public static String subChannel = "";
    public static String clientType = "";
    public static int VERSION_CODE = 0;
    public static String VERSION_NAME = "";

    private static Context context;

    public static int retryLimit = 0;
    public static int retryCount = 0;
    public static int downloadState = 0;
    public static String lastUpdateTime = "";
    public static String lastUpdateVersion = "";
    public static int startCount = 0;
    public static int maxStartCount = 3;

    public static int pingCount = 0;

    public static String pendingUrl = "";

    public static int protocolVersion = 37;

    public static boolean networkReady = false;
    protected static int logLevel = Log.VERBOSE;

    public static void setExtraInfo(String info) {
        extraInfo = info;
    }


    /**
     * A null argument is ignored, so a stored Context can be replaced but never cleared through
     * this method; getNetworkType needs it to be set.
     */
    public static  void setContext(Context c) {
        if(c != null) {
            Logger.d(TAG, "Global setContext");
            context = c;
        }
    }
    public static Context getContext() {
        return context;
    }

    /**
     * Walks every network interface and returns the host address of the first non-loopback IPv4
     * address, in the order NetworkInterface reports them. It returns null when there is no such
     * address or when the interfaces cannot be listed, and logs the SocketException in that case.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); intf!=null&&enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress!=null&&!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("MFStarter","IpAddress:"+ex.toString());
        }
        return null;
    }

    /**
     * Returns byte number which of value, counting from the least significant byte: for value
     * 0x12345678, which 0 gives 0x78 and which 3 gives 0x12.
     */
    public static byte byteOfInt(int value, int which) {
        int shift = which * 8;
        return (byte)(value >> shift);
    }

    public static InetAddress intToInetAddress(int hostAddress) {
        // Puts the least significant byte first, so an int holding an address in little-endian
        // order maps to the usual dotted form: 0x0100A8C0 becomes bytes C0, A8, 00, 01, that is
        // 192.168.0.1.
        byte[] addressBytes = { byteOfInt(hostAddress, 0), byteOfInt(hostAddress, 1),
                byteOfInt(hostAddress, 2), byteOfInt(hostAddress, 3) };

        InetAddress inetAddress = null;
        try {
            // Four bytes always form a valid IPv4 address, so the catch below is not expected to
            // run; null is returned only if it does.
            inetAddress = InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // This only happens if the byte array has a bad length
        }
        return inetAddress;
    }

    /**
     * Rebuilds every derived endpoint URL from updateServerUrl, updateServerPath, appServerUrl,
     * apiServerUrl and api2ServerUrl with the same paths as the initialisers. feedbackUrl has no
     * base field and is left as it is.
     */
    public static void resetUrls() {
        updateUrl = updateServerUrl + updateServerPath + "?";

        bannerUrl = appServerUrl + "/banner/1.0/banner.php?";
        splashUrl = appServerUrl + "/splash/1.0/splash.php?";
        sensitiveWordsUrl = appServerUrl + "/sensitivewords/1.0/sensitivewords.php?";
        receiverAppsUrl = appServerUrl + "/receiverapps/1.0/receiverapps.php?";
        liveChannelsUrl = appServerUrl + "/livechannels/1.0/livechannels.php?";
        extraResourceUrl = appServerUrl + "/extraresource/1.0/extraresource.php?";
        partnerOptionsUrl = appServerUrl + "/partneroptions/1.0/partneroptions.php?";

        systemKeyInfoUrl = apiServerUrl + "/api/app/system-key-info";
        systemInfoUrl = apiServerUrl + "/api/app/system-info";
        eventInfoUrl = apiServerUrl + "/api/event/event-info";
        emotionListUrl = apiServerUrl + "/api/usereventmagic/all-emotion-list";
        interactUrl = apiServerUrl + "/api/interact/all-interact";

        gtokenUrl = api2ServerUrl + "/APPInterface/Api/gtoken";
    }

    /**
     * Returns ConnectivityManager.TYPE_WIFI or TYPE_ETHERNET for the active network. It returns -1
     * when no Context has been set, when no network is active, or when the active network is of
     * any other type, such as mobile data.
     */
    public static int getNetworkType() {
        int networkType = -1;
        if(context != null) {
            ConnectivityManager mng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = mng.getActiveNetworkInfo();
            if (networkInfo != null) {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        networkType = ConnectivityManager.TYPE_WIFI;
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        networkType = ConnectivityManager.TYPE_ETHERNET;
                        break;
                    default:
                        break;
                }
            }
        }
        return networkType;
    }

    public static String getServerName() {
        return serverName;
    }

    public static int getLogLevel() {
        return logLevel;
    }

}
