/* Stand-in for the LikeButton library's listener (see com.like.LikeButton). */
package com.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
