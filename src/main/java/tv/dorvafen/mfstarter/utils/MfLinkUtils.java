/*
 * Static helpers for a starter app: bitmap loading with a shared memory cache, hashing, shell and
 * root commands with APK install, time formatting, device and channel checks, volume control,
 * traffic sampling and a persistent device id. Shared state sits in static fields: the lazily
 * built bitmap cache, the last traffic sample, the cached id, version values and the volume saved
 * for unmuting. loadBitmap builds the cache on its first call, reads it through getCachedBitmap,
 * decodes through decodeSampledBitmap and calculateInSampleSize, then stores the result through
 * cacheBitmap. The channel checks fill Globals from manifest meta-data through loadAppMetaData on
 * first use, so Globals.getContext() must be set before them. getDeviceUniqueId looks in memory,
 * then in SharedPreferences, and only then derives a new id from serial, Android id and MAC.
 */
package tv.dorvafen.mfstarter.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.LruCache;

import cn.trinea.android.common.util.DigestUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.service.Globals;

public class MfLinkUtils {

	/**
	 * Stays null until loadBitmap's first call with an existing file, so until then
	 * getCachedBitmap returns null and cacheBitmap stores nothing.
	 */
	private static LruCache<String, Bitmap> bitmapCache ; // 内存缓存
	/**
	 * Bytes per millisecond from the latest getNetworkSpeed call; it keeps its old value when two
	 * calls share a millisecond.
	 */
	private static float networkSpeed = 0; // 网络速度
	/**
	 * Both sample fields start at zero, so the first getNetworkSpeed call divides all bytes
	 * received so far by milliseconds since the epoch, a near-zero rate; later calls measure from
	 * the previous call.
	 */
	private static long lastSpeedSampleTime = 0; // 上次采集网络速度的时间
	private static long lastRxBytes = 0; // 上次接收到的网络数据流量
	/**
	 * Filled by getDeviceUniqueId; a blank value counts as not yet known.
	 */
	private static String deviceUniqueId = null;
	/**
	 * What isWifiEnabled reports on devices matched by isPhilipsBrand, where WifiManager is not
	 * asked.
	 */
	private static boolean forceWifiOn = false ;
	/**
	 * Last nonzero system volume, which toggleMute restores on unmute.
	 */
	private static int savedVolume = 0 ;
	
	/**
	 * Zero means not computed yet; getBaseTimeMillis fills it once.
	 */
	private static long baseTimeMillis = 0 ;
	
	/**
	 * Null or empty, like versionCode at zero, makes the getter ask PackageManager again.
	 */
	private static String versionName = null ;
	private static int versionCode = 0 ;
	
	/**
	 * Trims both parts and maps null to empty, e.g. (" a ", null) gives "&a="; nothing is
	 * URL-encoded.
	 */
	public static String formatQueryParam(String key, String value) {
		
		String k = key == null? "" : key.trim() ;
		String v = value == null? "" : value.trim() ;
		return "&" + k + "=" + v;
	}
	
    /**
     * Loads the file as Java properties and keeps only the text before the first ';', with double
     * quotes removed and trimmed, e.g. a raw value "ABC"; gives ABC. A missing file, missing key
     * or read error yields "".
     */
    public static String readPropertyFromFile(String path, String key){
    	String ret = "";
        Properties systemProperties = new Properties();
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            systemProperties.load(in);
            ret = systemProperties.getProperty(key);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(ret != null){
        	String[] cont = ret.split(";");
        	// A value starting with ';' has an empty first piece, so the whole value is kept and
        	// only quotes and outer spaces are removed.
        	if(cont[0].length()>0)
        		ret = cont[0];
        	ret = ret.replace("\"", "");
        	ret = ret.trim();
        }else{
        	ret = "";
        }
        return ret;
    }
    
    public static void setForceWifiOn(boolean on) {
    	forceWifiOn = on ;
    }
    
    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates, e.g. 240 dpi and 10 dp give 15
     * px.
     */
    public static int dpToPx(Context c, int dp) {
    	DisplayMetrics dm = c.getResources().getDisplayMetrics();
    	int px = (int) (dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * dp);
        return px ;
    }
    
    /**
     * 对大图片进行适当压缩，并不是指定大小就是输出大小
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        // Needs options filled by a bounds-only decode. The factor doubles while both halved
        // sides, divided by it, still exceed the request, so the decoded image stays at least the
        // requested size. For 4000x3000 and a 1000x1000 request, halves are 2000 and 1500; factor
        // 1 passes, factor 2 fails on 750, so 2 is returned and the decode is 2000x1500.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    
    @SuppressLint("NewApi") 
    public static Bitmap loadBitmap(String filepath, int reqWidth, int reqHeight, boolean useCache){
    	Bitmap ret = null ;
    	Logger.d("MFLink-Utils", "get bitmap for file:" + filepath);
    	File file = new File(filepath);
    	if(!file.isFile()){
			Logger.i("MFLink-Utils", "get bitmap failed. file not exist");
    	}else{
    		
    		// 第一次使用，初始化Cache
    		if(bitmapCache == null){
		        // Capacity is one eighth of the heap limit in kilobytes, e.g. a 256 MB limit gives
		        // 262144 KB and a 32768 KB cache.
		        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);  
		        int cacheSize = maxMemory / 8; 
		        bitmapCache = new BitmapLruCache(cacheSize);  										
    		}
    		
			// 尝试读Cache
    		if(useCache){
				ret = getCachedBitmap(filepath) ; 
				if(ret != null){
					return ret ;
				}
    		}
    		
    		// Cache没命中，只能重新解码文件
	        if(reqWidth > 0 && reqHeight > 0){
	        	try{
	        		ret = decodeSampledBitmap(filepath, reqWidth, reqHeight);
	        	}catch(java.lang.OutOfMemoryError ex){
	    			ex.printStackTrace();
	        	}
	        }
	        else{
	        	try{
	        		ret = BitmapFactory.decodeFile(filepath);
	        	}catch(java.lang.OutOfMemoryError ex){
	    			ex.printStackTrace();
	        	}
	        }
					        
	        // 解码成功，更新Cache
	        if(ret != null){
	        	cacheBitmap(filepath, ret) ;
	        }
    	}
    	
    	return ret ;
    }
    
    public static String formatTimeShort(int utcTime){
    	
    	// Passing false drops the hour part when it is zero, e.g. 83000 ms gives "01:23".
    	return formatTime(utcTime, false);
    }
    
    public static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels; the second
        // decodes with the factor computed from them.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }
    
    /**
     * Hashes the UTF-8 bytes and returns 40 lowercase hex characters; "" if SHA1 or UTF-8 is
     * unavailable, and a null argument throws NullPointerException.
     */
    public static String sha1(String data) {

    	MessageDigest digest;
    	String sha1 = "" ;
    	
    	try {
			digest = MessageDigest.getInstance("SHA1");
			byte[] hash = digest.digest(data.getBytes("UTF-8"));
		    StringBuilder hexString = new StringBuilder(2 * hash.length);
		    for (int i = 0; i < hash.length; i++) {
		        // Pads bytes below 0x10 so each takes two characters, e.g. 0x0a gives "0a".
		        if ((0xff & hash[i]) < 0x10) {
		            hexString.append("0");
		        } 
		        hexString.append(Integer.toHexString(0xFF & hash[i]));
		    }
		    sha1 = hexString.toString();

		} catch (NoSuchAlgorithmException ignore) {
		} catch (UnsupportedEncodingException ignore) {
		} 
    	
    	return sha1 ;
    }

    /**
     * Returns the MAC of the first interface whose name matches case-insensitively, or of the
     * first interface when the name is null, as uppercase colon-separated hex pairs.
     */
    public static String getInterfaceMacAddress(String interfaceName) {
    	
    	String ret = "" ;
		try {	
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	        	if(interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) continue;
	        	byte[] mac = intf.getHardwareAddress();
	        	// The first match without a hardware address ends the search with "", even if
	        	// another interface shares the name.
	        	if(mac == null) return "" ;
	        	StringBuilder buf = new StringBuilder();
	        	for(int idx=0;idx<mac.length;idx++)
	        	buf.append(String.format("%02X:", mac[idx])); 
	        	// Drops the trailing colon left by the "%02X:" format; any exception from the
	        	// interface list returns "".
	        	if(buf.length()>0) buf.deleteCharAt(buf.length()-1);
	        	return buf.toString();
	        }
		} catch (Exception ex) { 
		}
		return ret; 
	}
    
    /**
     * Returns "" for a null or empty command or on I/O or interrupt errors.
     */
    public static String execAsRoot(String command){ 
    	String str =""; 
    	
    	if (command != null && !command.isEmpty()) {
    		try {
    			// The channel matched by isKtcTencentDevice uses "mu" as its root binary name
    			// instead of "su".
    			String su = isKtcTencentDevice() ? "mu" : "su";
    			// Waits so /system is remounted writable before the command runs; the remount's
    			// own exit status is not checked.
    			Runtime.getRuntime().exec(new String[] {su, "-c", "mount -o remount,rw /system"}).waitFor();
    			Process pp = Runtime.getRuntime().exec(new String[] {su, "-c", command}); 
    			InputStreamReader ins = new InputStreamReader(pp.getInputStream()); 
    			BufferedReader in = new BufferedReader(ins);  
    			String line; 
    			  
    			while ((line = in.readLine()) != null) { 
    				// Lines are joined with no separator, so multi-line output runs together.
    				str+=line; 
    			}  
    			in.close();
    			pp.waitFor();
    		} catch (IOException | InterruptedException e) { 
    			e.printStackTrace(); 
    		}
    	}
    	 return str;
    } 
    
    /**
     * Runtime.exec(String) splits the command on whitespace with no shell, so quotes, pipes and
     * redirects are passed as plain arguments.
     */
    public static String execCommand(String command){ 
    	String str =""; 
    	
    	if (command != null && !command.isEmpty()) {
    		try {
    			Process pp = Runtime.getRuntime().exec(command); 
    			InputStreamReader ins = new InputStreamReader(pp.getInputStream()); 
    			BufferedReader in = new BufferedReader(ins);  
    			String line; 
    			  
    			while ((line = in.readLine()) != null) { 
    				str+=line; 
    			}
    			in.close();
    			// Output is read to its end before the process is destroyed.
    			pp.destroy();
    		} catch (IOException e) { 
    			e.printStackTrace(); 
    		}
    	}
    	 return str;
    } 
    
    @SuppressLint("NewApi") 
    public static Bitmap getCachedBitmap(String url){
    	
    	// Returns null for any key until loadBitmap has created the cache.
    	return bitmapCache == null ? null : bitmapCache.get(url); 
    }

	/**
	 * Turns milliseconds into "H:MM:SS", with the hour only when nonzero or forced, e.g. 3723000
	 * gives hour 1, min 2, sec 3 and "1:02:03".
	 */
	public static String formatTime(int utcTime, boolean forceShowHour) {

		String fmt = "";
		
		int hour = ( utcTime / 3600 / 1000 );
		int min =  ( utcTime % (3600 * 1000) / 60 / 1000);
		int sec = (( utcTime % (3600 * 1000) ) % (60 * 1000) / 1000 ) ;
		if (hour > 0 || forceShowHour)
			fmt += hour + ":";
		
		// For non-negative input min is never below zero, so minutes are printed in every such
		// case.
		if(min >= 0 || forceShowHour){
			if ( min > 9 )
				fmt += min + ":";
			else
				fmt += "0" + min + ":" ;
		}
		
		if(sec > 9)
			fmt += sec;
		else
			fmt += "0" + sec;
		
		return fmt;
	}
    
    @SuppressLint("NewApi") 
    public static void cacheBitmap(String url, Bitmap bitmap){
    	if(bitmapCache != null){
            // An entry already cached under this key is kept, not replaced; the logged size is in
            // kilobytes.
            if(getCachedBitmap(url) == null ){
                bitmapCache.put(url, bitmap);
            }
           Logger.d("MFLink-Utils", "cache used: " + bitmapCache.size()) ;
    	}
    }
    
    public static int getVersionCode(){
    	
    	// Zero means unknown, so a failed lookup is retried on the next call; a null context
    	// throws here.
    	if(versionCode == 0){
        	Context ctx = Globals.getContext();
        	PackageInfo info = null;
			try {
				info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				versionCode = info.versionCode ;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
    	}
    	
    	return versionCode ;
    }

	public static void installApk(String file, boolean silent) {
		if(file != null && !file.isEmpty()) {
			File apk = new File(file);
			if(apk.exists()) {
				// Builds "pm install -r <path>", where -r replaces an installed app; the output is
				// only logged and a missing file does nothing.
				String shellCmd = String.format("pm install -r %s", file);
				String result = null;
				if(silent) {
					result = execAsRoot(shellCmd);
				} else {
					result = execCommand(shellCmd);
				}
				Logger.d("MFLink-Utils", "install apk silently result: " + result);
			}
		}
	}
	    
	/**
	 * Each character is drawn from 36 lowercase letters and digits by a new Random; zero or
	 * negative length gives "".
	 */
	public static String getRandomString(int length) {
		String str = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(str.length());
			sb.append(str.charAt(number));
		}
		return sb.toString();
	}
	
	@SuppressLint("SimpleDateFormat") 
	public static String getCurrentDateTime(){
		
		long now = System.currentTimeMillis();
		// Uses the default time zone and locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date(now);
		String ret = sdf.format(d);
		return ret ;
	}
	
	public static String getCurrentHour(){

		long now = System.currentTimeMillis();
		String ret = "invalid" ;
		
		// Returns "invalid" while the device clock is not past the base day of getBaseTimeMillis,
		// otherwise the hour from "00" to "23".
		if(MfLinkUtils.isAfterBaseTime(now)){
			SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.ENGLISH);
			Date d = new Date(now);
			ret = sdf.format(d);
		}
		
		return ret ;
	}
	
	public static long getBaseTimeMillis(){
		
		if(baseTimeMillis == 0){
			Calendar srcCalendar = Calendar.getInstance();                   
			// Only the date fields are set, so the stored value keeps the time of day and time
			// zone in effect at the first call.
			srcCalendar.set(2017, 0, 1);   // 基准日期：2017-1-1（时分秒沿用当前时间）
			baseTimeMillis = srcCalendar.getTimeInMillis();
		}
		
		return baseTimeMillis ;
	}
	
	public static float getNetworkSpeed() {
		
		long now = System.currentTimeMillis() ;
		long totalRx = TrafficStats.getTotalRxBytes() ;
		// timeUsed is zero when two calls fall in the same millisecond, and then the division is
		// skipped.
		long timeUsed = now - lastSpeedSampleTime ;
		long bytesGot = totalRx - lastRxBytes ;
		
		if(timeUsed > 0)
			networkSpeed = bytesGot * 1.0f / timeUsed ; // 每毫秒所接收到字节数
		
		lastSpeedSampleTime = now ;
		lastRxBytes = totalRx ;
		
		return networkSpeed ;
	}
	
	/**
	 * Globals.channel must be present in the manifest meta-data, because it is dereferenced
	 * after the lazy load.
	 */
	public static boolean isXiaofeiDevice() {
		// Loads meta-data only while the channel is null or empty, then compares
		// case-insensitively.
		if(Globals.channel == null || Globals.channel.isEmpty()) loadAppMetaData();
		return Globals.channel.equalsIgnoreCase("xiaofei");
	}

	public static boolean isTpvTencentDevice() {
		// Every channel check below follows the same pattern with its own channel string.
		if(Globals.channel == null || Globals.channel.isEmpty()) loadAppMetaData();
		return Globals.channel.equalsIgnoreCase("tpv-tencent");
	}
	
	public static boolean isKtcTencentDevice() {
		if(Globals.channel == null || Globals.channel.isEmpty()) loadAppMetaData();
		return Globals.channel.equalsIgnoreCase("ktc-tencent");
	}
	
	public static boolean isBoeTencentDevice() {
		if(Globals.channel == null || Globals.channel.isEmpty()) loadAppMetaData();
		return Globals.channel.equalsIgnoreCase("boe-tencent");
	}
	
	public static boolean isBoePposDevice() {
		if(Globals.channel == null || Globals.channel.isEmpty()) loadAppMetaData();
		return Globals.channel.equalsIgnoreCase("boe-ppos");
	}
	
	public static boolean isDomyDevice() {
		if(Globals.channel == null || Globals.channel.isEmpty()) loadAppMetaData();
		return Globals.channel.equalsIgnoreCase("domy");
	}

	public static boolean isPartnerBoxDevice() {
		if(Globals.channel == null || Globals.channel.isEmpty()) loadAppMetaData();
		return Globals.channel.equalsIgnoreCase("globex");
	}

	public static boolean isPartnerTvDevice() {
		if(Globals.channel == null || Globals.channel.isEmpty()) loadAppMetaData();
		return Globals.channel.equalsIgnoreCase("acme");
	}

	public static boolean isCloudTvDevice() {
		if(Globals.channel == null || Globals.channel.isEmpty()) loadAppMetaData();
		return Globals.channel.equalsIgnoreCase("cloudtv");
	}

	public static boolean isPanelDevice() {
		if(Globals.channel == null || Globals.channel.isEmpty()) loadAppMetaData();
		return Globals.channel.equalsIgnoreCase("panel");
	}

	public static boolean isAmber3Device(){
		String deviceModel = Build.MODEL;
		int sdkVer =  Build.VERSION.SDK_INT;
		String ver =  Build.VERSION.RELEASE;		
		Logger.d("MFLink-Utils", "deviceModel: " + deviceModel + ", VERSION: " + ver
				+ ", apilevel: " + sdkVer);
		// The logged model, release and API level serve diagnostics; only the model string decides
		// the result.
		return deviceModel.equalsIgnoreCase("Android TV on MStar Amber3");
	}
	
	
	public static boolean isPhilipsBrand() {
		// Reads a Java system property, not an Android build property; true only when it is set
		// and matches case-insensitively.
		String brand = System.getProperty("ro.build.TPV.BRAND");
		Logger.d("MFLink-Utils", "TPV.BRAND : " + brand);
		return brand != null && brand.equalsIgnoreCase("PHILIPS");
	}

	public static boolean isBarDevice() {
		if(Globals.channel == null || Globals.channel.isEmpty()) loadAppMetaData();
		return Globals.channel.equalsIgnoreCase("bar");
	}
	
	public static void loadAppMetaData(){
		
		// Does nothing without a context; otherwise overwrites Globals.clientType, channel and
		// subChannel from three manifest meta-data keys.
		Context context = Globals.getContext();
		ApplicationInfo info = null;
		
		if (context != null){
			try {
				info = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);

				Globals.clientType = info.metaData.getString("clienttype");
				Globals.channel = info.metaData.getString("leancloud");
				Globals.subChannel = info.metaData.getString("subchannel");
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}		
	}
	
	public static JSONObject buildDeviceInfoJson(){
		
	    String board =Build.BOARD;
	    String brand = Build.BRAND;
	    String device = Build.DEVICE;
	    String hardware = Build.HARDWARE;
	    String id = Build.ID;
	    String manufacture = Build.MANUFACTURER ;
	    String model = Build.MODEL ;
	    String product = Build.PRODUCT ;
	    
		Logger.d("MFLink-Utils", "board:" + board + ",brand:" + brand + ",device:" + device + ",hardware:"+hardware+",id:"+id + ",manufacture:" +manufacture
				+",model:" + model +",product:" + product);
		
		// The osBuild object copies eight Build fields; a JSON error is only printed and leaves
		// that object part filled.
		JSONObject buildJson = new JSONObject();
		
		try {
			buildJson.put("board", board);
			buildJson.put("brand", brand);
			buildJson.put("device", device);
			buildJson.put("hardware", hardware);
			buildJson.put("id", id);
			buildJson.put("manufacture", manufacture);
			buildJson.put("model", model);
			buildJson.put("product", product);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject systemJson = new JSONObject();
		Properties properties = System.getProperties();
		Set<String> propertyNames = properties.stringPropertyNames();
		// Copies every Java system property, logging each one as it goes.
		for (String key : propertyNames) {
			String value = properties.getProperty(key);
			Logger.d("MFLink-Utils", "system property: " + key + ":" + value);
			try {
				systemJson.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		JSONObject starterJson = new JSONObject();
		try {
			starterJson.put("versionCode", MfLinkUtils.getVersionCode());
			starterJson.put("versionName", MfLinkUtils.getVersionName());
			// org.json drops keys whose value is null, so channel fields that loadAppMetaData
			// never set are left out.
			starterJson.put("channel", Globals.channel);
			starterJson.put("subChannel", Globals.subChannel);
			starterJson.put("clientType", Globals.clientType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject rootJson = new JSONObject();
		try {
			rootJson.put("osBuild", buildJson);
			rootJson.put("systemProperties",systemJson);
			rootJson.put("mfStarterInfo", starterJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rootJson;
	}
	
	
	public static String getVersionName(){
		// Null or empty triggers a PackageManager lookup; a null context is logged before it is
		// used.
		if(versionName == null || versionName.isEmpty()){
			Context ctx = Globals.getContext();
			if(ctx == null){
				Logger.e("MFLink-Utils", "Context is null");
			}
			PackageInfo info = null;
			try {
				info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				versionName = info.versionName ;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionName;
	}
	
	public static boolean isWifiEnabled() {
		// Checks run in order: the brand override, then network type 9, which returns true without
		// asking WifiManager, then the actual Wi-Fi state.
		if(isPhilipsBrand()) return forceWifiOn ;
		if(Globals.getNetworkType() == 9) return true ;
		
		Context ctx = Globals.getContext();
		if(ctx == null) return false ;

		WifiManager wifiManager = (WifiManager)ctx.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}
	
	/**
	 * Returns -1 without a context, -2 without an audio service and 0 after asking the system to
	 * raise the volume with its UI shown.
	 */
	public static int volumeUp(){
		Logger.d("MFLink-Utils", "setSystemVolumeUp");
		Context context = Globals.getContext() ;
		if(context == null){
			Logger.e("MFLink-Utils", "setSystemVolumeUp failed! context is null");
			return -1;
		}
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if(audioManager == null)
			return -2;
		audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		return 0;
	}
	
	/**
	 * Same return codes as volumeUp, lowering the volume instead.
	 */
	public static int volumeDown(){
		Logger.d("MFLink-Utils", "setSystemVolumeDown");
		Context context = Globals.getContext() ;
		if(context == null){
			Logger.e("MFLink-Utils", "setSystemVolumeDown failed! context is null");
			return -1;
		}
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if(audioManager == null)
			return -2;
		audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		return 0;
	}
	
	public static int toggleMute(){
		Logger.d("MFLink-Utils", "toggleSystemVolumeMute");
		Context context = Globals.getContext() ;
		if(context == null){
			Logger.e("MFLink-Utils", "toggleSystemVolumeMute failed! context is null");
			return -1;
		}
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if(audioManager == null)
			return -2;
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		// Unmuting restores the saved level, or 1 if none was saved, e.g. after a process restart;
		// muting first saves the level, e.g. 7 becomes 0 and the next call sets 7.
		if(currentVolume == 0){
			if(savedVolume == 0) savedVolume = 1 ;
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedVolume, AudioManager.FLAG_SHOW_UI);
		}else{
			savedVolume = currentVolume ;
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, AudioManager.FLAG_SHOW_UI);
		}
		return 0;
	}
	
	public static String getCustomerTvId() {
		// Beyond what readPropertyFromFile cleans, every quote, semicolon and space is removed; a
		// missing file or key gives "".
		String str = "/config/model/Customer_1.ini";
        String Key = "KTC_CUSTOMER_TVID";
        String propertyValue = MfLinkUtils.readPropertyFromFile(str, Key);
        propertyValue = propertyValue.replaceAll("\"", "");
        propertyValue = propertyValue.replaceAll(";", "");
        propertyValue = propertyValue.replaceAll(" ", "");
        return propertyValue;
	}

	/**
	 * Same steps as sha1 with MD5, giving 32 lowercase hex characters.
	 */
	public static String md5(String data) {

    	MessageDigest digest;
    	String md5 = "" ;
    	
    	try {
			digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(data.getBytes("UTF-8"));
		    StringBuilder hexString = new StringBuilder(2 * hash.length);
		    for (int i = 0; i < hash.length; i++) {
		        if ((0xff & hash[i]) < 0x10) {
		            hexString.append("0");
		        } 
		        hexString.append(Integer.toHexString(0xFF & hash[i]));
		    }
		    md5 = hexString.toString();

		} catch (NoSuchAlgorithmException ignore) {
		} catch (UnsupportedEncodingException ignore) {
		} 
    	
    	return md5 ;
	}

    public static boolean isAfterBaseTime(long now){
    	
    	// Strictly later than the base time; equal times count as before.
    	return now > getBaseTimeMillis() ;
    }

    public static String getCurrentProcessName(Context context) {
        // Finds this process by pid among running app processes; null when it is not listed.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

	public static String getDeviceUniqueId(Context context) {

		Logger.d("MFLink-Utils", "get Device Unique Id");

		// Blank values, in memory or stored, count as missing and fall through to the next source.
		if(deviceUniqueId != null && ! deviceUniqueId.trim().isEmpty()) {   //内存中取
			Logger.d("MFLink-Utils", "getDeviceUniqueId: " + deviceUniqueId);
			return deviceUniqueId ;
		}

		// Ids are kept in the private "unique_info" preferences under the "deviceUniqueId" key.
		SharedPreferences pref = context.getSharedPreferences("unique_info", Context.MODE_PRIVATE);
		String deviceUniqueIdFromSettings = pref.getString("deviceUniqueId", "");   //磁盘中取

		if(!deviceUniqueIdFromSettings.trim().isEmpty()) {
			Logger.d("MFLink-Utils", "getDeviceUniqueId from settings: " + deviceUniqueIdFromSettings);
			deviceUniqueId = deviceUniqueIdFromSettings;
			return deviceUniqueId ;
		}

		Logger.d("MFLink-Utils", "getDeviceUniqueId() get serial number: " + Build.SERIAL);

		String macAddress = "";
		if(context != null) {
			macAddress = getMacAddress(context);
		} else {
			Logger.e("MFLink-Utils", "Context is null");
		}
		Logger.d("MFLink-Utils", "getDeviceUniqueId() get macAddress: " + macAddress);

		// The hashed input reads "&serial=<serial>&android_id=<id>&macaddr=<mac>", each part
		// trimmed by formatQueryParam.
		StringBuilder sb = new StringBuilder();
		if (Build.VERSION.SDK_INT > 8) {
			sb.append(MfLinkUtils.formatQueryParam("serial", Build.SERIAL));
		} else {
			sb.append(MfLinkUtils.formatQueryParam("serial", "No Serial"));
		}
		if(context != null) {
			sb.append(MfLinkUtils.formatQueryParam("android_id",
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
		} else {
			Logger.e("MFLink-Utils", "Context is null");
		}
		sb.append(MfLinkUtils.formatQueryParam("macaddr", macAddress));

		// Once stored, the id stays the same even if the serial or MAC changes, until the
		// preferences are cleared.
		String uniqueId = DigestUtils.md5(sb.toString());
		Logger.d("MFLink-Utils", "getDeviceUniqueId() unique_id base : " + sb);
		Logger.d("MFLink-Utils", "getDeviceUniqueId() unique_id : " + uniqueId);
		deviceUniqueId = uniqueId;

		//first save to setting for next use
		SharedPreferences.Editor editor = pref.edit();
		// commit writes at once, so the next process start reads the same id.
		editor.putString("deviceUniqueId", uniqueId);
		editor.commit();

		return deviceUniqueId ;
	}

	public static String getMacAddress(Context context) {

		// Prefers the eth0 MAC and falls back to Wi-Fi when it is empty or all zeros; null from
		// Wi-Fi becomes "".
		String macAddress = getInterfaceMacAddress("eth0") ;
		if(macAddress == null || macAddress.isEmpty()
				|| macAddress.equalsIgnoreCase("00:00:00:00:00:00")){
			WifiManager wifiManager = (WifiManager)context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = null;
			if (wifiManager != null) {
				wifiInfo = wifiManager.getConnectionInfo();
				macAddress = wifiInfo.getMacAddress();
			}

			macAddress = macAddress == null ? "" : macAddress;
		}
		return macAddress ;
	}


	@SuppressWarnings("deprecation")  
	public static String getTopActivityName(Context context)//获取栈顶运行的activity名称的方法  
	{
		if(context == null) {
			Logger.i("MFLink-Utils", "getTopActivityName error, context is null");
			return null;
		}
		String topActivityClassName="";    
		ActivityManager activityManager =  (ActivityManager) (context.getSystemService(android.content.Context.ACTIVITY_SERVICE));
		try {
			if(activityManager.getRunningTasks(1).size() > 0) {
				topActivityClassName =activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
			}
		} catch (Exception e) {
			Logger.w("MFLink-Utils", "getRunningActivityName error");
			e.printStackTrace();
		}
		return topActivityClassName;    
	} 
}
