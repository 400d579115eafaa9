/*
 * Sends text, audio, video and image content to other apps through an ACTION_SEND chooser. The two
 * card methods inflate a layout, fill it, render it to a screen-sized bitmap, save it as
 * shareImage.jpg in the external cache directory and hand that path to shareImage. Each file share
 * passes a FileProvider content URI with read and write grants on Android 7.0 and above, and a
 * file URI below that. Every share method first installs a fresh StrictMode VM policy.
 */
package com.selnotec.xiquku.tool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;

import java.io.File;

public class ShareHelper {

    /**
     * Work happens only inside onResourceReady, after Glide has loaded the bitmap asynchronously;
     * if the image never loads, nothing is shared.
     */
    public static void shareImageCard(Context context, String url, String name, String content, String tag) {
        // Inflated with no parent and never attached to a window, the view is drawn only through
        // BitmapTools.createViewBitmap.
        View shareView = LayoutInflater.from(context).inflate(R.layout.view_extension_share_image, null);
        ImageView ivImg = shareView.findViewById(R.id.iv_img);
        TextView tvName = shareView.findViewById(R.id.tv_name);
        TextView tvContent = shareView.findViewById(R.id.tv_content);
        TextView tvTag = shareView.findViewById(R.id.tv_tag);

        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                                @Nullable Transition<? super Bitmap> transition) {
                        if (resource != null) {
                            ivImg.setImageBitmap(resource);
                            tvName.setText(name);
                            tvContent.setText(content);
                            tvTag.setText(tag);

                            // The card bitmap takes the full screen size in pixels, for example
                            // 1080 by 2340 on such a display.
                            int width = context.getResources().getDisplayMetrics().widthPixels;
                            int height = context.getResources().getDisplayMetrics().heightPixels;
                            Bitmap bitmap = BitmapTools.createViewBitmap(shareView, width, height);
                            // A fixed file name, also used by shareAppCard, so each card
                            // overwrites the previous one in the cache directory.
                            boolean ok = BitmapTools.saveBitmap(bitmap, context.getExternalCacheDir(), "shareImage.jpg");
                            if (ok) {
                                // This path must name the same directory and file as the
                                // saveBitmap call above; here the directory is read from the
                                // application context instead of the passed one.
                                String localPath = CoreApplication.appContext.getExternalCacheDir() + "/shareImage.jpg";
                                shareImage(context, localPath);
                            }
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }

    public static void shareText(Context mContext, String appInfo) {
        // Null or empty text returns without starting any activity.
        if (!TextUtils.isEmpty(appInfo)) {
            // The policy is built before detectFileUriExposure is called, so the installed VM
            // policy carries no detections and the later call changes only the builder.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, appInfo);
            intent.setType("text/plain");

            mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share_app)));
        }
    }

    public static void shareAudio(Context mContext, String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            int version = Build.VERSION.SDK_INT;

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();

            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri uri;
            // From Android 7.0 (API 24) the file is wrapped by FileProvider under the authority
            // package name plus .fileprovider; getUriForFile throws IllegalArgumentException when
            // the path is not covered by that provider's configured paths.
            if (version >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(filePath));
                // The grants let the receiving app open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            } else {
                // Below API 24 a plain file URI is passed with no grants.
                uri = Uri.fromFile(new File(filePath));
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("audio/*");
            mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share)));
        }
    }

    public static void shareVideo(Context mContext, String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            int version = Build.VERSION.SDK_INT;

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();

            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri uri;
            if (version >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(filePath));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(new File(filePath));
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("video/*");
            mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share)));
        }
    }

    public static void shareAppCard(Context context) {
        View shareView = LayoutInflater.from(context).inflate(R.layout.view_extension_share_app, null);
        ImageView ivImgTop = shareView.findViewById(R.id.iv_img_top);
        TextView tvTag = shareView.findViewById(R.id.tv_tag);

        // The ad flag picks the header image and the tag line; only the ad-enabled variant adds
        // the screen-casting (可投屏) tag.
        boolean isShowAd = AppPreferences2.getInstance(context).isShowAd();
        if (isShowAd) {
            ivImgTop.setImageResource(R.drawable.ic_share_image_top_new);
            tvTag.setText("戏曲 | 免费 | 可投屏");
        } else {
            ivImgTop.setImageResource(R.drawable.ic_share_image_top2_new);
            tvTag.setText("戏曲 | 免费");
        }

        // Unlike shareImageCard, this renders synchronously from local resources with no network
        // load.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = BitmapTools.createViewBitmap(shareView, width, height);
        boolean ok = BitmapTools.saveBitmap(bitmap, context.getExternalCacheDir(), "shareImage.jpg");
        if (ok) {
            String localPath = context.getExternalCacheDir() + "/shareImage.jpg";
            shareImage(context, localPath);
        }
    }

    /**
     * Common end point for both card methods; an empty path is ignored.
     */
    public static void shareImage(Context context, String share_path) {
        if (!TextUtils.isEmpty(share_path)) {
            int version = Build.VERSION.SDK_INT;

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();

            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri uri;
            // Same version split as shareAudio; the FileProvider paths must cover the external
            // cache directory for the card images to be shared.
            if (version >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(share_path));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(new File(share_path));
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        }
    }

}
