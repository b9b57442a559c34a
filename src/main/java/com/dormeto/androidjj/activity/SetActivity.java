/*
 * Settings screen: each row opens another screen, shows the size of the picture cache folder on
 * external storage, or acts directly. Clearing the cache asks for confirmation, shows a loading
 * dialog and empties the folder through deleteFolderFile, which hides the dialog and recomputes
 * the size label. The update row sends the saved token to the server and passes a returned
 * download URL to UpdateManager. Logging out wipes all shared preferences and opens the login
 * screen.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.UpdateManager;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.widget.AppAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends Activity implements View.OnClickListener {

    protected static final String TAG = "SetActivity";

    private TextView top_back;
    private TextView top_content;
    private TextView top_share;

    private TextView edit_personal_information;
    private TextView privacy;
    private TextView business_cooperation;
    private RelativeLayout wipe_cache;
    private RelativeLayout version_updating;
    private TextView about_us;
    private RelativeLayout exit;
    private TextView cache_size;
    private TextView apiVersion;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_activity);
        ((AppApplication) getApplication()).activities.add(this);
        activity = this;
        initView();
        initTop();
    }

    private void initView() {
        edit_personal_information = (TextView) findViewById(R.id.edit_personal_information);
        edit_personal_information.setOnClickListener(this);
        privacy = (TextView) findViewById(R.id.privacy_set);
        privacy.setOnClickListener(this);
        business_cooperation = (TextView) findViewById(R.id.business_cooperation);
        business_cooperation.setOnClickListener(this);
        wipe_cache = (RelativeLayout) findViewById(R.id.wipe_cache);
        wipe_cache.setOnClickListener(this);
        version_updating = (RelativeLayout) findViewById(R.id.version_updating);
        version_updating.setOnClickListener(this);
        about_us = (TextView) findViewById(R.id.about_us);
        about_us.setOnClickListener(this);
        exit = (RelativeLayout) findViewById(R.id.exit);
        exit.setOnClickListener(this);
        cache_size = (TextView) findViewById(R.id.cache_size);
        try {
            // Integer division by 1048576 (1024 × 1024) truncates, so 3,500,000 bytes shows as
            // "3M" and anything under one MiB shows "0M". If the folder cannot be listed,
            // listFiles yields null, the size walk throws, and the label keeps its layout text.
            cache_size.setText(getFolderSize(getFilePath()) / 1048576 + "M");
        } catch (Exception e) {
            e.printStackTrace();
        }
        apiVersion = (TextView) findViewById(R.id.apiVersion);
        apiVersion.setText("当前版本  V"+AppConfig.apiVersion);
    }

    private void initTop() {
        top_content = (TextView) findViewById(R.id.top_content);
        top_content.setText("设置");
        top_content.setTextSize(20);
        top_back = (TextView) findViewById(R.id.top_back);
        top_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        top_share = (TextView) findViewById(R.id.top_share);
        // The share button in the shared title bar is not used on this screen.
        top_share.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_personal_information:
                startActivity(new Intent(this, PersonalActivity.class));
                break;
            case R.id.privacy_set:
                Intent privacyIntent = new Intent(this, PrivacyActivity.class);
                startActivity(privacyIntent);
                break;
            case R.id.business_cooperation:
                Intent bIntent = new Intent(activity, DefaultWebViewActivity.class);
                bIntent.putExtra("title", "商务合作");
                bIntent.putExtra("url", "http://www.baidu.com");
                startActivity(bIntent);
                break;
            case R.id.wipe_cache:
                // The confirm listener empties the cache folder but keeps the folder itself
                // (false). The loading dialog it opens is closed inside deleteFolderFile, not
                // here.
                AppAlertDialog dialog = new AppAlertDialog(this, false, "提示", "确定清除缓存？", "确定", "取消",
                        R.style.alert_dialog, new AppAlertDialog.AppAlertDialogListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    FunctionUtils.showLoadingDialog(activity);
                                    deleteFolderFile(getFilePath().getPath(), false);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, false);
                dialog.show();
                break;
            case R.id.version_updating:
                Update();
                break;
            case R.id.about_us:
                Intent wIntent = new Intent(activity, DefaultWebViewActivity.class);
                wIntent.putExtra("title", "关于井井");
                wIntent.putExtra("url", "http://www.baidu.com");
                startActivity(wIntent);
                break;
            case R.id.exit:
                // Clearing every preference also removes the saved token that Update and other
                // requests send. This screen is not finished, so it stays below the login screen.
                AppConfig.prefs.edit().clear().commit();
                Intent intent = new Intent(activity, LoginActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the server whether an update exists, sending the stored token or "" if none is stored.
     */
    private void Update() {
        HashMap<Object, Object> op = new HashMap<Object, Object>();
        op.put("token", AppConfig.prefs.getString("token", ""));
        String url = HttpMethod.getUrl("https://app.example/api/user/update-app", op);
        new AsyncHttpConnection().get(url, new AsyncHttpConnection.CallbackListener() {
            @Override
            public void callBack(String result) {
                // On status "success" the "url" field goes to showpop; any other status shows the
                // server's "msg". A body that is not JSON is only logged, so the user sees
                // nothing.
                Logger.getInstance().e("result", result);
                try {
                    JSONObject oj = new JSONObject(result);
                    if (oj.optString("status").equals("success")) {
                        showpop(oj.optString("url"));
                    } else {
                        Toast.makeText(SetActivity.this, oj.optString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });


    }

    protected void showpop(String url) {
        // Passes "and.apk" as the file name and the prompt text to UpdateManager, which takes over
        // from here.
        UpdateManager updateManager = new UpdateManager(activity, "and.apk", url, "是否更新最新版本？");
        updateManager.startUpdate();
    }

    public File getFilePath() {
        // The cache folder is AppConfig.PIC under the external storage root. mkdir creates only
        // that last folder and its result is ignored, so the File is returned whether or not the
        // folder exists.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + AppConfig.PIC);
        file.mkdir();
        return file;
    }

    // 返回文件夹大小，单位字节
    public static long getFolderSize(java.io.File file) throws Exception {
        long size = 0;
        // Sums the lengths of all files below the folder, recursing into subfolders. An unreadable
        // folder makes listFiles return null, and indexing it throws. Callers catch this.
        java.io.File[] fileList = file.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                size = size + getFolderSize(fileList[i]);

            } else {
                size = size + fileList[i].length();

            }
        }
        return size;
    }

    /**
     * 删除文件或者文件夹
     * <p>
     * 要删除一个文件夹，需要先删除文件夹下的所有文件。
     *
     * @param filePath         要删除的根目录
     * @param deleteThisPath   是否删除根目录本身
     * @throws IOException
     */
    public void deleteFolderFile(String filePath, boolean deleteThisPath) throws IOException {
        // An empty path skips deletion, but the dialog dismissal and size refresh below still run.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.isDirectory()) {// 如果下面还有文件
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    // Children are always deleted (true), even when the root is kept. A subfolder
                    // is only removed once all its own entries are gone.
                    deleteFolderFile(files[i].getAbsolutePath(), true);
                }
            }
            if (deleteThisPath) {
                if (!file.isDirectory()) {// 如果是文件，删除
                    file.delete();
                } else {// 目录
                    // A folder is deleted only if nothing is left in it, for example because a
                    // file inside could not be deleted.
                    if (file.listFiles().length == 0) {// 目录下没有文件或者目录，删除
                        file.delete();
                    }
                }
            }
        }
        // This tail runs in every recursive call, not only the outermost one. The dialog is
        // dismissed and the whole folder re-measured once per visited entry, and the outermost
        // call sets the label last.
        FunctionUtils.dissmisLoadingDialog();
        try {
            cache_size.setText(getFolderSize(getFilePath()) / 1048576 + " M");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
