package com.ralderix.photocapture.camera;

/**
 * Click on one item of a list, told by the id of the action and the item's key (a file path).
 */
public interface ItemOnClick {
    void onItemClicked(int viewId, String filePath);
}
