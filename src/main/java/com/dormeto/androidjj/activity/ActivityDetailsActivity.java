/*
 * Shows the details screen for one activity and lets the user join it (after an SMS captcha) or
 * leave it. onCreate reads the activity id from the launching Intent and calls getData. When
 * getData's request succeeds, jsonData fills the header, the avatar strip (uheadlist), the comment
 * list and the creator's photo, then calls getAvatar. getAvatar loads the participant list a page
 * at a time through JsonAvatar into personlist and the adapter. The join and exit callbacks edit
 * uheadlist, personlist and joinerCnt locally instead of reloading everything. handler and
 * runnable run both the description truncation and the 60-second captcha countdown.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.adapter.CommentAsapter;
import com.dormeto.androidjj.adapter.OrganizationDetaillist;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.AsyncHttpConnection.CallbackListener;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.CommentsItem;
import com.dormeto.androidjj.model.Person;
import com.dormeto.androidjj.widget.CircleImageDrawable;
import com.dormeto.androidjj.widget.list.view.OrganizationDetailView;
import com.dormeto.androidjj.widget.pulllist.PullRefreshListView;
import com.dormeto.androidjj.widget.pulllist.PullRefreshListView.IXListViewListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetailsActivity extends Activity implements OnClickListener
{
    // 上拉加载，下拉刷新参与者列表
    private PullRefreshListView avatar;
    // 开始的下标
    private int Start = 0;

    // 每页容量
    private int PageCount = AppConfig.pageSize;
    /**
     * Built on first use by whichever comes first of JsonAvatar, the join callback or the exit
     * callback; after that it is refreshed through update with the current personlist, Start and
     * joinerCnt.
     */
    private OrganizationDetaillist adapter;
    private TextView map, creation_name, join_textview, comment, top_share, details,pop;
    private ImageView my_photo;
    /**
     * Read from the "id" Intent extra, defaulting to 0, and sent as activityId with every request
     * on this screen.
     */
    private int activityId;
    private LinearLayout photo_layout,nonactivity_layout;
    private ImageView mapImg;

    /**
     * Description popup; showPop creates it on its first call and reuses it on later calls.
     */
    private PopupWindow popupWindow;
    /**
     * Set to true by the pull-to-refresh and load-more actions so that JsonAvatar calls onLoad to
     * stop the list's progress indicators.
     */
    private boolean isLoad;
    /**
     * Delays each pull action by 2000 ms before the request is sent.
     */
    private Handler listViewHandler = new Handler();
    /**
     * Participant rows for the avatar list; on the first page the activity creator is at index 0,
     * followed by the joiners in server order.
     */
    private List<Person> personlist = new ArrayList<Person>();
    private OrganizationDetailView activitView;
    private ListView commentlist;
    private List<CommentsItem> commentslist;
    private TextView top_content, top_back;
    private TextView activity_photo, imageCntText, commentCntText, morecomment,contentText;
    private TextView activity_content, time, feeText, pay_button_verify;
    private String description;
    /**
     * fee above 0 selects the larger paid join popup; maxJoiners and joinerCnt build the
     * "(joined/max)" button label; textLength is the estimated number of characters per line of
     * contentText.
     */
    private int fee, maxJoiners, joinerCnt, textLength;
    /**
     * Built in jsonData from detail.userInfo and placed first in personlist whenever JsonAvatar
     * loads page 0.
     */
    private Person creator;
    /**
     * Seconds left in the captcha countdown, decremented by runnable once per second.
     */
    private int times;
    
    /**
     * Runs on the main thread. It handles what == 0 (description truncation, sent by jsonData) and
     * also carries the countdown runnable.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    String content = "活动详情：" + description;
                    // Estimates characters per line as view width divided by text size; for
                    // example a width of 600 px with a text size of 40 px gives 15.
                    textLength = (int)(contentText.getWidth() / contentText.getTextSize());
                    // Allows three lines minus three characters. With 15 per line the limit is 42,
                    // so a longer text keeps 42 characters plus "..." (45 in total). If the width
                    // is still 0, textLength is 0 and the full text is shown.
                    if (textLength > 0 && content.length() > textLength * 3 - 3)
                    {
                        content = content.substring(0, textLength * 3 - 3) + "...";
                    }
                    else
                    {
                    	// The text fits, or could not be measured, so the button that opens the
                    	// full-description popup is hidden.
                    	details.setVisibility(View.GONE);
                    }
                    contentText.setText(content);
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Avatar-strip data: one map per joiner with keys "id", "picKey" and "activityId". It is
     * rebuilt by jsonData and edited in place by the join and exit callbacks.
     */
    private List<HashMap<String, String>> uheadlist = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitydetailsactivity);
        AppApplication app = (AppApplication) getApplication();
        // Registers this screen in the application's activity list.
        app.activities.add(this);
        initView();
        initData();
        initTop();
        // getData needs activityId from initData and the views from initView, because its callback
        // writes straight into them.
        getData();
        FunctionUtils.showLoadingDialog(this);
    }

    private void initData()
    {
        Intent intent = getIntent();
        activityId = intent.getIntExtra("id", 0);
    }

    private void initView()
    {
        // The header (description and avatar strip) and the footer (reply button) are inflated
        // separately and attached to the comment ListView, so they scroll with the comments.
        View headerview = View.inflate(this, R.layout.activitydetails_listview, null);
        View footView = View.inflate(this, R.layout.activitydetails_listviewfoot, null);
        photo_layout = (LinearLayout) headerview.findViewById(R.id.photo_layout);
        photo_layout.setOnClickListener(this);
        comment = (TextView) footView.findViewById(R.id.comment);
        comment.setOnClickListener(this);
        contentText = (TextView) headerview.findViewById(R.id.content);
        commentlist = (ListView) findViewById(R.id.commentlist);
        // Adding the header shifts every adapter position by one, so comment clicks index
        // commentslist with position - 1.
        commentlist.addHeaderView(headerview, null, false);
        commentlist.addFooterView(footView, null, false);
        commentlist.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(ActivityDetailsActivity.this, UserCenterActivity.class);
                // Opens the commenter's user page; both ids are passed as strings.
                intent.putExtra("id", "" + commentslist.get(position - 1).getUserId());
                intent.putExtra("activityId", "" + activityId);
                startActivity(intent);
            }
        });
        activitView = (OrganizationDetailView) findViewById(R.id.activitView);
        nonactivity_layout = (LinearLayout) findViewById(R.id.nonactivity_layout);
        nonactivity_layout.setOnClickListener(this);
        details = (TextView) findViewById(R.id.details);
        details.setOnClickListener(this);
        avatar = (PullRefreshListView) findViewById(R.id.avatar);
        // 允许下拉刷新
        avatar.setPullRefreshEnable(true);
        // 允许加载更多
        avatar.setPullLoadEnable(true);
        // Index is position - 1 into personlist; the field is read at click time, so the click
        // uses whichever list JsonAvatar last assigned.
        avatar.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(ActivityDetailsActivity.this, UserCenterActivity.class);
                intent.putExtra("id", "" + personlist.get(position - 1).getId());
                intent.putExtra("activityId", "" + activityId);
                startActivity(intent);
            }
        });
        morecomment = (TextView) findViewById(R.id.morecomment);
        morecomment.setOnClickListener(this);
        activity_photo = (TextView) findViewById(R.id.activity_photo);
        activity_photo.setOnClickListener(this);
        join_textview = (TextView) findViewById(R.id.join_textview);
        join_textview.setOnClickListener(this);
        map = (TextView) findViewById(R.id.map);
        // Underlines the address text so it reads as a link to the map screen.
        map.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        map.setOnClickListener(this);
        mapImg = (ImageView) findViewById(R.id.activeDetailMapImage);
        // The map icon gets the rotate animation with a linear interpolator, so it turns at a
        // constant rate.
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.map_rotate);  
        rotate.setInterpolator(new LinearInterpolator());  
        mapImg.setAnimation(rotate);
        activity_content = (TextView) findViewById(R.id.activity_content);
        time = (TextView) findViewById(R.id.time);
        imageCntText = (TextView) findViewById(R.id.imageCnt);
        commentCntText = (TextView) findViewById(R.id.commentCntText);
        feeText = (TextView) findViewById(R.id.fee);
        creation_name = (TextView) findViewById(R.id.creation_name);
        my_photo = (ImageView) findViewById(R.id.my_photo);
        avatar.setXListViewListener(new IXListViewListener()
        {
            @Override
            public void onRefresh()
            {
                // A refresh resets paging to the first page; JsonAvatar then replaces personlist
                // with the creator plus the first page.
                listViewHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        isLoad = true;
                        personlist.clear();
                        Start = 0;
                        getAvatar();
                    }
                }, 2000);
            }

            @Override
            public void onLoadMore()
            {
                listViewHandler.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        isLoad = true;
                        // Moves to the next page; for example with PageCount 10, Start goes from 0
                        // to 10, and JsonAvatar appends the results to personlist.
                        Start = Start + PageCount;
                        getAvatar();
                    }
                }, 2000);
            }
        });
    }

    private void initTop()
    {
        top_content = (TextView) findViewById(R.id.top_content);
        top_content.setText("活动详情");
        top_content.setTextSize(20);
        top_back = (TextView) findViewById(R.id.top_back);
        // The back button only finishes this screen.
        top_back.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();

            }
        });
        top_share = (TextView) findViewById(R.id.top_share);
        top_share.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Shares the activity name together with the description text currently shown,
            	// which may be the shortened version.
            	FunctionUtils.startShareSDK(ActivityDetailsActivity.this, activity_content.getText().toString(), contentText.getText().toString(), "http://www.baidu.com", "1");
            }
        });
    }

    /**
     * Rebuilds the avatar strip from scratch. It shows at most six 40 dp avatars and hides the
     * whole section when the list is empty.
     */
    private void initPhoto(List<HashMap<String, String>> uheadlist)
    {
        photo_layout.removeAllViews();
        if (uheadlist.size() == 0)
        {
            findViewById(R.id.photoSLayout).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.photoSLayout).setVisibility(View.VISIBLE);
        }
        int lenth = uheadlist.size();
        if (uheadlist.size() > 6)
        {
            lenth = 6;
        }
        for (int i = 0; i < lenth; i++)
        {
            Log.e("test", "size:" + uheadlist.size());
            final ImageView view = new ImageView(this);
            final int position = i;
            // Square 40 dp cell; every cell except the first gets 5 px of margin on each side.
            LayoutParams params = new LayoutParams(FunctionUtils.dip2px(this, 40), FunctionUtils.dip2px(this, 40));
            if (i != 0)
            {
                params.leftMargin = 5;
                params.rightMargin = 5;
            }
            params.gravity = Gravity.CENTER;
            view.setLayoutParams(params);
            String url = "https://app-server.example/image/get/" + uheadlist.get(i).get("picKey");
            // The tag is the image URL plus "photo" plus the index, which is the same url + key
            // the loader passes back, so the callback can find this view again.
            view.setTag(url + "photo" + i);
            Drawable imgs = AsyncImageLoaderLocal.getInstance().loadDrawable2(url, "photo" + i,
                    new AsyncImageLoaderLocal.ImageCallback()
                    {

                        @Override
                        public void imageLoaded(Drawable imageDrawable, String imageUrl, String key)
                        {
                            // If no view in photo_layout carries the tag, for example after the
                            // strip was rebuilt with fewer avatars, the callback does nothing.
                            ImageView imgView = (ImageView) photo_layout.findViewWithTag(imageUrl + key);
                            Log.e("test", " position " + key + "  imageView:" + imgView);
                            if (imgView == null)
                            {
                                return;
                            }
                            if (imageDrawable != null)
                            {
                                // The drawable is cast to BitmapDrawable and centre-cropped to a
                                // 40 dp square; a null result shows the default photo resource.
                                Bitmap bitmap = ((BitmapDrawable) imageDrawable).getBitmap();
                                Bitmap bitmp = FunctionUtils.centerSquareScaleBitmap(bitmap,
                                        FunctionUtils.dip2px(ActivityDetailsActivity.this, 40));
                                imgView.setImageBitmap(bitmp);
                            }
                            else
                            {
                                imgView.setImageResource(R.drawable.photo_1);
                            }
                        }
                    });
            // A non-null return value is used right away; otherwise the cell stays empty until the
            // callback fills it.
            if (imgs != null)
            {
                Bitmap bitmap = ((BitmapDrawable) imgs).getBitmap();
                Bitmap bitmp = FunctionUtils.centerSquareScaleBitmap(bitmap,
                        FunctionUtils.dip2px(ActivityDetailsActivity.this, 40));
                view.setImageBitmap(bitmp);
            }
            photo_layout.addView(view);
            view.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(ActivityDetailsActivity.this, UserCenterActivity.class);
                    // Entries added by the join callback carry an empty activityId.
                    intent.putExtra("id", uheadlist.get(position).get("id"));
                    intent.putExtra("activityId", uheadlist.get(position).get("activityId"));
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Shows the full description, indented with three tabs, in a fixed 950×540 px popup anchored
     * below the details button and shifted 860 px to the left. Touching outside the popup closes
     * it.
     */
    protected void showPop()
    {
    	View v = View.inflate(this, R.layout.popitem, null);
    	if (popupWindow == null)
		{
    		popupWindow = new PopupWindow(v, 950, 540);
		}
    	pop = (TextView) v.findViewById(R.id.pop);
    	pop.setText("\t\t\t" + description);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.organization_pop_bg_nor_9));
		popupWindow.showAsDropDown(details, -860, 0);
    	
    }
    
    @Override
    public void onClick(View v)
    {
        // One handler serves every view that registered this activity as its click listener in
        // initView.
        switch (v.getId())
        {
            case R.id.map:// 地図
                Intent mapIntent = new Intent(this, AddressMapActivity.class);
                mapIntent.putExtra("address", map.getText().toString());
                // lat and lng come from jsonData and are 0 when the server omitted them.
                mapIntent.putExtra("lat", lat);
                mapIntent.putExtra("lng", lng);
                startActivity(mapIntent);
                break;
            case R.id.join_textview://我要参加or退出
                String operationtext = join_textview.getText().toString();
                // The button label is the only join state kept on screen: jsonData, joinactivity
                // and exitActivity switch it between the join text and the exit text, and its
                // first four characters are compared here.
                if (operationtext.substring(0, 4).equals("我要参加"))
                {
                    // Paid activities open a popup 4/5 of the screen tall; free ones open a popup
                    // 3/5 tall. Both then go through setPop.
                    if (fee > 0)
                    {
                        joinPop();
                    }
                    else
                    {
                        joinFreePop();
                    }
                }
                else
                {
                    exitActivity();
                    // The exit callback closes this loading dialog on success, on failure and on a
                    // JSON parse error.
                    FunctionUtils.showLoadingDialog(this);
                }
                break;
            case R.id.details:
            	showPop();
                break;
            case R.id.photo_layout:
            	// Opens the detail panel and shows nonactivity_layout as a tappable overlay;
            	// tapping the overlay closes the panel and hides it again.
            	activitView.open();
            	nonactivity_layout.setVisibility(View.VISIBLE);
                break;
            case R.id.activity_photo:// 相册
                Intent intent3 = new Intent(this, PhotoActivity.class);
                intent3.putExtra("activityId", "" + activityId);
                startActivity(intent3);
                break;
            case R.id.morecomment:
                Intent intent = new Intent(this, CommentlistActivity.class);
                intent.putExtra("activityId", "" + activityId);
                // The comment list and the reply screen both use request code 11. onActivityResult
                // ignores the request code and reloads when resultCode is 101.
                startActivityForResult(intent, 11);
                break;
            case R.id.comment:// 回复
                Intent intent1 = new Intent(this, SendCommentActivity.class);
                intent1.putExtra("activityId", "" + activityId);
                startActivityForResult(intent1, 11);
                break;
            case R.id.nonactivity_layout:
        		activitView.close();
            	nonactivity_layout.setVisibility(View.GONE);
            default:
                break;
        }
    }

    private void exitActivity()
    {
        Map<Object, Object> op = new HashMap<Object, Object>();
        op.put("activityId", activityId);
        op.put("token", AppConfig.prefs.getString("token", ""));
        // Leaves the activity; the server identifies the user by the saved token.
        new AsyncHttpConnection().post("https://app-server.example/api/activity/exit", HttpMethod.getParams(this, op),
                new CallbackListener()
                {
                    @Override
                    public void callBack(String result)
                    {
                        Logger.getInstance().e("result", result);
                        try
                        {
                            JSONObject obj = new JSONObject(result);
                            if (obj.optString("status").equals("success"))
                            {
                                List<HashMap<String, String>> delete = new ArrayList<HashMap<String, String>>();
                                for (HashMap<String, String> i : uheadlist)
                                {
                                    // Drops every strip entry whose id matches the saved user id;
                                    // a missing saved id becomes "-1".
                                    if (i.get("id").equals(AppConfig.prefs.getInt("id", -1) + ""))
                                    {
                                        delete.add(i);
                                    }
                                }
                                uheadlist.removeAll(delete);
                                initPhoto(uheadlist);
                                joinerCnt = joinerCnt - 1;
                                join_textview.setText("我要参加（" + joinerCnt + "/" + maxJoiners + ")");
                                imageCntText.setText("参与者头像（" + joinerCnt + "）");
                                // The scan starts at index 1, so it skips index 0, where
                                // JsonAvatar puts the creator on the first page.
                                for (int j = 1; j < personlist.size(); j++)
                                {
                                    if (personlist.get(j).getId() == AppConfig.prefs.getInt("id", -1))
                                    {
                                        personlist.remove(j);
                                    }
                                }
                                // Creates the adapter if no page has been loaded yet, otherwise
                                // updates it with the reduced list and count.
                                if (adapter == null)
                                {
                                    adapter = new OrganizationDetaillist(ActivityDetailsActivity.this, personlist, avatar, Start, joinerCnt);
                                    avatar.setAdapter(adapter);
                                }
                                else
                                {
                                    adapter.update(ActivityDetailsActivity.this, personlist, avatar, Start, joinerCnt);
                                }
                            }
                            else
                            {
                                Toast.makeText(ActivityDetailsActivity.this, obj.optString("msg"), Toast.LENGTH_LONG).show();
                            }
                            FunctionUtils.dissmisLoadingDialog();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            FunctionUtils.dissmisLoadingDialog();
                            Toast.makeText(ActivityDetailsActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Joins the activity with the captcha the user typed. On success it adds the user to the strip
     * and to the participant list, raises joinerCnt by one and switches the button to the exit
     * label.
     */
    private void joinactivity(String captcha)
    {
        Map<Object, Object> op = new HashMap<Object, Object>();
        op.put("activityId", activityId);
        op.put("captcha", captcha);
        op.put("token", AppConfig.prefs.getString("token", ""));
        new AsyncHttpConnection().post("https://app-server.example/api/activity/join", HttpMethod.getParams(this, op),
                new CallbackListener()
                {
                    @Override
                    public void callBack(String result)
                    {
                        Logger.getInstance().e("result", result);
                        try
                        {
                            JSONObject obj = new JSONObject(result);
                            if (obj.optString("status").equals("success"))
                            {
                                HashMap<String, String> my = new HashMap<String, String>();
                                my.put("id", AppConfig.prefs.getInt("id", -1) + "");
                                my.put("picKey", AppConfig.prefs.getString("picKey", ""));
                                // The empty activityId marks this as a locally added entry; it is
                                // passed through unchanged when the avatar is clicked.
                                my.put("activityId", "");
                                uheadlist.add(my);
                                initPhoto(uheadlist);
                                joinerCnt = joinerCnt + 1;
                                join_textview.setText("我要退出（" + joinerCnt + "/" + maxJoiners + ")");
                                imageCntText.setText("参与者头像（" + joinerCnt + "）");
                                // Builds the current user's row from the saved nickname, age, sex
                                // and picKey and appends it to the end of personlist.
                                Person nPerson = new Person(AppConfig.prefs.getInt("id", -1),
                                        AppConfig.prefs.getString("nickname", ""), AppConfig.prefs.getInt(
                                                "age", 0), AppConfig.prefs.getInt("sex", 0),
                                        AppConfig.prefs.getString("picKey", ""));
                                personlist.add(nPerson);
                                if (adapter == null)
                                {
                                    adapter = new OrganizationDetaillist(ActivityDetailsActivity.this, personlist, avatar, Start, joinerCnt);
                                    avatar.setAdapter(adapter);
                                }
                                else
                                {
                                    adapter.update(ActivityDetailsActivity.this, personlist, avatar, Start, joinerCnt);
                                }
                            }
                            else
                            {
                                Toast.makeText(ActivityDetailsActivity.this, obj.optString("msg"), Toast.LENGTH_LONG).show();
                            }
                            FunctionUtils.dissmisLoadingDialog();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            FunctionUtils.dissmisLoadingDialog();
                            Toast.makeText(ActivityDetailsActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    // pop
    private void joinPop()
    {
        View v = View.inflate(this, R.layout.joinpop, null);
        // Popup height is 4/5 of the saved screen height, full width, anchored to the bottom of
        // the window.
        PopupWindow joinpop = new PopupWindow(v, LayoutParams.MATCH_PARENT, AppConfig.screenHeight * 4 / 5);
        joinpop.setFocusable(true);
        joinpop.setOutsideTouchable(true);
        joinpop.showAtLocation(details, Gravity.BOTTOM, 0, 0);
        setPop(joinpop, v);
    }

    private void joinFreePop()
    {
        View v = View.inflate(this, R.layout.joinfreepop, null);
        // Same as joinPop but 3/5 of the screen tall, with the free-join layout.
        PopupWindow joinpop = new PopupWindow(v, LayoutParams.MATCH_PARENT, AppConfig.screenHeight * 3 / 5);
        joinpop.setFocusable(true);
        joinpop.setOutsideTouchable(true);
        joinpop.showAtLocation(details, Gravity.BOTTOM, 0, 0);

        setPop(joinpop, v);

    }

    /**
     * Wires the popup's views. "Confirm" submits the typed code and closes the popup. "Back" only
     * closes it. "Get code" requests an SMS captcha for the saved mobile number and starts the
     * countdown.
     */
    private void setPop(final PopupWindow joinpop, View v)
    {
        TextView phone = (TextView) v.findViewById(R.id.phone);
        phone.setText("提醒：本次活动需要短信确认，验证码将发致手机："
                + AppConfig.prefs.getString("mobile", "") + "，请按提示操作。");
        // Declared final because the confirm listener reads it later.
        final EditText authCodeEdit = (EditText) v.findViewById(R.id.auth_code);
        TextView make_sure = (TextView) v.findViewById(R.id.make_sure);
        make_sure.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sends the typed code, which may be empty; the server's reply decides the outcome
                // and any failure message is shown as a toast.
                joinactivity(authCodeEdit.getText().toString());
                FunctionUtils.showLoadingDialog(ActivityDetailsActivity.this);
                joinpop.dismiss();
            }
        });
        TextView pay_back = (TextView) v.findViewById(R.id.pay_back);
        pay_button_verify = (TextView) v.findViewById(R.id.pay_button_verify);
        pay_back.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                joinpop.dismiss();
            }
        });
        pay_button_verify.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disables the button so it can't be tapped again; initTime turns it back on when
                // the countdown ends or the captcha request fails.
                getVerification();
                timerTask();
                pay_button_verify.setClickable(false);
            }
        });
    }

    /**
     * Countdown step: shows the current value, decrements it, and re-posts itself every second
     * until it reaches 0.
     */
    Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // With times at 60 the label shows "60秒重试". The last label shown is "1秒重试", after
            // which times is 0 and initTime restores the button.
            pay_button_verify.setText(times-- + "秒重试");
            if (times == 0)
                initTime();
            else
                handler.postDelayed(this, 1000);
        }

    };

    private void timerTask()
    {
        // A 0 ms post still runs later on the main thread, so times is already 60 when the first
        // step reads it.
        handler.postDelayed(runnable, 0);
        times = 60;
    }

    /**
     * Resets the countdown: stops pending steps, restores the original label and makes the button
     * clickable again.
     */
    protected void initTime()
    {
        times = 60;
        handler.removeCallbacks(runnable);
        pay_button_verify.setClickable(true);
        pay_button_verify.setText("获取验证");
    }

    /**
     * Requests an SMS captcha. Success only lets the countdown keep running; a non-success status
     * shows the server message and resets the button. getString throws when "status" is missing,
     * and that case is only printed.
     */
    private void getVerification()
    {
        Map<Object, Object> op = new HashMap<Object, Object>();
        op.put("mobile", AppConfig.prefs.getString("mobile", ""));
        new AsyncHttpConnection().post("https://app-server.example/api/user/get-captcha", HttpMethod.getParams(this, op),
                new CallbackListener()
                {
                    @Override
                    public void callBack(String result)
                    {
                        Logger.getInstance().e("result", result);
                        try
                        {
                            JSONObject obj = new JSONObject(result);
                            if (!obj.getString("status").equals("success"))
                            {
                                Toast.makeText(ActivityDetailsActivity.this, obj.optString("msg"), Toast.LENGTH_LONG).show();
                                initTime();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                    }
                });
    }
    /**
     * Reloads all details when a child screen returns resultCode 101, whatever the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      switch (resultCode)
      {
      case 101:
        getData();
        break;

      default:
        break;
      }
    }
    /**
     * Fetches the activity details. jsonData runs only when the status is "success"; the loading
     * dialog is closed on success, on failure and on parse errors.
     */
    private void getData()
    {
        Map<Object, Object> op = new HashMap<Object, Object>();
        op.put("token", AppConfig.prefs.getString("token", ""));
        op.put("activityId", activityId);
        new AsyncHttpConnection().post("https://app-server.example/api/activity/detail", HttpMethod.getParams(this, op),
                new CallbackListener()
                {
                    @Override
                    public void callBack(String result)
                    {
                        Logger.getInstance().e("result", result);
                        try
                        {
                            JSONObject obj = new JSONObject(result);
                            if (obj.optString("status").equals("success"))
                            {
                                jsonData(obj);
                            }
                            FunctionUtils.dissmisLoadingDialog();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            FunctionUtils.dissmisLoadingDialog();
                            Toast.makeText(ActivityDetailsActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Fills the screen from the detail response and then starts loading the participant list from
     * the current Start.
     */
    protected void jsonData(JSONObject obj)
    {
        JSONObject detail = obj.optJSONObject("detail");
        String detailname = detail.optString("name");
        int type = detail.optInt("type");
        description = detail.optString("description");
        final String address = detail.optString("address");
        lat = detail.optDouble("addressLat", 0);
        lng = detail.optDouble("addressLng", 0);
        String timeStartS = detail.optString("timeStart");
        String timeEnd = detail.optString("timeEnd");
        maxJoiners = detail.optInt("maxJoiners");
        int joined = detail.optInt("joined");
        fee = detail.optInt("fee");
        String name;
        int userIn_id;
        String userIn_nickname;
        int userIn_age;
        int userIn_sex;
        String userIn_picKey;
        // Type 1 shows the group's name with the organization icon; any other type shows the
        // creator's nickname with the personal icon.
        if (type == 1)
        {
            JSONObject groupInfo = detail.optJSONObject("groupInfo");
            name = groupInfo.optString("name");
            Drawable drawable = getResources().getDrawable(R.drawable.my_organization_icon_nor);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            creation_name.setCompoundDrawables(null, null, drawable, null);
        }
        else
        {
            JSONObject userInfo = detail.optJSONObject("userInfo");
            name = userInfo.optString("nickname");
            Drawable drawable = getResources().getDrawable(R.drawable.my_personal_icon_nor);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            creation_name.setCompoundDrawables(null, null, drawable, null);
        }
        // userInfo is read for every type; it supplies the creator row and the photo shown in
        // my_photo.
        JSONObject userIn = detail.optJSONObject("userInfo");
        userIn_id = userIn.optInt("id");
        userIn_nickname = userIn.optString("nickname");
        userIn_age = userIn.optInt("age");
        userIn_sex = userIn.optInt("sex");
        userIn_picKey = userIn.optString("picKey");
        creator = new Person(userIn_id, userIn_nickname, userIn_age, userIn_sex, userIn_picKey);
        // joiners fill the avatar strip; the paged participant list is loaded separately by
        // getAvatar.
        JSONArray joiners = obj.optJSONArray("joiners");
        JSONArray comments = obj.optJSONArray("comments");
        joinerCnt = obj.optInt("joinerCnt");
        int commentCnt = obj.optInt("commentCnt");
        int imageCnt = obj.optInt("imageCnt");
        // 评论
        commentslist = new ArrayList<CommentsItem>();
        // Each comment takes the commenter's name, nickname and picKey from its nested "user"
        // object; the last two constructor arguments are always 0.
        for (int i = 0; i < comments.length(); i++)
        {
            JSONObject commentsjson = comments.optJSONObject(i);
            String picKeys = commentsjson.optString("picKeys");
            String createTime = commentsjson.optString("createTime");
            String comments_content = commentsjson.optString("content");
            int commentsId = commentsjson.optInt("id");
            int userId = commentsjson.optInt("userId");
            JSONObject comments_user = commentsjson.optJSONObject("user");
            String user_name = comments_user.optString("name");
            String picKey = comments_user.optString("picKey");
            String nickname = comments_user.optString("nickname");
            CommentsItem item = new CommentsItem(commentsId, comments_content, userId, picKeys, createTime, user_name,
                    picKey, nickname, 0, 0);
            commentslist.add(item);
        }
        uheadlist.clear();
        // Clears and refills the shared strip list, so earlier local join or exit edits are
        // replaced by server data.
        for (int i = 0; i < joiners.length(); i++)
        {
            JSONObject user = joiners.optJSONObject(i);
            String acId = user.optString("activityId");
            JSONObject us = user.optJSONObject("user");
            String uid = us.optString("id");
            String upicKey = us.optString("picKey");
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("id", uid);
            hashMap.put("picKey", upicKey);
            hashMap.put("activityId", acId);
            uheadlist.add(hashMap);
        }
        // initPhoto shows at most six of these; the count labels use the server's joinerCnt.
        initPhoto(uheadlist);
        activity_content.setText(detailname);
        map.setText(address);
        time.setText("活动时间：" + timeStartS + "    " + timeEnd);
        imageCntText.setText("参与者头像（" + joinerCnt + "）");
        activity_photo.setText("活动相册（" + imageCnt + "）");
        commentCntText.setText("活动评论（" + commentCnt + "）");
        // Truncation runs after a 100 ms delay, by which time contentText usually has its laid-out
        // width.
        handler.sendEmptyMessageDelayed(0, 100);
        if (commentslist != null)
        {
            commentlist.setAdapter(new CommentAsapter(this, commentslist, commentlist));
        }
        feeText.setText("￥" + fee);
        creation_name.setText(name);
        // joined == 0 means the current user has not joined, so the button offers to join;
        // otherwise it offers to leave.
        if (joined == 0)
        {
            join_textview.setText("我要参加（" + joinerCnt + "/" + maxJoiners + ")");
        }
        else
        {
            join_textview.setText("我要退出（" + joinerCnt + "/" + maxJoiners + ")");
        }
        // getAvatar refills personlist; when Start is 0 its callback replaces the list with the
        // creator plus the first page.
        personlist.clear();
        getAvatar();
        // Loads the creator's avatar and wraps it in CircleImageDrawable; a non-null immediate
        // return is shown at once, otherwise the callback shows it.
        Drawable imgs = AsyncImageLoaderLocal.getInstance().loadDrawable("https://app-server.example/image/get/" + userIn_picKey,
                "myPhoto", new AsyncImageLoaderLocal.ImageCallback()
                {

                    @Override
                    public void imageLoaded(Drawable imageDrawable, String imageUrl, String key)
                    {
                        if (imageDrawable != null)
                        {
                            BitmapDrawable draw = (BitmapDrawable) imageDrawable;
                            Bitmap bitmp = draw.getBitmap();
                            my_photo.setImageDrawable(new CircleImageDrawable(bitmp));
                        }
                    }
                });
        if (imgs != null)
        {
            BitmapDrawable draw = (BitmapDrawable) imgs;
            Bitmap bitmp = draw.getBitmap();
            my_photo.setImageDrawable(new CircleImageDrawable(bitmp));
        }
    }

    /**
     * Requests one page of participants, pageCount rows starting at Start. On "success" JsonAvatar
     * merges them; JSON parse errors are only printed.
     */
    private void getAvatar()
    {
        Map<Object, Object> op = new HashMap<Object, Object>();
        op.put("token", AppConfig.prefs.getString("token", ""));
        op.put("activityId", activityId);
        op.put("start", Start);
        op.put("pageCount", PageCount);
        new AsyncHttpConnection().post("https://app-server.example/api/activity/joiners", HttpMethod.getParams(this, op),
                new CallbackListener()
                {
                    @Override
                    public void callBack(String result)
                    {
                        Logger.getInstance().e("result", result);
                        try
                        {
                            JSONObject obj = new JSONObject(result);
                            if (obj.optString("status").equals("success"))
                            {
                                JsonAvatar(obj.optJSONArray("data"));
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Turns one page of joiners into Person rows, merges them into personlist, decides whether
     * more pages can be loaded and refreshes the adapter.
     */
    protected void JsonAvatar(JSONArray optJSONArray) throws JSONException
    {
        List<Person> temlist = new ArrayList<Person>();
        // The creator is added only on page 0, so a reload never lists the creator twice.
        if (Start == 0)
            temlist.add(creator);
        for (int i = 0; i < optJSONArray.length(); i++)
        {
            JSONObject user = optJSONArray.getJSONObject(i).optJSONObject("user");
            int id = user.optInt("id");
            String picKey = user.optString("picKey");
            String nickname = user.optString("nickname");
            int age = user.optInt("age");
            int sex = user.optInt("sex");
            Person us = new Person(id, nickname, age, sex, picKey);
            temlist.add(us);
        }
        // Page 0 replaces the list object itself; later pages are appended to it.
        if (Start == 0)
        {
            personlist = temlist;
        }
        else
        {
            personlist.addAll(temlist);
        }
        // A short page turns off load-more. On page 0 the creator counts too: with PageCount 10,
        // nine joiners plus the creator make 10 rows, so load-more stays on.
        if (temlist.size() < PageCount)
        {
            avatar.setPullLoadEnable(false);
        }
        else
        {
            avatar.setPullLoadEnable(true);

        }
        // Stops the pull indicators only after a user-started pull; the first load from jsonData
        // leaves isLoad false.
        if (isLoad)
        {
            onLoad();
        }
        // personlist may be a new list object here, so update is given it together with the
        // current Start and joinerCnt.
        if (adapter == null)
        {
            adapter = new OrganizationDetaillist(this, personlist, avatar, Start, joinerCnt);
            avatar.setAdapter(adapter);
        }
        else
        {
            adapter.update(this, personlist, avatar, Start, joinerCnt);
        }
    }

    /**
     * Ends both the refresh and load-more states and shows the current time as the last refresh
     * time.
     */
    public void onLoad()
    {
        // 当前时间
        long time = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date refreshDate = new Date(time);
        String refreshTime = format.format(refreshDate);
        // Both indicators are stopped, because this method does not know which pull started the
        // request.
        avatar.stopRefresh();
        avatar.stopLoadMore();
        // 设置下拉刷新头上显示最后刷新时间
        avatar.setRefreshTime(refreshTime);
    }

    /**
     * Activity coordinates from jsonData, defaulting to 0, passed to the map screen.
     */
    private double lat, lng;

}
