package com.quavonia.mid.probe.snmp.api;

import com.draritra.core_automation_common.credentials.SnmpV3SecurityProtocol;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TransportIpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class Snmp4jClientImpl extends SnmpClient implements ResponseListener {

    private AbstractTarget fTarget;
    private UsmUser fUser;

    private static Map<Integer, SnmpPdu.Type> pduTypeMap_fromLib = new HashMap<Integer, SnmpPdu.Type>();
    private static Map<SnmpPdu.Type, Integer> pduTypeMap_toLib;

    static {
        pduTypeMap_fromLib.put(PDU.GET, SnmpPdu.Type.GET_REQUEST);
        pduTypeMap_fromLib.put(PDU.GETNEXT, SnmpPdu.Type.GET_NEXT_REQUEST);
        pduTypeMap_fromLib.put(PDU.GETBULK, SnmpPdu.Type.GET_BULK_REQUEST);
        pduTypeMap_fromLib.put(PDU.RESPONSE, SnmpPdu.Type.RESPONSE);
        pduTypeMap_fromLib.put(PDU.INFORM, SnmpPdu.Type.INFORM_REQUEST);
        pduTypeMap_fromLib.put(PDU.SET, SnmpPdu.Type.SET_REQUEST);
        pduTypeMap_fromLib.put(PDU.TRAP, SnmpPdu.Type.TRAP);
        pduTypeMap_fromLib.put(PDU.REPORT, SnmpPdu.Type.REPORT);

        pduTypeMap_toLib = new HashMap<SnmpPdu.Type, Integer>();
        for (Integer i : pduTypeMap_fromLib.keySet()) {
            pduTypeMap_toLib.put(pduTypeMap_fromLib.get(i), i);
        }
    }

    private static Map<SnmpV3SecurityProtocol.AuthProtocol, OID> authProtoMap;
    private static Map<SnmpV3SecurityProtocol.PrivProtocol, OID> privProtoMap;
    static {
        authProtoMap = new HashMap<SnmpV3SecurityProtocol.AuthProtocol, OID>();
        authProtoMap.put(SnmpV3SecurityProtocol.AuthProtocol.MD5, AuthMD5.ID);
        authProtoMap.put(SnmpV3SecurityProtocol.AuthProtocol.SHA, AuthSHA.ID);

        privProtoMap = new HashMap<SnmpV3SecurityProtocol.PrivProtocol, OID>();
        privProtoMap.put(SnmpV3SecurityProtocol.PrivProtocol.DES, PrivDES.ID);
        privProtoMap.put(SnmpV3SecurityProtocol.PrivProtocol.TRIPLE_DES, Priv3DES.ID);
        privProtoMap.put(SnmpV3SecurityProtocol.PrivProtocol.AES_128, PrivAES128.ID);
        privProtoMap.put(SnmpV3SecurityProtocol.PrivProtocol.AES_192, PrivAES192.ID);
        privProtoMap.put(SnmpV3SecurityProtocol.PrivProtocol.AES_192_EXT, PrivAES192With3DESKeyExtension.ID);
        privProtoMap.put(SnmpV3SecurityProtocol.PrivProtocol.AES_256, PrivAES256.ID);
        privProtoMap.put(SnmpV3SecurityProtocol.PrivProtocol.AES_256_EXT, PrivAES256With3DESKeyExtension.ID);
    }

    @Override
    public void initSession(PeerParameters peerParams, SnmpClientResponseHandler handler) {
        super.initSession(peerParams, handler);

        UdpAddress udpAddy = new UdpAddress(peerParams.getAddress(), peerParams.getPort());

        fTarget = initTarget(udpAddy, peerParams);

        if (peerParams.getVersion() == SnmpVersion.V3) {
            fUser = getUserForAuth(peerParams.getV3Security());
            Snmp4jClient.addUsmUser(fUser);
        }
    }

    private AbstractTarget initTarget(TransportIpAddress ipAddy, PeerParameters peerParams) {
        AbstractTarget result;
        if (peerParams.getVersion() != SnmpVersion.V3) {
            result = new CommunityTarget(ipAddy, new OctetString(peerParams.getCommunityString()));
        } else {
            SnmpV3Security secBean = peerParams.getV3Security();
            if (secBean == null)
                throw new IllegalArgumentException("Bad security params specified in peer parameters for SNMPv3: " + peerParams);

            int securityLevel = 0;
            if (secBean.noAuthNoPriv())
                securityLevel = SecurityLevel.NOAUTH_NOPRIV;
            else if (secBean.authNoPriv())
                securityLevel = SecurityLevel.AUTH_NOPRIV;
            else if (secBean.authPriv())
                securityLevel = SecurityLevel.AUTH_PRIV;
            else
                throw new IllegalArgumentException("Bad security level in peer parameters: " + peerParams);

            result = new UserTarget();
            result.setAddress(ipAddy);
            result.setSecurityLevel(securityLevel);
            result.setSecurityName(new OctetString(secBean.getSecurityName()));
        }
        result.setRetries(peerParams.getRetryCount());
        result.setTimeout(peerParams.getTimeoutMs());

        int ver = 0;
        switch (peerParams.getVersion()) {
        case V1:
            ver = SnmpConstants.version1;
            break;
        case V2C:
            ver = SnmpConstants.version2c;
            break;
        case V3:
            ver = SnmpConstants.version3;
            break;
        default:
            throw new IllegalArgumentException("Bad SNMP version in peer parameters: " + peerParams.getVersion());
        }
        result.setVersion(ver);

        return result;
    }

    static UsmUser getUserForAuth(SnmpV3Security secBean) {
        OID authProto = null, privProto = null;
        OctetString authKey = null, privKey = null;

        if (secBean.getAuthProtocol() != null)
            authProto = authProtoMap.get(secBean.getAuthProtocol());
        if (secBean.getAuthPassphrase() != null)
            authKey = new OctetString(secBean.getAuthPassphrase());
        if (secBean.getPrivProtocol() != null)
            privProto = privProtoMap.get(secBean.getPrivProtocol());
        if (secBean.getPrivPassphrase() != null)
            privKey = new OctetString(secBean.getPrivPassphrase());

        return new UsmUser(new OctetString(secBean.getSecurityName()), authProto, authKey, privProto, privKey);
    }

    @Override
    public boolean isSupportedVersion(SnmpVersion v) {
        return (v == SnmpVersion.V1 || v == SnmpVersion.V2C || v == SnmpVersion.V3);
    }

    @Override
    public int sendPdu(SnmpPdu pdu) {
        PDU libPdu;
        if (peerParams.getV3Security() != null) {
            libPdu = new ScopedPDU();
            byte[] contextEngineId = pdu.getEngineContextId();
            byte[] contextName = pdu.getContextName();
            if (contextEngineId != null) {
                ((ScopedPDU) libPdu).setContextEngineID(OctetString.fromByteArray(contextEngineId));
            }
            if (contextName != null) {
                ((ScopedPDU) libPdu).setContextName(OctetString.fromByteArray(contextName));
            }
        }
        else {
            libPdu = new PDU();
        }

        for (SnmpPdu.VarBind vb : pdu.getVarBinds()) {
            libPdu.add(new VariableBinding(new org.snmp4j.smi.OID(vb.getName().toNumericString())));
        }
        libPdu.setType(pduTypeMap_toLib.get(pdu.getType()));
        libPdu.setRequestID(new Integer32(pdu.getReqId()));

        Snmp4jClient.send(libPdu, fTarget, pdu, this);
        return pdu.getReqId();
    }

    @Override
    public int nextRequestId() {
        return Snmp4jClient.getNextRequestId();
    }

    @Override
    public void close() {
    }

    @Override
    public void onResponse(ResponseEvent event) {
        PDU req = event.getRequest();
        PDU resp = event.getResponse();

        Snmp4jClient.cancel(req, this);
        Snmp4jClient.pduReceived(req.getRequestID());

        if (resp == null) {
            handler.snmpTimeout(this, (SnmpPdu) event.getUserObject());
            if (peerParams.getVersion() == SnmpVersion.V3)
                Snmp4jClient.removeUsmUser(fUser.getSecurityName(), ((ScopedPDU) req).getContextEngineID());
            return;
        }

        SnmpPdu genPdu = new SnmpPdu(
            pduTypeMap_fromLib.get(resp.getType()),
            peerParams,
            resp.getRequestID().toInt(),
            resp.getErrorStatus());
        for (VariableBinding vb : resp.getVariableBindings()) {
            if (vb == null) continue;
            AsnType type = AsnType.forByte(vb.getSyntax());
            String value = getVariableValue(vb, type);
            genPdu.addVarBind(type, new com.quavonia.mid.probe.snmp.OID(vb.getOid().getValue()), value);
        }

        if (resp.getType() == PDU.REPORT) {
        	OID unkUsmUserOid = new OID("1.3.6.1.6.3.15.1.1.3.0");
        	OID unkSecLevelOid = new OID("1.3.6.1.6.3.15.1.1.1.0");
        	if (resp.getVariable(unkUsmUserOid) != null || resp.getVariable(unkSecLevelOid) != null) {
        		//v3 REPORT PDUs with this content mean that the engine creds are 
        		//incorrect. Treat this as a timeout so scan can continue
        		handler.snmpTimeout(this, genPdu);
        	} else {
        		handler.snmpReceivedPdu(this, genPdu);
        	}
        	return;
        }
        
        if(resp instanceof ScopedPDU) {
            ScopedPDU scopedResp = (ScopedPDU) resp;
            if (scopedResp.getContextEngineID() != null) {
                genPdu.setContextName(scopedResp.getContextEngineID().toByteArray());
            }
            if (scopedResp.getContextName() != null){
            genPdu.setContextName(scopedResp.getContextName().toByteArray());
            }
        }
        handler.snmpReceivedPdu(this, genPdu);
        if (peerParams.getVersion() == SnmpVersion.V3)
            Snmp4jClient.getUsm().removeAllUsers(new OctetString(peerParams.getV3Security().getSecurityName()),
                ((ScopedPDU) req).getContextEngineID());
    }

    static String getVariableValue(VariableBinding vb, AsnType type) {
        String snmpType = type.toString();
        if ("SnmpObjectId".equals(snmpType))
            return getObjectIdValue(vb.getVariable());
        if ("SnmpTimeTicks".equals(snmpType))
            return getTimeTicksValue(vb.getVariable());
        if ("SnmpOctetString".equals(snmpType))
            return getOctetStringValue(vb.getVariable(), vb.getOid());
        return vb.getVariable().toString();
    }

    private static String getObjectIdValue(Variable v) {
        String value = ((org.snmp4j.smi.OID) v).toDottedString();
        if (value.charAt(0) != '.')
            value = "." + value;
        return value;
    }

    private static String getTimeTicksValue(Variable v) { return "" + v.toLong(); }

    private static final char HEX_DELIMITER = ' ';

    private static String getOctetStringValue(Variable v, org.snmp4j.smi.OID oid) {
        OctetString os = (OctetString) v;
        if (os.isPrintable() && !isHexValueOnlyOid(oid)) {
            // We need to verify if the printable String also represents the binary value completely, there
            // may be some non-printable character in the raw byte values.
            byte[] raw = os.getValue();
            byte[] nonPrintables = new byte[] {'\t', '\u000b', '\f'};
            for (byte b : nonPrintables) if (ArrayUtils.contains(raw, b)) return os.toHexString(HEX_DELIMITER);
            return new String(os.getValue());
        }
        return os.toHexString(HEX_DELIMITER);
    }

    private static boolean isHexValueOnlyOid(org.snmp4j.smi.OID oid) {
        for (String oidStr : HEX_VALUE_ONLY_OIDS) {
            org.snmp4j.smi.OID hexValueOnlyOid = new org.snmp4j.smi.OID(oidStr);
            if (hexValueOnlyOid.isValid() && oid.startsWith(hexValueOnlyOid)) return true;
        }
        return false;
    }
}
