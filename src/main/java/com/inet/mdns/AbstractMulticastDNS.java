/*
 * Runs an mDNS responder and browser over one non-blocking UDP channel per multicast-capable
 * interface address, all bound to port 5353 and watched by one selector. The constructor opens the
 * channels and starts a daemon thread that loops in listen() until close() sets the closed flag.
 * publishService stores answer records under a service type; listen() replies with them when an
 * incoming question names that type. queryService registers a listener and multicasts a question;
 * SRV and TXT records in later incoming messages are routed to the listeners through the
 * instance-name map that PTR records fill. The records map and the listener map are shared between
 * callers and the listening thread.
 */
package com.inet.mdns;

import com.inet.mdns.record.AAAARecord;
import com.inet.mdns.record.ARecord;
import com.inet.mdns.record.PtrRecord;
import com.inet.mdns.record.Record;
import com.inet.mdns.record.SrvRecord;
import com.inet.mdns.record.TxtRecord;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Publish and listen to mDNS services.<p>
 * 
 */
public abstract class AbstractMulticastDNS implements AutoCloseable {

    /**
     * The well-known mDNS port; every channel binds to it and every outgoing message targets it.
     */
    private static final int PORT = 5353;

    /**
     * The well-known IPv4 mDNS group; the IPv6 field below holds its IPv6 counterpart.
     */
    private static final InetAddress multicastIPv4;

    private static final InetAddress multicastIPv6;

    private static final InetSocketAddress multicastSocketV4;

    private static final InetSocketAddress multicastSocketV6;

    static {
        // The lookups run in a static block because getByName declares a checked exception; a
        // failure is printed and the address stays null.
        InetAddress ipv4 = null;
        InetAddress ipv6 = null;
        try {
            ipv4 = InetAddress.getByName("224.0.0.251");
            ipv6 = InetAddress.getByName("FF02::FB");
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
        multicastIPv4 = ipv4;
        multicastIPv6 = ipv6;
        multicastSocketV4 = new InetSocketAddress(multicastIPv4, PORT);
        multicastSocketV6 = new InetSocketAddress(multicastIPv6, PORT);
    }

    /**
     * Filled only by the constructor; listen() reads through the selector and send() writes to
     * each entry.
     */
    private List<DatagramChannel> channels = new ArrayList<>();

    private Selector selector;

    /**
     * Set by close() so the listening loop ends and the exception that closing the selector raises
     * in that loop is not logged.
     */
    private boolean closed;

    /**
     * The first IPv4 address found on a usable interface, advertised as the A record by
     * publishService; null if none was found.
     */
    private Inet4Address localIPv4;

    /**
     * The first IPv6 address found, advertised as the AAAA record; null if none was found.
     */
    private Inet6Address localIPv6;

    /**
     * Service type with the local domain stripped, mapped to the records that answer a question
     * for it; written by publishService and read by the listening thread.
     */
    private ConcurrentHashMap<String, List<Record>> records = new ConcurrentHashMap<>();

    /**
     * Service name as passed to queryService, mapped to its listeners; every access is
     * synchronized on this map.
     */
    private Map<String, Collection<ServiceListener>> serviceListeners = new HashMap<>();

    /**
     * Filled from PTR records that the listening thread receives, keyed by getServiceName(); the
     * value, with the local domain stripped, selects the listener collection.
     */
    private Map<String, String> instanceNames = new HashMap<>();

    private String hostName;

    /**
     * Creates a new instance.
     * 
     * @throws IOException on socket opening error
     */
    public AbstractMulticastDNS() throws IOException {
        // The local host name is the target of published SRV records and the owner name of the A
        // and AAAA records.
        hostName = InetAddress.getLocalHost().getHostName();
        selector = Selector.open();
        Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
        while (networks.hasMoreElements()) {
            NetworkInterface nif = networks.nextElement();
            Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
            // Loopback, non-multicast and virtual interfaces and interfaces without addresses are
            // skipped.
            if (!nif.isLoopback() && nif.supportsMulticast() && !nif.isVirtual() && !nif.isVirtual()
                   && inetAddresses.hasMoreElements()) {
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    // Each address gets its own channel; if one fails it is logged and skipped, so
                    // construction succeeds even with no channels at all.
                    try {
                        InetAddress multicastAddress;
                        StandardProtocolFamily protocol;
                        if (inetAddress instanceof Inet4Address) {
                            multicastAddress = multicastIPv4;
                            protocol = StandardProtocolFamily.INET;
                            if (localIPv4 == null) {
                                localIPv4 = (Inet4Address)inetAddress;
                            }
                        } else {
                            multicastAddress = multicastIPv6;
                            protocol = StandardProtocolFamily.INET6;
                            if (localIPv6 == null) {
                                localIPv6 = (Inet6Address)inetAddress;
                            }
                        }
                        DatagramChannel datagramChannel = DatagramChannel.open(protocol);
                        // SO_REUSEADDR lets every channel, and other mDNS software on the host,
                        // bind the same port 5353.
                        datagramChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                        datagramChannel.setOption(StandardSocketOptions.IP_MULTICAST_IF, nif);
                        // mDNS packets are sent with TTL 255.
                        datagramChannel.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 255);
                        // Non-blocking mode is required before the channel can be registered with
                        // the selector.
                        datagramChannel.configureBlocking(false);
                        datagramChannel.join(multicastAddress, nif);
                        datagramChannel.bind(new InetSocketAddress(PORT));
                        datagramChannel.register(selector, SelectionKey.OP_READ);
                        channels.add(datagramChannel);
                    } catch (Exception ex) {
                        logError(ex);
                    }
                }
            }
        }
        // The thread is a daemon, so an unclosed instance does not keep the JVM alive.
        listenerThread = new Thread("MulticastDNS listening") {
            @Override
            public void run() {
                listen();
            }
        };
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    /**
     * Log an error.
     * 
     * @param ex the exception
     */
    protected abstract void logError(Throwable ex);

    private Thread listenerThread;

    /**
     * Each selected channel yields one datagram, handled in two passes: questions are matched
     * against published records, then answers and additional records are routed to listeners. Any
     * throwable ends the loop; it is logged only if close() was not the cause.
     */
    private void listen() {
        try {
            //receive from all datagram channels
            byte[] bytes = new byte[2048];
            // A datagram larger than 2048 bytes does not fit, and receive() silently drops the
            // rest of it.
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // Reused across datagrams and cleared after each reply, so one reply never carries
            // answers for an earlier message.
            List<Record> answerRecords = new ArrayList<>();
            while (!closed) {
                selector.select();
                for (SelectionKey selectionKey : selector.selectedKeys()) {
                    buffer.clear();
                    ((DatagramChannel)selectionKey.channel()).receive(buffer);
                    Message message = Message.fromByteArray(bytes, buffer.position());
                    //===>match records with question
                    for (Question question : message.getQuestions()) {
                        // Question names are lower-cased and stripped, so "_HTTP._tcp.local."
                        // becomes the key "_http._tcp".
                        String questionName = stripLocalDomain(question.getName().toLowerCase());
                        List<Record> serviceRecords = records.get(questionName);
                        if (serviceRecords != null) {
                            for (Record record : serviceRecords) {
                                answerRecords.add(record);
                            }
                        }
                    }
                    //===>match answers with service listeners
                    ArrayList<Record> queryRecords = new ArrayList<>();
                    queryRecords.addAll(message.getAnswers());
                    queryRecords.addAll(message.getAdditionalRecords());
                    for (Record record : queryRecords) {
                        // All PTR records are read before any SRV or TXT record, so a PTR record
                        // lets SRV and TXT records of the same message through in the second pass.
                        if (record instanceof PtrRecord) {
                            instanceNames.put(((PtrRecord)record).getServiceName(), stripLocalDomain(record
                                    .getName()));
                        }
                    }
                    for (Record record : queryRecords) {
                        if (!(record instanceof SrvRecord || record instanceof TxtRecord)) {
                            continue;
                        }
                        String serviceName = instanceNames.get(record.getName());
                        if (serviceName == null) {
                            continue;
                        }
                        Collection<ServiceListener> listeners;
                        // The listener collection is copied under the lock, so callbacks run
                        // without holding it and tolerate concurrent queryService or
                        // removeServiceListener calls.
                        synchronized (serviceListeners) {
                            listeners = serviceListeners.get(serviceName);
                            if (listeners != null) {
                                listeners = new ArrayList<>(listeners);
                            }
                        }
                        if (listeners == null) {
                            continue;
                        }
                        if (record instanceof SrvRecord) {
                            SrvRecord srv = (SrvRecord)record;
                            for (ServiceListener listener : listeners) {
                                listener.onServiceReceived(srv.getName(), srv.getTarget(), srv.getPort());
                            }
                        } else {
                            TxtRecord txt = (TxtRecord)record;
                            for (ServiceListener listener : listeners) {
                                listener.onTextReceived(txt.getName(), txt.getText());
                            }
                        }
                    }
                    if (answerRecords.size() > 0) {
                        Message response = new Message();
                        // 0x8400 sets the DNS QR (response) and AA (authoritative answer) bits.
                        response.setFlags(0x8400);
                        response.addAnswers(answerRecords);
                        send(response);
                        answerRecords.clear();
                    }
                }
                // The selector never removes keys from its selected set itself; without this clear
                // they would be handled again on the next pass.
                selector.selectedKeys().clear();
            }
        } catch (Throwable ex) {
            if (!closed) {
                logError(ex);
            }
        }
    }

    /**
     * Removes the suffix once if it is present, otherwise returns the string unchanged.
     */
    private static String removeSuffix(String str, String suffix) {
        if (str.endsWith(suffix)) {
            return str.substring(0, str.length() - suffix.length());
        }
        return str;
    }

    /**
     * Sends the message on every channel, choosing the IPv4 or IPv6 group by the family of the
     * channel's local address; a failing channel is logged and the others still get the message.
     */
    private void send(Message message) throws IOException {
        byte[] data = message.toByteArray();
        for (DatagramChannel channel : channels) {
            InetSocketAddress address;
            if (((InetSocketAddress)channel.getLocalAddress()).getAddress() instanceof Inet4Address) {
                address = multicastSocketV4;
            } else {
                address = multicastSocketV6;
            }
            try {
                channel.send(ByteBuffer.wrap(data), address);
            } catch (IOException ex) {
                logError(ex);
            }
        }
    }

    /**
     * 
     * @param type the _service._transport of the service as defined in the discover port list
     * @param name the name of the service to publish
     * @param port the local port of the service
     * @param text a text record with key=value pars as defined in the discover port list
     * @throws IOException IO error detected
     */
    public void publishService(String type, String name, int port, String text) throws IOException {
        // For type "_http._tcp", qualifiedType is "_http._tcp.local.", and the instance name is
        // qualified in the same way.
        String qualifiedType = qualifyName(type);
        name = qualifyName(name);
        List<Record> records = new ArrayList<>();
        PtrRecord ptrRecord = new PtrRecord(qualifiedType, name);
        records.add(ptrRecord);
        // This PTR record lists the service type under the DNS-SD service enumeration name.
        PtrRecord dnsptrRecord = new PtrRecord("_services._dns-sd._udp", qualifiedType);
        records.add(dnsptrRecord);
        SrvRecord srvRecord = new SrvRecord(name, 0, 0, port, hostName);
        records.add(srvRecord);
        TxtRecord txtRecord = new TxtRecord(name, text);
        records.add(txtRecord);
        if (localIPv4 != null) {
            ARecord aRecord = new ARecord(hostName, localIPv4);
            records.add(aRecord);
        }
        if (localIPv6 != null) {
            AAAARecord aaaaRecord = new AAAARecord(hostName, localIPv6);
            records.add(aaaaRecord);
        }
        // keyed by the unqualified type, matching the stripped question names
        this.records.put(type, records);
    }

    /**
     * Send a mDNS query. Response are send to the provided {@link ServiceListener}.
     * 
     * @param serviceName the _service._transport of the service as defined in the discover port list
     * @param listener service listener that should be informed about discovered services
     * @throws IOException IO error detected
     */
    public void queryService(String serviceName, ServiceListener listener) throws IOException {
        Message message = new Message();
        // type ANY (255), class IN (1)
        message.getQuestions().add(new Question(qualifyName(serviceName), 255, 1));

        // The listener is registered before the query goes out, so replies that arrive right after
        // sending can still reach it.
        synchronized (serviceListeners) {
            Collection<ServiceListener> collection = serviceListeners.get(serviceName);
            if (collection == null) {
                collection = new LinkedList<>();
                serviceListeners.put(serviceName, collection);
            }
            collection.add(listener);
        }
        send(message);
    }

    /**
     * Remove a service listener from the mDNS service.
     * 
     * @param serviceName for the notification
     * @param listener to remove
     */
    public void removeServiceListener(String serviceName, ServiceListener listener) {
        synchronized (serviceListeners) {
            // The collection stays in the map even when it becomes empty.
            serviceListeners.get(serviceName).remove(listener);
        }
    }

    /**
     * Appends a trailing dot and then "local." when absent: "_http._tcp" becomes
     * "_http._tcp.local.", and "x.local" becomes "x.local.".
     */
    private static String qualifyName(String name) {
        if (!name.endsWith(".")) {
            name += ".";
        }
        if (!name.endsWith(".local.")) {
            name += "local.";
        }
        return name;
    }

    /**
     * Undoes qualifyName: "_http._tcp.local." loses the dot, then ".local", giving "_http._tcp".
     */
    private static String stripLocalDomain(String name) {
        name = removeSuffix(name, ".");
        name = removeSuffix(name, ".local");
        return name;
    }

    @Override
    public void close() {
        // The flag is set before the selector is closed, so the listening thread sees it when
        // select() fails.
        closed = true;
        try {
            selector.close();
            for (DatagramChannel channel : channels) {
                channel.close();
            }
        } catch (IOException ex) {
            logError(ex);
        }
    }
}
