/*
 * Shows one activity's photos in a pull-to-refresh grid, fetching pageCount images at a time.
 * Pulling down resets start to 0, and pulling up moves it forward by pageCount. getData posts the
 * current start, and JsonData clears the lists when start is 0, appends each image's URL and
 * uploader nickname, and refreshes the adapter. A failed or unparsable reply steps start back one
 * page. imgList keeps URLs in grid order so a tap opens the image browser at that position.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.widget.pulllist.PullToRefreshGridView;
import com.dormeto.androidjj.widget.pulllist.grid.ILoadingLayout;
import com.dormeto.androidjj.widget.pulllist.grid.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动相册
 * 
 */
public class PhotoActivity extends Activity {
	private PullToRefreshGridView	photogGridView;

	/**
	 * Offset of the page being requested. With pageCount 12, two pull-ups take it from 0 to 24.
	 */
	private int						start		= 0;
	// 每次向服务器获取数据的条数
	private int						pageCount	= 12;
	private PhotoAdapter			PAdapter;
	/**
	 * imgList and listp grow together, so a grid index points to the same image in both.
	 */
	private ArrayList<String>		imgList		= new ArrayList<String>();
	private ArrayList<HashMap<String, String>>	listp		= new ArrayList<HashMap<String, String>>();
	/**
	 * Read from the launching Intent and sent with every request.
	 */
	private String								activityId;
	// 顶部布局
	private TextView							top_back, top_share, top_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activityphoto_activity);
		((AppApplication) this.getApplication()).activities.add(this);
		// initData must run before getData so the first request carries activityId.
		initData();
		initView();
		initTop();
		getData();

	}

	private void initData() {
		activityId = getIntent().getStringExtra("activityId");
	}

	private void initView() {
		photogGridView = (PullToRefreshGridView) findViewById(R.id.photo);
		// BOTH turns on pull-down refresh and pull-up loading.
		photogGridView.setMode(PullToRefreshBase.Mode.BOTH);
		initIndicator();

		photogGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				Log.e("TAG", "onPullDownToRefresh");
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// 下拉刷新
				start = 0;
				getData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				Log.e("TAG", "onPullUpToRefresh");
				// 上拉更多
				start = start + pageCount;
				getData();
			}
		});
		photogGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	        @Override  
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
	        	FunctionUtils.imageBrower(PhotoActivity.this, position, imgList);
	        }  
	    });  
	}

	private void initIndicator() {
		// The (true, false) proxy sets the header labels, and the (false, true) proxy below sets
		// the footer labels.
		ILoadingLayout startLabels = photogGridView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新数据...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = photogGridView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在加载...");// 加载时
		endLabels.setReleaseLabel("松开加载数据...");// 上拉达到一定距离时，显示的提示
	}

	/**
	 * 初始化顶部布局
	 */
	private void initTop() {
		top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText("活动相册");
		top_content.setTextSize(20f);

		top_back = (TextView) findViewById(R.id.top_back);
		top_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		top_share = (TextView) findViewById(R.id.top_share);
		top_share.setVisibility(View.GONE);
		
		top_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

	/**
	 * 根据服务器接口进行数据交互
	 */
	private void getData() {
		HashMap<Object, Object> op = new HashMap<Object, Object>();
		op.put("token", AppConfig.prefs.getString("token", ""));
		op.put("activityId", activityId);
		op.put("start", start);
		op.put("pageCount", pageCount);
		AsyncHttpConnection asyncHttpConnection = new AsyncHttpConnection();
		asyncHttpConnection.post("https://app-server.example/api/activity/images", HttpMethod.getParams(this, op),
				new AsyncHttpConnection.CallbackListener() {

					@Override
					public void callBack(String result) {
						Logger.getInstance().e("result", result);
						try {
							JSONObject ob = new JSONObject(result);
							if (ob.optString("status").equals("success")) {
								JsonData(ob);
							} else {
								Logger.getInstance().e("msg", ob.optString("msg"));
								// Undoes the forward step of a failed pull-up, e.g. 24 back to 12.
								// Math.max stops a failed refresh from going below 0.
								// onRefreshComplete hides the spinner on this path too.
								start = Math.max(0, start - pageCount);
								photogGridView.onRefreshComplete();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							start = Math.max(0, start - pageCount);
							photogGridView.onRefreshComplete();
						}
					}
				});
	}

	/**
	 * 解析服务器返回的数据
	 * 
	 * @param ob
	 */
	protected void JsonData(JSONObject ob) {
		// A start of 0 means a fresh load, so earlier items are dropped; any other start appends
		// the page.
		if (start == 0) {
			listp.clear();
			imgList.clear();
		}
		HashMap<String, String> nHashMap;
		JSONArray images = ob.optJSONArray("images");
		for (int i = 0; i < images.length(); i++) {
			JSONObject img = images.optJSONObject(i);
			nHashMap = new HashMap<String, String>();
			nHashMap.put("url", img.optString("url"));
			// Each entry keeps only the url and the nickname from the nested userInfo object.
			nHashMap.put("nickname", img.optJSONObject("userInfo").optString("nickname"));
			imgList.add(img.optString("url"));
			listp.add(nHashMap);
		}
		// The adapter holds the listp list itself, so later pages only need notifyDataSetChanged.
		if (null == PAdapter) {
			PAdapter = new PhotoAdapter(listp, photogGridView);
			photogGridView.setAdapter(PAdapter);
		} else {
			PAdapter.notifyDataSetChanged();
		}
		photogGridView.onRefreshComplete();
	}

	/**
	 * 活动相册适配器
	 * 
	 */
	class PhotoAdapter extends BaseAdapter {
		/**
		 * The same list object as the activity's listp, so items added there appear here.
		 */
		private ArrayList<HashMap<String, String>>				images;
		private PullToRefreshGridView	gridView;

		public PhotoAdapter(ArrayList<HashMap<String, String>> listp, PullToRefreshGridView gridView) {
			images = listp;
			this.gridView = gridView;
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the map at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HoldView holdView;
			// A new row is inflated, with its views cached in a HoldView tag, only when there is
			// no recycled convertView.
			if (convertView == null) {
				holdView = new HoldView();
				convertView = View.inflate(PhotoActivity.this, R.layout.activityphoto_item, null);
				holdView.activityphoto = (ImageView) convertView.findViewById(R.id.activityphoto);
				holdView.photoname = (TextView) convertView.findViewById(R.id.photoname);
				convertView.setTag(holdView);
			} else {
				holdView = (HoldView) convertView.getTag();
			}
			holdView.photoname.setText("by: " + images.get(position).get("nickname"));
			// Tagging the ImageView with its URL lets the async callback look up, through
			// findViewWithTag, the view that currently shows that URL, even after rows are
			// recycled.
			holdView.activityphoto.setTag(images.get(position).get("url"));
			Drawable imgs = AsyncImageLoaderLocal.getInstance().loadDrawable(
					images.get(position).get("url"), new AsyncImageLoaderLocal.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl, String position) {
							ImageView mImageView = (ImageView) gridView.findViewWithTag(imageUrl);
							try {
								if (imageDrawable != null && mImageView != null) {
									Bitmap bitmap = ((BitmapDrawable) imageDrawable).getBitmap();
									// Crops to a centered square of a third of screenWidth minus
									// 10, e.g. 350 for a screenWidth of 1080.
									Bitmap bit = FunctionUtils.centerSquareScaleBitmap(bitmap, AppConfig.screenWidth/3 -10);
									mImageView.setImageBitmap(bit);
								} else {
									mImageView.setImageResource(R.drawable.image_error);
								}
							} catch (Exception e) {
							}
						}
					});
			
			// A cached drawable is cropped and shown at once. Otherwise the callback fills the
			// view later.
			if (imgs != null) {
				Bitmap bitmap = ((BitmapDrawable) imgs).getBitmap();
				Bitmap bit = FunctionUtils.centerSquareScaleBitmap(bitmap, AppConfig.screenWidth/3 -10);
				holdView.activityphoto.setImageBitmap(bit);
			}
			return convertView;
		}

		/**
		 * Caches the row's two views so recycled rows skip findViewById.
		 */
		class HoldView {
			ImageView	activityphoto;
			TextView	photoname;
		}
	}

}
