// Stand-in for the MessageHandler 2.0 service, for tests and local runs only.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.XMLOutputFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Relays messages between the parties of a channel, in memory, over HTTPS with client
 * certificates: {@code java stubs.MessageHandlerStandIn <port> <pkiDir>} (a {@link TestPki}
 * directory). SOAP 1.1, parameters in the *RequestHeader, inline base64 bodies.
 */
public final class MessageHandlerStandIn {

	private static final String NS = "http://soap.taltatia.gov.hu/kkk/MessageHandler/2.0";

	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String VP = "http://schemas.vam.gov.hu/VPEnvelope/1.0";

	private static final int MESSAGE_ALREADY_DELETED = 10506;

	private static final int MESSAGE_ID_EXISTS = 10507;

	/** Any other refusal. */
	private static final int REFUSED = 1;

	/** channel -> party -> file name (client.pem, encr.pem, sign.pem) -> certificate */
	private final Map<String, Map<String, Map<String, X509Certificate>>> channels = new TreeMap<>();

	/** channel + "/" + party -> messages waiting for that party, oldest first */
	private final Map<String, List<Queued>> queues = new HashMap<>();

	private final Set<String> seenIds = new HashSet<>();

	private final HttpsServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private static final class Queued {
		String id;
		byte[] data;
		Date createdAt = new Date();
		boolean receiptRequired;
		String channel;
		String uploader;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: MessageHandlerStandIn <port> <pkiDir>");
			System.exit(10);
		}
		MessageHandlerStandIn s = start(Integer.parseInt(args[0]), new File(args[1]));
		System.err.println("MessageHandlerStandIn: listening on https://127.0.0.1:" + s.getPort() + "/MessageHandler");
	}

	/** Port 0 takes a free port, see getPort. */
	public static MessageHandlerStandIn start(int port, File pkiDir) throws Exception {
		return new MessageHandlerStandIn(port, pkiDir);
	}

	private MessageHandlerStandIn(int port, File pkiDir) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		File[] channelDirs = new File(pkiDir, "channels").listFiles(File::isDirectory);
		for (File ch : channelDirs == null ? new File[0] : channelDirs) {
			Map<String, Map<String, X509Certificate>> parties = new TreeMap<>();
			for (File party : ch.listFiles(File::isDirectory)) {
				Map<String, X509Certificate> certs = new HashMap<>();
				for (String name : new String[] {"client.pem", "encr.pem", "sign.pem"}) {
					try (InputStream in = new FileInputStream(new File(party, name))) {
						certs.put(name, (X509Certificate) cf.generateCertificate(in));
					}
				}
				parties.put(party.getName(), certs);
			}
			channels.put(ch.getName(), parties);
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(new File(pkiDir, "server.p12")), TestPki.PASSWORD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(new File(pkiDir, "truststore.p12")));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = getSSLContext().getDefaultSSLParameters();
				p.setNeedClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		server.createContext("/MessageHandler", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private static KeyStore load(File file) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, TestPki.PASSWORD.toCharArray());
		}
		return ks;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String op = "?";
		String line;
		byte[] answer;
		int code = 200;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document request = dbf.newDocumentBuilder().parse(exchange.getRequestBody());
			Element header = firstChild((Element) request.getElementsByTagNameNS(SOAP, "Header").item(0));
			Element body = firstChild((Element) request.getElementsByTagNameNS(SOAP, "Body").item(0));
			op = header.getLocalName().replace("RequestHeader", "");
			X509Certificate peer = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
			Answer a;
			synchronized (this) {
				a = dispatch(op, header, body, peer);
			}
			answer = a.bytes();
			line = a.log;
		} catch (Exception e) {
			code = 500;
			answer = fault(e.toString());
			line = "fault " + e;
		}
		System.err.println("MessageHandlerStandIn: " + op + " " + line);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, answer.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(answer);
		}
	}

	private Answer dispatch(String op, Element h, Element body, X509Certificate peer) throws Exception {
		if ("ConnectionTest".equals(op)) {
			for (String channel : channels.keySet()) {
				if (caller(channel, peer) != null) {
					return new Answer(op, 0, "AllOK", null, peer).end(null, null);
				}
			}
			return new Answer(op, REFUSED, "UserError", "unknown client certificate", peer).end(null, null);
		}
		if ("Upload".equals(op)) {
			String id = text(h, "ID");
			byte[] data = base64(body);
			String channel = envelopeTo(data);
			String caller = caller(channel, peer);
			if (caller == null) {
				return refused(op, channel, peer).end("ProofOfReceiptStream", new byte[0]);
			}
			if (!seenIds.add(id)) {
				return new Answer(op, MESSAGE_ID_EXISTS, "UserError", "message ID already exists: " + id, peer)
						.end("ProofOfReceiptStream", new byte[0]);
			}
			for (String party : channels.get(channel).keySet()) {
				if (!party.equals(caller)) {
					queue(channel, party, caller, id, data, true);
				}
			}
			return new Answer(op, 0, "AllOK", "id=" + id + " channel=" + channel + " from=" + caller, peer)
					.end("ProofOfReceiptStream", new byte[0]);
		}
		if ("Download".equals(op)) {
			String channel = text(h, "ChannelName");
			String caller = caller(channel, peer);
			if (caller == null) {
				return refused(op, channel, peer).end("MessageStream", new byte[0]);
			}
			List<Queued> q = queues.getOrDefault(channel + "/" + caller, new ArrayList<>());
			Queued m = q.isEmpty() ? null : q.get(0);
			Answer a = new Answer(op, 0, "AllOK", "channel=" + channel + " to=" + caller + " id=" + (m == null ? "-" : m.id), peer);
			if (m != null) {
				a.start("MessageInfo");
				a.element("ID", m.id);
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				a.element("CreatedAt", f.format(m.createdAt));
				a.element("ReceiptRequired", String.valueOf(m.receiptRequired));
				a.w.writeEndElement();
			}
			return a.end("MessageStream", m == null ? new byte[0] : m.data);
		}
		if ("Delete".equals(op)) {
			String id = text(h, "MessageID");
			for (Map.Entry<String, Map<String, Map<String, X509Certificate>>> ch : channels.entrySet()) {
				for (Map.Entry<String, Map<String, X509Certificate>> party : ch.getValue().entrySet()) {
					List<Queued> q = queues.get(ch.getKey() + "/" + party.getKey());
					if (q == null || !party.getValue().get("client.pem").equals(peer)) {
						continue;
					}
					for (Queued m : q) {
						if (m.id.equals(id)) {
							q.remove(m);
							byte[] proof = base64(body);
							String proofId = "-";
							if (proof.length > 0) {
								proofId = h.getElementsByTagNameNS(NS, "ProofOfDeliveryInfo").getLength() > 0
										? text((Element) h.getElementsByTagNameNS(NS, "ProofOfDeliveryInfo").item(0), "ID")
										: UUID.randomUUID().toString().toUpperCase();
								seenIds.add(proofId);
								queue(m.channel, m.uploader, party.getKey(), proofId, proof, false);
							}
							return new Answer(op, 0, "AllOK", "id=" + id + " by=" + party.getKey() + " proofOfDelivery=" + proofId, peer).end(null, null);
						}
					}
				}
			}
			return new Answer(op, MESSAGE_ALREADY_DELETED, "UserError", "no such message: " + id, peer).end(null, null);
		}
		if ("ListCertificates".equals(op)) {
			String channel = text(h, "ChannelName");
			String type = text(h, "Type");
			String caller = caller(channel, peer);
			if (caller == null) {
				return refused(op, channel, peer).end(null, null);
			}
			if (!"ENCR".equals(type) && !"SIGN".equals(type)) {
				return new Answer(op, REFUSED, "UserError", "unknown certificate type: " + type, peer).end(null, null);
			}
			Answer a = new Answer(op, 0, "AllOK", "channel=" + channel + " type=" + type, peer);
			a.start("Certificates");
			for (Map.Entry<String, Map<String, X509Certificate>> party : channels.get(channel).entrySet()) {
				if (!party.getKey().equals(caller)) {
					X509Certificate c = party.getValue().get("ENCR".equals(type) ? "encr.pem" : "sign.pem");
					a.start("Certificate");
					a.element("Issuer", c.getIssuerX500Principal().getName());
					a.element("Certificate", TestPki.pem("CERTIFICATE", c.getEncoded()));
					a.w.writeEndElement();
				}
			}
			a.w.writeEndElement();
			return a.end(null, null);
		}
		throw new IllegalArgumentException("unknown operation: " + op);
	}

	/** The party of the channel whose client certificate is the TLS peer's, or null. */
	private String caller(String channel, X509Certificate peer) {
		Map<String, Map<String, X509Certificate>> parties = channel == null ? null : channels.get(channel);
		if (parties != null) {
			for (Map.Entry<String, Map<String, X509Certificate>> party : parties.entrySet()) {
				if (party.getValue().get("client.pem").equals(peer)) {
					return party.getKey();
				}
			}
		}
		return null;
	}

	private Answer refused(String op, String channel, X509Certificate peer) throws Exception {
		String why = channels.containsKey(channel) ? "caller is not a party of channel " : "unknown channel ";
		return new Answer(op, REFUSED, "UserError", why + channel, peer);
	}

	private void queue(String channel, String party, String uploader, String id, byte[] data, boolean receiptRequired) {
		Queued m = new Queued();
		m.id = id;
		m.data = data;
		m.receiptRequired = receiptRequired;
		m.channel = channel;
		m.uploader = uploader;
		queues.computeIfAbsent(channel + "/" + party, k -> new ArrayList<>()).add(m);
	}

	/** Header/To of the VP envelope, or null when it has none. */
	private static String envelopeTo(byte[] envelope) {
		try {
			XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(envelope));
			while (r.hasNext()) {
				if (r.next() == XMLStreamConstants.START_ELEMENT && VP.equals(r.getNamespaceURI()) && "To".equals(r.getLocalName())) {
					return r.getElementText().trim();
				}
			}
		} catch (Exception e) {
			System.err.println("MessageHandlerStandIn: not a VP envelope: " + e);
		}
		return null;
	}

	private static Element firstChild(Element parent) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Node n = parent.getElementsByTagNameNS(NS, name).item(0);
		return n == null ? null : n.getTextContent().trim();
	}

	private static byte[] base64(Element body) {
		return body == null ? new byte[0] : Base64.getMimeDecoder().decode(body.getTextContent());
	}

	private static byte[] fault(String message) {
		String text = message.replace("&", "&amp;").replace("<", "&lt;");
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP + "\"><soapenv:Body>"
				+ "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + text + "</faultstring></soapenv:Fault>"
				+ "</soapenv:Body></soapenv:Envelope>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	/** A response envelope: the *ResponseHeader with its Status, then what the caller adds. */
	private static final class Answer {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final XMLStreamWriter w;
		final String log;

		Answer(String op, int id, String type, String message, X509Certificate peer) throws Exception {
			log = "[" + peer.getSubjectX500Principal().getName() + "] " + id + " " + type + (message == null ? "" : " " + message);
			w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("soapenv", "Envelope", SOAP);
			w.writeNamespace("soapenv", SOAP);
			w.writeNamespace("mh", NS);
			w.writeStartElement("soapenv", "Header", SOAP);
			start(op + "ResponseHeader");
			start("Status");
			element("ID", String.valueOf(id));
			element("Type", type);
			if (id != 0) {
				element("Code", String.valueOf(id));
				element("Message", message);
			}
			w.writeEndElement();
		}

		void start(String name) throws Exception {
			w.writeStartElement("mh", name, NS);
		}

		void element(String name, String text) throws Exception {
			start(name);
			w.writeCharacters(text);
			w.writeEndElement();
		}

		/** Closes the header and writes the body: element bodyName with data as base64, if any. */
		Answer end(String bodyName, byte[] data) throws Exception {
			w.writeEndElement();
			w.writeEndElement();
			w.writeStartElement("soapenv", "Body", SOAP);
			if (bodyName != null) {
				start(bodyName);
				w.writeCharacters(Base64.getEncoder().encodeToString(data));
				w.writeEndElement();
			}
			w.writeEndElement();
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
			return this;
		}

		byte[] bytes() {
			return out.toByteArray();
		}
	}
}
