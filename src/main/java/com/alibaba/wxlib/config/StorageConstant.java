/*
 * Path of the primary external storage directory, read once when the class loads.
 */
package com.alibaba.wxlib.config;

import android.os.Environment;

public class StorageConstant {
	public static final String ROOT = Environment.getExternalStorageDirectory().getPath();
}
