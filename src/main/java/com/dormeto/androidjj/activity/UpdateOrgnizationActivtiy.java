/*
 * Screen for editing an existing group. The launch intent's "Param" object fills the fields and
 * cover image. Interest, region, map point, description and cover are chosen in other activities;
 * onActivityResult tells their results apart mainly by result code. A cropped cover is uploaded to
 * get a picKey. The confirm button validates the fields and posts every value with the saved
 * token, and on success returns result 100 to the caller and finishes. imageKey, interestId and
 * the location fields are the state shared between the pickers, the upload and the update request.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.Interface.Interface;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyFileUpload;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.UpdateOrgnizationParam;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateOrgnizationActivtiy extends Activity implements View.OnClickListener {

    private RelativeLayout interestLayout;
    private RelativeLayout originInfoLayout;
    private ImageView cover_img;
    private TextView interestTxt;
    private Button creationBtn;
    private Button originAddressLayout;
    private EditText originAddressTxt;
    private EditText orginNameEdit;
    private TextView originInfoText;
    private TextView top_back;
    private TextView top_content;
    private TextView top_share;
    private Activity activity;
    private boolean isLeftIn;
    private Interface.FragmentLaunchCallBackListener listener;

    /**
     * Holds the server key of the cover image. An empty string means no uploaded image is known,
     * and confirming then starts an upload instead of saving.
     */
    private String imageKey = "";
    /**
     * The cropped cover is written here, read back for display, and uploaded from here. It is
     * deleted once the server returns a key.
     */
    private String temPath = "/sdcard/jinjin/temp.png";
    private int provinceId = 0;
    private int cityId = 0;
    private int areaId = 0;
    private String filePath;
    private String interestId;
    private String interestName;
    private Drawable img;
    private Intent intent;
    private View view;
    private double addressLat;
    private double addressLng;
    private String address;
    private String groupId;
    private String name;
    private String description;
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updateorgnization);
        // initData must run before initView, because initView fills the fields from the values
        // initData reads.
        initData();
        initView();
        initTop();
    }

    private void initData() {
        activity = this;
        intent = getIntent();
        // The caller must supply a "Param" extra; without it uParam is null and the next line
        // throws.
        UpdateOrgnizationParam uParam = (UpdateOrgnizationParam) intent.getSerializableExtra("Param");
        groupId = uParam.getGroupId();
        name = uParam.getName();
        imageKey = uParam.getPicKey();
        provinceId = uParam.getProvinceId();
        cityId = uParam.getCityId();
        areaId = uParam.getAreaId();
        address = uParam.getAddress();
        addressLat = uParam.getAddressLat();
        addressLng = uParam.getAddressLng();
        description = uParam.getDescription();
    }

    private void initTop() {
        top_content = (TextView) findViewById(R.id.top_content);
        top_content.setText("编辑圈子信息");
        top_content.setTextSize(20);
        top_back = (TextView) findViewById(R.id.top_back);
        top_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        top_share = (TextView) findViewById(R.id.top_share);
        top_share.setVisibility(View.GONE);
    }

    private void initView() {
        cover_img = (ImageView) findViewById(R.id.cover_img);
        cover_img.setOnClickListener(this);
        interestLayout = (RelativeLayout) findViewById(R.id.interestLayout);
        interestLayout.setOnClickListener(this);
        interestTxt = (TextView) findViewById(R.id.interestTxt);
        originAddressLayout = (Button) findViewById(R.id.originMapBtn);
        originAddressLayout.setOnClickListener(this);
        originInfoLayout = (RelativeLayout) findViewById(R.id.originInfoLayout);
        originInfoLayout.setOnClickListener(this);
        originInfoText = (TextView) findViewById(R.id.originInfoText);
        originInfoText.setText(description);
        creationBtn = (Button) findViewById(R.id.creation_btn);
        creationBtn.setText("确定修改");
        creationBtn.setOnClickListener(this);
        orginNameEdit = (EditText) findViewById(R.id.orginNameEdit);
        orginNameEdit.setText(name);
        originAddressTxt = (EditText) findViewById(R.id.originAddressTxt);
        originAddressTxt.setText(address);
        originAddressTxt.setOnClickListener(this);
        // The address field cannot be typed into until a map point is chosen; until then a tap
        // only shows a hint toast (see the 10002 branch).
        originAddressTxt.setFocusable(false);
        originAddressTxt.setFocusableInTouchMode(false);
        String url = "https://app.example/image/get/" + imageKey;
        // The tag is the image URL plus "Update", the same suffix passed to the loader below.
        cover_img.setTag(url + "Update");
        // A non-null return is displayed at once below; otherwise the callback sets the image when
        // loading finishes.
        img = AsyncImageLoaderLocal.getInstance().loadDrawable2(url, "Update", new AsyncImageLoaderLocal.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl, String position) {
                cover_img.setImageDrawable(imageDrawable);
            }
        });
        if (img != null) {
            cover_img.setImageDrawable(img);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.creation_btn:
                // The checks run in order and stop at the first failure. interestId is not filled
                // from the launch parameters, so an interest must be picked in this session before
                // any save.
                if (orginNameEdit.getText().toString().isEmpty()) {
                    Toast.makeText(activity, "组织名称不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (interestId == null) {
                    Toast.makeText(activity, "请关联兴趣！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (originAddressTxt.getText().toString().isEmpty()) {
                    Toast.makeText(activity, "请选择组织位置！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (originInfoText.getText().toString().isEmpty()) {
                    Toast.makeText(activity, "请输入组织描述！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (imageKey.equals("") && (filePath == null || filePath.isEmpty())) {
                    Toast.makeText(activity, "请上传封面图！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // With no image key, this press only starts the upload. The upload callback stores
                // the key but does not save, so the user must press confirm again.
                if (imageKey != null && !imageKey.isEmpty()) {
                    createGroup();
                } else {
                    Toast.makeText(activity, "网络繁忙！", Toast.LENGTH_SHORT).show();
                    imgUpload();
                }
                break;

            case R.id.interestLayout:
                startChooseActivity();
                break;
            case R.id.originMapBtn:
                Intent intent = new Intent(activity, CitySelectActivity.class);
                // All three launches use request code 10001. Their results are told apart by
                // result code in onActivityResult.
                activity.startActivityForResult(intent, 10001);
                break;
            case R.id.originAddressTxt:
                Toast.makeText(activity, "请点击定位图标选中地区", Toast.LENGTH_SHORT).show();
                break;
            case R.id.originInfoLayout:
                Intent editIntent = new Intent(activity, DefaultEditActivity.class);
                editIntent.putExtra("content", originInfoText.getText().toString());
                activity.startActivityForResult(editIntent, 10001);
                break;
            case R.id.cover_img:
                FunctionUtils.startPicSelect(this);
                break;
            default:
                break;
        }
    }

    /**
     * Region ids go as ints and coordinates as doubles. interestIds carries the single chosen
     * interest id. The loading dialog opened here is closed in createGroupListener.
     */
    private void createGroup() {
        FunctionUtils.showLoadingDialog(activity);
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("token", AppConfig.prefs.getString("token", ""));
        params.put("groupId", groupId);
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
        new AsyncHttpConnection().post("https://app.example/api/group/update", HttpMethod.getParams(activity, params), createGroupListener);
    }

    /**
     * Any parsed response shows the server's "msg". Only status "success" returns result 100 with
     * the original launch intent and closes the screen.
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
                        setResult(100, intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void startChooseActivity() {
        Intent intent = new Intent(activity, ChooseInterestActivity.class);
        intent.putExtra("tag", 2);
        activity.startActivityForResult(intent, 10001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.getInstance().d("lauch", resultCode + "   " + requestCode);
        // Any request-10001 result whose intent carries a data URI is treated as a picked gallery
        // image, whatever its result code.
        if (requestCode == 10001 && data != null && data.getData() != null) {
            // 如果是直接从相册获取
            Uri originalUri = data.getData();
            if (originalUri != null) {
                try {
                    String[] proj = {MediaStore.Images.Media.DATA};

                    // Looks up the file-system path of the picked image through the media DATA
                    // column, then asks for a 440 × 200 crop written to temPath.
                    Cursor cursor = activity.managedQuery(originalUri, proj, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    System.out.println("706-------------camera------" + column_index);
                    cursor.moveToFirst();
                    filePath = cursor.getString(column_index);  //获取照片路径
                    FunctionUtils.startPhotoZoom(activity, temPath, Uri.fromFile(new File(filePath)), 440, 200);
                } catch (Exception e) {
                    Toast.makeText(activity, "获取图片失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Code 20002 is handled as a finished crop. A file that cannot be decoded falls back to
        // the default cover drawable, but the upload is started either way.
        if (requestCode == 20002 && resultCode == RESULT_OK) {
            Logger.getInstance().e("dasdsadasdsa", "ssadsadasdsadsa");
            Bitmap bitmap = BitmapFactory.decodeFile(temPath);
            if (bitmap == null) {
                cover_img.setImageResource(R.drawable.launch_cover_photo_nor);
            } else {
                cover_img.setImageBitmap(bitmap);
            }
            imgUpload();
        }
        // The interest picker is launched with request 10001 and returns result 10001; its id and
        // name come back as "id" and "name".
        if (requestCode == resultCode && resultCode == 10001) {
            Logger.getInstance().e("tag", "eeeeeeeeeeeeeeeeeeeeeeee");
            interestId = data.getStringExtra("id");
            interestName = data.getStringExtra("name");
            interestTxt.setText(interestName);
        }
        // The region picker returns ids and coordinates (0 when absent). The map screen is then
        // opened at those coordinates, and its chosen point comes back as result 10002.
        if (resultCode == 10004) {
            provinceId = data.getIntExtra("provinceId", 0);
            cityId = data.getIntExtra("cityId", 0);
            areaId = data.getIntExtra("areaId", 0);
            double lat = data.getDoubleExtra("lat", 0);
            double lng = data.getDoubleExtra("lng", 0);
            // This local intent shadows the field, so the launch intent kept for setResult is
            // untouched.
            Intent intent = new Intent(activity, MapAcitivty.class);
            intent.putExtra("address", data.getStringExtra("address"));
            intent.putExtra("area", "");
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            activity.startActivityForResult(intent, 10001);
        }
        // Once a map point is chosen, the address field becomes editable and the hint toast
        // listener is removed.
        if (resultCode == 10002) {
            addressLat = data.getDoubleExtra("addressLat", 0);
            addressLng = data.getDoubleExtra("addressLng", 0);
            originAddressTxt.setText(data.getStringExtra("pointAddress"));
            originAddressTxt.setFocusable(true);
            originAddressTxt.setFocusableInTouchMode(true);
            originAddressTxt.setOnClickListener(null);
        }
        if (resultCode == 10005) {
            // The edited description comes back as the "edit" extra.
            originInfoText.setText(data.getStringExtra("edit"));
        }
    }

    private void imgUpload() {
        // AsyFileUpload receives the file to send first and the upload URL, carrying the token as
        // a query value, second.
        String[] params = {temPath,
                "https://app.example/image/upload?token=" + AppConfig.prefs.getString("token", "")};

        new AsyFileUpload(new AsyFileUpload.FileUploadCallBackLisenter() {
            @Override
            public void callBack(String value) {
                Logger.getInstance().e("picKey", value);
                if (value != "fail") {
                    try {
                        JSONObject jsObj = new JSONObject(value);
                        // optString yields "" when "picKey" is missing, which clears any previous
                        // key. The temp file is only deleted when a non-empty key arrives.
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
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + AppConfig.PIC);
        file.mkdir();
        return file.getPath();
    }
}
