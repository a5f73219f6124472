/*
 * Builds the order confirmation screen for a logged-in user: it loads the default delivery address
 * and the cart rows for the user, fetches current product data to fill in prices, stock and
 * promotion flags, and shows a price summary of goods, shipping and red-packet discounts. The
 * address load and the product load share one progress dialog, which closes only after both loaded
 * flags are set. Submitting checks the form and the stock, posts the order, and then either opens
 * the result screen for cash on delivery or fetches prepay data and sends a PayReq to WeChat. The
 * WeChat result comes back through onResume by way of the app-wide WXPayStatus. Red packets are
 * fetched for the cart's products, preselected by calculateRedpacket, and can be toggled within
 * the count rules in showRedpacket.
 */
package com.dordatia.qdpjzjs.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.ErrorCode;
import com.dordatia.qdpjzjs.common.adapter.OrderSubmitProductAdapter;
import com.dordatia.qdpjzjs.common.adapter.RedpacketListAdapter;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.entity.Binder;
import com.dordatia.qdpjzjs.common.entity.Cart;
import com.dordatia.qdpjzjs.common.entity.DeliveryAddress;
import com.dordatia.qdpjzjs.common.entity.Order;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.entity.Redpacket;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.CreateData;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.common.util.JsonParser;
import com.dordatia.qdpjzjs.common.util.ToastUtil;
import com.dordatia.qdpjzjs.common.view.CornerListView;
import com.dordatia.qdpjzjs.index.MyApp;
import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderEditActivity extends Activity { 
	private IWXAPI api;
	private Button btnBack;  
	private RadioGroup radioGroupDeliveryType;
	private RadioGroup radioGroupPayType;
	private CheckBox cbInvoice;
	private EditText etxtInvoice;
	private EditText etxtRemark;
	private Button btnSubmit;
	private TextView txtConsignee ;
	private TextView txtMobile;
	private TextView txtAddress;
	private TextView txtAddressNoExist;
	private RelativeLayout relAddress;
	private CornerListView lvProduct;
	private TextView txvRealMoney;
	private ProgressDialog m_pDialog;
	private AsyncNetRequest asyncRequest;
	private MyApp m_myApp;
	private DeliveryAddress deliveryAddress;
	/**
	 * Each flag is set when its request ends, whether it succeeds or fails, so the shared progress
	 * dialog is closed only by whichever load finishes last.
	 */
	private boolean isLoadAddress = false;
	private boolean isLoadProduct = false;
	/**
	 * 0 means cash on delivery and 1 means WeChat pay. It decides which submit checks apply and
	 * what happens after the order is created.
	 */
	private int payType = 0;
	/**
	 * Set only from a successful create-order response. The prepay request, onResume and the
	 * result screen all read it.
	 */
	private Order order;
	OrderSubmitProductAdapter mAdapter;
	/**
	 * Filled in createOrderProduct and then updated in place with the fetched product data. Stock
	 * checks, red-packet rules and the submit parameters all read it.
	 */
	List<Cart> carts;
	private String strSendTime;

	// 订单下单价格清单
	private TextView txvTotalMoney;
	private TextView txvExpressMoney;
	private TextView txvExpressSaveMoney;
	private TextView txvRedpacketSaveMoney;
	private RelativeLayout rlExpressSaveView;
	private RelativeLayout rlRedpacketSaveView;
	private LinearLayout llRedpacketList;
	private TextView txvNoRedpacket;
	private CheckBox cbUseRedpacket;
	RedpacketListAdapter redpacketListAdapter;
	/**
	 * Replaced on every fetch and cleared when the red-packet box is unticked. Each packet's
	 * isSelected flag is the selection that pricing and submit use.
	 */
	List<Redpacket> redpackets = new ArrayList<Redpacket>();
	/**
	 * Number of product-specific (type 1) packets that calculateRedpacket matched to cart units.
	 * It caps how many of them the user may tick.
	 */
	private int availableSpecial = 0;
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.order_submit );
		m_myApp = (MyApp)this.getApplication();
		// A userId of -1 means no login, so this screen gets no requests and no views.
		if ( m_myApp.userId != -1 ) {
			loadDefaultAddress();

			// The WeChat API must be registered here, because isEnableSubmit reads its supported
			// level and payByWeiXin sends the request through it.
			api = WXAPIFactory.createWXAPI( this, "YOUR_WX_APP_ID" );
			api.registerApp( "YOUR_WX_APP_ID" );
			initView();
			createOrderProduct();
		}
		else {
			// Without a user, the login screen opens and this screen closes at once, leaving every
			// view field unset.
			turnToLogin();
			finish();
		}
	}

	private void initView() {
		txtConsignee = (TextView)findViewById( R.id.txt_consignee );
		txtMobile = (TextView)findViewById( R.id.txt_mobile );
		txtAddress = (TextView)findViewById( R.id.txt_delivery_address );
		txtAddressNoExist = (TextView)findViewById( R.id.txt_no_address );
		relAddress = (RelativeLayout)findViewById( R.id.rel_address );
		lvProduct = (CornerListView)findViewById( R.id.lv_product_info );
		txvRealMoney = (TextView)findViewById( R.id.txv_real_money );
		btnBack = (Button)findViewById( R.id.btn_back );
		radioGroupDeliveryType = (RadioGroup)findViewById( R.id.radioGroup_deliveryType );
		radioGroupPayType = (RadioGroup)findViewById( R.id.radioGroup_payType );
		cbInvoice = (CheckBox)findViewById( R.id.checkbox_invoice );
		etxtInvoice = (EditText)findViewById( R.id.etxt_invoice );
		etxtRemark = (EditText)findViewById( R.id.etxt_leave_msg );
		btnSubmit = (Button)findViewById( R.id.btn_submit );
		
		txvTotalMoney = (TextView)findViewById(R.id.order_price_list_total);
		txvExpressMoney = (TextView)findViewById(R.id.order_price_list_express);
		txvExpressSaveMoney = (TextView)findViewById(R.id.order_price_list_save);
		txvRedpacketSaveMoney = (TextView)findViewById(R.id.order_price_list_readpacket);
		rlExpressSaveView = (RelativeLayout)findViewById( R.id.rl_order_price_list_save );
		rlRedpacketSaveView= (RelativeLayout)findViewById( R.id.rl_order_price_list_readpacket);
		txvNoRedpacket= (TextView)findViewById(R.id.txv_redpackt_null);
		llRedpacketList= (LinearLayout)findViewById(R.id.ll_redpacket_list);
		cbUseRedpacket= (CheckBox)findViewById( R.id.checkbox_redpacket);
		// Listeners are attached last because they refer to the views bound above.
		setListener();
	}

	

	private void setListener() {
		btnBack.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				finish();
			}

		} );

		radioGroupPayType.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged( RadioGroup radioGroup, int id ) {
				// Every radio except rbt_COD counts as WeChat pay.
				payType = ( id == R.id.rbt_COD ) ? 0 : 1;
			}

		} );

		//使用红包复选框监听事件
		cbUseRedpacket.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The empty-list hint simply follows the box here. refreashOrderPriceView later
				// corrects it according to whether any packets came back.
				int visibleStatus = isChecked?View.VISIBLE:View.GONE;
				txvNoRedpacket.setVisibility(visibleStatus);
				
				if (isChecked){
					// Ticking fetches the packets again. Unticking drops them and zeroes the
					// discount, so the total falls back to goods plus shipping.
					loadAvailableReadpacket();
				} else {
					redpackets = new ArrayList<Redpacket>();
					redpacketMoney = 0;
					refreashOrderPriceView();
				}
			}
		});
		// 发票抬头复选框监听事件
		cbInvoice.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				if ( isChecked ) {
					etxtInvoice.setVisibility( View.VISIBLE );
				}
				else {
					etxtInvoice.setVisibility( View.GONE );
				}
			}
		} );
		// 提交按钮监听事件
		btnSubmit.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// When isEnableSubmit refuses, it has already shown its own toast.
				if ( isEnableSubmit() ) {
					submitOrder();
				}
			}
		} );
		// 选择收货地址点击事件
		relAddress.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				if ( m_myApp.userId == -1 ) {
					turnToLogin();
				}
				else {
					Intent intent = new Intent();
					intent.setClass( OrderEditActivity.this, SelectAdressActivity.class );
					// The current id is passed so the picker can mark it. An id of 0 counts as no
					// saved address.
					if ( deliveryAddress != null && deliveryAddress.getId() != 0 ) {
						intent.putExtra( "selectedAddressId", deliveryAddress.getId() );
					}
					startActivityForResult( intent, SELECT_ADDRESS_ACTIVITY_CODE );
				}
			}

		} );
	}
	
	/**
	 * Joins the product ids of all cart rows with commas and no trailing comma, so ids 5, 8 and 9
	 * give "5,8,9" and an empty cart gives "". It then fetches matching packets: parsing and
	 * auto-selection run in handleResult, while rebuilding the rows and the price summary waits
	 * for refreshView.
	 */
	protected void loadAvailableReadpacket(){
		String productIds = "";
		for (int i = 0; i < carts.size()-1; i++) {
			productIds += carts.get(i).getProductId()+",";
		}
		if (carts.size() > 0) {
			productIds += carts.get(carts.size()-1).getProductId();
		}
		asyncRequest = new AsyncNetRequest( OrderEditActivity.this );
		asyncRequest.setUrl("http://m.shop.example/red_packet/code/get_red_packet?productIds="+productIds);
		asyncRequest.sendRequest( null, new AsyncNetRequest.ResponseCallback() {
			@Override
			public void handleResult( String result ) {
				redpackets = JsonParser.parseRedpackets(result);
				calculateRedpacket();
			}

			@Override
			public void requestFail() {
				// The progress dialog is also closed here, because this request is chained from
				// the product load.
				ToastUtil.showToast(OrderEditActivity.this, "红包读取失败");
				disMissProgressDialog();
			}

			@Override
			public void refreshView() {
				disMissProgressDialog();
				showRedpacket();
				refreashOrderPriceView();
			}
		} );
	}
	
	/**
	 * Rebuilds one row per packet. Type 0 is labelled general and type 1 product-specific with its
	 * first product's image, and each checkbox is paired with its packet in a Binder. Listeners
	 * are attached only after every row exists, so the setChecked call that restores the
	 * preselection does not trigger them.
	 */
	protected void showRedpacket() {
		AsyncImageLoader mImageLoader = new AsyncImageLoader(OrderEditActivity.this, 75,75);
		// Clears the old rows so that a refetch does not add duplicates.
		llRedpacketList.removeAllViews();
		LayoutInflater mInflater = LayoutInflater.from(OrderEditActivity.this);
		final List<Binder> binders = new ArrayList<Binder>();
		for (int i = 0; i < redpackets.size(); i++) {
			final Redpacket r = redpackets.get(i);
			LinearLayout item = (LinearLayout)mInflater.inflate(R.layout.item_redpacket, null);
			final CheckBox cbSeleted = (CheckBox)item.findViewById(R.id.cb_checked);
			TextView txtRedpacketDesc = (TextView)item.findViewById(R.id.txv_redpacket_type);
			if (r.getType()==0) {
				txtRedpacketDesc .setText("通用型" + r.getValue() + "元红包");
			} else {
				txtRedpacketDesc .setText("专用型" + r.getValue() + "元红包");
			}
			final ImageView ivImage = (ImageView)item.findViewById(R.id.iv_image);
			if (r.getType()==1) {
				mImageLoader.loadBitmap(r.getProducts().get(0).getImgUrl(), new AsyncImageLoader.ImageCallback() {
					 public void imageLoaded(Bitmap imageBitmap, String imageUrl) {  
						 ivImage.setBackgroundDrawable(new BitmapDrawable(imageBitmap));
				         }
				});
			}
			final TextView txvExpireDate = (TextView)item.findViewById(R.id.txv_expiredate);
			
			cbSeleted.setChecked(r.isSelected());
			txvExpireDate.setText(r.getExpireTime()+"过期");
			Binder b = new Binder(cbSeleted,r);
			binders.add(b);
			llRedpacketList.addView(item);
		}
		for (int i = 0; i < binders.size(); i++) {
			final CheckBox cb = binders.get(i).getCheckBox();
			final Redpacket r = binders.get(i).getRedpacket();
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only ticking is checked. Unticking always goes through and clears the
					// packet's flag.
					if (isChecked) {
						String warn = checkRedpacket(buttonView, isChecked);
						if (warn != null) {
							ToastUtil.showToast(OrderEditActivity.this, warn);
							// Unchecking the box runs this listener again with false, which clears
							// the flag and refreshes the price.
							buttonView.setChecked(false);
							return;
						}
					}
					r.setSelected(isChecked);
					refreashOrderPriceView();
				}

				// Returns null to allow the tick, or the warning text. validNum counts units of
				// non-promotion items and packetNum counts packets already selected, not counting
				// this one. While units exceed selected packets, a specific packet is allowed if
				// availableSpecial is greater than the specific packets already selected, and a
				// general one only if no general packet is selected yet. Example: 3 units,
				// availableSpecial 2 and one specific selected gives 2 > 1, so ticking another
				// specific packet is allowed.
				private String checkRedpacket(CompoundButton buttonView,boolean isChecked ) {
					String warn = "您不能使用此红包，关于红包使用说明,请进入【个人中心】->【我的红包】查看";
					int validNum = 0;
					for (Cart c : carts) {
						if (c.getSalesPromotion()!=1){
							validNum += c.getProductNum();
						}
					}
					int packetNum = 0;
					int tmpSpecial = 0;
					for (Binder b : binders) {
							Redpacket r = b.getRedpacket();
							if (r.getType() ==1 && r.isSelected()) {
								tmpSpecial++;
							}
					}
					for (Redpacket r : redpackets) {
						if (r.isSelected()) {
							packetNum++;
						}
					}
					if (validNum > packetNum) {
						Log.e("availableSpecial", availableSpecial+"");
						Log.e("tmpSpecial", tmpSpecial+"");
							for (Binder b : binders) {
								if (buttonView == b.getCheckBox()) {
									 Redpacket r1 = b.getRedpacket();
									 if (r1.getType() ==1) {
										 return availableSpecial > tmpSpecial?null:warn;
										}
								}
							}
							for (Redpacket r2 : redpackets) {
								if (r2.isSelected() && r2.getType()==0) {
									return warn;
								}
							}
							return null;
					}
					// Once selected packets reach the number of eligible units, every further tick
					// is refused.
					return warn;
				}
			});
		}
	}
	
	/**
	 * Works on a copy of the cart keyed by product id, so the real quantities stay unchanged. For
	 * each non-promotion item it marks every unselected specific packet whose productIds text
	 * contains the item's id, using up one unit per packet. Example: an item with 2 units and
	 * three matching packets marks two, leaving availableSpecial at 2 and the third packet
	 * unselected.
	 */
	protected void calculateRedpacket(){
		availableSpecial = 0;
		
		if (redpackets.size() > 0) {
			
			Map<String, Cart> localCart = new HashMap<String, Cart>();
			copyCart(carts,  localCart);
			
			Set<String> keySet = localCart.keySet();
			for (String key : keySet) {
				 Cart c = localCart.get(key);
				 if ( c.getSalesPromotion()==1 || c.getProductNum() <= 0){
					 continue;
				 }
				 Redpacket r;
				for (int i = 0; i < redpackets.size(); i++) {
					r = redpackets.get(i);
					if (c.getProductNum() > 0 && r.getType()==1 
							&& r.getProductIds() != null 
							&& r.getProductIds().indexOf(c.getProductId()+"")>-1&&!r.isSelected()) {
						r.setSelected(true);
						availableSpecial++;
						c.setProductNum(c.getProductNum()-1);
					}
				}
			}
			
			// Specific packets come before general ones, and within a type the higher value comes
			// first. For example, general 5, specific 10, general 20 sorts to specific 10, general
			// 20, general 5.
			Collections.sort(redpackets, new Comparator<Redpacket>() {
				@Override
				public int compare(Redpacket one, Redpacket another) {
					int ret = -1;
					if (one.getType()==another.getType()) {
						if (one.getValue()>another.getValue()){
							ret = -1;
						} else if (one.getValue()<another.getValue()){
							ret = 1;
						} else {
							ret = 0;
						}
					} else {
						if (one.getType()==1){
							ret = -1;
						} else {
							ret = 1;
						}
					}
					return ret;
				}
			});
			// These counts use the real cart quantities, not the copy used up above, and packetNum
			// counts every specific packet, selected or not.
			int proNum = 0;
			for (Cart c:carts ) {
				if ( c.getSalesPromotion()==1){
					continue;
				}
				proNum += c.getProductNum();
			}
			int packetNum = 0;
			for (Redpacket r : redpackets) {
				if (r.getType()==1) {
					packetNum ++;
				}
			}
			// Example: 3 eligible units and 1 specific packet gives 3 > 1, so the highest general
			// packet is preselected. The break ensures at most one general packet is ever
			// preselected.
			if ( proNum > packetNum ){
				 for (Redpacket r : redpackets) {
					 if (r.getType()==0){
						 r.setSelected(true);
						 break;
					 }
				}
			}
		}
	}

	/**
	 * Builds new Cart objects field by field so calculateRedpacket can lower productNum without
	 * touching carts. Rows with the same product id keep only the last one, because the id text is
	 * the key.
	 */
	private void copyCart(List<Cart> carts, Map<String, Cart> localCart) {
		Cart c;
		for (Cart cart : carts) {
			c = new Cart();
			c.setDifferential(cart.getDifferential());
			c.setImgUrl(cart.getImgUrl());
			c.setIsSelected(cart.getIsSelected());
			c.setPoint(cart.getPoint());
			c.setProductAvailableQuantity(cart.getProductAvailableQuantity());
			c.setProductId(cart.getProductId());
			c.setProductName(cart.getProductName());
			c.setProductNum(cart.getProductNum());
			c.setProductPrice(cart.getProductPrice());
			c.setProductStatus(cart.getProductStatus());
			c.setSalesPromotion(cart.getSalesPromotion());
			c.setSelected(cart.getIsSelected());
			c.setUserId(cart.getUserId());
			localCart.put(c.getProductId()+"", c);
		}
	}

	private void turnToLogin() {
		Intent intent = new Intent( this, LoginActivity.class );
		// The result comes back in onActivityResult under LOGIN_ACTIVITY_CODE.
		startActivityForResult( intent, LOGIN_ACTIVITY_CODE );
	}

	private void loadDefaultAddress() {
		AsyncNetRequest asyncRequest = new AsyncNetRequest( OrderEditActivity.this );
		asyncRequest.setUrl( "http://m.shop.example/address/get_default_address" );
		asyncRequest.sendRequest( null, new AsyncNetRequest.ResponseCallback() {
			boolean isSuccess = false;
			String result;

			@Override
			public void handleResult( String result ) {
				isLoadAddress = true;
				// A body containing both "error" and "code" is treated as an error payload and
				// kept for handleAddressError. Any other body is parsed as the address.
				if ( result.contains( "error" ) && result.contains( "code" ) ) {
					this.result = result;
				}
				else {
					isSuccess = true;
					deliveryAddress = CreateData.getAddress( result );
				}
			}

			@Override
			public void requestFail() {
				isLoadAddress = true;
				disMissProgressDialog();
			}

			@Override
			public void refreshView() {
				disMissProgressDialog();
				if ( isSuccess ) {
					setAddressViewValue();
				}
				else {
					handleAddressError( result );
				}
			}
		} );
	}

	private void handleAddressError( String result ) {
		String msg = ErrorCode.getError( OrderEditActivity.this, result );
		// Only the mapped "no address yet" message switches to the empty-address hint. Every other
		// error is shown as a toast and leaves the address views as they were.
		if ( msg.equals( "暂无收货地址" ) ) {
			txtAddressNoExist.setVisibility( View.VISIBLE );
			txtConsignee.setVisibility( View.INVISIBLE );
			txtMobile.setVisibility( View.INVISIBLE );
			txtAddress.setVisibility( View.INVISIBLE );
		}
		else {
			DisplayUtil.showToast( OrderEditActivity.this, msg );
		}
	}

	private void setAddressViewValue() {
		// With no address or an id of 0, the views keep their current state.
		if ( deliveryAddress == null || deliveryAddress.getId() == 0 ) {
			return;
		}
		txtConsignee.setText( deliveryAddress.getConsignee() );
		txtMobile.setText( deliveryAddress.getMobile() );
		txtAddress.setText( deliveryAddress.getFullAddress() );
		txtConsignee.setVisibility( View.VISIBLE );
		txtMobile.setVisibility( View.VISIBLE );
		txtAddress.setVisibility( View.VISIBLE );
		txtAddressNoExist.setVisibility( View.INVISIBLE );
	}

	/**
	 * Built in createOrderProduct with a trailing comma, for example "5,8," and "2,1,", and sent
	 * as they are by getSubmitParams. productNum is the total number of units and drives the
	 * shipping fee.
	 */
	String productIds = "";
	String productNums = "";
	int productNum = 0;
	int point = 0;
	private void createOrderProduct() {
		// This dialog is shared with the address load. It closes only after both loads are done,
		// through the red-packet callbacks chained below.
		m_pDialog = ProgressDialog.show( this, null, null );
		m_pDialog.setCancelable( true );
		m_pDialog.setCanceledOnTouchOutside( false );
		mAdapter = new OrderSubmitProductAdapter( this );
		CartDao cartDao = new CartDao( this );
		carts = cartDao.getCarts( m_myApp.userId, 1 );

		for ( Cart cart : carts ) {
			productIds += cart.getProductId() + ",";
			productNums += cart.getProductNum() + ",";
			productNum += cart.getProductNum();
		}
		asyncRequest = new AsyncNetRequest( OrderEditActivity.this );
		asyncRequest.setUrl( "http://m.shop.example/cart/get_products?ids=" + productIds );
		asyncRequest.sendRequest( null, new AsyncNetRequest.ResponseCallback() {
			@Override
			public void handleResult( String result ) {
				isLoadProduct = true;
				List<Product> products = CreateData.handleProductsResult( result );
				for ( Product product : products ) {
					for ( Cart cart : carts ) {
						// Each returned product updates every cart row with the same id and adds
						// price times quantity to totalMoney. Rows with no matching product keep
						// their stored data and add nothing.
						if ( cart.getProductId() == product.getId() ) {
							cart.setProductAvailableQuantity( product.getAvailableQuantity() );
							cart.setProductStatus( product.getProductStatus() );
							cart.setImgUrl(product.getImgUrl());
							cart.setProductName(product.getName());
							cart.setProductPrice(product.getPrice());
							cart.setSalesPromotion(product.getSalesPromotion());
							totalMoney += product.getPrice() * cart.getProductNum();
						}
					}
				}
			}
			@Override
			public void requestFail() {
				isLoadProduct = true;
				disMissProgressDialog();
			}

			@Override
			public void refreshView() {
				mAdapter.setCarts( carts );
				mAdapter.setListView( lvProduct );
				lvProduct.setAdapter( mAdapter );
				// Goods under 99 cost 10 shipping per unit, so 3 units with a goods total of 60
				// add 30. At 99 or more, transportMoney stays 0.
				if (totalMoney < 99) {
					transportMoney = productNum * 10; 
				}
				
				realMoney = totalMoney + transportMoney- redpacketMoney;
				txvRealMoney.setText( getContent( R.string.sum_money, String.format( "%.2f", realMoney ) ) );
				// Packets are fetched only after the cart rows carry their promotion flags, which
				// calculateRedpacket needs.
				loadAvailableReadpacket();
			}
		} );
	}
	
	/**
	 * realMoney is totalMoney + transportMoney - redpacketMoney. It is recomputed on every summary
	 * refresh, and getSubmitParams sends it as the order total.
	 */
	double realMoney = 0.0;
	double totalMoney = 0.0;
	double redpacketMoney = 0.0 ;
	int transportMoney = 0;
	// 订单价格清单变动
	private void refreashOrderPriceView(){
		txvTotalMoney.setText(totalMoney+"");
		// With free shipping, the summary shows a 10 fee and a matching 10 saving, while the
		// transportMoney added to the total stays 0.
		if (transportMoney <= 0) {
			txvExpressMoney.setText("10");
			txvExpressSaveMoney.setText("10");
			rlExpressSaveView.setVisibility(View.VISIBLE);
		} else {
			txvExpressMoney.setText(transportMoney+"");
			rlExpressSaveView.setVisibility(View.GONE);
		}
		// The discount is summed again from scratch over the selected packets, so selected values
		// of 10 and 5 give 15.
		if (cbUseRedpacket.isChecked()) {
			redpacketMoney = 0;
			rlRedpacketSaveView.setVisibility(View.VISIBLE);
			if ( redpackets.size() > 0) {
				llRedpacketList.setVisibility(View.VISIBLE);
				txvNoRedpacket.setVisibility(View.GONE);
				for (Redpacket r : redpackets) {
					if (r.isSelected()) {
						redpacketMoney += r.getValue();
					}
				}
			} else {
				llRedpacketList.setVisibility(View.GONE);
				txvNoRedpacket.setVisibility(View.VISIBLE);
				redpacketMoney = 0;
			}
			txvRedpacketSaveMoney.setText(redpacketMoney+"");
		} else {
			redpacketMoney = 0;
			llRedpacketList.setVisibility(View.GONE);
			txvNoRedpacket.setVisibility(View.GONE);
			rlRedpacketSaveView.setVisibility(View.GONE);
		}
		realMoney = totalMoney + transportMoney - redpacketMoney;
		txvRealMoney.setText(getContent(R.string.sum_money, String.format("%.2f", realMoney)));
	}
	

	private void disMissProgressDialog() {
		// Calls made before both loads finish do nothing, so the last request to finish closes the
		// dialog.
		if ( isLoadAddress && isLoadProduct ) {
			m_pDialog.dismiss();
		}
	}

	private boolean isEnableSubmit() {
		boolean isEnable = false;
		// minimum WeChat API level that supports payment
		boolean isSupport = api.getWXAppSupportAPI() >= 0x22000001 ? true : false;

		// The checks run in order and only the first failure shows a toast: a missing address, an
		// empty invoice title while the invoice box is ticked, then WeChat pay on an app version
		// below the required level.
		if ( deliveryAddress == null ) {
			DisplayUtil.showToast( OrderEditActivity.this, "未添加收货地址" );
		}
		else if ( cbInvoice.isChecked() && etxtInvoice.getText().toString().equals( "" ) ) {
			DisplayUtil.showToast( OrderEditActivity.this, "请输入发票户头" );
		}
		else if ( payType == 1 && !isSupport ) {
			DisplayUtil.showToast( OrderEditActivity.this, "当前微信版本不支持微信支付" );
		}
		else {
			isEnable = true;
		}
		return isEnable;
	}

	private void submitOrder() {
		// An empty message means every item passed. Any other text blocks the submit.
		String msg = checkInventory();
		if ( msg.length() > 0 ) {
			ToastUtil.showToast( getApplicationContext(), msg );
		}
		else {
			// A new dialog replaces m_pDialog and stays open through payment when WeChat pay is
			// chosen.
			m_pDialog = ProgressDialog.show( this, null, null );
			m_pDialog.setCancelable( true );
			m_pDialog.setCanceledOnTouchOutside( false );

			AsyncNetRequest asyncRequest = new AsyncNetRequest( OrderEditActivity.this );
			asyncRequest.setSubmitType( "POST" );
			asyncRequest.setUrl( "http://m.shop.example/order/create" );
			asyncRequest.sendRequest( getSubmitParams(), new AsyncNetRequest.ResponseCallback() {
				boolean isSuccess;
				String result;

				@Override
				public void handleResult( String result ) {
					this.result = result;
					// Uses the same error test as the address load. Only a body without those
					// markers is parsed into order.
					if ( result.contains( "error" ) && result.contains( "code" ) ) {
						isSuccess = false;
					}
					else {
						order = CreateData.getOrder( result );
						isSuccess = true;
					}
				}

				@Override
				public void requestFail() {
					// A network failure only closes the dialog, so the user can submit again.
					m_pDialog.dismiss();
				}

				@Override
				public void refreshView() {
					if ( isSuccess ) {
						submitSuccess();
					}
					else {
						m_pDialog.dismiss();
						submitFailed( result );
					}
				}
			} );
		}
	}

	/**
	 * Stops at the first problem. A status other than 1 reports the item as off the shelf, and a
	 * quantity above available stock reports it as over stock. Both values come from the product
	 * fetch in createOrderProduct.
	 */
	private String checkInventory() {
		String msg = "";
		for ( Cart cart : carts ) {
			if ( cart.getProductStatus() != 1 ) {
				msg += cart.getProductName() + "已经下架";
				break;
			}
			if ( cart.getProductNum() > cart.getProductAvailableQuantity() ) {
				msg += cart.getProductName() + "超出库存";
				break;
			}
		}
		return msg;
	}

	/**
	 * The consignee and mobile come from the labels, while the district and street come from
	 * deliveryAddress. The total is the displayed realMoney with two decimals, and billAcount is
	 * added only when the invoice box is ticked.
	 */
	private List<NameValuePair> getSubmitParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add( new BasicNameValuePair( "payType", String.valueOf( payType ) ) );
		params.add( new BasicNameValuePair( "consignee", txtConsignee.getText().toString() ) );
		params.add( new BasicNameValuePair( "province", "22" ) );
		params.add( new BasicNameValuePair( "city", "284" ) );
		params.add( new BasicNameValuePair( "district", String.valueOf( deliveryAddress.getDistrict() ) ) ); // 区县
		params.add( new BasicNameValuePair( "address", deliveryAddress.getAddress() ) ); // 详细地址
		params.add( new BasicNameValuePair( "mobile", txtMobile.getText().toString() ) );
		params.add( new BasicNameValuePair( "remark", etxtRemark.getText().toString() ) );
		params.add( new BasicNameValuePair( "zipcode", "" ) );
		params.add( new BasicNameValuePair( "tel", "" ) );
		params.add( new BasicNameValuePair( "email", "" ) );
		params.add( new BasicNameValuePair( "totalMoney", String.format( "%.2f", realMoney ) ) );
		params.add( new BasicNameValuePair( "transportMoney", String.valueOf( transportMoney ) ) );
		params.add( new BasicNameValuePair( "productIds", productIds ) );
		params.add( new BasicNameValuePair( "productNums", productNums ) );
		params.add(new BasicNameValuePair("source", "android"));
		if ( cbInvoice.isChecked() ) {
			params.add( new BasicNameValuePair( "billAcount", etxtInvoice.getText().toString() ) ); // 账号
		}
		// The send time is the text of the checked delivery radio, so the group must have one
		// radio checked.
		strSendTime = ( (RadioButton)findViewById( radioGroupDeliveryType.getCheckedRadioButtonId() ) ).getText()
				.toString();
		params.add( new BasicNameValuePair( "sendTime", strSendTime ) );
		String redpacketSn = cbUseRedpacket.isChecked() ? getRedpacketSn() : "";
		params.add( new BasicNameValuePair( "redpacketSn", redpacketSn ) );
		return params;
	}

	/**
	 * Joins the ids of the selected packets with commas, adding the last packet without a comma.
	 * For example, packets 4, 9 and 7 with the first and last selected give "4,7".
	 */
	private String getRedpacketSn() {
		String redpacketSn = "";
		for (int i = 0; i < redpackets.size()-1; i++) {
			Redpacket r = redpackets.get(i);
			if (r.isSelected()) {
				redpacketSn += r.getId()+",";
			}
		}
		if (redpackets.size() > 0) {
			Redpacket r = redpackets.get(redpackets.size()-1);
			if (r.isSelected()) {
				redpacketSn += r.getId();
			}
		}
		return redpacketSn;
	}

	private void submitSuccess() {
		// Cash on delivery ends here. WeChat pay keeps the dialog open through the prepay step and
		// the WeChat app.
		if ( payType == 0 ) {
			m_pDialog.dismiss();
			turnToOrderResultActivity( true );
		}
		else {
			generateWeixinPreOrder();
		}
	}

	private void submitFailed( String result ) {
		AlertDialog.Builder dialog = new AlertDialog.Builder( this );
		dialog.setTitle( "订单提交失败" );
		String code = ErrorCode.getErrorCode( result );
		// Code 4005 shows a price error and closes the screen on confirm so the user checks out
		// again. Code 6001 shows a points shortage and only closes the dialog. Any other code
		// shows the mapped message.
		if ( code.equals( "4005" ) ) {
			dialog.setMessage( "价格错误, 请重新结算" );
			dialog.setPositiveButton( "确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which ) {
					finish();
				}

			} );
			dialog.show();
		}
		else if ( code.equals( "6001" ) ) {
			dialog.setMessage( "积分不足, 请重新输入" );
			dialog.setPositiveButton( "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					dialog.dismiss();
				}
			} );
			dialog.show();
		}
		else {
			dialog.setMessage( ErrorCode.getError( this, result ) );
			dialog.setPositiveButton( "确定", null );
			dialog.show();
		}
	}

	/**
	 * Needs order from a successful submit. The raw body goes to payByWeiXin in refreshView, and a
	 * network failure opens the result screen as unpaid.
	 */
	private void generateWeixinPreOrder() {
		AsyncNetRequest asyncRequest = new AsyncNetRequest( OrderEditActivity.this );
		asyncRequest.setSubmitType( "POST" );
		asyncRequest.setUrl( "http://m.shop.example/wx/pay/app_request" );
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add( new BasicNameValuePair( "orderSn", order.getOrderSn() ) );
		asyncRequest.sendRequest( params, new AsyncNetRequest.ResponseCallback() {
			String result;

			@Override
			public void handleResult( String result ) {
				Log.i( "weixin", result );
				this.result = result;
			}

			@Override
			public void requestFail() {
				m_pDialog.dismiss();
				turnToOrderResultActivity( false );
			}

			@Override
			public void refreshView() {
				payByWeiXin( result );
			}
		} );

	}

	private void payByWeiXin( String result ) {
		try {
			JSONObject json = new JSONObject( result );
			PayReq req = new PayReq();
			req.appId = "YOUR_WX_APP_ID";
			// optString gives an empty string for a missing key instead of throwing, so only
			// malformed JSON reaches the catch.
			req.partnerId = json.optString( "partnerid" );
			req.prepayId = json.optString( "prepayid" );
			req.nonceStr = json.optString( "noncestr" );
			req.timeStamp = json.optString( "timestamp" );
			req.packageValue = json.optString( "package" );
			req.sign = json.optString( "sign" );
			api.sendReq( req );
			// Status 1 marks a payment in progress, which onResume ignores until a higher value is
			// stored.
			m_myApp.WXPayStatus = 1;
		}
		catch ( JSONException e ) {
			e.printStackTrace();
			m_pDialog.dismiss();
			turnToOrderResultActivity( false );
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Values above 1 mean WeChat has returned. Only 3 counts as success, and the status is
		// reset to 0 so a later resume does not repeat the jump.
		if ( m_myApp.WXPayStatus > 1 ) {
			m_pDialog.dismiss();
			if ( order != null ) {
				boolean isSuccess = m_myApp.WXPayStatus == 3 ? true : false;
				m_myApp.WXPayStatus = 0;
				turnToOrderResultActivity( isSuccess );
			}
		}
	}

	private void turnToOrderResultActivity( boolean isSuccess ) {
		CartDao cartDao = new CartDao( this );
		// The selected items are removed from the local cart whatever the outcome, before the
		// result screen opens. The order number, pay type and total come from order, which must
		// not be null.
		cartDao.delSelectedProduct( m_myApp.userId );
		
		Intent intent = new Intent( this, OrderSuccessActivity.class );
		intent.putExtra( "orderSn", order.getOrderSn() );
		intent.putExtra( "payType", order.getPayType() );
		intent.putExtra( "totalMoney", order.getTotalMoney() );
		intent.putExtra( "isSuccess", isSuccess );
		startActivity( intent );
		finish();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		if ( requestCode == LOGIN_ACTIVITY_CODE ) {
			// A successful login loads the address again. Otherwise the address load is marked
			// done so the shared dialog can close.
			if ( resultCode == RESULT_OK ) {
				loadDefaultAddress();
			}
			else {
				isLoadAddress = true;
				disMissProgressDialog();
			}
		}
		else if ( requestCode == SELECT_ADDRESS_ACTIVITY_CODE ) {
			if ( resultCode == RESULT_OK ) {
				deliveryAddress = new DeliveryAddress();
				// Missing int extras default to 0, and setAddressViewValue treats an id of 0 as no
				// address and leaves the views unchanged.
				deliveryAddress.setId( intent.getIntExtra( "addressId", 0 ) );
				deliveryAddress.setConsignee( intent.getStringExtra( "consignee" ) );
				deliveryAddress.setMobile( intent.getStringExtra( "mobile" ) );
				deliveryAddress.setDistrict( intent.getIntExtra( "district", 0 ) );
				deliveryAddress.setAddress( intent.getStringExtra( "address" ) );
				setAddressViewValue();
			}
			else if ( resultCode == 3 ) {
				deliveryAddress = null;
				txtConsignee.setVisibility( View.INVISIBLE );
				txtMobile.setVisibility( View.INVISIBLE );
				txtAddress.setVisibility( View.INVISIBLE );
				txtAddressNoExist.setVisibility( View.VISIBLE );
			}
		}
	}

	private String getContent( int resId, Object param ) {
		return DisplayUtil.getResStrFormat( OrderEditActivity.this, resId, param );
	}

	/**
	 * Request codes that tell login results apart from address-picker results in onActivityResult.
	 */
	private final int LOGIN_ACTIVITY_CODE = 1;
	private final int SELECT_ADDRESS_ACTIVITY_CODE = 2;
}
