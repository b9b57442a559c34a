/*
 * Loads interest categories from the server, shows each as a list row of checkable child tags, and
 * keeps a header strip of the chosen tags plus a second header of search matches. onCreate posts
 * the request, and the reply's handler parses it through jsonData into iParameters and attaches
 * interestAdapter. Selection state lives in two places kept in step: each child's status flag and
 * the headlist of chosen children. The row listeners and the search-result listeners both update
 * these, then redraw the header through updateHead. The top-right button joins the chosen ids and
 * either returns them to the caller (tag 2 or 10) or opens RegisterActivity.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.InterestParameter;
import com.dormeto.androidjj.model.InterestParameterchildren;
import com.dormeto.androidjj.widget.ViewGroupLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择感兴趣activity
 * 
 */
public class ChooseInterestActivity extends Activity {
	/**
	 * title
	 */
	private TextView top_content, top_back, top_share;
	/**
	 * 我感兴趣的
	 */
	private ViewGroupLabel interest_head_label, interest_search_label;
	/**
	 * 搜索
	 */
	private EditText search;
	/**
	 * 搜索框
	 */
	private PopupWindow pop;
	/**
	 * 兴趣列表
	 */
	private ListView interest_list;
	/**
	 * Stays empty until jsonData replaces it with the parsed reply, so getCount and search see
	 * nothing before then.
	 */
	private List<InterestParameter> iParameters = new ArrayList<InterestParameter>();
	private LayoutInflater inflater;
	/**
	 * adapter
	 */
	private interestAdapter adapet;
	/**
	 * Read from the "tag" extra (default 0); values 2 and 10 also serve as the maximum number of
	 * interests that may be selected.
	 */
	private int tag;
	/**
	 * 头部集合
	 */
	private List<InterestParameterchildren> headlist = new ArrayList<InterestParameterchildren>();
	/**
	 * 兴趣id
	 */
	private String id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_interest_activity);
		((AppApplication) getApplication()).activities.add(this);
		// Read before initTop and initView because both branch on tag.
		tag = getIntent().getIntExtra("tag", 0);
		((AppApplication) getApplication()).addActivity(this);
		initTop();
		// The reply's handler uses interest_list and inflater, which initView sets just after this
		// call.
		getData();
		initView();
		FunctionUtils.showLoadingDialog(this);
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		inflater = LayoutInflater.from(this);
		interest_list = (ListView) findViewById(R.id.interest_list);
		// The header is added to the list before jsonData sets the adapter, so it is always the
		// first header and getHeaderViewsCount starts at 1.
		View headView = inflater.inflate(R.layout.choose_interest_head, null);
		interest_head_label = (ViewGroupLabel) headView
				.findViewById(R.id.interest_head_label);
		TextView interestTxtHint = (TextView) headView
				.findViewById(R.id.interestTxtHint);
		if (tag == 2) {
			interestTxtHint.setText(getResources().getString(
					R.string.aready_interest));
		}
		interest_list.addHeaderView(headView);
		search = (EditText) findViewById(R.id.search);
		search.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 of getCompoundDrawables is the right-hand drawable (left, top, right,
				// bottom); with no clear icon the touch is ignored.
				Drawable drawable = search.getCompoundDrawables()[2];
				if (drawable == null) {
					return false;
				}

				if (event.getAction() != MotionEvent.ACTION_UP)
					return false;

				// 点击右侧清除图标时清空搜索框
				if (event.getX() < search.getWidth()
						&& event.getX() > (search.getWidth() - drawable
								.getIntrinsicWidth())) {
					search.setText("");
				}

				// Returning false lets the EditText still handle the touch itself (focus, cursor).
				return false;
			}
		});
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
				}
				// Every editor action is reported as handled, not only the search action.
				return true;
			}
		});
		// Inflated once and reused, so it can be added to and removed from the list as the second
		// header repeatedly.
		final View grabbleView = inflater.inflate(R.layout.stumble_upon, null);
		interest_search_label = (ViewGroupLabel) grabbleView
				.findViewById(R.id.interest_search_label);
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// search() reads iParameters, which stays empty until jsonData has parsed the
				// server reply.
				search();
				// An empty query removes the search header; otherwise it is added only while the
				// interest header is the sole header, so typing "a" then "ab" adds it once (count
				// 1 to 2) and the second call skips.
				if (search.getText().toString().equals("")) {
					interest_list.removeHeaderView(grabbleView);
				} else {
					if (interest_list.getHeaderViewsCount() == 1) {
						interest_list.addHeaderView(grabbleView);
					}
				}
			}
		});

	}

	/**
	 * 搜索
	 */
	protected void search() {
		// Results are rebuilt from scratch on every call, so stale matches from a previous query
		// never remain.
		interest_search_label.removeAllViews();
		String Sh = search.getText().toString();
		if (!Sh.equals("")) {
			for (int i = 0; i < iParameters.size(); i++) {
				final int ii = i;
				List<InterestParameterchildren> childlist = iParameters.get(i)
						.getChildren();
				for (int j = 0; j < childlist.size(); j++) {
					String childname = childlist.get(j).getName();
					// Plain case-sensitive substring match; a query matching children in several
					// categories yields one checkbox per match.
					if (childname.contains(Sh)) {
						View itemview = inflater.inflate(
								R.layout.choose_interest_item1, null);
						CheckBox tab_checkbox = (CheckBox) itemview
								.findViewById(R.id.tab_checkbox);
						tab_checkbox
								.setText(iParameters.get(i).getChildren()
										.get(j).getName());
						tab_checkbox.setChecked(iParameters.get(i)
								.getChildren().get(j).isStatus());
						interest_search_label.addView(itemview,
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						// ii and pos are captured so the listener updates the same child object in
						// iParameters that the checkbox was built from.
						final int pos = j;
						tab_checkbox
								.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										if (isChecked) {
											Log.e("选中",
													buttonView.getText()
															.toString());
											// With tag 2 and two already chosen, a third check is
											// undone and a toast shown; setChecked(false)
											// re-enters this listener with isChecked false, which
											// clears the child's status and redraws before this
											// call returns.
											if (tag == 2 || tag == 10) {
												if (headlist.size() >= tag) {
													buttonView
															.setChecked(false);
													Toast.makeText(
															getApplicationContext(),
															"最多关联" + tag + "个兴趣",
															Toast.LENGTH_SHORT)
															.show();
													return;
												}
											}
											headlist.add(iParameters.get(ii)
													.getChildren().get(pos));
										} else {
											Log.e("取消", buttonView.getText()
													.toString());
											// Entries are matched by name, not id, and j-- keeps
											// the index on the element that slid into the removed
											// slot, so every entry with that name is removed.
											for (int j = 0; j < headlist.size(); j++) {
												if (headlist
														.get(j)
														.getName()
														.equals(buttonView
																.getText()
																.toString())) {
													headlist.remove(j--);
												}
											}
										}
										// The status flag is what getView and search read to
										// restore the checked state when they rebuild checkboxes.
										iParameters.get(ii).getChildren()
												.get(pos).setStatus(isChecked);
										Log.e("头部", headlist.toString());
										// notifyDataSetChanged makes getView rebuild the rows so
										// their checkboxes reflect the change made from the search
										// results.
										adapet.updateHead();
										adapet.notifyDataSetChanged();
									}
								});
					}
				}
			}
		}
	}

	/**
	 * 初始化top
	 */
	private void initTop() {
		top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText("选择兴趣");
		top_content.setTextSize(20);
		top_back = (TextView) findViewById(R.id.top_back);
		top_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		top_share = (TextView) findViewById(R.id.top_share);
		// tag 0 is the registration flow, hence "next"; any other tag confirms the choice.
		if (tag == 0) {
			top_share.setText("下一步");
		} else {
			top_share.setText("确定");
		}
		top_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Chosen ids and names are joined with commas and the trailing comma cut off, e.g.
				// ids 3 and 7 give "3,7"; the cut is only reached when headlist is non-empty, so
				// the string is never empty there.
				if (headlist.size() != 0) {
					String name = "";
					id = "";
					for (int i = 0; i < headlist.size(); i++) {
						id += headlist.get(i).getId() + ",";
						name += headlist.get(i).getName() + ",";
					}
					id = id.substring(0, id.length() - 1);
					// For tags 2 and 10 the ids and names ride back on the launching intent with
					// result code 10001 and the screen closes; otherwise RegisterActivity is
					// started with the ids and this screen stays on the back stack.
					if (tag == 2 || tag == 10) {
						getIntent().putExtra("id", id);
						getIntent().putExtra("name",
								name.substring(0, name.length() - 1));
						setResult(10001, getIntent());
						finish();
					} else {
						Intent intent = new Intent(ChooseInterestActivity.this,
								RegisterActivity.class);
						intent.putExtra("id", id);
						startActivity(intent);
					}
				} else {
					Toast.makeText(ChooseInterestActivity.this, "请选择兴趣",
							Toast.LENGTH_LONG).show();
				}

			}
		});
		top_share.setTextColor(getResources().getColor(R.color.b));
		top_share.setBackgroundColor(Color.parseColor("#F2F2F4"));
		top_share.setTextSize(14);
	}

	private void getData() {
		// 实例化参数集合
		Map<Object, Object> op = new HashMap<Object, Object>();

		// 异步方法联网返回数据
		new AsyncHttpConnection()
				.post("https://api.example/api/user/interests",
						HttpMethod.getParams(this, op),
						new AsyncHttpConnection.CallbackListener() {
							@Override
							public void callBack(String result) {
								Logger.getInstance().e("result", result);
								// A null result counts as a network failure; a reply without
								// "status" throws JSONException and shows the same toast, and the
								// loading dialog is dismissed after every branch.
								if (result != null) {
									JSONObject obj;
									try {
										obj = new JSONObject(result);
										if (obj.getString("status").equals(
												"success")) {
											JSONArray data = obj
													.getJSONArray("data");
											jsonData(data);
										} else {
											String msg = obj
													.getString("message");
											Toast.makeText(
													getApplicationContext(),
													msg, Toast.LENGTH_SHORT)
													.show();
											Logger.getInstance().e(
													"login error", msg);
										}
									} catch (JSONException e) {
										Toast.makeText(
												getApplicationContext(),
												"网络异常", Toast.LENGTH_SHORT)
												.show();
										e.printStackTrace();
									}
								} else {
									Toast.makeText(getApplicationContext(),
											"网络异常", Toast.LENGTH_SHORT).show();
								}
								FunctionUtils.dissmisLoadingDialog();
							}
						});
	}

	/**
	 * json解析
	 * 
	 * @param data
	 */
	protected void jsonData(JSONArray data) {
		// Missing fields fall back to 0 or an empty string through the opt getters; headlist is
		// not touched, so earlier selections survive a new reply.
		iParameters = new ArrayList<InterestParameter>();
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject parm = data.optJSONObject(i);
				int id = parm.optInt("id");
				String name = parm.optString("name");
				int level = parm.optInt("level");
				int parentId = parm.optInt("parentId");
				String picKey = parm.optString("picKey");
				int ordinal = parm.optInt("ordinal");
				List<InterestParameterchildren> childrenlist = new ArrayList<InterestParameterchildren>();
				JSONArray children = parm.optJSONArray("children");
				childrenlist = jsonChildren(children);
				InterestParameter inpa = new InterestParameter(id, name, level,
						parentId, picKey, ordinal, childrenlist);
				iParameters.add(inpa);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// A fresh adapter is attached per reply, which redraws the list from the new iParameters.
		adapet = new interestAdapter();
		interest_list.setAdapter(adapet);
	}

	private List<InterestParameterchildren> jsonChildren(JSONArray children)
			throws JSONException {
		List<InterestParameterchildren> childrenlist = new ArrayList<InterestParameterchildren>();
		// Children carry the same fields as their parent except the nested children list.
		for (int i = 0; i < children.length(); i++) {
			JSONObject parm = children.optJSONObject(i);
			int id = parm.optInt("id");
			String name = parm.optString("name");
			int level = parm.optInt("level");
			int parentId = parm.optInt("parentId");
			String picKey = parm.optString("picKey");
			int ordinal = parm.optInt("ordinal");
			InterestParameterchildren ipc = new InterestParameterchildren(id,
					name, level, parentId, picKey, ordinal);
			childrenlist.add(ipc);
		}

		return childrenlist;

	}

	/*
	 * 列表适配器
	 */
	class interestAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Only top-level categories are counted; the header views are handled by the ListView
			// itself.
			return iParameters.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			HoldView holdView;
			// The label container and image are cached on the recycled view; nameTextview is
			// looked up again on each call.
			if (convertView == null) {
				holdView = new HoldView();
				convertView = inflater.inflate(R.layout.choose_interest_content,
						null);
				holdView.interest_label = (ViewGroupLabel) convertView
						.findViewById(R.id.interest_label);
				holdView.interest_tubiaol = (ImageView) convertView
						.findViewById(R.id.interest_tubiao);
				convertView.setTag(holdView);
			} else {
				holdView = (HoldView) convertView.getTag();
			}
			String url = "https://api.example/image/get/"
					+ iParameters.get(position).getPicKey();
			// The image view is tagged with url plus position so the async callback only updates a
			// view still showing this row, e.g. position 3 tags it url + "3"; if the view was
			// recycled for another row, findViewWithTag returns null and the image is dropped.
			holdView.interest_tubiaol.setTag(url + position);
			Drawable imgs = AsyncImageLoaderLocal.getInstance().loadDrawable2(
					url, position + "", new AsyncImageLoaderLocal.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl, String position) {
							ImageView imageView = (ImageView) interest_list
									.findViewWithTag(imageUrl + position);
							if (imageDrawable != null && imageView != null) {
								imageView.setImageDrawable(imageDrawable);
							}

						}
					});
			// A non-null drawable returned directly is shown at once without waiting for the
			// callback.
			if (imgs != null) {
				holdView.interest_tubiaol.setImageDrawable(imgs);
			}

			TextView nameTextview = (TextView) convertView
					.findViewById(R.id.nameTextview);
			nameTextview.setText(iParameters.get(position).getName());
			// Child checkboxes are rebuilt for each bind; setChecked runs before the listener is
			// attached, so restoring the saved state does not count as a user change.
			holdView.interest_label.removeAllViews();
			for (int i = 0; i < iParameters.get(position).getChildren().size(); i++) {
				View itemview = inflater.inflate(
						R.layout.choose_interest_item1, null);
				CheckBox tab_checkbox = (CheckBox) itemview
						.findViewById(R.id.tab_checkbox);
				tab_checkbox.setText(iParameters.get(position).getChildren()
						.get(i).getName());
				tab_checkbox.setChecked(iParameters.get(position).getChildren()
						.get(i).isStatus());
				holdView.interest_label.addView(itemview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				final int pos = i;

				tab_checkbox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									Log.e("选中", buttonView.getText().toString());
									if (tag == 2 || tag == 10) {
										if (headlist.size() >= tag) {
											buttonView.setChecked(false);
											Toast.makeText(
													getApplicationContext(),
													"最多关联" + tag + "个兴趣",
													Toast.LENGTH_SHORT).show();
											return;
										}
									}
									headlist.add(iParameters.get(position)
											.getChildren().get(pos));
								} else {
									Log.e("取消", buttonView.getText().toString());
									for (int j = 0; j < headlist.size(); j++) {
										if (headlist.get(j).getName()
												.equals(buttonView.getText().toString())) {
											headlist.remove(j--);
										}
									}
								}
								iParameters.get(position).getChildren()
										.get(pos).setStatus(isChecked);
								Log.e("头部", headlist.toString());
								// The row's own checkbox already shows the new state, so only the
								// header and the search results are refreshed.
								updateHead();
								search();
							}
						});
			}
			return convertView;
		}

		/**
		 * Rebuilds the header chips from headlist in its current order, one chip per entry.
		 */
		public void updateHead() {
			interest_head_label.removeAllViews();
			for (int i = 0; i < headlist.size(); i++) {
				View itemview = inflater.inflate(R.layout.choose_interest_item0,
						null);
				CheckBox cbBox = (CheckBox) itemview
						.findViewById(R.id.interest_checbox);
				cbBox.setText(headlist.get(i).getName());
				interest_head_label.addView(itemview, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				final int pos = i;
				cbBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A header chip is matched to children by id across all categories, so its
						// checkbox is cleared wherever it appears before the entry is dropped.
						for (int j = 0; j < iParameters.size(); j++) {
							for (int k = 0; k < iParameters.get(j).getChildren()
									.size(); k++) {
								if (iParameters.get(j).getChildren().get(k)
										.getId() == headlist.get(pos).getId()) {
									iParameters.get(j).getChildren().get(k)
											.setStatus(false);
									notifyDataSetChanged();
								}
							}
						}
						// Removing by the index captured at build time holds because updateHead
						// rebuilds every chip right after, giving the remaining chips fresh
						// indices.
						headlist.remove(pos);
						updateHead();
					}
				});
			}
		}

		/**
		 * Holds the per-row views found once when a row view is first inflated.
		 */
		class HoldView {
			ViewGroupLabel interest_label;
			ImageView interest_tubiaol;
			CheckBox tab_checkbox;
		}
	}

}
