/*
 * Holds one thumbnail cell of the selected-photos strip: bindData loads the image from its file
 * path and wires the remove icon to send a delete action with that path back to the ItemOnClick
 * handler, which removes the matching entry.
 */
package com.ralderix.photocapture.camera;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralderix.photocapture.R;
import com.ralderix.photocapture.utils.AppUtils;

public class ImageViewHolder extends RecyclerView.ViewHolder {
    private ImageView imageView;
    private ItemOnClick itemOnClick;
    private ImageView ivRemoveImage;

    public ImageViewHolder(View itemView, ItemOnClick itemOnClick) {
        super(itemView);
        imageView = itemView.findViewById(R.id.ivImageContainer);
        ivRemoveImage = itemView.findViewById(R.id.ivRemoveImage);
        this.itemOnClick = itemOnClick;
    }

    public void bindData(final ImageData imageData) {
        // binding data and view
        AppUtils.loadThumbnail(imageView, imageData.getFilePath());

        ivRemoveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path, not the position, identifies the entry, so it stays correct after
                // earlier items shift.
                itemOnClick.onItemClicked(R.id.nav_image_delete, imageData.getFilePath());
            }
        });
    }
}
