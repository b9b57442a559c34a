/*
 * Grid adapter for images picked for a comment. It shows one cell per file path plus a trailing
 * "add" cell at position imageList.size(). Each image cell has a delete mark that opens a confirm
 * dialog. On confirm, it reports the path through DeleteImgCallBackListener, removes the path from
 * the shared list and refreshes. Each image is cropped to a 140-pixel square. A cell's ImageView
 * is tagged with its path, so the loader callback finds the view through the grid.
 */
package com.dormeto.androidjj.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.SDCardImageLoader;
import com.dormeto.androidjj.widget.AppAlertDialog;
import com.dormeto.androidjj.widget.PicGridView;

import java.util.List;

public class AddCommnetGridAdapter extends BaseAdapter {
	private Context content;
	private List<String> imageList;
	private SDCardImageLoader loader;
	private PicGridView gridView;
	private DeleteImgCallBackListener listener;

	public AddCommnetGridAdapter(Context content, List<String> list,
			PicGridView gridView, DeleteImgCallBackListener listener) {
		this.gridView = gridView;
		this.imageList = list;
		this.content = content;
		loader = new SDCardImageLoader(480, 800);
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// One extra cell for the "add" button; an empty list still gives a count of 1.
		return imageList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Griditem holdview = null;
		if (convertView == null) {
			convertView = View.inflate(content, R.layout.commentgrid_itm, null);
			holdview = new Griditem();
			holdview.commentgrid_img = (ImageView) convertView
					.findViewById(R.id.commentgrid_img);
			holdview.shanchu = (TextView) convertView
					.findViewById(R.id.shanchu);
			convertView.setTag(holdview);
		} else {
			holdview = (Griditem) convertView.getTag();
		}
		// The "add" cell hides its delete mark; every image cell shows it.
		if (imageList.size() == position)
			holdview.shanchu.setVisibility(View.GONE);
		else
			holdview.shanchu.setVisibility(View.VISIBLE);
		// A new listener is set on each bind, so a recycled cell always deletes the position it
		// currently shows.
		holdview.shanchu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppAlertDialog dialog = new AppAlertDialog(content, false,
						"删除", "确定删除该图片？", "确定", "取消", R.style.alert_dialog,
						new AppAlertDialog.AppAlertDialogListener() {

							@Override
							public void onClick(View view) {
								switch (view.getId()) {
								case R.id.positiveButton:
									// The listener gets the path before it is removed, while
									// imageList.get(position) still returns it.
									listener.onDelete(imageList.get(position));
									// remove(int) shifts later paths down by one. The list is the
									// caller's own, and notifyDataSetChanged rebinds the cells so
									// their listeners capture the new positions.
									imageList.remove(position);
									notifyDataSetChanged();
									break;
								}
							}
						}, false);
				dialog.show();
			}
		});

		if (position == imageList.size()) {
			// Placeholder image for the "add" cell.
			holdview.commentgrid_img.setImageResource(R.drawable.commentgrid_item);
		} else {
			final String logoUrl = imageList.get(position);
			// Rebinding replaces the tag, so a callback for an earlier path finds no view and
			// returns early.
			holdview.commentgrid_img.setTag(logoUrl);
			Bitmap map = loader.loadDrawable(
					4, logoUrl, new SDCardImageLoader.ImageCallback() {

				@Override
				public void imageLoaded(Bitmap bitmap) {
					ImageView imageView = (ImageView) gridView
							.findViewWithTag(logoUrl);
					// the cell may have been recycled before loading finished
					if (imageView == null) {
						return;
					}
					Bitmap map = FunctionUtils.centerSquareScaleBitmap(
							bitmap, 140);
					imageView.setImageBitmap(map);
				}
			});
			if (map != null) {
				// Same 140-pixel square crop as the callback, so both paths show the same size.
				Bitmap maps = FunctionUtils.centerSquareScaleBitmap(map, 140);
				holdview.commentgrid_img.setImageBitmap(maps);
			}

		}
		return convertView;
	}

	class Griditem {
		private ImageView commentgrid_img;
		private TextView shanchu;
	}

	public interface DeleteImgCallBackListener {
		void onDelete(String path);
	}

}
