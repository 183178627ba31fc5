package com.mivorio.dev385961.app363563;

/**
 * Told which photo of a gallery grid was picked.
 */
public interface PhotoSelectListener {
    void openPhotoDetail(int index);
}
