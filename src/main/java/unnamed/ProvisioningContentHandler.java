/*
 * Implements the client side of a provisioning exchange over a messenger. Request methods build
 * IntObjectMap bodies under numeric keys and send them with a content id and a command id, tagging
 * each ResponseHandler with a short code that dispatchCallback maps to one of the abstract
 * callbacks. Incoming traffic arrives through three hooks: onUnknownRequest runs a two-step
 * endpoint key renewal, onUnknownResponse handles account removal, re-login and data pushes, and
 * onUnhandledResponse routes replies to the callbacks or to dispatchData. The two pending fields
 * carry state from renewal command 9 to command 11, so command 9 must succeed on the same instance
 * first.
 */
package unnamed;

public abstract class ProvisioningContentHandler extends ProvisioningHandler {

    private static final LogViewer log = LogViewer.getInstance();
    /**
     * Profile built during renewal command 9 and held until command 11 shows the connector can
     * decrypt the token; only then is it stored with the context.
     */
    private Profile temporary_public_key;
    /**
     * Random 256-byte token sent in the command 9 reply; command 11 must return it encrypted, and
     * the decrypted result is compared against this value.
     */
    private byte[] temporary_cookie;

    public ProvisioningContentHandler(
            final SyncSession session,
            final TransportSettings transportSettings,
            final int version)
    {
        super( session, transportSettings, version );
    }

    /**
     * Called for content 2 command 2 replies, and with a null m when a request tagged 17 fails.
     */
    public abstract void onEndpointResult(
            final Object callid,
            final ServiceException exc,
            final IntObjectMap m);

    /**
     * Called for content 2 command 4 replies, and with a null m when a request tagged 15 fails.
     */
    public abstract void onCredentialResult(
            final Object callid,
            final ServiceException exc,
            final IntObjectMap m);

    /**
     * Called through dispatchData with the reply's server list, feature map and standby flag, or
     * with null servers, null features and false when a request tagged 16 fails.
     */
    public abstract void onConfigured(
            final Object callid,
            final CompositeId endpoint,
            final ServiceException exc,
            final ObjectList servers,
            final IntObjectMap features,
            final boolean hasStandby);

    /**
     * Receives the message source as address and its destination as previous, plus the re-auth
     * flag from key 51 and any status found under key 1.
     */
    public abstract void updateEndpoint(
            final CompositeId address,
            final CompositeId previous,
            final boolean requireReauth,
            final ServiceException e);

    /**
     * Called for content 2 command 16 replies and when a request tagged 18 fails.
     */
    public abstract void onFailure(
            final Object callid,
            final ServiceException exc);

    /**
     * Called for content 2 command 18 replies, and with a null m when a request tagged 19 fails.
     */
    public abstract void onSignResult(
            final Object callid,
            final ServiceException exc,
            final IntObjectMap m);

    /**
     * Called for content 2 command 24 replies with the string under key 24, and with a null
     * message when a request tagged 20 fails.
     */
    public abstract void onMessage(
            final Object callid,
            final ServiceException exc,
            final String message);

    /**
     * Sends an empty body as content 2 command 1 to the handler's destination; code 17 routes a
     * failed call to onEndpointResult.
     */
    public final ValueType requestProvisionData(final byte delivery,
                                                   final Object callid,
                                                   final IntObjectMap capabilities)
    {
        final IntObjectMap req = new IntObjectMap();
        return messenger.sendBasic((byte) 0,
                this.destination,
                (short) 2,
                (short) 1,
                req,
                new ResponseHandler(this, (short) 17),
                callid);
    }

    /**
     * Key 10 holds the network name as a Short and key 11 the account name; the request goes out
     * as content 2 command 3, and code 15 routes failures to onCredentialResult.
     */
    public final ValueType requestDeviceInfo(final byte delivery,
            final Object callid,
            final short networkName,
            final String accountName) {

        final IntObjectMap request = new IntObjectMap();
        request.put(10, new Short(networkName));
        request.put(11, accountName);
        return messenger.sendBasic(delivery,
                this.destination,
                (short) 2,
                (short) 3,
                request,
                new ResponseHandler(this, (short) 15),
                callid);
    }

    /**
     * Key 12 holds the mail string; the request goes out as content 2 command 15, and code 18
     * routes failures to onFailure.
     */
    public final ValueType requestAddress(final byte delivery,
            final Object callid,
            final String mail) {
        final IntObjectMap req = new IntObjectMap();
        req.put(12,mail);
        return messenger.sendBasic((byte) 0,
                this.destination,
                (short) 2,
                (short) 15,
                req,
                new ResponseHandler(this, (short) 18),
                callid);
    }

    /**
     * Goes to the cookie address rather than this.destination, as content 4 command 1; code 16
     * routes failures to onConfigured.
     */
    public final ValueType requestEnrollment(final byte delivery,
            final Object callid,
            final CompositeId cookie,
            final String accountID,
            final short networkName,
            final String value1,
            final String value2,
            final String value3,
            final int port,
            final String connectorID,
            final String incomingMail,
            final String outgoingMail,
            final int protoversion,
            final boolean filterEverything,
            final Long         cacheClienthelloValidity) {

        final IntObjectMap request = new IntObjectMap();
        // Optional fields are left out of the body when null, and the port when it is -1; value1
        // and value2 are always put, even when null.
        if (accountID != null) {
            request.put(22, accountID);
        }
        request.put(20, value1);
        request.put(15, value2);
        request.put(10, new Short(networkName));
        if (value3 != null) {
            request.put(12, value3);
        }

        if (port != -1) {
            request.put(34, new Integer(port));
        }
        if (connectorID != null) {
            request.put(24, connectorID);
        }
        // If only one mail address is given, the other is still put as a null entry, so both keys
        // are always present together.
        if (incomingMail != null || outgoingMail != null) {
            request.put(Keys.MAIL_SERVER_ADDRESS, incomingMail);
            request.put(Keys.SERVICE_ADDRESS, outgoingMail);
        }
        // The protocol version and filter flag are always sent, boxed; the validity value goes
        // under key 28 only when it is given.
        request.put(50, new Integer(protoversion));
        request.put(59, new Boolean(filterEverything));
        if (cacheClienthelloValidity != null) {
            request.put(28, cacheClienthelloValidity);
        }
        return messenger.sendBasic(delivery,
                cookie,
                (short) 4,
                (short) 1,
                request,
                new ResponseHandler(this, (short) 16), callid);
    }

    /**
     * With a null old_config the body is empty. Otherwise fourteen keys are copied: entries read
     * with get2 keep their value, entries read with getStringOr become null when they are not a
     * String, and the attachments flag becomes false unless a Boolean true is stored. Every key is
     * put even when its value is null. The request goes out as content 2 command 17, and code 19
     * routes failures to onSignResult.
     */
    public final ValueType requestConfigUpdate(final byte delivery,
            final Object callid,
            final IntObjectMap old_config) {


        final IntObjectMap request = new IntObjectMap();

        if(old_config != null) {
            request.put(Keys.UPDATE_CONFIG_POLL_INTERVAL, old_config.get2(Keys.UPDATE_CONFIG_POLL_INTERVAL));
            request.put(Keys.UPDATE_CONFIG_MAIL_FILTER_ENABLED, old_config.getStringOr(Keys.UPDATE_CONFIG_MAIL_FILTER_ENABLED, null));
            request.put(Keys.UPDATE_CONFIG_MAIL_ATTACHMENTS_MAX_SIZE, old_config.get2(Keys.UPDATE_CONFIG_MAIL_ATTACHMENTS_MAX_SIZE));
            request.put(Keys.UPDATE_CONFIG_MAIL_ATTACHMENTS_ENABLED, new Boolean(old_config.getBoolean(Keys.UPDATE_CONFIG_MAIL_ATTACHMENTS_ENABLED,false)));
            request.put(Keys.UPDATE_CONFIG_MAIL_MIME_WHITELIST, old_config.getStringOr(Keys.UPDATE_CONFIG_MAIL_MIME_WHITELIST, null));
            request.put(Keys.UPDATE_CONFIG_MAIL_PATTERN_WHITELIST, old_config.get2(Keys.UPDATE_CONFIG_MAIL_PATTERN_WHITELIST));
            request.put(Keys.UPDATE_CONFIG_MAIL_MIN, old_config.get2(Keys.UPDATE_CONFIG_MAIL_MIN));
            request.put(Keys.UPDATE_CONFIG_MAIL_MAX, old_config.get2(Keys.UPDATE_CONFIG_MAIL_MAX));
            request.put(Keys.UPDATE_CONFIG_MAIL_STEP, old_config.get2(Keys.UPDATE_CONFIG_MAIL_STEP));
            request.put(Keys.UPDATE_CONFIG_MAIL_HUMAN_MIN, old_config.getStringOr(Keys.UPDATE_CONFIG_MAIL_HUMAN_MIN, null));
            request.put(Keys.UPDATE_CONFIG_MAIL_HUMAN_MAX, old_config.getStringOr(Keys.UPDATE_CONFIG_MAIL_HUMAN_MAX, null));
            request.put(Keys.UPDATE_CONFIG_MAIL_HUMAN_NUM, old_config.getStringOr(Keys.UPDATE_CONFIG_MAIL_HUMAN_NUM, null));
            request.put(Keys.MAIL_SERVER_ADDRESS, old_config.getStringOr(Keys.MAIL_SERVER_ADDRESS, null));
            request.put(Keys.SERVICE_ADDRESS, old_config.getStringOr(Keys.SERVICE_ADDRESS, null));
        }

        return messenger.sendBasic(delivery,
                this.destination,
                (short) 2,
                (short) 17,
                request,
                new ResponseHandler(this, (short) 19),
                callid);
    }

    /**
     * Key 24 holds the id; the request goes out as content 2 command 23, and code 20 routes
     * failures to onMessage.
     */
    public final ValueType requestRemoval(final byte delivery, final Object callId, final String id) {
        final IntObjectMap request = new IntObjectMap();

        request.put(24, id);
        return messenger.sendBasic((byte) 0,
                this.destination,
                (short) 2,
                (short) 23,
                request,
                new ResponseHandler(this, (short) 20),
                callId);
    }

    /**
     * Sends content 4 command 3 with an empty body to the given cookie address, and hands the
     * caller's listener to the messenger in place of a ResponseHandler.
     */
    public final ValueType requestEndpoint(final byte delivery,
            final SendListener responseListener,
            final Object callid,
            final CompositeId cookie) {
        final IntObjectMap request = new IntObjectMap();
        return messenger.sendMessage(delivery, cookie,
                (short) 4,
                (short) 3,
                request,
                responseListener, callid);
    }

    /**
     * Handles messages pushed by the peer: content 3 command 13 goes to onDataReceived, content 4
     * command 3 reports an account as removed, and content 4 command 4 asks the subclass to update
     * the endpoint. Anything else is logged here and then passed to the superclass.
     */
    protected final ValueType onUnknownResponse(final Object callid,
                                                final TransportHeader h,
                                                final short contentID,
                                                final short eventType,
                                                final IntObjectMap data) {

        log.debug("Z7ClientProvisioningContentHandler received data [contentId: " + contentID + ", commandId: " + eventType + "] from " +
                h.getSourceAddress());
        boolean handled = false;
        switch (contentID) {
            case 3:
                switch (eventType) {
                    case 13:
                        onDataReceived(h, callid,data);
                        handled = true;
                        break;
                    default:
                        log.error("Z7ClientProvisioningContentHandler does not handle data" +
                            " commandId " + eventType + " for contentId " + contentID);
                        break;
                }
                break;

            case 4:
                switch (eventType) {
                    case 3:
                        final TransportHeader h1 = h;
                        log.debug("LOGOUT");
                        // Identifies the removed account by the header's destination address, not
                        // its source.
                        context.onAccountRemoved(h1.getDestinationAddress());
                        handled = true;
                        break;
                    case 4: {
                            // A key 51 that is missing or not a Boolean counts as no
                            // re-authentication.
                            final boolean isReauth = data.getBoolean(51,false);
                            log.debug("RELOGIN_REQIRED_RECEIVED");
                            updateEndpoint(h.getSourceAddress(), h.getDestinationAddress(), isReauth, data.getStatus(1));
                            handled = true;
                            break;
                        }
                    default:
                        log.error("Z7ClientProvisioningContentHandler does not handle data" +
                                " commandId " + eventType + " for contentId " + contentID);
                        break;
                }
                break;
            default:
                log.error("Z7ClientProvisioningContentHandler does not handle contentId " + contentID);
                break;
        }
        // handled stays false in every logged case, so those messages still reach
        // super.onUnknownResponse.
        if (!handled) {
            return super.onUnknownResponse(callid,h, contentID, eventType, data);
        }
        return ValueType.NULL_CODE;
    }

    /**
     * Handles endpoint key renewal on content 3. Command 9 checks the peer against its stored
     * profile, derives a new session key and returns a token challenge; command 11 checks the
     * decrypted token and commits the new profile. Any other content id or command goes to the
     * superclass.
     */
    protected final ValueType onUnknownRequest(final Object callid,
            final TransportHeader h,
            final short contentID,
            final short eventType,
            final IntObjectMap data) {
        boolean handled = false;
        switch(contentID) {
            case 3:
                switch (eventType) {
                    case 9: {
                        final IntObjectMap request = data;
                        final Object callid1 = callid;
                        final TransportHeader h1 = h;
                        final IntObjectMap reply = new IntObjectMap();
                        // Key 6 is required, while key 7 is optional and falls back to the key 6
                        // bytes, so hc1 equals hc when the peer sends only key 6.
                        byte[] cc = request.getBytes(6);
                        final byte[] hc = cc;
                        byte[] hc2 = request.getBytes(7);
                        if (hc2 == null) {
                            hc2 = cc;
                        }
                        final byte[] hc1 = hc2;
                        // Key 19 carries the peer's encoded profile, and the decoded result must
                        // be non-null to continue.
                        final AttributeSet public_key = ProvisioningHandler.decodeProfile(request.getBytes(19));
                        boolean errorflag =  false;

                        if(hc == null || public_key == null) {
                            // A missing key 6 or profile is answered with Code101 and skips every
                            // key operation, leaving the pending fields unchanged.
                            reply.put(1, new ServiceException(EventCode.Code101));
                        } else {
                            // verify the decoded public key with our stored public key
                            final Profile old_public_key = context.getEndpointInfo(h1.getDestinationAddress().getSubtype(),h1.getSourceAddress());
                            if(old_public_key != null) {
                                // The key 6 bytes must match the salt of the profile already
                                // stored for this peer; a missing stored profile or salt also
                                // fails, so renewal only succeeds for an endpoint that is already
                                // known.
                                if(old_public_key.salt == null || !ByteUtils.arraysEqual(old_public_key.salt,cc)) {
                                    log.error("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
                                    errorflag = true;
                                }
                            } else {
                                // no public key available
                                log.error("No old endpoing information found. Cannot trust this endpoint.");
                                errorflag = true;
                            }

                            if(errorflag) {
                                // Code315 marks a failed identity check, as distinct from the
                                // Code101 used for malformed input.
                                reply.put(1,new ServiceException(EventCode.Code315));
                            } else {
                                // Two secrets feed the derived key: one from the stored session
                                // key with hc, and one from element 0 of a fresh key pair with
                                // hc1; deriveKey combines both with the source and destination
                                // addresses.
                                final byte[] cs = context.getSessionKey();
                                final Object[] create_shared_secret = CryptoUtil.generateKeyPair();

                                final byte[] nuke_me2 = CryptoUtil.computeSharedSecret(cs, hc);

                                final byte[] shared_secret = CryptoUtil.computeSharedSecret((byte[]) create_shared_secret[0], hc1);
                                final byte[] provisioning_session_key = CryptoUtil.deriveKey(shared_secret, nuke_me2, h1.getSourceAddress(), h1.getDestinationAddress());


                                // The reply returns the client address under key 6, element 1 of
                                // the fresh key pair under key 7 and the local transport profile
                                // under key 19, mirroring the keys read from the request.
                                reply.put(6,context.getClientAddress());
                                reply.put(7,create_shared_secret[1]);
                                reply.put(19,ProvisioningHandler.encodeProfile(context.getTransportProfile()));

                                // The new profile is not yet stored with the context; it waits in
                                // temporary_public_key until command 11 succeeds.
                                final Profile new_profile = new Profile(public_key,
                                        intersectCapabilities(public_key,context.getTransportProfile()),
                                        provisioning_session_key,
                                        hc);

                                temporary_public_key = null;                            //Delete any previous temporary profiles
                                temporary_public_key = new_profile;

                                // Random token that the connector has to send back encrypted.
                                final byte[] cookie_encrypted= CryptoUtil.randomBytes(256);
                                reply.put(72,cookie_encrypted);
                                // Remember the value
                                temporary_cookie = cookie_encrypted;
                            }
                        }

                        // A content 3 command 10 reply is sent in every case, carrying either the
                        // key material or the error under key 1.
                        messenger.sendResponseWith(h1.getDestinationAddress().getSubtype(),
                                h1.getSourceAddress(),
                            (short) 3,
                            (short) 10,
                            reply, callid1, true);
                        handled = true;
                        break;
                    }
                    case 11:{
                        final IntObjectMap request2 = data;
                        final Object callid2 = callid;
                        final TransportHeader h2 = h;
                        final IntObjectMap response = new IntObjectMap();

                        // The checks run in order and only the first failure writes its error
                        // under key 1, because each later step is skipped once errorOccured is
                        // set; a content 3 command 12 response is sent whether or not an error
                        // occurred.
                        boolean errorOccured = false;
                        // Command 11 needs a successful command 9 earlier on this handler; without
                        // one, the pending fields are null and Code400 is returned.
                        if (temporary_public_key == null) {
                            log.error("Temporary endpoint info not found.");
                            response.put(1, new ServiceException(EventCode.Code400));
                            errorOccured = true;
                        }
                        if (!errorOccured) {
                            if (temporary_cookie == null) {
                                log.error("Stored provisioning token not found.");
                                response.put(1, new ServiceException(EventCode.Code400));
                                errorOccured = true;
                            }
                        }

                        if (!errorOccured) {
                            // A missing token under key 72 is treated as malformed input and
                            // answered with Code101.
                            if (request2.getBytes(72) == null) {
                                log.error("No token sent by connector.");
                                response.put(1, new ServiceException(EventCode.Code101));
                                errorOccured = true;
                            }
                        }

                        byte[] decrypted_token = null;
                        if (!errorOccured) {
                            // Decrypt and check the cookie against what we had earlier.
                            decrypted_token = CryptoUtil.decrypt(temporary_public_key.data,request2.getBytes(72));
                            // Decryption uses the data of the pending profile; a null result and a
                            // token that differs from the stored one both fail with Code101.
                            if (decrypted_token == null) {
                                log.error("Decrypting connector encrypted token failed.");
                                response.put(1, new ServiceException(EventCode.Code101));
                                errorOccured = true;
                            } else if (!ByteUtils.arraysEqual(decrypted_token, temporary_cookie)) {
                                log.error("Decrypted connector token does not match clients token. Ecryption key exchange failed.");
                                response.put(1, new ServiceException(EventCode.Code101));
                                errorOccured = true;
                            }
                        }

                        // On success the decrypted token is echoed under key 72, the pending
                        // profile is stored for this peer, and both pending fields are cleared, so
                        // a repeated command 11 gets Code400. On failure the pending fields stay
                        // set.
                        if(!errorOccured) {
                            // We set the confirmation data
                            response.put(72, decrypted_token);
                            context.setEndpointInfo(h2.getDestinationAddress().getSubtype(),
                                            h2.getSourceAddress(),
                                                  false,
                                    temporary_public_key);
                            // Clear all the pending data
                            temporary_public_key = null;
                            temporary_cookie = null;
                            // log activation
                            log.info("Successfully changed connector encryption key.");
                        }

                        // send response
                        messenger.sendResponseWith(h2.getDestinationAddress().getSubtype(),
                                h2.getSourceAddress(),
                            (short) 3,
                            (short) 12,
                            response,
                            callid2,
                            true);



                        handled = true;
                        break;

                    }
                    default: break;
                }

                break;
            default: break;
        }
        // Commands other than 9 and 11 on content 3, and every other content id, fall through to
        // the superclass.
        if (!handled) {
            return super.onUnknownRequest(callid, h, contentID, eventType, data);
        }
        return ValueType.NULL_CODE;
    }

    /**
     * Routes replies that have no specific handler: content 2 commands go to the matching callback
     * with the status under key 1, while content 4 command 2 and content 3 commands 9 and 11
     * become onConfigured calls through dispatchData. Unlike the other hooks, it never calls the
     * superclass and always returns NULL_CODE.
     */
    protected final ValueType onUnhandledResponse(final Object callid,
            final TransportHeader h,
            final short contentID,
            final short eventType,
            final IntObjectMap data) {
        switch (contentID) {
            case 2:
                switch (eventType) {
                    case 2:
                        onEndpointResult(callid, data.getStatus(1), data);
                        break;
                    case 4:
                        onCredentialResult(callid, data.getStatus(1), data);
                        break;
                    case 16:
                        onFailure(callid, data.getStatus(1));
                        break;
                    case 18:
                        onSignResult(callid, data.getStatus(1), data);
                        break;
                    case 24:
                        onMessage(callid, data.getStatus(1), data.getStringOr(24, null));
                        break;
                    default:
                        log.error("Z7ClientProvisioningContentHandler does not handle response" +
                            " commandId " + eventType + " for contentId " + contentID);
                        break;
                }
                break;

            case 4:
                switch (eventType) {
                    case 2:
                        dispatchData(h, callid, data);
                        break;
                    default:
                        log.error("Z7ClientProvisioningContentHandler does not handle commandId " + eventType + " for contentId " + contentID);
                        break;
                }
                break;
            case 3:
                switch (eventType) {
                    case 9:
                        dispatchData(h, callid, data);
                        break;
                    case 11:
                        dispatchData(h, callid, data);
                        break;
                    default:
                        log.error("Z7ClientProvisioningContentHandler does not handle commandId " + eventType + " for contentId " + contentID);
                        break;
                }
                break;
            default:
                log.error("Z7ClientProvisioningContentHandler does not handle contentId " + contentID);
                break;
        }

        return ValueType.NULL_CODE;
    }

    /**
     * Reads the status under key 1, the server list under 53, the network name under 30, the
     * standby flag under 66 and the feature map under 67; absent or wrongly typed entries become
     * null, 0 or false.
     */
    private void dispatchData(final TransportHeader h, final Object callid, final IntObjectMap data) {
        final ServiceException result = data.getStatus(1);
        final ObjectList servers = data.getList( 53 );
        // The short is narrowed to a byte, so values above 127 wrap; for example 300 becomes 44.
        final byte networkname = (byte) data.getShort( 30,(short)0 );
        // The endpoint keeps the sender's id and value but takes its network name from the reply
        // rather than from the header.
        final CompositeId address = new CompositeId(h.getSourceAddress().getId(),h.getSourceAddress().getValue(),networkname);
        final boolean hasStandby = data.getBoolean(66,false);
        onConfigured(callid, address,result,servers, data.getMap(67),hasStandby);
    }

    /**
     * Maps the code given to each ResponseHandler back to a callback with a null payload: 15
     * credential, 16 configured, 17 endpoint, 18 failure, 19 sign and 20 message. Any other code
     * goes to the superclass.
     */
    public final void dispatchCallback(
            final Object callid,
            final CompositeId endpoint,
            final ServiceException exc,
            final short originalCommand) {
        switch (originalCommand) {
            case 15:
                onCredentialResult(callid, exc, (IntObjectMap)null);
                break;
            case 16:
                onConfigured(callid, endpoint, exc, null, null, false);
                break;
            case 17:
                onEndpointResult(callid, exc, (IntObjectMap)null);
                break;
            case 18:
                onFailure(callid, exc);
                break;
            case 19:
                onSignResult(callid, exc,(IntObjectMap)null);
                break;
            case 20:
                onMessage(callid, exc, (String)null);
                break;
            default: 
                super.dispatchCallback( callid, endpoint,exc,originalCommand);
                break;
        }
    }
}
