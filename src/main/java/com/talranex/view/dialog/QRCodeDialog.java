/*
 * Shows an image file full-screen in a dialog and lets the user either save it to the device
 * gallery or share it through a system chooser. Every constructor routes through init. It sizes
 * the window, inflates the layout, decodes the file at fullPath into the image view and wires both
 * buttons. Both button handlers capture the same fullPath, so the displayed, copied and shared
 * file is always the same one.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.tools.AlbumContentUtil;
import com.rendaren.ipc.R;

import java.io.File;

import me.drakeet.support.toast.ToastCompat;

public class QRCodeDialog extends Dialog{

    private View.OnClickListener onClickListener;
    private Context context;
    private View contentView;
    private ImageView imageView;

    public QRCodeDialog(Context context, int theme, String fullPath) {
        super(context, theme);
        init(context, fullPath);
    }

    public QRCodeDialog(Context context, String fullPath) {
        super(context, R.style.confirm_dialog);
        init(context, fullPath);
    }

    public QRCodeDialog(Context context, String fullPath, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context, fullPath);
    }

    /**
     * Window attributes are set to MATCH_PARENT in both directions, so the dialog window fills the
     * screen with its content centred.
     */
    private void init(Context context, final String fullPath) {
        this.context = context;
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER; // 居中
        lp.height = LayoutParams.MATCH_PARENT;
        lp.width = LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
        setCanceledOnTouchOutside(true);
        contentView = View.inflate(context, R.layout.dp_qrcode_dialog, null);
        setContentView(contentView);
        imageView = findViewById(R.id.image_view);

        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        // setImageBitmap(null) then just leaves the view empty rather than failing.
        Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
        imageView.setImageBitmap(bitmap);

        Button save = (Button) findViewById(R.id.save_ablum);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy must happen before the album record and the media scan, because both of
                // those refer to the copied destination path, not the original.
                String sdcard = ETGlobal.getSDcardDCIMFile(fullPath);
                ETGlobal.copySdcardFile(fullPath,sdcard);
                AlbumContentUtil.getUtil().addNewPhotoRecord(sdcard);
                ETGlobal.galleryAddPic(KoPaApplication.getAppContext(),sdcard);
                ToastCompat.makeText(context,R.string.show_photo_export_success, 0).show();
            }
        });

        Button share = (Button) findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 分享图片
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                Uri uri;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(context,
                            "com.rendaren.kopa_wifi_lab.fileprovider", new File(fullPath));
                } else {
                    // Older releases accept a plain file URI, so no permission flag is needed.
                    uri = Uri.fromFile(new File(fullPath));
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri); // 为Intent设置数据
                Intent shareIntent = Intent.createChooser(intent, "");
                context.startActivity(shareIntent);
            }
        });

        setContentView(contentView);
    }

    /**
     * Convenience entry point that builds the dialog and shows it in one call.
     */
    public static void makeText(Context context, String fullPath) {
        new QRCodeDialog(context,R.style.dialog_msg,fullPath).show();
    }

}
