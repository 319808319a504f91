/*
 * Intro screen that shows the app version, fades a ViewSwitcher from its first child to its
 * second, and then lets a button open the viewer. When the switcher's own fade-in ends it calls
 * showNext; the child in-animation's start refreshes the connection indicators and its end
 * installs the button's click handler. A click opens AVViewer for a result when the phone is
 * joined to an access point whose BSSID contains ACCESS_MAC_ADDRESS, or the Wi-Fi settings screen
 * otherwise. The WiFiMonitor listener refreshes the indicators again on NETWORK_STATE_CONNECTED,
 * and a RESULT_OK from the viewer shows a busy dialog.
 */
package com.peltenex;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.peltenex.util.Logger;
import com.peltenex.widget.DFSystemBusy;

public class AVIntro extends AV {

	/**
	 * Used both when launching AVViewer and when matching its result.
	 */
	public static final int REQ_CODE = 0;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate sets the layout and registers the monitor from getWifiMonitor() before
		// the views below are looked up.
		super.onCreate(savedInstanceState, R.layout.av_intro);

		introSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);

		connWifi = (ImageButton) findViewById(R.id.connWifi);
		notiWifi = (ImageView) findViewById(R.id.notiWifi);

		((TextView) findViewById(R.id.version)).setText("Ver " + getCurrentAppVersion());

		// setup ViewSwitcher
		Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		// The listener is attached only if the animation loaded; a null animation is still passed
		// to the switcher below.
		if (inAnimation != null) {
			inAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {	
					// Moving to the next child is what plays layoutAnimation and so triggers the
					// indicator refresh and the click handler setup.
					introSwitcher.showNext();
				}
			});
		}

		introSwitcher.setAnimation(inAnimation);
		introSwitcher.setAnimateFirstView(true);

		// A second instance of the same fade resource, so its listener is separate from the one
		// above.
		final Animation layoutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		if (layoutAnimation != null) {
			layoutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

					// Both views show selected only when the access-point check passes.
					boolean isConnectedAP = isConnectedAP();
					connWifi.setSelected(isConnectedAP);
					notiWifi.setSelected(isConnectedAP);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The click handler is installed only after the fade-in ends, so clicks before
					// that do nothing.
					if (connWifi != null) {
						connWifi.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								// The check is repeated at click time because the connection may
								// have changed since the indicators were set.
								if (isConnectedAP()) {
									startActivityForResult(AVViewer.class, REQ_CODE);
								}
								else {
									startActivity(Settings.ACTION_WIFI_SETTINGS);
								}
							}
						});
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) { }
			});
		}

		introSwitcher.setInAnimation(layoutAnimation);
		introSwitcher.setOutAnimation(this, R.anim.fade_out);
	}

	private ViewSwitcher introSwitcher;
	private ImageButton connWifi;
	private ImageView notiWifi;






	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.s(">>> onActivityResult [" + resultCode + "] [" + requestCode +"]");

		// Only a RESULT_OK coming back for REQ_CODE shows the dialog; other results are just
		// logged.
		if (resultCode == RESULT_OK && requestCode == REQ_CODE) {				

			DFSystemBusy dialog = DFSystemBusy.newInstance();
			dialog.showAllowingStateLoss(getSupportFragmentManager());
		}
	}

	
	
	/**
	 * A BSSID counts as the expected access point when it contains this text anywhere.
	 */
	private static final String ACCESS_MAC_ADDRESS = "1C:4A:F7";

	/**
	 * True only when Wi-Fi is enabled, connection info is available, and its BSSID passes
	 * isVaildMACAddress.
	 */
	private boolean isConnectedAP() {

		boolean isConnectedAP = false;
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null && wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null && isVaildMACAddress(wifiInfo.getBSSID())) {
				isConnectedAP = true;
			}
		}

		return isConnectedAP;
	}
	
	private boolean isVaildMACAddress(String macAddress) {
		// Uppercasing lets a lowercase BSSID match; a null BSSID, as when not joined to any
		// network, gives false.
		return (macAddress != null && macAddress.toUpperCase().contains(ACCESS_MAC_ADDRESS));
	}

	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected WiFiMonitor getWifiMonitor() {
		
		// Created once with the application context and cached in the base field, so onCreate and
		// onDestroy handle the same receiver.
		if (wiFiMonitor == null) {
			wiFiMonitor = new WiFiMonitor(getApplicationContext());	
			wiFiMonitor.setOnChangeNetworkStatusListener(new WiFiMonitor.OnChangeNetworkStatusListener() {
				@Override
				public void onChanged(int type) {
					
					switch (type) {
					
					case WiFiMonitor.WIFI_STATE_DISABLED:
						Logger.s(">>> WIFI_STATE_DISABLED!");
						break;
						
					case WiFiMonitor.WIFI_STATE_DISABLING:
						Logger.s(">>> WIFI_STATE_DISABLING!");
						break;
						
					case WiFiMonitor.WIFI_STATE_ENABLED:
						Logger.s(">>> WIFI_STATE_ENABLED!");
						break;
						
					case WiFiMonitor.WIFI_STATE_ENABLING:
						Logger.s(">>> WIFI_STATE_ENABLING!");
						break;
						
					case WiFiMonitor.WIFI_STATE_UNKNOWN:
						Logger.s(">>> WIFI_STATE_UNKNOWN!");
						break;
					
					// Only this state changes the screen; the braces scope the local variable, and
					// every other state is only logged.
					case WiFiMonitor.NETWORK_STATE_CONNECTED: {
						Logger.s(">>> NETWORK_STATE_CONNECTED!");
						boolean isConnectedAP = isConnectedAP();
						connWifi.setSelected(isConnectedAP);
						notiWifi.setSelected(isConnectedAP);
						break;
					}
						
					case WiFiMonitor.NETWORK_STATE_CONNECTING:
						Logger.s(">>> NETWORK_STATE_CONNECTING!");
						break;
						
					case WiFiMonitor.NETWORK_STATE_DISCONNECTED:
						Logger.s(">>> NETWORK_STATE_DISCONNECTED!");
						break;
						
					case WiFiMonitor.NETWORK_STATE_DISCONNECTING:
						Logger.s(">>> NETWORK_STATE_DISCONNECTING!");
						break;
						
					case WiFiMonitor.NETWORK_STATE_SUSPENDED:
						Logger.s(">>> NETWORK_STATE_SUSPENDED!");
						break;
						
					case WiFiMonitor.NETWORK_STATE_UNKNOWN:
						Logger.s(">>> NETWORK_STATE_UNKNOWN!");
						break;
					}
				}
			});
		}		
		return wiFiMonitor;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
