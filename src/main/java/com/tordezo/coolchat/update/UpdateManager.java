/*
 * Checks for app updates through the Umeng update agent and shows a custom dialog whose behaviour
 * depends on an update type embedded in the release notes. checkUpdate installs a listener and
 * starts the check. The listener runs getUpdateType, which stores the cleaned notes and the type
 * in instance fields. showUpdateDialog then reads those fields, so the two calls must run in that
 * order. Force updates get a dialog that cannot be cancelled; weak updates appear only when the
 * check was started with isToast set.
 */
package com.tordezo.coolchat.update;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.tordezo.coolchat.AppManager;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;

public class UpdateManager {

    public static final String TYPE_WEAK = "weak"; // 可取消，可忽略
    public static final String TYPE_FORCE = "force"; // 不可取消
    public static final String TYPE_ALARM = "alarm"; // 可取消，总是提示

    /**
     * These markers are searched for in the Umeng update log, and the matching marker is removed
     * before the text is shown.
     */
    public final static String $_UPDATE_TYPE_FORCE="###$UpdateType=@FORCE###";
    public final static String $_UPDATE_TYPE_WEAK="###$UpdateType=@WEAK###";
    public final static String $_UPDATE_TYPE_ALARM="###$UpdateType=@ALARM###";

    private static final UpdateManager updateManager = new UpdateManager();

    private String mUpdateLog;
    /**
     * Each response that carries update info sets this field. It stays weak until the first such
     * response and keeps its previous value when a response has none.
     */
    private String mGetUpdateType = TYPE_WEAK;

    private UpdateManager() {
    }

    public static UpdateManager getInstance() {
        return updateManager;
    }


    /**
     * 版本更新
     *
     * @param mContext
     * @param isToast
     */
    public void checkUpdate(final Activity mContext, final boolean isToast) {
        UmengUpdateAgent.setDefault();//默认更新样式
        UmengUpdateAgent.setUpdateAutoPopup(false);//不自动弹出更新
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                // The result arrives asynchronously, and the activity that would host the dialog
                // or toast may already be finishing, so nothing is shown then.
                if (mContext.isFinishing()) {
                    return;
                }
                if (updateInfo != null) {
                    mGetUpdateType = getUpdateType(updateInfo.updateLog);
                }

                // A check with isToast false stays silent while the type is weak, and that
                // includes the "no update" and "no wifi" results. Force and alarm types still get
                // through.
                if (!isToast && TYPE_WEAK.equals(mGetUpdateType)) {
                    return;
                }

                switch (updateStatus) {
                    case 0: // has update
                        showUpdateDialog(mContext, updateInfo);
                        break;
                    case 1: // has no update
                        Toast.makeText(mContext, R.string.update_app_has_no_update, Toast.LENGTH_SHORT).show();
                        break;
                    case 2: // none wifi
                        Toast.makeText(mContext, R.string.update_app_none_wifi, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
        UmengUpdateAgent.update(mContext);//调动更新入口
    }

    private String getUpdateType(String updateLog) {
        String getUpdateType;
        mUpdateLog = updateLog;
        if (TextUtils.isEmpty(updateLog)) {
            getUpdateType = TYPE_WEAK;
            return getUpdateType;
        }
        if (updateLog.contains($_UPDATE_TYPE_FORCE)) {
            getUpdateType = TYPE_FORCE;
            mUpdateLog = updateLog.replace($_UPDATE_TYPE_FORCE, "");
        } else if (updateLog.contains($_UPDATE_TYPE_ALARM)) {
            getUpdateType = TYPE_ALARM;
            mUpdateLog = updateLog.replace($_UPDATE_TYPE_ALARM, "");
        } else if (updateLog.contains($_UPDATE_TYPE_WEAK)) {
            getUpdateType = TYPE_WEAK;
            mUpdateLog = updateLog.replace($_UPDATE_TYPE_WEAK, "");
        } else {
            getUpdateType = TYPE_WEAK;
        }
        return getUpdateType;
    }


    private void showUpdateDialog(final Context mContext, final UpdateResponse updateInfo) {
        // Versions the user chose to ignore through the checkbox are not offered again.
        if (UmengUpdateAgent.isIgnore(mContext, updateInfo)) {
            return;
        }
        final File file = UmengUpdateAgent.downloadedFile(mContext, updateInfo);
        // If the APK has already been downloaded, it is installed directly rather than downloaded
        // again.
        final boolean isApkExist = file != null;

        View view = View.inflate(mContext, R.layout.layout_update_dialog, null);
        TextView textView = (TextView) view.findViewById(R.id.message);
        textView.setText(mUpdateLog);
        final boolean isForce = TYPE_FORCE.equals(mGetUpdateType);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
        // Force updates hide the ignore checkbox and, further below, get no "not now" button.
        checkBox.setVisibility(isForce ? View.GONE : View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.UMAppUpdate)
                .setView(view)
                .setCancelable(isForce ? false : true)
                .setPositiveButton(R.string.UMUpdateNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isApkExist) {
                            UmengUpdateAgent.startInstall(mContext, file);
                        } else {
                            UmengUpdateAgent.startDownload(mContext, updateInfo);
                        }
                        if (isForce) {
                            // For force updates, AppManager's finishAllActivity is called once the
                            // install or download has been started.
                            AppManager.getInstance().finishAllActivity();
                        }
                    }
                });

        if (!isForce) {
            builder.setNegativeButton(R.string.UMNotNow,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The version is recorded as ignored only when the box is ticked;
                            // otherwise it is offered again at the next check.
                            if (checkBox.isChecked()) {
                                UmengUpdateAgent.ignoreUpdate(mContext, updateInfo);
                            }
                        }
                    });
        }
        builder.show();
    }

    public static String getVersion() {
        // An empty string is returned if the package lookup fails, and a null versionName becomes
        // the text "null" through String.valueOf.
        String curVersionName = "";
        Application application = CoolChatApplication.getApplication();
        try {
            PackageInfo packageInfo = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0);
            curVersionName = String.valueOf(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        return curVersionName;
    }
}
