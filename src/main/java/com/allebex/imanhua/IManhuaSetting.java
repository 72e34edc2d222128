/*
 * Keeps nine user settings in memory and mirrors them to the SharedPreferences file named by
 * Constants.IMANHUA_SETTING. The constructor loads every stored value and falls back to defaults;
 * IManhuaApplication creates the shared instance at startup. storeSetting and setting write all
 * nine values in one commit. Some single setters also commit their own key, but setUpdateNotice,
 * setExitNotice, setAutoPicQuality and setVolumeKey change memory only, so their values are lost
 * on restart unless a bulk write follows.
 */
package com.allebex.imanhua;

import android.content.Context;
import android.content.SharedPreferences;

public class IManhuaSetting {
	
	/**
	 * These are the preference keys. Renaming one leaves the value saved under the old key unread,
	 * so the setting falls back to its default.
	 */
	private static final String SETTING_UPDATENOTICE = "updateNotice";
	private static final String SETTING_EXITNOTICE = "exitNotice";
	private static final String SETTING_MOBNETWORKREAD = "mobNetworkRead";
	private static final String SETTING_MOBNETWORKDOWNLOAD = "mobNetworkDownload";
	private static final String SETTING_AUTOPICQUALITY = "autoPicQuality";
	private static final String SETTING_SETTINGREAD = "settingRead";
	private static final String SETTING_DTTOENLARGE = "dtToEnlarge";
	private static final String SETTING_VOLUMEKEY = "volumeKey";
	private static final String SETTING_ADVSHOWPAGE = "advShowPage";
	
	/**
	 * These defaults apply before init and when a key is absent. init passes the same values as
	 * fallbacks, so the two lists must change together.
	 */
	private boolean updateNotice = true;
	private boolean exitNotice = true;
	private boolean mobNetworkRead = false;
	private boolean mobNetworkDownload = false;
	private boolean autoPicQuality = false;
	/**
	 * The reading mode is kept as a string whose default is "portrait"; no other value is checked
	 * here.
	 */
	private String settingRead = "portrait";
	private boolean dtToEnlarge = true;
	private boolean volumeKey = true;
	private boolean advShowPage = true;
	
	/**
	 * With a null context, init keeps the defaults. The write methods use this context without
	 * checking it, so it must be set before any write, for example through setmContext.
	 */
	private Context mContext;
	
	public IManhuaSetting(Context context){
		mContext = context;
		init();
	}
	
	/**
	 * Opens the file in MODE_PRIVATE and reads each key with its fallback. On a fresh install, for
	 * example, updateNotice is true and mobNetworkRead is false.
	 */
	private void init(){
		if(mContext != null){
			SharedPreferences sp = mContext.getSharedPreferences(Constants.IMANHUA_SETTING,Context.MODE_PRIVATE);
			updateNotice = sp.getBoolean(SETTING_UPDATENOTICE, true);
			exitNotice = sp.getBoolean(SETTING_EXITNOTICE, true);
			mobNetworkRead = sp.getBoolean(SETTING_MOBNETWORKREAD, false);
			mobNetworkDownload = sp.getBoolean(SETTING_MOBNETWORKDOWNLOAD, false);
			autoPicQuality = sp.getBoolean(SETTING_AUTOPICQUALITY, false);
			settingRead = sp.getString(SETTING_SETTINGREAD, "portrait");
			dtToEnlarge = sp.getBoolean(SETTING_DTTOENLARGE, true);
			volumeKey = sp.getBoolean(SETTING_VOLUMEKEY, true);
			advShowPage = sp.getBoolean(SETTING_ADVSHOWPAGE, true);
		}
	}
	
	/**
	 * Sets all nine fields, then writes them through one editor and one commit, so the file
	 * receives every value together. commit writes synchronously, and its boolean result is
	 * ignored.
	 */
	public void storeSetting(boolean updateNotice,
			boolean exitNotice,
			boolean mobNetworkRead,
			boolean mobNetworkDownload,
			boolean autoPicQuality,
			String settingRead,
			boolean dtToEnlarge,
			boolean volumeKey,
			boolean advShowPage){
		this.updateNotice = updateNotice;
		this.exitNotice = exitNotice;
		this.mobNetworkRead = mobNetworkRead;
		this.mobNetworkDownload = mobNetworkDownload;
		this.autoPicQuality = autoPicQuality;
		this.settingRead = settingRead;
		this.dtToEnlarge = dtToEnlarge;
		this.volumeKey = volumeKey;
		this.advShowPage = advShowPage;
		SharedPreferences sp = mContext.getSharedPreferences(Constants.IMANHUA_SETTING,Context.MODE_PRIVATE);
		sp.edit()
		.putBoolean(SETTING_UPDATENOTICE, updateNotice)
		.putBoolean(SETTING_EXITNOTICE, exitNotice)
		.putBoolean(SETTING_MOBNETWORKREAD, mobNetworkRead)
		.putBoolean(SETTING_MOBNETWORKDOWNLOAD, mobNetworkDownload)
		.putBoolean(SETTING_AUTOPICQUALITY, autoPicQuality)
		.putString(SETTING_SETTINGREAD, settingRead)
		.putBoolean(SETTING_DTTOENLARGE, dtToEnlarge)
		.putBoolean(SETTING_VOLUMEKEY, volumeKey)
		.putBoolean(SETTING_ADVSHOWPAGE, advShowPage)
		.commit();
	}
	
	/**
	 * Performs the same steps as storeSetting, field for field and key for key. A change to either
	 * method must be copied to the other to keep them identical.
	 */
	public void setting(boolean updateNotice,
			boolean exitNotice,
			boolean mobNetworkRead,
			boolean mobNetworkDownload,
			boolean autoPicQuality,
			String settingRead,
			boolean dtToEnlarge,
			boolean volumeKey,
			boolean advShowPage){
		this.updateNotice = updateNotice;
		this.exitNotice = exitNotice;
		this.mobNetworkRead = mobNetworkRead;
		this.mobNetworkDownload = mobNetworkDownload;
		this.autoPicQuality = autoPicQuality;
		this.settingRead = settingRead;
		this.dtToEnlarge = dtToEnlarge;
		this.volumeKey = volumeKey;
		this.advShowPage = advShowPage;
		SharedPreferences sp = mContext.getSharedPreferences(Constants.IMANHUA_SETTING,Context.MODE_PRIVATE);
		sp.edit()
		.putBoolean(SETTING_UPDATENOTICE, updateNotice)
		.putBoolean(SETTING_EXITNOTICE, exitNotice)
		.putBoolean(SETTING_MOBNETWORKREAD, mobNetworkRead)
		.putBoolean(SETTING_MOBNETWORKDOWNLOAD, mobNetworkDownload)
		.putBoolean(SETTING_AUTOPICQUALITY, autoPicQuality)
		.putString(SETTING_SETTINGREAD, settingRead)
		.putBoolean(SETTING_DTTOENLARGE, dtToEnlarge)
		.putBoolean(SETTING_VOLUMEKEY, volumeKey)
		.putBoolean(SETTING_ADVSHOWPAGE, advShowPage)
		.commit();
	}
	
	public Context getmContext() {
		return mContext;
	}

	/**
	 * Later writes use the new context, but values already loaded are not read again.
	 */
	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public boolean isUpdateNotice() {
		return updateNotice;
	}

	/**
	 * Memory only; the value is not written to preferences.
	 */
	public void setUpdateNotice(boolean updateNotice) {
		this.updateNotice = updateNotice;
	}

	public boolean isExitNotice() {
		return exitNotice;
	}

	public void setExitNotice(boolean exitNotice) {
		this.exitNotice = exitNotice;
	}

	public boolean isMobNetworkRead() {
		return mobNetworkRead;
	}

	/**
	 * Commits only this key and leaves the other stored values as they are.
	 */
	public void setMobNetworkRead(boolean mobNetworkRead) {
		this.mobNetworkRead = mobNetworkRead;
		
		SharedPreferences sp = mContext.getSharedPreferences(Constants.IMANHUA_SETTING,Context.MODE_PRIVATE);
		sp.edit()
		.putBoolean(SETTING_MOBNETWORKREAD, mobNetworkRead)
		.commit();
	}

	public boolean isMobNetworkDownload() {
		return mobNetworkDownload;
	}

	public void setMobNetworkDownload(boolean mobNetworkDownload) {
		this.mobNetworkDownload = mobNetworkDownload;
		
		SharedPreferences sp = mContext.getSharedPreferences(Constants.IMANHUA_SETTING,Context.MODE_PRIVATE);
		sp.edit()
		.putBoolean(SETTING_MOBNETWORKDOWNLOAD, mobNetworkDownload)
		.commit();
	}

	public boolean isAutoPicQuality() {
		return autoPicQuality;
	}

	/**
	 * Memory only, like setUpdateNotice and setExitNotice.
	 */
	public void setAutoPicQuality(boolean autoPicQuality) {
		this.autoPicQuality = autoPicQuality;
	}

	public String getSettingRead() {
		return settingRead;
	}

	/**
	 * Commits only this key; the string is stored without checking its value.
	 */
	public void setSettingRead(String settingRead) {
		this.settingRead = settingRead;
		
		SharedPreferences sp = mContext.getSharedPreferences(Constants.IMANHUA_SETTING,Context.MODE_PRIVATE);
		sp.edit()
		.putString(SETTING_SETTINGREAD, settingRead)
		.commit();
	}

	public boolean isDtToEnlarge() {
		return dtToEnlarge;
	}

	public void setDtToEnlarge(boolean dtToEnlarge) {
		this.dtToEnlarge = dtToEnlarge;
		
		SharedPreferences sp = mContext.getSharedPreferences(Constants.IMANHUA_SETTING,Context.MODE_PRIVATE);
		sp.edit()
		.putBoolean(SETTING_DTTOENLARGE, dtToEnlarge)
		.commit();
	}

	public boolean isVolumeKey() {
		return volumeKey;
	}

	/**
	 * Memory only; the value reverts to the stored one on the next load unless a bulk write saves
	 * it.
	 */
	public void setVolumeKey(boolean volumeKey) {
		this.volumeKey = volumeKey;
	}

	public boolean isAdvShowPage() {
		return advShowPage;
	}

	public void setAdvShowPage(boolean advShowPage) {
		this.advShowPage = advShowPage;
		
		SharedPreferences sp = mContext.getSharedPreferences(Constants.IMANHUA_SETTING,Context.MODE_PRIVATE);
		sp.edit()
		.putBoolean(SETTING_ADVSHOWPAGE, advShowPage)
		.commit();
	}
	
}
