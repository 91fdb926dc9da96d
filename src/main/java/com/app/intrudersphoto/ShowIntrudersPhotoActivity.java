package com.app.intrudersphoto;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.model.TextPair;
import com.app.views.ScalableImageView;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import java.io.File;

public class ShowIntrudersPhotoActivity extends BaseActivity {
    /**
     * Variable
     */
    private String photoPath = "";
    private String intruderName = "";


    /**
     * UI Variable
     */
    private ScalableImageView photoView;
    private ImageView appIconView;
    private TextView appNameView;
    private TextView timeView;

    /**
     * Method to show application information
     */
    private void showAppInfo() {
        TextPair appInfo = AppUtils.parseNameParts(intruderName);
        if (appInfo != null) {
            if (appInfo.title.length() > 0 && appInfo.subtitle.length() > 0) {
                try {
                    timeView.setText(AppUtils.getRelativeDateTime(getActivity(), Long.parseLong(appInfo.subtitle)));
                    ApplicationInfo ai = getPackageManager().getApplicationInfo(appInfo.title, 0);
                    String appName = (String) getPackageManager().getApplicationLabel(ai);
                    appNameView.setText(appName);
                    Drawable appInfoDrawable = getPackageManager().getApplicationIcon(appInfo.title);
                    appIconView.setImageDrawable(appInfoDrawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Method to show photo
     */
    private void loadPhoto() {
        File photoFile = new File(photoPath);
        if (photoFile.exists()) {
            imageLoader.displayImage("file:///" + photoPath, photoView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_intruders_photo);
        if (getIntent().hasExtra("Url") && getIntent().hasExtra("Name")) {
            photoView = (ScalableImageView) findViewById(R.id.imageView);
            appIconView = (ImageView) findViewById(R.id.imgiappcon);
            appNameView = (TextView) findViewById(R.id.txtappname);
            timeView = (TextView) findViewById(R.id.txttime);
            photoPath = getIntent().getStringExtra("Url");
            intruderName = getIntent().getStringExtra("Name");
            showAppInfo();
            loadPhoto();
        } else {
            finish();
        }
    }
}
