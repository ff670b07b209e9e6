package com.PelvoVia.General.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A fragment that shows a progress indicator until its content is shown, and an empty text
 * (android.R.id.empty) in place of empty content.
 */
public class ProgressFragment extends Fragment {

    private View mProgressContainer;
    private FrameLayout mContentContainer;
    private View mContentView;
    private TextView mEmptyView;
    private boolean mContentShown;
    private boolean mIsContentEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());

        ProgressBar progress = new ProgressBar(inflater.getContext());
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(progress, progressParams);
        mProgressContainer = progress;

        mContentContainer = new FrameLayout(inflater.getContext());
        root.addView(mContentContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mEmptyView = new TextView(inflater.getContext());
        mEmptyView.setId(android.R.id.empty);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setVisibility(View.GONE);
        mContentContainer.addView(mEmptyView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mContentShown = true;
        mContentContainer.setVisibility(View.VISIBLE);
        mProgressContainer.setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onDestroyView() {
        mContentShown = false;
        mIsContentEmpty = false;
        mProgressContainer = mContentContainer = null;
        mContentView = mEmptyView = null;
        super.onDestroyView();
    }

    /** Puts the view in the content area, in place of the one there before. */
    public void setContentView(View view) {
        if (mContentContainer == null)
            throw new IllegalStateException("Content view can be set only after onCreateView");
        if (mContentView != null)
            mContentContainer.removeView(mContentView);
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        mContentContainer.addView(view, 0);
        mContentView = view;
        setContentEmpty(mIsContentEmpty);
    }

    public void setEmptyText(int resId) {
        setEmptyText(getString(resId));
    }

    public void setEmptyText(CharSequence text) {
        if (mEmptyView != null)
            mEmptyView.setText(text);
    }

    public void setContentShown(boolean shown) {
        setContentShown(shown, true);
    }

    public void setContentShownNoAnimation(boolean shown) {
        setContentShown(shown, false);
    }

    private void setContentShown(boolean shown, boolean animate) {
        if (mContentContainer == null || mContentShown == shown)
            return;
        mContentShown = shown;
        View show = shown ? mContentContainer : mProgressContainer;
        View hide = shown ? mProgressContainer : mContentContainer;
        if (animate) {
            show.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            hide.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        } else {
            show.clearAnimation();
            hide.clearAnimation();
        }
        show.setVisibility(View.VISIBLE);
        hide.setVisibility(View.GONE);
    }


    /** Shows the empty text in place of the content view. */
    public void setContentEmpty(boolean isEmpty) {
        mIsContentEmpty = isEmpty;
        if (mContentView == null || mEmptyView == null)
            return;
        mContentView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }
}
