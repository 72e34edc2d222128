/*
 * Shows one comic page inside a reader: the host sets the page's position, chapter flags, item and
 * tap listener, and the view is built from them when created. A normal page looks for a downloaded
 * copy of the image under the download directory and falls back to the network, and a failed load
 * is retried once. The first page of the first chapter and the page past the end show only a
 * message. Single taps are split into screen zones that report previous, menu or next to the
 * listener.
 */
package com.allebex.imanhua.ui;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.allebex.imanhua.IManhuaApplication;
import com.allebex.imanhua.R;
import com.allebex.imanhua.image.GestureImageView;
import com.allebex.imanhua.models.ReadItem;
import com.allebex.imanhua.tools.FileHelper;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.tools.ImageManager;

import java.io.File;

/**
 * The fields set through the setters are read in onCreateView, so they must be set before the
 * fragment's view is created.
 */
public class ReadFragment extends Fragment {

	private View view;
	private GestureImageView img;
	private LinearLayout progLayout;
	private TextView pageNo;
	private ReadItem item;
	private TextView msg;
	private TextView lastMsg;
	private int position;// 表示当前处于第几个Item
	private boolean isFirstChapter;// position==0&&isFirstChapter，表示当前是第一章并且处于第一页
	private boolean isLastPage;// 表示当前处于最后一页
	private GestureDetector gestureScanner;
	private OnOperateListener onOperateListener;
	private boolean reloaded;// 网络图片已重新加载过一次
	/**
	 * RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, halving bitmap memory
	 * for large pages, and EXACTLY scales the decoded image to the target view size.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY).build();

	/**
	 * No arguments bundle is used; all state arrives through the setters.
	 */
	public static ReadFragment newInstance() {
		return new ReadFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * isFirstChapter is tested before isLastPage, so when both are set the first-chapter rule
	 * decides and isLastPage is ignored.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.view_readimg_in_switcher, container,
				false);
		img = (GestureImageView) view.findViewById(R.id.img);
		progLayout = (LinearLayout) view.findViewById(R.id.progLayout);
		pageNo = (TextView) view.findViewById(R.id.pageNo);
		msg = (TextView) view.findViewById(R.id.msg);
		lastMsg = (TextView) view.findViewById(R.id.lastMsg);

		// With isFirstChapter true and position 0 only the message is shown; with position 3 the
		// page loads normally even if isLastPage is also true.
		if (isFirstChapter) {
			if (position == 0) {
				Helper.hideView(progLayout);
				msg.setText("没有上一页了，往后看吧:)");
				msg.setTextColor(getResources().getColor(R.color.text_color_white));
			} else {
				Helper.hideView(msg);
				// 更新view
				if (item != null) {
					updateView(item);
				}
			}
		} else if (isLastPage) {
			Helper.hideView(progLayout);
			msg.setText("没有下一页了，往前看吧:)");
			msg.setTextColor(getResources().getColor(R.color.text_color_white));
		} else {
			Helper.hideView(msg);
			// 更新view
			if (item != null) {
				updateView(item);
			}
		}

		return view;
	}

	public boolean isFirstChapter() {
		return isFirstChapter;
	}

	public void setFirstChapter(boolean isFirstChapter) {
		this.isFirstChapter = isFirstChapter;
	}

	public boolean isLastPage() {
		return isLastPage;
	}

	public void setLastPage(boolean isLastPage) {
		this.isLastPage = isLastPage;
	}

	public ReadItem getItem() {
		return item;
	}

	public void setItem(ReadItem item) {
		this.item = item;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Needs onCreateView to have run, since it writes into img and pageNo; the local copy is tried
	 * only when the chapter directory and the file all exist.
	 */
	public void updateView(final ReadItem mReadItem) {
		final String url = "http://img.comics.example/" + mReadItem.getUrl();
		String fileName = null;
		if (url != null && !"".equals(url)) {
			// The file name is the last path segment, so a url ending in "a/b/001.jpg" gives
			// "001.jpg", looked up as downloadDir/cid/chapter/001.jpg.
			fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
		}
		File cidRootPath = new File(FileHelper.getDownloadDir(),
				String.valueOf(mReadItem.getCid()));
		if (cidRootPath.exists()) {
			File chapterRootPath = new File(cidRootPath,String.valueOf(mReadItem.getChapter()));
			if (chapterRootPath.exists()) {
				File file = new File(chapterRootPath, fileName);
				if (file.exists()) {
					// Page numbers are kept 0-based and shown 1-based, so getPageNo() of 0 shows
					// "1".
					pageNo.setText(String.valueOf(mReadItem.getPageNo() + 1));
					String fileUri = "file://" + file.getAbsolutePath();
					readPictureFromLocation(fileUri, mReadItem);
				} else {
					readPictureFromUrl(url, mReadItem);
				}
			} else {
				readPictureFromUrl(url, mReadItem);
			}
		} else {
			readPictureFromUrl(url, mReadItem);
		}

		// Touch handling is attached on every call, after the load has been started.
		viewOnClick();
	}
	
	/**
	 * A local file that fails to decode falls through to the network load, which then has its own
	 * single retry.
	 */
	private void readPictureFromLocation(final String fileUri, final ReadItem mReadItem){
		ImageManager.displayImage(fileUri, img, options,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri,
							View view) {
						pageNo.setText(String.valueOf(mReadItem
								.getPageNo() + 1));
					}

					@Override
					public void onLoadingFailed(String imageUri,
							View view, FailReason failReason) {
						// This stops this page's loader task and clears the memory cache, then loads
						// the page from the network, as the file cannot be read.
						ImageLoader.getInstance().cancelDisplayTask(img);
						ImageLoader.getInstance().clearMemoryCache();
						Toast.makeText(getActivity(),
								"加载图片失败，正在重新加载中...",
								Toast.LENGTH_SHORT).show();
						readPictureFromUrl("http://img.comics.example/" + mReadItem.getUrl(), mReadItem);
					}

					@Override
					public void onLoadingComplete(
							String imageUri, View view,
							Bitmap loadedImage) {
						Helper.hideView(progLayout);
					}

					@Override
					public void onLoadingCancelled(String imageUri,
							View view) {

					}

				});
	}
	
	/**
	 * The reloaded flag is never reset in this class, so one fragment instance retries a failed
	 * network load at most once over its whole life.
	 */
	private void readPictureFromUrl(final String url,final ReadItem mReadItem){
		ImageManager.displayImage(url, img, options,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri,
							View view) {
						pageNo.setText(String.valueOf(mReadItem
								.getPageNo() + 1));
					}

					@Override
					public void onLoadingFailed(String imageUri,
							View view, FailReason failReason) {
						// One reload after the memory cache is cleared; a page that fails again
						// is left as it is.
						if (reloaded) {
							return;
						}
						// The flag is set before the retry so that a second failure returns at the
						// check above instead of looping.
						reloaded = true;
						ImageLoader.getInstance().cancelDisplayTask(img);
						ImageLoader.getInstance().clearMemoryCache();
						Toast.makeText(getActivity(),
								"加载图片失败，正在重新加载中...",
								Toast.LENGTH_SHORT).show();
						readPictureFromUrl(url, mReadItem);
					}

					@Override
					public void onLoadingComplete(
							String imageUri, View view,
							Bitmap loadedImage) {
						Helper.hideView(progLayout);
					}

					@Override
					public void onLoadingCancelled(String imageUri,
							View view) {

					}

				});
	}
	
	PointF start=new PointF();
    PointF end=new PointF();
    float currentX,currentY;

	/**
	 * A new detector is built on each call; double taps are not handled, so only confirmed single
	 * taps act.
	 */
	private void viewOnClick() {
		gestureScanner = new GestureDetector(getActivity()
				.getApplicationContext(),
				new GestureDetector.SimpleOnGestureListener() {
                public boolean onDoubleTap(MotionEvent e){
                	return false;
                }
                // 左侧三分之一为上一章，中央区域为菜单，其余为下一章
                public boolean onSingleTapConfirmed(MotionEvent e) {
				// For a 1080×1920 screen: x below 360 goes to the previous chapter; x between 360
				// and 720 with y between 480 and 1440 opens the menu; every other tap, including
				// the top and bottom of the centre column, goes to the next chapter.
				if (e.getX() < PortraitReaderActivity.mScreenWidth / 3) {
					if (onOperateListener != null) {
						onOperateListener.onPrevChapter();
					}
				} else if (e.getY() > PortraitReaderActivity.mScreenHeight / 4
						&& e.getY() < PortraitReaderActivity.mScreenHeight * 3 / 4
						&& e.getX() > PortraitReaderActivity.mScreenWidth / 3
						&& e.getX() < PortraitReaderActivity.mScreenWidth * 2 / 3) {
					if (onOperateListener != null) {
						onOperateListener.onMenu();
					}
				} else {
					if (onOperateListener != null) {
						onOperateListener.onNextChapter();
					}
				}

                return super.onSingleTapConfirmed(e);
                }
		});
		
		img.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The image consumes only the events the detector reports as handled. With zoom off,
				// two-finger events are consumed here so the image never zooms.
				return gestureScanner.onTouchEvent(event) || (event.getPointerCount() > 1 && !IManhuaApplication.imanhuaSetting.isDtToEnlarge());
			}
		});
	}
	
	/**
	 * With no listener set, taps are still detected but do nothing.
	 */
	public void setOnOperateListener(OnOperateListener listener){
		onOperateListener = listener;
	}

	public interface OnOperateListener {
		
		//菜单
		void onMenu();
		
		//点上章
		void onPrevChapter();
		
		//点下章
		void onNextChapter();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
