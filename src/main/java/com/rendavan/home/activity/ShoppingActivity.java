/*
 * Fragment that shows a fixed placeholder screen whose header carries a set title and hides its
 * back button.
 */
package com.rendavan.home.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ShoppingActivity extends Fragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in the field, so later calls reuse it and initView runs only
        // once. A null inflater on the first call returns null.
        if (view == null && inflater != null) {
            view = inflater.inflate(R.layout.no_shopping_layout, null);
            initView();
        }
        return view;
    }

    private void initView(){
        view.findViewById(R.id.back).setVisibility(View.GONE);
        TextView tv = (TextView) view.findViewById(R.id.rendavan_header_name);
        tv.setText("聚叶城");
    }
}
