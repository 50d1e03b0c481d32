/*
 * Implements a provisioning protocol on a SyncSession. It registers with a relay by answering a
 * challenge, agrees keys with the relay and with peer endpoints, and exchanges encrypted
 * capability profiles. The constructor registers this object with the session under ids 1 to 4.
 * Incoming traffic then reaches handleData, handleRequest or handleResponse, each of which
 * deserializes an IntObjectMap, closes the stream and switches on contentId and commandId.
 * Outcomes reach subclasses through notifyError, notifyCallback, onRegistrationInvalid and
 * onChallengeInvalid, while keys and endpoint profiles are stored in the shared TransportSettings.
 * ephemeralPrivateKey and requestId carry state from an outgoing registration to its response.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class ProvisioningHandler implements PayloadHandler {
   /**
    * One shared log for all instances, taken from the LogViewer singleton.
    */
   private static final LogViewer ProvisioningLog = LogViewer.getInstance();
   protected SyncSession messenger = null;
   protected TransportSettings context = null;
   /**
    * Default target for relay messages and for sendUpdateProfile when no destination is given.
    */
   protected CompositeId destination;
   /**
    * Starts at -1 and is incremented before each sendRegisterDiffieHellman, so the first request
    * carries 0. handleResponse drops a reply that echoes a different id.
    */
   private int requestId = -1;
   
   /**
    * Private half of the most recent key pair. Both sendRegisterDiffieHellman and handleChallenge
    * overwrite it, so only the latest outstanding exchange can finish its key derivation.
    */
   private byte[] ephemeralPrivateKey = null;

   public ProvisioningHandler(SyncSession sMgn, TransportSettings customer, int vh) {
      this.messenger = sMgn;
      this.context = customer;
      this.destination = new CompositeId(vh, 1, (byte)0);
      sMgn.globalHandler((byte)0, (short)1, this);
      sMgn.globalHandler((byte)0, (short)2, this);
      sMgn.globalHandler((byte)0, (short)3, this);
      sMgn.globalHandler((byte)0, (short)4, this);
      sMgn.recordStatus((short)1, -1);
      sMgn.recordStatus((short)3, 9);
      sMgn.recordStatus((short)3, 10);
      sMgn.recordStatus((short)3, 11);
      sMgn.recordStatus((short)3, 12);
   }

   public abstract void notifyError(ServiceException e);

   public abstract void onRegistrationInvalid(ServiceException error);

   public abstract void onChallengeInvalid(ServiceException error);

   public abstract void notifyCallback(Object ctx, ServiceException error);

   /**
    * Sends the profile, encoded and encrypted under key 19, as content 3, command 3; the receiving
    * side handles this in handleData's 3/3 branch. A null dest falls back to destination.
    */
   public final ValueType sendUpdateProfile(byte type, SendListener corr, Object ctx, CompositeId dest, AttributeSet profile) {
      ProvisioningLog.info("-->Provision.UpdateProfile");
      IntObjectMap args = new IntObjectMap();
      args.put(19, encodeProfile(profile));
      if (dest == null) {
         dest = this.destination;
      }

      return this.messenger.sendMessage(type, dest, (short)3, (short)3, args, corr, ctx);
   }

   /**
    * Starts peer registration as a content 3, command 1 request. Key 6 carries the client address,
    * key 7 the public half of a fresh pair, key 19 the profile and key 73 the request id. The
    * ResponseHandler uses callback id 2, which dispatchCallback maps to notifyCallback.
    */
   public final ValueType sendRegisterDiffieHellman(byte subType, Object ctx, CompositeId dest) {
      byte[] ourAddr = this.context.getClientAddress();
      IntObjectMap args = new IntObjectMap();
      args.put(19, encodeProfile(this.context.getTransportProfile()));
      ProvisioningLog.info("-->Provision.RegisterDiffieHellman");
      args.put(6, ourAddr);
      Object[] pair = CryptoUtil.generateKeyPair();
      args.put(7, pair[1]);
      this.ephemeralPrivateKey = (byte[])pair[0];
      // Incremented before it is put under key 73, so the sent value is exactly the one
      // handleResponse compares against.
      ++this.requestId;
      args.put(73, new Integer(this.requestId));
      return this.messenger.sendRequestWith(subType, dest, (short)3, (short)1, args, new ResponseHandler(this, (short)2), ctx, false);
   }

   /**
    * Handles one-way data. Relay-side challenge and invalidation messages arrive as content 1;
    * peer profile updates and registration notices arrive as content 3.
    */
   public final ValueType handleData(Object ctx, TransportHeader hdr, short contentId, short commandId, InputStream args) {
      ProvisioningLog.debug("ProvisioningContentHandler received data [contentId: " + contentId + ", commandId: " + commandId + "] from " + hdr.getSourceAddress());

      IntObjectMap intArgs;
      boolean handled;
      // On a parse failure a negative token ack is sent and nothing is dispatched. The finally
      // block closes a Closer stream whether parsing succeeded or failed.
      try {
         intArgs = (IntObjectMap)Serializer.read(args);
      } catch (Exception ex) {
         ProvisioningLog.warn("error parsing provisioning rpc", ex);
         return this.messenger.acknowledgeToken(hdr.getDestinationAddress().getSubtype(), ctx, false, (byte)-1);
      } finally {
         if (args instanceof Closer) {
            try {
               ((Closer)args).close2();
            } catch (IOException e) {
               ProvisioningLog.error("Unable to clean up the inputstream", e);
            }
         }

      }

      // The ack is sent before dispatch, so even commands that end up unhandled are acknowledged
      // to the sender.
      this.messenger.acknowledge(hdr.getDestinationAddress().getSubtype(), hdr.getSourceAddress(), ctx);
      handled = true;
      ValueType status = ValueType.NULL_CODE;
      ServiceException ex;
      switch(contentId) {
      case 1:
         // Content 1 is processed only when the source id value is 1. Anything else is dropped
         // with RAW_1_1 before any command runs.
         if (hdr.getSourceAddress().getValue() != 1) {
            ProvisioningLog.error("Unauthenticated data received from source other than directory service - not processing.");
            return ValueType.RAW_1_1;
         }

         switch(commandId) {
         case 1:
            status = this.handleChallenge(intArgs, false);
            break;
         // Re-register: stored relay info is cleared first, then the challenge is answered with
         // relayHasRegistrationInfo set to true. handleChallenge reports an error if it still
         // finds a relay key.
         case 3:
            ex = intArgs.getStatus(1);
            ProvisioningLog.warn("got reregister message from relay: " + ex);
            this.context.setRelayInfo((CompositeId)null, (Profile)null);
            status = this.handleChallenge(intArgs, true);
            break;
         case 8:
            ex = intArgs.getStatus(1);
            ProvisioningLog.warn("got registration invalid message from relay: " + ex);
            this.onRegistrationInvalid(ex);
            break;
         case 10:
            ex = intArgs.getStatus(1);
            ProvisioningLog.warn("got challenge invalid message from relay: " + ex);
            this.onChallengeInvalid(ex);
            break;
         default:
            handled = false;
         }
         break;
      // A peer profile update is ignored when the profile fails to decode or the sender has no
      // stored endpoint. Otherwise the account is replaced, the capability intersection is
      // recomputed and the entry is stored again with the new-entry flag false.
      case 3:
         switch(commandId) {
         case 3:
            AttributeSet profile;
            if ((profile = decodeProfile(intArgs.getBytes(19))) == null) {
               ProvisioningLog.warn("received invalid update profile request, ignoring");
            } else {
               Profile endpoint;
               if ((endpoint = this.context.getEndpointInfo(hdr.getDestinationAddress().getSubtype(), hdr.getSourceAddress())) == null) {
                  ProvisioningLog.warn("received update profile for an unknown endpoint, ignoring");
               } else {
                  endpoint.account = profile;
                  endpoint.key = intersectCapabilities(profile, this.context.getTransportProfile());
                  this.context.setEndpointInfo(hdr.getDestinationAddress().getSubtype(), hdr.getSourceAddress(), false, endpoint);
               }
            }
            break;
         case 4:
            this.onRegistration(hdr);
            break;
         case 8:
            this.onRegistrationData(hdr, intArgs);
            break;
         default:
            handled = false;
         }
         break;
      default:
         handled = false;
      }

      // For handled commands status stays NULL_CODE unless handleChallenge set it. Unhandled pairs
      // go to onUnknownResponse, which by default sends a failure ack.
      if (handled) {
         return status;
      } else {
         status = this.onUnknownResponse(ctx, hdr, contentId, commandId, intArgs);
         return status;
      }
   }

   /**
    * Answers a peer's registration request (content 3, command 1) by deriving a shared key and
    * replying with content 3, command 2. Any other pair goes to onUnknownRequest.
    */
   public final ValueType handleRequest(Object ctx, TransportHeader hdr, short contentId, short commandId, InputStream args) {
      ProvisioningLog.debug("ProvisioningContentHandler received request [contentId: " + contentId + ", commandId: " + commandId + "] from " + hdr.getSourceAddress());

      IntObjectMap intArgs;
      boolean noCallback;
      try {
         intArgs = (IntObjectMap)Serializer.read(args);
      } catch (Exception ex) {
         ProvisioningLog.warn("error parsing provisioning rpc", ex);
         return this.messenger.acknowledgeToken(hdr.getDestinationAddress().getSubtype(), ctx, false, (byte)-1);
      } finally {
         if (args instanceof Closer) {
            try {
               ((Closer)args).close2();
            } catch (IOException e) {
               ProvisioningLog.error("Unable to clean up the inputstream", e);
            }
         }

      }

      // As in handleData, the ack precedes dispatch.
      this.messenger.acknowledge(hdr.getDestinationAddress().getSubtype(), hdr.getSourceAddress(), ctx);
      noCallback = true;
      ValueType status = null;
      switch(contentId) {
      case 3:
         switch(commandId) {
         case 1:
            IntObjectMap responseArgs = new IntObjectMap();
            byte[] sharedKey = null;
            byte[] theirKey = intArgs.getBytes(6);
            byte[] theirEphemeralInput;
            // When the peer sends no ephemeral public key, its static key under 6 is used in its
            // place, so both secrets are computed against the same peer key.
            if ((theirEphemeralInput = intArgs.getBytes(7)) == null) {
               theirEphemeralInput = theirKey;
            }

            AttributeSet profile = decodeProfile(intArgs.getBytes(19));
            Profile endpoint = null;
            Profile returnProfile;
            // The peer's key and a decodable profile are both required; otherwise the reply
            // carries only a Code101 error under key 1 and no key is stored.
            if (theirKey != null && profile != null) {
               byte[] ourKey = this.context.getSessionKey();
               Object[] myKey = CryptoUtil.generateKeyPair();
               // The derived key mixes a static secret (our session key with their key) and an
               // ephemeral secret (our fresh private half with their ephemeral input). It is bound
               // to the requester's address and our relay address.
               byte[] staticSecret = CryptoUtil.computeSharedSecret(ourKey, theirKey);
               byte[] ephemeralSecret = CryptoUtil.computeSharedSecret((byte[])myKey[0], theirEphemeralInput);
               sharedKey = CryptoUtil.deriveKey(ephemeralSecret, staticSecret, hdr.getSourceAddress(), this.context.getRelayAddress());
               responseArgs.put(6, this.context.getClientAddress());
               responseArgs.put(7, myKey[1]);
               responseArgs.put(19, encodeProfile(this.context.getTransportProfile()));
               Object id;
               // The requester's id under 73 is echoed back so its handleResponse can match this
               // reply.
               if ((id = intArgs.get2(73)) != null) {
                  responseArgs.put(73, id);
               }
            } else {
               responseArgs.put(1, new ServiceException(EventCode.Code101));
            }

            byte[] oldKey;
            // returnProfile is handed to sendResponse. It copies the stored endpoint when one
            // exists; otherwise it is built from the decoded profile and their key with an empty
            // capability list.
            if ((endpoint = this.context.getEndpointInfo(hdr.getDestinationAddress().getSubtype(), hdr.getSourceAddress())) != null) {
               oldKey = endpoint.data;
               returnProfile = new Profile(endpoint.account, endpoint.key, endpoint.data, endpoint.salt, endpoint.extra);
            } else {
               oldKey = null;
               returnProfile = new Profile(profile, new ObjectList(), (byte[])null, theirKey, (byte[])null);
            }

            // Endpoint info is persisted only if a key was derived. The new-entry flag is true
            // when no previous key existed, and the previous key is kept in the last slot. If
            // persisting fails, the whole reply is replaced by a Code100 error that wraps the
            // status.
            if (sharedKey != null) {
               ValueType persistStatus;
               if (ValueType.isFlagged(persistStatus = this.context.setEndpointInfo(hdr.getDestinationAddress().getSubtype(), hdr.getSourceAddress(), oldKey == null, new Profile(profile, intersectCapabilities(profile, this.context.getTransportProfile()), sharedKey, theirKey, oldKey)))) {
                  ProvisioningLog.error("Persisting endpoint info failed: " + persistStatus);
                  responseArgs = new IntObjectMap();
                  responseArgs.put(1, new ServiceException(EventCode.Code100, persistStatus));
               }
            }

            // The reply goes out on the relay address's subtype as content 3, command 2, which the
            // requester consumes in handleResponse.
            ValueType returnCode = this.messenger.sendResponse(this.context.getRelayAddress().getSubtype(), hdr.getSourceAddress(), (short)3, (short)2, responseArgs, ctx, false, (byte)1, false, returnProfile);
            status = returnCode;
            break;
         default:
            noCallback = false;
         }
         break;
      default:
         noCallback = false;
      }

      if (noCallback) {
         return status;
      } else {
         status = this.onUnknownRequest(ctx, hdr, contentId, commandId, intArgs);
         return status;
      }
   }

   /**
    * Handles replies to this side's requests: relay registration outcomes (content 1, commands 5
    * and 7) and peer registration replies (content 3, command 2).
    */
   public final ValueType handleResponse(Object ctx, TransportHeader hdr, short contentId, short commandId, InputStream args) {
      ProvisioningLog.debug("ProvisioningContentHandler received response [contentId: " + contentId + ", commandId: " + commandId + "] from " + hdr.getSourceAddress());

      IntObjectMap intArgs;
      boolean noCallback;
      try {
         intArgs = (IntObjectMap)Serializer.read(args);
      } catch (Exception e) {
         ProvisioningLog.warn("error parsing provisioning rpc", e);
         // Unlike handleData and handleRequest, a parse failure here returns NULL_CODE without
         // sending an ack.
         return ValueType.NULL_CODE;
      } finally {
         if (args instanceof Closer) {
            try {
               ((Closer)args).close2();
            } catch (IOException e) {
               ProvisioningLog.error("Unable to clean up the inputstream", e);
            }
         }

      }

      noCallback = true;
      ValueType status = ValueType.NULL_CODE;
      switch(contentId) {
      case 1:
         switch(commandId) {
         // A relay registration reply. An error under key 1 is passed straight to notifyError.
         // Otherwise the key and profile must be present, then the static secret, the stored
         // ephemeral private key and the ephemeral secret are checked in turn, and the first
         // missing one is reported as Code102 with its own message.
         case 5: {
            ServiceException errorList;
            Object ctx2 = null;
            if ((errorList = intArgs.getStatus(1)) != null) {
               this.notifyError(errorList);
            } else {
               byte[] theirKey = intArgs.getBytes(6);
               byte[] theirEphemeralInput;
               if ((theirEphemeralInput = intArgs.getBytes(7)) == null) {
                  theirEphemeralInput = theirKey;
               }

               AttributeSet profile = decodeProfile(intArgs.getBytes(19));
               if (theirKey != null && profile != null) {
                  byte[] ourKey = this.context.getSessionKey();
                  byte[] staticSecret;
                  if ((staticSecret = CryptoUtil.computeSharedSecret(ourKey, theirKey)) == null) {
                     errorList = new ServiceException(EventCode.Code102, "failed to generate shared secret");
                     this.notifyError(errorList);
                  } else if (this.ephemeralPrivateKey == null) {
                     errorList = new ServiceException(EventCode.Code102, "ephemeral private key lost during negotiation");
                     this.notifyError(errorList);
                  } else {
                     byte[] ephemeralSecret;
                     if ((ephemeralSecret = CryptoUtil.computeSharedSecret(this.ephemeralPrivateKey, theirEphemeralInput)) == null) {
                        errorList = new ServiceException(EventCode.Code102, "failed to generate ephemeral shared secret");
                        this.notifyError(errorList);
                     } else {
                        // The relay key is derived with no address binding, unlike peer keys.
                        byte[] sharedKey = CryptoUtil.deriveKey(ephemeralSecret, staticSecret, (CompositeId)null, (CompositeId)null);
                        CompositeId dest = hdr.getDestinationAddress();
                        this.context.setRelayInfo(dest, new Profile(profile, intersectCapabilities(profile, this.context.getTransportProfile()), sharedKey, theirKey));
                        // notifyError(null) is how success is signalled once the relay info is
                        // stored under the destination address.
                        this.notifyError((ServiceException)null);
                     }
                  }
               } else {
                  errorList = new ServiceException(EventCode.Code102, "missing parameters");
                  this.notifyError(errorList);
               }
            }
            break;
         }
         // Reply to predefined-service registration. No key agreement takes place: the decoded
         // profile is stored with CryptoUtil.defaultKey as its key, and a missing profile is
         // reported as Code102.
         case 7: {
            ServiceException errorList;
            Object ctx1 = null;
            if ((errorList = intArgs.getStatus(1)) != null) {
               this.notifyError(errorList);
            } else {
               AttributeSet profile;
               if ((profile = decodeProfile(intArgs.getBytes(19))) == null) {
                  errorList = new ServiceException(EventCode.Code102, "missing parameters");
                  this.notifyError(errorList);
               } else {
                  CompositeId dest = hdr.getDestinationAddress();
                  this.context.setRelayInfo(dest, new Profile(profile, intersectCapabilities(profile, this.context.getTransportProfile()), CryptoUtil.defaultKey, (byte[])null));
                  this.notifyError((ServiceException)null);
               }
            }
            break;
         }
         default:
            noCallback = false;
         }
         break;
      case 3:
         switch(commandId) {
         case 2:
            ServiceException errorList;
            if ((errorList = intArgs.getStatus(1)) == null) {
               int responseRequestId;
               // A missing id (read as -1) is accepted. Any other id that differs from requestId
               // drops the packet and returns without calling notifyCallback.
               if ((responseRequestId = intArgs.getInt(73, -1)) != -1 && responseRequestId != this.requestId) {
                  ProvisioningLog.error("Got register diffie-hellman response with mismatching request id - expected " + this.requestId + " but got " + responseRequestId + ". Dropping packet.");
                  return ValueType.NULL_CODE;
               }

               byte[] theirKey = intArgs.getBytes(6);
               byte[] theirEphemeralInput;
               if ((theirEphemeralInput = intArgs.getBytes(7)) == null) {
                  theirEphemeralInput = theirKey;
               }

               AttributeSet profile = decodeProfile(intArgs.getBytes(19));
               if (theirKey != null && profile != null) {
                  byte[] ourKey = this.context.getSessionKey();
                  byte[] staticSecret = CryptoUtil.computeSharedSecret(ourKey, theirKey);
                  // Without a stored ephemeral private key the ephemeral secret is null, so
                  // sharedKey becomes null and the failure is reported as Code102.
                  byte[] ephemeralSecret = this.ephemeralPrivateKey == null ? null : CryptoUtil.computeSharedSecret(this.ephemeralPrivateKey, theirEphemeralInput);
                  // Binds the key to the header's destination and then its source, in that order.
                  byte[] sharedKey = staticSecret == null || ephemeralSecret == null ? null : CryptoUtil.deriveKey(ephemeralSecret, staticSecret, hdr.getDestinationAddress(), hdr.getSourceAddress());
                  Profile endpoint = null;
                  if ((endpoint = this.context.getEndpointInfo(hdr.getDestinationAddress().getSubtype(), hdr.getSourceAddress())) != null && endpoint.salt != null && !endpoint.salt.equals(theirKey)) {
                     ;
                  }

                  if (sharedKey == null) {
                     errorList = new ServiceException(EventCode.Code102, "failed to generate shared secret");
                  } else {
                     // The entry is stored as new only if no endpoint was known for this subtype
                     // and source.
                     this.context.setEndpointInfo(hdr.getDestinationAddress().getSubtype(), hdr.getSourceAddress(), endpoint == null, new Profile(profile, intersectCapabilities(profile, this.context.getTransportProfile()), sharedKey, theirKey));
                  }
               } else {
                  errorList = new ServiceException(EventCode.Code101);
               }
            }

            // notifyCallback runs for every 3/2 reply that passes the id check, with a null error
            // on success.
            this.notifyCallback(ctx, errorList);
            break;
         default:
            noCallback = false;
         }
         break;
      default:
         noCallback = false;
      }

      if (noCallback) {
         return status;
      } else {
         status = this.onUnhandledResponse(ctx, hdr, contentId, commandId, intArgs);
         return status;
      }
   }

   /**
    * The default sends a failure token ack with code 28. Subclasses may override it to handle
    * extra data commands.
    */
   protected ValueType onUnknownResponse(Object ctx, TransportHeader hdr, short contentId, short commandId, IntObjectMap args) {
      ProvisioningLog.error("dataReceived: Unknown response commandId " + commandId + " for contentId " + contentId);
      return this.messenger.acknowledgeToken(hdr.getDestinationAddress().getSubtype(), ctx, false, (byte)28);
   }

   /**
    * The default only logs and returns NULL_CODE; subclasses override it for other request pairs.
    */
   protected ValueType onUnknownRequest(Object ctx, TransportHeader hdr, short contentId, short commandId, IntObjectMap args) {
      ProvisioningLog.error("requestReceived: Unknown response commandId " + commandId + " for contentId " + contentId);
      return ValueType.NULL_CODE;
   }

   protected ValueType onUnhandledResponse(Object ctx, TransportHeader hdr, short contentId, short commandId, IntObjectMap args) {
      ProvisioningLog.error("responseReceived: Unknown response commandId " + commandId + " for contentId " + contentId);
      return ValueType.NULL_CODE;
   }

   /**
    * Picks one of three replies to a relay challenge (key 2). With a stored relay key and a
    * profile type other than 4, it sends an auth tag. With type 4, it registers a predefined
    * service using the session key. Otherwise it starts a fresh key-agreement registration.
    */
   private ValueType handleChallenge(IntObjectMap args, boolean relayHasRegistrationInfo) {
      byte[] challenge = args.getBytes(2);
      if (challenge == null) {
         ProvisioningLog.warn("missing arguments for challenge");
         ServiceException errorList = new ServiceException(EventCode.Code102, "missing challenge");
         this.notifyError(errorList);
         return ValueType.NULL_CODE;
      } else {
         ValueType returnCode = ValueType.NULL_CODE;
         Profile endpoint;
         // The relay key is the data field of the endpoint stored for subtype 0 and a null
         // address; it is null when no such endpoint exists.
         byte[] relayKey = (endpoint = this.context.getEndpointInfo((byte)0, (CompositeId)null)) == null ? null : endpoint.data;
         if (relayKey != null && this.context.getTransportProfile().getType() != 4) {
            // After a re-register message the relay key should have been cleared, so finding one
            // here is reported as an error and nothing is sent.
            if (relayHasRegistrationInfo) {
               ProvisioningLog.error("relay key was not null after it was invalidated");
               this.notifyError(new ServiceException(EventCode.Code102, "relay key was not null after it was invalidated"));
               returnCode = ValueType.NULL_CODE;
            } else {
               ProvisioningLog.debug("already registered with relay, issuing challenge response");
               byte[] response = CryptoUtil.computeAuthTag(relayKey, challenge);
               ProvisioningLog.info("-->Unauthenticated.ChallengeResponse");
               IntObjectMap args2 = new IntObjectMap();
               args2.put(3, response);
               // Sends the auth tag over the challenge as content 1, command 2 to destination,
               // then signals success immediately through notifyError(null).
               returnCode = this.messenger.sendReliable((byte)0, this.destination, (short)1, (short)2, args2, (SendListener)null, (Object)null, true, false);
               this.notifyError((ServiceException)null);
            }
         } else if (this.context.getTransportProfile().getType() == 4) {
            byte[] sessionKey;
            if ((sessionKey = this.context.getSessionKey()) == null) {
               ProvisioningLog.error("relay key was null for pre-defined service");
               this.notifyError(new ServiceException(EventCode.Code102, "relay key was null for pre-defined service"));
               return ValueType.NULL_CODE;
            }

            byte[] response = CryptoUtil.computeAuthTag(sessionKey, challenge);
            ProvisioningLog.debug("registering predefined service with relay");
            ProvisioningLog.info("-->Unauthenticated.RegisterPredefinedService");
            IntObjectMap args2 = new IntObjectMap();
            args2.put(3, response);
            args2.put(19, encodeProfile(this.context.getTransportProfile()));
            byte subType = 0;
            if (this.context.getRelayAddress() != null) {
               subType = this.context.getRelayAddress().getSubtype();
            }
            returnCode = this.messenger.sendRequestWith(subType, this.destination, (short)1, (short)6, args2, new ResponseHandler(this, (short)1), new Integer(1), true);
         } else {
            // Not yet registered: the challenge is encrypted with the default key and sent with a
            // fresh public half as content 1, command 4. This overwrites ephemeralPrivateKey,
            // which handleResponse needs when the reply arrives.
            byte[] encChallenge = CryptoUtil.encrypt(CryptoUtil.defaultKey, challenge);
            ProvisioningLog.debug("not yet registered with relay, initiating registration");
            byte[] ourAddr = this.context.getClientAddress();
            ProvisioningLog.info("-->Unauthenticated.RegisterDiffieHellman");
            IntObjectMap args2 = new IntObjectMap();
            args2.put(6, ourAddr);
            Object[] pair = CryptoUtil.generateKeyPair();
            args2.put(7, pair[1]);
            this.ephemeralPrivateKey = (byte[])pair[0];
            args2.put(3, encChallenge);
            args2.put(19, encodeProfile(this.context.getTransportProfile()));
            returnCode = this.messenger.sendRequestWith((byte)0, this.destination, (short)1, (short)4, args2, new ResponseHandler(this, (short)1), new Integer(1), true);
         }

         return returnCode;
      }
   }

   /**
    * Default no-op; called from handleData for content 3, command 4.
    */
   protected void onRegistration(TransportHeader hdr) {
   }

   /**
    * Default no-op; called from handleData for content 3, command 8 with the parsed arguments.
    */
   protected void onRegistrationData(TransportHeader hdr, IntObjectMap args) {
   }

   protected void onDataReceived(TransportHeader hdr, Object ctx, IntObjectMap args) {
   }

   /**
    * Reverses encodeProfile: decrypt with the default key, then deserialize. It returns null for
    * null input, failed decryption, a payload that is not an IntObjectMap, or any parse exception.
    */
   public static AttributeSet decodeProfile(byte[] enc) {
      if (enc == null) {
         return null;
      } else {
         byte[] decData;
         if ((decData = CryptoUtil.decrypt(CryptoUtil.defaultKey, enc)) == null) {
            return null;
         } else {
            try {
               Object obj;
               if (!((obj = Serializer.read(decData)) instanceof IntObjectMap)) {
                  return null;
               } else {
                  return new AttributeSet((IntObjectMap)obj);
               }
            } catch (Exception e) {
               ProvisioningLog.warn("failed to decrypt/decode profile", e);
               return null;
            }
         }
      }
   }

   /**
    * Serializes the profile, then encrypts it with the default key. A null profile or an
    * IOException yields null, so key 19 may be sent as null.
    */
   public static byte[] encodeProfile(AttributeSet profile) {
      if (profile == null) {
         return null;
      } else {
         try {
            byte[] dec = Serializer.write(profile);
            return CryptoUtil.encrypt(CryptoUtil.defaultKey, dec);
         } catch (IOException e) {
            ProvisioningLog.error("failed to encode/encrypt profile", e);
            return null;
         }
      }
   }

   /**
    * Returns the capabilities both sides list, in the order of their list. Either side being null,
    * or lacking a capability collection, yields an empty list.
    */
   public static ObjectList intersectCapabilities(AttributeSet their, AttributeSet mine) {
      ObjectList matches = new ObjectList();
      if (their != null && mine != null) {
         Collection theirAttr = their.getCapabilities();
         Collection myAttr = mine.getCapabilities();
         if (theirAttr != null && myAttr != null) {
            boolean usedMsgHeaderVersion1 = false;
            boolean usedMsgHeaderVersion2 = false;
            boolean usedIpVersion = false;
            ObjectIterator theirIter = theirAttr.iterator();

            // The outer loop runs exactly once; the break after the log line ends it.
            while(true) {
               while(theirIter.hasNext()) {
                  Short tc = (Short)theirIter.next();
                  boolean match = false;
                  ObjectIterator myIter = myAttr.iterator();

                  while(myIter.hasNext()) {
                     if (tc.equals((Short)myIter.next())) {
                        match = true;
                        break;
                     }
                  }

                  if (match) {
                     // only the first match of each of these categories is taken
                     short msgHeaderVersion = (short)(tc & 224);
                     // tc & 224 keeps bits 5 to 7. For example, if both sides list 33, 34 and 65,
                     // then 33 and 34 both mask to 32, so only 33 is kept, while 65 masks to 64
                     // and is kept too. Values masking to 0, 128, 160, 192 or 224 are never
                     // limited.
                     if (msgHeaderVersion == 32) {
                        if (usedMsgHeaderVersion1) {
                           continue;
                        }

                        usedMsgHeaderVersion1 = true;
                     }

                     if (msgHeaderVersion == 64) {
                        if (usedMsgHeaderVersion2) {
                           continue;
                        }

                        usedMsgHeaderVersion2 = true;
                     }

                     if (msgHeaderVersion == 96) {
                        if (usedIpVersion) {
                           continue;
                        }

                        usedIpVersion = true;
                     }

                     matches.add(tc);
                  }
               }

               ProvisioningLog.debug("they support: " + theirAttr + ", i support: " + myAttr + ", intersection: " + matches);
               break;
            }
         }
      }

      return matches;
   }

   /**
    * Maps the ResponseHandler callback ids used above: 1 (relay registration) goes to notifyError
    * and 2 (peer registration) goes to notifyCallback. Any other id is only logged.
    */
   public void dispatchCallback(Object ctx, CompositeId id, ServiceException ex, short callbackId) {
      switch(callbackId) {
      case 1:
         this.notifyError(ex);
         break;
      case 2:
         this.notifyCallback(ctx, ex);
         break;
      default:
         ProvisioningLog.error("Unsupported callback id : " + callbackId);
      }

   }
}
