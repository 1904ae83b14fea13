/*
 * Routes each packet from the network reader to a handler chosen by its application protocol
 * number, and turns selected server responses into calls on the INetworkEventsHandler passed to
 * the constructor. Mobile signalling packets are split further by opcode. OK and asset-incomplete
 * responses are scanned element by element into locals before one outcome callback is chosen.
 * Mobile query notify packets can produce a rich object callback. The only state kept across
 * packets is a counter of media and mobile signalling packets.
 */
package com.obnetra.android.network;

import static com.obnetra.android.nwsignalling.SignallingProtocol.*;

import android.util.Log;

import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.EsdElement;
import com.obnetra.android.nwprotocols.IntegerElement;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.ShortElement;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.utilities.QLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Callbacks run on whatever thread calls onNetworkReaderPacketReady, because every handler calls
 * _nweh directly.
 */
public class ServerPacketHandler implements NetworkReader.iNetworkReaderPacketProcessor  {

	public static final String TAG = "Handler";
	
	private INetworkEventsHandler _nweh;
	/**
	 * Incremented once per media or mobile signalling packet and never reset here; it is read only
	 * for the signalling log line.
	 */
	private int				_serverPacketNumber;
	
	// ------------------------------------------------------------------------------
	// interface to the application
	// ------------------------------------------------------------------------------
	public static interface INetworkEventsHandler 
	{	
		/**
		 * Receives the stream UUID twice, as text and as the element, plus the refId of the OK
		 * packet that carried it.
		 */
		void onStreamStart(String streamIdString, UuidElement conversationUuid, int refId);
		void onSessionStart(String sessionId);
		/**
		 * Chosen over the one-argument form when the same OK packet also carries a device id
		 * element.
		 */
		void onSessionStart(String sessionId, String deviceId);
		void onProfileURL(String user_profile_url, String user_has_verified_phone, String user_phone_verification_url);
		/**
		 * packetType carries DELIVERY_OK or DELIVERY_INCOMPLETE, derived from the opcode, not a
		 * packet type; this form is keyed by stream UUID text.
		 */
		void onDeliveryReport( String streamIdString, int packetType, byte[] bytes);
		/**
		 * Used when the delivery report has no stream UUID but has a short asset id element.
		 */
		void onDeliveryReport( int deliveryId, int packetType, byte[] bytes);
		void onActivationResult(boolean success, String code, int errorcode);
		void onUpdateAvailable(String url, String swVersion, boolean mandatory);
		void onServerTime(int time);
		void onLocationPrecision(String precisionString);
		/**
		 * Called once for each numeric entry of an "ok" settings response, then once with (null,
		 * 0) to mark the end of the list.
		 */
		void onNetworkAvailability(String keyName, int income);
		
		void onChatMessage(String author, String text);
		
		void onResOk(int ref_id);
		
		void onNetworkErrorAssetDeleted(int ref_id);
		void onNetworkErrorAssetDoesNotExist(int ref_id);
		void onNetworkErrorAuthenticationFailed();
		
		void onNetworkError(String msg);
		
		void onRichObject(String query, int version, EsdElement object_value);
		
		public static final int DELIVERY_OK 					= 0;
		public static final int DELIVERY_INCOMPLETE	 			= 1;
	}
	
	// ------------------------------------------------------------------------------
	// Creates a handler for packets coming from the server.
	// @param callback object implementing the INetworkEventsHandler interface. Used to receive network callbacks
	// ------------------------------------------------------------------------------
	public ServerPacketHandler(INetworkEventsHandler callback)
	{
		// Every callback path dereferences this handler, so it must be non-null.
		_nweh = callback;
	}

	private void handleCAPABILITIESPacket(Packet p)
	{
	}

	private void handleAUTHPacket(Packet p)
	{
	}

	private void handleSIGNALLINGPacket(Packet p)
	{

	}
	
	private void handleMRCONTROLPacket(Packet p)
	{
	}

	private void handleMOBILE_LOGGINGPacket(Packet p)
	{
	}

	private void handleMOBILE_MEDIAPacket(Packet p)
	{
	}

	/**
	 * Reads elements only for opcode 16; the other known opcodes are just logged.
	 */
	private void handleMOBILE_QUERYPacket(Packet p)
	{
		QLog.i(TAG, "handleMOBILE_QUERYPacket(len = " + p.getLength() + ")");
		
		String query = null;
		EsdElement object_value = null;
		int version = 0;
		
		switch (p.getOpcode()) {
			case 2: // subscribe
				QLog.i(TAG, "MOBILE_QUERY: OPCODE_SUBSCRIBE");
				break;

			case 16: // notify object
				QLog.i(TAG, "MOBILE_QUERY: OPCODE_NOTIFY_OBJ");
				
				Iterator pei = p.getElements().iterator();
				Element pe = null;
				while (pei.hasNext()) {
					pe = (Element) pei.next();
					
					// Elements are matched by name and type; a name with the wrong element type is
					// skipped, leaving the default value.
					switch (pe.getName()) {
					case 16: // object query
						if (pe instanceof StringElement) {
							query = ((StringElement)pe).getValue();
							QLog.i(TAG, "MOBILE_QUERY:       ELEMENT_OBJECT_QUERY = '" + query + "'");
						}
						break;
					case 32: // object version
						if (pe instanceof IntegerElement) {
							version = ((IntegerElement)pe).getValue();
							QLog.i(TAG, "MOBILE_QUERY:       ELEMENT_OBJECT_VERSION (" + version + ")");
						}
						break;
					case 48: // object value
						QLog.i(TAG, "MOBILE_QUERY:       ELEMENT_OBJECT_VALUE");
						if (pe instanceof EsdElement) {
							object_value = (EsdElement) pe;
						}
						else
							QLog.v(TAG, "Protocol Parser Error, element is not ESD!");
						break;
					default:
						QLog.i(TAG, "MOBILE_QUERY:       ELEMENT_UNKNOWN! (" + pe.getName() + "), type = " + pe.getType() + ", size = " + pe.getPayloadSize());
						// Unknown element
						break;
				}
					
				}
				break;
				
			case 0: // get diff
			QLog.i(TAG, "MOBILE_QUERY: OPCODE_GET_DIFF");
				
				break;

			case OPCODE_RES_OK:
				QLog.i(TAG, "MOBILE_QUERY: OPCODE_RES_OK");
				break;

			default:
				QLog.i(TAG, "MOBILE_QUERY: OPCODE_UNKNOWN (" + p.getOpcode() + ")");
				break;
		}
		// Reached for every opcode, but only opcode 16 can set both values. Version stays 0 when
		// no integer version element was seen.
		if (object_value != null && query != null) {
			_nweh.onRichObject(query, version, object_value);
		}
	}
	
	private void handleMEDIAPacket(Packet p)
	{
		// Counts the packet and nothing more; media payloads produce no callback.
		_serverPacketNumber++;
	}
	
	
	/**
	 * Collects command, author and text from map elements whose key and value are both
	 * StringElements; a later duplicate key overwrites an earlier one. A non-string key or value
	 * throws ClassCastException out of this method.
	 */
	private void onMobileSignalling_GenericMessage(Packet packet)
	{
		String author = null;
		String cmd = null;
		String text = null;
		boolean hasAuthor = false;
		
		Iterator ei = packet.getElements().iterator();
		Element e0 = null;
		Element e1 = null;
		while (ei.hasNext()) {
			e0 = (Element) ei.next();
			if (e0 instanceof MapElement) {
				MapElement localElement = (MapElement)e0;
				e1 = localElement.getKey();
				String k = ((StringElement)e1).getValue();
				e1 = localElement.getValue();
				String v = ((StringElement)e1).getValue();

				QLog.i(TAG, "listener: generic msg: key=" + k + ", value=" + v);
				if ("command".equals(k)) {
					cmd = v;
				}
				else if ("author".equals(k)) {
					hasAuthor = true;
					author = v;
				}
				else if ("text".equals(k)) {
					text = v;
				}
			}
		}
		// Example: entries command=comment, author=A with no text give onChatMessage("A", null);
		// without an author entry nothing is reported.
		if ("comment".equals(cmd) && hasAuthor) {
			_nweh.onChatMessage(author, text);
		}
	}
	
	private void onMobileSignalling_Ok(Packet packet)
	{
		UuidElement conversationUuid = null;
		String conversationUuidString = null;
		String sessionIdString = null;
		Hashtable settings = null;
		ShortElement  deliveryId = null;
		// -1 marks "no time element", so a server time of exactly -1 is never reported.
		int time = -1;

		String deviceId = null;
		String sw_version = null;
		String update_url = null;
		BlobElement delivery_report_blob = null;
		
		// With no parameters the scan is skipped, but onResOk is still called at the end.
		if (packet.getParamCount() >= 1) {
			Iterator ei;
			Element e;
			Element e0;
			
			/*
			 * Prepare
			 */
			List elements = packet.getElements();
			ei = elements.iterator();
			QLog.i(TAG, "listener: Elements:" + Integer.toString(elements.size()));
			while (ei.hasNext()) {
				e = (Element) ei.next();
				// Each branch casts to the type the element name implies; only the
				// generic-parameter branch catches a failed cast.
				if (e.getName() == ELEMENT_CLIENT_SW_VERSION) {
					sw_version = ((StringElement) e).getValue();
					QLog.i(TAG, "listener: sw_version:" + sw_version);
				} else if (e.getName() == ELEMENT_DOWNLOAD_URL) {
					update_url = ((StringElement) e).getValue();
					QLog.i(TAG, "listener: update_url:" + update_url);
				} else if (e.getName() == ELEMENT_SESSION_UUID) {
					sessionIdString = ((UuidElement) e).toString();
					QLog.i(TAG, "listener: session_id:" + sessionIdString);
				} else if (e.getName() == ELEMENT_DEVICE_ID) {
					deviceId = ((StringElement) e).getValue();
					QLog.i(TAG, "listener: device_id:" + deviceId);
				} else if (e.getName() == ELEMENT_STREAM_UUID) {
					conversationUuidString = ((UuidElement) e).toString();
					conversationUuid = (UuidElement) e;
					QLog.i(TAG, "listener: stream_id:" + conversationUuidString);
				} else if (e.getName() == ELEMENT_SHORT_ASSET_ID) {
					deliveryId = ((ShortElement) e);
				
				} else if (e.getName() == ELEMENT_STREAM_DELIVERY_REPORT) {
					delivery_report_blob = (BlobElement)e;
					
					QLog.i(TAG, "listener: delivery_report");
				} else if (e.getName() == ELEMENT_TIME) {
					time = ((IntegerElement) e).getValue();
					QLog.i(TAG, "listener: time: " + time);
				} else if (e.getName() == ELEMENT_GENERIC_PARAM) {
					// The table is created before the casts. A malformed entry is logged and
					// skipped, yet it leaves an empty non-null table. That table reaches the
					// settings branch, finds no known key and calls nothing.
					try {
						if (settings == null)
							settings = new Hashtable<String, String>();

						MapElement settings_me = (MapElement) e;
						String key, value;
						e0 = settings_me.getKey();
						key = ((StringElement) e0).getValue();
						e0 = settings_me.getValue();
						value = ((StringElement) e0).getValue();
						settings.put(key, value);

						QLog.i(TAG, "listener: map:" + key + "," + value);
					} catch (Exception e2) {
						QLog.i(TAG, "ERROR: listener: map:" + e2.toString());
					}

				} else {
					QLog.i(TAG,
								"listener: Unexpected packet element name=" + e.getName() + ":" + e.toString());
				}
			}
		}
		
		// Process
		
		/*
		 * Handle time
		 */
		if (time != -1) {
			_nweh.onServerTime(time);
		}

		// Only one outcome is reported, in this priority: delivery report, stream start, session
		// start, settings. Server time, update availability and onResOk are handled independently.
		if (delivery_report_blob != null) {
			int deliveryStatus = 0;
			
			// The same parsing serves both OK and asset-incomplete responses, so the opcode is the
			// only thing that distinguishes the two statuses.
			if (packet.getOpcode() == OPCODE_RES_ASSET_INCOMPLETE) {
				deliveryStatus = INetworkEventsHandler.DELIVERY_INCOMPLETE;
			}
			else {
				deliveryStatus = INetworkEventsHandler.DELIVERY_OK;
			}
			
			// When both identifiers are present, the stream UUID takes precedence over the short
			// asset id.
			if (conversationUuidString != null) {
				_nweh.onDeliveryReport(conversationUuidString, deliveryStatus, delivery_report_blob.getData());
			}
			else if (deliveryId != null){
				_nweh.onDeliveryReport(deliveryId.getValue(), deliveryStatus, delivery_report_blob.getData());
			}
			else {
				QLog.i(TAG, "listener: delivery report ignored");
				// ignored
			}
		}
		else if (conversationUuidString != null) {
			_nweh.onStreamStart(conversationUuidString, conversationUuid, packet.getRefId());
		}
		else if (sessionIdString != null) {
			if (deviceId != null)
				_nweh.onSessionStart(sessionIdString, deviceId);
			else 
				_nweh.onSessionStart(sessionIdString);
		}
		else if (settings != null) {
			// The enumeration is taken before branching but is used only by the "ok"
			// sharing-settings case.
			Enumeration keys = settings.keys();
			// The keys are tested in this order, so a table holding both user_profile_url and
			// location_setting reports only the profile URL.
			if (settings.containsKey("user_profile_url")) {
				String user_profile_url = (String) settings.get("user_profile_url");

				String user_phone_verification_url = (String) settings
						.get("user_phone_verification_url");
				if(user_phone_verification_url != null){
					try {
						// The verification URL is percent-decoded as UTF-8. The profile URL and
						// the verified flag are passed on unchanged, and any of the three may be
						// null.
						user_phone_verification_url = URLDecoder.decode(user_phone_verification_url, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				String user_has_verified_phone = (String) settings
						.get("user_has_verified_phone");
				_nweh.onProfileURL(user_profile_url, user_has_verified_phone, user_phone_verification_url);
			} else if (settings.containsKey("location_setting")) {
				String locationPrecision = (String) settings.get("location_setting");
				_nweh.onLocationPrecision(locationPrecision);
			}

			else {
				// Either an activation result (result: success/failure) or a sharing settings response (response: ok)
				String response = (String) settings.get("result");

				if ("success".equals(response)) {
					String message = (String) settings.get("code");
					String errorCodeStr = (String) settings
							.get("errorcode");
					// Example: "42" gives 42, while null or "" gives 0. A non-numeric value throws
					// NumberFormatException out of this method.
					int errorCode = (errorCodeStr != null && errorCodeStr
							.length() > 0) ? Integer
							.parseInt(errorCodeStr) : 0;
					// A success response may carry its text under "code" or "message"; "code" is
					// preferred.
					if (message == null) {
						message = (String) settings.get("message");
					}
					_nweh.onActivationResult(true, message,
							errorCode);
				} else if ("failure".equals(response)) {
					String message = (String) settings.get("message");
					String errorCodeStr = (String) settings
							.get("errorcode");
					int errorCode = (errorCodeStr != null && errorCodeStr
							.length() > 0) ? Integer
							.parseInt(errorCodeStr) : 0;
					_nweh.onActivationResult(false, message,
							errorCode);
				} else {
					response = (String) settings.get("response");
					if ("ok".equals(response)) {
						// Hashtable enumeration order is unspecified. Example: response=ok,
						// wifi=3, x=abc gives onNetworkAvailability("wifi", 3), logs the parse
						// failure for "x", then sends the terminating call.
						while (keys.hasMoreElements()) {
							String k = (String) keys.nextElement();
							if ("response".equals(k)) {
								// ignored
							} else {
								try {
									String shareExtensionValue = (String) settings
											.get(k);
									int shareExtensionIncome = Integer
											.parseInt(shareExtensionValue);
									_nweh.onNetworkAvailability(k, shareExtensionIncome);
								} catch (Exception e) {
									// Don't care
									QLog.i(TAG, "listener: sharing settings " + e);
								}
							}
						}
						// Sent even when no entry parsed, so the receiver always sees the end of
						// the list.
						_nweh.onNetworkAvailability(null, 0);
					}
				}
			}
		}

		// Reported as optional here; the update-required opcode uses the same elements with
		// mandatory set to true.
		if (update_url != null) {
			_nweh.onUpdateAvailable(update_url, sw_version, false);
		}
		
		// Always the last call, after any outcome callback, and made for asset-incomplete
		// responses as well as OK.
		_nweh.onResOk(packet.getRefId());
	}

	/**
	 * Without a download URL element no callback is made, even if a version is present; sw_version
	 * may be null.
	 */
	private void onMobileSignalling_UpdateRequired(Packet packet)
	{
		String sw_version = null;
		String update_url = null;

		if (packet.getParamCount() >= 1) {
			Iterator ei;
			Element e;

			/*
			 * Prepare
			 */
			List elements = packet.getElements();
			ei = elements.iterator();
			QLog.i(TAG, "listener: Elements:" + Integer.toString(elements.size()));
			while (ei.hasNext()) {
				e = (Element) ei.next();
				if (e.getName() == ELEMENT_CLIENT_SW_VERSION) {
					sw_version = ((StringElement) e).getValue();
					QLog.i(TAG, "listener: sw_version:" + sw_version);
				} else if (e.getName() == ELEMENT_DOWNLOAD_URL) {
					update_url = ((StringElement) e).getValue();
					QLog.i(TAG, "listener: update_url:" + update_url);
				} else {
					QLog.i(TAG,
								"listener: Unexpected packet element name=" + e.getName() + ":" + e.toString());
				}
			}
		}

		if (update_url != null) {
			_nweh.onUpdateAvailable(update_url, sw_version, true);
		}
	}

	/**
	 * The counter is incremented before dispatch, so the logged response number includes the
	 * current packet.
	 */
	private void handleMOBILE_SIGNALINGPacket(Packet packet)
	{		
		_serverPacketNumber++;

		QLog.i(TAG, "listener: sig: response#" + _serverPacketNumber
					+ ", opcode:" + packet.getOpcode() + ", refId:"
					+ packet.getRefId());

		switch (packet.getOpcode()) {
			case OPCODE_GENERIC_MESSAGE:
				QLog.i(TAG, "listener: generic message");
				// Generic messages produce a callback only when they are comments with an author.
				onMobileSignalling_GenericMessage(packet);
				break;
				
			// Activation failed
			case OPCODE_RES_ACTIVATION_FAILED:
				QLog.i(TAG, "listener: activation failure");
				// Reported through the generic error callback with a fixed message; the packet's
				// elements are not read.
				_nweh.onNetworkError("activation failure");
				break;
			// Authentication failed
			case OPCODE_RES_AUTH_FAILED:
				QLog.i(TAG, "listener: server said AUTH_FAILED");
				_nweh.onNetworkErrorAuthenticationFailed();
				break;
				
			// Client update required
			case OPCODE_RES_UPDATE_REQUIRED:
				QLog.i(TAG, "listener: server requires client update");
				onMobileSignalling_UpdateRequired(packet);
				break;
			
			// The stream does not exist
			case OPCODE_RES_STREAM_DOES_NOT_EXIST:
				// Logs through android.util.Log directly, unlike the other branches, then passes
				// the refId so the caller can match the request.
				Log.i(TAG, "listener: stream does not exists, delivery report is zero");
				_nweh.onNetworkErrorAssetDoesNotExist(packet.getRefId());
				break;
			case OPCODE_RES_ASSET_DELETED:
				QLog.i(TAG, "listener: asset deleted");
				_nweh.onNetworkErrorAssetDeleted(packet.getRefId());
				break;
			case OPCODE_RES_SERVER_ERROR:
				QLog.i(TAG, "listener: server reports error");
				_nweh.onNetworkError("server error");
				break;

			// Malformed packet, invalid opcode and invalid protocol all reach the application with
			// the same "server error" text as a real server error.
			case OPCODE_RES_MALFORMED_PACKET:
				QLog.i(TAG, "listener: malformed packet");
				_nweh.onNetworkError("server error");
				break;
				
			case OPCODE_RES_INVALID_OPCODE:
				QLog.i(TAG, "listener: invalid opcode");
				_nweh.onNetworkError("server error");
				break;
				
			case OPCODE_RES_INVALID_PROTOCOL:
				QLog.i(TAG, "listener: invalid protocol");
				_nweh.onNetworkError("server error");
				break;
			
			// uh, oh - this is not an error
			case OPCODE_RES_ASSET_INCOMPLETE:
				QLog.i(TAG, "listener: server said asset incomplete");
				// Shares the OK parsing, which later uses the opcode to mark a delivery report as
				// DELIVERY_INCOMPLETE.
				onMobileSignalling_Ok(packet);
				break;
			case OPCODE_RES_OK:
				QLog.i(TAG, "listener: server said ok");
				onMobileSignalling_Ok(packet);

				break;
				
			// Nothing to do about other opcodes
			default:
				// Do nothing
				break;
		}
	}

	/**
	 * Protocol numbers outside 0 to 8 match no case and are dropped silently.
	 */
	@Override
	public void onNetworkReaderPacketReady(Packet p) {
		switch (p.getApplicationProtocol()) {
			case 0: // capabilities
				handleCAPABILITIESPacket(p);
				break;
			case 1: // auth
				handleAUTHPacket(p);
				break;
			case 2: // signalling
				handleSIGNALLINGPacket(p);
				break;
			case 3: // mr control
				handleMRCONTROLPacket(p);
				break;
			case 4: // media
				handleMEDIAPacket(p);
				break;
			case 5: // mobile signalling
				handleMOBILE_SIGNALINGPacket(p);
				break;
			case 6: // mobile logging
				handleMOBILE_LOGGINGPacket(p);
				break;
			case 7: // mobile media
				handleMOBILE_MEDIAPacket(p);
				break;
			case 8: // mobile query
				handleMOBILE_QUERYPacket(p);
				break;
		}
	}
}
