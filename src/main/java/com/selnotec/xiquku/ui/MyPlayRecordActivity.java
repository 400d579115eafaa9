/*
 * Hosts the play-record screen. onCreate discards any saved state, sets the layout and makes the
 * toolbar the action bar with a back arrow. It then adds a MyPlayRecordTabFragment into
 * myplayhistory_frame. When the menu is built, its jump item's action provider gets the activity
 * context and is passed to setMainListener.
 */
package com.selnotec.xiquku.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.db.MainAudioJumpActionProvider;
import com.selnotec.xiquku.fragb.MyPlayRecordTabFragment;

public class MyPlayRecordActivity extends ParentActivity {
	
	private Context context;
	/**
	 * Null until onCreateOptionsMenu runs, which happens after onCreate.
	 */
	public MainAudioJumpActionProvider audioJumpProvider;
	private Toolbar toolbar;
	private ActionBar actionBar;
	
	private void addRecordFragment(){
		MyPlayRecordTabFragment fragment = new MyPlayRecordTabFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The fragment is added on every onCreate; onCreate passes no saved state, so no earlier copy is restored beside it.
		ft.add(R.id.myplayhistory_frame, fragment);
		// commitAllowingStateLoss commits even after the activity's state has been saved, where
		// commit would throw.
		ft.commitAllowingStateLoss();
	}
	
	private void initToolbar(){
		
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_new);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState means the framework restores no saved
		// fragments or view state. Each onCreate starts from an empty frame.
		super.onCreate(null);
		context = this;
		setContentView(R.layout.act_myplayrecord);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		initToolbar();
		addRecordFragment();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_playjump, menu);
		MenuItem item = menu.findItem(R.id.main_play_audio_jump);
		// The provider comes from the menu resource and is cast to MainAudioJumpActionProvider. It
		// gets the context before it is registered with setMainListener.
		audioJumpProvider = (MainAudioJumpActionProvider) MenuItemCompat.getActionProvider(item);
		audioJumpProvider.attachContext(context);
		setMainListener(audioJumpProvider);
		return true;
	}
	

	
}
