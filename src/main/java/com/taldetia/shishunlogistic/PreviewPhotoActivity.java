/*
 * Shows one image full screen in a zoomable PhotoView, loaded from a Uri string in the intent, and
 * finishes with RESULT_OK when the image is tapped. The bitmap is decoded in onStart and recycled
 * in onStop, so it is rebuilt each time the activity becomes visible.
 */
package com.taldetia.shishunlogistic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.github.chrisbanes.photoview.PhotoView;
import com.taldetia.core.PhotoHelper;

public class PreviewPhotoActivity extends AppCompatActivity implements View.OnClickListener {

    private Bitmap bitmap;
    private PhotoView imageView;
    static final String IMAGE_URI = "IMAGE_URI";

    public PreviewPhotoActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_photo);
        imageView = this.findViewById(R.id.iv_image);
        imageView.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Decoding here pairs with the recycle in onStop; the 1200 by 1600 limit bounds the
        // bitmap's size.
        Uri uri = Uri.parse(this.getIntent().getStringExtra(IMAGE_URI));
        if (uri != null) {
            bitmap = PhotoHelper.INSTANCE.getBitmapLimit(this, uri, 1200, 1600);
            imageView.setImageBitmap(bitmap);
        }

    }

    @Override
    protected void onStop() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onStop();
    }

    /**
     * The Uri travels as a string under IMAGE_URI and is parsed back in onStart.
     */
    public static void openActivity(Activity activity, Uri uri, int requestCode) {
        Intent it = new Intent(activity, PreviewPhotoActivity.class);
        it.putExtra(IMAGE_URI, uri.toString());
        activity.startActivityForResult(it, requestCode);
    }

    @Override
    public void onClick(View v) {
        if (v == imageView) {
            Intent it = new Intent();
            this.setResult(RESULT_OK, it);
            this.finish();
        }
    }
}
