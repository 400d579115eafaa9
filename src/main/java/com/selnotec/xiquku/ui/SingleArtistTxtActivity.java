package com.selnotec.xiquku.ui;

import androidx.fragment.app.Fragment;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.fragb.OneArtistsTabTxtFragment;

/**
 * The text-only home's artist page: SingleArtistActivity's header and favourite toggle (type 3,
 * which MyCollectTxtActivity lists) over OneArtistsTabTxtFragment with the introduction and works
 * tabs. Started with the extras "id" (int), "pic", "name" and "catename"; the introduction tab
 * loads the description itself, so "descdetail" (absent from the favourites list) is not needed
 * here, and the layout has no description button.
 */
public class SingleArtistTxtActivity extends SingleArtistActivity {

    @Override
    protected int layoutId() {
        // Holds the parent's view ids except artist_desc.
        return R.layout.activity_single_artist_txt;
    }

    @Override
    protected Fragment tabFragment() {
        // artistId is already set, as the parent's onCreate reads it before calling tabFragment.
        return OneArtistsTabTxtFragment.newInstance(artistId);
    }
}
