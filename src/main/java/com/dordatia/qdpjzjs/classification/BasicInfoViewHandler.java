/*
 * Builds the basic-info panel of a product detail screen: it inflates a layout, fills in name,
 * prices and a parameter table, and wires a quantity field together with the activity's buy-now
 * and add-to-cart buttons. The quantity text is the shared state. A text watcher corrects it and
 * toggles the +/- buttons, the +/- buttons only rewrite it, and both cart actions read it and
 * check it against the quantity already stored for this user. The constructor runs initView, which
 * runs setListener and then setValue, before it disables the quantity controls for products
 * without stock or with a status other than 1. getBasicInfoView fills in the text fields and
 * returns the view.
 */
package com.dordatia.qdpjzjs.classification;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.entity.Cart;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.common.util.ToastUtil;
import com.dordatia.qdpjzjs.index.MyApp;

import java.util.List;

public class BasicInfoViewHandler {
	private View view;
	private ProductDetailActivity activity;
	private Product product;
	CheckBox cbCollection;
	TextView txtName;
	TextView txtPrice;
	TextView txtReferencePrice;
	Button btnReduce;
	Button btnIncrease;
	EditText etxtNum;
	Button btnBuyImmed;
	Button btnPutToCart;
	private MyApp myApp;
	int padding;
	TableLayout tableProductParams;
	/**
	 * The view is inflated and initView is run before the stock check, so the quantity controls
	 * exist when disableOperationView touches them.
	 */
	public BasicInfoViewHandler(ProductDetailActivity context, Product product){
		this.myApp = (MyApp)context.getApplicationContext();
		this.activity = context;
		this.product = product;
		this.view = LayoutInflater.from(context).inflate(R.layout.product_d_basic, null);
		initView();
		
		// Only the quantity controls are disabled here. The buy-now listener is still attached in
		// setListener, and the cart button's listener depends only on stock.
		if(product.getAvailableQuantity() <= 0 || 1 != product.getProductStatus()){
			disableOperationView();
		}
	}
	
	private void disableOperationView(){
		btnIncrease.setEnabled(false);
		btnReduce.setEnabled(false);
		etxtNum.setEnabled(false);
	}
	
	private void initView(){
		cbCollection = (CheckBox)view.findViewById(R.id.check);
		txtName = (TextView)view.findViewById(R.id.txt_product_name);
		txtPrice = (TextView)view.findViewById(R.id.txt_price);
		txtReferencePrice = (TextView)view.findViewById(R.id.txt_reference_price);
		btnReduce = (Button)view.findViewById(R.id.btn_reduce);
		btnIncrease = (Button)view.findViewById(R.id.btn_increase);
		etxtNum = (EditText)view.findViewById(R.id.etxt_num);
		// These two buttons belong to the activity rather than the inflated layout, so the
		// listeners set below act on the activity's own buttons.
		btnBuyImmed = activity.btnBuyImmed;
		btnPutToCart = activity.btnPutToCart;
		tableProductParams = (TableLayout)view.findViewById(R.id.table_product_param);
		// Strike-through is added to the paint's existing flags.
		txtReferencePrice.getPaint().setFlags(txtReferencePrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		// This places the cursor after any text already in the field.
		etxtNum.setSelection(etxtNum.length());
		etxtNum.setLongClickable(false);
		etxtNum.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		setListener();
		setValue();
	}
	
	private void setListener(){
		cbCollection.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
			}
		});
		TextWatcher filterTextWatcher = new TextWatcher() {  
            public void beforeTextChanged(CharSequence s,int start, int count, int after) {
            }  
            public void onTextChanged(CharSequence s, int start,int before, int count) {  
            }
            public void afterTextChanged(Editable s) { 
            	try{
	            	// The setText calls inside this method re-enter afterTextChanged. Each rewrite
	            	// produces a valid value, so the nested call makes no further change and the
	            	// recursion ends. For example, with stock 5, typing 8 gives 8 > 5, a toast,
	            	// and setText("5"); the nested call then disables + and enables -.
	            	if(etxtNum.getText().toString().equals("") || etxtNum.getText().toString().equals("0")){
	            		etxtNum.setText("1");
	            	}
	                // Non-numeric or oversized text throws NumberFormatException here; the catch
	                // only logs it, and the button states stay as they were.
	                int num = Integer.valueOf(etxtNum.getText().toString());
	                if(num > product.getAvailableQuantity()){//只可能所选数量超过库存量，增加
	                	num = product.getAvailableQuantity();
	                	ToastUtil.showToast(activity, "当前库存为 " + num);
	                	etxtNum.setText(String.valueOf(num));
	                }
	                if(num == 1){//当所选数量为1时，禁用 减少(-) 按钮
	                	btnReduce.setEnabled(false);//减少按钮
	                }else{
	                	btnReduce.setEnabled(true);
	                }
	                // With stock 5, a quantity of 4 keeps + enabled and a quantity of 5 disables
	                // it, so the buttons cannot step past stock.
	                if(num < product.getAvailableQuantity()){//当所选数量等于库存量时，禁用 增加(+) 按钮
	                	btnIncrease.setEnabled(true);//增加按钮
	                }else{
	                	btnIncrease.setEnabled(false);
	                }
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }  
        };  
        etxtNum.addTextChangedListener(filterTextWatcher);
        btnReduce.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The +/- handlers only rewrite the text, and the watcher enforces the bounds. For
				// example, pressing - at 2 writes 1, and the watcher then disables -.
				int num = Integer.valueOf(etxtNum.getText().toString());
				num --;
				etxtNum.setText(String.valueOf(num));
			}
		});
        btnIncrease.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int num = Integer.valueOf(etxtNum.getText().toString());
				num ++;
				etxtNum.setText(String.valueOf(num));
			}
		});
       
        // With no stock, the cart button only gets the sale-out text and no click listener.
        if(product.getAvailableQuantity() <= 0){
        	btnPutToCart.setText(R.string.product_sale_out);
        }else{
        	btnPutToCart.setOnClickListener(new OnClickListener() {
        		
        		@Override
        		public void onClick(View v) {
        			putToCart();
        		}
        	});
        }
        btnBuyImmed.setOnClickListener(new OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		// The new quantity is added to the quantity already stored for this user and
        		// product. With stock 10 and 7 stored, choosing 4 gives 11 > 10, and the toast
        		// says 3 more can be added. Choosing 3 stores the line, raises the activity's cart
        		// count by 3 and opens the cart.
        		int num = Integer.valueOf(etxtNum.getText().toString());
        		CartDao cartDao = new CartDao(activity);
        		Cart cart = new Cart();
        		cart.setUserId(myApp.userId);
        		cart.setProductId(product.getId());
        		cart.setProductNum(num);
        		int localNum = new CartDao(activity).getProductNum(cart);
        		if( num + localNum > product.getAvailableQuantity()){
        			ToastUtil.showToast(activity, "已选商品数量超出库存,您最多还可以添加" + (product.getAvailableQuantity() - localNum) + "个");
        		}else{
        			cartDao.addCart(cart);
        			activity.addCartCount(num);
        			activity.goToCart();//直接跳转到购物车页面
        		}
        	}
        });
	}
	
	private void setValue(){
		// The padding is 5 dp converted to pixels and must be set before getTableRow builds any
		// row. Value cells get twice this on the left.
		padding = DisplayUtil.dip2px(activity, 5);
		tableProductParams.addView(getTableRow("毛重:", product.getWeight() + "kg"));
		tableProductParams.addView(getTableRow("生产产地:", product.getOriginPlace()));
		tableProductParams.addView(getTableRow("保质期:", product.getStrQuanlityPeriod()));
		List<String> params =  product.getParams();
		String[] keyValue;
		for(String param : params){
			// Each parameter is split on the full-width colon "：". "a：b" gives the key "a:" and
			// the value "b"; "a：b：c" keeps only "b"; text without that colon becomes the key with
			// an empty value.
			keyValue = param.split("：");
			String key = keyValue[0] + ":";
			String value = "";
			if(keyValue.length >1){
				value = keyValue[1];
			}
			tableProductParams.addView(getTableRow(key, value));
		}
	}
	
	@SuppressLint("InlinedApi")
	private TableRow getTableRow(String key, String value){
		TableRow tableRow = new TableRow(activity);
		tableRow.setBackgroundResource(R.color.white);
		TextView txtKey = new TextView(activity);
		txtKey.setText(key);
		txtKey.setPadding(padding, padding, padding, padding);
		TextView txtValue = new TextView(activity);
		txtValue.setText(value);
		txtValue.setPadding(padding*2, padding, padding, padding);
		tableRow.addView(txtKey);
		tableRow.addView(txtValue);
		return tableRow;
	}
	/**
	 * 返回商品基本信息的界面
	 */
	public View getBasicInfoView(){
		//设置值
		txtName.setText(product.getName());
		// getContent formats the number into the money string resource through
		// DisplayUtil.getResStrFormat.
		txtPrice.setText(getContent(R.string.money, product.getPrice()));
		txtReferencePrice.setText(getContent(R.string.money, product.getMarketPrice()));
		
		view.refreshDrawableState();
		return view;
	}
	
	/**
	 * 添加到购物车
	 */
	private void putToCart(){
		// This makes the same stock check as buy-now, but on success it stays on the page and
		// shows a toast instead of opening the cart.
		int num = Integer.valueOf(etxtNum.getText().toString());
		CartDao cartDao = new CartDao(activity);
		Cart cart = new Cart();
		cart.setUserId(myApp.userId);
		cart.setProductId(product.getId());
		cart.setProductNum(num);
		int localNum = new CartDao(activity).getProductNum(cart);
		if( num + localNum > product.getAvailableQuantity()){
			ToastUtil.showToast(activity, "此商品你已经添加了" + localNum + "个,您最多还可以添加" + (product.getAvailableQuantity() - localNum) + "个");
		}else{
			cartDao.addCart(cart);
			activity.addCartCount(num);
			ToastUtil.showToast(activity, "成功加入购物车");
		}
	}
	
	private String getContent(int contentId, Object num){
		return DisplayUtil.getResStrFormat(activity, contentId, num);
	}
}
