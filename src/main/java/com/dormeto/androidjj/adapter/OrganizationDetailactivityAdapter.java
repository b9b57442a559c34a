/*
 * Renders activity rows grouped under date headers. A row shows its header block when it is the
 * first row, or when its dateStr differs from the row above. Activities with status 4 are drawn
 * struck through with a cancel label. An icon beside the name marks organization or personal
 * activities. The list reference is swapped in through update by the pager adapter that owns the
 * data.
 */
package com.dormeto.androidjj.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.model.Actlist;

import java.util.ArrayList;

/** //活动item
 * */
public class OrganizationDetailactivityAdapter extends BaseAdapter {
	private ArrayList<Actlist> list;
	private Context context;

	/**数据跟新*/
	public void  update(Context context,ArrayList<Actlist> list) {
		this.context = context;
		this.list = list;
		notifyDataSetChanged();

	}

	public OrganizationDetailactivityAdapter(Context context,ArrayList<Actlist> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {

		// Both item and id are just the row index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)

	{
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.organizationdetaillist1, null);
			holder = new ViewHolder();
			holder.timetextview = (TextView) convertView
					.findViewById(R.id.timetextview);

			holder.activity_name = (TextView) convertView
					.findViewById(R.id.activity_name);
			holder.cancel = (TextView) convertView.findViewById(R.id.cancel);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.number_people = (TextView) convertView
					.findViewById(R.id.number_people);
			holder.Datedate = (RelativeLayout) convertView.findViewById(R.id.Datedate);
			holder.activePageDateText = (TextView) convertView
					.findViewById(R.id.activePageDateText);
			holder.activePageWeekText = (TextView) convertView
					.findViewById(R.id.activePageWeekText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Row 0 always shows the date header; for dates A, A, B only rows 0 and 2 show it.
		if (position == 0) {
			holder.Datedate.setVisibility(View.VISIBLE);
			holder.activePageDateText.setText(list.get(position).getDateStr());
			holder.activePageWeekText.setText(list.get(position).getWeekStr());
		} else {
			if (!list.get(position - 1).getDateStr()
					.equals(list.get(position).getDateStr())) {

				holder.Datedate.setVisibility(View.VISIBLE);
				holder.activePageDateText
						.setText(list.get(position).getDateStr());
				holder.activePageWeekText
						.setText(list.get(position).getWeekStr());
			} else {
				holder.Datedate.setVisibility(View.GONE);
			}
		}
		// 判断活动是否被取消
		if (list.get(position).getStatus() == 4) {
			holder.activity_name.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			holder.address.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			holder.number_people.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			holder.cancel.setVisibility(View.VISIBLE);
		} else {
			// Resetting the flags matters because paint flags stay on a recycled TextView; without
			// this a row that once showed a cancelled activity would stay struck through.
			holder.activity_name.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			holder.address.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			holder.number_people.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			holder.cancel.setVisibility(View.GONE);
		}
		holder.timetextview.setText(list.get(position).getTimeStr());
		holder.activity_name.setText(list.get(position).getName());
		// Type 1 shows the organization icon and any other type the personal one; setBounds is
		// needed because setCompoundDrawables draws using the drawable's bounds.
		if (list.get(position).getType() == 1) {
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.my_organization_icon_nor);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			holder.activity_name.setCompoundDrawables(null, null, drawable,
					null);
		} else {
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.my_personal_icon_nor);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			holder.activity_name.setCompoundDrawables(null, null, drawable,
					null);
		}
		holder.address.setText(list.get(position).getDescription());

		// For 3 of 10 joiners and fee "20" this shows 人数3/10, three tabs, then ￥20/人.
		holder.number_people.setText("人数"
				+ list.get(position).getSumJoiners()
				+ "/"
				+ list.get(position).getMaxJoiners()
				+ "\t\t\t￥"
				+ list.get(position).getFee()
				+ "/人");

		return convertView;
	}

	/**View数据缓存**/
	class ViewHolder {
		TextView timetextview;
		TextView activity_name;
		TextView cancel;
		TextView address;
		TextView number_people;
		RelativeLayout Datedate;
		TextView activePageDateText;
		TextView activePageWeekText;
	}
}
