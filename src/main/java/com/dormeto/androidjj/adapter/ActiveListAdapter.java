/*
 * List adapter for activity entries grouped by day. Each row shows time, name, description, joiner
 * count over maximum and per-person fee. The title carries a right-hand icon chosen by type: type
 * 1 gets one drawable and every other type gets another. A date header appears only on a row whose
 * date string differs from the row above, and always on the first row. Rows are recycled through a
 * ViewHolder kept in the view's tag, and notify swaps the backing list.
 */
package com.dormeto.androidjj.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.model.Actlist;

import java.util.List;

public class ActiveListAdapter extends BaseAdapter {
    Context context;
    private List<Actlist> actlist;
    /**
     * The list is kept by reference, so later changes to it show once notifyDataSetChanged runs.
     */
    public ActiveListAdapter(Context context, List<Actlist> actlist) {
        this.context = context;
        this.actlist = actlist;
    }

    @Override
    public int getCount() {
        return actlist.size();
    }

    @Override
    public Object getItem(int position) {
        return actlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View covertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (covertView == null) {
            covertView = LayoutInflater.from(context).inflate(R.layout.item_fragment_active_pager, null);
            viewHolder = new ViewHolder();
            viewHolder.dateText=(TextView)covertView.findViewById(R.id.dateText);
            viewHolder.titleText=(TextView)covertView.findViewById(R.id.titleText);
            viewHolder.addressText=(TextView)covertView.findViewById(R.id.addressText);
            viewHolder.countText=(TextView)covertView.findViewById(R.id.countText);
            viewHolder.priceText=(TextView)covertView.findViewById(R.id.priceText);
            viewHolder.activePageDateText=(TextView)covertView.findViewById(R.id.activePageDateText);
            viewHolder.activePageWeekText=(TextView)covertView.findViewById(R.id.activePageWeekText);
            viewHolder.Datedate=(LinearLayout)covertView.findViewById(R.id.Datedate);
            covertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) covertView.getTag();
        }
        // Example: dates [A, A, B] give headers on rows 0 and 2 and none on row 1. Equal dates
        // that are not adjacent each get their own header, so rows should arrive sorted by date.
        if(position==0) {
            viewHolder.Datedate.setVisibility(View.VISIBLE);
            viewHolder.activePageDateText.setText(actlist.get(position).getDateStr());
            viewHolder.activePageWeekText.setText(actlist.get(position).getWeekStr());
        }else{
            if(!actlist.get(position-1).getDateStr().equals(actlist.get(position).getDateStr())){
                viewHolder.Datedate.setVisibility(View.VISIBLE);
                viewHolder.activePageDateText.setText(actlist.get(position).getDateStr());
                viewHolder.activePageWeekText.setText(actlist.get(position).getWeekStr());
            }else {
                // GONE must be set explicitly, because a recycled view may still show the header
                // from an earlier row.
                viewHolder.Datedate.setVisibility(View.GONE);
            }
        }
        if(actlist.get(position).getType()==1){
            Drawable drawable= context.getResources().getDrawable(R.drawable.my_organization_icon_nor);
            // setCompoundDrawables draws nothing unless bounds are set, so the drawable is sized
            // to its minimum width and height.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            // The icon goes to the right of the title; the other three sides are cleared.
            viewHolder.titleText.setCompoundDrawables(null, null, drawable, null);
        }else{
            Drawable drawable= context.getResources().getDrawable(R.drawable.my_personal_icon_nor);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.titleText.setCompoundDrawables(null, null, drawable, null);
        }
        viewHolder.dateText.setText(actlist.get(position).getTimeStr());
        viewHolder.titleText.setText(actlist.get(position).getName());
        viewHolder.addressText.setText(actlist.get(position).getDescription());
        // Example: 3 joined of 10 gives "人数3/10".
        viewHolder.countText.setText("人数"+actlist.get(position).getSumJoiners()+"/"+actlist.get(position).getMaxJoiners());
        // Example: a fee of 50 gives "￥50/人".
        viewHolder.priceText.setText("￥"+actlist.get(position).getFee()+"/人");
        return covertView;
    }

    /**
     * Replaces the whole list and rebinds every visible row.
     */
    public void notify(List<Actlist> list){
        actlist=list;
        notifyDataSetChanged();
    }

    class ViewHolder{
        private TextView dateText;
        private TextView titleText;
        private TextView addressText;
        private TextView countText;
        private TextView priceText;
        private TextView activePageDateText;
        private TextView activePageWeekText;
        private LinearLayout Datedate;
    }
}
