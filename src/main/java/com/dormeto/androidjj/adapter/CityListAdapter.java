package com.dormeto.androidjj.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.model.CityParams;

import java.util.List;

/** 地区列表 */
public class CityListAdapter extends BaseAdapter {
	private Context context;
	private List<CityParams> list;

	public CityListAdapter(Context context, List<CityParams> list, ListView listView) {
		this.context = context;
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
			convertView = View.inflate(context, R.layout.city_list_item, null);
		}
		TextView city_name = (TextView) convertView.findViewById(R.id.city_name);
		city_name.setText(list.get(position).getValue());
		return convertView;
	}
}
