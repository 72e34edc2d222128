/*
 * Hosts four tab fragments in a ViewPager, with a row of four text tabs and a sliding cursor image
 * beneath them. A tab click only moves the pager. onPageSelected then recolors the tabs through
 * setChecked, animates the cursor toward the chosen tab's left edge and marks that fragment
 * visible. The inner adapter attaches each fragment to the FragmentManager on first use and gives
 * the fragment's own view to the pager. onCreate must read the screen size before init, because
 * the tab width and cursor margin are derived from mScreenWidth.
 */
package com.allebex.imanhua.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allebex.imanhua.R;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends FragmentActivity implements View.OnClickListener {
	
	/**
	 * Static, so each onCreate overwrites it and any class can read it without an instance; it
	 * holds the pixel size of the default display.
	 */
	public static int mScreenWidth;
	public static int mScreenHeight;
	
	/**
	 * Name passed to the analytics page start and end calls in onResume and onPause.
	 */
	private final String mPageName = "HomeActivity";
	/**
	 * Filled once in init, in TAB_ order; the adapter and onPageSelected index it by page
	 * position.
	 */
	private List<Fragment> mFragmentsList = new ArrayList<Fragment>();
	
	private static final int TAB_COUNT = 4;
	public static final int TAB_RECOMMEND = 0;
	public static final int TAB_POPULAR = 1;
	public static final int TAB_ORIGINAL = 2;
	public static final int TAB_RECENT = 3;
	
	/**
     * Tab 页面数据选项卡，采用TextView控件来加载 
     */
	private TextView mTabHomeRecommend;
	private TextView mTabHomePopular;
	private TextView mTabHomeOriginal;
	private TextView mTabHomeRecent;
	private ImageView mCursor;
	/**
	 * Width of one tab column: the screen width minus three separator pixels, split four ways.
	 */
	private int mTabColumnWidth = 0;
	
	/**
	 * 当前选中选项卡的左外边距距离
	 */
	private int mCurrentCheckedRadioLeft;
	private HomeTabFragmentAdapter mTabAdapter;
	private ViewPager vPager;
	private int cursorWidth = 0;// 游标宽度 
	/**
	 * Left edge of the tab just selected, used as the target of the cursor animation.
	 */
	private int offset = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_home_activity);
		
		//设置友盟统计
		MobclickAgent.openActivityDurationTrack(false);
        
        //获取手机的分辨率参数
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        mScreenWidth = metric.widthPixels;
        mScreenHeight = metric.heightPixels;
		
		findViewById();
		init();
		setListener();
	}
	
	protected void findViewById() {
		 mTabHomeRecommend = (TextView) findViewById(R.id.tab_home_recommend);
		 mTabHomePopular = (TextView) findViewById(R.id.tab_home_popular);
		 mTabHomeOriginal = (TextView) findViewById(R.id.tab_home_original);
		 mTabHomeRecent = (TextView) findViewById(R.id.tab_home_recent);
		 
		 mCursor = (ImageView) findViewById(R.id.cursor);
		 vPager = (ViewPager) findViewById(R.id.vPager);
	}
	
	protected void init() {
		//为选项卡设置监听动作
	 	mTabHomeRecommend.setOnClickListener(this);
	 	mTabHomePopular.setOnClickListener(this);
	 	mTabHomeOriginal.setOnClickListener(this);
	 	mTabHomeRecent.setOnClickListener(this);
		
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Measuring with UNSPECIFIED specs gives the image's natural width before any layout pass
		// has run.
		mCursor.measure(w, h);
		cursorWidth = mCursor.getMeasuredWidth();
		// Integer division: a 1080-pixel screen gives (1080 - 3) / 4 = 269.
		mTabColumnWidth = (mScreenWidth - 3)/TAB_COUNT;//4个选项卡(其中有3个间隔) 
		// Margin that centres the cursor under the first column; with a 60-pixel cursor, (269 -
		// 60) / 2 = 104.
		int paddingLeft = (mTabColumnWidth - cursorWidth)/2; 
		
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(paddingLeft, 0, 0, 0);
		layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mCursor.setLayoutParams(layout);
        
        HomeRecommendsFragment homeRecommendsFragment = HomeRecommendsFragment.newInstance(this);
        HomePopularsFragment homePopularsFragment = HomePopularsFragment.newInstance(this);
        HomeOriginalsFragment homeOriginalsFragment = HomeOriginalsFragment.newInstance(this);
        HomeRecentsFragment homeRecentsFragment = HomeRecentsFragment.newInstance(this);
        
        // The list order must match the TAB_ constants, which onClick and onPageSelected use as
        // page indices.
        mFragmentsList.add(homeRecommendsFragment);
        mFragmentsList.add(homePopularsFragment);
        mFragmentsList.add(homeOriginalsFragment);
        mFragmentsList.add(homeRecentsFragment);
        
        // 给ViewPager设置适配器   
        mTabAdapter = new HomeTabFragmentAdapter(getSupportFragmentManager(),this);
        vPager.setAdapter(mTabAdapter);
        // 设置viewpager保留界面不重新加载的页面数量  
        vPager.setOffscreenPageLimit(1);
        
        // Colors the first tab directly, because the page listener is not attached until
        // setListener runs after init, so page 0 gets no onPageSelected.
        setChecked(TAB_RECOMMEND);
	}
	
	private void setListener() {
		// viewpager监听事件  
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {  
				@Override
				public void onPageScrollStateChanged(int arg0) {  
					
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
				@Override
				public void onPageSelected(int id) {
					switch (id) {
						case TAB_RECOMMEND:
							setChecked(TAB_RECOMMEND);
							// getLeft is relative to the tab's parent. A page index outside 0 to 3
							// matches no case and leaves offset at its previous value.
							offset = mTabHomeRecommend.getLeft();
							break;
						case TAB_POPULAR:
							setChecked(TAB_POPULAR);
							offset = mTabHomePopular.getLeft();
							break;
						case TAB_ORIGINAL:
							setChecked(TAB_ORIGINAL);
							offset = mTabHomeOriginal.getLeft();
							break;
						case TAB_RECENT:
							setChecked(TAB_RECENT);
							offset = mTabHomeRecent.getLeft();
							break;
					}
					//显示游标动画
					try {
						// The x values are offsets from the cursor's laid-out position, which
						// already includes the paddingLeft margin, not absolute coordinates. The
						// move runs from the previously selected tab's left edge to the new one,
						// and mCurrentCheckedRadioLeft starts at 0 for the first page.
						TranslateAnimation translateAnimation = new TranslateAnimation(mCurrentCheckedRadioLeft,offset,0, 0);
						translateAnimation.setInterpolator(new LinearInterpolator());
						translateAnimation.setDuration(100);
						// An animation does not move the view's layout, so without fillAfter the
						// cursor would jump back to its laid-out spot once the 100 ms run ends.
						translateAnimation.setFillAfter(true);
						mCursor.startAnimation(translateAnimation);
						mCurrentCheckedRadioLeft = offset;
					}catch (Exception e) {
						e.printStackTrace();
					}
					//执行操作
					Fragment fragment = mFragmentsList.get(id);
					// Tells the newly selected fragment that it is now visible to the user.
					fragment.setUserVisibleHint(true);
				}  
		});  
		
	}
	
	/**
	 * A PagerAdapter whose page keys are the fragment views themselves, compared by identity in
	 * isViewFromObject.
	 */
	class HomeTabFragmentAdapter extends PagerAdapter {
		 private FragmentManager mFragmentManager;  
		 private Context mContext;
	    
		 public HomeTabFragmentAdapter(FragmentManager fm, Context context) {
			mContext = context;  
			mFragmentManager = fm;  
		}

		@Override  
		public void destroyItem(ViewGroup container, int position, Object object) {  
			// Only detaches the view from the pager. The fragment stays added to the
			// FragmentManager, so instantiateItem later skips the transaction and adds the same
			// view again.
			container.removeView(mFragmentsList.get(position).getView());  
		}
		
		@Override  
		public Object instantiateItem(ViewGroup container, int position) {  
			Fragment fragment = mFragmentsList.get(position);  
			if(!fragment.isAdded()){  
				FragmentTransaction ft = mFragmentManager.beginTransaction();  
				// The fragment is added without a container id, so the FragmentManager gives its
				// view no parent, and the view is placed into the pager by hand below.
				ft.add(fragment, fragment.getClass().getSimpleName());  
				ft.commit();
				/** 
				 * 在用FragmentTransaction.commit()方法提交FragmentTransaction对象后 
				 * 会在进程的主线程中，用异步的方式来执行。  
				 * 如果想要立即执行这个等待中的操作，就要调用这个方法（只能在主线程中调用）。 
				 * 要注意的是，所有的回调和相关的行为都会在这个调用中被执行完成，因此要仔细确认这个方法的调用位置。
				 */
				mFragmentManager.executePendingTransactions();  
			}  
			  
			// getView is non-null here only because the pending add was run synchronously above.
			// The parent check stops a view the pager still holds from being added twice.
			if(fragment.getView().getParent() == null){  
				container.addView(fragment.getView());// 为viewpager增加布局  
			}  
			  
			return fragment.getView();  
		}  
		  
		@Override  
		public boolean isViewFromObject(View view, Object object) {  
			return view == object;  
		}  
		  
		@Override  
		public int getCount() {  
			// Four pages, the size of mFragmentsList after init.
			return mFragmentsList.size(); 
		}	
		
	}
	
	@Override  
    public void onClick(View v) { 
        // Only moves the pager. The recoloring and cursor move happen in onPageSelected when the
        // page changes.
        switch (v.getId()) {  
        case R.id.tab_home_recommend:
            vPager.setCurrentItem(TAB_RECOMMEND);  
            break;  
        case R.id.tab_home_popular:
            vPager.setCurrentItem(TAB_POPULAR);
            break; 
        case R.id.tab_home_original:
            vPager.setCurrentItem(TAB_ORIGINAL);  
            break;   
        case R.id.tab_home_recent:
            vPager.setCurrentItem(TAB_RECENT);  
            break;  
        }  
    }
	
	/**
	 * 点击选项卡
	 * @param currTab 选项卡的位置 
	 */
	private void setChecked(int currTab) {
		// Colors the chosen tab green and the other three black; a value outside the four TAB_
		// constants changes nothing.
		switch (currTab) {
			case TAB_RECOMMEND:
				mTabHomeRecommend.setTextColor(getResources().getColor(R.color.text_color_green));
				mTabHomePopular.setTextColor(getResources().getColor(R.color.text_color_black));
				mTabHomeOriginal.setTextColor(getResources().getColor(R.color.text_color_black));
				mTabHomeRecent.setTextColor(getResources().getColor(R.color.text_color_black));
				break;
			case TAB_POPULAR:
				mTabHomeRecommend.setTextColor(getResources().getColor(R.color.text_color_black));
				mTabHomePopular.setTextColor(getResources().getColor(R.color.text_color_green));
				mTabHomeOriginal.setTextColor(getResources().getColor(R.color.text_color_black));
				mTabHomeRecent.setTextColor(getResources().getColor(R.color.text_color_black));
				break;
			case TAB_ORIGINAL:
				mTabHomeRecommend.setTextColor(getResources().getColor(R.color.text_color_black));
				mTabHomePopular.setTextColor(getResources().getColor(R.color.text_color_black));
				mTabHomeOriginal.setTextColor(getResources().getColor(R.color.text_color_green));
				mTabHomeRecent.setTextColor(getResources().getColor(R.color.text_color_black));
				break;
			case TAB_RECENT:
				mTabHomeRecommend.setTextColor(getResources().getColor(R.color.text_color_black));
				mTabHomePopular.setTextColor(getResources().getColor(R.color.text_color_black));
				mTabHomeOriginal.setTextColor(getResources().getColor(R.color.text_color_black));
				mTabHomeRecent.setTextColor(getResources().getColor(R.color.text_color_green));
				break; 
		}
		
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Activity duration tracking is switched off in onCreate, so this page start and end pair
        // names the screen for the analytics session instead.
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }
	@Override
    public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }
	
}
