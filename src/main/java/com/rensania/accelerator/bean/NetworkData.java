package com.rensania.accelerator.bean;

import java.io.Serializable;

/**
 * 网络信息 from ip-api.com: query is the public ip, then its region, city and isp.
 */
public class NetworkData implements Serializable {
    private String query;
    private String regionName;
    private String city;
    private String isp;

    public String getQuery() {
        return query;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getCity() {
        return city;
    }

    public String getIsp() {
        return isp;
    }
}
