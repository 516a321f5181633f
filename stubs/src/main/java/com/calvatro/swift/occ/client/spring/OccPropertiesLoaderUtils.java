package com.calvatro.swift.occ.client.spring;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's OCC config client (served by no registry): loads a properties file from the
 * classpath and puts into each ${name} the system property name, where one is set. The namespace and
 * env of this process are the system properties occ.namespace and occ.env.
 */
public class OccPropertiesLoaderUtils {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    public static Properties getProperties(String app, String path) {
        Properties properties = new Properties();
        try (InputStream in = OccPropertiesLoaderUtils.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String name : properties.stringPropertyNames()) {
            Matcher matcher = VARIABLE.matcher(properties.getProperty(name));
            StringBuffer value = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(value, Matcher.quoteReplacement(System.getProperty(matcher.group(1), matcher.group())));
            }
            matcher.appendTail(value);
            properties.setProperty(name, value.toString());
        }
        return properties;
    }

    public static String getNamespace() {
        return System.getProperty("occ.namespace");
    }

    public static String getEnv() {
        return System.getProperty("occ.env");
    }
}
