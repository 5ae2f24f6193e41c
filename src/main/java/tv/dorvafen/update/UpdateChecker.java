/*
 * Asks the update server whether a newer starter build exists and, through UpdateTask, downloads
 * it. A caller configures the singleton with the version, channel and device setters and a
 * Context, then calls checkUpdate. The static updateInProgress flag admits one check at a time,
 * and a background UpdateTask runs requestUpdateInfo, retries through UpdateRetryTask on failure,
 * and passes the response to parseUpdateResult. Parsing writes rtCode and updateUrl into
 * package-visible fields that UpdateTask reads to decide whether to hand the URL and the apk paths
 * to DownloadManager.
 */
package tv.dorvafen.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.libs.download.DownloadManager;
import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.utils.Logger;

public class UpdateChecker {
    private static UpdateChecker instance = null;

    protected String type = "";
    protected String channel = "";
    protected String subChannel = "";
    /**
     * Both paths must be non-empty for UpdateTask to start a download; UpdateTask deletes the file
     * at destApkPath before a request when the local version is not newer.
     */
    protected String tmpApkPath = "";
    protected String destApkPath = "";
    protected int versionCode = 0;
    protected String versionName = "";
    protected String build = "";
    /**
     * Compared with versionCode: the larger one, with its matching name, is what the server is
     * told, and a tie goes to versionCode.
     */
    protected int localVersionCode = 0;
    protected String localVersionName = "";
    /**
     * One downloader serves every check, because getInstance always returns the same checker.
     */
    protected DownloadManager downloader = new DownloadManager();

    protected String deviceName = "";
    protected String deviceModel = "";
    protected String androidVersion = "";
    protected String pixels = "";
    protected int densityDpi = 0;
    protected String deviceUniqueId = "";
    protected String starterVersion = "";
    /**
     * Last parsed rtCode, read directly by UpdateTask after parseUpdateResult returns true; 0
     * means no update is offered.
     */
    int rtCode = 0;
    String updateUrl = "";

    private String whatsNew = "";
    private boolean forceUpdate = false;
    private boolean updateNoOpenApp = false;
    private int remoteVersionCode = 0;
    private String remoteVersionName = "";
    private boolean autoUpgrade = false;

    /**
     * UpdateTask increments it after each failed request and stops retrying at 60; no code in
     * these classes resets it, so the budget spans every check on the singleton.
     */
    int retryCount = 0;
    /**
     * Static busy flag, 1 while a check or its pending retry is outstanding; checkUpdate sets it,
     * UpdateTask clears it once a request returns a body or the retries run out, and
     * UpdateRetryTask clears it just before calling checkUpdate again.
     */
    static int updateInProgress = 0;

    private UpdateChecker() {}

    /**
     * Returns true only for valid JSON with an integer rtCode; null input returns false, and so
     * does a missing rtCode, because getInt then throws JSONException.
     */
    final boolean parseUpdateResult(String updateResult) {
        boolean rtcode = false;
        Logger.d("MFLink-ActionUpdate", "update result: " + updateResult);
        if (updateResult != null) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(updateResult);
                // A wrapped reply such as {"result":{"rtCode":1}} is unwrapped to the inner
                // object, while a bare {"rtCode":0} is read as it is.
                if (!obj.isNull("result")) {
                    obj = obj.getJSONObject("result");
                }
                rtCode = obj.getInt("rtCode");
                Log.d("MFLink-ActionUpdate", String.format("need update: %d", rtCode));
                updateUrl = obj.optString("url", "");
                Log.d("MFLink-ActionUpdate", String.format("update url: %s", updateUrl));

                whatsNew = obj.optString("whatIsNew", "");
                forceUpdate = obj.optBoolean("forceUpdate", false);
                updateNoOpenApp = obj.optBoolean("updateNoOpenApp", false);
                autoUpgrade = obj.optBoolean("autoUpgrade", false);

                // The flags are stored only when an update is offered and a Context was set; with
                // rtCode 0 the values stored by an earlier check stay as they were.
                if (context != null && rtCode != 0) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("update_info", 0);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("updateNoOpenApp", updateNoOpenApp);
                    // autoUpgrade is stored under the key updateSilent, so readers must look it up
                    // by that key.
                    editor.putBoolean("updateSilent", autoUpgrade);
                    editor.commit();
                }

                remoteVersionCode = obj.optInt("versionCode", 0);
                remoteVersionName = obj.optString("versionName", "");

                rtcode = true;


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return rtcode;
    }

    /**
     * Needed only for the SharedPreferences write in parseUpdateResult; the download uses
     * Globals.getContext instead.
     */
    protected Context context;

    public static UpdateChecker getInstance() {
        if (instance == null) {
            instance = new UpdateChecker();
        }
        return instance;
    }


    /**
     * Returns the whole response body with its line breaks removed, or null on any failure;
     * UpdateTask treats null as the signal to retry.
     */
    final String requestUpdateInfo() {
        HttpURLConnection conn = null;
        String result = null;
        InputStreamReader reader = null;
        int verCode = localVersionCode > versionCode ? localVersionCode : versionCode;
        String verName = localVersionCode > versionCode ? localVersionName : versionName;
        try {
            String urlFormat = "filename=%s&vercode=%d&vername=%s&type=%s&channel=%s&subchannel=%s&build=%s&md5=%s" +
                    "&deviceName=%s&deviceModel=%s&androidVersion=%s&pixels=%s&densityDpi=%d&deviceUniqueID=%s" +
                    "&MFLinkStarterVersion=%s";
            // Globals.updateUrl becomes part of the format pattern, so the query is appended to it
            // directly and a percent sign in it would be read as a specifier; only deviceName and
            // deviceModel are URL-encoded.
            URL url = new URL(String.format(Globals.updateUrl+urlFormat, "MFStarter", verCode, verName, getType(),
                    getChannel(), getSubChannel(), getBuild(), "", URLEncoder.encode(deviceName, "UTF-8"),
                    URLEncoder.encode(deviceModel, "UTF-8"), androidVersion,
                    pixels, densityDpi, deviceUniqueId, starterVersion));
            conn = (HttpURLConnection) url.openConnection();
            if (conn != null) {
                // HttpURLConnection throws from getInputStream on an error status, and the catch
                // below turns that into null.
                reader = new InputStreamReader(conn.getInputStream());
                BufferedReader br = new BufferedReader(reader);
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setLocalVersionCode(int localVersionCode) {
        this.localVersionCode = localVersionCode;
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setSubChannel(String subChannel) {
        this.subChannel = subChannel;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setLocalVersionName(String localVersionName) {
        this.localVersionName = localVersionName;
    }

    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public void setPixels(String pixels) {
        this.pixels = pixels;
    }

    public void setDeviceUniqueId(String deviceUniqueId) {
        this.deviceUniqueId = deviceUniqueId;
    }

    public void setStarterVersion(String starterVersion) {
        this.starterVersion = starterVersion;
    }

    public void setTmpApkPath(String tmpApkPath) {
        this.tmpApkPath = tmpApkPath;
    }

    public void setDestApkPath(String destApkPath) {this.destApkPath = destApkPath; }

    public String getType() {
        return type;
    }

    public String getChannel() {
        return channel;
    }

    public String getSubChannel() {
        return subChannel;
    }

    public String getBuild() {
        return build;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int getLocalVersionCode() {
        return localVersionCode;
    }

    /**
     * Returns false and does nothing while a check is running or waiting to retry; otherwise it
     * sets the flag and starts the worker, returning true, because startUpdateThread always
     * returns 1.
     */
    public boolean checkUpdate() {
        if (updateInProgress != 0) {
            Log.e("MFLink-ActionUpdate", "Already called update.");
            return false;
        }
        updateInProgress = 1;
        int verCode = localVersionCode > versionCode ? localVersionCode : versionCode;
        String verName = localVersionCode > versionCode ? localVersionName : versionName;
        Log.d("MFLink-ActionUpdate", "MFStarter checkupdate for starter, localdata: type: " + type + ", channel: " + channel
                + ", subchannel: " + subChannel + ", md5: " + ", build: " + build + ", vercode: " + verCode
                + ", vername: " + verName);
        return startUpdateThread() != 0;
    }


    /**
     * Returns at once; the outcome shows only through rtCode, updateUrl and any download the task
     * starts.
     */
    public int startUpdateThread() {
        UpdateTask task = new UpdateTask(this);
        task.start();
        return 1;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
