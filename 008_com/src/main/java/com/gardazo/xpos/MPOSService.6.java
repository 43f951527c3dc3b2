package com.gardazo.xpos;

import com.gardazo.xpos.utils.AESUtil;
import com.gardazo.xpos.utils.BackgroundExecutor;
import com.gardazo.xpos.utils.SignatureUtil;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.KeyAgreement;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class MPOSService extends QPOSService {
    private static final int DEFAULT_PACKET_LENGTH = 20 * 4;
    private static byte[] usbSessionKey;
    private static byte[] cachedResponse;
    private String deviceName;
    private DataFormat dataFormat = DataFormat.OLD;
    private int commandTimeout = 5;
    protected boolean connected2;
    private boolean busy2;
    private String pendingData2 = "";
    private boolean scanning = false;
    private BluetoothScanner bluetoothScanner = null;
    private int poolingTimeout = 200;
    private GetMifareCard mifareCard;
    private String customDisplay;
    private int errorCount = 0;
    private String exchangeKeyValue;
    public Vpos pos = null;
    private Hashtable<String, String> resultTable;
    private String cardInfo2;
    private String cvmKeyListStr;
    private String pendingData = "";
    private String bleMac = "";
    private boolean connectedFlag = false;
    protected DoEmvApp emvApp;
    private DeviceHelper commandExecutor;
    private String eccPublicKeyData;
    protected Display displayCallback = null;
    private boolean bluetoothReady = false;
    private boolean isPinRequired = false;
    private String lastResponse = "";
    private boolean selfTestRunning = false;
    private boolean isBluConfigured;
    private String bluResponse;
    private long dhPublic;
    private long dhModulus;
    private long dhPrivate;
    private String posId;
    private PosSelfTestCommand selfTestCommand;

    private void parseDerBitString(String derHex) {
        byte[] derBytes = Util.HexStringToByteArray(derHex);
        ASN1InputStream ais = new ASN1InputStream(derBytes);

        try {
            ASN1Primitive obj = null;
            while (true) {
                obj = ais.readObject();
                if (obj == null) {
                    break;
                }
                System.out.println("sequence->" + obj);
                if (obj instanceof ASN1Sequence) {
                    ASN1Sequence sequence = (ASN1Sequence) obj;
                    ASN1SequenceParser parser = sequence.parser();
                    ASN1Encodable encodable;
                    while ((encodable = parser.readObject()) != null) {
                        ASN1Primitive primitive = encodable.toASN1Primitive();
                        String prop3 = ASN1Dump.dumpAsString(primitive);
                        if (prop3.toUpperCase().contains("DER BIT")) {
                            // The byte count is read from the dump text between '[' and ','. Any
                            // parse error is swallowed by the outer catch, and eccPublicKeyData
                            // keeps its previous value.
                            int length = Integer.parseInt(prop3.substring(prop3.indexOf("[") + 1, prop3.indexOf(",")));
                            if (primitive instanceof ASN1BitString) {
                                ASN1BitString bit = (ASN1BitString) primitive;
                                bit.intValue();
                                String strBit = bit.getString();
                                String hexStr = strBit.substring(1);
                                // getString() gives "#" followed by the hex of the full encoding.
                                // Keeping the last 2*length hex chars leaves only the bit string's
                                // content bytes.
                                eccPublicKeyData = hexStr.substring(hexStr.length() - (2 * length));
                                Tip.d("bitString-==== " + eccPublicKeyData + "  exchangeKeyValue === " + exchangeKeyValue);
                            }
                        }
                        Tip.d("prop33->" + prop3);
                    }
                }
            }
        } catch (Exception ignored) {

        } finally {
            try {
                ais.close();
            } catch (IOException e) {
            }
        }

    }

    private boolean buildSafeMode() {
        Hashtable<String, Object> posInit = syncGetQposId(5);
        Tip.i("start build safe mode");
        if (posInit != null && posInit.size() > 0) {
            posId = (String) posInit.get("posId");
            bluResponse = AESUtil.generateRandom();
            dhModulus = 23232323;
            long dhBase = 5;
            byte[] ids = Util.HexStringToByteArray("03");
            PosCommand cmd = new PosCommand(65, 30, 10, ids);
            pos.sendCommand(cmd);
            PosResponse pResp = pos.receiveResponse(commandTimeout);
            String interval = Util.byteArray2Hex(pResp.getBytes(1, pResp.getByte(0)));
            // The bound comes from the device as hex bytes after a one-byte length. A zero private
            // value is raised to 1 so the public value is not just base^0 = 1.
            dhPrivate = new SecureRandom().nextInt(Integer.parseInt(interval, 16));
            if (dhPrivate == 0) {
                dhPrivate += 1;
            }
            dhPublic = (long) AESUtil.largeMOD(dhBase, dhPrivate, dhModulus);
            if (!checkPosExistFlag())
                return false;
            Thread rk = new Thread(new Runnable() {
                @Override
                public void run() {
                    isBluConfigured = doSafetyMode();
                }
            });
            // The work runs on its own thread, but join makes the caller block until it ends. An
            // interrupt returns whatever isBluConfigured holds at that moment.
            rk.start();
            try {
                rk.join();
            } catch (InterruptedException e) {
            }

            return isBluConfigured;
        } else {
            // With no pos id, this returns the result of any earlier run unchanged.
            return isBluConfigured;
        }
    }

    private boolean cancelSafeMode() {
        if (!checkPosExistFlag())
            return false;
        Thread rk = new Thread(new Runnable() {
            @Override
            public void run() {
                isBluConfigured = checkSecureMode();
                // Runs on the same worker thread, after checkSecureMode has finished.
                disconnect("doCancelSafetyMode");
            }
        });
        rk.start();
        try {
            rk.join();
        } catch (InterruptedException e) {
        }
        return isBluConfigured;
    }

    private boolean performSafeModeKeyExchange() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException, InvalidParameterSpecException {
        Hashtable<String, Object> posInit = syncGetQposId(5);
        if (posInit.isEmpty())
            return false;
        posId = (String) posInit.get("posId");
        String scope = "00000000";
        String pubKeyLen = "03";
        //**************生成大字节密钥*************
        KeyPairGenerator keyGen;
        ECGenParameterSpec ecParamSpec = new ECGenParameterSpec("secp521r1");
        keyGen = KeyPairGenerator.getInstance("EC");
        keyGen.initialize(ecParamSpec);
        KeyPair keyPair = keyGen.generateKeyPair();//here we can get the key pair
        PublicKey pubKey = keyPair.getPublic();//and here we get the public key
        PrivateKey priKey = keyPair.getPrivate();
        byte[] pub = pubKey.getEncoded();
        Tip.d("sdkPubKey: " + Util.byteArray2Hex(pub));

        //****************提取公钥************
        parseDerBitString(Util.byteArray2Hex(pub));

        //****************下载公钥************
        String keyLen = eccPublicKeyData.substring(2);//不要压缩位
        int publicKeyDownloadLen = keyLen.length() / 2;
        String publickkeyLen = Util.intToHexStr(publicKeyDownloadLen);
        // Left-pads the key length to four hex digits, a two-byte field. The signature length
        // below gets the same width.
        publickkeyLen = Util.padStringWithStart(publickkeyLen, 4 - publickkeyLen.length(), '0');
        SignatureUtil rsa = new SignatureUtil();
        String data = scope + pubKeyLen + publickkeyLen + keyLen;
        Tip.d("sign orign:\n" + data);
        byte[] sign = rsa.sign(Util.HexStringToByteArray(data));
        String signLen = Util.intToHexStr(sign.length);
        while (signLen.length() < 4) {
            signLen = "0" + signLen;
        }
        Tip.d("char len: sign len" + publickkeyLen + " " + signLen);
        // The leading "04" goes only into the command. The signature was computed over the data
        // without it.
        data = "04" + scope + pubKeyLen + publickkeyLen + keyLen + signLen + Util.byteArray2Hex(sign);
        Tip.i("paras " + data);
        PosCommand go = new PosCommand(65
                , 30
                , 10
                , Util.HexStringToByteArray(data));
        pos.sendCommand(go);

        PosResponse response = pos.receiveResponse(commandTimeout);
        if (!checkCmdId(response))//返回错误
            return false;
        int returnCode = response.getResultCode();
        // Any nonzero result code ends the exchange.
        if (returnCode == 0x0c || returnCode != 0)
            return false;
        byte[] handledata = response.getBytes(0, response.getLength());

        // The response is read in order: 2-byte key length, key, 1-byte session key length,
        // session key, 2-byte signature length, signature. Each offset below builds on the lengths
        // read before it.
        int publicKeyLen = Util.byteArrayToInt(response.getBytes(0, 2));
        String publickeyKeyData = Util.byteArray2Hex(response.getBytes(2, publicKeyLen));
        Tip.d("pubkey from device:" + publicKeyLen + " " + publickeyKeyData);

        int sessionKeyLen = response.getByte(2 + publicKeyLen);
        String sessionKey = Util.byteArray2Hex(response.getBytes(2 + publicKeyLen + 1, sessionKeyLen));
        Tip.d("sessionKey from device:" + sessionKeyLen + " " + sessionKey);        //key wrap

        int sessionSignLen = Util.byteArrayToInt(response.getBytes(2 + publicKeyLen + 1 + sessionKeyLen, 2));
        // The extra 2 skips the signature length field read just above.
        String pubkeysignature = Util.byteArray2Hex(response.getBytes(2 + publicKeyLen + 1 + 2 + sessionKeyLen, sessionSignLen));
        Tip.d("pubkeysignature from device:" + sessionSignLen + " " + pubkeysignature);

        // Counts hex characters covered by the signature: 2-byte key length (4), key
        // (publicKeyLen*2), 1-byte session key length (2), session key (sessionKeyLen*2). For a
        // 132-byte key and 48-byte session key that is 4+264+2+96 = 366 chars, which stops right
        // before the 2-byte signature length.
        int len = 2 + 2 + publicKeyLen * 2 + 2 + sessionKeyLen * 2;

        String sub = Util.byteArray2Hex(handledata).substring(0, len);
        Tip.d("signatureConetent:" + sub);
        boolean isRight = rsa.verify(Util.HexStringToByteArray(sub), Util.HexStringToByteArray(pubkeysignature));

        if (!isRight)
            return false;

        // Registered before the KeyFactory and KeyAgreement lookups. Adding the provider again
        // when it is already installed has no effect.
        Security.addProvider(new BouncyCastleProvider());
        String prefix = "30819" + "b301006072a8648ce3d020106052b810400230381860004";
        String ecdhPubkeyStr = prefix + publickeyKeyData;
        Tip.d("deviceECDHKey:" + ecdhPubkeyStr);
        X509EncodedKeySpec pubKS = new X509EncodedKeySpec(Util.HexStringToByteArray(ecdhPubkeyStr));
        KeyFactory kf = KeyFactory.getInstance("EC");
        PublicKey pubECK = kf.generatePublic(pubKS);
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");

        ka.init(priKey);
        ka.doPhase(pubECK, true);
        byte[] sharedkey = ka.generateSecret();


        String posSN = posId;
        String posIdStr = Util.convertAscIIStringToHex(posSN);
        // Twelve bytes of 0xFF follow the hex pos id. For a 20-character id this gives 40+24 = 64
        // hex chars, or 32 bytes, the same length as protectKey.
        String modifiedStr = posIdStr + "FFFFFFFFFFFFFFFFFFFFFFFF";
        byte[] protectKey = new byte[32];
        // ECDH on secp521r1 yields a 66-byte secret, so copying its first 32 bytes stays in
        // bounds.
        System.arraycopy(sharedkey, 0, protectKey, 0, 32);

        byte[] resultBytes = Util.xorBytes(protectKey, Util.hexStringToByteArray(modifiedStr));

        byte[] sessionKeyBytes = AESUtil.decryptCBC(resultBytes, Util.hexStringToByteArray(sessionKey));

        Tip.d("posIdStr:" + modifiedStr);

        byte[] pinkey = com.gardazo.xpos.utils.KeyDerivation.derive(sessionKeyBytes, 32);
        // These copies are made before the wipe below, so clearing the local arrays leaves the
        // static keys intact. The static fields are shared by every instance.
        usbSessionKey = Arrays.copyOfRange(sessionKeyBytes, 0, 32);
        cachedResponse = Arrays.copyOfRange(pinkey, 16, 32);

        disconnect("doSafetyMode");
        Arrays.fill(resultBytes, (byte) 0);
        Arrays.fill(sessionKeyBytes, (byte) 0);
        Arrays.fill(pinkey, (byte) 0);

        return true;
    }

    private void queryRealTimeSelfDestructStatus(int timeout) {
        commandTimeout = timeout;
        if (!checkPosExistFlag())
            return;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_REAL_TIME_SELFDESTRUCT_STATUS);

    }

    private void querySelfDestructRecords(int timeout) {
        commandTimeout = timeout;
        if (!checkPosExistFlag())
            return;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_SELF_DESTRUCT_RECORDS);
    }

    private void dispatchTradeStatus(final int doTradeStatus) {
        // The result code is set synchronously, before the handler runs on the background
        // executor.
        setResultCode(doTradeStatus);
        BackgroundExecutor.getInstance().execute(new Thread() {
            @Override
            public void run() {
                handleTradeStatus(doTradeStatus);
            }
        });
    }

    private static class DeviceOpenTask implements Runnable {
        private boolean force;

        public DeviceOpenTask(boolean isForce) {
            force = isForce;
        }

        @Override
        public void run() {
            // The shared instance may be unset or have no device yet. In that case nothing is
            // opened.
            if (instance == null || instance.pos == null)
                return;
            if (force) {
                ((VPosServiceUart) instance.pos).setForceOpen(true);
            }
            boolean openPort = instance.pos.open();
            Tip.d("thread open :" + openPort);
            if (openPort) {
                instance.onQposConnected(instance.buzzerDuration);
            } else {
                instance.onQposDisconnected();
            }
        }
    }

    public static String getAudioVersion() {
        return String.valueOf(A01Kernel.getInstance().java_get_jni_version());
    }

    // Builds an ISO 9564 format 4 PIN block and encrypts it with the given AES key
    private String encryptPinBlock(Hashtable<String, String> resultMap, byte[] pinBytes) {
        String random = resultMap.get("RandomData") == null ? "" : resultMap.get("RandomData");
        String pannumberStr = resultMap.get("PAN") == null ? "" : resultMap.get("PAN");
        String userKey = resultMap.get("AESKey") == null ? "" : resultMap.get("AESKey");
        String isOnlinePin = resultMap.get("isOnlinePin") == null ? "" : resultMap.get("isOnlinePin");
        String pinTryLimit = resultMap.get("pinTryLimit") == null ? "" : resultMap.get("pinTryLimit");
        int byteNum = pinBytes.length;
        String pinRandomstr = "";
        for (byte b1 : pinBytes) {
            // Each byte is written without zero padding, so only single-digit values (0-9) keep
            // one hex char per digit.
            pinRandomstr += Integer.toHexString(b1).toUpperCase();
        }
        String first = "4";
        // A 4-digit PIN 1234 gives "441234" plus ten 'A' fill characters, 16 hex chars in all. The
        // PIN must be at most 14 digits.
        String check = first + Integer.toHexString(byteNum) + pinRandomstr;
        for (int i = 0; i < 14 - byteNum; i++) {
            check += "A";
        }

        // RandomData needs at least 16 hex chars. Its empty default makes substring throw.
        check += random.substring(0, 16);
        // A PAN under 12 digits gets a leading zero run to 13 characters and then 19 zeros, making
        // 32 hex chars.
        if (pannumberStr.length() < 12) {
            String prepan = "0";
            for (int i = 0; i < 12 - pannumberStr.length(); i++) {
                prepan += "0";
            }
            prepan += pannumberStr;
            pannumberStr = prepan + "0000000000000000000";
        } else {
            int lenght = pannumberStr.length();
            // The decimal count of digits beyond 12 leads the field. A 16-digit PAN gives "4" +
            // PAN + 15 zeros = 32 chars.
            pannumberStr = (lenght - 12) + pannumberStr;
            for (int i = 0; i < 31 - lenght; i++) {
                pannumberStr += "0";
            }
        }
        String encryptionStr2HexS = AESUtil.encrypt(userKey, check);
        // The first ciphertext is XORed with the PAN field and encrypted again with the same key.
        encryptionStr2HexS = AESUtil.encrypt(userKey, Util.xor16(Util.HexStringToByteArray(encryptionStr2HexS), Util.HexStringToByteArray(pannumberStr)));
        String operation = encryptionStr2HexS;

        return operation;
    }


}
