/*
 * Bottom-anchored dialog that shows a title and an HTML description, both passed as strings in the
 * arguments bundle. onCreateView styles the window and binds the views. It then shows the content
 * in a scrollable text view, or shows an empty placeholder instead when there is no content.
 * onStart sizes the window to a fixed fraction of the screen height and lets outside taps close
 * it.
 */
package com.selnotec.xiquku.fraga;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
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

public class StoryInfoFragment extends BaseDialogFragment {
	private String title;
	private String content;
	private TextView titleView;
    private TextView contentView;
    private RelativeLayout emptyLayout;
    private LinearLayout closedLayout;
	/**
	 * Fraction of screen height applied in onStart; for example, a 2000 px tall display gives a
	 * 1200 px dialog.
	 */
	private double heightRatio = 0.6; // 60%高度
	
	/**
	 * Content that fails DisplayUtil.isNotEmpty is not shown; the empty placeholder appears
	 * instead.
	 */
	public static StoryInfoFragment newInstance(String title, String content){  
		StoryInfoFragment fragment = new StoryInfoFragment(); 
        Bundle bundle = new Bundle();  
        bundle.putString("title", title);  
        bundle.putString("content", content); 
        fragment.setArguments(bundle);  
        return fragment;  
    }  
  
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created to apply the frameless style.
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Window features are requested before the layout is inflated, because they must precede
		// any content.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes(); 
		params.gravity=Gravity.BOTTOM | Gravity.CENTER;
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setAttributes(params);
		// Without arguments, title and content stay null.
		if (getArguments() != null) {
			title = getArguments().getString("title");
			content = getArguments().getString("content");
		}
		View rootView = inflater.inflate(R.layout.audio_content_fragment, container); 
        
		titleView = rootView.findViewById(R.id.title);
		titleView.setText(title);
		
		emptyLayout = rootView.findViewById(R.id.empty);
		
		this.contentView = rootView.findViewById(R.id.content);
		
        //设置滚动
        this.contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        //滚动条置顶
        this.contentView.scrollTo(0, 0);
        //文本内容左对齐
        this.contentView.setGravity(Gravity.LEFT);
        
        // Html.fromHtml turns the markup into styled text; the placeholder and the text view are
        // swapped so only one of them is visible.
        if (DisplayUtil.isNotEmpty(content)) {
        	emptyLayout.setVisibility(View.GONE);
        	this.contentView.setVisibility(View.VISIBLE);
        	this.contentView.setText(Html.fromHtml(content));
        } else {
        	emptyLayout.setVisibility(View.VISIBLE);
        	this.contentView.setVisibility(View.GONE);
        }
		
		closedLayout = rootView.findViewById(R.id.closed_layout);
		closedLayout.setOnClickListener(new SafeClickListener(){  
            @Override  
            public void onSafeClick(View v) { 
            	dismiss();
            }  
        });
 
        return rootView; 
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Screen height is read on each start, so the size follows the current display metrics,
		// for example after a rotation.
		int height = (int)(activity.getResources().getDisplayMetrics().heightPixels * heightRatio);
		getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
		getDialog().setCanceledOnTouchOutside(true);   
	}
}
