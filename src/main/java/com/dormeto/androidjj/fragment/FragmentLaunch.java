/*
 * Hosts two child tabs in one container, R.id.launch_fragment, through the child fragment manager.
 * The left tab loads first, and a radio group swaps between the two tabs. Activity results for
 * request codes 10001 and 20002 are passed on to whichever tab the manager can find by tag. Both
 * tabs share one callback listener, so either tab can ask this fragment to switch to the other
 * one.
 */
package com.dormeto.androidjj.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dormeto.androidjj.Interface.Interface;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.activity.MainActivity;
import com.dormeto.androidjj.common.Logger;

/**
 * 发起界面，包含左右两个标签页
 *
 */
public class FragmentLaunch extends Fragment {

    /**
     * Each tab is created once per initView and reused by every replace, so the instance keeps its
     * fields while its view is rebuilt each time it is shown again.
     */
    FragmentLaunchTabLeft fragmentLaunchTabLeft;
    FragmentLaunchTabRight fragmentLaunchTabRight;
    private RadioGroup launch_tab;
    private RadioButton launchTabLeft;
    private RadioButton launchTabRight;

    private View view;
    /**
     * Child manager whose tags "launchTabLeft" and "launchTabRight" are the only way
     * onActivityResult finds the tabs.
     */
    private FragmentManager fm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).closeDrawerLayout();
        ((MainActivity) getActivity()).setIsFirstStute();
        view = inflater.inflate(R.layout.launch_activity, container, false);
        initView();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are dropped here.
        if (requestCode == 10001 || requestCode == 20002) {
            // Replace without a back stack removes the other tab, so usually only the tab on
            // screen is found and gets the result.
            Fragment leftFrament = fm.findFragmentByTag("launchTabLeft");
            if (leftFrament != null) {
                leftFrament.onActivityResult(requestCode, resultCode, data);
            }
            Fragment rightFragment = fm.findFragmentByTag("launchTabRight");
            if (rightFragment != null) {
                rightFragment.onActivityResult(requestCode, resultCode, data);
            }
            Logger.getInstance().e("lauch", requestCode + "  ");
        }
    }

    private void initView() {
        fm = getChildFragmentManager();
        // 创建两个Fragment
        fragmentLaunchTabLeft = new FragmentLaunchTabLeft();
        // Sharing one listener lets each tab request a switch back through this fragment.
        fragmentLaunchTabLeft.setListener(listener);
        fragmentLaunchTabRight = new FragmentLaunchTabRight();
        fragmentLaunchTabRight.setListener(listener);
        // 首先默认加载左边Fragment

        fm.beginTransaction().replace(R.id.launch_fragment, fragmentLaunchTabLeft, "launchTabLeft").commit();

        launch_tab = (RadioGroup) view.findViewById(R.id.launch_tab);
        launchTabLeft = (RadioButton) view.findViewById(R.id.launch_tab_left);
        launchTabRight = (RadioButton) view.findViewById(R.id.launch_tab_right);

        // 单击时进行替换
        launch_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each case replaces the same stored instance, so a tab's plain fields survive
                // switching away and back.
                switch (checkedId) {
                    case R.id.launch_tab_left:
                        fm.beginTransaction().replace(R.id.launch_fragment, fragmentLaunchTabLeft, "launchTabLeft")
                                .commit();
                        break;
                    case R.id.launch_tab_right:
                        fm.beginTransaction().replace(R.id.launch_fragment, fragmentLaunchTabRight, "launchTabRight")
                                .commit();

                        break;
                }
            }
        });

    }

    /**
     * Switches in code carry a flag telling the target tab it was entered through the other tab.
     * Checking the radio button keeps the group in sync, and it also fires onCheckedChanged, which
     * replaces with the same tab once more.
     */
    Interface.FragmentLaunchCallBackListener listener = new Interface.FragmentLaunchCallBackListener() {

        @Override
        public void rightCallBack() {
            fm.beginTransaction().replace(R.id.launch_fragment, fragmentLaunchTabLeft, "launchTabLeft").commit();
            // Marks the left tab as entered through the right tab's callback.
            fragmentLaunchTabLeft.setRightIn(true);
            launchTabLeft.setChecked(true);
        }

        @Override
        public void leftCallBack() {
            fm.beginTransaction().replace(R.id.launch_fragment, fragmentLaunchTabRight, "launchTabRight").commit();
            // Tells the right tab it came from the left, so after a successful creation it calls
            // rightCallBack to return.
            fragmentLaunchTabRight.setLeftIn(true);
            launchTabRight.setChecked(true);

        }
    };
}
