package com.ralderix.photocapture.camera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralderix.photocapture.R;

import java.util.List;

/**
 * The strip of photos taken or picked. The list it shows is the one it was given, so callers
 * change it in place and then notify the adapter.
 */
public class ImagesRecyclerViewAdapter extends RecyclerView.Adapter<ImageViewHolder> {
    private final List<ImageData> imageList;
    private final ItemOnClick itemOnClick;

    public ImagesRecyclerViewAdapter(List<ImageData> imageList, ItemOnClick itemOnClick) {
        this.imageList = imageList;
        this.itemOnClick = itemOnClick;
    }

    public List<ImageData> getImageList() {
        return imageList;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        return new ImageViewHolder(view, itemOnClick);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        holder.bindData(imageList.get(position));
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }
}
