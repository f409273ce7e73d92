/*
 * Looks up country names and short codes by calling code from a JSON raw resource, loaded once
 * when the singleton is created. Each entry in data.areas becomes a map with code, country,
 * countrycn and countryshort, keyed by its code. Name lookups return the Chinese or non-Chinese
 * name based on the saved language choice. When that choice is neither "zh" nor "en", the current
 * resource language decides. Unknown codes give "Unknown" for names and "……" for short names.
 */
package com.tordezo.coolchat.utils;

import android.content.Context;
import android.text.TextUtils;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternationalUtil {
    public static final String COUNTRY_CHINA = "countrycn";
    public static final String COUNTRY_NOT_CHINA = "country";
    public static final String COUNTRY_SHORT = "countryshort";
    private static InternationalUtil instance = null;
    /**
     * Maps calling code to that country's field map; it is filled only by setData during
     * construction.
     */
    private HashMap<String, HashMap<String, String>> countryMaps;

    private InternationalUtil(Context context) {
        countryMaps = new HashMap<String, HashMap<String, String>>();
        InputStream inputStream = context.getResources().openRawResource(R.raw.all);
        // The whole resource is read into one string before parsing.
        String nationdate = getString(inputStream);
        setData(nationdate);

    }

    public static InternationalUtil getInstance(Context context) {
        if (instance == null) {
            instance = new InternationalUtil(context);
        }
        return instance;
    }

    public String getNationality(String code) {
        // The saved language is read on every call, so a new choice takes effect immediately.
        String currentconfigLanguage = LanguageUtil.getLanguageConfig(CoolChatApplication.getApplication());
        return getNationality(code, currentconfigLanguage);
    }

    public String getNationalityShort(String code) {
        String currentconfigLanguage = LanguageUtil.getLanguageConfig(CoolChatApplication.getApplication());
        return getNationalityShort(code, currentconfigLanguage);
    }

    public String getNationalityShort(String code, String local){
        String shortName;
        try{
            // An unknown code makes getCountryMap throw, which is caught here; an empty or missing
            // short name also becomes "……".
            shortName=getCountryMap(code).get("countryshort");
            if(TextUtils.isEmpty(shortName)){
                shortName="……";
            }
        }catch (UnsupportedOperationException e){
            shortName="……";
        }
        return shortName;
    }

    public String getCountryCodeByShortName(String shortName){
        String code;
        // Linear, case-insensitive scan; shortName must be non-null. HashMap order is unspecified,
        // so if two entries share a short name, either code may be returned.
        for(HashMap<String, String> value : countryMaps.values()){
            if(value!=null){
                if(shortName.equalsIgnoreCase(value.get(COUNTRY_SHORT))){
                    code=value.get("code");
                    return code;
                }
            }
        }
        // When no entry matches, this returns "86".
        return code="86";//匹配不成功，返回中国区号
    }

    public String getNationality(String code, String local) {
        String name = "Unknown";
        try {
            // For example, local "zh" gives countrycn, and "en" gives country. "auto" falls
            // through to the current resource language.
            if(LanguageUtil.LANGUAGE_ZH.equals(local)){
                name = getCountryMap(code).get(COUNTRY_CHINA);
            }else if(LanguageUtil.LANGUAGE_EN.equals(local)){
                name = getCountryMap(code).get(COUNTRY_NOT_CHINA);
            }else{
                String currentLanguage = LanguageUtil.getCurrentLanguage(CoolChatApplication.getApplication());
                if(LanguageUtil.LANGUAGE_ZH.equals(currentLanguage)){
                    name = getCountryMap(code).get(COUNTRY_CHINA);
                }else{
                    name = getCountryMap(code).get(COUNTRY_NOT_CHINA);
                }
            }
        } catch (UnsupportedOperationException e) {
            name="Unknown";
        }
        return name;
    }


    /**
     * Throws instead of returning null, so callers catch the exception to pick their fallback
     * text.
     */
    public HashMap<String, String> getCountryMap(String code) throws UnsupportedOperationException {
        HashMap<String, String> countryMap =countryMaps.get(code);
        if (countryMap == null) {
            throw new UnsupportedOperationException("can not get countryMap(country code = )" + code);
        }
        return countryMap;
    }

    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;

        try {
            inputStreamReader = new InputStreamReader(inputStream, "utf-8");
        } catch (UnsupportedEncodingException e1) {

            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                // A newline is appended after every line, so the result ends with "\n" when the
                // input is non-empty.
                sb.append("\n");
            }
        } catch (IOException e) {

            // Read errors are printed, and whatever was read so far is returned.
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    private void setData(String str) {
        try {
            JSONObject dataJson = new JSONObject(str);
            JSONArray nationarray = dataJson.getJSONObject("data").getJSONArray("areas");

            // Every entry must hold all four keys. A missing key throws JSONException, which stops
            // the loop and keeps only the entries already added.
            for (int i = 0; i < nationarray.length(); i++) {
                JSONObject nationobject = nationarray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("code", nationobject.getString("code"));
                map.put(COUNTRY_NOT_CHINA, nationobject.getString(COUNTRY_NOT_CHINA));
                map.put(COUNTRY_CHINA, nationobject.getString(COUNTRY_CHINA));
                map.put(COUNTRY_SHORT, nationobject.getString(COUNTRY_SHORT));

                // A repeated code overwrites the earlier entry.
                countryMaps.put(nationobject.getString("code"), map);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }
}
