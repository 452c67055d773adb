/*
 * Holds the base addresses and path segments that the web service classes join as SERVER + APP +
 * action to form request URLs. SERVER selects which base address is used and, unlike the others,
 * is not final.
 */
package com.elnorel.webservices;

public class Values {
    public static final String SERVER_test = "http://10.13.23.96/";
    public static final String SERVER_gold = "http://public-works.example/";
    public static final String APP = "secip_ws/";
    //ACTIONS
    public static final String ACTION_LOGIN = "usuarios/login/";
    public static final String ACTION_GET_OBRAS_IDS = "obras/get_obras/";
    public static final String ACTION_GET_OBRA = "obras/get_obra/";
    public static final String ACTION_GET_IMAGE = "obras/get_image/";
    public static final String ACTION_SYNC = "obras/set_obra/";
    public static final String ACTION_SYNC_IMAGE = "obras/set_image/";
    public static final String ACTION_UPDATE_PUSH_TOKEN = "usuarios/actualizar_token_push/";
    //SERVIDOR A USAR
    public static String SERVER = SERVER_gold;
}
