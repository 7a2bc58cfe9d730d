/*
 * Drives the FGwan class from one screen: onCreate inflates the library layout, wires five buttons
 * to this activity, creates the FGwan instance with the app id and key, and registers a
 * switch-account listener. Each button tap calls one FGwan method, mostly with a callback object
 * bound to this activity. The lifecycle hooks log each event and pass resume and stop on to the
 * instance.
 */
package com.melteren.multisdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fgwan.library.R;
import com.fgwansdk.FGwan;

public class MainActivity extends Activity implements View.OnClickListener{

	/**
	 * Assigned only in onCreate, but onClick, onResume and onStop all use it; Android always runs
	 * onCreate before resume or any click.
	 */
	public FGwan fgwan;
	
	// 请用实际的id和key值替换   
	private String appId = "YOUR_APP_ID";
	private String appKey = "YOUR_APP_KEY";
	
	@Override
	public void onClick(View v) {
		
		// Only the five buttons wired in onCreate use this listener, so every delivered id matches
		// one of these cases.
		switch (v.getId()) {
		case R.id.btnLogin:									// 快速登陆
			fgwan.login(new LoginCallback(MainActivity.this));
			break;
		
		case R.id.btnChangeAccount:							// 切换账号，带回调
			fgwan.changeAccount(MainActivity.this, new ChangeAccountCallback(MainActivity.this));
			break;
			
		case R.id.btnPayInfo:							// 支付参数，包含回调

			// A fixed literal, so every tap submits the same order string.
			String cp_order = "108567396:515:44";
			
			// 充值的金额、订单号
			fgwan.pay("10仙玉", 10, cp_order, "44", new PayCallback(MainActivity.this));
			break;
			
		case R.id.btnSubmitRoleInfo:						// 上传角色信息
			
			fgwan.submitRoleInfo("S1", "华南一区", "100007", "江南一枝花", "99", "168", "江湖豪门", "8");
			break;
			
		case R.id.btnLogout:									// 登出   带回调

			// 注销接口
			fgwan.logout(MainActivity.this, new LogoutCallback(MainActivity.this));
			break;
		}
	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		FGwan.sendLog("Second Activity");
		
		setContentView(R.layout.fg_bind_tip);
		
		findViewById(R.id.btnLogin).setOnClickListener(this);
		findViewById(R.id.btnChangeAccount).setOnClickListener(this);
		findViewById(R.id.btnPayInfo).setOnClickListener(this);
		findViewById(R.id.btnSubmitRoleInfo).setOnClickListener(this);
		findViewById(R.id.btnLogout).setOnClickListener(this);
		
		// Created after the listeners are attached; no click can arrive before onCreate returns.
		fgwan = new FGwan(MainActivity.this, appId, appKey);
		fgwan.setSwitchAccountListener(new SwitchAccountListener(this));
	
	}
	
	@Override
	protected void onDestroy() {
		
		FGwan.sendLog("main:onDestroy");

		super.onDestroy();

	}

	@Override
	protected void onPause() {
		
		FGwan.sendLog("main:onPause");

		super.onPause();
		
	}

	@Override
	protected void onResume() {
		
		FGwan.sendLog("main:onResume");

		super.onResume();	
		
		// The instance is notified only after the framework's own resume has finished; onStop
		// below keeps the same order.
		fgwan.onResume();
		
	}

	@Override
	protected void onStop() {
		
		FGwan.sendLog("main:onStop");
		
		super.onStop();

		fgwan.onStop();
		
	}

}
