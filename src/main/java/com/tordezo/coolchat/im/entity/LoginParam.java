/*
 * Holds the inputs for one login request. The constructor takes buildConfigKey second and pwd
 * third, an order that differs from the field order.
 */
package com.tordezo.coolchat.im.entity;

public class LoginParam {
    /**
     * 手机号码
     */
    public String id;

    /**
     * 手机号码国际区号
     */
    public String internationalAreaCode;

    /**
     * 登录密码
     */
    public String pwd;

    /**
     * 构建配置标识，使用字符串
     */
    public String buildConfigKey;
    /**
     * 这个是 角色信息   1 老师登入 ，2 学生登入
     */
    public int role;

    @Override
    public String toString() {
        // Leaves out pwd and buildConfigKey, so logging this object prints only id, role and area
        // code.
        return "LoginParam{" +
                "id='" + id + '\'' +
                ", role=" + role +
                ", internationalAreaCode='" + internationalAreaCode + '\'' +
                '}';
    }

    public LoginParam(String id, String buildConfigKey, String pwd, int role , String internationalAreaCode) {
        this.id = id;
        this.pwd = pwd;
        this.role = role;
        this.buildConfigKey = buildConfigKey;
        this.internationalAreaCode = internationalAreaCode;
    }
}
