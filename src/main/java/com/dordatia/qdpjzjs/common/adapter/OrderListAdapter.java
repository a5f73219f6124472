/*
 * Binds each order to a row showing its number, time, freight, total, pay type and item count,
 * with a nested product list and two action buttons. getView fills the row and decides whether the
 * first button opens logistics or starts payment through the owning activity. It also decides
 * whether the red-packet button appears at all. A red-packet tap either shares the order's
 * existing packet or asks the server to generate one, and both routes end in loadThumbImage, which
 * validates the packet, downloads its thumbnail and wires the activity's share panel. setOrders
 * must be called before the list asks for a count.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.CodeMsg;
import com.dordatia.qdpjzjs.common.entity.ErrorResponse;
import com.dordatia.qdpjzjs.common.entity.Order;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.entity.RedpacketShare;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.JsonParser;
import com.dordatia.qdpjzjs.common.util.ToastUtil;
import com.dordatia.qdpjzjs.common.view.WrapListView;
import com.dordatia.qdpjzjs.personal.LogisticsActivity;
import com.dordatia.qdpjzjs.personal.OrderListActivity;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {
	
	OrderListActivity activity;
	List<Order> orders;
	LayoutInflater inflater;
	LayoutInflater inflaterProduct;
	/**
	 * redpacketShare keeps the packet parsed from the last successful generate response, and
	 * redpacketImage keeps the last thumbnail delivered to loadThumbImage's callback.
	 */
	RedpacketShare redpacketShare;
	Bitmap redpacketImage;

	public OrderListAdapter(OrderListActivity activity) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		inflaterProduct = LayoutInflater.from(activity);
	}
	
	public void setOrders(List<Order> orders) {
		this.orders = orders;
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Item item = null;
		final Order order = orders.get(position);
		List<Product> products = order.getProduct();
		// A freshly inflated row builds its own nested product adapter once. Recycled rows reach
		// the same adapter through the tag, so only its products need replacing.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.person_order_item, null);
			item = new Item();
			item.txtOrderNo = (TextView) convertView.findViewById(R.id.txt_orderNO);
			item.txtDate = (TextView) convertView.findViewById(R.id.txt_date);
			item.txtTransportMoney = (TextView) convertView.findViewById(R.id.txt_transport_money);
			item.txtTotalMoney = (TextView) convertView.findViewById(R.id.txt_totalMoney);
			item.txtNum = (TextView) convertView.findViewById(R.id.txt_num);
			item.txtPayType = (TextView) convertView.findViewById(R.id.txt_payType);
			item.btnLogistic = (Button) convertView.findViewById(R.id.btn_show_logis);
			item.btnSharePacket = (Button) convertView.findViewById(R.id.btn_share_packet);

			item.wlvProduct = (WrapListView) convertView.findViewById(R.id.wlv_product);
			
			item.adapter = new OrderListProductAdapter(activity, item.wlvProduct);
			item.wlvProduct.setAdapter(item.adapter);
			
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}
		
		item.txtOrderNo.setText(order.getOrderSn());
		item.txtDate.setText(order.getTime());
		item.txtTransportMoney.setText(order.getTransportMoney() + "");
		item.txtTotalMoney.setText(order.getTotalMoney()+ "");
		item.txtPayType.setText(CodeMsg.getPayType(order.getPayType()));
	
		// Products must be set before getProductNum, which sums the quantities of this order's
		// products: quantities 2 and 3 show 5.
		item.adapter.setProducts(products);
		item.adapter.notifyDataSetChanged();
		
		item.txtNum.setText(item.adapter.getProductNum()+"");
		
		// Orders with pay type 0 or pay status 1 get the logistics label, while anything else,
		// such as type 2 with status 0, gets the pay label.
		if (order.getPayType() == 0 || order.getPayStatus() == 1) {
			item.btnLogistic.setText(R.string.show_logistic);
		} else {
			item.btnLogistic.setText(R.string.pay);
		}
		
		
		// The listener is reattached on every bind because rows are recycled. It captures this
		// row's order and position and repeats the label's test, so the action always matches the
		// text shown.
		item.btnLogistic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (order.getPayType() == 0 || order.getPayStatus() == 1) {
					showLogistics(order.getOrderSn());
				} else {
					activity.wxPay(position);
				}
			}
		});
		
		int hasRedPacket = order.getHasRedPacket();
		int redPacketNum = order.getRedPacketNum();
		boolean isCreateRedPacket = order.isCreateRedPacket();
		
		// 订单状态为1时，才可以生成和分享红包
		if (order.getOrderStatus() == 1 && isCreateRedPacket) { 
			
			// The button shows only when the status is 1, creation is allowed and the packet count
			// is positive. A hasRedPacket of 1 shares the packet already on the order, and any
			// other value generates one from the order number.
			if (hasRedPacket == 1) {
				if (redPacketNum > 0) {
					item.btnSharePacket.setVisibility(View.VISIBLE);
					item.btnSharePacket.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							shareRedpacket(order.getRedpacketShare());
						}
					});
				} else {
					// INVISIBLE rather than GONE keeps the button's space, so the row layout does
					// not shift between orders.
					item.btnSharePacket.setVisibility(View.INVISIBLE);
				}
			} else {
				if (redPacketNum > 0) {
					item.btnSharePacket.setVisibility(View.VISIBLE);
					item.btnSharePacket.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createAndShareRedpacket(order.getOrderSn());
						}
					});
				} else {
					item.btnSharePacket.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			item.btnSharePacket.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	/**
	 * 分享已有的红包
	 */
	protected void shareRedpacket(RedpacketShare rs) {
		loadThumbImage(rs);
	}

	/**
	 * 生成并分享红包
	 * @param orderSn 订单号
	 */
	private void createAndShareRedpacket(String orderSn) {
		String url = "http://m.shop.example/red_packet/link/app_generate" +"?" +"orderSn="+orderSn;
		AsyncNetRequest asyncRequest = new AsyncNetRequest(activity);
		asyncRequest.setUrl(url);
		// The callback's own handleResult only stores the body, and refreshView then forwards it,
		// so the adapter's handleResult sees whatever was stored before refreshView ran. The
		// qualified OrderListAdapter.this is needed because the bare name inside the callback
		// resolves to the callback's own method.
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			String result;
			@Override
			public void requestFail() {
				ToastUtil.showToast(activity, "红包生成失败");
			}
			@Override
			public void refreshView() {
				OrderListAdapter.this.handleResult(result);
			}
			@Override
			public void handleResult(String result) {
				this.result = result;
			}
		});
	}
	
	/**
	 * 处理生成红包的服务器返回的结果
	 */
	protected void handleResult(String result) {
		// Any body containing "error" is treated as an error response. Codes 3001, 1611, 1612 and
		// 1613 each get their own toast, and any other code shows nothing.
		if (result.contains("error")) {
			ErrorResponse er = JsonParser.parseErrorResponseForRedpacket(result);
			if (er.getCode() == 3001) {
				ToastUtil.showToast(activity, "您还未登录");
			} else if (er.getCode() == 1611) {
				ToastUtil.showToast(activity, "该订单已经生成过红包");
			} else if(er.getCode() == 1612) {
				ToastUtil.showToast(activity, "生成红包链接失败");
			} else if (er.getCode() == 1613) {
				ToastUtil.showToast(activity, "该订单不符合生成红包条件");
			}
		} else {
			// A success body is kept in redpacketShare and goes through the same thumbnail path as
			// an already existing packet.
			redpacketShare = JsonParser.parseRedpacketShareFromJson(result);
			loadThumbImage(redpacketShare);
		}
	}
	/**
	 * 加载缩略图（异步）
	 */
	private void loadThumbImage(final RedpacketShare redpacketShare) {
		// Validation runs first, so an incomplete packet never starts a download and shows the
		// generation-failed toast instead.
		final boolean isRedpacketOK = checkRedpacket(redpacketShare);
		if (!isRedpacketOK) {
			ToastUtil.showToast(activity, "红包生成失败");
			return;
		}
		
		AsyncImageLoader imageLoader = new AsyncImageLoader(activity, 100, 100);
		imageLoader.loadBitmap(redpacketShare.getThumbImage(), new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(final Bitmap imageBitmap, String imageUrl) {
				// A non-null bitmap makes the share panel visible and rebinds both share buttons
				// to this packet and bitmap, passing 0 or 1 to shareToWX. A null bitmap hides the
				// panel and shows a failure toast.
				redpacketImage = imageBitmap;
				if (redpacketImage != null) {
					activity.rlShare.setVisibility(View.VISIBLE);
					
					activity.llShareFriend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.shareToWX(redpacketShare, imageBitmap, 0);
						}
					});
					
					activity.llShareCircle.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.shareToWX(redpacketShare, imageBitmap, 1);
						}
					});
				} else {
					activity.rlShare.setVisibility(View.GONE);
					ToastUtil.showToast(activity, "分享失败");
				}
			}
		});
	} 
	
	/**
	 * 判断红包内容是否完整
	 */
	private boolean checkRedpacket(RedpacketShare rs) {
		// Returns false when any of URL, title, thumbnail or description is null or empty: a title
		// of "" fails even if the other three are set.
		if (rs.getUrl()==null||rs.getUrl().equals("")
			||rs.getTitle()==null||rs.getTitle().equals("")
			||rs.getThumbImage()==null||rs.getThumbImage().equals("")
			||rs.getDescription()==null||rs.getDescription().equals("")) {
			return false;
		}
		return true;
	}

	private void showLogistics(String orderSn) {
		// LogisticsActivity receives the order number under the "orderSn" extra.
		Intent intent = new Intent(activity,LogisticsActivity.class);
		intent.putExtra("orderSn", orderSn);
		activity.startActivity(intent);
	}

	/**
	 * View holder stored as the row's tag, so recycled rows skip the findViewById lookups.
	 */
	class Item {
		
		TextView txtOrderNo;
		TextView txtDate;
		TextView txtTransportMoney;
		TextView txtTotalMoney;
		TextView txtNum;
		TextView txtPayType;
		Button btnLogistic;
		Button btnSharePacket;

		WrapListView wlvProduct;
		OrderListProductAdapter adapter;
		View productView;
	}

}
