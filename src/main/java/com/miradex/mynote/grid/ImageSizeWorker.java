/*
 * Measures an image's pixel size off the main thread without decoding its pixels, then sets the
 * view's height ratio from it on the main thread.
 */
package com.miradex.mynote.grid;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.miradex.mynote.grid.util.DynamicHeightImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageSizeWorker extends AsyncTask<String, Void, BitmapFactory.Options> {
	private DynamicHeightImageView mImageView;
	private Context context;
	
	public ImageSizeWorker(Context ctx, DynamicHeightImageView imageView){
		this.mImageView = imageView;
		this.context = ctx;
	}
	 // Decode image bounds in background.
    @Override
    protected BitmapFactory.Options doInBackground(String...params) {
    	InputStream is = null;
    	BitmapFactory.Options opt = new BitmapFactory.Options();
    	// Only outWidth and outHeight are filled; decodeStream returns no bitmap, so no pixel
    	// memory is used.
    	opt.inJustDecodeBounds = true;
        try {
        	String strUri = params[0];
        	// The prefix also matches https; anything else, such as content: or file: URIs, goes
        	// through the ContentResolver.
        	if(strUri.startsWith("http")){
        		URL url = new URL(strUri);
            	is = url.openStream();
                BitmapFactory.decodeStream(is, null, opt);
        	}else{
        		Uri uri = Uri.parse(strUri);
                is = context.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(is, null, opt);
        	}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        return opt;
    }

    @Override
    protected void onPostExecute(BitmapFactory.Options result) {
        // The ratio set is height divided by width; e.g. 1200 high by 800 wide gives 1.5.
        super.onPostExecute(result);
        // A failed read leaves no size (0, or -1 where the decoder gave up): the ratio stays unset.
        if (result.outWidth > 0)
            mImageView.setHeightRatio((float)result.outHeight/(float)result.outWidth); 
    }
    
    public static void loadImageSize(Context ctx, String imageUri, DynamicHeightImageView imageView){
		ImageSizeWorker task = new ImageSizeWorker(ctx, imageView);
		// Runs on the shared thread pool so several measurements proceed in parallel instead of
		// queuing on the serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUri);
    }
}
