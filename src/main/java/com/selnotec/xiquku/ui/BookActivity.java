/*
 * Shows a feedback form with a problem-description field and a contact field. initActionBar adds a
 * toolbar back arrow right after the layout is inflated. Tapping submit first checks for a
 * network, then requires both fields to be non-empty. When both are filled, it shows a success
 * toast and closes the activity.
 */
package com.selnotec.xiquku.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.DisplayUtil;

public class BookActivity extends ParentActivity {

	private Toolbar toolbar;
	private ActionBar actionbar;
	private EditText contentEditText;// 问题描述
	private EditText contactEditText;// 联系方式
	private Button submitButton; // 提交按钮

	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		setContentView(R.layout.act_book);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		initActionBar();

		contentEditText = (EditText) findViewById(R.id.et_content);
		contactEditText = (EditText) findViewById(R.id.et_contact);
		submitButton = (Button) findViewById(R.id.bt_submit);
		submitButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// A result of -1 from DisplayUtil.getNetworkType is treated as no network, and any
				// other value counts as connected. This check runs before either field is read.
				boolean connected = DisplayUtil.getNetworkType(BookActivity.this) != -1;
				if (!connected) {
					Toast.makeText(BookActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				// Text is read at tap time, so edits made after an earlier failed attempt are
				// picked up.
				String content = BookActivity.this.contentEditText.getText().toString();
				String contact = BookActivity.this.contactEditText.getText().toString();

				// DisplayUtil.isEmpty counts whitespace-only text as empty; either empty field
				// blocks submission.
				if (DisplayUtil.isEmpty(content) || DisplayUtil.isEmpty(contact)) {
					Toast.makeText(BookActivity.this, "问题描述和联系方式都必填", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(BookActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
					// finish removes this screen, so the typed text is discarded with it.
					BookActivity.this.finish();
				}
			}
		});
	}

	// 设置actionBar
	private void initActionBar() {
		setSupportActionBar(toolbar);
		actionbar = getSupportActionBar();
		// Same setup as in AboutActivity: no title, a custom back arrow, and a navigation tap that
		// runs onBackPressed.
		actionbar.setHomeAsUpIndicator(R.drawable.actionbar_back_new);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle("");
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}
}
