/*
 * Shows the organizations of one list as two swipeable pages, recent and past, built by
 * OrganizationDetailAdapter. The adapter is in "JOIN" mode when position is 1 and in "CREATE" mode
 * otherwise. Tapping a header label moves the pager, and every page change restyles the headers,
 * so taps and swipes end in the same look. The selected label gets size 11, the dark colour and a
 * visible indicator; the other gets size 10 and the grey colour.
 */
package com.dormeto.androidjj.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.adapter.OrganizationDetailAdapter;
import com.dormeto.androidjj.adapter.OrganizationDetailactivityAdapter;

/**
 * 我的组织内 近期 / 过往
 *
 */
public class FragmentMytabLeft extends Fragment {
    private View view;
    private TextView near_term, Past;
    /**
     * Exactly one of the two indicators is visible, the one under the selected page's label.
     */
    private View near_termcolor, Pastcolor; // 近期 / 过往 下面的指示符
    private ViewPager viewpager;
    private Context context;
    private int position;
    private OrganizationDetailactivityAdapter activityAdapte;
    private ListView organlist;

    /**
     * Used when Android rebuilds the fragment; position then comes back from the saved arguments.
     */
    public FragmentMytabLeft() {
    }

    /**
     * Putting position into the arguments lets it survive that rebuild, which a plain field would
     * not.
     */
    public FragmentMytabLeft(Context context, int position) {
        this.context = context;
        this.position = position;
        Bundle args = new Bundle();
        args.putInt("position", position);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments holding position; getArguments() is null for a fragment created
        // without them, and this line then throws.
        position = getArguments().getInt("position");
        view = inflater.inflate(R.layout.fragment_mytab_left, container, false);
        initView();
        return view;
    }

    private void initView() {
        near_termcolor = view.findViewById(R.id.near_termcolor);
        Pastcolor = view.findViewById(R.id.Pastcolor);
        viewpager = (ViewPager) view.findViewById(R.id.viewpager);
        // Only 1 selects "JOIN"; 0 or any other value selects "CREATE".
        if (position == 1) {
            viewpager.setAdapter(new OrganizationDetailAdapter(getActivity(), "JOIN", ""));
        } else {
            viewpager.setAdapter(new OrganizationDetailAdapter(getActivity(), "CREATE", ""));
        }
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Reading the current item here gives the same styling whether the page changed by
                // swipe or by tap.
                changetTab();
            }
        });
        near_term = (TextView) view.findViewById(R.id.near_term);
        Past = (TextView) view.findViewById(R.id.Past);
        near_term.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Styles at once on tap. setCurrentItem(0) then fires onPageSelected only if the
                // page actually changes, which applies the same style again.
                Pastcolor.setVisibility(View.INVISIBLE);
                near_termcolor.setVisibility(View.VISIBLE);
                near_term.setTextSize(11);
                near_term.setTextColor(Color.parseColor("#09091a"));
                Past.setTextColor(Color.parseColor("#6b6b76"));
                Past.setTextSize(10);
                viewpager.setCurrentItem(0);
            }
        });
        Past.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Pastcolor.setVisibility(View.VISIBLE);
                near_termcolor.setVisibility(View.INVISIBLE);
                near_term.setTextSize(10);
                near_term.setTextColor(Color.parseColor("#6b6b76"));
                Past.setTextColor(Color.parseColor("#09091a"));
                Past.setTextSize(11);
                // Page 1 is the past list; the styling mirrors the recent label with the roles
                // swapped.
                viewpager.setCurrentItem(1);
            }
        });
    }

    /**
     * Restyles the headers from the pager's current item. Only pages 0 and 1 are handled, so any
     * other index leaves the headers as they were.
     */
    private void changetTab() {
        int currentPage = viewpager.getCurrentItem();
        switch (currentPage) {
            case 0:
                Pastcolor.setVisibility(View.INVISIBLE);
                near_termcolor.setVisibility(View.VISIBLE);
                near_term.setTextSize(11);
                near_term.setTextColor(Color.parseColor("#09091a"));
                Past.setTextColor(Color.parseColor("#6b6b76"));
                Past.setTextSize(10);
                break;
            case 1:
                Pastcolor.setVisibility(View.VISIBLE);
                near_termcolor.setVisibility(View.INVISIBLE);
                near_term.setTextSize(10);
                near_term.setTextColor(Color.parseColor("#6b6b76"));
                Past.setTextColor(Color.parseColor("#09091a"));
                Past.setTextSize(11);
                break;
        }
    }
}
