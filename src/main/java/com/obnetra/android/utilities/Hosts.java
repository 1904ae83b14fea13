/*
 * Picks server host names, ports and base URLs for either the stage or the production environment.
 * Every accessor calls Status.InStageMode with the stored context each time, so a change of mode
 * takes effect on the next call without a new Hosts. Stage lists are shorter than production ones,
 * with one host or port where production has several. Arrays are returned directly, so a caller
 * that writes into one changes the values every later caller sees.
 */
package com.obnetra.android.utilities;

import android.content.Context;

import com.obnetra.android.Status;

public class Hosts {

    /**
     * Production has three hosts and stage has one, so callers choosing a host must handle either
     * length.
     */
    private static final String[] M2M_HOSTS_PROD = new String[] {"me1.mediaapp.example", "me2.mediaapp.example", "me3.mediaapp.example"};
    private static final String[] M2M_HOSTS_STAGE = new String[] {"me1.stage.mediaapp.example"};

    /**
     * Production has eight ports, 100 apart from 11628 to 12328; stage uses only the first of
     * them.
     */
    private static final int [] M2M_PORTS_PROD = new int[] {11628, 11728, 11828, 11928, 12028, 12128, 12228, 12328};
    private static final int [] M2M_PORTS_STAGE = new int[] {11628};

    private static final String [] HOSTS_PROD = new String[] {"mn1.mediaapp.example", "mn2.mediaapp.example", "mn3.mediaapp.example"};
    private static final String [] HOSTS_STAGE = new String[] {"mn1.stage.mediaapp.example"};

    /**
     * The conversation values have no scheme, unlike the API and media URLs below, so callers must
     * add one.
     */
    private static final String CONVERSATION_PROD = "mediaapp.example/conversation/";
    private static final String CONVERSATION_STAGE = "stage.mediaapp.example/conversation/";

    /**
     * The plain and secure API roots differ only in scheme; api2 and api2Secure choose between
     * them.
     */
    private static final String API2_PROD = "http://mediaapp.example/api2/";
    private static final String API2_STAGE = "http://stage.mediaapp.example/api2/";
    private static final String API2_PROD_SECURE = "https://mediaapp.example/api2/";
    private static final String API2_STAGE_SECURE = "https://stage.mediaapp.example/api2/";

    /**
     * The edge values are bare host names, with no scheme or path.
     */
    private static final String EDGE_PROD = "edge.mediaapp.example";
    private static final String EDGE_STAGE = "edge2.stage.mediaapp.example";

    /**
     * The production engine URL already has a query string, so callers that add parameters must
     * allow for the existing question mark; the stage URL has none.
     */
    private static final String ENGINE_PROD = "http://engine.mediaapp.example/api/jsonrpc/?apikey=YOUR_API_KEY";
    private static final String ENGINE_STAGE = "http://engine.stage.mediaapp.example/api/jsonrpc/";

    private static final String IMG_PROD = "http://mediaimg.example/media.thumbnails.128/";
    private static final String IMG_STAGE = "http://stage.mediaimg.example/media.thumbnails.128/";

    private static final String PROFILE_PROD = "http://mediaapp.example/m/u/";
    private static final String PROFILE_STAGE = "http://stage.mediaapp.example/m/u/";

    private static final String VOD_PROD = "http://media.mediaapp.example/vod/";
    private static final String VOD_STAGE = "http://media.stage.mediaapp.example/vod/";

    private static final String VOD_URL_PROD = "http://mediaimg.example/vod/";
    private static final String VOD_URL_STAGE = "http://stage.mediaimg.example/vod/";

    private static final String WEB_APP_SECURE = "https://mediaapp.example/";
    private static final String WEB_APP_STAGE_SECURE = "https://stage.mediaapp.example/";

    /**
     * Kept only to pass to Status.InStageMode on each call.
     */
    private Context context;

    public Hosts(Context context) {
        this.context = context;

    }

    public int[] m2m_ports() {
        return Status.InStageMode(context) ? M2M_PORTS_STAGE : M2M_PORTS_PROD;
    }

    public String[] m2m_hosts() {
        return Status.InStageMode(context) ? M2M_HOSTS_STAGE : M2M_HOSTS_PROD;
    }

    /**
     * Returns the HOSTS lists, which are separate from the m2m hosts above.
     */
    public String[] notification() {
        return Status.InStageMode(context) ? HOSTS_STAGE : HOSTS_PROD;
    }

    public String conversation() {
        return Status.InStageMode(context) ? CONVERSATION_STAGE : CONVERSATION_PROD;
    }

    public String api2() {
        return Status.InStageMode(context) ? API2_STAGE : API2_PROD;
    }

    public String api2Secure() {
        return Status.InStageMode(context) ? API2_STAGE_SECURE : API2_PROD_SECURE;
    }

    public String edge() {
        return Status.InStageMode(context) ? EDGE_STAGE : EDGE_PROD;
    }

    public String qikEngine() {
        return Status.InStageMode(context) ? ENGINE_STAGE : ENGINE_PROD;
    }

    public String img() {
        return Status.InStageMode(context) ? IMG_STAGE : IMG_PROD;
    }

    public String profile() {
        return Status.InStageMode(context) ? PROFILE_STAGE : PROFILE_PROD;
    }


    /**
     * vod and vodUrl use different hosts with the same path.
     */
    public String vod() {
        return Status.InStageMode(context) ? VOD_STAGE : VOD_PROD;
    }

    public String vodUrl() {
        return Status.InStageMode(context) ? VOD_URL_STAGE : VOD_URL_PROD;
    }

    public String webAppUrlSecure() {
        return Status.InStageMode(context) ? WEB_APP_STAGE_SECURE : WEB_APP_SECURE;
    }
}
