package com.dormeto.androidjj.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.activity.MainActivity;
import com.dormeto.androidjj.model.InterestParameterchildren;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the children of one interest category as a list of check boxes. Checking a box marks the
 * child's status, keeps its id in a local map and reports the id to the hosting MainActivity. A
 * check is rejected and undone while MainActivity has search text. The context passed in must be
 * that MainActivity, because the listener casts it.
 */
public class PullListViewScondAdapter extends BaseAdapter {
	
	private Context context;
	
	private LayoutInflater inflater;
	
	private ArrayList<InterestParameterchildren> list = new ArrayList<InterestParameterchildren>();
	
	/**
	 * Child ids are stored as both key and value, so the map works as a set of the checked ids.
	 */
	private HashMap<Object, Object> interestKeyWord;
	
	public PullListViewScondAdapter(Context context, ArrayList<InterestParameterchildren> list) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Copies the items, so later changes to the caller's list don't affect this adapter.
		if (!list.isEmpty()) {
			this.list.addAll(list);
		}
		interestKeyWord = new HashMap<Object, Object>();
	}
	
	public void clear(){
		if (!list.isEmpty()) {
			list.clear();
			this.notifyDataSetChanged();
		}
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
	public View getView(int position, View view, ViewGroup parent) {
		
		final InterestParameterchildren children = list.get(position);
		ViewHolder viewHolder;
		if (view == null) {
			view = inflater.inflate(R.layout.pull_scond_list_check, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.pull_scond_list_check);
			view.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// The old listener is removed before setChecked. Otherwise binding a recycled row would
		// fire the previous child's listener and toggle that child's status.
		viewHolder.checkBox.setOnCheckedChangeListener(null);
		viewHolder.checkBox.setChecked(children.isStatus());
		if (children.isStatus()) {
			viewHolder.checkBox.setTextColor(context.getResources().getColor(R.color.pull_list_press));
		} else {
			viewHolder.checkBox.setTextColor(Color.WHITE);
		}
		viewHolder.checkBox.setText(children.getName()); 
		
		// A final copy so the anonymous listener can change the text colour of this row.
		final ViewHolder holder = viewHolder;
		
		viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// A non-empty search box blocks interest filtering. The toast asks the user to
				// clear it first. The box is flipped back with this listener detached, so the undo
				// does not run this method again, and the listener is then put back.
				if (!((MainActivity)context).getSearchText().isEmpty()) {
					Toast.makeText(context, "请先清空关键字！", Toast.LENGTH_SHORT).show();
					buttonView.setOnCheckedChangeListener(null);
					buttonView.setChecked(!isChecked);
					buttonView.setOnCheckedChangeListener(this);
					return;
				}
				
				int childrenId = children.getId();
				
				((MainActivity)context).setSearchTextFocusable(false);
				
				if (isChecked) {
					holder.checkBox.setTextColor(context.getResources().getColor(R.color.pull_list_press));
					interestKeyWord.put(childrenId, childrenId);
					// Writes the choice into the model, so when the row is rebound, setChecked in
					// getView shows the right state.
					children.setStatus(true);
					((MainActivity)context).putOrRemoveInterestKey(childrenId,true);
				}else {
					holder.checkBox.setTextColor(Color.WHITE);
					interestKeyWord.remove(childrenId);
					children.setStatus(false);
					((MainActivity)context).putOrRemoveInterestKey(childrenId,false);
				}
			}
		});
		
		return view;
	}
	
	/**
	 * Returns the live map, not a copy, so callers see later changes.
	 */
	public HashMap<Object, Object> getInterestKeyWord(){
		return interestKeyWord;
	}
	
	
	public class ViewHolder{
		CheckBox checkBox;
	}

}
