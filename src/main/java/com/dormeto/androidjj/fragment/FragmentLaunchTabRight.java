/*
 * Runs the form for creating an organization: name, related interest, location, description and
 * cover image. The choosers are started on the host activity with request code 10001. Their
 * results return through onActivityResult, which tells them apart mostly by result code and fills
 * the fields. A picked image is cropped into temPath, shown, and uploaded by imgUpload, which
 * stores the returned key in imageKey. The create button validates the fields in a fixed order,
 * then createGroup posts them. On success the form is reset, and if the tab was entered from the
 * left tab, the listener switches back.
 */
package com.dormeto.androidjj.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.Interface.Interface;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.activity.ChooseInterestActivity;
import com.dormeto.androidjj.activity.CitySelectActivity;
import com.dormeto.androidjj.activity.DefaultEditActivity;
import com.dormeto.androidjj.activity.MapAcitivty;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyFileUpload;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建组织
 *
 */
public class FragmentLaunchTabRight extends Fragment implements OnClickListener {
    private View view;
    private ImageView cover_img;// 封面图
    private RelativeLayout interestLayout;// 相关兴趣布局
    private RelativeLayout originInfoLayout;// 组织信息布局
    private TextView interestTxt;// 相关兴趣 显示文字信息
    private Button originAddressLayout;// 选择组织位置按钮
    private TextView originInfoText;// 组织信息文字显示
    /**
     * Key returned by the image upload; null or empty means no upload has succeeded yet, and
     * creation is refused until it holds a value.
     */
    private String imageKey;
    /**
     * Path of the picked gallery image; it is only checked for being non-empty, because the upload
     * reads temPath instead.
     */
    private String filePath;
    private Activity activity;
    private String fileName;
    private Button creationBtn;
    private String interestId;// 兴趣id
    private String interestName;// 兴趣name
    /**
     * Crop output file, read for the preview and the upload and deleted once an upload returns a
     * non-empty key.
     */
    private String temPath = "/sdcard/jinjin/temp.png";
    private EditText orginNameEdit;// 组织名称
    private EditText originAddressTxt;// 组织地址显示
    /**
     * Province, city and area ids stay 0 until a city result arrives and go back to 0 after a
     * successful creation.
     */
    private int provinceId = 0;
    private int cityId = 0;
    private int areaId = 0;
    private double addressLat;
    private double addressLng;
    /**
     * Stays true once set, since this class never clears it; it decides whether a success sends
     * the user back to the left tab.
     */
    private boolean isLeftIn;

    /**
     * Must be set before a successful creation while isLeftIn is true; otherwise the callback call
     * there throws.
     */
    private Interface.FragmentLaunchCallBackListener listener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        view = inflater.inflate(R.layout.fragment_launch_tab_right, container, false);
        initView();
        return view;
    }

    public void setLeftIn(boolean isLeftIn) {
        this.isLeftIn = isLeftIn;
    }

    public void setListener(Interface.FragmentLaunchCallBackListener listener) {
        this.listener = listener;
    }

    private void initView() {
        cover_img = (ImageView) view.findViewById(R.id.cover_img);
        cover_img.setOnClickListener(this);
        interestLayout = (RelativeLayout) view.findViewById(R.id.interestLayout);
        interestLayout.setOnClickListener(this);
        interestTxt = (TextView) view.findViewById(R.id.interestTxt);
        originAddressLayout = (Button) view.findViewById(R.id.originMapBtn);
        originAddressLayout.setOnClickListener(this);
        originInfoLayout = (RelativeLayout) view.findViewById(R.id.originInfoLayout);
        originInfoLayout.setOnClickListener(this);
        originInfoText = (TextView) view.findViewById(R.id.originInfoText);
        creationBtn = (Button) view.findViewById(R.id.creation_btn);
        creationBtn.setOnClickListener(this);
        orginNameEdit = (EditText) view.findViewById(R.id.orginNameEdit);
        originAddressTxt = (EditText) view.findViewById(R.id.originAddressTxt);
        originAddressTxt.setOnClickListener(this);
        // The address field starts unfocusable, so a tap fires onClick and shows the hint toast
        // instead of opening the keyboard.
        originAddressTxt.setFocusable(false);
        originAddressTxt.setFocusableInTouchMode(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.originMapBtn:// 选定组织位置
                Intent intent = new Intent(activity, CitySelectActivity.class);
                // Started on the activity rather than this fragment, so the result reaches the
                // activity with request code 10001.
                activity.startActivityForResult(intent, 10001);
                break;
            case R.id.originAddressTxt:
                Toast.makeText(activity, "请点击定位图标选中地区", Toast.LENGTH_SHORT).show();
                break;
            case R.id.interestLayout:
                startChooseActivity();
                break;
            case R.id.originInfoLayout:
                Intent editIntent = new Intent(activity, DefaultEditActivity.class);
                // The current description is passed in so the editor opens with it; the edited
                // text returns under result code 10005.
                editIntent.putExtra("content", originInfoText.getText().toString());
                activity.startActivityForResult(editIntent, 10001);
                break;
            case R.id.cover_img:
                // onActivityResult treats any request-10001 result that carries a data Uri as a
                // picked image.
                FunctionUtils.startPicSelect(getActivity());
                break;
            case R.id.creation_btn:
                // Checks run in order and stop at the first failure; with both the name and the
                // interest missing, only the name message shows.
                if (orginNameEdit.getText().toString().isEmpty()) {
                    Toast.makeText(activity, "组织名称不能为空！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (interestId == null) {
                    Toast.makeText(activity, "请关联兴趣！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (originAddressTxt.getText().toString().isEmpty()) {
                    Toast.makeText(activity, "请选择组织位置！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (originInfoText.getText().toString().isEmpty()) {
                    Toast.makeText(activity, "请输入组织描述！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (filePath == null || filePath.isEmpty()) {
                    Toast.makeText(activity, "请上传封面图！", Toast.LENGTH_SHORT).show();
                    break;
                }
                // With no key yet, the upload is started again and nothing is created; the user
                // has to press the button again once it has finished.
                if (imageKey == null || imageKey.isEmpty()) {
                    Toast.makeText(activity, "网络繁忙！", Toast.LENGTH_SHORT).show();
                    imgUpload();
                } else {
                    createGroup();
                }

                break;
        }
    }

    /**
     * The loading dialog is dismissed first, so it closes on every response. The server's msg is
     * shown whether or not the status is success.
     */
    AsyncHttpConnection.CallbackListener createGroupListener = new AsyncHttpConnection.CallbackListener() {

        @Override
        public void callBack(String result) {
            FunctionUtils.dissmisLoadingDialog();
            if (result != "fail") {
                try {
                    JSONObject js = new JSONObject(result);
                    Toast.makeText(activity, js.optString("msg"), Toast.LENGTH_SHORT).show();
                    if (js.optString("status").equals("success")) {
                        // Clearing every field, including imageKey and filePath, makes the next
                        // creation run the checks from scratch.
                        interestId = null;
                        interestTxt.setText("");
                        orginNameEdit.setText("");
                        provinceId = 0;
                        cityId = 0;
                        areaId = 0;
                        addressLat = 0;
                        addressLng = 0;
                        originAddressTxt.setText("");
                        originInfoText.setText("");
                        imageKey = "";
                        filePath = "";
                        cover_img.setImageResource(R.drawable.launch_cover_photo_nor);
                        // Returns to the left tab only when the left tab's callback led here.
                        if (isLeftIn)
                            listener.rightCallBack();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends the form as one POST. interestIds carries the single chosen interest id, and the token
     * falls back to an empty string when none is stored.
     */
    private void createGroup() {
        FunctionUtils.showLoadingDialog(activity);
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("token", AppConfig.prefs.getString("token", ""));
        params.put("name", orginNameEdit.getText().toString());
        params.put("picKey", imageKey);
        params.put("provinceId", provinceId);
        params.put("cityId", cityId);
        params.put("areaId", areaId);
        params.put("address", originAddressTxt.getText().toString());
        params.put("addressLat", addressLat);
        params.put("addressLng", addressLng);
        params.put("description", originInfoText.getText().toString());
        params.put("interestIds", interestId);
        new AsyncHttpConnection().post("https://api.example/api/group/create", HttpMethod.getParams(activity, params),
                createGroupListener);
    }

    private void startChooseActivity() {
        Intent intent = new Intent(activity, ChooseInterestActivity.class);
        intent.putExtra("tag", 2);
        activity.startActivityForResult(intent, 10001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.getInstance().d("lauch", resultCode + "   " + requestCode);
        // Request code 10001 is shared by the picker, interest, city, map and editor activities,
        // so this branch acts only when the result carries a data Uri. The other results are told
        // apart by result code below.
        if (requestCode == 10001) {
            // 获取图片路径
            if (data != null && data.getData() != null) {
                Uri originalUri = data.getData();

                if (originalUri != null) {
                    try {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        // Resolves the content Uri to a file path through the DATA column of the
                        // media store.
                        Cursor cursor = activity.managedQuery(originalUri, proj, null, null, null);
                        int column_index = cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        System.out.println("706-------------camera------" + column_index);
                        cursor.moveToFirst();
                        filePath = cursor.getString(column_index);

                        // Crops the picked file into temPath with the arguments 440 and 200.
                        FunctionUtils.startPhotoZoom(activity, temPath, Uri.fromFile(new File(filePath)), 440,
                                200);
                    } catch (Exception ee) {
                        Toast.makeText(activity, "获取图片失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        // Even when the cropped file cannot be decoded and the default cover comes back, the
        // upload still runs.
        if (requestCode == 20002 && resultCode == Activity.RESULT_OK) {
            Logger.getInstance().e("dasdsadasdsa", "ssadsadasdsadsa");
            Bitmap bitmap = BitmapFactory.decodeFile(temPath);
            if (bitmap == null) {
                cover_img.setImageResource(R.drawable.launch_cover_photo_nor);
            } else {
                cover_img.setImageBitmap(bitmap);
            }
            imgUpload();
        }

        // The interest chooser answers with result code 10001 on request 10001. This branch reads
        // extras from data without a null check.
        if (requestCode == resultCode && resultCode == 10001) {
            Logger.getInstance().e("tag", "eeeeeeeeeeeeeeeeeeeeeeee");
            interestId = data.getStringExtra("id");
            interestName = data.getStringExtra("name");
            interestTxt.setText(interestName);
        }


        // After a city is chosen, its ids are stored and the map opens centred on the returned
        // coordinates, with 0 for any missing extra.
        if (resultCode == 10004) {
            // 选定城市后打开地图选点
            provinceId = data.getIntExtra("provinceId", 0);
            cityId = data.getIntExtra("cityId", 0);
            areaId = data.getIntExtra("areaId", 0);
            double lat = data.getDoubleExtra("lat", 0);
            double lng = data.getDoubleExtra("lng", 0);
            Intent intent = new Intent(activity, MapAcitivty.class);
            intent.putExtra("address", data.getStringExtra("address"));
            intent.putExtra("area", "");
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            activity.startActivityForResult(intent, 10001);
        }

        // Result code 10002 carries the map point and its address text.
        if (resultCode == 10002) {
            addressLat = data.getDoubleExtra("addressLat", 0);
            addressLng = data.getDoubleExtra("addressLng", 0);
            originAddressTxt.setText(data.getStringExtra("pointAddress"));
            // Once an address is set, the field becomes editable and the hint click is removed.
            originAddressTxt.setFocusable(true);
            originAddressTxt.setFocusableInTouchMode(true);
            originAddressTxt.setOnClickListener(null);
        }
        if (resultCode == 10005) {
            originInfoText.setText(data.getStringExtra("edit"));
        }

    }

    /**
     * Uploads temPath with the token in the query string. The file is deleted only when a
     * non-empty picKey comes back, so a failed upload can be retried with the same file.
     */
    private void imgUpload() {
        String params[] = {temPath, "https://api.example/image/upload?token=" + AppConfig.prefs.getString("token", "")};
        new AsyFileUpload(new AsyFileUpload.FileUploadCallBackLisenter() {

            @Override
            public void callBack(String value) {
                Logger.getInstance().e("picKey", value);
                if (value != "fail") {
                    JSONObject jsObj;
                    try {
                        jsObj = new JSONObject(value);
                        imageKey = jsObj.optString("picKey");
                        if (!imageKey.isEmpty()) {
                            File file = new File(temPath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).execute(params);
    }

    public String getFilePath() {
        // Builds a folder path under external storage named by AppConfig.PIC. mkdir creates only
        // the last level, and its result is ignored.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator
                + AppConfig.PIC);
        file.mkdir();
        return file.getPath();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
