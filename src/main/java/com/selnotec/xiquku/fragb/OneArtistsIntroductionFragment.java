/*
 * Shows one artist's introduction text inside an empty-state layout. newInstance stores the artist
 * id in the arguments, and onCreateView reads it back. onCreateView then hides everything except
 * the empty layout's scrollable text and starts loadIntroduction. That task fetches and parses the
 * JSON off the main thread, then on the main thread turns the HTML into plain text, formats it and
 * displays it, or shows a placeholder when nothing came back.
 */
package com.selnotec.xiquku.fragb;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.parcel.InfoGson;
import com.selnotec.xiquku.plugin.NoRecordRecyclerView;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.google.gson.JsonObject;

public class OneArtistsIntroductionFragment extends BaseFragment {

    private View rootView;
    private RelativeLayout emptyLayout;
    private NoRecordRecyclerView recyclerView; //做占位用，没有实际用处。
    private ImageView emptyImage;
    private TextView introductionView;
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int artistId;
    private String introduction;

    public static OneArtistsIntroductionFragment newInstance(int artistId) {
        OneArtistsIntroductionFragment fragment = new OneArtistsIntroductionFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read in onCreateView.
        bundle.putInt("artistid", artistId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            artistId = getArguments().getInt("artistid");
        }

        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_oneartists_txt, container, false);

        emptyLayout = rootView.findViewById(R.id.empty);
        emptyLayout.setVisibility(View.VISIBLE);

        recyclerView = (NoRecordRecyclerView) rootView.findViewById(R.id.my_recyclerview);
        recyclerView.setVisibility(View.GONE);

        emptyImage = rootView.findViewById(R.id.iv_empty);
        emptyImage.setVisibility(View.GONE);

        introductionView = (TextView) rootView.findViewById(R.id.iv_empty_txt);
        // Lets long text scroll inside the TextView; scrollTo(0, 0) starts it at the top.
        introductionView.setMovementMethod(ScrollingMovementMethod.getInstance());
        introductionView.scrollTo(0, 0);
        introductionView.setGravity(Gravity.LEFT);

        loadIntroduction();

        return rootView;
    }

    private void loadIntroduction() {
        new BackgroundTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // A null response returns null, which leaves the placeholder in place.
                JsonObject root = NetworkClient.fetchJson(ApiUrls.buildArtistContentUrl(artistId));
                if (root == null) {
                    return null;
                }
                InfoGson info = CoreApplication.getGson().fromJson(root, InfoGson.class);
                return info == null ? null : info.getContent();
            }

            @Override
            protected void onPostExecute(String html) {
                super.onPostExecute(html);
                // The placeholder is kept when html is null, empty or only whitespace.
                introduction = "大师简介(暂无)";
                if (html != null && !html.trim().equals("")) {
                    // The HTML is reduced to plain text, so "<p>A</p>" becomes "A";
                    // formatIntroduction's result is then parsed as HTML again for display.
                    introduction = Html.fromHtml(html).toString();
                }
                introductionView.setText(Html.fromHtml(DisplayUtil.formatIntroduction(introduction)));
            }
        }.execute();

    }
}
