/*
 * Sends SOAP requests to a message-handling web service over HTTPS with a client certificate, and
 * turns each reply into an SDK result or a typed exception. afterPropertiesSet checks the settings
 * and builds one SSL protocol and one multithreaded HttpClient; a pool creates MessageHandlerStub
 * instances on demand and wires each one to that shared client, the proxy and attachment caching.
 * Each business call borrows a stub, sends the request, parses the status from the first SOAP
 * response header, checks it in checkBusinessFault, and then releases the transport and returns
 * the stub in closeClient. Every exception passes through checkException, which always throws.
 * afterPropertiesSet must run before the first borrow, because stub creation reads sslProtocol and
 * httpClient.
 */
package hu.gov.taltatia.ebt.client.sdk.logic;

import hu.gov.taltatia.ebt.client.http.EbtProxy;
import hu.gov.taltatia.ebt.client.http.ProxyConfiguration;
import hu.gov.taltatia.ebt.client.http.ssl.AuthSSLProtocolSocketFactory;
import hu.gov.taltatia.ebt.client.sdk.ApplicationVersion;
import hu.gov.taltatia.ebt.client.sdk.SdkConstants;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkEnvironmentException;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkInternalException;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkUserException;
import hu.gov.taltatia.ebt.client.sdk.exception.ServerHttpEnvironmentException;
import hu.gov.taltatia.ebt.client.sdk.exception.ServerHttpUserException;
import hu.gov.taltatia.ebt.client.sdk.exception.ServerStatusEnvironmentException;
import hu.gov.taltatia.ebt.client.sdk.exception.ServerStatusInternalException;
import hu.gov.taltatia.ebt.client.sdk.exception.ServerStatusMessageException;
import hu.gov.taltatia.ebt.client.sdk.exception.ServerStatusUserException;
import hu.gov.taltatia.ebt.client.sdk.exception.base.BaseException;
import hu.gov.taltatia.ebt.client.sdk.model.DownloadResponse;
import hu.gov.taltatia.ebt.client.sdk.model.EnvelopeContainer;
import hu.gov.taltatia.ebt.client.sdk.model.UploadResponse;
import hu.gov.taltatia.ebt.client.sdk.utils.WSUtils;
import hu.gov.taltatia.ebt.common.security.KeystoreManager;
import hu.gov.taltatia.soap.kkk.messagehandler._2_0.MessageHandlerStub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.AxisFault;
import org.apache.axis2.Constants;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.builder.unknowncontent.InputStreamDataSource;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.wsdl.WSDLConstants;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;

/**
 * Webservice communication logic.
 */
public class WsClientLogicImpl implements WsClientLogic, InitializingBean {

    /**
     * General diagnostics logger, used for debug traces and for problems in pooling and cleanup.
     */
    private static final Log log = LogFactory.getLog(WsClientLogicImpl.class);

    private final static String PROTOCOL_HTTPS = "https";

    /**
     * Separate "webservice" log category. It gets the start and end of each call, the startup
     * summary, status lines and call failures, so it can be routed apart from the general log.
     */
    private static Log webserviceLogger = LogFactory.getLog("webservice");

    /**
     * Status ID on which delete logs a warning and returns normally instead of throwing.
     */
    private static final int ST_COMMONDB_MESSAGEALREADYDELETED = 10506;

    /**
     * Status ID on which upload reports success=false and returns normally instead of throwing.
     */
    private static final int ST_COMMONDB_MESSAGEGUIDALREADYEXISTS = 10507;

    /**
     * Fallback for both soTimeout and connectionTimeout when they are left null, applied in
     * afterPropertiesSet.
     */
    private static final int DEFAULT_TIMEOUT_MS = 15000;

    private static final int MAX_CONNECTION_PER_HOST = 10; // ennyi maxConnection legyen/host-ra

    /**
     * Cap on open connections across all hosts in the shared connection manager. The per-host cap
     * of 10 applies within it.
     */
    private static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 50;

    // payloadot (response) filerendszerre cacheli-e az axis 2?
    private static final int CACHE_FILE_SIZE_THRESHOLD = 100000;

    /**
     * Socket read timeout in milliseconds. A null value becomes 15000 at startup.
     */
    private Integer soTimeout;

    /**
     * Connect timeout in milliseconds. A null value becomes 15000 at startup.
     */
    private Integer connectionTimeout;

    private MessageSource messageSource;

    /**
     * Optional. When null, no proxy is set on stubs. When set, only the first proxy it selects for
     * the service URI is used.
     */
    private ProxySelector proxySelector;

    /**
     * HTTP response codes, as strings, that checkException maps to ServerHttpUserException. It is
     * read on every AxisFault that carries a response code, so it must be set before a call fails.
     */
    private Set<String> userFaultCodes;

    /**
     * HTTP response codes that checkException maps to ServerHttpEnvironmentException. This set is
     * checked only after userFaultCodes, so a code in both sets counts as a user error.
     */
    private Set<String> environmentFaultCodes;

    /**
     * Directory where Axis2 writes cached attachments. It is required by afterPropertiesSet
     * because every stub enables file caching.
     */
    private String tempDir;

    /**
     * One client shared by all pooled stubs through the Axis2 cached-client property, so its
     * connection limits and timeouts apply to every call.
     */
    private HttpClient httpClient;

    /**
     * HTTPS protocol whose socket factory presents the keystore's key and checks the server
     * against the truststore. It is used both by the HttpClient host configuration and as each
     * stub's custom protocol handler.
     */
    private Protocol sslProtocol;

    /**
     * Pool of stubs built by StubFactory. It is filled lazily, so nothing here touches sslProtocol
     * or httpClient until the first borrowObject.
     */
    private ObjectPool<MessageHandlerStub> stubPool =
            new GenericObjectPool<MessageHandlerStub>(new StubFactory());

    /** Keystore manager */
    private KeystoreManager keystoreManager;

    /** Truststore manager */
    private KeystoreManager truststoreManager;


    /** NAV webservice url */
    private String navWebServiceUrl;

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public MessageSource getMessageSource() {
        return messageSource;
    }

    public void setNavWebServiceUrl(String navWebServiceUrl) {
        this.navWebServiceUrl = navWebServiceUrl;
    }

    public String getNavWebServiceUrl() {
        return navWebServiceUrl;
    }

    public void setKeystoreManager(KeystoreManager keystoreManager) {
        this.keystoreManager = keystoreManager;
    }

    public KeystoreManager getKeystoreManager() {
        return keystoreManager;
    }

    public void setTruststoreManager(KeystoreManager truststoreManager) {
        this.truststoreManager = truststoreManager;
    }

    public KeystoreManager getTruststoreManager() {
        return truststoreManager;
    }

    public void setSoTimeout(Integer soTimeout) {
        this.soTimeout = soTimeout;
    }

    public Integer getSoTimeout() {
        return soTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setProxySelector(ProxySelector proxySelector) {
        this.proxySelector = proxySelector;
    }

    public ProxySelector getProxySelector() {
        return proxySelector;
    }

    public void setUserFaultCodes(Set<String> userFaultCodes) {
        this.userFaultCodes = userFaultCodes;
    }

    public Set<String> getUserFaultCodes() {
        return userFaultCodes;
    }

    public void setEnvironmentFaultCodes(Set<String> environmentFaultCodes) {
        this.environmentFaultCodes = environmentFaultCodes;
    }

    public Set<String> getEnvironmentFaultCodes() {
        return environmentFaultCodes;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    public String getTempDir() {
        return tempDir;
    }
    ////////////////////// PUBLIC BUSINESS METHODS ///////////////////////////

    /**
     * Initialization method
     */
    public void afterPropertiesSet() {
        // The URL and temp directory are mandatory. Failing here stops bean startup before any
        // HTTP objects exist.
        if (StringUtils.isEmpty(navWebServiceUrl)) {
            throw new SdkInternalException(messageSource.getMessage("error.property_not_set", new Object[] {"navWebServiceUrl"}, Locale.getDefault()), "error.property_not_set");
        }
        if (tempDir == null) {
            throw new SdkInternalException(messageSource.getMessage("error.property_not_set", new Object[] {"tempDir"}, Locale.getDefault()), "error.property_not_set");
        }

        // Defaults are written back into the fields, so the getters below return the effective
        // values.
        if (soTimeout == null) {
            soTimeout = DEFAULT_TIMEOUT_MS;
        }
        if (connectionTimeout == null) {
            connectionTimeout = DEFAULT_TIMEOUT_MS;
        }

        // system start logging
        try {
            // Collects the subject DNs of the client key entries and the local addresses only for
            // the startup log line; they play no part in the connection setup.
            List<String> dns = listKeySubjectDNs(keystoreManager.getKeyStore());
            if (webserviceLogger.isInfoEnabled()) {
                webserviceLogger.info("  Url: [" + navWebServiceUrl + "]\t Client certificate: [" + Arrays.toString(dns.toArray()) +
                        "] \t Client IP: [" + Arrays.toString(getLocalIPAddresses().toArray()) + "]");
            }

            // 443 is only the protocol's default port. It is used when the service URL gives no
            // port.
            sslProtocol = new Protocol(PROTOCOL_HTTPS,
                    new AuthSSLProtocolSocketFactory(
                            keystoreManager == null ? null : keystoreManager.getKeyStore(),
                            keystoreManager == null ? null : keystoreManager.getKeystorePassword(),
                            truststoreManager == null ? null : truststoreManager.getKeyStore(),
                            truststoreManager == null ? null : truststoreManager.getKeystorePassword()
                    ),
                    443);

            // HttpClient létrehozása, amely be van állítva:
            //   - SSL SocketFactory objectummal
            //   - Host/port/protokoll konfigurációval
            //   - multi threading

            // MultiThreadedHttpConnectionManager, amely többszálú környezetben használhatóvá teszi a HttpClient-et
            MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
            // Up to 10 concurrent connections to the service host, and 50 in total, are shared by
            // all threads using the stubs.
            HttpConnectionManagerParams connectionManagerParams = new HttpConnectionManagerParams();
            connectionManagerParams.setDefaultMaxConnectionsPerHost(MAX_CONNECTION_PER_HOST);
            connectionManagerParams.setMaxTotalConnections(DEFAULT_MAX_TOTAL_CONNECTIONS);

            // Timeouts are set on the connection manager, so every connection it opens inherits
            // them.
            connectionManagerParams.setSoTimeout(getSoTimeout());
            connectionManagerParams.setConnectionTimeout(getConnectionTimeout());
            connectionManager.setParams(connectionManagerParams);

            // Parse the URL
            URI wsURI = new URI(navWebServiceUrl);

            // Built on the multithreaded manager so pooled stubs on different threads can use this
            // one client at the same time.
            httpClient = new HttpClient(connectionManager);

            // Hostconfig létrehozása: IP/hostname/proto/port
            httpClient.getHostConfiguration().setHost(wsURI.getHost(), wsURI.getPort(),
                    sslProtocol);

            // The same user agent is also set per stub in createMessageHandlerStub.
            httpClient.getParams().setParameter(HttpMethodParams.USER_AGENT, ApplicationVersion.getUserAgent());
        } catch (Exception e) {
            // Every startup failure, including a malformed URL or an unreadable keystore, is
            // wrapped in one internal exception with the original as its cause.
            throw new SdkInternalException(messageSource.getMessage("error.sdk_wsclientlogic.internal_error", null, Locale.getDefault()),
                    "sdk_wsclientlogic.internal_error", e);
        }
    }

    /**
     * Copies the selector's proxy choice for the service URI into Axis2 transport options. It does
     * nothing when no selector is set, when the selector returns nothing or Proxy.NO_PROXY, or
     * when the proxy address is not an InetSocketAddress.
     */
    private void setProxy(URI uri, Options options) {
        if (getProxySelector() != null) {
            List<Proxy> proxies = getProxySelector().select(uri);
            if (proxies != null && proxies.size() > 0) {
                // Only the first proxy is used; any further entries the selector returns are
                // ignored.
                Proxy proxy = proxies.get(0);
                if (!proxy.equals(Proxy.NO_PROXY)) {
                    if (proxy.address() instanceof InetSocketAddress) {
                        InetSocketAddress address = (InetSocketAddress) proxy.address();
                        String proxyHost = address.getHostName();
                        int proxyPort = address.getPort();

                        if (webserviceLogger.isInfoEnabled()) {
                            webserviceLogger.info("  T\u010f\u017c\u02ddzfal/proxy IP c\u010f\u017c\u02ddme: [" + proxyHost + ":" + proxyPort + "] ");
                        }
                        HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();
                        proxyProperties.setProxyName(proxyHost);
                        proxyProperties.setProxyPort(proxyPort);
                        // The properties object is put into the options before the credentials are
                        // filled in. The options hold the same object, so the later setters still
                        // take effect.
                        options.setProperty(HTTPConstants.PROXY, proxyProperties);
                        // Credentials are set only when the selector returns the EbtProxy subtype;
                        // a plain Proxy is used without authentication.
                        if (proxy instanceof EbtProxy) {
                            ProxyConfiguration proxyConfig = ((EbtProxy) proxy).getProxyConfiguration();
                            proxyProperties.setUserName(proxyConfig.getProxyUsername());
                            proxyProperties.setPassWord(proxyConfig.getProxyPassword());
                            // An empty domain is skipped, so the property keeps its default.
                            if (StringUtils.isNotEmpty(proxyConfig.getDomain())) {
                                proxyProperties.setDomain(proxyConfig.getDomain());
                            }
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Proxy.address should be instanceof InetSocketAddress!");
                        }
                    }
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Proxy server not configured");
            }
        }
    }

    /**
     * List subject DNs for certificates in provided keystore.
     *
     * @param keyStore keystore
     * @return list of subject Distinguished names
     * @throws KeyStoreException
     */
    private List<String> listKeySubjectDNs(KeyStore keyStore) throws KeyStoreException {
        // Returns an empty list for a null keystore rather than failing.
        List<String> dns = new ArrayList<String>();
        if (keyStore != null) {
            Enumeration<String> enumeration = keyStore.aliases();

            while (enumeration.hasMoreElements()) {
                String alias = enumeration.nextElement();
                // Only key entries are listed, so trusted-certificate entries are skipped.
                // Non-X.509 certificates are skipped as well.
                if (keyStore.isKeyEntry(alias)) {
                    Certificate certificate =  keyStore.getCertificate(alias);
                    if (certificate instanceof X509Certificate) {
                        String dn = ((X509Certificate)certificate).getSubjectX500Principal().getName();
                        dns.add(dn);
                    }
                }
            }
        }
        return dns;
    }

    /**
     * List local IP addresses
     * @return list of local IP addresses
     */
    private static List<String> getLocalIPAddresses() {
        // Lists the addresses of interfaces that are up, including loopback and IPv6 ones. The
        // result is used only for logging.
        List<String> addrList = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ifc = interfaces.nextElement();
                if (ifc.isUp()) {
                    Enumeration<InetAddress> addresses = ifc.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        addrList.add(addr.getHostAddress());
                    }
                }
            }
        } catch (SocketException se) {
            // A lookup failure is logged but does not stop startup; the addresses gathered so far
            // are returned.
            log.error("Unable to detect local IP addresses!", se);
        }
        return addrList;
    }

    /**
     * Called by StubFactory.create whenever the pool needs a new stub. It is synchronized so that
     * stubs created on different threads do not interleave their setup.
     */
    private synchronized MessageHandlerStub createMessageHandlerStub() throws Exception {
        MessageHandlerStub stub = new MessageHandlerStub(navWebServiceUrl);

        // initialize service client
        ServiceClient serviceClient = stub._getServiceClient();
        Options options = new Options();
        serviceClient.setOptions(options);
        EndpointReference targetEPR = new EndpointReference(navWebServiceUrl);
        options.setTo(targetEPR);
        // Routes the stub's HTTPS through the client-certificate socket factory built at startup.
        options.setProperty(HTTPConstants.CUSTOM_PROTOCOL_HANDLER, sslProtocol);

        options.setProperty(HTTPConstants.CHUNKED, Boolean.TRUE);
        // Together with CACHED_HTTP_CLIENT below, this makes Axis2 use the shared httpClient
        // instead of creating its own.
        options.setProperty(HTTPConstants.REUSE_HTTP_CLIENT, Boolean.TRUE);
        options.setProperty(HTTPConstants.USER_AGENT, ApplicationVersion.getUserAgent());

        // With caching on, incoming attachments larger than CACHE_FILE_SIZE_THRESHOLD bytes
        // (100000) are buffered in tempDir instead of memory. For example, a 250000-byte payload
        // goes to a file, while a 40000-byte one stays in memory.
        options.setProperty(Constants.Configuration.CACHE_ATTACHMENTS, "true");


        options.setProperty(Constants.Configuration.ATTACHMENT_TEMP_DIR, getTempDir());
        options.setProperty(
                Constants.Configuration.FILE_SIZE_THRESHOLD, CACHE_FILE_SIZE_THRESHOLD);

        // http kliens beállítása
        serviceClient.getServiceContext().getConfigurationContext().setProperty(HTTPConstants.CACHED_HTTP_CLIENT, httpClient);
        // Connections are not released automatically after a response. closeClient's
        // cleanupTransport call gives them back to the shared manager, so every call path must
        // reach closeClient.
        options.setProperty(HTTPConstants.AUTO_RELEASE_CONNECTION, Boolean.FALSE);

        // proxy beállítása
        URI wsURI = new URI(navWebServiceUrl);
        // The proxy is chosen once per stub at creation, so a later change in the selector's
        // answer affects only stubs created afterwards.
        setProxy(wsURI, options);

        // mtom aktiválása
        if (navWebServiceUrl.matches(".*(mtom|MTOM)$")) {
            if (log.isDebugEnabled()) {
                log.debug("enabling MTOM access");
            }
            options.setProperty(Constants.Configuration.ENABLE_MTOM, "true");
        }


        return stub;
    }

    /**
     * Sends an empty connection-test header and throws through checkBusinessFault or
     * checkException if the transport or the returned status fails.
     */
    @Override
    public void connectionTest() {
        if (webserviceLogger.isInfoEnabled()) {
            webserviceLogger.info(messageSource.getMessage("message.method_called", new Object[]{"connectionTest"}, Locale.getDefault()));
        }
        MessageHandlerStub mh = null;
        try {
            // Can create a new stub here if the pool has none idle; stub creation failures go to
            // checkException.
            mh = stubPool.borrowObject();

            ServiceClient serviceClient = mh._getServiceClient();
            try {
                // input parameters
                MessageHandlerStub.ConnectionTestRequestHeader inHeaderInner = new MessageHandlerStub.ConnectionTestRequestHeader();
                MessageHandlerStub.ConnectionTestRequestHeaderE inHeaderOuter = new MessageHandlerStub.ConnectionTestRequestHeaderE();
                inHeaderOuter.setConnectionTestRequestHeader(inHeaderInner);

                // The body of the reply is not used. The result is read from the SOAP header of
                // the last operation's incoming message.
                mh.connectionTest(inHeaderOuter);

                // get output parameters
                OperationContext operationContext = serviceClient.getLastOperationContext();
                // If there is no operation context or incoming message, no status is checked and
                // the call counts as successful.
                if (operationContext != null) {
                    MessageContext inMessageContext = operationContext.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
                    if (inMessageContext != null) {
                        SOAPHeader soapOutHeader = inMessageContext.getEnvelope().getHeader();
                        // Parses only the first header element, read without caching, into the
                        // generated header type.
                        MessageHandlerStub.ConnectionTestResponseHeaderE outHeaderOuter = MessageHandlerStub.ConnectionTestResponseHeaderE.Factory.parse(soapOutHeader.getFirstElement().getXMLStreamReaderWithoutCaching());
                        MessageHandlerStub.ConnectionTestResponseHeader outHeaderInner = outHeaderOuter.getConnectionTestResponseHeader();
                        MessageHandlerStub.Status status = outHeaderInner.getStatus();

                        checkBusinessFault(status);
                    }
                }
            } finally {
                // Runs even when the call or the status check throws, so the connection is
                // released and the stub goes back to the pool before the exception reaches
                // checkException.
                closeClient(mh, serviceClient);
            }
        } catch (Exception e) {
            // checkException always throws, so a failure never returns normally from here.
            checkException(e);
        } finally {
            if (webserviceLogger.isInfoEnabled()) {
                webserviceLogger.info(messageSource.getMessage("message.method_finished", new Object[]{"connectionTest"}, Locale.getDefault()));
            }
        }
    }

    @Override
    public void delete(EnvelopeContainer envelopeContainer, EnvelopeContainer proofOfDeliveryContainer) {
        if (webserviceLogger.isInfoEnabled()) {
            // The proof-of-delivery container may be null; it is logged as an empty ID.
            String params = String.format("messageID: [%s], proofOfDeliveryID: [%s]", envelopeContainer.getMessageIDRaw(), proofOfDeliveryContainer == null ? "" : proofOfDeliveryContainer.getMessageIDRaw());
            webserviceLogger.info(messageSource.getMessage("message.method_called_params", new Object[]{"delete", params}, Locale.getDefault()));
        }

        log.info("proofOfDeliveryContainer: " + proofOfDeliveryContainer);

        MessageHandlerStub mh = null;
        try {
            mh = stubPool.borrowObject();

            ServiceClient serviceClient = mh._getServiceClient();
            InputStream in = null;
            try {
                MessageHandlerStub.ProofOfDeliveryStream proofOfDeliveryStream = new MessageHandlerStub.ProofOfDeliveryStream();
                MessageHandlerStub.StreamBody streamBody = new MessageHandlerStub.StreamBody();
                proofOfDeliveryStream.setProofOfDeliveryStream(streamBody);

                // Stays null when there is no proof of delivery, so the header is sent without
                // proof info.
                MessageHandlerStub.MessageInfo proofOfDeliveryInfo = null;

                // proofofdelivery utones
                if (proofOfDeliveryContainer != null) {
                    proofOfDeliveryInfo = new MessageHandlerStub.MessageInfo();
                    proofOfDeliveryInfo.setID(proofOfDeliveryContainer.getMessageIDRaw());
                    proofOfDeliveryInfo.setCreatedAt(proofOfDeliveryContainer.getCreated());

                    // An empty stream is attached when there is no proof or it has no content, so
                    // the request always carries a stream body.
                    if (proofOfDeliveryContainer.getContentStream() != null) {
                        in = proofOfDeliveryContainer.getContentStream().getInputStream();
                    } else {
                        in = new ByteArrayInputStream(new byte[]{});
                    }

                } else {
                    in = new ByteArrayInputStream(new byte[]{});
                }

                streamBody.setBase64Binary(new DataHandler(new InputStreamDataSource(in)));

                // input parameters
                MessageHandlerStub.DeleteRequestHeader inHeaderInner = new MessageHandlerStub.DeleteRequestHeader();
                MessageHandlerStub.DeleteRequestHeaderE inHeaderOuter = new MessageHandlerStub.DeleteRequestHeaderE();
                inHeaderOuter.setDeleteRequestHeader(inHeaderInner);
                inHeaderInner.setMessageID(envelopeContainer.getMessageIDRaw());
                inHeaderInner.setProofOfDeliveryInfo(proofOfDeliveryInfo);

                // The request stream is consumed during this call; it is closed in the finally
                // block below.
                mh.delete(proofOfDeliveryStream, inHeaderOuter);

                // get output parameters
                OperationContext operationContext = serviceClient.getLastOperationContext();
                if (operationContext != null) {
                    MessageContext inMessageContext = operationContext.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
                    if (inMessageContext != null) {
                        SOAPHeader soapOutHeader = inMessageContext.getEnvelope().getHeader();
                        MessageHandlerStub.DeleteResponseHeaderE outHeaderOuter = MessageHandlerStub.DeleteResponseHeaderE.Factory.parse(soapOutHeader.getFirstElement().getXMLStreamReaderWithoutCaching());
                        MessageHandlerStub.DeleteResponseHeader outHeaderInner = outHeaderOuter.getDeleteResponseHeader();
                        MessageHandlerStub.Status status = outHeaderInner.getStatus();

                        // An already-deleted message is logged as a status and a warning but does
                        // not fail the delete, so repeating a delete is harmless.
                        if (status.getID() == ST_COMMONDB_MESSAGEALREADYDELETED) {
                            logStatusToSecurityLog(status);
                            log.warn(String.format("The webservice sent status warning, but skipped. message:%s id:%s messagedIdRaw:%s",
                                    status.getMessage(), status.getID(), envelopeContainer.getMessageIDRaw()));
                        } else {
                            checkBusinessFault(status);
                        }
                    }
                }
            } finally {
                // The stream is closed before the stub is returned, on success and on failure.
                IOUtils.closeQuietly(in);
                closeClient(mh, serviceClient);
            }
        } catch (Exception e) {
            checkException(e);
        } finally {
            if (webserviceLogger.isInfoEnabled()) {
                webserviceLogger.info(messageSource.getMessage("message.method_finished", new Object[]{"delete"}, Locale.getDefault()));
            }
        }
    }

    @Override
    public DownloadResponse download(String channelName) {
        if (webserviceLogger.isInfoEnabled()) {
            String params = String.format("channelName: [%s]", channelName);
            webserviceLogger.info(messageSource.getMessage("message.method_called_params", new Object[]{"download", params}, Locale.getDefault()));
        }

        // Created before the call so the final log line can read it even when the call fails; it
        // is returned only on success.
        DownloadResponse response = new DownloadResponse();

        MessageHandlerStub mh = null;
        try {
            mh = stubPool.borrowObject();

            ServiceClient serviceClient = mh._getServiceClient();
            try {
                // input parameters
                MessageHandlerStub.DownloadRequestHeader inHeaderInner = new MessageHandlerStub.DownloadRequestHeader();
                MessageHandlerStub.DownloadRequestHeaderE inHeaderOuter = new MessageHandlerStub.DownloadRequestHeaderE();
                inHeaderOuter.setDownloadRequestHeader(inHeaderInner);
                inHeaderInner.setChannelName(channelName);

                // The message content comes back as a stream in the body, while its metadata is in
                // the response header parsed below.
                MessageHandlerStub.MessageStream messageStream = mh.download(inHeaderOuter);
                MessageHandlerStub.StreamBody responseStreamBody = messageStream.getMessageStream();
                DataHandler handler = responseStreamBody.getBase64Binary();

                // get output parameters
                OperationContext operationContext = serviceClient.getLastOperationContext();
                if (operationContext != null) {
                    MessageContext inMessageContext = operationContext.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
                    if (inMessageContext != null) {
                        SOAPHeader soapOutHeader = inMessageContext.getEnvelope().getHeader();
                        MessageHandlerStub.DownloadResponseHeaderE outHeaderOuter = MessageHandlerStub.DownloadResponseHeaderE.Factory.parse(soapOutHeader.getFirstElement().getXMLStreamReaderWithoutCaching());
                        MessageHandlerStub.DownloadResponseHeader outHeaderInner = outHeaderOuter.getDownloadResponseHeader();
                        MessageHandlerStub.Status status = outHeaderInner.getStatus();
                        // Checked before the response is filled, so a failing status throws
                        // without any envelope being set.
                        checkBusinessFault(status);

                        // prepare response
                        MessageHandlerStub.MessageInfo messageInfo = outHeaderInner.getMessageInfo();
                        // Without message info, the response keeps a null envelope container, and
                        // the final log shows an empty message ID.
                        if (messageInfo != null) {
                            if (log.isDebugEnabled()) {
                                log.debug("downloading message. messageId: " + messageInfo.getID());
                            }
                            EnvelopeContainer envelopeContainer = new EnvelopeContainer();
                            response.setEnvelopeContainer(envelopeContainer);
                            // Content is passed on as the handler's data source, which is not
                            // copied here, so it may be backed by a cached file in tempDir.
                            if (handler != null) {
                                envelopeContainer.setContentStream(handler.getDataSource());
                            }
                            response.setReceiptRequired(messageInfo.getReceiptRequired());
                            envelopeContainer.setMessageIDRaw(messageInfo.getID());
                        }
                    }
                }
            } finally {
                closeClient(mh, serviceClient);
            }
        } catch (Exception e) {
            checkException(e);
        } finally {
            if (webserviceLogger.isInfoEnabled()) {
                String params = String.format("messageID: [%s]", response.getEnvelopeContainer() == null ? "" : response.getEnvelopeContainer().getMessageIDRaw());
                webserviceLogger.info(messageSource.getMessage("message.method_finished_params", new Object[]{"download", params}, Locale.getDefault()));
            }
        }
        // Reached only on success, because checkException always throws.
        return response;
    }

    @Override
    public UploadResponse upload(EnvelopeContainer envelopeContainer) {
        if (webserviceLogger.isInfoEnabled()) {
            String params = String.format("messageID: [%s]", envelopeContainer.getMessageIDRaw());
            webserviceLogger.info(messageSource.getMessage("message.method_called_params", new Object[]{"upload", params}, Locale.getDefault()));
        }
        // success stays false unless the status path below sets it.
        UploadResponse response = new UploadResponse();

        MessageHandlerStub mh = null;
        try {
            mh = stubPool.borrowObject();

            ServiceClient serviceClient = mh._getServiceClient();
            InputStream in = null;
            try {
                // input parameters
                MessageHandlerStub.UploadRequestHeader inHeaderInner = new MessageHandlerStub.UploadRequestHeader();
                MessageHandlerStub.UploadRequestHeaderE inHeaderOuter = new MessageHandlerStub.UploadRequestHeaderE();
                inHeaderOuter.setUploadRequestHeader(inHeaderInner);

                MessageHandlerStub.MessageInfo messageInfo = new MessageHandlerStub.MessageInfo();
                messageInfo.setID(envelopeContainer.getMessageIDRaw());
                // The creation time is the moment of upload, not a value taken from the container.
                messageInfo.setCreatedAt(new GregorianCalendar());
                // Every upload asks for a receipt; the caller cannot turn this off.
                messageInfo.setReceiptRequired(true);
                inHeaderInner.setMessageInfo(messageInfo);

                MessageHandlerStub.MessageStream messageStream = new MessageHandlerStub.MessageStream();
                MessageHandlerStub.StreamBody streamBody = new MessageHandlerStub.StreamBody();
                messageStream.setMessageStream(streamBody);
                in = envelopeContainer.getContentStream().getInputStream();
                // getContentStream must not be null here; the stream is closed in the finally
                // block.
                streamBody.setBase64Binary(new DataHandler(new InputStreamDataSource(in)));

                MessageHandlerStub.ProofOfReceiptStream proofOfReceiptStream = mh.upload(messageStream, inHeaderOuter);

                MessageHandlerStub.StreamBody streamBodyResponse = proofOfReceiptStream.getProofOfReceiptStream();
                DataHandler handler = streamBodyResponse.getBase64Binary();

                // get output parameters
                OperationContext operationContext = serviceClient.getLastOperationContext();
                if (operationContext != null) {
                    MessageContext inMessageContext = operationContext.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
                    if (inMessageContext != null) {
                        SOAPHeader soapOutHeader = inMessageContext.getEnvelope().getHeader();
                        MessageHandlerStub.UploadResponseHeaderE outHeaderOuter = MessageHandlerStub.UploadResponseHeaderE.Factory.parse(soapOutHeader.getFirstElement().getXMLStreamReaderWithoutCaching());
                        MessageHandlerStub.UploadResponseHeader outHeaderInner = outHeaderOuter.getUploadResponseHeader();
                        MessageHandlerStub.Status status = outHeaderInner.getStatus();

                        // A duplicate message ID is reported as success=false with a warning
                        // instead of an exception. The proof-of-receipt info below is still read
                        // in that case.
                        if (status.getID() == ST_COMMONDB_MESSAGEGUIDALREADYEXISTS) {
                            response.setSuccess(false);
                            logStatusToSecurityLog(status);
                            log.warn(String.format("The webservice sent status warning, but skipped. message:%s id:%s messagedIdRaw:%s",
                                    status.getMessage(), status.getID(), envelopeContainer.getMessageIDRaw()));
                        } else {
                            // success is set before the status check. If checkBusinessFault
                            // throws, the exception propagates and the response is not returned.
                            response.setSuccess(true);
                            checkBusinessFault(status);
                        }
                        // The proof of receipt is optional; without it the response keeps a null
                        // proof container.
                        MessageHandlerStub.MessageInfo proofOfReceiptInfo = outHeaderInner.getProofOfReceiptInfo();
                        if (proofOfReceiptInfo != null) {
                            EnvelopeContainer proofOfReceiptContainer = new EnvelopeContainer();
                            response.setProofOfReceiptContainer(proofOfReceiptContainer);
                            if (handler != null) {
                                proofOfReceiptContainer.setContentStream(handler.getDataSource());
                            }
                            proofOfReceiptContainer.setMessageIDRaw(proofOfReceiptInfo.getID());
                        }
                    }
                }
            } finally {
                IOUtils.closeQuietly(in);
                closeClient(mh, serviceClient);
            }
        } catch (Exception e) {
            checkException(e);
        } finally {
            if (webserviceLogger.isInfoEnabled()) {
                String params = String.format("proofOfReceiptID: [%s]", response.getProofOfReceiptContainer() == null ? "" : response.getProofOfReceiptContainer().getMessageIDRaw());
                webserviceLogger.info(messageSource.getMessage("message.method_finished_params", new Object[]{"upload", params}, Locale.getDefault()));
            }
        }
        // Reached only on success, because checkException always throws.
        return response;
    }

    @Override
    public List<Collection<X509Certificate>> listCertificates(String channelName, SdkConstants.CERT_REQUEST_TYPE type) {
        if (webserviceLogger.isInfoEnabled()) {
            String params = String.format(" channelName: [%s], type: [%s]", channelName, type);
            webserviceLogger.info(messageSource.getMessage("message.method_called_params", new Object[]{"listCertificates", params}, Locale.getDefault()));
        }

        // One collection per server certificate entry, since a single entry's text can hold
        // several certificates.
        List<Collection<X509Certificate>> certificates = new ArrayList<Collection<X509Certificate>>();

        MessageHandlerStub mh = null;
        try {
            mh = stubPool.borrowObject();

            ServiceClient serviceClient = mh._getServiceClient();
            try {
                // input parameters
                MessageHandlerStub.ListCertificatesRequestHeaderE inHeaderOuter = new MessageHandlerStub.ListCertificatesRequestHeaderE();
                MessageHandlerStub.ListCertificatesRequestHeader inHeaderInner = new MessageHandlerStub.ListCertificatesRequestHeader();
                inHeaderOuter.setListCertificatesRequestHeader(inHeaderInner);
                inHeaderInner.setChannelName(channelName);
                // The enum's toString value is sent as the requested type.
                inHeaderInner.setType(type.toString());
                mh.listCertificates(inHeaderOuter);

                // get output parameters
                OperationContext operationContext = serviceClient.getLastOperationContext();
                if (operationContext != null) {
                    MessageContext inMessageContext = operationContext.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
                    if (inMessageContext != null) {
                        SOAPHeader soapOutHeader = inMessageContext.getEnvelope().getHeader();
                        MessageHandlerStub.ListCertificatesResponseHeaderE outHeaderOuter = MessageHandlerStub.ListCertificatesResponseHeaderE.Factory.parse(soapOutHeader.getFirstElement().getXMLStreamReaderWithoutCaching());
                        MessageHandlerStub.ListCertificatesResponseHeader outHeaderInner = outHeaderOuter.getListCertificatesResponseHeader();
                        MessageHandlerStub.Status status = outHeaderInner.getStatus();
                        checkBusinessFault(status);

                        // parse certificates
                        MessageHandlerStub.ArrayOfCertificate certificateArray = outHeaderInner.getCertificates();
                        // A missing list or an empty list both throw an environment exception. It
                        // is caught by the outer catch and passed through checkException.
                        if (certificateArray == null) {
                            throw new SdkEnvironmentException(messageSource.getMessage("error.sdk_wsclientlogic.no_certificates", new Object[]{channelName, type.toString()}, Locale.getDefault()),
                                    "sdk_wsclientlogic.no_certificates");
                        }
                        MessageHandlerStub.Certificate[] certs = certificateArray.getCertificate();
                        if (certs == null || certs.length == 0) {
                            throw new SdkEnvironmentException(messageSource.getMessage("error.sdk_wsclientlogic.no_certificates", new Object[]{channelName, type.toString()}, Locale.getDefault()),
                                    "sdk_wsclientlogic.no_certificates");
                        }
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        if (log.isDebugEnabled()) {
                            log.debug("Parsing certificates");
                        }
                        // Entries without certificate text are skipped. If all of them are
                        // skipped, the empty-result check after closeClient throws.
                        for (MessageHandlerStub.Certificate cert : certs) {
                            if (cert.getCertificate() != null) {
                                if (log.isDebugEnabled()) {
                                    log.debug("----------------------");
                                    log.debug(cert.getIssuer());
                                    log.debug("----------------------");
                                }
                                // Parses the entry's text as X.509 using the platform default
                                // charset; generateCertificates returns every certificate found in
                                // it.
                                Collection<X509Certificate> certList = (Collection<X509Certificate>)certFactory.generateCertificates(new ByteArrayInputStream(cert.getCertificate().getBytes()));
                                certificates.add(certList);
                            }
                        }
                    }
                }
            } finally {
                closeClient(mh, serviceClient);
            }

            // Runs after the stub has been returned. An empty result is treated as a user error,
            // unlike the environment error raised for a missing list.
            if (CollectionUtils.isEmpty(certificates)) {
                throw new SdkUserException(messageSource.getMessage("error.sdk_wsclientlogic.listcertificates_no_certificates_assigned", new Object[]{channelName, type}, Locale.getDefault()),
                        "sdk_wsclientlogic.listcertificates_no_certificates_assigned");
            }

        } catch (Exception e) {
            checkException(e);
        } finally {
            if (webserviceLogger.isInfoEnabled()) {
                webserviceLogger.info(messageSource.getMessage("message.method_finished", new Object[]{"listCertificates"}, Locale.getDefault()));
            }
        }
        // Reached only on success, because checkException always throws.
        return certificates;
    }

    ////////////////////// HELPER METHODS ///////////////////////////

    private void checkException(Exception exception) {
        // Maps any failure from the business calls to an SDK exception and always throws. It logs
        // the exception first.
        webserviceLogger.error("  Exception occured while calling KKK-WEB EBT webservice!", exception);

        if (exception instanceof AxisFault) {
            AxisFault axisFault = (AxisFault) exception;

            // The HTTP response code and transport message are pulled out of the fault. The code
            // is matched as a string against the configured sets.
            String responseCode = WSUtils.getResponseCodeFromAxisFault(axisFault);
            String transportMessage = WSUtils.getTransportMessageFromAxisFault(axisFault);

            String faultAction = axisFault.getFaultAction();
            QName faultCode = axisFault.getFaultCode();

            webserviceLogger.error(String.format("  reponseCode: [%s], faultCode: [%s], faultAction: [%s], transportMessage: [%s]",
                    responseCode, faultCode, faultAction, transportMessage));

            // An AxisFault whose code is empty, or is in neither set, falls through to the generic
            // environment exception at the end. For example, code "503" listed in neither set
            // becomes checkexception_unknown_exception.
            if (StringUtils.isNotEmpty(responseCode)) {
                if (userFaultCodes.contains(responseCode)) {
                    throw new ServerHttpUserException(transportMessage, responseCode, exception);
                } else if (environmentFaultCodes.contains(responseCode)) {
                    throw new ServerHttpEnvironmentException(transportMessage, responseCode, exception);
                }
            }
        }

        // Keystore problems are reported as user errors, since they come from the client's own key
        // material.
        if (exception instanceof KeyStoreException) {
            throw new SdkUserException(messageSource.getMessage("error.sdk_ebttransfer.keystore_exception", null, Locale.getDefault()),
                    "sdk_ebttransfer.keystore_exception", exception);
        } else if (exception instanceof BaseException) {
            // throw itself, no need to rethrow
            throw (BaseException) exception;
        } else {
            // Anything else, including an unmapped AxisFault, is wrapped as an HTTP environment
            // error with the original as its cause.
            throw new ServerHttpEnvironmentException(messageSource.getMessage("error.sdk_wsclientlogic.checkexception_unknown_exception", null, Locale.getDefault()),
                    "sdk_wsclientlogic.checkexception_unknown_exception", exception);
        }
    }

    /**
     * Logs every status, returns only for AllOK, and otherwise throws an exception chosen by
     * status type. Each exception carries the server's message and code, with the status ID as the
     * sub-code.
     */
    private void checkBusinessFault(MessageHandlerStub.Status status) {
        logStatusToSecurityLog(status);
        int id = status.getID();
        String code = status.getCode();
        String message = status.getMessage();

        MessageHandlerStub.StatusType statusType = status.getType();

        BaseException exception = null;

        if (MessageHandlerStub.StatusType.AllOK.equals(statusType)) {
            // OK, no exception
            return;
        } else if (MessageHandlerStub.StatusType.ClientProgramError.equals(statusType)) {
            // Internal error
            exception = new ServerStatusInternalException(message, code);
            exception.setSubCodeId(id);
            throw exception;

        } else if (MessageHandlerStub.StatusType.UserError.equals(statusType)) {
            // User error (hibás paraméter érték stb
            exception = new ServerStatusUserException(message, code);
            exception.setSubCodeId(id);
            throw exception;
        } else if (MessageHandlerStub.StatusType.MessageError.equals(statusType)) {
            // Message error (hibás headertartalom)
            exception = new ServerStatusMessageException(message, code);
            exception.setSubCodeId(id);
            throw exception;
        } else if (MessageHandlerStub.StatusType.EnvironmentError.equals(statusType)) {
            // Environment error (minden egyéb hiba)
            exception = new ServerStatusEnvironmentException(message, code);
            exception.setSubCodeId(id);
            throw exception;
        } else {
            throw new ServerStatusInternalException(messageSource.getMessage("error.sdk_wsclientlogic.checkbusinessfault_unknown_status_type",
                    new Object[] {statusType}, Locale.getDefault()), "sdk_wsclientlogic.checkbusinessfault_unknown_status_type");
        }

    }

    /**
     * Status ID 0 is logged at info level and any other ID at error level.
     */
    private void logStatusToSecurityLog(MessageHandlerStub.Status status) {
        // Always formatted, then written at info level for ID 0 and at error level otherwise.
        String message = String.format("  status.type: [%s], status.id: [%d], status.code: [%s], status.message: [%s]",
                status.getType(), status.getID(), status.getCode(), status.getMessage());
        if (status.getID() == 0) {
            if (webserviceLogger.isInfoEnabled()) {
                webserviceLogger.info(message);
            }
        } else {
            if (webserviceLogger.isErrorEnabled()) {
                webserviceLogger.error(message);
            }
        }
    }

    /**
     * Releases the transport and then returns the stub. Each step catches Throwable, so a cleanup
     * failure neither hides the original exception nor stops the stub from going back to the pool.
     */
    private void closeClient(MessageHandlerStub mh, ServiceClient serviceClient) {

        // ez nem springes megoldás, ezt manuálisan kell leállítani
        if (serviceClient != null) {
            try {
                // Frees the HTTP connection that was kept open because automatic release is
                // disabled.
                serviceClient.cleanupTransport();
            } catch (Throwable t) {
                log.warn("Error when calling serviceClient.cleanupTransport()", t);
            }
        }

        if (mh != null) {

            try {
                // Returned without a reset or validation, so the next borrower reuses the same
                // options and proxy settings.
                stubPool.returnObject(mh);
            } catch (Throwable t) {
                log.warn("Error when calling stubPool.returnObject(mh)", t);
            }
        }
    }

    /**
     * Adapts createMessageHandlerStub to the pool. Stubs are never validated or rebuilt after
     * creation.
     */
    private class StubFactory extends BasePooledObjectFactory<MessageHandlerStub> {

        @Override
        public void passivateObject(PooledObject<MessageHandlerStub> obj) {
            log.debug("passivate object");
        }

        @Override
        public MessageHandlerStub create() throws Exception {
            log.debug("Create object");
            return createMessageHandlerStub();
        }

        @Override
        public PooledObject<MessageHandlerStub> wrap(MessageHandlerStub obj) {
            log.debug("Wrap object");
            return new DefaultPooledObject<MessageHandlerStub>(obj);
        }
    }

}
