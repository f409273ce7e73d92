package com.tordezo.coolchat.fragment;

/**
 * A page whose tab title is kept in a plain field; the host reads it on each refresh.
 */
public abstract class TitleChangableFragment extends BaseFragment {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
