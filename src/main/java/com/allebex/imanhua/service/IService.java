package com.allebex.imanhua.service;

import com.allebex.imanhua.models.DownloadInfoItem;

import java.util.ArrayList;

/**
 * Download queries and controls. A cid selects one comic, and the forms without arguments cover
 * every download.
 */
public interface IService {

	/**
	 * 获取下载任务范组
	 * @return ArrayList<DownloadInfoItem>
	 */
	public ArrayList<DownloadInfoItem> getDownloadInfoGroups();
	
	/**
	 * 获取所有下载任务子项
	 */
	public ArrayList<DownloadInfoItem> getDownloadInfoItems();
	
	/**
	 * 获取相应漫画下载任务子项
	 * @param cid
	 */
	public ArrayList<DownloadInfoItem> getDownloadInfoItems(int cid);
	
	/**
	 * 暂停所有下载任务
	 */
	public void pause();
	
	/**
	 * 暂停指定ID下载
	 * @param cid
	 */
	public void pause(int cid);
	
	/**
	 * 开始所有下载任务
	 */
	public void start();
	
	/**
	 * 开始指定ID下载
	 * @param cid
	 */
	public void start(int cid);
	
	/**
	 * 通知对应ID下载完成
	 * @param cid
	 */
	public void notify(int cid);
	
}
