/*
 * Gives static shortcuts to the shared Universal Image Loader singleton, with one overload for
 * each mix of display options and listener. displayImage binds a URL to an ImageView. loadImage
 * only fetches the image and reports it through the listener. loadImageSync returns the bitmap
 * directly.
 */
package com.allebex.imanhua.tools;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class ImageManager {
	
	public static void displayImage(String imgUrl, ImageView imageView) {
		ImageLoader.getInstance().displayImage(imgUrl, imageView);  
	}
	 
	public static void displayImage(String imgUrl, ImageView imageView,
			DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(imgUrl, imageView,options);  
	}
	 
	public static void displayImage(String imgUrl, ImageView imageView,
			ImageLoadingListener mImageLoadingListener) {
		ImageLoader.getInstance().displayImage(imgUrl, imageView,
				mImageLoadingListener);  
	}
	 
	public static void displayImage(String imgUrl, ImageView imageView,
			DisplayImageOptions options,
			ImageLoadingListener mImageLoadingListener) {
		ImageLoader.getInstance().displayImage(imgUrl, imageView,options,
				mImageLoadingListener);  
	}
	 
	/**
	 * Nothing is displayed here; the bitmap reaches the caller only through the listener
	 * callbacks.
	 */
	public static void loadImage(String imgUrl,
			SimpleImageLoadingListener mSimpleImageLoadingListener) {
		ImageLoader.getInstance().loadImage(imgUrl,
				mSimpleImageLoadingListener);  
	}
	 
	public static void loadImage(String imgUrl,DisplayImageOptions options,
			SimpleImageLoadingListener mSimpleImageLoadingListener) {
		ImageLoader.getInstance().loadImage(imgUrl,options,
				mSimpleImageLoadingListener);  
	}
	 
	/**
	 * This is the only instance method, so callers need an ImageManager object. It blocks the
	 * calling thread until the image is loaded, so it must not run on the UI thread.
	 */
	public  Bitmap loadImageSync(String imgUrl) {
		return  ImageLoader.getInstance().loadImageSync(imgUrl);  
	}
}
