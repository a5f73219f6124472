/*
 * Sends one HTTP request per sendRequest call on a new thread and reports back through
 * ResponseCallback. Set the URL and method with setUrl and setSubmitType before calling
 * sendRequest; the worker reads both fields when it runs. Cookies are shared across requests
 * through Session.cookieStore and persisted whenever a response leaves the client's store
 * non-empty. A 200 response goes to handleResult on the worker thread, then refreshView runs on
 * the caller's thread; any other status or any exception leads to requestFail there.
 */
package com.dordatia.qdpjzjs.common.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncNetRequest {

	private String url = "";
	private Context context;
	private String submitType = "GET";

	public AsyncNetRequest(Context context) {
		this.context = context;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSubmitType(String submitType) {
		this.submitType = submitType;
	}

	@SuppressLint("HandlerLeak")
	public void sendRequest(final List<NameValuePair> params,
			final ResponseCallback callback) {
		Log.e("Request--URL", url);
		Log.e("Request--Method", submitType);
		Log.e("Request--Params", params == null ? "null" : params.toString());

		final int REQUEST_SUCCESS = 0, REQUEST_FAIL = 1;

		// Created on the calling thread, so sendRequest needs a thread with a Looper, and
		// refreshView and requestFail both run there.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case REQUEST_SUCCESS:
					callback.refreshView();
					break;
				case REQUEST_FAIL:
					callback.requestFail();
					break;
				default:
					break;
				}
			}
		};

		new Thread() {
			@Override
			public void run() {	
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					// 如果Session.CookieStore 不为空,进行Cookie的设置
					if (Session.cookieStore != null) {
						httpClient.setCookieStore(Session.cookieStore);
					}
					HttpResponse httpResponse;
					// The match is case-sensitive: only exactly "POST" posts; any other value,
					// such as "post", sends a GET and params are not sent.
					if (submitType.equals("POST")) {
						HttpPost httpRequest = new HttpPost(url);
						if (params != null) {
							// Params are form-encoded as UTF-8 in the body, e.g. name=a and id=1
							// become name=a&id=1.
							HttpEntity httpEntity = new UrlEncodedFormEntity(
									params, "UTF-8");
							httpRequest.setEntity(httpEntity);
						}
						// httpResponse是请求响应对象
						httpResponse = httpClient.execute(httpRequest);
					} else {
						HttpGet httpRequest = new HttpGet(url);
						httpResponse = httpClient.execute(httpRequest);
					}
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String result = EntityUtils.toString(httpResponse
								.getEntity());
						// 有Cookie时，将其保存到Session中的CookieStore
						CookieStore cookieStore = httpClient.getCookieStore();
						if (cookieStore.getCookies().size() != 0) {
							Session.cookieStore = cookieStore;
							// 对cookieStore进行 存储
							Session.saveCookieStore(context, cookieStore);
						}
						Log.e("请求cookie", cookieStore.getCookies().size() + "");
						// 服务返回有结果
						if (result != null) {
							Log.e("Request--Result", result);
							// Runs on the worker thread before refreshView is queued; if it
							// throws, the catch below reports requestFail instead.
							callback.handleResult(result);
							handler.sendEmptyMessage(REQUEST_SUCCESS);
						} else {
							Log.e("Request--NullResult", "响应为空");
							handler.sendEmptyMessage(REQUEST_FAIL);
						}
					} else {
						String statusCode = String.valueOf(httpResponse
								.getStatusLine().getStatusCode());
						Log.e("Request--ErrorCode", statusCode);
						handler.sendEmptyMessage(REQUEST_FAIL);
					}
					// 释放本次请求的连接
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					Log.e("Request--Error", "请求时出现异常");
					handler.sendEmptyMessage(REQUEST_FAIL);
				}
			}
		}.start();
	}

	public interface ResponseCallback {
		public void handleResult(String result);

		public void refreshView();

		public void requestFail();
	}
}
