/*
 * Keeps the user's language choice ("auto", "en" or "zh") in the global ConfigUtil store and maps
 * it to a Locale. It applies a locale by updating a context's resource configuration.
 * chooseLanguage updates both the given context and the application, so later lookups through
 * either use the same language. getCurrentLanguage reads the language of the resources' current
 * configuration.
 */
package com.tordezo.coolchat.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.tordezo.coolchat.CoolChatApplication;

import java.util.Locale;

public class LanguageUtil {

    private static final String USER_SELECTED_LANGUAGE = "user_selected_language";

    public static final String LANGUAGE_AUTO = "auto";
    public static final String LANGUAGE_EN = "en";
    public static final String LANGUAGE_ZH = "zh";

    public static void chooseLanguage(Context context,Locale perferLocale){
        setLanguage(context, perferLocale);
        // The application context is updated too, so code that reads strings through it also gets
        // the chosen language.
        setLanguage(CoolChatApplication.getApplication(),perferLocale);
    }

    private static void setLanguage(Context context,Locale perferLocale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // The shared configuration object is changed in place, then pushed back with
        // updateConfiguration.
        config.locale = perferLocale;
        resources.updateConfiguration(config, dm);
    }

    public static Locale getConfigLocale(){
        String currentLanguage=LanguageUtil.getLanguageConfig(CoolChatApplication.getApplication());
        if(LANGUAGE_ZH.equals(currentLanguage)){
            return Locale.CHINESE;
        }else if(LANGUAGE_EN.equals(currentLanguage)){
            return Locale.ENGLISH;
        }else{
            // "auto", or any other saved value, falls back to the default locale.
            return Locale.getDefault();
        }
    }

    /**
     * 获取用户选择的语言
     */
    public static String getLanguageConfig(Context context) {
        // Returns "auto" when the user has never picked a language.
        return ConfigUtil.globalInstance(context).getString(
                USER_SELECTED_LANGUAGE, LANGUAGE_AUTO);
    }

    /**
     * 保存用户选择的语言
     */
    public static void setLanguageConfig(Context context, String selectOption) {
        ConfigUtil.globalInstance(context).putString(
                USER_SELECTED_LANGUAGE, selectOption);
    }

    /**
     * 获取系统当前语言
     */
    public static String getCurrentLanguage(Context context){
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Gives the language code of the resources' configuration, such as "zh". After
        // chooseLanguage this is the chosen language, not the system one.
        return config.locale.getLanguage();
    }
}
