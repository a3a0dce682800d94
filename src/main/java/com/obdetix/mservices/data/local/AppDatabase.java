/*
 * Declares an abstract database type extending v_2 with no added members.
 */
package com.obdetix.mservices.data.local;

import e2.v_2;

public abstract class AppDatabase extends v_2 {
}
