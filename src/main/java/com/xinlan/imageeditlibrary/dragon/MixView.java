/*
 * Holds a list of image and text stickers and draws them in list order, so later entries appear on
 * top. Touches select, delete, drag or rotate them. A down event hit-tests each sticker against
 * its delete handle, its rotate handle and its rotated bounds, then records mode, selectedSticker
 * and the last touch point. Move events read that state to translate or transform the selection,
 * and the up event resets mode and reports short taps. The same list is drawn by onDraw, flattened
 * by getMixStickerBitmap and exposed live through getBank.
 */
package com.xinlan.imageeditlibrary.dragon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.xinlan.imageeditlibrary.editimage.view.ImageSticker;
import com.xinlan.imageeditlibrary.editimage.view.TextSticker;

import java.util.ArrayList;
import java.util.List;

import util.PointUtils;

public class MixView extends View {

    public static interface OnStickerListener {
        void onStickerSelected(Sticker sticker);
        void onStickerRemoved();
    }

    private static int MODE_NONE = 0;
    private static int MODE_MOVE = 1;
    private static int MODE_DELETE = 2;
    private static int MODE_ROTATE = 3;
    private static int MODE_EDIT = 4;
    private static int MODE_SCALE = 5;

    private OnStickerListener listener;
    private Point tmpPoint;
    private int mode;


    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private long currentPosition;

    public void setContext(Context context) {
        this.context = context;
    }

    private Context context;
    private Sticker selectedSticker;
    /**
     * When true, onTouchEvent returns false at once, so a gesture that starts then is not handled
     * by this view.
     */
    private boolean locked;
    private List<Sticker> stickers;
    /**
     * Set during each down event and read on the matching up event to decide whether a short tap
     * is reported.
     */
    private boolean clickable = false;

    /**
     * Hit test that allows for rotation. The touch point is truncated to ints in the shared
     * tmpPoint and passed to PointUtils.rotatePoint with the negated rotation around the bounds
     * centre. The result is then checked against the unrotated bounds.
     */
    private boolean containsPoint(Sticker currentSticker, float x, float y) {
        tmpPoint.set((int) x, (int) y);
        PointUtils.rotatePoint(tmpPoint, currentSticker.getBounds().centerX(), currentSticker.getBounds().centerY(), -currentSticker.getRotation());
        return currentSticker.getBounds().contains(tmpPoint.x, tmpPoint.y);
    }

    public void clearStickers(){
        stickers.clear();
        invalidate();
    }

    /**
     * The new sticker is appended, so it is drawn last and hit-tested last. It replaces the
     * previous selection before the listener is told.
     */
    public void addBitmapSticker(Bitmap bitmap) {
        ImageSticker sticker = new ImageSticker(getContext());
        sticker.init(bitmap,this);
        if(null!=selectedSticker)
            selectedSticker.setSelected(false);
        stickers.add(sticker);
        selectedSticker = sticker;
        invalidate();
        if(listener!=null&&selectedSticker!=null)
            listener.onStickerSelected(selectedSticker);
    }

    /*
    将 fromIndex 处的项目移到 toIndex，中间的项目依次前移
     */
    public void moveItem(List<Sticker> stickerBank, int fromIndex, int toIndex) {
        Sticker moved = stickerBank.get(fromIndex);
        // Only forward moves change the list; if fromIndex >= toIndex the list is left as it is.
        // Example: [A,B,C,D] with fromIndex 1 and toIndex 3 becomes [A,C,D,B].
        if (fromIndex < toIndex) {
            for (int i = fromIndex; i < toIndex; i++) {
                stickerBank.set(i, stickerBank.get(i + 1));
            }
            stickerBank.set(toIndex, moved);
        }
    }

    public MixView(Context context) {
        super(context);
        tmpPoint=new Point(0,0);
        stickers=new ArrayList<Sticker>();
        setContext(context);
    }

    public MixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tmpPoint=new Point(0,0);
        stickers=new ArrayList<Sticker>();
        setContext(context);
    }

    public MixView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tmpPoint=new Point(0,0);
        stickers=new ArrayList<Sticker>();
        setContext(context);
    }

    /**
     * Returns the list field itself. Callers that add, remove or reorder entries change what this
     * view draws and hit-tests.
     */
    public List<Sticker> getBank() {
        return stickers;
    }

    public Bitmap getMixStickerBitmap() {
        // Sized to the view, so the view must be laid out first: a width or height of 0 makes
        // createBitmap throw. The selection is cleared first so the selected sticker is drawn in
        // its unselected state.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ARGB_8888); //背景图
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
        if(null!=selectedSticker)
            selectedSticker.setSelected(false);
        for (Sticker sticker : stickers) {
            if(sticker.getType()==Sticker.TYPE_IMAGE){
                ((ImageSticker) sticker).draw(canvas);
            }else  if(sticker.getType()==Sticker.TYPE_TEXT){
                ((TextSticker) sticker).draw(canvas);
            }
        }
        canvas.save();
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        for (Sticker sticker : stickers) {
            if(sticker.getType()==Sticker.TYPE_IMAGE){
                ((ImageSticker) sticker).draw(canvas);
            }else  if(sticker.getType()==Sticker.TYPE_TEXT){
                ((TextSticker) sticker).draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked)
            return false;


        // The framework's own handling runs first. Its result only seeds handled on a down event,
        // and it is returned for the other actions unless overwritten.
        boolean consumed = super.onTouchEvent(event);
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX=x;
                downY=y;
                boolean handled=consumed;
                if (null==selectedSticker) {
                    clickable = false;
                }
                // n is declared outside the loop so it survives it. Every sticker is visited in
                // list order, so when several are hit, the later, top-most one ends up selected.
                // Only a hit on a delete handle stops the scan, which leaves n at that sticker's
                // index.
                int n=0;
                // 不中断遍历，只有点到删除按钮时才停止
                for(n=0;n<stickers.size();++n){
                    Sticker s = stickers.get(n);
                    if (s.getDeleteRect().contains(x, y)) {
                        mode = MODE_DELETE;
                        handled = true;
                        break;
                    }
                    if (s.getRotateRect().contains(x, y)) {
                        if (null != selectedSticker)
                            selectedSticker.setSelected(false);
                        selectedSticker = s;
                        s.setSelected(true);
                        mode = MODE_ROTATE;
                        lastX = x;
                        lastY = y;
                        handled = true;
                    } else if (containsPoint(s, x, y)) {
                        // clickable ends true only when the earlier selection and the touched
                        // sticker are both editable, so the matching up event can report it as a
                        // tap.
                        if (selectedSticker != null && selectedSticker.isEditable() && s.isEditable()) {
                            clickable = true;
                        } else {
                            clickable = false;
                        }
                        // If the touch also lies inside the current selection, that sticker stays
                        // selected even when another one is hit, so an overlapping sticker does
                        // not take the selection away. The listener is called once per hit
                        // sticker.
                        if (null != selectedSticker && containsPoint(selectedSticker, x, y)) {
                            selectedSticker.setSelected(true);
                        } else {
                            if(null!=selectedSticker)
                                selectedSticker.setSelected(false);
                            selectedSticker = s;
                            s.setSelected(true);
                        }
                        if (listener != null && selectedSticker != null) {
                            listener.onStickerSelected(selectedSticker);
                        }
                        lastX = x;
                        lastY = y;
                        mode = MODE_MOVE;
                        handled = true;
                    }
                }
                // A down event that hit nothing, and that the framework did not handle, clears the
                // highlight but keeps the selectedSticker reference.
                if(!handled&&selectedSticker!=null&&mode==MODE_NONE){
                    selectedSticker.setSelected(false);
                }
                // n is below the size only after the break on a delete handle. That sticker is
                // removed and the selection cleared, whichever sticker was selected.
                if(n<stickers.size()&&mode==MODE_DELETE){
                    stickers.remove(n);
                    mode = MODE_NONE;
                    selectedSticker=null;
                    if (null != listener) {
                        listener.onStickerRemoved();
                    }
                }
                invalidate();
                // A down event is always claimed, so this view keeps receiving the move and up
                // events of the gesture.
                consumed=true;
                break;
            case MotionEvent.ACTION_UP:
                mode = MODE_NONE;
                // A tap is a release within 10 px of the down point on both axes. For example,
                // down at (100,100) and up at (108,95) counts, and the selection is reported again
                // when clickable was set.
                if (Math.abs(x - downX) < 10 && Math.abs(y - downY) < 10 && clickable) {
                    if (null != listener) {
                        if (selectedSticker != null) {
                            listener.onStickerSelected(selectedSticker);
                        }
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // A locked selected sticker is neither moved nor transformed, though the view
                // still redraws.
                if (null == selectedSticker || !selectedSticker.isLocked()) {
                    if (mode == MODE_MOVE) {
                        float dx = x - lastX;
                        float dy = y - lastY;
                        if(selectedSticker!=null)
                            selectedSticker.translate(dx, dy);
                        lastX = x;
                        lastY = y;
                        // 将选中的 sticker 移到最上层
                        if(stickers!=null&&stickers.size()>1&&selectedSticker!=null){
                            // Each drag step moves the dragged sticker to the end of the list, so
                            // it is drawn above the others. For example, dragging A in [A,B,C]
                            // gives [B,C,A].
                            int selectedIndex = stickers.indexOf(selectedSticker);
                            int lastIndex = stickers.size() - 1;
                            moveItem(stickers, selectedIndex, lastIndex);
                        }
                    } else if (mode == MODE_ROTATE) {
                        if(selectedSticker!=null){
                            // The previous and current touch points are passed in, and lastX and
                            // lastY are updated afterwards, so each move applies only the step
                            // since the one before.
                            selectedSticker.updateTransform(lastX,lastY,x,y);
                        }
                        lastX = x;
                        lastY = y;
                    }
                    consumed=true;
                }
                invalidate();
                break;
            default:
                invalidate();
                break;
        }
        return consumed;
    }
    public void addTextSticker(TextStyle data){
        TextSticker sticker=new TextSticker(context);
        sticker.setTextStyle(data);
        // The sticker is given the view's width and height as they are at this call.
        sticker.setViewSize(getWidth(),getHeight());
        stickers.add(sticker);
        if(null!=selectedSticker)
            selectedSticker.setSelected(false);
        selectedSticker=sticker;
        invalidate();
        if(listener!=null&&selectedSticker!=null)
            listener.onStickerSelected(selectedSticker);
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
        invalidate();
    }

    public void setOnItemClick(OnStickerListener listener) {
        this.listener = listener;
    }
}
