package com.chartboost.sdk;

import java.util.HashMap;

/**
 * Keeps one entry per location. The per-location calls do nothing for a location without an entry.
 */
public class b {

    private HashMap<String, com.chartboost.sdk.Banner.a_2> a = new HashMap<String, com.chartboost.sdk.Banner.a_2>();

    public void a(String location, com.chartboost.sdk.Banner.a_2 banner) {
        // A later put for the same location replaces the earlier entry.
        this.a.put(location, banner);
    }

    public boolean b(String location) {
        com.chartboost.sdk.Banner.b banner = this.a.get(location);
        if(banner != null) {
            return banner.a();
        }
        // A location with no entry counts as false.
        return false;
    }

    public void c(String location) {
        com.chartboost.sdk.Banner.b banner = this.a.get(location);
        if(banner != null) {
            banner.c();
        }
    }

    public void d(String location) {
        com.chartboost.sdk.Banner.b banner = this.a.get(location);
        if(banner != null) {
            banner.b();
        }
    }

    public void e(String location) {
        com.chartboost.sdk.Banner.b banner = this.a.get(location);
        if(banner != null) {
            banner.d();
        }
    }

    public com.chartboost.sdk.Banner.a_2 a(String location) {
        return this.a.get(location);
    }

    public void a(String location, String param) {
        com.chartboost.sdk.Banner.b banner = this.a.get(location);
        if(banner != null) {
            banner.a(param);
        }
    }

    /**
     * Null when i.m() or its g() is null.
     */
    private com.chartboost.sdk.Model.h.a_2 b() {
        i ins = i.m();
        if(ins != null) {
            com.chartboost.sdk.Model.h model = ins.g();
            if(model != null) {
                return model.a();
            }
        }
        return null;
    }

    public boolean a() {
        com.chartboost.sdk.Model.h.a_2 config = this.b();
        if(config !=  null) {
            return config.c();
        }
        // Without that config the answer defaults to true.
        return true;
    }


}
