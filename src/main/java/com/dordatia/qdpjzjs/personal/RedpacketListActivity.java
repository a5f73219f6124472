/*
 * Lists the user's red packets in three tabs (unused by default, used and expired), loaded page by
 * page. Choosing a tab sets redpacketState, slides the cursor, clears the list and reloads from
 * the first page. The footer's load-more view requests the next page. Every load builds its URL
 * from the state and page fields and replaces asyncNetRequest. Its callback appends rows only if
 * it is still the latest request. The footer switches between load and loading states and is
 * removed once a short page arrives.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.adapter.RedpacketListAdapter;
import com.dordatia.qdpjzjs.common.entity.Redpacket;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.AnimationHandler;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.common.util.JsonParser;
import com.dordatia.qdpjzjs.index.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心-红包页面<br>
 */
public class RedpacketListActivity extends Activity {
	/**
	 * Sent as the state query value.
	 */
	private static final int REDPACKET_STATE_USED = 1;
	private static final int REDPACKET_STATE_UNUSED = 2;
	private static final int REDPACKET_STATE_EXPIRED = 3;

	private Button btnBack;
	private RadioGroup radioGroup;
	/**
	 * Screen width split evenly among the radio buttons; offset centres the cursor within one tab.
	 */
	private int radioBtnWidth;
	private MyApp myApp;
	private TextView txvRedpacketManual;
	private ImageView imageViewCursor;
	private int offset;

	private int cursorWidth;
	/**
	 * The cursor's current x position, used as the start of the next slide.
	 */
	private int startLocation;
	private ListView lvRedpacketList;
	private RedpacketListAdapter redpacketListAdapter;
	private List<Redpacket> redpackets = new ArrayList<Redpacket>();
	private AsyncNetRequest asyncNetRequest;
	/**
	 * Starts at 1; load-more adds pageSize, so with a size of 10 the second request sends 11 and
	 * the third sends 21.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	private int redpacketState = REDPACKET_STATE_UNUSED;

	private View contentFooterView;
	private View footerLoading;
	private View footerLoad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_redpacket);
		myApp = (MyApp) getApplication();
		initView();
		initAnimation();
		initViewListeners();

		// The first load uses the default unused state.
		loadRedpacketList();
	}

	private void initViewListeners() {
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		txvRedpacketManual.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RedpacketListActivity.this,
						RedpacketDirectionActivity.class);
				startActivity(intent);
			}
		});

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkId) {
						switch (checkId) {
						case R.id.redpacket_unused:
							redpacketState = REDPACKET_STATE_UNUSED;
							tabChange(0);
							break;
						case R.id.redpacket_used:
							redpacketState = REDPACKET_STATE_USED;
							tabChange(1);
							break;
						case R.id.redpacket_expired:
							redpacketState = REDPACKET_STATE_EXPIRED;
							tabChange(2);
							break;

						default:
							break;
						}
						// Runs even for the default branch, so the list is always cleared and
						// paging restarts at 1 before the reload.
						resetPagePramms();
						loadRedpacketList();
					}
				});

		footerLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pageIndex += pageSize;
				footerLoad.setVisibility(View.INVISIBLE);
				footerLoading.setVisibility(View.VISIBLE);
				loadRedpacketList();
			}
		});
	}

	protected void resetPagePramms() {
		pageIndex = 1;
		pageSize = 10;
		redpackets.clear();
		// Notifying right after clear empties the visible list before the new data arrives.
		redpacketListAdapter.notifyDataSetChanged();
		showLoading();
	}

	private void initView() {
		btnBack = (Button) findViewById(R.id.btn_back);
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		imageViewCursor = (ImageView) findViewById(R.id.imageview_cursor);
		lvRedpacketList = (ListView) findViewById(R.id.listview_redpacket);
		txvRedpacketManual = (TextView) findViewById(R.id.txv_redpacket_manual);
		contentFooterView = LayoutInflater.from(this).inflate(
				R.layout.redpacket_list_footer, null);
		footerLoad = contentFooterView.findViewById(R.id.txv_loadmore);
		footerLoading = contentFooterView.findViewById(R.id.ll_loading);
		lvRedpacketList.addFooterView(contentFooterView);

		redpacketListAdapter = new RedpacketListAdapter(this, redpackets);
		lvRedpacketList.setAdapter(redpacketListAdapter);
	}

	private void initAnimation() {
		cursorWidth = DisplayUtil.getImgSize(this, R.drawable.type_cursor, 1);
		radioBtnWidth = myApp.screenWidth / radioGroup.getChildCount();
		// Example: 1080 pixels over 3 tabs gives a width of 360; with a 120-pixel cursor, offset
		// is 120, so tab 2 puts the cursor at 360*2+120 = 840.
		offset = (radioBtnWidth - cursorWidth) / 2;
		moveCursor(0);
	}

	private void moveCursor(int moveTo) {
		AnimationHandler.moveFrontBg(imageViewCursor, startLocation, radioBtnWidth
				* moveTo + offset, 0, 0);
		// Recorded after starting the animation, so the next move begins where this one ends.
		startLocation = radioBtnWidth * moveTo + offset;
	}

	private void tabChange(int index) {
		moveCursor(index);
	}

	protected void loadRedpacketList() {
		String url = generateUrl();
		asyncNetRequest = new AsyncNetRequest(this);
		asyncNetRequest.setUrl(url);
		asyncNetRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			// 切换标签后发出的新请求取代本请求，本请求的结果不再显示
			AsyncNetRequest request = asyncNetRequest;
			List<Redpacket> tmpList = new ArrayList<Redpacket>();
			boolean hasMore;
			boolean empty;

			@Override
			public void requestFail() {
				// Shows load-more so the user can retry; no staleness check is done here.
				showLoad();
			}

			@Override
			public void refreshView() {
				if (request != asyncNetRequest) {
					return;
				}
				// A short page means there is no more data, so the footer is removed; otherwise it
				// is offered again.
				if (!hasMore) {
					lvRedpacketList.removeFooterView(contentFooterView);
				} else {
					showLoad();
				}

				// 通知listView刷新内容
				if (!empty) {
					redpackets.addAll(tmpList);
					redpacketListAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void handleResult(String result) {
				tmpList = JsonParser.parseRedpackets(result);
				// A full page counts as maybe more. With exactly 10 items, the next page may come
				// back empty, which then removes the footer and adds nothing.
				if (tmpList.size() < pageSize) {
					hasMore = false;
				} else {
					hasMore = true;
				}

				// empty becomes true only for a page with no items and is never cleared.
				if (tmpList.size() <= 0) {
					empty = true;
				}
			}
		});
		// Removing before adding keeps a single footer, including after an earlier short page
		// removed it, so the loading state is visible for each request.
		lvRedpacketList.removeFooterView(contentFooterView);
		lvRedpacketList.addFooterView(contentFooterView);
		showLoading();
	}

	private String generateUrl() {
		// Example output: state=2&pageIndex=1&pageSize=10.
		StringBuffer url = new StringBuffer();
		url.append("http://m.shop.example/red_packet/code/list");
		url.append("?state=").append(redpacketState);
		url.append("&pageIndex=").append(pageIndex);
		url.append("&pageSize=").append(pageSize);
		return url.toString();
	}

	private void showLoad() {
		// INVISIBLE rather than GONE keeps the footer's height fixed while the two views swap.
		footerLoad.setVisibility(View.VISIBLE);
		footerLoading.setVisibility(View.INVISIBLE);
	}

	private void showLoading() {
		footerLoad.setVisibility(View.INVISIBLE);
		footerLoading.setVisibility(View.VISIBLE);
	}
}
