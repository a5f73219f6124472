/*
 * Shows a paged list of limited-time items, each with a countdown, and opens the product detail
 * screen for any item whose countdown has not reached zero. Pages of eight are fetched with
 * AsyncNetRequest, and each response is appended to the shared beers list that the adapter
 * displays. The list footer works as a "load more" button. After the first page arrives, a Handler
 * loop ticks every second. Each tick decrements every running countdown in place and redraws the
 * list, until the activity is destroyed.
 */
package com.dordatia.qdpjzjs.dailywine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.classification.ProductDetailActivity;
import com.dordatia.qdpjzjs.common.adapter.TodayBeerAdapter;
import com.dordatia.qdpjzjs.common.entity.TodayBeer;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.CreateData;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/***
 * 
 * ProjectName: QDPJZJS 
 * PackageName: com.dordatia.qdpjzjs.dailywine
 * Description: 今日限量
 *
 */
public class TodayBeerActivity extends Activity{
    ListView lvBeer;
    TodayBeerAdapter adapter;
    /**
     * Shared backing list: the adapter reads it, page loads append to it and the countdown loop
     * rewrites its entries, so both writers are synchronized on the activity.
     */
    List<TodayBeer> beers = new ArrayList<>();
    private View footerView;
    private TextView txtMore;
    private LinearLayout loadProgressBar;
    /**
     * Zero-pads each time part to two digits, e.g. an hour of 5 becomes "05".
     */
    final String FORMAT = "%02d";
    /**
     * Page most recently requested; a footer click increments it and a failed load decrements it
     * again, so the next click asks for the same page.
     */
    int pageNo = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.today_beer);
        initView();
        createData(pageNo);
    }

    /**初始化*/
    private void initView() {
        lvBeer = (ListView) findViewById(R.id.lv_beer);
        setFooterView();
        lvBeer.addFooterView(footerView);
        adapter = new TodayBeerAdapter(this, lvBeer);
        adapter.setTodayBeer(beers);
        lvBeer.setAdapter(adapter);
        lvBeer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items whose countdown reads "00:00:00" have ended, so taps on them do nothing.
                if(!beers.get(position).getStrCutdown().equals("00:00:00")){
                    int productId = beers.get(position).getId();
                    Intent intent = new Intent(TodayBeerActivity.this,ProductDetailActivity.class);
                    intent.putExtra("productId",productId);
                    startActivity(intent);
                }
            }

        });
    }

    /**创建数据**/
    private void createData(int pageNo) {
        AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
        // Eight items per page; refreshView compares the response size with this number to detect
        // the last page.
        asyncRequest.setUrl("http://m.shop.example/product/listDayBeerByPage?pageSize=8&pageNo="+pageNo);
        asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
            // Filled by handleResult and read by refreshView on the same callback, so refreshView
            // depends on handleResult having run first.
            List<TodayBeer> beerList;
            @Override
            public void handleResult(String result) {
                beerList = CreateData.getTodayBeers(result);
            }

            @Override
            public void requestFail() {
                // 失败的页没有加载，再点"加载更多"时重新请求该页
                TodayBeerActivity.this.pageNo--;
                footerView.setEnabled(true);
                txtMore.setVisibility(View.VISIBLE);
                loadProgressBar.setVisibility(View.GONE);
                DisplayUtil.showToast(TodayBeerActivity.this,"加载错误");
            }
            @Override
            public void refreshView() {
                addTodayBeer(beerList);
                adapter.notifyDataSetChanged();
                // A page shorter than eight means nothing more can be fetched, so the footer is
                // removed instead of being re-enabled.
                if(beerList.size()<8){
                    lvBeer.removeFooterView(footerView);
                }else{
                    footerView.setEnabled(true);
                    txtMore.setVisibility(View.VISIBLE);
                    loadProgressBar.setVisibility(View.GONE);
                }
                // pageNo here is the method parameter, the page this request asked for. The
                // once-per-second loop is therefore started only by the first page's response, and
                // items from later pages are ticked by the loop already running.
                if(pageNo == 1){
                    runnable.run();//限时功能
                }
            }
        });

    }

    /**
     * Synchronized with refreshStrCutDown so a page is never appended while the countdown loop is
     * iterating over beers.
     */
    private synchronized void addTodayBeer (List<TodayBeer> beerList){
        for(TodayBeer beer:beerList){
            beers.add(beer);
        }
    }

    Handler handler = new Handler();
    /**
     * Each run ticks all countdowns and then reposts itself one second later, forming a loop that
     * only removeCallbacks in onDestroy stops.
     */
    private Runnable runnable = new Runnable(){
        @Override
        public void run() {
            refreshStrCutDown();
        }
    };

    /**刷新倒计时**/
    private synchronized void refreshStrCutDown(){
        for(TodayBeer beer:beers){
            // Finished items are skipped, so once an entry shows "00:00:00" it stays frozen.
            if(!beer.getStrCutdown().equals("00:00:00")){
                beer.setStrCutdown(cutDown(beer));
            }
        }
        adapter.notifyDataSetChanged();
        handler.postDelayed(runnable, 1000);
    }

    /**倒计时**/
    private String cutDown(TodayBeer beer){
        long second =beer.getSecond();
        long min = beer.getMin();
        long hour = beer.getHour();
        long day = beer.getDay();
        // Borrows like a subtraction: day 0, hour 1, min 0, second 0 becomes second 59, min 59,
        // hour 0 and shows "00:59:59"; day 1 with the rest 0 rolls to day 0 and "23:59:59".
        --second;
        if(second<0){
            second = 59;
            --min;
            if(min<0){
                min=59;
                --hour;
                if(hour<0){
                    hour=23;
                    --day;
                    if(day<0){
                        // Borrowing past day zero means the time is up; the fields are left
                        // unwritten and this marker stops all further ticks for the item.
                        return "00:00:00";
                    }
                }
            }
        }
        beer.setSecond(second);
        beer.setMin(min);
        beer.setHour(hour);
        beer.setDay(day);
        // While at least one day remains, only days and hours are shown, e.g. 2天5小时; minutes and
        // seconds appear only on the last day.
        if(day>0){
            return new StringBuilder().append(day).append("天").append(hour).append("小时")+"";
        }else {
            return String.format(FORMAT, hour)+":"+String.format(FORMAT, min) + ":" + String.format(FORMAT, second);
        }
    }

    /**
     * 设置脚布局
     */
    private void setFooterView() {
        footerView = LayoutInflater.from(this).inflate(R.layout.person_order_lv_foot, null);
        txtMore = (TextView) footerView.findViewById(R.id.txt_more);
        loadProgressBar = (LinearLayout) footerView.findViewById(R.id.lin_load);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer is disabled while the request is pending so repeated taps don't
                // request more pages; refreshView or requestFail re-enables it.
                txtMore.setVisibility(View.GONE);
                loadProgressBar.setVisibility(View.VISIBLE);
                footerView.setEnabled(false);
                pageNo++;
                createData(pageNo);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the self-reposting runnable would keep firing and keep a reference to the
        // destroyed activity.
        handler.removeCallbacks(runnable);//停止倒计时
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is reported as unhandled without calling super, so Activity's own key handling
        // never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
