package ru.synovik.svd.transport.protocol.service.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.synovik.svd.transport.protocol.service.impl.ProxyConfigContainer.Proxy;
import ru.synovik.svd.transport.protocol.service.impl.ProxyConfigContainer.Proxy.AuthType;

public class ProxyConfigContainerTest {

    private String proxyString(Proxy proxy) {
        ProxyConfigContainer container = new ProxyConfigContainer();
        container.setProxy(proxy);
        return container.getProxyString();
    }

    @Test
    public void proxyStringForEachAuthType() {
        assertEquals("", proxyString(null));
        assertEquals("", proxyString(new Proxy(false, "http://proxy.local", 3128, "user", "pw", AuthType.Basic)));
        assertEquals("proxyAuthPassword=pw&proxyAuthMethod=Basic&proxyAuthScheme=http&proxyAuthUsername=user"
                        + "&proxyAuthHost=proxy.local&proxyAuthPort=3128",
                proxyString(new Proxy(true, "http://proxy.local", 3128, "user", "pw", AuthType.Basic)));
        assertEquals("proxyAuthPassword=pw&proxyAuthMethod=NTLM&proxyAuthScheme=http&proxyAuthHost=proxy.local&proxyAuthPort=3128"
                        + "&proxyAuthDomain=CORP&proxyAuthUsername=user",
                proxyString(new Proxy(true, "http://proxy.local", 3128, "CORP\\user", "pw", AuthType.NTLM)));
        assertEquals("proxyAuthPassword=pw&proxyAuthMethod=NTLM&proxyAuthScheme=https&proxyAuthHost=proxy.local"
                        + "&proxyAuthPort=8443&proxyAuthDomain=&proxyAuthUsername=user",
                proxyString(new Proxy(true, "https://proxy.local", 8443, "user", "pw", AuthType.NTLM)));
    }
}
