/*
 * Shows a two-level product category browser with a keyword product search. onCreate builds the
 * views, requests the category list and then wires the listeners. generateType splits the fetched
 * categories into top-level types (parentId 0) and subTypes. Tapping a top-level row opens the
 * sliding drawer, and createSubData fills childrenTypes with that row's children. The drawer's
 * close listener undoes the state that createSubData set. The search results list and the category
 * list replace each other in the same area.
 */
package com.dordatia.qdpjzjs.classification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.adapter.TypeAdapter;
import com.dordatia.qdpjzjs.common.adapter.TypeProdtListAdapter;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.entity.Type;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.CreateData;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.common.view.WrapSlidingDrawer;
import com.dordatia.qdpjzjs.index.MyApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TypeActivity extends Activity
{
	private Button btnBack;
	List<Type> types;
	private ListView lvType;
	private ListView lvSearchProduct;
	private ListView lvTypeSub;
	private WrapSlidingDrawer slidingDrawer;
	private TypeProdtListAdapter searchAdapter;
	private EditText etxtSearchContent;
	private RelativeLayout layoutSearch;

	private MyApp myApp;
	private TypeAdapter typeAdapter;
	private TypeAdapter typeSubAdapter;
	List<Type> subTypes;
	/**
	 * Created once and filled in place by createSubData after initView hands it to typeSubAdapter,
	 * so the sub list is refreshed with notifyDataSetChanged rather than by giving the adapter a
	 * new list.
	 */
	List<Type> childrenTypes = new ArrayList<Type>();
	private TextView txtSelectedName;
	private RelativeLayout layoutTitle;
	private TextView txtSearch;
	private ImageView imgShadow;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.type);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		myApp = (MyApp) getApplication();
		typeAdapter = new TypeAdapter(this);
		typeSubAdapter = new TypeAdapter(this);
		initView();
		createData();
		setListener();
	}

	private void initView()
	{
		txtSearch = (TextView) findViewById(R.id.txt_search);
		etxtSearchContent = (EditText) findViewById(R.id.etxt_search_content);
		lvSearchProduct = (ListView) findViewById(R.id.lv_product);
		searchAdapter = new TypeProdtListAdapter(this);
		searchAdapter.setSearched(true);
		searchAdapter.setListView(lvSearchProduct);
		layoutSearch = (RelativeLayout) findViewById(R.id.rel_search);
		layoutTitle = (RelativeLayout) findViewById(R.id.rel_type_title);
		txtSelectedName = ((TextView) findViewById(R.id.txt_type_name));
		btnBack = (Button) findViewById(R.id.btn_back);
		lvType = (ListView) findViewById(R.id.lv_type);
		slidingDrawer = (WrapSlidingDrawer) findViewById(R.id.sliding_drawer);
		lvTypeSub = (ListView) findViewById(R.id.lv_type_sub);
		imgShadow = (ImageView) findViewById(R.id.img_shadow);
		typeAdapter.setListView(lvType);
		typeSubAdapter.setListView(lvTypeSub);
		lvTypeSub.setAdapter(typeSubAdapter);
		typeSubAdapter.setTypeList(childrenTypes);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) slidingDrawer.getLayoutParams();
		// Makes the drawer narrower than the screen by 81dp, which is converted to pixels for the
		// device density.
		lp.width = myApp.screenWidth - DisplayUtil.dip2px(this, 81);
		slidingDrawer.setLayoutParams(lp);
		ViewTreeObserver vtoDetail = lvTypeSub.getViewTreeObserver();
		// Once the sub list is measured, align the arrow and the shadow with its width
		vtoDetail.addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener()
				{

					@Override
					public boolean onPreDraw()
					{
						int width = lvTypeSub.getWidth();
						// The width is 0 until layout has run, so the listener waits for a real
						// width and then removes itself, which makes the adjustment happen once;
						// returning true lets the frame draw either way.
						if (width > 0)
						{
							typeAdapter.setArrowOffSet(width);
							lvTypeSub.getViewTreeObserver().removeOnPreDrawListener(this);
							RelativeLayout.LayoutParams lpShadow = (RelativeLayout.LayoutParams) imgShadow
									.getLayoutParams();
							// Sets the shadow's right margin to the sub list's width so the shadow
							// sits just left of the drawer.
							lpShadow.setMargins(lpShadow.leftMargin, lpShadow.topMargin, width, lpShadow.bottomMargin);
							imgShadow.setLayoutParams(lpShadow);
						}
						return true;
					}
				}
		);
	}

	/**
	 * Fetches the full category list. handleResult parses it through generateType, and refreshView
	 * binds the resulting types to lvType, so refreshView reads what handleResult just built.
	 */
	private void createData()
	{
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		String url = "http://m.shop.example/attr/list";
		asyncRequest.setUrl(url);
		Log.i("type_url", url);
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback()
		{
			@Override
			public void handleResult(String result)
			{
				generateType(result);
			}

			@Override
			public void requestFail()
			{
			}

			@Override
			public void refreshView()
			{
				typeAdapter.setTypeList(types);
				lvType.setAdapter(typeAdapter);
			}
		});
	}

	private void setListener()
	{
		lvType.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The first entry stands for all products
				if (position == 0)
				{
					Intent intent = new Intent(TypeActivity.this, ProdtListActivity.class);
					// -1 is passed as the attribute id for the all-products entry, where a real
					// category would pass its own id.
					intent.putExtra("attrId", -1);
					startActivity(intent);
				}
				else
				{
					createSubData(position);
				}
			}
		});

		slidingDrawer.setOnDrawerCloseListener(
				new SlidingDrawer.OnDrawerCloseListener()
				{
					@Override
					public void onDrawerClosed()
					{
						// Reverses what createSubData set when it opened the drawer: the divider
						// comes back, no row stays highlighted, the shadow and title are hidden,
						// and the search bar shows again.
						lvType.setDividerHeight(1);
						typeAdapter.setSelectedItem(-1);
						typeAdapter.notifyDataSetChanged();
						imgShadow.setVisibility(View.INVISIBLE);
						layoutSearch.setVisibility(View.VISIBLE);
						layoutTitle.setVisibility(View.INVISIBLE);
					}
				}
		);
		lvTypeSub.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(TypeActivity.this, ProdtListActivity.class);
				intent.putExtra("attrId", typeSubAdapter.getItem(position).getId());
				startActivity(intent);
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				slidingDrawer.animateClose();
			}
		});
		lvSearchProduct.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				int productId = searchAdapter.getItem(position).getId();
				Intent intent = new Intent(TypeActivity.this, ProductDetailActivity.class);
				intent.putExtra("productId", productId);
				startActivity(intent);
			}
		});
		txtSearch.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						search();
					}
				}
		);
		TextWatcher filterTextWatcher = new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				// Clearing the search box, including leaving only spaces, brings the category list
				// back in place of the results; typing new text changes nothing until search runs.
				if (etxtSearchContent.getText().toString().trim().equals(""))
				{
					lvSearchProduct.setVisibility(View.INVISIBLE);
					lvType.setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start,
			                          int before, int count)
			{
			}
		};

		etxtSearchContent.addTextChangedListener(filterTextWatcher);
	}

	private void generateType(String result)
	{
		// Both lists are rebuilt on each call. If the JSON cannot be parsed at all, types stays
		// empty, because the all-products entry is only added inside the try.
		types = new ArrayList<Type>();
		subTypes = new ArrayList<Type>();
		try
		{
			JSONArray jsonArr = new JSONArray(result);
			for (int i = 0; i < jsonArr.length(); i++)
			{
				JSONObject json = jsonArr.optJSONObject(i);
				Type type = new Type();
				type.setId(json.optInt("attrId"));
				type.setName(json.optString("attrName"));
				type.setImgUrl("http://m.shop.example/img/attr/" + json.optString("attrImg") + ".png");
				type.setParentId(json.optInt("parentId"));
				// optInt returns 0 when the key is missing, so an entry without a parentId is
				// treated as top level.
				if (type.getParentId() == 0)
				{
					types.add(type);
				}
				else
				{
					subTypes.add(type);
				}
			}

			Type type = new Type();
			type.setName("全部产品");
			type.setImgUrl("");
			type.setParentId(0);
			// The synthetic entry is put at index 0 so that list positions in lvType match indexes
			// in types, and position 0 is the one the click listener treats specially.
			types.add(0, type);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void createSubData(int index)
	{
		// Opening the drawer and swapping the header happen only on the first selection, so
		// tapping another top-level row while the drawer is open just swaps its contents.
		if (!slidingDrawer.isOpened())
		{
			slidingDrawer.animateOpen();
			layoutSearch.setVisibility(View.INVISIBLE);
			layoutTitle.setVisibility(View.VISIBLE);
			imgShadow.setVisibility(View.VISIBLE);
			lvType.setDividerHeight(0);
		}

		childrenTypes.clear();
		// Example: with types [all, A(id 5), B(id 7)] and index 1, parentId is 5, so only subTypes
		// whose parentId is 5 are copied into childrenTypes.
		int parentId = types.get(index).getId();
		for (Type type : subTypes)
		{
			if (type.getParentId() == parentId)
			{
				childrenTypes.add(type);
			}
		}
		// The selected index drives the row highlight in the top-level list and is reset to -1
		// when the drawer closes.
		typeAdapter.setSelectedItem(index);
		typeAdapter.notifyDataSetChanged();
		typeSubAdapter.notifyDataSetChanged();
		txtSelectedName.setText(typeAdapter.getItem(index).getName());
	}

	private void search()
	{
		if (etxtSearchContent.getText().toString().trim().equals(""))
		{
			DisplayUtil.showToast(TypeActivity.this, "请输入搜索内容");
			return;
		}
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		// Requests the first page of 8 matches. The raw keyword is URL-encoded with Uri.encode,
		// while the emptiness check above uses the trimmed text.
		String url = "http://m.shop.example/product/listByCondition?pageSize=8&pageNo=1&" + "keyword=" + Uri.encode(etxtSearchContent
				.getText()
				.toString());
		asyncRequest.setUrl(url);
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback()
		{
			List<Product> products;

			@Override
			public void handleResult(String result)
			{
				products = CreateData.getProudctByCondition(result);
			}

			@Override
			public void requestFail()
			{

			}

			@Override
			public void refreshView()
			{
				// Results replace the category list only when at least one product matched;
				// otherwise a toast is shown and the category list stays visible.
				if (products.size() > 0)
				{
					lvType.setVisibility(View.INVISIBLE);
					lvSearchProduct.setVisibility(View.VISIBLE);
					searchAdapter.setProdtList(products);
					lvSearchProduct.setAdapter(searchAdapter);
				}
				else
				{
					DisplayUtil.showToast(TypeActivity.this, "没有要搜索的产品");
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning false without calling super means this activity does not act on the back key
		// itself and leaves the event unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
