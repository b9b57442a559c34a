/*
 * Shows one group, picked by the "id" intent extra: its cover image, name, founding date, a
 * shortened description, a sliding strip of member avatars, a paged pull-to-refresh member list
 * and a two-page pager of group content. getData posts the detail request. jsonData then fills the
 * views and the shared fields (count, personlist2, crPerson, uparam) and calls getAvatar, whose
 * reply JsonAvatar merges into personlist for the list adapter. The in_bg button acts on its
 * current label: edit opens the update screen, while exit or join posts to the server and then
 * patches the strip, list and count locally. Network results arrive through callbacks, which also
 * dismiss the loading dialog shown before a detail, join or exit request.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.adapter.OrganizationDetailAdapter;
import com.dormeto.androidjj.adapter.OrganizationDetaillist;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.AsyncHttpConnection.CallbackListener;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.Person;
import com.dormeto.androidjj.model.UpdateOrgnizationParam;
import com.dormeto.androidjj.widget.list.view.OrganizationDetailView;
import com.dormeto.androidjj.widget.pulllist.PullRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationDetailActivity extends Activity implements OnClickListener {
	private ViewPager viewPager;
	/**
	 * near_term and Past are the two tab labels over the pager; near_termcolor and Pastcolor are
	 * the underline views that mark which one is active.
	 */
	private TextView near_term, Past, top_back, createTime, top_content,
			content, details, pop,number_people,in_bg;
	private ImageView organization_photo;
	private RelativeLayout insert_background;
	private LinearLayout photo_layout, nonactivity_layout;
	private OrganizationDetailView mainView;
	private View near_termcolor, Pastcolor, top_share;

	private OrganizationDetaillist adapter;
	
	/**
	 * Photos is not read anywhere below; the avatar strip uses R.drawable.photo_1 directly as its
	 * fallback image.
	 */
	int[] Photos = { R.drawable.photo_1 };
	
	private String id;
	private String groupId;
	/**
	 * count is the member total shown in the header. The server sets it from memberPage, and join
	 * and exit change it by one locally; it is also passed to the list adapter.
	 */
	private int count;
	private PullRefreshListView avatar;
	/**
	 * personlist backs the member list. When Start is 0 its first entry is the creator, followed
	 * by members from each loaded page.
	 */
	private ArrayList<Person> personlist = new ArrayList<>();
	/**
	 * Start is the paging offset sent as "start" to the members endpoint: 0 for a fresh load, then
	 * raised by PageCount for each load-more.
	 */
	private int Start = 0;
	private int PageCount = AppConfig.pageSize;
	/**
	 * isLoad is set once a pull refresh or load-more fires, so that JsonAvatar stops the list's
	 * loading indicators; nothing sets it back to false.
	 */
	private boolean isLoad = false;
	private String dateStr;
	private String weekStr;
	String contentStr;
	private int textLength;
	private PopupWindow popupWindow;
	private String description;
	private Person crPerson;
	/**
	 * uparam holds the parsed group detail and is handed to the edit screen as the "Param" extra.
	 */
	private UpdateOrgnizationParam uparam;
	/**
	 * personlist2 holds id and picKey maps for the avatar strip. It comes from the detail reply's
	 * members array and is changed in place by join and exit.
	 */
	private List<HashMap<String, String>> personlist2;
	/**
	 * createrpicKey and name are set by jsonData and later passed to the share call.
	 */
	String createrpicKey,name;

	/**
	 * This handler is created on the activity's thread, so message 0 runs later on that thread's
	 * loop, after jsonData has returned.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String result = "\t\t\t" + description;
				String dd = null;
				// textLength estimates characters per line as view width divided by text size, and
				// the cut allows two lines less three characters to make room for "...". For
				// example, a width of 600 and a size of 30 give 20, so the limit is 37: a
				// 50-character result becomes 37 characters plus "..." (40 in all).
				textLength = (int) (content.getWidth() / content.getTextSize());
				if (result.length() > (textLength * 2 - 3)) {
					dd = result.substring(0, (textLength * 2 - 3)) + "...";
				} else {
					dd = result;
					// When the full text fits, the details link that opens the full-text popup is
					// hidden.
					details.setVisibility(View.GONE);
				}
				content.setText(dd);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppApplication) getApplication()).activities.add(this);
		setContentView(R.layout.organizationdetail_activity);
		// initData must run before initView, because the pager adapter built there is given the
		// group id.
		initData();
		initView();
		initTop();
		getData();
		// The dialog is dismissed in getData's callback once its reply is read.
		FunctionUtils.showLoadingDialog(this);
	}

	private void initData() {
		id = getIntent().getStringExtra("id");
	}

	Handler listViewHandler = new Handler();

	private void initView() {
		
		number_people = (TextView) findViewById(R.id.number_people);
		
		content = (TextView) findViewById(R.id.content);

		nonactivity_layout = (LinearLayout) findViewById(R.id.nonactivity_layout);
		nonactivity_layout.setOnClickListener(this);
		photo_layout = (LinearLayout) findViewById(R.id.photo_layout);
		photo_layout.setOnClickListener(this);

		avatar = (PullRefreshListView) findViewById(R.id.avatar);

		details = (TextView) findViewById(R.id.details);
		pop = (TextView) findViewById(R.id.pop);

		details.setOnClickListener(this);

		// 点击跳转用户中心
		avatar.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				Intent intent = new Intent(OrganizationDetailActivity.this,
						UserCenterActivity.class);
				// The clicked row position is shifted down by one before indexing personlist. For
				// example, position 1 maps to index 0, which holds the creator after a first-page
				// load.
				intent.putExtra("id", personlist.get(position - 1).getId() + "");
				// An empty activityId is passed because this screen opens the user center from a
				// group, not from an activity.
				intent.putExtra("activityId", "");
				startActivity(intent);

			}
		});

		near_term = (TextView) findViewById(R.id.near_term);

		near_term.setOnClickListener(this);

		Past = (TextView) findViewById(R.id.Past);
		Past.setOnClickListener(this);

		mainView = (OrganizationDetailView) findViewById(R.id.mainView);
		near_termcolor = findViewById(R.id.near_termcolor);
		Pastcolor = findViewById(R.id.Pastcolor);
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		// The pager adapter is given the "GROUP" type and this group's id; changetTab keeps the
		// two tab labels in step with the selected page.
		OrganizationDetailAdapter mypager = new OrganizationDetailAdapter(
				OrganizationDetailActivity.this, "GROUP", id);
		viewPager.setAdapter(mypager);

		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				changetTab();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		in_bg = (TextView) findViewById(R.id.in_bg);
		in_bg.setOnClickListener(this);
		createTime = (TextView) findViewById(R.id.createTime);
		organization_photo = (ImageView) findViewById(R.id.organ_photo);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();

		// The cover image fills the screen width at an 11:5 ratio. For example, a width of 1080
		// gives a height of (int) 490.9 = 490 px.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, (int) (width * (5.0 / 11)));

		organization_photo.setLayoutParams(params);

		avatar.setXListViewListener(new PullRefreshListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// After a 2000 ms delay, a refresh clears the list, resets Start to 0 and fetches
				// the first page again, so JsonAvatar replaces personlist and re-adds the creator
				// first.
				listViewHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isLoad= true;
						personlist.clear();
						Start = 0;
						getAvatar();

					}
				}, 2000);
			}

			@Override
			public void onLoadMore() {
				listViewHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isLoad= true;
						// Load-more moves the offset one page forward; for example, with a
						// PageCount of 10 the requests use start 0, then 10, then 20.
						Start = Start + PageCount;
						getAvatar();

					}
				}, 2000);
			}
		});

		
		insert_background = (RelativeLayout) findViewById(R.id.insert_background);

	}

	private void initTop() {
		top_content = (TextView) findViewById(R.id.top_content);
		top_content.setTextSize(20);
		top_back = (TextView) findViewById(R.id.top_back);
		top_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});

		top_share = (TextView) findViewById(R.id.top_share);
		top_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The share carries the group name, the description, a fixed link and the
				// creator's picture key; name and description stay null until jsonData has run.
				FunctionUtils.startShareSDK(OrganizationDetailActivity.this, name,
						description, "http://www.baidu.com", createrpicKey);

			}
		});

	}

	/**
	 * Applies the selected-tab styling (visible underline, 11 sp dark text) to whichever page the
	 * pager now shows, and the unselected styling (10 sp grey) to the other tab.
	 */
	private void changetTab() {
		int currentPage = viewPager.getCurrentItem();
		switch (currentPage) {
		case 0:
			Pastcolor.setVisibility(View.INVISIBLE);
			near_termcolor.setVisibility(View.VISIBLE);
			near_term.setTextSize(11);
			near_term.setTextColor(Color.parseColor("#09091a"));
			Past.setTextColor(Color.parseColor("#6b6b76"));
			Past.setTextSize(10);
			break;
		case 1:
			Pastcolor.setVisibility(View.VISIBLE);
			near_termcolor.setVisibility(View.INVISIBLE);
			near_term.setTextSize(10);
			near_term.setTextColor(Color.parseColor("#6b6b76"));
			Past.setTextColor(Color.parseColor("#09091a"));
			Past.setTextSize(11);

			break;
		default:
			break;
		}

	}

	// 添加滑动显示的头像
	private void initPhoto(final List<HashMap<String, String>> uheadlist) {
		// The strip is rebuilt from scratch on every call, so join and exit can call this again
		// after changing the list.
		photo_layout.removeAllViews();
		// The whole strip container is hidden when the list is empty and shown again once it has
		// entries.
		if (uheadlist.size()==0) {
			findViewById(R.id.photoSLayout).setVisibility(View.GONE);			
		} else {
			findViewById(R.id.photoSLayout).setVisibility(View.VISIBLE);			
		}
		for (int i = 0; i < uheadlist.size(); i++) {
			Log.e("test", "size:"+uheadlist.size());
			final ImageView view = new ImageView(this);
			// Each avatar is a fixed 125 px square. Every one except the first gets 5 px margins
			// on both sides.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(125,
					125);
			if (i != 0) {
				lp.leftMargin = 5;
				lp.rightMargin = 5;
			}
			lp.gravity = Gravity.CENTER;
			view.setLayoutParams(lp);
			// An entry whose picKey is the literal text "null" gets the default drawable with no
			// network load.
			if (!uheadlist.get(i).get("picKey").equals("null")) {
				String url = "https://api.example/image/get/"
						+ uheadlist.get(i).get("picKey");
				// The tag pairs the URL with a per-index key, so the async callback can find this
				// exact view by imageUrl+pos. If the strip was rebuilt in the meantime, the lookup
				// returns null and the callback returns without doing anything.
				view.setTag(url+"dateilphoto"+i);
				Drawable imgs = AsyncImageLoaderLocal.getInstance()
						.loadDrawable2(url,"dateilphoto"+i,
								new AsyncImageLoaderLocal.ImageCallback() {
									@Override
									public void imageLoaded(
											Drawable imageDrawable, String imageUrl, String pos) {
										ImageView imgView = (ImageView) photo_layout.findViewWithTag(imageUrl+pos);
										Log.e("test", " position "+pos+"  imageView:"+imgView);
										if (imgView == null) {
											return;
										}
										if (imageDrawable != null) {
											imgView.setBackground(imageDrawable);
										}else {
											imgView.setBackgroundResource(R.drawable.photo_1);
										}

									}
								});

				// A non-null return is applied right away; otherwise the drawable is applied later
				// in the callback, which falls back to photo_1 when loading gives null.
				if (imgs != null) {
					view.setBackground(imgs);
				}
			} else {
				view.setBackground(getResources().getDrawable(
						R.drawable.photo_1));
			}
			photo_layout.addView(view);

			final int pos = i;
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(
							OrganizationDetailActivity.this,
							UserCenterActivity.class);
					// The click reads the id of entry pos from uheadlist, the list the strip was
					// built from, when the tap happens.
					intent.putExtra("id", uheadlist.get(pos).get("id"));
					intent.putExtra("activityId", "");
					startActivity(intent);
				}
			});
		}

	}

	protected void showPop() {
		View v = View.inflate(this, R.layout.popitem, null);
		// The popup window is built on the first call only and then reused.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(v, 950, 540);
		}
		pop = (TextView) v.findViewById(R.id.pop);
		pop.setText("\t\t\t" + description);
		// Setting it focusable and outside-touchable with a background drawable lets a tap outside
		// the popup dismiss it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.organization_pop_bg_nor_9));

		// The popup opens just below the details link, moved 860 px to the left.
		popupWindow.showAsDropDown(details, -860, 0);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details:
			showPop();
			break;
		case R.id.photo_layout:
			// Tapping the avatar strip opens mainView and shows nonactivity_layout; tapping that
			// layout closes mainView and hides it again.
			mainView.open();
			nonactivity_layout.setVisibility(View.VISIBLE);
			break;
		case R.id.nonactivity_layout:
			mainView.close();
			nonactivity_layout.setVisibility(View.GONE);
			break;
		case R.id.near_term:
			Pastcolor.setVisibility(View.INVISIBLE);
			near_termcolor.setVisibility(View.VISIBLE);
			near_term.setTextSize(11);
			near_term.setTextColor(Color.parseColor("#09091a"));
			Past.setTextColor(Color.parseColor("#6b6b76"));
			Past.setTextSize(10);
			// The tab styling is applied here, and setCurrentItem then also triggers
			// onPageSelected, which applies it again if the page changed.
			viewPager.setCurrentItem(0);
			break;
		case R.id.Past:
			Pastcolor.setVisibility(View.VISIBLE);
			near_termcolor.setVisibility(View.INVISIBLE);
			near_term.setTextSize(10);
			near_term.setTextColor(Color.parseColor("#6b6b76"));
			Past.setTextColor(Color.parseColor("#09091a"));
			Past.setTextSize(11);
			viewPager.setCurrentItem(1);
			break;
		case R.id.in_bg:
			// The action is chosen by comparing the button's label, which jsonData, joinCircle and
			// exitCircle set, with the edit and exit texts; any other label, including the
			// layout's initial text, means join.
			if (in_bg.getText().toString().equals("编辑圈子")) {
				if (uparam != null) {
					Intent intent = new Intent(this, UpdateOrgnizationActivtiy.class);
					intent.putExtra("Param", uparam);
					// Request code 11 is not checked in onActivityResult; only the result code 100
					// causes a reload.
					startActivityForResult(intent, 11);
				}
			}else if(in_bg.getText().toString().equals("退出圈子")){
				exitCircle();
				// The post runs asynchronously, so the dialog shown here is dismissed later by the
				// callback once the reply is parsed.
				FunctionUtils.showLoadingDialog(this);
			}else{
				//加入
				joinCircle();
				FunctionUtils.showLoadingDialog(this);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 退出圈子
	 */
	private void exitCircle(){
		
		// The request sends the saved token and this group's id.
		HashMap<Object, Object> op = new HashMap<Object, Object>();
		op.put("token", AppConfig.prefs.getString("token", ""));
		op.put("groupId", id);
		AsyncHttpConnection httpConnection = new AsyncHttpConnection();
		httpConnection.post("https://api.example/api/group/exit", HttpMethod.getParams(this, op), new CallbackListener() {
			
			@Override
			public void callBack(String result) {
				Logger.getInstance().e("退出圈子", result);
				try {
					JSONObject oj = new JSONObject (result);
					if (oj.optString("status").equals("success")) {
						in_bg.setText("加入圈子");
						// The iterator removes the current user's entry from the strip data while
						// walking it. Each id is compared as text with the saved user id, which
						// defaults to -1.
						Iterator<HashMap<String, String>> iterator = personlist2.iterator();
						while (iterator.hasNext()) {
							HashMap<String, String> member = iterator.next();
							if (member.get("id").equals(AppConfig.prefs.getInt("id", -1)+"")) {
								iterator.remove();
							}
						}
						initPhoto(personlist2);
						ArrayList<Person> temlist = new ArrayList<>();
						// The loop starts at index 1, so index 0 is never removed; after a
						// first-page load that index holds the creator.
						for (int j = 1; j < personlist.size(); j++) {
							if (personlist.get(j).getId() == AppConfig.prefs.getInt("id", -1)) {
								temlist.add(personlist.get(j));
							}
						}
						personlist.removeAll(temlist);
						// The header total is lowered locally instead of fetching the group again.
						count = count -1;
						number_people.setText("圈子成员（" + count + "）");
						if (adapter == null) {
							adapter = new OrganizationDetaillist(
									OrganizationDetailActivity.this, personlist,
									avatar, Start, count);
							avatar.setAdapter(adapter);
						} else {
							adapter.update(OrganizationDetailActivity.this,
									personlist, avatar, Start, count);
						}
					}else{
						Logger.getInstance().e("msg", oj.optString("msg"));
					}
					FunctionUtils.dissmisLoadingDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}) ;
		
	}
	
	/**
	 * 加入圈子
	 */
	private void joinCircle(){
		HashMap<Object, Object> op = new HashMap<Object, Object>();
		op.put("token", AppConfig.prefs.getString("token", ""));
		op.put("groupId", id);
		AsyncHttpConnection httpConnection = new AsyncHttpConnection();
		httpConnection.post("https://api.example/api/group/join", HttpMethod.getParams(this, op), new CallbackListener() {
			
			@Override
			public void callBack(String result) {
				Logger.getInstance().e("加入圈子", result);
				try {
					JSONObject oj = new JSONObject (result);
					if (oj.optString("status").equals("success")) {
						
						in_bg.setText("退出圈子");
						// The current user's strip entry is built from the saved profile id and
						// picKey and appended at the end.
						HashMap<String, String> my = new HashMap<String, String>();
						my.put("id", AppConfig.prefs.getInt("id", -1)+"");
						my.put("picKey", AppConfig.prefs.getString("picKey", ""));
						personlist2.add(my);
						initPhoto(personlist2);
						// A Person built from the saved profile is appended to the end of the
						// member list, and the count rises by one.
						Person nPerson = new Person(AppConfig.prefs.getInt("id", -1), AppConfig.prefs.getString("nickname", ""), AppConfig.prefs.getInt("age", 0), AppConfig.prefs.getInt("sex", 0), AppConfig.prefs.getString("picKey", ""));
						personlist.add(nPerson);
						count = count+1;
						number_people.setText("圈子成员（" + count + "）");
						if (adapter == null) {
							adapter = new OrganizationDetaillist(
									OrganizationDetailActivity.this, personlist,
									avatar, Start, count);
							avatar.setAdapter(adapter);
						} else {
							adapter.update(OrganizationDetailActivity.this,
									personlist, avatar, Start, count);
						}
					}else{
						Logger.getInstance().e("msg", oj.optString("msg"));
					}
					FunctionUtils.dissmisLoadingDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}) ;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code 100, from any request, reloads the detail and then the first page of
		// members.
		if (resultCode == 100) {
			getData();
		}
	}

	/**
	 * 获取数据信息：人头像，头像总数等,圈子详情
	 */
	private void getData() {

		// Start is reset so that the getAvatar call at the end of jsonData fetches page one.
		Start = 0;
		HashMap<Object, Object> op = new HashMap<Object, Object>();
		op.put("token", AppConfig.prefs.getString("token", ""));
		op.put("groupId", id);
		// The detail request asks for 5 members; that reply's members array fills the avatar
		// strip, not the paged list.
		op.put("pageCount", 5);
		AsyncHttpConnection httpConnection = new AsyncHttpConnection();
		httpConnection.post("https://api.example/api/group/detail", HttpMethod.getParams(this, op),
				new CallbackListener() {

					@Override
					public void callBack(String result) {
						Logger.getInstance().e("详情result", result);
						try {
							JSONObject obj = new JSONObject(result);

							if (obj.optString("status").equals("success")) {

								jsonData(obj);

							}
							FunctionUtils.dissmisLoadingDialog();

						} catch (JSONException e) {
							e.printStackTrace();
							FunctionUtils.dissmisLoadingDialog();
							// On a parse failure the dialog is dismissed and a short network-error
							// toast is shown; a non-success status only dismisses the dialog.
							Toast.makeText(OrganizationDetailActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						}

					}
				});

	}

	/**
	 * 获取详情
	 * 
	 * @param obj
	 * @throws JSONException
	 */
	protected void jsonData(JSONObject obj) throws JSONException {
		// 解析人总数
		JSONObject memberPage = obj.optJSONObject("memberPage");
		if (memberPage!=null) {
			 // count is changed only when memberPage is present; otherwise the previous total
			 // stays in place.
			 count = memberPage.optInt("count");
			 number_people.setText("圈子成员（" + count + "）");
		}
		// 解析详情
		JSONObject detail = obj.optJSONObject("detail");
		name = detail.optString("name");
		String picKey = detail.optString("picKey");
		groupId = detail.optString("id");
		description = detail.optString("description");
		String createTime = detail.optString("createTime");
		int joined = detail.optInt("joined");
		int provinceId = detail.optInt("provinceId");
		int cityId = detail.optInt("cityId");
		int areaId = detail.optInt("areaId");
		String address = detail.optString("address");
		double addressLat = detail.optDouble("addressLat");
		double addressLng = detail.optDouble("addressLng");

		// The group's editable fields are packed into uparam so that the edit button can pass them
		// to the update screen.
		uparam = new UpdateOrgnizationParam(groupId, name, picKey, provinceId,
				cityId, areaId, address, addressLat, addressLng, description);

		// 解析创建者信息
		JSONObject creater = detail.optJSONObject("creater");
		int createrid = creater.optInt("id");
		createrpicKey = creater.optString("picKey");
		String creaternickname = creater.optString("nickname");
		int createrage = creater.optInt("age");
		int creatersex = creater.optInt("sex");
		crPerson = new Person(createrid, creaternickname, createrage,
				creatersex, createrpicKey);

		// If the creator is the current user, the button becomes the edit label, and the joined
		// switch further down is skipped.
		if (createrid == AppConfig.prefs.getInt("id", -1)) {
			in_bg.setText("编辑圈子");
		}

		// 解析人头像
		JSONArray members = obj.optJSONArray("members");

		personlist2 = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < members.length(); i++) {
			JSONObject us = members.getJSONObject(i);
			JSONObject userInfo = us.optJSONObject("userInfo");
			String userId = userInfo.optString("id");
			String uspicKey = userInfo.optString("picKey");
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("id", userId);
			hashMap.put("picKey", uspicKey);
			personlist2.add(hashMap);
		}

		// 初始化滑动头像
		initPhoto(personlist2);
		top_content.setText(name);

		// Only the text before the first space of createTime is shown.
		this.createTime.setText("成立时间：\t" + createTime.split(" ")[0]);

		String url = "https://api.example/image/get/" + picKey;
		// The "p11t" suffix tags the cover view. The callback searches mainView for imageUrl+pos
		// and sets the drawable only if that view is found.
		organization_photo.setTag(url+"p11t");
		Drawable img = AsyncImageLoaderLocal.getInstance().loadDrawable2(url,"p11t",
				new AsyncImageLoaderLocal.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl, String pos) {
						ImageView imageView = (ImageView) mainView
								.findViewWithTag(imageUrl+pos);
						if (imageView != null) {
							imageView.setBackground(imageDrawable);
						}
					}
				});
		if (img != null) {
			organization_photo.setBackground(img);
		}
		
		if (createrid != AppConfig.prefs.getInt("id", -1)) {
			// joined 0 shows the join label and 1 shows exit; any other value leaves the label as
			// it was.
			switch (joined) {
			case 0:
				in_bg.setText("加入圈子");
				break;
			case 1:
				in_bg.setText("退出圈子");
				break;
			default:
				break;
			}
		}

		// The description is shortened through the handler instead of right here; message 0 reads
		// content's width and text size.
		handler.sendEmptyMessage(0);
		// The paged member list is fetched only after the detail, so crPerson is already set when
		// JsonAvatar puts it at the head of page one.
		getAvatar();
	}
	
	
	/**
	 * 获取圈子成员列表
	 */
	
	private void getAvatar() {

		Map<Object, Object> op = new HashMap<Object, Object>();
		op.put("token", AppConfig.prefs.getString("token", ""));
		op.put("groupId", id);
		// start and pageCount select one page of members, taken from the Start and PageCount
		// fields.
		op.put("start", Start);
		op.put("pageCount", PageCount);
		AsyncHttpConnection httpConnection = new AsyncHttpConnection();
		httpConnection.post("https://api.example/api/group/members", HttpMethod.getParams(this, op),
				new CallbackListener() {
					@Override
					public void callBack(String result) {

						Logger.getInstance().e("圈子成员result", result);
						try {
							JSONObject obj = new JSONObject(result);
							if (obj.optString("status").equals("success")) {
								JSONArray optJSONArray = obj.optJSONArray("members");
								JsonAvatar(optJSONArray);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}
	
	// 成员头像
		protected void JsonAvatar(JSONArray optJSONArray) throws JSONException {
			ArrayList<Person> temlist = new ArrayList<Person>();
			
			// Only the first page begins with the creator, so the creator appears once at the top
			// of the list.
			if (Start == 0) {
				temlist.add(crPerson);
			}
			
			for (int i = 0; i < optJSONArray.length(); i++) {

				JSONObject user = optJSONArray.getJSONObject(i).optJSONObject(
						"userInfo");
				int id = user.optInt("id");
				String picKey = user.optString("picKey");
				String nickname = user.optString("nickname");
				int age = user.optInt("age");
				int sex = user.optInt("sex");

				Person us = new Person(id, nickname, age, sex, picKey);

				temlist.add(us);
			}

			if (Start == 0) {
				// Page one replaces personlist outright; later pages are appended, keeping earlier
				// entries.
				personlist = temlist;
			} else {
				personlist.addAll(temlist);
			}

			// A short page turns load-more off. Page one also counts the creator: with a PageCount
			// of 10, nine members plus the creator make 10, so load-more stays on.
			if (temlist.size() < PageCount) {
				avatar.setPullLoadEnable(false);
			} else {
				avatar.setPullLoadEnable(true);
			}

			if (isLoad) {
				
				onLoad(avatar);
				
			}

			// The adapter is created on the first result and updated after that, each time with
			// the current list, offset and total.
			if (adapter == null) {
				adapter = new OrganizationDetaillist(this, personlist, avatar,
						Start, count);
				avatar.setAdapter(adapter);
			} else {
				adapter.update(this, personlist, avatar, Start, count);
			}

		}
		
		/**
		 * Ends both the refresh and load-more animations and labels the list with the current time
		 * in yyyy-MM-dd HH:mm:ss form.
		 */
		public void onLoad(PullRefreshListView avatar) {

			long time = System.currentTimeMillis();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date refreshDate = new Date(time);
			String refreshTime = format.format(refreshDate);
			avatar.stopRefresh();
			avatar.stopLoadMore();
			avatar.setRefreshTime(refreshTime);

		}

}
