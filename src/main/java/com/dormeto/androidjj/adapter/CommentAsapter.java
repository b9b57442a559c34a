/*
 * List adapter for comments: each row shows nickname, creation time, text and the commenter's
 * picture as a circle. The picture URL is built from picKey, and the ImageView is tagged with the
 * URL plus "commit" plus the row position. The loader callback rebuilds that tag to find the view
 * in the ListView, so a recycled row now holding another tag is not updated. update replaces the
 * context, the list and the list view, then refreshes.
 */
package com.dormeto.androidjj.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;
import com.dormeto.androidjj.model.CommentsItem;
import com.dormeto.androidjj.widget.CircleImageDrawable;

import java.util.List;

public class CommentAsapter extends BaseAdapter {
	private Context context;
	private List<CommentsItem> commentslist;
	private ListView commentlist;

	public CommentAsapter(Context context, List<CommentsItem> commentslist,
			ListView commentlist) {
		this.context = context;
		this.commentslist = commentslist;
		this.commentlist = commentlist;
	}

	public void update(Context context, List<CommentsItem> commentslist,
			ListView commentlist) {
		this.context = context;
		this.commentslist = commentslist;
		this.commentlist = commentlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return commentslist.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as an Integer rather than the CommentsItem, so callers get an index
		// back.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.activitydetails_item,
					null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.image_participator);
			holder.nickname = (TextView) convertView
					.findViewById(R.id.nickname);
			holder.createTime = (TextView) convertView
					.findViewById(R.id.createTime);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nickname.setText(commentslist.get(position).getNickname());
		holder.createTime.setText(commentslist.get(position).getCreateTime());
		holder.content.setText(commentslist.get(position).getContent());
    	String url="https://app-server.example/image/get/"+commentslist.get(position).getPicKey();
		// Example: row 3 gets the tag url + "commit3", so rows that share one picture still have
		// distinct tags.
		holder.image.setTag(url+"commit"+position);
		// The "commit"+position key is what the callback gets back as its position argument; it is
		// joined to imageUrl to rebuild the tag.
		Drawable imgs = AsyncImageLoaderLocal.getInstance().loadDrawable(url,"commit"+position,
				new AsyncImageLoaderLocal.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl, String position) {
						ImageView image_participator = (ImageView) commentlist
								.findViewWithTag(imageUrl+position);
						// Skips the update when the image failed or the row has scrolled to
						// another tag.
						if (imageDrawable != null && image_participator != null) {
							Bitmap imgbit = drawableToBitamp(imageDrawable);
							image_participator
									.setImageDrawable(new CircleImageDrawable(
											imgbit));
						}
					}
				});
		if (imgs != null) {
			try {
				holder.image.setImageDrawable(new CircleImageDrawable(
						drawableToBitamp(imgs)));
			} catch (java.lang.NullPointerException e) {
			}

		} else {
			// Clears the picture so a recycled row does not show the previous commenter while its
			// own image loads.
			holder.image.setImageDrawable(null);
		}

		return convertView;
	}

	/**
	 * Only works for BitmapDrawable; any other drawable type throws ClassCastException.
	 */
	private Bitmap drawableToBitamp(Drawable drawable) {
		BitmapDrawable bd = (BitmapDrawable) drawable;
		return bd.getBitmap();
	}

	class ViewHolder {
		private ImageView image;
		public TextView nickname;
		public TextView createTime;
		public TextView content;
	}
}
