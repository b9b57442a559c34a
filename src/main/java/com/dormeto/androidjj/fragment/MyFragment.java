/*
 * Builds the user's profile tab: a round avatar loaded from the stored picKey, a link to the news
 * screen, and a radio group that swaps the content of one child container between three lists.
 * initView runs from onCreateView; it loads the avatar, shows the first list and wires the
 * listeners. setUserVisibleHint reloads the avatar each time the tab is shown, so a changed picKey
 * takes effect. The avatar view is tagged with its URL plus tab_icon, so an image that loads later
 * can find it again.
 */
package com.dormeto.androidjj.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.activity.MainActivity;
import com.dormeto.androidjj.activity.NewsActivity;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;
import com.dormeto.androidjj.widget.CircleImageDrawable;

import java.util.ArrayList;

public class MyFragment extends Fragment implements View.OnClickListener{
	private ImageView my_tab_icon;
	private LinearLayout my_tab_left_fragment;
	private RadioGroup my_tab;
	private FragmentManager fm;
	private TextView top_back ;
	private TextView top_content ;
	private TextView top_share ;
	private TextView news ;
	private View view;
	/**
	 * onAttach replaces this with the hosting activity, so the constructor argument counts only
	 * until attachment.
	 */
	private Context context ;
	/**
	 * Public no-argument constructor used when Android recreates the fragment.
	 */
	public MyFragment(){
	}
	public MyFragment(Context context){
		this.context = context ;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity ;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MainActivity)getActivity()).closeDrawerLayout();
		 ((MainActivity)getActivity()).setIsFirstStute();
		 view=inflater.inflate(R.layout.fragment_my_activity, container, false);
		initView();
		return view;
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser){
			// Reads picKey again, so a key saved after initView yields a new URL.
			String url="https://api.example/image/get/"+AppConfig.prefs.getString("picKey", "");
			my_tab_icon.setTag(url+"tab_icon");
			Drawable imgs = AsyncImageLoaderLocal.getInstance().loadDrawable2(url,"tab_icon",new AsyncImageLoaderLocal.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl,String position) {
							// Finds the view by tag rather than through my_tab_icon, so the image
							// is drawn only where the tag still matches the requested URL.
							ImageView imageView =(ImageView) view.findViewWithTag(imageUrl+position);
							if(imageDrawable !=null && imageView!=null){
								// The drawable is cast to BitmapDrawable to get the bitmap that
								// CircleImageDrawable draws as a circle.
								BitmapDrawable bt = (BitmapDrawable) imageDrawable;
								Bitmap bit=bt.getBitmap();
								imageView.setImageDrawable(new CircleImageDrawable(bit));
							}
						}
					});
			// A non-null return is drawn at once; otherwise only the callback can set the image.
			if (imgs != null) {
				BitmapDrawable bt = (BitmapDrawable) imgs;
				Bitmap bit=bt.getBitmap();
				my_tab_icon.setImageDrawable(new CircleImageDrawable(bit));
			}
		}
	}
	/**
	 * 控件初始化
	 */
	private void initView(){
		my_tab_icon = (ImageView) view.findViewById(R.id.my_tab_icon);
		String url="https://api.example/image/get/"+AppConfig.prefs.getString("picKey", "");
		my_tab_icon.setTag(url+"tab_icon");
		Drawable imgs = AsyncImageLoaderLocal.getInstance().loadDrawable2(url,"tab_icon",new AsyncImageLoaderLocal.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl,String position) {
						ImageView imageView =(ImageView) view.findViewWithTag(imageUrl+position);
						if(imageDrawable !=null && imageView!=null){
							BitmapDrawable bt = (BitmapDrawable) imageDrawable;
							Bitmap bit=bt.getBitmap();
							imageView.setImageDrawable(new CircleImageDrawable(bit));
						}
					}
				});
		if (imgs != null) {
			BitmapDrawable bt = (BitmapDrawable) imgs;
			Bitmap bit=bt.getBitmap();
			my_tab_icon.setImageDrawable(new CircleImageDrawable(bit));
		}
		// A one-item list, so the image browser opens at index 0 on the avatar.
		final ArrayList<String> urls =new ArrayList<String>();
		urls.add(url);
		my_tab_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FunctionUtils.imageBrower(getActivity(), 0, urls);
			}
		});
		news = (TextView) view.findViewById(R.id.news);
		news.setOnClickListener(this);
		// The child fragment manager makes the swapped lists belong to this fragment.
		fm = getChildFragmentManager();
		// Shows FragmentMytabLeft with 1 before any radio button is checked.
		FragmentMytabLeft tableft =new FragmentMytabLeft(context,1);
		fm.beginTransaction().replace(R.id.my_tab_left_fragment, tableft).commit();
		my_tab_left_fragment = (LinearLayout)view.findViewById(R.id.my_tab_left_fragment);
		my_tab = (RadioGroup) view.findViewById(R.id.my_tab);
		my_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each checked button replaces the container's fragment: left gives
				// FragmentMytabLeft with 1, centre gives it with 2, right gives
				// FragmentMytabRight.
				switch (checkedId) {
				case R.id.my_tab_left:
					FragmentMytabLeft tableft =new FragmentMytabLeft(context,1);
					fm.beginTransaction().replace(R.id.my_tab_left_fragment, tableft).commit();
					break;
				case R.id.my_tab_centre:
					FragmentMytabLeft tabcentre =new FragmentMytabLeft(context,2);
					fm.beginTransaction().replace(R.id.my_tab_left_fragment, tabcentre).commit();
					break;
				case R.id.my_tab_right:
					FragmentMytabRight tabcontre =new FragmentMytabRight(context);
					fm.beginTransaction().replace(R.id.my_tab_left_fragment, tabcontre).commit();
					break;
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		// Only the news view has an action here; other ids do nothing.
		switch (v.getId()) {
		case R.id.news:
			startActivity(new Intent(context,NewsActivity.class));
			break;

		default:
			break;
		}

	}
}
