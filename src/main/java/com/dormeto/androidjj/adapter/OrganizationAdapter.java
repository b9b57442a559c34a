package com.dormeto.androidjj.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.fragment.OrganizationFragment;
import com.dormeto.androidjj.model.OrganizationParam;

import java.util.ArrayList;

/** 圈子封面列表，点击展开详情 */
public class OrganizationAdapter extends BaseAdapter {
	private Context context;
	private OrganizationFragment fragment;
	private ArrayList<OrganizationParam> list;

	public OrganizationAdapter(Context context, OrganizationFragment fragment, ArrayList<OrganizationParam> list) {
		this.context = context;
		this.fragment = fragment;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.organization_list_item, null);
		}
		final ImageView image = (ImageView) convertView.findViewById(R.id.organization_image);
		final OrganizationParam param = list.get(position);
		// logoUrl 为 drawable 资源 id 的十进制文本
		image.setImageResource(Integer.parseInt(param.getLogoUrl()));
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.openDetails(image, param);
			}
		});
		return convertView;
	}
}
