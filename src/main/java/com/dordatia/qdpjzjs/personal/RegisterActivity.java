/*
 * Runs a sign-up screen where the user registers either with a phone number plus SMS captcha or
 * with an email, entering the password once or twice depending on the show-password box. The radio
 * choice swaps one of two pre-inflated input panels into a container and sets registerType, which
 * later picks the validation rules and the request. Pressing register runs checkInput, which first
 * copies the visible rows into registerInfos; register then sends the request, and its callback
 * parses the reply into MyApp, saves the account and moves the cart. A Timer ticks once a second
 * and posts to a main-thread Handler, which drives the captcha button countdown.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.ErrorCode;
import com.dordatia.qdpjzjs.common.adapter.RegisterAdapter;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.common.util.RegularExpression;
import com.dordatia.qdpjzjs.common.view.CornerListView;
import com.dordatia.qdpjzjs.index.MyApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	
	private Button btnBack;
	private RadioGroup radioGroup;
	private Button btnRegister;
	private View viewTel;
	private View viewMail;
	private LinearLayout linearRegisterInfo;
	private CornerListView clvTel;
	private CornerListView clvMail;
	private CheckBox cboxShowPw;
	private CheckBox cboxAgreeProtocol;
	private TextView txtRegisterProtocal;
	private RegisterAdapter telAdapter;
	private RegisterAdapter mailAdapter;
	private List<String> telInfos;
	private List<String> mailInfos;
	
	/**
	 * Matches the adapter type numbers used in createData and is set only by the radio listener.
	 * It selects which list setRegisterInfos reads and which URL getRegisterUrl builds.
	 */
	private int registerType = 0;    //0电话注册, 1邮箱注册
	private List<String> registerInfos;
	private AsyncNetRequest asyncRequest;
	private ProgressDialog progressDialog;
	
	private MyApp myApp;
	private SharedPreferences sp;
	
	private TimerTask task;   
    private Timer timer;
    /**
     * Shared between the Timer thread, which decrements it, and the main thread, which reads it in
     * getContent and resets it to 60 when the countdown ends.
     */
    int second = 60;	
    private final int CATCHA_CUTDOWN = 0x0;
    private final int RE_OBTAIN_CATCHA = 0x1;
    
    private EditText etxtMsgCaptcha;
    private Button btnObtainCaptcha;
    String strTel;
    
    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * btnObtainCaptcha even though the messages come from the Timer thread. On RE_OBTAIN_CATCHA
     * the counter is reset before the timer is cancelled, so the next countdown starts from 60
     * again.
     */
    Handler handler = new Handler() {  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
                case CATCHA_CUTDOWN:
                    btnObtainCaptcha.setText(getContent()); 
                    break;
                case RE_OBTAIN_CATCHA:
                	second = 60;
                	timer.cancel();
                	btnObtainCaptcha.setEnabled(true);
                	btnObtainCaptcha.setText(R.string.re_obtain_captcha);
                	break;
            }  
        }  
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_register);
		
		myApp = (MyApp) getApplication();
		sp = getSharedPreferences("cn.qdpjzjs", MODE_PRIVATE);
		
		// initView must run before setListener and createData, which use the views it finds.
		initView();
		setListener();
		createData();
		asyncRequest = new AsyncNetRequest(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开页面时停止验证码倒计时
		if (timer != null) {
			timer.cancel();
		}
	}

	private void initView() {
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnBack = (Button) findViewById(R.id.btn_back);
		linearRegisterInfo = (LinearLayout) findViewById(R.id.linear_info);
		
		// Both panels are inflated once and kept, so switching the radio choice keeps what was
		// typed into each. Only the phone panel is attached at start, matching the first radio
		// button that setListener checks.
		viewTel = LayoutInflater.from(this).inflate(R.layout.account_register_tel, null);
		viewMail = LayoutInflater.from(this).inflate(R.layout.account_register_mail, null);
		
		clvTel = (CornerListView) viewTel.findViewById(R.id.lv_tel);
		btnObtainCaptcha = (Button) viewTel.findViewById(R.id.btn_obtain_captcha);
		etxtMsgCaptcha = (EditText) viewTel.findViewById(R.id.etxt_msg_captcha);
		
		clvMail = (CornerListView) viewMail.findViewById(R.id.lv_mail);
		
		linearRegisterInfo.addView(viewTel);
		
		cboxShowPw = (CheckBox) findViewById(R.id.cbox_show_pw);
		cboxAgreeProtocol = (CheckBox) findViewById(R.id.checkbox_agree_protocol);
		txtRegisterProtocal = (TextView) findViewById(R.id.txt_register_protocal);
	}

	private void setListener() {
		((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				linearRegisterInfo.removeAllViews();
				switch (checkedId) {
					case R.id.radio_tel:
						registerType = 0;
						linearRegisterInfo.addView(viewTel);
						break;
	
					case R.id.radio_mail:
						registerType = 1;
						linearRegisterInfo.addView(viewMail);
						break;
				}
			}
		});
		
		// Starts checked to match setIsShowPw(true) and the two-row lists built in createData. The
		// listener is attached afterwards, so this call does not reach showPw.
		cboxShowPw.setChecked(true);
		cboxShowPw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showPw(isChecked);
			}
		});
		
		btnObtainCaptcha.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (checkTel())
					obtainMsgCaptcha();
			}
		});
		
		btnRegister.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (checkInput())
					register();
			}
		});
		
		txtRegisterProtocal.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this, RegisterProtocolActivity.class);
				startActivity(intent);
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});
	}

	private void createData() {
		telInfos = new ArrayList<String>();
		mailInfos = new ArrayList<String>();
		// Two rows each, for account and password; showPw appends a third, confirm-password row
		// when the box is unchecked.
		for (int i = 0; i < 2; i++) {
			telInfos.add("");
			mailInfos.add("");
		}
		telAdapter = new RegisterAdapter(this);
		mailAdapter = new RegisterAdapter(this);
		
		telAdapter.setType(0);
		telAdapter.setContents(telInfos);
		mailAdapter.setType(1);
		mailAdapter.setContents(mailInfos);
		telAdapter.setIsShowPw(true);
		mailAdapter.setIsShowPw(true);
		clvTel.setAdapter(telAdapter);
		clvMail.setAdapter(mailAdapter);
	}
	
	/**
	 * Keeps the row count in step with the flag: a shown password gives two rows, a hidden one
	 * gives three, with the extra empty confirm row added last. For example, unchecking turns
	 * telInfos from two entries into three, and checking again removes that last one.
	 */
	private void showPw(boolean isShow) {
		telAdapter.setIsShowPw(isShow);
		mailAdapter.setIsShowPw(isShow);
		if (isShow) {
			telInfos.remove(telInfos.size()-1);
			mailInfos.remove(mailInfos.size()-1);
		} else {
			telInfos.add("");
			mailInfos.add("");
		}
		telAdapter.notifyDataSetChanged();
		mailAdapter.notifyDataSetChanged();
		clvTel.invalidate();
		clvMail.invalidate();
	}
	
	private void obtainMsgCaptcha() {
		// The countdown starts before the request is sent, so the button is already disabled while
		// the request runs.
		captchaCountdown();
		
		progressDialog = ProgressDialog.show(this, null, "获取验证码...");
    	progressDialog.setCancelable(true);
    	
    	asyncRequest.setUrl("http://m.shop.example/user/verification_code?tel=" + strTel);
    	asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
    		// Starts empty, so if refreshView runs with no stored result it takes the error
    		// branch.
    		String result = "";
    		
			@Override
			public void handleResult(String result) {
				this.result = result;
			}
			
			@Override
			public void requestFail() {
				progressDialog.dismiss();
				DisplayUtil.showToast(RegisterActivity.this, "获取验证码失败, 请重试");
			}
			
			@Override
			public void refreshView() {
				progressDialog.dismiss();
				// Success is judged by both substrings appearing anywhere in the reply, not by
				// parsing it as JSON.
				if (result.contains("success") && result.contains("true")) {
					DisplayUtil.showToast(RegisterActivity.this, "验证码已发送, 注意查收");
				} else {
					ErrorCode.showErrorMsg(RegisterActivity.this, result);
				}
			}
		});	
	}
	
	private void captchaCountdown() {
		btnObtainCaptcha.setEnabled(false);
		timer = new Timer();
		task = new TimerTask() {  
            @Override  
            public void run() {  
            	second--;
            	int vMsg;
            	if (second == 0) {
            		vMsg = RE_OBTAIN_CATCHA;
            	} else {
            		vMsg = CATCHA_CUTDOWN;
            	}
                handler.sendEmptyMessage(vMsg);  
            }  
        };   
        // With zero delay the first tick runs at once, so the button shows 59 straight away. On
        // the 60th tick, 59 seconds in, second reaches 0 and RE_OBTAIN_CATCHA is posted instead.
        timer.schedule(task, 0, 1000);
	}
	
	public String getContent() {
        // Fills the countdown string resource with the current second; the handler calls this on
        // every tick.
        return DisplayUtil.getResStrFormat(this, R.string.msg_captcha_cutdown, second);  
    }  
	
	private boolean checkTel() {
		boolean isValid = false;
		// The phone number is the first row of the phone list, read through the view holder stored
		// in the row's tag. The value is kept in strTel for the captcha URL.
		RegisterAdapter.Item item = (RegisterAdapter.Item) clvTel.getChildAt(0).getTag();
		strTel = item.etxtContent.getText().toString();
		
		if (strTel.equals("")) {
			DisplayUtil.showToast(this, "请输入手机号");
		} else if (!RegularExpression.isMobileNO(strTel)) {
			DisplayUtil.showToast(this, "请输入正确的手机号");
		} else {
			isValid = true;
		}
		
		return isValid;
	}
	
	private boolean checkInput() {
		// Checks run in order and stop at the first failure, showing one toast: the account field
		// by registerType, then the password, then the confirm row only when the password is
		// hidden and three rows exist, then the captcha only for phone sign-up, and finally the
		// protocol box.
		setRegisterInfos();
		boolean isValid = false;
		
		if (registerType == 0 && registerInfos.get(0).equals("")) {
			DisplayUtil.showToast(this, "请输入手机号");
		} else if (registerType == 0 && !RegularExpression.isMobileNO(registerInfos.get(0))) {
			DisplayUtil.showToast(this, "请输入正确的手机号");
		} else if (registerType == 1 && registerInfos.get(0).equals("")) {
			DisplayUtil.showToast(this, "请输入邮箱");
		} else if (registerType == 1 && !RegularExpression.checkEmail(registerInfos.get(0))) { 
			DisplayUtil.showToast(this, "请输入正确的邮箱");
		} else if (registerInfos.get(1).equals("")) {
			DisplayUtil.showToast(this, "请输入密码");
		} else if (!cboxShowPw.isChecked() && registerInfos.size() > 2 && registerInfos.get(2).equals("")) {
			DisplayUtil.showToast(this, "请输入确认密码");
		} else if (!cboxShowPw.isChecked() && registerInfos.size() > 2 && !registerInfos.get(2).equals(registerInfos.get(1))) {
			DisplayUtil.showToast(this, "两次输入密码不一致");
		} else if (registerType == 0 && etxtMsgCaptcha.getText().toString().trim().equals("")) {
			DisplayUtil.showToast(this, "请输入验证码");
		} else if (!cboxAgreeProtocol.isChecked()) {
			DisplayUtil.showToast(this, "未同意注册协议");
		} else {
			isValid = true;
		}
		
		return isValid;
	}

	private void setRegisterInfos() {
		registerInfos = new ArrayList<String>();
		// Reads the typed text straight from the row views rather than from telInfos.
		// telInfos.size() serves for both panels because showPw keeps both lists the same length,
		// and each row must already be laid out for getChildAt(i) to return it.
		for (int i = 0; i < telInfos.size(); i++) {
			RegisterAdapter.Item item;
			if (registerType == 0) {
				item = (RegisterAdapter.Item) clvTel.getChildAt(i).getTag();
			} else {
				item = (RegisterAdapter.Item) clvMail.getChildAt(i).getTag();
			}
			
			registerInfos.add(item.etxtContent.getText().toString());
		}
	}
	
	private void register() {
		progressDialog = ProgressDialog.show(this, null, "注册...");
    	progressDialog.setCancelable(true);
    	
    	asyncRequest.setUrl(getRegisterUrl());
    	asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
    		String msg;
    		
			@Override
			public void handleResult(String result) {
				msg = getRegisterMsg(result);
			}
			
			@Override
			public void requestFail() {
				progressDialog.dismiss();
				DisplayUtil.showToast(RegisterActivity.this, "注册失败");
			}
			
			@Override
			public void refreshView() {
				progressDialog.dismiss();
				DisplayUtil.showToast(RegisterActivity.this, msg);
				// Only the exact success text from getRegisterMsg closes the screen with
				// RESULT_OK; any error text leaves the form open for another try.
				if (msg.equals("注册成功")) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		
	}
	
	private void arrangeCart() {
		CartDao cartDao = new CartDao(this);
		// Uses myApp.userId, so it must run after generateUserInfo has set it.
		cartDao.moveCart(-1, myApp.userId);
	}

	private String getRegisterUrl() {
		String url;
		// Phone sign-up sends the SMS code along with the account and password, while email
		// sign-up sends no code. Every value goes through encodeParam, so characters such as & or
		// spaces in a password keep the query intact.
		if (registerType == 0) {
			url = "http://m.shop.example/user/reg_by_mobile?tel=" + encodeParam(registerInfos.get(0)) + "&pass=" + 
					encodeParam(registerInfos.get(1)) + "&verification=" + encodeParam(etxtMsgCaptcha.getText().toString());
		} else {
			url = "http://m.shop.example/user/reg_by_email?mail=" + encodeParam(registerInfos.get(0)) + "&pass=" + encodeParam(registerInfos.get(1));
		}
		return url;
	}
	
	// URL-encodes a query parameter value
	private String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the raw value; Java requires every platform to support UTF-8.
			return value;
		}
	}
	
	private String getRegisterMsg(String result) {
		String msg;
		// A reply counts as an error only if it contains both substrings; anything else counts as
		// success and fills the session state here.
		if (result.contains("error") && result.contains("code")) {
			msg = ErrorCode.getError(this, result);
		} else {
			msg = "注册成功";
			generateUserInfo(result);
			// Whatever was typed in the first row, phone number or email, is saved under
			// userAccount.
			sp.edit().putString("userAccount", registerInfos.get(0)).commit();
			arrangeCart();
		}
		return msg;
	}
	
	private void generateUserInfo(String result) {
		try {
			// optInt yields 0 and optString an empty string for missing keys, so a partial reply
			// still sets every field. If the reply is not a JSON object, the exception is logged
			// and MyApp keeps its previous values.
			JSONObject json = new JSONObject(result);
			
			myApp.userId = json.optInt("userId");
			myApp.point = json.optInt("credit");
			myApp.grade = json.optString("levelName");
			myApp.mobile = json.optString("mobile");
			myApp.email = json.optString("email");
			myApp.password = json.optString("password");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
