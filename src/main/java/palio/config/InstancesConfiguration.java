/*
 * Reads instance configurations from XML files in one shared directory and builds each instance on
 * its own thread. setInstancesDir must be called once before getAllFiles, which lists the
 * candidate files, and getDefaultInstanceName turns a file name into an instance name.
 * startInstanceFromDOM walks the child elements of one instance element, turns their attributes
 * into defaults or parsed values, and passes them all to the Instance constructor. After that it
 * applies four features in a fixed order: preloading, admin users, versioner and cluster. Any
 * Throwable along the way is logged and not rethrown, so one bad configuration does not stop the
 * others from loading.
 */
package palio.config;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Element;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.Connector;
import palio.services.portal.agents.VersionerMetaData;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.net.Call;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;
import torn.omea.utils.Threads;

public class InstancesConfiguration {
    /**
     * Shared by every static method and null until setInstancesDir runs; getAllFiles dereferences
     * it, so calling that first throws NullPointerException.
     */
    private static File instancesDir = null;

    public static void setInstancesDir(File instancesDir) {
        // These checks run only when assertions are enabled. A directory that does not exist yet
        // is accepted here, because getAllFiles reports that case itself.
        assert instancesDir != null && (!instancesDir.exists() || instancesDir.isDirectory());
        // The directory may be set only once, and a second call fails this assertion when
        // assertions are on.
        assert InstancesConfiguration.instancesDir == null;
        InstancesConfiguration.instancesDir = instancesDir;
        Logger.info("Setting instances directory to: " + InstancesConfiguration.instancesDir);
    }

    public static File[] getAllFiles() {
        // A missing directory gives an empty array, so callers can loop over the result without a
        // null check.
        if (!instancesDir.exists()) {
            Logger.warn("Instances directory does not exist: " + instancesDir);
            return new File[0];
        }
        // Only the name is tested, so any entry whose name ends in ".xml" is returned, including a
        // directory with such a name.
        return instancesDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // matches must cover the whole name and is case sensitive, so "a.xml" passes while
                // "a.XML" and "a.xml.bak" do not.
                return pathname.getName().matches(".*\\.xml");
            }
        });
    }

    /**
     * Strips the last extension only when the dot is not the first character and one to four
     * characters follow it. For example, "shop.xml" (length 8, dot at 4) gives "shop", while
     * "a.backup" (dot at 1, which is less than 8-5=3) is returned whole.
     */
    public static String getDefaultInstanceName(File file) {
        String name = file.getName();
        int l = name.length();
        int i = name.lastIndexOf('.');
        // No dot means there is no extension to strip.
        if (i == -1) return(name);
        // A leading dot, as in ".xml", marks a hidden name rather than an extension, so the name
        // is kept.
        if (i == 0) return(name);
        // More than four characters after the dot are not treated as an extension.
        if (i < l-5) return(name);
        // A trailing dot leaves an empty extension, so the name is kept unchanged.
        if (i == l-1) return(name);
        return(name.substring(0,i));
    }


    /**
     * Returns as soon as the loader thread is started; the instance appears later, and any failure
     * is known only from the log. The parameter source is used only in the success message.
     */
    public static void startInstanceFromDOM(final Element instance, final String name, final String source) {
        // The inline arguments give the thread a name that contains the instance name and make it
        // non-daemon.
        Threads.startAsynchronous(
                "jPALIO - Instance loader, name: " + name, // name
                false, // isDaemon
                new Runnable() {
                public void run() {
                    // Every parsing and construction step is inside this try, so a
                    // NumberFormatException from a badly formed number also ends the load, through
                    // the logging catch at the end.
                    try {
                        // Configuration parsing
                        // <shared/>
                        boolean shared = ConfigurationUtils.getElement(instance, "shared") != null;
                        // <session/>
                        Element elm = ConfigurationUtils.getElement(instance, "session");
                        // Attribute values come back in the order of the requested names, and each
                        // arr index below depends on that order.
                        String[] arr = ConfigurationUtils.getAttribiutes(elm, new String[] {"timeout", "cookies", "staticIP"});
                        // A blank timeout becomes -1. Any other text must parse as a long.
                        long timeout = ConfigurationUtils.isFilled(arr[0]) ? Long.parseLong(arr[0]) : -1;
                        // A missing or blank flag counts as false.
                        boolean cookies = ConfigurationUtils.isFilled(arr[1]) && ConfigurationUtils.parseBoolean(arr[1]);
                        boolean staticIP=(ConfigurationUtils.isFilled(arr[2]) && ConfigurationUtils.parseBoolean(arr[2]));
                        //   <header/>
                        HashMap<String,String> mapSessionHeaderMap=null;
                        // When there are no header elements the map stays null, not empty, and is
                        // passed to the Instance as null. Each header maps its name attribute to
                        // its column attribute, and a repeated name keeps the last value.
                        Iterator<Element> iter=ConfigurationUtils.getElements(elm,"header");
                        if (iter!=null) {
                            mapSessionHeaderMap = new HashMap();
                            while (iter.hasNext()) {
                                // elm is reused for each element; the session element is not
                                // needed after this point.
                                elm = iter.next();
                                mapSessionHeaderMap.put(elm.getAttribute("name"),elm.getAttribute("column"));
                            }
                        }
                        // <cache/>
                        boolean media = true;
                        // The underscore keeps this flag apart from the source parameter, which is
                        // still needed for the final log message.
                        boolean source_ = true;
                        boolean role = true;
                        boolean user = true;
                        // The cache flags default to true and change only when their attribute is
                        // filled.
                        arr = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "cache"), new String[] {"media", "source", "code", "role", "user"});
                        if (ConfigurationUtils.isFilled(arr[0])) media = Boolean.valueOf(arr[0]).booleanValue();
                        if (ConfigurationUtils.isFilled(arr[1])) source_ = Boolean.valueOf(arr[1]).booleanValue();
                        // Both "source" and "code" set the same flag, and code is read last. For
                        // example, source="false" with code="true" gives true.
                        if (ConfigurationUtils.isFilled(arr[2])) source_ = Boolean.valueOf(arr[2]).booleanValue();
                        if (ConfigurationUtils.isFilled(arr[3])) role = Boolean.valueOf(arr[3]).booleanValue();
                        if (ConfigurationUtils.isFilled(arr[4])) user = Boolean.valueOf(arr[4]).booleanValue();

                        // <URL/> (parsed when the instance is constructed)
                        String[] urlAttrs = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "URL"), new String[] {"runSecure", "runHost", "mediaSecure", "mediaHost", "redirectHTML"});
                        // <locale/>
                        arr = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "locale"), new String[] {"language", "timezone"});
                        // Locale, date, currency and secure values are passed on unchanged, even
                        // when they are blank.
                        String language = arr[0];
                        String timezone = arr[1];
                        // <date/>
                        arr = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "date"), new String[] {"presentation"});
                        String zonePresentation = arr[0];
                        // <currency/>
                        arr = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "currency"), new String[] {"thousand", "decimal", "scale"});
                        String thousands = arr[0];
                        String decimals = arr[1];
                        int scale = 2;
                        // The scale defaults to 2 decimal places unless a number is given.
                        if (ConfigurationUtils.isFilled(arr[2])) scale = Integer.parseInt(arr[2]);
                        // <page/>
                        Long defaultMenuPrototype = new Long(1);
                        int maxLastingPageAge = 3;
                        boolean maxLastingPageStats = false;
                        arr = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "page"), new String[] {"default", "max-age", "statistic"});
                        // The default attribute must be numeric, or the Long constructor throws
                        // and the instance is not created.
                        if (ConfigurationUtils.isFilled(arr[0])) defaultMenuPrototype = new Long(arr[0]);
                        if (ConfigurationUtils.isFilled(arr[1])) maxLastingPageAge = Integer.parseInt(arr[1]);
                        if (ConfigurationUtils.isFilled(arr[2])) maxLastingPageStats = Boolean.valueOf(arr[2]).booleanValue();
                        // <exceptions/>
                        boolean restrictExceptions = false;
                        arr = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "exceptions"), new String[] {"restrict"});
                        if (ConfigurationUtils.isFilled(arr[0])) restrictExceptions = Boolean.valueOf(arr[0]).booleanValue();
                        // <secure/>
                        arr = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "secure"), new String[] {"sid", "algorithm"});
                        String sid = arr[0];
                        String algorithm = arr[1];
                        // <connector/>
                        HashMap<String,Connector> connectors = new HashMap<String,Connector>();
                        iter=ConfigurationUtils.getElements(instance, "connector");
                        String[] connectorAttrs;
                        if (iter != null)
                            while (iter.hasNext()) {
                                elm = iter.next();
                                connectorAttrs = ConfigurationUtils.getAttribiutes(elm, new String[] {"class", "name", "url", "refresh", "traceRead", "traceWrite", "traceExecute"});
                                String connectorClassName = connectorAttrs[0];
                                Class connectorClass = null;
                                // A blank class name leaves connectorClass null, and that null is
                                // passed on to Connector.getConnector.
                                if (ConfigurationUtils.isFilled(connectorClassName)) {
                                    try {
                                        // The name is tried first as given, then with the
                                        // "palio.connectors." prefix, so class="Foo" resolves to
                                        // palio.connectors.Foo when no top-level Foo exists.
                                        connectorClass = Class.forName(connectorClassName);
                                    } catch (ClassNotFoundException e) {
                                        try {
                                            connectorClass = Class.forName("palio.connectors." + connectorClassName);
                                        } catch (ClassNotFoundException e1) {
                                            // The cause attached is the failure of the unprefixed
                                            // lookup.
                                            throw new PalioException(connectorClassName + " not found.", e);
                                        }
                                    }
                                }
                                // refresh defaults to 0, and each trace flag is true only for a
                                // filled value that Boolean.valueOf reads as true.
                                connectors.put(
                                                connectorAttrs[1], // name
                                        Connector.getConnector(
                                                connectorClass, // cls
                                                connectorAttrs[1], // name
                                                connectorAttrs[2], // url
                                                ConfigurationUtils.getProperties(elm),
                                                ConfigurationUtils.isFilled(connectorAttrs[3])?Integer.parseInt(connectorAttrs[3]):0, // refresh
                                                (ConfigurationUtils.isFilled(connectorAttrs[4]) && Boolean.valueOf(connectorAttrs[4]).booleanValue()), // Trace Read
                                                (ConfigurationUtils.isFilled(connectorAttrs[5]) && Boolean.valueOf(connectorAttrs[5]).booleanValue()), // Trace Write
                                                (ConfigurationUtils.isFilled(connectorAttrs[6]) && Boolean.valueOf(connectorAttrs[6]).booleanValue()) // Trace Execute
                                        )
                                );
                            }
                        // <listener/>
                        HashMap<String,Properties> listeners = new HashMap();
                        // Listener, designer and writer elements all go into one map keyed by
                        // name. Because they are added in that order, a writer overrides a
                        // designer or listener with the same name.
                        iter = ConfigurationUtils.getElements(instance, "listener");
                        if (iter != null)
                            while (iter.hasNext()) {
                                elm = iter.next();
                                listeners.put(elm.getAttribute("name"), ConfigurationUtils.getProperties(elm));
                            }
                        // <designer/>
                        iter = ConfigurationUtils.getElements(instance, "designer");
                        if (iter != null)
                            while (iter.hasNext()) {
                                elm = iter.next();
                                // Designer and writer elements differ from plain listeners only in
                                // the service class name given to createPropertiesForService.
                                listeners.put(elm.getAttribute("name"),
                                        ConfigurationUtils.createPropertiesForService(
                                            elm,
                                            "palio.listeners.DesignerService"
                                        )
                                );
                            }
                        // <writer/>
                        iter = ConfigurationUtils.getElements(instance, "writer");
                        if (iter != null)
                            while (iter.hasNext()) {
                                elm = iter.next();
                                listeners.put(elm.getAttribute("name"),
                                        ConfigurationUtils.createPropertiesForService(
                                            elm,
                                            "palio.listeners.WriterService"
                                        )
                                );
                            }
                        // <module/>
                        HashMap<String,Properties> modules = new HashMap<String,Properties>();
                        // Modules are kept in their own map keyed by name, and a repeated name
                        // keeps the last one.
                        iter = ConfigurationUtils.getElements(instance, "module");
                        if (iter != null)
                            while (iter.hasNext()) {
                                elm = iter.next();
                                modules.put(elm.getAttribute("name"), ConfigurationUtils.getProperties(elm));
                            }
                        // <logger/>
                        HashMap<String,org.apache.log4j.Logger> loggers = new HashMap();
                        // Each logger is created as soon as its element is read, before the
                        // Instance exists.
                        iter = ConfigurationUtils.getElements(instance, "logger");
                        if (iter != null)
                            while (iter.hasNext()) {
                                elm = iter.next();
                                arr = ConfigurationUtils.getAttribiutes(elm, new String[] {"name", "dir", "level", "appender", "pattern", "additivity"});
                                // A logger element without a name is skipped silently.
                                if (!ConfigurationUtils.isFilled(arr[0])) continue;
                                Logger.debug("logger: "+arr[0]);
                                // The instance name is passed first along with the logger name.
                                // Blank optional attributes become null, and additivity defaults
                                // to true when blank.
                                loggers.put(arr[0], // name
                                        Logger.createLogger(
                                            name,
                                            arr[0], // name
                                            ConfigurationUtils.isFilled(arr[1])?arr[1]:null, // dir
                                            ConfigurationUtils.isFilled(arr[2])?arr[2]:null, // level
                                            ConfigurationUtils.isFilled(arr[3])?arr[3]:null, // appender
                                            ConfigurationUtils.isFilled(arr[4])?arr[4]:null, // pattern
                                            (!ConfigurationUtils.isFilled(arr[5])? true:ConfigurationUtils.parseBoolean(arr[5])) // additivity
                                        )
                                );
                            }
                        // constructing
                        Instance i = new Instance(
                                name, // name
                                connectors, // connectors
                                modules, // modules
                                listeners, // listeners
                                loggers, // loggers
                                language, // language
                                timezone, // timeZone
                                media, // media cache
                                source_, // source cache
                                role, // role cache
                                user, // user cache
                                ConfigurationUtils.isFilled(urlAttrs[0]) ? Integer.parseInt(urlAttrs[0]) : 0, // runSSLPort
                                urlAttrs[1], // runAbsolutePrefix
                                ConfigurationUtils.isFilled(urlAttrs[2])?Integer.parseInt(urlAttrs[2]):0, // regSSLPort
                                urlAttrs[3], // regAbsolutePrefix
                                (ConfigurationUtils.isFilled(urlAttrs[4]) && Boolean.valueOf(urlAttrs[4]).booleanValue()), // redirect
                                timeout, // sessionTimeout
                                cookies, // sessionCookies
                                staticIP,
                                mapSessionHeaderMap,
                                shared, // shared
                                defaultMenuPrototype, // defaultMenuPrototype
                                maxLastingPageAge, // maxLastingPageAge
                                maxLastingPageStats, // maxLastingPageStats
                                sid, // sessionID
                                algorithm, // algorithm
                                zonePresentation, // zonePresentation
                                thousands, // thousands
                                decimals, // decimals
                                scale, //scale
                                restrictExceptions // restrictExceptions
                        );

                        // These steps run only after construction succeeds. If one throws, the
                        // later features and the success message are skipped.
                        feature_preloading(instance,i);
                        feature_admin(instance,i);
                        feature_versioner(instance,i);
                        feature_clusters(instance,i);

                        // The capacity of 56 is only a starting size; the buffer grows as needed.
                        Logger.info(new StringBuffer(56).append("Instance ").append(name).append(" opened from ").append(source).toString());
                    } catch (Throwable t) {
                        Logger.error("Error during creating instance " + name, t);
                        // The cause is logged as well as the throwable itself.
                        if (t.getCause() != null) Logger.error("Error during creating instance " + name, t.getCause());
                    }
                }
        });
    }


        /**
         * Each admin element is registered only when both user and password are non-empty;
         * otherwise only an info line is logged and loading continues.
         */
        private static void feature_admin(Element instance, Instance i) {
            Iterator adminIter = ConfigurationUtils.getElements(instance, "admin");
            if (adminIter != null) while (adminIter.hasNext()) {
                Element elm = (Element) adminIter.next();
                String[] arr = ConfigurationUtils.getAttribiutes(elm, new String[] {"user", "password"});
                String user = arr[0];
                String password = arr[1];
                if (user == null || user.length() <= 0 || password == null || password.length() <= 0) {
                    Logger.info("Ignored admin user request for instance: " + i.getName());
                } else {
                    i.registerAdmin(user, password);
                }
            }
        }


        /**
         * Code and media preloading inherit the all flag when their own attribute is blank, while
         * sessions default to true regardless of all. For example, all="true" media="false"
         * preloads sessions and code but not media.
         */
        private static void feature_preloading(Element instance, Instance i) throws PalioException {
            String[] arr = ConfigurationUtils.getAttribiutes(
                ConfigurationUtils.getElement(instance, "preload"),
                new String[] {"all", "code", "media", "sessions"}
            );
            boolean preAll = ConfigurationUtils.isFilled(arr[0]) && Boolean.valueOf(arr[0]).booleanValue();
            boolean preCode = ConfigurationUtils.isFilled(arr[1]) ? Boolean.valueOf(arr[1]).booleanValue() : preAll;
            boolean preMedia = ConfigurationUtils.isFilled(arr[2]) ? Boolean.valueOf(arr[2]).booleanValue() : preAll;
            boolean preSessions = ConfigurationUtils.isFilled(arr[3]) ? Boolean.valueOf(arr[3]).booleanValue() : true;

            // Sessions load first, then code, then media. A PalioException from any of them skips
            // the rest and reaches the loader's catch.
            if (preSessions) i.preloadSessions();
            if (preCode) i.preloadCode();
            if (preMedia) i.preloadMedia();
        }

        /**
         * Does nothing unless both a versioner element and its source child exist. The url
         * attribute is read as [user@]host[:port]/target.
         */
        private static void feature_versioner(Element instance, Instance i) {
            Element elm = ConfigurationUtils.getElement(instance, "versioner");
            if (elm==null) return;
            elm = ConfigurationUtils.getElement(elm, "source");
            if (elm==null) return;
            String url = elm.getAttribute("url");
            String user = null;
            String host;
            String port = null;
            // Trace: "bob@srv:6000/db" gives ai=3, ci=7 and si=12, which yields user "bob", host
            // "srv", port "6000" and target "db". Without a '/', si is -1 and substring throws,
            // which ends the loader through its catch.
            int ai = url.indexOf('@');
            int ci = url.indexOf(':');
            int si = url.indexOf('/');
            if (ai>-1) user=url.substring(0,ai);
            if (ci>-1) {
                // ai+1 is 0 when there is no '@', so the host then starts at the beginning of the
                // url.
                host = url.substring(ai+1,ci);
                port = url.substring(ci+1,si);
            } else {
                host = url.substring(ai+1,si);
            }
            Properties props = ConfigurationUtils.getProperties(elm);
            // A user in the url takes precedence over the user property. The password always comes
            // from the properties.
            if (user==null) user = props.getProperty("user");
            final String target=url.substring(si+1);
            final String user1=user;
            final String password=props.getProperty("password");
            // Port 5465 is used when the url has no port.
            DefaultClient client = new DefaultClient(host,
                    (port!=null)?Integer.parseInt(port):5465,
                    1,
                    new GenericClient.Delegate() {
                public void subscriptionStarted() {
                    ;// on subscription started
                }

                public void subscriptionFailed(OmeaException error) {
                    ;// if subscription fails the error is referred here
                }

                // The authorization call sends the target, user and password in that order.
                public void authorization(Call call) throws OmeaException {
                    call.say(new Object[] {target,user1,password});
                }
            },new DefaultTimeouts());
            // The client is wrapped as a service with the given service name and versioner
            // metadata, and then registered on the instance.
            i.registerVersionSource(new OmeaServiceClient(client,
                    "palio.versioner-sql",
                    VersionerMetaData.getInstance()));
        }

        /**
         * Does nothing without a cluster element. Its port attribute must be numeric, or parseInt
         * throws and the load ends.
         */
        private static void feature_clusters(Element instance, Instance i) {
            Element elm = ConfigurationUtils.getElement(instance, "cluster");
            if (elm==null) return;
            String[] arr = ConfigurationUtils.getAttribiutes(elm, new String[] {"port", "password"});
            // The cluster is set up before any server is added, and each server element then needs
            // a host and a numeric port.
            i.setupCluster(Integer.parseInt(arr[0]),arr[1]);

            for (Iterator it=ConfigurationUtils.getElements(elm,"server"); it.hasNext();) {
                arr = ConfigurationUtils.getAttribiutes((Element)it.next(),new String[] {"host", "port"});
                i.addClusterServer(arr[0],Integer.parseInt(arr[1]));
            }
        }
}
