/*
 * Shows each pending attachment as a row with its file name, a spinner, a retry button and a close
 * button. Binding a row whose status is 1 and that has no upload running starts that file's upload.
 * The upload result sets status 2 with the URL, or 3 on an empty URL, drops the finished call and
 * rebinds all rows, since rows removed meanwhile move the item's row. Status alone decides which
 * indicator is visible. Retry sets status back to 1 and rebinds, so the upload restarts through
 * this same bind path. Close cancels the stored upload call and removes the item.
 */
package net.garrimex.ui.adapter.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import net.garrimex.core.ui.adapter.CommonAdapter;
import net.garrimex.core.ui.adapter.ViewHolder;
import net.garrimex.data.model.widget.AttachmentUploadModel;
import net.garrimex.ui.preview.PreviewActivity;
import net.garrimex.ui.preview.data.PreviewInfo;
import net.garrimex.utils.AppInfoUtil;
import net.garrimex.utils.ResResolver;
import net.garrimex.utils.Styles;
import net.garrimex.utils.UploadFileHelper;

import okhttp3.Call;

public class BottomAttachmentAdapter extends CommonAdapter<AttachmentUploadModel> {

    public BottomAttachmentAdapter(Context context) {
        super(context);
    }

    @Override
    protected int itemLayoutId() {
        return ResResolver.getLayoutId("garrimex_layout_attachment_item");
    }

    @Override
    protected void convert(ViewHolder holder, final AttachmentUploadModel attachmentUploadModel, final int position) {
        final String filePath = attachmentUploadModel.getFilePath();
        final String fileName = attachmentUploadModel.getFileName();

        TextView tvFileName = (TextView) holder.getView(ResResolver.getViewId("garrimex_tv_attachment"));
        View ivUploading = holder.getView(ResResolver.getViewId("garrimex_iv_uploading"));
        ImageView ivUploadRetry = (ImageView)holder.getView(ResResolver.getViewId("garrimex_iv_upload_retry"));
        ImageView ivClose = (ImageView) holder.getView(ResResolver.getViewId("garrimex_iv_close"));
        Styles.reRenderTextView(tvFileName, fileName);
        tvFileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the name opens a preview built from the local path and name.
                PreviewActivity.startAct(mContext, PreviewInfo.get(filePath, fileName));
            }
        });

        // Status: 1 uploading, 2 uploaded, 3 failed
        ivUploading.setVisibility(attachmentUploadModel.getStatus() == 1 ? View.VISIBLE : View.GONE);

        ivUploadRetry.setVisibility(attachmentUploadModel.getStatus() == 3 ? View.VISIBLE : View.GONE);
        ivUploadRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry does nothing while the network check fails. Once it passes, the rebind
                // runs convert again, and the status-1 block below starts a fresh upload.
                if(AppInfoUtil.validateNetwork(mContext)){
                    attachmentUploadModel.setStatus(1);
                    notifyItemChanged(position);
                }
            }
        });

        Styles.reRenderImageView(ivClose, "garrimex_svg_ic_close", true);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Call call = attachmentUploadModel.getCall();
                // Cancels only a call that exists and is not already cancelled. The row is removed
                // either way.
                if(call != null && !call.isCanceled()){
                    // 取消请求
                    call.cancel();
                }

                remove(position);
            }
        });

        // Uploads only when there is a local path, the item is in the uploading state and no upload
        // of it is running. The Call returned by performUpload is stored on the model so the close
        // button can cancel it.
        if(!TextUtils.isEmpty(filePath) && attachmentUploadModel.getStatus() == 1 && attachmentUploadModel.getCall() == null) {
            attachmentUploadModel.setCall(
            UploadFileHelper.getInstance().setOnUploadFileListener(new UploadFileHelper.OnUploadFileListener() {
                @Override
                public void onFileUploaded(String fileUrl) {
                    // An empty URL counts as a failure: status 3 shows the retry button and hides
                    // the spinner.
                    if(!TextUtils.isEmpty(fileUrl)){
                        attachmentUploadModel.setStatus(2);
                        attachmentUploadModel.setFileUrl(fileUrl);
                    }else {
                        attachmentUploadModel.setStatus(3);
                    }
                    attachmentUploadModel.setCall(null);
                    notifyDataSetChanged();
                }
            }).performUpload(new File(filePath)));
        }
    }
}
