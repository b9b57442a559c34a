/*
 * Collects the fields of a new activity (title, linked interest, description, location, start and
 * end date-time, participant limit, fee, refund type, pictures and organizing group) and posts
 * them to a create endpoint. onCreateView wires the views and then requests the user's groups,
 * which fill the popup list behind the group radio button. Child screens are started through the
 * host activity with request code 10001, and onActivityResult routes their results mostly by
 * result code: 10001 interest, 10002 map point, 10004 region, 10005 description, plus a picked
 * image URI. Each picked image is uploaded right away, and the returned keys are collected in
 * imgKey for createActive to join. A successful create response clears the form for the next
 * entry.
 */
package com.dormeto.androidjj.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.dormeto.androidjj.adapter.AddCommnetGridAdapter;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyFileUpload;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.GroupParams;
import com.dormeto.androidjj.widget.AppDateDialog;
import com.dormeto.androidjj.widget.AppTimeDialog;
import com.dormeto.androidjj.widget.PicGridView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles every view registered in initView and dispatches on the view id.
 */
public class FragmentLaunchTabLeft extends Fragment implements OnClickListener {

	private View view;
	private PopupWindow popupWindow;
	private ListView listpop;
	private TextView listitem;
	private RadioButton xiehuiRadioButton;
	private RadioButton personRadioButton;
	private RadioButton creationRadioButton;
	private Activity activity;
	private RelativeLayout activity_begintime;
	private RelativeLayout activity_endtime;
	/**
	 * Backs the group popup list and reads the shared list field, so it reflects whatever the last
	 * group response stored.
	 */
	PopAdapter adapter;
	private RelativeLayout activityInfoLayout;
	private PicGridView launchgridview;
	/**
	 * Shared with the grid adapter, which renders these paths plus a trailing add cell; the grid's
	 * click handler treats index picPaths.size() as that add cell.
	 */
	public List<String> picPaths = new ArrayList<String>();
	private AddCommnetGridAdapter gridAdapter;
	private TextView interestTxt;
	private String startTime;
	private String startDate;
	private String endTime;
	private String endDate;
	private TextView startTimeTxt;
	private TextView endTimeTxt;
	private String fileName;
	private String interestId;
	private Button activeAddressLayout;
	private EditText activeMapAddressTxt;
	private TextView originInfoText;
	private Button createActiveBtn;
	private EditText activeTitleEdit;
	private EditText numberPeople;
	private EditText pricePeople;
	private TextView pay_back;
	private String interestName;
	private RelativeLayout activityRefundType;
	private LinearLayout refundTypeLayout;
	private Button refundSettingBtn;
	private RadioButton canNotRefund;
	private RadioButton canRefund;
	private TextView refundTypeTxt;
	/**
	 * Set by the host through setRightIn; group data is reloaded on becoming visible only while
	 * this is true.
	 */
	private boolean isRightIn;
	/**
	 * 1 means refundable and 2 means not, matching the canRefund/canNotRefund clicks; it is sent
	 * as refundType and goes back to 1 after a successful create.
	 */
	private int refundType = 1;
	/**
	 * Rebuilt from scratch on every createActive call as a comma-separated list of uploaded
	 * picture keys.
	 */
	private String picKey = "";
	/**
	 * One map per finished upload, holding the server "picKey" and the local "file" path; the path
	 * lets the grid delete callback find the matching entry.
	 */
	private List<HashMap<String, String>> imgKey = new ArrayList<HashMap<String, String>>();
	/**
	 * Filled from the map screen result (10002) and stay 0 until a point is chosen.
	 */
	private double addressLat;
	private double addressLng;
	/**
	 * Region ids from the city screen result (10004); 0 means none chosen yet.
	 */
	private int provinceId = 0;
	private int cityId = 0;
	private int areaId = 0;
	private RadioGroup association_name;
	/**
	 * Set true when the group request failed, so the next tap on the group button retries the
	 * request before the popup opens.
	 */
	boolean flag;
	/**
	 * Groups from the server; each successful response clears and refills it in response order.
	 */
	private List<GroupParams> list = new ArrayList<GroupParams>();
	/**
	 * Id of the chosen group; 0 means none, and createActive validation refuses a group-type
	 * activity while it is still 0.
	 */
	private int groupId = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity is cached first because initView and initData both use it.
		activity = getActivity();
		view = inflater.inflate(R.layout.fragment_launch_tab_left, container, false);
		initView();
		// The adapter is created before initData so it already exists when the asynchronous group
		// response calls notifyDataSetChanged on it.
		adapter = new PopAdapter();
		initData();
		return view;
	}

	/**
	 * Receives leftCallBack when the creation button is tapped; onClick calls it without a null
	 * check, so it must be set through setListener before that button can be pressed.
	 */
	Interface.FragmentLaunchCallBackListener listener;

	public void setListener(Interface.FragmentLaunchCallBackListener listener) {
		this.listener = listener;
	}

	/**
	 * Each time the tab becomes visible with isRightIn set, the group list is fetched again, so
	 * groups created elsewhere show up.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser == true && isRightIn) {
			initData();
		}
	}

	public void setRightIn(boolean isRightIn) {
		this.isRightIn = isRightIn;
	}

	/**
	 * Sends the stored token (an empty string if none is saved) to the group endpoint; the answer
	 * is handled by userGroupCallbackListener.
	 */
	private void initData() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("token", AppConfig.prefs.getString("token", ""));
		new AsyncHttpConnection().post("https://app-server.example/api/activity/user-groups", HttpMethod.getParams(activity, params), userGroupCallbackListener);
	}

	private void initView() {
		activity_begintime = (RelativeLayout) view.findViewById(R.id.activity_begintime);
		activity_begintime.setOnClickListener(this);

		activity_endtime = (RelativeLayout) view.findViewById(R.id.activity_endtime);
		activity_endtime.setOnClickListener(this);
		startTimeTxt = (TextView) view.findViewById(R.id.startTimeTxt);
		endTimeTxt = (TextView) view.findViewById(R.id.endTimeText);

		view.findViewById(R.id.intersetLayout).setOnClickListener(this);
		xiehuiRadioButton = (RadioButton) view.findViewById(R.id.xiehui);
		xiehuiRadioButton.setOnClickListener(this);
		personRadioButton = (RadioButton) view.findViewById(R.id.person);
		personRadioButton.setOnClickListener(this);
		creationRadioButton = (RadioButton) view.findViewById(R.id.creation);
		creationRadioButton.setOnClickListener(this);
		launchgridview = (PicGridView) view.findViewById(R.id.launchgridview);
		gridAdapter = new AddCommnetGridAdapter(getActivity(), picPaths, launchgridview, new AddCommnetGridAdapter.DeleteImgCallBackListener() {

			@Override
			public void onDelete(String key) {
				// Removes only the first imgKey entry whose file path contains the deleted key, so
				// that picture's key is no longer sent; with duplicate paths each delete drops one
				// entry.
				for (int i = 0; i < imgKey.size(); i++) {
					if (imgKey.get(i).get("file").contains(key)) {
						imgKey.remove(i);
						break;
					}
				}
			}
		});
		launchgridview.setAdapter(gridAdapter);
		launchgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		launchgridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the trailing add cell opens the picker; tapping an existing picture does
				// nothing here.
				if (position == picPaths.size()) {
					// Cleared so onResume does not add a previously captured file a second time.
					fileName = null;
					FunctionUtils.startPicSelect(getActivity());
				}
			}
		});
		interestTxt = (TextView) view.findViewById(R.id.interestTxt);
		activeAddressLayout = (Button) view.findViewById(R.id.activeMapBtn);
		activeAddressLayout.setOnClickListener(this);

		activeMapAddressTxt = (EditText) view.findViewById(R.id.activeMapAddressTxt);
		// The address field stays non-focusable until a map point is returned (10002); until then
		// a tap only shows a hint toast.
		activeMapAddressTxt.setFocusable(false);
		activeMapAddressTxt.setFocusableInTouchMode(false);
		activeMapAddressTxt.setOnClickListener(this);

		originInfoText = (TextView) view.findViewById(R.id.originInfoText);
		activityInfoLayout = (RelativeLayout) view.findViewById(R.id.activityInfoLayout);
		activityInfoLayout.setOnClickListener(this);

		createActiveBtn = (Button) view.findViewById(R.id.createActiveBtn);
		createActiveBtn.setOnClickListener(this);

		activeTitleEdit = (EditText) view.findViewById(R.id.activeTitleEdit);

		numberPeople = (EditText) view.findViewById(R.id.number_people);

		pricePeople = (EditText) view.findViewById(R.id.number_price);

		pricePeople.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The refund row is shown only when the price parses to a positive float: "12.5"
				// shows it, while "0", "0.0", "abc" or "." (which throws NumberFormatException)
				// hide it.
				try {
					if (pricePeople.getText().length() > 0
							&& Float.parseFloat(pricePeople.getText().toString().trim()) > 0) {
						activityRefundType.setVisibility(View.VISIBLE);
					} else {
						activityRefundType.setVisibility(View.GONE);
					}
				} catch (NumberFormatException e) {
					activityRefundType.setVisibility(View.GONE);
				}
			}
		});

		// The watcher above uses this field, but it only runs on later text changes, after this
		// assignment has happened.
		activityRefundType = (RelativeLayout) view.findViewById(R.id.activityRefundTypeLayout);
		activityRefundType.setOnClickListener(this);
		refundTypeLayout = (LinearLayout) view.findViewById(R.id.refundTypeLayout);
		refundSettingBtn = (Button) view.findViewById(R.id.refundSettingBtn);

		canNotRefund = (RadioButton) view.findViewById(R.id.canNotRefund);
		canRefund = (RadioButton) view.findViewById(R.id.canRefund);

		refundSettingBtn.setOnClickListener(this);
		canNotRefund.setOnClickListener(this);
		canRefund.setOnClickListener(this);

		refundTypeTxt = (TextView) view.findViewById(R.id.refundTypeTxt);

		pay_back = (TextView) view.findViewById(R.id.pay_back);
		pay_back.setOnClickListener(this);
		refundTypeLayout.setOnClickListener(this);
	}

	/**
	 * mkdir creates just the last folder level, and its result is ignored, so the path is returned
	 * even when the folder already exists or could not be made.
	 */
	public String getFilePath() {
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + AppConfig.PIC);
		file.mkdir();
		return file.getPath();
	}

	protected void showPop() {
		View v = View.inflate(getActivity(), R.layout.fragmentlaunchpop, null);
		if (popupWindow == null) {
			// The window is built once at 100x80 dp and reused on every later call.
			popupWindow = new PopupWindow(v, FunctionUtils.dip2px(getActivity(), 100), FunctionUtils.dip2px(getActivity(), 80));
		}
		listpop = (ListView) v.findViewById(R.id.listpop);
		listpop.setAdapter(adapter);
		listpop.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupWindow.dismiss();
				// A chosen group replaces the radio button's label with its name and stores its id
				// for createActive.
				xiehuiRadioButton.setText(list.get(position).getValue());
				groupId = list.get(position).getId();
			}
		});

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.launch_choice_bg_sel));// 调用setFocusable()方法而必须传递一个背景drawable，以便从弹出窗口外部移动焦点
		popupWindow.showAsDropDown(xiehuiRadioButton, 0, 0);
	}

	/**
	 * Type 0 sets the start time and type 1 the end time; each is reached only after the matching
	 * date dialog, so the label becomes date + space + time, the same "yyyy-MM-dd HH:mm" form
	 * createActive parses.
	 */
	private void startTimeSelctDialog(int type) {
		switch (type) {
			case 0:
				AppTimeDialog startTDialog = new AppTimeDialog(activity, "开始时间", "确定",
						"取消", R.style.alert_dialog, true, startDate, new AppTimeDialog.TimeSelectListenner() {
							@Override
							public void callBack(String date) {
								FragmentLaunchTabLeft.this.startTime = date;
								startTimeTxt.setText(startDate + " " + startTime);
							}
						});

				startTDialog.show();
				break;
			case 1:
				AppTimeDialog endTDialog = new AppTimeDialog(activity, "结束时间", "确定",
						"取消", R.style.alert_dialog, false, startDate,
						new AppTimeDialog.TimeSelectListenner() {
							@Override
							public void callBack(String date) {
								FragmentLaunchTabLeft.this.endTime = date;
								endTimeTxt.setText(endDate + " " + endTime);
							}
						});
				endTDialog.show();
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.intersetLayout:
				startChooseActivity();
				break;
			case R.id.activityInfoLayout:
				Intent editIntent = new Intent(activity, DefaultEditActivity.class);
				editIntent.putExtra("content", originInfoText.getText().toString());
				// The edited description comes back with result code 10005 and replaces
				// originInfoText.
				activity.startActivityForResult(editIntent, 10001);
				break;
			case R.id.activity_begintime:
				AppDateDialog startTimeDialog = new AppDateDialog(activity, "开始日期", "确定", "取消", R.style.alert_dialog, true, startDate, new AppDateDialog.TimeSelectListenner() {
					@Override
					public void callBack(String date) {
						// The date is stored first, then the time dialog opens; the start label is
						// written only once both have been picked.
						FragmentLaunchTabLeft.this.startDate = date;
						startTimeSelctDialog(0);
					}
				});
				startTimeDialog.show();
				break;
			case R.id.activity_endtime:
				AppDateDialog endTimeDialog = new AppDateDialog(activity, "结束日期", "确定", "取消", R.style.alert_dialog, false, startDate, new AppDateDialog.TimeSelectListenner() {
					@Override
					public void callBack(String date) {
						FragmentLaunchTabLeft.this.endDate = date;
						startTimeSelctDialog(1);
					}
				});
				endTimeDialog.show();
				break;
			case R.id.activeMapBtn:
				// Location is picked in two steps: the city screen returns 10004, and
				// onActivityResult then opens the map, whose point returns as 10002.
				Intent intent = new Intent(activity, CitySelectActivity.class);
				activity.startActivityForResult(intent, 10001);
				break;
			case R.id.activeMapAddressTxt:
				Toast.makeText(activity, "请点击定位图标选中地区", Toast.LENGTH_SHORT).show();
				break;
			case R.id.xiehui:
				// The popup opens at once with the current list; a retried request fills it only
				// when its response arrives.
				if (flag == true) {
					initData();
				}
				showPop();
				break;
			case R.id.creation:
				// This button is made visible only when the group response had no "groups" field.
				listener.leftCallBack();
				break;
			case R.id.activityRefundTypeLayout:
				// The refund options panel opens only when the trimmed price is non-empty and not
				// the literal "0".
				if (!pricePeople.getText().toString().trim().equals("") && !pricePeople.getText().toString().trim().equals("0")) {
					refundTypeLayout.setVisibility(View.VISIBLE);
					refundTypeLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_up_out));
				}
				break;
			case R.id.createActiveBtn:
				// Checks run in order and only the first failure is shown; the group is required
				// only when the group type is checked, and the refund type only while the refund
				// row is visible.
				if (activeTitleEdit.getText().toString().isEmpty()) {
					Toast.makeText(activity, "活动名称不能为空！", Toast.LENGTH_SHORT).show();
				} else if (interestId == null) {
					Toast.makeText(activity, "请关联兴趣！", Toast.LENGTH_SHORT).show();
				} else if (originInfoText.getText().toString().isEmpty()) {
					Toast.makeText(activity, "请输入活动描述！", Toast.LENGTH_SHORT).show();
				} else if (activeMapAddressTxt.getText().toString().isEmpty()) {
					Toast.makeText(activity, "请选择活动位置！", Toast.LENGTH_SHORT).show();
				} else if (startTimeTxt.getText().toString().isEmpty()) {
					Toast.makeText(activity, "请选择开始时间！", Toast.LENGTH_SHORT).show();
				} else if (endTimeTxt.getText().toString().isEmpty()) {
					Toast.makeText(activity, "请选择结束时间！", Toast.LENGTH_SHORT).show();
				} else if (numberPeople.getText().toString().isEmpty()) {
					Toast.makeText(activity, "请输入活动人数！", Toast.LENGTH_SHORT).show();
				} else if (xiehuiRadioButton.isChecked() && groupId == 0) {
					Toast.makeText(activity, "请选择组织！", Toast.LENGTH_SHORT).show();
				} else if (activityRefundType.getVisibility() == View.VISIBLE && refundTypeTxt.getText().toString().isEmpty()) {
					Toast.makeText(activity, "请选择退款方式！", Toast.LENGTH_SHORT).show();
				} else {
					try {
						createActive();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.pay_back:
				refundTypeLayout.setVisibility(View.GONE);
				refundTypeLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_up_in));
				break;
			case R.id.canRefund:
				// Only the choice is stored; the label changes when refundSettingBtn confirms it.
				refundType = 1;
				break;
			case R.id.canNotRefund:
				refundType = 2;
				break;
			case R.id.refundSettingBtn:
				if (refundType == 1) {
					refundTypeTxt.setText(R.string.can_refund);
				} else {
					refundTypeTxt.setText(R.string.can_not_refund);
				}
				refundTypeLayout.setVisibility(View.GONE);
				refundTypeLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_up_in));
				break;
		}

	}

	private void createActive() throws ParseException {
		FunctionUtils.showLoadingDialog(activity);
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("token", AppConfig.prefs.getString("token", ""));
		params.put("name", activeTitleEdit.getText().toString());
		// Type 1 means a group activity, which also carries typeId, and 2 means any other
		// activity.
		params.put("type", xiehuiRadioButton.isChecked() ? 1 : 2);
		if (xiehuiRadioButton.isChecked()) {
			params.put("typeId", groupId);
		}
		params.put("provinceId", provinceId);
		params.put("cityId", cityId);
		params.put("areaId", areaId);
		// 活动开始时间（毫秒时间戳取前10位，即秒）
		String activeStartDate = startDate + " " + startTime;
		Date starDate = format.parse(activeStartDate);
		// A 13-digit millisecond value such as 1700000000123 becomes "1700000000".
		params.put("timeStart", String.valueOf(starDate.getTime()).substring(0, 10));
		// 活动截止时间
		String activeEndDate = endDate + " " + endTime;
		Date enddate = format.parse(activeEndDate);
		params.put("timeEnd", String.valueOf(enddate.getTime()).substring(0, 10));
		// An empty price is sent as the integer 0, and any other price is sent as its raw text.
		params.put("fee", pricePeople.getText().toString().isEmpty() ? 0 : pricePeople.getText().toString());
		params.put("maxJoiners", numberPeople.getText().toString());
		params.put("address", activeMapAddressTxt.getText().toString());
		params.put("addressLat", addressLat);
		params.put("addressLng", addressLng);

		params.put("description", originInfoText.getText().toString());

		params.put("interestIds", interestId);

		params.put("refundType", refundType);
		picKey = "";
		// Only uploads that have already answered are in imgKey; keys "a" and "b" give "a,b," and
		// the trailing comma is cut to "a,b", while no keys leave "".
		for (HashMap<String, String> hashMap : imgKey) {
			picKey += hashMap.get("picKey") + ",";
		}
		if (!picKey.equals("")) {
			picKey = picKey.substring(0, picKey.length() - 1);
		}
		params.put("picKeys", picKey);
		new AsyncHttpConnection().post("https://app-server.example/api/activity/create", HttpMethod.getParams(activity, params), createActiveListener);
	}

	private void startChooseActivity() {
		Intent intent = new Intent(activity, ChooseInterestActivity.class);
		// Tag 2 is passed to the interest chooser, whose result arrives with both codes equal to
		// 10001.
		intent.putExtra("tag", 2);
		activity.startActivityForResult(intent, 10001);
	}


	class PopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {

			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated for every position, and listitem always holds the last
			// row built.
			View viewitem = View.inflate(getActivity(), R.layout.launch_pop_item, null);
			listitem = (TextView) viewitem.findViewById(R.id.listitem);
			listitem.setText(list.get(position).getValue());
			return viewitem;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The interest branch needs both codes to be 10001, so other screens started with 10001
		// but returning other result codes skip it.
		if (requestCode == resultCode && resultCode == 10001) {
			Logger.getInstance().e("tag", "eeeeeeeeeeeeeeeeeeeeeeee");
			interestId = data.getStringExtra("id");
			interestName = data.getStringExtra("name");
			interestTxt.setText(interestName);
		}
		// Once a map point is set, the address becomes editable and its hint-toast click is
		// removed.
		if (resultCode == 10002) {
			addressLat = data.getDoubleExtra("addressLat", 0);
			addressLng = data.getDoubleExtra("addressLng", 0);
			activeMapAddressTxt.setText(data.getStringExtra("pointAddress"));
			activeMapAddressTxt.setFocusable(true);
			activeMapAddressTxt.setFocusableInTouchMode(true);
			activeMapAddressTxt.setOnClickListener(null);
		}
		// The region ids are stored, and the map screen is opened centred on the region's lat/lng
		// with its address; the result of that screen arrives later as 10002.
		if (resultCode == 10004) {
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
		if (resultCode == 10005) {
			originInfoText.setText(data.getStringExtra("edit"));
		}
		// A picker result carries a content URI, which is resolved through the MediaStore DATA
		// column to a file path.
		if (requestCode == 10001 && data != null && data.getData() != null) {
			Uri originalUri = data.getData(); // 获得图片的uri
			if (originalUri != null) {
				try {
					String[] proj = {MediaStore.MediaColumns.DATA};
					Cursor cursor = activity.managedQuery(originalUri, proj, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					System.out.println("706-------------camera------" + column_index);
					cursor.moveToFirst();
					// The path is added to the grid at once, and the upload runs in the background
					// with 3 retries; any failure, such as a null cursor, shows the failure toast
					// instead.
					picPaths.add(cursor.getString(column_index));
					gridAdapter.notifyDataSetChanged();
					imgUpload(cursor.getString(column_index), 3);
				} catch (Exception e) {
					Toast.makeText(activity, "获取图片失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * tries counts retries left: starting at 3, failures go 3→2→1→0, giving at most four attempts.
	 */
	private void imgUpload(final String filePath, final int tries) {
		String params[] = {
				filePath,
				"https://app-server.example/image/upload?token=" + AppConfig.prefs.getString("token", "")
		};
		new AsyFileUpload(new AsyFileUpload.FileUploadCallBackLisenter() {
			@Override
			public void callBack(String value) {
				Logger.getInstance().e("picKey", value);
				if (value != "fail") {
					try {
						// A successful upload stores the server key with the local path so the
						// grid delete callback can later match and remove it.
						JSONObject jsObj = new JSONObject(value);
						HashMap<String, String> map = new HashMap<>();
						map.put("picKey", jsObj.optString("picKey"));
						map.put("file", filePath);
						imgKey.add(map);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (tries > 0) {
					imgUpload(filePath, tries - 1);
				}
			}
		}).execute(params);
	}

	@Override
	public void onResume() {
		super.onResume();
		// When fileName is set, a file of that name in the picture folder is added to the grid,
		// but only if it is non-empty.
		if (fileName != null) {
			File file = new File(getFilePath(), fileName);
			if (file.length() > 0) {
				if (!file.getPath().equals("")) {
					picPaths.add(file.getPath());
				}
				gridAdapter.notifyDataSetChanged();
			}
		}
	}

	AsyncHttpConnection.CallbackListener userGroupCallbackListener = new AsyncHttpConnection.CallbackListener() {

		@Override
		public void callBack(String result) {
			Logger.getInstance().e("myLog", result);
			// Any non-failure response clears the retry flag, even if its JSON does not parse.
			if (result != "fail") {
				flag = false;
				try {
					JSONObject dataObj = new JSONObject(result);
					if (!dataObj.isNull("groups")) {
						JSONArray groupArray = dataObj.getJSONArray("groups");
						// The old groups are replaced, not appended, so repeated fetches do not
						// duplicate entries.
						list.clear();
						for (int i = 0; i < groupArray.length(); i++) {
							JSONObject jb = groupArray.getJSONObject(i);
							GroupParams p = new GroupParams(jb.optInt("id"), jb.optString("name"));
							list.add(p);
						}
						adapter.notifyDataSetChanged();
					} else {
						// With no groups, the group choice is hidden and the underlined creation
						// button takes its place.
						xiehuiRadioButton.setVisibility(View.GONE);
						creationRadioButton.setVisibility(View.VISIBLE);
						creationRadioButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
						creationRadioButton.getPaint().setAntiAlias(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				flag = true;
				Toast.makeText(activity, R.string.netword_error, Toast.LENGTH_SHORT).show();
			}

		}
	};

	AsyncHttpConnection.CallbackListener createActiveListener = new AsyncHttpConnection.CallbackListener() {

		@Override
		public void callBack(String result) {
			// The loading dialog opened by createActive is closed on every response, including
			// "fail".
			FunctionUtils.dissmisLoadingDialog();
			if (result != "fail") {
				try {
					JSONObject js = new JSONObject(result);
					// The server message is shown whatever the status; the form is cleared only
					// when status is "success".
					Toast.makeText(activity, js.optString("msg"), Toast.LENGTH_SHORT).show();
					if (js.optString("status").equals("success")) {
						interestId = null;
						interestTxt.setText("");
						activeMapAddressTxt.setText("");
						activeTitleEdit.setText("");
						originInfoText.setText("");

						// Dates and times are cleared together with their labels, so validation
						// will ask for them again.
						startDate = "";
						endDate = "";
						startTime = "";
						endTime = "";
						startTimeTxt.setText("");
						endTimeTxt.setText("");

						provinceId = 0;
						cityId = 0;
						areaId = 0;
						addressLat = 0;
						addressLng = 0;
						numberPeople.setText("");
						pricePeople.setText("");
						refundType = 1;
						refundTypeTxt.setText("");
						// Pictures and their keys are cleared together, so the next activity
						// starts with an empty grid and sends no old keys.
						picPaths.clear();
						imgKey.clear();
						gridAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
