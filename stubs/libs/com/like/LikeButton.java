/*
 * Stand-in for the LikeButton library (com.github.jd-alexander:LikeButton, served by no registry here):
 * a heart button that a click toggles, telling its OnLikeListener; setLiked sets it without telling.
 */
package com.like;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LikeButton extends ImageView {

    private boolean liked;
    private OnLikeListener likeListener;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        showState();
        setOnClickListener(v -> {
            liked = !liked;
            showState();
            if (likeListener != null) {
                if (liked) {
                    likeListener.liked(this);
                } else {
                    likeListener.unLiked(this);
                }
            }
        });
    }

    public void setOnLikeListener(OnLikeListener likeListener) {
        this.likeListener = likeListener;
    }

    public void setLiked(Boolean status) {
        liked = status;
        showState();
    }

    public boolean isLiked() {
        return liked;
    }

    private void showState() {
        // Android's star icons replace the library's animated heart.
        setImageResource(liked ? android.R.drawable.star_big_on : android.R.drawable.star_big_off);
    }
}
