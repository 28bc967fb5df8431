package com.miradex.mynote.ui;

/**
 * 用于设置图片的选中状态
 */
public interface GalleryListener {

    /**
     * 选中的图片
     */
    class Candidate {
        /**
         * Implementations may match candidates on any of these fields. isSelected starts false
         * until set.
         */
        public String url;
        public int height;
        public int width;
        public long cardId;

        public boolean isSelected = false;
    }

    /**
     * 获取选中状态
     *
     * @param candidate 选中的图片，应该尽可能多的提供信息
     * @return 是否选中
     */
    boolean inSelectedList(Candidate candidate);

    /**
     * 标记选中的图片
     *
     * @param candidate 选中的图片，应该尽可能多的提供信息
     * @return 是否成功
     */
    boolean addInSelectedList(Candidate candidate);

    /**
     * 取消标记选中的图片
     *
     * @param candidate 选中的图片，应该尽可能多的提供信息
     * @return 是否成功
     */
    boolean removeFromSelectedList(Candidate candidate);

}
