package com.rendavan.widget.guide;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Content of an indicator. If you want to architect your
 * own indicator, you should implement this interface.
 */
public interface IndicatorController {

    /**
     * Initialize indicator. Because some indicators may have different layouts,
     * you must implement this according to the specific layout.
     *
     * @param count Amount of total items.
     */
    void initialize(int count);

    /**
     * Called when user pages another page. The indicator should tell which
     * current page is.
     *
     * @param position New current position
     */
    void selectPosition(int position);

    /**
     * IoC pattern. You should create your indicator instance here.
     *
     * @param context Context.
     */
    View newInstance(@NonNull Context context);

    /**
     * @param color the color of unselected indicator.
     */
    void setUnselectedIndicatorColor(int color);

    /**
     * @param color the color of selected indicator.
     */
    void setSelectedIndicatorColor(int color);
}
