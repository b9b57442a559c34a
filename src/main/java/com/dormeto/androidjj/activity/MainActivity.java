/*
 * Hosts the app's main screen, with four bottom tabs that swap fragments into one container, a top
 * bar whose buttons and title change per tab, and a side drawer holding a two-level interest list.
 * Filters chosen in pop-ups (date, city) or in the drawer (interests or free text) are reported to
 * whichever object registered through SetPopdismisslistener, so that listener must be set before
 * those controls are used. Interest data, hot cities, city search and the update check are fetched
 * with AsyncHttpConnection and parsed in the callbacks. The chosen city id and name are kept in
 * AppConfig.jPushfs, which the right top-bar button reads back before opening NearActivity.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.adapter.PullListViewAdapter;
import com.dormeto.androidjj.adapter.PullListViewScondAdapter;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.UpdateManager;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.AsyncHttpConnection.CallbackListener;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.fragment.ActiveFragment;
import com.dormeto.androidjj.fragment.FragmentLaunch;
import com.dormeto.androidjj.fragment.FragmentOrganization;
import com.dormeto.androidjj.fragment.MyFragment;
import com.dormeto.androidjj.model.CityParams;
import com.dormeto.androidjj.model.InterestParameter;
import com.dormeto.androidjj.model.InterestParameterchildren;
import com.dormeto.androidjj.widget.FlowLayout;
import com.dormeto.androidjj.widget.ViewGroupLabel;
import com.dormeto.androidjj.widget.pulllist.PullRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements OnClickListener {
	protected static final String TAG = "MainActivity";
	/**
	 * Entry-point codes for openDrawerWithPostion: 101 comes from topBarLeftBtn1 and 102 from
	 * topBarLeftBtn, and switching between them resets the interest selection.
	 */
	private static final int OPEN_ACTIVE_POSTION = 101;
	private static final int OPEN_OGRIN_POSTION = 102;
	private Logger logger = Logger.getInstance();
	private RadioButton activeRadioButton, organizationRadioButton,
			launchRadioButton, myRadioButton;
	private Button topBarLeftBtn, topBarRightBtn, topBarLeftBtn1;
	private DrawerLayout drawerLayout;
	private PullRefreshListView firstListView, secondListView;
	private PullListViewAdapter firstListAdapter, tempListAdapter;
	private PullListViewScondAdapter secondAdapter;
	private TextView titleText;
	private ArrayList<InterestParameter> iParameters;
	private ArrayList<InterestParameter> tempIParameters;
	private ArrayList<InterestParameterchildren> iParameterChildren;
	private EditText searchText;
	/**
	 * firstStr stays null until jsonData fills it with one top-level interest name per parsed
	 * item; secondStr starts as a two-element array.
	 */
	private String[] firstStr, secondStr = new String[2];
	private int tag = 0;
	private FragmentManager fm;
	private Animation animation;
	private ActiveFragment activeFragment;
	/**
	 * Set by the changetopBar methods and read by the right top-bar button to pick between the
	 * settings screen and NearActivity, and the organization flag for NearActivity.
	 */
	private boolean ismy = false, isorganization = false;
	private Activity activity;
	private TextView top_button_tim, top_back, top_content, top_share;
	private PopupWindow popupWindow, citypop;
	private RelativeLayout topBar;
	/**
	 * Time of the last back press handled by onBackPressed; starting at -1 makes the first
	 * difference huge, so the first press only shows the hint.
	 */
	long first = -1;
	private String latLongString;
	private ViewGroupLabel citylable;
	private List<CityParams> citylist;
	private FlowLayout flowLayout;

	/**
	 * Runs on the main thread and rebuilds the first-level adapter from the current iParameters
	 * each time MESSAGE_OK arrives, which lets the network callback hand off list updates.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_OK:
				firstListAdapter = new PullListViewAdapter(activity,
						firstListView);
				firstListAdapter.addList(iParameters);
				firstListView.setAdapter(firstListAdapter);
				break;
			default:
				break;
			}
		}
	};
	private static final int MESSAGE_OK = 1;
	private static final int DEFULAT_SIZE = 2;
	private static final int REUALT_OK = 1;
	/**
	 * Selected second-level interest ids, stored with the id as both key and value, so selecting
	 * the same id twice leaves one entry; a non-empty map blocks typing in the search box.
	 */
	private HashMap<Object, Object> interestKey = new HashMap<Object, Object>();
	/**
	 * Together with isFirstOprenOgrin, records which drawer entry point was used last, so the
	 * selection is cleared only when the other entry point opens the drawer.
	 */
	private boolean isFirstOpenActive = true;
	private boolean isFirstOprenOgrin = true;
	private Popdismiss listener;
	private double lat;
	private double lng;
	private MyReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order of the init calls matters: initWidget must run before initView because
		// initView attaches the drawer listener to drawerLayout, and activity must be set before
		// initTopBar loads the rotate animation.
		setContentView(R.layout.activity_main);
		((AppApplication) getApplication()).activities.add(this);
		activity = this;
		fm = getSupportFragmentManager();
		latLongString = AppConfig.jPushfs.getString("latLongString", "");
		initTopBar();
		initWidget();
		initView();
		activeFragment = new ActiveFragment();
		// The active tab is shown at start-up, and its radio button is checked in initWidget, but
		// the top bar keeps the layout's initial state with the title from latLongString.
		fm.beginTransaction().replace(R.id.main_fragment, activeFragment).commit();

		// 注册接收定位结果的广播
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.test");
		// Registered here and unregistered in onDestroy, so the receiver is live for the whole
		// activity lifetime.
		registerReceiver(receiver, filter);
		Update();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 向服务器查询是否有新版本
	 */
	private void Update() {

		// The token from AppConfig.prefs is sent as a query parameter; when the reply's status is
		// "success" the returned url is handed to showpop, and parse errors are only printed.
		HashMap<Object, Object> op = new HashMap<Object, Object>();
		op.put("token", AppConfig.prefs.getString("token", ""));
		String url = HttpMethod.getUrl(
				"https://app-server.example/api/user/update-app", op);
		new AsyncHttpConnection().get(url, new CallbackListener() {

			@Override
			public void callBack(String result) {
				Logger.getInstance().e("result", result);
				try {
					JSONObject oj = new JSONObject(result);
					if (oj.optString("status").equals("success")) {
						showpop(oj.optString("url"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms finish every activity kept in the application's list and end
		// the process; otherwise the press time is stored and a hint is shown.
		if (System.currentTimeMillis() - first < 2000) { // 这里判断如果两次点击回退键时间小于2秒，那么就让它退出程序，否则提示用户再按
			for (Activity activity : ((AppApplication) getApplication()).activities) {
				activity.finish();
			}
			System.exit(0);// 这里直接退出程序
		} else {
			Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT)
					.show();
			first = System.currentTimeMillis();
		}
	}

	/**
	 * UpdateManager receives the download url, the file name "and.apk" and the prompt text, and
	 * startUpdate drives the rest of the update dialog.
	 */
	protected void showpop(String url) {
		UpdateManager updateManager = new UpdateManager(activity, "and.apk",
				url, "是否更新最新版本？");
		updateManager.startUpdate();
	}

	private void initView() {
		iParameters = new ArrayList<InterestParameter>();
		tempIParameters = new ArrayList<InterestParameter>();
		topBar = (RelativeLayout) findViewById(R.id.topBar);
		drawerLayout.setDrawerListener(new MyDraw());
		searchText = (EditText) findViewById(R.id.activity_main_seacher);
		// Touching the left drawable of the search box closes the drawer, and the click listener
		// below decides whether the box can take focus.
		searchText.setOnTouchListener(new EditDrawLeftListener());
		searchText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "interestKey.size() = " + interestKey.size());
				// With no interest selected the box is made focusable so free text can be typed;
				// with any selected it refuses focus and tells the user an interest is already
				// chosen, so interests and free text are not mixed.
				if (interestKey.size() == 0) {
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					v.requestFocus();
					v.findFocus();
				} else {
					v.setFocusable(false);
					Toast.makeText(activity, "您已经选择了兴趣！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// The request is started before the list views are looked up; the reply is handled later
		// on the main thread through the handler, which reads firstListView then.
		getData();
		firstListView = (PullRefreshListView) findViewById(R.id.mainSearchFirstCategoryListView);
		secondListView = (PullRefreshListView) findViewById(R.id.mainSearchSecondCategoryListView);
		firstListView.setPullLoadEnable(false);
		firstListView.setPullRefreshEnable(false);
		secondListView.setPullLoadEnable(false);
		secondListView.setPullRefreshEnable(false);

		iParameterChildren = new ArrayList<InterestParameterchildren>();
		secondAdapter = new PullListViewScondAdapter(activity,
				iParameterChildren);
		firstListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// All visible rows are reset to the first-level colour before the tapped row is
				// highlighted, so only one row looks selected.
				for (int i = 0; i < firstListView.getChildCount(); i++) {
					firstListView.getChildAt(i).setBackgroundResource(
							R.color.first_category);
				}
				view.setBackgroundResource(R.color.second_category);
				// The click position is shifted down by one before indexing iParameters, so
				// position 1 selects the first interest; the second list is then rebuilt with that
				// interest's children.
				iParameterChildren = (ArrayList<InterestParameterchildren>) iParameters
						.get(position - 1).getChildren();

				secondAdapter = new PullListViewScondAdapter(activity,
						iParameterChildren);
				secondListView.setAdapter(secondAdapter);
				secondListView.setPullLoadEnable(false);
				secondListView.setPullRefreshEnable(false);
			}
		});

	}

	private void initTopBar() {
		topBarLeftBtn = (Button) findViewById(R.id.topBarLeftBtn);
		topBarLeftBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openDrawerWithPostion(OPEN_OGRIN_POSTION);

			}
		});
		topBarRightBtn = (Button) findViewById(R.id.topBarRightBtn);
		// The rotation animation with a linear interpolator is attached to the map button here and
		// re-attached or removed by the changetopBar methods when tabs change.
		animation = AnimationUtils.loadAnimation(activity, R.anim.map_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);
		topBarRightBtn.setAnimation(animation);
		topBarRightBtn.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.topBarTitleText);

		titleText.setText(latLongString);
		titleText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCityPop();
			}
		});
		topBarLeftBtn1 = (Button) findViewById(R.id.topBarLeftBtn1);
		topBarLeftBtn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openDrawerWithPostion(OPEN_ACTIVE_POSTION);
			}
		});
		top_button_tim = (TextView) findViewById(R.id.top_button_tim);
		top_button_tim.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPop();
			}
		});

	}

	protected void showCityPop() {
		View v = View.inflate(this, R.layout.citypop, null);
		// The pop-up spans the full width and half the screen height and is shown 40 px below the
		// title.
		citypop = new PopupWindow(v, LayoutParams.MATCH_PARENT,
				AppConfig.screenHeight / 2);
		citypop.setFocusable(true);
		citypop.setOutsideTouchable(true);
		// A fully transparent background is set so the focusable, outside-touchable pop-up is
		// dismissed by touches outside it.
		citypop.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
		flowLayout = (FlowLayout) v.findViewById(R.id.citySearchLayout);
		citypop.showAsDropDown(titleText, 0, 40);
		citylable = (ViewGroupLabel) v.findViewById(R.id.citylable);
		// Hot cities are fetched each time the pop-up opens and added into this pop-up's own label
		// view.
		getHostCity();
		TextView current_city = (TextView) v.findViewById(R.id.current_city);
		current_city.setText(AppConfig.jPushfs.getString("navLatLongString", ""));
		current_city.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Choosing the current location copies navCityId and navLatLongString into cityId
				// and latLongString, so the right-button check and the title use the located city,
				// then the listener reloads by city.
				AppConfig.jPushfs
						.edit()
						.putInt("cityId",
								AppConfig.jPushfs.getInt("navCityId", 0))
						.putString("latLongString",
								AppConfig.jPushfs.getString("navLatLongString",
										"")).commit();
				citypop.dismiss();
				latLongString = AppConfig.jPushfs.getString("navLatLongString", "");
				titleText.setText(AppConfig.jPushfs.getString(
						"navLatLongString", ""));
				listener.reloadByCity();
			}
		});
		final EditText citySearchEdit = (EditText) v
				.findViewById(R.id.citySearchEdit);
		// Every edit of the search box sends a new city-name query, so results follow each typed
		// character.
		citySearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String key = citySearchEdit.getText().toString();
				getcityName(key);
			}
		});

	}

	/**
	 * Posts the partial name; a "success" reply rebuilds the result layout from its "city" array,
	 * while any other status clears the results and logs the message.
	 */
	private void getcityName(String cityName) {
		Map<Object, Object> op = new HashMap<Object, Object>();
		op.put("cityName", cityName);
		new AsyncHttpConnection().post(
				"https://app-server.example/api/user/cities",
				HttpMethod.getParams(this, op), new CallbackListener() {

					@Override
					public void callBack(String result) {
						Logger.getInstance().e("MainActivityresult", result);
						JSONObject obj;
						try {
							obj = new JSONObject(result);
							if (obj.optString("status").equals("success")) {
								jsonCity(obj);
							} else {
								flowLayout.removeAllViews();
								Logger.getInstance().i("MainActivitymsg",
										obj.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * Handles city-search replies: each entry's "id" and "value" become a CityParams, and the
	 * results layout is emptied before the new items are added, so old results never pile up.
	 */
	protected void jsonCity(JSONObject obj) {
		List<CityParams> cityList = new ArrayList<CityParams>();
		flowLayout.removeAllViews();
		JSONArray citys = obj.optJSONArray("city");
		for (int i = 0; i < citys.length(); i++) {
			JSONObject city = citys.optJSONObject(i);
			int cityid = city.optInt("id");
			int provinceId = city.optInt("provinceId");
			String name = city.optString("name");
			String value = city.optString("value");
			CityParams cityParam = new CityParams(cityid, value, 0, 0);
			cityList.add(cityParam);
		}

		for (final CityParams cityParams : cityList) {
			View item = View.inflate(this, R.layout.cititypop_item, null);
			TextView txt = (TextView) item.findViewById(R.id.cityname);
			txt.setText(cityParams.getValue());
			// A picked result writes cityId and latLongString, closes the pop-up, updates the
			// title and asks the listener to reload, the same steps as the hot-city items.
			txt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AppConfig.jPushfs.edit()
							.putInt("cityId", cityParams.getId()).commit();
					citypop.dismiss();
					latLongString = cityParams.getValue();
					titleText.setText(cityParams.getValue());
					AppConfig.jPushfs.edit()
							.putString("latLongString", cityParams.getValue())
							.commit();
					listener.reloadByCity();
				}
			});
			flowLayout.addView(item, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

	}

	/**
	 * The token is posted to the hot-city endpoint; a "success" reply passes its "data" array to
	 * the JSONArray overload of jsonCity, any other status is only logged.
	 */
	private void getHostCity() {
		HashMap<Object, Object> op = new HashMap<Object, Object>();
		op.put("token", AppConfig.prefs.getString("token", ""));
		new AsyncHttpConnection().post(
				"https://app-server.example/api/activity/hot-city",
				HttpMethod.getParams(this, op), new CallbackListener() {

					@Override
					public void callBack(String result) {
						Logger.getInstance().e("热门城市", result);
						try {
							JSONObject oj = new JSONObject(result);
							if (oj.optString("status").equals("success")) {
								jsonCity(oj.optJSONArray("data"));
							} else {
								Logger.getInstance().e("热门城市",
										oj.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * Handles hot-city replies, which carry "cityId" instead of "id"; citylist is replaced on each
	 * call and the click handlers read it by captured index.
	 */
	protected void jsonCity(JSONArray optJSONArray) {
		citylist = new ArrayList<CityParams>();
		for (int i = 0; i < optJSONArray.length(); i++) {
			JSONObject city = optJSONArray.optJSONObject(i);
			int cityId = city.optInt("cityId");
			String value = city.optString("value");
			CityParams cp = new CityParams(cityId, value, 0, 0);
			citylist.add(cp);
		}
		for (int i = 0; i < citylist.size(); i++) {
			View item = View.inflate(this, R.layout.cititypop_item, null);
			citylable.addView(item, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			TextView cityname = (TextView) item.findViewById(R.id.cityname);
			cityname.setText(citylist.get(i).getValue());
			final int pos = i;
			cityname.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The id and value are read from citylist at click time using pos, so the
					// item's label and the stored city stay in step as long as citylist is not
					// replaced in between.
					AppConfig.jPushfs.edit()
							.putInt("cityId", citylist.get(pos).getId())
							.commit();
					citypop.dismiss();
					latLongString = citylist.get(pos).getValue();
					titleText.setText(citylist.get(pos).getValue());
					AppConfig.jPushfs.edit()
							.putString("latLongString", citylist.get(pos).getValue())
							.commit();
					listener.reloadByCity();
				}
			});
		}
	}

	protected void showPop() {
		View v = View.inflate(this, R.layout.top_button_pop, null);
		// A fixed 250 by 600 px pop-up is dropped 18 px upward over the time button and lists the
		// six date filters from initPopData.
		popupWindow = new PopupWindow(v, 250, 600);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		@SuppressWarnings("deprecation")
		Drawable drawable = this.getResources().getDrawable(
				R.drawable.activity_date_bg);
		popupWindow.setBackgroundDrawable(drawable);
		popupWindow.showAsDropDown(top_button_tim, 0, -18);
		ListView poplistview = (ListView) v.findViewById(R.id.poplistview);
		poplistview.setAdapter(new pAdapter(initPopData()));
	}

	/**
	 * Serves the date list; getView inflates a new row each time without reusing convertView, and
	 * a tap sets the button label, passes the entry's "date" value with an empty interest key to
	 * the listener, and closes the pop-up.
	 */
	class pAdapter extends BaseAdapter {
		private List<HashMap<String, String>> initPopData;

		public pAdapter(List<HashMap<String, String>> initPopData) {
			this.initPopData = initPopData;
		}

		@Override
		public int getCount() {
			return initPopData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = View.inflate(MainActivity.this, R.layout.dateitem, null);
			TextView datename = (TextView) view.findViewById(R.id.datename);
			datename.setText(initPopData.get(position).get("name"));
			datename.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					top_button_tim.setText(initPopData.get(position).get(
							"name"));
					listener.getDate(initPopData.get(position).get("date"), "");
					popupWindow.dismiss();
				}
			});
			return view;
		}
	}

	/**
	 * The "全部" entry has an empty date value, which the listener receives for an unfiltered list;
	 * the others pass tokens such as "TODAY" or "WEEKEND".
	 */
	private List<HashMap<String, String>> initPopData() {
		List<HashMap<String, String>> dateList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> ALL = new HashMap<String, String>();
		ALL.put("date", "");
		ALL.put("name", "全部");
		dateList.add(ALL);
		HashMap<String, String> TODAY = new HashMap<String, String>();
		TODAY.put("date", "TODAY");
		TODAY.put("name", "今天");
		dateList.add(TODAY);
		HashMap<String, String> TOMORROW = new HashMap<String, String>();
		TOMORROW.put("date", "TOMORROW");
		TOMORROW.put("name", "明天");
		dateList.add(TOMORROW);
		HashMap<String, String> WEEK = new HashMap<String, String>();
		WEEK.put("date", "WEEK");
		WEEK.put("name", "本周");
		dateList.add(WEEK);
		HashMap<String, String> WEEKEND = new HashMap<String, String>();
		WEEKEND.put("date", "WEEKEND");
		WEEKEND.put("name", "周末");
		dateList.add(WEEKEND);
		HashMap<String, String> MONTH = new HashMap<String, String>();
		MONTH.put("date", "MONTH");
		MONTH.put("name", "本月");
		dateList.add(MONTH);
		return dateList;
	}

	/**
	 * Implemented by the shown fragment: getDate receives a date token or "INTEREST" with a key,
	 * and reloadByCity follows a city change.
	 */
	public interface Popdismiss {
		public void getDate(String date, String interestKey);

		public void reloadByCity();
	}

	public void SetPopdismisslistener(Popdismiss d) {
		this.listener = d;
	}

	private void initWidget() {
		activeRadioButton = (RadioButton) findViewById(R.id.tabActiveBtn);
		activeRadioButton.setOnClickListener(this);
		activeRadioButton.setChecked(true);
		organizationRadioButton = (RadioButton) findViewById(R.id.tabOrganizationBtn);
		organizationRadioButton.setOnClickListener(this);
		launchRadioButton = (RadioButton) findViewById(R.id.tabLaunchBtn);
		launchRadioButton.setOnClickListener(this);
		myRadioButton = (RadioButton) findViewById(R.id.tabMyBtn);
		myRadioButton.setOnClickListener(this);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		firstListView = (PullRefreshListView) findViewById(R.id.mainSearchFirstCategoryListView);
		secondListView = (PullRefreshListView) findViewById(R.id.mainSearchSecondCategoryListView);

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.tabActiveBtn:
			tag = 0;
			ActiveFragment fragment = new ActiveFragment();
			fm.beginTransaction().replace(R.id.main_fragment, fragment)
					.commit();
			changetopBar2(latLongString);

			break;
		case R.id.tabOrganizationBtn:
			FragmentOrganization fragmentOrganization = new FragmentOrganization();
			fm.beginTransaction()
					.replace(R.id.main_fragment, fragmentOrganization).commit();
			changetopBar4(latLongString);

			break;
		case R.id.tabLaunchBtn:
			Fragment fragmentLaunch = new FragmentLaunch();
			fm.beginTransaction()
					.replace(R.id.main_fragment, fragmentLaunch, "launch")
					.commit();
			changetopBar1("发起");
			break;
		case R.id.tabMyBtn:
			MyFragment myFragment = new MyFragment(this);
			fm.beginTransaction().replace(R.id.main_fragment, myFragment)
					.commit();
			changetopBar3("我的");
			break;
		// The right button opens settings on the my tab; elsewhere it needs a stored cityId other
		// than 0, for example 0 before any city is chosen, which only shows a "获取城市失败" toast
		// instead of opening NearActivity.
		case R.id.topBarRightBtn:
			if (ismy) {
				startActivity(new Intent(this, SetActivity.class));
			} else if (isorganization) {
				int cityId = AppConfig.jPushfs.getInt("cityId", 0);
				if (cityId != 0) {
					Intent intent = new Intent(this, NearActivity.class);
					intent.putExtra("city", latLongString);
					intent.putExtra("isorganization", true);
					startActivity(intent);
				} else {
					Toast.makeText(activity, "获取城市失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				int cityId = AppConfig.jPushfs.getInt("cityId", 0);
				if (cityId != 0) {
					Intent intent = new Intent(this, NearActivity.class);
					intent.putExtra("city", latLongString);
					intent.putExtra("isorganization", false);
					startActivity(intent);
				} else {
					Toast.makeText(activity, "获取城市失败", Toast.LENGTH_SHORT).show();
				}
			}
		default:
			break;
		}
	}

	/**
	 * Organization tab bar: shows topBarLeftBtn1 and the rotating map button, hides the time
	 * filter and the other left button, and sets the flags so the right button opens NearActivity
	 * in organization mode.
	 */
	private void changetopBar4(String s) {
		topBarLeftBtn1.setVisibility(View.VISIBLE);
		topBarRightBtn.setVisibility(View.VISIBLE);
		top_button_tim.setVisibility(View.GONE);
		topBarLeftBtn.setVisibility(View.GONE);
		topBarRightBtn.setBackground(getResources().getDrawable(
				R.drawable.map_btn));
		titleText.setText(s);
		topBarRightBtn.setAnimation(animation);
		// setCompoundDrawables draws nothing without bounds, so the icon's bounds are set to its
		// minimum size first.
		Drawable drawable = getResources().getDrawable(R.drawable.address_btn);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		titleText.setCompoundDrawables(drawable, null, null, null);
		titleText.setTextSize(14);
		ismy = false;
		isorganization = true;
	}

	/**
	 * Launch tab bar: hides every button and shows a 20 sp title with no icon; ismy and
	 * isorganization keep their previous values.
	 */
	private void changetopBar1(String s) {
		topBarLeftBtn.setVisibility(View.GONE);
		topBarRightBtn.setVisibility(View.GONE);
		topBarLeftBtn1.setVisibility(View.GONE);
		top_button_tim.setVisibility(View.GONE);
		topBarRightBtn.setAnimation(null);
		titleText.setText(s);
		titleText.setCompoundDrawables(null, null, null, null);
		titleText.setTextColor(getResources().getColor(R.color.b));
		titleText.setTextSize(20);
	}

	/**
	 * Activity tab bar: shows the left drawer button, the map button and the time filter, hides
	 * topBarLeftBtn1 and clears both flags so the right button opens NearActivity for activities.
	 */
	private void changetopBar2(String s) {
		topBarLeftBtn.setVisibility(View.VISIBLE);
		topBarRightBtn.setVisibility(View.VISIBLE);
		top_button_tim.setVisibility(View.VISIBLE);
		topBarLeftBtn1.setVisibility(View.GONE);
		topBarRightBtn.setBackground(getResources().getDrawable(
				R.drawable.map_btn));
		titleText.setText(s);
		topBarRightBtn.setAnimation(animation);
		Drawable drawable = getResources().getDrawable(R.drawable.address_btn);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		titleText.setCompoundDrawables(drawable, null, null, null);
		titleText.setTextSize(14);
		ismy = false;
		isorganization = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		logger.e("result", "launch" + requestCode + "  " + resultCode);
		// Results for request codes 10001 and 20002 are forwarded to the fragment tagged "launch",
		// which exists only after the launch tab has been chosen.
		if (requestCode == 10001 || requestCode == 20002) {
			Fragment f = fm.findFragmentByTag("launch");
			f.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * My tab bar: only the right button stays, now showing the settings icon without animation,
	 * and ismy is set so it opens SetActivity.
	 */
	private void changetopBar3(String s) {
		topBarLeftBtn.setVisibility(View.GONE);
		topBarLeftBtn1.setVisibility(View.GONE);
		top_button_tim.setVisibility(View.GONE);
		topBarLeftBtn.setVisibility(View.GONE);
		topBarRightBtn.setBackground(getResources().getDrawable(
				R.drawable.my_set_icon));
		topBarRightBtn.setVisibility(View.VISIBLE);
		titleText.setText(s);
		topBarRightBtn.setAnimation(null);
		titleText.setCompoundDrawables(null, null, null, null);
		titleText.setTextColor(getResources().getColor(R.color.b));
		titleText.setTextSize(20);
		ismy = true;
		isorganization = false;
	}

	/**
	 * Fetches the interest tree with no parameters; called at start-up and again when the drawer
	 * opens while iParameters is still empty. A null reply or unparsable text shows a network
	 * toast, and a non-success status shows the server's "message".
	 */
	private void getData() {
		Map<Object, Object> op = new HashMap<Object, Object>();
		new AsyncHttpConnection().post(
				"https://app-server.example/api/user/interests",
				HttpMethod.getParams(this, op), new CallbackListener() {

					@Override
					public void callBack(String result) {
						Logger.getInstance().e("result", result);
						if (result != null) {
							JSONObject obj;
							try {
								obj = new JSONObject(result);
								if (obj.getString("status").equals("success")) {
									JSONArray date = obj.getJSONArray("data");
									jsonData(date);
								} else {
									String msg = obj.getString("message");
									Toast.makeText(getApplicationContext(),
											msg, Toast.LENGTH_SHORT).show();
									Logger.getInstance().e("login error", msg);
								}
							} catch (JSONException e) {
								Toast.makeText(getApplicationContext(), "网络异常",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}

						} else {
							Toast.makeText(getApplicationContext(), "网络异常",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Builds one InterestParameter per array entry, adds the same object to both tempIParameters
	 * and iParameters, and posts MESSAGE_OK after each item so the handler redraws the first list
	 * with what has been parsed so far.
	 */
	protected void jsonData(JSONArray date) {
		firstStr = new String[date.length()];
		for (int i = 0; i < date.length(); i++) {
			try {
				JSONObject parm = date.optJSONObject(i);
				int id = parm.optInt("id");
				String name = parm.optString("name");
				firstStr[i] = name;
				int level = parm.optInt("level");
				int parentId = parm.optInt("parentId");
				String picKey = parm.optString("picKey");
				int ordinal = parm.optInt("ordinal");
				List<InterestParameterchildren> childrenlist = null;
				JSONArray children = parm.optJSONArray("children");
				// optJSONArray returns null when "children" is absent, and jsonChildren then
				// returns an empty list.
				childrenlist = jsonChildren(children);
				InterestParameter inpa = new InterestParameter(id, name, level,
						parentId, picKey, ordinal, childrenlist);
				tempIParameters.add(inpa);
				iParameters.add(inpa);
				handler.sendEmptyMessage(MESSAGE_OK);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * A null array or a null element makes the loop throw NullPointerException, which is caught,
	 * so the method returns the children parsed before that point, for example an empty list when
	 * "children" is missing.
	 */
	private List<InterestParameterchildren> jsonChildren(JSONArray children)
			throws JSONException {
		ArrayList<InterestParameterchildren> childrenlist = new ArrayList<InterestParameterchildren>();
		try {
			for (int i = 0; i < children.length(); i++) {
				JSONObject parm = children.optJSONObject(i);
				int id = parm.optInt("id");
				String name = parm.optString("name");
				int level = parm.optInt("level");
				int parentId = parm.optInt("parentId");
				String picKey = parm.optString("picKey");
				int ordinal = parm.optInt("ordinal");
				InterestParameterchildren ipc = new InterestParameterchildren(
						id, name, level, parentId, picKey, ordinal);
				childrenlist.add(ipc);
			}
		} catch (NullPointerException e) {
		}
		return childrenlist;
	}

	/**
	 * 供全局调用
	 * 
	 * @param focusable
	 */
	public void setSearchTextFocusable(boolean focusable) {
		// Clearing the text here means a later drawer close sends no stale free-text key.
		searchText.setFocusable(focusable);
		searchText.setText("");
	}

	public String getSearchText() {
		return searchText.getText().toString();
	}

	/**
	 * Called with the id of a second-level interest; remove on an absent id leaves the map
	 * unchanged.
	 */
	public void putOrRemoveInterestKey(int interestId, boolean isPutIn) {
		if (isPutIn) {
			interestKey.put(interestId, interestId);
		} else {
			interestKey.remove(interestId);
		}
	}

	public class MyDraw implements DrawerListener {

		@Override
		public void onDrawerClosed(View arg0) {
			// On close, selected ids are joined with commas and the trailing comma removed, so ids
			// 3 and 7 give "ID3,7" in HashMap iteration order; with none selected, non-empty
			// search text is sent instead, and empty text sends nothing. A loading dialog is shown
			// before the listener is called.
			StringBuffer interestKeyBuff = new StringBuffer();
			if (interestKey.size() >= 1) {
				for (Entry<Object, Object> entry : interestKey.entrySet()) {
					Object val = entry.getValue();
					interestKeyBuff.append(val.toString() + ",");
				}
				interestKeyBuff.deleteCharAt(interestKeyBuff.length() - 1);
				FunctionUtils.showLoadingDialog(MainActivity.this);
				listener.getDate("INTEREST", "ID" + interestKeyBuff.toString());
			} else {
				String key = searchText.getText().toString();
				if (!key.isEmpty()) {

					FunctionUtils.showLoadingDialog(MainActivity.this);
					listener.getDate("INTEREST", key);
				}
			}

		}

		@Override
		public void onDrawerOpened(View view) {
			// Retries the interest request only when the list has no entries, for example after a
			// failed first load.
			if (iParameters.isEmpty()) {
				getData();
			}

		}

		@Override
		public void onDrawerSlide(View arg0, float arg1) {

		}

		@Override
		public void onDrawerStateChanged(int arg0) {

		}

	}

	private class EditDrawLeftListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Index 0 of getCompoundDrawables is the left drawable; an up event whose x lies
			// within its width closes the drawer, and returning false lets the box handle the
			// touch normally.
			Drawable drawable = searchText.getCompoundDrawables()[0];
			if (drawable != null) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX() < drawable.getIntrinsicWidth()) {
						drawerLayout.closeDrawers();
					}
				}
			}
			return false;
		}

	}

	/**
	 * 更新二级搜索列表项选中状态
	 * 
	 * @param iparame
	 */
	private void updateChildStatus(ArrayList<InterestParameter> iparame) {
		// For a non-empty list, every child's status is cleared, both adapters are refilled, the
		// second list is emptied, and the selected ids and search text are wiped; an empty list
		// leaves everything as it was.
		if (!iparame.isEmpty()) {
			for (int i = 0; i < iparame.size(); i++) {
				InterestParameter ip = iparame.get(i);
				ArrayList<InterestParameterchildren> ipcList = (ArrayList<InterestParameterchildren>) ip
						.getChildren();
				for (InterestParameterchildren parameterchildren : ipcList) {
					parameterchildren.setStatus(false);
				}
			}
			firstListAdapter.clear();
			firstListAdapter.addList(iparame);
			secondAdapter.clear();
			secondListView.setAdapter(secondAdapter);
			firstListView.setAdapter(firstListAdapter);
			interestKey.clear();
			searchText.setText("");
		}

	}

	public void openDrawerWithPostion(int postion) {
		// The selection is reset only on the first open from an entry point after the other one
		// was used: opening from 101 twice resets once, then opening from 102 resets again.
		if (postion == OPEN_ACTIVE_POSTION && isFirstOpenActive) {
			isFirstOpenActive = false;
			isFirstOprenOgrin = true;
			updateChildStatus(iParameters);// 更新二级列表项状态
		} else if (postion == OPEN_OGRIN_POSTION && isFirstOprenOgrin) {
			isFirstOpenActive = true;
			isFirstOprenOgrin = false;
			updateChildStatus(iParameters);
		}

		drawerLayout.openDrawer(Gravity.START);
	}

	/**
	 * Marks both entry points as unused, so the next drawer open from either one clears the
	 * selection.
	 */
	public void setIsFirstStute() {
		isFirstOpenActive = true;
		isFirstOprenOgrin = true;
	}

	/**
	 * 供全局调用
	 */
	public void closeDrawerLayout() {
		drawerLayout.closeDrawers();
	}

	/**
	 * Position 3 shows the drawer button of the activity bar and position 4 that of the
	 * organization bar, both unlocking the drawer; any other value hides both buttons and locks
	 * the drawer closed.
	 */
	public void showTopBarButton(int postion) {
		if (postion == 3) {
			topBarLeftBtn.setVisibility(View.VISIBLE);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else if (postion == 4) {
			topBarLeftBtn1.setVisibility(View.VISIBLE);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			topBarLeftBtn.setVisibility(View.GONE);
			topBarLeftBtn1.setVisibility(View.GONE);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

	}

	/**
	 * Static flag for the back-key double-press check; mHandler clears it 2000 ms after the first
	 * press.
	 */
	private static boolean isExit = false;
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and routed to exit rather than passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The first press sets isExit and schedules its reset; a second press before the reset
	 * finishes this activity and ends the process.
	 */
	private void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			finish();
			System.exit(0);
		}
	}

	/**
	 * Listens for the "android.intent.action.test" broadcast and only logs its latLongString
	 * extra; the title and stored city are not changed.
	 */
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			String latLong = extras.getString("latLongString");
			Logger.getInstance().i("LoactionService", latLong);
		}
	}

}
