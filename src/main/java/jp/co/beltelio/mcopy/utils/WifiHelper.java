/*
 * Tracks and changes the phone's Wi-Fi state around one target network whose SSID comes from
 * AppBean's device SSID. updateState sorts the live readings from WifiManager into a WifiState and
 * stores it in currentState, and it also refreshes the shared cachedSsid through isConnectedTo.
 * The icon, status text and error dialogs read that stored state, so updateState must run before
 * them. Connecting goes one of two ways: on API 29 and later through network suggestions or
 * NetworkRequest specifiers, and below that through WifiConfiguration entries. Helpers for
 * location settings and permission feed getConnectionError, which reports the first blocking
 * problem it finds.
 */
package jp.co.beltelio.mcopy.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import app.filetask.WifiConnectTask;
import app.model.PrintSettings;
import app.util.AppLog;
import app.util.DialogHelper;
import jp.co.beltelio.mcopy.wifi.WifiChangeReceiver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.error.activities.TalrovelErrorDetailActivity;
import jp.co.beltelio.mcopy.wifi.WifiOperator;

public class WifiHelper {
	/**
	 * Log tag passed to every AppLog call in this class.
	 */
	public static final String TAG = AppLog.formatTag("WifiHelper");

	public enum WifiState {
		CONNECT_TO_MULTI_COPY,
		ENABLED_BUT_NOT_CONNECT_TO_MULTI_COPY,
		ENABLED_BUT_NOT_CONNECT,
		DISABLED,
		ENABLED_BUT_CONNECT_TO_OTHERS_COMPANY;
	}

	/**
	 * Last SSID seen by isConnectedTo. isSsidUnknown and getStatusText read it, so it is only as
	 * fresh as the last isConnectedTo call.
	 */
	public static String cachedSsid;

	/**
	 * State stored by the last updateState call and handed back by getState. It is not recomputed
	 * on read, so it can lag behind the radio until updateState runs again.
	 */
	public static WifiState currentState;

	public static void updateState() {
		// Every reader of getState sees only what this call stored.
		currentState = evaluateState();
	}

	/**
	 * The order of the checks matters. isConnectedTo runs first and refreshes cachedSsid, and only
	 * then does isSsidUnknown read it. This method only ever returns DISABLED,
	 * CONNECT_TO_MULTI_COPY, ENABLED_BUT_NOT_CONNECT_TO_MULTI_COPY or ENABLED_BUT_NOT_CONNECT.
	 */
	private static WifiState evaluateState() {
		if (!isWifiEnabled()) {
			return WifiState.DISABLED;
		}

		if (isConnectedTo(AppBean.getInstance().getDeviceSsid())) {
			return WifiState.CONNECT_TO_MULTI_COPY;
		} else if (!isSsidUnknown() && isWifiConnected()) {
			return WifiState.ENABLED_BUT_NOT_CONNECT_TO_MULTI_COPY;
		} else {
			return WifiState.ENABLED_BUT_NOT_CONNECT;
		}
	}

	public static boolean isWifiEnabled() {
		WifiManager wm = getWifiManager();
		// Only the fully enabled state counts. The enabling and disabling transitions both read as
		// off.
		return (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
	}

	public static boolean setWifiEnabled(boolean enabled){
        boolean result = true;
        // The XOR is true only when the current state differs from the request. Asking for true
        // while Wi-Fi is already on skips the call and returns true.
        if(isWifiEnabled() ^ enabled){
            result = getWifiManager().setWifiEnabled(enabled);
        }
        return result;
    }

	/**
	 * A link counts as connected only when it has a nonzero IP address and the supplicant reports
	 * ASSOCIATED or COMPLETED. An address of 0 returns false before the supplicant state is looked
	 * at.
	 */
	public static boolean isWifiConnected() {
		WifiInfo info = getWifiManager().getConnectionInfo();

		if (info == null) {
			return false;
		}

		int ipAddress = info.getIpAddress();
		if (ipAddress == 0) {
			AppLog.logInfo(TAG, "ipAddress => 0");
			return false;
		} else {
			AppLog.logInfo(TAG, "ipAddress => " + intToIp(ipAddress));
		}

		SupplicantState supState = info.getSupplicantState();
		switch (supState) {
		case ASSOCIATED:    AppLog.logInfo(TAG, "ASSOCIATED");    return true;
		case ASSOCIATING:   AppLog.logInfo(TAG, "ASSOCIATING");   return false;
		case AUTHENTICATING:AppLog.logInfo(TAG, "AUTHENTICATING");return false;
		case DISCONNECTED:  AppLog.logInfo(TAG, "DISCONNECTED");  return false;
		case DORMANT:       AppLog.logInfo(TAG, "DORMANT");       return false;
		case FOUR_WAY_HANDSHAKE:AppLog.logInfo(TAG, "FOUR_WAY_HANDSHAKE");return false;
		case GROUP_HANDSHAKE:AppLog.logInfo(TAG, "GROUP_HANDSHAKE");return false;
		case INACTIVE:      AppLog.logInfo(TAG, "INACTIVE");      return false;
		case INVALID:       AppLog.logInfo(TAG, "INVALID");       return false;
		case SCANNING:      AppLog.logInfo(TAG, "SCANNING");      return false;
		case UNINITIALIZED: AppLog.logInfo(TAG, "UNINITIALIZED"); return false;
		case COMPLETED:     AppLog.logInfo(TAG, "COMPLETED");     return true;
		default:
			AppLog.logError(TAG, "unkown SupplicantState : " + supState);
			return false;
		}
	}

	public static boolean isDisconnected() {
		WifiInfo info = getWifiManager().getConnectionInfo();
		SupplicantState supState = info.getSupplicantState();

		return supState == SupplicantState.DISCONNECTED;
	}

	public static String intToIp(int i) {
		return String.format("%d.%d.%d.%d",
				(i & 0xff),
				(i >> 8 & 0xff),
				(i >> 16 & 0xff),
				(i >> 24 & 0xff));
	}

	/**
	 * Returns "" when there is no connection info or no SSID, so callers can compare it without a
	 * null check.
	 */
	public static String getCurrentSsid() {
		WifiInfo info = getWifiManager().getConnectionInfo();
		if (info == null){
			return "";
		}
		String ssid = info.getSSID();

		if (TextUtils.isEmpty(ssid)) {
			AppLog.logInfo(TAG, "CurrentSSID Empty...");
			return "";
		}

		// WifiInfo wraps SSIDs it can decode as text in double quotes. For example, "\"MyAP\""
		// becomes MyAP. Unquoted forms such as hex pass through unchanged.
		if (ssid.startsWith("\"") && ssid.endsWith("\"")){
			ssid = ssid.substring(1, ssid.length()-1);
		}

		return ssid;
	}

	/**
	 * Treats cachedSsid as unknown when it is empty, in hex form containing "0x", or WifiManager's
	 * "<unknown ssid>" placeholder. Those are the values WifiInfo reports when the SSID cannot be
	 * read.
	 */
	public static boolean isSsidUnknown() {
		return cachedSsid.isEmpty() ||
				cachedSsid.contains("0x") ||
				cachedSsid.contains("unknown ssid");
	}

	/**
	 * Returns the SSIDs of the latest scan results, with duplicates kept in scan order. Returns an
	 * empty list whenever Wi-Fi is not fully enabled, so callers never see stale results from that
	 * state.
	 */
	public static List<String> getScanSsids() {
		WifiManager wm = getWifiManager();

		if(wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			List<ScanResult> scans = wm.getScanResults();
			List<String> ssids = new ArrayList<>();

			for(ScanResult sc: scans) {
				ssids.add(sc.SSID);
			}

			return ssids;
		}

		return Collections.emptyList();
	}

	/**
	 * マルチコピーに接続していれば接続中アイコンのresidを返す
	 */
	public static int getIconResId() {
		switch (getState()) {
		case CONNECT_TO_MULTI_COPY:
			return R.drawable.i_4_07_01;
		default:
			return R.drawable.i_4_07_00;
		}
	}

	/**
	 * For both connected states this returns cachedSsid as it stands. ENABLED_BUT_NOT_CONNECT maps
	 * to the other-company string, and any other state falls through to the not-connected string.
	 */
	public static String getStatusText() {
		Context context = AppBean.getContext();

		switch (getState()) {
		case CONNECT_TO_MULTI_COPY:
		case ENABLED_BUT_NOT_CONNECT_TO_MULTI_COPY:
			return cachedSsid;
		case ENABLED_BUT_NOT_CONNECT:
			return context.getString(R.string.wifi_connected_other_company);
		default:
			break;
		}

		return context.getString(R.string.wifi_not_connected);
	}

	/**
	 * Being on the target network yet still failing gets an OK-only error whose text depends on
	 * the service type. Every other state gets a dialog with a change button, using the
	 * not-connected-to-AP text or the Wi-Fi-off default.
	 */
	public static void showWifiErrorDialog(final Fragment fragment) {
		int dialogMessageId = R.string.not_connected_to_wifi;
		switch (getState()) {
		case CONNECT_TO_MULTI_COPY:
			int messageId = (AppBean.getInstance().getServiceType() == ServiceType.SCAN) ? R.string.not_connected_wifi_copy
					: R.string.not_connected_wifi_print;
			showErrorDialog(fragment, messageId);
			return;
		case ENABLED_BUT_NOT_CONNECT:
		case ENABLED_BUT_NOT_CONNECT_TO_MULTI_COPY:
			dialogMessageId = R.string.not_connect_to_ap;
			break;
		default:
			break;
		}
		showDialog(fragment, dialogMessageId);
	}

	public static void showDialog(final Fragment fragment, int messageId) {
		FragmentManager fm = fragment.getActivity().getFragmentManager();
		// The identifier string is the tag the fragment's dialog callback uses to tell this dialog
		// apart from others.
		DialogHelper.showConfirmDialogWithNegative(
				fm,
				fragment,
				fragment.getString(R.string.error),
				fragment.getString(messageId),
				fragment.getString(R.string.change),
				fragment.getString(R.string.error_cancel),
				"WIFI_STATE_SETTING_DIALOG_IDENTIFIER");
	}

	/**
	 * When already on the device SSID, this skips any dialog and calls the callback at once.
	 * Service type id "01" picks onAutoConnect and anything else picks onManualConnect.
	 */
	public static void handleAutoConnect(final Fragment fragment, WifiCallback callback, String serviceTypeId) {
		String ssid = AppBean.getInstance().getDeviceSsid();

		boolean isAutoConnect = "01".equals(serviceTypeId);
		if (isConnectedTo(ssid)) {
			if (isAutoConnect) {
				callback.onAutoConnect();
			} else {
				callback.onManualConnect();
			}
		} else {
			FragmentManager fm = fragment.getFragmentManager();
			// confirmAutoConnect acts only on this identifier, so the answer to this dialog is
			// what starts the connect task.
			DialogHelper.showConfirmDialogWithNegative(
					fm,
					fragment,
					"",
					fragment.getString(R.string.not_connected_to_multicopy),
					fragment.getString(R.string.error_retry),
					fragment.getString(R.string.connect),
					"WIFI_AUTO_CONNECT_CONFIRM_DIALOG_IDENTIFIER");
		}
	}

	/**
	 * Does nothing unless dialogIdentifier matches the auto-connect confirm dialog. Otherwise it
	 * builds a WifiConnectTask, hands it to the callback and runs it on the thread pool.
	 */
	public static void confirmAutoConnect(final Fragment fragment, final WifiCallback callback, WifiConnectTask task, String dialogIdentifier, final String serviceTypeId) {
		if ("WIFI_AUTO_CONNECT_CONFIRM_DIALOG_IDENTIFIER".equals(dialogIdentifier)) {
			WifiConnectTask connectTask = new WifiConnectTask(fragment, new WifiConnectTask.WifiConnectCallback() {
				@Override
				public void onResult(WifiOperator.ConnectResult result) {
					// The progress dialog is dismissed here only below API 29.
					if (Build.VERSION.SDK_INT < 29) {
						DialogHelper.dismissProgressDialogWithCancel(fragment.getFragmentManager());
					}
					// Exactly one outcome branch runs per result: success goes by service type as
					// in handleAutoConnect, an error goes to onFailure, and a modify error records
					// the error type and opens the error detail screen. If none of them match,
					// only the task is cleared.
					if (result.isSuccess()) {
						if ("01".equals(serviceTypeId)) {
							callback.onAutoConnect();
						} else {
							callback.onManualConnect();
						}
					} else if (result.isError()) {
						callback.onFailure();
					} else if (result.isModifyError()) {
						PrintSettings.setLastError(Constant.TalrovelErrorType.WIFI_ERR_AUTO_CANNOT_UPDATE);
						Intent intent = new Intent(fragment.getActivity(),
								TalrovelErrorDetailActivity.class);
						fragment.startActivity(intent);
						fragment.getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
					}
					// Clears the callback's task reference on every result, to match the setTask
					// call made before execution.
					callback.setTask(null);
				}
			});
			// The task is set before execution so the callback holds the running task until
			// onResult clears it.
			callback.setTask(connectTask);
			connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		}
	}

	public interface WifiCallback {
		void onAutoConnect();
		void onManualConnect();
		void onFailure();
		void setTask(WifiConnectTask task);
	}

	public static void showErrorDialog(final Fragment fragment, int messageId) {
		FragmentManager fm = fragment.getActivity().getFragmentManager();
		DialogHelper.showConfirmDialog(
				fm,
				fragment,
				fragment.getString(R.string.error),
				fragment.getString(messageId),
				fragment.getString(R.string.ok),
				"");
	}

	/**
	 * The process default network calls are used only on API 22 and below. On newer versions this
	 * returns null, and setProcessNetwork does nothing there, so bindProcessToNetwork covers API
	 * 23 and later.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Network getProcessNetwork(ConnectivityManager manager) {
		if (Build.VERSION.SDK_INT <= 22) {
			return ConnectivityManager.getProcessDefaultNetwork();
		}

		return null;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setProcessNetwork(ConnectivityManager manager, Network network) {
		if (Build.VERSION.SDK_INT <= 22) {
			ConnectivityManager.setProcessDefaultNetwork(network);
		}
	}

	/**
	 * Enables the network with disableOthers set to true, so the device prefers it over every
	 * other saved network. It then persists the change, by updateNetwork on API 26 and later or
	 * saveConfiguration below that, and finally calls reconnect.
	 */
	public static boolean enableNetwork(int networkId) {
		WifiManager wm = getWifiManager();
		boolean result = wm.enableNetwork(networkId, true);
		if (result) {
			if (Build.VERSION.SDK_INT >= 26) {
				WifiConfiguration config = null;
				WifiConfiguration[] configs = wm.getConfiguredNetworks().toArray(new WifiConfiguration[0]);
				// No break, so if several entries share the id, the last one wins.
				for (WifiConfiguration item : configs) {
					if (item.networkId == networkId) {
						config = item;
					}
				}
				// On API 26 and later the result of updateNetwork does not affect the return
				// value. Only enableNetwork and reconnect decide it.
				wm.updateNetwork(config);
			} else {
				result = wm.saveConfiguration();
			}
		}

		if (result) {
			result = wm.reconnect();
		}

		return result;
	}

	public static boolean disableNetwork(int networkId) {
		WifiManager wm = getWifiManager();
		return wm.disableNetwork(networkId);
	}

    @TargetApi(Build.VERSION_CODES.M)
    public static void bindProcessToNetwork(ConnectivityManager manager, Network network) {
		manager.bindProcessToNetwork(network);
	}

	/**
	 * Must receive the same receiver and activity that registerWifiReceiver was given.
	 */
	public static void unregisterWifiReceiver(WifiChangeReceiver wifiReceiver, Activity activity) {
		activity.unregisterReceiver(wifiReceiver);
	}

	public static void registerWifiReceiver(WifiChangeReceiver wifiReceiver, Activity activity, WifiChangeReceiver.WifiChangeListener listener) {
		// The listener is set before registration, so even the first broadcast after registering
		// finds a listener.
		wifiReceiver.setListener(listener);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		activity.registerReceiver(wifiReceiver, intentFilter);
	}

	public static boolean startScan() {
		return getWifiManager().startScan();
	}

	/**
	 * Strips every double quote from the saved SSID before an exact comparison, so ssid must be
	 * passed unquoted. Returns the first match, or null when nothing matches or the list is null.
	 */
	public static WifiConfiguration findConfiguration(String ssid) {
		WifiConfiguration findWifiConfiguration = null;
		WifiManager manager = getWifiManager();

		List<WifiConfiguration> wifiConfigurationList = manager.getConfiguredNetworks();
		if (wifiConfigurationList != null) {
			for (WifiConfiguration conf : wifiConfigurationList) {
				String configSsid = conf.SSID;
				if (configSsid != null && configSsid.replace("\"", "").equals(ssid)) {
					findWifiConfiguration = conf;
					break;
				}
			}
		}

		return findWifiConfiguration;
	}

	/**
	 * Requires an exact, case-sensitive match against getScanSsids. An empty or null ssid returns
	 * false without scanning.
	 */
	public static boolean isSsidInScanList(String ssid) {
		if (TextUtils.isEmpty(ssid)) {
			AppLog.logInfo(TAG, "isEnableSSID : list was empty.");
			return false;
		} else {
			List<String> list = getScanSsids();
			for (String scanSsid : list) {
				if (ssid.equals(scanSsid)) {
					return true;
				}
			}
		}
		
		AppLog.logInfo(TAG, "isEnableSSID : list was not empty.");
		return false;
	}

	/**
	 * Fails fast on an empty target or when Wi-Fi is off. In both cases cachedSsid is left
	 * untouched.
	 */
	public static boolean isConnectedTo(String targetSsid) {
		if (TextUtils.isEmpty(targetSsid)) {
			return false;
		}

		if (!isWifiEnabled()) {
			return false;
		}

		boolean wifiConnected = isWifiConnected();
		String ssid = getCurrentSsid();
		// Updates cachedSsid unless the current SSID is the device SSID without a finished
		// connection. That way a half-joined target does not replace the last SSID that was
		// actually shown.
		if (!ssid.equals(AppBean.getInstance().getDeviceSsid()) || wifiConnected) {
			cachedSsid = ssid;
		}

		// Reads the SSID a second time, and it must equal the target while the earlier
		// connectivity check also passed.
		return targetSsid.equals(getCurrentSsid()) && wifiConnected;
	}

	/**
	 * On API 29 and later this returns addNetworkSuggestion's 0 or -1 status instead of a network
	 * id. Below that it adds a WPA2-PSK network using CCMP only and returns its network id, or -1
	 * on failure.
	 */
	public static int connectToNetwork(String ssid, String preSharedKey) {
		int networkId = -1;

		if (Build.VERSION.SDK_INT >= 29) {
			return addNetworkSuggestion(ssid, preSharedKey);
		}

		WifiManager wm = getWifiManager();
		WifiConfiguration conf = new WifiConfiguration();
		// WifiConfiguration expects a text SSID and passphrase wrapped in double quotes, and the
		// same holds in addOpenNetwork.
		conf.SSID = "\"" + ssid + "\"";
		conf.preSharedKey = "\"" + preSharedKey + "\"";

		conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		WifiConfiguration saveNetwork = addAndSaveNetwork(wm, conf);
		if (saveNetwork != null) {
			networkId = saveNetwork.networkId;
		}

		return networkId;
	}

	/**
	 * Adds a network with no key management. On API 29 and later the empty password makes
	 * addNetworkSuggestion skip the passphrase, which gives an open suggestion.
	 */
	public static int addOpenNetwork(String ssid) {
		if (Build.VERSION.SDK_INT >= 29) {
			return addNetworkSuggestion(ssid, "");
		}

		WifiManager wm = getWifiManager();
		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + ssid + "\"";
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		WifiConfiguration saveNetwork = addAndSaveNetwork(wm, conf);
		int networkId = -1;
		if (saveNetwork != null) {
			networkId = saveNetwork.networkId;
		}
		return networkId;
	}

	/**
	 * Runs addNetwork, then saveConfiguration (below API 26 only), then updateNetwork. The first
	 * failing step's message is logged and null returned. On success the config comes back with
	 * networkId filled in.
	 */
	public static WifiConfiguration addAndSaveNetwork(WifiManager manager, WifiConfiguration config) {
		int networkId = manager.addNetwork(config);
		String message = null;

		if (networkId == -1) {
			message = "settingSSID addNetwork FAILURE.";
		} else {
			config.networkId = networkId;

			boolean saveResult = true;
			if (Build.VERSION.SDK_INT < 26) {
				saveResult = manager.saveConfiguration();
			}
			if (!saveResult) {
				message = "settingSSID saveConfiguration FAILURE.";
			} else {
				if (manager.updateNetwork(config) != -1) {
					return config;
				} else {
					message = "settingSSID updateNetwork FAILURE.";
				}
			}
		}

		AppLog.logInfo(TAG, message);

		return null;
	}

	public static WifiManager getWifiManager() {
		// Uses the application context, so the manager is not tied to whichever Activity context
		// AppBean holds.
		return (WifiManager) AppBean.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Returns the first Wi-Fi network that is up, or null. Below API 28 it checks NetworkInfo type
	 * and state. From API 28 it checks Wi-Fi transport plus the single device-wide supplicant
	 * state, so any Wi-Fi-transport network counts once the radio is ASSOCIATED or COMPLETED.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Network findConnectedNetwork(ConnectivityManager manager) {
		for(Network network : manager.getAllNetworks()) {
			NetworkInfo ni = manager.getNetworkInfo(network);

			if (Build.VERSION.SDK_INT < 28) {
				if (ni.getType() == ConnectivityManager.TYPE_WIFI && ni.getState() == NetworkInfo.State.CONNECTED) {
					return network;
				}
			} else {
				if (manager.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
	    			SupplicantState supState = getWifiManager().getConnectionInfo().getSupplicantState();
					switch (supState) {
					case ASSOCIATED:
					case COMPLETED:
						return network;
					default:
						break;
					}
				}
			}
		}

		return null;
	}

	@TargetApi(Build.VERSION_CODES.P)
	public static boolean isLocationDisabled() {
		LocationManager lm = (LocationManager) AppBean.getContext().getSystemService(Context.LOCATION_SERVICE);
		return !lm.isLocationEnabled();
	}

	/*
	 * OSバージョンごとにロケーション設定の状態取得
	 */
	public static boolean isLocationOff() {
		// LocationManager.isLocationEnabled exists only from API 28, so older versions read the
		// secure LOCATION_MODE setting instead.
		return Build.VERSION.SDK_INT < 28 ? isLocationModeOff() : isLocationDisabled();
	}

	public static boolean isLocationModeOff() {
		int mode = 0; //設定が取得できない場合はオフとみなすため、デフォルト値をオフにしておく
		try {
			mode = Settings.Secure.getInt(AppBean.getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		return mode == Settings.Secure.LOCATION_MODE_OFF;
	}

	/*
	 * ロケーション機能のパーミッション状態取得
	 */
	public static boolean hasLocationPermission() {
		PackageManager manager = AppBean.getContext().getPackageManager();
		String packageName = AppBean.getContext().getPackageName();
		int permissionResult;

		// Below API 29 either coarse or fine location is enough. From API 29 only fine location is
		// accepted.
		if (Build.VERSION.SDK_INT < 29) {
			permissionResult = PackageManager.PERMISSION_GRANTED;
			String coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
			String fine = Manifest.permission.ACCESS_FINE_LOCATION;
			//ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION  つまり
			//ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION がDENIEDならNGにしている
			int coarseLocationResult = manager.checkPermission(coarse, packageName);
			int fineLocationResult = manager.checkPermission(fine, packageName);
			if ((coarseLocationResult != permissionResult) && (fineLocationResult != permissionResult)) {
				permissionResult = PackageManager.PERMISSION_DENIED;
			}
		} else {
			permissionResult = PackageManager.PERMISSION_GRANTED;
			String fine = Manifest.permission.ACCESS_FINE_LOCATION;
			int fineLocationResult = manager.checkPermission(fine, packageName);
			//ACCESS_FINE_LOCATION
			if (fineLocationResult != permissionResult) {
				permissionResult = PackageManager.PERMISSION_DENIED;
			}
		}

		return permissionResult == PackageManager.PERMISSION_GRANTED;
	}

	/*
	 * 自社SSIDがなく他社MultiCopyがScan結果に含まれているか確認
	 */
	public static boolean hasOtherCompanyNetworkInScan() {
		List<String> ssids = getScanSsids();
		String currentSsid = AppBean.getInstance().getDeviceSsid();
		boolean found = false;
		boolean foundOtherSsid = false;
		for (String ssid : ssids){
			if (currentSsid.equals(ssid)){
				found = true;
			} else if (ssid != null && isSharpSsid(ssid)){
				foundOtherSsid = true;
			}
		}
		return !found && foundOtherSsid;
	}

	/**
	 * Case-sensitive suffix test, and ssid must not be null.
	 */
	public static boolean isSharpSsid(String ssid){
		return ssid.endsWith("_SHARP_WF");
	}

	public static WifiState getState() {
		return currentState;
	}

	/**
	 * Location problems are reported before connection problems. Null means no error was found.
	 */
	public static Constant.TalrovelErrorType getConnectionError() {
		Constant.TalrovelErrorType error = getLocationError();
		if (error != null) {
			return error;
		}

		return getConnectedError();
	}

	public static Constant.TalrovelErrorType getLocationError() {
		if (isLocationOff()) {
			return Constant.TalrovelErrorType.WIFI_ERR_LOCATION_OFF;
		}

		if (!hasLocationPermission()) {
			return Constant.TalrovelErrorType.WIFI_ERR_LOCATION_PERMISSION_OFF;
		}

		return null;
	}

	/**
	 * Checks run in order: Wi-Fi off, no usable connection, a suffix-matched SSID, then any SSID
	 * other than the device's. For example, being connected to "Home" skips the first three and
	 * returns WIFI_ERR_NOT_CONNECT_TO_711.
	 */
	public static Constant.TalrovelErrorType getConnectedError() {
		if (!isWifiEnabled()) {
			return Constant.TalrovelErrorType.WIFI_ERR_OFF;
		}

		String ssid = getCurrentSsid();
		// isSsidUnknown reads cachedSsid, not the ssid just read, so it depends on the last
		// isConnectedTo call.
		if ((ssid == null) || isSsidUnknown() || !isWifiConnected()) {
			return Constant.TalrovelErrorType.WIFI_ERR_NOT_CONNECT_AP;
		}

		if (isSharpSsid(ssid)) {
			return Constant.TalrovelErrorType.WIFI_ERR_CONNECT_TO_OTHER_COMPANY;
		}

		if (!ssid.equals(AppBean.getInstance().getDeviceSsid())) {
			return Constant.TalrovelErrorType.WIFI_ERR_NOT_CONNECT_TO_711;
		}

		return null;
	}

	@TargetApi(Build.VERSION_CODES.Q)
	public static int addNetworkSuggestion(String ssid, String password) {
		WifiNetworkSuggestion.Builder networkSuggestionBuilder = new WifiNetworkSuggestion.Builder();
		networkSuggestionBuilder.setSsid(ssid);
		if (!password.equals("")) {
			networkSuggestionBuilder.setWpa2Passphrase(password);
		}
		WifiNetworkSuggestion networkSuggestion = networkSuggestionBuilder.build();

		List<WifiNetworkSuggestion> list = new ArrayList<>();
		list.add(networkSuggestion);

		WifiManager wm = getWifiManager();
		int addRet = -1;
		// Makes at most two attempts. A duplicate result removes the old suggestion so the second
		// add can succeed, while any other error simply tries once more unchanged.
		for (int i=0; i<2; i++) {
			int retryRet = wm.addNetworkSuggestions(list);
			if (retryRet == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
				addRet = 0;
				break;
			} else if (retryRet == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE) {
				//Duplicate suggestions detected.
				//Removes previously added network suggestions and tries to add them again.
				wm.removeNetworkSuggestions(list);
			}
		}

		return addRet;
	}

	@TargetApi(Build.VERSION_CODES.Q)
	public static NetworkRequest.Builder createNetworkRequest(String ssid, String passphrase) {
		WifiNetworkSpecifier.Builder wnsBuilder = new WifiNetworkSpecifier.Builder();
		wnsBuilder.setSsid(ssid);
		if (!passphrase.equals("")) {
			wnsBuilder.setWpa2Passphrase(passphrase);
		}
		WifiNetworkSpecifier wns = wnsBuilder.build();

		NetworkRequest.Builder nrBuilder = new NetworkRequest.Builder();
		nrBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		// Removing the INTERNET capability lets a network with no internet access satisfy the
		// request.
		nrBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		nrBuilder.setNetworkSpecifier(wns);

		return nrBuilder;
	}

	/**
	 * Keeps retrying for about five seconds, with a one-second sleep in finally that runs after
	 * every attempt, including the one that returns. True only when the resolved host name equals
	 * hostName.
	 */
	public static boolean waitForHostName(String hostName) {
		long bgnTime = System.currentTimeMillis();

		while((System.currentTimeMillis() - bgnTime) <= 5*1000) {
			try {
				// Looks the name up; an unknown name throws and the wait goes on.
				InetAddress inetAddress = InetAddress.getByName(hostName);
				if (inetAddress != null) {
					String resolveHostName  = inetAddress.getHostName ();
					ByteBuffer buf = ByteBuffer.wrap(inetAddress.getAddress());
					buf.order(ByteOrder.LITTLE_ENDIAN);

					AppLog.logDebug(TAG, "hostName : " + resolveHostName  + ", inetAddress : " + WifiHelper.intToIp(buf.getInt()));

					return hostName.equals(resolveHostName);
				}
			} catch (UnknownHostException e) {
				AppLog.logDebug(TAG, "" + e);
			} finally {
				SystemClock.sleep(1000);
			}
		}

		return false;
	}
}
