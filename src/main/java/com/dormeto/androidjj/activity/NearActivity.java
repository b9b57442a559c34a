/*
 * Shows a map of how many activities or groups (chosen by the "isorganization" extra) each area
 * holds, and lets the user drill into one area. onCreate calls getData, whose callback parses
 * areas in JsonData and draws count badges in initMap; tapping a badge calls getcounty, whose
 * callback in jsonactivty fills listNear, lists it via showPop and redraws numbered markers in
 * initMap2, which sets isChild. While isChild is set, back and the top button reset it and reload
 * the overview, and keyword search is scoped to the tapped area. A geocode of the passed city name
 * recentres the camera and sets islocation, after which overview redraws stop moving the camera.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.CityParams;
import com.dormeto.androidjj.model.MapParams;
import com.dormeto.androidjj.model.NearActivityParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近活动
 */
public class NearActivity extends Activity implements
        AMap.OnMapClickListener, GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Hosts the map; onCreate and onDestroy forward their lifecycle calls to it.
     */
    private MapView mapView;
    /**
     * Shared by both marker modes: each mode clears it before drawing and installs its own
     * marker-click listener.
     */
    private AMap aMap;
    /**
     * Area entries from the latest count response, rebuilt by JsonData; initMap and getMarker both
     * index into it with the same i, so it must not change between them.
     */
    private List<MapParams> listmap;
    /**
     * 附近活动的列表
     */
    List<NearActivityParams> listNear = new ArrayList<NearActivityParams>();
    /**
     * 返回
     */
    private TextView top_back;
    /**
     * 头部title
     */
    private TextView top_content;
    /**
     * 分享
     */
    private TextView top_share;
    /**
     * 活动个数
     */
    private TextView countTextview;
    /**
     * 附近活动
     */
    private EditText see_nearby_activities;
    /**
     * 列表
     */
    private ListView listview;
    /**
     * 列表
     */
    private RelativeLayout searchlayout;
    /**
     * 关闭
     */
    private TextView clos;
    /**
     * Kept as a field; results come back through onGeocodeSearched on this activity.
     */
    private GeocodeSearch geocoderSearch;
    /**
     * 传入的城市的名字
     */
    private String city;
    /**
     * 区域id
     */
    private String areaId;

    /**
     * 是不是详细区县
     */
    private boolean isChild;

    /**
     * 区县列表
     */
    private ListView poplistview;

    /**
     * 传入的是否是圈子
     */
    private boolean isorganization;
    private PopupWindow popupWindow;
    /**
     * 是否已根据城市名定位
     */
    private boolean islocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearactivity);
        // The extras must be read before initTop, which picks the title from isorganization.
        Intent intent = getIntent();
        city = intent.getStringExtra("city");
        Logger.getInstance().e("city", city);
        isorganization = intent.getBooleanExtra("isorganization", false);
        initTop();
        initView();
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);// 必须要写
        aMap = mapView.getMap();
        // Zoom 10 is the starting overview; marker taps in setUpMap switch to 15.
        CameraUpdate zoomto = CameraUpdateFactory.zoomTo(10);
        aMap.moveCamera(zoomto);
        // Both calls are asynchronous and may finish in either order; initMap only recentres the
        // camera while islocation is still false, so a successful geocode wins.
        getData();
        initAddressToLatLng();
    }

    private void initView() {
        countTextview = (TextView) findViewById(R.id.count);
        see_nearby_activities = (EditText) findViewById(R.id.see_nearby_activities);
        // Only the keyboard's search action runs the query, but returning true consumes every
        // editor action, so no default handling runs for the others.
        see_nearby_activities.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        getactivty();
                        break;
                    default:
                        break;
                }
                return true;
            }

        });
        poplistview = (ListView) findViewById(R.id.poplistview);
        listview = (ListView) findViewById(R.id.listview);
        searchlayout = (RelativeLayout) findViewById(R.id.searchlayout);
        // Closing the search panel brings back the count label that jsonSearch hid.
        clos = (TextView) findViewById(R.id.clos);
        clos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchlayout.setVisibility(View.GONE);
                countTextview.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 模糊搜索
     */
    protected void getactivty() {
        // Builds the keyword query: in drill-down mode it is scoped by areaId (the snippet of the
        // tapped marker), otherwise by the stored cityId, which defaults to 500100 when none is
        // stored.
        String url = "";
        HashMap<Object, Object> op = new HashMap<Object, Object>();
        if (isChild) {
            op.put("areaId", areaId);
        } else {
            op.put("cityId", AppConfig.jPushfs.getInt("cityId", 500100));
        }
        if (isorganization) {
            url = "https://backend.example/api/group/around";

        } else {
            url = "https://backend.example/api/activity/around";
        }

        // The token falls back to an empty string when none is saved.
        op.put("token", AppConfig.prefs.getString("token", ""));
        op.put("keyword", see_nearby_activities.getText().toString());
        // On "success" the "data" array goes to jsonSearch; any other status shows the server's
        // msg as a long toast, and a malformed body is only printed.
        new AsyncHttpConnection().post(url,
                HttpMethod.getParams(NearActivity.this, op),
                new AsyncHttpConnection.CallbackListener() {

                    @Override
                    public void callBack(String result) {
                        Logger.getInstance().e("附近活动", result);
                        try {
                            JSONObject oj = new JSONObject(result);
                            if (oj.optString("status").equals("success")) {
                                JSONArray optJSONArray = oj.optJSONArray("data");
                                jsonSearch(optJSONArray);
                            } else {
                                Toast.makeText(NearActivity.this,
                                        oj.optString("msg"), Toast.LENGTH_LONG)
                                        .show();
                                Logger.getInstance().e("附近活动",
                                        oj.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

    }

    /**
     * 解析模糊搜索的结果
     */
    protected void jsonSearch(JSONArray optJSONArray) {
        // Each hit becomes a CityParams with coordinates 0.0, since Search reads only getId and
        // getValue.
        List<CityParams> searchlist = new ArrayList<CityParams>();
        for (int i = 0; i < optJSONArray.length(); i++) {
            JSONObject data = optJSONArray.optJSONObject(i);
            int id = data.optInt("id");
            String dataname = data.optString("name");
            CityParams cityParams = new CityParams(id, dataname, 0.0, 0.0);

            searchlist.add(cityParams);
        }
        // With zero hits nothing changes on screen: the panel keeps its previous state and
        // adapter.
        if (searchlist.size() > 0) {
            searchlayout.setVisibility(View.VISIBLE);
            countTextview.setVisibility(View.GONE);
            listview.setAdapter(new Search(searchlist));
        }
    }

    /**
     * 根据城市名拿到经纬度
     */
    private void initAddressToLatLng() {
        // Geocodes the city extra asynchronously, passing 重庆 as the query's city argument; the
        // answer arrives in onGeocodeSearched.
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        GeocodeQuery query = new GeocodeQuery(city, "重庆");
        geocoderSearch.getFromLocationNameAsyn(query);
    }

    /**
     * 获取数据
     */
    private void getData() {
        // Loads the city-wide total and per-area counts; unlike getactivty it always sends cityId,
        // even after drilling in.
        String url = "";
        HashMap<Object, Object> op = new HashMap<Object, Object>();
        op.put("token", AppConfig.prefs.getString("token", ""));
        op.put("cityId", AppConfig.jPushfs.getInt("cityId", 500100));
        if (isorganization) {
            url = "https://backend.example/api/group/count";
        } else {
            url = "https://backend.example/api/activity/count";
        }
        new AsyncHttpConnection().post(url, HttpMethod.getParams(this, op),
                new AsyncHttpConnection.CallbackListener() {

                    @Override
                    public void callBack(String result) {
                        Logger.getInstance().e("result", result);
                        try {
                            JSONObject oj = new JSONObject(result);
                            // On success the label shows the total and the "areas" array is handed
                            // to JsonData; a failure status is only logged, leaving the map
                            // unchanged.
                            if (oj.optString("status").equals("success")) {
                                String count = oj.optString("count");
                                if (isorganization) {
                                    countTextview.setText("该区域内圈子共有" + count + "个");
                                } else {
                                    countTextview.setText("该区域内活动共有" + count + "个");
                                }
                                JSONArray optJSONArray = oj.optJSONArray("areas");
                                JsonData(optJSONArray);
                            } else {
                                Logger.getInstance().e("msg",
                                        oj.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

    }

    /**
     * 解析数据
     */
    protected void JsonData(JSONArray optJSONArray) {
        // A new list replaces the old one, so repeated loads never accumulate entries; note that
        // MapParams takes lng before lat.
        listmap = new ArrayList<MapParams>();
        for (int i = 0; i < optJSONArray.length(); i++) {
            JSONObject areas = optJSONArray.optJSONObject(i);
            int id = areas.optInt("id");
            double lng = areas.optDouble("lng");
            double lat = areas.optDouble("lat");
            int count = areas.optInt("count");
            int areaCode = areas.optInt("areaCode");
            MapParams m = new MapParams(lng, lat, count, id, areaCode);
            listmap.add(m);
        }
        initMap();
    }

    /**
     * Sets up the title bar; the share button is always hidden here.
     */
    private void initTop() {
        top_content = (TextView) findViewById(R.id.top_content);
        top_content.setTextSize(20f);
        if (isorganization) {
            top_content.setText("全部圈子");
        } else {
            top_content.setText("全部活动");
        }
        top_back = (TextView) findViewById(R.id.top_back);
        top_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirrors onBackPressed: in drill-down mode it returns to the overview and reloads
                // counts instead of closing the screen.
                if (isChild) {
                    isChild = false;
                    poplistview.setVisibility(View.GONE);
                    getData();
                } else {
                    finish();
                }
            }
        });
        top_share = (TextView) findViewById(R.id.top_share);
        top_share.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the map view's resources along with the activity.
        mapView.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // getData is asynchronous, so clearing isChild after the call still happens before its
        // callback redraws the overview.
        if (isChild) {
            getData();
            isChild = false;
            poplistview.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 地图上出现点
     */
    private void initMap() {
        Logger.getInstance().e("Amap", listmap.size() + "   size");
        // Clearing first removes the numbered markers of a previous drill-down.
        aMap.clear();
        for (int i = 0; i < listmap.size(); i++) {
            MapParams maps = listmap.get(i);
            // Areas whose count is zero or less get no marker; for example an area with count 0 is
            // skipped while one with count 3 shows a "3个" badge.
            if (maps.getCount() > 0) {
                MarkerOptions markerOptions = new MarkerOptions();
                LatLng latLng = new LatLng(maps.getLat(), maps.getLng());
                markerOptions.position(latLng);
                // The title carries the count and the snippet the area id; setUpMap reads the
                // snippet back as areaId when the marker is tapped.
                markerOptions.title(maps.getCount() + "");
                markerOptions.visible(true);
                markerOptions.snippet(maps.getId() + "");
                markerOptions.icon(BitmapDescriptorFactory
                        .fromBitmap(getMarker(i)));
                markerOptions.zIndex(100);
                aMap.addMarker(markerOptions);
                // Until geocoding succeeds, the camera jumps to each added marker in turn and so
                // ends on the last drawn area.
                if (!islocation) {
                    CameraUpdate update = CameraUpdateFactory
                            .changeLatLng(latLng);
                    aMap.moveCamera(update);
                }
            }
        }
        // Reinstalls the overview click handlers, replacing the marker listener that initMap2 set
        // in drill-down mode.
        setUpMap();
    }

    /**
     * Renders the badge for listmap[position]: the inflated layout shows the count with a 个 suffix
     * and the area id, is snapshotted to a bitmap, and is passed with the nav_button_address_nor
     * image to FunctionUtils.createBitmap, whose result is returned.
     */
    public Bitmap getMarker(int position) {
        MapParams mapParams = listmap.get(position);
        View view = LayoutInflater.from(this).inflate(
                R.layout.amap_info_item, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView id = (TextView) view.findViewById(R.id.id);
        title.setText(mapParams.getCount() + "个");
        id.setText(mapParams.getId() + "");
        Bitmap convertViewToBitmap = convertViewToBitmap(view);
        Bitmap background = FunctionUtils.createBitmap(convertViewToBitmap,
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.nav_button_address_nor));
        return background;
    }

    /**
     * 将view 转为Bitmap
     */
    public Bitmap convertViewToBitmap(View v) {
        // The inflated view has no parent, so it is measured with UNSPECIFIED specs (sized to its
        // content) and laid out explicitly; otherwise its width and height stay 0 and the drawing
        // cache has nothing to capture.
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.buildDrawingCache();
        Bitmap bitmap = v.getDrawingCache();
        return bitmap;
    }

    /**
     * 标记的点击事件
     */
    private void setUpMap() {
        // Tapping an area zooms to 15, stores the area id from the snippet in areaId for later
        // searches, and loads that area's items; returning true stops the map's default marker
        // handling.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                CameraUpdate zoomto = CameraUpdateFactory.zoomTo(15);
                aMap.moveCamera(zoomto);
                LatLng position = marker.getPosition();
                double lng1 = position.longitude;
                double lat1 = position.latitude;
                areaId = marker.getSnippet();
                getcounty(lng1, lat1, areaId);
                return true;
            }
        });
        // An info window click takes the same path as a marker tap.
        aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                CameraUpdate zoomto = CameraUpdateFactory.zoomTo(15);
                aMap.moveCamera(zoomto);
                LatLng position = marker.getPosition();
                double lng1 = position.longitude;
                double lat1 = position.latitude;
                areaId = marker.getSnippet();
                getcounty(lng1, lat1, areaId);
            }
        });
    }

    /**
     * 获取某区域内活动或圈子的数据
     */
    protected void getcounty(double lng1, double lat1, String areaid) {
        // Requests the items of one area, sending the tapped marker's position with the area id;
        // the endpoint depends on isorganization.
        String url = "";

        HashMap<Object, Object> op = new HashMap<Object, Object>();
        op.put("token", AppConfig.prefs.getString("token", ""));
        op.put("lng", lng1);
        op.put("lat", lat1);
        op.put("areaId", areaid);
        if (isorganization) {
            url = "https://backend.example/api/group/area-groups";
        } else {
            url = "https://backend.example/api/activity/area-activity";
        }

        new AsyncHttpConnection().post(url, HttpMethod.getParams(this, op),
                new AsyncHttpConnection.CallbackListener() {

                    @Override
                    public void callBack(String result) {
                        Logger.getInstance().e("result", result);
                        try {
                            JSONObject oj = new JSONObject(result);
                            // Only a "success" status switches into drill-down mode; failures are
                            // logged and the overview stays on screen.
                            if (oj.optString("status").equals("success")) {
                                jsonactivty(oj);
                            } else {
                                Logger.getInstance().e("区县msg",
                                        oj.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * 解析区县活动的数据
     */
    protected void jsonactivty(JSONObject oj) {
        // Clears listNear in place, so the same list object that a previous myAdapter holds is
        // refilled rather than replaced.
        listNear.clear();
        JSONArray areaslist = oj.optJSONArray("data");
        for (int i = 0; i < areaslist.length(); i++) {
            JSONObject data = areaslist.optJSONObject(i);
            int id = data.optInt("id");
            String name = data.optString("name");
            String timeStart = data.optString("timeStart");
            String createTime = data.optString("createTime");
            // dist is shown in metres by myAdapter; createTime is used for groups and timeStart
            // for activities.
            int dist = data.optInt("dist");
            double addressLat = data.optDouble("addressLat");
            double addressLng = data.optDouble("addressLng");
            NearActivityParams near = new NearActivityParams(id, name,
                    timeStart, dist, addressLat, addressLng,createTime);
            listNear.add(near);
        }
        // Order matters for the screen state: the list is shown, initMap2 redraws markers and sets
        // isChild, then the count label is hidden.
        showPop();
        initMap2();
        countTextview.setVisibility(View.GONE);
    }

    /**
     * 展示区县列表
     */
    protected void showPop() {
        // A new adapter is attached on each drill-down; clicks are resolved by position against
        // listNear because getItem returns null.
        poplistview.setVisibility(View.VISIBLE);
        poplistview.setAdapter(new myAdapter(listNear));
        poplistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (isorganization) {
                    Intent intent = new Intent(NearActivity.this,
                            OrganizationDetailActivity.class);
                    // Group details receive the id as a String while activity details receive an
                    // int, so each target must read the matching extra type.
                    intent.putExtra("id", listNear.get(position).getId() + "");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(NearActivity.this,
                            ActivityDetailsActivity.class);
                    intent.putExtra("id", listNear.get(position).getId());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * imgMarker is the numbered-marker template and width/height its size; initMap2 sets all three
     * before any createDrawable call reads them.
     */
    private Bitmap imgTemp, imgMarker;
    private int width, height;

    /**
     * 地图上出现点
     */
    private void initMap2() {
        // Setting isChild here switches back navigation and keyword search into drill-down
        // behaviour.
        isChild = true;
        aMap.clear();
        imgMarker = BitmapFactory.decodeResource(getResources(),
                R.drawable.map_magnify_landmark_sel);
        width = imgMarker.getWidth();
        height = imgMarker.getHeight();
        for (int i = 0; i < listNear.size(); i++) {
            NearActivityParams maps = listNear.get(i);
            MarkerOptions markerOptions = new MarkerOptions();
            LatLng latLng = new LatLng(maps.getAddressLat(),
                    maps.getAddressLng());
            markerOptions.position(latLng);
            markerOptions.visible(true);
            // The title holds the item id as text so the click handler below can open its details.
            markerOptions.title(maps.getId() + "");
            // Numbers start at 1, matching the position + 1 that myAdapter shows, so marker 3
            // corresponds to the third row.
            Bitmap bitMap = createDrawable(i + 1);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitMap));
            aMap.addMarker(markerOptions);
            // The camera follows every marker and ends on the last one in listNear.
            CameraUpdate update = CameraUpdateFactory.changeLatLng(latLng);
            aMap.moveCamera(update);
        }

        // Replaces the overview listener from setUpMap, so marker taps now open details instead of
        // drilling in.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (isorganization) {
                    Intent intent = new Intent(NearActivity.this,
                            OrganizationDetailActivity.class);
                    intent.putExtra("id", marker.getTitle());
                    startActivity(intent);
                    return true;
                }
                Intent intent = new Intent(NearActivity.this,
                        ActivityDetailsActivity.class);
                // The title was built from an int id, so parsing it back yields the same int that
                // showPop passes for activities.
                intent.putExtra("id", Integer.parseInt(marker.getTitle()));
                startActivity(intent);

                return true;
            }
        });
    }

    // 搜索地址转经纬度
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
        // Without a usable result islocation stays false and overview markers keep steering the
        // camera.
        if (geocodeResult == null || geocodeResult.getGeocodeAddressList() == null
                || geocodeResult.getGeocodeAddressList().isEmpty()) {
            return;
        }
        // Set before moving the camera so later initMap runs no longer recentre; only the first
        // returned address is used.
        islocation = true;
        Logger.getInstance().e(
                "GeocodeResult",
                geocodeResult.getGeocodeAddressList().get(0).getLatLonPoint()
                        + "  aaaaaaa   ");
        LatLonPoint latLonPoint = geocodeResult.getGeocodeAddressList().get(0)
                .getLatLonPoint();
        LatLng latLng = new LatLng(latLonPoint.getLatitude(), latLonPoint
                .getLongitude());
        CameraUpdate update = CameraUpdateFactory.changeLatLng(latLng);
        aMap.moveCamera(update);
    }

    // 经纬度转地址
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {

    }

    /**
     * 点击地图
     */
    @Override
    public void onMapClick(LatLng latLng) {

    }

    /**
     * Adapter for the drill-down list; it holds the list by reference and returns placeholder item
     * and id values, so callers work by position.
     */
    class myAdapter extends BaseAdapter {

        private List<NearActivityParams> list;

        public myAdapter(List<NearActivityParams> listNear) {
            this.list = listNear;
        }

        @Override
        public int getCount() {
            return list.size();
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
        public View getView(final int position, View coverview, ViewGroup parent) {
            HoldView holdView;
            // Reuses recycled rows through the holder stored in the view tag, inflating and
            // looking up the four TextViews only for new rows.
            if (coverview == null) {
                holdView = new HoldView();
                coverview = View.inflate(NearActivity.this,
                        R.layout.nearcityitem, null);
                holdView.pos = (TextView) coverview.findViewById(R.id.pos);
                holdView.time = (TextView) coverview.findViewById(R.id.time);
                holdView.juli = (TextView) coverview.findViewById(R.id.juli);
                holdView.name = (TextView) coverview.findViewById(R.id.name);
                coverview.setTag(holdView);
            } else {
                holdView = (HoldView) coverview.getTag();
            }
            // Shows position + 1 to match the numbers drawn on the markers by createDrawable.
            holdView.pos.setText(position + 1 + "");
            if(isorganization){
                holdView.time.setText(list.get(position).getCreateTime());
            }else{
                holdView.time.setText(list.get(position).getTimeStart());
            }
            // For example dist 350 is shown as 距离350米.
            holdView.juli.setText("距离" + list.get(position).getDist() + "米");
            holdView.name.setText(list.get(position).getName());
            return coverview;
        }

        class HoldView {
            TextView pos;
            TextView time;
            TextView juli;
            TextView name;

        }

    }

    /**
     * Adapter for keyword-search hits; getItem and getItemId return placeholders, so clicks use
     * the captured position.
     */
    class Search extends BaseAdapter {

        private List<CityParams> slist;

        public Search(List<CityParams> searchlist) {
            this.slist = searchlist;
        }

        @Override
        public int getCount() {
            return slist.size();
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
            // Inflates a fresh row on every call; convertView is not reused.
            View view = View.inflate(NearActivity.this, R.layout.search_item,
                    null);
            TextView nm = (TextView) view.findViewById(R.id.nameVi);
            nm.setText(slist.get(position).getValue());
            // The click is attached to the name text rather than the list row, so only taps on the
            // text open details.
            nm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isorganization) {
                        Intent intent = new Intent(NearActivity.this,
                                OrganizationDetailActivity.class);
                        intent.putExtra("id", slist.get(position).getId() + "");
                        startActivity(intent);
                        return;
                    }
                    Intent intent1 = new Intent(NearActivity.this,
                            ActivityDetailsActivity.class);
                    intent1.putExtra("id", slist.get(position).getId());
                    startActivity(intent1);
                }
            });
            return view;
        }

    }

    /**
     * 创建一个带序号的标记图片
     */
    private Bitmap createDrawable(int letter) {
        // Draws a fresh bitmap for each marker, since the map keeps the returned image; imgTemp
        // only ever points at the latest one.
        imgTemp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(imgTemp);
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
        Rect src = new Rect(0, 0, width, height);
        Rect dst = new Rect(0, 0, width, height);
        // Copies the template 1:1 because source and destination rectangles are the same size.
        canvas.drawBitmap(imgMarker, src, dst, paint);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        textPaint.setTextSize(42);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(getResources().getColor(R.color.a));

        // Two-digit numbers start further left so the wider text stays about centred: with width
        // 60, "12" starts at x = 8 and "7" at x = 18; the baseline is at half height, so digits
        // sit in the upper half.
        if (letter > 9) {
            canvas.drawText(String.valueOf(letter), width / 2 - 22, height / 2,
                    textPaint);
        } else {
            canvas.drawText(String.valueOf(letter), width / 2 - 12, height / 2,
                    textPaint);
        }
        // 保存图层
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return imgTemp;
    }
}
