/*
 * Account profile from the user_info answer, also read back through SPUserDate for user_id.
 * Besides the profile strings it carries a pwd flag, a user_follow string map, and an openid and
 * name pair for each of three login kinds.
 */
package cc.raldebex.raldebex.model;

import java.util.Map;

public class UserInfo {
    public String token;
    public String user_id;
    public String nickname;
    public String photo;
    public String sex;
    public String birthday;
    public String province;
    public String city;
    public String phone;
    public boolean pwd;
    public int is_reply;
    public Map<String, String> user_follow;
    public String qq_openid;
    public String wx_openid;
    public String wb_openid;
    public String qq_name;
    public String wx_name;
    public String wb_name;
}
