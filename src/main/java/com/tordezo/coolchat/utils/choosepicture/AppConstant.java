/*
 * Request codes that tell apart camera, gallery, KitKat gallery and crop results; each value is
 * distinct.
 */
package com.tordezo.coolchat.utils.choosepicture;

public class AppConstant {
    // 拍摄图片
    public static final int PICK_FROM_CAMERA = 1;
    // 相册选取
    public static final int PICK_FROM_FILE = 3;
    // 相册选取（Android 4.4）
    public static final int PICK_FROM_FILE_KITKAT = 4;
    // 裁剪图片
    public static final int CROP_FROM_CAMERA = 2;

}
