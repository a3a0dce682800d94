/*
 * Concrete AppDatabase subclass whose overrides supply fixed configuration: empty results from d
 * and k, an h_2 built over the "notifications" name, an AppDatabaseOpenDelegate bound to this
 * instance, and a map keyed by NotificationDao.
 */
package com.obdetix.mservices.data.local;

import A3.s_2;

import N1.g_2;

import R5.i;

import e2.h_2;

import f5.q_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import data.AppDatabaseOpenDelegate;
import data.NotificationDao;

import t5.w_2;

public final class AppDatabase_Impl extends AppDatabase {
    public AppDatabase_Impl() {
        s_2.Q(new i(5, this));
    }

    @Override
    public final List d(LinkedHashMap autoMigrationSpecs) {
        // Ignores the given specs and returns a new empty list on each call.
        return new ArrayList();
    }

    @Override
    public final h_2 e() {
        return new h_2(this, new LinkedHashMap(), new LinkedHashMap(), "notifications");
    }

    @Override
    public final g_2 f() {
        return new AppDatabaseOpenDelegate(this);
    }

    @Override
    public final Set k() {
        return new LinkedHashSet();
    }

    @Override
    public final LinkedHashMap m() {
        LinkedHashMap map = new LinkedHashMap();
        // The DAO class passes through w_2.a to form the key, which is paired with q_2.e.
        map.put(w_2.a(NotificationDao.class), q_2.e);
        return map;
    }
}
