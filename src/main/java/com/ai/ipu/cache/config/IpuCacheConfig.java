/*
 * Reads ipu-cache.xml from the classpath into a map from cache name to an entity map. Each entity
 * holds the name, an optional type, a list of server ip/port maps and a map of config name/value
 * pairs. Every public getter goes through getCaches, which parses the file on the first call under
 * the class lock and keeps the result in a static field, so the file is read once. An unknown
 * cache name gives null from every getter. A missing or malformed file surfaces as an exception
 * from whichever getter is called first.
 */
package com.ai.ipu.cache.config;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jsoup.helper.StringUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 缓存配置读取，配置文件为classpath下的ipu-cache.xml，只读取一次
 */
public class IpuCacheConfig {

    private static final String CONFIG_FILE = "ipu-cache.xml";
    private static final String SERVERS = "servers";
    private static final String CONFIGS = "configs";

    // 缓存名 -> 缓存配置：name，type(配置了才有)，servers，configs
    private static Map<String, Map<String, Object>> caches;

    private IpuCacheConfig() {

    }

    public static Map<String, Object> getCacheEntity(String cacheName) throws Exception {
        return getCaches().get(cacheName);
    }

    public static String getCacheType(String cacheName) throws Exception {
        Map<String, Object> cacheEntity = getCacheEntity(cacheName);
        return cacheEntity == null ? null : (String) cacheEntity.get("type");
    }

    @SuppressWarnings("unchecked")
    public static String getCacheAttr(String cacheName, String attr) throws Exception {
        Map<String, Object> cacheEntity = getCacheEntity(cacheName);
        // Every loaded entity has a configs map, possibly empty, so a name that is configured but
        // lacks this attribute gives null rather than failing on the cast.
        return cacheEntity == null ? null : ((Map<String, String>) cacheEntity.get(CONFIGS)).get(attr);
    }

    public static String getCacheDefaultAttr(String cacheName, String attr, String defaultValue) throws Exception {
        String value = getCacheAttr(cacheName, attr);
        // jsoup's isBlank counts null, "" and whitespace-only as blank, so a config whose value is
        // "  " or absent also falls back to defaultValue.
        return StringUtil.isBlank(value) ? defaultValue : value;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getCacheServers(String cacheName) throws Exception {
        Map<String, Object> cacheEntity = getCacheEntity(cacheName);
        // The list returned is the one held in the shared map, not a copy, so a caller changing it
        // changes what every later caller sees.
        return cacheEntity == null ? null : (List<Map<String, String>>) cacheEntity.get(SERVERS);
    }

    private static synchronized Map<String, Map<String, Object>> getCaches() throws Exception {
        // If load throws, caches stays null and the next call parses again; synchronized keeps two
        // first callers from both parsing and racing on the field.
        if (caches == null)
            caches = load();
        return caches;
    }

    private static Map<String, Map<String, Object>> load() throws Exception {
        Document doc;
        try (InputStream in = IpuCacheConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in == null)
                throw new FileNotFoundException(CONFIG_FILE + " is not on the classpath");
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
        // getElementsByTagName matches cache elements at any depth, in document order.
        NodeList cacheNodes = doc.getElementsByTagName("cache");
        for (int i = 0; i < cacheNodes.getLength(); i++) {
            Element cache = (Element) cacheNodes.item(i);
            Map<String, Object> cacheEntity = new HashMap<String, Object>();
            // DOM getAttribute returns "" for a missing attribute, so a cache without a name is
            // stored under the empty string.
            cacheEntity.put("name", cache.getAttribute("name"));
            if (cache.hasAttribute("type"))
                cacheEntity.put("type", cache.getAttribute("type"));

            List<Map<String, String>> servers = new ArrayList<Map<String, String>>();
            // Searches only this cache's descendants, so servers are grouped per cache; a server
            // inside a nested cache element is also counted for the outer one.
            NodeList serverNodes = cache.getElementsByTagName("server");
            for (int j = 0; j < serverNodes.getLength(); j++) {
                Element server = (Element) serverNodes.item(j);
                Map<String, String> hostAndPort = new HashMap<String, String>();
                hostAndPort.put("ip", server.getAttribute("ip"));
                // A server without a port attribute gets "" here, not null.
                hostAndPort.put("port", server.getAttribute("port"));
                servers.add(hostAndPort);
            }
            cacheEntity.put(SERVERS, servers);

            Map<String, String> configs = new HashMap<String, String>();
            NodeList configNodes = cache.getElementsByTagName("config");
            for (int j = 0; j < configNodes.getLength(); j++) {
                Element config = (Element) configNodes.item(j);
                // Duplicate config names keep the last value: two configs named timeout with
                // values 5 then 10 leave 10.
                configs.put(config.getAttribute("name"), config.getAttribute("value"));
            }
            cacheEntity.put(CONFIGS, configs);
            // A later cache element with the same name replaces the earlier entity as a whole.
            result.put(cache.getAttribute("name"), cacheEntity);
        }
        return result;
    }
}
