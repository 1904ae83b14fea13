/*
 * Builds request packets for a signalling protocol without sending them; each factory method puts
 * elements into a fixed order and wraps them in a Packet with a leading number (5 for most
 * requests), an opcode and a reference id. Most requests take their reference id from incRefId,
 * which reads and advances the shared counter mRefId under the instance lock and skips two
 * reserved ids. createODRRequest instead uses the reserved activation id directly. Many requests
 * are generic messages: an optional asset id followed by MapElement key/value pairs, often led by
 * a "method" entry that names the operation.
 */
package com.obnetra.android.nwsignalling;

import static com.obnetra.android.nwsignalling.SignallingProtocol.*;

import android.text.TextUtils;

import com.obnetra.android.network.ParsedRLE;
import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.ByteElement;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.FlagElement;
import com.obnetra.android.nwprotocols.IntegerElement;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.ShortElement;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.utilities.PhoneInfo;
import com.obnetra.android.utilities.QikUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class SignallingClient
{
    /**
     * Reserved reference ids that incRefId never returns. Both are negative and the counter starts
     * at 0, so the counter only reaches them after wrapping past Integer.MAX_VALUE into the
     * negative range and counting back up toward zero.
     */
    public static final int SPECIAL_REF_ID_ACTIVATION_PACKET = -889323518;
    public static final int SPECIAL_REF_ID_GET_ALL_NETWORKS = -889323519;

    /**
     * Next reference id to hand out, starting at 0; incRefId returns it and advances it while
     * holding the instance lock.
     */
    protected int mRefId = 0;
    /**
     * Unlike the other requests, this one is built with a leading 6, and its only element is the
     * log text.
     */
    public Packet createLogPacket(String log)
    {
        StringElement msg = new StringElement(ELEMENT_LOG_STRING, log);
        return new Packet(6, OPCODE_LOG_STRING_EOL, incRefId(), msg);
    }
    
    /**
     * The asset id comes first, followed by a "method" entry and the new privacy value.
     */
    public Packet createSetPrivacyRequest(UuidElement assetId, String privacy)
    {
        Element[] elems = new Element[] {
        		assetId, 
        		new MapElement(ELEMENT_GENERIC_PARAM, "method", "set_privacy"),
        		new MapElement(ELEMENT_GENERIC_PARAM, "privacy", privacy)
        };
        return new Packet(5, OPCODE_GENERIC_MESSAGE, incRefId(), elems);
    }
    
    /**
     * The caller's propType becomes the map key itself, and no "method" entry is added, so the
     * receiver sees only the asset id and one key/value pair.
     */
    public Packet createSetPropertyRequest(UuidElement assetId, String propType, String propValue)
    {
        Element[] elems = new Element[] {
        		assetId, 
        		new MapElement(ELEMENT_GENERIC_PARAM, propType, propValue)
        };
        return new Packet(5, OPCODE_GENERIC_MESSAGE, incRefId(), elems);
    }
    
    /**
     * Same as createSetPropertyRequest but with no asset id element.
     */
    public Packet createGenericRequest(String propType, String propValue)
    {
        Element[] elems = new Element[] {
        		new MapElement(ELEMENT_GENERIC_PARAM, propType, propValue)
        };
        return new Packet(5, OPCODE_GENERIC_MESSAGE, incRefId(), elems);
    }
    
    public Packet createLocationRequest(String fudge_factor, UuidElement assetId, String lat, String lng, String prec, String time)
    {
    	// build the scaling factor from the hex byte pairs of the fudge factor
    	int factor = 1;
    	// The string is read as hex digit pairs, and each pair doubles the running factor and then
    	// adds the pair's value. For example, "0102" gives (1<<1)+1 = 3, then (3<<1)+2 = 8. An
    	// empty string leaves the factor at 1. An odd length throws
    	// StringIndexOutOfBoundsException at charAt(i + 1), a non-hex pair throws
    	// NumberFormatException, and a long string can shift the int past its range and wrap.
    	for (int i = 0; i < fudge_factor.length(); i += 2) {
    		String byte_s = new String(
    			new char[] { fudge_factor.charAt(i), fudge_factor.charAt(i + 1) });
    		factor = (factor << 1) + Integer.parseInt(byte_s, 16);
    	}
    	// The factor is cast to float before the multiplication, so it is rounded to float
    	// precision first. With factor 8, a lat of "1.5" becomes 12.0 and is sent as "12.0";
    	// Double.toString switches to exponent form, such as "1.2E7", once the magnitude reaches
    	// 10^7.
    	double lt = Double.parseDouble(lat) * (float) factor;
    	String lt_s = Double.toString(lt);
    	
    	double lg = Double.parseDouble(lng) * (float) factor;
    	String lg_s = Double.toString(lg);
    	
        // The scaled coordinates travel as strings, while prec and time are passed through
        // unchanged.
        Element[] elems = new Element[] {
        		assetId,
        		new MapElement(ELEMENT_GENERIC_PARAM, "command", "lc"),
        		new MapElement(ELEMENT_GENERIC_PARAM, "lt", lt_s),
        		new MapElement(ELEMENT_GENERIC_PARAM, "lg", lg_s),
        		new MapElement(ELEMENT_GENERIC_PARAM, "precision", prec),
        		new MapElement(ELEMENT_GENERIC_PARAM, "version", "2"),
        		new MapElement(ELEMENT_GENERIC_PARAM, "time", time)
        };
        return new Packet(5, OPCODE_GENERIC_MESSAGE, incRefId(), elems);
    }
    
    public Packet createShareRequest( UuidElement assetId, String networkId, String optionalMessage)
    {
        ArrayList<Element> list = new ArrayList<Element>();
        
        list.add(assetId);
        list.add(new MapElement(ELEMENT_GENERIC_PARAM, "method", "share"));
        list.add(new MapElement(ELEMENT_GENERIC_PARAM, "network", networkId));
        
        // The message is added only when it is both non-null and non-empty, so "" and null produce
        // the same packet.
        if( optionalMessage != null && optionalMessage.length() > 0 )
            list.add( new MapElement( ELEMENT_GENERIC_PARAM, "optMessage", optionalMessage ) );
        
        return new Packet( 5, OPCODE_GENERIC_MESSAGE, incRefId(), list );
    }
    
    
    /**
     * Unlike the other requests, this one uses literal element ids 0 and 1 and a Packet built with
     * 9 and 1 rather than named constants: a fixed key string, then the caller's data string.
     */
    public Packet createUploadPerfomanceDataRequest( String perfStr )
    {
        ArrayList<Element> list = new ArrayList<Element>();
        
        list.add(new StringElement( 0, "client.perf_data"));
        list.add(new StringElement( 1, perfStr));
        
        return new Packet( 9, 1, incRefId(), list );
    }
    
    public Packet createShareBySMSRequest( UuidElement assetId, String optionalFirstName, String smsRecipients, String mcc )
    {
        ArrayList<Element> list = new ArrayList<Element>();
        
        list.add(assetId);
        list.add(new MapElement(ELEMENT_GENERIC_PARAM, "method", "send_share_link_by_sms"));
        list.add(new MapElement(ELEMENT_GENERIC_PARAM, "recipients", smsRecipients ));
        // senderName is added even when optionalFirstName is null; only mcc is skipped when it is
        // null.
        list.add(new MapElement(ELEMENT_GENERIC_PARAM, "senderName", optionalFirstName ));
        if(mcc != null){
        	list.add(new MapElement(ELEMENT_GENERIC_PARAM, "mcc", mcc ));
        }
        
        return new Packet( 5, OPCODE_GENERIC_MESSAGE, incRefId(), list );
    }
    
    public Packet createDeleteRequest( UuidElement assetId )
    {
        ArrayList<Element> list = new ArrayList<Element>();
        
        list.add(assetId);
        list.add(new MapElement(ELEMENT_GENERIC_PARAM, "method", "delete"));
        
        return new Packet(5, OPCODE_GENERIC_MESSAGE, incRefId(), list );
    }
    
    
    /**
     * Post-increment hands out the current value, so the first call returns 0, the next 1, and so
     * on. The method is synchronized, so threads sharing one client get distinct ids.
     */
    private synchronized int incRefId()
    {
        int ret = this.mRefId;
        this.mRefId++;
        
        // the reserved reference ids are never handed out in sequence
        switch( ret )
        {
            case SPECIAL_REF_ID_GET_ALL_NETWORKS:
            case SPECIAL_REF_ID_ACTIVATION_PACKET:
            {
                // The recursive call re-enters the same monitor, which Java allows, and takes the
                // next value. Tracing the wrap: when ret is -889323519 the counter moves to
                // -889323518; the recursion returns that value's successor -889323517 after
                // skipping -889323518 too. So both reserved ids are consumed and never returned.
                return incRefId();
            }
                            
            
            default:break;
        }
        
        return ret;
    }
    
    /**
     * Builds the registration request for either an existing or a new account. Both branches begin
     * with the device string and a "method" entry. The existing-user branch puts login and
     * password before the phone entry; the new-user branch adds an optional email and the phone
     * entry before login and password.
     */
    public Packet createODRRequest(String deviceName, String phoneNumber,
    		String email, String user, String password, boolean existingUser)
    {
        ArrayList<Element> list = new ArrayList<Element>();
        
        if( existingUser )
        {
        	list.add( new StringElement( ELEMENT_DEVICE_UNIQUE_STRING, deviceName ) );
        	list.add( new MapElement( ELEMENT_GENERIC_PARAM, "method", "register_existing_user" ) );
        	list.add( new MapElement( ELEMENT_GENERIC_PARAM, "login", user) );
        	list.add( new MapElement( ELEMENT_GENERIC_PARAM, "password", password) );
            // The device's own number is used only to choose a key and is not sent. If it is null
            // or 5 characters or shorter (for example "12345"), the caller's phoneNumber goes
            // under "phone_number"; otherwise it goes under "valid_phone_number". A null
            // phoneNumber adds neither key.
            String phone_number = QikUtil.getPhoneNumber();
    		if (phone_number == null || phone_number.length() <= 5) {
    			if ( phoneNumber != null )
                    list.add( new MapElement( ELEMENT_GENERIC_PARAM, 
                    		"phone_number", phoneNumber ) );
    		} else {
    	    	if ( phoneNumber != null )
                    list.add( new MapElement( ELEMENT_GENERIC_PARAM, 
                    		"valid_phone_number", phoneNumber ) );
    		}
        }
        else
        {
        	list.add( new StringElement( ELEMENT_DEVICE_UNIQUE_STRING, deviceName ) );
        	list.add( new MapElement( ELEMENT_GENERIC_PARAM, "method", "register_new_user" ) );
            // The email entry is added only when email is non-null.
            if ( email != null )
                list.add( new MapElement( ELEMENT_GENERIC_PARAM, "user_email", email ) );
            String phone_number = QikUtil.getPhoneNumber();
    		if (phone_number == null || phone_number.length() <= 5) {
    			if ( phoneNumber != null )
                    list.add( new MapElement( ELEMENT_GENERIC_PARAM, 
                    		"phone_number", phoneNumber ) );
    		} else {
    	    	if ( phoneNumber != null )
                    list.add( new MapElement( ELEMENT_GENERIC_PARAM, 
                    		"valid_phone_number", phoneNumber ) );
    		}
        	list.add( new MapElement( ELEMENT_GENERIC_PARAM, "login", user) );
        	list.add( new MapElement( ELEMENT_GENERIC_PARAM, "password", password) );

        }
        
        // Uses the reserved activation id rather than incRefId, so this call does not advance the
        // counter and every such packet carries the same id. Because incRefId skips this value, no
        // counter-numbered packet can share it.
        return new Packet( 5, OPCODE_ANONYMOUS_GENERIC_MESSAGE, SPECIAL_REF_ID_ACTIVATION_PACKET, list );

    }
    
    /**
     * One overload identifies the asset by its full UUID element; the other wraps a short numeric
     * id in a ShortElement.
     */
    public Packet createDeliveryReportRequest( UuidElement assetId )
    {
        return new Packet( 5, OPCODE_DELIVERY_REPORT_REQUEST, incRefId(), assetId );
    }
    
    public Packet createDeliveryReportRequest( int shortId )
    {
        return new Packet( 5, OPCODE_DELIVERY_REPORT_REQUEST, incRefId(),
            new ShortElement( ELEMENT_SHORT_ASSET_ID, shortId ) );
    }
    
    
    public Packet createActivateRequest(String code, String clientVersion, int platform, String model)
    {
        // Capacity 7 is the most this method adds: code, platform, version and model, plus
        // optional MCC, MNC and the datalink type.
        ArrayList<Element> list = new ArrayList<Element>(7);
        
        list.add( new StringElement( ELEMENT_USER_CODE, code ) );
        list.add( new IntegerElement( ELEMENT_CLIENT_PLATFORM, platform ) );
        list.add( new StringElement( ELEMENT_CLIENT_SW_VERSION, clientVersion ) );
        list.add( new StringElement( ELEMENT_DEVICE_MODEL, model ) );
        
        // MCC and MNC are added only when PhoneInfo reports them. The datalink type string is
        // always added.
        Integer mcc = PhoneInfo.getMcc();
        if( mcc != null )
            list.add( new IntegerElement( ELEMENT_BI_GSM_MCC, mcc ) );
        Integer mnc = PhoneInfo.getMnc();
        if( mnc != null )
            list.add( new IntegerElement( ELEMENT_BI_GSM_MNC, mnc ) );
        
        list.add( new StringElement( ELEMENT_BI_DATALINK_TYPE_STR, PhoneInfo.getNetworkType() ) );
        
        return new Packet( 5, OPCODE_ACTIVATE, incRefId(), list );
    }
    
    
    public Packet createSessionStartRequest( String deviceId, String clientVersion, int platform, 
        String model, int[] networkIds )
    {
        // A null networkIds array is treated as empty, so n is 0 and only the device fields are
        // sent.
        final int n = (networkIds == null) ? 0 : networkIds.length;
        ArrayList<Element> list = new ArrayList<Element>(7 + n);
        
        list.add( new StringElement( ELEMENT_DEVICE_ID, deviceId ) );
        list.add( new IntegerElement( ELEMENT_CLIENT_PLATFORM, platform ) );
        list.add( new StringElement( ELEMENT_CLIENT_SW_VERSION, clientVersion ) );
        list.add( new StringElement( ELEMENT_DEVICE_MODEL, model ) );
        
        Integer mcc = PhoneInfo.getMcc();
        if( mcc != null )
            list.add( new IntegerElement( ELEMENT_BI_GSM_MCC, mcc ) );
        Integer mnc = PhoneInfo.getMnc();
        if( mnc != null )
            list.add( new IntegerElement( ELEMENT_BI_GSM_MNC, mnc ) );
        
        list.add( new StringElement( ELEMENT_BI_DATALINK_TYPE_STR, PhoneInfo.getNetworkType() ) );
        
        // Each network id is appended as its own ShortElement with id 27, after the fixed device
        // fields and in array order.
        for( int i = 0; i < n; i++ )
            list.add( new ShortElement( 27, networkIds[i] ) );
        
        return new Packet( 5, OPCODE_SESSION_START, incRefId(), list );
    }
    
    /**
     * Carries no elements, only the opcode and a fresh reference id.
     */
    public Packet createSessionEndRequest( )
    {
        return new Packet(5, OPCODE_SESSION_END, incRefId() );
    }
             
    /**
     * Shared builder for both createStreamStartRequest overloads. It adds the optional network
     * element first, then the stream fields in a fixed order. Optional title, privacy and AVC
     * header elements come next, each skipped when null, and the flags byte is always last. At
     * most 16 elements are added, within the initial capacity of 18.
     */
    private Packet _createStreamStartRequest( Element streamNetId, int streamId, int bw, int width, int height,
            int fps, String privacy, String title, boolean hasClientTimes, int startTime, byte[] rawAVCHeader,
            int flags )

    {
        ByteElement streamIdEl      = new ByteElement( ELEMENT_STREAM_ID, streamId );
        IntegerElement startTimeEl  = new IntegerElement(ELEMENT_TIME, startTime );
        IntegerElement bwEl         = new IntegerElement(48, bw  );
        // Bandwidth and frame rate are each paired with constant numerator and denominator
        // elements, 1 and 1000.
        IntegerElement vidBwEl      = new IntegerElement(51, 1  );
        IntegerElement vidBwDenEl   = new IntegerElement(52, 1000  );
        IntegerElement widthEl      = new IntegerElement(32, width  );
        IntegerElement heightEl     = new IntegerElement(33, height  );
        IntegerElement fpsEl        = new IntegerElement(34, fps  );
        IntegerElement fpsNumEl     = new IntegerElement(35, 1  );
        IntegerElement fpsDenEl     = new IntegerElement(36, 1000  );
        
        ByteElement flagsEl         = new ByteElement(40, flags );
        
        ArrayList<Element> list = new ArrayList<Element>(18);
        
        if (streamNetId != null)
        list.add(streamNetId );
        
        list.add(streamIdEl );
        list.add(startTimeEl );
        list.add(widthEl );
        // The not-live flag is inserted between width and height, and only when hasClientTimes is
        // false.
        if( !hasClientTimes )   // only add if we don't want client times.
            list.add( new FlagElement( ELEMENT_NOT_LIVE_STREAM ));
        list.add(heightEl );
        list.add(fpsEl );
        list.add(fpsNumEl );
        list.add(fpsDenEl );
        list.add(bwEl );
        list.add(vidBwEl );
        list.add(vidBwDenEl );     
        
        if( title != null )
            list.add( new MapElement( ELEMENT_STREAM_ATTRIBUTE, "title", title ) );
                        
        if( privacy != null )
            list.add( new MapElement( ELEMENT_STREAM_ATTRIBUTE, "privacy", privacy ) );
        
        if( rawAVCHeader != null )
            list.add( new BlobElement( ELEMENT_VIDEO_AUX_DATA, rawAVCHeader ) );
        
        list.add( flagsEl );
        
        return new Packet( 5, OPCODE_STREAM_START, incRefId(), list );        
    }
    
    public Packet createStreamStartRequest( int networkId, int streamId, int bw, int width, int height,
        int fps, String privacy, String title, boolean hasClientTimes, int startTime, byte[] rawAVCHeader,
        int flags )
    {
        Element streamNetId = null;
        // A networkId of -1 means no network element is sent; any other value is sent as a short
        // asset id.
        if (networkId != -1)
        	streamNetId = new ShortElement( ELEMENT_SHORT_ASSET_ID, networkId );
        return _createStreamStartRequest(streamNetId, streamId, bw, width, height,
                fps, privacy, title, hasClientTimes, startTime, rawAVCHeader, flags );
    }

    public Packet createStreamStartRequest( UuidElement streamNetworkId, int streamId, int bw, int width, int height,
        int fps, String privacy, String title, boolean hasClientTimes, int startTime, byte[] rawAVCHeader,
        int flags )

    {
    	Element streamNetId = null;
    	// A null UUID is passed on as null, so the stream starts with no network element.
    	if (streamNetworkId != null)
    		streamNetId = streamNetworkId;
    	return _createStreamStartRequest(streamNetId, streamId, bw, width, height,
            fps, privacy, title, hasClientTimes, startTime, rawAVCHeader, flags );
    }
    
    public Packet createStreamEndRequest( int streamId, String optional_privacy,
        String optional_title)
    {
        ByteElement streamIdEl      = new ByteElement( ELEMENT_STREAM_ID, streamId );
        // The end time is whole seconds since the epoch, truncated to int.
        IntegerElement endTimeEl    = new IntegerElement(ELEMENT_TIME, (int)(System.currentTimeMillis() / 1000));
        
        Element[] elements;
        
        // The array is sized to the attributes given: 2 with neither, 4 with both (title at index
        // 2, privacy at index 3), or 3 with whichever one is present at index 2. Indexes 0 and 1
        // are always the stream id and the end time, filled below.
        if( optional_privacy == null && optional_title == null)
            elements = new Element[2];  
        else if( optional_privacy != null && optional_title != null )
        {
            elements = new Element[4];
            elements[2] = new MapElement( ELEMENT_STREAM_ATTRIBUTE, "title", optional_title );
            elements[3] = new MapElement( ELEMENT_STREAM_ATTRIBUTE, "privacy", optional_privacy );
        }
        else
        {
            elements = new Element[3];
            if (optional_privacy != null)
                elements[2] = new MapElement( ELEMENT_STREAM_ATTRIBUTE, "privacy", optional_privacy );
            else
                elements[2] = new MapElement( ELEMENT_STREAM_ATTRIBUTE, "title", optional_title );
        }

        elements[0] = streamIdEl;
        elements[1] = endTimeEl;

        return new Packet( 5, OPCODE_STREAM_END, incRefId(), elements );        
    }
    
    public Packet createFileStartRequest( 
        int streamId,
        int bw,
        UuidElement streamNetworkId,
        String duration,
        String filename,
        Hashtable<String, String> chunkTags
        )
    {
        // A null or empty filename is replaced by "test.3gp", so from here on filename is non-null
        // and a file name element is always sent.
        if(TextUtils.isEmpty(filename))
            filename = "test.3gp";
        
        // The array size must equal the number of elements written, or a slot would stay null or
        // the index would overrun. For example, with a network id and two chunk tags, n = 3 + 1 +
        // 1 + 2 = 7: stream id, time, duration, network id, file name, then the two tags.
        final int n = 1 + 2 +
            ((streamNetworkId == null) ? 0 : 1) + 
            ((filename == null) ? 0 : 1) + 
            ((chunkTags == null) ? 0 : chunkTags.size());
        final Element[] elements = new Element[n];

        ByteElement streamIdEl   = new ByteElement( ELEMENT_STREAM_ID, streamId );
        
        elements[0] = streamIdEl;
        elements[1] = new IntegerElement(ELEMENT_TIME, (int)(System.currentTimeMillis() / 1000));
        // Duration is sent as a string element with the literal id 27's neighbour id 26 rather
        // than a named constant.
        elements[2] = new StringElement( 26, duration );
        
        int i = 3;
        
        if(streamNetworkId != null && filename != null)
        {
            elements[i++] = streamNetworkId;
            elements[i++] = new StringElement( ELEMENT_FILE_NAME, filename);
        }
        else if(streamNetworkId == null && filename != null)
        {
            elements[i++] = new StringElement( ELEMENT_FILE_NAME, filename);
        }
        else if(streamNetworkId != null && filename == null)
        {
            elements[i++] = streamNetworkId;
        }
        
        if( chunkTags != null )
        {
            // The tags follow Hashtable key iteration order, which is not specified. Hashtable
            // holds no null keys or values, so each MapElement gets non-null strings.
            for (String name : chunkTags.keySet())
            {
                 String value = chunkTags.get(name);
                 elements[i++] = new MapElement( ELEMENT_STREAM_ATTRIBUTE, name, value );
            }
        }
        
        return new Packet( 5, OPCODE_FILE_START, incRefId(), elements );
    }
    
    /**
     * Unlike the UUID overload, this one sends no time element, puts bw as a ShortElement with id
     * 27 in slot 2, and applies no default filename. A null filename simply drops the file name
     * element; for example, a null filename with one tag gives n = 4.
     */
    public Packet createFileStartRequest( 
        int streamId,
        int bw,
        String duration,
        String filename,
        Hashtable<String, String> chunkTags
        )
    {
        final int n = 1 + 2 +
            ((filename == null) ? 0 : 1) + 
            ((chunkTags == null) ? 0 : chunkTags.size());
        final Element[] elements = new Element[n];

        ByteElement streamIdEl   = new ByteElement( ELEMENT_STREAM_ID, streamId );
        
        elements[0] = streamIdEl;
        elements[1] = new StringElement( 26, duration );
        elements[2] = new ShortElement( 27, bw );
        
        int i = 3;
        
        if( filename != null)
        {
            elements[i++] = new StringElement( ELEMENT_FILE_NAME, filename);
        }
        
        if( chunkTags != null )
        {
            for (String name : chunkTags.keySet())
            {
                 String value = chunkTags.get(name);
                 elements[i++] = new MapElement( ELEMENT_STREAM_ATTRIBUTE, name, value );
            }
        }

        return new Packet( 5, OPCODE_FILE_START, incRefId(), elements );
    }
    
    
    /**
     * The only element is the stream id.
     */
    public Packet createFileStopRequest( int streamId )
    {
        return new Packet( 5, OPCODE_FILE_STOP, incRefId(),
            new ByteElement( ELEMENT_STREAM_ID, streamId ) );
    }
    
           
    public Packet createCloseAssetConditionallyRequest(UuidElement assetId, ParsedRLE parsedRLE )
    {
        // parsedRLE must be non-null, since toByteArray() is called on it; its bytes travel as the
        // delivery report blob after the asset id.
        Element[] elements = new Element[] {
                assetId,
                new BlobElement( ELEMENT_STREAM_DELIVERY_REPORT, parsedRLE.toByteArray() )
            };
        
        return new Packet( 5, OPCODE_CLOSE_ASSET_CONDITIONALLY, incRefId(), elements );
    }
    
    public Packet createCloseAssetConditionallyRequest(int shortId, ParsedRLE parsedRLE )
    {
        // Same request as the UUID overload, but the asset is named by a short id.
        Element[] elements = new Element[] {
            new ShortElement(ELEMENT_SHORT_ASSET_ID, shortId ),
            new BlobElement( ELEMENT_STREAM_DELIVERY_REPORT, parsedRLE.toByteArray() )
        };
        
    return new Packet( 5, OPCODE_CLOSE_ASSET_CONDITIONALLY, incRefId(), elements );
    }
    
    /**
     * A keep-alive-style request with no elements, only the opcode and a fresh reference id.
     */
    public Packet createPingRequest()
    {
        return new Packet( 5, OPCODE_PING, incRefId() );
    }
    
    public Packet createNetworkInfoRequest(UuidElement assetId, String method, String precision)
    {
        // The method argument is sent as the value of a "network_info" key, not under "method",
        // followed by the precision.
        return new Packet( 5, OPCODE_GENERIC_MESSAGE, incRefId(),
        		assetId,
        		new MapElement(ELEMENT_GENERIC_PARAM, "network_info", method),
        		new MapElement(ELEMENT_GENERIC_PARAM, "precision", precision)
        		);
    }
    
    public Packet createAutoshareRequest(String network, boolean autoshare)
    {
        // The boolean is encoded as the string "1" or "0" under "auto"; no asset id is sent.
        Element[] elems = new Element[] {
        		new MapElement(ELEMENT_GENERIC_PARAM, "method", "share"),
        		new MapElement(ELEMENT_GENERIC_PARAM, "network", network),
        		autoshare?
        				new MapElement(ELEMENT_GENERIC_PARAM, "auto", "1"):
        					new MapElement(ELEMENT_GENERIC_PARAM, "auto", "0")
        };
        return new Packet( 5, OPCODE_GENERIC_MESSAGE, incRefId(), elems );
    }
    
    public Packet createSetLocationRequest(String locationSettting)
    {
        // Carries only the method name and the setting string, with no asset id.
        Element[] elems = new Element[] {
        		new MapElement(ELEMENT_GENERIC_PARAM, "method", "set_default_user_location_setting"),
        		new MapElement(ELEMENT_GENERIC_PARAM, "locationSetting", locationSettting)
        };
        return new Packet( 5, OPCODE_GENERIC_MESSAGE, incRefId(), elems );
    }
    
    public Packet createNetworkAccountRequest(String network, String login, String password)
    {
        // The network name, login and password each travel as their own generic parameter.
        Element[] elems = new Element[] {
        		new MapElement(ELEMENT_GENERIC_PARAM, "method", "create_third_party_network_account"),
        		new MapElement(ELEMENT_GENERIC_PARAM, "thirdPartyNetwork", network),
        		new MapElement(ELEMENT_GENERIC_PARAM, "networkUserName", login),
        		new MapElement(ELEMENT_GENERIC_PARAM, "networkPassword", password)
        };
        return new Packet( 5, OPCODE_GENERIC_MESSAGE, incRefId(), elems );
    }
    
    public Packet createShareByEmailRequest( UuidElement assetId, String optionalFirstName, String smsRecipients )
    {
        ArrayList<Element> list = new ArrayList<Element>();
        
        // Mirrors createShareBySMSRequest with a different method name and no mcc entry;
        // senderName is sent even when it is null.
        list.add(assetId);
        list.add(new MapElement(ELEMENT_GENERIC_PARAM, "method", "send_share_link_by_email"));
        list.add(new MapElement(ELEMENT_GENERIC_PARAM, "recipients", smsRecipients ));
        list.add(new MapElement(ELEMENT_GENERIC_PARAM, "senderName", optionalFirstName ));
                
        return new Packet( 5, OPCODE_GENERIC_MESSAGE, incRefId(), list );
    }
    
    
}
