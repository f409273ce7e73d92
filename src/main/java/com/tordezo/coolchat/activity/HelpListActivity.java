/*
 * Shows a list of help articles through HelpListAdapter, each article a display name and a web
 * address. The three student items are always shown. For a teacher account, one divider item and
 * the three teacher items follow them. onCreate builds both item lists, hands the shared
 * helpItemData list to the adapter, then fills that list.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.adapters.HelpListAdapter;
import com.tordezo.coolchat.im.manager.CurrentUserManager;

import java.util.ArrayList;
import java.util.List;

public class HelpListActivity extends BaseActivity {

    private ListView mListView;
    /**
     * The list handed to the adapter; onCreate fills it from the two lists below.
     */
    private List<HelpItem> helpItemData = new ArrayList<>();
    private List<HelpItem> studentListData = new ArrayList<>();
    private List<HelpItem> teacherListData = new ArrayList<>();

    /**
     * Starts this screen from any context, with no extras.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, HelpListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Item names come from the application's string resources.
        CoolChatApplication application = CoolChatApplication.getApplication();

        studentListData.add(new HelpItem(
                application.getString(R.string.help_doc_list_item_price),
                HelpItem.FILE_ANDROID_ASSET_HTML_GAUGE_HTML));
        studentListData.add(new HelpItem(
                application.getString(R.string.help_doc_list_item_pay),
                HelpItem.FILE_ANDROID_ASSET_HTML_PAY_HTML));
        studentListData.add(new HelpItem(
                application.getString(R.string.help_doc_list_item_introduce_product),
                HelpItem.FILE_ANDROID_ASSET_HTML_PRODUCT_HTML));

        teacherListData.add(new HelpItem(
                application.getString(R.string.help_doc_list_item_about_teacher),
                HelpItem.FILE_ANDROID_ASSET_HTML_TEACHER_MSG_HTML));
        teacherListData.add(new HelpItem(
                application.getString(R.string.help_doc_list_item_about_wage),
                HelpItem.FILE_ANDROID_ASSET_HTML_WAGE_MSG_HTML));
        teacherListData.add(new HelpItem(
                application.getString(R.string.help_doc_list_item_about_pay_money),
                HelpItem.FILE_ANDROID_ASSET_HTML_MONEY_MSG_HTML));

        mListView = (ListView) $(R.id.list_view);
        mListView.setAdapter(new HelpListAdapter(this, helpItemData));

        // This same list object was given to the adapter on the line above and is filled here,
        // after setAdapter.
        helpItemData.clear();
        helpItemData.addAll(studentListData);
        // The divider and the teacher items are added only when the current user is a teacher
        // type, and they go after the student items.
        if(CurrentUserManager.instance(CoolChatApplication.getApplication()).isTeacherType()){
            helpItemData.add(HelpItem.DIVIDER_ITEM);
            helpItemData.addAll(teacherListData);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_help_list;
    }

    /**
     * One list row: a display name and the address of its article.
     */
    public static class HelpItem {
        /**
         * These constants hold web addresses of help articles, not asset file paths.
         */
        public static final String FILE_ANDROID_ASSET_HTML_GAUGE_HTML = "http://www.helpdocs.example/v4/articles/gauge";
        public static final String FILE_ANDROID_ASSET_HTML_PAY_HTML = "http://www.helpdocs.example/v4/articles/pay";
        public static final String FILE_ANDROID_ASSET_HTML_TEACHER_MSG_HTML = "http://www.helpdocs.example/v4/articles/teacher";
        public static final String FILE_ANDROID_ASSET_HTML_WAGE_MSG_HTML = "http://www.helpdocs.example/v4/articles/wage";
        public static final String FILE_ANDROID_ASSET_HTML_MONEY_MSG_HTML = "http://www.helpdocs.example/v4/articles/money";
        public static final String FILE_ANDROID_ASSET_HTML_PRODUCT_HTML = "http://www.helpdocs.example/v4/articles/product";
        public static final String FILE_ANDROID_ASSET_HTML_SERVICE_ABOUT = "http://www.helpdocs.example/v4/articles/index";
        public static final String FILE_ANDROID_ASSET_HTML_PRIVACY_POLICY_HTML = "http://www.helpdocs.example/v4/articles/privacy";
        public static final String FILE_ANDROID_ASSET_HTML_SERVICE_AGREEMENT_HTML = "http://www.helpdocs.example/v4/articles/protocol";
        /**
         * DIVIDER_ITEM uses this reserved name with an empty address, and that one instance serves
         * as the divider wherever it is added.
         */
        private static final String ITEM_DIVIDER_NAME = "help:divider";
        public static final HelpItem DIVIDER_ITEM = new HelpItem(ITEM_DIVIDER_NAME, "");

        private String name;
        private String url;

        /**
         * Package-private, so new items can only be made within this package.
         */
        HelpItem(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
