/*
 * Shows a fixed list of ten entries and, on request, unfolds a details panel out of a given list
 * row using UnfoldableView. onCreateView builds the list, hides the details panel and wires a
 * folding listener that switches the touch interceptor and panel visibility as the animation moves
 * through its stages. openDetails fills the panel image and starts the unfold, and onBackPressed
 * folds an open panel back before allowing the fragment to end. The four view fields are assigned
 * in onCreateView, so openDetails depends on that having run first.
 */
package com.dormeto.androidjj.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.azcltd.fluffycommons.utils.Views;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.adapter.OrganizationAdapter;
import com.dormeto.androidjj.model.OrganizationParam;
import com.dormeto.androidjj.widget.foldablelayout.library.UnfoldableView;

import java.util.ArrayList;

public class OrganizationFragment extends Fragment {
	private ListView mListView;
	private View mListTouchInterceptor;
	private View mDetailsLayout;
	private UnfoldableView mUnfoldableView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(
				R.layout.fragment_organization, null);
		mListView = (ListView) contentView.findViewById(R.id.list_view);
		// Each entry's logo field holds a drawable resource id written as a decimal string, with
		// the five face drawables cycling twice over ids 0 to 9; openDetails parses it back with
		// Integer.parseInt, so the field must stay numeric.
		ArrayList<OrganizationParam> organizationList = new ArrayList<OrganizationParam>();
		//创建列表页。进入的时候展示的
		organizationList.add(new OrganizationParam(0, R.drawable.fv_face1+"", "", "", "", "", ""));
		organizationList.add(new OrganizationParam(1, R.drawable.fv_face+"", "", "", "", "", ""));
		organizationList.add(new OrganizationParam(2, R.drawable.fv_face2+"", "", "", "", "", ""));
		organizationList.add(new OrganizationParam(3, R.drawable.fv_face3+"", "", "", "", "", ""));
		organizationList.add(new OrganizationParam(4, R.drawable.fv_face4+"", "", "", "", "", ""));
		organizationList.add(new OrganizationParam(5, R.drawable.fv_face1+"", "", "", "", "", ""));
		organizationList.add(new OrganizationParam(6, R.drawable.fv_face+"", "", "", "", "", ""));
		organizationList.add(new OrganizationParam(7, R.drawable.fv_face2+"", "", "", "", "", ""));
		organizationList.add(new OrganizationParam(8, R.drawable.fv_face3+"", "", "", "", "", ""));
		organizationList.add(new OrganizationParam(9, R.drawable.fv_face4+"", "", "", "", "", ""));
		OrganizationAdapter OrganizationAdapter = new OrganizationAdapter(getActivity(), this, organizationList);
		mListView.setAdapter(OrganizationAdapter);

		mListTouchInterceptor = contentView.findViewById(R.id.touch_interceptor_view);
		// The interceptor starts non-clickable so list rows get taps while nothing is open; the
		// folding callbacks make it clickable only while an animation runs, so touches on the list
		// beneath are absorbed mid-animation.
		mListTouchInterceptor.setClickable(false);

		mDetailsLayout = contentView.findViewById(R.id.details_layout);
		// The panel stays hidden until unfolding begins and is hidden again once folding back has
		// finished.
		mDetailsLayout.setVisibility(View.INVISIBLE);

		mUnfoldableView = (UnfoldableView) contentView.findViewById(R.id.unfoldable_view);

		mUnfoldableView.setOnFoldingListener(new UnfoldableView.SimpleFoldingListener() {
			@Override
			public void onUnfolding(UnfoldableView unfoldableView) {
				mListTouchInterceptor.setClickable(true);
				mDetailsLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onUnfolded(UnfoldableView unfoldableView) {
				// Fully unfolded, the interceptor is released again even though the panel stays
				// visible.
				mListTouchInterceptor.setClickable(false);
			}

			@Override
			public void onFoldingBack(UnfoldableView unfoldableView) {
				mListTouchInterceptor.setClickable(true);
			}

			@Override
			public void onFoldedBack(UnfoldableView unfoldableView) {
				mListTouchInterceptor.setClickable(false);
				mDetailsLayout.setVisibility(View.INVISIBLE);
			}
		});

		return contentView;
	}

	/**
	 * @return true 结束碎片。
	 */
	public boolean onBackPressed() {
		// When the panel is open or still opening, a fold-back is started and false is returned,
		// so the caller should not close the fragment yet; the null check covers a call before
		// onCreateView.
		if (mUnfoldableView != null && (mUnfoldableView.isUnfolded() || mUnfoldableView.isUnfolding())) {
			mUnfoldableView.foldBack();
			return false;
		} else {
			return true;
		}
	}

	public void openDetails(View coverView, OrganizationParam organization) {
		ImageView detailsImage = Views.find(mDetailsLayout, R.id.details_image);
		TextView detailsTitle = Views.find(mDetailsLayout, R.id.details_title);
		TextView detailsDescription = Views.find(mDetailsLayout, R.id.details_text);

		// The logo string is the resource id as text, e.g. the string form of R.drawable.fv_face
		// parsed back to the same int; a non-numeric logo throws NumberFormatException.
		detailsImage.setBackgroundResource(Integer.parseInt(organization.getLogoUrl()	));
		// The image is set before unfolding so the panel shows the chosen entry's logo as it
		// opens.
		mUnfoldableView.unfold(coverView, mDetailsLayout);
	}


}
