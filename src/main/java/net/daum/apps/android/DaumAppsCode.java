package net.daum.apps.android;

/**
 * Daum Mobile Game 빌링 서비스 API에서 필요한 상수를 가진 DaumAppsCode.
 */
public class DaumAppsCode {
    
    /**
     * Daum Mobile Game 빌링 서비스 인증 요청 URL
     */
    public static final String START_FORM_URL = "/mobile/login.daum";

    /**
     * Daum Mobile Game 빌링 서비스 API - getUser
     */
    public static final String GET_USER_URL = "/mobile/getuser.daum";

    /** 개발 모드 */
    public static final int MODE_DEV = 1;
    /** 실서비스 모드 */
    public static final int MODE_REAL = 2;

}
