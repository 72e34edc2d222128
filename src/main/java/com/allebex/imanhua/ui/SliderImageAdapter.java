/*
 * Supplies banner slides from a list of SliderItem records. Each view shows the slide's focus
 * image from a fixed image host and opens the detail screen for that slide's id when tapped.
 * Binding a slide also writes its title and description into two text views owned by the caller,
 * so those views show whichever slide was bound most recently.
 */
package com.allebex.imanhua.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.models.SliderItem;
import com.allebex.imanhua.tools.ImageManager;

import java.util.List;

public class SliderImageAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Kept as passed and read on every call. getCount needs it to be non-null.
	 */
	private List<SliderItem> mSliderList;

	private TextView mTitleView;
	private TextView mDescView;
	
	public SliderImageAdapter(Context context, List<SliderItem> sliderList, TextView titleView, TextView descView){
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		mSliderList = sliderList;
		mTitleView = titleView;
		mDescView = descView;
	}
	
	@Override
	public int getCount() {
		return mSliderList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSliderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the inflated layout is reused. The image view is looked up again on each bind.
		if (convertView == null){
			convertView = mInflater.inflate(R.layout.item_banner_image, null);
		}
		
		if (mSliderList != null && mSliderList.size() > 0) {
			final SliderItem mSliderItem = mSliderList.get(position);
			
			String url =  "http://img.comic.example/" + mSliderItem.getFocuspic();
			ImageView mImageView = (ImageView)convertView.findViewById(R.id.imgView);
			ImageManager.displayImage(url, mImageView);
			mTitleView.setText(mSliderItem.getTitle());
			mDescView.setText(mSliderItem.getFocusdesc());
			
			// The listener is replaced on each bind, so a recycled view opens the slide now at
			// that position.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, CartoonDetailActivity.class);
					intent.putExtra("cid", mSliderItem.getId());
					mContext.startActivity(intent);
				}
			});
		}
		
		return convertView;
	}

}
