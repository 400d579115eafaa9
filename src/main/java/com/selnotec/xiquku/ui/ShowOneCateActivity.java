package com.selnotec.xiquku.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;


import com.facebook.drawee.view.SimpleDraweeView;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.tool.DisplayUtil;

/**
 * One drama type (剧种) of the text-only home: its picture, name and description. Started by
 * DramaTypeFragment with the extras "id" (int), "pic", "name" and "descdetail" (HTML or plain
 * text, possibly empty).
 */
public class ShowOneCateActivity extends ParentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initBackToolbar, which looks up R.id.toolbar in this layout.
        setContentView(R.layout.activity_show_one_cate);
        Intent intent = getIntent();
        // Missing extras come back null, and setText then shows empty text.
        String name = intent.getStringExtra("name");
        String descdetail = intent.getStringExtra("descdetail");

        initBackToolbar(name);

        ((SimpleDraweeView) findViewById(R.id.cate_pic)).setImageURI(intent.getStringExtra("pic"));
        ((TextView) findViewById(R.id.cate_name)).setText(name);
        // An empty description keeps the layout's "暂无内容".
        if (DisplayUtil.isNotEmpty(descdetail)) {
            ((TextView) findViewById(R.id.cate_desc)).setText(Html.fromHtml(descdetail));
        }
    }
}
