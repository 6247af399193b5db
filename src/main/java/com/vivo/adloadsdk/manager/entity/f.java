/*
 * A plugin action: which plugin build to load and where its apk lies. QueryResult.parseToPlugin
 * fills it from a strategy hit.
 */
package com.vivo.adloadsdk.manager.entity;

import com.vivo.adloadsdk.loader.h;
import com.vivo.adloadsdk.loader.k;

import java.util.List;

public class f {
    public long s;          // timestamp
    public String c;        // plugin version name
    public String h_2;      // push id
    public List<h> p;       // activities
    public List<k> q;       // receivers
    public String k_2;      // apk path
    public int i;
    public int b_3;
    public int g;           // push type
    public int a_4;         // plugin version
    public String m;        // download url
    public String o;        // md5
    public int d;           // plugin api version
}
