/*
 * Holds one permission name as a compile-time String constant.
 */
package velvovex.com.qingniu;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "velvovex.com.qingniu.permission.JPUSH_MESSAGE";
    }
}
