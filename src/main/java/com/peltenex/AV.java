/*
 * Base activity for screens that follow Wi-Fi changes: a subclass's onCreate(Bundle) must call
 * onCreate(Bundle, int), which sets the layout and registers the receiver returned by
 * getWifiMonitor() for connectivity and Wi-Fi-state broadcasts. onDestroy unregisters what
 * getWifiMonitor() returns, so that method has to hand back the same object each time. WiFiMonitor
 * turns the platform Wi-Fi states and the Wi-Fi network's NetworkInfo state into its own int
 * constants and passes them to a single listener. The startActivity overloads accept an Intent, an
 * activity Class or an action String.
 */
package com.peltenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class AV extends FragmentActivity {

	/**
	 * Holds the receiver for subclasses, which can cache it here so both register and unregister
	 * see one instance.
	 */
	protected WiFiMonitor wiFiMonitor;
	
	/**
	 * This is an overload, not an override of onCreate(Bundle), so the framework never calls it;
	 * the subclass passes its layout resource here.
	 */
	public void onCreate(Bundle savedInstanceState, int resLayout) {
		super.onCreate(savedInstanceState);
		
		setContentView(resLayout);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// Registration happens on every creation, so each created activity owns one registration
		// that onDestroy must undo.
		registerReceiver(getWifiMonitor(), intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering an object that was never registered throws, which is why getWifiMonitor()
		// must return the instance registered in onCreate.
		unregisterReceiver(getWifiMonitor());	
		super.onDestroy();
	}

	/**
	 * Called once in onCreate and once in onDestroy; implementations should create the monitor
	 * lazily and return the cached object.
	 */
	protected abstract WiFiMonitor getWifiMonitor();
	
	protected String getCurrentAppVersion() {
		
		// Fallback returned when the package lookup throws NameNotFoundException.
		String version = "0.0.0";
		
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) { }
		
		return version;
	}
	
	/**
	 * Overload taking any object; objToIntent decides which kind of Intent is built.
	 */
	protected void startActivity(Object intendObj) {
		startActivity(objToIntent(intendObj));
	}
	
	protected void startActivityForResult(Object intendObj, int requestCode) {
		startActivityForResult(objToIntent(intendObj), requestCode);
	}
	
	/**
	 * An Intent is passed through unchanged, a Class becomes an explicit intent bound to the
	 * application context, and a String becomes an action intent such as the Wi-Fi settings
	 * action. Any other type, including null, leaves the result null.
	 */
	private Intent objToIntent(Object intendObj) {
		Intent intent = null;
		
		if (intendObj instanceof Intent) {
			intent = (Intent)intendObj;
		}
		else if (intendObj instanceof Class<?>) {
			intent = new Intent(getApplicationContext(), (Class<?>)intendObj);
		}
		else if (intendObj instanceof String) {
			intent = new Intent((String)intendObj);
		}
		
		return intent;
	}
	
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// □ WiFiMonitor Class
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static class WiFiMonitor extends BroadcastReceiver {

		/**
		 * Both managers are looked up once in the constructor and reused for every broadcast.
		 */
		private WifiManager wifiManager				= null;
		private ConnectivityManager connectivityManager	= null;
		
		public WiFiMonitor(Context context) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			connectivityManager	= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// WiFi || Network 상태
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		public static final int WIFI_STATE_DISABLED		= 0;
		public static final int WIFI_STATE_DISABLING	= 1;
		public static final int WIFI_STATE_ENABLED		= 2;
		public static final int WIFI_STATE_ENABLING		= 3;
		public static final int WIFI_STATE_UNKNOWN		= 4;
		/**
		 * Network values start at 5 so they never overlap the Wi-Fi values 0 to 4, letting the
		 * listener switch on one int.
		 */
		public static final int NETWORK_STATE_CONNECTED		= 5;
		public static final int NETWORK_STATE_CONNECTING	= 6;
		public static final int NETWORK_STATE_DISCONNECTED	= 7;
		public static final int NETWORK_STATE_DISCONNECTING	= 8;
		public static final int NETWORK_STATE_SUSPENDED		= 9;
		public static final int NETWORK_STATE_UNKNOWN		= 10;
		
		public static interface OnChangeNetworkStatusListener {
			// type is one of the WIFI_STATE_* / NETWORK_STATE_* constants
			void onChanged(int type);  
		}
		
		/**
		 * Only one listener is kept; setting a new one replaces the old, and null silences
		 * delivery.
		 */
		private OnChangeNetworkStatusListener onChangeNetworkStatusListener = null;
		
		public void setOnChangeNetworkStatusListener(OnChangeNetworkStatusListener onChangeNetworkStatusListener) {
			this.onChangeNetworkStatusListener = onChangeNetworkStatusListener;
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// 와이파이 스테이트 체인지
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		@Override
	    public void onReceive(Context context, Intent intent) {
			
			// With no listener, broadcasts are dropped without reading any state.
			if (onChangeNetworkStatusListener == null) {
				return;
			}
			
			String strAction = intent.getAction();
			
			// 와이파이 바뀜
			if (strAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				
				// The state is read from WifiManager when the broadcast is handled, not from the
				// intent extras, so the reported value is the current one.
				switch (wifiManager.getWifiState()) {
					
					case WifiManager.WIFI_STATE_DISABLED:
						onChangeNetworkStatusListener.onChanged(WIFI_STATE_DISABLED);
						break;
						
					case WifiManager.WIFI_STATE_DISABLING:
						onChangeNetworkStatusListener.onChanged(WIFI_STATE_DISABLING);
						break;
						
					case WifiManager.WIFI_STATE_ENABLED:
						onChangeNetworkStatusListener.onChanged(WIFI_STATE_ENABLED);
						break;
						
					case WifiManager.WIFI_STATE_ENABLING:
						onChangeNetworkStatusListener.onChanged(WIFI_STATE_ENABLING);
						break;
						
					case WifiManager.WIFI_STATE_UNKNOWN:
						onChangeNetworkStatusListener.onChanged(WIFI_STATE_UNKNOWN);
						break;
				}
			}
			
			// 네트워크에 변화 생김
			else if (strAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				
				// Only the Wi-Fi network is inspected, whichever network the connectivity
				// broadcast was about; a null or unavailable result reports nothing.
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
				if(networkInfo != null && networkInfo.isAvailable()) {
					
					NetworkInfo.State state = networkInfo.getState();
					
					// Each NetworkInfo.State maps one-to-one onto a NETWORK_STATE_* constant.
					switch (state) {
					case CONNECTED:
						onChangeNetworkStatusListener.onChanged(NETWORK_STATE_CONNECTED);
						break;
					case CONNECTING:
						onChangeNetworkStatusListener.onChanged(NETWORK_STATE_CONNECTING);
						break;
					case DISCONNECTED:
						onChangeNetworkStatusListener.onChanged(NETWORK_STATE_DISCONNECTED);
						break;
					case DISCONNECTING:
						onChangeNetworkStatusListener.onChanged(NETWORK_STATE_DISCONNECTING);
						break;
					case SUSPENDED:
						onChangeNetworkStatusListener.onChanged(NETWORK_STATE_SUSPENDED);
						break;
					case UNKNOWN:
						onChangeNetworkStatusListener.onChanged(NETWORK_STATE_UNKNOWN);
						break;
					}
				}
			}
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
}
