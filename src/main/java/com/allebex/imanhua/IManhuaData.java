/*
 * Process-wide holders for screen data: slider and cartoon lists for the recommended, popular,
 * original and recent sections, plus read records and the collection list. All are public, static,
 * mutable and unsynchronised, so callers share and change them directly.
 */
package com.allebex.imanhua;

import com.allebex.imanhua.models.CartoonItem;
import com.allebex.imanhua.models.ReadItem;
import com.allebex.imanhua.models.SliderItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class IManhuaData {
	//推荐
	public static List<SliderItem> mRecommendSliders = new ArrayList<SliderItem>();
	public static List<SliderItem> mPopularSliders = new ArrayList<SliderItem>();
	public static List<SliderItem> mOriginalSliders = new ArrayList<SliderItem>();
	
	public static List<CartoonItem> mHomeRecommendList = new ArrayList<CartoonItem>();
	public static List<CartoonItem> mHomePopularList = new ArrayList<CartoonItem>();
	public static List<CartoonItem> mHomeOriginalList = new ArrayList<CartoonItem>();
	public static List<CartoonItem> mHomeRecentList = new ArrayList<CartoonItem>();
	//阅读记录
	public static LinkedList<ReadItem> readItems = new LinkedList<ReadItem>();
	//收藏列表
	public static List<ReadItem> mCollects = new LinkedList<ReadItem>();
}
