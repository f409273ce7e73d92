package com.tordezo.coolchat.utils.choosepicture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.widget.BottomView;

import java.io.File;

/**
 * The camera-or-gallery chooser of the profile screens: the rows of send_pic_choose_dialog in a
 * BottomView, and the photo that the chosen app hands back to the activity.
 */
public class PhotoChooser implements View.OnClickListener {

    private final Activity activity;
    private final BottomView bottomView;
    private final File cameraFile;

    /**
     * The camera writes into the cache directory, to a file named from the prefix and the time.
     */
    public PhotoChooser(Activity activity, String filePrefix) {
        this.activity = activity;
        cameraFile = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(),
                filePrefix + System.currentTimeMillis() + ".jpg");
        bottomView = new BottomView(activity, R.style.BottomViewThemeDefalut, R.layout.send_pic_choose_dialog);
        bottomView.setAnimation(R.style.BottomToTopAnim);
        bottomView.getView().findViewById(R.id.view1).setOnClickListener(this);
        bottomView.getView().findViewById(R.id.view2).setOnClickListener(this);
        bottomView.getView().findViewById(R.id.view3).setOnClickListener(this);
    }

    public void show() {
        bottomView.showBottomView(true);
    }

    @Override
    public void onClick(View v) {
        bottomView.dismissBottomView();
        if (v.getId() == R.id.view1) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            try {
                activity.startActivityForResult(capture, AppConstant.PICK_FROM_CAMERA);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.view2) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(Intent.createChooser(pick, null), AppConstant.PICK_FROM_FILE);
        }
    }

    /**
     * The photo that a capture or a pick returned; null for another request, or when the camera
     * wrote nothing or the picked item has no path.
     */
    public File picked(int requestCode, Intent data) {
        if (requestCode == AppConstant.PICK_FROM_CAMERA) {
            return cameraFile.exists() ? cameraFile : null;
        } else if (requestCode == AppConstant.PICK_FROM_FILE) {
            String path = Action.getPath(activity, data.getData());
            return path == null ? null : new File(path);
        }
        return null;
    }
}
