/*
 * Stand-in for ShareSDK's one-key share dialog (cn.sharesdk.onekeyshare.OnekeyShare), which no
 * registry serves. show() opens the system share sheet with the title, text and url that were set.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class OnekeyShare {

    private String title;
    private String text;
    private String url;

    public void disableSSOWhenAuthorize() {
    }

    public void setSilent(boolean silent) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * These setters, through setViewToShare, ignore their arguments in this stub, whereas ShareSDK
     * would share them.
     */
    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setImageUrl(String imageUrl) {
    }

    public void setViewToShare(View view) {
    }

    /**
     * Opens Android's share chooser rather than ShareSDK's own platform grid.
     */
    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, url == null ? text : text + " " + url);
        Intent chooser = Intent.createChooser(send, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
