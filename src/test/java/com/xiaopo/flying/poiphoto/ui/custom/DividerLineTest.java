/*
 * Lays out a RecyclerView of two plain child views in a 40x40 box and decorates it with a
 * DividerLine set to red and a line height of 2. It then draws the list onto a Canvas that records
 * every drawRect call instead of painting. The test checks that exactly one rectangle per child is
 * drawn, starting at that child's bottom edge and as tall as the line height, in the set colour.
 */
package com.xiaopo.flying.poiphoto.ui.custom;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DividerLineTest {

    @Test
    public void drawsTheLineUnderEachChildInTheSetColour() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = new View(parent.getContext());
                // Each child is 10 px tall, so the two children sit at 0..10 and 10..20, which
                // gives the expected tops of 10 and 20.
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                return new RecyclerView.ViewHolder(v) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        DividerLine line = new DividerLine();
        line.setColor(Color.RED);
        line.setLineHeight(2);
        list.addItemDecoration(line);
        list.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        // Layout has to follow measure so that the children have positions before draw asks the
        // decoration to paint.
        list.layout(0, 0, 40, 40);

        List<String> drawn = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // Only drawRect is captured. Each entry is "top-bottom:colour", with the colour as
                // an ARGB hex string, so opaque red reads ffff0000.
                drawn.add((int) top + "-" + (int) bottom + ":" + Integer.toHexString(paint.getColor()));
            }
        };
        list.draw(canvas);

        // Child bottoms 10 and 20 plus the line height of 2 give 10-12 and 20-22. Any extra or
        // reordered drawRect call would fail the list comparison.
        assertEquals(Arrays.asList("10-12:ffff0000", "20-22:ffff0000"), drawn);
    }
}
