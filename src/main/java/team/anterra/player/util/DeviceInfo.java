/*
 * Static helpers that read device, build, network, display, storage and codec facts from Android
 * system services and Build fields, plus a few actions: hiding the system bars, installing or
 * opening a file, and restarting the app. The small getters feed the report builders:
 * getDeviceInfoList, getSystemInfoList and getBuildProperties collect ordered label/value pairs,
 * and getNetworkReport and getFeaturesReport build plain text. getAuthId reuses the three MAC
 * getters. No per-instance state is kept, and the only shared field is the wired interface name
 * list read by getLanMacAddress. Many readers catch exceptions and return an empty string, null,
 * false or a placeholder instead of throwing.
 */
package team.anterra.player.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import androidx.core.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import team.anterra.player.ActivityMain;
import team.anterra.player.ApplicationBase;
import team.anterra.player.OptionLabels;
import team.anterra.player.SettingsPrefs;
import team.halva.android.stb.home.tvplayerplus.release.R;

@SuppressWarnings({"deprecation", "unused"})
public class DeviceInfo {
	
	// Multiplies by the display density without rounding, so with density 1.5 an input of 10 dp
	// gives 15.0 px.
	public static float dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		float px = dp * scale;
		return px;
	}
	
	// Maps the running SDK level to a marketing version string, for example SDK 26 gives "8.0";
	// both KitKat levels give "4.4", and any level not listed falls through to "?".
	public static String getAndroidVersion() {
		int sdk = Build.VERSION.SDK_INT;
		switch (sdk) {
			case android.os.Build.VERSION_CODES.JELLY_BEAN_MR1: return "4.2";
			case android.os.Build.VERSION_CODES.JELLY_BEAN_MR2: return "4.3";
			case android.os.Build.VERSION_CODES.KITKAT: return "4.4";
			case android.os.Build.VERSION_CODES.KITKAT_WATCH: return "4.4";
			case android.os.Build.VERSION_CODES.LOLLIPOP: return "5.0";
			case android.os.Build.VERSION_CODES.LOLLIPOP_MR1: return "5.1";
			case android.os.Build.VERSION_CODES.M: return "6.0";
			case 24:
				return "7.0"; // N
			case 25:
				return "7.1"; // N
			case 26:
				return "8.0"; // Oreo
			case 27:
				return "8.1"; // Oreo
			case 28:
				return "9.0";
		}
		return "?";
	}
	
	
	// Returns "No connect" when there is no active network or it is neither connected nor
	// connecting. Otherwise the active network's type is turned into a label, with unlisted types
	// shown as "Type " plus the number (type 4 gives "Type 4"). Any exception, such as a missing
	// service, gives "unknow".
	public static String getNetworkType(Context context) {
		String subNetwork = null;
		
		try {
			ConnectivityManager connec =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connec.getActiveNetworkInfo() == null) return "No connect";
			if (connec.getActiveNetworkInfo().isConnectedOrConnecting() == false) return "No connect";
			if (connec.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
				subNetwork = "Wi-Fi";
			} else if ((connec.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) || (connec.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE_DUN)) {
				subNetwork = "Mobile";
			} else if (connec.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET) {
				subNetwork = "Ethernet";
			} else if (connec.getActiveNetworkInfo().getType() == 6) {
				subNetwork = "WiMax";
			} else if (connec.getActiveNetworkInfo().getType() == 7) {
				subNetwork = "Bluetooth";
			} else if (connec.getActiveNetworkInfo().getType() == 17) {
				subNetwork = "VPN";
			} else {
				subNetwork = "Type " +connec.getActiveNetworkInfo().getType();
			}
		} catch(Exception e) {
			e.printStackTrace();
			subNetwork = "unknow";
		}
		
		return subNetwork;
	}
	
	
	// Reads the package name from an APK file on disk without installing it. If the archive can't
	// be parsed, the null PackageInfo throws inside the try and the method returns null.
	public static String getApkPackageName(Context ctx, String filePath) {
		String packageName = null;
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, 0);
			packageName = packageInfo.packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageName;
	}
	
	
	// Looks up an interface by case-insensitive name and formats its hardware address as uppercase
	// colon-separated hex. It returns "" when the interface is absent, has no address, or the
	// lookup throws.
	public static String getMacAddress2(String interfaceName) {
		
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (intf.getName().equalsIgnoreCase(interfaceName)) {
					byte[] mac = intf.getHardwareAddress();
					if (mac == null) return "";
					StringBuilder buf = new StringBuilder();
					// %02X on a byte prints two unsigned hex digits even for negative bytes, and
					// each pair gets a trailing colon that the next line trims.
					for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
					if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
					return buf.toString();
				}
			}
		} catch (Exception e) {
			
		}
		
		
		return "";
	}
	
	
	// Formats getBuildProperties through StringUtils.formatPairs, passing the label/value
	// separator and the entry delimiter through unchanged.
	public static String getBuildInfo(String separator, String nextLine) {
		ArrayList<Pair<String, String>> list = getBuildProperties();
		return StringUtils.formatPairs(list, separator, nextLine);
	}
	
	
	/**
	 * 
	 * @param bytes MAC address bytes
	 */
	public static String formatMacAddress(byte[] bytes)
	{
		try
		{ 
			// Bytes are masked with 0xFF so negative values become 0–255, and single digits get a
			// leading zero. For example {0x0A, 0xFF} becomes "0A:FF". A null array makes the loop
			// throw, and an empty array makes the trailing-colon trim throw; both end in the catch
			// and return null.
			StringBuilder mac = new StringBuilder("");
			for (int i = 0; i < bytes.length; i++)
			{
				
				String hex = Integer.toHexString(bytes[i] & 0xFF).toUpperCase();
				if (hex.length() < 2)
					mac.append(0);
				mac.append(hex).append(":");
			}
			mac = new StringBuilder(mac.substring(0, mac.length() - 1));
			return mac.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Hide nav and status bar
	 */
	public static void hideSystemUi(final Activity activity) {
		// Only applies when the hide-navigation preference is on. Without an immersive flag, the
		// system clears SYSTEM_UI_FLAG_HIDE_NAVIGATION on user interaction, so callers may need to
		// reapply this.
		if (SettingsPrefs.isHideNavigationBar(activity)) {
			activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}
	
	
	
	// Starts the system installer for an APK. FLAG_ACTIVITY_NEW_TASK is set on both paths so a
	// non-Activity context can start it.
	@SuppressWarnings("WeakerAccess")
	public static void installApk(Context context, File apkFile) {
		
		Uri uri;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			
			uri = FileProvider.getUriForFile(context, "team.halva.android.stb.home.tvplayerplus.release.provider", apkFile);
			Intent intentInstall;
			intentInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			intentInstall.setDataAndType(uri, "application/vnd.android.package-archive");
			intentInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			// setFlags above replaced all flags with the read grant, so the new-task flag is added
			// rather than set here to keep both.
			intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			context.startActivity(intentInstall);
			
		} else {
			Intent intent;
			intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			// Older releases accept a plain file URI; EXTRA_NOT_UNKNOWN_SOURCE asks the installer
			// to skip its unknown-sources prompt.
			intent.setData(Uri.fromFile(apkFile));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
			
			context.startActivity(intent);
		}
	}
	
	// True for the platform Back key, gamepad button B and Escape, so any of these can act as
	// "back".
	public static boolean isBackKey(int keyCode) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_BUTTON_B) || (keyCode == KeyEvent.KEYCODE_ESCAPE)) {
			result = true;
		}
		return result;
	}
	
	// Walks MediaCodecList in index order, skipping encoders. It returns the first decoder that
	// lists the MIME type (compared case-insensitively), or null if none does.
	public static MediaCodecInfo findDecoder(String mimeType) {
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder()) {
				continue;
			}
			
			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType)) {
					return codecInfo;
				}
			}
		}
		return null;
	}
	
	// Joins fixed brand, product and version parts into "<brand>.<product>_<version>.apk".
	public static String getApkFileName() {
		return "Corvana"
				.concat(".")
				.concat("Home.TVPlayerPlus")
				.concat("_")
				.concat("2.7.164")
				.concat(".apk");
	}
	
	
	public static String getAndroidId(Context ctx) {
		// Settings.Secure.getString returns null when the value isn't set, so callers may receive
		// null.
		return  Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	
	
	// Schedules a one-shot RTC alarm that launches ActivityMain at the current time, then ends the
	// process. The alarm must be set before System.exit, because nothing runs afterward and the
	// alarm is what brings the app back.
	public static void restartApp(Activity context) {
		PendingIntent intent = PendingIntent.getActivity(context, 777777, new Intent(context, ActivityMain.class), android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis(), intent);
		System.exit(0);
	}
	
	
	public static void openFile(Context context, File file) {
		String absolutePath = file.getAbsolutePath();
		// The suffix test is case-sensitive on the absolute path. Matching files go to the
		// installer, and everything else is opened with ACTION_VIEW.
		if ( absolutePath.endsWith(".apk") ) {
			installApk(context, file);
		} else {
			
			try {
				
				// No MIME type is set, so the resolving app depends on the URI alone. Any failure
				// to start an activity, including no handler, shows the toast instead of
				// propagating.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				Uri data;
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					data = FileProvider.getUriForFile(context, "team.halva.android.stb.home.tvplayerplus.release.provider", file);
				} else {
					data = Uri.fromFile(file);
				}
				
				intent.setData(data);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
				
			} catch (Exception ex) {
				ToastUtils.postError(context, "No Application found to open this type of file.");
			}
			
		}
	}
	
	
	// Reports whether the package's ApplicationInfo carries FLAG_EXTERNAL_STORAGE. An unknown
	// package name is caught and gives false.
	public static boolean hasApplicationFlag(Context ctx, String packageName) {
		try {
			PackageManager pm = ctx.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			
			return (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	// From Android M on, reads the "bluetooth_address" secure setting through the application
	// context, which can be null. Earlier releases ask the default adapter, which is absent on
	// devices without Bluetooth and then gives "". Exceptions also give "".
	public static String getBluetoothMac() {
		try {
			String address;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				address = Settings.Secure.getString(
						ApplicationBase.getAppContext().getContentResolver(),
						"bluetooth_address");
				return address;
			} else {
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (bluetoothAdapter != null) {
					address  = bluetoothAdapter.getAddress();
					return address;
				} else {
					return "";
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	
	// Produces "<Yes|No> / <label><Yes|No>": the first flag comes from isAndroidTv (features) and
	// the second from isTelevisionMode (UI mode), so the two can disagree.
	public static String getDeviceTypeText(Context context) {
		StringBuilder text = new StringBuilder();
		
		text.append((isAndroidTv(context) ? "Yes" : "No"));
		text.append(" / ");
		text.append("Google variant:");
		text.append(isTelevisionMode(context) ? "Yes" : "No");
		
		return text.toString();
	}
	
	
	// null becomes "", dashes become colons and letters are uppercased, so "aa-bb-cc" becomes
	// "AA:BB:CC".
	public static String normalizeMacAddress(String mac) {
		String value = "";
		if (mac != null) {
			value = mac.replace("-", ":").toUpperCase();
		}
		return value;
	}
	
	
	public static String getBuildInfoText() {
		return getBuildInfo(": ", "\n");
	}
	
	// Builds the ordered label/value list used as device identification. Several values (Auth-Id,
	// Android-Id, the three MACs, Local-IP) trigger fresh system lookups on every call, and values
	// such as the Android ID may be null.
	public static ArrayList<Pair<String, String>> getDeviceInfoList(Context context) {
		
		ArrayList<Pair<String, String>> list = new ArrayList<>();
		String versionN = getVersionName();
		String authId = getAuthId(context);
		String androidId = getAndroidId(context);
		String androidTv = isAndroidTv(context) ? "yes" : "no";
		String isDefaultLauncher = isDefaultLauncher(context) ? "yes" : "no";

		list.add(Pair.create("Brand", "Corvana"));
		list.add(Pair.create("AppMode", "STB"));
		list.add(Pair.create("Product", "Home.TVPlayerPlus"));
		list.add(Pair.create("Type-Version", "release".toUpperCase()));
		list.add(Pair.create("Auth-Id", authId));
		list.add(Pair.create("Android-Id", androidId));
		list.add(Pair.create("Serial-Id", Build.SERIAL));
		// MACs are normalized here so that Wi-Fi addresses from older WifiManager calls, which can
		// be lowercase, match the uppercase colon format of the LAN value.
		list.add(Pair.create("Mac-Ethernet", normalizeMacAddress(getLanMacAddress())));
		list.add(Pair.create("Mac-Wifi", normalizeMacAddress(getWifiMac(context))));
		list.add(Pair.create("Mac-Bluetooth", normalizeMacAddress(getBluetoothMac())));
		list.add(Pair.create("Version", versionN));
		list.add(Pair.create("Web-Browser-User-Agent", SettingsPrefs.getWebBrowserUserAgentOrDefault2(context)));
		list.add(Pair.create("Player-User-Agent", SettingsPrefs.getPlayerUserAgentOrDefault(context)));
		list.add(Pair.create("Device-Api", String.valueOf(Build.VERSION.SDK_INT)));
		list.add(Pair.create("Device-Serial", Build.SERIAL));
		list.add(Pair.create("Device-Manufacturer", Build.MANUFACTURER));
		list.add(Pair.create("Device-Model", Build.MODEL));
		list.add(Pair.create("Device-Product", Build.PRODUCT));
		list.add(Pair.create("Device-Id", Build.ID));
		list.add(Pair.create("Firmware-Version", Build.DISPLAY));
		list.add(Pair.create("Local-IP", getLocalIpv4()));
		list.add(Pair.create("NetAdapter", getNetworkType(context)));
		list.add(Pair.create("Language", LocaleWrapper.getLanguage(context)));
		list.add(Pair.create("Brand-Id", "Corvana"));
		list.add(Pair.create("User-Agent", "Home.TVPlayerPlus"));
		list.add(Pair.create("AndroidTV", androidTv));
		list.add(Pair.create("Launcher", isDefaultLauncher));
		
		return  list;
		
	}
	
	
	// Dumps the Build constants as label/value pairs in a fixed order. The three ABI list entries
	// are added only when CommonUtils.hasLollipop() is true.
	public static ArrayList<Pair<String, String>> getBuildProperties() {
		ArrayList<Pair<String, String>> list = new ArrayList<>();
		list.add(Pair.create("BOARD", Build.BOARD));
		list.add(Pair.create("BOOTLOADER", Build.BOOTLOADER));
		list.add(Pair.create("BRAND", Build.BRAND));
		list.add(Pair.create("CPU_ABI", Build.CPU_ABI));
		list.add(Pair.create("CPU_ABI2", Build.CPU_ABI2));
		list.add(Pair.create("DEVICE", Build.DEVICE));
		list.add(Pair.create("DISPLAY", Build.DISPLAY));
		list.add(Pair.create("FINGERPRINT", Build.FINGERPRINT));
		list.add(Pair.create("HARDWARE", Build.HARDWARE));
		list.add(Pair.create("HOST", Build.HOST));
		list.add(Pair.create("ID", Build.ID));
		list.add(Pair.create("MANUFACTURER", Build.MANUFACTURER));
		list.add(Pair.create("MODEL", Build.MODEL));
		list.add(Pair.create("PRODUCT", Build.PRODUCT));
		list.add(Pair.create("RADIO*", Build.RADIO));
		list.add(Pair.create("SERIAL", Build.SERIAL));
		if (CommonUtils.hasLollipop()) {
			list.add(Pair.create("SUPPORTED_32_BIT_ABIS", StringUtils.join(",", Build.SUPPORTED_32_BIT_ABIS)));
			list.add(Pair.create("SUPPORTED_64_BIT_ABIS", StringUtils.join(",", Build.SUPPORTED_64_BIT_ABIS)));
			list.add(Pair.create("SUPPORTED_ABIS", StringUtils.join(",", Build.SUPPORTED_ABIS)));
		}
		list.add(Pair.create("TAGS", Build.TAGS));
		try {
			list.add(Pair.create("TIME", String.valueOf(Build.TIME)));
		} catch (Exception ignored) {}
		
		list.add(Pair.create("TYPE", Build.TYPE));
		list.add(Pair.create("USER", Build.USER));
		return list;
	}

	// Copies getDeviceInfoList into a HashMap, so list order is lost. If a label appeared twice,
	// the later pair would win.
	@SuppressWarnings("unused")
	public static Map<String, String> getDeviceInfoMap(Context context) {
		ArrayList<Pair<String, String>> list = getDeviceInfoList(context);
		Map<String, String> map = new HashMap<>();
		for (Pair<String, String> pair : list) {
			map.put(pair.first, pair.second);
		}
		return map;
	}
	
	// Returns a raw Pair of (free bytes, total bytes) for primary external storage as Longs, or
	// null if reading throws. A path that doesn't exist reports 0 for both.
	public static Pair getExternalStorageSpace() {
		Pair pair;
		try {
			File sdPath = Environment.getExternalStorageDirectory();
			long freeSpace = sdPath.getFreeSpace();
			long totalSpace = sdPath.getTotalSpace();
			pair = Pair.create(freeSpace, totalSpace);
			return pair;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	// Reads the language of the configuration's primary locale through the deprecated locale
	// field, for example "en".
	@SuppressWarnings("deprecation")
	public static String getLanguageCode(Context context) {
		
		String languageCode;
		
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		Locale systemLocale = conf.locale;
		languageCode = systemLocale.getLanguage();
		
		return languageCode;
	}
	
	
	// Scans interfaces and their addresses in enumeration order and returns the first IPv4 address
	// that isn't loopback, as dotted text. It returns "" when there is none, and on an exception
	// it returns the exception's text.
	public static String getLocalIpv4() {
		String hostIP = "";
		try {
			Enumeration nis = NetworkInterface.getNetworkInterfaces();
			InetAddress ia;
			while (nis.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) nis.nextElement();
				Enumeration<InetAddress> ias = ni.getInetAddresses();
				while (ias.hasMoreElements()) {
					ia = ias.nextElement();
					if (ia instanceof Inet4Address && !ia.isLoopbackAddress()) {   // 127.0.0.1
						return ((Inet4Address) ia).getHostAddress();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			hostIP = ex.toString();
		}
		return hostIP;
	}
	
	
	// First available MAC (LAN, Wi-Fi, Bluetooth), otherwise the Android ID
	public static String getAuthId(Context context) {
		// The first non-empty value wins: eth0/usbnet0, then wlan0, then Bluetooth. Only a MAC is
		// normalized; the Android ID fallback is returned as is. For example, a device with no
		// wired interface but a Wi-Fi MAC "aa-bb-cc-dd-ee-ff" yields "AA:BB:CC:DD:EE:FF".
		String mac = getLanMacAddress();
		if (TextUtils.isEmpty(mac)) {
			mac = getWifiMac(context);
			if (TextUtils.isEmpty(mac)) {
				mac = getBluetoothMac();
				if (TextUtils.isEmpty(mac)) {
					return getAndroidId(context);
				}
			}
		}
		return normalizeMacAddress(mac);
	}
	
	
	public static int getDensityDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}
	
	
	// Wired interface names tried in this order by getLanMacAddress; the first one that yields a
	// MAC is used.
	static final String[] wiredInterfaces = new String[]{ "eth0", "usbnet0" };
	
	
	// A missing interface makes getByName return null, and the resulting exception is swallowed so
	// the next name is tried. A null or empty address formats to null or empty and is skipped.
	// Returns "" if no name yields a MAC.
	public static String getLanMacAddress() {
		for (String name : wiredInterfaces) {
			try {
				NetworkInterface intf = NetworkInterface.getByName(name);
				byte[] hwAddress = intf.getHardwareAddress();
				String mac = formatMacAddress(hwAddress);
				if (!TextUtils.isEmpty(mac)) {
					return mac;
				}
			} catch (Exception ignored) {
			}
		}
		return "";
	}
	
	// Reads only eth0, using the same masking and zero-padding as formatMacAddress. It logs any
	// failure and returns "" in that case.
	@SuppressWarnings("WeakerAccess")
	public static String getLegacyLanMac() {
		String mac = "";
		try
		{
			NetworkInterface network = NetworkInterface.getByName("eth0");
			
			byte[] macBytes = network.getHardwareAddress();
			StringBuilder macStringBuilder = new StringBuilder("");
			for (int i = 0; i < macBytes.length; i++)
			{
				String s = Integer.toHexString(macBytes[i] & 0xFF).toUpperCase();
				if (s.length() < 2)
					macStringBuilder.append(0);
				macStringBuilder.append(s).append(":");
			}
			mac = macStringBuilder.substring(0, macStringBuilder.length() - 1);
		} catch (Exception ex) {
			CommonUtils.logException("getLanMAC2", ex);
		}
		return mac;
	}
	
	// Only the five exact dpi values listed get a name; any other densityDpi, such as 480, stays
	// "unknow".
	public static String getDensityName(Context context) {
		String name = "unknow";
		int density = context.getResources().getDisplayMetrics().densityDpi;
		switch (density) {
			case 120: name = "LDPI"; break;  // 120 ldpi
			case 160: name = "MDPI"; break;  // 160 mdpi
			case 213: name = "TVDPI"; break; // 213 tvdpi
			case 240: name = "HDPI"; break;  // 240 hdpi
			case 320: name = "XHDPI"; break; // 320 xhdpi
		}
		
		return name;
	}
	
	// Uses system Resources rather than a context, so the value comes from the default display
	// metrics and doesn't depend on any activity's configuration.
	@SuppressWarnings("unused")
	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}
	
	// Formats getSystemInfoList as "label: value" lines.
	public static String getSystemInfoText(Context context) {
		ArrayList<Pair<String, String>> list = getSystemInfoList(context);
		return StringUtils.formatPairs(list, ": ", "\n");
	}
	
	// Returns "<width>x<height>" in pixels from system display metrics, for example "1920x1080".
	public static String getScreenSize() {
		String screenSize;
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		screenSize = String.valueOf(dm.widthPixels)
				.concat("x")
				.concat(String.valueOf(dm.heightPixels));
		return screenSize;
	}
	
	// Builds the localized system info list shown in settings. The list is raw, so the SDK entry
	// holds a boxed Integer while the other values are Strings.
	public static ArrayList<Pair<String, String>> getSystemInfoList(Context context) {
		ArrayList list = new ArrayList<>();
		list.add(Pair.create(context.getResources().getString(R.string.setting_info_androidtv_title), getDeviceTypeText(context)));
		list.add(Pair.create(context.getResources().getString(R.string.setting_info_sdk_title), Build.VERSION.SDK_INT));
		list.add(Pair.create("SERIAL", Build.SERIAL));
		list.add(Pair.create("MANUFACTURER", Build.MANUFACTURER));
		list.add(Pair.create("MODEL", Build.MODEL));
		list.add(Pair.create("PRODUCT", Build.PRODUCT));
		list.add(Pair.create(context.getResources().getString(R.string.setting_info_build_title), Build.DISPLAY));
		list.add(Pair.create(context.getResources().getString(R.string.setting_info_macethernet_title), normalizeMacAddress(getLanMacAddress())));
		list.add(Pair.create(context.getResources().getString(R.string.setting_info_macwifi_title), normalizeMacAddress(getWifiMac(context))));
		list.add(Pair.create(context.getResources().getString(R.string.setting_info_macbluetooth_title), normalizeMacAddress(getBluetoothMac())));
		list.add(Pair.create(context.getResources().getString(R.string.setting_info_density_title), getDensityName(context)));
		list.add(Pair.create(context.getResources().getString(R.string.setting_info_screensize_title), getScreenSize()));
		list.add(Pair.create(context.getResources().getString(R.string.setting_info_xfactor_title), Float.toString(context.getResources().getDisplayMetrics().density)));
		// Index 0 of the option labels is used when an AC3 decoder exists, and index 1 otherwise.
		list.add(Pair.create(context.getResources().getString(R.string.setting_info_enabledac3_title), OptionLabels.getSupportedLabels()[isAc3Supported() ? 0 : 1]));
		
		return  list;
	}
	
	
	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}
	
	// Same (free, total) byte Pair as getExternalStorageSpace, but for the filesystem holding the
	// app's private files directory; null on failure.
	public static Pair getInternalStorageSpace(Context ctx) {
		Pair pair;
		try {
			File f = new File(ctx.getFilesDir().getAbsoluteFile().toString());
			long availableSpace = f.getFreeSpace();
			long availableSpace2 = f.getTotalSpace();
			pair = Pair.create(availableSpace, availableSpace2);
			return pair;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// Builds a text report with one line per interface: its display name followed by its MAC as
	// dash-separated uppercase hex (for example "wlan0: AA-BB-CC-DD-EE-FF"), or a no-MAC note.
	// Then it adds the eth0-only result and the three MAC getters' raw, unnormalized values.
	public static String getNetworkReport(Context context) {
		
		
		StringBuilder macText = new StringBuilder();
		String displayName;
		byte[] hwAddress;
		try
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				// A failure on one interface skips only that line, so the remaining interfaces are
				// still reported.
				try {
					displayName = intf.getDisplayName();
					macText.append(displayName);
					macText.append(": ");
					
					if (intf.getHardwareAddress() != null) {
						hwAddress = intf.getHardwareAddress();
						for (int i = 0; i < hwAddress.length; i++) {
							// The %s argument appends a dash after every byte except the last.
							macText.append(String.format("%02X%s", hwAddress[i], (i < hwAddress.length - 1) ? "-" : ""));
						}
					} else {
						macText.append("Interface has no MAC");
					}
					
					macText.append("\n");
				} catch (Exception ignored) {}
			}
		} catch (Exception ex) {
			CommonUtils.logException("getNetworkInterfaces", ex);
		}
		
		macText.append("\n");
		
		macText.append("Old method for LAN: " + getLegacyLanMac()).append("\n\n");
		
		macText.append("In headers: ");
		macText.append("\nMac LAN: " + getLanMacAddress());
		macText.append("\nMac WiFi: " + getWifiMac(context));
		macText.append("\nMac Bluetooth: " + getBluetoothMac());
		
		return macText.toString();
	}
	
	// True when findDecoder finds any decoder listing "audio/ac3".
	@SuppressWarnings("WeakerAccess")
	public static boolean isAc3Supported() {
		MediaCodecInfo info = findDecoder("audio/ac3");
		return info != null;
	}
	
	
	public static int getVersionCode() {
		return 207164;
	}
	
	public static String getVersionName() {
		return "2.7.164";
	}

	// Returns a raw Pair of (available, total) RAM in bytes from ActivityManager.MemoryInfo, or
	// null if the query throws.
	public static Pair getMemoryInfo(Context ctx) {
		
		Pair pair;
		
		try {
			
			ActivityManager manager
					= (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			manager.getMemoryInfo(memoryInfo);
			
			pair = Pair.create(memoryInfo.availMem, memoryInfo.totalMem);
			return pair;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	// The first line reports touchscreen support with localized yes/no. Each system feature that
	// has a name then follows on its own line; unnamed entries are skipped.
	public static String getFeaturesReport(Context context) {
		StringBuilder report = new StringBuilder();
		
		report.append("Has touchscreen");
		report.append(": ");
		report.append(context.getString((hasTouchscreen(context) ? R.string.yes : R.string.no)));
		report.append("\n");
		
		PackageManager pm = context.getPackageManager();
		FeatureInfo[] features = pm.getSystemAvailableFeatures();
		for (FeatureInfo f : features) {
			if (f.name != null) {
				report.append(f.name);
				report.append("\n");
			}
		}
		
		return report.toString();
	}

	// Before Android M, WifiManager reports the address. From M on, the wlan0 hardware address is
	// read instead. Any exception gives "".
	public static String getWifiMac(Context ctx) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
				return wifiMan.getConnectionInfo().getMacAddress();
			} else {
				return getMacAddress2("wlan0");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	// Case-insensitive match of Build.MANUFACTURER against a fixed string; an exception gives
	// false.
	public static boolean isAmazonDevice() {
		try {
			
			return Build.MANUFACTURER.equalsIgnoreCase("amazon");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean isNotTv() {
		return false;
	}
	
	
	public static final boolean hasTouchscreen(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}
	
	// True when at least one activity resolves ACTION_RECOGNIZE_SPEECH; a query failure counts as
	// false.
	public static boolean hasSpeechRecognizer(Context context) {
		boolean remoteInputDev = false;
		try {
			
			Intent newIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(newIntent, 64);
			if (list != null && list.size() > 0 ) {
				remoteInputDev = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return remoteInputDev;
	}
	
	// Requires a fully connected active network, which is stricter than getNetworkType, where
	// connecting also counts.
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
	}
	
	// False below Android M and for the manufacturer matched by isAmazonDevice. Otherwise true
	// when the leanback or live TV system feature is declared.
	public static boolean isAndroidTv(Context context) {
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		
		if (isAmazonDevice()) return false;
		PackageManager pm = context.getApplicationContext().getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || pm.hasSystemFeature(PackageManager.FEATURE_LIVE_TV);
	}
	
	public static boolean isTelevisionMode(Context context) {
		return ((UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}
	
	
	// Resolves the default handler for the HOME intent and compares its package name,
	// case-insensitively, with this app's release package id.
	public static boolean isDefaultLauncher(Context context) {
		Intent intentQuery = new Intent(Intent.ACTION_MAIN);
		intentQuery.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo defaultLauncher = context.getPackageManager().resolveActivity(intentQuery, PackageManager.MATCH_DEFAULT_ONLY);
		String currentHomePackage = defaultLauncher.activityInfo.packageName;
		return "team.halva.android.stb.home.tvplayerplus.release".equalsIgnoreCase(currentHomePackage);
	}
	
	
	public static boolean isScreenActive(Context context) {
		PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// isInteractive is used from Lollipop on, and isScreenOn is the fallback on earlier
		// releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return powerMgr.isInteractive();
		} else {
			return powerMgr.isScreenOn();
		}
	}
	
	public static boolean isEthernetConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Queries the Ethernet network type directly, independent of which network is active; no
		// Ethernet info counts as not connected.
		NetworkInfo mEthernet = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		return mEthernet != null && mEthernet.isConnected();
	}
	
	public static boolean isSystemApp(Context context) {
		// Applies hasApplicationFlag to this app's own package name.
		return hasApplicationFlag(context, context.getPackageName());
	}

	public static boolean isTablet(Context context) {
		// Requires a touchscreen and a UI mode other than television.
		return hasTouchscreen(context) && !isTelevisionMode(context);
	}

	// The system "stay awake" option: the screen stays on while the device is powered.
	public static boolean isStayAwake(Context context) {
		// The setting holds a bitmask of power sources, so any nonzero value, whichever source it
		// names, counts as enabled.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0) != 0;
	}

	public static boolean isExitOnStop() {
		return false;
	}

	public static boolean isDeveloperMode() {
		// Uses the application context from ApplicationBase so it can be called without a context
		// argument.
		return Settings.Global.getInt(ApplicationBase.getAppContext().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
	}

	// True while this app's process is in the foreground.
	public static boolean isRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				// Only the process named exactly after the package matches, so other processes of
				// the app are ignored. A null process list, or no match, gives false.
				if (info.processName.equals(context.getPackageName())) {
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}
}
