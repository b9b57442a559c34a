package com.dormeto.androidjj.Interface;

public class Interface {
	public interface AppChooseDialogCallbackListener {
		void callBack(int position);
	}

	public interface FragmentLaunchCallBackListener {
		void rightCallBack();

		void leftCallBack();
	}
}
