/*
 * Shows an artist's title and HTML description in a bottom dialog that takes 60% of the screen
 * height, or an empty-state view when there is no description. newInstance puts the values into
 * the argument bundle, and onCreateView reads them back. onStart applies the size once the dialog
 * window exists. The close bar and a touch outside both dismiss it.
 */
package com.selnotec.xiquku.fraga;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.DisplayUtil;

public class ArtistInfoFragment extends BaseDialogFragment {

    private TextView titleView;
    private RelativeLayout emptyView;
    private TextView descView;
    private String artistId;
    private String artistTitle;
    private String artistDesc;
    private LinearLayout closeLayout;
    /**
     * Share of the screen height applied in onStart; on a 2000-pixel-tall screen the dialog is
     * (int) (2000 × 0.6) = 1200 pixels high.
     */
    private double heightRatio = 0.6;
    /**
     * All three values are stored as arguments so they survive re-creation of the fragment.
     */
    public static ArtistInfoFragment newInstance(String id,String title,String desc) {
        ArtistInfoFragment fragment = new ArtistInfoFragment();
        Bundle args = new Bundle();
        args.putString("artistId", id);
        args.putString("artistTitle", title);
        args.putString("artistDesc", desc);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same window setup as the other bottom dialogs: no title, transparent background,
        // bottom-centre gravity.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);
        if (getArguments() != null) {
            artistId = getArguments().getString("artistId");
            artistTitle = getArguments().getString("artistTitle");
            artistDesc = getArguments().getString("artistDesc");
        }
        View mRootView = inflater.inflate(R.layout.artists_content_fragment, container);
        titleView = mRootView.findViewById(R.id.pop_title);
        titleView.setText(artistTitle);
        emptyView = mRootView.findViewById(R.id.empty);
        descView = mRootView.findViewById(R.id.desc);
        // Lets the description scroll inside its own view, starting at the top.
        descView.setMovementMethod(ScrollingMovementMethod.getInstance());
        descView.scrollTo(0, 0);
        descView.setGravity(Gravity.LEFT);
        // The description is parsed as HTML, so its markup is rendered rather than shown as text;
        // with no description only the empty view is visible.
        if(DisplayUtil.isNotEmpty(artistDesc)){
            emptyView.setVisibility(View.GONE);
            descView.setVisibility(View.VISIBLE);
            descView.setText(Html.fromHtml(artistDesc));
        }else{
            emptyView.setVisibility(View.VISIBLE);
            descView.setVisibility(View.GONE);
        }
        closeLayout = mRootView.findViewById(R.id.closed_layout);

        closeLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                dismiss();
            }
        });
        return mRootView;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the dialog starts, so the 60% height and full width are reapplied;
        // activity comes from BaseDialogFragment's onAttach.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int dialogHeight = (int) (dm.heightPixels * heightRatio);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, dialogHeight);
        getDialog().setCanceledOnTouchOutside(true);
    }

}
