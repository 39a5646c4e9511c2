/*
 * Holds a single custom permission name as a nested string constant.
 */
package cn.jiguang.unity.push;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.dornetro.peidengbao.permission.JPUSH_MESSAGE";
    }
}
