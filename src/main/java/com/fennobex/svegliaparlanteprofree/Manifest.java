/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.fennobex.svegliaparlanteprofree;

public final class Manifest {
    /**
     * Callers reference the name as Manifest.permission.C2D_MESSAGE.
     */
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.exampledev.svegliaparlanteprofree.permission.C2D_MESSAGE";
    }
}
