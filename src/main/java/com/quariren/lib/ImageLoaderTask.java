package com.quariren.lib;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Decodes an image file off the UI thread and shows it in an ImageView. With setThumbnail it
 * decodes a centre-cropped thumbnail of that size instead of the whole image.
 */
public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
	public interface OnLoaderTaskPostListener {
		void onPostExecute(ImageView iv, Bitmap bm);
	}

	String path;
	ImageView imageView;
	int thumbWidth, thumbHeight;

	public ImageLoaderTask(String path, ImageView imageView) {
		this.path = path;
		this.imageView = imageView;
	}

	public void setThumbnail(int width, int height) {
		thumbWidth = width;
		thumbHeight = height;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		if(thumbWidth > 0 && thumbHeight > 0)
			return Utils.thumbnailBitmap(path, thumbWidth, thumbHeight);
		return Utils.readBmFromFile(path);
	}

	/**
	 * Runs only for a task that was not cancelled; a failed decode leaves the view as it was.
	 */
	@Override
	protected void onPostExecute(Bitmap bm) {
		if(bm != null)
			imageView.setImageBitmap(bm);
	}
}
