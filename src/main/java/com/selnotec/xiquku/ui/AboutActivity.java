/*
 * Builds an About screen: onCreate inflates the layout, shows the app version, and attaches click
 * handlers to five rows. It then calls initActionBar, which installs the toolbar as the action bar
 * with a back arrow. Three rows open PrivacyActivity, each with a Chinese title and a URL taken
 * from DisplayUtil. One row opens a fixed public web address in whatever app handles ACTION_VIEW,
 * and the rating row asks an app store to show this package's page. initActionBar needs the
 * toolbar field, which onCreate assigns first.
 */
package com.selnotec.xiquku.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.DisplayUtil;

public class AboutActivity extends ParentActivity {

	private Toolbar toolbar;
	private LinearLayout ratingLayout; // 好评layout
	private LinearLayout userAgreementLayout; // 用户协议layout
	private LinearLayout privacyPolicyLayout; // 隐私政策layout
	private LinearLayout disclaimerLayout; // 免责声明layout
	private LinearLayout icpLayout; // ICP备案layout
	private TextView versionText;
	private ActionBar actionbar;

	private Context context;

	// 设置actionBar
	private void initActionBar() {
		// The toolbar field must already be set by onCreate; getSupportActionBar then returns the
		// bar backed by it.
		setSupportActionBar(toolbar);
		actionbar = getSupportActionBar();
		// Title display is turned off and the title is set to empty, so the bar itself draws only
		// the custom back arrow.
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setHomeAsUpIndicator(R.drawable.actionbar_back_new);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle("");
		// A tap on the arrow goes to onBackPressed, giving the same result as the system back
		// button.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.act_about);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		versionText = (TextView) findViewById(R.id.version);

		// A versionName of "1.2" is shown as "Version 1.2".
		String versionName = DisplayUtil.getVersionName(this);
		this.versionText.setText("Version " + versionName);

		ratingLayout = (LinearLayout) findViewById(R.id.haoping_layout);
		ratingLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				openAppMarket();
			}
		});

		disclaimerLayout = (LinearLayout) findViewById(R.id.mianze_layout);
		disclaimerLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// The Chinese string becomes the page title, and DisplayUtil builds the URL using
				// this activity as its context.
				PrivacyActivity.start(AboutActivity.this, "免责声明",
						DisplayUtil.getDisclaimerUrl(AboutActivity.this));
			}
		});

		userAgreementLayout = (LinearLayout) findViewById(R.id.yhxy_layout);
		userAgreementLayout.setOnClickListener(new SafeClickListener() {

			@Override
			public void onSafeClick(View v) {
				PrivacyActivity.start(AboutActivity.this, "用户协议",
						DisplayUtil.getUserAgreementUrl(AboutActivity.this));
			}
		});

		privacyPolicyLayout = (LinearLayout) findViewById(R.id.ystk_layout);
		privacyPolicyLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				PrivacyActivity.start(AboutActivity.this, "隐私政策",
						DisplayUtil.getPrivacyUrl(AboutActivity.this));
			}
		});

		icpLayout = (LinearLayout) findViewById(R.id.icp_layout);
		icpLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Opens the ICP filing site in any installed app that handles web links.
				Uri uri = Uri.parse("https://beian.miit.gov.cn");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		// Runs last, after the toolbar was looked up near the top of onCreate.
		initActionBar();
	}

	private void openAppMarket() {
		// 跳转app到应用商店评论
		try {
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK starts the store in its own task rather than on top of this activity.
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(goToMarket);
		} catch (Exception e) {
			Toast.makeText(this, "无法打开应用市场", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

}
