package ru.synovik.svd.transport.protocol.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.camel.impl.DefaultCamelContext;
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
        assertEquals("proxyAuthPassword=RAW(pw)&proxyAuthMethod=Basic&proxyAuthScheme=http&proxyAuthUsername=RAW(user)"
                        + "&proxyAuthHost=proxy.local&proxyAuthPort=3128",
                proxyString(new Proxy(true, "http://proxy.local", 3128, "user", "pw", AuthType.Basic)));
        assertEquals("proxyAuthPassword=RAW(pw)&proxyAuthMethod=NTLM&proxyAuthScheme=http&proxyAuthHost=proxy.local&proxyAuthPort=3128"
                        + "&proxyAuthDomain=RAW(CORP)&proxyAuthUsername=RAW(user)",
                proxyString(new Proxy(true, "http://proxy.local", 3128, "CORP\\user", "pw", AuthType.NTLM)));
        assertEquals("proxyAuthPassword=RAW(pw)&proxyAuthMethod=NTLM&proxyAuthScheme=https&proxyAuthHost=proxy.local"
                        + "&proxyAuthPort=8443&proxyAuthDomain=&proxyAuthUsername=RAW(user)",
                proxyString(new Proxy(true, "https://proxy.local", 8443, "user", "pw", AuthType.NTLM)));
    }

    @Test
    public void loginAndPasswordKeepTheirSpecialCharactersInTheEndpointUri() throws Exception {
        String uri = new DefaultCamelContext().getEndpoint("http4://localhost/sendFile.do?"
                + proxyString(new Proxy(true, "http://proxy.local", 3128, "CORP\\us&er", "p&a+s=s%", AuthType.NTLM)))
                .getEndpointUri();
        assertTrue(uri, uri.contains("proxyAuthPassword=p%26a%2Bs%3Ds%25"));
        assertTrue(uri, uri.contains("proxyAuthUsername=us%26er"));
    }
}
