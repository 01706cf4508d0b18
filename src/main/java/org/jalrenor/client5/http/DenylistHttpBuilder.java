/*
 * Builds an HTTP client that checks request targets against a configured denylist when SysConfig
 * enables it. build() loads the denylist and wraps it, with the shared cache, in a
 * DenylistValidator configured from SysConfig. It registers that validator both as an exec
 * interceptor and inside the redirect strategy, then hands off to the base builder.
 */
package org.jalrenor.client5.http;

import com.google.common.cache.Cache;
import com.jalrenor.sysconf.SysConfig;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.jalrenor.client5.util.DenylistLoader;
import org.jalrenor.client5.util.DenylistValidator;

public class DenylistHttpBuilder<T extends HttpBuilderBase> extends HttpBuilderBase<T> {
    /**
     * Handed to every validator this builder creates, so separate builds share the same cache.
     */
    private final Cache<String, Boolean> denyCache;
    protected final SysConfig sysConfig;

    public DenylistHttpBuilder(SysConfig sysConfig, Cache<String, Boolean> denyCache) {
        this.sysConfig = sysConfig;
        this.denyCache = denyCache;
    }

    @Override
    public CloseableHttpClient build() {
        // If the flag is missing or false, nothing is registered and the base client is built
        // unchanged.
        if (sysConfig.getBoolean("shared.security.denylist.enabled", false)) {
            DenylistLoader denylistLoader = new DenylistLoader(sysConfig);
            DenylistValidator denylistValidator = new DenylistValidator(denylistLoader.getDenylist(), denyCache);
            denylistValidator.setNeedBlockLoopback(sysConfig.getBoolean("shared.security.denylist.block.loopback", false));
            denylistValidator.setNeedBlockPrivateRange(sysConfig.getBoolean("shared.security.denylist.block.private.range", false));
            denylistValidator.setRouterInternalPort(sysConfig.getInt("router.entrypoints.internalPort", 8046));
            addExecInterceptor("denylist", new DenylistInterceptor(denylistValidator));
            // The interceptor does not see redirect hops, so the redirect strategy checks them.
            builder.setRedirectStrategy(new JFrogDefaultRedirectStrategy(denylistValidator));
        }
        return super.build();
    }
}
