/*
 * Binds a list of comment/message items to rows of a pull-refresh list, where each row shows
 * HTML-rendered content, a name, a time, an unread dot and an avatar. Row views are recycled
 * through a holder kept in the view's tag. Avatars load through AsyncImageLoaderLocal, and its
 * callback finds the target ImageView by searching the list for a tag built from the image URL and
 * the row position. That lookup means a late image only lands on a view that still shows the same
 * row. The item list is held by reference and read on every getView call.
 */
package com.dormeto.androidjj.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.activity.UserCenterActivity;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;
import com.dormeto.androidjj.model.CommentsItem;
import com.dormeto.androidjj.widget.pulllist.PullRefreshListView;

import java.util.List;

/**
 * 消息中心adpter
 */
public class NewsAdapter extends BaseAdapter {
    private Context context;
    private List<CommentsItem> list;
    /**
     * Used only inside the image callback, to look up the row's ImageView by tag.
     */
    private PullRefreshListView newslist;

    public NewsAdapter(Context context, List<CommentsItem> list, PullRefreshListView newslist) {
        this.context = context;
        this.list = list;
        this.newslist = newslist;
    }

    @Override
    public int getCount() {
        // The list must be non-null; the row count follows its current size.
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

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        holdView hView;
        // On first use a row is inflated and its child views are cached in a holder stored as the
        // view's tag; recycled rows skip the findViewById calls.
        if (convertView == null) {
            hView = new holdView();
            convertView = View.inflate(context, R.layout.newslist_item, null);
            hView.news_img = (ImageView) convertView
                    .findViewById(R.id.news_img);
            hView.content = (TextView) convertView.findViewById(R.id.content);
            hView.news_name = (TextView) convertView
                    .findViewById(R.id.news_name);
            hView.time = (TextView) convertView.findViewById(R.id.time);
            hView.remindPoint = (TextView) convertView
                    .findViewById(R.id.remindPoint);

            convertView.setTag(hView);
        } else {
            hView = (holdView) convertView.getTag();
        }
        // Content is parsed as HTML, so markup in the text is shown styled rather than as raw
        // tags.
        hView.content.setText(Html.fromHtml(list.get(position).getContent()));
        hView.news_name.setText(list.get(position).getName());
        hView.time.setText(list.get(position).getCreateTime());
        String url = "https://app.example/image/get/"
                + list.get(position).getPicKey();
        // The tag is url + position + "News", which must equal the callback's imageUrl + position,
        // because position is passed to the loader as position + "News"; for row 3 both sides come
        // out as the URL followed by "3News".
        hView.news_img.setTag(url + (position) + "News");
        // Only a read value of 1 hides the red dot; any other value shows it.
        if (list.get(position).getRead() == 1) { // 已读
            hView.remindPoint.setVisibility(View.GONE);
        } else {
            hView.remindPoint.setVisibility(View.VISIBLE);
        }
        // 活动点击进入人的详细信息页面
        if (list.get(position).getCommentsId() == 1) {
            hView.news_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            UserCenterActivity.class);
                    intent.putExtra("id", list.get(position).getTypeId() + "");
                    intent.putExtra("activityId", "-1");
                    context.startActivity(intent);
                }
            });
        } else {
            // Clears the listener so a recycled view does not keep the click action of the row it
            // showed before.
            hView.news_img.setOnClickListener(null);
        }
        // Items with commentsId 3 get a fixed local icon and no network load; all others load the
        // avatar from the URL.
        if (list.get(position).getCommentsId() != 3) {
            Drawable imgs = AsyncImageLoaderLocal.getInstance()
                    .loadDrawable2(url, (position) + "News",
                            new AsyncImageLoaderLocal.ImageCallback() {
                                @Override
                                public void imageLoaded(Drawable imageDrawable,
                                        String imageUrl, String position) {
                                    ImageView mg = (ImageView) newslist
                                            .findViewWithTag(imageUrl
                                                    + (position));
                                    // The view can be missing when the row has scrolled away or
                                    // been reused with another tag; then the image is dropped.
                                    if (imageDrawable != null && mg != null) {
                                        mg.setBackground(imageDrawable);
                                    }
                                }
                            });
            if (imgs != null) {
                hView.news_img.setBackground(imgs);
            } else {
                // Clearing the background stops a recycled view from showing the previous row's
                // avatar until the callback fires.
                hView.news_img.setBackground(null);
            }
        } else {
            hView.news_img.setBackgroundResource(R.drawable.jingjing_icon);
        }
        return convertView;
    }

    class holdView {
        TextView remindPoint;// 小红点，提示是否已读
        ImageView news_img;// 消息头像
        TextView content;// 内容
        TextView news_name;// 消息名字
        TextView time;// 时间
    }

}
