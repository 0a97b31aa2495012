/*
 * Stand-in for the installer framework's services object, written from what the event classes
 * call: services by name, and $P(name) replaced by the product property of that name.
 */
package com.installshield.wizard.service;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Services
{
    private static final Pattern PRODUCT_PROPERTY = Pattern.compile("\\$P\\(([^)]*)\\)");

    private final Map<String, Object> services;
    private final Map<String, String> productProperties;

    public Services(Map<String, Object> services, Map<String, String> productProperties)
    {
        this.services = services;
        this.productProperties = productProperties;
    }

    /** The service registered under this name, or null. */
    public Object getService(String name)
    {
        return services.get(name);
    }

    /** Replaces each $P(name) with the product property of that name; an unknown one is left as it is. */
    public String resolveString(String text)
    {
        Matcher m = PRODUCT_PROPERTY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find())
        {
            String value = productProperties.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
