/*
 * Shows the user's video play history as a list read from the local play-history store under
 * record type 2 and the current user id. The outer frame is inflated first, and the list page is
 * built once the page is visible. LoadRecordsTask then maps stored DownloadTask rows to AudioBean
 * items off the main thread and swaps them into the records list that MyAdapter shows. Clicking a
 * row sets DisplayUtil.playingId, broadcasts the change and opens KanActivity. The delete and
 * clear buttons remove rows from the store and the adapter together and update the count label.
 */
package com.selnotec.xiquku.fragb;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.bean.DownloadTask;
import com.selnotec.xiquku.db.PlayHistoryDao;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.plugin.NoRecordRecyclerView;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.plugin.jump.widgets.TintImageView;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.ui.KanActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyPlayRecordVideoFragment extends BaseFragment {
    private NoRecordRecyclerView recyclerView;
    private MyAdapter adapter;
    private RelativeLayout emptyView;
    private View contentView;
    private TextView clearButton;
    private FrameLayout container;
    private View loadingView;
    private LoadRecordsTask loadTask;
    /**
     * The adapter gets this same list from onPostExecute, so a row deleted through the adapter
     * also leaves records, until setItems gives the adapter a different list.
     */
    private ArrayList<AudioBean> records=new ArrayList<>();
    /**
     * LoadRecordsTask uses it to turn the stored totalBytes value, taken as epoch milliseconds,
     * into the time text of each row; 0 formats as the epoch start in the device's time zone.
     */
    private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ImageView playAllIcon;
    private TextView countText;
    private TextView playAllText;

    /**
     * Binds AudioBean rows to frag_my_detail_item views and handles the per-row delete and play
     * clicks.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView
            .ViewHolder> {
        public ArrayList<AudioBean> items;
        private Activity activity;
        private Bitmap coinBitmap;
        private ImageSpan coinSpan;
        private SpannableString coinText;

        /**
         * Keeps the given list reference rather than a copy and rebinds every row.
         */
        public void setItems(ArrayList<AudioBean> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        // Конструктор, получает массив данных
        public MyAdapter(Activity activity, ArrayList<AudioBean> items) {
            this.items = items;
            this.activity = activity;
            // The bitmap and span are built once per adapter and shared by every bound row.
            coinBitmap= BitmapFactory.decodeResource(getResources(),R.mipmap.ic_coin);
            coinSpan = new ImageSpan(this.activity, coinBitmap, DynamicDrawableSpan.ALIGN_CENTER);
            coinText=new SpannableString("icon");
            // The span covers all four characters of "icon", so the TextView draws the coin bitmap
            // where that text would be.
            coinText.setSpan(coinSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Возвращает длину массива
        @Override
        public int getItemCount() {
            // A null list counts as empty rather than failing.
            return items == null ? 0 : items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // Inflating with the parent but without attaching gives the row the parent's layout
            // params, and the RecyclerView attaches it itself.
            return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.frag_my_detail_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            AudioBean item=items.get(position);
            ItemViewHolder holder=(ItemViewHolder)viewHolder;
            holder.titleText.setText(item.musicName);
            holder.albumText.setText(item.cateName);
            // Each branch sets the visibility explicitly because a recycled holder still carries
            // the state of the row it showed before.
            if (AppPreferences2.getInstance(activity).canShowAdOnHuawei()){
                if (item.coin>0){
                    holder.coinText.setVisibility(View.VISIBLE);
                    holder.coinText.setText(coinText);
                    // The count follows the icon after a space, so a coin value of 5 shows the
                    // coin image then " 5".
                    holder.coinText.append(" "+item.coin);
                }else{
                    holder.coinText.setVisibility(View.GONE);
                }
            }else{
                holder.coinText.setVisibility(View.GONE);
            }
            // shareUrl holds the play time string that LoadRecordsTask formats, not a link.
            holder.timeText.setText(DisplayUtil.trimToEmpty(item.shareUrl));
            if (!DisplayUtil.isEmpty(item.picUrl)){
                // picUrl carries the stored mimeType column and is used here as the cover image
                // URI.
                holder.playStateImage.setImageURI(Uri.parse(item.picUrl));
            }
            // trackId is narrowed to int to match DisplayUtil.playingId, so ids above the int range can
            // wrap and match a different row.
            if (DisplayUtil.playingId==(int)item.trackId){
                holder.playingIcon.setVisibility(View.VISIBLE);
                holder.playingIcon.setImageResource(R.drawable.loading1);
            }else{
                holder.playingIcon.setVisibility(View.GONE);
            }

        }


        private Activity getActivity() {
            return activity;
        }

        /**
         * Looks up the row's views once per holder and wires both the delete button and the
         * whole-row click.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            protected TextView titleText;
            protected TextView durationText;
            protected TextView albumText;
            ImageView deleteButton;
            SimpleDraweeView playStateImage;
            TintImageView playingIcon;
            protected TextView coinText;
            protected TextView timeText;

            public ItemViewHolder(View view) {
                super(view);
                this.titleText = (TextView) view.findViewById(R.id.song_title);
                this.albumText = (TextView) itemView.findViewById(R.id.album_name);
                this.deleteButton = (ImageView) view.findViewById(R.id.my_delete);
                this.deleteButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        // A network type of -1 means no connection, and the delete is then refused
                        // with a toast.
                        if (DisplayUtil.getNetworkType(getActivity()) == -1) {
                            Toast.makeText(getActivity(), "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // getAdapterPosition is -1 while the row is being removed or not bound, so
                        // the check ignores clicks on such a row.
                        int index=ItemViewHolder.this.getAdapterPosition();
                        if (index>-1){
                            long trackId=items.get(index).trackId;
                            int albumId=items.get(index).albumId;
                            // Record type 2 marks video history; the user id falls back to 0
                            // when not logged in, matching the key used by getHistory.
                            PlayHistoryDao.getInstance(getActivity()).clearByType(2, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()), (int) trackId);
                            items.remove(index);
                            notifyItemRemoved(index);
                            // When the removed row was not the last, later rows shift up; removing
                            // index 1 of 4 leaves 3 rows and rebinds the range (1, 2).
                            if (index != items.size()){
                                notifyItemRangeChanged(index, items.size() - index);
                            }
                            notifyDataSetChanged();
                            // The label follows the list's new size; deleting one of 3 rows shows
                            // "(共 2 个)".
                            countText.setText("(共 "+items.size()+" 个)");
                        }
                    }
                });
                this.playStateImage = view.findViewById(R.id.play_state);
                this.durationText = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                // No video row shows a duration.
                this.durationText.setVisibility(View.GONE);
                this.playingIcon = (TintImageView) view.findViewById(R.id.my_playing);
                this.coinText=(TextView)view.findViewById(R.id.coin);
                this.timeText=(TextView)itemView.findViewById(R.id.oprtime);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (DisplayUtil.getNetworkType(getActivity()) == -1) {
                    Toast.makeText(getActivity(), "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Same -1 guard as in the delete handler, for a click on a row that is leaving the
                // list.
                if (getAdapterPosition()>-1){
                    AudioBean item=items.get(getAdapterPosition());
                    // A true result stops the click before anything changes, so playingId and the
                    // open screen stay as they were.
                    if (RewardAdManager.getInstance(getActivity()).promptIfCoinsShort(item.coin)){
                        return;
                    }
                    // DisplayUtil.playingId is set before the broadcast and the final
                    // notifyDataSetChanged so that the playing icon moves to this row.
                    DisplayUtil.playingId=(int) item.trackId;
                    Intent refreshIntent = new Intent("com.selnotec.xiquku.videoidchanged");
                    // setPackage limits delivery of the broadcast to receivers in this app's
                    // package.
                    refreshIntent.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(refreshIntent);

                    Intent intent=new Intent(getActivity(), KanActivity.class);
                    // The id goes as a string extra, so a trackId of 42 is sent as "42".
                    intent.putExtra("danquId", item.trackId+"");
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                    MyAdapter.this.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Only rebinds the rows already loaded, for example to move the playing icon; it does not read
     * the store again.
     */
    @Override
    public void onInit() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null contentView means the page has not been built yet; initContentView loads the records
     * when it runs.
     */
    @Override
    public void onRefresh() {
        if (contentView != null) {
            loadRecords();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The outer frame holds either the loading view or the content page, and onPostExecute
        // switches between them.
        View view=inflater.inflate(R.layout.load_framelayout,container,false);
        this.container = view.findViewById(R.id.loadframe);
        // A pager may make the page visible before its view exists; it is built here then.
        if (getUserVisibleHint()) {
            initContentView();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // contentView being set stops a second build, and a null container means onCreateView has
        // not run yet and will build the page itself.
        if (isVisibleToUser && contentView==null && container!=null) {
            initContentView();
        }
    }

    private void initContentView() {
        LayoutInflater inflater=LayoutInflater.from(activity);
        // The page is inflated without being added to the container; onPostExecute adds it once
        // loading ends.
        contentView=inflater.inflate(R.layout.frag_myplayrecord,container,false);
        playAllIcon=contentView.findViewById(R.id.play_all);
        playAllIcon.setImageResource(R.mipmap.ic_vod);
        countText=(TextView)contentView.findViewById(R.id.play_all_number);
        playAllText=(TextView)contentView.findViewById(R.id.play_all_text);
        playAllText.setText("看戏视频");
        clearButton=(TextView)contentView.findViewById(R.id.clear_all);
        clearButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is shown before its buttons are styled because AlertDialog only
                // returns its buttons after show.
                final AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("确定要清空吗?").setPositiveButton(
                        activity.getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes every type 2 history row for this user id from the
                                // store.
                                PlayHistoryDao.getInstance(activity).deleteByUser(2, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()));
                                if (adapter!=null){
                                    // The adapter gets a fresh empty list, so records keeps its
                                    // old rows until the next load refills it.
                                    adapter.setItems(new ArrayList<AudioBean>());
                                }
                                countText.setText("(共 0 个)");
                                dialog.dismiss();
                            }
                        }).setNegativeButton(
                        activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity,R.color.dialogSureBg));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity,R.color.dialogCancelBg));
            }
        });
        recyclerView=(NoRecordRecyclerView)contentView.findViewById(R.id.my_recyclerview);
        // A vertical list with a divider decoration and the empty layout handed to the view.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        SplitLineDecoration decor=new SplitLineDecoration(activity, LinearLayoutManager.VERTICAL, true);
        recyclerView.addItemDecoration(decor);
        emptyView=contentView.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);
        // First load of the list for this page.
        loadRecords();
    }

    private void loadRecords(){
        // The history is on the phone, so it loads without a network too; the toast only warns.
        if (DisplayUtil.getNetworkType(activity) == -1) {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }
        // A reload drops the load in flight, so an older read cannot land after it.
        if (loadTask!=null) {
            loadTask.cancel(true);
        }
        LayoutInflater inflater=LayoutInflater.from(activity);
        // The loading view is put into the frame on top of what it holds; onPostExecute clears the
        // frame and puts the content back.
        this.loadingView=inflater.inflate(R.layout.loading, container,false);
        container.addView(loadingView);
        loadTask=new LoadRecordsTask();
        loadTask.execute();
    }

    /**
     * Reads the user's video history on a worker thread and maps it into AudioBean rows for the
     * list.
     */
    class LoadRecordsTask extends BackgroundTask<Void,Void,Boolean> {
        // Filled off the main thread, then swapped into records on it in onPostExecute.
        private ArrayList<AudioBean> items=new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... voids) {
            try{
                // Type 2 and the user id, 0 when not logged in, select the same rows that the
                // delete and clear handlers remove.
                List<DownloadTask> list=PlayHistoryDao.getInstance(activity).getHistory(2,StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()));
                for (DownloadTask task:list){
                    AudioBean bean=new AudioBean();
                    // Each stored column feeds one field: taskId the id, fileName the title,
                    // totalBytes the time, mimeType the cover, retryCount the play count, etag the
                    // album line, status the coin price.
                    bean.trackId=task.taskId;
                    bean.musicName=task.fileName;
                    bean.shareUrl=dateFormat.format(task.totalBytes);
                    bean.picUrl=task.mimeType;
                    bean.playCount=task.retryCount;
                    bean.cateName=task.etag;
                    bean.coin=task.status;
                    items.add(bean);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean succ) {
            super.onPostExecute(succ);
            // records, which the adapter holds, changes only here on the main thread, and keeps
            // its rows when loading failed.
            if (succ) {
                records.clear();
                records.addAll(items);
            }
            // countText is set even when the fragment is detached and even when loading failed.
            countText.setText("(共 "+records.size()+" 个)");
            // A new adapter is made on each load, and only while the fragment is attached, so it
            // is bound to the current activity.
            if (isAdded()) {
                adapter = new MyAdapter(activity, records);
                recyclerView.setAdapter(adapter);
            }
            // This runs whether the load succeeded or not, so the loading view is always removed
            // and the page shown again.
            container.removeAllViews();
            container.addView(contentView);
        }
    }

}
