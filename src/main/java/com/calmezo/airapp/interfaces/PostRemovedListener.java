/*
 * Callback receiving the PostModel of a post that was removed.
 */
package com.calmezo.airapp.interfaces;

import com.calmezo.airapp.data.models.PostModel;

public interface PostRemovedListener {

    public void PostRemoved(PostModel post);
}
