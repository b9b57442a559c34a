/*
 * Supplies a two-page pager whose pages are pull-refresh lists of activities fetched from the
 * activity list API, with the page index sent as the "happened" parameter. Each page keeps its own
 * paging state in a ViewHolder: offset, loaded items, a load flag and an inner
 * OrganizationDetailactivityAdapter. Pull-down refresh resets the offset and list, and pull-up
 * advances the offset by one page; both reload after a two-second delay through getActivity. The
 * response callback parses date groups with jsonActivityData, which replaces or appends items and
 * then creates or updates the inner adapter. On a failed or unparsable response the offset is
 * stepped back one page.
 */
package com.dormeto.androidjj.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.activity.ActivityDetailsActivity;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.Actlist;
import com.dormeto.androidjj.widget.pulllist.PullRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**我的组织/活动adpter
 * */
public class OrganizationDetailAdapter extends PagerAdapter{
    private Context context;
    /**
     * Sent unchanged as the "condition" query parameter on every request.
     */
    private String condition;
    // 每页活动数目
    private int PageCount = 10;// 每页多少条信息
    /**
     * Shared parse state: jsonActivityData sets this and weekStr for each date group before
     * jsonActivity reads them, so every Actlist carries the date of the group it came from.
     */
    private String dateStr;
    private String weekStr;
    private String groupId = "";
    /**
     * Created on the thread that builds the adapter; refresh and load-more runnables are posted to
     * it.
     */
    Handler handler = new Handler();


    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Each page object is its own root view, so identity comparison is enough.
        return arg0 == arg1;
    }

    public  OrganizationDetailAdapter(Context context ,String condition,String groupId) {
        super();
        this.context = context;
        this.condition = condition;
        this.groupId = groupId;
    }

    @Override
    public int getCount() {
        return 2;
    }



    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Reuses the container's child at this index when there is one, taking its holder from the
        // tag; otherwise a new page is inflated.
        View view = container.getChildAt(position);
        ViewHolder viewHolder ;
        if (view==null) {
            viewHolder = new ViewHolder();
            view = View.inflate(context, R.layout.orgnizationdviewpager, null);
            viewHolder.organlist = (PullRefreshListView) view.findViewById(R.id.organlist);
            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Starts the first load for the page, using the holder's current offset.
        getActivity(position,viewHolder);
        final ViewHolder holder = viewHolder;
        //item点击事件
        viewHolder.organlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(context, ActivityDetailsActivity.class);
                // Subtracts one from the clicked row position to index the data list, so row 1
                // maps to list entry 0.
                intent.putExtra("id", holder.list.get(position-1).getId());
                context.startActivity(intent);

            }
        });
        viewHolder.organlist.setXListViewListener(new PullRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                handler.postDelayed(new Runnable()
                { //延时跟新
                    @Override
                    public void run() {
                        // Refresh restarts from offset 0 with an empty list, and notifies the
                        // inner adapter so stale rows disappear before new data arrives.
                        holder.activitystart = 0;
                        holder.list.clear();
                        if (holder.activityAdapte != null) {
                            holder.activityAdapte.notifyDataSetChanged();
                        }
                        // Setting load makes the response handler stop the refresh and load-more
                        // indicators.
                        holder.load = true;
                        // 获取网络数据，并跟新Adapter
                        getActivity(position,holder);
                    }
                }, 2000);

            }

            @Override
            public void onLoadMore() {
                handler.postDelayed(new Runnable()
                { //延时跟新
                    @Override
                    public void run() {
                        // Advances by one page, for example from 0 to 10, so the next request asks
                        // for the following ten items.
                        holder.activitystart += PageCount;
                        holder.load = true;
                        // 获取网络数据，并跟新Adapter
                        getActivity(position,holder);
                    }
                }, 2000);

            }
        });

        // The view is added to the container and returned as the page key that isViewFromObject
        // compares against.
        container.addView(view);
        return view;
    }




    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }


    /**数据缓存类*/
    class ViewHolder{
        PullRefreshListView organlist;
        OrganizationDetailactivityAdapter activityAdapte;
        ArrayList<Actlist> list = new ArrayList<Actlist>();
        private int activitystart = 0;
        private boolean load = false;
    }

        // 联网获取活动列表数据
    public void getActivity(final int position, final ViewHolder viewHolder ) {
        Map<Object, Object> op = new HashMap<Object, Object>();
        op.put("condition", condition);
        op.put("token", AppConfig.prefs.getString("token", ""));
        op.put("start", viewHolder.activitystart);
        op.put("pageCount", PageCount);
        op.put("groupId", groupId);
        // The page index, 0 or 1, selects which set of activities the server returns for this
        // page.
        op.put("happened", position);

        String url = HttpMethod.getUrl("https://app.example/api/activity/list", op);
        new AsyncHttpConnection().get(url,
                new AsyncHttpConnection.CallbackListener() {

                    @Override
                    public void callBack(String result) {
                        Logger.getInstance().e("活动列表", result);
                        try {
                            JSONObject obj = new JSONObject(result);
                            // Only a "success" status is parsed; any other status, or JSON that
                            // fails to parse, rolls the offset back.
                            if(obj.optString("status").equals("success")){
                               jsonActivityData(obj,viewHolder);
                            }else{    //获取数据异常
                                Logger.getInstance().e("msg",obj.optString("msg"));
                                // Math.max keeps the offset at zero or above; a failed load-more
                                // at 10 returns to 0, and a failed first load at 0 stays 0.
                                viewHolder.activitystart = Math.max(0, viewHolder.activitystart - PageCount);
                                // Indicators are only stopped when the request came from a refresh
                                // or load-more.
                                if (viewHolder.load) {
                                    onLoad(viewHolder.organlist);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            viewHolder.activitystart = Math.max(0, viewHolder.activitystart - PageCount);
                            if (viewHolder.load) {
                                onLoad(viewHolder.organlist);
                            }
                        }
                    }

                });
    }

        /**JSON数据转成数据集合**/
        protected  void jsonActivityData(JSONObject obj ,ViewHolder viewHolder) throws JSONException {
            // The response data is an array of date groups, each with dateStr, weekStr and an
            // activities array.
            JSONArray datas = obj.optJSONArray("data");
            ArrayList<Actlist> temlsit = new ArrayList<Actlist>();
            for (int i = 0; i < datas.length(); i++) {
                JSONObject data = datas.getJSONObject(i);
                dateStr = data.optString("dateStr");
                weekStr = data.optString("weekStr");
                JSONArray activities = data.optJSONArray("activities");
                jsonActivity(activities, temlsit);

            }
            // Offset 0 means a first load or refresh, so the parsed page replaces the list; any
            // other offset appends it.
            if (viewHolder.activitystart == 0) {
                viewHolder.list=temlsit;
            } else {
                viewHolder.list.addAll(temlsit);
            }

            // 如果网络获取到的活动信息不足一页，下拉加载更多不生效
            Logger.getInstance().e("list", viewHolder.list.size() + "    ");
            // A page shorter than PageCount means the server has no more; for example, 7 items
            // against a page size of 10 turns pull-up loading off.
            if (temlsit.size() < PageCount) {
                viewHolder.organlist.setPullLoadEnable(false);
            }

            // 加载更多调用
            if (viewHolder.load) {
                onLoad(viewHolder.organlist);
            }

            // 适配器指定
            if (viewHolder.activityAdapte == null) {
                viewHolder.activityAdapte = new OrganizationDetailactivityAdapter(context,viewHolder.list);
                viewHolder.organlist.setAdapter(viewHolder.activityAdapte);
            } else {
                viewHolder.activityAdapte.update(context,viewHolder.list);
            }
        }

    /**
     * Stops both the pull-down and pull-up indicators and shows the current time, formatted as
     * yyyy-MM-dd HH:mm:ss, as the last refresh time.
     */
    public void onLoad(PullRefreshListView listView) {
        long time = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date refreshDate = new Date(time);
        String refreshTime = format.format(refreshDate);
        // 下拉和上拉回调函数
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(refreshTime);
    }

        /**
         * 将多个活动的JSON数据装转成数据集合
         * */
        private void jsonActivity(JSONArray activities,
                                  ArrayList<Actlist> temlist) throws JSONException {
            // Each activity object becomes one Actlist; missing numeric fields fall back to 0
            // through optInt.
            for (int i = 0; i < activities.length(); i++) {
                JSONObject data = activities.getJSONObject(i);
                int id = data.optInt("id");
                String description = data.optString("name");
                String timeStr = data.optString("timeStr");
                int maxJoiners = data.optInt("maxJoiners");
                int sumJoiners = data.optInt("sumJoiners");
                String fee = data.optString("fee");
                int type = data.optInt("type"); // 0 :个人活动,1: 组织活动
                String nickname;
                // Type 1 takes the display name from groupInfo.name; any other type takes it from
                // createUser.nickname.
                if (type == 1) {
                    nickname = data.optJSONObject("groupInfo").optString("name");
                } else {
                    nickname = data.optJSONObject("createUser").optString(
                            "nickname");
                }
                int status = data.optInt("status");
                Actlist actlist = new Actlist(id, type, nickname, description,
                        timeStr, maxJoiners, sumJoiners, fee, dateStr, weekStr,
                        status);
                temlist.add(actlist);
            }
        }
}
