package com.tordedor;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tordedor.util.ExternalStorage;

public class MyApplication extends Application {

    // true hides the add screen's banner; nothing sets it yet
    public static boolean adsDisabled;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        ExternalStorage.init(this);
    }
}
