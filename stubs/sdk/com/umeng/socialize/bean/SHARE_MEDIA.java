// Stand-in for the Umeng share and sign-in SDK: the platforms (ordinal 0 is none of the sign-in platforms).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    GENERIC, SINA, QQ, WEIXIN
}
