package com.ixreno.contro.blelibrary.tool.proxy;

import java.lang.reflect.Method;

/**
 * <p>描述：代理拦截器</p>
 * 1.用于判断代理对象的方法进行放行或屏蔽<br>
 */
public interface ProxyInterceptor {
    /**
     * 是否拦截
     *
     * @param proxy  代理者
     * @param method 代理的方法
     * @param args   方法的参数
     * @return true:拦截调用 false:放行调用
     */
    boolean onIntercept(Object proxy, Method method, Object[] args);
}
