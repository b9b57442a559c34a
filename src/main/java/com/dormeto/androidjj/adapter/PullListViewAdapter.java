/*
 * Shows a list of interest categories, each row with the category name and a picture fetched by
 * the category's picture key. The list is filled by addList or reSetAdapter and emptied by clear,
 * and each one calls notifyDataSetChanged so the hosting list redraws. Pictures load through
 * AsyncImageLoaderLocal. A picture that is ready at once is set directly. Otherwise the callback
 * finds the row again through a tag on its image view, using the list view passed to the
 * constructor.
 */
package com.dormeto.androidjj.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;
import com.dormeto.androidjj.model.InterestParameter;
import com.dormeto.androidjj.model.InterestParameterchildren;
import com.dormeto.androidjj.widget.pulllist.PullRefreshListView;

import java.util.ArrayList;

public class PullListViewAdapter extends BaseAdapter {
	
	private Context context;
	
	private LayoutInflater inflater;
	
	private ArrayList<InterestParameter> list = new ArrayList<InterestParameter>();
	
	/**
	 * Used only by the image callback, which looks up a row's image view by its tag inside this
	 * list.
	 */
	private PullRefreshListView listView;
	
	public PullListViewAdapter(Context context, PullRefreshListView listView) {
		super();
		this.context = context;
		this.listView = listView;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Replaces the contents only when the incoming list has items, so an empty list leaves the
	 * current rows in place. It then logs the status of every child of every category.
	 */
	public void addList(ArrayList<InterestParameter> list){
		if (!list.isEmpty()) {
			this.list.clear();
			this.list.addAll(list);
			this.notifyDataSetChanged();
		}
		
		for (int i = 0; i < list.size(); i++) {
			InterestParameter ip = list.get(i);
			// Casts the children collection to ArrayList, so getChildren must return one.
			ArrayList<InterestParameterchildren> ipcList = (ArrayList<InterestParameterchildren>) ip.getChildren();
			for (InterestParameterchildren interestParameterchildren : ipcList) {
				Log.v("PullListViewAdapter", interestParameterchildren.isStatus() + "");
			}
		}
	}
	
	public void clear(){
		if (!list.isEmpty()) {
			list.clear();
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Replaces the contents every time, even with an empty list, which is how callers empty the
	 * rows and redraw in one call.
	 */
	public void reSetAdapter(ArrayList<InterestParameter> list){
		this.list.clear();
		this.list.addAll(list);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public InterestParameter getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are only stable while the list is not reordered.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		InterestParameter interest = getItem(position);
		ViewHolder viewHolder;
		// A recycled row already holds its ViewHolder in its tag, which saves repeating
		// findViewById on every bind.
		if (view == null) {
			view = inflater.inflate(R.layout.pull_first_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) view.findViewById(R.id.pull_first_list_item_text);
			viewHolder.imageView = (ImageView) view.findViewById(R.id.pull_first_list_item_image);
			view.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		viewHolder.textView.setText(interest.getName());
		
		String url = "https://server.example/image/get/"+interest.getPicKey();
		
		// the tag lets the async callback find this image view in the list
		viewHolder.imageView.setTag(url+"logo"+position);
		
		// The second argument joined to the URL rebuilds the tag set above. For position 3 the tag
		// is the URL plus "logo3", and the callback looks up imageUrl plus that same "logo3"
		// string.
		Drawable ims = AsyncImageLoaderLocal.getInstance().loadDrawable2(url, "logo"+position, new AsyncImageLoaderLocal.ImageCallback(){  
            
            public void imageLoaded(Drawable imageDrawable, String imageUrl,String position) {  
                // A recycled row has been retagged for its new position, so a late callback for an
                // old position finds no view and is ignored.
                ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl+position);  
                if (imageDrawable != null && imageViewByTag != null) {  
                	imageViewByTag.setBackground(imageDrawable);  
                }  
            }  
        }); 
		if (ims != null) {
			viewHolder.imageView.setBackground(ims);
		}
		
		return view;
	}
	
	public class ViewHolder{
		TextView textView;
		ImageView imageView;
	}

}
