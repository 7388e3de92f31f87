package com.online.backgrounds;

import java.util.ArrayList;

/**
 * Answer of BackgroundListLoader: the category's online backgrounds (BackgroundItem, not yet
 * downloaded), or a failure when the server can't be reached or answers nonsense.
 */
public interface BackgroundListCallback {

    void onListLoaded(ArrayList<?> list);

    void onLoadFailed();
}
