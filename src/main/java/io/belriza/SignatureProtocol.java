/*
 * Lists the two IP protocol variants used for signing. Each one ties together an endpoint, a
 * display name and a millisecond ClaimDuration metric tagged with that protocol.
 */
package io.belriza;

import java.util.Collections;

enum SignatureProtocol {
    /**
     * Each constant builds its metric once, when the enum class loads, so getMetric returns the
     * same instance on every call.
     */
    IPv4(AppEnvironment.Endpoint.SIGN_IP_V4, "SignIPv4", new Metric("ClaimDuration", Collections.singletonMap("Protocol", "IPv4"), MetricUnit.MILLISECONDS)),
    IPv6(AppEnvironment.Endpoint.SIGN_IP_V6, "SignIPv6", new Metric("ClaimDuration", Collections.singletonMap("Protocol", "IPv6"), MetricUnit.MILLISECONDS));

    private final AppEnvironment.Endpoint signType;
    private final String name;
    private final Metric metric;

    SignatureProtocol(AppEnvironment.Endpoint signType, String name, Metric metric) {
        this.signType = signType;
        this.name = name;
        this.metric = metric;
    }

    public Metric getMetric() {
        return metric;
    }

    public String getName() {
        return name;
    }

    AppEnvironment.Endpoint getSignType() {
        return signType;
    }
}
