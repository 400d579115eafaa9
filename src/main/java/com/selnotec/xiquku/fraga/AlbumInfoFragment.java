/*
 * Shows an album's title and HTML description in a dialog anchored to the bottom of the screen.
 * newInstance puts the id, title and description into the arguments bundle. onCreateView reads
 * them back, fills the views and shows a placeholder instead when there is no description. onStart
 * sizes the window to full width and a fraction of the screen height and lets a touch outside
 * close it.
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

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.DisplayUtil;

public class AlbumInfoFragment extends BaseDialogFragment {

    private String albumTitle;
    private String albumDesc;
    /**
     * Fraction of screen height used in onStart; for example, a 2000 px tall screen gives a 1200
     * px dialog.
     */
    private double heightRatio = 0.6;
    private String albumId;
    private TextView albumDescView;
    private RelativeLayout emptyView;
    private TextView titleView;
    private LinearLayout closeLayout;
    public AlbumInfoFragment() {
    }

    /**
     * Values travel in the arguments bundle rather than in fields because the bundle is restored
     * when the system recreates the fragment.
     */
    public static AlbumInfoFragment newInstance(String albumid, String albumtitle, String albumdesc) {
        AlbumInfoFragment f = new AlbumInfoFragment();
        Bundle args = new Bundle();
        args.putString("albumId", albumid);
        args.putString("albumTitle", albumtitle);
        args.putString("albumDesc", albumdesc);
        f.setArguments(args);
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BaseDialogFragment.STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The window is configured before inflation: no title, transparent background, pinned
        // bottom-centre.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        WindowManager.LayoutParams wlmp = getDialog().getWindow().getAttributes();
        wlmp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        //设置标题
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(wlmp);

        // Without arguments all three fields stay null, so the title is set to null and the empty
        // placeholder is shown.
        if (getArguments() != null) {
            albumId = getArguments().getString("albumId");
            albumTitle = getArguments().getString("albumTitle");
            albumDesc = getArguments().getString("albumDesc");
        }

        View view=inflater.inflate(R.layout.album_info_fragment, container);

        titleView=(TextView)view.findViewById(R.id.pop_album_title);
        titleView.setText(albumTitle);
        emptyView=(RelativeLayout)view.findViewById(R.id.empty);
        albumDescView=(TextView)view.findViewById(R.id.album_desc);

        //设置自动滚动
        albumDescView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Resets the scroll position to the top of the description.
        albumDescView.scrollTo(0, 0);
        albumDescView.setGravity(Gravity.LEFT);
        if(DisplayUtil.isNotEmpty(albumDesc))
        {
            emptyView.setVisibility(View.GONE);
            albumDescView.setVisibility(View.VISIBLE);
            // The description is rendered as HTML markup, not shown as raw text.
            albumDescView.setText(Html.fromHtml(albumDesc));

        }
        else
        {
            emptyView.setVisibility(View.VISIBLE);
            albumDescView.setVisibility(View.GONE);
        }
        closeLayout=(LinearLayout)view.findViewById(R.id.closed_layout);
        // Tapping the close area dismisses the dialog.
        closeLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismiss();
            }
        });
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        //修改弹出框的宽高
        DisplayMetrics dm = activity.getResources()
                .getDisplayMetrics();
        // The height is truncated to whole pixels; for example, 1920 × 0.6 gives 1152. The width
        // always fills the screen.
        int dialogHeight=(int)(dm.heightPixels*heightRatio);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, dialogHeight);
        getDialog().setCanceledOnTouchOutside(true);

    }


}
