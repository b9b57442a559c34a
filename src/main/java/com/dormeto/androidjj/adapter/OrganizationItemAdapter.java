/*
 * Binds organization items to list rows showing name, joiner count, address and a background
 * photo. Rows reuse cached child views through a holder stored in the view's tag. Photos load
 * through AsyncImageLoaderLocal, whose callback finds the row's ImageView in the list by a tag of
 * URL plus "organization" plus position. update replaces the list, list view and context, then
 * redraws.
 */
package com.dormeto.androidjj.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;
import com.dormeto.androidjj.model.OrganizationItem;
import com.dormeto.androidjj.widget.pulllist.PullRefreshListView;

import java.util.List;

/**组织item**/
public class OrganizationItemAdapter extends BaseAdapter{
	private List<OrganizationItem> list;
	/**
	 * Searched by tag in the image callback to reach the row that should receive a loaded photo.
	 */
	private PullRefreshListView listView;
	private  Context context;
	public OrganizationItemAdapter(List<OrganizationItem> list,PullRefreshListView mytab_contre_list,Context context) {
		super();
		this.list = list;
		this.listView=mytab_contre_list;
		this.context = context;
	}
	public void update(List<OrganizationItem> list,PullRefreshListView mytab_contre_list,Context context) {
		this.list = list;
		this.listView=mytab_contre_list;
		this.context = context;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Item and id are both the row index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.fragment_mytab_rightitem, null);
			viewHolder.organization_photo_bg = (ImageView) convertView.findViewById(R.id.organization_photo_bg);
			viewHolder.organization_name = (TextView) convertView.findViewById(R.id.organization_name);
			viewHolder.organization_didian = (TextView) convertView.findViewById(R.id.organization_didian);
			viewHolder.organization_count = (TextView) convertView.findViewById(R.id.organization_count);
			convertView.setTag(viewHolder);
		}else {
			viewHolder =(ViewHolder) convertView.getTag();
		}
		
		viewHolder.organization_name.setText(list.get(position).getName());
		viewHolder.organization_count.setText(list.get(position).getSumJoiners());
		viewHolder.organization_didian.setText(list.get(position).getAddress());
		// 联网下载头像，通过url和position获得内存中已存在的头像
				String url = "https://app.example/image/get/"
						+ list.get(position).getPicKey();
		// The tag is url + "organization" + position, matching the callback's imageUrl + position
		// because the loader is given "organization" + position as its key.
		viewHolder.organization_photo_bg.setTag(url + "organization" + position);
		Drawable ims = AsyncImageLoaderLocal.getInstance().loadDrawable2(url,
				"organization" + position, new AsyncImageLoaderLocal.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl, String position) {
						ImageView imageView = (ImageView) listView
								.findViewWithTag(imageUrl
										+ position);
						// The photo is applied only when it loaded and a view with the tag is
						// still in the list.
						if (imageDrawable != null && imageView != null) {
							imageView.setBackground(imageDrawable);
						}
					}
				});
		// When loadDrawable2 returns nothing, the background is left as is and the callback fills
		// it later if the tagged view is still found.
		if (ims != null) {
			viewHolder.organization_photo_bg.setBackground(ims);
		} 
		return convertView;
	}
	/**缓存view**/
	class ViewHolder{
		TextView organization_name;
		TextView organization_count;
		TextView organization_didian;
		ImageView organization_photo_bg; 
	}
}
