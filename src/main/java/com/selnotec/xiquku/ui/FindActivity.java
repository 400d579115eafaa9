/*
 * Runs a search screen where the user types a keyword, gets a popup of matching hot words, and
 * opens results in a fragment container. Hot words load once in the background into hotWords. Each
 * text change posts a message to SuggestionHandler, which filters hotWords into suggestions, the
 * list the popup's adapter shows. Submitting, picking a suggestion or a hot-word callback through
 * onResult all lead to showSearchResults, which hides the fragment in search_frame, adds a results
 * fragment and saves the keyword. pendingQuery is set around text changes made by the code itself,
 * so that they do not open the popup again.
 */
package com.selnotec.xiquku.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.db.SearchHistoryManager;
import com.selnotec.xiquku.fragb.FindHotWordFragment;
import com.selnotec.xiquku.fragb.FindTabPagerFragment;
import com.selnotec.xiquku.fragb.KeywordListener;
import com.selnotec.xiquku.parcel.HotFind;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.SoftKeyboardListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class FindActivity extends ParentActivity implements KeywordListener {

    /**
     * Cap on rows sized into the popup height; longer lists get a fixed height and scroll.
     */
    private static final int maxVisibleItems = 6;

    private Toolbar toolbar;

    private ImageView backButton;

    private SearchView searchView;

    private LinearLayout searchEditFrame;

    private EditText searchEditText;

    private ImageView closeButton;

    private ImageView searchIcon;

    private ListPopupWindow suggestionPopup;

    private TextView searchTextView;

    /**
     * Filled only by loadHotWords and read by filterHotWords; it stays empty until the background
     * load succeeds.
     */
    private List<String> hotWords = new ArrayList<String>();
    private ArrayAdapter suggestionAdapter;
    /**
     * The same list object backs suggestionAdapter, so SuggestionHandler must change it in place
     * and then notify the adapter.
     */
    private List<String> suggestions = new ArrayList<String>();

    private SuggestionHandler searchHandler;

    /**
     * True while a results fragment sits over the hot-word fragment; the close button uses it to
     * decide whether to bring hot words back.
     */
    private boolean showingResults;

    private Context context;

    private InputMethodManager inputMethodManager;
    private ActionBar actionBar;

    /**
     * The popup is shown only while this is true, so suggestions that arrive while the window is
     * unfocused are not displayed.
     */
    private boolean windowFocused = false;

    /**
     * Holds the text the code is about to put in the search view, so onQueryTextChange can tell
     * that change apart from typing; it is reset to "" right after.
     */
    private String pendingQuery;

    /**
     * Compares the focused EditText's on-screen bounds with the touch point. A null view or a
     * non-EditText view gives false, so the keyboard is left alone.
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if ((v == null) || (!(v instanceof EditText))) {
            return false;
        }
        int[] location = {0, 0};
        v.getLocationOnScreen(location);
        int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left + v.getWidth();
        if (event.getX() < left || event.getX() > right || event.getY() < top || event.getY() > bottom) {
            // 点击区域在edittext外侧
            return true;
        }
        return false;
    }

    private void initActionBar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setTitle("");
    }

    private void loadHotWords() {
        // Gathered off the main thread, then put in hotWords on it, where filterHotWords reads it.
        final List<String> words = new ArrayList<String>();
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                JsonObject jsonObject = NetworkClient.fetchJson(ApiUrls.buildHotSearchAllUrl());
                // A failed fetch or missing content leaves words empty, and onPostExecute then
                // keeps the previous hotWords.
                if (jsonObject == null) return null;

                JsonArray jsonArray = NetworkClient.contentOf(jsonObject);
                if (jsonArray == null) return null;
                int size = jsonArray.size();
                for (int i = 0; i < size; i++)
                {
                    HotFind hotFind = CoreApplication.getGson().fromJson(jsonArray.get(i), HotFind.class);
                    words.add(hotFind.getKeyword());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Replacing hotWords only on a non-empty result keeps an older list from being
                // wiped by an empty or failed load.
                if (!words.isEmpty()) {
                    hotWords.clear();
                    hotWords.addAll(words);
                }
            }
        }.execute();
    }


    /**
     * Always returns true. The fragment currently found in search_frame is hidden, not removed, so
     * the close button can later hide the results and add a fresh hot-word fragment over it.
     */
    private boolean showSearchResults(String query) {
        showingResults = true;
        suggestionPopup.dismiss();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment contentFragment = FindTabPagerFragment.newInstance(DisplayUtil.trimToEmpty(query));
        Fragment shownFragment = getSupportFragmentManager().findFragmentById(R.id.search_frame);
        ft.hide(shownFragment);
        ft.add(R.id.search_frame, contentFragment);
        ft.commitAllowingStateLoss();
        // The keyword is trimmed again here, so history and the results fragment get the same
        // string.
        SearchHistoryManager.getInstance(FindActivity.this).saveKeyword(DisplayUtil.trimToEmpty(query));
        return true;
    }

    /**
     * Case-sensitive substring match that keeps hotWords order; for hot words "abc" and "xbz",
     * keyword "b" returns both and "bc" returns only "abc". An empty keyword matches every word.
     */
    public List<String> filterHotWords(String keyword) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < hotWords.size(); i++) {
            if (hotWords.get(i).contains(keyword)) {
                result.add(hotWords.get(i));
            }
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a finger-down outside the focused EditText the keyboard is hidden, and the event
        // still goes through normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    protected void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });

        searchTextView = (TextView) findViewById(R.id.tv_search);
        searchTextView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // When getNetworkType reports -1, only a toast is shown and no search starts.
                if (DisplayUtil.getNetworkType(FindActivity.this) == -1) {
                    Toast.makeText(FindActivity.this,"无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                searchEditText.clearFocus();
                // Blank or whitespace-only input hides the keyboard but opens no results.
                if (DisplayUtil.isNotEmpty(DisplayUtil.trimToEmpty(searchEditText.getText().toString()))) {
                    showSearchResults(DisplayUtil.trimToEmpty(searchEditText.getText().toString()));
                }
            }
        });
        loadHotWords();
        searchView = (SearchView) findViewById(R.id.view_searcher);

        searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        // Zero width and height collapse the search view's magnifier icon so the text field starts
        // at the left edge.
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0,0));

        searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);


        searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);

        // When the keyboard closes the field loses focus. onKeyboardShown is left empty.
        SoftKeyboardListener listener = new SoftKeyboardListener(searchEditText);
        listener.addListener(new SoftKeyboardListener.OnSoftKeyboardStateListener() {
            @Override
            public void onKeyboardShown(int height) {

            }

            @Override
            public void onKeyboardHidden() {
                searchEditText.clearFocus();
            }
        });
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        searchEditText.setHintTextColor(Color.parseColor("#666666"));
        searchEditText.setTextColor(Color.parseColor("#000000"));
        // Input is capped at 12 characters, which also bounds the keyword passed to
        // filterHotWords.
        searchEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
        searchEditText.setFocusable(true);
        searchEditText.setClickable(true);
        suggestionPopup = new ListPopupWindow(this);
        suggestionAdapter = new ArrayAdapter(this,
                R.layout.popup_find_item, suggestions);
        suggestionPopup.setAdapter(suggestionAdapter);
        suggestionPopup.setAnchorView(searchEditText);
        // Non-modal, so the user can keep typing in the anchored field while the popup is open.
        suggestionPopup.setModal(false);

        suggestionPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (DisplayUtil.getNetworkType(context) == -1) {
                    Toast.makeText(FindActivity.this,"无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reads the list behind the adapter, so the position matches the row the user
                // tapped.
                String selected = suggestions.get(position);
                // setText fires onQueryTextChange with this same text; because it equals
                // pendingQuery the popup is dismissed instead of refilled.
                pendingQuery = selected;
                searchEditText.setText(selected);
                searchEditText.setSelection(searchEditText.getText().length());
                pendingQuery = "";
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                showSearchResults(selected);
            }
        });

        closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setColorFilter(Color.GRAY);
        closeButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                searchEditText.setText("");
                // Clearing the text alone leaves the results visible; only when results are
                // showing is a new hot-word fragment added over them.
                if (showingResults) {
                    showingResults = false;
                    FindHotWordFragment hotWordFragment = new FindHotWordFragment();
                    hotWordFragment.setListener(FindActivity.this);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.search_frame);
                    ft.hide(contentFragment);
                    ft.add(R.id.search_frame, hotWordFragment);
                    ft.commitAllowingStateLoss();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Empty text skips the handler and goes straight to dismissing the popup.
                if (!DisplayUtil.isEmpty(s)) {
                    // 如果 pendingQuery 已经有值了，不要重复把视图的输入作为搜索词
                    if (!DisplayUtil.isNotEmpty(s) || !DisplayUtil.trimToEmpty(s).equals(DisplayUtil.trimToEmpty(pendingQuery))) {
                        Message msg = new Message();
                        // The handler acts only on what == 1, so both sides must use this code.
                        msg.what = 1;
                        msg.obj = DisplayUtil.trimToEmpty(s);
                        searchHandler.sendMessage(msg);
                        return true;
                    }
                }
                suggestionPopup.dismiss();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                searchEditText.clearFocus();
                // Unlike the search button, this path does not skip blank text before opening
                // results.
                showSearchResults(s);
                 return true;
            }
        });

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) searchEditFrame
                .getLayoutParams();
        param.setMargins(0, 0, 0, 0);
        searchEditFrame.setLayoutParams(param);

        // Posting defers the call until the view's message queue runs it, after the current setup
        // pass.
        searchView.post(new Runnable() {
            @Override
            public void run() {
                searchView.setIconifiedByDefault(false);
            }
        });
        // The first fragment in search_frame; later results fragments are added on top and hide
        // it.
        FindHotWordFragment hotWordFragment = new FindHotWordFragment();
        hotWordFragment.setListener(this);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.search_frame, hotWordFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed(){
        // The keyboard is hidden before finishing, so it is not left over the previous screen.
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is not passed on, so fragments are not restored and initViews always starts
        // from a fresh hot-word fragment.
        super.onCreate(null);
        context = this;
        setContentView(R.layout.act_find);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Created before initViews, because the query listener set up there sends messages to it.
        searchHandler = new SuggestionHandler();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        initActionBar();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Toolbar takes focus on resume so that focus is not left on the search field.
        toolbar.setFocusable(true);
        toolbar.setFocusableInTouchMode(true);
        toolbar.requestFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
    }

    @Override
    public void onResult(String keyword) {
        // Setting pendingQuery first makes the change from setQuery skip the popup. Passing true
        // submits, which leads through onQueryTextSubmit to showSearchResults.
        pendingQuery = DisplayUtil.trimToEmpty(keyword);
        searchView.setQuery(DisplayUtil.trimToEmpty(keyword), true);
        pendingQuery = "";
    }

    private class SuggestionHandler extends Handler {
        public SuggestionHandler() {

        }

        @Override
        public void handleMessage(Message msg) {
            // Messages come from onQueryTextChange with a trimmed keyword in obj. The field is
            // given focus again so the popup anchors to an active input.
            if (msg.what == 1) {
                searchEditText.setFocusableInTouchMode(true);
                searchEditText.setFocusable(true);
                searchEditText.requestFocus();
                suggestions.clear();
                suggestions.addAll(filterHotWords((String) msg.obj));
                suggestionAdapter.notifyDataSetChanged();
                if (suggestions.size() > 0) {
                    if (suggestions.size() <= maxVisibleItems) {
                        // Height is one 36dp row per suggestion plus 4dp; three suggestions give 3
                        // × 36 + 4 = 112dp.
                        suggestionPopup.setHeight((int)(suggestions.size() * DisplayUtil.dipToPx(36.0f)) + (int) DisplayUtil.dipToPx(4.0f));
                    } else {
                        // Past six rows the height is fixed at 6 × 36 + 15 + 4 = 235dp and the
                        // list scrolls inside it.
                        suggestionPopup.setHeight(((int)(DisplayUtil.dipToPx(36.0f) * maxVisibleItems))  + (int)DisplayUtil.dipToPx(15) + (int) DisplayUtil.dipToPx(4.0f));
                    }
                    // Showing a popup on a finishing activity is skipped, and so is showing it
                    // without window focus.
                    if (!isFinishing()) {
                        if (windowFocused) {
                            suggestionPopup.show();
                        }
                    }
                } else {
                    // No match closes any popup still open from earlier typing.
                    suggestionPopup.dismiss();
                }
            }
        }
    }

}
