/*
 * Shows the favourites screen: a back-arrow toolbar above a tab fragment that is added once into a
 * frame. onCreate finds the toolbar before setupToolbar uses it, then adds the fragment. When the
 * options menu is built, its player-jump action provider gets this activity as context and is
 * handed to setMainListener.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.db.MainAudioJumpActionProvider;
import com.selnotec.xiquku.fragb.MyCollectTabFragment;

/**
 * @description 我的收藏Tab页面
 */
public class MyCollectActivity extends ParentActivity {

    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Holds this activity so the menu's action provider can be given it later.
     */
    private Context context;
    /**
     * Stays null until onCreateOptionsMenu has run.
     */
    public MainAudioJumpActionProvider audioJumpProvider;

    /**
     * 创建收藏专辑Fragment (内部含Tab)
     */
    private void addCollectFragment() {
        // A new fragment is added on each call, so calling this twice stacks two in the frame.
        MyCollectTabFragment fragment = new MyCollectTabFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.myfavorite_frame, fragment);
        ft.commitAllowingStateLoss();
    }
    /**
     * 初始化 Toolbar
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_new);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        // The navigation arrow reuses onBackPressed, so it behaves like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        context = this;
        setContentView(R.layout.act_mycollect);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        addCollectFragment();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_playjump, menu);
        MenuItem menuItem = menu.findItem(R.id.main_play_audio_jump);
        // The cast assumes the menu item declares this provider class; attachContext runs before
        // setMainListener receives it.
        audioJumpProvider = (MainAudioJumpActionProvider) MenuItemCompat.getActionProvider(menuItem);
        audioJumpProvider.attachContext(context);
        setMainListener(audioJumpProvider);
        return true;
    }

}
