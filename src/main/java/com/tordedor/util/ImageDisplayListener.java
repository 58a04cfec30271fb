package com.tordedor.util;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * The listener of the reminder rows' category images. The images are shown as loaded, so it has
 * nothing to add.
 */
public class ImageDisplayListener extends SimpleImageLoadingListener {
}
