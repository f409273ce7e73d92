/*
 * Shows a selectable list of countries read from a bundled JSON resource and hands the chosen
 * entry back to the calling screen as an activity result. The "a" intent extra selects the
 * resource and also how a tap is answered: "0" returns names and code with RESULT_OK, "1", "3" and
 * "4" return only the code under different result codes, and "5" returns only the Chinese name.
 * setData must fill the row list before the adapter is built, because both the adapter and the
 * click handler read that same list by position. Only the "0" mode may also send the chosen code
 * to the server.
 */
package com.tordezo.coolchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.InternationalUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileNationalityActivity extends BaseActivity {
    /**
     * When true, mode "0" only returns the choice and skips the server update.
     */
    private boolean isFromTeacherEdit;
    ListView nation_listView;
    /**
     * One map per country, with keys "code", "country" and "countrycn", in resource order; list
     * positions match adapter positions.
     */
    ArrayList<Map<String,String>> lastrdate = new ArrayList<Map<String, String>>();
    String nationdate;
    UserInfo userInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String type = getIntent().getStringExtra("a");
        isFromTeacherEdit = getIntent().getBooleanExtra("extra_from_edit_teacher_info",false);
        nation_listView = $(R.id.nation_listView);
        // Mode "0" reads the raw "all" resource; every other value, null included, reads
        // "area_code".
        if("0".equals(type)){
            nationdate = getString(getResources().openRawResource(R.raw.all));
        }else{
            nationdate = getString(getResources().openRawResource(R.raw.area_code));
        }

        // Parsed before the adapter is created, so the list shows every row that parsed.
        setData(nationdate);
        // The Chinese name goes to infoCN and the English name to infoEng.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, lastrdate, R.layout.nation_item, new String[]{"countrycn", "country"}, new int[]{R.id.infoCN, R.id.infoEng});
        nation_listView.setAdapter(simpleAdapter);
        nation_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A mode not handled below (for example "2" or null) leaves the tap without effect
                // and the screen open.
                if("1".equals(type)){
                    String code = lastrdate.get(position).get("code");
                    Intent intent = new Intent();
                    intent.putExtra("quhao", code);
                    // Result code 7 for mode "1"; modes "3" and "4" return the same "quhao" extra
                    // under 9 and 10, so the caller tells them apart by result code.
                    setResult(7, intent);
                    finish();
                }else if ("0".equals(type)) {
                    String nationCN = lastrdate.get(position).get("countrycn");
                    String nationCode = lastrdate.get(position).get("code");
                    String nationEN = lastrdate.get(position).get("country");
                    // The update is only started, not awaited; the screen finishes at once
                    // whatever the server answers.
                    if(!isFromTeacherEdit) {
                        updateNationality(nationCode);
                    }
                    Intent intent = new Intent();
                    intent.putExtra("nationCN", nationCN);
                    intent.putExtra("nationEN", nationEN);
                    intent.putExtra("nationCode", nationCode);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if ("3".equals(type)) {
                    String code = lastrdate.get(position).get("code");
                    Intent intent = new Intent();
                    intent.putExtra("quhao", code);
                    setResult(9, intent);
                    finish();
                } else if ("4".equals(type)) {
                    String code = lastrdate.get(position).get("code");
                    Intent intent = new Intent();
                    intent.putExtra("quhao", code);
                    setResult(10, intent);
                    finish();
                } else if ("5".equals(type)) {
                    String nationCN = lastrdate.get(position).get("countrycn");
                    Intent intent = new Intent();
                    intent.putExtra("nation", nationCN);
                    setResult(11, intent);
                    finish();
                }
            }
        });

    }

    /**
     * Builds a UserInfo holding just the current user's id and the new nationality code, and posts
     * it through ApiClient.
     */
    private void updateNationality(final String nation) {
        userInfo = new UserInfo();
        userInfo.setId(CurrentUserManager.instance(CoolChatApplication.getApplication()).getId());
        userInfo.setNationality(nation);
        ApiClient.getInstance().updateUserInfo(userInfo,new com.tordezo.coolchat.http.Callback(){

            // The response is ignored, so a failed update gives no feedback here.
            @Override
            public void onSuccess(Result result) {
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.profile_nationality;
    }

    /**
     * Reads the whole stream as UTF-8 and ends every line with "\n", so non-empty input always
     * ends with a newline. An IOException stops reading and returns the text read so far. The
     * reading is InternationalUtil's, which closes the stream.
     */
    public static String getString(InputStream inStream) {
        return InternationalUtil.getString(inStream);
    }
    /**
     * Expects an object whose "data" object holds an "areas" array of objects, each with string
     * fields code, country and countrycn.
     */
    private void setData(String resultResponse) {
        JSONObject jsonObject;
        JSONObject jsonObject1;
        JSONArray nationarray;
        try {
            jsonObject = new JSONObject(resultResponse);
            jsonObject1 = jsonObject.getJSONObject("data");
            nationarray = jsonObject1.getJSONArray("areas");
            for(int i =0;i<nationarray.length();i++){
                JSONObject objectcode = nationarray.getJSONObject(i);
                Map<String ,String> map = new HashMap<String,String>();
                map.put("code", objectcode.getString("code"));
                map.put("country",objectcode.getString("country"));
                map.put("countrycn",objectcode.getString("countrycn"));
                lastrdate.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
