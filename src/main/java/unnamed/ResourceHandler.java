package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Canvas;

/**
 * Requests connector icons and resources from the server, and saves the resource content it
 * receives into the store.
 */
public final class ResourceHandler implements PayloadHandler, SendListener {
    private static final LogViewer LOG;
    private SyncSession session;
    public CompositeId resourceAddress;

    public ResourceHandler(final SyncSession session, final TransportSettings transportSettings) {
        this.session = null;
        this.session = session;
        this.resourceAddress = new CompositeId(Z7Socrates.relayNetworkId, 7, (byte)0);
    }

    /**
     * For each connector, two things happen. First, its icon (key 49) is requested if it is
     * neither stored nor bundled as "/name.png". Second, each resource listed under key 42 is
     * requested when the server date is newer than the local copy.
     */
    public final synchronized void provisionConnectors(final ObjectList connectors) {
        ResourceHandler.LOG.trace("Retrieving resources for provisioning connectors");
        final ObjectIterator connectorIterator = connectors.iterator();
        while (connectorIterator.hasNext()) {
            try {
                // A ClassCastException skips the rest of that connector only; the loop goes on to
                // the next one.
                final IntObjectMap con = (IntObjectMap)connectorIterator.next();
                ResourceHandler.LOG.trace("Connector <" + con.get2(11) + "> resources: " + con.get2(42));
                final String resourceNameKey = con.getStringOr(49, null);
                if (con.get2(49) != null && Z7Socrates.getInstance().getStore().getResource(resourceNameKey) == null) {
                    final InputStream is = this.getClass().getResourceAsStream("/" + resourceNameKey + ".png");
                    if (is == null) {
                        // The icon is requested only when no bundled image exists in the jar.
                        this.requestResource(resourceNameKey, "image/png");
                    }
                    else {
                        try {
                            is.close();
                        }
                        catch (IOException ignored) {
                        }
                    }
                }
                else {
                    ResourceHandler.LOG.trace("We already got resource " + resourceNameKey + " or it's not available");
                }
                if (con.get2(42) == null) {
                    continue;
                }
                final ObjectList resourceList = con.getList(42);
                final ObjectIterator resourceIterator = resourceList.iterator();
                while (resourceIterator.hasNext()) {
                    final IntObjectMap resourceHeader = (IntObjectMap)resourceIterator.next();
                    final String resourceName = (String)resourceHeader.get2(43);
                    final Date resourceLastModifiedDate = (Date)resourceHeader.get2(44);
                    final Resource res = Z7Socrates.getInstance().getStore().getResource(resourceName);
                    Date resourceActualLastModifiedDate;
                    if (res == null) {
                        // When there is no stored copy, the build time is used. As a result,
                        // server resources not newer than the build are not fetched.
                        final Date lastModified = CommonUtils.parseDate(Strings.get("build.time"));
                        resourceActualLastModifiedDate = lastModified;
                    }
                    else {
                        resourceActualLastModifiedDate = res.lastModified;
                    }
                    // Equal timestamps count as up to date.
                    if (resourceActualLastModifiedDate != null && resourceActualLastModifiedDate.getTime() >= resourceLastModifiedDate.getTime()) {
                        continue;
                    }
                    ResourceHandler.LOG.debug(new StringBuffer().append("Local copy for '").append(resourceName).append("' is out of date or does not exist - requesting new").toString());
                    this.requestResource(resourceName, "image");
                }
            }
            catch (ClassCastException ex) {
                ResourceHandler.LOG.warn("classes not what expected", ex);
            }
        }
    }

    /**
     * The request is scheduled as a ResourceTask, not sent here.
     */
    private synchronized void requestResource(final String name, final String contentType) {
        final ResourceTask t = new ResourceTask(name, contentType, this);
        TaskScheduler.getInstance().schedule(t);
    }

    /**
     * Builds keys 1 and 2 plus a list under key 3 with one entry (fields 102 to 105). It is sent
     * with major 6, minor 1; handleResponse handles major 6, minor 2.
     */
    public final ValueType sendResourceRequest(final Object token, final String name, final String contentType, final String timeStamp, final ObjectList connectorIds) {
        final IntObjectMap payload = new IntObjectMap();
        payload.put(1, new Integer(1));
        payload.put(2, new Integer(-1));
        final Collection resources = new ObjectList();
        final IntObjectMap resField = new IntObjectMap();
        resField.put(102, name);
        resField.put(103, contentType);
        resField.put(104, timeStamp);
        resField.put(105, connectorIds);
        resources.add(resField);
        payload.put(3, resources);
        return this.session.sendBasic((byte)0, this.resourceAddress, (short)6, (short)1, payload, this, token);
    }

    /**
     * This path ignores the packet and always returns NULL_CODE.
     */
    public final ValueType handleData(final Object token, final TransportHeader requestHeader, final short majorOpcode, final short minorOpcode, final InputStream payload) {
        return ValueType.NULL_CODE;
    }

    /**
     * This path ignores the packet and always returns NULL_CODE.
     */
    public final ValueType handleRequest(final Object token, final TransportHeader requestHeader, final short majorOpcode, final short minorOpcode, final InputStream payload) {
        return ValueType.NULL_CODE;
    }

    /**
     * Major 6, minor 2 carries resource content; major 7, minor 2 carries an upgrade response.
     * Unknown majors repaint and return CODE_1_3. Handled majors fall through to a repaint and
     * NULL_CODE.
     */
    public final ValueType handleResponse(final Object token, final TransportHeader requestHeader, final short majorOpcode, final short minorOpcode, final InputStream payload) {
        switch (majorOpcode) {
            case 6: {
                switch (minorOpcode) {
                    case 2: {
                        IntObjectMap payloadMap = null;
                        try {
                            payloadMap = (IntObjectMap)Serializer.read(payload);
                        }
                        catch (IOException ex) {
                            // On a parse failure nothing is stored and no repaint happens.
                            return ValueType.CODE_2_4;
                        }
                        // An error at key 0 is only logged; the resources are still stored.
                        final Object error = payloadMap.get2(0);
                        if (error != null) {
                            ResourceHandler.LOG.error(new StringBuffer().append("SDResourceContentHandler got error: ").append(payloadMap.get2(0)).toString());
                        }
                        storeResources(token, payloadMap);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 7: {
                switch (minorOpcode) {
                    case 2: {
                        Screen screenActual = null;
                        try {
                            final AbstractPacketConnection messageRouter = Z7Socrates.getInstance().getMessageRouter();
                            screenActual = TaskScheduler.getInstance().findActiveTask(token);
                            // With no active task for this token, the response is dropped.
                            if (screenActual == null) {
                                return ValueType.NULL_CODE;
                            }
                            IntObjectMap payloadMap2;
                            try {
                                payloadMap2 = (IntObjectMap)Serializer.read(payload);
                            }
                            catch (IOException ex2) {
                                // Parse failure: the send is reported to the router as failed and
                                // the task completes with CODE_2_4.
                                messageRouter.acknowledgeToken(requestHeader.getDestinationAddress().getSubtype(), token, false, (byte)(-1));
                                screenActual.setData(ValueType.CODE_2_4);
                                return ValueType.CODE_2_4;
                            }
                            // The send is marked as done only after the payload has parsed.
                            messageRouter.acknowledge(requestHeader.getDestinationAddress().getSubtype(), requestHeader.getSourceAddress(), token);
                            if (payloadMap2 == null) {
                                ResourceHandler.LOG.error("Upgrade response is null - calling done with Z7_E_FAIL");
                                screenActual.setData(ValueType.CODE_1_4);
                                return ValueType.NULL_CODE;
                            }
                            // Key 0 must hold a ServiceException. A missing entry or another type
                            // throws and ends in the catch below.
                            final ServiceException errorMessage = (ServiceException)payloadMap2.get2(0);
                            final EventCode errorCode = errorMessage.code;
                            if (!errorCode.equals(EventCode.Code0)) {
                                ResourceHandler.LOG.error("Upgrade response has error - calling done with Z7_E_FAIL");
                                screenActual.setData(ValueType.CODE_1_4);
                                return ValueType.NULL_CODE;
                            }
                            // On success, the response map goes into the model's second slot
                            // before completing.
                            final ValueHolder req = screenActual.getModel();
                            req.second = payloadMap2;
                            screenActual.setData(ValueType.NULL_CODE);
                            return ValueType.NULL_CODE;
                        }
                        catch (Exception e) {
                            // Any exception still completes the found task with NULL_CODE. If
                            // there is no task, popups are cleared instead.
                            ResourceHandler.LOG.debug("Exception in upgrade task handling ", e);
                            if (screenActual != null) {
                                screenActual.setData(ValueType.NULL_CODE);
                                return ValueType.NULL_CODE;
                            }
                            CommandCanvas.clearPopups();
                            return ValueType.NULL_CODE;
                        }
                    }
                    default:
                        break;
                }
                break;
            }
            default: {
                if (Z7Socrates.getCurrentScreen() instanceof Canvas) {
                    ((Canvas)Z7Socrates.getCurrentScreen()).repaint();
                }
                return ValueType.CODE_1_3;
            }
        }
        if (Z7Socrates.getCurrentScreen() instanceof Canvas) {
            ((Canvas)Z7Socrates.getCurrentScreen()).repaint();
        }
        return ValueType.NULL_CODE;
    }

    /**
     * The task is taken out of the scheduler first. Entries with an error at key 0 are logged and
     * skipped. Only entries whose key 105 contains "image" are saved.
     */
    private static void storeResources(final Object token, final IntObjectMap payloadMap) {
        TaskScheduler.getInstance().takeTask(token);
        final ObjectList getResponseList = payloadMap.getList(3);
        final ObjectIterator iterator = getResponseList.iterator();
        while (iterator.hasNext()) {
            final IntObjectMap resMap = (IntObjectMap)iterator.next();
            if (resMap.get2(0) != null) {
                ResourceHandler.LOG.error(new StringBuffer().append("GetResourceInfo : ").append(resMap.get2(0)).toString());
            }
            else {
                ResourceHandler.LOG.debug(resMap.get2(108).getClass().getName());
                if (resMap.getStringOr(105, null).indexOf("image") != -1) {
                    final Resource resource = new Resource((String)resMap.get2(102), (String)resMap.get2(105), (String)resMap.get2(103), (String)resMap.get2(104), (Date)resMap.get2(106), (byte[])resMap.get2(108));
                    Z7Socrates.getInstance().getStore().saveResource(resource);
                }
            }
        }
    }

    /**
     * Completes the task with CODE_1_4 only if it is still active; otherwise only logs.
     */
    public final void onSendFailed(final CompositeId dst, final Object token, final byte errorCode) {
        ResourceHandler.LOG.warn(new StringBuffer().append("SDResourceContentHandler - Send failed, reason=").append(errorCode).toString());
        if (TaskScheduler.getInstance().findActiveTask(token) != null) {
            ResourceHandler.LOG.debug(new StringBuffer().append(" ... calling Task(").append(token).append(").done() with Z7_E_FAIL ").toString());
            TaskScheduler.getInstance().findActiveTask(token).setData(ValueType.CODE_1_4);
        }
    }

    public final void onSendSucceeded(final CompositeId dst, final Object token) {
        ResourceHandler.LOG.debug("SDResourceContentHandler - Send succeeded");
    }

    /**
     * Only logs; the task is not completed here.
     */
    public final void onSendTimedOut(final CompositeId dst, final Object token) {
        ResourceHandler.LOG.warn("SDResourceContentHandler - Send timed out");
    }

    static LogViewer getLog() {
        return LOG;
    }

    static {
        LOG = LogViewer.getDefault();
    }
}
