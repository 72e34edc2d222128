/*
 * Reads and writes the system screen-brightness settings, and applies a brightness to the hosting
 * Activity's window only. The getters return fixed fallbacks (mode 0, brightness 255) when a read
 * throws. The setters only print failures and do not throw. getLocalIpAddress walks the device's
 * network interfaces and returns the first non-loopback address.
 */
package com.allebex.imanhua.tools;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SystemManager {

	/**
	 * setScreenBrightness casts this to Activity, so it must be an Activity for that call. The
	 * other methods accept any Context.
	 */
	private Context mContext;

	public SystemManager(Context ctx) {
		mContext = ctx;
	}

	public int getScreenMode() {
		// Stays 0 when the setting can't be read; Settings uses 0 for manual brightness mode.
		int screenMode = 0;
		try {
			screenMode = Settings.System.getInt(mContext.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Exception e) {
		}
		return screenMode;
	}

	public int getScreenBrightness() {
		// The fallback 255 is the top of the 0–255 range that setScreenBrightness expects.
		int screenBrightness = 255;
		try {
			screenBrightness = Settings.System.getInt(
					mContext.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
		}
		return screenBrightness;
	}

	public void setScreenMode(int mode) {
		try {
			// Writing system settings needs the WRITE_SETTINGS permission. Without it the
			// exception is only printed and the mode stays unchanged.
			Settings.System.putInt(mContext.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveScreenBrightness(int brightness) {
		try {
			Settings.System.putInt(mContext.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, brightness);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setScreenBrightness(int brightness) {
		Window window = ((Activity) mContext).getWindow();
		WindowManager.LayoutParams layoutParams = window
				.getAttributes();
		// Maps 0–255 onto the window's 0.0–1.0 scale; for example 128 becomes about 0.502. Only
		// this window changes, and the stored system value does not.
		layoutParams.screenBrightness = brightness / 255.0F;
		window.setAttributes(layoutParams);
	}
	
	public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = 
                		intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The first non-loopback address in enumeration order wins, and it may be IPv4
                    // or IPv6. The method returns null when there is none or when listing fails.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("WifiPreference IpAddress", ex.toString());
        }
        return null;
    }
}
