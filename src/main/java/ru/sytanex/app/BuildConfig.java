package ru.sytanex.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ru.sytanex.app";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "client";
    public static final String VERSION_NAME = "1.3.3";
    public static final int VERSION_CODE = 23;

    // Тема и роутинг
    public static final String BASE_URL = "https://a.service.example";
    public static final String UA_SUFFIX = "";
    public static final String CONFIG_PATH = "/api/v1/app/config";
    public static final String AUTH_PATH = "/api/v1/app/auth";
    public static final String HOME_PATH = "/lk";
    public static final String LOGIN_TITLE = "Вход в личный кабинет";
    public static final String ACCENT = "#0F9D58";
    public static final String ROLE = "client";
}
